package org.obtedex.interlibrary.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.obtedex.content.settings.Settings;
import org.obtedex.content.util.unit.TimeValue;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryConfigurationArguments;
import org.obtedex.interlibrary.api.InterlibraryConfigurationProvider;
import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.InterlibraryGroupArguments;
import org.obtedex.interlibrary.api.InterlibraryGroupProvider;
import org.obtedex.interlibrary.api.action.Action;
import org.obtedex.interlibrary.api.action.ActionContext;
import org.obtedex.interlibrary.api.action.ActionListener;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.util.CompletableFutureExecutor;
import org.obtedex.interlibrary.common.util.ConfigLoader;

/**
 * The Interlibrary class enables discovery, initialization and
 * execution of available interlibrary functionality. Available functionality can be
 * looked up by calling {@link #getAction(Class)}.
 * After initialization by calling {@link #init()}, functionality can be invoked
 * by calling one of the {@code execute()} methods.
 */
public class Interlibrary implements AutoCloseable {

    /**
     * Created last in the constructor. Every log call below is guarded by isLoggable so that
     * strings are only built when the level is enabled.
     */
    private final Logger logger;

    private final Settings settings;

    private final Object configurationObject;

    /**
     * Insertion order follows ServiceLoader discovery order, so getAction returns the first match
     * found in that order.
     */
    private final Set<Action<?, ?>> actions;

    private String domain;

    private InterlibraryGroup interlibraryGroup;

    private InterlibraryConfiguration interlibraryConfiguration;

    private CompletableFutureExecutor executor;

    private ExecutorCompletionService executorCompletionService;

    private TimeValue defaultTimeout;

    /**
     * Starts as true so that execute and submit are rejected until init has finished. close only
     * runs its cleanup once, on the first switch from false to true.
     */
    private final AtomicBoolean closed;

    /**
     * Interlibrary with one argument, the property file.
     *
     * @param fileName the interlibrary property file
     * @throws IOException if file not found
     */
    public Interlibrary(String fileName) throws IOException {
        this(fileName, null);
    }

    /**
     * Interlibrary with two arguments, the property file and a configuration object.
     *
     * @param fileName the interlibrary property file
     * @param configurationObject the configuration object, can be null
     * @throws IOException if file not found
     */
    public Interlibrary(String fileName, Object configurationObject) throws IOException {
        this(ConfigLoader.loadSettings(fileName), configurationObject);
    }

    /**
     * Interlibrary with one argument, the settings object.
     *
     * @param settings the interlibrary settings
     */
    public Interlibrary(Settings settings) {
        this(settings, null);
    }

    /**
     * Interlibrary with two arguments, the settings object and a configuration object.
     *
     * @param settings the settings
     * @param configurationObject the configuration object, can be null
     */
    public Interlibrary(Settings settings, Object configurationObject) {
        this.settings = settings;
        this.configurationObject = configurationObject;
        this.actions = new LinkedHashSet<>();
        // Closed until init sets it to false at its very end.
        this.closed = new AtomicBoolean(true);
        this.logger = Logger.getLogger(Interlibrary.class.getName());
    }

    /**
     * Initialize interlibrary. This method must be called once before interlibrary can be used.
     */
    public void init() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "starting up");
        }
        // The group must be created before the configuration, because the configuration provider
        // receives the group. Both must exist before the actions are initialised with the shared
        // arguments.
        this.domain = settings.get("domain", "NRW");
        List<String> domains = Arrays.asList(settings.getAsArray("domains"));
        boolean domainsShuffle = settings.getAsBoolean("domains_shuffle", false);
        this.interlibraryGroup = createLibraryGroup(settings, configurationObject);
        this.interlibraryConfiguration = createLibraryConfiguration(settings, interlibraryGroup, configurationObject);
        ServiceArguments serviceArguments = new DefaultServiceArguments(domain, domains, domainsShuffle,
                interlibraryGroup, interlibraryConfiguration, configurationObject);
        // Every discovered action is initialised and registered. An exception from any action's
        // init releases what was created so far and leaves the instance closed.
        try {
            for (Action<?, ?> action : ServiceLoader.load(Action.class)) {
                action.getInstance().init(settings, serviceArguments, ClassLoader.getSystemClassLoader());
                actions.add(action.getInstance());
            }
        } catch (RuntimeException e) {
            closed.set(false);
            close();
            throw e;
        }
        // Example: with 6 processors the core size is min(8, (6+1)/2) = 3 and the maximum is
        // min(3*2, 6) = 6. With 1 processor both are 1. The maximum is never below the core size.
        int corePoolSize = settings.getAsInt("poolsize", Math.min(8, (Runtime.getRuntime().availableProcessors() + 1) / 2));
        int maximumPoolSize = settings.getAsInt("maxpoolsize", Math.max(corePoolSize, Math.min(corePoolSize * 2, Runtime.getRuntime().availableProcessors())));
        // A keepalive of 0 seconds is the default.
        long keepAliveSeconds = settings.getAsLong("keepalive", 0L);
        this.executor = new CompletableFutureExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS);
        this.executorCompletionService = new ExecutorCompletionService<>(executor);
        // The default timeout is 60 seconds. It is applied only to requests in execute that carry
        // no timeout of their own.
        this.defaultTimeout = settings.getAsTime("timeout", TimeValue.timeValueSeconds(60));
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "domain: " + domain);
            logger.log(Level.INFO, "actions: " + actions + " core pool size: " + corePoolSize + " max: " + maximumPoolSize);
            logger.log(Level.INFO, "default timeout: " + defaultTimeout);
            logger.log(Level.INFO, "ready");
        }
        // Set last, so an action cannot be run while any earlier step of init is incomplete.
        closed.set(false);
    }

    /**
     * The domain of this interlibrary.
     *
     * @return the domain name
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Return a matching action given by its class.
     *
     * @param actionClass the action class.
     * @param <A> type of the action
     * @return the matching action, or null if none matches
     */
    public <A extends Action> A getAction(Class<A> actionClass) {
        for (Action action : actions) {
            // Matches when the registered action is an instance of the requested class, that is
            // of the class itself, a subclass or an implementation of it.
            if (actionClass.isInstance(action)) {
                return (A) action;
            }
        }
        return null;
    }

    /**
     * Execute an action and wait for the outcome.
     *
     * @param action the action
     * @param request the request
     * @param <Req> the request type
     * @param <Resp> the response type
     * @return a response
     */
    @SuppressWarnings("Duplicates")
    public <Req extends Request, Resp extends Response<Req>> Resp execute(Action<Req, Resp> action, Req request) {
        ensureOpen();
        // Only action instances registered by init are accepted, and membership is decided by the
        // actions' equals and hashCode.
        if (!actions.contains(action)) {
            throw new IllegalStateException("failed to find action [" + action + "] to execute");
        }
        // submit never fills in a missing timeout. Only the two execute methods apply the default.
        if (request.getTimeout() == null) {
            request.setTimeout(defaultTimeout.getSeconds());
        }
        ActionContext<Req, Resp> context = new DefaultActionContext<>(domain, request,
                executorCompletionService, null);
        action.execute(context);
        // Blocks only as far as action.execute and getResponse do. No timeout is enforced here.
        return context.getResponse();
    }

    /**
     * Execute an action with a listener.
     *
     * @param action the action
     * @param request the request
     * @param listener the response listener
     * @param <Req> the request type
     * @param <Resp> the response type
     */
    @SuppressWarnings("unchecked")
    public <Req extends Request, Resp extends Response<Req>>
    void execute(Action<Req, Resp> action, Req request, ActionListener<Req, Resp> listener) {
        ensureOpen();
        if (!actions.contains(action)) {
            // The listener is called instead of throwing. ensureOpen above still throws when the
            // instance is closed.
            listener.onFailure(new IllegalStateException("failed to find action [" + action + "] to execute"));
            return;
        }
        try {
            if (request.getTimeout() == null) {
                request.setTimeout(defaultTimeout.getSeconds());
            }
            ActionContext<Req, Resp> context = new DefaultActionContext<>(domain, request,
                    executorCompletionService, listener);
            action.execute(context);
        } catch (Exception e) {
            // Any failure in setup or execution is reported to the listener rather than thrown to
            // the caller.
            listener.onFailure(e);
        }
    }

    /**
     * Execute an action. No waiting for the outcome.
     *
     * @param action the action
     * @param request the request
     * @param <Req> the request type
     * @param <Resp> the response type
     * @return future responses
     */
    @SuppressWarnings("Duplicates")
    public <Req extends Request, Resp extends Response<Req>>
    Stream<Future<Resp>> submit(Action<Req, Resp> action, Req request) {
        ensureOpen();
        if (!actions.contains(action)) {
            throw new IllegalStateException("failed to find action [" + action + "] to execute");
        }
        ActionContext<Req, Resp> context = new DefaultActionContext<>(domain, request,
                executorCompletionService, null);
        action.submit(context);
        return context.getFutureResponses();
    }

    /**
     * Submit an action with a listener.
     *
     * @param action the action
     * @param request the request
     * @param listener the response listener
     * @param <Req> the request type
     * @param <Resp> the response type
     */
    @SuppressWarnings("unchecked")
    public <Req extends Request, Resp extends Response<Req>>
    void submit(Action<Req, Resp> action, Req request, ActionListener<Req, Resp> listener) {
        ensureOpen();
        if (!actions.contains(action)) {
            listener.onFailure(new IllegalStateException("failed to find action [" + action + "] to execute"));
            return;
        }
        try {
            ActionContext<Req, Resp> context = new DefaultActionContext<>(domain, request,
                    executorCompletionService, listener);
            action.submit(context);
            // The null check here does not protect the listener.onFailure calls above or in the
            // catch block.
            if (listener != null) {
                listener.onFutureResponses(context.getFutureResponses());
            }
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Close this interlibrary.
     */
    @Override
    public void close() {
        // Only the first close after init, or the one init makes when an action fails, does any
        // work. Later calls, and calls before init, do nothing.
        if (closed.compareAndSet(false, true)) {
            try {
                // Waits up to 30 seconds for tasks already running to finish, then interrupts
                // whatever remains. There is no executor yet when an action failed in init.
                if (executor != null) {
                    executor.shutdown();
                    executor.awaitTermination(30, TimeUnit.SECONDS);
                    executor.shutdownNow();
                    executor = null;
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            } finally {
                actions.forEach(action -> {
                    try {
                        action.close();
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                });
                actions.clear();
                try {
                    // Both the group and the configuration can be null here, because their create
                    // methods return null when no provider matches.
                    if (interlibraryGroup != null) {
                        interlibraryGroup.close();
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                try {
                    if (interlibraryConfiguration != null) {
                        interlibraryConfiguration.close();
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "closed");
                }
            }
        }
    }

    /**
     * Create a library configuration, service definition dependent.
     *
     * @param settings the settings
     * @param interlibraryGroup the interlibrary group
     * @param configurationObject a custom configuration object
     * @return interlibrary configuration
     */
    private InterlibraryConfiguration createLibraryConfiguration(Settings settings,
                                                                 InterlibraryGroup interlibraryGroup,
                                                                 Object configurationObject) {
        List<InterlibraryConfigurationProvider> providers = new ArrayList<>();
        for (InterlibraryConfigurationProvider provider : ServiceLoader.load(InterlibraryConfigurationProvider.class)) {
            providers.add(provider);
        }
        // The configured entries are tried in map order. The first enabled entry whose class
        // matches a loaded provider wins.
        Map<String, Settings> configProviderDefs = settings.getGroups("config");
        for (Map.Entry<String, Settings> configProviderDef : configProviderDefs.entrySet()) {
            if (configProviderDef.getValue().getAsBoolean("enabled", true)) {
                try {
                    String className = configProviderDef.getValue().get("class");
                    // The class comes from the "class" setting. Each loaded provider is tested as
                    // an instance of that class.
                    Class<?> clazz = Class.forName(className);
                    Optional<InterlibraryConfigurationProvider> providerOptional =
                            providers.stream()
                                    .filter(clazz::isInstance)
                                    .findFirst();
                    if (providerOptional.isPresent()) {
                        InterlibraryConfigurationArguments arguments =
                                new DefaultInterlibraryConfigurationArguments(configProviderDef.getValue().getAsStructuredMap(),
                                        interlibraryGroup, configurationObject);
                        InterlibraryConfiguration interlibraryConfiguration =
                                providerOptional.get().getLibraryConfiguration(arguments);
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "configuration: " + interlibraryConfiguration);
                        }
                        return interlibraryConfiguration;
                    }
                } catch (IOException | ClassNotFoundException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "library configuration provider is disabled: " + configProviderDef.getKey());
                }
            }
        }
        // Reached when nothing is configured or nothing matches. The resulting null configuration
        // is still passed on to every action.
        return null;
    }

    /**
     * Create a library group, service definition dependent.
     *
     * @param settings the settings
     * @param configurationObject a custom configuration object
     * @return the interlibrary group
     */
    private InterlibraryGroup createLibraryGroup(Settings settings, Object configurationObject) {
        List<InterlibraryGroupProvider> providers = new ArrayList<>();
        for (InterlibraryGroupProvider provider : ServiceLoader.load(InterlibraryGroupProvider.class)) {
            providers.add(provider);
        }
        // Unlike the configuration, at least one group provider must be present on the classpath,
        // otherwise init fails here.
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("no InterlibraryGroupProvider available");
        }
        Map<String, Settings> groupProviderDefs = settings.getGroups("group");
        for (Map.Entry<String, Settings> groupProviderDef : groupProviderDefs.entrySet()) {
            if (groupProviderDef.getValue().getAsBoolean("enabled", true)) {
                try {
                    String className = groupProviderDef.getValue().get("class");
                    // Each loaded provider is tested as an instance of the class of the "class" setting.
                    Class<?> clazz = Class.forName(className);
                    Optional<InterlibraryGroupProvider> providerOptional =
                            providers.stream()
                                    .filter(clazz::isInstance)
                                    .findFirst();
                    if (providerOptional.isPresent()) {
                        InterlibraryGroupArguments arguments =
                                new DefaultInterlibraryGroupArguments(groupProviderDef.getValue().getAsStructuredMap(),
                                        configurationObject);
                        InterlibraryGroup interlibraryGroup = providerOptional.get().getInterlibraryGroup(arguments);
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "group: " + interlibraryGroup);
                        }
                        return interlibraryGroup;
                    }
                } catch (ClassNotFoundException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "disabled group provider: " + groupProviderDef.getKey());
                }
            }
        }
        // Returns null if no enabled entry matches a provider. That null is then passed to
        // createLibraryConfiguration and to the actions.
        return null;
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("closed");
        }
    }
}
