/*
 * Runs search requests against services built at init from the "service.search" settings groups
 * and the SearchServiceProvider implementations found by ServiceLoader. Until init runs, the
 * service list is empty. Both execute and submit pass the request to an ActionExecutor tied to the
 * caller's context. That context supplies the completion service and decides how final and error
 * responses are built. Failures are logged, reported to the context's listener if one is set, and
 * stored on the context as an ERROR response. close shuts down each service in turn.
 */
package org.obtedex.interlibrary.action.search;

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

public class SearchAction implements Action<SearchRequest, SearchResponse> {

    /**
     * Shared instance returned by getInstance. An object made through the public constructor is a
     * separate instance with its own service list.
     */
    public final static SearchAction INSTANCE = new SearchAction();

    private static final Logger logger = Logger.getLogger(SearchAction.class.getName());

    /**
     * Starts empty so getServices, getService and close work before init. init replaces the whole
     * list rather than adding to it.
     */
    private List<Service<SearchRequest, SearchResponse>> services;

    public SearchAction() {
        this.services = new ArrayList<>();
    }

    @Override
    public Action<SearchRequest, SearchResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        this.services = createServices(settings, arguments, classLoader);
    }

    @Override
    public Service<SearchRequest, SearchResponse> getService(String name) {
        // Names match case-insensitively and the first hit wins, so with services "Alpha" and
        // "alpha" a lookup of "ALPHA" returns whichever was created first.
        Optional<Service<SearchRequest, SearchResponse>> optional = services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
        if (optional.isEmpty()) {
            throw new IllegalStateException("no service found for " + name);
        }
        return optional.get();
    }

    @Override
    public List<Service<SearchRequest, SearchResponse>> getServices() {
        return services;
    }

    @Override
    public SearchResponse newErrorResponse(SearchRequest request, String domain, Throwable throwable) {
        // The domain is ignored, and the message is the throwable's own, which can be null.
        return new SearchResponse(request, Response.Status.ERROR, throwable.getMessage());
    }

    @Override
    public void execute(ActionContext<SearchRequest, SearchResponse> context) {
        try {
            SearchResponse searchResponse = createActionExecutor(context).execute(context.getRequest());
            context.setResponse(searchResponse);
        } catch (Throwable t) {
            // Any Throwable is handled here, including one raised while building the executor. It
            // is logged, passed to the listener if present, and then turned into an ERROR response
            // on the context.
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public void submit(ActionContext<SearchRequest, SearchResponse> context) {
        try {
            Stream<Future<SearchResponse>> futureResponses = createActionExecutor(context)
                    .submitToAllProviders(context.getRequest());
            // On success only the futures are stored on the context; no response is set here.
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public void close() {
        // An IOException from one service is logged and the loop goes on to the next. Unchecked
        // exceptions are not caught and end the loop.
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    private ActionExecutor<SearchRequest, SearchResponse> createActionExecutor(ActionContext<SearchRequest, SearchResponse> context) {
        // Each call builds a new executor that reads the services field when its getServices runs,
        // so it sees whatever list init last set.
        return new ActionExecutor<>() {
            @Override
            protected Stream<Service<SearchRequest, SearchResponse>> getServices() {
                return services.stream();
            }

            @Override
            protected ExecutorCompletionService<SearchResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected SearchResponse getFinalResponse(SearchRequest request, List<SearchResponse> searchResponses) {
                // Joins the messages of the given responses with no separator, so "a" and "b" give
                // "search exhausted: ab". A null message is joined as "null".
                String messages = searchResponses.stream()
                        .map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                return new SearchResponse(request, Response.Status.ERROR, "search exhausted: " + messages);
            }

            @Override
            protected SearchResponse getErrorResponse(SearchRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    private List<Service<SearchRequest, SearchResponse>> createServices(Settings settings, ServiceArguments arguments,
                                                                        ClassLoader classLoader) {
        // Providers are collected once so that each settings group can filter the same list.
        List<SearchServiceProvider> providers = new ArrayList<>();
        for (SearchServiceProvider provider : ServiceLoader.load(SearchServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<SearchRequest, SearchResponse>> services = new ArrayList<>();
        // Each group name becomes the key given to the provider: a group "x" whose class matches a
        // provider yields a service created with key "x".
        Map<String, Settings> providerDefs = settings.getGroups("service.search");
        for (Map.Entry<String, Settings> providerDef : providerDefs.entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            // A group with no "enabled" key counts as enabled.
            if (providerSettings.getAsBoolean("enabled", true)) {
                try {
                    String className = providerSettings.get("class");
                    // Loads and initializes the named class through the providers' class loader.
                    // It may name a provider class or any supertype of one.
                    Class<?> clazz = Class.forName(className, true, classLoader);
                    int count = services.size();
                    // Every provider that is an instance of the class creates a service. A
                    // supertype shared by two providers therefore adds two services with the same
                    // key.
                    providers.stream().filter(clazz::isInstance).forEach(searchServiceProvider -> {
                        Service<SearchRequest, SearchResponse> service = searchServiceProvider
                                .createService(settings, providerName, providerSettings, arguments);
                        services.add(service);
                    });
                    // If the list did not grow, no provider matched and the group contributes
                    // nothing.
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
