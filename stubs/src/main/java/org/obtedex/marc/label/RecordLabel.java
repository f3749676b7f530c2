/*
 * Stand-in for the maker's MARC library (org.obtedex.marc), which cannot be had.
 */
package org.obtedex.marc.label;

/**
 * The record label (leader) of a record.
 */
public class RecordLabel {

    private final String label;

    public RecordLabel(String label) {
        this.label = label;
    }

    /**
     * The type of record, from position 6 of the label.
     */
    public TypeOfRecord getTypeOfRecord() {
        return TypeOfRecord.of(label.length() > 6 ? label.charAt(6) : ' ');
    }

    @Override
    public String toString() {
        return label;
    }

    public enum TypeOfRecord {
        LANGUAGE_MATERIAL('a'), LANGUAGE_MATERIAL_MANUSCRIPT('b'), LANGUAGE_MATERIAL_MANUSCRIPT_MARC21('t'),
        NOTATED_MUSIC('c'), NOTATED_MUSIC_MANUSCRIPT('d'), CARTOGRAPHIC_MATERIAL('e'),
        CARTOGRAPHIC_MATERIAL_MANUSCRIPT('f'), PROJECTED_MEDIUM('g'), NONMUSICAL_SOUND_RECORDING('i'),
        MUSICAL_SOUND_RECORDING('j'), PICTURE('k'), ELECTRONIC_RESOURCE('l'), COMPUTER_FILE('m'), KIT('o'),
        MIXED_MATERIALS('p'), ARTIFACT('r'), UNSPECIFIED(' ');

        private final char code;

        TypeOfRecord(char code) {
            this.code = code;
        }

        static TypeOfRecord of(char code) {
            for (TypeOfRecord type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNSPECIFIED;
        }
    }
}
