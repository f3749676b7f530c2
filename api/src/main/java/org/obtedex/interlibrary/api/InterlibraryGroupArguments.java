package org.obtedex.interlibrary.api;

import java.util.Map;

/**
 * What a group provider gets to build a group.
 */
public interface InterlibraryGroupArguments {

    Map<String, Object> getSettings();

    /**
     * Unlike configuration arguments, these carry no groups to build on.
     */
    Object getConfigurationObject();
}
