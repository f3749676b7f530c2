/*
 * Turns records from a Z server response (the class notes MAB2 codes) into availability data for
 * the HBZ catalogue. The constructor loads five JSON lookup tables once, and the getters hand them
 * and the fixed field tags to the base class's hooks. processAvailServices streams records with
 * the client's connection settings. For each field 088 it builds a location list through
 * makeLocation and a service map keyed by ISIL. extractServices, extractLinks, extractFormatCodes
 * and isOnline read single records and return plain maps, lists or flags.
 */
package org.obtedex.interlibrary.z.hbz;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.util.MultiMap;
import org.obtedex.interlibrary.z.AbstractZAvailService;
import org.obtedex.interlibrary.z.ZClientHelper;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

/**
 * The HBZ avail service uses code definitions
 * from the MAB2 specification.
 */
public class AvailService extends AbstractZAvailService {

    private static final Logger logger = Logger.getLogger(AvailService.class.getName());

    /**
     * Fifty tags, 100 through 296 in steps of four. Arrays.asList gives a fixed-size list, and
     * getCreatorFields returns it unchanged.
     */
    private static final List<String> creatorFields = Arrays.asList("100", "104", "108", "112", "116", "120",
            "124", "128", "132", "136", "140", "144", "148", "152",
            "156", "160", "164", "168", "172", "176", "180", "184",
            "188", "192", "196", "200", "204", "208", "212", "216",
            "220", "224", "228", "232", "236", "240", "244", "248",
            "252", "256", "260", "264", "268", "272", "276", "280",
            "284", "288", "292", "296"
    );

    private static final List<String> titleFields = Arrays.asList("310", "331", "335", "359", "360");

    /**
     * This and the next four maps are filled once in the constructor and are read only through
     * their getters.
     */
    private final Map<String, Object> country;

    private final Map<String, Object> language;

    private final Map<String, Object> monographcodes;

    private final Map<String, Object> serialcodes;

    private final Map<String, Object> statuscodes;

    /**
     * If any of the five resources fails to load, its IOException is rethrown unchecked and
     * construction aborts, so an instance never holds an unset table.
     */
    protected AvailService(Settings settings,
                           ServiceArguments arguments,
                           ZClientHelper client) {
        super(settings, arguments, client);
        try {
            this.country = getMap("/org/obtedex/interlibrary/z/hbz/country.json");
            this.language = getMap("/org/obtedex/interlibrary/z/hbz/language.json");
            this.monographcodes = getMap("/org/obtedex/interlibrary/z/hbz/monographcodes.json");
            this.serialcodes = getMap("/org/obtedex/interlibrary/z/hbz/serialcodes.json");
            this.statuscodes = getMap("/org/obtedex/interlibrary/z/hbz/status.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return "HBZ";
    }

    @Override
    protected List<String> getServices() {
        // Both spellings are listed, so either case of the service name matches.
        return Arrays.asList("HBZ", "hbz");
    }

    @Override
    protected String getIdentifierField() {
        return "001";
    }

    @Override
    protected List<String> getCreatorFields() {
        return creatorFields;
    }

    @Override
    protected List<String> getTitleFields() {
        return titleFields;
    }

    @Override
    protected String getCountryField() {
        return "036";
    }

    @Override
    protected Map<String, Object> getCountryMap() {
        return country;
    }

    @Override
    protected String getLanguageField() {
        return "037";
    }

    @Override
    protected Map<String, Object> getLanguageMap() {
        return language;
    }

    @Override
    protected Map<String, Object> getMonographCodes() {
        return monographcodes;
    }

    @Override
    protected Map<String, Object> getSerialCodes() {
        return serialcodes;
    }

    @Override
    protected Map<String, Object> getStatusCodes() {
        return statuscodes;
    }

    @Override
    protected void processAvailServices(AvailRequest request,
                                        InputStream inputStream,
                                        MultiMap<String, Map<String, Object>> multiMap,
                                        AvailResponse response) {
        String format = client.getSettings().get("connection.format");
        String type = client.getSettings().get("connection.type");
        // The encoding name comes from the settings. A missing or unknown name makes
        // Charset.forName throw before any record is read.
        Charset charset = Charset.forName(client.getSettings().get("connection.encoding"));
        Marc.Builder builder = Marc.builder()
                .setFormat(format)
                .setType(type)
                .setInputStream(inputStream)
                .setCharset(charset);
        Iterator<MarcRecord> marcRecordIterator = builder.recordIterator();
        while (marcRecordIterator.hasNext()) {
            MarcRecord marcRecord = marcRecordIterator.next();
            // The description is cleared and refilled for each record, so when a response holds
            // several records only the last one's fields remain.
            if (request.isBibliographicDescriptionEnabled()) {
                // transfer Marc record fields flat to BibliographicDescription
                // data without further mapping
                response.getBibliographicDescription().clear();
                response.getBibliographicDescription().putAll(marcRecord);
            }
            logger.log(Level.FINE, () -> "avail: record = " + marcRecord);
            // Each record must carry field 001. Its first value becomes the sourceid of every
            // service built from that record.
            final String sourceid = marcRecord.getFields("001").get(0).getValue();
            final String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            // Every holdings field yields at most one service. Fields whose sigel cannot be
            // normalized yield none.
            for (MarcField marcField : marcRecord.getFields("088")) {
                final Map<String, Object> info = new LinkedHashMap<>();
                final String sigel = marcField.getFirstSubfieldValue("a");
                // Collects the b and c subfield values joined by "/". For b "Mag" and c "A 1" this
                // gives "Mag/A 1", and the _id becomes the ISIL plus "/Mag/A 1".
                final StringBuilder sb = new StringBuilder();
                List<Map<String, Object>> list = new ArrayList<>();
                Map<String, Object> location = new HashMap<>();
                Map<String, Object> service = new LinkedHashMap<>();
                for (MarcField.Subfield subfield : marcField.getSubfields()) {
                    // The returned map may differ from the one passed in, so the loop keeps the
                    // returned map as the current location for the next subfield.
                    location = makeLocation(subfield, location, sb, list);
                }
                // The last location is added here only if it holds something, so a field with only
                // subfield a gives an empty location list.
                if (!location.isEmpty()) {
                    list.add(location);
                }
                info.put("location", list);
                service.put("info", info);
                // NO! isil != accesskey
                String isil = interlibraryConfiguration.normalizeLibraryIdentifier(sigel);
                if (isil != null) {
                    service.put("isil", isil);
                    Library lib = interlibraryConfiguration.getLibraries().get(isil);
                    // A valid ISIL without a configured library still produces a service, just
                    // without name, domain and organization.
                    if (lib != null) {
                        service.put("name", lib.getName());
                        service.put("domain", lib.getDomain().getName());
                        service.put("organization", lib.getDomain().getOrganization());
                    }
                    service.put("carriertype", carrierType);
                    service.put("type", "interlibrary");
                    String status = marcField.getFirstSubfieldValue("e");
                    if (status != null) {
                        // The status table maps a status code to a list of mode strings. An
                        // unknown code leaves mode unset and type "interlibrary".
                        List<String> codes = (List<String>) getStatusCodes().get(status);
                        if (codes != null) {
                            service.put("mode", codes);
                            if (codes.contains("none")) {
                                // overriding "interlibrary" mode
                                service.put("type", "noninterlibrary");
                            }
                        }
                    }
                    service.put("source", name);
                    service.put("sourceid", sourceid);
                    service.put("_id", isil + "/" + sb.toString());
                    // The multimap is keyed by ISIL, so one library can collect several services
                    // from different fields or records.
                    multiMap.put(isil, service);
                }
            }
        }
    }

    @Override
    protected List<Map<String, Object>> extractServices(MarcRecord marcRecord) {
        List<Map<String, Object>> list = new ArrayList<>();
        marcRecord.getFields("088").forEach(marcField -> {
            // sigel, normalized to an ISIL below
            String sigel = marcField.getFirstSubfieldValue("a");
            if (sigel != null) {
                String isil = interlibraryConfiguration.normalizeLibraryIdentifier(sigel);
                if (isil != null) {
                    Library library = interlibraryConfiguration.getLibraries().get(isil);
                    if (library != null) {
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("isil", library.getISIL());
                        map.put("name", library.getName());
                        map.put("domain", library.getDomainName());
                        map.put("organization", library.getDomain().getOrganization());
                        putIf(map, "collection", marcField.getFirstSubfieldValue("b"));
                        putIf(map, "callnumber", marcField.getFirstSubfieldValue("c"));
                        putIf(map, "description", marcField.getFirstSubfieldValue("d"));
                        String status = marcField.getFirstSubfieldValue("e");
                        if (status != null) {
                            // The raw status is stored alongside the codes looked up for it. For
                            // an unknown status the lookup returns null.
                            putIf(map, "status", status);
                            putIf(map, "code", (List<String>) getStatusCodes().get(status));
                        } else {
                            // default if nothing else is indicated
                            putIf(map, "code", Arrays.asList("copy", "loan"));
                        }
                        list.add(map);
                    } else {
                        logger.log(Level.WARNING, () -> "no library configured for ISIL: " + isil);
                    }
                } else {
                    logger.log(Level.WARNING, () -> "undefined identifier: " + sigel);
                }
            }
        });
        return list;
    }

    @Override
    protected List<Map<String, Object>> extractLinks(MarcRecord marcRecord) {
        List<Map<String, Object>> list = new ArrayList<>();
        marcRecord.getFields("655").forEach(marcField -> {
            Map<String, Object> map = new LinkedHashMap<>();
            putIf(map, "uri", marcField.getFirstSubfieldValue("u"));
            putIf(map, "publicnote", marcField.getFirstSubfieldValue("x"));
            putIf(map, "nonpublicnote", marcField.getFirstSubfieldValue("y"));
            list.add(map);
        });
        return list;
    }

    @Override
    protected List<String> extractFormatCodes(MarcRecord marcRecord) {
        List<String> list = new ArrayList<>();
        marcRecord.getFields("051").forEach(marcField -> {
            // get values from form codes and translate these into simple string tags
            String code = marcField.getFirstSubfieldValue(" ");
            for (Map.Entry<String, Object> entry : getMonographCodes().entrySet()) {
                int position = Integer.parseInt(entry.getKey());
                Map<String, String> tags = (Map<String, String>) entry.getValue();
                String tag = tags.get(code.substring(position, position + 1));
                if (tag != null) {
                    list.add(tag);
                }
            }
        });
        // Field 052 is decoded the same way with the serial table. Its tags follow the monograph
        // tags in the same list.
        marcRecord.getFields("052").forEach(marcField -> {
            // get values from form codes and translate these into simple string tags
            String code = marcField.getFirstSubfieldValue(" ");
            for (Map.Entry<String, Object> entry : getSerialCodes().entrySet()) {
                int position = Integer.parseInt(entry.getKey());
                Map<String, String> tags = (Map<String, String>) entry.getValue();
                String tag = tags.get(code.substring(position, position + 1));
                if (tag != null) {
                    list.add(tag);
                }
            }
        });
        return list;
    }

    /**
     * Subfields b and c both add a location entry and extend the _id suffix in sb. Subfields d and
     * e add an entry only. Subfield a is ignored, and any other subfield is only logged.
     */
    private Map<String, Object> makeLocation(MarcField.Subfield subfield,
                                             Map<String, Object> location,
                                             StringBuilder sb,
                                             List<Map<String, Object>> list) {
        Map<String, Object> result = location;
        switch (subfield.getId()) {
            case "a": { // "Standortsigel"
                // ignore
                break;
            }
            case "b": { // signature extension
                result = nextElement(list, location, "collection", subfield.getValue());
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(subfield.getValue());
                break;
            }
            case "c": { // signature
                result = nextElement(list, location, "callnumber", subfield.getValue());
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(subfield.getValue());
                break;
            }
            case "d": { // free text location description
                result = nextElement(list, location, "description", subfield.getValue());
                break;
            }
            // The status code is kept as a public note here. processAvailServices also looks it up
            // separately in the status table.
            case "e": { // "Exemplarinformation" in specification (= MAB2 status code)
                result = nextElement(list, location, "publicnote", subfield.getValue());
                break;
            }
            default: {
                logger.log(Level.WARNING, () -> "extra information in holdings field: " + subfield);
            }
        }
        return result;
    }

    @Override
    protected boolean isOnline(MarcRecord marcRecord) {
        return marcRecord.getFields("062").stream().anyMatch(marcField -> isStartOf("cr", marcField.getFirstSubfieldValue("b"))) ||
                marcRecord.getFields("652").stream().anyMatch(marcField -> isStartOf("Online-Ressource", marcField.getFirstSubfieldValue("a")));
    }
}
