/*
 * Factory found by ServiceLoader. CQLAction passes it the full settings, the group name as key,
 * that group's settings and the arguments.
 */
package org.obtedex.interlibrary.action.search.cql;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

@FunctionalInterface
public interface CQLServiceProvider {

    Service<CQLRequest, CQLResponse> createService(Settings settings, String key,
                                                   Settings providerSettings, ServiceArguments arguments);
}
