/*
 * Represents a domain identified only by its name: equality, hash code, ordering and toString all
 * use the name alone, so two domains with the same name but different organizations are equal.
 */
package org.obtedex.interlibrary.common;

import org.obtedex.interlibrary.api.Domain;

public class DefaultDomain implements Domain {

    private final String name;

    private final String organization;

    public DefaultDomain(String name, String organization) {
        this.name = name;
        this.organization = organization;
        // A null name is rejected because every comparison method dereferences it.
        if (name == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization != null ? organization : "UNKNOWN";
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Domain o) {
        return name.compareTo(o.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Domain && name.equals(((Domain)o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

}
