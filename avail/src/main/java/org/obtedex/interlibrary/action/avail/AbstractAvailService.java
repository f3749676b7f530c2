/*
 * Builds an availability answer in two steps. First, validate resolves the request's bibliographic
 * description through a resolve service and maps the requester onto its configured library. It
 * also fixes a domain order and lists of advantaged and handicapped ISILs. Then toResult turns a
 * multimap of ISIL to holding records into libraries with prioritized services, runs them through
 * a chain of detect, split and filter predicates, and spreads them over the response's self,
 * local, interlibrary, non-interlibrary and last-resort buckets. Both steps read the configuration
 * and the domain settings captured by the constructor, and toResult's prioritizing reads the
 * domain order, advantage and handicap that validate sets on the request.
 */
package org.obtedex.interlibrary.action.avail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.resolve.ResolveAction;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Place;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.Service;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.DefaultLibrary;
import org.obtedex.interlibrary.common.DefaultLibraryService;
import org.obtedex.interlibrary.common.DefaultRequester;
import org.obtedex.interlibrary.common.predicate.DatePredicate;
import org.obtedex.interlibrary.common.util.MultiMap;

/**
 * Holds the shared availability logic. When a request names no service, validate falls back to the
 * resolve service registered under getName().
 */
public abstract class AbstractAvailService implements AvailService {

    private static final Logger logger = Logger.getLogger(AbstractAvailService.class.getName());

    /**
     * Separate logger that receives one INFO line per result, listing the keys of every response
     * bucket.
     */
    private static final Logger statsLogger = Logger.getLogger("org.obtedex.interlibrary.stats");

    protected Settings settings;

    protected ServiceArguments arguments;

    protected final String domain;

    protected final InterlibraryConfiguration interlibraryConfiguration;

    /**
     * Configured domain list; validate copies it before shuffling, so this list itself is never
     * reordered.
     */
    private final List<String> domains;

    /**
     * When true, validate shuffles its copy of the domain list, so the order of domains after the
     * requester's own one varies from call to call.
     */
    private final boolean domainsShuffle;

    /**
     * Captures everything from the service arguments once. It fails fast without a library
     * configuration because nearly every method below looks libraries up in it.
     */
    public AbstractAvailService(Settings settings, ServiceArguments arguments) {
        this.settings = settings;
        this.arguments = arguments;
        this.domain = arguments.getDomain();
        this.domains = arguments.getDomains();
        this.domainsShuffle = arguments.getDomainsShuffle();
        this.interlibraryConfiguration = arguments.getInterlibraryConfiguration();
        if (interlibraryConfiguration == null) {
            throw new IllegalArgumentException("no library configuration");
        }
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public InterlibraryConfiguration getInterlibraryConfiguration() {
        return interlibraryConfiguration;
    }

    /**
     * Turns the multimap of ISIL to holding records into the response. It fills the requester
     * metadata, builds libraries, filters and splits them, distributes them over the buckets and
     * publishes per-domain groupings. The request is expected to carry a requester whose ISIL is
     * configured, because selfOf and localOf throw otherwise.
     */
    protected void toResult(AvailRequest request,
                            AvailResponse response,
                            MultiMap<String, Map<String, Object>> multiMap) {

        if (logger.isLoggable(Level.FINE)) {
            Level level = Level.FINE;
            logger.log(level,"found " + multiMap.size() + " candidates for preparing result");
        }
        Requester requester = request.getRequester();
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("domain", requester.getDomain());
        map.put("isil", requester.getISIL());
        map.put("group", requester.getGroup());
        map.put("self_allowed", requester.isSelfAllowed());
        map.put("local_allowed", requester.isLocalAllowed());
        map.put("domain_allowed", requester.isDomainAllowed());
        // The meta entries written here describe the requester as the request carries it, which
        // after validate is the mapped requester.
        response.getMeta().put("requester", map);
        List<String> self = selfOf(requester);
        response.getMeta().put("self", self);
        List<String> local = localOf(requester);
        response.getMeta().put("local", local);
        List<String> accepted = acceptedBy(requester);
        response.getMeta().put("accepted", accepted);
        List<String> preferred = preferredBy(requester);
        response.getMeta().put("preferred", preferred);
        // Self, local, accepted and preferred ISILs are passed in so that their services keep
        // subpriority 1 even for sub-libraries.
        List<Library> libraries = createLibrariesFromMultiMap(request, multiMap,
                self, local, accepted, preferred);
        // Built before filtering, so the ISIL-to-name table also names libraries that the
        // predicates below remove.
        response.getMeta().put("isil", createISILNameMap(libraries));
        // True when the requester's own library accepts the requester's ISIL. The flag is handed
        // to every add call below.
        boolean selfAccepted = accepted.contains(requester.getISIL());
        // split and filter libraries, logging the reasons
        List<Library> selfLibraries = new ArrayList<>();
        List<Library> localLibraries = new ArrayList<>();
        // The detect and split predicates always return true. They only record flags or collect
        // libraries as side effects while the stream is consumed.
        Predicate<? super Library> greenDetect = library -> {
            // Either ISIL value only sets the green flag; the library itself stays in the list.
            if ("ALL".equals(library.getISIL()) || "DE-ALL".equals(library.getISIL())) {
                response.getMeta().put("green", true);
                response.log("FINE", "green resource recognized");
            }
            return true;
        };
        // Filters run in order for each library, so a library removed here never reaches the split
        // predicates below and is not collected as self or local.
        Predicate<? super Library> configurationFilter = library -> filterLibraryByConfiguration(request, response, library);
        // Collects self libraries before otherThanSelfFilter can drop them; moving that filter
        // earlier would leave selfLibraries empty whenever self is not allowed.
        Predicate<? super Library> selfLibrarySplit = library -> {
            if (isSelfPresent(library, request, response, self)) {
                response.getMeta().put("has_self", true);
                selfLibraries.add(library);
                if (!requester.isSelfAllowed()) {
                    // Blocking here can be undone later when selfToResponse finds the ISIL in the
                    // accepted list.
                    response.block();
                    response.log("INFO", library.getISIL() + " blocked because self is not allowed");
                }
            }
            return true;
        };
        // Same pattern as the self split, for libraries at the requester's public place.
        Predicate<? super Library> localLibrarySplit = library -> {
            if (isLocalPresent(library, request, response, local)) {
                response.getMeta().put("has_local", true);
                localLibraries.add(library);
                if (!requester.isLocalAllowed()) {
                    response.block();
                    response.log("INFO", library.getISIL() + " blocked because local is not allowed");
                }
            }
            return true;
        };
        Predicate<? super Library> domainDetect = library -> {
            if (isDomainPresent(library, request)) {
                response.getMeta().put("has_domain", true);
            }
            return true;
        };
        // When self or local is allowed, those libraries stay in the main list as well as in their
        // split list, so they also pass through the interlibrary, non-interlibrary and last-resort
        // steps below.
        Predicate<? super Library> otherThanSelfFilter = library -> otherThanSelf(library, request, self);
        Predicate<? super Library> otherThanLocalFilter = library -> otherThanLocal(library, request, local);
        Predicate<? super Library> groupFilter = library -> filterLibraryByConfiguredGroups(response, library);
        Predicate<? super Library> libraryPredicateFilter = library -> filterLibraryPredicateFromRequest(request, response, library);
        // Collecting the stream is what runs all the side-effect predicates above; until then
        // selfLibraries and localLibraries are empty.
        libraries = libraries.stream()
                .filter(greenDetect)
                .filter(configurationFilter)
                .filter(selfLibrarySplit)
                .filter(localLibrarySplit)
                .filter(domainDetect)
                .filter(otherThanSelfFilter)
                .filter(otherThanLocalFilter)
                .filter(groupFilter)
                .filter(libraryPredicateFilter)
                .collect(Collectors.toList());
        // add self and local libraries
        selfToResponse(selfLibraries, request, response, accepted, selfAccepted);
        // Runs after selfToResponse, so its hasSelfLibrary and isBlocked checks see the state that
        // the self step left in the response.
        localToResponse(localLibraries, request, response, accepted, selfAccepted);
        // add interlibrary, non-interlibrary and last resort libraries
        interlibraryToResponse(libraries, request, response, selfAccepted);
        // Non-interlibrary and last-resort steps take the same filtered list. Each step picks its
        // libraries by the kind of services they hold.
        nonInterlibraryToResponse(libraries, request, response, selfAccepted);
        lastResortLibraryToResponse(libraries, request, response, selfAccepted);
        // group libraries by domain
        Map<String,List<Library>> alldomains = libraries.stream()
                .collect(Collectors.groupingBy(Library::getDomainName));
        // Groups by the library's domain name. Only domains with at least one matching library
        // appear in each grouping.
        response.getMeta().put("interlibrarybydomains", getByDomains(alldomains, Library::hasInterlibraryServices));
        response.getMeta().put("noninterlibrarybydomains", getByDomains(alldomains, Library::hasNonInterlibraryServices));
        // The filtered bucket is only listed when the request asked for filtered libraries to be
        // kept.
        if (statsLogger.isLoggable(Level.INFO)) {
            statsLogger.log(Level.INFO, "request=" + request +
                    " has_self=" + response.hasSelfLibrary() +
                    " self=" + response.getSelfLibrary().keySet() +
                    " has_local=" + response.hasLocalLibrary() +
                    " local=" + response.getLocalLibrary().keySet() +
                    " interlibrary=" + response.getInterLibrary().keySet() +
                    " interlibrarydomains=" + response.getInterlibraryDomains().keySet() +
                    " noninterlibrary=" + response.getNonInterLibrary().keySet() +
                    " lastresortlibrary=" + response.getLastResortLibrary().keySet() +
                    (request.isFilteredEnabled() ? " filteredlibrary=" + response.getFilteredLibrary().keySet() : ""));
        }
    }

    /**
     * Checks the request, resolves its description and returns a new request marked as validated
     * that carries the mapped requester and the ordering data. Every failure is reported as an
     * IllegalArgumentException, except an unconfigured requester, which surfaces from mapRequester
     * as IllegalStateException.
     */
    @Override
    public AvailRequest validate(AvailRequest availRequest) {
        // request
        if (availRequest == null) {
            throw new IllegalArgumentException("no request given");
        }
        // requester
        if (availRequest.getRequester() == null) {
            throw new IllegalArgumentException("no requester given");
        }
        // A null ISIL and an empty ISIL are rejected with the same message.
        if (availRequest.getRequester().getISIL() == null) {
            throw new IllegalArgumentException("no requester ISIL given");
        }
        if (availRequest.getRequester().getISIL().isEmpty()) {
            throw new IllegalArgumentException("no requester ISIL given");
        }
        // resolve service, default is same name as this service
        Service<ResolveRequest, ResolveResponse> resolveService = availRequest.getService() != null ?
                ResolveAction.INSTANCE.getService(availRequest.getService()) :
                ResolveAction.INSTANCE.getService(getName());
        // The message shows the requested service name, which is null when the default name was
        // used.
        if (resolveService == null) {
            throw new IllegalArgumentException("no resolve service present for service " + availRequest.getService());
        }
        // invoke resolve
        ResolveRequest resolveRequest = ResolveRequest.builder()
                .setBibliographicDescription(availRequest.getBibliographicDescription())
                .build();
        // The resolved description replaces the one from the incoming request in the validated
        // request.
        ResolveResponse resolveResponse = resolveService.execute(resolveRequest);
        if (resolveResponse == null) {
            throw new IllegalArgumentException("unable to resolve, resolve is null for request " + resolveRequest);
        }
        // An error status is treated like a missing response, so nothing after this line runs on a
        // failed resolve.
        if (resolveResponse.getStatus() == Response.Status.ERROR) {
            throw new IllegalArgumentException("unable to resolve, resolve is an error for request " + resolveRequest);
        }
        // we need a bibliographic description
        BibliographicDescription bibliographicDescription = resolveResponse.getBibliographicDescription();
        if (bibliographicDescription == null) {
            throw new IllegalArgumentException("unable to resolve, no bibliographic description");
        }
        // we need a source and a source ID
        if (bibliographicDescription.getSource() == null || bibliographicDescription.getSourceId() == null) {
            // The message shows the original description, because the resolved one lacks the
            // source data.
            throw new IllegalArgumentException("unable to resolve, got no valid source or no source ID: "
                    + availRequest.getBibliographicDescription());
        }
        // From here on the mapped requester decides the domain and ISIL, while the allowed flags
        // still come from the original requester.
        Requester availRequester = mapRequester(availRequest.getRequester());
        // domains, shuffle in place - do not touch the settings list
        List<String> thisDomains = new ArrayList<>(domains);
        // Shuffling a copy keeps the configured list in its original order for later requests.
        if (domainsShuffle) {
            Collections.shuffle(thisDomains);
            logger.log(Level.FINE, "domains shuffled");
        }
        // Shadows the field. Example: requester domain B and configured domains A, B, C give the
        // list B, A, C; B is not added twice.
        List<String> domains = new ArrayList<>();
        // priority domain first
        domains.add(availRequester.getDomain());
        // other domains
        for (String domain : thisDomains) {
            // The requester's domain is already first, so this check only keeps it from being
            // repeated.
            if (!domains.contains(domain)) {
                domains.add(domain);
            }
        }
        // domain order
        int i = 0;
        // Maps each domain to its position, so the requester's domain gets 0. In the example above
        // B gives 0, A gives 1 and C gives 2. createLibraryService uses these numbers as domain
        // priority.
        Map<String, Integer> domainOrder = new LinkedHashMap<>();
        for (String domain : domains) {
            domainOrder.put(domain, i++);
        }
        // The allowed flags come from the original requester and the ISILs from the mapped one.
        // Duplicates are harmless because the list is only queried with contains.
        List<String> advantage = new ArrayList<>();
        if (availRequest.getRequester().isSelfAllowed()) {
            advantage.add(availRequester.getISIL());
        }
        if (availRequest.getRequester().isLocalAllowed()) {
            advantage.addAll(localOf(availRequester));
        }
        advantage.addAll(preferredBy(availRequester));
        advantage.addAll(availRequest.getAdvantage());
        // Copied so the validated request does not share the incoming handicap list.
        List<String> handicap = new ArrayList<>(availRequest.getHandicap());
        // Starts from the incoming request so settings not touched here carry over unchanged.
        AvailRequest validatedRequest = AvailRequest.builder(availRequest)
                .setService(availRequest.getService())
                .setRequester(availRequester)
                .setBibliographicDescription(bibliographicDescription)
                .setDomainOrder(domainOrder)
                .setAdvantage(advantage)
                .setHandicap(handicap)
                .setValidated(true)
                .build();
        logger.log(Level.FINE, "request validated: " + validatedRequest);
        return validatedRequest;
    }

    /**
     * Creates libraries with their services from the MultiMap of ISILs and holdings.
     */
    private List<Library> createLibrariesFromMultiMap(AvailRequest request,
                                                      MultiMap<String, Map<String, Object>> multiMap,
                                                      List<String> self, List<String> local,
                                                      List<String> accepted, List<String> preferred) {
        // Each multimap key is one ISIL whose holding records may be spread over several maps. The
        // records are joined into one library per ISIL.
        List<Library> libraries = new ArrayList<>();
        // create joint library records out of fragmented data
        for (Map.Entry<String, Collection<Map<String, Object>>> entry : multiMap.asMap().entrySet()) {
            String isil = entry.getKey();
            // A null key cannot be looked up in the configuration, so its records are dropped.
            if (isil == null) {
                continue;
            }
            // Copies the configured library so that adding services and changing the supplier
            // below does not alter the configuration entry. An ISIL that yields no library is
            // logged and skipped.
            DefaultLibrary library = DefaultLibrary.fromLibrary(interlibraryConfiguration.getLibraries().get(isil));
            if (library == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "library not found for ISIL " + isil);
                }
                continue;
            }
            // Each holding record becomes one library service with its own priorities.
            for (Map<String, Object> serviceMap : entry.getValue()) {
                // Same value for every record of this ISIL; it only depends on the ISIL.
                boolean ignoreSubPriority = self.contains(isil)
                        || local.contains(isil)
                        || accepted.contains(isil)
                        || preferred.contains(isil);
                LibraryService libraryService = createLibraryService(isil, request, library, serviceMap, ignoreSubPriority);
                // "self" implies that all services that are for the self library are found too, even if they would be filtered.
                Predicate<LibraryService> predicate = request.getLibraryServicePredicate()
                        .or(s -> self.contains(s.getISIL()));
                // A false result means the predicate rejected the service. It is only logged at
                // FINEST and the remaining records are still processed.
                if (!library.addService(libraryService, predicate)) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "removed service because of predicate: " + libraryService);
                    }
                }
            }
            // A library whose services were all rejected is dropped here rather than reported
            // empty.
            if (library.getInterlibraryServices().isEmpty() &&
                    library.getNonInterlibraryServices().isEmpty() &&
                    library.getLastResortServices().isEmpty()) {
                // avoid creating an empty Library with no services
                continue;
            }
            // decide who shall be recorded as supplier. The first record of the search result must indicate the supplier.
            LibraryService service = library.firstService();
            // When the best-ranked service belongs to another ISIL, the library takes over that
            // ISIL, names and domain so that the record is reported under the supplier. If that
            // ISIL is not configured, the original identity stays.
            if (service != null && !service.getISIL().equals(library.getISIL())) {
                // overwrite supplier, territory details
                Library newLibrary = interlibraryConfiguration.getLibraries().get(service.getISIL());
                if (newLibrary != null) {
                    library.setISIL(newLibrary.getISIL());
                    library.setName(newLibrary.getName());
                    library.setFullName(newLibrary.getFullName());
                    library.setDomain(newLibrary.getDomain());
                }
            }
            // library can have services, but needs a name.
            if (library.getISIL() != null && library.getName() != null) {
                // Only libraries with both ISIL and name reach the result, which also keeps the
                // TreeMap in createISILNameMap free of null keys.
                libraries.add(library);
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "library skipped, name not set for ISIL: '" + isil + "'");
                }
            }
        }
        return libraries;
    }

    /**
     * Sorted by ISIL. When two libraries share an ISIL, for example after the supplier takeover,
     * the first library's name is kept.
     */
    private Map<String,Object> createISILNameMap(List<Library> libraries) {
        Map<String,Object> isilNameMap = new TreeMap<>();
        for (Library library : libraries) {
            isilNameMap.putIfAbsent(library.getISIL(), library.getName());
        }
        return isilNameMap;
    }

    /**
     * Keeps the grouping's domain order and drops domains where no library matches, so consumers
     * only see domains with entries. The set merges libraries that are equal.
     */
    private Map<String,Set<Library>> getByDomains(Map<String,List<Library>> alldomains,
                                                  Predicate<? super Library> predicate) {
        Map<String,Set<Library>> map = new LinkedHashMap<>();
        for (Map.Entry<String,List<Library>> entry : alldomains.entrySet()) {
            Set<Library> set = entry.getValue().stream()
                    .filter(predicate)
                    .collect(Collectors.toSet());
            if (!set.isEmpty()) {
                map.put(entry.getKey(), set);
            }
        }
        return map;
    }

    /**
     * Puts self libraries into the response in comparator order. Interlibrary services go to the
     * interlibrary bucket only when self is allowed and the library passes the group and request
     * predicates; otherwise they stay in the self bucket.
     */
    private void selfToResponse(List<Library> selfLibraries, AvailRequest request, AvailResponse response,
                                List<String> accepted, boolean selfAccepted) {
        Consumer<? super Library> applySelf = library -> {
            String isil = library.getISIL();
            // Uses the configured name, which is null for an ISIL missing from the configuration.
            String name = getLibraryName(isil);
            // self
            if (library.hasInterlibraryServices()) {
                if (request.getRequester().isSelfAllowed()) {
                    // These checks repeat the pipeline filters for libraries that the split
                    // collected before those filters ran. A request-predicate rejection is also
                    // logged and, with filtering enabled, recorded in the filtered bucket.
                    if (filterLibraryByConfiguredGroups(response, library) &&
                            filterLibraryPredicateFromRequest(request, response, library)) {
                        response.addToInterlibrary(isil, name, library.getInterlibraryServices(), selfAccepted);
                    } else {
                        response.addToSelf(isil, name, library.getInterlibraryServices(), selfAccepted);
                    }
                } else {
                    // add to self
                    response.addToSelf(isil, name, library.getInterlibraryServices(), selfAccepted);
                }
            }
            if (library.hasNonInterlibraryServices()) {
                // Non-interlibrary services of a self library always go to the self bucket,
                // whatever the allowed flag.
                response.addToSelf(isil, name, library.getNonInterlibraryServices(), selfAccepted);
            }
            if (library.hasLastResortServices()) {
                response.addToLastResortInterlibrary(isil, name, library.getLastResortServices(), selfAccepted);
            }
            // An accepted self ISIL lifts the block set by the self split, with no further
            // condition.
            if (accepted.contains(isil)) {
                response.unblock();
                response.log("INFO", isil + " accepted, unblocked");
            }
        };
        selfLibraries.stream()
                .sorted(new Library.InterlibraryComparator())
                .forEach(applySelf);
    }

    /**
     * Same distribution as selfToResponse for local libraries, using the local allowed flag and
     * the local bucket.
     */
    private void localToResponse(List<Library> localLibraries, AvailRequest request, AvailResponse response,
                                 List<String> accepted, boolean selfAccepted) {
        Consumer<? super Library> applyLocal = library -> {
            String isil = library.getISIL();
            String name = getLibraryName(isil);
            // local
            if (library.hasInterlibraryServices()) {
                if (request.getRequester().isLocalAllowed()) {
                    if (filterLibraryByConfiguredGroups(response, library) &&
                            filterLibraryPredicateFromRequest(request, response, library)) {
                        response.addToInterlibrary(isil, name, library.getInterlibraryServices(), selfAccepted);
                    } else {
                        response.addToLocal(isil, name, library.getInterlibraryServices(), selfAccepted);
                    }
                } else {
                    // add to local anyway
                    response.addToLocal(isil, name, library.getInterlibraryServices(), selfAccepted);
                }
            }
            if (library.hasNonInterlibraryServices()) {
                response.addToLocal(isil, name, library.getNonInterlibraryServices(), selfAccepted);
            }
            if (library.hasLastResortServices()) {
                response.addToLastResortInterlibrary(isil, name, library.getLastResortServices(), selfAccepted);
            }
            // Stricter than the self case. An accepted local ISIL only lifts a block when there is
            // no self library and the response is blocked.
            if (accepted.contains(isil) && !response.hasSelfLibrary() && response.isBlocked()) {
                response.unblock();
                response.log("INFO", isil + " accepted, unblocked");
            }
        };
        localLibraries.stream()
                .sorted(new Library.InterlibraryComparator())
                .forEach(applyLocal);
    }

    /**
     * Adds each library that has interlibrary services under its supplier key from mapToSupplier.
     * A null key drops the library from every bucket in this step.
     */
    private void interlibraryToResponse(List<Library> libraries,
                                        AvailRequest request, AvailResponse response,
                                        boolean selfAccepted) {
        Consumer<? super Library> applyInterlibrary = library -> {
            String key = mapToSupplier(request, response, library);
            if (key != null) {
                String name = getLibraryName(key);
                Collection<LibraryService> services = library.getInterlibraryServices();
                // A key equal to the ISIL means individual mode; any other key is the library's
                // domain name.
                if (key.equals(library.getISIL())) {
                    response.addToInterlibrary(key, name, services, selfAccepted);
                } else if (request.getDomainOrder() != null && request.getDomainOrder().containsKey(key)) {
                    response.addToInterlibraryDomains(key, name, services, selfAccepted);
                } else {
                    String message = "filtered " + library + " because domain or request domain order not configured: "
                            + key
                            + " domain order:" + request.getDomainOrder();
                    response.log("WARNING", message);
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, message);
                    }
                }
                if (library.hasNonInterlibraryServices()) {
                    response.addToNonInterlibrary(key, name, library.getNonInterlibraryServices(), selfAccepted);
                }
                if (library.hasLastResortServices()) {
                    response.addToLastResortInterlibrary(key, name, library.getLastResortServices(), selfAccepted);
                }
                // acceptedBy rebuilds the list for every library. An accepted supplier only
                // unblocks when no self library was added.
                if (acceptedBy(request.getRequester()).contains(key)) {
                    if (!response.hasSelfLibrary()) {
                        response.unblock();
                        response.log("INFO", key + " accepted, unblocked");
                    } else {
                        response.log("WARNING", key + " can not accept, self exists");
                    }
                }
            }
        };
        libraries.stream()
                .filter(Library::hasInterlibraryServices)
                .sorted(new Library.InterlibraryComparator())
                .forEach(applyInterlibrary);
    }

    /**
     * Adds non-interlibrary services under the supplier key for every library that has them. This
     * includes libraries whose interlibrary step already added them.
     */
    private void nonInterlibraryToResponse(List<Library> libraries,
                                           AvailRequest request, AvailResponse response,
                                           boolean selfAccepted) {
        Consumer<? super Library> applyNonInterlibrary = library -> {
            String key = mapToSupplier(request, response, library);
            if (key != null) {
                response.addToNonInterlibrary(key, getLibraryName(key), library.getNonInterlibraryServices(), selfAccepted);
            }
        };
        libraries.stream()
                .filter(Library::hasNonInterlibraryServices)
                .sorted(new Library.NonInterlibraryComparator())
                .forEach(applyNonInterlibrary);
    }

    /**
     * Adds last-resort services under the supplier key, sorted by their own comparator.
     */
    private void lastResortLibraryToResponse(List<Library> libraries,
                                             AvailRequest request, AvailResponse response,
                                             boolean selfAccepted) {
        Consumer<? super Library> applyLastResortLibrary = library -> {
            String key = mapToSupplier(request, response, library);
            if (key != null) {
                response.addToLastResortInterlibrary(key, getLibraryName(key), library.getLastResortServices(), selfAccepted);
            }
        };
        libraries.stream()
                .filter(Library::hasLastResortServices)
                .sorted(new Library.LastResortLibraryComparator())
                .forEach(applyLastResortLibrary);
    }

    /**
     * Returns null for an unconfigured key, such as a domain name used as supplier.
     */
    private String getLibraryName(String isil) {
        return getInterlibraryConfiguration().getLibraries().containsKey(isil) ?
                getInterlibraryConfiguration().getLibraries().get(isil).getName() :  null;
    }

    /**
     * Chooses the key a library is reported under. In individual mode, which applies when domain
     * mode is off, the library is in this service's domain, or it is last resort, the key is the
     * ISIL. Otherwise a requester from this service's domain gets the library's domain name, and a
     * foreign requester gets null, which drops the library. Example: service domain A, requester
     * domain A, library in domain B, domain mode on: key B. The same case with requester domain C
     * gives null.
     */
    private String mapToSupplier(AvailRequest request, AvailResponse response, Library library) {
        String domain = getDomain();
        // the requesting domain is the domain where the incoming request was signed with
        String requestingDomain = request.getRequester().getDomain();
        // the library domain is the domain where the library resource is stored
        String libraryDomain = library.getDomainName();
        // the individual mode means, we search for library records and not for domain records
        boolean individual = !request.isDomainEnabled()
                || libraryDomain.equals(domain)
                || library.isLastResort();
        // requester is in our own domain
        if (domain.equals(requestingDomain)) {
            // make a mapping to the library domain transparent by note in log
            String supplier = individual ? library.getISIL() : libraryDomain;
            // Logs only when the supplier became the library's domain name.
            if (supplier.equals(libraryDomain)) {
                response.log("supplier mapped to domain " + libraryDomain, library);
            }
            return supplier;
        } else {
            // requester from a foreign domain
            // return null when not in individual mode. This means the record is ignored.
            String supplier = individual ? library.getISIL() : null;
            if (supplier == null) {
                response.log("FINE", "proxy, supplier " + library.getISIL() + " removed");
            }
            return supplier;
        }
    }

    // a library is self if it is in the self list and, when a year is given, matches the year
    private static boolean isSelfPresent(Library library, AvailRequest request,
                                         AvailResponse response,
                                         List<String> self) {
        // A new DatePredicate with the description's year decides whether a listed self library
        // matches. A mismatch is logged at FINE.
        boolean present;
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        if (bibliographicDescription.getYear() != null) {
            // sanity, it is self
            if (self.contains(library.getISIL())) {
                Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log("FINE", "not self in " + library.getISIL()
                            + " because of year " + bibliographicDescription.getYear());
                }
            } else {
                present = false;
            }
        } else {
            // no year given, we search this library only
            present = self.contains(library.getISIL());
        }
        return present;
    }

    // a library is local if it is in the local list, has not only online services and,
    // when a year is given, matches the year
    private static boolean isLocalPresent(Library library, AvailRequest request,
                                          AvailResponse response,
                                          List<String> local) {
        // no local at all when we have only online services
        boolean onlyOnline = library.getInterlibraryServices().stream().allMatch(LibraryService::isOnline) &&
                library.getNonInterlibraryServices().stream().allMatch(LibraryService::isOnline);
        // allMatch is true on empty collections, so a library with neither interlibrary nor
        // non-interlibrary services, for example only last-resort ones, also counts as only online
        // and is never local.
        if (onlyOnline) {
            // there is no specific place to this library
            return false;
        }
        // Same year rule as isSelfPresent, applied to the local list.
        boolean present;
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        if (bibliographicDescription.getYear() != null) {
            // sanity, it is local
            if (local.contains(library.getISIL())) {
                Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log("FINE", "not local in " + library.getISIL()
                            + " because year " + bibliographicDescription.getYear() + " not in services");
                }
            } else {
                present = false;
            }
        } else {
            // no year given, we search this library only
            present = local.contains(library.getISIL());
        }
        return present;
    }


    /**
     * Keeps every library when self is allowed; otherwise drops libraries in the self list.
     */
    private static boolean otherThanSelf(Library library, AvailRequest request, List<String> self) {
        return request.getRequester().isSelfAllowed() || !self.contains(library.getISIL());
    }

    /**
     * Keeps every library when local is allowed; otherwise drops libraries in the local list.
     */
    private static boolean otherThanLocal(Library library, AvailRequest request, List<String> local) {
        return request.getRequester().isLocalAllowed() || !local.contains(library.getISIL());
    }

    /**
     * Only sets the has_domain flag in toResult. With a year, the library must be in the
     * requester's domain and pass the year predicate; without one, the domain match alone decides.
     */
    private static boolean isDomainPresent(Library library, AvailRequest request) {
        String requestingDomain = request.getRequester().getDomain();
        if (requestingDomain == null) {
            // we consider everything to be in the requester "domain"
            return true;
        }
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        if (bibliographicDescription.getYear() != null) {
            Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
            // requesting domain must be the library domain, and the library must match the year
            return request.getRequester().getDomain().equals(library.getDomainName())
                    && predicate.test(library);
        }
        return requestingDomain.equals(library.getDomainName());
    }

    /**
     * Replaces the requester by its configured mapping when one exists, keyed by requester
     * equality. The result takes domain and ISIL from the configured library, the group from the
     * mapped requester and the three allowed flags from the original requester. A missing
     * requester map or an unconfigured ISIL throws IllegalStateException.
     */
    @Override
    public Requester mapRequester(Requester requester) {
        Requester mappedRequester = requester;
        Map<Requester,Requester> requesterMap = interlibraryConfiguration.getRequesterMap();
        if (requesterMap == null) {
            throw new IllegalStateException("requester map must not be null");
        }
        if (requesterMap.containsKey(requester)) {
            mappedRequester = requesterMap.get(requester);
        }
        Library library = interlibraryConfiguration.getLibraries().get(mappedRequester.getISIL());
        // the requester must be in our system
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + mappedRequester.getISIL());
        }
        // the requester takes the domain of its configured library
        return new DefaultRequester(library.getDomain().getName(),
                library.getISIL(),
                mappedRequester.getGroup(),
                requester.isSelfAllowed(),
                requester.isLocalAllowed(),
                requester.isDomainAllowed());
    }

    /**
     * Tests every configured ISIL against the self predicate of the requester's library, so the
     * result can hold more than the requester's own ISIL. It throws for an unconfigured requester.
     */
    @Override
    public List<String> selfOf(Requester requester) {
        String isil = requester.getISIL();
        Library library =  interlibraryConfiguration.getLibraries().get(isil);
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        return interlibraryConfiguration.getLibraries().keySet().stream()
                .filter(k -> library.getSelfPredicate().test(requester, k))
                .collect(Collectors.toList());
    }

    /**
     * Collects configured libraries at the same public place as the requester's library. The
     * requester's own ISIL, its self libraries and the libraries its accept predicate accepts are
     * left out, so local never overlaps self or accepted.
     */
    @Override
    public List<String> localOf(Requester requester) {
        String isil = requester.getISIL();
        Library library =  interlibraryConfiguration.getLibraries().get(isil);
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        Place place = library.getPlace();
        return interlibraryConfiguration.getLibraries().entrySet().stream()
                // The requester's place is the same as the library place (public)
                .filter(e -> e.getValue().getPlace().equals(place) && e.getValue().getPlace().isPublic() && !e.getKey().equals(isil))
                // and a standard Requester is not identical to library (self)
                .filter(e -> library.getSelfPredicate().negate().test(requester, e.getKey()))
                // and the library does not accept
                .filter(e -> library.getAcceptPredicate().negate().test(e.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Lists the ISILs of all configured libraries that the requester's library accepts. toResult
     * and the response steps use this list to lift blocks.
     */
    @Override
    public List<String> acceptedBy(Requester requester) {
        Library library = interlibraryConfiguration.getLibraries().get(requester.getISIL());
        return interlibraryConfiguration.getLibraries().values().stream()
                .filter(l -> library.getAcceptPredicate().test(l))
                .map(Library::getISIL)
                .collect(Collectors.toList());
    }

    /**
     * Lists the ISILs of all configured libraries that the requester's library prefers. validate
     * adds them to the advantage list, which sets library priority 0.
     */
    @Override
    public List<String> preferredBy(Requester requester) {
        Library library = interlibraryConfiguration.getLibraries().get(requester.getISIL());
        return interlibraryConfiguration.getLibraries().values().stream()
                .filter(l -> library.getPreferPredicate().test(l))
                .map(Library::getISIL)
                .collect(Collectors.toList());
    }

    /**
     * Libraries without a configured mapper predicate always pass. A rejection is logged on the
     * response.
     */
    private boolean filterLibraryByConfiguration(AvailRequest request, AvailResponse response, Library library) {
        // delete from list based upon library configuration (requester mapping predicate)
        BiPredicate<Requester, Library> predicate = interlibraryConfiguration.getLibraryMapperMap().get(library.getISIL());
        if (predicate == null) {
            return true;
        }
        boolean accepted = predicate.test(request.getRequester(), library);
        if (!accepted) {
            response.log("removed because of requester mapping predicate", library);
        }
        return accepted;
    }

    /**
     * Takes the group predicate from the configuration entry, not from the library instance.
     * Unconfigured ISILs and libraries without a group predicate pass.
     */
    private boolean filterLibraryByConfiguredGroups(AvailResponse response, Library library) {
        // delete from list based upon library group list from configuration (group predicate)
        if (!interlibraryConfiguration.getLibraries().containsKey(library.getISIL())) {
            return true;
        }
        Predicate<Library> predicate = interlibraryConfiguration.getLibraries().get(library.getISIL()).getGroupPredicate();
        if (predicate == null) {
            return true;
        }
        boolean accepted = predicate.test(library);
        if (!accepted) {
            response.log("removed because of group predicate", library);
        }
        return accepted;
    }

    /**
     * Called both in the main pipeline and again by the self and local steps. When filtering is
     * enabled, each rejection records all three service kinds in the filtered bucket.
     */
    private boolean filterLibraryPredicateFromRequest(AvailRequest request, AvailResponse response, Library library) {
        // delete from list based upon library assertion (request library predicate)
        boolean accepted = request.getLibraryPredicate().test(library);
        if (!accepted) {
            response.log("removed library because of request predicate", library);
            if (request.isFilteredEnabled()) {
                response.addToFiltered(library.getISIL(), library.getName(), library.getInterlibraryServices());
                response.addToFiltered(library.getISIL(), library.getName(), library.getNonInterlibraryServices());
                response.addToFiltered(library.getISIL(), library.getName(), library.getLastResortServices());
            }
        }
        return accepted;
    }

    /**
     * Derives the three ranks a service carries. Domain priority is the position of the library's
     * domain in the domain order, or 0 when domain mode is off or the domain is unknown. Library
     * priority is 1, or 0 if advantaged, or 9 if handicapped, and handicap wins when both apply.
     * Subpriority is 2 for sub-libraries, unless the ISIL is self, local, accepted or preferred.
     * Example: order {B:0, A:1}, domain A, advantaged sub-library: 1, 0, 2.
     */
    private LibraryService createLibraryService(String key,
                                                AvailRequest request,
                                                DefaultLibrary library,
                                                Map<String, Object> map,
                                                boolean ignoreSubLibraryPriority) {
        boolean isDomainEnabled = request.isDomainEnabled();
        // priority from request
        boolean preferred = request.getAdvantage().contains(key);
        boolean handicapped = request.getHandicap().contains(key);
        // domain priority from the request domain order, the requester domain comes first
        Map<String, Integer> domainOrder = request.getDomainOrder();
        Integer domainPriority = isDomainEnabled ?
                domainOrder != null && domainOrder.containsKey(library.getDomainName()) ? domainOrder.get(library.getDomainName()) : 0 : 0;
        int libraryPriority = 1;
        if (preferred) {
            // preferred libraries come first
            libraryPriority = 0;
        }
        if (handicapped) {
            // handicapped libraries come last
            libraryPriority = 9;
        }
        // Every service of one ISIL computes the same value, so setting it on the library on each
        // call keeps it consistent.
        library.setPriority(libraryPriority);
        // sub libraries get a lower subpriority
        int subpriority = 1;
        if (library.isSubLibrary()) {
            subpriority = 2;
        }
        // but if this library is self, local, accepted or preferred, just give subpriority 1
        if (ignoreSubLibraryPriority) {
            subpriority = 1;
        }
        // The record's "_id" entry must be a String or absent, otherwise the cast throws
        // ClassCastException.
        String id = (String)map.get("_id");
        return new DefaultLibraryService(map, id, library.getDomainName(), domainPriority, libraryPriority, subpriority);
    }
}
