/*
 * Tests each predicate class on its own, on libraries, requesters and services built by hand, with
 * no configuration behind them. The library and service helpers build the fixtures. Every service
 * starts with ISIL DE-1, which the pattern predicates may overwrite, so the tests read "isil" back
 * from the service map after each test call.
 */
package org.obtedex.interlibrary.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.common.predicate.AcceptPredicate;
import org.obtedex.interlibrary.common.predicate.CallnumberPredicate;
import org.obtedex.interlibrary.common.predicate.CollectionPredicate;
import org.obtedex.interlibrary.common.predicate.DatePredicate;
import org.obtedex.interlibrary.common.predicate.DomainPredicate;
import org.obtedex.interlibrary.common.predicate.LastResortPredicate;
import org.obtedex.interlibrary.common.predicate.LibraryGroupPredicate;
import org.obtedex.interlibrary.common.predicate.LibraryPredicate;
import org.obtedex.interlibrary.common.predicate.PreferPredicate;
import org.obtedex.interlibrary.common.predicate.SelfPredicate;
import org.obtedex.interlibrary.common.predicate.ShelfmarkPredicate;

class PredicatesTest {

    /**
     * The domain gets only a name (the second argument is null), and groups are added in the order
     * given.
     */
    static DefaultLibrary library(String isil, String domain, String... groups) {
        DefaultLibrary library = new DefaultLibrary();
        library.setISIL(isil);
        library.setDomain(new DefaultDomain(domain, null));
        for (String group : groups) {
            library.addGroup(group);
        }
        return library;
    }

    /**
     * A mutable LinkedHashMap, so predicates can replace "isil". The "info" value may be a map or
     * a list.
     */
    static DefaultLibraryService service(String id, Map<String, Object> info) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", "interlibrary");
        map.put("mode", "loan");
        map.put("carriertype", "volume");
        map.put("isil", "DE-1");
        map.put("info", info);
        return new DefaultLibraryService(map, id, "NRW", 0, 1, 1);
    }

    @Test
    void libraryPredicates() {
        DefaultLibrary library = library("DE-6", "NRW", "ZFL");
        assertTrue(new LibraryGroupPredicate("ZFL").test(library));
        assertFalse(new LibraryGroupPredicate("SFL").test(library));
        // A null group accepts every library.
        assertTrue(new LibraryGroupPredicate(null).test(library));
        assertTrue(new DomainPredicate("NRW").test(library));
        assertFalse(new DomainPredicate("GBV").test(library));
        assertTrue(new LibraryPredicate("DE-6").test(library));
        assertFalse(new LibraryPredicate("DE-7").test(library));
        assertFalse(new LastResortPredicate().test(library));
        library.setLastResort(true);
        assertTrue(new LastResortPredicate().test(library));
        assertTrue(new AcceptPredicate("DE-6").test(library));
        // With no ISILs given, AcceptPredicate accepts nothing.
        assertFalse(new AcceptPredicate().test(library));
        assertTrue(new PreferPredicate("DE-6").test(library));
        assertFalse(new PreferPredicate("DE-7").test(library));
        // After the swap, the group predicate asks for SFL. The library is only in ZFL, so it
        // fails.
        library.updateGroupPredicate(new LibraryGroupPredicate("SFL"));
        assertFalse(library.getGroupPredicate().test(library));
    }

    @Test
    void selfPredicateMatchesSubIsilsAndGroups() {
        // A hyphen continuation counts as the same library both ways: DE-6 matches DE-6-101, and
        // DE-6-101 matches DE-6. DE-61 does not match DE-6. The extra ISIL DE-465 matches for a
        // requester with no group but not for one in G2.
        SelfPredicate self = new SelfPredicate("G1", "DE-465");
        assertTrue(self.test(new DefaultRequester("NRW", "DE-6", "G1"), "DE-6-101"));
        assertTrue(self.test(new DefaultRequester("NRW", "DE-6-101", null), "DE-6"));
        assertTrue(self.test(new DefaultRequester("NRW", "DE-6", null), "DE-465"));
        assertFalse(self.test(new DefaultRequester("NRW", "DE-6", null), "DE-61"));
        assertFalse(self.test(new DefaultRequester("NRW", "DE-6", "G2"), "DE-465"));
    }

    @Test
    void datePredicateLooksAtHoldingGroups() {
        DefaultLibrary library = library("DE-6", "NRW");
        // The range counts both ends: 1990 and 2000 match, 2001 does not. A begindate-only entry,
        // here given as the string "2010", matches 2010 but not 2011.
        Map<String, Object> range = new LinkedHashMap<>(Map.of("begindate", 1990, "enddate", 2000));
        Map<String, Object> single = new LinkedHashMap<>(Map.of("begindate", "2010"));
        // The filter s -> true takes the service on unconditionally.
        library.addService(service("1", Map.of("holdings", Map.of("group", List.of(range, single)))), s -> true);
        DefaultLibrary openLibrary = library("DE-7", "NRW");
        // Here the holding group is a single map, not a list. With open set, years from 2015 on
        // match and 2014 does not.
        openLibrary.addService(service("2", Map.of("holdings", Map.of("group",
                new LinkedHashMap<>(Map.of("begindate", 2015, "open", true))))), s -> true);
        // A null year accepts any library.
        assertTrue(new DatePredicate(null).test(library));
        assertTrue(new DatePredicate(1990).test(library));
        assertTrue(new DatePredicate(2000).test(library));
        assertFalse(new DatePredicate(2001).test(library));
        assertTrue(new DatePredicate(2010).test(library));
        assertFalse(new DatePredicate(2011).test(library));
        assertTrue(new DatePredicate(2020).test(openLibrary));
        assertFalse(new DatePredicate(2014).test(openLibrary));
    }

    @Test
    void patternsMapServicesToIsils() {
        Map<String, Object> location = Map.of("callnumber", "Mag 4 A 12", "collection", "Fachbibliothek Chemie",
                "shelfmark", "XY 100");
        // Both patterns occur in the callnumber. Insertion order is kept, and the test expects the
        // first entry's DE-6-1.
        Map<Pattern, String> patterns = new LinkedHashMap<>();
        patterns.put(Pattern.compile("Mag"), "DE-6-1");
        patterns.put(Pattern.compile("4 A"), "DE-6-9");
        LibraryService service = service("1", Map.of("location", location));
        // the randomized sort key extends the simple one
        assertEquals(service.getSimpleKey().length() + 4, service.getRandomizedKey().length());
        assertTrue(new CallnumberPredicate(patterns).test(service));
        assertEquals("DE-6-1", service.getMap().get("isil"));
        // The location is given as a list here instead of a single map.
        service = service("2", Map.of("location", List.of(location)));
        assertTrue(new CollectionPredicate(Map.of(Pattern.compile("Fachbibliothek"), "DE-6-2")).test(service));
        assertEquals("DE-6-2", service.getMap().get("isil"));
        // A shelfmark pattern that finds nothing still passes the service, and it leaves the ISIL
        // at DE-6-2.
        assertTrue(new ShelfmarkPredicate(Map.of(Pattern.compile("AB"), "DE-6-3")).test(service));
        assertEquals("DE-6-2", service.getMap().get("isil"));
        // A matching shelfmark pattern overwrites the ISIL set by the collection.
        assertTrue(new ShelfmarkPredicate(Map.of(Pattern.compile("XY"), "DE-6-3")).test(service));
        assertEquals("DE-6-3", service.getMap().get("isil"));
    }
}
