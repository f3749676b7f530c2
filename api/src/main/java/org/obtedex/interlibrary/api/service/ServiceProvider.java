package org.obtedex.interlibrary.api.service;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;

/**
 * Service provider to create the service.
 */
@FunctionalInterface
public interface ServiceProvider<Req extends Request, Resp extends Response<Req>> {

    /**
     * Create a service for specific arguments.
     * @param settings the settings
     * @param args the service creation arguments
     * @return the service
     */
    Service<Req, Resp> createService(Settings settings, ServiceArguments args);
}
