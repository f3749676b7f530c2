/*
 * Decides whether a candidate ISIL counts as the requester's own library. The groups must agree
 * unless either one is unset, and the candidate must be tied to the requester's ISIL or equal the
 * configured ISIL.
 */
package org.obtedex.interlibrary.common.predicate;

import java.util.function.BiPredicate;

import org.obtedex.interlibrary.api.Requester;

/**
 * Self predicate tests if the current library is equal to the ISIL denoted.
 *
 */
public class SelfPredicate implements BiPredicate<Requester, String> {

    private final String group;

    private final String isil;

    public SelfPredicate(String isil) {
        this(null, isil);
    }

    public SelfPredicate(String group, String isil) {
        this.group = group;
        this.isil = isil;
    }

    @Override
    public boolean test(Requester requester, String isil) {
        // The parameter isil shadows the field, which is read only as this.isil. Example:
        // requester "DE-38" accepts "DE-38", "DE-38-101" and "DE", but not "DE-3".
        return (requester.getGroup() == null || group == null || requester.getGroup().equals(group)) &&
                (requester.getISIL().equals(isil) || isil.startsWith(requester.getISIL() + "-") ||
                        requester.getISIL().startsWith(isil + "-") || this.isil.equals(isil));
    }
}
