/*
 * Holds an immutable set of bibliographic identifiers: source, source id, ISSN, ISBN, DOI, year
 * and part. Callers fill them in through the nested builder, because the constructor is private.
 * Every field may be null, and toString prints only the fields that are set.
 */
package org.obtedex.interlibrary.common;

import org.obtedex.interlibrary.api.BibliographicDescription;

public class DefaultBibliographicDescription implements BibliographicDescription {

    private final String source;

    private final String sourceId;

    private final String issn;

    private final String isbn;

    private final String doi;

    private final Integer year;

    private final String part;

    /**
     * Private, so the builder's build() is the only way in; doi is the last parameter, after year
     * and part, and build() passes the values in that same order.
     */
    private DefaultBibliographicDescription(String source,
                                            String sourceId,
                                            String issn,
                                            String isbn,
                                            Integer year,
                                            String part,
                                            String doi) {
        this.source = source;
        this.sourceId = sourceId;
        this.issn = issn;
        this.isbn = isbn;
        this.year = year;
        this.part = part;
        this.doi = doi;
    }

    public String getSource() {
        return source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getIssn() {
        return issn;
    }

    public String getIsbn() {
        return isbn;
    }

    public Integer getYear() {
        return year;
    }

    public String getPart() {
        return part;
    }

    public String getDOI() {
        return doi;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Prints each non-null field as name=value between square brackets, with a comma before each
     * field after source. The year is printed only when it is above zero; for example source a,
     * isbn b and year 0 give [source=a,isbn=b].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (source != null) {
            sb.append("source=").append(source);
        }
        if (sourceId != null) {
            sb.append(",sourceid=").append(sourceId);
        }
        if (issn != null) {
            sb.append(",issn=").append(issn);
        }
        if (isbn != null) {
            sb.append(",isbn=").append(isbn);
        }
        if (year != null && year > 0) {
            sb.append(",year=").append(year);
        }
        if (part != null) {
            sb.append(",part=").append(part);
        }
        if (doi != null) {
            sb.append(",doi=").append(doi);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Mutable collector for the description fields; each setter stores its value and returns the
     * same builder so calls can be chained, and any field left unset stays null in the built
     * object.
     */
    public static class Builder {

        private String source;

        private String sourceId;

        private String issn;

        private String isbn;

        private Integer year;

        private String part;

        private String doi;

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder setISSN(String issn) {
            this.issn = issn;
            return this;
        }

        public Builder setISBN(String isbn) {
            this.isbn = isbn;
            return this;
        }

        public Builder setYear(Integer year) {
            this.year = year;
            return this;
        }

        public Builder setPart(String part) {
            this.part = part;
            return this;
        }

        public Builder setDOI(String doi) {
            this.doi = doi;
            return this;
        }

        /**
         * Copies the current builder values into a new description, so later setter calls on the
         * builder do not change objects already built.
         */
        public DefaultBibliographicDescription build() {
            return new DefaultBibliographicDescription(source, sourceId, issn, isbn, year, part, doi);
        }
    }
}
