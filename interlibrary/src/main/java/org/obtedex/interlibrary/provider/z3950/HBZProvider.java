/*
 * Parses MAB title records from a Z39.50 response in two ways: processServices turns each 088
 * holdings field into a per-library service map keyed by ISIL, and processResult flattens the
 * records into one map of creators, titles, country, language, publication data, identifiers,
 * holdings and links. Both methods open a MAB reader with the client's encoding and take library
 * names, regions and organizations from the shared library configuration. The lookup maps loaded
 * by the constructor are only read afterwards. makeLocation works through one holdings field a
 * subfield at a time, sharing its location list, id builder and service map with processServices.
 */
package org.obtedex.interlibrary.provider.z3950;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.avail.AvailRequest;
import org.obtedex.interlibrary.avail.AvailResponse;
import org.obtedex.interlibrary.util.MultiMap;
import org.obtedex.interlibrary.util.RAK;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

/**
 * HBZ Z39.50 provider.
 */
public class HBZProvider extends Z3950Provider implements Provider {

    private static final Logger logger = Logger.getLogger(HBZProvider.class.getName());

    /**
     * Tags read as persons by processResult, 100 to 296 in steps of 4; they are visited in this
     * order, so creators appear in tag order and then in field order within a tag.
     */
    private static final String[] creatorFields = {
            "100", "104", "108", "112", "116", "120", "124", "128",
            "132", "136", "140", "144", "148", "152", "156", "160",
            "164", "168", "172", "176", "180", "184", "188", "192",
            "196", "200", "204", "208", "212", "216", "220", "224",
            "228", "232", "236", "240", "244", "248", "252", "256",
            "260", "264", "268", "272", "276", "280", "284", "288",
            "292", "296"
    };

    /**
     * Every subfield of these tags becomes a cleaned title string, appended in this tag order.
     */
    private static final String[] titleFields = {
            "310", "331", "335", "359", "360"
    };

    /**
     * Lookup keyed by the blank-code subfield of field 036 and loaded once by the constructor.
     */
    private Map<String, Object> country;

    private Map<String, Object> language;

    private Map<String, Object> monographcodes;

    private Map<String, Object> serialcodes;

    /**
     * All four lookup maps load before the provider can be used; an IOException from any resource
     * aborts construction as an UncheckedIOException, so a missing resource shows up when the
     * provider is created, not on the first query.
     */
    public HBZProvider() {
        super("org/obtedex/interlibrary/z3950/HBZ.json");
        try {
            this.country = getMap("org/obtedex/interlibrary/z3950/hbz/country.json");
            this.language = getMap("org/obtedex/interlibrary/z3950/hbz/language.json");
            this.monographcodes = getMap("org/obtedex/interlibrary/z3950/hbz/monographcodes.json");
            this.serialcodes = getMap("org/obtedex/interlibrary/z3950/hbz/serialcodes.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void processServices(AvailRequest availRequest,
                                   InputStream in,
                                   MultiMap<String, Map<String, Object>> services,
                                   AvailResponse availResponse) {
        // Charset.forName throws if the client's encoding name is unknown, before any record is
        // read.
        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            // When enabled, the response's description is replaced by each record in turn, so
            // after the loop it holds the last record of the stream.
            if (availRequest.isBibliographicDescriptionEnabled()) {
                availResponse.getBibliographicDescription().clear();
                availResponse.getBibliographicDescription().putAll(marcRecord);
            }
            // Each record must carry a 001 field; its first value becomes sourceid for every
            // service built from this record.
            String sourceid = marcRecord.getFields("001").get(0).getValue();
            String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            // One service per 088 field; two 088 fields with the same sigel are each put under the
            // same ISIL key.
            for (MarcField marcField : marcRecord.getFields("088")) {
                Map<String, Object> info = new LinkedHashMap<>();
                String sigel = marcField.getFirstSubfieldValue("a");
                String isil = interlibraryService.getLibraryConfiguration().convertSigel2isil(sigel);
                // Receives subfields b and c joined by "/", in subfield order; for example b "Mag"
                // then c "X 12" give "Mag/X 12", and _id becomes the ISIL plus "/Mag/X 12".
                StringBuilder sb = new StringBuilder();
                List<Map<String, Object>> location = new ArrayList<>();
                Map<String, Object> locEntry = new HashMap<>();
                Map<String, Object> service = new LinkedHashMap<>();
                for (MarcField.Subfield subfield : marcField.getSubfields()) {
                    // makeLocation can hand back another entry than the one passed in, so the
                    // returned entry is carried to the next subfield; the last open entry is added
                    // after the loop only if something was written to it.
                    locEntry = makeLocation(subfield, locEntry, sb, location, service);
                }
                if (!locEntry.isEmpty()) {
                    location.add(locEntry);
                }
                info.put("location", location);
                service.put("info", info);
                service.put("isil", isil);
                // Name, region and organization are all looked up by the converted ISIL, not by
                // the raw sigel.
                service.put("name", interlibraryService.getLibraryConfiguration().lookupName().get(isil));
                service.put("region", interlibraryService.getLibraryConfiguration().lookupRegion().get(isil));
                service.put("organization", interlibraryService.getLibraryConfiguration().lookupOrganization().get(isil));
                service.put("carriertype", carrierType);
                service.put("source", name);
                service.put("sourceid", sourceid);
                // With no b or c subfield, sb is empty and _id is the ISIL followed by a bare "/".
                service.put("_id", isil + "/" + sb.toString());
                services.put(isil, service);
            }
        }
    }

    @Override
    protected Map<String, Object> processResult(InputStream in) {
        Map<String, Object> result = new LinkedHashMap<>();

        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            logger.log(Level.FINE, marcRecord.toString());
            // result is one map for the whole stream, so with several records or 001 fields the
            // last value seen is kept as "id".
            for (MarcField marcField : marcRecord.getFields("001")) {
                result.put("id", marcField.getValue());
            }
            for (String creatorField : creatorFields) {
                for (MarcField marcField : marcRecord.getFields(creatorField)) {
                    Map<String, Object> creator = new LinkedHashMap<>();
                    for (MarcField.Subfield subfield : marcField.getSubfields()) {
                        String key = null;
                        // The blank subfield code carries the name; any other code is stored under
                        // its own code, so key is never null here.
                        switch (subfield.getId()) {
                            case " ":
                                key = "name";
                                break;
                            default:
                                key = subfield.getId();
                                break;
                        }
                        if (key != null) {
                            creator.put(key, subfield.getValue());
                        }
                    }
                    // A list missing from result comes back fresh from getOrDefault, so it is put
                    // back after each add; later creators extend the stored list.
                    List<Map<String, Object>> creators = (List<Map<String, Object>>) result.getOrDefault("creator", new ArrayList<>());
                    creators.add(creator);
                    result.put("creator", creators);
                }
            }
            // titles
            for (String titleField : titleFields) {
                for (MarcField marcField : marcRecord.getFields(titleField)) {
                    List<String> title = new ArrayList<>();
                    for (MarcField.Subfield subfield : marcField.getSubfields()) {
                        // Subfield codes are ignored here: every subfield of a title field is
                        // cleaned and kept as a separate string.
                        title.add(RAK.clean(subfield.getValue()));
                    }
                    List<String> titles = (List<String>) result.getOrDefault("title", new ArrayList<>());
                    titles.addAll(title);
                    result.put("title", titles);
                }
            }
            // country
            for (MarcField marcField : marcRecord.getFields("036")) {
                // Country and language come from the lookup maps, keyed by the blank-code
                // subfield; a later 036 or 037 field overwrites an earlier one.
                result.put("country", country.get(marcField.getFirstSubfieldValue(" ")));
            }
            // language
            for (MarcField marcField : marcRecord.getFields("037")) {
                result.put("language", language.get(marcField.getFirstSubfieldValue(" ")));
            }
            // publisher
            for (MarcField marcField : marcRecord.getFields("419")) {
                // Only codes a, b and c are kept, as place, publisher and date; other codes leave
                // key null and are skipped, and a repeated code overwrites the earlier value.
                for (MarcField.Subfield subfield : marcField.getSubfields()) {
                    String key = null;
                    switch (subfield.getId()) {
                        case "a":
                            key = "publishedat";
                            break;
                        case "b":
                            key = "publishedby";
                            break;
                        case "c":
                            key = "publishedon";
                            break;
                    }
                    if (key != null) {
                        result.put(key, subfield.getValue());
                    }
                }
            }
            // identifiers
            List<String> zdb = new ArrayList<>();
            for (MarcField marcField : marcRecord.getFields("025")) {
                if (marcField.getIndicator().equals("z")) {
                    zdb.add(marcField.getFirstSubfieldValue(" "));
                }
            }
            List<String> isbn = new ArrayList<>();
            for (MarcField marcField : marcRecord.getFields("540")) {
                if (marcField.getIndicator().equals("a")) {
                    isbn.add(marcField.getFirstSubfieldValue(" "));
                }
            }
            List<String> issn = new ArrayList<>();
            for (MarcField marcField : marcRecord.getFields("542")) {
                if (marcField.getIndicator().equals("a")) {
                    issn.add(marcField.getFirstSubfieldValue(" "));
                }
            }
            Map<String, Object> identifier = new LinkedHashMap<>();
            identifier.put("zdb", zdb);
            identifier.put("issn", issn);
            identifier.put("isbn", isbn);
            result.put("identifiers", identifier);
            // The last 425 field in the stream sets "firstdate".
            for (MarcField marcField : marcRecord.getFields("425")) {
                result.put("firstdate", marcField.getFirstSubfieldValue(" "));
            }
            for (MarcField marcField : marcRecord.getFields("051")) {
                String value = marcField.getFirstSubfieldValue(" ");
                logger.log(Level.INFO, "monographcode=" + value);
                for (Map.Entry<String, Object> entry : monographcodes.entrySet()) {
                    // The keys of monographcodes are read as character positions in the 051 value;
                    // a non-numeric key throws NumberFormatException, and a position at or past
                    // the value's length throws StringIndexOutOfBoundsException.
                    int position = Integer.parseInt(entry.getKey());
                    String bit = value.substring(position, position + 1);
                }
            }
            for (MarcField marcField : marcRecord.getFields("052")) {
                logger.log(Level.INFO, "serialcode=" + marcField.getFirstSubfieldValue(" "));
            }
            // Holdings need a subfield a; collection, call number and status are copied from
            // subfields b, c and e as they stand, without the status lookup that makeLocation
            // does.
            for (MarcField marcField : marcRecord.getFields("088")) {
                String sigel = marcField.getFirstSubfieldValue("a");
                if (sigel != null) {
                    Map<String, Object> service = new HashMap<>();
                    String isil = interlibraryService.getLibraryConfiguration().convertSigel2isil(sigel);
                    service.put("isil", isil);
                    service.put("name", interlibraryService.getLibraryConfiguration().lookupName().get(isil));
                    service.put("region", interlibraryService.getLibraryConfiguration().lookupRegion().get(isil));
                    service.put("organization", interlibraryService.getLibraryConfiguration().lookupOrganization().get(isil));
                    service.put("collection", marcField.getFirstSubfieldValue("b"));
                    service.put("callnumber", marcField.getFirstSubfieldValue("c"));
                    service.put("status", marcField.getFirstSubfieldValue("e"));
                    List<Map<String, Object>> services = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                    services.add(service);
                    result.put("service", services);
                }
            }
            // Each 655 field adds one link with its u, x and y subfields, in field order.
            for (MarcField marcField : marcRecord.getFields("655")) {
                Map<String, Object> link = new HashMap<>();
                link.put("uri", marcField.getFirstSubfieldValue("u"));
                link.put("publicnote", marcField.getFirstSubfieldValue("x"));
                link.put("nonpublicnote", marcField.getFirstSubfieldValue("y"));
                List<Map<String, Object>> links = (List<Map<String, Object>>) result.getOrDefault("link", new ArrayList<>());
                links.add(link);
                result.put("link", links);
            }
        }
        return result;
    }

    /**
     * Handles one holdings subfield: b and c go into the location entry through nextElement and
     * into the id path, e goes in as publicnote and is looked up in getStatus to set the service's
     * mode list and type, a is skipped, and any other code is logged. For example, a status mapped
     * to ["copy", "none"] gives type "noninterlibrary", and one mapped to ["copy"] gives
     * "interlibrary". An unmapped status is logged and leaves mode and type unset. The entry
     * returned must be passed in for the next subfield.
     */
    private Map<String, Object> makeLocation(MarcField.Subfield subfield,
                                             Map<String, Object> locEntry,
                                             StringBuilder sb,
                                             List<Map<String, Object>> location,
                                             Map<String, Object> service) {
        switch (subfield.getId()) {
            // a = sigel, handled by the caller
            case "a":
                break;
            case "b":
                locEntry = nextElement(location, locEntry, "collection", subfield.getValue());
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(subfield.getValue());
                break;
            case "c":
                locEntry = nextElement(location, locEntry, "callnumber", subfield.getValue());
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(subfield.getValue());
                break;
            case "e":
                locEntry = nextElement(location, locEntry, "publicnote", subfield.getValue());
                List<String> codes = (List<String>) getStatus().get(subfield.getValue());
                if (codes != null) {
                    service.put("mode", codes);
                    service.put("type", codes.contains("none") ? "noninterlibrary" : "interlibrary");
                } else {
                    logger.log(Level.WARNING, "unknown status verb " + subfield.getValue());
                }
                break;
            default:
                logger.log(Level.WARNING, "extra information in holdings field: " + subfield);
        }
        return locEntry;
    }

    /**
     * Returns true at the first 062 field whose subfield b passes isStartOf with "cr", or the
     * first 652 field whose subfield a passes isStartOf with "Online-Ressource"; it returns false
     * when neither field matches or neither field is present.
     */
    private boolean isOnline(MarcRecord marcRecord) {
        for (MarcField marcField : marcRecord.getFields("062")) {
            if (isStartOf("cr", marcField.getFirstSubfieldValue("b"))) {
                return true;
            }
        }
        for (MarcField marcField : marcRecord.getFields("652")) {
            if (isStartOf("Online-Ressource", marcField.getFirstSubfieldValue("a"))) {
                return true;
            }
        }
        return false;
    }

}
