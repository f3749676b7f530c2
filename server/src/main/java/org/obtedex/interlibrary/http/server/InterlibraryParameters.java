package org.obtedex.interlibrary.http.server;

/**
 * Request parameter names read by InterlibraryServer.avail; the strings are the exact keys clients
 * send in the query string or JSON body.
 */
interface InterlibraryParameters {

    /**
     * Requester domain; also a filter that keeps only libraries in the given domains, where "all"
     * disables it.
     */
    String DOMAIN = "domain";

    /**
     * Requester.
     */
    String REQUESTER = "requester";

    /**
     * Library filter. String or string array.
     */
    String LIBRARY = "library";

    /**
     * Libraries to exclude. String or string array.
     */
    String EXCLUDE_LIBRARY = "exclude_library";

    /**
     * Domain to exclude, string or string array.
     */
    String EXCLUDE_DOMAIN = "exclude_domain";

    /**
     * Library groups, string or string array.
     */
    String LIBRARY_GROUP = "library_group";

    /**
     * Requester group, passed to the requester and not used as a library filter.
     */
    String GROUP = "group";

    /**
     * Source.
     */
    String SOURCE = "source";

    /**
     * Source ID
     */
    String SOURCE_ID = "sourceid";

    /**
     * The year of the item
     */
    String YEAR = "year";

    /**
     * Carrier type. String or string array, possible values are "volume", "online resource".
     */
    String CARRIERTYPE = "carriertype";

    /**
     * Service type. String or string array, "all" disables the filter.
     */
    String TYPE = "type";

    /**
     * Interlibrary mode. String or string array, "all" disables the filter.
     */
    String MODE = "mode";

    /**
     * Distribution. String or string array, "all" disables the filter.
     */
    String DISTRIBUTION = "distribution";

    /**
     * Limit the number of items. Integer.
     */
    String LIMIT = "limit";

    /**
     * Self allowed. Boolean.
     */
    String SELF_ALLOWED = "self_allowed";

    /**
     * Local allowed. Boolean.
     */
    String LOCAL_ALLOWED = "local_allowed";

    /**
     * Domain allowed. Boolean.
     */
    String DOMAIN_ALLOWED = "domain_allowed";

    /**
     * Enable bibliographic description. Boolean.
     */
    String ENABLE_DESCRIPTION = "enable_description";

    /**
     * Enable domain filtering. Boolean.
     */
    String ENABLE_DOMAIN = "enable_domain";

    /**
     * Enable debug. Boolean.
     */
    String DEBUG = "debug";

    /**
     * Compact output. If set to false, the full layout is used.
     */
    String COMPACT = "compact";

}
