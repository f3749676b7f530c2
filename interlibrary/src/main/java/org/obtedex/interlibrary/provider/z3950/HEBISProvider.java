/*
 * Reads MARC 21 bibliographic records from Z39.50 responses in three ways: resolve copies a record
 * into a description map and sets a source id taken from 025 subfield z, processServices builds
 * one interlibrary service per 924 field keyed by the ISIL in subfield b, and processResult
 * collects 924 holdings and 655 links into one map. Each method opens a MARC 21 reader with the
 * client's encoding from the superclass. Service names, regions and organizations come from the
 * shared library configuration.
 */
package org.obtedex.interlibrary.provider.z3950;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.avail.AvailRequest;
import org.obtedex.interlibrary.avail.AvailResponse;
import org.obtedex.interlibrary.util.MultiMap;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

/**
 * HEBIS Z39.50 provider.
 */
public class HEBISProvider extends Z3950Provider implements Provider {

    private final static Logger logger = Logger.getLogger(HEBISProvider.class.getName());

    public HEBISProvider() {
        super("org/obtedex/interlibrary/z3950/HEBIS.json");
    }

    /**
     * Each record clears and refills bibliographicDescription, so only the last record of the
     * stream remains; a 025 field with subfield z in any record sets the builder's source and
     * source id, and a later one replaces an earlier one.
     */
    @Override
    protected void resolve(InputStream in,
                           BibliographicDescription.Builder bibliographicDescriptionBuilder,
                           Map<String, Object> bibliographicDescription) {
        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            for (MarcField marcField : marcRecord.getFields("025")) {
                // Okay, it seems there IS a ZDB ID in the record
                String zdbID = marcField.getFirstSubfieldValue("z");
                if (zdbID != null) {
                    bibliographicDescriptionBuilder.setSource("ZDB");
                    bibliographicDescriptionBuilder.setSourceId(zdbID);
                }
            }
            // always take the last record
            bibliographicDescription.clear();
            bibliographicDescription.putAll(marcRecord);
        }
    }

    @Override
    protected void processServices(AvailRequest availRequest,
                                   InputStream in,
                                   MultiMap<String, Map<String, Object>> services,
                                   AvailResponse availResponse) {
        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            // When enabled, the response description is overwritten per record, so it ends as the
            // last record.
            if (availRequest.isBibliographicDescriptionEnabled()) {
                availResponse.getBibliographicDescription().clear();
                availResponse.getBibliographicDescription().putAll(marcRecord);
            }
            // Each record must carry a 001 field; its first value is the sourceid of all services
            // from that record.
            String sourceid = marcRecord.getFields("001").get(0).getValue();
            String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            // Every 924 field becomes a service of type "interlibrary" whose _id is the ISIL
            // alone, so two 924 fields of one library give services with the same _id under the
            // same key.
            for (MarcField marcField : marcRecord.getFields("924")) {
                Map<String, Object> service = new LinkedHashMap<>();
                String isil = marcField.getFirstSubfieldValue("b");
                service.put("isil", isil);
                service.put("name", interlibraryService.getLibraryConfiguration().lookupName().get(isil));
                service.put("region", interlibraryService.getLibraryConfiguration().lookupRegion().get(isil));
                service.put("organization", interlibraryService.getLibraryConfiguration().lookupOrganization().get(isil));
                service.put("carriertype", carrierType);
                service.put("type", "interlibrary");
                service.put("source", name);
                service.put("sourceid", sourceid);
                service.put("_id", isil);
                services.put(isil, service);
            }
        }
    }

    @Override
    protected Map<String, Object> processResult(InputStream in) {
        Map<String, Object> result = new LinkedHashMap<>();

        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            // Only 924 fields with a subfield b are kept; the service list spans all records in
            // the stream.
            for (MarcField marcField : marcRecord.getFields("924")) {
                Map<String, Object> map = new HashMap<>();
                String isil = marcField.getFirstSubfieldValue("b");
                if (isil != null) {
                    map.put("isil", isil);
                    map.put("location", marcField.getFirstSubfieldValue("b"));
                    map.put("signature", marcField.getFirstSubfieldValue("c"));
                    map.put("status", marcField.getFirstSubfieldValue("e"));
                    List<Map<String, Object>> list = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                    list.add(map);
                    result.put("service", list);
                }
            }
            // Each 655 field adds one link with its u, x and y subfields.
            for (MarcField marcField : marcRecord.getFields("655")) {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", marcField.getFirstSubfieldValue("u"));
                map.put("publicnote", marcField.getFirstSubfieldValue("x"));
                map.put("nonpublicnote", marcField.getFirstSubfieldValue("y"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) result.getOrDefault("link", new ArrayList<>());
                list.add(map);
                result.put("link", list);
            }
        }
        return result;
    }

    /**
     * True at the first 062 subfield b passing isStartOf with "cr" or 652 subfield a passing
     * isStartOf with "Online-Ressource"; false otherwise, including when neither field exists.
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
