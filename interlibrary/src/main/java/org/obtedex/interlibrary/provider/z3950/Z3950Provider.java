/*
 * Loads a provider's settings from a JSON classpath resource and uses them to query a Z39.50
 * server through a ZClient. The constructor parses the settings once, and open() builds the client
 * from the "connection" section. resolve, avail, search, cql and pqf send CQL or PQF queries and
 * pass each returned record stream to abstract hooks that subclasses implement to parse records.
 * resolve calls open() itself when the provider is not yet open, while cql and pqf skip the query
 * when no client exists. close() clears the open flag so that a later open() can build a new
 * client.
 */
package org.obtedex.interlibrary.provider.z3950;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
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
import org.obtedex.interlibrary.avail.AvailRequest;
import org.obtedex.interlibrary.avail.AvailResponse;
import org.obtedex.interlibrary.resolve.ResolveRequest;
import org.obtedex.interlibrary.resolve.ResolveResponse;
import org.obtedex.interlibrary.search.SearchRequest;
import org.obtedex.interlibrary.search.SearchResponse;
import org.obtedex.interlibrary.util.LinkedHashMultiMap;
import org.obtedex.interlibrary.util.MultiMap;
import org.obtedex.io.iso23950.ZClient;

/**
 * Basic implementation of a Z3950-to-interlibrary provider.
 */
public abstract class Z3950Provider implements Provider {

    private static final Logger logger = Logger.getLogger(Z3950Provider.class.getName());

    /**
     * Flipped with compareAndSet so that open() and close() each act only once per transition
     * between closed and open.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean();

    /**
     * Read from the "enabled" key; when false, open() still marks the provider open but builds no
     * client.
     */
    private boolean isEnabled;

    /**
     * Parsed configuration; null when the resource is not found, in which case every field derived
     * from it keeps its default.
     */
    protected Map<String, Object> map;

    protected String name;

    protected InterlibraryService interlibraryService;

    /**
     * canExecute accepts a request only when its source appears in this list.
     */
    private List<String> sources;

    protected List<String> regions;

    /**
     * Holds the keys that open() passes to the ZClient builder.
     */
    private Map<String, Object> connection;

    /**
     * Maps a query field name to the PQF attribute prefix that pqf() puts in front of the encoded
     * value.
     */
    private Map<String, Object> attrs; // attribute map

    private Map<String, Object> status; // status map

    /**
     * Null until open() builds it; it stays null for a disabled provider or one without a
     * connection section, and close() does not reset it.
     */
    protected ZClient client;

    /**
     * resourceName is looked up on the classpath; an unreadable resource surfaces as
     * UncheckedIOException.
     */
    protected Z3950Provider(String resourceName) {
        try {
            this.map = getMap(resourceName);
            if (map != null) {
                this.name = (String) map.get("name");
                // Unchecked casts of the JSON tree: Jackson gives nested objects as maps and
                // arrays as lists.
                this.connection = (Map<String, Object>) map.get("connection");
                this.sources = (List<String>) map.get("sources");
                this.regions = (List<String>) map.get("regions");
                this.attrs = (Map<String, Object>) map.get("attr");
                this.status = (Map<String, Object>) map.get("status");
                this.isEnabled = (Boolean) map.get("enabled");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void open() {
        // Only the call that moves the flag from false to true builds a client, so repeated open()
        // calls reuse the first one.
        if (isOpen.compareAndSet(false, true)) {
            if (isEnabled && connection != null) {
                // "port" must be a JSON integer because it is cast to Integer, and "database" a
                // list of strings.
                client = ZClient.builder()
                        .setUser( (String) connection.get("user"))
                        .setPass( (String) connection.get("pass"))
                        .setHost( (String) connection.get("host"))
                        .setPort( (Integer) connection.get("port"))
                        .setDatabases( (List<String>) connection.get("database"))
                        .setResultSetName( (String) connection.get("resultsetname"))
                        .setElementSetName( (String) connection.get("elementsetname"))
                        .setPreferredRecordSyntax( (String) connection.get("preferredrecordsyntax"))
                        .setEncoding( (String) connection.get("encoding"))
                        .setFormat( (String) connection.get("format"))
                        .setType( (String) connection.get("type"))
                        .build();
            }
        }
    }

    @Override
    public String id() {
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

    @Override
    public boolean canExecute(Request request) {
        // An exact List.contains match, so the request's source must be spelled as in the
        // configuration.
        return sources.contains(request.getBibliographicDescription().getSource());
    }

    @Override
    public void setInterlibraryService(InterlibraryService interlibraryService) {
        this.interlibraryService = interlibraryService;
    }

    @Override
    public ResolveResponse resolve(ResolveRequest resolveRequest) throws IOException {
        // Opens lazily so that resolve works on a freshly constructed provider.
        if (!isOpen()) {
            open();
        }
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        // For example " ABC-123 " becomes "abc123".
        String sourceId = normalizeSourceId(bibliographicDescription.getSourceId());
        // Copies the request's fields but with the normalized id; the subclass hook fills in
        // everything else from the record.
        final BibliographicDescription.Builder builder = BibliographicDescription.builder()
                .setSource(bibliographicDescription.getSource())
                .setSourceId(sourceId)
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setPart(bibliographicDescription.getPart());
        final Map<String, Object> document = new LinkedHashMap<>();
        String query = "bib.identifierLocalNumber = " + quoteCqlTerm(sourceId);
        logger.log(Level.FINE, "cql = '" + query + "'");
        // Offset 0 and size 1 ask for the first matching record only; an IOException inside the
        // stream callback is rethrown unchecked so it can leave the lambda.
        client.executeCQL(query, 0, 1,
                (status, total, size, duration) -> logger.log(Level.FINE,"resolveBibliographicDescription " + sourceId + " results = " + total),
                stream -> {
                    logger.log(Level.FINE, "got record stream");
                    try (InputStream in = stream.asStream()) {
                        resolve(in, builder, document);
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        throw new UncheckedIOException(e);
                    }
                });
        // builder and document hold whatever the resolve hook added while the query ran.
        return new ResolveResponse(builder.build(), document);
    }

    @Override
    public AvailResponse avail(AvailRequest request) {
        logger.log(Level.FINE, "executing avail request " + request);
        final AvailResponse response = new AvailResponse();
        final MultiMap<String, Map<String, Object>> services = new LinkedHashMultiMap<>();
        // processServices fills the services multimap, which createLibraries turns into libraries
        // before toResult writes them into the response.
        fetchServices(request, services, response);
        interlibraryService.toResult(request, response, interlibraryService.createLibraries(request, services));
        return response;
    }

    @Override
    public SearchResponse search(SearchRequest request) throws IOException {
        final SearchResponse response = new SearchResponse();
        int size = request.getSize();
        int from = request.getOffset();
        // Each record is stored in the response under its stream number as a string, and the
        // summary callback records "total" and "took" in the meta map.
        client.executeCQL(request.getCQL(), from, size,
                (status, total, maxresults, duration) -> {
                    logger.log(Level.INFO, "cql result: total=" + total);
                    response.getMeta().put("total", total);
                    response.getMeta().put("took", duration);
                },
        stream -> {
            try (InputStream in = stream.asStream()) {
                response.getResponse().put(Integer.toString(stream.getNumber()), processResult(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return response;
    }

    @Override
    public void close() {
        // Only the caller that moves the flag from true to false closes the client; failures are
        // logged rather than thrown.
        if (isOpen.compareAndSet(true, false)) {
            // a client exists only if open() created one
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "error while close: " + e.getMessage(), e);
                }
            }
        }
    }

    public Map<String, Object> cql(String cql, int from, int size) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        // Returns an empty map before open() or when no client was built.
        if (client != null) {
            logger.log(Level.FINE, "cql: connection host = " + connection.get("host"));
            logger.log(Level.FINE, "cql: query = '" + cql + "'");
            client.executeCQL(cql, from, size,
                    (status, total, maxresults, duration) ->
                            logger.log(Level.FINE, "results = " + total + " millis = " + duration),
                    stream -> {
                        logger.log(Level.FINE, "got record stream");
                        try (InputStream in = stream.asStream()) {
                            result.put(Integer.toString(stream.getNumber()), processResult(in));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        return result;
    }

    public Map<String, Object> pqf(String field, String value, int from, int size) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (client != null) {
            // The configured prefix for the field is joined to the encoded value with a space; for
            // example "Müller-Straße" on a title field becomes the prefix followed by
            // "Mueller#Strasse" in double quotes.
            String pqf = attrs.get(field) + " " + encodeQueryString(field, value);
            logger.log(Level.FINE, "pqf = " + pqf);
            client.executePQF(pqf, from, size,
                    (status, total, maxresults, duration) ->
                            logger.log(Level.FINE, "results = " + total +" millis = " + duration),
                    stream -> {
                        logger.log(Level.FINE, "got record stream");
                        try (InputStream in = stream.asStream()) {
                            result.put(Integer.toString(stream.getNumber()), processResult(in));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        return result;
    }

    protected void fetchServices(AvailRequest request, MultiMap<String, Map<String, Object>> services, AvailResponse response) {
        try {
            // Uses the same id normalization and quoting as resolve, so both look up a record by
            // the same key.
            String sourceId = normalizeSourceId(request.getBibliographicDescription().getSourceId());
            String query = "bib.identifierLocalNumber = " + quoteCqlTerm(sourceId);
            logger.log(Level.FINE, "fetchServices: connection = " + connection);
            logger.log(Level.FINE, "fetchServices: cql = '" + query + "'");
            // Only the first matching record is passed to processServices.
            client.executeCQL(query,0, 1,
                    (status, total, maxresults, duration) -> {
                        logger.log(Level.FINE, "fetchServices: " + sourceId + " results = " + total);
                    },
                    stream -> {
                        logger.log(Level.FINE,"fetchServices: got record stream");
                                try (InputStream in = stream.asStream()) {
                                    processServices(request, in, services, response);
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            }
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Must parse one record stream and put its data into builder and document.
     */
    protected abstract void resolve(InputStream in,
                                    BibliographicDescription.Builder builder, Map<String, Object> document);

    protected String normalizeSourceId(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT).trim().replace("-", "");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; a"b
     * becomes "a\"b".
     */
    private static String quoteCqlTerm(String term) {
        return "\"" + term.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Must add the services found in the record to the multimap, which avail later turns into
     * libraries.
     */
    protected abstract void processServices(AvailRequest request, InputStream in, MultiMap<String, Map<String, Object>> services, AvailResponse response);

    /**
     * The returned object is stored per record by search, cql and pqf.
     */
    protected abstract Object processResult(InputStream in);

    protected Map<String, Object> getAttributes() {
        return attrs;
    }

    protected Map<String, Object> getStatus() {
        return status;
    }

    /**
     * Null-safe startsWith: a null line or prefix gives false instead of an exception.
     */
    boolean isStartOf(String startAt, String line) {
        if (line == null || startAt == null) {
            return false;
        }
        return line.startsWith(startAt);
    }

    /**
     * Groups key/value pairs into maps: when the key already exists in the current map, that map
     * is added to elements and a new one is started. For a=1, b=2, a=3 the list holds {a=1, b=2}
     * and the returned map is {a=3}, which is not yet in the list.
     */
    Map<String, Object> nextElement(List<Map<String, Object>> elements, Map<String, Object> attr, String key, String value) {
        if (attr.containsKey(key)) {
            elements.add(attr);
            attr = new LinkedHashMap<>();
        }
        attr.put(key, value);
        return attr;
    }

    /**
     * Folds German umlauts and ß to ASCII digraphs, then strips any other non-ASCII. For example,
     * "Müller-Straße" on a title field becomes "Mueller#Strasse", then is wrapped in double
     * quotes, with quotes inside escaped. A value already wrapped in double quotes is not wrapped
     * again.
     */
    String encodeQueryString(String field, String query) {
        String encodedString = query;
        // Umlauts are folded before NFKD, because NFKD would split ä into a and a combining mark,
        // and the mark would then be stripped, leaving only "a".
        encodedString = encodedString.replaceAll("ä", "ae").replaceAll("ö", "oe").replaceAll("ü", "ue")
                .replaceAll("Ä", "Ae").replaceAll("Ö", "Oe").replaceAll("Ü", "Ue")
                .replaceAll("ß", "ss");
        if ("author".equals(field)) {
            // Adds a space after a comma that has non-space text on both sides, so "Smith,John"
            // becomes "Smith, John".
            encodedString = encodedString.replaceAll("(\\S+),(\\S+)", "$1, $2");
        }
        if (field.contains("title")) {
            // Any field whose name contains "title" gets every hyphen between words replaced by
            // '#'. This also applies to "completetitle".
            encodedString = encodedString.replaceAll("(?<=\\S)-(?=\\S)", "#");
        }
        // NFKD splits accented letters such as é into a base letter and a mark, so the next step
        // keeps "e".
        encodedString = Normalizer.normalize(encodedString, Normalizer.Form.NFKD);
        encodedString = encodedString.replaceAll("[^\\x00-\\x7F]", ""); // remove non-ASCII characters
        if ("completetitle".equals(field)) {
            // Single quotes are added inside the double quotes added below, so Foo becomes
            // "'Foo'".
            encodedString = "'" + encodedString + "'";
        }
        // A lone double quote both starts and ends with a quote, so it is also left unwrapped.
        if (!(encodedString.startsWith("\"") && encodedString.endsWith("\""))) {
            encodedString = "\"" + encodedString.replace("\"", "\\\"") + "\"";
        }
        return encodedString;
    }

    static Map<String,Object> getMap(String name) throws IOException {
        Map<String,Object> result = null;
        // Returns null rather than throwing when the resource is missing; the top level is a
        // HashMap, so key order is not kept.
        URL url = Z3950Provider.class.getClassLoader().getResource(name);
        if (url != null) {
            try (InputStream in = url.openStream()) {
                result = new ObjectMapper().readValue(in, HashMap.class);
            }
        }
        return result;
    }
}
