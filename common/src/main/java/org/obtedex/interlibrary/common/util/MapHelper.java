package org.obtedex.interlibrary.common.util;

import java.util.List;
import java.util.Map;

/**
 * Reads values from nested maps by dotted paths such as "code.name". Where a list stands on the
 * path, its first element is taken.
 */
public class MapHelper {

    private MapHelper() {
    }

    public static String getString(Map<String, Object> map, String path) {
        Object o = get(map, path);
        return o != null ? o.toString() : null;
    }

    public static Integer getInteger(Map<String, Object> map, String path, Integer defaultValue) {
        Object o = get(map, path);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A Number is truncated, so 3.9 gives 3. Other values are parsed from their text and throw
        // NumberFormatException if they are not an integer. Only a missing value gives the
        // default.
        return o != null ? Integer.valueOf(o.toString().trim()) : defaultValue;
    }

    private static Object get(Map<String, Object> map, String path) {
        Object o = map;
        for (String key : path.split("\\.")) {
            // A list is unwrapped before each key is looked up, so a list found at the last key is
            // returned whole. An empty list ends the lookup with null.
            if (o instanceof List) {
                o = ((List<?>) o).isEmpty() ? null : ((List<?>) o).get(0);
            }
            // Example: for "code.name", a string under "code" gives null rather than an exception.
            if (!(o instanceof Map)) {
                return null;
            }
            o = ((Map<?, ?>) o).get(key);
        }
        return o;
    }
}
