/*
 * Collects the result of one availability request as several sections, each mapping an ISIL to a
 * set of library services, plus meta data, a debug log, a bibliographic description and
 * ISIL-to-name pairs. The addTo methods place each ISIL in the highest section it already
 * occupies, so a library keeps its first-found rank. The ranking runs self, local, interlibrary,
 * domains, non-interlibrary and last resort, with filtered kept apart. The ordered ISIL lists are
 * assembled from these sections according to what the requester is allowed to see. Partial
 * responses can be merged with add, and asMap writes section keys into meta before building the
 * output map.
 */
package org.obtedex.interlibrary.action.avail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.PackageInfo;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.AbstractResponse;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.common.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.common.util.Maps;
import org.obtedex.interlibrary.common.util.MultiMap;

/**
 * An availability response is a multi map from availability matches to a library service,
 * with meta information about the request.
 * <p>
 * Additional parameter: block: true|false
 */
public class AvailResponse extends AbstractResponse<AvailRequest> {

    /**
     * Taken from the request when the response is built; decides whether asMap emits the
     * availability lists and full section contents.
     */
    private final boolean full;

    /**
     * Starts with the domain and the request's map, and is also the store for the flags read by
     * the has and is methods.
     */
    private final Map<String, Object> meta;

    /**
     * Holds two kinds of entry in one map: level names mapped to lists of messages, and messages
     * mapped to sets of ISILs or service ids.
     */
    private final Map<String, Object> log;

    private final Map<String, Object> bibliographicDescription;

    private final MultiMap<String, LibraryService> selflibrary;

    private final MultiMap<String, LibraryService> locallibrary;

    private final MultiMap<String, LibraryService> interlibrary;

    private final MultiMap<String, LibraryService> interlibrarydomains;

    private final MultiMap<String, LibraryService> noninterlibrary;

    private final MultiMap<String, LibraryService> lastresortlibrary;

    private final MultiMap<String, LibraryService> filteredlibrary;

    /**
     * A TreeMap, so names come out sorted by ISIL and a null ISIL cannot be stored; a later name
     * for the same ISIL replaces the earlier one.
     */
    private final Map<String, Object> isilNameMap;

    public AvailResponse(AvailRequest request, Response.Status status, String domain, String message) {
        super(request, status, message);
        this.full = request.isFull();
        this.meta = new LinkedHashMap<>();
        meta.put("domain", domain);
        meta.put("request", request.asMap());
        this.log = new LinkedHashMap<>();
        this.bibliographicDescription = new LinkedHashMap<>();
        this.selflibrary = new LinkedHashSetMultiMap<>();
        this.locallibrary = new LinkedHashSetMultiMap<>();
        this.interlibrary = new LinkedHashSetMultiMap<>();
        this.interlibrarydomains = new LinkedHashSetMultiMap<>();
        this.noninterlibrary = new LinkedHashSetMultiMap<>();
        this.lastresortlibrary = new LinkedHashSetMultiMap<>();
        this.filteredlibrary = new LinkedHashSetMultiMap<>();
        this.isilNameMap = new TreeMap<>();
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Map<String, Object> getBibliographicDescription() {
        return bibliographicDescription;
    }

    /**
     * Level.parse accepts names or numbers, so "WARNING" and "900" both land under the key
     * "WARNING"; an unknown level throws IllegalArgumentException. The list is created on first
     * use and stored back by the put.
     */
    public void log(String level, String message) {
        Level lvl = Level.parse(level);
        List<String> lines = (List<String>) log.getOrDefault(lvl.getName(), new ArrayList<>());
        lines.add(message);
        log.put(lvl.getName(), lines);
    }

    /**
     * Groups libraries by message, so repeated calls with the same message gather their ISILs in
     * one set in insertion order, without duplicates.
     */
    public void log(String message, Library library) {
        Set<String> isils = (Set<String>) log.getOrDefault(message, new LinkedHashSet<>());
        isils.add(library.getISIL());
        log.put(message, isils);
    }

    public void log(String message, LibraryService libraryService) {
        Set<String> isils = (Set<String>) log.getOrDefault(message, new LinkedHashSet<>());
        isils.add(libraryService.getId());
        log.put(message, isils);
    }

    public void block() {
        meta.put("block", true);
    }

    public void unblock() {
        meta.remove("block");
    }

    /**
     * Only the value stored by block() counts; unblock() removes the key instead of storing false.
     */
    public boolean isBlocked() {
        return meta.containsKey("block") && (boolean)meta.get("block");
    }

    /**
     * Only whether the key exists matters, not its value; nothing here sets it, so it arrives
     * through getMeta() or a meta merged by add.
     */
    public boolean isLenient() {
        return meta.containsKey("lenient");
    }

    /**
     * Reads a flag in meta rather than checking whether the self section is empty, unlike
     * hasInterlibrary and the other section checks.
     */
    public boolean hasSelfLibrary() {
        return Boolean.TRUE.equals(meta.get("has_self"));
    }

    public MultiMap<String, LibraryService> getSelfLibrary() {
        return selflibrary;
    }

    public boolean hasLocalLibrary() {
        return Boolean.TRUE.equals(meta.get("has_local"));
    }

    public MultiMap<String, LibraryService> getLocalLibrary() {
        return locallibrary;
    }

    public boolean hasInterlibrary() {
        return !interlibrary.isEmpty();
    }

    public MultiMap<String, LibraryService> getInterLibrary() {
        return interlibrary;
    }

    public boolean hasInterlibraryDomains() {
        return !interlibrarydomains.isEmpty();
    }

    public MultiMap<String, LibraryService> getInterlibraryDomains() {
        return interlibrarydomains;
    }

    public boolean hasNonInterlibrary() {
        return !noninterlibrary.isEmpty();
    }

    public MultiMap<String, LibraryService> getNonInterLibrary() {
        return noninterlibrary;
    }

    public boolean hasLastResort() {
        return !lastresortlibrary.isEmpty();
    }

    public MultiMap<String, LibraryService> getLastResortLibrary() {
        return lastresortlibrary;
    }

    public boolean hasFiltered() {
        return !filteredlibrary.isEmpty();
    }

    public MultiMap<String, LibraryService> getFilteredLibrary() {
        return filteredlibrary;
    }

    /**
     * Add own service into the self library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly only self borrows
     */
    public void addToSelf(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // The name is recorded even when the services collection is empty.
        isilNameMap.put(isil, name);
        selflibrary.putAll(isil, libraryServices);
        // With local borrowing only, the ISIL is also entered in interlibrary, so
        // getAvailabilityList lists it even for a requester without self permission.
        if (localBorrowingOnly) {
            // self borrow = accepted
            interlibrary.putAll(isil, libraryServices);
        }
    }

    /**
     * Add supported library service into the local library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly only self borrows
     */
    public void addToLocal(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // An ISIL already in the self section is kept there; only new ISILs go into local. For
        // example, if X was added to self, addToLocal(X, ...) adds the services to self instead.
        if (selflibrary.containsKey(isil)) {
            addToSelf(isil, name, libraryServices, localBorrowingOnly);
        } else {
            isilNameMap.put(isil, name);
            locallibrary.putAll(isil, libraryServices);
        }
    }

    /**
     * Add supported library service into the general inter library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly only self borrows
     */
    public void addToInterlibrary(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // Checks the higher sections first and hands the call to that section's method, which
        // checks again, so the services join whichever higher section already holds the ISIL.
        if (selflibrary.containsKey(isil)) {
            addToSelf(isil, name, libraryServices, localBorrowingOnly);
        } else if (locallibrary.containsKey(isil)) {
            addToLocal(isil, name, libraryServices, localBorrowingOnly);
        } else {
            isilNameMap.put(isil, name);
            interlibrary.putAll(isil, libraryServices);
        }
    }

    /**
     * Add supported library service into the domain library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly only self borrows
     */
    public void addToInterlibraryDomains(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // Same precedence as addToInterlibrary; an ISIL already in interlibrary stays there.
        if (selflibrary.containsKey(isil)) {
            addToSelf(isil, name, libraryServices, localBorrowingOnly);
        } else if (locallibrary.containsKey(isil)) {
            addToLocal(isil, name, libraryServices, localBorrowingOnly);
        } else if (interlibrary.containsKey(isil)) {
            addToInterlibrary(isil, name, libraryServices, localBorrowingOnly);
        } else {
            // A null ISIL makes the TreeMap put throw NullPointerException; the same holds for the
            // other addTo methods except addToFiltered.
            isilNameMap.put(isil, name);
            interlibrarydomains.putAll(isil, libraryServices);
        }
    }

    /**
     * Add supported library service into the non-inter library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly only self borrows
     */
    public void addToNonInterlibrary(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // Example: if X is already in interlibrary, the call goes to addToInterlibrary, which
        // finds X in neither self nor local and adds the services to interlibrary, not to
        // non-interlibrary.
        if (selflibrary.containsKey(isil)) {
            addToSelf(isil, name, libraryServices, localBorrowingOnly);
        } else if (locallibrary.containsKey(isil)) {
            addToLocal(isil, name, libraryServices, localBorrowingOnly);
        } else if (interlibrary.containsKey(isil)) {
            addToInterlibrary(isil, name, libraryServices, localBorrowingOnly);
        } else if (interlibrarydomains.containsKey(isil)) {
            addToInterlibraryDomains(isil, name, libraryServices, localBorrowingOnly);
        } else {
            isilNameMap.put(isil, name);
            noninterlibrary.putAll(isil, libraryServices);
        }
    }

    /**
     * Add supported library service into the last-resort library section.
     *
     * @param isil               the ISIL
     * @param name               the library name
     * @param libraryServices    the library services
     * @param localBorrowingOnly self borrows if true
     */
    public void addToLastResortInterlibrary(String isil, String name, Collection<LibraryService> libraryServices, boolean localBorrowingOnly) {
        // The longest precedence chain: an ISIL ends up in last resort only if no other ranked
        // section holds it yet.
        if (selflibrary.containsKey(isil)) {
            addToSelf(isil, name, libraryServices, localBorrowingOnly);
        } else if (locallibrary.containsKey(isil)) {
            addToLocal(isil, name, libraryServices, localBorrowingOnly);
        } else if (interlibrary.containsKey(isil)) {
            addToInterlibrary(isil, name, libraryServices, localBorrowingOnly);
        } else if (interlibrarydomains.containsKey(isil)) {
            addToInterlibraryDomains(isil, name, libraryServices, localBorrowingOnly);
        } else if (noninterlibrary.containsKey(isil)) {
            addToNonInterlibrary(isil, name, libraryServices, localBorrowingOnly);
        } else {
            isilNameMap.put(isil, name);
            lastresortlibrary.putAll(isil, libraryServices);
        }
    }

    /**
     * Add filtered library service into the filter library section.
     *
     * @param isil            the ISIL
     * @param name               the library name
     * @param libraryServices the library services
     */
    public void addToFiltered(String isil, String name, Collection<LibraryService> libraryServices) {
        // Checked here because the TreeMap behind isilNameMap cannot take a null key; the services
        // are logged under "WARNING" instead of added.
        if (isil != null) {
            isilNameMap.put(isil, name);
            filteredlibrary.putAll(isil, libraryServices);
        } else {
            log("WARNING", "key is null, unable to add filtered services: " + libraryServices);
        }
    }

    /**
     * Builds the list in rank order; the LinkedHashSet keeps each ISIL at its first position.
     * Interlibrary is always included, and the other three sections only if the requester permits
     * them.
     */
    public Collection<String> getAvailabilityList() {
        Set<String> availabilitylist = new LinkedHashSet<>();
        Requester requester = getRequest().getRequester();
        if (requester.isSelfAllowed()) {
            availabilitylist.addAll(selflibrary.keySet());
        }
        if (requester.isLocalAllowed()) {
            availabilitylist.addAll(locallibrary.keySet());
        }
        availabilitylist.addAll(interlibrary.keySet());
        if (requester.isDomainAllowed()) {
            availabilitylist.addAll(interlibrarydomains.keySet());
        }
        int size = getRequest().getSize();
        // A positive size truncates. For example, size 2 with self {A}, local {B} and interlibrary
        // {C}, all allowed, gives [A, B]. A size of zero or less returns every entry.
        if (size > 0) {
            return availabilitylist.stream().limit(size).collect(Collectors.toList());
        }
        return availabilitylist;
    }

    /**
     * Same as getAvailabilityList, with non-interlibrary and last resort appended unconditionally;
     * the filtered section is never included.
     */
    public Collection<String> getExtendedAvailabilityList() {
        Set<String> extendedavailabilitylist = new LinkedHashSet<>();
        Requester requester = getRequest().getRequester();
        if (requester.isSelfAllowed()) {
            extendedavailabilitylist.addAll(selflibrary.keySet());
        }
        if (requester.isLocalAllowed()){
            extendedavailabilitylist.addAll(locallibrary.keySet());
        }
        extendedavailabilitylist.addAll(interlibrary.keySet());
        if (requester.isDomainAllowed()) {
            extendedavailabilitylist.addAll(interlibrarydomains.keySet());
        }
        extendedavailabilitylist.addAll(noninterlibrary.keySet());
        extendedavailabilitylist.addAll(lastresortlibrary.keySet());
        int size = getRequest().getSize();
        if (size > 0) {
            return extendedavailabilitylist.stream().limit(size).collect(Collectors.toList());
        }
        return extendedavailabilitylist;
    }

    /**
     * Merges section by section without the precedence checks of the addTo methods, so after a
     * merge one ISIL may appear in two sections. The other response's names, log and bibliographic
     * description are not copied.
     */
    public void add(AvailResponse other) {
        Maps.deepMerge(meta, other.meta);
        selflibrary.putAll(other.selflibrary);
        locallibrary.putAll(other.locallibrary);
        interlibrary.putAll(other.interlibrary);
        interlibrarydomains.putAll(other.interlibrarydomains);
        noninterlibrary.putAll(other.noninterlibrary);
        lastresortlibrary.putAll(other.lastresortlibrary);
        filteredlibrary.putAll(other.filteredlibrary);
    }

    /**
     * Each call writes the current section key sets into meta, so calling it (also through
     * toString) changes meta.
     */
    public Map<String, Object> asMap() {
        // put internal state into meta data
        if (selflibrary != null) {
            meta.put("selflibrary", selflibrary.keySet());
        }
        if (locallibrary != null) {
            meta.put("locallibrary", locallibrary.keySet());
        }
        if (interlibrary != null) {
            meta.put("interlibrary", interlibrary.keySet());
        }
        if (interlibrarydomains != null) {
            meta.put("interlibrarydomains", interlibrarydomains.keySet());
        }
        if (noninterlibrary != null) {
            meta.put("noninterlibrary", noninterlibrary.keySet());
        }
        if (lastresortlibrary != null) {
            meta.put("lastresortlibrary", lastresortlibrary.keySet());
        }
        if (filteredlibrary != null) {
            meta.put("filteredlibrary", filteredlibrary.keySet());
        }
        if (!isilNameMap.isEmpty()) {
            // A map under "isil", for example one brought in by add, receives the names; otherwise
            // meta stores isilNameMap itself, so later calls write it into itself.
            Map<String, Object> map = (Map<String, Object>)meta.get("isil");
            if (map != null) {
                map.putAll(isilNameMap);
                meta.put("isil", map);
            } else {
                meta.put("isil", isilNameMap);
            }
        }
        Map<String, Object> responseMap = new LinkedHashMap<>();
        responseMap.put("version", PackageInfo.VERSION);
        responseMap.put("status", getStatus().name().toLowerCase(Locale.ROOT));
        responseMap.put("meta", meta);
        if (getMessage() != null) {
            responseMap.put("message", getMessage());
        }
        // The log is only exposed for debug requests.
        if (getRequest().isDebug()) {
            responseMap.put("log", log);
        }
        // Without full, only version, status, meta and any message or log are returned; the
        // sections then appear in meta only as key sets.
        if (full) {
            // pure isil list
            responseMap.put("availability", getAvailabilityList());
            responseMap.put("extendedavailability", getExtendedAvailabilityList());
            if (selflibrary != null) {
                responseMap.put("selflibrary", shuffleOrder(selflibrary));
            }
            if (locallibrary != null) {
                responseMap.put("locallibrary", shuffleOrder(locallibrary));
            }
            if (interlibrary != null) {
                responseMap.put("interlibrary", shuffleOrder(interlibrary));
            }
            if (interlibrarydomains != null) {
                responseMap.put("interlibrarydomains", shuffleOrder(interlibrarydomains));
            }
            if (noninterlibrary != null) {
                responseMap.put("noninterlibrary", shuffleOrder(noninterlibrary));
            }
            if (lastresortlibrary != null) {
                responseMap.put("lastresortlibrary", shuffleOrder(lastresortlibrary));
            }
            if (filteredlibrary != null) {
                responseMap.put("filteredlibrary", shuffleOrder(filteredlibrary));
            }
            if (bibliographicDescription != null && !bibliographicDescription.isEmpty()) {
                responseMap.put("bibliographicdescription", bibliographicDescription);
            }
        }
        return responseMap;
    }

    @Override
    public String toString() {
        return asMap().toString();
    }

    /**
     * Turns a multimap into ISIL mapped to a list of service maps, sorting each ISIL's services
     * with LibraryService.RandomizedKeyComparator; ISILs keep the multimap's key order.
     */
    private static Map<?, ?> shuffleOrder(MultiMap<String, LibraryService> multiMap) {
        return multiMap.asMap().entrySet().stream()
                .collect(toMap(Map.Entry::getKey, e ->
                        e.getValue().stream()
                                .sorted(new LibraryService.RandomizedKeyComparator())
                                .map(LibraryService::getMap)
                                .collect(Collectors.toList())
                ));
    }

    /**
     * Collects into a LinkedHashMap so insertion order survives, which plain Collectors.toMap does
     * not promise. Its merge function throws on a duplicate key, which cannot happen for entries
     * taken from one map.
     */
    private static <T, K, U> Collector<T, ?, Map<K,U>> toMap(Function<? super T, ? extends K> keyMapper,
                                                             Function<? super T, ? extends U> valueMapper) {
        return Collectors.toMap(keyMapper, valueMapper,
                (u, v) -> { throw new IllegalStateException("duplicate key " + u); },
                LinkedHashMap::new);
    }
}
