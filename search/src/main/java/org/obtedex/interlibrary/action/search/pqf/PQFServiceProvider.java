/*
 * Factory contract that PQFAction finds through ServiceLoader and calls once for each enabled
 * configured group whose class this provider is an instance of.
 */
package org.obtedex.interlibrary.action.search.pqf;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * PQF service provider.
 */
@FunctionalInterface
public interface PQFServiceProvider {

    /**
     * Gets the global settings, the group name and that group's own settings.
     */
    Service<PQFRequest, PQFResponse> createService(Settings settings,
                                                   String name,
                                                   Settings providerSettings,
                                                   ServiceArguments arguments);

}
