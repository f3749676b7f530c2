/*
 * Declares one accessor, key(), which returns a value of type K.
 */
package org.obtedex.interlibrary;

public interface LibraryKey<K> {

    K key();

}
