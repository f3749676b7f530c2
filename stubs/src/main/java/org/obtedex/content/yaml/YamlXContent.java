/*
 * Stand-in for the maker's content library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content.yaml;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.obtedex.content.XContent;

public class YamlXContent {

    private static final XContent YAML = new XContent(new YAMLFactory());

    private YamlXContent() {
    }

    public static XContent yamlContent() {
        return YAML;
    }
}
