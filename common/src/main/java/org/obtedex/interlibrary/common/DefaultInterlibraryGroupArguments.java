/*
 * Holds a raw settings map and an untyped configuration object, stored as the same references the
 * caller passed in, with no checks or copies; either may be null.
 */
package org.obtedex.interlibrary.common;

import java.util.Map;

import org.obtedex.interlibrary.api.InterlibraryGroupArguments;

public class DefaultInterlibraryGroupArguments implements InterlibraryGroupArguments {

    private final Map<String, Object> settings;

    private final Object configurationObject;

    public DefaultInterlibraryGroupArguments(Map<String, Object> settings, Object configurationObject) {
        this.settings = settings;
        this.configurationObject = configurationObject;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }


    public Object getConfigurationObject() {
        return configurationObject;
    }
}
