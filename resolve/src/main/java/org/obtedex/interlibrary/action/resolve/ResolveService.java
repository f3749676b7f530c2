package org.obtedex.interlibrary.action.resolve;

import org.obtedex.interlibrary.api.service.Service;

/**
 * Typed resolve service.
 */
public interface ResolveService extends Service<ResolveRequest, ResolveResponse> {
}
