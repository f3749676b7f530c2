/*
 * Builds the CQL search service. It makes a catalogue client from the provider settings with
 * Client.of, then passes those settings, the service arguments and the client to CQLService.
 */
package org.obtedex.interlibrary.z.gbv;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.cql.CQLRequest;
import org.obtedex.interlibrary.action.search.cql.CQLResponse;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Creates the GBV CQL search service, with the catalogue's client in {@link Client}.
 */
public class CQLServiceProvider implements org.obtedex.interlibrary.action.search.cql.CQLServiceProvider {

    @Override
    public Service<CQLRequest, CQLResponse> createService(Settings settings, String key,
                                                              Settings providerSettings,
                                                              ServiceArguments arguments) {
        // The global settings and the key are not used; only providerSettings reach both the
        // client and the service.
        return new CQLService(providerSettings, arguments, Client.of(providerSettings));
    }
}
