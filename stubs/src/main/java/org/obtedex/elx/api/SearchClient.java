/*
 * Stand-in for the maker's Elasticsearch client library (org.obtedex.elx), which cannot be had:
 * search, get and scroll over the Elasticsearch 5.6 transport client, with only the members that
 * the project calls.
 */
package org.obtedex.elx.api;

import java.io.Closeable;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHit;

/**
 * Search and get on an Elasticsearch cluster.
 */
public interface SearchClient extends Closeable {

    /**
     * The response of a search, empty when nothing was found.
     */
    Optional<SearchResponse> search(Consumer<SearchRequestBuilder> searchRequestBuilder);

    /**
     * All hits of a search, read through a scroll of the given page size.
     */
    Stream<SearchHit> search(Consumer<SearchRequestBuilder> searchRequestBuilder, TimeValue scrollTime, int scrollSize);

    /**
     * The document, empty when it does not exist.
     */
    Optional<GetResponse> get(Consumer<GetRequestBuilder> getRequestBuilder);
}
