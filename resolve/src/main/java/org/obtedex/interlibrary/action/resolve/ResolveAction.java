/*
 * Runs resolve requests across the resolve services. init discovers providers with ServiceLoader
 * and builds one service for each enabled entry under service.resolve, keeping them in a list that
 * the other methods read. execute produces one response synchronously, submit hands back one
 * future per service, and both go through an ActionExecutor built over that list. Every failure is
 * logged, reported to the context's listener when there is one, and turned into an ERROR response.
 * init must run before the services are used, and close shuts every service down.
 */
package org.obtedex.interlibrary.action.resolve;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * The action that resolves a bibliographic description over the resolve services; the avail
 * services also call their resolve service of the same name directly.
 */
public class ResolveAction implements Action<ResolveRequest, ResolveResponse> {

    /**
     * Singleton.
     */
    public static final ResolveAction INSTANCE = new ResolveAction();

    private static final Logger logger = Logger.getLogger(ResolveAction.class.getName());

    /**
     * Empty until init replaces it, so until then getService returns null and execute has no
     * services to run.
     */
    private List<Service<ResolveRequest, ResolveResponse>> services = new ArrayList<>();

    @Override
    public Action<ResolveRequest, ResolveResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        // Calling init again replaces the list without closing the services it held before.
        this.services = createServices(settings, arguments, classLoader);
    }

    /**
     * Names match case-insensitively, the first match wins; null when nothing matches.
     */
    @Override
    public Service<ResolveRequest, ResolveResponse> getService(String name) {
        // equalsIgnoreCase(null) is false, so a null name always gives null; names "GBV" and "gbv"
        // find the same service.
        return services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<Service<ResolveRequest, ResolveResponse>> getServices() {
        return services;
    }

    @Override
    public ResolveResponse newErrorResponse(ResolveRequest request, String domain, Throwable throwable) {
        // The description and the document are null, and the message is the throwable's message,
        // which may itself be null.
        return new ResolveResponse(request, Response.Status.ERROR, null, null, throwable.getMessage());
    }

    @Override
    public void execute(ActionContext<ResolveRequest, ResolveResponse> context) {
        try {
            // The executor chooses the services from the request and returns a single response,
            // which becomes the context's response.
            context.setResponse(createActionExecutor(context).execute(context.getRequest()));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            // The listener is optional; when it is set, it hears about the failure before the
            // error response is stored.
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public void submit(ActionContext<ResolveRequest, ResolveResponse> context) {
        try {
            // One future per service; the context keeps the stream for callers, who must collect
            // the responses themselves.
            Stream<Future<ResolveResponse>> futureResponses =
                    createActionExecutor(context).submitToAllProviders(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            // On failure no futures are set, and the context gets a ready error response instead.
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public void close() {
        // An IOException from one service is logged so that the remaining services still close.
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    private ActionExecutor<ResolveRequest, ResolveResponse> createActionExecutor(ActionContext<ResolveRequest, ResolveResponse> context) {
        // The executor is rebuilt for every call, so it sees the current service list and this
        // context's completion service.
        return new ActionExecutor<>() {
            @Override
            protected Stream<Service<ResolveRequest, ResolveResponse>> getServices() {
                return services.stream();
            }

            @Override
            protected ExecutorCompletionService<ResolveResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected ResolveResponse getFinalResponse(ResolveRequest request, List<ResolveResponse> list) {
                // Messages are joined with no separator: "none" and "broken" become "nonebroken".
                // ActionExecutorTest shows this fallback is used when no service answers OK.
                String messages = list.stream()
                        .map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                // EMPTY, with neither a description nor a document, marks that nothing resolved.
                return new ResolveResponse(request, Response.Status.EMPTY, null, null,
                        "no resolve service answered: " + messages);
            }

            @Override
            protected ResolveResponse getErrorResponse(ResolveRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    private List<Service<ResolveRequest, ResolveResponse>> createServices(Settings settings,
                                                                          ServiceArguments arguments,
                                                                          ClassLoader classLoader) {
        // Providers are loaded once and each instance is reused for every entry it matches.
        List<ResolveServiceProvider> providers = new ArrayList<>();
        for (ResolveServiceProvider provider : ServiceLoader.load(ResolveServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<ResolveRequest, ResolveResponse>> services = new ArrayList<>();
        // Each group key under service.resolve becomes the name passed to createService.
        for (Map.Entry<String, Settings> providerDef : settings.getGroups("service.resolve").entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            // An entry without an enabled setting counts as enabled.
            if (!providerSettings.getAsBoolean("enabled", true)) {
                logger.log(Level.WARNING, "provider is disabled: " + providerName);
                continue;
            }
            try {
                // Loaded without initialising the class, since it serves only as the type for the
                // isInstance test.
                Class<?> clazz = Class.forName(providerSettings.get("class"), false, classLoader);
                // If the size has not changed after the loop, no provider matched; several
                // matching providers each add a service.
                int count = services.size();
                for (ResolveServiceProvider provider : providers) {
                    if (clazz.isInstance(provider)) {
                        services.add(provider.createService(settings, providerName, providerSettings, arguments));
                    }
                }
                if (services.size() == count) {
                    logger.log(Level.WARNING, "no provider found for instance of " + clazz);
                }
            } catch (ClassNotFoundException | IOException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        logger.log(Level.INFO, "created services: " + services.size() + " " + services);
        return services;
    }
}
