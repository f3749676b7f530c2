package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Last resort predicate tests if the library can only be used as last resort.
 *
 */
public class LastResortPredicate implements Predicate<Library> {

    /**
     * Only the library's own flag decides this. No request data is consulted.
     */
    @Override
    public boolean test(Library library) {
        return library.isLastResort();
    }
}
