/*
 * Runs an availability request against the interlibrary services held by an ActionContext, either
 * blocking through execute or asynchronously through submit. Both paths build a fresh anonymous
 * ActionExecutor per call, whose hooks read the services and completion service from that context,
 * cast each service's validate and execute results to the avail types, and supply the no-provider
 * error response. When either path throws, the context's listener, if set, is told of the failure,
 * and the context is given a single error response built from the throwable.
 */
package org.obtedex.interlibrary.api.action.avail;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.action.Action;
import org.obtedex.interlibrary.api.action.ActionContext;
import org.obtedex.interlibrary.api.action.ActionExecutor;
import org.obtedex.interlibrary.api.action.Response;

public class AvailAction implements Action<AvailRequest, AvailResponse> {

    /**
     * Shared instance that getInstance returns; the class keeps no per-request state, so one
     * object serves every context.
     */
    public final static AvailAction INSTANCE = new AvailAction();

    private final static Logger logger = Logger.getLogger(AvailAction.class.getName());

    @Override
    public AvailAction getInstance() {
        return INSTANCE;
    }

    /**
     * Used by the executor's getErrorResponse hook when no response can be produced; it passes
     * request.isFull() so the error keeps the full or compact form the caller asked for.
     */
    @Override
    public AvailResponse newErrorResponse(AvailRequest request, String domain) {
        return new AvailResponse(request, domain, Response.Status.ERROR,
                "no providers given in request, not configured, or resolving failed and no more providers left",
                request.isFull());
    }

    /**
     * Logs at SEVERE before building the response; a throwable with a null message yields an error
     * response whose text is null.
     */
    @Override
    public AvailResponse newErrorResponse(AvailRequest request, String domain, Throwable throwable) {
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        return new AvailResponse(request, domain, Response.Status.ERROR, throwable.getMessage(), request.isFull());
    }

    @Override
    public final void execute(ActionContext<AvailRequest, AvailResponse> context) {
        try {
            // validateThenExecute yields exactly one merged response, which replaces whatever the
            // context held.
            AvailResponse availResponse = createActionExecutor(context).validateThenExecute(context.getRequest());
            context.setResponse(availResponse);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            // on any exception, we set a single error response
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public final void submit(ActionContext<AvailRequest, AvailResponse> context) {
        try {
            // The returned stream is stored as it is; this catch only sees what validateThenSubmit
            // throws while this method runs.
            Stream<Future<AvailResponse>> futureResponses = createActionExecutor(context)
                    .validateThenSubmit(context.getRequest());

            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            // on any exception, we set a single error response
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    /**
     * The anonymous executor captures the context, so its hooks see the context's current services
     * and completion service; the casts throw ClassCastException if a service returns a Request or
     * Response of another type.
     */
    private ActionExecutor<AvailRequest, AvailResponse> createActionExecutor(ActionContext<AvailRequest, AvailResponse> context) {
        return new ActionExecutor<AvailRequest, AvailResponse>() {
            @Override
            protected Collection<InterlibraryService> getInterlibraryServices() {
                return context.getInterlibraryServices();
            }

            @Override
            protected ExecutorCompletionService<AvailResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected AvailRequest validate(InterlibraryService service, AvailRequest request) {
                return (AvailRequest) service.validate(request);
            }

            @Override
            protected Callable<AvailResponse> getCallable(InterlibraryService service, AvailRequest request) {
                // Wrapping in a lambda defers service.execute until the completion service runs
                // the task.
                return () -> (AvailResponse) service.execute(request);
            }

            @Override
            protected AvailResponse getErrorResponse(AvailRequest request, String domain) {
                return AvailAction.this.newErrorResponse(request, domain);
            }
        };
    }
}
