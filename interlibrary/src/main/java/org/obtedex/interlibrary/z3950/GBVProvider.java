/*
 * Reads MARC21 bibliographic records from Z39.50 result streams, decoding them with the client's
 * encoding, and turns them into holdings services and result maps. Unlike BVBProvider, it
 * overrides neither resolve nor fetchAvailServices. processAvailServices takes sigels from field
 * 954, where they may be wrapped in angle brackets, resolves them to ISILs and fills the shared
 * services multimap. Sigels that cannot be resolved are logged. processResult collects 088
 * holdings and 655 links.
 */
package org.obtedex.interlibrary.z3950;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.LibraryConfiguration;
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.util.MultiMap;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

public class GBVProvider extends Z3950Provider implements Provider {

    private static final Logger logger = Logger.getLogger(GBVProvider.class.getName());

    /**
     * Only the resource path reaches the superclass; the settings argument is not used.
     */
    public GBVProvider(Settings settings) {
        super("/org/obtedex/interlibrary/z3950/GBV.json");
    }

    /**
     * Each record optionally replaces the response's bibliographic description, so the last one
     * wins. The source ID comes from the first 001 field, so each record must have one. Each 954
     * field with a resolvable ISIL becomes one service, keyed by that ISIL.
     */
    @Override
    protected void processAvailServices(AvailRequest request, InputStream inputStream,
                                        MultiMap<String, Map<String, Object>> services,
                                        AvailResponse response) {
        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            if (request.isBibliographicDescriptionEnabled()) {
                response.getBibliographicDescription().clear();
                response.getBibliographicDescription().putAll(marcRecord);
            }
            String sourceid = marcRecord.getFields("001").get(0).getValue();
            String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            for (MarcField marcField : marcRecord.getFields("954")) {
                Map<String, Object> service = new LinkedHashMap<>();
                // The raw value is the first 0 subfield. Any bracketed part is cut out before the
                // lookup.
                String sigel = extractSigel(marcField.getFirstSubfieldValue("0"));
                String isil = interlibraryService.getLibraryFunctions().convertSigel(sigel);
                if (isil != null) {
                    service.put("isil", isil);
                    LibraryConfiguration config = interlibraryService.getLibraryFunctions().getLibraries().get(isil);
                    if (config != null) {
                        service.put("name", config.getName());
                        service.put("region", config.getRegion());
                        service.put("organization", config.getOrganization());
                    }
                    service.put("carriertype", carrierType);
                    service.put("type", "interlibrary");
                    service.put("source", name);
                    service.put("sourceid", sourceid);
                    service.put("_id", isil);
                    services.put(isil, service);
                } else {
                    // Unresolved sigels produce no service. The warning names the extracted sigel,
                    // not an ISIL.
                    logger.log(Level.WARNING, "unconfigured ISIL: " + sigel);
                }
            }
        }
    }

    /**
     * The "service" list is built from 088 fields that have an a subfield. Their a value is stored
     * under "isil" without conversion. The "link" list is built from 655 fields. Both lists
     * accumulate across all records.
     */
    @Override
    protected Map<String, Object> processResult(InputStream inputStream) {
        Map<String, Object> result = new LinkedHashMap<>();
        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            for (MarcField marcField : marcRecord.getFields("088")) {
                Map<String, Object> map = new HashMap<>();
                String sigel = marcField.getFirstSubfieldValue("a");
                if (sigel != null) {
                    map.put("isil", sigel);
                    map.put("collection", marcField.getFirstSubfieldValue("b"));
                    map.put("callnumber", marcField.getFirstSubfieldValue("c"));
                    map.put("status", marcField.getFirstSubfieldValue("e"));
                    // The cast is unchecked. The first holding stores a new list, and later
                    // holdings append to that same list.
                    List<Map<String, Object>> services = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                    services.add(map);
                    result.put("service", services);
                }
            }
            for (MarcField marcField : marcRecord.getFields("655")) {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", marcField.getFirstSubfieldValue("u")); // URI
                map.put("publicnote", marcField.getFirstSubfieldValue("x")); // for public
                map.put("nonpublicnote", marcField.getFirstSubfieldValue("y")); // for non-public
                List<Map<String, Object>> links = (List<Map<String, Object>>) result.getOrDefault("link", new ArrayList<>());
                links.add(map);
                result.put("link", links);
            }
        }
        return result;
    }

    /**
     * The first 062 field whose first b subfield passes isStartOf with "cr" makes the record
     * online. Field 652 is not checked here.
     */
    private boolean isOnline(MarcRecord marcRecord) {
        for (MarcField marcField : marcRecord.getFields("062")) {
            String b = marcField.getFirstSubfieldValue("b");
            if (isStartOf("cr", b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text between the first '<' and the first '>' only when both are found and '<' is
     * not at index 0. For example, "ABC <X 1>" gives "X 1", while "<X 1>" is returned whole
     * because its '<' sits at index 0. A null input gives null.
     */
    private String extractSigel(String name) {
        if (name == null) {
            return null;
        }
        int pos1 = name.indexOf('<');
        int pos2 = name.indexOf('>');
        return pos1 > 0 && pos2 > 0 ? name.substring(pos1 + 1, pos2) : name;
    }

}
