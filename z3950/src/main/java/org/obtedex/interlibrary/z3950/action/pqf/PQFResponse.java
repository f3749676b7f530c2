/*
 * Result of a PQF search: a status, a result map, and an insertion-ordered meta map that gathers
 * an optional message, the status when asMap runs, and a completion time from completedAt.
 */
package org.obtedex.interlibrary.z3950.action.pqf;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.obtedex.interlibrary.api.action.Response;

public class PQFResponse implements Response {

    private final Status status;

    private final Map<String, Object> meta;

    private final Map<String, Object> response;

    public PQFResponse() {
        this(Status.OK, null, null);
    }

    public PQFResponse(Status status, Map<String, Object> result) {
        this(status, result, null);
    }

    public PQFResponse(Status status, Map<String, Object> result, String message) {
        this.status = status;
        this.meta = new LinkedHashMap<>();
        if (message != null) {
            meta.put("message", message);
        }
        this.response = result;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    /**
     * Puts the status into the response's own meta map rather than a copy, so getMeta shows it
     * afterwards, and so does toString, which calls this method.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        meta.put("status", status.name());
        map.put("meta", meta);
        map.put("response", response);
        return map;
    }

    public boolean isSuccess() {
        return status != null && status == Status.OK;
    }

    public boolean isError() {
        // A null status is treated as an error and never as a success.
        return status == null || status == Status.ERROR;
    }

    public void completedAt(Instant instant) {
        meta.put("completedAt", instant);
    }

    @Override
    public String toString() {
        return asMap().toString();
    }

}
