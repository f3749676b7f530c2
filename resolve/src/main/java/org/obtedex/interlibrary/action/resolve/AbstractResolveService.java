package org.obtedex.interlibrary.action.resolve;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Base for resolve services; keeps the settings and arguments they were created with.
 */
public abstract class AbstractResolveService implements ResolveService {

    protected final Settings settings;

    protected final ServiceArguments arguments;

    /**
     * Both values are kept exactly as given; subclasses read them through the protected fields.
     */
    public AbstractResolveService(Settings settings, ServiceArguments arguments) {
        this.settings = settings;
        this.arguments = arguments;
    }
}
