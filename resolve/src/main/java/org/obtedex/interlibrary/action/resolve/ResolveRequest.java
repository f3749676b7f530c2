/*
 * Carries the bibliographic description to resolve, plus the service name, requester and timeout,
 * into a resolve run. Instances are made only through the nested builder, and every builder field
 * left unset reaches the request as null.
 */
package org.obtedex.interlibrary.action.resolve;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.AbstractRequest;
import org.obtedex.interlibrary.api.action.Request;

/**
 * A request to resolve a bibliographic description to the source and source ID of a title.
 */
public class ResolveRequest extends AbstractRequest implements Request {

    private final BibliographicDescription bibliographicDescription;

    /**
     * Private, so build() is the only way to create a request.
     */
    private ResolveRequest(String service, Requester requester, Long timeout,
                           BibliographicDescription bibliographicDescription) {
        // The fixed 0 and 1 are passed for every resolve request, so the builder has no way to
        // change them.
        super(service, requester, 0, 1, timeout);
        this.bibliographicDescription = bibliographicDescription;
    }

    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return super.toString() + "[description=" + bibliographicDescription + "]";
    }

    /**
     * build() checks nothing. ActionExecutorTest shows that a null service makes the executor run
     * every service, and a named one runs only that service.
     */
    public static class Builder {

        private String service;

        private Requester requester;

        private Long timeout;

        private BibliographicDescription bibliographicDescription;

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setRequester(Requester requester) {
            this.requester = requester;
            return this;
        }

        public Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setBibliographicDescription(BibliographicDescription bibliographicDescription) {
            this.bibliographicDescription = bibliographicDescription;
            return this;
        }

        public ResolveRequest build() {
            return new ResolveRequest(service, requester, timeout, bibliographicDescription);
        }
    }
}
