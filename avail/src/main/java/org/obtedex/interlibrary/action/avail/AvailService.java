/*
 * Declares an availability service that takes an AvailRequest and yields an AvailResponse,
 * exposing its domain, its interlibrary configuration, a requester mapping and per-requester
 * string lists for self, local, accepted and preferred.
 */
package org.obtedex.interlibrary.action.avail;

import java.util.List;

import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.service.Service;

public interface AvailService extends Service<AvailRequest, AvailResponse> {

    String getDomain();

    InterlibraryConfiguration getInterlibraryConfiguration();

    Requester mapRequester(Requester requester);

    List<String> selfOf(Requester requester);

    List<String> localOf(Requester requester);

    List<String> acceptedBy(Requester requester);

    List<String> preferredBy(Requester requester);

}
