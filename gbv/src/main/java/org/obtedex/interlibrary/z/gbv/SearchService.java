/*
 * Parses a general search answer, delivered as a MARC stream, into one result map for the
 * AbstractZSearchService base class. processSearchResult decodes the stream with the format, type
 * and encoding from the client settings. Over all records it collects holdings from 088 fields
 * into a 'service' list and links from 655 fields into a 'link' list. The other overrides give the
 * MARC tags for identifier, creator, title, country and language, and validate accepts every
 * request unchanged.
 */
package org.obtedex.interlibrary.z.gbv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.z.AbstractZSearchService;
import org.obtedex.interlibrary.z.ZClientHelper;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

public class SearchService extends AbstractZSearchService {

    private static final Logger logger = Logger.getLogger(SearchService.class.getName());

    protected SearchService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments, client);
    }

    @Override
    protected Map<String, Object> processSearchResult(InputStream inputStream) {
        String format = client.getSettings().get("connection.format");
        String type = client.getSettings().get("connection.type");
        // Charset.forName throws if connection.encoding is missing or names no known charset, so
        // no record is read in that case.
        Charset charset = Charset.forName(client.getSettings().get("connection.encoding"));
        // Keys exist only after a matching field was met, so a stream with no 088 or 655 fields
        // gives an empty map; key order follows first insertion.
        Map<String, Object> result = new LinkedHashMap<>();
        Marc.Builder builder = Marc.builder()
                .setFormat(format)
                .setType(type)
                .setInputStream(inputStream)
                .setCharset(charset);
        // iterate over all records
        for (MarcRecord marcRecord : builder.iterable()) {
            logger.log(Level.FINE, () -> "result: record = " + marcRecord);
            for (MarcField f : marcRecord.getFields("088")) {
                Map<String, Object> service = new HashMap<>();
                String sigel = f.getFirstSubfieldValue("a");
                // Holdings without subfield a are skipped; for kept holdings, an absent b, c or e
                // subfield is stored as null.
                if (sigel != null) {
                    service.put("isil", sigel);
                    service.put("collection", f.getFirstSubfieldValue("b"));
                    service.put("callnumber", f.getFirstSubfieldValue("c"));
                    service.put("status", f.getFirstSubfieldValue("e"));
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> services = (List<Map<String, Object>>) result.getOrDefault("service", new ArrayList<>());
                    services.add(service);
                    result.put("service", services);
                }
            }
            for (MarcField f : marcRecord.getFields("655")) {
                // A link is added for every 655 field, even when its u, x and y subfields are all
                // absent.
                Map<String, Object> link = new HashMap<>();
                link.put("uri", f.getFirstSubfieldValue("u"));
                link.put("publicnote", f.getFirstSubfieldValue("x"));
                link.put("nonpublicnote", f.getFirstSubfieldValue("y"));
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> links = (List<Map<String, Object>>) result.getOrDefault("link", new ArrayList<>());
                links.add(link);
                result.put("link", links);
            }
        }
        return result;
    }

    @Override
    protected String getIdentifierField() {
        return "001";
    }

    @Override
    protected List<String> getCreatorFields() {
        return Collections.singletonList("100");
    }

    @Override
    protected List<String> getTitleFields() {
        return Collections.singletonList("245");
    }

    @Override
    protected String getCountryField() {
        return "044";
    }

    @Override
    protected Map<String, Object> getCountryMap() {
        // A new DefaultHashMap is returned on each call rather than one shared instance.
        return new DefaultHashMap();
    }

    @Override
    protected String getLanguageField() {
        return "041";
    }

    @Override
    protected Map<String, Object> getLanguageMap() {
        return new DefaultHashMap();
    }

    @Override
    public String getName() {
        return "GBV";
    }

    @Override
    public SearchRequest validate(SearchRequest request) {
        return request;
    }
}
