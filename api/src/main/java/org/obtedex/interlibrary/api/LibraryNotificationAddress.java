package org.obtedex.interlibrary.api;

import java.util.List;

/**
 * The address a library is notified at.
 */
public interface LibraryNotificationAddress extends LibrarySenderAddress {

    String getOpeningHours();

    String getOpeningHoursComments();

    /**
     * A list, so a library may give several phone numbers or none.
     */
    List<String> getPhoneNumber();

    String getHomePageURL();
}
