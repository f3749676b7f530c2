/*
 * Wraps one service record held as a raw map and derives typed views from it. The constructor
 * normalizes type, mode and distribution to lists, pulls location fields out of the nested info
 * map, computes a service priority from mode, type and carrier, builds plain and randomized sort
 * keys, and writes the domain and all priorities back into the same map. Later getters read either
 * those derived fields or the map directly, and containsDate walks the holdings in the map.
 * Identity, hashing and natural ordering use the id alone.
 */
package org.obtedex.interlibrary.common;

import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.common.util.MapHelper;

public class DefaultLibraryService implements LibraryService, Comparable<LibraryService> {

    /**
     * One shared generator supplies the random suffix for every instance's randomized key.
     */
    private static final Random random = new SecureRandom();

    private final Map<String, Object> map;

    private final String id;

    private final Integer priority;

    private final Integer subPriority;

    private final StringBuilder simpleKey;

    private final CharSequence randomKey;

    private final List<String> type;

    private final List<String> mode;

    private final List<String> distribution;

    private final List<String> callnumber;

    private final List<String> collection;

    private final List<String> shelfmark;

    private final List<String> publicnote;

    public DefaultLibraryService(Map<String, Object> map, String id, String domainName,
                                 Integer domainPriority, Integer libraryPriority, Integer subPriority) {
        this.map = map;
        this.id = id;
        Object obj = map.get("type");
        // A non-list value is wrapped in a one-element list, so a missing key gives a list holding
        // null rather than an empty list; any other non-string value throws ClassCastException.
        this.type = obj instanceof List ? (List)obj : Collections.singletonList((String)obj);
        obj = map.get("mode");
        this.mode = obj instanceof List ? (List)obj : Collections.singletonList((String)obj);
        obj = map.get("distribution");
        this.distribution = obj instanceof List ? (List)obj : Collections.singletonList((String)obj);
        this.callnumber = extractFromLocation("callnumber");
        this.collection = extractFromLocation("collection");
        this.shelfmark = extractFromLocation("shelfmark");
        this.publicnote = extractFromLocation("publicnote");
        // Must follow the type, mode and distribution assignments, because findPriority reads all
        // three.
        this.priority = findPriority();
        this.subPriority = subPriority;
        // sort service by this key, from primary to secondary properties:
        // domain priority, library priority, service priority, sub priority
        simpleKey = new StringBuilder()
                .append(domainPriority)
                .append(libraryPriority)
                .append(priority)
                .append(subPriority);
        // randomized from here
        randomKey = new StringBuilder(simpleKey).append(String.format("%04d", random.nextInt(10000)));
        // Writes into the caller's map, so that map must be mutable and afterwards carries these
        // derived values alongside the original record.
        this.map.put("domain", domainName);
        this.map.put("domainpriority", domainPriority);
        this.map.put("librarypriority", libraryPriority);
        this.map.put("servicepriority", priority);
        this.map.put("subpriority", subPriority);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isInterLibrary() {
        // True only when the type list contains exactly the string "interlibrary".
        return type.contains("interlibrary");
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    public Integer getSubPriority() {
        return subPriority;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public void setISIL(String ISIL) {
        map.put("isil", ISIL);
    }

    public String getISIL() {
        return (String) map.get("isil");
    }

    @Override
    public String getCarrierType() {
        return (String) map.get("carriertype");
    }

    public String getSource() {
        return (String) map.get("source");
    }

    public String getSourceId() {
        return (String) map.get("sourceid");
    }

    @Override
    public List<String> getType() {
        return type;
    }

    @Override
    public List<String> getMode() {
        return mode;
    }

    @Override
    public List<String> getDistribution() {
        return distribution;
    }

    @Override
    public List<String> getCallnumber() {
        return callnumber;
    }

    @Override
    public List<String> getCollection() {
        return collection;
    }

    @Override
    public List<String> getShelfmark() {
        return shelfmark;
    }

    public List<String> getPublicNote() {
        return publicnote;
    }

    @Override
    public boolean containsDate(Integer date) {
        return isInHoldings(date);
    }

    public boolean isOnline() {
        return "online resource".equals(getCarrierType());
    }

    /**
     * The simple key followed by a random zero-padded suffix from 0000 to 9999, for example "1230"
     * plus "0042" gives "12300042", so two services with equal simple keys usually differ here. It
     * is fixed once built in the constructor.
     */
    public CharSequence getRandomizedKey() {
        return randomKey;
    }

    /**
     * The domain, library, service and sub priorities as decimal text joined without separators;
     * for example 1, 2, 3 and 0 give "1230", and a null number contributes the text "null".
     */
    public CharSequence getSimpleKey() {
        return simpleKey;
    }

    @SuppressWarnings("unchecked")
    private List<String> extractFromLocation(String key) {
        List<String> values = new ArrayList<>();
        Map<String, Object> info = (Map<String, Object>) map.get("info");
        if (info == null) {
            return values;
        }
        Object location = info.get("location");
        if (location == null) {
            return values;
        }
        if (location instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> locations = (List<Map<String, Object>>)location;
            for (Map<String, Object> m : locations) {
                if (m.containsKey(key)) {
                    values.add((String)m.get(key));
                }
            }
        } else {
            Map<String, Object> m = (Map<String, Object>)location;
            if (m.containsKey(key)) {
                values.add((String)m.get(key));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private boolean isInHoldings(Integer date) {
        if (date == null) {
            return false;
        }
        Map<String, Object> info = (Map<String, Object>) map.get("info");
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
        if (group instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> groups = (List<Map<String, Object>>) group;
            for (Map<String, Object> map : groups) {
                Integer begin = null;
                Integer end = null;
                if (map.containsKey("begindate")) {
                    begin = MapHelper.getInteger(map, "begindate", -1);
                }
                if (map.containsKey("enddate")) {
                    end = MapHelper.getInteger(map, "enddate", -1);
                }
                if (map.containsKey("open")) {
                    boolean open = (Boolean) map.get("open");
                    if (open) {
                        end = Year.now().getValue();
                    }
                }
                if (begin != null) {
                    if (end != null) {
                        if (begin <= date && date <= end) {
                            return true;
                        }
                    } else {
                        if (begin.equals(date)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // Same test as in the loop, for holdings that carry a single group map instead of a
            // list.
            Map<String, Object> map = (Map<String, Object>) group;
            Integer begin = null;
            Integer end = null;
            if (map.containsKey("begindate")) {
                begin = MapHelper.getInteger(map, "begindate", -1);
            }
            if (map.containsKey("enddate")) {
                end = MapHelper.getInteger(map, "enddate", -1);
            }
            if (map.containsKey("open")) {
                boolean open = (Boolean) map.get("open");
                if (open) {
                    end = Year.now().getValue();
                }
            }
            if (begin != null) {
                if (end != null) {
                    if (begin <= date && date <= end) {
                        return true;
                    }
                } else {
                    if (begin.equals(date)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks run in order, so a mode or type containing "none" gives 9 even when the map holds an
     * explicit priority, and an explicit priority is returned as stored before the carrier type is
     * looked at. Without a carrier type the result is 8.
     */
    private Integer findPriority() {
        if (mode == null || mode.contains("none")) {
            return 9;
        }
        if (type == null || type.contains("none")) {
            return 9;
        }
        if (map.containsKey("priority")) {
            return (Integer) map.get("priority");
        }
        String carrierType = getCarrierType();
        if (carrierType == null) {
            return 8;
        }
        switch (carrierType) {
            case "online resource": {
                // An online resource gets 3 when its distribution includes "postal", otherwise 1.
                return getDistribution().contains("postal") ? 3 : 1;
            }
            case "volume": {
                return 2;
            }
            case "computer disc":
            case "computer tape cassette":
            case "computer chip cartridge": {
                return 4;
            }
            case "microform": {
                return 5;
            }
            case "other": {
                return 6;
            }
            default:
                // Thrown from the constructor, so a record with an unlisted carrier type cannot be
                // wrapped at all.
                throw new IllegalArgumentException("unknown carrier: " + getCarrierType());
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to -1, while equals and compareTo throw for a null id.
        return id != null ? id.hashCode() : -1;
    }

    @Override
    public boolean equals(Object obj) {
        // Any LibraryService with the same id counts as equal, whichever class implements it.
        return obj instanceof LibraryService && getId().equals(((LibraryService) obj).getId());
    }

    @Override
    public int compareTo(LibraryService o) {
        return getId().compareTo(o.getId());
    }

    @Override
    public String toString() {
        return getISIL() + "/" + getId() + "/" + getCarrierType() + "/" + getCallnumber();
    }

}
