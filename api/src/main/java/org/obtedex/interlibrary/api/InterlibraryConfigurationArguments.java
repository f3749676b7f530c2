package org.obtedex.interlibrary.api;

import java.util.Map;

/**
 * What a configuration provider gets to build a configuration.
 */
public interface InterlibraryConfigurationArguments {

    Map<String, Object> getSettings();

    /**
     * The groups are handed in, so they exist before the configuration.
     */
    InterlibraryGroup getInterlibraryGroup();

    Object getConfigurationObject();
}
