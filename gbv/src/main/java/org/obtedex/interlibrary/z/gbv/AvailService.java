/*
 * Turns a catalogue availability answer, read as a MARC stream, into lending offers per library
 * for the AbstractZAvailService base class. processAvailServices decodes the stream using the
 * format, type and encoding from the client settings. If the request asks for it, it copies each
 * record into the response's bibliographic description, then hands every record to
 * extractGermanInterlibraryServices. That method reads each 900 field into one service map, looks
 * its library up in the interlibrary configuration, and keeps only libraries flagged for
 * interlibrary lending. The kept services are put into the caller's multimap under their ISIL.
 */
package org.obtedex.interlibrary.z.gbv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.obtedex.marc.MarcRecord;

public class AvailService extends AbstractZAvailService {

    private static final Logger logger = Logger.getLogger(AvailService.class.getName());

    protected AvailService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments, client);
    }

    @Override
    protected List<String> getServices() {
        return Arrays.asList("GBV", "gbv");
    }

    @Override
    protected void processAvailServices(AvailRequest request,
                                              InputStream inputStream,
                                              MultiMap<String, Map<String, Object>> multiMap,
                                              AvailResponse response) {
        // Charset.forName throws if connection.encoding is absent or names an unknown charset, so
        // all three connection settings must be configured before any record can be read.
        String format = client.getSettings().get("connection.format");
        String type = client.getSettings().get("connection.type");
        Charset charset = Charset.forName(client.getSettings().get("connection.encoding"));
        Marc.Builder marcBuilder = Marc.builder()
                .setFormat(format)
                .setType(type)
                .setInputStream(inputStream)
                .setCharset(charset);
        for (MarcRecord marcRecord : marcBuilder.iterable()) {
            // The description is cleared before each copy, so after the loop it holds only the
            // fields of the last record in the stream.
            if (request.isBibliographicDescriptionEnabled()) {
                response.getBibliographicDescription().clear();
                response.getBibliographicDescription().putAll(marcRecord);
            }
            logger.log(Level.FINE, () -> "avail: record = " + marcRecord);
            // Every returned service has an isil entry, because only maps with a type entry are
            // returned and type is set only after a successful library lookup.
            List<Map<String, Object>> services = extractGermanInterlibraryServices(marcRecord);
            for (Map<String, Object> service : services) {
                String isil = (String) service.get("isil");
                multiMap.put(isil, service);
            }
        }
    }

    /**
     * No MARC tags are supplied through these hooks; the 900 field is read directly in
     * extractGermanInterlibraryServices.
     */
    @Override
    protected String getIdentifierField() {
        return null;
    }

    @Override
    protected List<String> getCreatorFields() {
        return null;
    }

    @Override
    protected List<String> getTitleFields() {
        return null;
    }

    @Override
    protected String getCountryField() {
        return null;
    }

    @Override
    protected Map<String, Object> getCountryMap() {
        return null;
    }

    @Override
    protected String getLanguageField() {
        return null;
    }

    @Override
    protected Map<String, Object> getLanguageMap() {
        return null;
    }

    @Override
    protected Map<String, Object> getMonographCodes() {
        return null;
    }

    @Override
    protected Map<String, Object> getSerialCodes() {
        return null;
    }

    @Override
    protected Map<String, Object> getStatusCodes() {
        return null;
    }

    /**
     * Builds one map per 900 field from its subfields and returns only maps whose library is
     * configured and flagged for interlibrary lending. The record's identifier and carrier type
     * are computed once and copied into every such map. The list is empty when the record has no
     * 900 field or none qualifies.
     */
    protected List<Map<String, Object>> extractGermanInterlibraryServices(MarcRecord marcRecord) {
        List<Map<String, Object>> services = new ArrayList<>();
        String identifier = identifier(marcRecord);
        String carrierType = carrierType(marcRecord);
        marcRecord.getFields("900").forEach(f -> {
            Map<String, Object> service = new LinkedHashMap<>();
            // Subfields are handled in order of appearance: a repeated subfield overwrites the
            // earlier value under the same key, and subfields other than c, d, b and z are
            // ignored.
            f.getSubfields().forEach(sf -> {
                switch (sf.getId()) {
                    case "c": {
                        service.put("description", sf.getValue());
                        break;
                    }
                    case "d": {
                        service.put("callnumber", sf.getValue());
                        break;
                    }
                    case "b": {
                        // The b value is cut down to the text between angle brackets, then
                        // normalized and used as the key into the configured libraries; for
                        // example, 'Main <X1>' becomes 'X1' before normalization.
                        String isil = interlibraryConfiguration.normalizeLibraryIdentifier(extractSigel(sf.getValue()));
                        Library library = interlibraryConfiguration.getLibraries().get(isil);
                        if (library != null) {
                            service.put("isil", library.getISIL());
                            service.put("name", library.getName());
                            service.put("domain", library.getDomainName());
                            service.put("organization", library.getDomain().getOrganization());
                            if (library.isInterlibrary()) {
                                service.put("type", "interlibrary");
                            }
                            // Carrier type 'cr' means an online resource; any other value, null
                            // included, is reported as a volume.
                            if ("cr".equals(carrierType)) {
                                service.put("carriertype", "online resource");
                            } else {
                                service.put("carriertype", "volume");
                            }
                            service.put("source", library.getDomainName());
                            service.put("sourceid", identifier);
                        } else {
                            // An unknown library leaves the map without isil and type, so the map
                            // is dropped after the subfield loop.
                            logger.log(Level.WARNING, () -> "ISIL not found in configuration: " + isil);
                        }
                        // An _id is set for every b subfield, whether or not the library was
                        // found; it comes from RANDOM.nextInt(), so ids differ between calls and
                        // may collide.
                        service.put("_id", Integer.toString(RANDOM.nextInt()));
                        break;
                    }
                    case "z": {
                        // lending mode code of the holding
                        switch (sf.getValue()) {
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
                            case "e": {
                                service.put("mode", Arrays.asList("loan", "copy", "patron"));
                                break;
                            }
                        }
                    }
                }
            });
            // Maps without a type are logged at FINE with their isil, which is null when the
            // library lookup failed.
            if (service.containsKey("type")) {
                services.add(service);
            } else if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, () -> "library disabled for interlibrary service: " + service.get("isil"));
            }
        });
        return services;
    }

    /**
     * Returns the text between the first '<' and the first '>', so 'Name <X1>' gives 'X1'. If '<'
     * is missing or is the first character, or '>' is missing, the input is returned unchanged.
     */
    private String extractSigel(String s) {
        int pos1 = s.indexOf('<');
        int pos2 = s.indexOf('>');
        if (pos1 > 0 && pos2 > 0) {
            return s.substring(pos1 + 1, pos2);
        }
        return s;
    }

    @Override
    public String getName() {
        return "GBV";
    }
}
