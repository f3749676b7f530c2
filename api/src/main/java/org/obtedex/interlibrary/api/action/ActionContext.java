package org.obtedex.interlibrary.api.action;

import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

/**
 * One request of an action, with where its answer goes.
 */
public interface ActionContext<Req extends Request, Resp extends Response<Req>> {

    String getDomain();

    Req getRequest();

    void setResponse(Resp response);

    Resp getResponse();

    /**
     * Java streams can be consumed only once, so whoever reads the future responses reads them a
     * single time.
     */
    void setFutureResponses(Stream<Future<Resp>> futureResponses);

    Stream<Future<Resp>> getFutureResponses();

    ExecutorCompletionService<Resp> getExecutorCompletionService();

    /**
     * The listener, or null.
     */
    ActionListener<Req, Resp> getListener();
}
