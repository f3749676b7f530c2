/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.server;

import java.util.ArrayList;
import java.util.List;

import org.obtedex.netty.http.common.HttpAddress;
import org.obtedex.netty.http.server.endpoint.HttpEndpointResolver;

/**
 * The address and the endpoint resolvers of a server.
 */
public class Domain {

    private final HttpAddress address;

    private final String serverName;

    private final List<HttpEndpointResolver> resolvers;

    private Domain(HttpAddress address, String serverName, List<HttpEndpointResolver> resolvers) {
        this.address = address;
        this.serverName = serverName;
        this.resolvers = resolvers;
    }

    public static Builder builder(HttpAddress address, String serverName) {
        return new Builder(address, serverName);
    }

    public HttpAddress getAddress() {
        return address;
    }

    public String getServerName() {
        return serverName;
    }

    public List<HttpEndpointResolver> getResolvers() {
        return resolvers;
    }

    public static class Builder {

        private final HttpAddress address;

        private final String serverName;

        private final List<HttpEndpointResolver> resolvers = new ArrayList<>();

        private Builder(HttpAddress address, String serverName) {
            this.address = address;
            this.serverName = serverName;
        }

        public Builder addEndpointResolver(HttpEndpointResolver resolver) {
            resolvers.add(resolver);
            return this;
        }

        public Domain build() {
            return new Domain(address, serverName, resolvers);
        }
    }
}
