/*
 * Holds the result of a search in two ordered, mutable maps: meta for information such as the
 * total, and response for the results by record number. Both start empty, and callers fill them
 * through the getters.
 */
package org.obtedex.interlibrary.action.search;

import java.util.LinkedHashMap;
import java.util.Map;

import org.obtedex.interlibrary.api.action.AbstractResponse;

/**
 * Search response: meta information such as the total, and the results by record number.
 */
public class SearchResponse extends AbstractResponse<SearchRequest> {

    private final Map<String, Object> meta;

    private final Map<String, Object> response;

    /**
     * LinkedHashMap keeps entries in insertion order, so results keep the order in which they were
     * added.
     */
    public SearchResponse(SearchRequest request, Status status, String message) {
        super(request, status, message);
        this.meta = new LinkedHashMap<>();
        this.response = new LinkedHashMap<>();
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    /**
     * Always adds both maps, even when they are empty.
     */
    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = super.asMap();
        map.put("meta", meta);
        map.put("response", response);
        return map;
    }
}
