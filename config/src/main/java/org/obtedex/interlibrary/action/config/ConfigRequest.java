/*
 * Config request type that adds nothing to the service name, requester, offset, size and timeout
 * held by AbstractRequest; its constructor is protected.
 */
package org.obtedex.interlibrary.action.config;

import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.AbstractRequest;
import org.obtedex.interlibrary.api.action.Request;

/**
 * Config request.
 */
public class ConfigRequest extends AbstractRequest implements Request {

    protected ConfigRequest(String service, Requester requester,
                            Integer offset, Integer size, Long timeout) {
        super(service, requester, offset, size, timeout);
    }

}
