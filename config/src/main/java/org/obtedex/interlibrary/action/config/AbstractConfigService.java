/*
 * Base config service that stores its construction arguments for subclasses and leaves turning a
 * ConfigRequest into a ConfigResponse to them.
 */
package org.obtedex.interlibrary.action.config;

import org.obtedex.interlibrary.api.service.ServiceArguments;

public abstract class AbstractConfigService implements ConfigService {

    protected ServiceArguments arguments;

    public AbstractConfigService(ServiceArguments arguments) {
        this.arguments = arguments;
    }

    protected abstract ConfigResponse config(ConfigRequest request);
}
