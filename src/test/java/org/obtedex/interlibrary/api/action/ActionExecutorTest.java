/*
 * Tests ActionExecutor against stub services, each built from a name and a function that produces
 * its response. The executor's fallback response joins every collected response's status and
 * message after sorting them, so the assertions do not depend on thread timing. One test covers
 * four cases: an OK answer winning, a thrown exception becoming an error response,
 * case-insensitive selection by name, and futures from submitting to every service, plus a
 * validation failure being rethrown.
 */
package org.obtedex.interlibrary.api.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.obtedex.interlibrary.api.service.Service;

class ActionExecutorTest {

    /**
     * Two threads shared by every executor in the class, and shut down once all tests are done.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    static class TestRequest extends AbstractRequest {
        TestRequest(String service) {
            // Only the service name varies; the other constructor arguments are fixed for every
            // test request.
            super(service, null, 0, 10, 5L);
        }
    }

    static class TestResponse extends AbstractResponse<TestRequest> {
        TestResponse(TestRequest request, Status status, String message) {
            super(request, status, message);
        }
    }

    static Service<TestRequest, TestResponse> service(String name, Function<TestRequest, TestResponse> f) {
        return new Service<>() {
            public String getName() {
                return name;
            }

            public TestRequest validate(TestRequest request) {
                // Only a service named "invalid" rejects its request, so that the final assertion
                // can check that the exception reaches the caller.
                if ("invalid".equals(name)) {
                    throw new IllegalArgumentException("invalid request");
                }
                return request;
            }

            public TestResponse execute(TestRequest request) {
                return f.apply(request);
            }

            public void close() {
            }
        };
    }

    static ActionExecutor<TestRequest, TestResponse> executor(List<Service<TestRequest, TestResponse>> services) {
        return new ActionExecutor<>() {
            protected Stream<Service<TestRequest, TestResponse>> getServices() {
                return services.stream();
            }

            protected ExecutorCompletionService<TestResponse> getExecutorCompletionService() {
                return new ExecutorCompletionService<>(executor);
            }

            protected TestResponse getFinalResponse(TestRequest request, List<TestResponse> responses) {
                // Sorting makes "EMPTY:none,ERROR:broken" the result whatever order the responses
                // finish in.
                return new TestResponse(request, Response.Status.EMPTY, responses.stream()
                        .map(r -> r.getStatus() + ":" + r.getMessage()).sorted().collect(Collectors.joining(",")));
            }

            protected TestResponse getErrorResponse(TestRequest request, Throwable throwable) {
                return new TestResponse(request, Response.Status.ERROR, throwable.getMessage());
            }
        };
    }

    @AfterAll
    static void shutdown() {
        executor.shutdownNow();
    }

    @Test
    void firstOkFinalAndErrorResponses() {
        Service<TestRequest, TestResponse> empty = service("a", r -> new TestResponse(r, Response.Status.EMPTY, "none"));
        Service<TestRequest, TestResponse> failing = service("b", r -> {
            throw new IllegalStateException("broken");
        });
        Service<TestRequest, TestResponse> ok = service("c", r -> new TestResponse(r, Response.Status.OK, "found"));
        ActionExecutor<TestRequest, TestResponse> all = executor(List.of(empty, failing, ok));
        // A null service runs all three, and the OK response from c becomes the result.
        assertEquals("found", all.validateThenExecute(new TestRequest(null)).getMessage());
        // a service that throws answers an error response, no OK gives the final response
        TestResponse response = executor(List.of(empty, failing)).execute(new TestRequest(null));
        assertEquals(Response.Status.EMPTY, response.getStatus());
        // The exception from b arrives as an ERROR response carrying the message broken.
        assertEquals("EMPTY:none,ERROR:broken", response.getMessage());
        // only the named service runs
        assertEquals("EMPTY:none", all.execute(new TestRequest("A")).getMessage());
        // No service matches, so the fallback joins an empty list and the message is "".
        assertEquals("", all.execute(new TestRequest("nosuchservice")).getMessage());
        // submitted futures complete with the same responses
        assertEquals(List.of("none", "broken", "found"), all.submitToAllProviders(new TestRequest(null))
                .map(f -> {
                    try {
                        return f.get().getMessage();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.toList()));
        // a failed validation is thrown
        assertThrows(IllegalArgumentException.class, () -> executor(List.of(service("invalid", r -> null)))
                .validateThenExecute(new TestRequest(null)));
    }
}
