/*
 * Immutable holder for what a configuration needs at construction: a raw settings map, the
 * interlibrary group that supplies group membership, and an untyped configuration object. The
 * references are stored as given, so changes to the passed map remain visible through getSettings.
 */
package org.obtedex.interlibrary.common;

import java.util.Map;

import org.obtedex.interlibrary.api.InterlibraryConfigurationArguments;
import org.obtedex.interlibrary.api.InterlibraryGroup;

public class DefaultInterlibraryConfigurationArguments implements InterlibraryConfigurationArguments {

    private final Map<String, Object> settings;

    private final InterlibraryGroup interlibraryGroup;

    /**
     * Untyped; this class never inspects it, so callers must know what was passed.
     */
    private final Object configurationObject;

    public DefaultInterlibraryConfigurationArguments(Map<String, Object> settings,
                                                     InterlibraryGroup interlibraryGroup,
                                                     Object configurationObject) {
        this.settings = settings;
        this.interlibraryGroup = interlibraryGroup;
        this.configurationObject = configurationObject;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public InterlibraryGroup getInterlibraryGroup() {
        return interlibraryGroup;
    }

    public Object getConfigurationObject() {
        return configurationObject;
    }
}
