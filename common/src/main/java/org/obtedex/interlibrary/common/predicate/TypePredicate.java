package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * Type predicate tests if the type of the library service is the same as of the request.
 *
 */
public class TypePredicate implements Predicate<LibraryService> {

    private final String type;

    public TypePredicate(String type) {
        this.type = type;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        // A null type accepts every service. Otherwise the service's types must contain it
        // exactly.
        return type == null || libraryService.getType().contains(type);
    }
}
