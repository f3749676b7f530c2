/*
 * Creates resolve services backed by an Elasticsearch transport client. The client is built from
 * the general settings, while the service reads its index and type names from the
 * provider-specific settings.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.io.IOException;

import org.obtedex.content.settings.Settings;
import org.obtedex.elx.common.ClientBuilder;
import org.obtedex.elx.transport.TransportSearchClient;
import org.obtedex.elx.transport.TransportSearchClientProvider;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.action.resolve.ResolveServiceProvider;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

public class ElasticsearchResolveServiceProvider implements ResolveServiceProvider {

    public Service<ResolveRequest, ResolveResponse> createService(Settings settings,
                                                                  String providerName,
                                                                  Settings providerSettings,
                                                                  ServiceArguments arguments)
            throws IOException {
        // The general settings are copied key by key into Elasticsearch settings; the cast relies
        // on the builder returning the transport client type named in setSearchClientProvider.
        TransportSearchClient searchClient = (TransportSearchClient) ClientBuilder.builder()
                .setSearchClientProvider(TransportSearchClientProvider.class)
                .put(org.elasticsearch.common.settings.Settings.builder().put(settings.getAsMap()).build())
                .build();
        // The new service takes ownership of the client and closes it in its own close method.
        return new ElasticsearchResolveService(providerSettings, arguments, searchClient);
    }
}
