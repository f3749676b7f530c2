/*
 * Renders a response's map view as pretty-printed JSON text. A null response throws
 * NullPointerException at once. If building the JSON throws IOException, the error is logged at
 * SEVERE and a fixed error object is returned instead.
 */
package org.obtedex.interlibrary.common.util;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.json.JsonXContent;
import org.obtedex.interlibrary.api.action.Response;

/**
 * A helper class for response objects.
 *
 */
public class ResponseHelper {

    private static final Logger logger = Logger.getLogger(ResponseHelper.class.getName());

    private ResponseHelper() {
    }

    public static String asJson(Response<?> response) {
        Objects.requireNonNull(response);
        try {
            return JsonXContent.contentBuilder().prettyPrint().map(response.asMap()).string();
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return "{\"status\":\"error\"}";
        }
    }

}
