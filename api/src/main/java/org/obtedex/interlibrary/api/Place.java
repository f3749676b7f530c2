package org.obtedex.interlibrary.api;

/**
 * The place of a library.
 */
public interface Place extends Comparable<Place> {

    String getName();

    boolean isPublic();
}
