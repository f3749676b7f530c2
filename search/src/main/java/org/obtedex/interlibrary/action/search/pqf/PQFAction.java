/*
 * Singleton action that sends PQF requests to services built from configuration. init finds every
 * PQFServiceProvider through ServiceLoader on the given class loader, then asks each provider that
 * matches an enabled "service.pqf" group's class to create a service. Until init runs, the service
 * list is empty. execute runs a request through an ActionExecutor over all services and stores the
 * single response in the context, while submit stores a stream of futures instead. Failures in
 * either path are logged, passed to the context's listener if there is one, and stored as an error
 * response; close closes every service.
 */
package org.obtedex.interlibrary.action.search.pqf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.action.AbstractResponse;
import org.obtedex.interlibrary.api.action.Action;
import org.obtedex.interlibrary.api.action.ActionContext;
import org.obtedex.interlibrary.api.action.ActionExecutor;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

public class PQFAction implements Action<PQFRequest, PQFResponse> {

    /**
     * Shared instance returned by getInstance, so init on it changes the services seen by every
     * caller.
     */
    public final static PQFAction INSTANCE = new PQFAction();

    private final static Logger logger = Logger.getLogger(PQFAction.class.getName());

    /**
     * The services configured.
     */
    private List<Service<PQFRequest, PQFResponse>> services = new ArrayList<>();

    /**
     * Replaces the whole list rather than appending to it, so a second call drops the services
     * built by the first.
     */
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        this.services = createServices(settings, arguments, classLoader);
    }

    public Action<PQFRequest, PQFResponse> getInstance() {
        return INSTANCE;
    }

    /**
     * Matches case-insensitively and returns the first match in list order, so "Z3950" finds a
     * service named "z3950"; throws IllegalStateException when nothing matches.
     */
    public Service<PQFRequest, PQFResponse> getService(String name) {
        Optional<Service<PQFRequest, PQFResponse>> optional = services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
        if (optional.isEmpty()) {
            throw new IllegalStateException("no service found for " + name);
        }
        return optional.get();
    }

    public List<Service<PQFRequest, PQFResponse>> getServices() {
        return services;
    }

    @Override
    public PQFResponse newErrorResponse(PQFRequest request, String domain, Throwable throwable) {
        // The message is whatever throwable.getMessage() returns, which can be null for exceptions
        // built without one.
        return new PQFResponse(request, Response.Status.ERROR, null, throwable.getMessage());
    }


    public final void execute(ActionContext<PQFRequest, PQFResponse> context) {
        try {
            // A fresh executor is built on each call so that it is bound to this context's
            // completion service and domain.
            PQFResponse searchResponse = createActionExecutor(context)
                    .execute(context.getRequest());
            context.setResponse(searchResponse);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    /**
     * Unlike execute, a successful call leaves the response unset and stores only the futures, one
     * per service, which the caller collects.
     */
    public void submit(ActionContext<PQFRequest, PQFResponse> context) {
        try {
            Stream<Future<PQFResponse>> futureResponses = createActionExecutor(context)
                    .submitToAllProviders(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    public void close() {
        // An IOException from one service is logged and the loop goes on, so the remaining
        // services are still closed.
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    private ActionExecutor<PQFRequest, PQFResponse> createActionExecutor(
            ActionContext<PQFRequest, PQFResponse> context) {
        return new ActionExecutor<>() {
            // Streams the field at call time, so the executor sees the list as it stands when it
            // runs.
            protected Stream<Service<PQFRequest, PQFResponse>> getServices() {
                return services.stream();
            }

            protected ExecutorCompletionService<PQFResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected PQFResponse getFinalResponse(PQFRequest request, List<PQFResponse> list) {
                // Messages are joined without a separator, so "a" and "b" give "search exhausted:
                // ab", and the status is EMPTY rather than ERROR.
                String messages = list.stream()
                        .map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                return new PQFResponse(request, Response.Status.EMPTY, null, "search exhausted: " + messages);
            }

            @Override
            protected PQFResponse getErrorResponse(PQFRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    private List<Service<PQFRequest, PQFResponse>> createServices(Settings settings,
                                                                  ServiceArguments arguments,
                                                                  ClassLoader classLoader) {
        // Providers are collected once into a list so that every configured group filters the same
        // instances; a ServiceLoader iterable would instantiate them again on each pass.
        List<PQFServiceProvider> providers = new ArrayList<>();
        for (PQFServiceProvider provider : ServiceLoader.load(PQFServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<PQFRequest, PQFResponse>> services = new ArrayList<>();
        // Each group key under "service.pqf" becomes the service name; its settings carry "class"
        // and an optional "enabled" flag that defaults to true.
        Map<String, Settings> providerDefs = settings.getGroups("service.pqf");
        for (Map.Entry<String, Settings> providerDef : providerDefs.entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            if (providerSettings.getAsBoolean("enabled", true)) {
                try {
                    String className = providerSettings.get("class");
                    // The class is loaded without being initialised because it only serves as an
                    // isInstance filter; one group can yield several services when several
                    // providers are instances of it.
                    Class<?> clazz = Class.forName(className, false, classLoader);
                    // The size before filtering shows whether this group added anything, which
                    // triggers the warning below.
                    int count = services.size();
                    providers.stream()
                            .filter(clazz::isInstance)
                            .forEach(pqfServiceProvider -> {
                                Service<PQFRequest, PQFResponse> service =
                                        pqfServiceProvider.createService(settings, providerName, providerSettings, arguments);
                                services.add(service);
                            });
                    if (services.size() == count) {
                        logger.log(Level.WARNING, "no provider found for instance of " + clazz);
                    }
                } catch (ClassNotFoundException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "provider is disabled: " + providerName);
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "services: " + services.size() + " " + services);
        }
        return services;
    }
}
