package org.obtedex.interlibrary;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A library
 */
public class Library implements Comparable<Library> {

    private static final Logger logger = Logger.getLogger(Library.class.getName());

    /**
     * Identity, equality, hash code and ordering all rest on the ISIL, so it must be set before a
     * library goes into a hashed or sorted collection. It is set by the first service added or by
     * updateISIL.
     */
    private final LibraryFunctions libraryFunctions;

    private final LibraryGroupProvider libraryGroupProvider;
    /**
     * The single identification of the library.
     */
    private String isil;

    /**
     * A name of the library.
     */
    private String name;

    /**
     * A place of the library.
     */
    private Place place;

    /**
     * The region of the library.
     */
    private Region region;

    /**
     * The base priority of all library services. Lower is better.
     */
    private Integer priority;

    /**
     * Groups of the library.
     */
    private List<String> groups;

    /**
     * The order of the regions.
     */
    private Map<String, Integer> regionOrder;

    /**
     * The inter-libary lending services of the library.
     */
    private Set<LibraryService> interlibraryServices;

    /**
     * The local borrowing services of the library.
     */
    private Set<LibraryService> nonInterlibraryServices;

    /**
     * Whether this library is a sub-library.
     */
    private boolean sub;

    /**
     * Both sets order services by their random-tie key. A TreeSet treats two services with equal
     * keys as one and keeps only the first added.
     */
    public Library(LibraryFunctions libraryFunctions, LibraryGroupProvider libraryGroupProvider) {
        this.libraryFunctions = libraryFunctions;
        this.libraryGroupProvider = libraryGroupProvider;
        this.interlibraryServices = new TreeSet<>(new LibraryService.PriorityWithRandomOrderComparator());
        this.nonInterlibraryServices = new TreeSet<>(new LibraryService.PriorityWithRandomOrderComparator());
    }

    /**
     * The ISIL is stored before the groups are fetched, so it stays set when the provider throws,
     * while sub and region are left unchanged. The isil must not be null.
     */
    public void updateISIL(String isil) throws IOException {
        this.isil = isil;
        this.groups = libraryGroupProvider.getGroups(isil);
        if (libraryFunctions.getLibraries().containsKey(isil)) {
            LibraryConfiguration conf = libraryFunctions.getLibraries().get(isil);
            this.name = conf.getName();
            // This adds to the list returned by the group provider, so that list must be mutable.
            this.groups.addAll(conf.getGroups());
        }
        // A sub-library has at least two hyphens. "DE-38" gives equal first and last positions,
        // "DE-38-123" does not, and without a hyphen both are -1.
        this.sub = !Objects.equals(isil.indexOf('-'), isil.lastIndexOf('-'));
        // This region wins because setRegion keeps only the first value. Its organization is null
        // and reads as "UNKNOWN".
        if ("DE-ALL".equals(isil)) {
            this.region = new Region("ALL", null);
        }
    }

    /**
     * Get ISIL.
     *
     * @return the ISIL
     */
    public String getISIL() {
        return isil;
    }

    /**
     * Set name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set place.
     *
     * @param place the place
     */
    public void setPlace(Place place) {
        // The first value wins and later calls are ignored.
        if (this.place == null) {
            this.place = place;
        }
    }

    /**
     * Get place.
     *
     * @return the place
     */
    public Place getPlace() {
        return place;
    }

    /**
     * Set region.
     *
     * @param region the region
     */
    public void setRegion(Region region) {
        // The first value wins, so regions computed by later services are ignored.
        if (this.region == null) {
            this.region = region;
        }
    }

    /**
     * Get region name.
     *
     * @return the region name
     */
    public String getRegionName() {
        // The region must already be set, by addService or the DE-ALL case, otherwise this throws
        // NullPointerException.
        return region.getName() == null ? "UNKNOWN" : region.getName();
    }

    /**
     * Get organization.
     *
     * @return the organization
     */
    public String getOrganization() {
        return region.getOrganization() == null ? "UNKNOWN" : region.getOrganization();
    }

    /**
     * Set priority.
     *
     * @param priority the priority
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Get priority.
     *
     * @return the priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Get groups.
     *
     * @return the group
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Whether this is a sub-library.
     *
     * @return true if sub-library
     */
    public boolean isSub() {
        return sub;
    }

    /**
     * Set region order.
     *
     * @param regionOrder the order of all regions.
     */
    public void setRegionOrder(Map<String, Integer> regionOrder) {
        this.regionOrder = regionOrder;
    }

    public Collection<LibraryService> getInterLibraryServices() {
        return interlibraryServices;
    }

    public boolean hasInterLibraryServices() {
        return !interlibraryServices.isEmpty();
    }

    public Collection<LibraryService> getNonInterLibraryServices() {
        return nonInterlibraryServices;
    }

    public boolean hasNonInterLibraryServices() {
        return !nonInterlibraryServices.isEmpty();
    }

    /**
     * Adds one service described by the map and writes the computed priorities back into that same
     * map, which the service keeps. Region is fixed by the first call, while name and priority are
     * overwritten by every call.
     */
    public void addService(Map<String, Object> map,
                           boolean isRegionEnabled,
                           boolean preferred,
                           boolean handicapped,
                           boolean preferredSub) {
        String id = (String) map.get("_id");
        int librarypriority = 1;
        int subpriority = 1;
        String isilStr = (String) map.get("isil");
        // A configured entry's own ISIL replaces the ISIL taken from the map.
        if (libraryFunctions.getLibraries().containsKey(isilStr)) {
            isilStr = libraryFunctions.getLibraries().get(isilStr).getIsil();
        }
        // this is finally our ISIL
        try {
            // Must run before computeRegion and computeOrganization, which read sub and the ISIL.
            if (this.isil == null && isilStr != null) {
                updateISIL(isilStr);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        String regionStr = computeRegion(map);
        String organizationStr = computeOrganization(map);

        // Configured region and organization override both the map values and the fallbacks.
        if (libraryFunctions.getLibraries().containsKey(isilStr)) {
            regionStr = libraryFunctions.getLibraries().get(isilStr).getRegion();
        }
        if (libraryFunctions.getLibraries().containsKey(isilStr)) {
            organizationStr = libraryFunctions.getLibraries().get(isilStr).getOrganization();
        }
        setRegion(new Region(regionStr, organizationStr));

        String nameStr = (String) map.get("name");

        if (libraryFunctions.getLibraries().containsKey(isilStr)) {
            nameStr = libraryFunctions.getLibraries().get(isilStr).getName();
        }
        setName(nameStr);
        // the higher the region priority, the more far comes the lend request
        Integer regionPriority = isRegionEnabled ?
                (regionOrder != null && regionOrder.containsKey(regionStr) ? regionOrder.get(regionStr) : Integer.valueOf(0))
                :
                Integer.valueOf(0);
        // Region priority is 0 when regions are disabled or the region has no entry in the region
        // order.
        map.put("regionpriority", regionPriority);
        // the higher the library priority, the more far comes the lend request
        if (preferred) {
            librarypriority = 0;
        }
        // Checked after preferred, so handicapped wins: 9 replaces 0.
        if (handicapped) {
            librarypriority = 9;
        }
        setPriority(librarypriority); // setPriority is for info
        map.put("librarypriority", librarypriority);
        // the higher the sub priority, the more far comes the lend request
        if (preferredSub) {
            subpriority = 0;
        }
        // A sub-library always gets 2, even when preferredSub is set.
        if (sub) {
            subpriority = 2;
        }
        map.put("subpriority", subpriority);
        // Throws IllegalArgumentException for an unknown carrier type, after the map was updated
        // but before either set changes.
        LibraryService service = new LibraryService(map, id, regionPriority, librarypriority, subpriority);
        map.put("servicepriority", service.getPriority());
        // Priority 9 marks a service without type or carrier or with mode "none". Such services go
        // to the local set together with all non-interlibrary ones.
        if (service.isInterLibrary() && service.getPriority() < 9) {
            interlibraryServices.add(service);
        } else {
            nonInterlibraryServices.add(service);
        }
    }

    /**
     * Order is map value, then the main library's configured region for a sub-library, then "X".
     * Example: "DE-38-123" looks up "DE-38".
     */
    private String computeRegion(Map<String, Object> map) {
        if (map.containsKey("region")) {
            return (String) map.get("region");
        }
        if (sub) {
            String currentIsil = this.isil;
            int pos = currentIsil.lastIndexOf('-');
            String mainIsil = currentIsil.substring(0, pos);
            if (libraryFunctions.getLibraries().containsKey(mainIsil)) {
                return libraryFunctions.getLibraries().get(mainIsil).getRegion();
            }
        }
        return "X"; // make sure region is always set
    }

    /**
     * Same lookup order as computeRegion, applied to the organization.
     */
    private String computeOrganization(Map<String, Object> map) {
        if (map.containsKey("organization")) {
            return (String) map.get("organization");
        }
        if (sub) {
            String currentIsil = this.isil;
            int pos = currentIsil.lastIndexOf('-');
            String mainIsil = currentIsil.substring(0, pos);
            if (libraryFunctions.getLibraries().containsKey(mainIsil)) {
                return libraryFunctions.getLibraries().get(mainIsil).getOrganization();
            }
        }
        return "X"; // make sure organization is always set
    }

    @Override
    public String toString() {
        return isil;
    }

    @Override
    public int compareTo(Library o) {
        return isil.compareTo(o.isil);
    }

    @Override
    public int hashCode() {
        return isil.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Library && isil.equals(((Library)object).getISIL());
    }

    /**
     * Orders libraries by the key of their first interlibrary service, random digit included. A
     * library without one uses the empty service key "9990" plus a digit. Keys compare as strings,
     * so this follows numeric priority only while every part is a single digit.
     */
    public static class InterLibraryComparator implements Comparator<Library>, Serializable {

        @Override
        public int compare(Library l1, Library l2) {
            LibraryService s1 = l1.interlibraryServices.isEmpty() ? LibraryService.emptyService() : l1.interlibraryServices.iterator().next();
            LibraryService s2 = l2.interlibraryServices.isEmpty() ? LibraryService.emptyService() : l2.interlibraryServices.iterator().next();
            return s1.getKey().compareTo(s2.getKey());
        }
    }

    /**
     * Like the interlibrary comparator but on the simple key, so equal priorities compare as 0.
     */
    public static class NonInterLibraryComparator implements Comparator<Library>, Serializable {

        @Override
        public int compare(Library l1, Library l2) {
            LibraryService s1 = l1.nonInterlibraryServices.isEmpty() ? LibraryService.emptyService() : l1.nonInterlibraryServices.iterator().next();
            LibraryService s2 = l2.nonInterlibraryServices.isEmpty() ? LibraryService.emptyService() : l2.nonInterlibraryServices.iterator().next();
            return s1.getSimpleKey().compareTo(s2.getSimpleKey());
        }
    }
}
