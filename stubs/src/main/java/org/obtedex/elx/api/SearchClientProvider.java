/*
 * Stand-in for the maker's Elasticsearch client library (org.obtedex.elx), which cannot be had.
 */
package org.obtedex.elx.api;

import org.elasticsearch.common.settings.Settings;

/**
 * Creates a search client from connection settings.
 */
public interface SearchClientProvider<C extends SearchClient> {

    C getClient(Settings settings);
}
