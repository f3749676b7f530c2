/*
 * Stand-in for the maker's Elasticsearch client library (org.obtedex.elx), which cannot be had.
 */
package org.obtedex.elx.transport;

import org.elasticsearch.common.settings.Settings;
import org.obtedex.elx.api.SearchClientProvider;

public class TransportSearchClientProvider implements SearchClientProvider<TransportSearchClient> {

    @Override
    public TransportSearchClient getClient(Settings settings) {
        return new TransportSearchClient(settings);
    }
}
