/*
 * Extends the sender address with opening hours, an opening-hours comment, phone numbers and a
 * home page, all plain fields set and read without checks. The copy constructor turns a sender
 * address into a notification address.
 */
package org.obtedex.interlibrary.common;

import java.util.List;

import org.obtedex.interlibrary.api.LibraryNotificationAddress;
import org.obtedex.interlibrary.api.LibrarySenderAddress;

public class DefaultLibraryNotificationAddress extends DefaultLibrarySenderAddress implements LibraryNotificationAddress {

    private String openingHours;

    private String openingHoursComments;

    private List<String> phoneNumber;

    private String homePageURL;

    public DefaultLibraryNotificationAddress() {
    }

    /**
     * Copies the six sender fields from the given address; the four notification fields stay null.
     * A null address throws.
     */
    public DefaultLibraryNotificationAddress(LibrarySenderAddress address) {
        setName(address.getName());
        setShortName(address.getShortName());
        setStreet(address.getStreet());
        setZipCode(address.getZipCode());
        setPlace(address.getPlace());
        setEmail(address.getEMail());
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    @Override
    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHoursComments(String openingHoursComments) {
        this.openingHoursComments = openingHoursComments;
    }

    @Override
    public String getOpeningHoursComments() {
        return openingHoursComments;
    }

    /**
     * Stores the given list itself without copying it.
     */
    public void setPhoneNumber(List<String> phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public List<String> getPhoneNumber() {
        return phoneNumber;
    }

    public void setHomePageURL(String homePageURL) {
        this.homePageURL = homePageURL;
    }

    @Override
    public String getHomePageURL() {
        return homePageURL;
    }
}
