/*
 * Tests the GBV search actions end to end against local LDAP, Elasticsearch and Zebra hosts. One
 * Interlibrary, built from the "config" settings, is set up once before all tests and closed after
 * them. Each test sends CQL or PQF requests through it, either synchronously with execute or
 * asynchronously with submit. Each test then checks the status, the metadata and the response map,
 * whose keys are record numbers as strings such as "1".
 */
package org.obtedex.interlibrary.z.gbv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obtedex.interlibrary.Hosts;
import org.obtedex.interlibrary.action.search.SearchAction;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;
import org.obtedex.interlibrary.action.search.cql.CQLAction;
import org.obtedex.interlibrary.action.search.cql.CQLRequest;
import org.obtedex.interlibrary.action.search.cql.CQLResponse;
import org.obtedex.interlibrary.action.search.pqf.PQFAction;
import org.obtedex.interlibrary.action.search.pqf.PQFRequest;
import org.obtedex.interlibrary.action.search.pqf.PQFResponse;
import org.obtedex.interlibrary.api.action.ActionListener;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.common.Interlibrary;
import org.obtedex.interlibrary.common.util.ConfigLoader;

/**
 * Search, CQL and PQF search over the GBV catalogue, through Interlibrary with the shipped settings.
 */
class SearchTest {

    /**
     * Shared by every test, so no test may close or reconfigure it; it is assigned in start before
     * any test runs.
     */
    private static Interlibrary interlibrary;

    @BeforeAll
    static void start() throws Exception {
        // The hosts are started ahead of constructing and initialising the Interlibrary instance
        // below.
        Hosts.start("ldap", "elasticsearch", "zebra");
        interlibrary = new Interlibrary(ConfigLoader.loadSettings("config"));
        interlibrary.init();
    }

    @AfterAll
    static void stop() {
        // Closes only the shared instance; nothing here stops the hosts.
        interlibrary.close();
    }

    @SuppressWarnings("unchecked")
    static List<Object> holdings(Map<String, Object> response, String number) {
        return (List<Object>) ((Map<String, Object>) response.get(number)).get("service");
    }

    @Test
    void search() {
        SearchResponse response = interlibrary.execute(SearchAction.INSTANCE,
                SearchRequest.builder().setCQL("dc.title = beispielbuch").build());
        assertEquals(Response.Status.OK, response.getStatus());
        // The total is stored as an Object, so the Object overload of assertEquals is used and 1L
        // must be boxed to a Long. An int 1 would box to Integer and compare unequal even for a
        // total of one.
        assertEquals(1L, response.getMeta().get("total"));
        assertEquals("DE-6", ((Map<?, ?>) holdings(response.getResponse(), "1").get(0)).get("isil"));
        // Beside its holdings, record "1" also carries a "link" list; only its first entry is
        // checked.
        Map<?, ?> link = (Map<?, ?>) ((List<?>) ((Map<?, ?>) response.getResponse().get("1")).get("link")).get(0);
        assertEquals("http://example.org/1", link.get("uri"));
    }

    @Test
    void cql() {
        CQLResponse response = interlibrary.execute(CQLAction.INSTANCE,
                CQLRequest.builder().setCQL("dc.title = zweites").build());
        assertEquals(Response.Status.OK, response.getStatus());
        // Map equality needs exactly these four entries in any order, so an extra key in the
        // holding would fail the test.
        assertEquals(Map.of("isil", "DE-7", "collection", "Freihand", "callnumber", "G 1", "status", "b"),
                holdings(response.getResponse(), "1").get(0));
        // an index the catalogue does not support answers the server's diagnostic
        response = interlibrary.execute(CQLAction.INSTANCE, CQLRequest.builder().setCQL("dc.creator = muster").build());
        // An index the server rejects comes back as an EMPTY response with a message, not as a
        // thrown exception.
        assertEquals(Response.Status.EMPTY, response.getStatus());
        // The message is also passed as the failure text, so a failing run shows what the server
        // said.
        assertTrue(response.getMessage().contains("Z39.50 diagnostic"), response.getMessage());
    }

    @Test
    void pqf() {
        PQFResponse response = interlibrary.execute(PQFAction.INSTANCE,
                PQFRequest.builder().setKey("id").setPQF("1").build());
        assertEquals(Response.Status.OK, response.getStatus());
        // Copying the key set into a list compares the keys in their iteration order. Here it
        // proves the response holds exactly one record, keyed "1".
        assertEquals(List.of("1"), List.copyOf(response.getResponse().keySet()));
        response = interlibrary.execute(PQFAction.INSTANCE,
                PQFRequest.builder().setKey("title").setPQF("zweites beispiel").build());
        assertEquals(1, response.getResponse().size());
    }

    @Test
    void submit() throws Exception {
        // submit returns a stream of futures; collecting it into a list lets the test count them
        // and block on each one.
        List<Future<CQLResponse>> futures = interlibrary.submit(CQLAction.INSTANCE,
                CQLRequest.builder().setCQL("dc.title = beispiel").setSize(2).build()).collect(Collectors.toList());
        assertEquals(1, futures.size());
        // setSize(2) limits the result to two records. The keys must come back as "1" then "2" in
        // that order, and get() blocks until the response arrives.
        assertEquals(List.of("1", "2"), List.copyOf(futures.get(0).get().getResponse().keySet()));
        // Carries the listener's result back to the test thread; told.get() blocks until a
        // callback completes it.
        CompletableFuture<List<Future<PQFResponse>>> told = new CompletableFuture<>();
        interlibrary.submit(PQFAction.INSTANCE, PQFRequest.builder().setKey("id").setPQF("4").build(),
                new ActionListener<>() {
                    public void onFutureResponses(Stream<Future<PQFResponse>> futureResponses) {
                        // The stream is collected inside the callback, so the list exists before
                        // told is completed.
                        told.complete(futureResponses.collect(Collectors.toList()));
                    }

                    public void onFailure(Throwable throwable) {
                        // Completing exceptionally makes told.get() throw ExecutionException, so a
                        // failure fails the test instead of leaving it waiting.
                        told.completeExceptionally(throwable);
                    }
                });
        // Unwraps the list, then the first future, then its response. The key "1" for the
        // requested id 4 shows that response keys number the results rather than repeating the id.
        assertEquals(List.of("1"), List.copyOf(told.get().get(0).get().getResponse().keySet()));
    }
}
