/*
 * Matches a library only when its ISIL equals the configured preferred ISIL. A predicate built
 * without an ISIL rejects every library.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Prefer predicate tests the prefer ISIL.
 *
 */
public class PreferPredicate implements Predicate<Library> {

    private final String isil;

    public PreferPredicate() {
        this(null);
    }

    public PreferPredicate(String isil) {
        this.isil = isil;
    }

    @Override
    public boolean test(Library library) {
        return isil != null && isil.equals(library.getISIL());
    }
}
