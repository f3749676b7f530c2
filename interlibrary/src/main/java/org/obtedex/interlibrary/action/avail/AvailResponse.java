/*
 * Gathers the outcome of one availability lookup into a meta map of version, status and notes, a
 * bibliographic description map, and six multimaps from a key to LibraryService entries, one per
 * category. The addX methods route each key by precedence, so a key already held in a stronger
 * category receives new services there. getStations turns the categories the requester may use
 * into an ordered, size-limited list. asJson, asXml and toString all go through asMap, which
 * writes summary entries into meta before rendering, so rendering also changes meta.
 */
package org.obtedex.interlibrary.action.avail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.obtedex.content.json.JsonXContent;
import org.obtedex.content.xml.XmlXContent;
import org.obtedex.interlibrary.LibraryService;
import org.obtedex.interlibrary.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.util.Maps;
import org.obtedex.interlibrary.util.MultiMap;

public class AvailResponse {

    /**
     * getStations reads requester permissions and size from this field, so a null request or one
     * without a requester makes getStations and every rendering method throw.
     */
    private AvailRequest availRequest;

    private Status status;

    /**
     * Insertion-ordered, so version, status and message lead the rendered meta; it also takes log
     * lines, the block flag and the asMap summaries.
     */
    private final Map<String, Object> meta;

    private final Map<String, Object> bibliographicDescription;

    /**
     * In routing precedence the categories run self, local, interlibrary, region interlibrary,
     * non-interlibrary; filteredlibrary is outside that ranking.
     */
    private final MultiMap<String, LibraryService> selflibrary;

    private final MultiMap<String, LibraryService> locallibrary;

    private final MultiMap<String, LibraryService> interlibrary;

    private final MultiMap<String, LibraryService> regioninterlibrary;

    private final MultiMap<String, LibraryService> noninterlibrary;

    private final MultiMap<String, LibraryService> filteredlibrary;

    public enum Status {

        OK,

        ERROR
    }

    public AvailResponse(AvailRequest availRequest) {
        this(availRequest, Status.OK);
    }

    public AvailResponse(AvailRequest availRequest, Status status) {
        this(availRequest, status, null);
    }

    public AvailResponse(AvailRequest availRequest, Status status, String message) {
        this.availRequest = availRequest;
        this.status = status;
        this.meta = new LinkedHashMap<>();
        // getImplementationVersion returns null when the package manifest does not declare a
        // version, so this entry may hold null.
        meta.put("version", getClass().getPackage().getImplementationVersion());
        meta.put("status", status.name());
        if (message != null) {
            meta.put("message", message);
        }
        this.bibliographicDescription = new LinkedHashMap<>();
        this.selflibrary = new LinkedHashSetMultiMap<>();
        this.locallibrary = new LinkedHashSetMultiMap<>();
        this.interlibrary = new LinkedHashSetMultiMap<>();
        this.regioninterlibrary = new LinkedHashSetMultiMap<>();
        this.noninterlibrary = new LinkedHashSetMultiMap<>();
        this.filteredlibrary = new LinkedHashSetMultiMap<>();
    }

    /**
     * Unlike the constructor, this stores the message even when it is null, replacing any earlier
     * one.
     */
    public void setStatus(Status status, String message) {
        this.status = status;
        meta.put("status", status.name());
        meta.put("message", message);
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Map<String, Object> getBibliographicDescription() {
        return bibliographicDescription;
    }

    /**
     * Creates the log list on first use and appends messages in call order.
     */
    public void log(String message) {
        meta.putIfAbsent("log", new ArrayList<>());
        ((List) meta.get("log")).add(message);
    }

    public void block() {
        meta.put("block", true);
    }

    public boolean isBlocked() {
        return meta.containsKey("block") && (Boolean) meta.get("block");
    }

    /**
     * Only presence counts: an entry under lenient with any value, even false, makes this true.
     */
    public boolean isLenient() {
        return meta.containsKey("lenient");
    }

    public boolean hasSelf() {
        return !selflibrary.isEmpty();
    }

    public boolean hasLocal() {
        return !locallibrary.isEmpty();
    }

    public boolean hasInterlibrary() {
        return !interlibrary.isEmpty();
    }

    public boolean hasRegionInterlibrary() {
        return !regioninterlibrary.isEmpty();
    }

    public boolean hasNonInterlibrary() {
        return !noninterlibrary.isEmpty();
    }

    public boolean hasFiltered() {
        return !filteredlibrary.isEmpty();
    }

    public void addSelf(String key, Collection<LibraryService> libraryServices) {
        selflibrary.putAll(key, libraryServices);
    }

    /**
     * A key already in self keeps collecting there. Example: after addSelf("X", a), addLocal("X",
     * b) leaves a and b under X in self and local stays empty.
     */
    public void addLocal(String key, Collection<LibraryService> libraryServices) {
        if (selflibrary.containsKey(key)) {
            addSelf(key, libraryServices);
        } else {
            locallibrary.putAll(key, libraryServices);
        }
    }

    /**
     * Checks self, then local; regioninterlibrary is not consulted, so a key can sit both here and
     * there.
     */
    public void addInterlibrary(String key, Collection<LibraryService> libraryServices) {
        if (selflibrary.containsKey(key)) {
            addSelf(key, libraryServices);
        } else if (locallibrary.containsKey(key)) {
            addLocal(key, libraryServices);
        } else {
            interlibrary.putAll(key, libraryServices);
        }
    }

    public void addRegionInterlibrary(String key, Collection<LibraryService> libraryServices) {
        if (selflibrary.containsKey(key)) {
            addSelf(key, libraryServices);
        } else if (locallibrary.containsKey(key)) {
            addLocal(key, libraryServices);
        } else {
            regioninterlibrary.putAll(key, libraryServices);
        }
    }

    /**
     * Checks all four stronger categories in turn, so a key lands here only when none of them
     * holds it yet.
     */
    public void addNonInterlibrary(String key, Collection<LibraryService> libraryServices) {
        if (selflibrary.containsKey(key)) {
            addSelf(key, libraryServices);
        } else if (locallibrary.containsKey(key)) {
            addLocal(key, libraryServices);
        } else if (interlibrary.containsKey(key)) {
            addInterlibrary(key, libraryServices);
        } else if (regioninterlibrary.containsKey(key)) {
            addRegionInterlibrary(key, libraryServices);
        } else {
            noninterlibrary.putAll(key, libraryServices);
        }
    }

    public void addFilteredLibrary(String key, Collection<LibraryService> libraryServices) {
        filteredlibrary.putAll(key, libraryServices);
    }

    /**
     * Order is self, local, interlibrary, region, with self, local and region each gated by the
     * requester; non-interlibrary and filtered keys never count. Example: with size 2 and self and
     * local allowed, self {A}, local {B}, interlibrary {C} gives [A, B], or [B, C] when self is
     * not allowed.
     */
    public List<String> getStations() {
        List<String> stations = new ArrayList<>();
        if (availRequest.getRequester().isSelfAllowed()) {
            stations.addAll(selflibrary.keySet());
        }
        if (availRequest.getRequester().isLocalAllowed()) {
            stations.addAll(locallibrary.keySet());
        }
        stations.addAll(interlibrary.keySet());
        if (availRequest.getRequester().isRegionAllowed()) {
            stations.addAll(regioninterlibrary.keySet());
        }
        // A size of zero or below turns the cut off and returns the full list.
        return availRequest.getSize() > 0 ? stations.stream().limit(availRequest.getSize()).collect(Collectors.toList()) : stations;
    }

    /**
     * Merges each category directly with putAll, outside the precedence routing; only meta and the
     * six multimaps are merged.
     */
    public void add(AvailResponse availResponse) {
        Maps.deepMerge(meta, availResponse.meta);
        selflibrary.putAll(availResponse.selflibrary);
        locallibrary.putAll(availResponse.locallibrary);
        interlibrary.putAll(availResponse.interlibrary);
        regioninterlibrary.putAll(availResponse.regioninterlibrary);
        noninterlibrary.putAll(availResponse.noninterlibrary);
        filteredlibrary.putAll(availResponse.filteredlibrary);
    }

    public String asJson() {
        try {
            return JsonXContent.contentBuilder().prettyPrint().map(asMap()).string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String asXml() {
        try {
            return XmlXContent.contentBuilder().prettyPrint().map(asMap()).string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return asMap().toString();
    }

    /**
     * Rewrites the summary entries in meta on each call, so repeated renders overwrite them;
     * exclusive is true exactly when one station results.
     */
    private Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        meta.put("selflibrary", selflibrary.keySet());
        meta.put("locallibrary", locallibrary.keySet());
        meta.put("interlibrary", interlibrary.keySet());
        meta.put("regioninterlibrary", regioninterlibrary.keySet());
        meta.put("noninterlibrary", noninterlibrary.keySet());
        meta.put("filteredlibrary", filteredlibrary.keySet());
        List<String> stations = getStations();
        meta.put("stations", stations);
        meta.put("exclusive", stations.size() == 1);
        map.put("meta", meta);
        map.put("bibliographicdescription", bibliographicDescription);
        map.put("selflibrary", toSortedServices(selflibrary));
        map.put("locallibrary", toSortedServices(locallibrary));
        map.put("interlibrary", toSortedServices(interlibrary));
        map.put("regioninterlibrary", toSortedServices(regioninterlibrary));
        map.put("noninterlibrary", toSortedServices(noninterlibrary));
        map.put("filteredlibrary", toSortedServices(filteredlibrary));
        return map;
    }

    /**
     * Keeps the multimap's key order, sorts each key's services with the priority comparator and
     * turns each service into its plain map through getMap.
     */
    private static Map<?, ?> toSortedServices(MultiMap<String, LibraryService> multiMap) {
        return multiMap.asMap().entrySet().stream().collect(toLinkedMap(Map.Entry::getKey,
                entry -> entry.getValue().stream()
                        .sorted(new LibraryService.PriorityWithRandomOrderComparator())
                        .map(LibraryService::getMap)
                        .collect(Collectors.toList())));
    }

    /**
     * A toMap collector into a LinkedHashMap keeps encounter order; its merger throws on a
     * repeated key, which the entry set of a single map cannot produce.
     */
    private static <T, K, U> Collector<T, ?, Map<K, U>> toLinkedMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper) {
        return Collectors.toMap(keyMapper, valueMapper,
                (u, v) -> {
                    throw new IllegalStateException("duplicate key " + u);
                },
                LinkedHashMap::new);
    }
}
