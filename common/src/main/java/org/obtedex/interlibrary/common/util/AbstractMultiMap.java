/*
 * Keeps a multimap as a LinkedHashMap from each key to a collection of values, so keys iterate in
 * first-insertion order. The subclass picks the collection type through newValues, which decides
 * whether duplicates and order are kept. put and putAll create a key's collection on first use,
 * and remove(k, v) drops it once it is empty. get and asMap return the live internal collections,
 * so changes made through them change this map. The typed getters read only the first value of a
 * key.
 */
package org.obtedex.interlibrary.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A multimap over a linked hash map, whose value collections the subclass creates.
 *
 * @param <K> key type
 * @param <V> value type
 */
public abstract class AbstractMultiMap<K, V> implements MultiMap<K, V> {

    private final Map<K, Collection<V>> map;

    protected AbstractMultiMap() {
        this.map = new LinkedHashMap<>();
    }

    /**
     * this() runs first so the map exists before putAll fills it. A null multiMap leaves the map
     * empty.
     */
    protected AbstractMultiMap(MultiMap<K, V> multiMap) {
        this();
        putAll(multiMap);
    }

    abstract Collection<V> newValues();

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(K k) {
        return map.containsKey(k);
    }

    @Override
    public Collection<V> get(K k) {
        return map.get(k);
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public boolean put(K k, V v) {
        // Returns the collection's add result, so a set-backed subclass gives false for a
        // duplicate value even though the key now exists.
        return map.computeIfAbsent(k, key -> newValues()).add(v);
    }

    @Override
    public void putAll(K k, Iterable<V> iterable) {
        Collection<V> values = map.computeIfAbsent(k, key -> newValues());
        // An empty iterable still creates an empty collection for the key.
        iterable.forEach(values::add);
    }

    @Override
    public void putAll(MultiMap<K, V> multiMap) {
        if (multiMap != null) {
            multiMap.asMap().forEach(this::putAll);
        }
    }

    @Override
    public Collection<V> remove(K k) {
        return map.remove(k);
    }

    @Override
    public boolean remove(K k, V v) {
        Collection<V> values = map.get(k);
        boolean removed = values != null && values.remove(v);
        if (values != null && values.isEmpty()) {
            map.remove(k);
        }
        return removed;
    }

    @Override
    public Map<K, Collection<V>> asMap() {
        return map;
    }

    /**
     * The first value of a key as a string, or null.
     */
    @Override
    public String getString(K k) {
        return getString(k, null);
    }

    @Override
    public String getString(K k, String defaultValue) {
        Collection<V> values = map.get(k);
        V v = values != null && !values.isEmpty() ? values.iterator().next() : null;
        return v != null ? v.toString() : defaultValue;
    }

    @Override
    public Integer getInteger(K k, int defaultValue) {
        String s = getString(k);
        // For example, " 12 " gives 12. A first value that is not a number throws
        // NumberFormatException instead of returning the default.
        return s != null ? Integer.valueOf(s.trim()) : defaultValue;
    }

    @Override
    public Boolean getBoolean(K k, boolean defaultValue) {
        String s = getString(k);
        // Any text other than "true", ignoring case, gives false rather than the default.
        return s != null ? Boolean.valueOf(s.trim()) : defaultValue;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
