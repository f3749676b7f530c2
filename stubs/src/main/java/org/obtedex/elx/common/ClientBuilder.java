/*
 * Stand-in for the maker's Elasticsearch client library (org.obtedex.elx), which cannot be had.
 */
package org.obtedex.elx.common;

import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.obtedex.elx.api.SearchClient;
import org.obtedex.elx.api.SearchClientProvider;

/**
 * Builds a search client with a provider from settings; a nested map is read with dotted keys.
 */
public class ClientBuilder {

    private final Settings.Builder settings = Settings.builder();

    private Class<? extends SearchClientProvider<?>> provider;

    public static ClientBuilder builder() {
        return new ClientBuilder();
    }

    public ClientBuilder setSearchClientProvider(Class<? extends SearchClientProvider<?>> provider) {
        this.provider = provider;
        return this;
    }

    public ClientBuilder put(Map<String, Object> map) {
        settings.put(org.obtedex.content.settings.Settings.settingsBuilder().loadFromMap(map).build().getAsMap());
        return this;
    }

    public ClientBuilder put(Settings settings) {
        this.settings.put(settings);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <C extends SearchClient> C build() {
        try {
            return (C) provider.getDeclaredConstructor().newInstance().getClient(settings.build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
