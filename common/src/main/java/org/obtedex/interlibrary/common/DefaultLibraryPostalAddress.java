/*
 * Extends the notification address with a list of container information lines, and can be built
 * from any notification address.
 */
package org.obtedex.interlibrary.common;

import java.util.List;

import org.obtedex.interlibrary.api.LibraryNotificationAddress;
import org.obtedex.interlibrary.api.LibraryPostalAddress;

public class DefaultLibraryPostalAddress extends DefaultLibraryNotificationAddress implements LibraryPostalAddress {

    private List<String> containerInformation;

    public DefaultLibraryPostalAddress() {
    }

    /**
     * Copies all ten sender and notification fields from the given address; container information
     * starts null.
     */
    public DefaultLibraryPostalAddress(LibraryNotificationAddress address) {
        setShortName(address.getShortName());
        setStreet(address.getStreet());
        setZipCode(address.getZipCode());
        setPlace(address.getPlace());
        setEmail(address.getEMail());
        setName(address.getName());
        setOpeningHours(address.getOpeningHours());
        setOpeningHoursComments(address.getOpeningHoursComments());
        setPhoneNumber(address.getPhoneNumber());
        setHomePageURL(address.getHomePageURL());
    }

    /**
     * The list is stored as given, so later changes by the caller show through.
     */
    public void setContainerInformation(List<String> containerInformation) {
        this.containerInformation = containerInformation;
    }

    public List<String> getContainerInformation() {
        return containerInformation;
    }
}
