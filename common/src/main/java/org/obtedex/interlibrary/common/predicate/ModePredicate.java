package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * Mode predicate tests if the mode of the library service fits the mode of the request.
 *
 */
public class ModePredicate implements Predicate<LibraryService> {

    private final String mode;

    public ModePredicate(String mode) {
        this.mode = mode;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        // A null mode accepts every service. Otherwise the service's modes must contain it
        // exactly.
        return mode == null || libraryService.getMode().contains(mode);
    }
}
