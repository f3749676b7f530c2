/*
 * CQL request that holds a bibliographic description and a query string alongside the service,
 * requester, paging and timeout values kept by AbstractRequest. Callers build it through the
 * nested Builder, which chains setters and hands every value to the constructor without checks.
 */
package org.obtedex.interlibrary.action.search.cql;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.AbstractRequest;
import org.obtedex.interlibrary.api.action.Request;

public class CQLRequest extends AbstractRequest implements Request {

    private final BibliographicDescription bibliographicDescription;

    private final String cql;

    /**
     * Protected, so instances come from Builder or a subclass.
     */
    protected CQLRequest(String service, Requester requester, Integer offset, Integer size, Long timeout,
                         BibliographicDescription bibliographicDescription, String cql) {
        super(service, requester, offset, size, timeout);
        this.bibliographicDescription = bibliographicDescription;
        this.cql = cql;
    }

    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public String getCQL() {
        return cql;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Adds the description and query to the base text as "[description=...,cql=...]".
        return super.toString() + "[description=" + bibliographicDescription + ",cql=" + cql + "]";
    }

    /**
     * Holds values until build. Nothing is validated, so unset fields other than offset and size
     * arrive as null.
     */
    public static class Builder {

        private String service;

        private Requester requester;

        private BibliographicDescription bibliographicDescription;

        private Integer offset;

        private Integer size;

        private String cql;

        private Long timeout;

        /**
         * Without setters the request asks for offset 0 and size 10, the first ten hits, with a
         * null timeout.
         */
        public Builder() {
            this.offset = 0;
            this.size = 10;
        }

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setRequester(Requester requester) {
            this.requester = requester;
            return this;
        }

        public Builder setBibliographicDescription(BibliographicDescription bibliographicDescription) {
            this.bibliographicDescription = bibliographicDescription;
            return this;
        }

        /**
         * A null argument overrides the default offset of 0 with null.
         */
        public Builder setOffset(Integer offset) {
            this.offset = offset;
            return this;
        }

        /**
         * A null argument overrides the default size of 10 with null.
         */
        public Builder setSize(Integer size) {
            this.size = size;
            return this;
        }

        public Builder setCQL(String cql) {
            this.cql = cql;
            return this;
        }

        public Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public CQLRequest build() {
            return new CQLRequest(service, requester, offset, size, timeout,
                    bibliographicDescription, cql);
        }
    }
}
