package org.obtedex.interlibrary.action.search.pqf;

import org.obtedex.interlibrary.api.service.Service;

/**
 * PQF service that accepts PQF queries.
 */
public interface PQFService extends Service<PQFRequest, PQFResponse> {

}
