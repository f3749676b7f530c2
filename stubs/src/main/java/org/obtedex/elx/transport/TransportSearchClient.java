/*
 * Stand-in for the maker's Elasticsearch client library (org.obtedex.elx), which cannot be had.
 */
package org.obtedex.elx.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.obtedex.elx.api.SearchClient;

/**
 * A search client over the transport client. Connection settings: {@code cluster.name},
 * {@code transport.host} and {@code transport.port}.
 */
public class TransportSearchClient implements SearchClient {

    private final TransportClient client;

    public TransportSearchClient(Settings settings) {
        this.client = new PreBuiltTransportClient(Settings.builder()
                .put("cluster.name", settings.get("cluster.name", "elasticsearch"))
                .build());
        try {
            client.addTransportAddress(new InetSocketTransportAddress(
                    InetAddress.getByName(settings.get("transport.host", "localhost")),
                    settings.getAsInt("transport.port", 9300)));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Optional<SearchResponse> search(Consumer<SearchRequestBuilder> searchRequestBuilder) {
        SearchRequestBuilder builder = client.prepareSearch();
        searchRequestBuilder.accept(builder);
        try {
            SearchResponse response = builder.get();
            return response.getHits().getHits().length > 0 ? Optional.of(response) : Optional.empty();
        } catch (IndexNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public Stream<SearchHit> search(Consumer<SearchRequestBuilder> searchRequestBuilder, TimeValue scrollTime, int scrollSize) {
        SearchRequestBuilder builder = client.prepareSearch().setScroll(scrollTime).setSize(scrollSize);
        searchRequestBuilder.accept(builder);
        List<SearchHit> hits = new ArrayList<>();
        SearchResponse response = builder.get();
        while (response.getHits().getHits().length > 0) {
            hits.addAll(Arrays.asList(response.getHits().getHits()));
            response = client.prepareSearchScroll(response.getScrollId()).setScroll(scrollTime).get();
        }
        client.prepareClearScroll().addScrollId(response.getScrollId()).get();
        return hits.stream();
    }

    @Override
    public Optional<GetResponse> get(Consumer<GetRequestBuilder> getRequestBuilder) {
        GetRequestBuilder builder = client.prepareGet();
        getRequestBuilder.accept(builder);
        try {
            GetResponse response = builder.get();
            return response.isExists() ? Optional.of(response) : Optional.empty();
        } catch (IndexNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
