/*
 * Completes a request's bibliographic description from the catalogue. execute normalises the
 * source id through the ZClientHelper and copies source, ISBN, ISSN, year and part into a new
 * builder carrying that id. It then runs the helper's resolve CQL with offset 0 and size 1, and
 * the subclass's resolve fills both the builder and a document map from each record's stream. The
 * response is OK whenever no exception escapes. An I/O failure in the search or in a record stream
 * is rethrown unchecked rather than turned into an ERROR response.
 */
package org.obtedex.interlibrary.z;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.resolve.AbstractResolveService;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;

/**
 * Abstract base class for resolve services backed by a Z39.50 catalogue: the title's record in the
 * catalogue completes its bibliographic description.
 */
public abstract class AbstractZResolveService extends AbstractResolveService {

    private static final Logger logger = Logger.getLogger(AbstractZResolveService.class.getName());

    protected final ZClientHelper client;

    protected AbstractZResolveService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments);
        this.client = client;
    }

    @Override
    public ResolveResponse execute(ResolveRequest request) {
        logger.log(Level.FINE, "resolve " +  request);
        final BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        // The normalised id, not the original, goes into both the rebuilt description and the
        // query, so ' AB-12 ' becomes ab12.
        String sourceId = client.normalizeSourceId(bibliographicDescription.getSourceId());
        DefaultBibliographicDescription.Builder updatedBibliographicDescription =
                DefaultBibliographicDescription.builder()
                        .setSource(bibliographicDescription.getSource())
                        .setSourceId(sourceId)
                        .setISBN(bibliographicDescription.getIsbn())
                        .setISSN(bibliographicDescription.getIssn())
                        .setYear(bibliographicDescription.getYear())
                        .setPart(bibliographicDescription.getPart());
        // Only the subclass's resolve fills this map; it stays empty when no record arrives, and
        // its size is logged before it becomes the response's document.
        Map<String, Object> document = new LinkedHashMap<>();
        String query = client.getResolveCQL(sourceId);
        logger.log(Level.FINE, "resolve: cql = '" + query + "'");
        try {
            // The search listener only logs the hit count and nothing checks it, so zero hits
            // still gives an OK response holding just the copied fields.
            client.getClient().searchCQL(query, 0, 1, (status, results, records,
                                                    millis) -> logger.log(Level.FINE,
                    "resolveBibliographicDescription " + sourceId + " results = " + results),
                    record -> {
                        logger.log(Level.FINE, "got record stream");
                        // try-with-resources closes the record's stream whether resolve returns or
                        // throws.
                        try (InputStream inputStream = record.asStream()) {
                            resolve(inputStream, updatedBibliographicDescription, document);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                            // The wrap lets the checked exception leave the lambda, since
                            // RecordListener.onRecord declares no checked exceptions.
                            throw new UncheckedIOException(e);
                        }
                    });

        } catch (IOException e) {
            // Unlike the search services, a failed resolve search throws instead of returning an
            // ERROR response.
            throw new UncheckedIOException(e);
        }
        logger.log(Level.FINE, "resolve response: " + document.size());
        return new ResolveResponse(request, Response.Status.OK,
                updatedBibliographicDescription.build(), document, null);
    }

    @Override
    public ResolveRequest validate(ResolveRequest request) {
        return request;
    }

    @Override
    public void close() {
        client.close();
    }

    /**
     * Called per received record with its open stream, which the caller closes; implementations
     * add fields to the builder and entries to the map that execute returns as the document.
     */
    protected abstract void resolve(InputStream inputStream,
                                    DefaultBibliographicDescription.Builder bibliographicDescription,
                                    Map<String, Object> response);
}
