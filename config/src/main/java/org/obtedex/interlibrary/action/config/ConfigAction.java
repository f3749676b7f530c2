/*
 * Gathers config responses from every config service that the settings enable. init finds
 * ConfigServiceProvider implementations with ServiceLoader, pairs each enabled "service.config"
 * group with the providers that are instances of its named class, and keeps the services they
 * create; until init runs the list is empty. execute and submit wrap that list in an
 * ActionExecutor: the first stores one merged response on the context, the second one future per
 * provider. close closes every kept service, logging each IOException and going on.
 */
package org.obtedex.interlibrary.action.config;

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
 * Config action implementation.
 * This is the central API to get config from all config service providers.
 */
public class ConfigAction implements Action<ConfigRequest, ConfigResponse> {

    /**
     * getInstance returns this object even when called on another ConfigAction, yet each object
     * keeps the services list from its own init call.
     */
    public static final ConfigAction INSTANCE = new ConfigAction();

    private static final Logger logger = Logger.getLogger(ConfigAction.class.getName());

    /**
     * Starts empty, so lookups and close work before init; init replaces the list rather than
     * adding to it.
     */
    private List<Service<ConfigRequest, ConfigResponse>> services = new ArrayList<>();

    @Override
    public Action<ConfigRequest, ConfigResponse> getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        this.services = createServices(settings, arguments, classLoader);
    }

    /**
     * Names match ignoring case and the first hit wins, so with services "Foo" and "foo" a lookup
     * of "FOO" yields whichever init added first; null when none matches.
     */
    public Service<ConfigRequest, ConfigResponse> getService(String name) {
        Optional<Service<ConfigRequest, ConfigResponse>> optional = services.stream()
                .filter(s -> s.getName().equalsIgnoreCase(name))
                .findFirst();
        return optional.orElse(null);
    }

    /**
     * Returns the field itself, so changes a caller makes reach execute, submit and close.
     */
    public List<Service<ConfigRequest, ConfigResponse>> getServices() {
        return services;
    }

    @Override
    public ConfigResponse newErrorResponse(ConfigRequest request, String domain, Throwable throwable) {
        // The domain is not used, and the message is the throwable's own, so a throwable without a
        // message gives a null message.
        return new ConfigResponse(request, Response.Status.ERROR, throwable.getMessage());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void execute(ActionContext<ConfigRequest, ConfigResponse> context) {
        // A throwable from building or running the executor reaches the listener only when one is
        // set; otherwise no response is stored and nothing is reported.
        try {
            ConfigResponse configResponse = createActionExecutor(context).execute(context.getRequest());
            context.setResponse(configResponse);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void submit(ActionContext<ConfigRequest, ConfigResponse> context) {
        try {
            // Stores one future per provider instead of a merged response; failures go the same
            // way as in execute.
            Stream<Future<ConfigResponse>> futureResponses = createActionExecutor(context).submitToAllProviders(context.getRequest());
            context.setFutureResponses(futureResponses);
        } catch (Throwable t) {
            if (context.getListener() != null) {
                context.getListener().onFailure(t);
            }
        }
    }

    @Override
    public void close() {
        services.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    private ActionExecutor<ConfigRequest, ConfigResponse> createActionExecutor(ActionContext<ConfigRequest, ConfigResponse> context) {
        // Built per call because it reads the completion service and domain from that call's
        // context.
        return new ActionExecutor<ConfigRequest, ConfigResponse>() {

            @Override
            protected Stream<Service<ConfigRequest, ConfigResponse>> getServices() {
                return services.stream();
            }

            @Override
            protected ExecutorCompletionService<ConfigResponse> getExecutorCompletionService() {
                return context.getExecutorCompletionService();
            }

            @Override
            protected ConfigResponse getFinalResponse(ConfigRequest request, List<ConfigResponse> list) {
                // Messages are joined with no separator and the status is always EMPTY, so
                // messages "a" and "b" give one EMPTY response with message "ab".
                String messageList = list.stream().map(AbstractResponse::getMessage)
                        .collect(Collectors.joining());
                return new ConfigResponse(request, Response.Status.EMPTY, messageList);
            }

            @Override
            protected ConfigResponse getErrorResponse(ConfigRequest request, Throwable throwable) {
                return newErrorResponse(request, context.getDomain(), throwable);
            }
        };
    }

    private List<Service<ConfigRequest, ConfigResponse>> createServices(Settings settings, ServiceArguments arguments, ClassLoader classLoader) {
        // Copied into a list so every config group can scan the same providers again.
        List<ConfigServiceProvider> providers = new ArrayList<>();
        for (ConfigServiceProvider provider : ServiceLoader.load(ConfigServiceProvider.class, classLoader)) {
            providers.add(provider);
        }
        List<Service<ConfigRequest, ConfigResponse>> services = new ArrayList<>();
        // Each group key becomes the provider name given to createService; a group without
        // "enabled" counts as enabled.
        Map<String, Settings> providerDefs = settings.getGroups("service.config");
        for (Map.Entry<String, Settings> providerDef : providerDefs.entrySet()) {
            String providerName = providerDef.getKey();
            Settings providerSettings = providerDef.getValue();
            if (providerSettings.getAsBoolean("enabled", true)) {
                try {
                    String className = providerSettings.get("class");
                    // Loaded without initialization, only to test providers with isInstance.
                    Class<?> clazz = Class.forName(className, false, classLoader);
                    // Comparing sizes tells whether this group produced any service; one group
                    // yields several when several providers are instances of the class.
                    int countBefore = services.size();
                    providers.stream()
                            .filter(clazz::isInstance)
                            .forEach(configServiceProvider -> {
                               // A provider throwing IOException is logged and skipped, so other
                               // matching providers still run.
                               try {
                                   Service<ConfigRequest, ConfigResponse> service = configServiceProvider.createService(settings,
                                           providerName, providerSettings, arguments);
                                   services.add(service);
                                } catch (IOException e) {
                                   logger.log(Level.SEVERE, e.getMessage(), e);
                                }
                            });
                    // Also reached when every matching provider threw, not only when none matched.
                    if (services.size() == countBefore) {
                        logger.log(Level.WARNING, "no provider found for instance of " + clazz);
                    }
                } catch (ClassNotFoundException e) {
                    // An unknown class name drops only this group; later groups are still read.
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
