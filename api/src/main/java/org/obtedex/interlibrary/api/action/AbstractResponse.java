/*
 * Keeps a response's request, status and message, fixed at construction, and renders the status
 * and message as an ordered map. toString prints that map.
 */
package org.obtedex.interlibrary.api.action;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The request, status and message that all responses share.
 */
public abstract class AbstractResponse<Req extends Request> implements Response<Req> {

    private final Req request;

    private final Status status;

    private final String message;

    /**
     * Status must not be null, because asMap calls status.name().
     */
    protected AbstractResponse(Req request, Status status, String message) {
        this.request = request;
        this.status = status;
        this.message = message;
    }

    @Override
    public Req getRequest() {
        return request;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isError() {
        return status == Status.ERROR;
    }

    /**
     * The status and the message, if any.
     */
    @Override
    public Map<String, Object> asMap() {
        // A LinkedHashMap keeps "status" before "message", and any key added later by a caller
        // comes after both.
        Map<String, Object> map = new LinkedHashMap<>();
        // Lower-cased with Locale.ROOT, so OK becomes "ok" whatever the default locale is.
        map.put("status", status.name().toLowerCase(Locale.ROOT));
        if (message != null) {
            map.put("message", message);
        }
        return map;
    }

    @Override
    public String toString() {
        return asMap().toString();
    }
}
