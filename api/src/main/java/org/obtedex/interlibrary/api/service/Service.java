/*
 * Contract for a named service that turns a typed request into its matching response.
 */
package org.obtedex.interlibrary.api.service;

import java.io.IOException;

import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;

public interface Service<Req extends Request, Resp extends Response<Req>> extends AutoCloseable {

    String getName();

    Req validate(Req request);

    Resp execute(Req request);

    /**
     * Narrows AutoCloseable's Exception to IOException, so callers need to handle only
     * IOException.
     */
    void close() throws IOException;
}
