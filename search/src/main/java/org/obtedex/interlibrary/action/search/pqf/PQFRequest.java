/*
 * Immutable request carrying a PQF query string, a key and a bibliographic description, with
 * service, requester, paging and timeout passed up to AbstractRequest. It can only be created
 * through the nested Builder. The builder's setters return it for chaining, and build hands the
 * current values to the private constructor. Offset and size default to 0 and 10, and every other
 * field defaults to null.
 */
package org.obtedex.interlibrary.action.search.pqf;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.AbstractRequest;
import org.obtedex.interlibrary.api.action.Request;

public class PQFRequest extends AbstractRequest implements Request {

    private final BibliographicDescription bibliographicDescription;

    private final String pqf;

    private final String key;

    /**
     * Private so that every instance comes from Builder.build and receives its defaults.
     */
    private PQFRequest(String service,
                       Requester requester,
                       BibliographicDescription bibliographicDescription,
                       Integer offset,
                       Integer size,
                       String pqf,
                       String key,
                       Long timeout) {
        super(service, requester, offset, size, timeout);
        this.bibliographicDescription = bibliographicDescription;
        this.pqf = pqf;
        this.key = key;
    }

    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public String getPQF() {
        return pqf;
    }

    public String getKey() {
        return key;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Returns only the raw query, so a log line shows the PQF text, or "null" if none was set.
        return pqf;
    }

    public static class Builder {

        private String service;

        private Requester requester;

        private BibliographicDescription bibliographicDescription;

        /**
         * These defaults hold unless a setter is called; passing null overrides them and reaches
         * AbstractRequest as null.
         */
        private Integer offset = 0;

        private Integer size = 10;

        private String pqf;

        private String key;

        private Long timeout;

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

        public Builder setOffset(Integer offset) {
            this.offset = offset;
            return this;
        }

        public Builder setSize(Integer size) {
            this.size = size;
            return this;
        }

        public Builder setPQF(String pqf) {
            this.pqf = pqf;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Each call creates a new request from the current values, so one builder can produce
         * several requests that differ in a single field.
         */
        public PQFRequest build() {
            return new PQFRequest(service, requester, bibliographicDescription, offset, size, pqf, key, timeout);
        }
    }

}
