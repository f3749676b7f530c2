/*
 * Runs CQL requests against services built at init from the "service.cql" settings groups and the
 * CQLServiceProvider implementations found by ServiceLoader. Until init runs, the service list is
 * empty. execute and submit hand the request to an ActionExecutor tied to the caller's context.
 * Failures are logged, reported to any listener and stored as an ERROR response. A final response
 * built by the executor has status EMPTY, not ERROR.
 */
package org.obtedex.interlibrary.action.search.cql;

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

public class CQLAction implements Action<CQLRequest, CQLResponse> {

    /**
     * Shared instance returned by getInstance, separate from any object made through the public
     * constructor.
     */
    public final static CQLAction INSTANCE = new CQLAction();

    private static final Logger logger = Logger.getLogger(CQLAction.class.getName());

    /**
     * Empty until init, which swaps in a new list instead of appending to this one.
     */
    private List<Service<CQLRequest, CQLResponse>> services;

    public CQLAction() {
        this.services = new ArrayList<>();
    }


    @Override
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        this.services = createServices(settings, arguments, classLoader);
    }

    @Override
    public Action<CQLRequest, CQLResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public Service<CQLRequest, CQLResponse> getService(String name) {
        // Logs every lookup at INFO, whether or not a service is found.
        logger.log(Level.INFO, "getService " + name);
        Optional<Service<CQLRequest, CQLResponse>> optional = services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
        if (optional.isEmpty()) {
            throw new IllegalStateException("no service found for " + name);
        }
        return optional.get();
    }

    @Override
    public List<Service<CQLRequest, CQLResponse>> getServices() {
        return services;
    }

    @Override
    public CQLResponse newErrorResponse(CQLRequest request, String domain, Throwable throwable) {
        // The response carries null for its third value and the throwable's message, which can be
        // null. The domain is unused.
        return new CQLResponse(request, Response.Status.ERROR, null, throwable.getMessage());
    }

    @Override
    public final void execute(ActionContext<CQLRequest, CQLResponse> context) {
        try {
            CQLResponse response = createActionExecutor(context).execute(context.getRequest());
            context.setResponse(response);
        } catch (Throwable t) {
            // Catches any Throwable, including one raised while building the executor. The
            // listener hears of it before the ERROR response is set.
            logger.log(Level.SEVERE, t.getMessage(), t);
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
            context.setResponse(newErrorResponse(context.getRequest(), context.getDomain(), t));
        }
    }

    @Override
    public void submit(ActionContext<CQLRequest, CQLResponse> context) {
        try {
            Stream<Future<CQLResponse>> futureResponses = createActionExecutor(context)
                    .submitToAllProviders(context.getRequest());
            // Only the futures are stored on success; no response is set.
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
        // An IOException from one service is logged and the rest are still closed. Unchecked
        // exceptions escape and stop the loop.
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    private ActionExecutor<CQLRequest, CQLResponse> createActionExecutor(ActionContext<CQLRequest, CQLResponse> context) {
        // The executor reads the services field each time it streams, so it follows the list set
        // by the latest init.
        return new ActionExecutor<>() {
            @Override
            protected Stream<Service<CQLRequest, CQLResponse>> getServices() {
                return services.stream();
            }

            @Override
            protected ExecutorCompletionService<CQLResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected CQLResponse getFinalResponse(CQLRequest request, List<CQLResponse> cqlResponses) {
                // Concatenates messages with no separator, so "x" and "y" give "search exhausted:
                // xy". A null message shows up as "null".
                String messages = cqlResponses.stream()
                        .map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                return new CQLResponse(request, Response.Status.EMPTY, null,
                        "search exhausted: " + messages);
            }

            @Override
            protected CQLResponse getErrorResponse(CQLRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    private List<Service<CQLRequest, CQLResponse>>  createServices(Settings settings, ServiceArguments arguments,
                                                                   ClassLoader classLoader) {
        // Providers are loaded once into a list so that each settings group can filter them again.
        List<CQLServiceProvider> providers = new ArrayList<>();
        for (CQLServiceProvider provider : ServiceLoader.load(CQLServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<CQLRequest, CQLResponse>> services = new ArrayList<>();
        // Each group name under "service.cql" becomes the key the provider receives for the
        // services it creates.
        Map<String, Settings> providerDefs = settings.getGroups("service.cql");
        for (Map.Entry<String, Settings> providerDef : providerDefs.entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            // A missing "enabled" key means enabled. Disabled groups are only logged.
            if (providerSettings.getAsBoolean("enabled", true)) {
                try {
                    String className = providerSettings.get("class");
                    // Loads the class without initializing it. That is enough for the isInstance
                    // test that follows.
                    Class<?> clazz = Class.forName(className, false, classLoader);
                    int count = services.size();
                    // Each provider that is an instance of the class adds a service. A shared
                    // supertype therefore yields one service per provider, all with the same key.
                    providers.stream().filter(clazz::isInstance).forEach(cqlServiceProvider -> {
                        Service<CQLRequest, CQLResponse> service =
                                cqlServiceProvider.createService(settings, providerName, providerSettings, arguments);
                        services.add(service);
                    });
                    // An unchanged size means no provider matched this group.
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
