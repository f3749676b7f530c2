package org.obtedex.interlibrary.api;

import java.util.List;

/**
 * The address a library receives parcels at.
 */
public interface LibraryPostalAddress extends LibraryNotificationAddress {

    /**
     * Extends the notification address, so postal addresses also carry hours and phones.
     */
    List<String> getContainerInformation();
}
