package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Domain predicate tests if the library is in the same domain as the request.
 *
 */
public class DomainPredicate implements Predicate<Library> {

    private final String domain;

    public DomainPredicate(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean test(Library library) {
        // Passes when either side has no domain. Only two differing non-null domains reject.
        return domain == null || library.getDomainName() == null || library.getDomainName().equals(domain);
    }
}
