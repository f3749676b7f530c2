/*
 * Stand-in for the maker's settings library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content.settings;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a settings text into flat dotted keys.
 */
public interface SettingsLoader {

    Map<String, String> load(String source) throws IOException;

    /**
     * Flattens a parsed settings document.
     */
    static Map<String, String> flatten(Map<String, Object> nested) {
        Map<String, String> flat = new LinkedHashMap<>();
        if (nested != null) {
            Settings.Builder.flatten("", nested, flat);
        }
        return flat;
    }
}
