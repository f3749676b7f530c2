/*
 * Part of the stand-in for the maker's Z39.50 client (org.obtedex.z3950.client), written here.
 */
package org.obtedex.z3950.client;

/**
 * Receives each record of a search.
 */
@FunctionalInterface
public interface RecordListener {

    void onRecord(Record record);
}
