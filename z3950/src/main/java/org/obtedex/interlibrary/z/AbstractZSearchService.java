/*
 * Runs a CQL search against a Z39.50 catalogue and returns the processed records in a
 * SearchResponse. Unlike the CQL and PQF services, execute passes the response's own meta map to
 * the ZClientHelper. The server's hit total and time taken therefore land there beside a source
 * entry. Each record's stream goes to the subclass's processSearchResult, and the results, keyed
 * by record number, are copied into the response body.
 */
package org.obtedex.interlibrary.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.AbstractSearchService;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Abstract base class for search services backed by a Z39.50 catalogue: a CQL query, each record
 * processed under its number.
 */
public abstract class AbstractZSearchService extends AbstractSearchService {

    protected final ZClientHelper client;

    protected AbstractZSearchService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments);
        this.client = client;
    }

    @Override
    public SearchResponse execute(SearchRequest request) {
        SearchResponse response = new SearchResponse(request, Response.Status.OK, null);
        // The runtime class name, so results say which concrete subclass produced them.
        response.getMeta().put("source", this.getClass().getName());
        try {
            response.getResponse().putAll(client.search(false, request.getCQL(), request.getOffset(),
                    request.getSize(), response.getMeta(), this::processSearchResult));
            return response;
        } catch (IOException e) {
            // A failed search drops the partly filled OK response, meta included, and returns a
            // fresh ERROR response holding only the message.
            return new SearchResponse(request, Response.Status.ERROR, e.getMessage());
        }
    }

    protected abstract String getIdentifierField();

    protected abstract List<String> getCreatorFields();

    protected abstract List<String> getTitleFields();

    protected abstract String getCountryField();

    protected abstract Map<String, Object> getCountryMap();

    protected abstract String getLanguageField();

    protected abstract Map<String, Object> getLanguageMap();

    protected abstract Object processSearchResult(InputStream input);

    @Override
    public void close() {
        client.close();
    }
}
