/*
 * Starts the server through its own main method on port 8008, unless something already listens
 * there. It then sends GET and JSON POST avail requests with the JDK HttpClient and parses the
 * JSON bodies into ordered maps. The LDAP, Elasticsearch and Zebra hosts are started first.
 */
package org.obtedex.interlibrary.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obtedex.content.json.JsonXContent;
import org.obtedex.interlibrary.Hosts;

/**
 * The server as the program starts it, with the shipped settings, over HTTP.
 */
public class HttpServerTest {

    /**
     * One client is shared by all requests.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void startServer() throws InterruptedException {
        Hosts.start("ldap", "elasticsearch", "zebra");
        // Locking on the class keeps two startServer calls in one JVM from both launching a
        // server. A server that already listens is reused.
        synchronized (HttpServerTest.class) {
            if (!listening()) {
                Thread thread = new Thread(() -> {
                    try {
                        InterlibraryHttpServer.main(new String[0]);
                    } catch (Exception e) {
                        // An exception here only ends this thread. The test learns of it only when
                        // the wait below runs out.
                        throw new IllegalStateException(e);
                    }
                });
                // Daemon, so the server thread does not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
                // Polls every 100 ms, at most 600 times, which is about 60 seconds, then carries
                // on whether or not the port is open.
                for (int i = 0; i < 600 && !listening(); i++) {
                    Thread.sleep(100);
                }
            }
        }
    }

    /**
     * Probes by opening a TCP connection. Any IOException, such as a refused connection, counts as
     * not listening.
     */
    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 8008)) {
            return socket.isConnected();
        } catch (IOException e) {
            return false;
        }
    }

    public static HttpResponse<String> get(String pathAndQuery) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8008" + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always posts to /avail, with a JSON content type.
     */
    public static HttpResponse<String> post(String json) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8008/avail"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static Map<String, Object> json(HttpResponse<String> response) throws IOException {
        return JsonXContent.jsonContent().createParser(response.body()).mapOrderedAndClose();
    }

    @Test
    void availOverHttp() throws Exception {
        HttpResponse<String> response = get("/avail?requester=DE-634&source=GBV&sourceid=1");
        assertEquals(200, response.statusCode());
        assertEquals("ok", json(response).get("status"));
        assertEquals(Set.of("DE-6", "DE-6-101", "DE-Mue15", "DE-61", "DE-38"),
                Set.copyOf((List<?>) json(response).get("availability")));
        // In the JSON body, library is an array with two ISILs.
        response = post("{\"requester\":\"DE-634\",\"source\":\"HBZ\",\"sourceid\":\"HT012345678\","
                + "\"library\":[\"DE-61\",\"DE-38\"]}");
        assertEquals(200, response.statusCode());
        assertEquals("ok", json(response).get("status"));
        assertEquals(List.of("DE-61"), json(response).get("availability"));
        // The extended list also holds DE-101, which the plain availability list leaves out.
        assertEquals(List.of("DE-61", "DE-38", "DE-101"), json(response).get("extendedavailability"));
        // A request without a requester gives 500, and an unknown path gives 404.
        assertEquals(500, get("/avail?source=GBV&sourceid=1").statusCode());
        assertEquals(404, get("/other").statusCode());
    }
}
