package org.obtedex.interlibrary.api;

/**
 * Creates the library groups; found through the service loader.
 */
public interface InterlibraryGroupProvider {

    /**
     * No checked exception is declared, so failures surface as unchecked ones.
     */
    InterlibraryGroup getInterlibraryGroup(InterlibraryGroupArguments arguments);
}
