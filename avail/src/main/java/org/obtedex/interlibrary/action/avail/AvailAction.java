/*
 * Turns configured provider entries into availability-lookup services and runs requests across
 * them. init must run first: it loads every AvailServiceProvider visible to the given class
 * loader, matches each enabled settings group returned for "service.avail" to providers through
 * its "class" setting, and stores the resulting list, which getService, getServices, execute,
 * submit and close all read. execute and submit each build a fresh ActionExecutor bound to the
 * request context; execute stores one response, while submit stores a stream of futures. On any
 * Throwable both log it, tell the context's listener if there is one, and store an ERROR response.
 */
package org.obtedex.interlibrary.action.avail;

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

/**
 * The {@code AvailAction} class is a class that
 * represents action to make a forward lookup over service providers.
 */
public class AvailAction
        implements Action<AvailRequest, AvailResponse> {

    /**
     * Singleton.
     */
    public final static AvailAction INSTANCE = new AvailAction();

    private static final Logger logger = Logger.getLogger(AvailAction.class.getName());

    /**
     * The available services.
     */
    private List<Service<AvailRequest, AvailResponse>> services;

    @Override
    public Action<AvailRequest, AvailResponse> getInstance() {
        // Returns the shared static instance rather than this, so state that init set on a
        // different instance is not visible through the returned object.
        return INSTANCE;
    }

    @Override
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        // Until this runs the services field is null, so getService and close throw a
        // NullPointerException and getServices returns null.
        this.services = createServices(settings, arguments, classLoader);
    }

    @Override
    public Service<AvailRequest, AvailResponse> getService(String name) {
        // The name match ignores case, so "Foo" finds a service named "foo"; the first match in
        // list order wins, and a null or unknown name yields null rather than an exception.
        Optional<Service<AvailRequest, AvailResponse>> optional = services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name))
                .findFirst();
        return optional.orElse(null);
    }

    @Override
    public List<Service<AvailRequest, AvailResponse>> getServices() {
        // Hands out the internal list itself, so any change a caller makes alters the services
        // this action uses.
        return services;
    }

    @Override
    public AvailResponse newErrorResponse(AvailRequest request, String domain, Throwable throwable) {
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        // The throwable's message, which may be null, becomes the response message next to the
        // ERROR status and the given domain.
        return new AvailResponse(request, Response.Status.ERROR, domain, throwable.getMessage());
    }

    @Override
    public final void execute(ActionContext<AvailRequest, AvailResponse> context) {
        try {
            // A new executor is made for each call so that it uses this context's completion
            // service and domain; any Throwable it raises, Errors included, is handled below.
            AvailResponse response = createActionExecutor(context)
                    .validateThenExecute(context.getRequest());
            context.setResponse(response);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            // The listener is optional; when present it hears of the failure before the error
            // response is stored.
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            // A failed run therefore still leaves the context holding a response.
            context.setResponse(newErrorResponse(context.getRequest(),
                    context.getDomain(), t));
        }
    }

    @Override
    public final void submit(ActionContext<AvailRequest, AvailResponse> context) {
        try {
            // On success only the stream of futures is stored; on failure no stream is set and the
            // context gets a single error response instead, so readers of the context must handle
            // both outcomes.
            Stream<Future<AvailResponse>> futureResponses =
                    createActionExecutor(context)
                            .validateThenSubmit(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(),
                    context.getDomain(), t));
        }
    }

    @Override
    public void close() {
        // An IOException from one service is logged and the loop moves on, so the remaining
        // services still get closed; an unchecked exception would end the loop.
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    /**
     * Create executor for action.
     *
     * @param context action context
     * @return action executor
     */
    private ActionExecutor<AvailRequest, AvailResponse> createActionExecutor(ActionContext<AvailRequest, AvailResponse> context) {
        // The service stream is taken from the field at the moment the executor asks for it, while
        // the completion service and domain come from the captured context.
        return new ActionExecutor<>() {
            @Override
            protected Stream<Service<AvailRequest, AvailResponse>> getServices() {
                return services.stream();
            }

            @Override
            protected ExecutorCompletionService<AvailResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected AvailResponse getFinalResponse(AvailRequest request, List<AvailResponse> list) {
                // Messages are joined with no separator: responses with messages "a" and "b" give
                // "ab", and a null message appears as "null".
                String messageList = list.stream()
                        .map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                String message = "no services given in request, not configured, or action failed and no more services left: " + messageList;
                // This result has EMPTY status and no domain, unlike error responses, which carry
                // the context's domain.
                return new AvailResponse(request, Response.Status.EMPTY, null, message);
            }

            @Override
            protected AvailResponse getErrorResponse(AvailRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    /**
     * Create services.
     *
     * @param settings      the settings for services
     * @param arguments     the service arguments
     * @param classLoader   a class loader
     * @return list of services
     */
    private List<Service<AvailRequest, AvailResponse>> createServices(Settings settings,
                                                                      ServiceArguments arguments,
                                                                      ClassLoader classLoader) {
        // Collected into a list so each provider is instantiated once and can then be scanned
        // again for every settings entry.
        List<AvailServiceProvider> providers = new ArrayList<>();
        for (AvailServiceProvider provider : ServiceLoader.load(AvailServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<AvailRequest, AvailResponse>> services = new ArrayList<>();
        // Each entry pairs a provider name with that provider's own settings; the name, the full
        // settings and the per-provider settings all go to createService.
        Map<String, Settings> providerDefs = settings.getGroups("service.avail");
        for (Map.Entry<String, Settings> providerDef : providerDefs.entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            // An entry without an "enabled" setting counts as enabled.
            if (!providerSettings.getAsBoolean("enabled", true)) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "provider is disabled: " + providerName);
                }
                continue;
            }
            try {
                String className = providerSettings.get("class");
                // Passing false loads the class without running its static initializers, since it
                // is only needed for the isInstance checks. Every loaded provider that is an
                // instance of it, subclasses and implementors included, yields a service, so one
                // entry can create several.
                Class<?> clazz = Class.forName(className, false, classLoader);
                providers.stream()
                        .filter(clazz::isInstance)
                        .forEach(availServiceProvider -> {
                            try {
                                Service<AvailRequest, AvailResponse> service =
                                        availServiceProvider.createService(settings, providerName, providerSettings, arguments);
                                services.add(service);
                            } catch (IOException e) {
                                // A provider that fails with IOException is logged and skipped;
                                // the other matching providers still run.
                                logger.log(Level.SEVERE, e.getMessage(), e);
                            }
                        });
                // Warns when the entry matched no provider, which leaves that entry without any
                // service.
                if (providers.stream().noneMatch(clazz::isInstance)) {
                    logger.log(Level.WARNING, "no provider found for instance of " + clazz);
                }
            } catch (ClassNotFoundException e) {
                // An unknown class name skips only this entry; the remaining entries are still
                // processed.
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "created services: " + services.size() + " " + services);
        }
        return services;
    }

}
