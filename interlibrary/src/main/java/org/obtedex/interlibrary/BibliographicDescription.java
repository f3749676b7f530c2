/*
 * Carries one immutable set of bibliographic identifiers (source, source id, ISSN, ISBN, year and
 * part), created only through the nested Builder, whose chained setters collect values until
 * build() passes them to the private constructor.
 */
package org.obtedex.interlibrary;

public class BibliographicDescription {

    private final String source;

    private final String sourceId;

    private final String issn;

    private final String isbn;

    /**
     * Boxed, so an unset year stays null rather than becoming 0.
     */
    private final Integer year;

    private final String part;

    /**
     * Private, so instances come only from Builder.build(); the fields are final and have no
     * setters, so a built description does not change.
     */
    private BibliographicDescription(String source, String sourceId, String issn, String isbn, Integer year, String part) {
        this.source = source;
        this.sourceId = sourceId;
        this.issn = issn;
        this.isbn = isbn;
        this.year = year;
        this.part = part;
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

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Fields print in declaration order, and unset ones appear as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("[source=").append(source)
                .append(",sourceid=").append(sourceId)
                .append(",issn=").append(issn)
                .append(",isbn=").append(isbn)
                .append(",year=").append(year)
                .append(",part=").append(part);
        return sb.toString();
    }

    /**
     * Each field starts null, so any value not set stays null in the built description; setters
     * return this for chaining, and a repeated call keeps the last value.
     */
    public static class Builder {

        private String source;

        private String sourceId;

        private String issn;

        private String isbn;

        private Integer year;

        private String part;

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

        /**
         * Every call creates a new description from the current values, so one builder can produce
         * several descriptions and later setter calls leave those already built unchanged.
         */
        public BibliographicDescription build() {
            return new BibliographicDescription(source, sourceId, issn, isbn, year, part);
        }
    }

}
