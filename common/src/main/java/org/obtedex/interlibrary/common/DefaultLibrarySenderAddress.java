/*
 * Plain mutable holder for a sender address: name, short name, street, zip code, place name and a
 * list of e-mail addresses, each stored and returned as set with no validation. The notification
 * and postal address classes build on it.
 */
package org.obtedex.interlibrary.common;

import java.util.List;

import org.obtedex.interlibrary.api.LibrarySenderAddress;

public class DefaultLibrarySenderAddress implements LibrarySenderAddress {

    private String name;

    private String shortName;

    private String street;

    private String zipCode;

    private String place;

    private List<String> email;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String getStreet() {
        return street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    @Override
    public String getZipCode() {
        return zipCode;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    @Override
    public String getPlace() {
        return place;
    }

    /**
     * The list is kept as given, not copied, and getEMail returns that same list.
     */
    public void setEmail(List<String> email) {
        this.email = email;
    }

    @Override
    public List<String> getEMail() {
        return email;
    }
}
