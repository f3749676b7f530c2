package org.obtedex.interlibrary.api;

import java.io.IOException;
import java.util.List;

import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;

/**
 * A service provides operations for an interlibrary network configured by a
 * configuration given at the constructor time of the service.
 */
public interface InterlibraryService extends AutoCloseable {

    /**
     * The domain for this service.
     * A service can carry a domain if it has the capability to carry a domain.
     *
     * @return the domain, or no domain, if domain is not implemented by the given service
     */
    String getDomain();

    /**
     * The interlibrary configuration.
     *
     * @return the interlibrary configuration
     */
    InterlibraryConfiguration getInterlibraryConfiguration();

    /**
     * Requester mapping is available for the service.
     * For example, this may be an "identifier map", where the <em>sourceid</em> is a key
     * which maps possible <em>identifiers</em> to the corresponding requester with this
     * identifier.
     *
     * @param requester the requester
     * @return the mapped requester, or the requester itself if requester has no map
     */
    Requester mapRequester(Requester requester);

    /**
     * "Self" libraries.
     *
     * @param requester the requester
     * @return list of identifiers that this service can use as sender for the requester
     */
    List<String> selfOf(Requester requester);

    /**
     * "Local" libraries.
     *
     * @param requester the requester
     * @return the list of identifiers that this service can use as sender for the requester,
     *         in favor of providers in a network
     */
    List<String> localOf(Requester requester);

    /**
     * "Accepted" libraries.
     *
     * @param requester the requester
     * @return the list of identifiers which are acceptable as sender for the requester
     */
    List<String> acceptedBy(Requester requester);

    /**
     * "Preferred" libraries, with pecking order of preference.
     *
     * @param requester the requester
     * @return the list of identifiers with preference for the requester
     */
    List<String> preferredBy(Requester requester);

    /**
     * Validate the request.
     *
     * @param request the request
     * @return the request after validating it
     */
    Request validate(Request request);

    /**
     * Execute this request.
     *
     * @param request the request
     * @return the response from executing the request
     */
    Response execute(Request request);

    /**
     * Close this service.
     *
     * @throws IOException in case the service can't be closed properly
     */
    @Override
    void close() throws IOException;

}
