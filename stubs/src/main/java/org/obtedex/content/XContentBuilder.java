/*
 * Stand-in for the maker's content library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Writes a map as JSON: maps, iterables and arrays as such, numbers and booleans as they are, any
 * other value by its string form.
 */
public class XContentBuilder {

    private final StringWriter writer = new StringWriter();

    private boolean pretty;

    public XContentBuilder prettyPrint() {
        this.pretty = true;
        return this;
    }

    public XContentBuilder map(Map<String, ?> map) throws IOException {
        try (JsonGenerator generator = new JsonFactory().createGenerator(writer)) {
            if (pretty) {
                generator.useDefaultPrettyPrinter();
            }
            write(generator, map);
        }
        return this;
    }

    public String string() {
        return writer.toString();
    }

    private static void write(JsonGenerator generator, Object value) throws IOException {
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                generator.writeFieldName(String.valueOf(entry.getKey()));
                write(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof Iterable || value instanceof Object[]) {
            generator.writeStartArray();
            for (Object o : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                write(generator, o);
            }
            generator.writeEndArray();
        } else if (value instanceof Number || value instanceof Boolean) {
            generator.writeObject(value);
        } else {
            generator.writeString(value.toString());
        }
    }
}
