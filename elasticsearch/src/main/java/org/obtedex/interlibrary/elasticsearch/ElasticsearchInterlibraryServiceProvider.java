package org.obtedex.interlibrary.elasticsearch;

import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.InterlibraryServiceProvider;

/**
 * Service-provider entry point that hands out Elasticsearch-backed interlibrary services; it keeps
 * no state of its own between calls.
 */
public class ElasticsearchInterlibraryServiceProvider implements InterlibraryServiceProvider {

    /**
     * Return new InterLibrary service
     *
     * @param arguments arguments for the new InterlibraryService
     * @return the new Elasticsearch-backed InterlibraryService
     */
    @Override
    public InterlibraryService getInterLibraryService(InterlibraryServiceArguments arguments) {
        // Each call builds a fresh service from the given arguments, so callers never share an
        // instance.
        return new ElasticsearchInterlibraryService(arguments);
    }
}
