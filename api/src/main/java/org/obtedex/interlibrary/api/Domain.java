package org.obtedex.interlibrary.api;

/**
 * A domain of libraries, such as a library network, with the organization that runs it.
 */
public interface Domain extends Comparable<Domain> {

    /**
     * Domain extends Comparable, so implementations must define an ordering.
     */
    String getName();

    String getOrganization();
}
