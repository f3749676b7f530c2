/*
 * Runs a CQL search by adapting an ActionContext to an ActionExecutor. Each call to execute or
 * submit builds a fresh anonymous executor whose hooks read the context's services and completion
 * service, validate the request through each service, and cast each service result to CQLResponse.
 * execute stores one response on the context, while submit stores a stream of futures. Both pass
 * any thrown failure to the context's listener instead of rethrowing it.
 */
package org.obtedex.interlibrary.z3950.action.cql;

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
 * CQL Search action.
 *
 */
public class CQLAction implements Action<CQLRequest, CQLResponse> {

    /**
     * Shared instance; the class has no fields, so one object can serve every context.
     */
    public static final CQLAction INSTANCE = new CQLAction();

    public Action<CQLRequest, CQLResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public CQLResponse newErrorResponse(CQLRequest request, String domain) {
        // The domain string becomes the meta message and the result map stays null, so isError is
        // true on the returned response.
        return new CQLResponse(Response.Status.ERROR, null, domain);
    }

    @Override
    public CQLResponse newErrorResponse(CQLRequest request, String domain, Throwable throwable) {
        // Uses the throwable's message, not the domain, as the meta message; a throwable with a
        // null message yields a response whose meta has no message entry.
        return new CQLResponse(Response.Status.ERROR, null, throwable.getMessage());
    }

    @Override
    public final void execute(ActionContext<CQLRequest, CQLResponse> context) {
        try {
            CQLResponse searchResponse = createActionExecutor(context).execute(context.getRequest());
            context.setResponse(searchResponse);
        } catch (Throwable t) {
            // Any Throwable, Errors included, ends here; with no listener the failure is dropped
            // and the context gets no response.
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @Override
    public void submit(ActionContext<CQLRequest, CQLResponse> context) {
        try {
            Stream<Future<CQLResponse>> futureResponses = createActionExecutor(context).submitToAllProviders(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActionExecutor<CQLRequest, CQLResponse> createActionExecutor(ActionContext<CQLRequest, CQLResponse> context) {
        return new ActionExecutor<CQLRequest, CQLResponse>() {
            @Override
            protected Collection<InterlibraryService> getInterlibraryServices() {
                return context.getInterlibraryServices();
            }

            @Override
            protected ExecutorCompletionService<CQLResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected CQLRequest validate(InterlibraryService service, CQLRequest request) {
                return service.validate(request);
            }

            @Override
            protected Callable<CQLResponse> getCallable(InterlibraryService service, CQLRequest request) {
                // The cast runs only when the callable is invoked, so a service returning some
                // other Response type fails at that point, inside whatever thread runs the
                // callable.
                return () -> (CQLResponse) service.execute(request);
            }

            @Override
            protected CQLResponse getErrorResponse(CQLRequest request, String domain) {
                return CQLAction.this.newErrorResponse(request, domain);
            }
        };
    }
}
