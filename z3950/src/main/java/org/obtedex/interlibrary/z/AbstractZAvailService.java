/*
 * Answers avail requests from a Z39.50 catalogue. execute checks the request's bibliographic
 * source against getServices and only then calls avail. avail builds an OK response and one shared
 * multimap of service maps, then calls fetchAvailServices. That method runs a CQL search through
 * the client helper and streams each record to the subclass's processAvailServices, which fills
 * the multimap and the response. Subclasses supply field tags and code tables through the abstract
 * getters, and the protected extract helpers turn a parsed MarcRecord into strings, lists and
 * service maps with keys such as "isil", "mode" and "carriertype".
 */
package org.obtedex.interlibrary.z;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.XContentHelper;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AbstractAvailService;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.common.util.MultiMap;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;
import org.obtedex.marc.label.RecordLabel;

/**
 * Abstract base class for avail services backed by a Z39.50 catalogue: the holdings of the
 * catalogue's record for the title, sorted into the response.
 */
public abstract class AbstractZAvailService extends AbstractAvailService {

    private static final Logger logger = Logger.getLogger(AbstractZAvailService.class.getName());

    protected static final Random RANDOM = new Random();

    /**
     * Owned by this service: close() closes it, so a helper passed in here should not be used by
     * anything that outlives this service.
     */
    protected final ZClientHelper client;

    /**
     * Read once from the "name" setting at construction; the messages in execute and avail use
     * getName() instead.
     */
    protected final String name;

    protected AbstractZAvailService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        // The superclass gets settings and arguments before the client and name are stored, so
        // superclass construction cannot see them.
        super(settings, arguments);
        this.client = client;
        this.name = settings.get("name");
    }

    /**
     * A title of another source than this catalogue's, or one the catalogue holds no record of, is
     * answered EMPTY.
     */
    @Override
    public AvailResponse execute(AvailRequest request) {
        String source = request.getBibliographicDescription().getSource();
        // Exact List.contains match on the source string, so a source spelled differently from the
        // configured entry is answered EMPTY.
        if (!getServices().contains(source)) {
            return new AvailResponse(request, Response.Status.EMPTY, getDomain(),
                    getName() + " does not answer for source " + source);
        }
        return avail(request);
    }

    private AvailResponse avail(AvailRequest request) {
        logger.log(Level.FINE, "avail " + request);
        // Created as OK before the search so that processAvailServices can write into it while
        // records stream in.
        AvailResponse response = new AvailResponse(request, Response.Status.OK, getDomain(), null);
        // One multimap collects the service maps from every record callback of this request and is
        // then handed to toResult.
        MultiMap<String, Map<String, Object>> services = new LinkedHashSetMultiMap<>();
        // A zero hit count returns a fresh EMPTY response, and the OK response and anything
        // processAvailServices wrote into it are dropped.
        if (fetchAvailServices(request, services, response) == 0) {
            return new AvailResponse(request, Response.Status.EMPTY, getDomain(),
                    getName() + " has no record for " + request.getBibliographicDescription().getSourceId());
        }
        toResult(request, response, services);
        return response;
    }

    /**
     * Hands the catalogue's record of the title to processAvailServices.
     *
     * @return the number of records found
     */
    protected long fetchAvailServices(AvailRequest request, MultiMap<String, Map<String, Object>> services,
                                      AvailResponse response) {
        try {
            // The client normalizes the source id before the CQL is built, so the query uses the
            // normalized form rather than the raw id from the request.
            String sourceId = client.normalizeSourceId(request.getBibliographicDescription().getSourceId());
            String query = client.getResolveCQL(sourceId);
            logger.log(Level.FINE, "fetchServices: cql = '" + query + "'");
            // A mutable holder is needed because the lambda can only capture effectively final
            // locals; it keeps the last hit count the search reports.
            AtomicLong found = new AtomicLong();
            client.getClient().searchCQL(query, 0, 1, (status, results, records, millis) -> {
                        logger.log(Level.FINE, sourceId + " results = " + results);
                        // This is the count the search reports, not the number of records
                        // delivered, so the returned value can differ from the number of
                        // processAvailServices calls.
                        found.set(results);
                    },
                    record -> {
                        // The stream is closed as soon as processAvailServices returns, so an
                        // implementation must finish reading it before returning.
                        try (InputStream inputStream = record.asStream()) {
                            processAvailServices(request, inputStream, services, response);
                        } catch (IOException e) {
                            // A lambda cannot throw a checked IOException, so read errors are
                            // wrapped unchecked.
                            throw new UncheckedIOException(e);
                        }
                    });
            return found.get();
        } catch (IOException e) {
            // Search failures reach the caller of execute as UncheckedIOException instead of an
            // EMPTY or error response.
            throw new UncheckedIOException(e);
        }
    }

    protected boolean isStartOf(String prefix, String value) {
        // A null value gives false instead of a NullPointerException.
        return value != null && value.startsWith(prefix);
    }

    /**
     * Groups key/value pairs into a list of maps: a key already present in the current element
     * closes it into result and starts a new map. Example: with element {callnumber=A}, putting
     * callnumber=B adds {callnumber=A} to result and returns {callnumber=B}. The caller must add
     * the last returned element itself.
     */
    protected Map<String, Object> nextElement(List<Map<String, Object>> result, Map<String, Object> element,
                                              String key, String value) {
        if (element.containsKey(key)) {
            result.add(element);
            element = new LinkedHashMap<>();
        }
        element.put(key, value);
        return element;
    }

    protected static Map<String, Object> getMap(String path) throws IOException {
        // A path without a leading slash resolves relative to this class's package; the stream is
        // closed even when JSON conversion fails.
        try (InputStream inputStream = AbstractZAvailService.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                // A missing resource gives null rather than an exception, so callers must check
                // for it.
                return null;
            }
            return XContentHelper.convertFromJsonToMap(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() {
        client.close();
    }

    protected void putIf(Map<String, Object> map, String key, String value) {
        // Null values are skipped, so the key stays absent rather than mapped to null.
        if (value != null) {
            map.put(key, value);
        }
    }

    protected void putIf(Map<String, Object> map, String key, List<String> values) {
        // Both null and empty lists are skipped, so the key only appears with at least one value.
        if (values != null && !values.isEmpty()) {
            map.put(key, values);
        }
    }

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

    /**
     * Sources this catalogue answers for; execute compares the request's source against this list.
     */
    protected abstract List<String> getServices();

    /**
     * Called once per record delivered by the search, with the same services multimap and response
     * each time, so implementations should add to them rather than replace them.
     */
    protected abstract void processAvailServices(AvailRequest request, InputStream input,
                                                 MultiMap<String, Map<String, Object>> services,
                                                 AvailResponse response);

    protected String extractIdentifier(MarcRecord marcRecord) {
        // Only the first field with the identifier tag is used, trimmed; gives null when the
        // record has none.
        return trim(marcRecord.getFields(getIdentifierField()).stream()
                .findFirst()
                .map(MarcField::getValue)
                .orElse(null));
    }

    protected List<String> extractCreators(MarcRecord marcRecord) {
        List<String> creators = new ArrayList<>();
        // Walks every creator tag in order and keeps the values of subfields whose id is a single
        // space, so a record with several creator fields yields all of their names in field order.
        getCreatorFields().forEach(creatorFieldName -> marcRecord.getFields(creatorFieldName)
                .forEach(f -> f.getSubfields().stream().filter(sf -> " ".equals(sf.getId()))
                        .forEach(subfield -> creators.add(subfield.getValue()))));
        return creators;
    }

    protected List<String> extractTitle(MarcRecord marcRecord) {
        List<String> title = new ArrayList<>();
        // Takes every subfield of every title field, whatever its id, and passes each value
        // through clean, which calls replaceAll on it, so subfield values must not be null here.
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
        // Uses only the first 419 field; a record without one gives null.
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
        // Collects the space-id subfield values of the 542 fields that pass the indicator filter,
        // in record order; a record with none gives an empty list, not null.
        marcRecord.getFields("542").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> issns.add(sf.getValue())));
        return issns;
    }

    protected List<String> extractISBN(MarcRecord marcRecord) {
        List<String> isbns = new ArrayList<>();
        // Same pattern as extractISSN, over 540 fields.
        marcRecord.getFields("540").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> isbns.add(sf.getValue())));
        return isbns;
    }

    protected List<String> extractZDB(MarcRecord marcRecord) {
        List<String> zdbs = new ArrayList<>();
        // Same pattern as extractISSN, over 025 fields.
        marcRecord.getFields("025").stream()
                .filter(mf -> "".equals(mf.getIndicator()))
                .forEach(f -> f.getSubfields().stream()
                        .filter(sf -> " ".equals(sf.getId()))
                        .forEach(sf -> zdbs.add(sf.getValue())));
        return zdbs;
    }

    protected String extractFirstDate(MarcRecord marcRecord) {
        // Space subfield of the first 425 field only; null when the record has no 425 field.
        return marcRecord.getFields("425")
                .stream()
                .findFirst()
                .map(mf -> mf.getFirstSubfieldValue(" "))
                .orElse(null);
    }

    protected List<String> extractFormatCodes(MarcRecord marcRecord) {
        List<String> formatCodes = new ArrayList<>();
        RecordLabel recordLabel = marcRecord.getRecordLabel();
        // Thrown rather than returning an empty list, so a record without a label fails the
        // calling processAvailServices.
        if (recordLabel == null) {
            throw new IllegalArgumentException("no record label?");
        }
        // Adds at most one German label per record type; types without a case leave the list
        // empty. Example: NOTATED_MUSIC gives ["Noten"]. A null type throws NullPointerException,
        // because Java switch rejects a null enum.
        switch (recordLabel.getTypeOfRecord()) {
            case LANGUAGE_MATERIAL: {
                formatCodes.add("Sprachmaterialien");
                break;
            }
            case LANGUAGE_MATERIAL_MANUSCRIPT:
            // Both manuscript type constants share one label.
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
        // Computed once per record, before the 049 loop; identifier throws if the record has no
        // 001 field, so a record without one fails here even when it lists no libraries.
        String identifier = identifier(marcRecord);
        boolean isOnline = isOnline(marcRecord);
        marcRecord.getFields("049")
                .forEach(marcField -> {
                    // Every subfield of every 049 field is read as an ISIL, whatever its id; null
                    // values are skipped without a log message.
                    marcField.getSubfields().forEach(subfield -> {
                        String isil = subfield.getValue();
                        if (isil != null) {
                            // Only ISILs present in the interlibrary configuration produce a
                            // service; unknown ones are logged at WARNING and skipped.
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
                                // The carrier type comes from the 338 check made once for the
                                // record, so every service of one record gets the same value.
                                service.put("carriertype", isOnline ? "online resource" : "volume");
                                service.put("source", library.getDomainName());
                                service.put("sourceid", identifier);
                                services.add(service);
                            } else {
                                logger.log(Level.WARNING, "ISIL not found in configuration: " + isil);
                            }
                        }
                    });
                });
        return services;
    }

    protected boolean isOnline(MarcRecord marcRecord) {
        // No 338 field, or a null first value, gives false.
        return marcRecord.getFields("338").stream().findFirst()
                .map(mf -> isStartOf("", mf.getFirstSubfieldValue("")))
                .orElse(false);
    }

    /**
     * Builds one map per 924 field from its subfields and keeps a map only if it gained "type",
     * which requires a configured library marked interlibrary. A repeated subfield id overwrites
     * the earlier value in the same map.
     */
    protected List<Map<String, Object>> extractGermanInterlibraryServices(MarcRecord marcRecord) {
        List<Map<String, Object>> services = new ArrayList<>();
        String identifier = identifier(marcRecord);
        // Computed once per record and shared by every 924 field.
        String carrierType = carrierType(marcRecord);
        marcRecord.getFields("924").forEach(marcField -> {
            Map<String, Object> service = new LinkedHashMap<>();
            marcField.getSubfields().forEach(subfield -> {
                        // Switching on a String throws NullPointerException if a subfield id is
                        // null.
                        switch (subfield.getId()) {
                            case "a": {
                                service.put("", subfield.getValue());
                                break;
                            }
                            case "b": {
                                String isil = subfield.getValue();
                                Library library = interlibraryConfiguration.getLibraries().get(isil);
                                // An unknown ISIL leaves the map without "type", so the filter
                                // below drops this field's whole map.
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
                                    logger.log(Level.WARNING, "ISIL not found in configuration: " + isil);
                                }
                                break;
                            }
                            case "c": {
                                // Subfield c is accepted but stores nothing.
                                break;
                            }
                            // availability
                            case "d": {
                                // Letter and uppercase codes map to the same mode. Example: d=c
                                // and d=LC both store the list [loan, copy]. Values with no case
                                // leave mode unset.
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
                // Maps without "type" are dropped: unknown ISILs, libraries not marked
                // interlibrary, and 924 fields with no b subfield.
                if (service.containsKey("type")) {
                    services.add(service);
                } else {
                    // The check keeps the message from being built when FINE is off.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "library disabled for interlibrary service: " +
                            service.get("isil"));
                    }
                }
            });
        return services;
    }

    protected String identifier(MarcRecord marcRecord) {
        // First 001 field, trimmed; List.get(0) throws IndexOutOfBoundsException when the record
        // has no 001 field.
        return trim(marcRecord.getFields("001").get(0).getValue());
    }

    protected String carrierType(MarcRecord marcRecord) {
        // Falls back to an empty string rather than null, so callers can compare it without a null
        // check.
        return marcRecord.getFields("338").stream().findFirst()
                .map(mf -> mf.getFirstSubfieldValue(""))
                .orElse("");
    }

    protected List<Map<String, Object>> extractLinks(MarcRecord marcRecord) {
        List<Map<String, Object>> links = new ArrayList<>();
        // Each 856 field adds one map even when putIf stored nothing, so the list can hold empty
        // maps.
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
        // Null-safe: null stays null instead of throwing.
        return s != null ? s.trim() : null;
    }
}
