package org.obtedex.interlibrary.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * A library: its identity, domain, groups, the rules that apply to it, and the services it offers
 * for a request.
 */
public interface Library {

    void setISIL(String isil);

    String getISIL();

    List<String> getAliases();

    void setName(String name);

    String getName();

    void setFullName(String name);

    String getFullName();

    boolean isInterlibrary();

    boolean isLastResort();

    void setDomain(Domain domain);

    Domain getDomain();

    String getDomainName();

    void setSubLibrary(boolean isSubLibrary);

    boolean isSubLibrary();

    Place getPlace();

    void addGroup(String group);

    List<String> getGroups();

    Predicate<Library> getGroupPredicate();

    void updateSelfPredicate(BiPredicate<Requester, String> selfPredicate);

    BiPredicate<Requester, String> getSelfPredicate();

    void updatePreferPredicate(Predicate<Library> preferPredicate);

    Predicate<Library> getPreferPredicate();

    void updateAcceptPredicate(Predicate<Library> acceptPredicate);

    Predicate<Library> getAcceptPredicate();

    void updateServicesPredicate(Predicate<LibraryService> servicesPredicate);

    Predicate<LibraryService> getServicesPredicate();

    boolean hasInterlibraryServices();

    Collection<LibraryService> getInterlibraryServices();

    boolean hasNonInterlibraryServices();

    Collection<LibraryService> getNonInterlibraryServices();

    boolean hasLastResortServices();

    Collection<LibraryService> getLastResortServices();

    /**
     * The key of the first service, or "9" that sorts after every priority key when there is none.
     */
    private static CharSequence firstKey(Collection<LibraryService> services, boolean randomized) {
        // An empty collection yields the fallback key instead of failing on next(), so libraries
        // without services of that kind still compare.
        if (services.isEmpty()) {
            return "9";
        }
        // Only the first service in iteration order counts, so the result follows priority only
        // when the collection iterates in priority order.
        LibraryService service = services.iterator().next();
        // The randomized key breaks ties between equal priorities at random; the simple key leaves
        // them equal.
        return randomized ? service.getRandomizedKey() : service.getSimpleKey();
    }

    /**
     * Orders libraries by the key of their first interlibrary service, random digits included. A
     * library without one sorts last. Keys compare as strings, so this follows numeric priority only
     * while every part is a single digit.
     */
    class InterlibraryComparator implements Comparator<Library>, Serializable {

        /**
         * Serializable, so sorted collections that hold this comparator can be serialized.
         */
        @Override
        public int compare(Library l1, Library l2) {
            return CharSequence.compare(firstKey(l1.getInterlibraryServices(), true),
                    firstKey(l2.getInterlibraryServices(), true));
        }
    }

    /**
     * Like the interlibrary comparator but on the simple key, so equal priorities compare as 0.
     */
    class NonInterlibraryComparator implements Comparator<Library>, Serializable {

        @Override
        public int compare(Library l1, Library l2) {
            // Two libraries whose first non-interlibrary services share a priority compare as 0,
            // so a sorted set keeps only one.
            return CharSequence.compare(firstKey(l1.getNonInterlibraryServices(), false),
                    firstKey(l2.getNonInterlibraryServices(), false));
        }
    }

    /**
     * Like the non-interlibrary comparator, on the last resort services.
     */
    class LastResortLibraryComparator implements Comparator<Library>, Serializable {

        @Override
        public int compare(Library l1, Library l2) {
            return CharSequence.compare(firstKey(l1.getLastResortServices(), false),
                    firstKey(l2.getLastResortServices(), false));
        }
    }
}
