/*
 * Response to a ConfigRequest; it adds nothing to AbstractResponse's request, status and message.
 */
package org.obtedex.interlibrary.action.config;

import org.obtedex.interlibrary.api.action.AbstractResponse;

/**
 * Config response.
 */
public class ConfigResponse extends AbstractResponse<ConfigRequest> {

    public ConfigResponse(ConfigRequest request, Status status, String message) {
        super(request, status, message);
    }
}
