/*
 * Sets the ISIL of a library service when one of its collection names matches a configured
 * pattern. The test itself always passes, so the predicate changes the service and never filters
 * it out.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * Collection predicate tests if the collection matches patterns of library services.
 *
 */
public class CollectionPredicate implements Predicate<LibraryService> {

    private final Map<Pattern, String> patterns;

    public CollectionPredicate(Map<Pattern, String> patterns) {
        this.patterns = patterns;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        if (patterns != null) {
            patterns.entrySet().forEach(entry -> check(libraryService, entry));
        }
        // always true, just fill up ISIL data
        return true;
    }

    private void check(LibraryService service, Map.Entry<Pattern, String> entry) {
        for (String string : service.getCollection()) {
            Matcher matcher = entry.getKey().matcher(string);
            // A pattern mapped to null never changes the ISIL. Otherwise a prefix match is enough,
            // and when several entries match, the one visited last overwrites the earlier ones.
            if ((matcher.matches() || matcher.lookingAt()) && (entry.getValue() != null)) {
                service.setISIL(entry.getValue());
            }
        }
    }
}
