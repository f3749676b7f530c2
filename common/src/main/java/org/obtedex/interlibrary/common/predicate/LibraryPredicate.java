package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Library predicate tests if the library ISIL is the same as the given ISIL.
 *
 */
public class LibraryPredicate implements Predicate<Library> {

    private final String isil;

    public LibraryPredicate(String isil) {
        this.isil = isil;
    }

    @Override
    public boolean test(Library library) {
        // Passes when either ISIL is null. Only two differing non-null ISILs reject.
        return this.isil == null || library.getISIL() == null || library.getISIL().equals(isil);
    }
}
