package org.obtedex.interlibrary.common.util;

import java.util.Map;

/**
 * Map helpers.
 */
public class Maps {

    private Maps() {
    }

    /**
     * Merges a map into another: maps under the same key are merged in turn, other values replace
     * the values of the target.
     */
    @SuppressWarnings("unchecked")
    public static void deepMerge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = target.get(entry.getKey());
            // Example: target {a={x=1}} and source {a={y=2}} give {a={x=1, y=2}}.
            if (value instanceof Map && entry.getValue() instanceof Map) {
                deepMerge((Map<String, Object>) value, (Map<String, Object>) entry.getValue());
            } else {
                // Inserted values, nested maps included, are the source's own objects. Later
                // merges into the target therefore change them.
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
