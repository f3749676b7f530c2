/*
 * Wraps one service record, held as a string-keyed map, and derives its ordering from it. The
 * constructor computes a service priority from the map's type, carrier type, mode, distribution or
 * explicit priority. It then joins the region, library, service and sub priorities into a plain
 * sort key, and builds a second key with one random digit appended. The three nested comparators
 * order services by these keys or by priority alone, while equality, hashing and natural order use
 * only the id. Accessors read map fields, and two helpers walk the nested info map for locations
 * and holdings.
 */
package org.obtedex.interlibrary;

import java.io.Serializable;
import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A library service specification.
 */
public class LibraryService implements Comparable<LibraryService> {

    /**
     * Random source
     */
    private static final Random random = new SecureRandom();

    /**
     * An empty service.
     */
    private static final LibraryService EMPTY_SERVICE = new LibraryService(new LinkedHashMap<>(), "0", 9, 9, 0);

    /**
     * Backing record that the accessors read from; setISIL writes into it, so changes are visible
     * through getMap.
     */
    private final Map<String, Object> map;

    private final String id;

    private final Integer priority;

    private final Integer subPriority;

    /**
     * Priority digits joined as text: for example, region 0, library 1, service 2 and sub 1 give
     * "0121". The keys compare as strings, not as numbers.
     */
    private final String simpleKey;

    /**
     * The simple key plus one random digit from 0 to 9, for example "01217". Services with equal
     * priorities therefore get a shuffled order, fixed once at construction.
     */
    private final String keyWithRandom;

    /**
     * Create a general library service from an underlying map.
     *
     * @param map            underlying map
     * @param id             id
     * @param regionPriority region priority
     * @param libraryPriority library priority
     * @param subPriority sub library priority
     */
    public LibraryService(Map<String, Object> map, String id,
                          Integer regionPriority,
                          Integer libraryPriority,
                          Integer subPriority) {
        this.map = map;
        this.id = id;
        // findPriority reads the map, so the map must be assigned first. An unknown carrier type
        // makes it throw, which aborts construction.
        this.priority = findPriority();
        this.subPriority = subPriority;
        this.simpleKey = Integer.toString(regionPriority) +
                Integer.toString(libraryPriority) +
                Integer.toString(priority) +
                Integer.toString(subPriority);
        this.keyWithRandom = Integer.toString(regionPriority) +
                Integer.toString(libraryPriority) +
                Integer.toString(priority) +
                Integer.toString(subPriority) +
                Integer.toString(random.nextInt(10));
    }

    public boolean isInterLibrary() {
        // Only a type whose text is exactly "interlibrary" counts; a record with no type key gives
        // false.
        return map.containsKey("type") && map.get("type").toString().equals("interlibrary");
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getSubPriority() {
        return subPriority;
    }

    public static LibraryService emptyService() {
        return EMPTY_SERVICE;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setISIL(String isil) {
        map.put("isil", isil);
    }

    public String getISIL() {
        return (String) map.get("isil");
    }

    /**
     * Get the service type.
     *
     * @return the service type
     */
    public String getType() {
        return (String)map.get("type");
    }

    public String getCarrierType() {
        return (String)map.get("carriertype");
    }

    public String getSource() {
        return (String)map.get("source");
    }

    public String getSourceId() {
        return (String)map.get("sourceid");
    }

    public List<String> getMode() {
        Object value = map.get("mode");
        // A list value is returned as is. Any other value, including a missing one, becomes a
        // one-element list, so an absent mode yields a list holding null.
        return value instanceof List ? (List<String>)value : Collections.singletonList((String)value);
    }

    public List<String> getDistribution() {
        Object value = map.get("distribution");
        return  value instanceof List ? (List<String>)value : Collections.singletonList((String)value);
    }

    public List<String> getCallnumber() {
        return extractFromLocation("callnumber");
    }

    public List<String> getCollection() {
        return extractFromLocation("collection");
    }

    public List<String> getPublicNote() {
        return extractFromLocation("publicnote");
    }

    public boolean containsDate(Integer year) {
        return isInHoldings(year);
    }

    public boolean isOnline() {
        return "online resource".equals(getCarrierType());
    }

    public boolean isPrint() {
        return "volume".equals(getCarrierType());
    }

    /**
     * Collects the given field from each entry of info.location, which may be one map or a list of
     * maps. Missing info or location gives an empty list, and entries without the field are
     * skipped.
     */
    private List<String> extractFromLocation(String key) {
        List<String> list = new ArrayList<>();
        Map<String, Object> info = (Map<String, Object>)map.get("info");
        if (info == null) {
            return list;
        }
        Object location = info.get("location");
        if (location == null) {
            return list;
        }
        if (!(location instanceof List)) {
            location = Collections.singletonList(location);
        }
        for (Map<String, Object> map : (List<Map<String,Object>>)location) {
            if (map.containsKey(key)) {
                list.add((String)map.get(key));
            }
        }
        return list;
    }

    /**
     * True when any holdings group spans the year inclusively. A group needs both a begin and an
     * end date, and open set to true replaces the end with the current year. For example,
     * begindate 1990 with open true matches the year 2000, while a group lacking begindate never
     * matches.
     */
    private boolean isInHoldings(Integer year) {
        Map<String, Object> info = (Map<String, Object>)map.get("info");
        if (info == null) {
            return false;
        }
        Map<String, Object> holdings = (Map<String, Object>)info.get("holdings");
        if (holdings == null) {
            return false;
        }
        Object group = holdings.get("group");
        if (group == null) {
            return false;
        }
        if (!(group instanceof List)) {
            group = Collections.singletonList(group);
        }
        for (Map<String, Object> map : (List<Map<String, Object>>)group) {
            Integer begin = null;
            Integer end = null;
            if (map.containsKey("begindate")) {
                begin = (Integer)map.get("begindate");
            }
            if (map.containsKey("enddate")) {
                end = (Integer)map.get("enddate");
            }
            if (map.containsKey("open")) {
                boolean open = (Boolean)map.get("open");
                if (open) {
                    end = Year.now().getValue();
                }
            }
            if (begin != null && end != null && begin <= year && year <= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get "permanent" sort key for priority with random factor.
     * This implements a random order for services with the same priority.
     *
     * @return the sort key for priority
     */
    public String getKey() {
        return keyWithRandom;
    }

    /**
     * Get simple priority sort key.
     *
     * @return a simple sort key
     */
    public String getSimpleKey() {
        return simpleKey;
    }

    protected Integer findPriority() {
        // A record lacking a type or carrier type, or whose mode includes none, gets the worst
        // priority, 9. The empty service lands here because its map is empty, so its keys start
        // with "999".
        if (getType() == null || getCarrierType() == null || getMode().contains("none")) {
            return 9;
        }
        // An explicit priority entry overrides the carrier mapping, but only after the checks
        // above have passed.
        if (map.containsKey("priority")) {
            return (Integer)map.get("priority");
        }
        switch (getCarrierType()) {
            // Online copies rank 1, or 3 when the distribution includes postal. Any carrier type
            // outside this list throws IllegalArgumentException.
            case "online resource" : return getDistribution().contains("postal") ? 3 : 1;
            case "volume" : return 2;
            case "computer disc" :
            case "computer tape cassette" :
            case "computer chip cartridge" : return 4;
            case "microform" : return 5;
            case "other" : return 6;
            default : throw new IllegalArgumentException("unknown carrier: " + getCarrierType());
        }
    }

    /**
     * Identity rests on the id only, so two services with the same id are equal even when their
     * priorities differ.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof LibraryService && id.equals(((LibraryService) object).id);
    }

    @Override
    public int compareTo(LibraryService o) {
        return id.compareTo(o.id);
    }

    @Override
    public String toString() {
        return getISIL() + "/" + id+ "/" + getCarrierType() + "/" + getCallnumber();
    }

    /**
     * A priority with random order comparator.
     */
    public static class PriorityWithRandomOrderComparator implements Comparator<LibraryService>, Serializable {

        /**
         * Orders by the random-digit key and ignores the id, so services whose keys coincide
         * compare as equal.
         */
        @Override
        public int compare(LibraryService s1, LibraryService s2) {
            return s1.keyWithRandom.compareTo(s2.keyWithRandom);
        }

    }

    /**
     * A comparator for comparing the simple key.
     */
    public static class SimplePriorityComparator implements Comparator<LibraryService>, Serializable {

        /**
         * Same ordering without the random digit, so services with equal priorities compare as
         * equal.
         */
        @Override
        public int compare(LibraryService s1, LibraryService s2) {
            return s1.simpleKey.compareTo(s2.simpleKey);
        }

    }

    /**
     * A pure service priority comparator.
     */
    public static class ServicePriorityComparator implements Comparator<LibraryService>, Serializable {

        /**
         * Compares the service priority alone, ignoring the region, library and sub priorities.
         */
        @Override
        public int compare(LibraryService s1, LibraryService s2) {
            return s1.priority.compareTo(s2.priority);
        }

    }

}
