/*
 * Carries the outcome of one resolve: the status and message, the resolved description, and the
 * raw record map it came from. Error and empty responses built by ResolveAction leave both of
 * these null.
 */
package org.obtedex.interlibrary.action.resolve;

import java.util.Map;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.action.AbstractResponse;

/**
 * The resolved bibliographic description with the document it was found in.
 */
public class ResolveResponse extends AbstractResponse<ResolveRequest> {

    private final BibliographicDescription bibliographicDescription;

    /**
     * Stored as given and not copied, so it is the same map the resolve service filled.
     */
    private final Map<String, Object> document;

    public ResolveResponse(ResolveRequest request, Status status,
                           BibliographicDescription bibliographicDescription,
                           Map<String, Object> document,
                           String message) {
        super(request, status, message);
        this.bibliographicDescription = bibliographicDescription;
        this.document = document;
    }

    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public Map<String, Object> getDocument() {
        return document;
    }

    /**
     * Both keys are always written, with null values on error or empty responses.
     */
    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = super.asMap();
        map.put("description", bibliographicDescription);
        map.put("document", document);
        return map;
    }
}
