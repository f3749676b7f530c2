/*
 * Stand-in for the maker's MARC library (org.obtedex.marc), which cannot be had.
 */
package org.obtedex.marc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.obtedex.marc.label.RecordLabel;

/**
 * A record, also a map of its content: the format, type and label, then each tag with its value
 * (control fields) or its list of fields, each a map of indicator and subfield codes to values.
 */
public class MarcRecord extends LinkedHashMap<String, Object> {

    private final RecordLabel recordLabel;

    private final List<MarcField> fields = new ArrayList<>();

    MarcRecord(String format, String type, Record record) {
        this.recordLabel = new RecordLabel(record.getLeader().marshal());
        put("_FORMAT", format);
        put("_TYPE", type);
        put("_LABEL", recordLabel.toString());
        for (ControlField field : record.getControlFields()) {
            fields.add(new MarcField(field.getTag(), null, field.getData(), List.of()));
            put(field.getTag(), field.getData());
        }
        for (DataField field : record.getDataFields()) {
            String indicator = "" + field.getIndicator1() + field.getIndicator2();
            List<MarcField.Subfield> subfields = field.getSubfields().stream()
                    .map(sf -> new MarcField.Subfield(String.valueOf(sf.getCode()), sf.getData()))
                    .collect(Collectors.toList());
            fields.add(new MarcField(field.getTag(), indicator, null, subfields));
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_IND", indicator);
            subfields.forEach(sf -> map.merge(sf.getId(), sf.getValue(), (v1, v2) -> v1 + "; " + v2));
            ((List<Object>) computeIfAbsent(field.getTag(), k -> new ArrayList<>())).add(map);
        }
    }

    public RecordLabel getRecordLabel() {
        return recordLabel;
    }

    /**
     * The fields with the tag, in record order.
     */
    public List<MarcField> getFields(String tag) {
        return fields.stream().filter(f -> f.getTag().equals(tag)).collect(Collectors.toList());
    }
}
