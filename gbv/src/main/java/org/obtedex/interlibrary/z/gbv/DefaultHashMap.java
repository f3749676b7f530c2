package org.obtedex.interlibrary.z.gbv;

import java.util.HashMap;

/**
 * A map that answers a key it has no value for with the key itself, so a code without a
 * translation stands for itself.
 */
public class DefaultHashMap extends HashMap<String, Object> {

    @Override
    public Object get(Object key) {
        // This uses containsKey, not a null check, so a key mapped to null still returns null.
        return containsKey(key) ? super.get(key) : key;
    }
}
