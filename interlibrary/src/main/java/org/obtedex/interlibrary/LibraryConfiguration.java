package org.obtedex.interlibrary;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.obtedex.interlibrary.predicate.AcceptPredicate;
import org.obtedex.interlibrary.predicate.PreferPredicate;
import org.obtedex.interlibrary.predicate.SelfPredicate;

/**
 * A library configuration which can be injected into a LibraryFunctions function package
 */
public class LibraryConfiguration {

    /**
     * The ISIL.
     */
    private String isil;

    /**
     * The name of the library.
     */
    private String name;

    /**
     * The region of the library.
     */
    private String region;

    /**
     * The organization of the library.
     */
    private String organization;

    /**
     * The place of the library.
     */
    private Place place;

    /**
     * The group of libraries where this library belongs to.
     */
    private List<String> groups;

    /**
     * A default group predicate.
     */
    private Predicate<Library> groupPredicate;

    /**
     * Default predicate to test for self loaning.
     */
    private BiPredicate<Requester, String> selfPredicate;

    /**
     * Default predicate to test for general loaning.
     */
    private BiPredicate<Requester, String> acceptPredicate;

    /**
     * Default predicate to test for preferred loaning.
     */
    private BiPredicate<Requester, String> preferPredicate;

    /**
     * Services of this library which are acceptable by other libraries.
     */
    private Predicate<Library> servicesPredicate;

    /**
     * The self, accept and prefer predicates capture the ISIL given here; a later setIsil does not
     * rebuild them.
     */
    public LibraryConfiguration(String isil, String name, String region, String organization, Place place, List<String> groups) {
        this.isil = isil;
        this.name = name;
        this.region = region;
        this.organization = organization;
        this.place = place;
        this.groups = groups;
        // Group and services predicates start out accepting every library.
        this.groupPredicate = library -> true;
        this.selfPredicate = new SelfPredicate(isil);
        this.acceptPredicate = new AcceptPredicate(isil);
        this.preferPredicate = new PreferPredicate(isil);
        this.servicesPredicate = library -> true;
    }

    /**
     * Set ISIL.
     *
     * @param isil the isil
     */
    public void setIsil(String isil) {
        this.isil = isil;
    }

    /**
     * Get ISIL.
     *
     * @return the ISIL
     */
    public String getIsil() {
        return isil;
    }

    /**
     * Set name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set region.
     *
     * @param region the region
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Get region.
     *
     * @return the region
     */
    public String getRegion() {
        return region;
    }

    /**
     * Set organization.
     *
     * @param organization the organization
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * Get organization.
     *
     * @return the organization
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * Set place.
     *
     * @param place the place
     */
    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * Get place.
     *
     * @return the place
     */
    public Place getPlace() {
        return place;
    }

    /**
     * Set groups.
     *
     * @param groups the groups
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    /**
     * Add a group.
     *
     * @param group the group
     */
    public void addGroup(String group) {
        // Needs a non-null, mutable groups list.
        this.groups.add(group);
    }

    /**
     * Get groups.
     *
     * @return the group
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Update default group predicate.
     *
     * @param groupPredicate the group predicate to add
     */
    public void updateGroupPredicate(Predicate<Library> groupPredicate) {
        // Updates are combined with and, so each one narrows this predicate, starting from all.
        this.groupPredicate = this.groupPredicate.and(groupPredicate);
    }

    /**
     * Get group predicate.
     *
     * @return a group predicate
     */
    public Predicate<Library> getGroupPredicate() {
        return groupPredicate;
    }

    /**
     * Update default self predicate.
     *
     * @param selfPredicate the self predicate to add
     */
    public void updateSelfPredicate(BiPredicate<Requester, String> selfPredicate) {
        // Combined with or: a requester and ISIL pass when the default or any added predicate
        // accepts them.
        this.selfPredicate = this.selfPredicate.or(selfPredicate);
    }

    /**
     * Get self predicate.
     *
     * @return a self predicate
     */
    public BiPredicate<Requester, String> getSelfPredicate() {
        return selfPredicate;
    }

    /**
     * Update an accept predicate.
     *
     * @param acceptPredicate the accept predicate
     */
    public void updateAcceptPredicate(BiPredicate<Requester, String> acceptPredicate) {
        // Combined with or, like the self predicate, so updates only widen acceptance.
        this.acceptPredicate = this.acceptPredicate.or(acceptPredicate);
    }

    public BiPredicate<Requester, String> getPreferPredicate() {
        return preferPredicate;
    }

    public void updatePreferPredicate(BiPredicate<Requester, String> preferPredicate) {
        // Combined with or, like the self predicate, so updates only widen preference.
        this.preferPredicate = this.preferPredicate.or(preferPredicate);
    }

    /**
     * Get default accept predicate.
     *
     * @return an accept predicate
     */
    public BiPredicate<Requester, String> getAcceptPredicate() {
        return acceptPredicate;
    }

    /**
     * Update services predicate.
     *
     * @param servicesPredicate the services predicate.
     */
    public void updateServicesPredicate(Predicate<Library> servicesPredicate) {
        // Combined with and: each update narrows the set of accepted libraries, starting from all.
        this.servicesPredicate = this.servicesPredicate.and(servicesPredicate);
    }

    /**
     * Get services predicate.
     *
     * @return the services predicate
     */
    public Predicate<Library> getServicesPredicate() {
        return servicesPredicate;
    }

}
