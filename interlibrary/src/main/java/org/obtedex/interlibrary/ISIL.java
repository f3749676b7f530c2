/*
 * Wraps a string as a LibraryKey; key() returns it exactly as given.
 */
package org.obtedex.interlibrary;

/**
 * ISIL.
 */
public class ISIL implements LibraryKey<String> {

    private final String key;

    public ISIL(String key) {
        this.key = key;
    }

    @Override
    public String key() {
        return key;
    }
}
