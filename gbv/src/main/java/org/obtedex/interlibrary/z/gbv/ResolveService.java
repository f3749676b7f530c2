/*
 * Parses the bytes the GBV catalogue returned for a resolve lookup as MARC21 bibliographic
 * records, decoded with the client's configured connection encoding. The fields of the last record
 * are copied into the caller's document map. Whenever an 025 field of any record has a subfield z,
 * the description builder gets source ZDB and that value as its source ID; otherwise the builder
 * is left unchanged.
 */
package org.obtedex.interlibrary.z.gbv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.z.AbstractZResolveService;
import org.obtedex.interlibrary.z.ZClientHelper;
import org.obtedex.marc.Marc;
import org.obtedex.marc.MarcField;
import org.obtedex.marc.MarcRecord;

/**
 * Resolve for GBV: a serial record with a ZDB id (025 $z) resolves to source ZDB.
 */
public class ResolveService extends AbstractZResolveService {

    protected ResolveService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments, client);
    }

    @Override
    public String getName() {
        return "GBV";
    }

    @Override
    protected void resolve(InputStream inputStream, DefaultBibliographicDescription.Builder descriptionBuilder,
                    Map<String, Object> document) {
        Marc.Builder builder = Marc.builder()
                .setFormat("Marc21")
                .setType("Bibliographic")
                .setInputStream(inputStream)
                .setCharset(Charset.forName(client.getSettings().get("connection.encoding")));
        // The builder is written for every 025 $z across all records, so the last one wins:
        // records carrying A and then B end with source ID B.
        for (MarcRecord marcRecord : builder.iterable()) {
            for (MarcField marcField : marcRecord.getFields("025")) {
                String zdbID = marcField.getFirstSubfieldValue("z");
                if (zdbID != null) {
                    descriptionBuilder.setSource("ZDB");
                    descriptionBuilder.setSourceId(zdbID);
                }
            }
            // Clearing first keeps fields of an earlier record from mixing with the current one,
            // so the map always holds exactly the last record.
            document.clear();
            document.putAll(marcRecord);
        }
    }
}
