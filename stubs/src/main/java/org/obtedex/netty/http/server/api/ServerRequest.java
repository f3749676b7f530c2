/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.server.api;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import org.obtedex.netty.http.common.HttpParameters;

/**
 * A received request: headers, body and query parameters.
 */
public class ServerRequest {

    private final FullHttpRequest request;

    public ServerRequest(FullHttpRequest request) {
        this.request = request;
    }

    public HttpHeaders getHeaders() {
        return request.headers();
    }

    public ByteBuf getContent() {
        return request.content();
    }

    public HttpParameters getParameters() {
        return HttpParameters.fromUri(request.uri());
    }
}
