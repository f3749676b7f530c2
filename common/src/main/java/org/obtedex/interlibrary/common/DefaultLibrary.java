/*
 * Holds one library's identity, flags, addresses and the services found for it, together with
 * predicates that decide which requesters count as the library itself, which other libraries it
 * accepts or prefers, and which services it takes. Services enter through addService, which tests
 * the library-wide service predicate and then a per-call predicate, and files each service into
 * one of three sorted sets; firstService reads them back in a fixed order. setISIL must run before
 * updateSelfPredicate, because it builds the self predicate that updates OR onto, and calling it
 * again later replaces anything OR-ed in. Equality, ordering and hashing go by ISIL alone.
 */
package org.obtedex.interlibrary.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.obtedex.interlibrary.api.Domain;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryNotificationAddress;
import org.obtedex.interlibrary.api.LibraryPostalAddress;
import org.obtedex.interlibrary.api.LibrarySenderAddress;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Place;
import org.obtedex.interlibrary.api.Requester;

public class DefaultLibrary implements Library, Comparable<DefaultLibrary> {

    private String isil;

    private List<String> aliases;

    private String name;

    private String fullName;

    private Domain domain;

    private boolean isInterlibrary;

    private boolean isSubLibrary;

    private boolean isLastResort;

    private Place place;

    private List<String> groups;

    private Predicate<Library> groupPredicate = library -> true;

    // true if the requester is this library itself, set up in setISIL
    private BiPredicate<Requester, String> selfPredicate;

    /**
     * Rejects every library until updateAcceptPredicate adds a condition; fromLibrary replaces it
     * with the source library's predicate.
     */
    private Predicate<Library> acceptPredicate = library -> false;

    /**
     * Likewise no library is preferred until updatePreferPredicate adds a condition.
     */
    private Predicate<Library> preferPredicate = library -> false;

    // true if predicate evaluates true, means this library service is accepted
    private Predicate<LibraryService> servicesPredicate = library -> true;

    /**
     * The library priority is only stored and returned here; addService tests each service's own
     * priority, not this one.
     */
    private Integer priority;

    /**
     * Each successful addService call files a service into exactly one of these three sets.
     */
    private SortedSet<LibraryService> interlibraryServices;

    private SortedSet<LibraryService> nonInterlibraryServices;

    private SortedSet<LibraryService> lastResortServices;

    private LibrarySenderAddress senderAddress;

    private LibraryNotificationAddress notificationAddress;

    private LibraryPostalAddress postalAddress;

    private String activeEmail;

    private String passiveEmail;

    private String reservationEmail;

    private Map<String, Object> data;

    public DefaultLibrary() {
        // One comparator instance orders all three sets. A TreeSet treats comparator-equal
        // elements as duplicates, so a service the comparator ranks equal to one already present
        // is not added again.
        Comparator<LibraryService> comparator = new LibraryService.RandomizedKeyComparator();
        this.interlibraryServices = new TreeSet<>(comparator);
        this.nonInterlibraryServices = new TreeSet<>(comparator);
        this.lastResortServices = new TreeSet<>(comparator);
        this.groups = new ArrayList<>();
        this.aliases = new ArrayList<>();
    }

    /**
     * Builds a copy carrying the predicates, the group and alias lists as the source returns them,
     * the ISIL, name, domain and the three flags; full name, place, priority, addresses, e-mails,
     * raw data and services keep their defaults. A null source gives null.
     */
    public static DefaultLibrary fromLibrary(Library library) {
        if (library != null) {
            DefaultLibrary defaultLibrary = new DefaultLibrary();
            defaultLibrary.groupPredicate = library.getGroupPredicate();
            defaultLibrary.acceptPredicate = library.getAcceptPredicate();
            defaultLibrary.preferPredicate = library.getPreferPredicate();
            defaultLibrary.servicesPredicate = library.getServicesPredicate();
            defaultLibrary.groups = library.getGroups();
            defaultLibrary.aliases = library.getAliases();
            // The ISIL is assigned directly rather than through setISIL, so the copy's self
            // predicate stays null until setISIL is called on it.
            defaultLibrary.isil = library.getISIL();
            defaultLibrary.name = library.getName();
            defaultLibrary.domain = library.getDomain();
            defaultLibrary.isInterlibrary = library.isInterlibrary();
            defaultLibrary.isLastResort = library.isLastResort();
            defaultLibrary.isSubLibrary = library.isSubLibrary();
            return defaultLibrary;
        }
        return null;
    }

    @Override
    public void setISIL(String isil) {
        this.isil = isil;
        // The lambda matches when the requester's ISIL equals the given ISIL, when either one
        // extends the other after a hyphen, or when the given ISIL is this library's own. Example:
        // requester "AB-1" and given ISIL "AB-1-x" match because "AB-1-x" starts with "AB-1-",
        // while "AB-10" does not, since the hyphen is required. A null requester ISIL throws when
        // the predicate is evaluated.
        this.selfPredicate = (requester, theISIL) ->
                requester.getISIL().equals(theISIL) ||
                        theISIL.startsWith(requester.getISIL() + "-") ||
                        requester.getISIL().startsWith(theISIL + "-") ||
                        this.isil.equals(theISIL);
    }

    @Override
    public String getISIL() {
        return isil;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setFullName(String name) {
        this.fullName = name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setInterlibrary(boolean interlibrary) {
        this.isInterlibrary = interlibrary;
    }

    @Override
    public boolean isInterlibrary() {
        return isInterlibrary;
    }

    public void setLastResort(boolean lastresort) {
        this.isLastResort = lastresort;
    }

    @Override
    public boolean isLastResort() {
        return isLastResort;
    }

    @Override
    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public String getDomainName() {
        // Throws NullPointerException when no domain has been set.
        return domain.getName();
    }

    @Override
    public void setSubLibrary(boolean isSubLibrary) {
        this.isSubLibrary = isSubLibrary;
    }

    @Override
    public boolean isSubLibrary() {
        return isSubLibrary;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public void addGroup(String group) {
        // Appends to whichever list is currently held, which after setGroups or fromLibrary is the
        // list passed in; the default ArrayList keeps duplicates.
        groups.add(group);
    }

    @Override
    public List<String> getGroups() {
        return groups;
    }

    public void updateGroupPredicate(Predicate<Library> groupPredicate) {
        // The group predicate starts true and narrows by AND, so each update restricts the
        // libraries further; accept and prefer predicates only widen by OR.
        this.groupPredicate = this.groupPredicate.and(groupPredicate);
    }

    @Override
    public Predicate<Library> getGroupPredicate() {
        return groupPredicate;
    }

    @Override
    public void updateSelfPredicate(BiPredicate<Requester, String> selfPredicate) {
        // Requires setISIL to have run first, since OR-ing onto a null self predicate throws;
        // afterwards the predicate matches if the built-in check or any added predicate does.
        this.selfPredicate = this.selfPredicate.or(selfPredicate);
    }

    public BiPredicate<Requester, String> getSelfPredicate() {
        return selfPredicate;
    }

    @Override
    public void updatePreferPredicate(Predicate<Library> preferPredicate) {
        this.preferPredicate = this.preferPredicate.or(preferPredicate);
    }

    @Override
    public Predicate<Library> getPreferPredicate() {
        return preferPredicate;
    }

    @Override
    public void updateAcceptPredicate(Predicate<Library> acceptPredicate) {
        this.acceptPredicate = this.acceptPredicate.or(acceptPredicate);
    }

    @Override
    public Predicate<Library> getAcceptPredicate() {
        return acceptPredicate;
    }

    @Override
    public void updateServicesPredicate(Predicate<LibraryService> servicesPredicate) {
        // Each call adds a further condition with AND, so a service must pass every predicate
        // supplied so far.
        this.servicesPredicate = this.servicesPredicate.and(servicesPredicate);
    }

    @Override
    public Predicate<LibraryService> getServicesPredicate() {
        return servicesPredicate;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * @return the priority number of a library
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Returns false without storing when either predicate rejects; otherwise files the service and
     * returns true, even if the target set already held an equal entry. The library-wide predicate
     * is tested first, so the per-call predicate never sees services this library rejects.
     */
    public boolean addService(LibraryService service, Predicate<LibraryService> servicePredicate) {
        // accept service?
        if (!servicesPredicate.test(service)) {
            return false;
        }
        // add service only if positive check on predicate
        if (!servicePredicate.test(service)) {
            return  false;
        }
        // add to lastResortServices if this library is a last resort
        // add to interLibraryServices if is interlibrary service and priority
        // is not equal to 9
        // add to nonInterLibraryServices if is non interlibrary or
        // not in the previous case
        if (isLastResort) {
            lastResortServices.add(service);
        } else if (service.isInterLibrary() && service.getPriority() != 9) {
            interlibraryServices.add(service);
        } else {
            nonInterlibraryServices.add(service);
        }
        return true;
    }

    /**
     * Returns the lowest entry, by the shared comparator, of the first non-empty set in the order
     * interlibrary, non-interlibrary, last resort, or null when all three are empty.
     */
    public LibraryService firstService() {
        if (!interlibraryServices.isEmpty()) {
            return interlibraryServices.first();
        }
        if (!nonInterlibraryServices.isEmpty()) {
            return nonInterlibraryServices.first();
        }
        if (!lastResortServices.isEmpty()) {
            return lastResortServices.first();
        }
        return null;
    }

    public boolean hasInterlibraryServices() {
        return !interlibraryServices.isEmpty();
    }

    @Override
    public Collection<LibraryService> getInterlibraryServices() {
        // Returns the live set, so changes made through it alter this library's services.
        return interlibraryServices;
    }

    public boolean hasNonInterlibraryServices() {
        return !nonInterlibraryServices.isEmpty();
    }

    @Override
    public Collection<LibraryService> getNonInterlibraryServices() {
        return nonInterlibraryServices;
    }

    public boolean hasLastResortServices() {
        return !lastResortServices.isEmpty();
    }

    public Collection<LibraryService> getLastResortServices() {
        return lastResortServices;
    }

    public void setSenderAddress(LibrarySenderAddress senderAddress) {
        this.senderAddress = senderAddress;
    }

    public LibrarySenderAddress getSenderAddress() {
        return senderAddress;
    }

    public void setNotificationAddress(LibraryNotificationAddress notificationAddress) {
        this.notificationAddress = notificationAddress;
    }

    public LibraryNotificationAddress getNotificationAddress() {
        return notificationAddress;
    }

    public void setPostalAddress(LibraryPostalAddress postalAddress) {
        this.postalAddress = postalAddress;
    }

    public LibraryPostalAddress getPostalAddress() {
        return postalAddress;
    }

    public void setActiveEmail(String email) {
        this.activeEmail = email;
    }

    public String getActiveEmail() {
        return activeEmail;
    }

    public void setPassiveEmail(String email) {
        this.passiveEmail = email;
    }

    public String getPassiveEmail() {
        return passiveEmail;
    }

    public void setReservationEmail(String email) {
        this.reservationEmail = email;
    }

    public String getReservationEmail() {
        return reservationEmail;
    }

    public void setRaw(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getRaw() {
        return data;
    }

    @Override
    public String toString() {
        return isil;
    }

    @Override
    public int compareTo(DefaultLibrary o) {
        // compareTo, hashCode and equals all use only the ISIL and throw when this library's ISIL
        // is null.
        return isil.compareTo(o.isil);
    }

    @Override
    public int hashCode() {
        return isil.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DefaultLibrary) && isil.equals(((DefaultLibrary) o).getISIL());
    }
}
