/*
 * Fixes the service type parameters to search requests and responses.
 */
package org.obtedex.interlibrary.action.search;

import org.obtedex.interlibrary.api.service.Service;

public interface SearchService extends Service<SearchRequest, SearchResponse> {
}
