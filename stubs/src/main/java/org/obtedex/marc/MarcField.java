/*
 * Stand-in for the maker's MARC library (org.obtedex.marc), which cannot be had.
 */
package org.obtedex.marc;

import java.util.List;

/**
 * A field of a record: a control field with a value, or a data field with indicators and
 * subfields.
 */
public class MarcField {

    private final String tag;

    private final String indicator;

    private final String value;

    private final List<Subfield> subfields;

    MarcField(String tag, String indicator, String value, List<Subfield> subfields) {
        this.tag = tag;
        this.indicator = indicator;
        this.value = value;
        this.subfields = subfields;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The indicators, as they stand in the record.
     */
    public String getIndicator() {
        return indicator;
    }

    /**
     * The value of a control field, null for a data field.
     */
    public String getValue() {
        return value;
    }

    public List<Subfield> getSubfields() {
        return subfields;
    }

    /**
     * The value of the first subfield with the code, or null.
     */
    public String getFirstSubfieldValue(String id) {
        return subfields.stream().filter(sf -> sf.getId().equals(id)).map(Subfield::getValue).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return tag + (value != null ? " " + value : "[" + indicator + "]" + subfields);
    }

    public static class Subfield {

        private final String id;

        private final String value;

        Subfield(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "$" + id + " " + value;
        }
    }
}
