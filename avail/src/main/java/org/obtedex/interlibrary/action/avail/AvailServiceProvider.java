package org.obtedex.interlibrary.action.avail;

import java.io.IOException;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Provides a service for service actions.
 */
@FunctionalInterface
public interface AvailServiceProvider {

    /**
     * Returns a new local service with given arguments.
     *
     * @return the local service
     */
    Service<AvailRequest, AvailResponse> createService(Settings settings,
                                                       String name,
                                                       Settings serviceSettings,
                                                       ServiceArguments serviceArguments)
            throws IOException;

}
