/*
 * Validates availability requests and builds availability responses for them. validateAvail calls
 * the subclass's resolve hook to get the bibliographic description, maps the requester through the
 * configuration, and stores a per-request domain order plus advantage and handicap lists on the
 * returned request. toResult reads those fields: it turns candidate service descriptions grouped
 * by ISIL into libraries with prioritized services, runs the library filters, and files the
 * remaining services into the response's self, local, interlibrary, domain, non-interlibrary and
 * last-resort sections. Every lookup goes through the shared configuration, which the constructor
 * requires to be non-null.
 */
package org.obtedex.interlibrary.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryService;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Place;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.avail.AvailRequest;
import org.obtedex.interlibrary.api.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.api.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.util.MultiMap;
import org.obtedex.interlibrary.common.predicate.DatePredicate;

/**
 * Base of the interlibrary service that carries the domain name, domain
 * names, and the configuration.
 */
public abstract class AbstractInterlibraryService implements InterlibraryService {

    /**
     * Receives fine-grained diagnostics and warnings about skipped libraries and unmapped domains.
     */
    private static final Logger logger = Logger.getLogger(AbstractInterlibraryService.class.getName());

    /**
     * Separate named logger that gets one INFO line per toResult call, listing the keys of each
     * response section.
     */
    private static final Logger statsLogger = Logger.getLogger("org.obtedex.interlibrary.stats");

    /**
     * Kept as given; in this class it is only read in the constructor.
     */
    protected InterlibraryServiceArguments arguments;

    /**
     * Domain served by this instance. mapToSupplier calls equals on it, so it must be non-null by
     * the time responses are built.
     */
    protected final String domain;

    /**
     * Configured domain names. validateAvail copies and shuffles this list for each request, so
     * the field's own order is never changed.
     */
    private final List<String> domains;

    protected final InterlibraryConfiguration interlibraryConfiguration;

    /**
     * Only the configuration is checked here. Domain and domains are taken as given and are used
     * later without null checks.
     */
    public AbstractInterlibraryService(InterlibraryServiceArguments arguments) {
        this.arguments = arguments;
        this.domain = arguments.getDomain();
        this.domains = arguments.getDomains();
        this.interlibraryConfiguration = arguments.getInterlibraryConfiguration();
        if (interlibraryConfiguration == null) {
            throw new IllegalArgumentException("no library configuration");
        }
    }

    /**
     * Called by validateAvail with a request that carries only the bibliographic description. A
     * null or error response makes validation fail with IllegalArgumentException.
     */
    protected abstract ResolveResponse resolve(ResolveRequest resolveRequest);

    public String getDomain() {
        return domain;
    }

    public InterlibraryConfiguration getInterlibraryConfiguration() {
        return interlibraryConfiguration;
    }

    /**
     * Fills the response in fixed stages: requester metadata and relationship lists, library
     * construction per candidate ISIL, filtering, then the self, local, interlibrary,
     * non-interlibrary and last-resort passes. The self pass must run before the others, because
     * later unblock decisions depend on response.hasSelfLibrary(). Candidate maps keyed by a null
     * ISIL, or by an unconfigured ISIL, are dropped.
     */
    protected void toResult(AvailRequest request, AvailResponse response, MultiMap<String, Map<String, Object>> allMap) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "found " + allMap.size() + " candidates for preparing result");
        }
        Requester requester = request.getRequester();
        // Echoes the requester's identity and permission flags into the response meta under
        // "requester".
        Map<String,Object> requesterMap = new LinkedHashMap<>();
        requesterMap.put("domain", requester.getDomain());
        requesterMap.put("isil", requester.getISIL());
        requesterMap.put("group", requester.getGroup());
        requesterMap.put("self_allowed", requester.isSelfAllowed());
        requesterMap.put("local_allowed", requester.isLocalAllowed());
        requesterMap.put("domain_allowed", requester.isDomainAllowed());
        response.getMeta().put("requester", requesterMap);
        List<Library> libraries = new ArrayList<>();
        // The self, local, accepted and preferred lists come from the predicates of the
        // requester's configured library. They are published in meta and reused below for
        // sub-priorities, service predicates, filtering and unblocking. selfOf throws
        // IllegalStateException if the requester's ISIL is unconfigured, so nothing below runs in
        // that case.
        List<String> selfList = selfOf(requester);
        response.getMeta().put("self", selfList);
        List<String> localList = localOf(requester);
        response.getMeta().put("local", localList);
        List<String> acceptList = acceptedBy(requester);
        response.getMeta().put("accepted", acceptList);
        List<String> preferList = preferredBy(requester);
        response.getMeta().put("preferred", preferList);
        // TreeMap keeps the ISIL-to-name meta map sorted by ISIL. putIfAbsent makes the first
        // recorded name win when several passes add the same key.
        Map<String,Object> isilNameMap = new TreeMap<>();
        for (Map.Entry<String, Collection<Map<String,Object>>> entry : allMap.asMap().entrySet()) {
            String isil = entry.getKey();
            if (isil == null) {
                continue;
            }
            // When fromLibrary yields null, the ISIL has no usable configuration entry. All its
            // candidate services are then skipped with only a warning and are not recorded as
            // filtered.
            DefaultLibrary library = DefaultLibrary.fromLibrary(interlibraryConfiguration.getLibraries().get(isil));
            if (library == null) {
                logger.log(Level.WARNING, "library not found for ISIL " + isil);
                continue;
            }
            for (Map<String,Object> serviceDescription : entry.getValue()) {
                // When the candidate ISIL already appears in any of the four requester lists, sub
                // libraries keep subpriority 1 instead of 2, so a known sub library is not ranked
                // below its parent.
                boolean ignoreSubLibraryPriority = selfList.contains(isil) ||
                        localList.contains(isil) ||
                        acceptList.contains(isil) ||
                        preferList.contains(isil);
                LibraryService libraryService = createLibraryService(isil, request, library,
                        serviceDescription, ignoreSubLibraryPriority);
                // Services whose ISIL is in the self list pass even when the request's service
                // predicate rejects them. The OR makes the self check a second chance, not an
                // extra requirement.
                Predicate<LibraryService> predicate = request.getLibraryServicePredicate()
                        .or(cs -> selfList.contains(cs.getISIL()));
                // A rejected service is logged and recorded as filtered under its own ISIL, which
                // may differ from the candidate key.
                if (!library.addService(libraryService, predicate)) {
                    response.log("removed service because of predicate", libraryService);
                    response.addToFiltered(libraryService.getISIL(), Collections.singletonList(libraryService));
                }
            }
            // A library left with no services in any of the three categories is dropped before any
            // ISIL rewriting or filtering. Its rejected services were already recorded as filtered
            // above.
            if (library.getInterlibraryServices().isEmpty()
                    && library.getNonInterlibraryServices().isEmpty()
                    && library.getLastResortServices().isEmpty()) {
                // all library services for this library may have been removed by predicate tests
                continue;
            }
            // the library or the consortium library ISIL may be changed if first library service ISIL differs from library ISIL
            LibraryService firstService = library.firstService();
            // If the first service carries another ISIL, the library takes on that ISIL's
            // configured identity (ISIL, name and domain). This happens only when that ISIL is
            // configured; otherwise the original identity stays. The filters, grouping and
            // mapToSupplier below all see the rewritten values.
            if (!firstService.getISIL().equals(library.getISIL())) {
                // check if changed ISIL has a configuration entry
                Library newLibrary = interlibraryConfiguration.getLibraries().get(firstService.getISIL());
                if (newLibrary != null) {
                    library.setISIL(newLibrary.getISIL());
                    library.setName(newLibrary.getName());
                    library.setDomain(newLibrary.getDomain());
                }
            }
            // add valid library
            if (library.getISIL() != null && library.getName() != null) {
                // Libraries without an ISIL or a name never reach the filters or any response
                // section. They are only logged as a warning.
                libraries.add(library);
                isilNameMap.putIfAbsent(library.getISIL(), library.getName());
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "library skipped, name not set for ISIL: '" + isil + "'");
                }
            }
            // The check uses the original candidate key, so a candidate keyed "ALL" or "DE-ALL"
            // sets meta "green" even when its library was skipped above for a missing name.
            if ("ALL".equals(isil) || "DE-ALL".equals(isil)) {
                response.getMeta().put("green", true);
                response.log(Level.FINE, "green resource recognized");
            }

        }
        // filter by requester mapping, self/local, groups and request predicate,
        // collecting self and local libraries
        List<Library> selfLibraries = new ArrayList<>();
        // Both lists are filled as a side effect inside the second filter stage, so they depend on
        // the stream being sequential, which stream() is. A library can end up in both lists.
        List<Library> localLibraries = new ArrayList<>();
        // Filter order matters. The configuration mapper runs first. The marking stage always
        // returns true and only records self, local and domain presence. Because marking runs
        // before otherThanSelf and otherThanLocal remove disallowed libraries, a self or local
        // library that is not allowed still blocks the response and still lands in selfLibraries
        // or localLibraries. Group and request predicates run last.
        libraries = libraries.stream()
                .filter(library -> filterLibraryByConfiguration(request, response, library))
                .filter(library -> {
                    // Self presence in a library the requester may not use as self blocks the
                    // whole response. A later accepted ISIL may unblock it.
                    if (isSelfPresent(library, request, response,selfList)) {
                        response.getMeta().put("has_self", true);
                        if (!requester.isSelfAllowed()) {
                            response.block();
                            response.log(Level.INFO, library.getISIL() + " blocked because self is not allowed");
                        }
                        // The library is collected even when self is not allowed, so the self pass
                        // below still reports its services.
                        selfLibraries.add(library);
                    }
                    if (isLocalPresent(library, request, response, localList)) {
                        response.getMeta().put("has_local", true);
                        if (!requester.isLocalAllowed()) {
                            response.block();
                            response.log(Level.INFO, library.getISIL() + " blocked because local is not allowed");
                        }
                        localLibraries.add(library);
                    }
                    if (isDomainPresent(library, request)) {
                        response.getMeta().put("has_domain", true);
                    }
                    // This stage never removes a library; it exists only for the flags, blocks and
                    // collections above.
                    return true;
                })
                .filter(library -> otherThanSelf(library, request, selfList))
                .filter(library -> otherThanLocal(library, request, localList))
                .filter(library -> filterGroups(response, library))
                .filter(library -> filterLibraryPredicateFromRequest(request, response, library))
                .collect(Collectors.toList());
        // handle self
        boolean selfAccepted = acceptList.contains(requester.getISIL());
        // Every add call below receives selfAccepted, which is true only when the requester's own
        // ISIL is in its accept list. Self libraries put both interlibrary and non-interlibrary
        // services into the self section under their own ISIL. Last-resort services go to the
        // last-resort section.
        selfLibraries.stream()
                .sorted(new Library.InterlibraryComparator())
                .forEach(library -> {
                    String isil = library.getISIL();
                    if (!library.getInterlibraryServices().isEmpty()) {
                        response.addToSelf(isil, library.getInterlibraryServices(), selfAccepted);
                    }
                    if (!library.getNonInterlibraryServices().isEmpty()) {
                        response.addToSelf(isil, library.getNonInterlibraryServices(), selfAccepted);
                    }
                    if (!library.getLastResortServices().isEmpty()) {
                        // lastresort registered as interlibrary link
                        response.addToLastResortInterlibrary(isil, library.getLastResortServices(), selfAccepted);
                    }
                    // Unlike the local and interlibrary passes, an accepted self library unblocks
                    // unconditionally and clears a block set by any earlier stage.
                    if (acceptList.contains(isil)) {
                        response.unblock();
                        response.log(Level.INFO, isil + " accepted, unblocked");
                    }
                });
        // handle local
        localLibraries.stream()
                .sorted(new Library.InterlibraryComparator())
                .forEach(library -> {
                    // Mirrors the self pass but files services into the local section.
                    String isil = library.getISIL();
                    if (!library.getInterlibraryServices().isEmpty()) {
                        response.addToLocal(isil, library.getInterlibraryServices(), selfAccepted);
                    }
                    if (!library.getNonInterlibraryServices().isEmpty()) {
                        response.addToLocal(isil, library.getNonInterlibraryServices(), selfAccepted);
                    }
                    if (!library.getLastResortServices().isEmpty()) {
                        response.addToLastResortInterlibrary(isil, library.getLastResortServices(), selfAccepted);
                    }
                    if (acceptList.contains(isil)) {
                        // The self pass has already run, so any self entries it added prevent an
                        // accepted local library from lifting the block.
                        if (!response.hasSelfLibrary()) {
                            response.unblock();
                            response.log(Level.INFO, isil + " accepted, unblocked");
                        } else {
                            response.log(Level.WARNING, isil + " can not unblock, self exists");
                        }
                    }
                });
        // create interlibrary services by domains
        Map<String, List<Library>> alldomains = libraries.stream()
                .collect(Collectors.groupingBy(Library::getDomainName));
        // groupingBy gives no ordering guarantee, so these maps do not follow the request domain
        // order. It also rejects null keys, so every remaining library needs a non-null domain
        // name. Each set holds the domain's libraries that have services of that kind. Domains
        // with no such library are left out of meta.
        Map<String, Set<Library>> interlibrarybydomains = new LinkedHashMap<>();
        Map<String, Set<Library>> noninterlibrarybydomains = new LinkedHashMap<>();
        for (Map.Entry<String,List<Library>> entry : alldomains.entrySet()) {
            Set<Library> set = entry.getValue().stream()
                    .filter(l -> !l.getInterlibraryServices().isEmpty()).collect(Collectors.toSet());
            if (!set.isEmpty()) {
                interlibrarybydomains.put(entry.getKey(), set);
            }
            set = entry.getValue().stream()
                    .filter(l -> !l.getNonInterlibraryServices().isEmpty()).collect(Collectors.toSet());
            if (!set.isEmpty()) {
                noninterlibrarybydomains.put(entry.getKey(), set);
            }
        }
        response.getMeta().put("interlibrarybydomains", interlibrarybydomains);
        response.getMeta().put("noninterlibrarybydomains", noninterlibrarybydomains);

        // handle interlibrary
        libraries.stream()
                .filter(l -> !l.getInterlibraryServices().isEmpty())
                .sorted(new Library.InterlibraryComparator())
                .forEach(library -> {
                    // The key is either the library's ISIL or its domain name, depending on
                    // mapToSupplier. A null key drops the library from this pass without recording
                    // it as filtered.
                    String key = mapToSupplier(request, response, library);
                    if (key != null) {
                        Collection<LibraryService> list = library.getInterlibraryServices();
                        // no domain encoding for own library
                        if (key.equals(library.getISIL())) {
                            // An ISIL key goes straight into the interlibrary section. A domain
                            // key is accepted only if the request's domain order knows that
                            // domain. Otherwise only the interlibrary services are dropped, with a
                            // warning; the non-interlibrary and last-resort additions below still
                            // run under the same key.
                            response.addToInterlibrary(key, list, selfAccepted);
                        } else {
                            // the domain must be in the request domain order, otherwise the library can not be mapped to it
                            if (request.getDomainOrder() != null && request.getDomainOrder().containsKey(key)) {
                                response.addToInterlibraryDomains(key, list, selfAccepted);
                            } else {
                                String message = "filtered " + library + " because domain or request domain order not configured: " +
                                        key + " domain order:" + request.getDomainOrder();
                                response.log(Level.WARNING, message);
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.WARNING, message);
                                }
                            }
                        }
                        // A library with both interlibrary and non-interlibrary services reaches
                        // addToNonInterlibrary here and again in the non-interlibrary pass below,
                        // with the same key. Last-resort services are likewise added here and in
                        // the last-resort pass. How repeated additions combine is decided by
                        // AvailResponse.
                        if (!library.getNonInterlibraryServices().isEmpty()) {
                            response.addToNonInterlibrary(key, library.getNonInterlibraryServices(), selfAccepted);
                        }
                        // lastresort registered as interlibrary link
                        if (!library.getLastResortServices().isEmpty()) {
                            response.addToLastResortInterlibrary(key, library.getLastResortServices(), selfAccepted);
                        }
                        // Gives the same list as acceptList. When the key is a domain name, it
                        // matches only if some accepted library's ISIL equals that name.
                        if (acceptedBy(request.getRequester()).contains(key)) {
                            if (!response.hasSelfLibrary()) {
                                response.unblock();
                                response.log(Level.INFO, key + " accepted, unblocked");
                            } else {
                                response.log(Level.WARNING, key + " can not accept, self exists");
                            }
                        }
                        // A name is recorded only when the key is a configured ISIL. A domain-name
                        // key gets a name only if the configuration has an entry under that exact
                        // string.
                        if (getInterlibraryConfiguration().getLibraries().containsKey(key)) {
                            isilNameMap.putIfAbsent(key, getInterlibraryConfiguration().getLibraries() .get(key).getName());
                        }
                    }
                });
        // handle non-interlibrary, keep the order
        libraries.stream()
                .filter(l -> !l.getNonInterlibraryServices().isEmpty())
                .sorted(new Library.NonInterlibraryComparator())
                .forEach(library -> {
                    // Uses the same key mapping as the interlibrary pass but sorts with
                    // NonInterlibraryComparator, so the non-interlibrary section follows that
                    // comparator's order.
                    String key = mapToSupplier(request, response, library);
                    if (key != null) {
                        response.addToNonInterlibrary(key, library.getNonInterlibraryServices(), selfAccepted);
                        if (getInterlibraryConfiguration().getLibraries().containsKey(key)) {
                            isilNameMap.putIfAbsent(key, getInterlibraryConfiguration().getLibraries() .get(key).getName());
                        }
                    }
                });
        // last resort
        libraries.stream()
                .filter(l -> !l.getLastResortServices().isEmpty())
                .sorted(new Library.InterlibraryComparator())
                .forEach(library -> {
                    // Covers every remaining library with last-resort services, including those
                    // already handled in the interlibrary pass.
                    String key = mapToSupplier(request, response, library);
                    if (key != null) {
                        response.addToLastResortInterlibrary(key, library.getLastResortServices(), selfAccepted);
                        if (getInterlibraryConfiguration().getLibraries().containsKey(key)) {
                            isilNameMap.putIfAbsent(key, getInterlibraryConfiguration().getLibraries() .get(key).getName());
                        }
                    }
                });
        // Stored after all passes so it also includes names added under supplier keys.
        response.getMeta().put("isil", isilNameMap);
        if (statsLogger.isLoggable(Level.INFO)) {
            // The summary is built only when INFO is enabled on the stats logger, which avoids
            // concatenating the key sets otherwise.
            statsLogger.log(Level.INFO, "request=" + request
                    + " self=" + response.getSelfLibrary().keySet()
                    + " local=" + response.getLocalLibrary().keySet()
                    + " interlibrary=" + response.getInterLibrary().keySet()
                    + " interlibrarydomains=" + response.getInterlibraryDomains().keySet()
                    + " noninterlibrary=" + response.getNonInterLibrary().keySet()
                    + " lastresortlibrary=" + response.getLastResortLibrary().keySet());
        }
    }

    /**
     * Validating request.
     * @param request request
     * @return validated request
     */
    public Request validate(Request request) {
        // Only availability requests are supported. A null request fails the instanceof test and
        // ends in the IllegalArgumentException below.
        if (request instanceof AvailRequest) {
            return validateAvail((AvailRequest) request);
        }
        throw new IllegalArgumentException("unknown validate request " + request);
    }

    protected AvailRequest validateAvail(AvailRequest availRequest) {
        if (availRequest == null) {
            throw new IllegalArgumentException("no request given");
        }
        // The resolve request carries only the bibliographic description from the incoming
        // request.
        ResolveRequest resolveRequest = ResolveRequest.builder()
                .setBibliographicDescription(availRequest.getBibliographicDescription())
                .build();
        ResolveResponse resolveResponse = resolve(resolveRequest);
        if (resolveResponse == null) {
            throw new IllegalArgumentException("unable to resolve, resolve is null for request " + resolveRequest);
        }
        if (resolveResponse.isError()) {
            throw new IllegalArgumentException("unable to resolve, resolve is an error for request " + resolveRequest);
        }
        // The resolved description replaces the request's original one in the returned request. It
        // must name a source and a source ID, or validation fails.
        BibliographicDescription bibliographicDescription = resolveResponse.getBibliographicDescription();
        if (bibliographicDescription == null) {
            throw new IllegalArgumentException("unable to resolve, no bibliographic description");
        }
        if (bibliographicDescription.getSource() == null || bibliographicDescription.getSourceId() == null) {
            throw new IllegalArgumentException("unable to resolve, got no valid source or no source ID: "
                    + availRequest.getBibliographicDescription());
        }
        // From here on the mapped requester is used, so its configured domain and ISIL drive the
        // domain order and the preferred list.
        Requester availRequester = mapRequester(availRequest.getRequester());
        Map<String,Integer> domainOrder = new LinkedHashMap<>();
        // The configured domains are shuffled on every call, so all domains except the requester's
        // get a random order each time. Example: domains [A, B, C] with requester domain B can
        // give B=0, C=1, A=2 one time and B=0, A=1, C=2 the next. createLibraryService uses these
        // positions as domain priority.
        List<String> thisDomains = new ArrayList<>(domains);
        Collections.shuffle(thisDomains);
        // Shadows the field of the same name. From here on, "domains" means the ordered,
        // de-duplicated list for this request.
        List<String> domains = new ArrayList<>();
        // requester's domain first
        domains.add(availRequester.getDomain());
        // The contains check keeps the requester's domain at position 0 even when it is also
        // configured, and removes any duplicates from the configured list.
        for (String domain : thisDomains) {
            if (!domains.contains(domain)) {
                domains.add(domain);
            }
        }
        int i = 0;
        for (String domain : domains) {
            domainOrder.put(domain, i++);
        }
        // The requester's own ISIL comes first, but only if self is allowed; then its preferred
        // libraries; then the request's own advantages. createLibraryService only tests
        // membership, so order and duplicates do not change priorities there.
        List<String> advantage = new ArrayList<>();
        // requester first
        if (availRequest.getRequester().isSelfAllowed()) {
            advantage.add(availRequester.getISIL());
        }
        advantage.addAll(preferredBy(availRequester));
        advantage.addAll(availRequest.getAdvantage());
        // Copied so the rebuilt request holds its own list rather than the incoming request's.
        List<String> handicap = new ArrayList<>(availRequest.getHandicap());
        // Starts from the incoming request so its other settings carry over. It then overrides the
        // requester, description, domain order, advantage and handicap, and marks the result
        // validated.
        return AvailRequest.builder(availRequest)
                .setRequester(availRequester)
                .setBibliographicDescription(bibliographicDescription)
                .setDomainOrder(domainOrder)
                .setAdvantage(advantage)
                .setHandicap(handicap)
                .validated()
                .build();
    }

    /**
     * Map config entry to a supplier.
     * @param request availability request
     * @param response availability response
     * @param library  library
     * @return supplier
     */
    private String mapToSupplier(AvailRequest request, AvailResponse response, Library library) {
        // A library is individual when domain mode is off, when it lies in this service's domain,
        // or when it is a last-resort library. When this service serves the requester's domain, a
        // non-individual library is keyed by its domain name. For a requester from another domain,
        // non-individual libraries get null and are dropped. Example: this domain X, library
        // domain Y, domain mode on, not last resort: requester in X gives key "Y", requester in Z
        // gives null.
        String domain = getDomain();
        String requestingDomain = request.getRequester().getDomain();
        String libraryDomain = library.getDomainName();
        boolean individual = !request.isDomainEnabled() || libraryDomain.equals(domain) || library.isLastResort();
        if (domain.equals(requestingDomain)) {
            // we serve the requesting domain
            String supplier = individual ? library.getISIL() : libraryDomain;
            // Also logs when an individual library's ISIL happens to equal its domain name, since
            // only the resulting string is compared.
            if (supplier.equals(libraryDomain)) {
                response.log("supplier mapped to domain " + libraryDomain, library);
            }
            return supplier;
        } else {
            // link to us, must be individual
            String supplier = individual ? library.getISIL() : null;
            if (supplier == null) {
                response.log(Level.FINE, "proxy, supplier " + library.getISIL() + " removed");
            }
            return supplier;
        }
    }

    /**
     * Without a publication year, membership in the self list decides. With a year, the library
     * must also pass DatePredicate for that year; a failure is logged at FINE.
     */
    private static boolean isSelfPresent(Library library, AvailRequest request, AvailResponse response,
                                         List<String> selfList) {
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        boolean present;
        if (bibliographicDescription.getYear() != null) {
            if (selfList.contains(library.getISIL())) {
                Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log(Level.FINE, "not self in "
                            + library.getISIL() + " because of year "
                            + bibliographicDescription.getYear());
                }
            } else {
                present = false;
            }
        } else {
            present = selfList.contains(library.getISIL());
        }
        return present;
    }

    /**
     * Libraries with no groups are never local. A library whose interlibrary and non-interlibrary
     * services are all online is never local either. allMatch is true on empty streams, so a
     * library that has only last-resort services also counts as online-only and is excluded. After
     * that, the same year rule as isSelfPresent applies.
     */
    private static boolean isLocalPresent(Library library, AvailRequest request, AvailResponse response,
                                          List<String> localList) {
        if (library.getGroups() == null || library.getGroups().isEmpty()) {
            // no group - no local
            return false;
        }
        // if we have online-only services, do not allow local copy for that ISIL
        boolean onlyOnline =
                library.getInterlibraryServices().stream().allMatch(LibraryService::isOnline) &&
                library.getNonInterlibraryServices().stream().allMatch(LibraryService::isOnline);
        if (onlyOnline) {
            return false;
        }
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        boolean present;
        if (bibliographicDescription.getYear() != null) {
            if (localList.contains(library.getISIL())) {
                Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log(Level.FINE, "not local in "
                            + library.getISIL() + " because year "
                            + bibliographicDescription.getYear() + " not in services");
                }
            } else {
                present = false;
            }
        } else {
            present = localList.contains(library.getISIL());
        }
        return present;
    }

    /**
     * Removes a library only when it is in the self list and the requester does not allow self.
     */
    private static boolean otherThanSelf(Library library, AvailRequest request, List<String> selfList) {
        return request.getRequester().isSelfAllowed() || !selfList.contains(library.getISIL());
    }

    /**
     * Same rule as otherThanSelf, applied to the local list and the local permission.
     */
    private static boolean otherThanLocal(Library library, AvailRequest request, List<String> localList) {
        return request.getRequester().isLocalAllowed() || !localList.contains(library.getISIL());
    }

    /**
     * Only drives the "has_domain" meta flag. A requester without a domain matches every library.
     * Otherwise the domain names must be equal and, when a year is given, the library must also
     * pass DatePredicate.
     */
    private static boolean isDomainPresent(Library library, AvailRequest request) {
        String requestingDomain = request.getRequester().getDomain();
        if (requestingDomain == null) {
            // no domain restriction, all domains accepted
            return true;
        }
        // match publication year
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        if (bibliographicDescription.getYear() != null) {
            Predicate<Library> predicate = new DatePredicate(bibliographicDescription.getYear());
            return request.getRequester().getDomain().equals(library.getDomainName()) && predicate.test(library);
        } else {
            return requestingDomain.equals(library.getDomainName());
        }
    }

    /**
     * The requester map is looked up by Requester equality. The result takes its ISIL and domain
     * from the configured library of the mapped requester, its group from the mapped requester,
     * and all three permission flags from the original requester. Example: if R1 maps to R2 with
     * group g2, the result has R2's library ISIL and domain, group g2, and R1's flags.
     */
    public Requester mapRequester(Requester requester) {
        if (requester == null) {
            throw new IllegalArgumentException("requester must not be null");
        }
        Requester mappedRequester = requester;
        Map<Requester, Requester> requesterMap = interlibraryConfiguration.getRequesterMap();
        if (requesterMap == null) {
            throw new IllegalStateException("requester map must not be null");
        }
        if (requesterMap.containsKey(requester)) {
            mappedRequester = requesterMap.get(requester);
        }
        // take the domain from the configured library
        Library library = interlibraryConfiguration.getLibraries().get(mappedRequester.getISIL());
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + mappedRequester.getISIL());
        }
        // Requires the configured library to have a domain.
        String newDomain = library.getDomain().getName();
        String newISIL=  library.getISIL();
        String newGroup = mappedRequester.getGroup();
        return new DefaultRequester(newDomain,
                newISIL,
                newGroup,
                requester.isSelfAllowed(),
                requester.isLocalAllowed(),
                requester.isDomainAllowed());
    }

    /**
     * Self libraries by the self predicate of the requester's library.
     * @param requester the requester
     * @return list of ISIL of self libraries
     */
    public List<String> selfOf(Requester requester) {
        // Tests the requester's library self predicate against every configured ISIL. The result
        // follows the key order of the configuration's library map.
        String isil = requester.getISIL();
        Library library = interlibraryConfiguration.getLibraries().get(isil);
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        return interlibraryConfiguration.getLibraries().keySet().stream()
                .filter(k -> library.getSelfPredicate().test(requester, k))
                .collect(Collectors.toList());
    }

    /**
     * Local libraries: other public libraries at the same place that are neither self nor accepted.
     * The requester's library must be in the configuration.
     * @param requester the requester
     * @return list of ISIL of local libraries
     */
    public List<String> localOf(Requester requester) {
        // Keeps libraries at a place equal to the requester's, whose place is public, and which
        // are not the requester's own ISIL. Self libraries and libraries the requester's library
        // accepts are removed. Every configured library needs a non-null place, since equals is
        // called on it.
        String isil = requester.getISIL();
        Library library = interlibraryConfiguration.getLibraries().get(isil);
        if (library == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        Place place = library.getPlace();
        return interlibraryConfiguration.getLibraries().entrySet().stream()
                .filter(e -> e.getValue().getPlace().equals(place)
                        && e.getValue().getPlace().isPublic()
                        && !e.getKey().equals(isil))
                .filter(e -> library.getSelfPredicate().negate().test(requester, e.getKey()))
                .filter(e -> library.getAcceptPredicate().negate().test(e.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Libraries accepted by the requester's library.
     * @param requester the requester
     * @return list of library ISIL which are accepted by requester
     */
    public List<String> acceptedBy(Requester requester) {
        // Requires the requester's ISIL to be configured. In toResult, selfOf runs first and
        // throws IllegalStateException otherwise; in validateAvail, mapRequester guarantees it.
        Library library = interlibraryConfiguration.getLibraries().get(requester.getISIL());
        return interlibraryConfiguration.getLibraries().values().stream()
                .filter(l -> library.getAcceptPredicate().test(l))
                .map(Library::getISIL)
                .collect(Collectors.toList());
    }

    /**
     * Preferred libraries.
     * @param requester the requester
     * @return list of library ISIL which are preferred by requester
     */
    public List<String> preferredBy(Requester requester) {
        // Same lookup as acceptedBy but uses the prefer predicate. The result feeds both the
        // "preferred" meta list and the validated request's advantage list.
        Library library = interlibraryConfiguration.getLibraries().get(requester.getISIL());
        return interlibraryConfiguration.getLibraries().values().stream()
                .filter(l -> library.getPreferPredicate().test(l))
                .map(Library::getISIL)
                .collect(Collectors.toList());
    }

    // dynamic filter that maps the request to the remaining libraries that can serve the source for that request
    private boolean filterLibraryByConfiguration(AvailRequest request, AvailResponse response, Library library) {
        // Libraries without an entry in the mapper map pass unconditionally. A rejected library
        // has all three of its service lists recorded as filtered under its current ISIL.
        if (!interlibraryConfiguration.getLibraryMapperMap().containsKey(library.getISIL())) {
            return true;
        }
        BiPredicate<Requester, Library> predicate = interlibraryConfiguration.getLibraryMapperMap().get(library.getISIL());
        boolean accepted = predicate.test(request.getRequester(), library);
        if (!accepted) {
            // mapping predicate test failed, so we do not provide services of this library
            response.log("removed because of requester mapping predicate", library);
            // add to filtered
            response.addToFiltered(library.getISIL(), library.getInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getNonInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getLastResortServices());
        }
        return accepted;
    }

    /**
     * Looks up the group predicate under the library's current ISIL, which may have been rewritten
     * from the candidate key. A library whose ISIL is not configured passes.
     */
    private boolean filterGroups(AvailResponse response, Library library) {
        if (!interlibraryConfiguration.getLibraries().containsKey(library.getISIL())) {
            return true;
        }
        Predicate<Library> predicate = interlibraryConfiguration.getLibraries().get(library.getISIL()).getGroupPredicate();
        boolean accepted = predicate.test(library);
        if (!accepted) {
            // group predicate test failed, so we do not provide services of this library
            response.log("removed because of group predicate", library);
            // add to filtered
            response.addToFiltered(library.getISIL(), library.getInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getNonInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getLastResortServices());
        }
        return accepted;
    }

    // let the user refine the list of libraries
    private boolean filterLibraryPredicateFromRequest(AvailRequest request, AvailResponse response, Library library) {
        // The request must supply a library predicate. Rejection records all of the library's
        // services as filtered, as the other filters do.
        boolean accepted = request.getLibraryPredicate().test(library);
        if (!accepted) {
            // request predicate test failed, so we do not provide services of this library
            response.log("removed library because of request predicate", library);
            // add to filtered
            response.addToFiltered(library.getISIL(), library.getInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getNonInterlibraryServices());
            response.addToFiltered(library.getISIL(), library.getLastResortServices());
        }
        return accepted;
    }

    /**
     * Create a library service.
     * - domain priority is the position of the library domain in the request domain order
     * - library priority 0: the library is preferred, 1: default, 9: the library is handicapped
     * - sub priority 2 for sub libraries, otherwise 1
     * @param isil client ISIL
     * @param request the availability request
     * @param library library
     * @param serviceDescription the service description
     * @param ignoreSubLibraryPriority we ignore subpriority when the library already was recognized since the ISIL is in self, local, preferred, or accepted
     * @return library service
     */
    private LibraryService createLibraryService(String isil, AvailRequest request, DefaultLibrary library,
                                                Map<String,Object> serviceDescription,
                                                boolean ignoreSubLibraryPriority) {
        // Domain priority is the library domain's position in the request domain order. It is 0
        // when domain mode is off or the domain is not in the order, which ties such libraries
        // with the requester's own domain. Example: order {B:0, C:1, A:2} and library domain A
        // gives 2. Library priority is 0 for advantaged, 9 for handicapped and 1 otherwise;
        // handicap is checked last, so an ISIL in both lists gets 9. It is set on the library, but
        // every service of one candidate key computes the same value. The candidate key, not a
        // later rewritten ISIL, decides these priorities.
        boolean isDomainEnabled = request.isDomainEnabled();
        boolean preferred = request.getAdvantage().contains(isil);
        boolean handicapped = request.getHandicap().contains(isil);
        // domain costs
        Map<String,Integer> domainOrder = request.getDomainOrder();
        Integer domainPriority = isDomainEnabled ? (domainOrder != null && domainOrder.containsKey(library.getDomainName())) ?
                domainOrder.get(library.getDomainName()) : 0 :  0;
        // preference
        int librarypriority = 1;
        if (preferred) {
            librarypriority = 0;
        }
        if (handicapped) {
            librarypriority = 9;
        }
        library.setPriority(librarypriority);
        // sub library priority
        int subpriority = 1;
        if (library.isSubLibrary()) {
            subpriority = 2;
        }
        if (ignoreSubLibraryPriority) {
            subpriority = 1;
        }
        // The description's "_id" entry becomes the service origin. It is null when absent and
        // must be a String when present, because of the cast.
        String origin = (String)serviceDescription.get("_id");
        return new DefaultLibraryService(serviceDescription, origin, domainPriority,
                librarypriority, subpriority);
    }

}
