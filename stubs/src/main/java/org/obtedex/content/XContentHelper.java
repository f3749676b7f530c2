/*
 * Stand-in for the maker's content library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import org.obtedex.content.json.JsonXContent;

public class XContentHelper {

    private XContentHelper() {
    }

    /**
     * A JSON text as an ordered map.
     */
    public static Map<String, Object> convertToMap(String json) {
        try {
            return JsonXContent.jsonContent().createParser(json).mapOrderedAndClose();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<String, Object> convertFromJsonToMap(Reader reader) throws IOException {
        return JsonXContent.jsonContent().createParser(reader).mapOrderedAndClose();
    }
}
