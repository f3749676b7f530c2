package org.obtedex.interlibrary.action.resolve;

import java.io.IOException;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Service provider for resolve services; found through the service loader.
 */
@FunctionalInterface
public interface ResolveServiceProvider {

    /**
     * Called once per matching entry under "service.resolve"; name is the entry's key.
     */
    Service<ResolveRequest, ResolveResponse> createService(Settings settings,
                                                           String name,
                                                           Settings serviceSettings,
                                                           ServiceArguments arguments) throws IOException;
}
