package org.obtedex.interlibrary.api.action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.obtedex.interlibrary.api.service.Service;

/**
 * Runs a request over the services of an action, through the executor completion service of the
 * request's context. Only the services whose name matches the request's service take part when the
 * request names one. A service that throws answers with its error response.
 */
public abstract class ActionExecutor<Req extends Request, Resp extends Response<Req>> {

    private static final Logger logger = Logger.getLogger(ActionExecutor.class.getName());

    protected abstract Stream<Service<Req, Resp>> getServices();

    protected abstract ExecutorCompletionService<Resp> getExecutorCompletionService();

    /**
     * The response when no service answered OK, from the responses that came back in time.
     */
    protected abstract Resp getFinalResponse(Req request, List<Resp> responses);

    /**
     * The response of a service that failed with an exception.
     */
    protected abstract Resp getErrorResponse(Req request, Throwable throwable);

    /**
     * The first OK response, else the final response.
     */
    public Resp execute(Req request) {
        // Each service pushes its index here when it finishes, so await reads results in
        // completion order.
        BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        return await(request, submit(request, false, done), done);
    }

    /**
     * Like {@link #execute(Request)}, after each service has validated the request; a validation
     * failure is thrown.
     */
    public Resp validateThenExecute(Req request) {
        BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        return await(request, submit(request, true, done), done);
    }

    public Stream<Future<Resp>> submitToAllProviders(Req request) {
        // This fresh queue is never read; the caller handles the futures itself.
        return submit(request, false, new LinkedBlockingQueue<>()).stream();
    }

    public Stream<Future<Resp>> validateThenSubmit(Req request) {
        return submit(request, true, new LinkedBlockingQueue<>()).stream();
    }

    /**
     * Every service validates before any is submitted, so a validation exception leaves nothing
     * running.
     */
    private List<Future<Resp>> submit(Req request, boolean validate, BlockingQueue<Integer> done) {
        // With no service named, every service takes part, and names match case-insensitively. If
        // none match, the list is empty and await returns the final response at once.
        List<Service<Req, Resp>> services = getServices()
                .filter(s -> request.getService() == null || s.getName().equalsIgnoreCase(request.getService()))
                .collect(Collectors.toList());
        List<Req> requests = new ArrayList<>();
        for (Service<Req, Resp> service : services) {
            requests.add(validate ? service.validate(request) : request);
        }
        List<Future<Resp>> futures = new ArrayList<>();
        for (int i = 0; i < services.size(); i++) {
            Service<Req, Resp> service = services.get(i);
            Req serviceRequest = requests.get(i);
            // A copy of the loop counter, because the lambda can only capture effectively final
            // variables.
            int index = i;
            futures.add(getExecutorCompletionService().submit(() -> {
                try {
                    return service.execute(serviceRequest);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "service " + service.getName() + " failed: " + e.getMessage(), e);
                    return getErrorResponse(serviceRequest, e);
                } finally {
                    // In finally, so a failing service still signals completion and await does not
                    // wait out the deadline for it.
                    done.add(index);
                }
            }));
        }
        return futures;
    }

    /**
     * Waits for the futures in the order they complete, at most for the request's timeout.
     */
    private Resp await(Req request, List<Future<Resp>> futures, BlockingQueue<Integer> done) {
        // Half of Long.MAX_VALUE keeps nanoTime plus the wait from overflowing. The timeout is in
        // seconds: a timeout of 5 waits 5,000,000,000 ns.
        long deadline = System.nanoTime() + (request.getTimeout() != null ?
                TimeUnit.SECONDS.toNanos(request.getTimeout()) : Long.MAX_VALUE / 2);
        List<Resp> responses = new ArrayList<>();
        try {
            for (int i = 0; i < futures.size(); i++) {
                Integer index = done.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (index == null) {
                    logger.log(Level.WARNING, "timeout after " + request.getTimeout() + "s: " + request);
                    break;
                }
                // The index is queued just before the future completes, so get may still wait
                // briefly; the remaining time is floored at 0. A timeout or failure here ends the
                // loop and falls through to the final response.
                Resp response = futures.get(index).get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (response != null && response.getStatus() == Response.Status.OK) {
                    return response;
                }
                if (response != null) {
                    responses.add(response);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        } finally {
            // Cancelling interrupts any services still running once an answer is chosen or the
            // wait ends.
            futures.forEach(f -> f.cancel(true));
            // nobody takes from the shared completion service: drop what has completed
            while (getExecutorCompletionService().poll() != null) {
                continue;
            }
        }
        return getFinalResponse(request, responses);
    }
}
