package org.obtedex.interlibrary.api.action;

import org.obtedex.interlibrary.api.Requester;

/**
 * A request to the services of an action.
 */
public interface Request {

    /**
     * The name of the service to ask, or null for all services of the action.
     */
    String getService();

    Requester getRequester();

    Integer getOffset();

    Integer getSize();

    /**
     * The timeout in seconds, or null.
     */
    Long getTimeout();

    /**
     * Unlike the other fields, the timeout can be changed after the request is built.
     */
    void setTimeout(Long timeout);
}
