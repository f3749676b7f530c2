package org.obtedex.interlibrary.api;

import java.io.Closeable;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * The configured libraries with their rules.
 */
public interface InterlibraryConfiguration extends Closeable {

    /**
     * The libraries by ISIL.
     */
    Map<String, Library> getLibraries();

    /**
     * Requester rules: a requester maps to the requester it asks as.
     */
    Map<Requester, Requester> getRequesterMap();

    /**
     * Map rules: an ISIL maps to the predicate that maps its holdings to another library.
     */
    Map<String, BiPredicate<Requester, Library>> getLibraryMapperMap();

    /**
     * The ISIL for a library identifier such as a sigel, or null.
     */
    String normalizeLibraryIdentifier(String identifier);
}
