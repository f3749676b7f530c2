/*
 * Reads MAB "Titel" records from Z39.50 result streams, decoding them with the client's encoding,
 * and turns them into descriptions, holdings services and result maps. resolve copies each record
 * into the caller's document and takes a ZDB identifier from field 025 when one is present.
 * fetchAvailServices sends a PQF query built from the request's source ID and hands each result
 * stream to processAvailServices. processAvailServices reads field 088 holdings and stores one
 * service per resolvable ISIL in the shared services multimap. processResult collects 088 holdings
 * and 655 links into lists.
 */
package org.obtedex.interlibrary.z3950;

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

/**
 * German library BVB (Bibliotheksverbund Bayern).
 */
public class BVBProvider extends Z3950Provider implements Provider {

    private static final Logger logger = Logger.getLogger(BVBProvider.class.getName());

    /**
     * The settings argument is not passed on; only the classpath resource path goes to the
     * superclass.
     */
    public BVBProvider(Settings settings) {
        super("/org/obtedex/interlibrary/z3950/BVB.json");
    }

    /**
     * For each record, every 025 field whose first z subfield is non-null sets the source to "ZDB"
     * and the source ID to that value. The last such field read, across all records, decides the
     * result.
     */
    @Override
    protected void resolve(InputStream inputStream, BibliographicDescription.Builder descriptionBuilder,
                           Map<String, Object> document) {
        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            for (MarcField marcField : marcRecord.getFields("025")) {
                String zdbID = marcField.getFirstSubfieldValue("z");
                if (zdbID != null) {
                    descriptionBuilder.setSource("ZDB");
                    descriptionBuilder.setSourceId(zdbID);
                }
            }
            // Clearing before copying stops fields of an earlier record from mixing into the
            // document. With several records, only the last one remains.
            document.clear();
            document.putAll(marcRecord);
        }
    }

    /**
     * Any IOException, whether thrown by the query call or by the result stream, is rethrown as an
     * UncheckedIOException.
     */
    @Override
    protected void fetchAvailServices(AvailRequest request, MultiMap<String, Map<String, Object>> services,
                                      AvailResponse response) {
        try {
            String sourceId = request.getBibliographicDescription().getSourceId();
            logger.log(Level.INFO, "source ID = " + sourceId);
            // search for holdings
            String pqf = getAttributes().get("bvb") + " " + encodeQueryString("bvb", sourceId);
            int count = client.executePQF(pqf, 0, 1,
                    (status, hits, records, ms) -> logger.log(Level.INFO, "fetchServices " + sourceId + " results = " + hits),
                    result -> {
                        // Try-with-resources closes each result stream after processing, even when
                        // processing throws.
                        try (InputStream inputStream = result.asStream()) {
                            processAvailServices(request, inputStream, services, response);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
            logger.log(Level.INFO, "result count = " + count);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * If the request asks for it, each record replaces the response's bibliographic description,
     * so the last record wins. The source ID comes from the first 001 field, so each record must
     * have one. Each 088 field gives one service, keyed by ISIL in the multimap.
     */
    @Override
    protected void processAvailServices(AvailRequest request, InputStream inputStream,
                                        MultiMap<String, Map<String, Object>> services,
                                        AvailResponse response) {
        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getEncoding()));
        for (MarcRecord marcRecord : builder.iterable()) {
            if (request.isBibliographicDescriptionEnabled()) {
                response.getBibliographicDescription().clear();
                response.getBibliographicDescription().putAll(marcRecord);
            }
            String sourceid = marcRecord.getFields("001").get(0).getValue();
            // The carrier type is chosen once per record and shared by all of that record's
            // holdings.
            String carrierType = isOnline(marcRecord) ? "online resource" : "volume";
            for (MarcField marcField : marcRecord.getFields("088")) {
                Map<String, Object> service = new LinkedHashMap<>();
                String sigel = marcField.getFirstSubfieldValue("v");
                // The sigel comes from the first v subfield of the 088 field. Fields whose sigel
                // yields no ISIL are skipped without logging.
                String isil = interlibraryService.getLibraryFunctions().convertSigel(sigel);
                if (isil != null) {
                    service.put("isil", isil);
                    LibraryConfiguration config = interlibraryService.getLibraryFunctions().getLibraries().get(isil);
                    // Name, region and organization are added only when the ISIL has a library
                    // configuration. Otherwise the service carries just the ISIL and the fixed
                    // fields.
                    if (config != null) {
                        service.put("name", config.getName());
                        service.put("region", config.getRegion());
                        service.put("organization", config.getOrganization());
                    }
                    service.put("carriertype", carrierType);
                    service.put("type", "interlibrary");
                    service.put("source", name);
                    service.put("sourceid", sourceid.trim());
                    service.put("_id", isil);
                    services.put(isil, service);
                }
            }
        }
    }

    /**
     * The record counts as online on the first match: isStartOf with "cr" against a 062 field's
     * first b subfield, or with "Online-Ressource" against a 652 field's first a subfield. It is
     * false when no field matches.
     */
    private boolean isOnline(MarcRecord marcRecord) {
        for (MarcField marcField : marcRecord.getFields("062")) {
            String b = marcField.getFirstSubfieldValue("b");
            if (isStartOf("cr", b)) {
                return true;
            }
        }
        // '652' field, too
        for (MarcField marcField : marcRecord.getFields("652")) {
            String a = marcField.getFirstSubfieldValue("a");
            if (isStartOf("Online-Ressource", a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a "service" list from 088 fields (subfields a, b, c, e and v) and a "link" list from
     * 655 fields (subfields u, x and y). Each key is present only if at least one such field was
     * read, and the lists keep growing across all records in the stream.
     */
    @Override
    protected Map<String, Object> processResult(InputStream inputStream) {
        Map<String, Object> result = new LinkedHashMap<>();
        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getEncoding()));

        for (MarcRecord marcRecord : builder.iterable()) {
            logger.log(Level.INFO, marcRecord.getFields().toString());
            for (MarcField marcField : marcRecord.getFields("088")) {
                Map<String, Object> map = new HashMap<>();
                map.put("region", marcField.getFirstSubfieldValue("a"));
                map.put("collection", marcField.getFirstSubfieldValue("b"));
                map.put("callnumber", marcField.getFirstSubfieldValue("c"));
                map.put("status", marcField.getFirstSubfieldValue("e"));
                map.put("sigel", marcField.getFirstSubfieldValue("v"));
                // The cast is unchecked because the result map holds Object values. On the first
                // field, getOrDefault gives a new list and put stores it. On later fields, the
                // same stored list is returned, appended to, and put back.
                List<Map<String,Object>> services = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                services.add(map);
                result.put("service", services);
            }
            for (MarcField marcField : marcRecord.getFields("655")) {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", marcField.getFirstSubfieldValue("u")); // URI
                map.put("publicnote", marcField.getFirstSubfieldValue("x")); // for public
                map.put("nonpublicnote", marcField.getFirstSubfieldValue("y")); // for non-public
                List<Map<String,Object>> links = (List<Map<String, Object>>) result.getOrDefault("link", new ArrayList<>());
                links.add(map);
                result.put("link", links);
            }
        }
        return result;
    }
}
