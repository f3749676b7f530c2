/*
 * Builds a new HBZ avail service on each call. The service is paired with a client made from the
 * same service settings, so both read their configuration from one entry.
 */
package org.obtedex.interlibrary.z.hbz;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Creates the HBZ avail service, with the catalogue's client in {@link Client}.
 */
public class AvailServiceProvider implements org.obtedex.interlibrary.action.avail.AvailServiceProvider {

    @Override
    public Service<AvailRequest, AvailResponse> createService(Settings settings, String name,
                                                              Settings serviceSettings,
                                                              ServiceArguments serviceArguments) {
        // The global settings and the name are not used, so the service's configuration must sit
        // in its own settings group.
        return new AvailService(serviceSettings, serviceArguments, Client.of(serviceSettings));
    }
}
