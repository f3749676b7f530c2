/*
 * Exposes a request's requester, bibliographic description, offset and size.
 */
package org.obtedex.interlibrary;

public interface Request {

    Requester getRequester();

    BibliographicDescription getBibliographicDescription();

    Integer getOffset();

    Integer getSize();

}
