package org.obtedex.interlibrary.api;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A service of a library for one holding, described by a map.
 */
public interface LibraryService {

    String getId();

    boolean isInterLibrary();

    /**
     * Boxed, so a service may have no priority at all.
     */
    Integer getPriority();

    Map<String, Object> getMap();

    void setISIL(String isil);

    String getISIL();

    String getCarrierType();

    List<String> getType();

    List<String> getMode();

    List<String> getDistribution();

    List<String> getCallnumber();

    List<String> getCollection();

    List<String> getShelfmark();

    boolean containsDate(Integer date);

    boolean isOnline();

    /**
     * The priority sort key with random digits, which orders services of the same priority at
     * random, but fixed for one service.
     */
    CharSequence getRandomizedKey();

    /**
     * The priority sort key.
     */
    CharSequence getSimpleKey();

    /**
     * A priority with random order comparator. Services with equal keys are ordered by their id,
     * so a sorted set keeps both.
     */
    class RandomizedKeyComparator implements Comparator<LibraryService>, Serializable {

        @Override
        public int compare(LibraryService s1, LibraryService s2) {
            int c = CharSequence.compare(s1.getRandomizedKey(), s2.getRandomizedKey());
            // String.valueOf turns a null id into "null", so services without an id still compare
            // instead of throwing. Two such services with equal keys compare as 0.
            return c != 0 ? c : String.valueOf(s1.getId()).compareTo(String.valueOf(s2.getId()));
        }

    }
}
