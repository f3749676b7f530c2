/*
 * Builds a new GBV search service on each call. The service is paired with a client made from the
 * same provider settings, so both read their configuration from one entry.
 */
package org.obtedex.interlibrary.z.gbv;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Creates the GBV search service, with the catalogue's client in {@link Client}.
 */
public class SearchServiceProvider implements org.obtedex.interlibrary.action.search.SearchServiceProvider {

    @Override
    public Service<SearchRequest, SearchResponse> createService(Settings settings, String key,
                                                              Settings providerSettings,
                                                              ServiceArguments arguments) {
        // The global settings and the key are ignored, so anything the service needs must sit in
        // the provider's own settings.
        return new SearchService(providerSettings, arguments, Client.of(providerSettings));
    }
}
