/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be
 * had: an HTTP/1.1 server on Netty with only the members that the project calls.
 */
package org.obtedex.netty.http.common;

/**
 * The host and port an HTTP/1.1 server binds to.
 */
public class HttpAddress {

    private final String host;

    private final int port;

    private HttpAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static HttpAddress http1(String host, int port) {
        return new HttpAddress(host, port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "http://" + host + ":" + port;
    }
}
