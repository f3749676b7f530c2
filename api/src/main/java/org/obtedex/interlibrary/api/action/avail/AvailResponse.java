/*
 * Collects the result of an availability lookup: a metadata map seeded from the request, a debug
 * log, a bibliographic description, and seven insertion-ordered buckets of library services keyed
 * by string. Services enter through the addTo methods. Each method except addToSelf and
 * addToFiltered first checks the earlier tiers, from self through local, interlibrary, domains and
 * non-interlibrary, and routes the services to the first tier that already holds the key. The add
 * method unions another response's buckets into this one. asMap writes the bucket key sets back
 * into meta and, when full, adds availability lists and per-key service maps.
 */
package org.obtedex.interlibrary.api.action.avail;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.PackageInfo;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.api.util.Maps;
import org.obtedex.interlibrary.api.util.MultiMap;

public class AvailResponse implements Response {

    /**
     * Supplies the requester permissions, size limit and debug flag read by the list and map
     * builders, and its map form is stored in meta at construction.
     */
    private AvailRequest availRequest;

    /**
     * When false, asMap returns only meta and, in debug, the log, with no availability lists or
     * service detail.
     */
    private final boolean full;

    private Status status;

    /**
     * Insertion-ordered so serialized output keeps the order of puts; asMap and toString add the
     * bucket key sets to it on every call.
     */
    private final Map<String, Object> meta;

    /**
     * Holds two shapes of entry: a level name mapped to a List of messages, or a message text
     * mapped to a Set of library ISILs or service ids.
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
     * A null message leaves "message" out of meta, while domain is stored whatever its value;
     * availRequest is dereferenced at once, so it must not be null.
     */
    public AvailResponse(AvailRequest availRequest, String domain, Status status, String message, boolean full) {
        this.availRequest = availRequest;
        this.status = status;
        this.full = full;
        this.meta = new LinkedHashMap<>();
        this.meta.put("name", PackageInfo.NAME);
        this.meta.put("vendor", PackageInfo.VENDOR);
        this.meta.put("version", PackageInfo.VERSION);
        this.meta.put("status", status.name());
        if (message != null) {
            meta.put("message", message);
        }
        meta.put("domain", domain);
        this.meta.put("request", availRequest.asMap());
        this.log = new LinkedHashMap<>();
        this.bibliographicDescription = new LinkedHashMap<>();
        this.selflibrary = new LinkedHashSetMultiMap<>();
        this.locallibrary = new LinkedHashSetMultiMap<>();
        this.interlibrary = new LinkedHashSetMultiMap<>();
        this.interlibrarydomains = new LinkedHashSetMultiMap<>();
        this.noninterlibrary = new LinkedHashSetMultiMap<>();
        this.lastresortlibrary = new LinkedHashSetMultiMap<>();
        this.filteredlibrary = new LinkedHashSetMultiMap<>();
    }

    /**
     * Unlike the constructor, this always writes "message", so a null message replaces any earlier
     * one with null.
     */
    public void setStatus(Status status, String message) {
        this.status = status;
        meta.put("status", status.name());
        meta.put("message", message);
    }

    @Override
    public boolean isError() {
        // A missing status counts as an error, so a response with no status is neither a success
        // nor a non-error.
        return status == null || status == Status.ERROR;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Map<String, Object> getBibliographicDescription() {
        return bibliographicDescription;
    }

    public void log(Level level, String msg) {
        // getOrDefault hands back a fresh list for the first message of a level; the put stores
        // it, and later calls append to that same stored list.
        List<String> list = (List<String>) log.getOrDefault(level.getName(), new ArrayList<>());
        list.add(msg);
        log.put(level.getName(), list);
    }

    public void log(String msg, Library library) {
        // Groups libraries under one message: repeated ISILs collapse in the set, which keeps
        // first-seen order.
        Set<String> set = (Set<String>) log.getOrDefault(msg, new LinkedHashSet<>());
        set.add(library.getISIL());
        log.put(msg, set);
    }

    public void log(String msg, LibraryService libraryService) {
        Set<String> set = (Set<String>) log.getOrDefault(msg, new LinkedHashSet<>());
        set.add(libraryService.getId());
        log.put(msg, set);
    }

    public void block() {
        meta.put("block", true);
    }

    public void unblock() {
        meta.remove("block");
    }

    public boolean isBlocked() {
        // Reads false when the key is absent; block stores Boolean true and unblock removes the
        // key rather than storing false.
        return meta.containsKey("block") && (Boolean)meta.get("block");
    }

    public boolean isLenient() {
        // Only the presence of "lenient" in meta matters, not its value.
        return meta.containsKey("lenient");
    }

    public boolean hasSelfLibrary() {
        return !selflibrary.isEmpty();
    }

    public MultiMap<String, LibraryService> getSelfLibrary() {
        return selflibrary;
    }

    public boolean hasLocal() {
        return !locallibrary.isEmpty();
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
     * With lenient set, the same services are also put into interlibrary, so the key appears in
     * both the self and interlibrary key sets.
     */
    public void addToSelf(String key, Collection<LibraryService> serviceList, boolean lenient) {
        selflibrary.putAll(key, serviceList);
        if (lenient) {
            interlibrary.putAll(key, serviceList);
        }
    }

    public void addToLocal(String key, Collection<LibraryService> serviceList, boolean lenient) {
        // If "X" is already a self key, its new services go to self (and to interlibrary when
        // lenient) and the local bucket stays without "X".
        if (selflibrary.containsKey(key)) {
            addToSelf(key, serviceList, lenient);
        } else {
            locallibrary.putAll(key, serviceList);
        }
    }

    public void addToInterlibrary(String key, Collection<LibraryService> serviceList, boolean lenient) {
        // Earlier tiers win: a key already held by self or local keeps collecting there instead of
        // also appearing in interlibrary.
        if (selflibrary.containsKey(key)) {
            addToSelf(key, serviceList, lenient);
        } else if (locallibrary.containsKey(key)) {
            addToLocal(key, serviceList, lenient);
        } else {
            interlibrary.putAll(key, serviceList);
        }
    }

    public void addToInterlibraryDomains(String key, Collection<LibraryService> serviceList, boolean lenient) {
        // Each delegate repeats the earlier checks, so a key found in interlibrary ends up in
        // interlibrary after addToInterlibrary rechecks self and local.
        if (selflibrary.containsKey(key)) {
            addToSelf(key, serviceList, lenient);
        } else if (locallibrary.containsKey(key)) {
            addToLocal(key, serviceList, lenient);
        } else if (interlibrary.containsKey(key)) {
            addToInterlibrary(key, serviceList, lenient);
        } else {
            interlibrarydomains.putAll(key, serviceList);
        }
    }

    public void addToNonInterlibrary(String key, Collection<LibraryService> serviceList, boolean lenient) {
        if (selflibrary.containsKey(key)) {
            addToSelf(key, serviceList, lenient);
        } else if (locallibrary.containsKey(key)) {
            addToLocal(key, serviceList, lenient);
        } else if (interlibrary.containsKey(key)) {
            addToInterlibrary(key, serviceList, lenient);
        } else if (interlibrarydomains.containsKey(key)) {
            addToInterlibraryDomains(key, serviceList, lenient);
        } else {
            noninterlibrary.putAll(key, serviceList);
        }
    }

    public void addToLastResortInterlibrary(String key, Collection<LibraryService> serviceList, boolean lenient) {
        // Example: a key held only by noninterlibrary passes through every check and is added to
        // noninterlibrary; only an unseen key lands in lastresortlibrary.
        if (selflibrary.containsKey(key)) {
            addToSelf(key, serviceList, lenient);
        } else if (locallibrary.containsKey(key)) {
            addToLocal(key, serviceList, lenient);
        } else if (interlibrary.containsKey(key)) {
            addToInterlibrary(key, serviceList, lenient);
        } else if (interlibrarydomains.containsKey(key)) {
            addToInterlibraryDomains(key, serviceList, lenient);
        } else if (noninterlibrary.containsKey(key)) {
            addToNonInterlibrary(key, serviceList, lenient);
        } else {
            lastresortlibrary.putAll(key, serviceList);
        }
    }

    /**
     * Filtered services skip the precedence chain; a null key is recorded as a WARNING log entry
     * instead of being stored.
     */
    public void addToFiltered(String key, Collection<LibraryService> serviceList) {
        if (key != null) {
            filteredlibrary.putAll(key, serviceList);
        } else {
            log(Level.WARNING, "key is null, unable to add filtered services: " + serviceList);
        }
    }

    /**
     * Keys are gathered in priority order: self and local only when the requester allows them,
     * interlibrary always, then domains if allowed. The set keeps a key at its first position. A
     * positive size truncates the result, e.g. size 2 with self keys A, B and interlibrary key C
     * gives [A, B]. Zero or a negative size returns the whole set.
     */
    public Collection<String> getAvailabilityList() {
        Set<String> list = new LinkedHashSet<>();
        if (availRequest.getRequester().isSelfAllowed()) {
            list.addAll(selflibrary.keySet());
        }
        if (availRequest.getRequester().isLocalAllowed()) {
            list.addAll(locallibrary.keySet());
        }
        list.addAll(interlibrary.keySet());
        if (availRequest.getRequester().isDomainAllowed()) {
            list.addAll(interlibrarydomains.keySet());
        }
        return availRequest.getSize().intValue() > 0 ? list.stream()
                .limit(availRequest.getSize().intValue()).collect(Collectors.toList()) : list;
    }

    /**
     * Same order and size rule as getAvailabilityList, with noninterlibrary and lastresortlibrary
     * keys appended without any permission check.
     */
    public Collection<String> getExtendedAvailabilityList() {
        Set<String> list = new LinkedHashSet<>();
        if (availRequest.getRequester().isSelfAllowed()) {
            list.addAll(selflibrary.keySet());
        }
        if (availRequest.getRequester().isLocalAllowed()) {
            list.addAll(locallibrary.keySet());
        }
        list.addAll(interlibrary.keySet());
        if (availRequest.getRequester().isDomainAllowed()) {
            list.addAll(interlibrarydomains.keySet());
        }
        list.addAll(noninterlibrary.keySet());
        list.addAll(lastresortlibrary.keySet());
        return availRequest.getSize().intValue() > 0 ? list.stream()
                .limit(availRequest.getSize().intValue()).collect(Collectors.toList()) : list;
    }

    /**
     * Buckets are unioned key by key with no precedence routing, so a key may end up in several
     * tiers; the other response's log, bibliographic description and status field are not copied.
     */
    public void add(AvailResponse response) {
        Maps.deepMerge(meta, response.meta);
        selflibrary.putAll(response.selflibrary);
        locallibrary.putAll(response.locallibrary);
        interlibrary.putAll(response.interlibrary);
        interlibrarydomains.putAll(response.interlibrarydomains);
        noninterlibrary.putAll(response.noninterlibrary);
        lastresortlibrary.putAll(response.lastresortlibrary);
        filteredlibrary.putAll(response.filteredlibrary);
    }

    @Override
    public void completedAt(Instant instant) {
        // Stored as an Instant object, so its rendering depends on whoever serializes the map.
        meta.put("completedAt", instant);
    }

    @Override
    public String toString() {
        return asMap().toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> asMap() {
        // Refreshed on each call so meta reflects the current buckets; filtered keys are exposed
        // only in debug mode.
        meta.put("selflibrary", selflibrary.keySet());
        meta.put("locallibrary", locallibrary.keySet());
        meta.put("interlibrary", interlibrary.keySet());
        meta.put("interlibrarydomains", interlibrarydomains.keySet());
        meta.put("noninterlibrary", noninterlibrary.keySet());
        meta.put("lastresortlibrary", lastresortlibrary.keySet());
        if (availRequest.isDebug()) {
            meta.put("filteredlibrary", filteredlibrary.keySet());
        }
        // The outer map is rebuilt per call, but it holds the live meta, log and bibliographic
        // description maps rather than copies.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta", meta);
        if (availRequest.isDebug()) {
            map.put("log", log);
        }
        if (full) {
            // Both lists apply the request's size limit and the requester's permissions, while the
            // bucket maps below list every key.
            map.put("availability", getAvailabilityList());
            map.put("extendedavailability", getExtendedAvailabilityList());
            map.put("selflibrary", shuffleOrder(selflibrary));
            map.put("locallibrary", shuffleOrder(locallibrary));
            map.put("interlibrary", shuffleOrder(interlibrary));
            map.put("interlibrarydomains", shuffleOrder(interlibrarydomains));
            map.put("noninterlibrary", shuffleOrder(noninterlibrary));
            map.put("lastresortlibrary", shuffleOrder(lastresortlibrary));
            if (availRequest.isDebug()) {
                map.put("filteredlibrary", shuffleOrder(filteredlibrary));
            }
            // Left out when empty, so clients see the key only after something has been added to
            // the description.
            if (!bibliographicDescription.isEmpty()) {
                map.put("bibliographicdescription", bibliographicDescription);
            }
        }
        return map;
    }

    @Override
    public boolean isSuccess() {
        return status != null && status == Status.OK;
    }

    @SuppressWarnings("unchecked")
    private static Map<?, ?> shuffleOrder(MultiMap<String, LibraryService> map) {
        return map.asMap().entrySet().stream()
                .collect(toMap(Map.Entry::getKey, e ->
                        e.getValue().stream()
                                .sorted(new LibraryService.RandomizedKeyComparator())
                                .map(LibraryService::getMap)
                                .collect(Collectors.toList())));
    }

    private static <T, K, U> Collector<T, ?, Map<K,U>> toMap(Function<? super T,
            ? extends K> keyMapper, Function<? super T, ? extends U> valueMapper) {
        // Wraps Collectors.toMap to supply a LinkedHashMap so key order is preserved. The merge
        // function is required to pass a map supplier, and it throws if two entries share a key.
        return Collectors.toMap(keyMapper, valueMapper,
                (u, v) -> {
                    throw new IllegalStateException("duplicate key " + u);
                }, LinkedHashMap::new);
    }
}
