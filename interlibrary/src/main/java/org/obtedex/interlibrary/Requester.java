package org.obtedex.interlibrary;

import java.util.Objects;

public class Requester {

    /**
     * Region of AVAIL lookup.
     */
    private final String region;

    /**
     * ISIL of AVAIL lookup.
     */
    private final String isil;

    /**
     * Group of AVAIL lookup.
     */
    private final String group;

    /**
     * True if self-filtering of main libraries is enabled.
     */
    private final Boolean isSelfAllowed;

    /**
     * True if local filtering (region, organization, side effect free)is enabled.
     */
    private final Boolean isLocalAllowed;

    /**
     * True if the AVAIL response must be filtered a priori by member libraries in the region.
     */
    private final Boolean isRegionAllowed;

    /**
     * All flags stay null and read as false through the is-methods.
     */
    public Requester(String isil) {
        this(null, isil, null);
    }

    public Requester(String isil, Boolean isSelfAllowed, Boolean isLocalAllowed, Boolean isRegionAllowed) {
        this(null, isil, null, isSelfAllowed, isLocalAllowed, isRegionAllowed);
    }

    public Requester(String region, String isil, String group) {
        this(region, isil, group, false, false, false);
    }

    /**
     * The last argument sets isRegionAllowed.
     */
    public Requester(String region, String isil, String group,
                     Boolean self,
                     Boolean local,
                     Boolean federated) {
        this.region = region;
        this.isil = isil;
        this.group = group;
        this.isSelfAllowed = self;
        this.isLocalAllowed = local;
        this.isRegionAllowed = federated;
    }

    public String getRegion() {
        return region;
    }

    public String getISIL() {
        return isil;
    }

    public String getGroup() {
        return group;
    }

    /**
     * A null flag counts as false, as in the two methods below.
     */
    public boolean isSelfAllowed() {
        return isSelfAllowed != null ? isSelfAllowed : false;
    }

    public boolean isLocalAllowed() {
        return isLocalAllowed != null ? isLocalAllowed : false;
    }

    public boolean isRegionAllowed() {
        return isRegionAllowed != null ? isRegionAllowed : false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(region, isil, group);
    }

    /**
     * Equality compares region, ISIL and group; the three flags are ignored.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Requester
                && Objects.equals(region, ((Requester) object).region)
                && Objects.equals(isil, ((Requester) object).isil)
                && Objects.equals(group, ((Requester) object).group);
    }
}
