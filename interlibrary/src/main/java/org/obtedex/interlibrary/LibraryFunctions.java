package org.obtedex.interlibrary;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;

/**
 * A library function set specifies how library functions are generated and inserted into
 * any library interlibrary service.
 */
public interface LibraryFunctions extends Closeable {

    /**
     * Keyed by ISIL. Library looks up service ISILs and the main ISIL of sub-libraries here, and a
     * found entry's own ISIL, name, region and organization take precedence over the service map
     * values.
     */
    Map<String, LibraryConfiguration> getLibraries();

    String convertSigel(String isil);

    /**
     * Injects a requester with the correct criteria.
     *
     * @param requester the requester
     * @return the updated requester
     */
    Requester mapRequester(Requester requester);

    /**
     * Returns a set of libraries which are allowed for self interlibrary checks for a requester.
     * The requester parameters must be enabled, such as self-allowed.
     *
     * @param requester the requester
     * @return the set of libraries which are white list for this requester
     */
    List<String> selfOf(Requester requester);

    /**
     * Returns a set of side effect free self interlibrary checks for a library.
     * Here, no parameters for the requester must be set.
     *
     * @param requester the requester
     * @return a set of libraries which can ever be self-filterable by the library
     */
    List<String> localOf(Requester requester);

    /**
     * Returns a set of libraries which are acceptable for a requester (on white list).
     *
     * @param requester the requester
     * @return the set of libraries which are white list for this requester
     */
    List<String> acceptedBy(Requester requester);

    /**
     * Returns a set of preferred libraries for a requester.
     *
     * @param requester the requester
     * @return the set of preferred libraries
     */
    List<String> preferredBy(Requester requester);

    /**
     * Each filter is asked about a single library in the context of one avail request and its
     * response.
     */
    boolean filterLibrary(AvailRequest availRequest,
                          AvailResponse availResponse,
                          Library library);

    boolean filterGroups(AvailRequest availRequest,
                         AvailResponse availResponse,
                         Library library);

    boolean filterServices(AvailRequest availRequest,
                           AvailResponse availResponse,
                           Library library);

    boolean filterRequestPredicates(AvailRequest availRequest,
                                    AvailResponse availResponse,
                                    Library library);

}
