/*
 * Stand-in for the maker's Netty HTTP server library (org.obtedex.netty.http), which cannot be had.
 */
package org.obtedex.netty.http.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import org.obtedex.netty.http.server.api.ServerRequest;
import org.obtedex.netty.http.server.api.ServerResponse;
import org.obtedex.netty.http.server.endpoint.HttpEndpoint;
import org.obtedex.netty.http.server.endpoint.HttpEndpointResolver;

/**
 * An HTTP/1.1 server for one domain. A request whose path has no endpoint gets 404, one whose
 * method the endpoint does not take 405; the dispatchers run outside the I/O threads.
 */
public class Server implements AutoCloseable {

    private static final Logger logger = Logger.getLogger(Server.class.getName());

    private final Domain domain;

    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    private final EventExecutorGroup dispatchGroup = new DefaultEventExecutorGroup(8);

    private Server(Domain domain) {
        this.domain = domain;
    }

    public static Builder builder(Domain domain) {
        return new Builder(domain);
    }

    /**
     * Binds the server; the future of the bound channel.
     */
    public ChannelFuture accept() throws InterruptedException {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline()
                                .addLast(new HttpServerCodec())
                                .addLast(new HttpObjectAggregator(10 * 1024 * 1024))
                                .addLast(dispatchGroup, new Handler());
                    }
                });
        ChannelFuture future = bootstrap.bind(domain.getAddress().getHost(), domain.getAddress().getPort()).sync();
        logger.log(Level.INFO, "server listening at " + domain.getAddress());
        return future;
    }

    @Override
    public void close() {
        dispatchGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        bossGroup.shutdownGracefully();
    }

    private class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
            ServerResponse response = new ServerResponse(context);
            String path = new QueryStringDecoder(request.uri()).path();
            for (HttpEndpointResolver resolver : domain.getResolvers()) {
                HttpEndpoint endpoint = resolver.match(path);
                if (endpoint != null) {
                    if (!endpoint.getMethods().contains(request.method().name())) {
                        ServerResponse.write(response, HttpResponseStatus.METHOD_NOT_ALLOWED, "text/plain", "method not allowed");
                        return;
                    }
                    try {
                        resolver.getDispatcher().dispatch(endpoint, new ServerRequest(request), response);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        ServerResponse.write(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", String.valueOf(e.getMessage()));
                    }
                    return;
                }
            }
            ServerResponse.write(response, HttpResponseStatus.NOT_FOUND, "text/plain", "not found");
        }
    }

    public static class Builder {

        private final Domain domain;

        private Builder(Domain domain) {
            this.domain = domain;
        }

        public Server build() {
            return new Server(domain);
        }
    }
}
