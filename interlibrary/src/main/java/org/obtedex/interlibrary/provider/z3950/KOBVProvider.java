/*
 * Reads MARC 21 bibliographic records from Z39.50 responses whose holdings sit in 049 fields, with
 * subfield a holding an ISIL, optionally followed by ";" and an id. resolve copies the last record
 * into a description map and sets a source id from 025 subfield z, processServices turns each 049
 * field into an interlibrary service keyed by ISIL, and processResult lists ISIL and id pairs.
 * normalizeSourceId passes source ids through unchanged. Each method opens a MARC 21 reader with
 * the client's encoding, and library details come from the shared library configuration.
 */
package org.obtedex.interlibrary.provider.z3950;

import java.io.InputStream;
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
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

/**
 * KOBV Z39.50 provider.
 */
public class KOBVProvider extends Z3950Provider implements Provider {

    private final static Logger logger = Logger.getLogger(KOBVProvider.class.getName());

    public KOBVProvider() {
        super("org/obtedex/interlibrary/z3950/KOBV.json");
    }

    /**
     * Each record clears and refills bibliographicDescription, so only the last record remains; a
     * 025 subfield z sets the builder's source and source id, and a later one replaces an earlier
     * one.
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
            if (availRequest.isBibliographicDescriptionEnabled()) {
                availResponse.getBibliographicDescription().clear();
                availResponse.getBibliographicDescription().putAll(marcRecord);
            }
            // Each record must carry a 001 field; its first value becomes the sourceid of every
            // service from that record.
            String sourceid = marcRecord.getFields("001").get(0).getValue();
            String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            for (MarcField marcField : marcRecord.getFields("049")) {
                Map<String, Object> service = new LinkedHashMap<>();
                Map<String, Object> info = new LinkedHashMap<>();
                String value = marcField.getFirstSubfieldValue("a");
                // Each 049 field needs a subfield a, since indexOf is called on it. "ABC;123"
                // splits into ISIL "ABC" and id "123"; "ABC" gives ISIL "ABC" and id null; ";123"
                // has its separator at 0, fails the test and keeps the whole value as ISIL.
                int separator = value.indexOf(';');
                String isil = separator > 0 ? value.substring(0, separator) : value;
                String id = separator > 0 ? value.substring(separator + 1) : null;
                List<Map<String, Object>> location = new ArrayList<>();
                Map<String, Object> locEntry = new HashMap<>();
                // makeLocation returns the entry it was given and never writes to it, so locEntry
                // stays empty and info's location list is always empty here.
                for (MarcField.Subfield subfield : marcField.getSubfields()) {
                    locEntry = makeLocation(subfield, locEntry);
                }
                if (!locEntry.isEmpty()) {
                    location.add(locEntry);
                }
                info.put("location", location);
                service.put("info", info);

                service.put("isil", isil);
                service.put("name", interlibraryService.getLibraryConfiguration().lookupName().get(isil));
                service.put("region", interlibraryService.getLibraryConfiguration().lookupRegion().get(isil));
                service.put("organization", interlibraryService.getLibraryConfiguration().lookupOrganization().get(isil));
                service.put("carriertype", carrierType);
                service.put("type", "interlibrary");
                service.put("source", name);
                service.put("sourceid", sourceid);
                // _id is the ISIL alone, so services from two 049 fields of one library share an
                // _id.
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
            // Logs all fields of each record at FINE level.
            logger.log(Level.FINE, marcRecord.getFields().toString());
            // One map per 049 field, across all records of the stream, with the same ISIL and id
            // split as in processServices.
            for (MarcField marcField : marcRecord.getFields("049")) {
                String value = marcField.getFirstSubfieldValue("a");
                int separator = value.indexOf(';');
                String isil = separator > 0 ? value.substring(0, separator) : value;
                String id = separator > 0 ? value.substring(separator + 1) : null;
                Map<String, Object> map = new HashMap<>();
                map.put("isil", isil);
                map.put("id", id);
                // "service" lists the 049 fields of all records.
                List<Map<String, Object>> services = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                services.add(map);
                result.put("service", services);
            }
        }
        return result;
    }

    /**
     * Overrides the superclass to keep source ids exactly as given.
     */
    @Override
    protected String normalizeSourceId(String sourceId) {
        return sourceId;
    }

    /**
     * Only checks subfield codes: a is already split by the callers, and any other code is logged
     * as a warning; the entry is returned unchanged.
     */
    private Map<String, Object> makeLocation(MarcField.Subfield subfield, Map<String, Object> locEntry) {
        switch (subfield.getId()) {
            case "a":
                // done above
                break;
            default:
                logger.log(Level.WARNING, "extra information in holdings field: " + subfield);
        }
        return locEntry;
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
