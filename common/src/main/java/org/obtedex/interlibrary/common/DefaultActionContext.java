/*
 * Carries the state of one action run. The domain, request, completion service and listener are
 * fixed at construction. A response and a stream of pending responses are filled in later through
 * setters, and their getters return null until those setters have been called.
 */
package org.obtedex.interlibrary.common;

import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.obtedex.interlibrary.api.action.ActionContext;
import org.obtedex.interlibrary.api.action.ActionListener;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;

public class DefaultActionContext<Req extends Request, Resp extends Response<Req>> implements ActionContext<Req, Resp> {

    private final String domain;

    private final Req request;

    private final ExecutorCompletionService<Resp> executorCompletionService;

    private final ActionListener<Req, Resp> listener;

    /**
     * Null until setResponse is called; no other method changes it.
     */
    private Resp response;

    /**
     * Every caller of getFutureResponses gets this same stream object, and a Java stream can be
     * traversed only once, so only one caller can consume it.
     */
    private Stream<Future<Resp>> futureResponses;

    public DefaultActionContext(String domain,
                                Req request,
                                ExecutorCompletionService<Resp> executorCompletionService,
                                ActionListener<Req, Resp> listener) {
        this.domain = domain;
        this.request = request;
        this.executorCompletionService = executorCompletionService;
        this.listener = listener;
    }

    public String getDomain() {
        return domain;
    }

    public Req getRequest() {
        return request;
    }

    public void setResponse(Resp response) {
        this.response = response;
    }

    @Override
    public Resp getResponse() {
        return response;
    }

    public void setFutureResponses(Stream<Future<Resp>> futureResponses) {
        this.futureResponses = futureResponses;
    }

    @Override
    public Stream<Future<Resp>> getFutureResponses() {
        return futureResponses;
    }

    public ExecutorCompletionService<Resp> getExecutorCompletionService() {
        return executorCompletionService;
    }

    public ActionListener<Req, Resp> getListener() {
        return listener;
    }
}
