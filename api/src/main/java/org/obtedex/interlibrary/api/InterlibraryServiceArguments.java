package org.obtedex.interlibrary.api;

import java.util.List;
import java.util.Map;

/**
 * Arguments handed to an InterlibraryServiceProvider to build one InterlibraryService; the
 * configuration object travels beside the plain settings map.
 */
public interface InterlibraryServiceArguments {

    /**
     * the domain name
     *
     * @return the domain name
     */
    String getDomain();

    /**
     * list of domains
     *
     * @return the domain names
     */
    List<String> getDomains();

    /**
     * The settings for the current InterlibraryService.
     *
     * @return the settings
     */
    Map<String, Object> getSettings();

    /**
     * The group this service belongs to.
     */
    InterlibraryGroup getInterlibraryGroup();

    /**
     * The configuration the service is built from, as later returned by
     * InterlibraryService.getInterlibraryConfiguration().
     */
    InterlibraryConfiguration getInterlibraryConfiguration();

    /**
     * Get configuration object. The object can be used to pass along structured information
     * which is not part of the settings.
     * Be careful with this, as this object is not standardized.
     *
     * @return the object that is passed along, may be important, may be not
     */
    Object getConfigurationObject();

}
