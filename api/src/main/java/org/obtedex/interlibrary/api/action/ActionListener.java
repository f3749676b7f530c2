package org.obtedex.interlibrary.api.action;

import java.util.concurrent.Future;
import java.util.stream.Stream;

/**
 * Is told the future responses of a submitted request, or its failure.
 */
public interface ActionListener<Req extends Request, Resp extends Response<Req>> {

    void onFutureResponses(Stream<Future<Resp>> futureResponses);

    /**
     * Called instead of onFutureResponses when submitting the request fails.
     */
    void onFailure(Throwable throwable);
}
