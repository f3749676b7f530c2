/*
 * Declares a map from each key to a collection of values, with single and bulk puts, removal by
 * key or by key and value, and a plain Map view.
 */
package org.obtedex.interlibrary.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MultiMap<K, V> {

    void clear();

    int size();

    boolean isEmpty();

    boolean containsKey(K key);

    Collection<V> get(K key);

    Set<K> keySet();

    boolean put(K key, V value);

    void putAll(K key, Iterable<V> value);

    Collection<V> remove(K key);

    boolean remove(K key, V value);

    Map<K, Collection<V>> asMap();

    void putAll(MultiMap<K, V> map);
}
