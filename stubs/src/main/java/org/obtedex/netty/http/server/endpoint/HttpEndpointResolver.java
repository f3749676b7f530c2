/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.server.endpoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obtedex.netty.http.server.api.ServerRequest;
import org.obtedex.netty.http.server.api.ServerResponse;

/**
 * Endpoints under a path prefix, and the dispatcher that answers their requests.
 */
public class HttpEndpointResolver {

    private final String prefix;

    private final List<HttpEndpoint> endpoints;

    private final Dispatcher dispatcher;

    private HttpEndpointResolver(String prefix, List<HttpEndpoint> endpoints, Dispatcher dispatcher) {
        this.prefix = prefix;
        this.endpoints = endpoints;
        this.dispatcher = dispatcher;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The endpoint whose prefix and path make the given path, with or without a trailing slash,
     * or null.
     */
    public HttpEndpoint match(String path) {
        for (HttpEndpoint endpoint : endpoints) {
            String full = prefix + endpoint.getPath();
            if (full.equals(path) || full.equals(path + "/") || (full + "/").equals(path)) {
                return endpoint;
            }
        }
        return null;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Answers a request to an endpoint.
     */
    @FunctionalInterface
    public interface Dispatcher {
        void dispatch(HttpEndpoint endpoint, ServerRequest request, ServerResponse response) throws IOException;
    }

    public static class Builder {

        private String prefix = "";

        private final List<HttpEndpoint> endpoints = new ArrayList<>();

        private Dispatcher dispatcher;

        public Builder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder addEndpoint(HttpEndpoint endpoint) {
            endpoints.add(endpoint);
            return this;
        }

        public Builder setDispatcher(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        public HttpEndpointResolver build() {
            return new HttpEndpointResolver(prefix, endpoints, dispatcher);
        }
    }
}
