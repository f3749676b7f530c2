/*
 * Holds one PQF search query together with a key, a requester and paging values, all fixed at
 * build time except the timeout. Callers fill a Builder, whose offset and size start at 0 and 10,
 * and build() hands every field to the private constructor. The target service comes from the
 * bibliographic description's source.
 */
package org.obtedex.interlibrary.z3950.action.pqf;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.Request;

/**
 * Search request.
 *
 */
public class PQFRequest implements Request {

    private final Requester requester;

    private final BibliographicDescription bibliographicDescription;

    private final Integer offset;

    private final Integer size;

    private final String pqf;

    /**
     * Passed through unchanged; nothing in this class reads or checks it beyond getKey.
     */
    private final String key;

    /**
     * Not final: setTimeout may change it after build, so it is the one field that can change on a
     * built request.
     */
    private Long timeout;

    private PQFRequest(Requester requester,
                       BibliographicDescription bibliographicDescription,
                       Integer offset, Integer size,
                       String pqf, String key, Long timeout) {
        this.requester = requester;
        this.bibliographicDescription = bibliographicDescription;
        this.offset = offset;
        this.size = size;
        this.pqf = pqf;
        this.key = key;
        this.timeout = timeout;
    }

    public Requester getRequester() {
        return requester;
    }

    @Override
    public String getService() {
        // Needs a bibliographic description; without one this throws NullPointerException.
        return bibliographicDescription.getSource();
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getSize() {
        return size;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public Long getTimeout() {
        return timeout;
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
        // Only the description and the PQF string appear; requester, key, paging and timeout are
        // omitted.
        StringBuilder sb = new StringBuilder();
        sb.append("[desc=").append(bibliographicDescription)
                .append(",pqf=").append(pqf)
                .append("]");
        return sb.toString();
    }

    public static class Builder {

        private Requester requester;

        private BibliographicDescription bibliographicDescription;

        private Integer offset;

        private Integer size;

        private String pqf;

        private String key;

        private Long timeout;

        /**
         * An untouched builder requests the first ten results, offset 0 and size 10. Requester,
         * description, query, key and timeout remain null until set.
         */
        public Builder() {
            this.offset = 0;
            this.size = 10;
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
         * A null argument replaces the default 0 rather than leaving it in place.
         */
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
         * Every call creates a separate request from the current builder values, so a builder can
         * be reused, and later setter calls leave earlier requests unchanged.
         */
        public PQFRequest build() {
            return new PQFRequest(requester,
                    bibliographicDescription,
                    offset,
                    size,
                    pqf,
                    key,
                    timeout);
        }
    }
}
