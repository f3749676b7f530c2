/*
 * Holds the service name, requester, offset, size and timeout that every request carries. All are
 * fixed at construction except the timeout, which setTimeout can replace later. toString lists all
 * five fields.
 */
package org.obtedex.interlibrary.api.action;

import org.obtedex.interlibrary.api.Requester;

/**
 * The fields that all requests share.
 */
public abstract class AbstractRequest implements Request {

    private final String service;

    private final Requester requester;

    private final Integer offset;

    private final Integer size;

    /**
     * Not final, unlike the other fields, because setTimeout overwrites it after construction.
     */
    private Long timeout;

    /**
     * Stores the values as given, with no checks, so any of them may be null. In ActionExecutor a
     * null service lets every service of the action take part.
     */
    protected AbstractRequest(String service, Requester requester, Integer offset, Integer size, Long timeout) {
        this.service = service;
        this.requester = requester;
        this.offset = offset;
        this.size = size;
        this.timeout = timeout;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public Requester getRequester() {
        return requester;
    }

    @Override
    public Integer getOffset() {
        return offset;
    }

    @Override
    public Integer getSize() {
        return size;
    }

    @Override
    public Long getTimeout() {
        return timeout;
    }

    /**
     * ActionExecutor reads this value in seconds when it computes its deadline.
     */
    @Override
    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "[service=" + service + ",requester=" + requester + ",offset=" + offset + ",size=" + size
                + ",timeout=" + timeout + "]";
    }
}
