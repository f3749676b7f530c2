/*
 * Wraps a CQL search result map with the request, status and message. The map is stored as given
 * and may be null on error.
 */
package org.obtedex.interlibrary.action.search.cql;

import java.util.Map;

import org.obtedex.interlibrary.api.action.AbstractResponse;

/**
 * CQL search response: the results by record number, null on error.
 */
public class CQLResponse extends AbstractResponse<CQLRequest> {

    private final Map<String, Object> response;

    /**
     * Not copied, so later changes to the caller's map show through getResponse.
     */
    public CQLResponse(CQLRequest request, Status status, Map<String, Object> result, String message) {
        super(request, status, message);
        this.response = result;
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = super.asMap();
        map.put("response", response);
        return map;
    }
}
