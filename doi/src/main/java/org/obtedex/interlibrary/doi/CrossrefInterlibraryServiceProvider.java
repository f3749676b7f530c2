/*
 * Factory for the DOI service: each getInterLibraryService call builds a new
 * CrossrefInterlibraryService from the given arguments, and the factory keeps no state of its own.
 */
package org.obtedex.interlibrary.doi;

import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.InterlibraryServiceProvider;

public class CrossrefInterlibraryServiceProvider implements InterlibraryServiceProvider {

    @Override
    public InterlibraryService getInterLibraryService(InterlibraryServiceArguments arguments) {
        return new CrossrefInterlibraryService(arguments);
    }
}
