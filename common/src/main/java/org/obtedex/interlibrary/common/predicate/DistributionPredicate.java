package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * Distribution predicate tests if the library service resource is in the requested distribution area.
 *
 */
public class DistributionPredicate implements Predicate<LibraryService> {

    private final String distribution;

    public DistributionPredicate(String distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        // A null distribution accepts every service. Otherwise the service's distribution values
        // must contain it exactly.
        return distribution == null || libraryService.getDistribution().contains(distribution);
    }
}
