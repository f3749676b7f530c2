/*
 * Base for search services that keeps the settings and service arguments given to its constructor
 * in protected fields for subclasses to read.
 */
package org.obtedex.interlibrary.action.search;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.ServiceArguments;

public abstract class AbstractSearchService implements SearchService {

    protected Settings settings;

    protected ServiceArguments arguments;

    public AbstractSearchService(Settings settings, ServiceArguments arguments) {
        this.settings = settings;
        this.arguments = arguments;
    }
}
