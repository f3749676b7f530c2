/*
 * Base for CQL services that holds the settings and arguments from its constructor in final
 * protected fields, so subclasses can read them but not replace them.
 */
package org.obtedex.interlibrary.action.search.cql;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.ServiceArguments;

public abstract class AbstractCQLService implements CQLService {

    protected final Settings settings;

    protected final ServiceArguments arguments;

    public AbstractCQLService(Settings settings, ServiceArguments arguments) {
        this.settings = settings;
        this.arguments = arguments;
    }
}
