/*
 * Replaces a library's identity with a registry entry from the configuration, looked up by the
 * configured ISIL, and reports whether a mapping was requested.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.function.BiPredicate;

import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.Requester;

/**
 * Library map predicate tests and fills out the mapped library.
 *
 */
public class LibraryMapPredicate implements BiPredicate<Requester, Library> {

    private final InterlibraryConfiguration interlibraryConfiguration;

    private final String isil;

    public LibraryMapPredicate(InterlibraryConfiguration interlibraryConfiguration, String isil) {
        this.interlibraryConfiguration = interlibraryConfiguration;
        this.isil = isil;
    }

    @Override
    public boolean test(Requester requester, Library library) {
        // A null, empty or "*" ISIL means no mapping. The library is left untouched and the test
        // fails.
        if (isil == null || isil.isEmpty() || "*".equals(isil)) {
            return false;
        }
        Library newLibrary = interlibraryConfiguration.getLibraries().get(isil);
        // An ISIL with no registry entry still returns true and leaves the library unchanged. The
        // requester argument is never read.
        if (newLibrary != null) {
            // ISIL, name, full name and domain are written onto the caller's library object in
            // place.
            library.setISIL(newLibrary.getISIL());
            library.setName(newLibrary.getName());
            library.setFullName(newLibrary.getFullName());
            library.setDomain(newLibrary.getDomain());
        }
        return true;
    }
}
