/*
 * Runs a PQF search through an ActionExecutor built from the calling ActionContext. The executor
 * takes its services and completion service from the context, asks each service to validate the
 * request, and wraps each service call in a callable whose result is cast to PQFResponse. execute
 * places a single response on the context, while submit places a stream of futures. Failures reach
 * the context's listener and are not rethrown.
 */
package org.obtedex.interlibrary.z3950.action.pqf;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.action.Action;
import org.obtedex.interlibrary.api.action.ActionContext;
import org.obtedex.interlibrary.api.action.ActionExecutor;
import org.obtedex.interlibrary.api.action.Response;

/**
 * PQF Search action.
 *
 */
public class PQFAction implements Action<PQFRequest, PQFResponse> {

    /**
     * Shared instance; there is no per-object state, so one object serves every context.
     */
    public static final PQFAction INSTANCE = new PQFAction();

    public Action<PQFRequest, PQFResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public PQFResponse newErrorResponse(PQFRequest request, String domain) {
        // The domain becomes the message in meta, and the null result map makes this response
        // report isError.
        return new PQFResponse(Response.Status.ERROR, null, domain);
    }

    @Override
    public PQFResponse newErrorResponse(PQFRequest request, String domain, Throwable throwable) {
        // Takes the message from the throwable and ignores the domain; when getMessage returns
        // null, meta carries no message key.
        return new PQFResponse(Response.Status.ERROR, null, throwable.getMessage());
    }

    @Override
    public final void execute(ActionContext<PQFRequest, PQFResponse> context) {
        try {
            PQFResponse searchResponse = createActionExecutor(context).execute(context.getRequest());
            context.setResponse(searchResponse);
        } catch (Throwable t) {
            // Catches every Throwable; if the context has no listener the failure is dropped and
            // no response is stored.
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @Override
    public void submit(ActionContext<PQFRequest, PQFResponse> context) {
        try {
            Stream<Future<PQFResponse>> futureResponses = createActionExecutor(context).submitToAllProviders(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActionExecutor<PQFRequest, PQFResponse> createActionExecutor(ActionContext<PQFRequest, PQFResponse> context) {
        return new ActionExecutor<PQFRequest, PQFResponse>() {
            @Override
            protected Collection<InterlibraryService> getInterlibraryServices() {
                return context.getInterlibraryServices();
            }

            @Override
            protected ExecutorCompletionService<PQFResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected PQFRequest validate(InterlibraryService service, PQFRequest request) {
                return service.validate(request);
            }

            @Override
            protected Callable<PQFResponse> getCallable(InterlibraryService service, PQFRequest request) {
                // The cast happens only when the callable runs, so a service that returns another
                // Response type fails inside the executing thread rather than here.
                return () -> (PQFResponse) service.execute(request);
            }

            @Override
            protected PQFResponse getErrorResponse(PQFRequest request, String domain) {
                return PQFAction.this.newErrorResponse(request, domain);
            }
        };
    }
}
