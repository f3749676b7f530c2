/*
 * Stand-in for the maker's content library (org.obtedex.content), which cannot be had: JSON and
 * YAML reading over Jackson, with only the members that the project calls.
 */
package org.obtedex.content;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A content format (JSON or YAML) that parses documents into ordered maps.
 */
public class XContent {

    private static final TypeReference<LinkedHashMap<String, Object>> MAP = new TypeReference<>() {
    };

    private final ObjectMapper mapper;

    public XContent(JsonFactory factory) {
        this.mapper = new ObjectMapper(factory);
    }

    public Parser createParser(String content) {
        return new Parser(mapper, content, null);
    }

    public Parser createParser(Reader reader) {
        return new Parser(mapper, null, reader);
    }

    /**
     * Reads one document, a map at the top.
     */
    public static class Parser {

        private final ObjectMapper mapper;

        private final String content;

        private final Reader reader;

        Parser(ObjectMapper mapper, String content, Reader reader) {
            this.mapper = mapper;
            this.content = content;
            this.reader = reader;
        }

        /**
         * The document as a map that keeps the order of its keys; an empty document gives an empty
         * map.
         */
        public Map<String, Object> mapOrderedAndClose() throws IOException {
            try (Reader r = reader) {
                Map<String, Object> map = r != null ? mapper.readValue(r, MAP) :
                        content.isBlank() ? null : mapper.readValue(content, MAP);
                return map != null ? map : new LinkedHashMap<>();
            }
        }
    }
}
