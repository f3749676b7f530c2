package org.obtedex.interlibrary.api;

import java.util.List;

/**
 * The address a library sends from.
 */
public interface LibrarySenderAddress {

    String getName();

    String getShortName();

    String getStreet();

    String getZipCode();

    String getPlace();

    /**
     * A list, so a library may give several addresses or none.
     */
    List<String> getEMail();
}
