/*
 * Holds a library place's zip, name and public flag. Two places are equal when their names match
 * and their zips share a first character, while ordering and toString use the name alone.
 */
package org.obtedex.interlibrary;

/**
 * A place of a library.
 *
 */
public class Place implements Comparable<Place> {

    private String zip;

    private String name;

    private boolean isPublic;

    public Place(String zip, String name, boolean isPublic) {
        this.zip = zip;
        this.name = name;
        this.isPublic = isPublic;
    }

    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * The name only, since equal places may differ in their zips beyond the first character.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Place
                && matchZip(zip, ((Place) object).zip)
                && name.equals(((Place) object).name);
    }

    /**
     * Compares only the first character of each zip, so "10115" and "12345" match. Both zips need
     * at least one character, or substring throws.
     */
    private boolean matchZip(String zip1, String zip2) {
        return zip1.substring(0,1).equals(zip2.substring(0,1));
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Place place) {
        return name.compareTo(place.name);
    }

}
