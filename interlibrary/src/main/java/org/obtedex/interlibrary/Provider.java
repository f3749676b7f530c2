/*
 * Contract for a backend that answers resolve, avail and search requests. It receives the shared
 * interlibrary service and reports whether it is enabled and open; open pairs with the close
 * inherited from Closeable.
 */
package org.obtedex.interlibrary;

import java.io.Closeable;
import java.io.IOException;

import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;

public interface Provider extends Closeable {

    String name();

    void setInterlibraryService(InterlibraryService interlibraryService);

    boolean isEnabled();

    /**
     * Lets a caller ask, for each request, whether this provider handles it.
     */
    boolean canExecute(Request request);

    void open() throws IOException;

    boolean isOpen();

    ResolveResponse resolve(ResolveRequest resolveRequest) throws IOException;

    AvailResponse avail(AvailRequest availRequest) throws IOException;

    SearchResponse search(SearchRequest searchRequest) throws IOException;
}
