package org.obtedex.interlibrary;

import java.io.IOException;
import java.util.List;

/**
 * A provider for a set of groups for a library
 */
public interface LibraryGroupProvider {

    /**
     * Library adds configured groups to the returned list, so it must be mutable.
     */
    List<String> getGroups(String isil) throws IOException;
}
