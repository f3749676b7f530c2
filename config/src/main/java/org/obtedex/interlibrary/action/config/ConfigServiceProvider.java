/*
 * Factory that ConfigAction finds through ServiceLoader and asks for one service per enabled
 * config group whose class it is an instance of.
 */
package org.obtedex.interlibrary.action.config;

import java.io.IOException;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Service provider for config services.
 *
 */
@FunctionalInterface
public interface ConfigServiceProvider {

    /**
     * Receives both whole and per-group settings; an IOException makes ConfigAction log and skip
     * it.
     */
    Service<ConfigRequest, ConfigResponse> createService(Settings settings,
                                                           String providerName,
                                                           Settings providerSettings,
                                                           ServiceArguments arguments) throws IOException;
}
