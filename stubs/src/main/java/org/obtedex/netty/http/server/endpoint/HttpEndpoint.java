/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.server.endpoint;

import java.util.List;

/**
 * A path below the resolver's prefix, with the methods it answers.
 */
public class HttpEndpoint {

    private final String path;

    private final List<String> methods;

    private HttpEndpoint(String path, List<String> methods) {
        this.path = path;
        this.methods = methods;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPath() {
        return path;
    }

    public List<String> getMethods() {
        return methods;
    }

    public static class Builder {

        private String path = "/";

        private List<String> methods = List.of("GET");

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setMethods(List<String> methods) {
            this.methods = methods;
            return this;
        }

        public HttpEndpoint build() {
            return new HttpEndpoint(path, methods);
        }
    }
}
