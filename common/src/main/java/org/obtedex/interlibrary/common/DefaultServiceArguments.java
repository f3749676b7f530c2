package org.obtedex.interlibrary.common;

import java.util.List;

import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.service.ServiceArguments;

/**
 * Default service arguments for service providers.
 */
public class DefaultServiceArguments implements ServiceArguments {

    /**
     * Passed through as given by the caller. Interlibrary.init supplies the "domain" setting,
     * whose default there is "NRW".
     */
    private final String domain;

    /**
     * Stored as passed, without a copy, so callers see changes made through the original list.
     */
    private final List<String> domains;

    private final boolean domainsShuffle;

    private final InterlibraryGroup interlibraryGroup;

    private final InterlibraryConfiguration interlibraryConfiguration;

    private final Object configurationObject;

    /**
     * Holds the values Interlibrary.init hands to every action. Nothing is checked here, so any
     * argument may be null.
     */
    public DefaultServiceArguments(String domain,
                                   List<String> domains,
                                   boolean domainsShuffle,
                                   InterlibraryGroup interlibraryGroup,
                                   InterlibraryConfiguration interlibraryConfiguration,
                                   Object configurationObject) {
        this.domain = domain;
        this.domains = domains;
        this.domainsShuffle = domainsShuffle;
        this.interlibraryGroup = interlibraryGroup;
        this.interlibraryConfiguration = interlibraryConfiguration;
        this.configurationObject = configurationObject;
    }

    /**
     * Returns the domain currently set as argument. The default domain is NRW.
     *
     * @return domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns all domains that were set as argument.
     *
     * @return list of domains
     */
    public List<String> getDomains() {
        return domains;
    }

    /**
     * True if services are picked in random order.
     *
     * @return true if list of domains is randomly selected
     */
    public boolean getDomainsShuffle() {
        return domainsShuffle;
    }

    /**
     * Returns the library group that was currently set as argument.
     *
     * @return library group
     */
    public InterlibraryGroup getInterlibraryGroup() {
        return interlibraryGroup;
    }

    /**
     * Returns the library configuration that was currently set as argument.
     *
     * @return library configuration
     */
    public InterlibraryConfiguration getInterlibraryConfiguration() {
        return interlibraryConfiguration;
    }

    /**
     * Get any configuration object that was passed as argument to the interlibrary.
     *
     * @return configuration object
     */
    public Object getConfigurationObject() {
        // May be null, because both Interlibrary constructors that take no configuration object
        // pass null.
        return configurationObject;
    }
}
