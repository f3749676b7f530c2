/*
 * Routes interlibrary requests to handlers by their concrete type. Avail and resolve requests are
 * handled only when their service name is one of the accepted DOI names, and otherwise get a null
 * response. Search requests are routed whatever their service name. Any other request type raises
 * an exception.
 */
package org.obtedex.interlibrary.doi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.action.avail.AvailRequest;
import org.obtedex.interlibrary.api.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.api.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.action.search.SearchRequest;
import org.obtedex.interlibrary.api.action.search.SearchResponse;
import org.obtedex.interlibrary.common.AbstractInterlibraryService;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;

public class CrossrefInterlibraryService extends AbstractInterlibraryService implements InterlibraryService {

    public CrossrefInterlibraryService(InterlibraryServiceArguments arguments) {
        super(arguments);
    }

    /**
     * Service names accepted for avail and resolve; List.contains matches exactly and
     * case-sensitively, so "DOI" and "doi" pass but "Doi" does not.
     */
    private static final List<String> SERVICES = Arrays.asList("DOI", "doi");

    /**
     * Dispatches by instanceof checks in order: an AvailRequest with service "doi" goes to avail,
     * while one with service "ISBN" gets null back.
     */
    @Override
    public Response execute(Request request) {
        if (request instanceof AvailRequest) {
            return SERVICES.contains(request.getService()) ? avail((AvailRequest) request) : null;
        } else if (request instanceof ResolveRequest) {
            return SERVICES.contains(request.getService()) ? resolve((ResolveRequest) request) : null;
        } else if (request instanceof SearchRequest) {
            return search((SearchRequest) request);
        } else {
            // Also reached for a null request, since null fails every instanceof check; the
            // message then reads "unknown request null".
            throw new IllegalArgumentException("unknown request " + request);
        }
    }

    /**
     * Public override, so callers that invoke it directly skip the service-name check done in
     * execute.
     */
    @Override
    public ResolveResponse resolve(ResolveRequest resolveRequest) {
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        DefaultBibliographicDescription.builder();
        bibliographicDescription.getDOI();
        return null;
    }

    private AvailResponse avail(AvailRequest availRequest) {
        return null;
    }

    private SearchResponse search(SearchRequest searchRequest) {
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
