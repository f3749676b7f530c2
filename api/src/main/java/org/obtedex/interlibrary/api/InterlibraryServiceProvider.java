package org.obtedex.interlibrary.api;

/**
 * A service provider creates an interlibrary service from the given arguments.
 */
@FunctionalInterface
public interface InterlibraryServiceProvider {

    /**
     * Builds a service from the arguments; the caller owns the result and has to close it.
     */
    InterlibraryService getInterLibraryService(InterlibraryServiceArguments args);
}
