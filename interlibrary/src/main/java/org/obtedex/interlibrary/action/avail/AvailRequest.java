/*
 * Carries the parameters of an availability lookup: which providers to ask, who asks, what is
 * sought, a library filter, paging, region ordering, advantage and handicap lists and two
 * switches. Instances come only from the nested Builder, whose constructor supplies defaults, so a
 * caller sets just what differs and then calls build. The static builder(AvailRequest) seeds a new
 * Builder from an existing request, so code can derive a changed request, such as one with another
 * offset, without rebuilding every field. build passes the builder's collections and map to the
 * request by reference, so later setter calls on the same builder can reach requests already
 * built.
 */
package org.obtedex.interlibrary.action.avail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;

import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.Library;
import org.obtedex.interlibrary.Request;
import org.obtedex.interlibrary.Requester;
import org.obtedex.interlibrary.predicate.TruePredicate;

public class AvailRequest implements Request {

    /**
     * Always the builder's HashSet, so duplicate provider names collapse and their order is not
     * kept.
     */
    private final Collection<String> providers;

    private final Requester requester;

    private final BibliographicDescription bibliographicDescription;

    /**
     * Filter applied to libraries; the builder sets a TruePredicate unless setPredicate is called.
     */
    private final Predicate<Library> predicate;

    /**
     * Paging start; the builder default is 0.
     */
    private final Integer offset;

    /**
     * Page length, 10 by default; AvailResponse.getStations cuts its list to this many entries
     * when it is above zero and keeps them all otherwise.
     */
    private final Integer size;

    /**
     * Stays null unless setRegionOrder is called, so readers must allow for null.
     */
    private final Map<String, Integer> regionOrder;

    /**
     * Advantage and handicap default to empty ArrayLists; their setters replace the list instead
     * of adding to it, unlike setProviders.
     */
    private final Collection<String> advantage;

    private final Collection<String> handicap;

    /**
     * The builder default is false.
     */
    private final Boolean isBibliographicDescriptionEnabled;

    /**
     * The builder default is true; it is read through isRegionEnabled.
     */
    private final Boolean enableRegion;

    /**
     * Private, so every instance goes through Builder.build.
     */
    private AvailRequest(Collection<String> providers,
                         Requester requester,
                         BibliographicDescription bibliographicDescription,
                         Predicate<Library> predicate,
                         Integer offset,
                         Integer size,
                         Map<String, Integer> regionOrder,
                         Collection<String> advantage,
                         Collection<String> handicap,
                         Boolean isBibliographicDescriptionEnabled,
                         Boolean enableRegion) {
        this.providers = providers;
        this.requester = requester;
        this.bibliographicDescription = bibliographicDescription;
        this.predicate = predicate;
        this.offset = offset;
        this.size = size;
        this.regionOrder = regionOrder;
        this.advantage = advantage;
        this.handicap = handicap;
        this.isBibliographicDescriptionEnabled = isBibliographicDescriptionEnabled;
        this.enableRegion = enableRegion;
    }

    @Override
    public Requester getRequester() {
        return requester;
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
    public BibliographicDescription getBibliographicDescription() {
        return bibliographicDescription;
    }

    public Collection<String> getProviders() {
        return providers;
    }

    public Predicate<Library> getPredicate() {
        return predicate;
    }

    public Map<String, Integer> getRegionOrder() {
        return regionOrder;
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

    public Boolean isRegionEnabled() {
        return enableRegion;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Preloads every field of the given request; providers are added into the new builder's own
     * set, while the other collections, the map and the predicate are shared by reference.
     */
    public static Builder builder(AvailRequest availRequest) {
        Builder builder = new Builder()
                .setProviders(availRequest.providers)
                .setRequester(availRequest.requester)
                .setBibliographicDescription(availRequest.bibliographicDescription)
                .setPredicate(availRequest.predicate)
                .setOffset(availRequest.offset)
                .setSize(availRequest.size)
                .setRegionOrder(availRequest.regionOrder)
                .setAdvantage(availRequest.advantage)
                .setHandicap(availRequest.handicap);
        // Neither flag has a setter, so each is copied with the matching enable or disable call;
        // unboxing here is sound because a builder only ever stores true or false in the flags.
        if (availRequest.isRegionEnabled()) {
            builder.enableRegion();
        } else {
            builder.disableRegion();
        }
        if (availRequest.isBibliographicDescriptionEnabled()) {
            builder.enableBibliographicDescription();
        } else {
            builder.disableBibliographicDescription();
        }
        return builder;
    }

    /**
     * Each setter returns this for chaining, and a field that is never set keeps its constructor
     * default.
     */
    public static class Builder {

        private Collection<String> providers;

        private Requester requester;

        private BibliographicDescription bibliographicDescription;

        private Integer offset;

        private Integer size;

        private Predicate<Library> predicate;

        private Map<String, Integer> regionOrder;

        private Collection<String> advantage;

        private Collection<String> handicap;

        private Boolean isBibliographicDescriptionEnabled;

        private Boolean isRegionEnabled;

        /**
         * requester, bibliographicDescription and regionOrder have no default and stay null until
         * set.
         */
        public Builder() {
            this.providers = new HashSet<>();
            this.offset = 0;
            this.size = 10;
            this.predicate = new TruePredicate();
            this.advantage = new ArrayList<>();
            this.handicap = new ArrayList<>();
            this.isBibliographicDescriptionEnabled = false;
            this.isRegionEnabled = true;
        }

        /**
         * Adds to the existing set instead of replacing it, so calls with [a, b] and then [b, c]
         * leave {a, b, c}; a null argument makes addAll throw NullPointerException.
         */
        public Builder setProviders(Collection<String> providers) {
            this.providers.addAll(providers);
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

        public Builder setPredicate(Predicate<Library> predicate) {
            this.predicate = predicate;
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

        public Builder setRegionOrder(Map<String, Integer> regionOrder) {
            this.regionOrder = regionOrder;
            return this;
        }

        public Builder setAdvantage(Collection<String> advantage) {
            this.advantage = advantage;
            return this;
        }

        public Builder setHandicap(Collection<String> handicap) {
            this.handicap = handicap;
            return this;
        }

        public Builder enableRegion() {
            this.isRegionEnabled = true;
            return this;
        }

        public Builder disableRegion() {
            this.isRegionEnabled = false;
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
         * Hands over the builder's own objects, so a later setProviders call on this builder also
         * grows the provider set of requests it has already built.
         */
        public AvailRequest build() {
            return new AvailRequest(providers,
                    requester,
                    bibliographicDescription,
                    predicate,
                    offset,
                    size,
                    regionOrder,
                    advantage,
                    handicap,
                    isBibliographicDescriptionEnabled,
                    isRegionEnabled);
        }
    }

    /**
     * Renders every field in bracketed key=value form, showing collections and the predicate
     * through their own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append("providers=").append(providers)
                .append(',')
                .append("requester=").append(requester)
                .append(',')
                .append("bibliographicDescription=").append(bibliographicDescription)
                .append(',')
                .append("predicates=").append(predicate)
                .append(',')
                .append("offset=").append(offset)
                .append(',')
                .append("size=").append(size)
                .append(',')
                .append("regionOrder=").append(regionOrder)
                .append(',')
                .append("advantage=").append(advantage)
                .append(',')
                .append("handicap=").append(handicap)
                .append(',')
                .append("isRegionEnabled=").append(isRegionEnabled())
                .append(',')
                .append("isBibliographicDescriptionEnabled=").append(isBibliographicDescriptionEnabled)
                .append(']');
        return sb.toString();
    }
}
