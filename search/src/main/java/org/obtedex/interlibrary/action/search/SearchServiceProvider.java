/*
 * Factory found by ServiceLoader. SearchAction calls it with the full settings, the group name as
 * key, that group's settings and the arguments.
 */
package org.obtedex.interlibrary.action.search;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;

@FunctionalInterface
public interface SearchServiceProvider {

    Service<SearchRequest, SearchResponse> createService(Settings settings, String key,
                                                         Settings providerSettings, ServiceArguments arguments);
}
