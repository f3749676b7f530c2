/*
 * Gives a library service an ISIL when one of its call numbers matches a configured pattern. It
 * then accepts every service, so in a filter chain it enriches the service and removes nothing.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obtedex.interlibrary.api.LibraryService;

/**
 * Regex matching with callnumbers of library service
 *
 */
public class CallnumberPredicate implements Predicate<LibraryService> {

    private final Map<Pattern, String> patterns;

    public CallnumberPredicate(Map<Pattern, String> patterns) {
        this.patterns = patterns;
    }

    @Override
    public boolean test(LibraryService libraryService) {
        if (patterns != null) {
            patterns.entrySet().forEach(e -> check(libraryService, e));
        }
        // always true, just fill up ISIL data
        return true;
    }

    private void check(LibraryService service, Map.Entry<Pattern, String> entry) {
        for (String callnumber : service.getCallnumber()) {
            Matcher matcher = entry.getKey().matcher(callnumber);
            // lookingAt succeeds whenever matches does, so in effect this is a prefix match:
            // pattern "ABC" hits "ABC 123". If several patterns or call numbers match, the last
            // match in map iteration order sets the ISIL.
            if ((matcher.matches() || matcher.lookingAt()) && (entry.getValue() != null)) {
                service.setISIL(entry.getValue());
            }
        }
    }
}
