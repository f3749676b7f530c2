/*
 * Stand-in for the maker's MARC library (org.obtedex.marc), which cannot be had: ISO 2709 reading
 * over marc4j, with only the members that the project calls.
 */
package org.obtedex.marc;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.marc4j.MarcStreamReader;

/**
 * Reads ISO 2709 records (MARC21, or MAB2 written with two indicator positions).
 */
public final class Marc {

    private Marc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String format;

        private String type;

        private InputStream inputStream;

        private Charset charset = StandardCharsets.UTF_8;

        /**
         * The record format, such as "MARC21" or "MAB".
         */
        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * The record type, such as "Bibliographic" or "Titel".
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Iterator<MarcRecord> recordIterator() {
            MarcStreamReader reader = new MarcStreamReader(inputStream, charset.name());
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return reader.hasNext();
                }

                @Override
                public MarcRecord next() {
                    return new MarcRecord(format, type, reader.next());
                }
            };
        }

        public Iterable<MarcRecord> iterable() {
            return this::recordIterator;
        }
    }
}
