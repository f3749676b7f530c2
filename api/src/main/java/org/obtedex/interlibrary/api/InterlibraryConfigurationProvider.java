package org.obtedex.interlibrary.api;

import java.io.IOException;

/**
 * Creates the library configuration; found through the service loader.
 */
public interface InterlibraryConfigurationProvider {

    /**
     * Building a configuration may fail with an IOException, unlike building groups.
     */
    InterlibraryConfiguration getLibraryConfiguration(InterlibraryConfigurationArguments arguments) throws IOException;
}
