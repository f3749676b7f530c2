/*
 * Stand-in for the maker's content library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content.json;

import com.fasterxml.jackson.core.JsonFactory;
import org.obtedex.content.XContent;
import org.obtedex.content.XContentBuilder;

public class JsonXContent {

    private static final XContent JSON = new XContent(new JsonFactory());

    private JsonXContent() {
    }

    public static XContent jsonContent() {
        return JSON;
    }

    public static XContentBuilder contentBuilder() {
        return new XContentBuilder();
    }
}
