/*
 * Part of the stand-in for the maker's Z39.50 client (org.obtedex.z3950.client), written here.
 */
package org.obtedex.z3950.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A record as the server sent it, with its position in the result set.
 */
public class Record {

    private final int number;

    private final byte[] data;

    Record(int number, byte[] data) {
        this.number = number;
        this.data = data;
    }

    public int getNumber() {
        return number;
    }

    public InputStream asStream() {
        return new ByteArrayInputStream(data);
    }
}
