/*
 * Runs a CQL request against a Z39.50 catalogue through a ZClientHelper and wraps the outcome in a
 * CQLResponse. execute hands the query, offset and size to the helper together with a fresh meta
 * map that nothing reads afterwards, so the server's total and timing are not kept. Each record's
 * stream goes to the subclass's processSearchResult. An IOException becomes an ERROR response
 * carrying its message instead of propagating. close closes the helper's client.
 */
package org.obtedex.interlibrary.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.cql.AbstractCQLService;
import org.obtedex.interlibrary.action.search.cql.CQLRequest;
import org.obtedex.interlibrary.action.search.cql.CQLResponse;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Abstract base class for CQL search services backed by a Z39.50 catalogue.
 */
public abstract class AbstractZCQLService extends AbstractCQLService {

    protected final ZClientHelper client;

    protected AbstractZCQLService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments);
        this.client = client;
    }

    @Override
    public CQLResponse execute(CQLRequest request) {
        try {
            return new CQLResponse(request, Response.Status.OK, client.search(false, request.getCQL(),
                    request.getOffset(), request.getSize(), new LinkedHashMap<>(), this::processSearchResult), null);
        } catch (IOException e) {
            return new CQLResponse(request, Response.Status.ERROR, null, e.getMessage());
        }
    }

    protected abstract String getIdentifierField();

    protected abstract List<String> getCreatorFields();

    protected abstract List<String> getTitleFields();

    protected abstract String getCountryField();

    protected abstract Map<String, Object> getCountryMap();

    protected abstract String getLanguageField();

    protected abstract Map<String, Object> getLanguageMap();

    /**
     * Called once per received record with that record's stream, which the helper closes after the
     * call; the returned object is stored under the record's number.
     */
    protected abstract Object processSearchResult(InputStream input);

    @Override
    public void close() {
        client.close();
    }
}
