/*
 * Base for PQF services that keeps the settings and service arguments given at construction in
 * final fields for subclasses to read.
 */
package org.obtedex.interlibrary.action.search.pqf;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.ServiceArguments;

public abstract class AbstractPQFService implements PQFService {

    protected final Settings settings;

    protected final ServiceArguments arguments;

    public AbstractPQFService(Settings settings, ServiceArguments arguments) {
        this.settings = settings;
        this.arguments = arguments;
    }

}
