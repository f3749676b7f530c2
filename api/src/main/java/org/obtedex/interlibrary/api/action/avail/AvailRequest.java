/*
 * Describes one availability query: who asks, for which bibliographic description, which libraries
 * and library services qualify, paging, domain ordering, advantage and handicap lists, and several
 * flags. Instances come only from Builder, which starts from defaults (offset and size 0, empty
 * advantage and handicap lists, every flag false except isFull) and substitutes accept-all
 * predicates when none were set. builder(AvailRequest) loads an existing request into a new
 * builder so a variant can be derived. Timeout is the only field that can change after
 * construction, through setTimeout.
 */
package org.obtedex.interlibrary.api.action.avail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.Request;

public class AvailRequest implements Request {

    private final Requester requester;

    private final BibliographicDescription bibliographicDescription;

    /**
     * Never null after build, which substitutes an accept-all predicate when none was set.
     */
    private final Predicate<Library> libraryPredicate;

    private final Predicate<LibraryService> libraryServicePredicate;

    /**
     * Offset and size default to 0 in the builder, but setters accept null, and toString leaves
     * null values out.
     */
    private final Integer offset;

    private final Integer size;

    /**
     * The builder sets no default, so this map is null unless setDomainOrder was called.
     */
    private final Map<String, Integer> domainOrder;

    private final Collection<String> advantage;

    private final Collection<String> handicap;

    /**
     * The builder never leaves these flags null, which matters because toString and
     * builder(AvailRequest) unbox them directly.
     */
    private final Boolean isBibliographicDescriptionEnabled;

    private final Boolean isDomainEnabled;

    private final Boolean isValidated;

    private final Boolean isLenient;

    private final Boolean isDebug;

    private final Boolean isFull;

    /**
     * Not final so setTimeout can change it after construction; the builder default is null.
     */
    private Long timeout;

    private AvailRequest(Requester requester,
                         BibliographicDescription bibliographicDescription,
                         Predicate<Library> libraryPredicate,
                         Predicate<LibraryService> libraryServicePredicate,
                         Integer offset,
                         Integer size,
                         Long timeout,
                         Map<String, Integer> domainOrder,
                         Collection<String> advantage,
                         Collection<String> handicap,
                         Boolean isBibliographicDescriptionEnabled,
                         Boolean isDomainEnabled,
                         Boolean isValidated,
                         Boolean isLenient,
                         Boolean isDebug,
                         Boolean isFull) {
        this.requester = requester;
        this.bibliographicDescription = bibliographicDescription;
        this.libraryPredicate = libraryPredicate;
        this.libraryServicePredicate = libraryServicePredicate;
        this.offset = offset;
        this.size = size;
        this.timeout = timeout;
        this.domainOrder = domainOrder;
        this.advantage = advantage;
        this.handicap = handicap;
        this.isBibliographicDescriptionEnabled = isBibliographicDescriptionEnabled;
        this.isDomainEnabled = isDomainEnabled;
        this.isValidated = isValidated;
        this.isLenient = isLenient;
        this.isDebug = isDebug;
        this.isFull = isFull;
    }

    @Override
    public Requester getRequester() {
        return requester;
    }

    /**
     * Derived from the bibliographic description's source, so this throws NullPointerException on
     * a request built without a bibliographic description.
     */
    @Override
    public String getService() {
        return bibliographicDescription.getSource();
    }

    @Override
    public Integer getOffset() {
        return offset;
    }

    @Override
    public Integer getSize() {
        return size;
    }

    @Override
    public void setTimeout(Long duration) {
        this.timeout = duration;
    }

    @Override
    public Long getTimeout() {
        return timeout;
    }

    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public Predicate<Library> getLibraryPredicate() {
        return libraryPredicate;
    }

    public Predicate<LibraryService> getLibraryServicePredicate() {
        return libraryServicePredicate;
    }

    public Map<String,Integer> getDomainOrder() {
        return domainOrder;
    }

    public Collection<String> getAdvantage() {
        return advantage;
    }

    public Collection<String> getHandicap() {
        return handicap;
    }

    public Boolean isBibliographicDescriptionEnabled() {
        return isBibliographicDescriptionEnabled;
    }

    public Boolean isDomainEnabled() {
        return isDomainEnabled;
    }

    public Boolean isValidated() {
        return isValidated;
    }

    public Boolean isLenient() {
        return isLenient;
    }


    public Boolean isDebug() {
        return isDebug;
    }

    public Boolean isFull() {
        return isFull;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A fresh builder already has domain and bibliographic description disabled, debug off and
     * full on, so only debug and compact need explicit calls below; the domain and
     * bibliographic-description settings are set both ways anyway.
     */
    public static Builder builder(AvailRequest availRequest) {
        Builder builder = new Builder()
                .setRequester(availRequest.requester)
                .setBibliographicDescription(availRequest.bibliographicDescription)
                .setLibraryPredicate(availRequest.libraryPredicate)
                .setLibraryServicePredicate(availRequest.libraryServicePredicate)
                .setOffset(availRequest.offset)
                .setSize(availRequest.size)
                .setDomainOrder(availRequest.domainOrder)
                .setAdvantage(availRequest.advantage)
                .setHandicap(availRequest.handicap);
        if (availRequest.isDomainEnabled()) {
            builder.enableDomain();
        } else {
            builder.disableDomain();
        }
        if (availRequest.isBibliographicDescriptionEnabled()) {
            builder.enableBibliographicDescription();
        } else {
            builder.disableBibliographicDescription();
        }
        // Debug is only ever switched on, and compact only ever switches full off, so copying
        // needs a call just in those cases.
        if (availRequest.isDebug) {
            builder.debug();
        }
        if (!availRequest.isFull) {
            builder.compact();
        }
        return builder;
    }

    /**
     * Null fields are omitted and the two flags are printed only when true; for example, a request
     * with requester R, no bibliographic description, default offset and size, and domain enabled
     * prints [requester=R,offset=0,size=0,isDomainEnabled=true].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (requester != null) {
            sb.append("requester=").append(requester);
        }
        if (bibliographicDescription != null) {
            sb.append(",bibliographicDescription=").append(bibliographicDescription);
        }
        if (offset != null) {
            sb.append(",offset=").append(offset);
        }
        if (size != null) {
            sb.append(",size=").append(size);
        }
        if (domainOrder != null) {
            sb.append(",domainOrder=").append(domainOrder);
        }
        if (isDomainEnabled) {
            sb.append(",isDomainEnabled=").append(isDomainEnabled);
        }
        if (isBibliographicDescriptionEnabled) {
            sb.append(",isBibliographicDescriptionEnabled=").append(isBibliographicDescriptionEnabled);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns only the keys source and sourceid, in that order, each omitted when its value is
     * null; a null bibliographic description throws NullPointerException.
     */
    public Map<String, Object> asMap() {
        Map<String,Object> map = new LinkedHashMap<>();
        if (bibliographicDescription.getSource() != null) {
            map.put("source", bibliographicDescription.getSource());
        }
        if (bibliographicDescription.getSourceId() != null) {
            map.put("sourceid", bibliographicDescription.getSourceId());
        }
        return map;
    }

    /**
     * Mutable collector of request settings; every setter returns the same builder so calls can be
     * chained before build.
     */
    public static class Builder {

        private Requester requester;

        private BibliographicDescription bibliographicDescription;

        private Integer offset;

        private Integer size;

        private Long timeout;

        private Predicate<Library> libraryPredicate;

        private Predicate<LibraryService> libraryServicePredicate;

        private Map<String,Integer> domainOrder;

        private Collection<String> advantage;

        private Collection<String> handicap;

        private Boolean isBibliographicDescriptionEnabled;

        private Boolean isDomainEnabled;

        private Boolean isValidated;

        private Boolean isLenient;

        private Boolean isDebug;

        private Boolean isFull;

        /**
         * These defaults make a request built with no further calls page from offset 0 with size
         * 0, use empty advantage and handicap lists, and ask for full output.
         */
        private Builder() {
            this.offset = 0;
            this.size = 0;
            this.timeout = null;
            this.advantage = new ArrayList<>();
            this.handicap = new ArrayList<>();
            this.isDomainEnabled = false;
            this.isBibliographicDescriptionEnabled = false;
            this.isValidated = false;
            this.isLenient = false;
            this.isDebug = false;
            this.isFull = true;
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
         * Null is rejected with NullPointerException; to accept every library, leave the predicate
         * unset and build supplies one.
         */
        public Builder setLibraryPredicate(Predicate<Library> libraryPredicate) {
            Objects.requireNonNull(libraryPredicate);
            this.libraryPredicate = libraryPredicate;
            return this;
        }

        /**
         * Same rule as setLibraryPredicate: null throws, and an unset predicate becomes accept-all
         * at build time.
         */
        public Builder setLibraryServicePredicate(Predicate<LibraryService> libraryServicePredicate) {
            Objects.requireNonNull(libraryServicePredicate);
            this.libraryServicePredicate = libraryServicePredicate;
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

        public Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setDomainOrder(Map<String,Integer> domainOrder) {
            this.domainOrder = domainOrder;
            return this;
        }

        /**
         * The given collection is stored as passed, replacing the empty default list, so null is
         * accepted here.
         */
        public Builder setAdvantage(Collection<String> advantage) {
            this.advantage = advantage;
            return this;
        }

        public Builder setHandicap(Collection<String> handicap) {
            this.handicap = handicap;
            return this;
        }

        public Builder enableDomain() {
            this.isDomainEnabled = true;
            return this;
        }

        public Builder disableDomain() {
            this.isDomainEnabled = false;
            return this;
        }


        public Builder enableBibliographicDescription() {
            this.isBibliographicDescriptionEnabled = true;
            return this;
        }

        public Builder disableBibliographicDescription() {
            this.isBibliographicDescriptionEnabled = false;
            return this;
        }

        /**
         * One-way switch; no builder method sets validated back to false.
         */
        public Builder validated() {
            this.isValidated = true;
            return this;
        }

        /**
         * One-way switch like validated; a builder cannot be made non-lenient again.
         */
        public Builder lenient() {
            this.isLenient = true;
            return this;
        }

        public Builder debug() {
            this.isDebug = true;
            return this;
        }

        /**
         * Only way to clear isFull; once called, this builder can no longer produce a full
         * request.
         */
        public Builder compact() {
            this.isFull = false;
            return this;
        }

        /**
         * Writes the accept-all predicates into this builder's own fields, so later build calls
         * reuse them; requester and bibliographic description are passed through even when null.
         */
        public AvailRequest build() {
            if (libraryPredicate == null) {
                libraryPredicate = library -> true;
            }
            if (libraryServicePredicate == null) {
                libraryServicePredicate = libraryService -> true;
            }
            return new AvailRequest(requester, bibliographicDescription,
                    libraryPredicate, libraryServicePredicate,
                    offset, size, timeout, domainOrder, advantage, handicap,
                    isBibliographicDescriptionEnabled, isDomainEnabled,
                    isValidated, isLenient,
                    isDebug, isFull);
        }

    }

}
