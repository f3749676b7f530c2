package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Library group predicate tests if the library is in the same group as the request.
 *
 */
public class LibraryGroupPredicate implements Predicate<Library> {

    private final String group;

    public LibraryGroupPredicate(String group) {
        this.group = group;
    }

    @Override
    public boolean test(Library library) {
        // A null group accepts every library. Otherwise the library's groups must contain it
        // exactly.
        return group == null || library.getGroups().contains(group);
    }
}
