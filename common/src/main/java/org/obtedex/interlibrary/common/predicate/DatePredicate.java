/*
 * Accepts every library when no year is requested. Otherwise it accepts a library when one of its
 * interlibrary services contains the year, and failing that, one of its non-interlibrary services.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Library;

/**
 * Date predicate tests if the library covers the requested date.
 *
 */
public class DatePredicate implements Predicate<Library> {

    private final Integer year;

    public DatePredicate(Integer year) {
        this.year = year;
    }

    @Override
    public boolean test(Library library) {
        return this.year == null
                || library.getInterlibraryServices().stream().anyMatch(service -> service.containsDate(year)) ||
                library.getNonInterlibraryServices().stream().anyMatch(service -> service.containsDate(year));
    }
}
