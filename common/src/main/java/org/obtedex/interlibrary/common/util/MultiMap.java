/*
 * Declares a map from each key to a collection of values. put and remove work on single key-value
 * pairs, and putAll takes a whole iterable or another multimap. Typed getters read a key as a
 * string, integer or boolean, with fallback defaults.
 */
package org.obtedex.interlibrary.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Multimap interface with some utility methods.
 *
 * @param <K> key
 * @param <V> value
 */
public interface MultiMap<K, V> {

    void clear();

    int size();

    boolean isEmpty();

    boolean containsKey(K k);

    Collection<V> get(K k);

    Set<K> keySet();

    boolean put(K k, V v);

    void putAll(K k, Iterable<V> iterable);

    void putAll(MultiMap<K, V> multiMap);

    Collection<V> remove(K k);

    boolean remove(K k, V v);

    Map<K, Collection<V>> asMap();

    String getString(K k);

    String getString(K k, String defaultValue);

    Integer getInteger(K k, int defaultValue);

    Boolean getBoolean(K k, boolean defaultValue);
}
