package org.obtedex.interlibrary.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A MultiMap implementation with LinkedHashSet value collections.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class LinkedHashSetMultiMap<K, V> extends AbstractMultiMap<K, V> {

    /**
     * Starts with no keys.
     */
    public LinkedHashSetMultiMap() {
        super();
    }

    /**
     * Takes the entries of the given multimap, gathering each key's values in a LinkedHashSet.
     */
    public LinkedHashSetMultiMap(MultiMap<K, V> map) {
        super(map);
    }

    @Override
    Collection<V> newValues() {
        // Each key's values sit in insertion order, and re-putting the same value for a key adds
        // no duplicate entry.
        return new LinkedHashSet<>();
    }
}
