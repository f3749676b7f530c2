package org.obtedex.interlibrary.api.action;

import java.util.Map;

/**
 * The answer of a service to a request.
 */
public interface Response<Req extends Request> {

    /**
     * OK: the service answered; EMPTY: it had nothing to answer; ERROR: it failed.
     */
    enum Status {
        /**
         * Only OK ends the executor's wait early; EMPTY and ERROR responses are collected for the
         * final response.
         */
        OK, EMPTY, ERROR
    }

    Req getRequest();

    Status getStatus();

    String getMessage();

    boolean isError();

    Map<String, Object> asMap();
}
