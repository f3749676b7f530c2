/*
 * Starts one HTTP/1 endpoint that answers availability queries and blocks until its channel
 * closes. main loads settings through InterlibraryServer and builds a Domain whose resolver
 * accepts GET and POST under the /avail prefix. For each request, asMultiMap merges the JSON body
 * and the request parameters into one multimap. That map goes to InterlibraryServer.avail, and the
 * result is written back as JSON. The single InterlibraryServer is shared by every request and is
 * closed together with the Server.
 */
package org.obtedex.interlibrary.http.server;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.obtedex.content.json.JsonXContent;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.common.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.common.util.MultiMap;
import org.obtedex.interlibrary.common.util.ResponseHelper;
import org.obtedex.netty.http.common.HttpAddress;
import org.obtedex.netty.http.common.HttpParameters;
import org.obtedex.netty.http.server.Domain;
import org.obtedex.netty.http.server.Server;
import org.obtedex.netty.http.server.api.ServerRequest;
import org.obtedex.netty.http.server.api.ServerResponse;
import org.obtedex.netty.http.server.endpoint.HttpEndpoint;
import org.obtedex.netty.http.server.endpoint.HttpEndpointResolver;

public final class InterlibraryHttpServer {

    public static void main(String[] args) throws Exception {

        // Any arguments are taken as settings file names; with none, the no-arg constructor loads
        // the name "config".
        InterlibraryServer interlibraryServer = args.length > 0 ? new InterlibraryServer(args) : new InterlibraryServer();

        Settings settings = interlibraryServer.getSettings();

        // Without these keys in the settings, the server binds localhost:8008, accepts any server
        // name through "*", and mounts the endpoint at path "/" under the "/avail" prefix.
        String host = settings.get("host", "localhost");
        Integer port = settings.getAsInt("port", 8008);
        String serverName = settings.get("servername", "*");
        String path = settings.get("path", "/");

        Domain domain = Domain.builder(HttpAddress.http1(host, port), serverName)
                .addEndpointResolver(HttpEndpointResolver.builder()
                        .setPrefix("/avail")
                        .addEndpoint(HttpEndpoint.builder()
                                .setPath(path)
                                .setMethods(List.of("GET", "POST"))
                                .build())
                        .setDispatcher((endpoint, request, response) -> {
                            // Runs once per request. A malformed JSON body makes asMultiMap throw
                            // IOException, and avail rethrows action failures, so neither case
                            // reaches the status choice below.
                            AvailResponse availResponse = interlibraryServer.avail(asMultiMap(request));
                            // Only the response's error flag decides the status (500 versus 200);
                            // the body is the same JSON rendering in both branches, so clients
                            // read error details from the body.
                            if (availResponse.isError()) {
                                ServerResponse.write(response, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                                        "application/json", ResponseHelper.asJson(availResponse));
                            } else {
                                ServerResponse.write(response, HttpResponseStatus.OK, "application/json",
                                        ResponseHelper.asJson(availResponse));
                            }
                        })
                        .build())
                .build();

        final Server server = Server.builder(domain)
                .build();

        // The hook closes the InterlibraryServer before the Server and only prints a Throwable; a
        // throw from the first close skips the second.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void start() {
                try {
                    interlibraryServer.close();
                    server.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        try {
            // Blocks the main thread until the server channel's close future completes; the
            // finally block and the hook can both run, so each object may be closed twice.
            server.accept().channel().closeFuture().sync();
        } finally {
            // close again
            interlibraryServer.close();
            server.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static MultiMap<String, Object> asMultiMap(ServerRequest serverRequest) throws IOException {
        MultiMap<String, Object> map = new LinkedHashSetMultiMap<>();
        String contentType = serverRequest.getHeaders().get(HttpHeaderNames.CONTENT_TYPE.toString());
        if (contentType != null && contentType.contains("application/json")) {
            String content = serverRequest.getContent().toString(StandardCharsets.UTF_8);
            Map<String, Object> jsonMap = JsonXContent.jsonContent().createParser(content).mapOrderedAndClose();
            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                // A JSON array is spread into one value per element, so {"library":["A","B"]}
                // gives key library two values, the same shape repeated query parameters produce;
                // any other value is stored once.
                if (entry.getValue() instanceof Iterable) {
                    map.putAll(entry.getKey(), (Iterable<Object>)entry.getValue());
                } else {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        HttpParameters httpParameters = serverRequest.getParameters();
        // Each parameter name maps to a sorted set of strings, so repeated values such as
        // mode=copy&mode=loan are added one at a time.
        for (Map.Entry<String, SortedSet<String>> entry : httpParameters.entrySet()) {
            for (String value : entry.getValue()) {
                map.put(entry.getKey(), value);
            }
        }
        return map;
    }
}
