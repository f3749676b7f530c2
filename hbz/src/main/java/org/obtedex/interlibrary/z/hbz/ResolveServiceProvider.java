/*
 * Builds the HBZ resolve service for one entry under service.resolve; ResolveAction calls
 * createService for each entry whose configured class this provider matches, and every call
 * creates a fresh service and client.
 */
package org.obtedex.interlibrary.z.hbz;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Creates the HBZ resolve service, with the catalogue's client in {@link Client}.
 */
public class ResolveServiceProvider implements org.obtedex.interlibrary.action.resolve.ResolveServiceProvider {

    @Override
    public Service<ResolveRequest, ResolveResponse> createService(Settings settings, String name,
                                                              Settings serviceSettings,
                                                              ServiceArguments serviceArguments) {
        // Service and client both receive only the entry's own settings; the global settings and
        // the entry key are dropped.
        return new ResolveService(serviceSettings, serviceArguments, Client.of(serviceSettings));
    }
}
