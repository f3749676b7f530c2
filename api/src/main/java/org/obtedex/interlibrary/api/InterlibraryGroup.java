package org.obtedex.interlibrary.api;

import java.io.Closeable;
import java.util.List;

/**
 * Groups of libraries.
 */
public interface InterlibraryGroup extends Closeable {

    /**
     * The names of all groups that are assigned to libraries.
     */
    List<String> getAllGroups();

    /**
     * The ISILs of the members of a group.
     */
    List<String> getMembers(String group);

    /**
     * The groups of a library.
     */
    List<String> getGroups(String isil);
}
