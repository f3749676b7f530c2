package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * CarrierType predicate tests if the service carrierType is the same as the request.
 *
 */
public class CarrierTypePredicate implements Predicate<LibraryService> {

    private final String carriertype;

    public CarrierTypePredicate(String carriertype) {
        this.carriertype = carriertype;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        // Unlike most service filters, a null carrier type rejects every service instead of
        // accepting it.
        return carriertype != null && carriertype.equals(libraryService.getCarrierType());
    }
}
