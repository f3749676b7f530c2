/*
 * Part of the stand-in for the maker's Z39.50 client (org.obtedex.z3950.client), written here.
 */
package org.obtedex.z3950.client;

/**
 * Is told the outcome of a search: the search status, the hit count, the number of records
 * returned, and the time taken.
 */
@FunctionalInterface
public interface SearchListener {

    void onSearch(int status, long total, int returned, long millis);
}
