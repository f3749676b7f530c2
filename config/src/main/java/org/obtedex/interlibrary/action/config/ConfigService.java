package org.obtedex.interlibrary.action.config;

import org.obtedex.interlibrary.api.service.Service;

/**
 * Typed config service.
 */
public interface ConfigService extends Service<ConfigRequest, ConfigResponse> {
}
