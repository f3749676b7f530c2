/*
 * Wraps a PQF search result map with the request, status and message. The map is stored as given
 * and may be null on error.
 */
package org.obtedex.interlibrary.action.search.pqf;

import java.util.Map;

import org.obtedex.interlibrary.api.action.AbstractResponse;

/**
 * PQF search response: the results by record number, null on error.
 */
public class PQFResponse extends AbstractResponse<PQFRequest> {

    private final Map<String, Object> response;

    /**
     * Not copied, so changes to the caller's map remain visible through getResponse.
     */
    public PQFResponse(PQFRequest request, Status status, Map<String, Object> result, String message) {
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
