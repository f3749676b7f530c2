/*
 * Immutable description of who is asking: an ISIL with optional domain and group, plus three
 * permission flags. The shorter constructors chain into the six-argument one, and the flag getters
 * read a null flag as false.
 */
package org.obtedex.interlibrary.common;

import java.util.Objects;

import org.obtedex.interlibrary.api.Requester;

public class DefaultRequester implements Requester {

    private final String domain;

    private final String isil;

    private final String group;

    private final Boolean isSelfAllowed;

    private final Boolean isLocalAllowed;

    private final Boolean isDomainAllowed;

    /**
     * Sets domain and group to null and, through the three-argument constructor, all three flags
     * to false.
     */
    public DefaultRequester(String requester) {
        this(null, requester, null);
    }

    /**
     * Leaves domain and group null and passes the flags through unchanged, so they may be null.
     */
    public DefaultRequester(String requester, Boolean self, Boolean local, Boolean domain) {
        this(null, requester, null, self, local, domain);
    }

    public DefaultRequester(String domain, String requester, String group) {
        this(domain, requester, group, false, false, false);
    }

    /**
     * The last parameter, inter, is stored as the domain-allowed flag.
     */
    public DefaultRequester(String domain, String requester, String group,
                            Boolean self,
                            Boolean local,
                            Boolean inter) {
        this.domain = domain;
        this.isil = requester;
        this.group = group;
        this.isSelfAllowed = self;
        this.isLocalAllowed = local;
        this.isDomainAllowed = inter;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String getISIL() {
        return isil;
    }

    @Override
    public String getGroup() {
        return group;
    }

    public boolean isSelfAllowed() {
        return isSelfAllowed != null && isSelfAllowed;
    }

    public boolean isLocalAllowed() {
        return isLocalAllowed != null && isLocalAllowed;
    }

    public boolean isDomainAllowed() {
        return isDomainAllowed != null && isDomainAllowed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, isil, group);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by domain, ISIL and group; the permission flags are ignored.
        return obj instanceof DefaultRequester
                && Objects.equals(domain, ((DefaultRequester) obj).domain)
                && Objects.equals(isil, ((DefaultRequester) obj).isil)
                && Objects.equals(group, ((DefaultRequester) obj).group);
    }

    @Override
    public String toString() {
        // Prints the flags as stored, so a null flag appears as "null" while a null group prints
        // empty; a null domain or ISIL also prints as "null".
        return "[" + domain + "|" + isil + "|" + (group != null ? group : "") + "|" + isSelfAllowed + "|" + isLocalAllowed + "|" + isDomainAllowed + "]";
    }
}
