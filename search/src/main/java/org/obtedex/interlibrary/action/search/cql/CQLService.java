/*
 * Binds the service type parameters to CQL requests and responses.
 */
package org.obtedex.interlibrary.action.search.cql;

import org.obtedex.interlibrary.api.service.Service;

public interface CQLService extends Service<CQLRequest, CQLResponse> {
}
