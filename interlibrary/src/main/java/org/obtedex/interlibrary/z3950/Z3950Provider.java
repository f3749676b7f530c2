/*
 * Adapts a Z39.50 client to the Provider interface. The constructor reads a JSON resource whose
 * name, connection, sources, attr, status and enabled entries configure the provider, and open()
 * builds a ZClient from the connection entry. resolve, avail, search, cql and pqf each send a
 * query through that client and pass every returned record stream to an abstract hook, so that a
 * subclass can parse the record format. The isOpen flag is shared by open, close and isOpen. The
 * client exists only after open() has run for an enabled provider that has a connection entry.
 */
package org.obtedex.interlibrary.z3950;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.InterlibraryService;
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.Request;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;
import org.obtedex.interlibrary.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.util.MultiMap;
import org.obtedex.io.iso23950.ZClient;

/**
 * A provider for Z39.50 connections.
 */
public abstract class Z3950Provider implements Provider {

    private static final Logger logger = Logger.getLogger(Z3950Provider.class.getName());

    /**
     * Set by the first open() and cleared by close(). It records that open() ran, not that a
     * client was built: a disabled provider still flips it and keeps a null client.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean();

    /**
     * Read from the resource's "enabled" entry; when false, open() never builds a client.
     */
    private boolean isEnabled;

    /**
     * The resource map for the provider.
     */
    protected Map<String, Object> map;

    /**
     * The provider name.
     */
    protected String name;

    /**
     * The interlibrary service to which the provider belongs.
     */
    protected InterlibraryService interlibraryService;

    /**
     * A list of inputs for which the provider can resolve service information.
     */
    private List<String> sources;

    /**
     * The connection.
     */
    private Map<String, Object> connection;

    /**
     * The attribute set.
     */
    private Map<String, Object> attrs;

    /**
     * The status set.
     */
    private Map<String, Object> status;

    /**
     * The client.
     */
    protected ZClient client;

    /**
     * The resource must hold an "enabled" boolean, because the cast unboxes it into a primitive.
     * An IOException while reading the resource surfaces as UncheckedIOException, so the
     * constructor declares no checked exception.
     */
    Z3950Provider(String resourceName) {
        try {
            this.map = getMap(resourceName);
            if (map != null) {
                this.name = (String) map.get("name");
                this.connection = (Map) map.get("connection");
                this.sources = (List<String>) map.get("sources");
                this.attrs = (Map) map.get("attr");
                this.status = (Map) map.get("status");
                this.isEnabled = (Boolean) map.get("enabled");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized together with isOpen(), so a caller that sees the flag set also sees the
     * assigned client. The compareAndSet makes every open() after the first one do nothing until
     * close() clears the flag.
     */
    @Override
    public synchronized void open() {
        // The flag is claimed before isEnabled is checked, so a disabled provider is marked open
        // without a client and later calls do not retry the build.
        if (isOpen.compareAndSet(false, true) && isEnabled) {
            if (connection != null) {
                // Each builder value comes straight from the connection map under a lower-case
                // key. "port" must be an Integer and "database" a list of names, as the casts
                // require.
                client = ZClient.builder()
                        .setUser((String) connection.get("user"))
                        .setPass((String) connection.get("pass"))
                        .setHost((String) connection.get("host"))
                        .setPort((Integer) connection.get("port"))
                        .setDatabases((List<String>)connection.get("database"))
                        .setResultSetName((String)connection.get("resultsetname"))
                        .setElementSetName((String)connection.get("elementsetname"))
                        .setPreferredRecordSyntax((String)connection.get("preferredrecordsyntax"))
                        .setEncoding((String)connection.get("encoding"))
                        .setFormat((String)connection.get("format"))
                        .setType((String)connection.get("type"))
                        .build();
            }
        }
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Waits for an open() under way, so a caller that sees the provider open also sees its client.
     */
    @Override
    public synchronized boolean isOpen() {
        return isOpen.get();
    }

    /**
     * Matches the request's source against the resource's "sources" list by exact string equality.
     */
    @Override
    public boolean canExecute(Request request) {
        return sources.contains(request.getBibliographicDescription().getSource());
    }

    @Override
    public void setInterlibraryService(InterlibraryService interlibraryService) {
        this.interlibraryService = interlibraryService;
    }

    /**
     * Builds a new description that keeps the source, ISBN, ISSN, year and part of the incoming
     * one but carries the normalized source id. The abstract resolve(InputStream, ...) hook then
     * completes it from the fetched record and adds services to the document map.
     */
    @Override
    public ResolveResponse resolve(ResolveRequest resolveRequest) throws IOException {
        // Opens lazily. avail and search do not do this, so they need a prior open() to have a
        // client.
        if (!isOpen()) {
            open();
        }
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        String sourceId = normalizeSourceId(bibliographicDescription.getSourceId());
        BibliographicDescription.Builder builder = BibliographicDescription.builder()
                .setSource(bibliographicDescription.getSource())
                .setSourceId(sourceId)
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setPart(bibliographicDescription.getPart());
        Map<String, Object> document = new LinkedHashMap<>();

        // For example, a source id of "AB-123" is looked up as "bib.identifierLocalNumber =
        // ab123".
        String query = "bib.identifierLocalNumber = " + sourceId;

        logger.log(Level.FINE, "cql = '" + query + "'");

            // Offset 0 and size 1 fetch at most one record, so the hook fills the builder at most
            // once. With no hit, the response holds only the copied fields and an empty document.
            client.executeCQL(query, 0, 1,
                    (status, total, returned, elapsedMillis) ->
                            logger.log(Level.FINE, "resolveBibliographicDescription " + sourceId + " results = " + total),
                    record -> {
                        logger.log(Level.FINE, "got record stream");
                        try {
                            try (InputStream inputStream = record.asStream()) {
                                resolve(inputStream, builder, document);
                            }
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                            // The record callback cannot throw checked exceptions, so the failure
                            // is logged and rethrown unchecked. It ends the resolve call instead
                            // of yielding a partial response.
                            throw new UncheckedIOException(e);
                        }
                    });

        return new ResolveResponse(builder.build(), document);
    }

    /**
     * Collects services per key into an insertion-ordered multimap, then lets the interlibrary
     * service turn them into the response. setInterlibraryService must therefore have been called
     * first.
     */
    @Override
    public AvailResponse avail(AvailRequest request) {
        logger.log(Level.FINE,"executing avail request " + request);
        AvailResponse response = new AvailResponse(request);
        MultiMap<String, Map<String,Object>> multiMap = new LinkedHashSetMultiMap<>();
        fetchAvailServices(request, multiMap, response);
        interlibraryService.toResult(request, response, multiMap);
        return response;
    }

    /**
     * Fills the response's meta with the server's total hit count and elapsed milliseconds, and
     * its response map with one parsed record per hit, keyed by record number.
     */
    @Override
    public SearchResponse search(SearchRequest request) throws IOException {
        SearchResponse response = new SearchResponse();
        client.executeCQL(request.getCQL(), request.getOffset(), request.getSize(),
                (status, total, returned, elapsedMillis) -> {
                    logger.log(Level.INFO,"cql result: total=" + total);
                    response.getMeta().put("total", total);
                    response.getMeta().put("took", elapsedMillis);
                },
                record -> {
                    try {
                        try (InputStream inputStream = record.asStream()) {
                            // Record numbers are used as string keys, so a page fetched from
                            // offset 10 yields keys from the server's numbering rather than
                            // starting at "0".
                            response.getResponse().put(Integer.toString(record.getNumber()),
                                    processResult(inputStream));
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        return response;
    }

    /**
     * Only the call that clears the flag closes the client, so repeated close() calls close it at
     * most once.
     */
    @Override
    public void close() {
        if (isOpen.compareAndSet(true, false)) {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    // A failing client close is logged and swallowed, so close() never throws.
                    logger.log(Level.WARNING, "error while close: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Runs a raw CQL query and returns records keyed by record number in arrival order. When no
     * client was built, it returns an empty map without contacting a server.
     */
    public Map<String, Object> cql(String query, int from, int size) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (client != null) {
            logger.log(Level.FINE, "cql: connection host = " + connection.get("host"));
            logger.log(Level.FINE, "cql: query = '" + query + "'");
            client.executeCQL(query, from, size,
                    (status, total, returned, elapsedMillis) ->
                            logger.log(Level.FINE, "results = " + total + " millis = " + elapsedMillis),
                    record -> {
                        logger.log(Level.FINE, "got record stream");
                        try {
                            try (InputStream inputStream = record.asStream()) {
                                result.put(Integer.toString(record.getNumber()),
                                        processResult(inputStream));
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        return result;
    }

    /**
     * Builds a PQF query by prefixing the encoded term with the attribute string configured under
     * the same key in the resource's "attr" map.
     */
    public Map<String, Object> pqf(String key, String query, int from, int size) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (client != null) {
            // For a key whose attr entry is the string A, the query "Müller" becomes A followed by
            // a space and "\"Mueller\"". A key with no attr entry yields the prefix "null".
            String pqf = attrs.get(key) + " " + encodeQueryString(key, query);
            logger.log(Level.FINE,"pqf = " + pqf);
            client.executePQF(pqf, from, size,
                    (status, total, returned, elapsedMillis) ->
                            logger.log(Level.FINE, "results = " + total + " millis = " + elapsedMillis),
                    record -> {
                        logger.log(Level.FINE, "got record stream");
                        try {
                            try (InputStream inputStream = record.asStream()) {
                                result.put(Integer.toString(record.getNumber()),
                                        processResult(inputStream));
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        return result;
    }

    /**
     * Shares resolve's query, limited to one record, but passes the record stream to
     * processAvailServices, which fills the multimap and response. Checked IOExceptions from the
     * client are rethrown unchecked, so avail() declares none.
     */
    protected void fetchAvailServices(AvailRequest request, MultiMap<String, Map<String, Object>> multiMap,
                                      AvailResponse response) {
        try {
            String sourceId = normalizeSourceId(request.getBibliographicDescription().getSourceId());
            String query = "bib.identifierLocalNumber = " + sourceId;
            logger.log(Level.FINE, "fetchServices: cql = '" + query + "'");
            client.executeCQL(query, 0, 1,
                    (status, total, returned, elapsedMillis) ->
                            logger.log(Level.FINE, sourceId + " results = " + total),
                    record -> {
                        try {
                            try (InputStream inputStream = record.asStream()) {
                                processAvailServices(request, inputStream, multiMap, response);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lower-cases, trims and drops every hyphen, e.g. " 3-16-148410-X " becomes "316148410x".
     * resolve and avail use the same form, so their queries match.
     */
    protected String normalizeSourceId(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT).trim().replace("-", "");
    }

    protected Map<String, Object> getAttributes() {
        return attrs;
    }

    protected Map<String,Object> getStatus() {
        return status;
    }

    /**
     * Null-safe prefix test: a null string yields false instead of throwing.
     */
    boolean isStartOf(String prefix, String string) {
        return string != null && string.startsWith(prefix);
    }

    /**
     * Put a value into the current element, starting a new element first
     * if the current one already contains the key.
     */
    Map<String,Object> nextElement(List<Map<String,Object>> list, Map<String,Object> e, String name, String domain) {
        // For example, with e = {a: x} and name "a", e is appended to the list and a new map {a:
        // domain} is returned. The returned map is never added here, so the caller must add the
        // last element itself.
        if (e.containsKey(name)) {
            list.add(e);
            e = new LinkedHashMap<>();
        }
        e.put(name, domain);
        return e;
    }

    /**
     * Transliterate umlauts, strip non-ASCII characters and quote the query term.
     */
    String encodeQueryString(String key, String query) {
        String result = query;
        // Umlauts and ß are spelled out before normalization. Otherwise NFKD plus ASCII stripping
        // would reduce "ü" to a bare "u" instead of "ue".
        result = result.replaceAll("ä", "ae")
                .replaceAll("ö", "oe")
                .replaceAll("ü", "ue")
                .replaceAll("Ä", "Ae")
                .replaceAll("Ö", "Oe")
                .replaceAll("Ü", "Ue")
                .replaceAll("ß", "ss");
        if ("author".equals(key)) {
            // For the "author" key only, a comma directly joining two non-space runs gets a space
            // after it, e.g. "Mueller,Hans" becomes "Mueller, Hans".
            result = result.replaceAll("(\\S+),(\\S+)", "$1, $2");
        }
        if (key.contains("title")) {
            // For title keys, every hyphen between two non-space characters becomes '#', e.g.
            // "Sozial-Politik" becomes "Sozial#Politik".
            result = result.replaceAll("(?<=\\S)-(?=\\S)", "#");
        }
        // NFKD splits accented letters into a base letter plus combining marks, e.g. "é" into "e"
        // and an accent, so the next step keeps the base letter.
        result = Normalizer.normalize(result, Normalizer.Form.NFKD);
        // Removes every character outside 7-bit ASCII, including the combining marks left by NFKD
        // and any letter without an ASCII decomposition.
        result = result.replaceAll("[^\\x00-\\x7F]", "");
        // Single quotes mark a complete title, e.g. Faust becomes 'Faust', and the step below then
        // wraps that in double quotes.
        if ("completetitle".equals(key)) {
            result = "\'" + result + "\'";
        }
        // Wraps in double quotes unless the term already starts and ends with one, so a pre-quoted
        // term is not quoted twice; quotes inside a wrapped term are escaped. A "completetitle"
        // term ends up as "'...'" with both quote kinds.
        if (!(result.startsWith("\"") && result.endsWith("\""))) {
            result = "\"" + result.replace("\"", "\\\"") + "\"";
        }
        return result;
    }
    /**
     * Reads a JSON object from the classpath into a map. A path without a leading slash is
     * resolved relative to this class's package.
     */
    static Map<String, Object> getMap(String path) throws IOException {
        try (InputStream in = Z3950Provider.class.getResourceAsStream(path)) {
            return new ObjectMapper().readValue(in, HashMap.class);
        }
    }

    /**
     * Resolve a bibliographic description on a given inputstream.
     *
     * @param inputStream The inputstream
     * @param builder The bibliographic description builder
     * @param services A service set to be enhanced with services after resolving
     */
    protected abstract void resolve(InputStream inputStream, BibliographicDescription.Builder builder,
                                    Map<String, Object> services);

    /**
     * Process avail services.
     *
     * @param request The avalilability request
     * @param inputStream The input stream with the available services
     * @param services the services set
     * @param response The avail response
     */
    protected abstract void processAvailServices(AvailRequest request, InputStream inputStream,
                                                 MultiMap<String,Map<String,Object>> services,
                                                 AvailResponse response);

    /**
     * Process an input stream to a search result.
     *
     * @param inputStream The input stream
     * @return the result object
     */
    protected abstract Object processResult(InputStream inputStream);
}
