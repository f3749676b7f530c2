/*
 * Builds a transport search client from the arguments' settings and hands it to a new
 * Elasticsearch-backed configuration, which reads all its libraries while it is constructed.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.io.IOException;

import org.obtedex.elx.common.ClientBuilder;
import org.obtedex.elx.transport.TransportSearchClient;
import org.obtedex.elx.transport.TransportSearchClientProvider;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryConfigurationArguments;
import org.obtedex.interlibrary.api.InterlibraryConfigurationProvider;

/**
 * {@link InterlibraryConfigurationProvider} backed by an Elasticsearch transport search client.
 */
public class ElasticsearchInterlibraryConfigurationProvider implements InterlibraryConfigurationProvider {

    @Override
    public InterlibraryConfiguration getLibraryConfiguration(InterlibraryConfigurationArguments arguments) throws IOException {
        // The client is not closed here; the returned configuration closes it in its own close().
        TransportSearchClient searchClient = ClientBuilder.builder()
                        .setSearchClientProvider(TransportSearchClientProvider.class)
                        .put(arguments.getSettings())
                        .build();
        return new ElasticsearchInterlibraryConfiguration(arguments, searchClient);
    }
}
