/*
 * Builds the PQF search service. It makes a catalogue client from the provider settings with
 * Client.of, then passes those settings, the service arguments and the client to PQFService.
 */
package org.obtedex.interlibrary.z.gbv;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.pqf.PQFRequest;
import org.obtedex.interlibrary.action.search.pqf.PQFResponse;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Creates the GBV PQF search service, with the catalogue's client in {@link Client}.
 */
public class PQFServiceProvider implements org.obtedex.interlibrary.action.search.pqf.PQFServiceProvider {

    @Override
    public Service<PQFRequest, PQFResponse> createService(Settings settings, String key,
                                                              Settings providerSettings,
                                                              ServiceArguments arguments) {
        // The global settings and the key are not used; only providerSettings reach both the
        // client and the service.
        return new PQFService(providerSettings, arguments, Client.of(providerSettings));
    }
}
