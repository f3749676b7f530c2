package org.obtedex.interlibrary.z3950;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.XContentHelper;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.action.avail.AvailRequest;
import org.obtedex.interlibrary.api.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.api.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.action.search.SearchRequest;
import org.obtedex.interlibrary.api.action.search.SearchResponse;
import org.obtedex.interlibrary.api.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.api.util.MultiMap;
import org.obtedex.interlibrary.common.AbstractInterlibraryService;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.z3950.action.cql.CQLRequest;
import org.obtedex.interlibrary.z3950.action.cql.CQLResponse;
import org.obtedex.interlibrary.z3950.action.pqf.PQFRequest;
import org.obtedex.interlibrary.z3950.action.pqf.PQFResponse;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;
import org.obtedex.marc.label.RecordLabel;
import org.obtedex.z3950.client.DefaultClient;

/**
 * Abstract base class for interlibrary services backed by a Z39.50 server.
 */
public abstract class Z3950InterlibraryService extends AbstractInterlibraryService implements InterlibraryService {

    protected static final Random random = new Random();

    protected Settings settings;

    protected String name;

    private Settings connectionParams;

    private Settings attrs;

    private Settings status;

    private DefaultClient client;

    protected Z3950InterlibraryService(InterlibraryServiceArguments arguments) {
        super(arguments);
        this.settings = Settings.settingsBuilder().loadFromMap(arguments.getSettings()).build();
        if (settings.containsSetting("params")) {
            try {
                Map<String, Object> map = getMap(settings.get("params"));
                if (map != null) {
                    this.settings = Settings.settingsBuilder().loadFromMap(arguments.getSettings()).loadFromMap(map).build();
                } else {
                    getLogger().log(Level.WARNING, "resource not found: " + settings.get("params"));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.name = settings.get("name");
        this.connectionParams = settings.getAsSettings("connection");
        this.attrs = settings.getAsSettings("attr");
        this.status = settings.getAsSettings("status");
    }

    @Override
    public Response execute(Request request) {
        if (request instanceof AvailRequest) {
            if (getServices().contains(request.getService())) {
                return avail((AvailRequest) request);
            } else {
                return null;
            }
        } else if (request instanceof ResolveRequest) {
            if (getServices().contains(request.getService())) {
                getLogger().log(Level.FINE, "resolve allowed: " + getServices() + " " + request.getService());
                return resolve((ResolveRequest) request);
            } else {
                return null;
            }
        } else if (request instanceof SearchRequest) {
            return search((SearchRequest) request);
        } else if (request instanceof CQLRequest) {
            return cql((CQLRequest) request);
        } else if (request instanceof PQFRequest) {
            return pqf((PQFRequest) request);
        } else {
            throw new IllegalArgumentException("unknown request " +  request);
        }
    }

    public ResolveResponse resolve(ResolveRequest request) {
        getLogger().log(Level.FINE, "resolve " +  request);
        final BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        String sourceId = normalizeSourceId(bibliographicDescription.getSourceId());
        DefaultBibliographicDescription.Builder updatedBibliographicDescription =
                DefaultBibliographicDescription.builder()
                        .setSource(bibliographicDescription.getSource())
                        .setSourceId(sourceId)
                        .setISBN(bibliographicDescription.getIsbn())
                        .setISSN(bibliographicDescription.getIssn())
                        .setYear(bibliographicDescription.getYear())
                        .setPart(bibliographicDescription.getPart());
        Map<String, Object> document = new LinkedHashMap<>();
        String query = getResolveCQL(sourceId);
        getLogger().log(Level.FINE, "resolve: cql = '" + query + "'");
        try {
            client().searchCQL(query, 0, 1, (status, results, records,
                                                    millis) -> getLogger().log(Level.FINE,
                    "resolveBibliographicDescription " + sourceId + " results = " + results),
                    record -> {
                        getLogger().log(Level.FINE, "got record stream");
                        try (InputStream inputStream = record.asStream()) {
                            resolve(inputStream, updatedBibliographicDescription, document);
                        } catch (IOException e) {
                            getLogger().log(Level.SEVERE, e.getMessage(), e);
                            throw new UncheckedIOException(e);
                        }
                    });

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        getLogger().log(Level.FINE, "resolve response: " + document.size());
        return new ResolveResponse(Response.Status.OK,
                updatedBibliographicDescription.build(), document, null);
    }

    protected String getResolveCQL(String sourceId) {
        return "bib.identifierLocalNumber = " + sourceId;
    }

    private AvailResponse avail(AvailRequest request) {

        getLogger().log(Level.FINE, "avail " + request);
        AvailResponse response = new AvailResponse(request, getDomain(), Response.Status.OK, null, request.isFull());
        MultiMap<String, Map<String, Object>> services = new LinkedHashSetMultiMap<>();
        fetchAvailServices(request, services, response);
        toResult(request, response, services);
        return response;
    }

    private SearchResponse search(SearchRequest request) {
        getLogger().log(Level.FINE, "search " + request);
        SearchResponse response = new SearchResponse();
        response.getMeta().put("source", this.getClass().getName());
        try {
            client().searchCQL(request.getCQL(), request.getOffset(), request.getSize(), (status, results, records, millis) -> {
                getLogger().log(Level.INFO, "cql result: total=" + results);
                response.getMeta().put("total", results);
                response.getMeta().put("took", millis);
            }, record -> {
                try (InputStream inputStream = record.asStream()) {
                    response.getResponse().put(Integer.toString(record.getNumber()), processSearchResult(inputStream));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CQLResponse cql(CQLRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        getLogger().log(Level.FINE, connectionParams.get("host") + " query = '" + request.getCQL() + "'");
        try {
            client().searchCQL(request.getCQL(), request.getOffset(), request.getSize(), (status, results, records, millis) ->
                    getLogger().log(Level.FINE, "results = " + results + " millis = " + millis), record -> {
                getLogger().log(Level.FINE, "received record: " + record.getNumber());
                try (InputStream inputStream = record.asStream()) {
                    result.put(Integer.toString(record.getNumber()), processSearchResult(inputStream));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

        } catch (IOException e) {
            return new CQLResponse(Response.Status.ERROR, null, e.getMessage());
        }
        return new CQLResponse(Response.Status.OK, result);
    }

    private PQFResponse pqf(PQFRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        String pqf = attrs.get(request.getKey()) + " " + encodeQueryString(request.getKey(), request.getPQF());
        getLogger().log(Level.FINE, pqf);
        try {
            client().searchPQF(pqf, request.getOffset(), request.getSize(), (status, results, records, millis) ->
                    getLogger().log(Level.FINE, "results = " + results + " millis = " + millis), record -> {
                getLogger().log(Level.FINE, "received record: " + record.getNumber());
                try (InputStream inputStream = record.asStream()) {
                    result.put(Integer.toString(record.getNumber()), processSearchResult(inputStream));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            return new PQFResponse(Response.Status.ERROR, null, e.getMessage());
        }
        return new PQFResponse(Response.Status.OK, result);
    }

    protected void fetchAvailServices(AvailRequest request, MultiMap<String, Map<String, Object>> services,
                                      AvailResponse response) {
        try {
            String sourceId = normalizeSourceId(request.getBibliographicDescription().getSourceId());
            String query = getResolveCQL(sourceId);
            getLogger().log(Level.FINE, "fetchServices: cql = '" + query + "'");
            client().searchCQL(query, 0, 1, (status, results, records, millis) ->
                            getLogger().log(Level.FINE, sourceId + " results = " + results),
                    record -> {
                        try (InputStream inputStream = record.asStream()) {
                            processAvailServices(request, inputStream, services, response);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Normalizes a source id by lowercasing it, trimming whitespace at both ends, and removing all
     * dashes in the string.
     * @param sourceId the source id
     * @return the normalized source id
     */
    protected String normalizeSourceId(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT).trim().replace("-", "");
    }

    protected Settings getAttributes() {
        return attrs;
    }

    protected Settings getStatus() {
        return status;
    }

    protected boolean isStartOf(String s, String val) {
        return val != null && val.startsWith(s);
    }

    protected Map<String, Object> nextElement(List<Map<String, Object>> result, Map<String, Object> element,
                                              String key, String value) {
        if (element.containsKey(key)) {
            result.add(element);
            element = new LinkedHashMap<>();
        }
        element.put(key, value);
        return element;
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
        if (k.contains("title")) {
            v = v.replaceAll("", "");
        }
        v = Normalizer.normalize(v, Normalizer.Form.NFKD);
        v = v.replaceAll("", "");
        if ("completetitle".equals(k)) {
            v = "'" + v + "'";
        }
        return v.startsWith("\"") && v.endsWith("\"") ? v : "\"" + v + "\"";
    }

    protected static Map<String, Object> getMap(String path) throws IOException {
        try (InputStream inputStream = Z3950InterlibraryService.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                return null;
            }
            return XContentHelper.convertFromJsonToMap(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        }
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            this.client = null;
            getLogger().log(Level.FINE, "closed Z client");
        }
    }

    protected synchronized DefaultClient client() {
        if (client == null) {
            if (connectionParams != null) {
                client = DefaultClient.builder()
                        .setUser(connectionParams.get("user"))
                        .setPass(connectionParams.get("pass"))
                        .setHost(connectionParams.get("host"))
                        .setPort(connectionParams.getAsInt("port", -1))
                        .setDatabases(Arrays.asList(connectionParams.getAsArray("database")))
                        .setResultSetName(connectionParams.get("resultsetname"))
                        .setElementSetName(connectionParams.get("elementsetname"))
                        .setPreferredRecordSyntax(connectionParams.get("preferredrecordsyntax"))
                        .setEncoding(connectionParams.get("encoding"))
                        .setFormat(connectionParams.get("format"))
                        .setType(connectionParams.get("type"))
                        .build();
                getLogger().log(Level.FINE, "created Z client");
            } else {
                getLogger().log(Level.WARNING, "no connection parameters");
            }
        }
        return client;
    }

    protected void putIf(Map<String, Object> settings, String key, String s) {
        if (s != null) {
            settings.put(key, s);
        }
    }

    protected void putIf(Map<String, Object> settings, String key, List<String> s) {
        if (s != null && !s.isEmpty()) {
            settings.put(key, s);
        }
    }

    protected abstract Logger getLogger();

    protected abstract String getIdentifierField();

    protected abstract List<String> getCreatorFields();

    protected abstract List<String> getTitleFields();

    protected abstract String getCountryField();

    protected abstract Map<String, Object> getCountryMap();

    protected abstract String getLanguageField();

    protected abstract Map<String, Object> getLanguageMap();

    protected abstract Map<String, Object> getMonographCodes();

    protected abstract Map<String, Object> getSerialCodes();

    protected abstract Map<String, Object> getStatusCodes();

    protected abstract List<String> getServices();

    protected abstract void resolve(InputStream inputStream,
                                    DefaultBibliographicDescription.Builder bibliographicDescription,
                                    Map<String, Object> response);

    protected abstract void processAvailServices(AvailRequest request, InputStream input,
                                                 MultiMap<String, Map<String, Object>> services,
                                                 AvailResponse response);

    protected abstract Object processSearchResult(InputStream input);

    protected String extractIdentifier(MarcRecord marcRecord) {
        return trim(marcRecord.getFields(getIdentifierField()).stream()
                .findFirst()
                .map(MarcField::getValue)
                .orElse(null));
    }

    protected List<String> extractCreators(MarcRecord marcRecord) {
        List<String> creators = new ArrayList<>();
        getCreatorFields().forEach(creatorFieldName -> marcRecord.getFields(creatorFieldName)
                .forEach(f -> f.getSubfields().stream().filter(sf -> " ".equals(sf.getId()))
                        .forEach(subfield -> creators.add(subfield.getValue()))));
        return creators;
    }

    protected List<String> extractTitle(MarcRecord marcRecord) {
        List<String> title = new ArrayList<>();
        getTitleFields().forEach(titleField -> marcRecord.getFields(titleField)
                .forEach(f -> f.getSubfields().forEach(sf -> title.add(clean(sf.getValue())))));
        return title;
    }

    protected String extractCountry(MarcRecord marcRecord) {
        return marcRecord.getFields(getCountryField())
                .stream()
                .findFirst()
                .map(mf -> (String)getCountryMap().get(mf.getFirstSubfieldValue(" ")))
                .orElse(null);
    }

    protected String extractLanguage(MarcRecord marcRecord) {
        return marcRecord.getFields(getLanguageField())
                .stream()
                .findFirst()
                .map(mf -> (String)getLanguageMap().get(mf.getFirstSubfieldValue(" ")))
                .orElse(null);
    }

    protected String extractPublishedAt(MarcRecord marcRecord) {
        return marcRecord.getFields("419")
                .stream()
                .findFirst()
                .map(mf -> mf.getFirstSubfieldValue(""))
                .orElse(null);
    }

    protected String extractPublishedBy(MarcRecord marcRecord) {
        return marcRecord.getFields("419")
                .stream()
                .findFirst()
                .map(mf -> mf.getFirstSubfieldValue(""))
                .orElse(null);
    }

    protected String extractPublishedOn(MarcRecord marcRecord) {
        return marcRecord.getFields("419")
                .stream()
                .findFirst()
                .map(mf -> mf.getFirstSubfieldValue(""))
                .orElse(null);
    }

    protected List<String> extractISSN(MarcRecord marcRecord) {
        List<String> issns = new ArrayList<>();
        marcRecord.getFields("542").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> issns.add(sf.getValue())));
        return issns;
    }

    protected List<String> extractISBN(MarcRecord marcRecord) {
        List<String> isbns = new ArrayList<>();
        marcRecord.getFields("540").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> isbns.add(sf.getValue())));
        return isbns;
    }

    protected List<String> extractZDB(MarcRecord marcRecord) {
        List<String> zdbs = new ArrayList<>();
        marcRecord.getFields("025").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> zdbs.add(sf.getValue())));
        return zdbs;
    }

    protected String extractFirstDate(MarcRecord marcRecord) {
        return marcRecord.getFields("425")
                .stream()
                .findFirst()
                .map(mf -> mf.getFirstSubfieldValue(" "))
                .orElse(null);
    }

    protected List<String> extractFormatCodes(MarcRecord marcRecord) {
        List<String> formatCodes = new ArrayList<>();
        RecordLabel recordLabel = marcRecord.getRecordLabel();
        if (recordLabel == null) {
            throw new IllegalArgumentException("no record label?");
        }
        switch (recordLabel.getTypeOfRecord()) {
            case LANGUAGE_MATERIAL: {
                formatCodes.add("Sprachmaterialien");
                break;
            }
            case LANGUAGE_MATERIAL_MANUSCRIPT:
            case LANGUAGE_MATERIAL_MANUSCRIPT_MARC21: {
                formatCodes.add("Handschriftliche Sprachmaterialien");
                break;
            }
            case NOTATED_MUSIC: {
                formatCodes.add("Noten");
                break;
            }
            case NOTATED_MUSIC_MANUSCRIPT: {
                formatCodes.add("Handschriftliche Noten");
                break;
            }
            case CARTOGRAPHIC_MATERIAL: {
                formatCodes.add("Kartografische Materialien");
                break;
            }
            case CARTOGRAPHIC_MATERIAL_MANUSCRIPT: {
                formatCodes.add("Handschriftliche, kartografische Materialien");
                break;
            }
            case PROJECTED_MEDIUM: {
                formatCodes.add("Projiziertes Medium");
                break;
            }
            case NONMUSICAL_SOUND_RECORDING: {
                formatCodes.add("Nicht-musikalische Tonaufnahme");
                break;
            }
            case MUSICAL_SOUND_RECORDING: {
                formatCodes.add("");
                break;
            }
            case PICTURE: {
                formatCodes.add("Zweidimensionale nicht-projizierte Grafik");
                break;
            }
            case ELECTRONIC_RESOURCE: {
                formatCodes.add("Elektronische Ressource");
                break;
            }
            case COMPUTER_FILE: {
                formatCodes.add("Datei");
                break;
            }
            case KIT: {
                formatCodes.add("Medienkombination");
                break;
            }
            case MIXED_MATERIALS: {
                formatCodes.add("Verschiedene Materialien");
                break;
            }
            case ARTIFACT: {
                formatCodes.add("Dreidimensionales Artefakt oder natürlicher Gegenstand");
                break;
            }
        }
        return formatCodes;
    }

    protected List<Map<String, Object>> extractServices(MarcRecord marcRecord) {
        List<Map<String, Object>> services = new ArrayList<>();
        String identifier = identifier(marcRecord);
        boolean isOnline = isOnline(marcRecord);
        marcRecord.getFields("049")
                .forEach(marcField -> {
                    marcField.getSubfields().forEach(subfield -> {
                        String isil = subfield.getValue();
                        if (isil != null) {
                            Library library = interlibraryConfiguration.getLibraries().get(isil);
                            if (library != null) {
                                Map<String,Object> service = new LinkedHashMap<>();
                                service.put("isil", library.getISIL());
                                service.put("name", library.getName());
                                service.put("domain", library.getDomainName());
                                service.put("organization", library.getDomain().getOrganization());
                                if (library.isInterlibrary()) {
                                    service.put("type", "interlibrary");
                                }
                                service.put("carriertype", isOnline ? "online resource" : "volume");
                                service.put("source", library.getDomainName());
                                service.put("sourceid", identifier);
                                services.add(service);
                            } else {
                                getLogger().log(Level.WARNING, "ISIL not found in configuration: " + isil);
                            }
                        }
                    });
                });
        return services;
    }

    protected boolean isOnline(MarcRecord marcRecord) {
        return marcRecord.getFields("338").stream().findFirst()
                .map(mf -> isStartOf("", mf.getFirstSubfieldValue("")))
                .orElse(false);
    }

    protected List<Map<String, Object>> extractGermanInterlibraryServices(MarcRecord marcRecord) {
        List<Map<String, Object>> services = new ArrayList<>();
        String identifier = identifier(marcRecord);
        String carrierType = carrierType(marcRecord);
        marcRecord.getFields("924").forEach(marcField -> {
            Map<String, Object> service = new LinkedHashMap<>();
            marcField.getSubfields().forEach(subfield -> {
                        switch (subfield.getId()) {
                            case "a": {
                                service.put("", subfield.getValue());
                                break;
                            }
                            case "b": {
                                String isil = subfield.getValue();
                                Library library = interlibraryConfiguration.getLibraries().get(isil);
                                if (library != null) {
                                    service.put("isil", library.getISIL());
                                    service.put("name", library.getName());
                                    service.put("domain", library.getDomainName());
                                    service.put("organization", library.getDomain().getOrganization());
                                    if (library.isInterlibrary()) {
                                        service.put("type", "interlibrary");
                                    }
                                    if ("".equals(carrierType)) {
                                        service.put("carriertype", "online resource");
                                    } else {
                                        service.put("carriertype", "volume");
                                    }
                                    service.put("source", library.getDomainName());
                                    service.put("sourceid", identifier);
                                } else {
                                    getLogger().log(Level.WARNING, "ISIL not found in configuration: " + isil);
                                }
                                break;
                            }
                            case "c": {
                                break;
                            }
                            // availability
                            case "d": {
                                switch(subfield.getValue()) {
                                    case "L":
                                    case "a": {
                                        service.put("mode", "loan");
                                        break;
                                    }
                                    case "C":
                                    case "b": {
                                        service.put("mode", "copy");
                                        break;
                                    }
                                    case "LC":
                                    case "c": {
                                        service.put("mode", Arrays.asList("loan", "copy"));
                                        break;
                                    }
                                    case "N":
                                    case "d": {
                                        service.put("mode", "none");
                                        break;
                                    }
                                    case "e": { // local patron loans
                                        service.put("mode", Arrays.asList("loan", "copy", "patron"));
                                        break;
                                    }
                                }
                                break;
                            }
                            case "g": {
                                service.put("callnumber", subfield.getValue());
                                break;
                            }
                            case "k": {
                                service.put("url", subfield.getValue());
                                break;
                            }
                        }
                    });
                if (service.containsKey("type")) {
                    services.add(service);
                } else {
                    if (getLogger().isLoggable(Level.FINE)) {
                        getLogger().log(Level.FINE, "library disabled for interlibrary service: " +
                            service.get("isil"));
                    }
                }
            });
        return services;
    }

    protected String identifier(MarcRecord marcRecord) {
        return trim(marcRecord.getFields("001").get(0).getValue());
    }

    protected String carrierType(MarcRecord marcRecord) {
        return marcRecord.getFields("338").stream().findFirst()
                .map(mf -> mf.getFirstSubfieldValue(""))
                .orElse("");
    }

    protected List<Map<String, Object>> extractLinks(MarcRecord marcRecord) {
        List<Map<String, Object>> links = new ArrayList<>();
        marcRecord.getFields("856").forEach(marcField -> {
           Map<String, Object> link = new LinkedHashMap<>();
           putIf(link, "uri", marcField.getFirstSubfieldValue(""));
           putIf(link, "publicnote", marcField.getFirstSubfieldValue(""));
           putIf(link, "nonpublicnote", marcField.getFirstSubfieldValue("3"));
            links.add(link);
        });
        return links;
    }

    private static String clean(String s) {
        return trim(s.replaceAll("", "").replaceAll("", "[$1]").replaceAll("", ""));
    }

    private static String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
