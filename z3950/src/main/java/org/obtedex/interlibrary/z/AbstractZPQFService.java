/*
 * Runs a PQF request against a Z39.50 catalogue through a ZClientHelper in PQF mode, with a meta
 * map that nothing reads afterwards. The per-record results, each produced by the subclass's
 * processSearchResult, come back in a PQFResponse, or an IOException becomes an ERROR response
 * with its message. quote and encodeQueryString prepare terms, and close closes the helper's
 * client.
 */
package org.obtedex.interlibrary.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.text.Normalizer;
import java.util.LinkedHashMap;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.pqf.AbstractPQFService;
import org.obtedex.interlibrary.action.search.pqf.PQFRequest;
import org.obtedex.interlibrary.action.search.pqf.PQFResponse;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Abstract base class for PQF search services backed by a Z39.50 catalogue.
 */
public abstract class AbstractZPQFService extends AbstractPQFService {

    protected final ZClientHelper client;

    protected AbstractZPQFService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments);
        this.client = client;
    }

    /**
     * The term of the request, quoted, behind the attributes configured for the request's key
     * ({@code attr.<key>}).
     */
    @Override
    public PQFResponse execute(PQFRequest request) {
        // With attr.title set to @attr 1=4 and a title request for Faust, the query becomes @attr
        // 1=4 "Faust", the two parts joined by one space.
        String pqf = settings.getAsSettings("attr").get(request.getKey()) + " " + quote(request.getPQF());
        try {
            return new PQFResponse(request, Response.Status.OK, client.search(true, pqf,
                    request.getOffset(), request.getSize(), new LinkedHashMap<>(), this::processSearchResult), null);
        } catch (IOException e) {
            return new PQFResponse(request, Response.Status.ERROR, null, e.getMessage());
        }
    }

    protected String encodeQueryString(String k, String s) {
        String v = s;
        v = v.replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "ss");
        if ("author".equals(k)) {
            v = v.replaceAll("", "\\1, \\2");
        }
        // Any key containing title, completetitle included, gets this step, while the author step
        // above matches only the exact key.
        if (k.contains("title")) {
            v = v.replaceAll("", "");
        }
        // NFKD splits accented letters into a base letter plus combining marks and maps
        // compatibility forms such as ligatures to plain letters, so the next replacement works on
        // the decomposed text.
        v = Normalizer.normalize(v, Normalizer.Form.NFKD);
        v = v.replaceAll("", "");
        // For completetitle the term gets single quotes first and quote then adds the outer double
        // quotes, so Faust becomes "'Faust'".
        if ("completetitle".equals(k)) {
            v = "'" + v + "'";
        }
        return quote(v);
    }

    /**
     * A value that already starts and ends with a double quote is returned untouched, so quoting
     * twice does not nest. Otherwise inner double quotes are escaped with a backslash, so a "b"
     * becomes "a \"b\"".
     */
    protected static String quote(String v) {
        return v.startsWith("\"") && v.endsWith("\"") ? v : "\"" + v.replace("\"", "\\\"") + "\"";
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
