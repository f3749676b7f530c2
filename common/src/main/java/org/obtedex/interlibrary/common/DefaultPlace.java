/*
 * Value object for a place with a zip, a name and a public flag. Equality needs the same name and
 * zips sharing their first character, while hashing and ordering use the name only.
 */
package org.obtedex.interlibrary.common;

import org.obtedex.interlibrary.api.Place;

public class DefaultPlace implements Place {

    private String zip;

    private String name;

    private boolean isPublic;

    public DefaultPlace(String zip, String name, boolean isPublic) {
        this.zip = zip;
        this.name = name;
        this.isPublic = isPublic;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public int hashCode() {
        // The hash uses the name only, since equality compares just the first character of the
        // zip; a null name throws here.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return ((o instanceof DefaultPlace)) &&  matchZip(zip, ((DefaultPlace)o).zip)
                && name.equals(((DefaultPlace) o).name);
    }

    /**
     * Two zips match only when both are non-null and start with the same character, for example
     * "12345" and "19999"; a null zip never matches, and an empty zip throws.
     */
    private boolean matchZip(String zip1, String zip2) {
        if (zip1 != null && zip2 != null) {
            return zip1.substring(0,1).equals(zip2.substring(0,1));
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Place o) {
        return name.compareTo(o.getName());
    }
}
