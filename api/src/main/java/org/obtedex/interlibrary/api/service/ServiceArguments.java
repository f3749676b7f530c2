/*
 * Getter-only inputs for creating a service: one domain or a domain list with a shuffle flag, plus
 * group and configuration objects.
 */
package org.obtedex.interlibrary.api.service;

import java.util.List;

import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryGroup;

public interface ServiceArguments {

    String getDomain();

    List<String> getDomains();

    boolean getDomainsShuffle();

    InterlibraryGroup getInterlibraryGroup();

    InterlibraryConfiguration getInterlibraryConfiguration();

    Object getConfigurationObject();
}
