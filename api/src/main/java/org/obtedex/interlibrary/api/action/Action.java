package org.obtedex.interlibrary.api.action;

import java.io.IOException;
import java.util.List;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * An action runs a request over its services. Actions are found through the service loader;
 * {@link #getInstance()} gives the instance to use.
 */
public interface Action<Req extends Request, Resp extends Response<Req>> {

    /**
     * Callers should work with the returned instance, not with whatever object the service loader
     * created.
     */
    Action<Req, Resp> getInstance();

    /**
     * Creates the services of this action from the settings.
     */
    void init(Settings settings, ServiceArguments arguments, ClassLoader classLoader);

    Service<Req, Resp> getService(String name);

    List<Service<Req, Resp>> getServices();

    /**
     * Lets callers answer a failed request with a response of the action's own type instead of
     * throwing.
     */
    Resp newErrorResponse(Req request, String domain, Throwable throwable);

    /**
     * Runs the request and sets the response in the context.
     */
    void execute(ActionContext<Req, Resp> context);

    /**
     * Submits the request and sets the future responses in the context.
     */
    void submit(ActionContext<Req, Resp> context);

    void close() throws IOException;
}
