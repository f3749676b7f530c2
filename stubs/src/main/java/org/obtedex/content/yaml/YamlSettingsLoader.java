/*
 * Stand-in for the maker's settings library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content.yaml;

import java.io.IOException;
import java.util.Map;

import org.obtedex.content.settings.SettingsLoader;

public class YamlSettingsLoader implements SettingsLoader {

    @Override
    public Map<String, String> load(String source) throws IOException {
        return SettingsLoader.flatten(YamlXContent.yamlContent().createParser(source).mapOrderedAndClose());
    }
}
