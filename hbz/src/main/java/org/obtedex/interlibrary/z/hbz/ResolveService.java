/*
 * Parses the bytes the HBZ catalogue returned for a resolve lookup as MAB title records, decoded
 * with the client's connection encoding. The fields of each record in turn replace the document
 * map's content. Any 025 field with a subfield z makes the description builder's source ZDB with
 * that value as source ID. Records without such a field leave the builder as it was, so a hit from
 * an earlier record survives.
 */
package org.obtedex.interlibrary.z.hbz;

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
 * Resolve for HBZ: a record with a ZDB id (025 $z) resolves to source ZDB.
 */
public class ResolveService extends AbstractZResolveService {

    protected ResolveService(Settings settings, ServiceArguments arguments, ZClientHelper client) {
        super(settings, arguments, client);
    }

    @Override
    public String getName() {
        return "HBZ";
    }

    @Override
    protected void resolve(InputStream in,
                           DefaultBibliographicDescription.Builder bibliographicDescriptionBuilder,
                           Map<String, Object> bibliographicDescription) {
        // HBZ answers in MAB rather than MARC21, so the format and type differ from the GBV
        // resolver while the 025 $z lookup stays the same.
        Marc.Builder builder = Marc.builder()
                .setFormat("MAB")
                .setType("Titel")
                .setInputStream(in)
                .setCharset(Charset.forName(client.getSettings().get("connection.encoding")));
        for (MarcRecord marcRecord : builder.iterable()) {
            for (MarcField marcField : marcRecord.getFields("025")) {
                // Okay, it seems there IS a ZDB ID in the record
                String zdbID = marcField.getFirstSubfieldValue("z");
                // Several 025 $z values, within one record or across records, overwrite each
                // other, so the builder ends with the last one read.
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
}
