/*
 * Carries the parameters of one availability check: the item's bibliographic description, filters
 * for libraries and library services, a domain ranking, advantage and handicap lists, and six
 * on/off flags, on top of the common request fields kept by AbstractRequest. Instances come only
 * from the nested Builder, whose constructor sets defaults and whose build method fills in
 * accept-all predicates before calling the private constructor. builder(AvailRequest) seeds a
 * builder from an existing request so a changed copy can be made. Fields are final but hold
 * references, so the collections, the map and the predicates stay shared with whoever supplied
 * them.
 */
package org.obtedex.interlibrary.action.avail;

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
import org.obtedex.interlibrary.api.action.AbstractRequest;
import org.obtedex.interlibrary.api.action.Request;

/**
 * A request to a service provider to check availability.
 */
public class AvailRequest
        extends AbstractRequest
        implements Request {

    /**
     * The bibliographic description to check availability.
     */
    private final BibliographicDescription bibliographicDescription;

    /**
     * Never null in a built request, because build substitutes a predicate that accepts every
     * library.
     */
    private final Predicate<Library> libraryPredicate;

    /**
     * Likewise never null after build; it defaults to accepting every library service.
     */
    private final Predicate<LibraryService> libraryServicePredicate;

    /**
     * The order of positions of the domains we would like to check.
     */
    private final Map<String, Integer> domainOrder;

    /**
     * The set of resources we advice (green list).
     */
    private final Collection<String> advantage;

    /**
     * The set of resources handicap (red list).
     */
    private final Collection<String> handicap;

    /**
     * The flags are boxed, so a setter given null stores null, and toString then fails when
     * unboxing this flag or isDomainEnabled.
     */
    private final Boolean isBibliographicDescriptionEnabled;

    /**
     * Printed by toString only when true; false by default.
     */
    private final Boolean isDomainEnabled;

    /**
     * False by default; the copying builder carries it over through setValidated.
     */
    private final Boolean isValidated;

    /**
     * False by default; read through isFilteredEnabled and set through
     * setFilteredLibrariesEnabled.
     */
    private final Boolean isFilteredEnabled;

    /**
     * Read through isDebug and set through setDebugEnabled; false by default.
     */
    private final Boolean isDebugEnabled;

    /**
     * The only flag that defaults to true; read through isFull and set through setFullLayout.
     */
    private final Boolean isFullLayoutEnabled;

    /**
     * The constructor of an avail request.
     *
     * @param service service
     * @param requester requester
     * @param offset offset
     * @param size size
     * @param timeout timeout
     * @param bibliographicDescription bibliographic description
     * @param libraryPredicate a predicate to filter libraries
     * @param libraryServicePredicate a predicate to filter services
     * @param domainOrder domain order
     * @param advantage advantage
     * @param handicap handicap
     * @param isBibliographicDescriptionEnabled if bibliographic description is enabled
     * @param isDomainEnabled domain enabled
     * @param isValidated is validated
     * @param isFilteredEnabled is filtered
     * @param isDebugEnabled is debugging (with result messages)
     * @param isFullLayoutEnabled full layout enabled
     */
    private AvailRequest(String service, Requester requester,
                         Integer offset, Integer size, Long timeout,
                         BibliographicDescription bibliographicDescription,
                         Predicate<Library> libraryPredicate,
                         Predicate<LibraryService> libraryServicePredicate,
                         Map<String, Integer> domainOrder,
                         Collection<String> advantage, Collection<String> handicap,
                         Boolean isBibliographicDescriptionEnabled, Boolean isDomainEnabled,
                         Boolean isValidated, Boolean isFilteredEnabled,
                         Boolean isDebugEnabled, Boolean isFullLayoutEnabled) {
        // Every argument is stored as given, with no copying or null checks; offset, size and
        // timeout are kept by the superclass.
        super(service, requester, offset, size, timeout);
        this.bibliographicDescription = bibliographicDescription;
        this.libraryPredicate = libraryPredicate;
        this.libraryServicePredicate = libraryServicePredicate;
        this.domainOrder = domainOrder;
        this.advantage = advantage;
        this.handicap = handicap;
        this.isBibliographicDescriptionEnabled = isBibliographicDescriptionEnabled;
        this.isDomainEnabled = isDomainEnabled;
        this.isValidated = isValidated;
        this.isFilteredEnabled = isFilteredEnabled;
        this.isDebugEnabled = isDebugEnabled;
        this.isFullLayoutEnabled = isFullLayoutEnabled;
    }

    /**
     * Get bibliographic description
     *
     * @return bibliographic description
     */
    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    /**
     * Get library predicate.
     *
     * @return library predicate
     */
    public Predicate<Library> getLibraryPredicate() {
        return libraryPredicate;
    }

    /**
     * Get library service predicate.
     *
     * @return library service predicate
     */
    public Predicate<LibraryService> getLibraryServicePredicate() {
        return libraryServicePredicate;
    }

    /**
     * Get domain order.
     *
     * @return domain order
     */
    public Map<String, Integer> getDomainOrder() {
        // May be null, since the builder gives the domain order no default; toString then leaves
        // it out.
        return domainOrder;
    }

    public Collection<String> getAdvantage() {
        // Unless replaced, this is the builder's default empty list, the same instance for every
        // request that builder makes.
        return advantage;
    }

    public Collection<String> getHandicap() {
        // Shared in the same way as the advantage list.
        return handicap;
    }

    public Boolean isBibliographicDescriptionEnabled() {
        // Returns the boxed value, which is null only if the builder setter was given null.
        return isBibliographicDescriptionEnabled;
    }

    public Boolean isDomainEnabled() {
        return isDomainEnabled;
    }

    public Boolean isFilteredEnabled() {
        return isFilteredEnabled;
    }

    public Boolean isValidated() {
        return isValidated;
    }

    public Boolean isDebug() {
        return isDebugEnabled;
    }

    public Boolean isFull() {
        return isFullLayoutEnabled;
    }

    public static Builder builder() {
        // A fresh builder starts from the defaults set in its constructor.
        return new Builder();
    }

    public static Builder builder(AvailRequest availRequest) {
        // Every field is copied by reference, collections and predicates included; a built
        // request's predicates are never null, so the null checks in their setters pass, and the
        // copy differs only in what the caller sets afterwards.
        Builder builder = new Builder()
                .setService(availRequest.getService())
                .setRequester(availRequest.getRequester())
                .setOffset(availRequest.getOffset())
                .setSize(availRequest.getSize())
                .setTimeout(availRequest.getTimeout())
                .setBibliographicDescription(availRequest.bibliographicDescription)
                .setLibraryPredicate(availRequest.libraryPredicate)
                .setLibraryServicePredicate(availRequest.libraryServicePredicate)
                .setDomainOrder(availRequest.domainOrder)
                .setAdvantage(availRequest.advantage)
                .setHandicap(availRequest.handicap);
        builder.setDomainEnabled(availRequest.isDomainEnabled);
        builder.setBibliographicDescriptionEnabled(availRequest.isBibliographicDescriptionEnabled);
        builder.setDebugEnabled(availRequest.isDebugEnabled);
        builder.setFullLayout(availRequest.isFullLayoutEnabled);
        builder.setFilteredLibrariesEnabled(availRequest.isFilteredEnabled);
        builder.setValidated(availRequest.isValidated);
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With only domainOrder {a=1} and isDomainEnabled true, the bracket part reads
        // [domainOrder={a=1},isDomainEnabled=true]; the predicates, the two lists and the other
        // four flags are never printed.
        sb.append(super.toString());
        sb.append("[");
        // Every entry starts with a comma; the first one's is dropped below.
        int start = sb.length();
        if (bibliographicDescription != null) {
            sb.append(",bibliographicDescription=").append(bibliographicDescription);
        }
        if (domainOrder != null) {
            sb.append(",domainOrder=").append(domainOrder);
        }
        // Unboxes the flag, so a null value throws NullPointerException here; a false flag is left
        // out.
        if (isDomainEnabled) {
            sb.append(",isDomainEnabled=").append(isDomainEnabled);
        }
        if (isBibliographicDescriptionEnabled) {
            sb.append(",isBibliographicDescriptionEnabled=").append(isBibliographicDescriptionEnabled);
        }
        // With no entries nothing is deleted and the bracket part is just [].
        if (sb.length() > start) {
            sb.deleteCharAt(start);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Obtain this request as a map.
     *
     * @return map constructed from request parameters
     */
    public Map<String, Object> asMap() {
        // Insertion order is kept, so "source" comes before "sourceid"; each key is left out when
        // its own value is null.
        Map<String, Object> map = new LinkedHashMap<>();
        // A request built without a bibliographic description gives an empty map.
        if (bibliographicDescription != null && bibliographicDescription.getSource() != null) {
            map.put("source", bibliographicDescription.getSource());
        }
        if (bibliographicDescription != null && bibliographicDescription.getSourceId() != null) {
            map.put("sourceid", bibliographicDescription.getSourceId());
        }
        return map;
    }

    /**
     * Mutable and reusable: build may be called repeatedly, and all requests made from one builder
     * share its lists, map and predicates by reference.
     */
    public static class Builder {

        private String service;
        private Requester requester;
        private BibliographicDescription bibliographicDescription;
        private Integer offset;
        private Integer size;
        private Long timeout;
        private Predicate<Library> libraryPredicate;
        private Predicate<LibraryService> libraryServicePredicate;
        private Map<String, Integer> domainOrder;
        private Collection<String> advantage;
        private Collection<String> handicap;
        private Boolean isBibliographicDescriptionEnabled;
        private Boolean isDomainEnabled;
        private Boolean isValidated;
        private Boolean isFiltered;
        private Boolean isDebug;
        private Boolean isFull;

        private Builder() {
            // Defaults are offset and size 0, no timeout, empty advantage and handicap lists, and
            // every flag false except full layout; service, requester, description and domain
            // order stay null.
            offset = 0;
            size = 0;
            timeout = null;
            advantage = new ArrayList<>();
            handicap = new ArrayList<>();
            isBibliographicDescriptionEnabled = false;
            isDomainEnabled = false;
            isValidated = false;
            isFiltered = false;
            isDebug = false;
            isFull = true;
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

        public Builder setLibraryPredicate(Predicate<Library> libraryPredicate) {
            // Rejects null with NullPointerException; to get the accept-all default, leave this
            // setter uncalled and let build supply it.
            Objects.requireNonNull(libraryPredicate);
            this.libraryPredicate = libraryPredicate;
            return this;
        }

        public Builder setLibraryServicePredicate(Predicate<LibraryService> libraryServicePredicate) {
            // Follows the same null rule as the library predicate.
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
            // Null is accepted and is also the default.
            this.timeout = timeout;
            return this;
        }

        public Builder setDomainOrder(Map<String, Integer> domainOrder) {
            this.domainOrder = domainOrder;
            return this;
        }

        public Builder setAdvantage(Collection<String> advantage) {
            // A null here replaces the empty default list and is stored as is.
            this.advantage = advantage;
            return this;
        }

        public Builder setHandicap(Collection<String> handicap) {
            this.handicap = handicap;
            return this;
        }

        public Builder setDomainEnabled(Boolean domainEnabled) {
            isDomainEnabled = domainEnabled;
            return this;
        }

        public Builder setBibliographicDescriptionEnabled(Boolean isBibliographicDescriptionEnabled) {
            this.isBibliographicDescriptionEnabled = isBibliographicDescriptionEnabled;
            return this;
        }

        public Builder setValidated(Boolean isValidated) {
            this.isValidated = isValidated;
            return this;
        }

        public Builder setDebugEnabled(Boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder setFullLayout(Boolean isFull) {
            this.isFull = isFull;
            return this;
        }

        public Builder setFilteredLibrariesEnabled(Boolean isFilteredEnabled) {
            this.isFiltered = isFilteredEnabled;
            return this;
        }

        public AvailRequest build() {
            if (libraryPredicate == null) {
                // The default is written into the builder field, so later builds from this builder
                // reuse the same predicate object.
                libraryPredicate = l -> true;
            }
            if (libraryServicePredicate == null) {
                libraryServicePredicate = l -> true;
            }
            // Arguments are positional, so the six flags must stay in the constructor's order;
            // swapping two of them would still compile.
            return new AvailRequest(service, requester, offset, size, timeout, bibliographicDescription,
                    libraryPredicate, libraryServicePredicate, domainOrder, advantage, handicap,
                    isBibliographicDescriptionEnabled, isDomainEnabled, isValidated, isFiltered, isDebug, isFull);
        }
    }
}
