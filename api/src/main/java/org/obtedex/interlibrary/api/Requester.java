package org.obtedex.interlibrary.api;

/**
 * The library that asks for a title, with the domain and group it asks in and what it allows.
 */
public interface Requester {

    String getDomain();

    String getISIL();

    String getGroup();

    boolean isSelfAllowed();

    boolean isLocalAllowed();

    boolean isDomainAllowed();
}
