/*
 * Matches a library only when its ISIL equals the configured one. With no ISIL, as set by the
 * no-argument constructor, it matches no library at all.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Accept predicate tests the accept library ISIL.
 *
 */
public class AcceptPredicate implements Predicate<Library> {

    private final String isil;

    public AcceptPredicate() {
        this(null);
    }

    public AcceptPredicate(String isil) {
        this.isil = isil;
    }

    @Override
    public boolean test(Library library) {
        return isil != null && isil.equals(library.getISIL());
    }
}
