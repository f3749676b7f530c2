/*
 * Runs bibliographic resolve, availability and search requests against providers loaded by class
 * name from the settings, and shapes availability data into a response grouped by library and
 * region. Each request type first selects the enabled providers that accept it and that the
 * request names (all of them when it names none). It opens each one and submits a task to one
 * shared executor, and the blocking variants then wait on the returned futures. An availability
 * request is first resolved synchronously by each candidate provider and is then enriched with
 * region order, advantage and handicap lists before any availability task runs. The providers,
 * library functions and group provider are built once in the constructor and shared by every call.
 */
package org.obtedex.interlibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailAction;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.action.resolve.ResolveTask;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.SearchResponse;
import org.obtedex.interlibrary.action.search.SearchTask;
import org.obtedex.interlibrary.elasticsearch.ElasticsearchLibraryFunctions;
import org.obtedex.interlibrary.ldap.LdapLibraryGroupProvider;
import org.obtedex.interlibrary.predicate.YearPredicate;
import org.obtedex.interlibrary.util.CompletableFutureExecutor;
import org.obtedex.interlibrary.util.MultiMap;

public class InterlibraryService implements AutoCloseable {

    private static final Logger logger = Logger.getLogger(InterlibraryService.class.getName());

    /**
     * Supplies the class names of providers and functions, and the region, advantage and handicap
     * lists that validate reads.
     */
    private final Settings settings;

    /**
     * Built once from the "providers" setting in setting order; each findProviders variant filters
     * this list and keeps that order.
     */
    private final List<Provider> providers;

    /**
     * Supplies requester mapping, the self, local, accepted and preferred lists, and the library
     * filters used by toResult; it is closed in close.
     */
    private final LibraryFunctions libraryFunctions;

    /**
     * Handed to every Library that toResult builds and not used otherwise here.
     */
    private final LibraryGroupProvider libraryGroupProvider;

    /**
     * Shared by all three request types; every task submitted in this class runs through it.
     */
    private final CompletableFutureExecutor completableFutureExecutor;

    /**
     * Members are built in the order providers, library functions, group provider, executor; any
     * reflection failure in the first three propagates, and no instance is made.
     */
    public InterlibraryService(Settings settings) throws Exception {
        this.settings = settings;
        this.providers = createProviders();
        this.libraryFunctions = createLibraryFunctions();
        this.libraryGroupProvider = createLibraryGroupProvider();
        this.completableFutureExecutor = new CompletableFutureExecutor();
    }

    public Settings getSettings() {
        return settings;
    }

    public LibraryFunctions getLibraryFunctions() {
        return libraryFunctions;
    }

    /**
     * Waits up to 30 seconds on each future in turn and returns the first response that completes
     * normally; a failed or late future is logged and the next is tried, so the worst-case wait is
     * 30 seconds times the number of futures. If every future fails it throws
     * IllegalStateException; an empty list, which only happens when every matching provider failed
     * to open, gives IllegalArgumentException.
     */
    public ResolveResponse executeResolve(ResolveRequest resolveRequest) {
        List<Future<ResolveResponse>> futures = execute(resolveRequest);
        if (!futures.isEmpty()) {
            for (Future<ResolveResponse> future : futures) {
                try {
                    return future.get(30L, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            throw new IllegalStateException("timeout");
        }
        throw new IllegalArgumentException("no provider found for request");
    }

    /**
     * Throws before opening anything when no provider matches. A provider whose open throws
     * IOException is logged and skipped, so the returned list can be shorter than the provider
     * set, or empty.
     */
    public List<Future<ResolveResponse>> execute(ResolveRequest resolveRequest) {
        List<Future<ResolveResponse>> list = new ArrayList<>();
        Collection<Provider> providers = findProviders(resolveRequest);
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("no provider found for " + resolveRequest.getBibliographicDescription().getSource());
        }
        for (Provider provider : providers) {
            try {
                // The provider is opened on the caller's thread before its task is queued, so an
                // open failure never reaches the executor.
                provider.open();
                ResolveTask resolveTask = new ResolveTask(provider, resolveRequest);
                Future<ResolveResponse> future = completableFutureExecutor.submit(resolveTask);
                list.add(future);
            } catch (IOException e) {
                logger.log(Level.WARNING, " unable to use provider " + provider, e);
            }
        }
        return list;
    }

    /**
     * Unlike executeResolve, a timeout on any future ends the loop at once with
     * IllegalStateException instead of moving on; other failures are logged and the next future is
     * tried, each with up to 60 seconds. With no futures, or when all fail without timing out, it
     * returns an ERROR response instead of throwing.
     */
    public AvailResponse executeAvail(AvailRequest availRequest) {
        List<Future<AvailResponse>> futures = execute(availRequest);
        if (!futures.isEmpty()) {
            for (Future<AvailResponse> future : futures) {
                try {
                    return future.get(60L, TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    throw new IllegalStateException("timeout");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        return new AvailResponse(availRequest, AvailResponse.Status.ERROR, "no providers given in request, not configured, or resolving failed and no more providers left");
    }

    /**
     * Works in two phases: each matching provider resolves the description synchronously, and each
     * successful resolution builds a validated request and adds every candidate that accepts it to
     * resolvedProviders; then each of those is opened and given an AvailAction on the executor.
     * Because resolvedProviders is a HashSet, a provider accepted after several resolutions is
     * submitted once, and submission order follows hash order rather than settings order.
     */
    public List<Future<AvailResponse>> execute(AvailRequest availRequest) {
        List<Future<AvailResponse>> list = new ArrayList<>();
        Collection<Provider> providers = findProviders(availRequest);
        // pre-resolving bibliographic description
        Collection<Provider> resolvedProviders = new HashSet<>();
        // Overwritten by each provider's resolve result, so after the loop it holds the last
        // description returned, even one that lacked a source or source id.
        BibliographicDescription bibliographicDescription = null;
        // Also overwritten on each successful resolution; the request built for the last provider
        // that resolved is the one sent to every provider in phase two.
        AvailRequest validatedRequest = null;
        for (Provider provider : providers) {
            try {
                ResolveRequest resolveRequest = ResolveRequest.builder()
                        .setBibliographicDescription(availRequest.getBibliographicDescription())
                        .build();
                ResolveResponse resolveResponse = provider.resolve(resolveRequest);
                bibliographicDescription = resolveResponse.getBibliographicDescription();
                // A result missing its source or source id counts as a failed resolution for this
                // provider, and no validated request is built from it.
                if (bibliographicDescription.getSource() == null || bibliographicDescription.getSourceId() == null) {
                    logger.log(Level.WARNING, "resolving failed with provider " + provider);
                } else {
                    // validate fills the region order, advantage and handicap, and the resolved
                    // description then replaces the one from the incoming request.
                    AvailRequest.Builder validatedRequestBuilder = validate(availRequest);
                    validatedRequestBuilder.setBibliographicDescription(bibliographicDescription);
                    validatedRequest = validatedRequestBuilder.build();
                    // check the providers again against the validated request
                    for (Provider p : providers) {
                        // Only providers already selected for the original request are rechecked,
                        // so a provider that rejected the original request is never added here.
                        if (p.isEnabled() && p.canExecute(validatedRequest)) {
                            resolvedProviders.add(p);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from building, resolving or validating is logged and the loop goes
                // on to the next provider; results from earlier providers stay in effect.
                logger.log(Level.SEVERE, "exception while using provider " + provider,  e);
            }
        }
        // Without a successful resolution no availability task is started, and the empty list
        // makes executeAvail return its ERROR response.
        if (bibliographicDescription == null || validatedRequest == null) {
            return list;
        }
        for (Provider provider : resolvedProviders) {
            try {
                // Open and submit failures are caught broadly here, unlike the IOException-only
                // handling in the resolve and search paths.
                provider.open();
                AvailAction availAction = new AvailAction(provider, validatedRequest);
                Future<AvailResponse> future = completableFutureExecutor.submit(availAction);
                list.add(future);
            } catch (Exception e) {
                logger.log(Level.WARNING, "exception while using provider " + provider,  e);
            }
        }
        return list;
    }

    /**
     * Collects every response that completes within 30 seconds of its own wait; failed or late
     * providers are logged and left out, so the result can be partial or empty. Futures are
     * awaited one after another, so the total wait grows with each slow provider.
     */
    public List<SearchResponse> search(SearchRequest searchRequest) {
        List<SearchResponse> list = new ArrayList<>();
        for (Future<SearchResponse> future : execute(searchRequest)) {
            try {
                list.add(future.get(30L, TimeUnit.SECONDS));
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * Unlike the resolve path, finding no matching provider yields an empty list rather than an
     * exception.
     */
    public List<Future<SearchResponse>> execute(SearchRequest searchRequest) {
        List<Future<SearchResponse>> list = new ArrayList<>();
        Collection<Provider> providers = findProviders(searchRequest);
        for (Provider provider : providers) {
            try {
                provider.open();
                SearchTask searchTask = new SearchTask(provider, searchRequest);
                Future<SearchResponse> future = completableFutureExecutor.submit(searchTask);
                list.add(future);
            } catch (IOException e) {
                logger.log(Level.WARNING, " unable to use provider " + provider, e);
            }
        }
        return list;
    }

    /**
     * Keeps providers that are enabled, accept the request and, when the request lists provider
     * class names, appear in that list by fully qualified class name; an empty list admits all.
     * Each selected provider is given this service as a side effect before it is returned.
     */
    private Collection<Provider> findProviders(AvailRequest availRequest) {
        Collection<Provider> providerCollection = new ArrayList<>();
        for (Provider provider : providers) {
            if (provider.isEnabled() && provider.canExecute(availRequest) &&
                    (availRequest.getProviders().isEmpty() || availRequest.getProviders().contains(provider.getClass().getName()))) {
                provider.setInterlibraryService(this);
                providerCollection.add(provider);
            }
        }
        return providerCollection;
    }

    /**
     * Same selection rule as the availability variant, applied to a search request.
     */
    private Collection<Provider> findProviders(SearchRequest searchRequest) {
        Collection<Provider> providerCollection = new ArrayList<>();
        for (Provider provider : providers) {
            if (provider.isEnabled() && provider.canExecute(searchRequest) &&
                    (searchRequest.getProviders().isEmpty() || searchRequest.getProviders().contains(provider.getClass().getName()))) {
                provider.setInterlibraryService(this);
                providerCollection.add(provider);
            }
        }
        return providerCollection;
    }

    /**
     * Same selection rule as the availability variant, applied to a resolve request.
     */
    private Collection<Provider> findProviders(ResolveRequest resolveRequest) {
        Collection<Provider> providerCollection = new ArrayList<>();
        for (Provider provider : providers) {
            if (provider.isEnabled() && provider.canExecute(resolveRequest) &&
                    (resolveRequest.getProviders().isEmpty() || resolveRequest.getProviders().contains(provider.getClass().getName()))) {
                provider.setInterlibraryService(this);
                providerCollection.add(provider);
            }
        }
        return providerCollection;
    }

    /**
     * Providers are closed in settings order before the library functions; an IOException from one
     * ends the loop before the rest are closed.
     */
    @Override
    public void close() throws IOException {
        for (Provider provider : providers) {
            provider.close();
        }
        libraryFunctions.close();
    }

    /**
     * Fills the response from availability data keyed by ISIL, where each key holds one map per
     * service. Requester flags and the four requester lists go into the meta first; then one
     * Library is built per ISIL, filtered, and its services are routed into the self, local,
     * per-ISIL or per-region sections. Region order, advantage and handicap are read from the
     * request as given.
     */
    public void toResult(AvailRequest request, AvailResponse response, MultiMap<String, Map<String, Object>> multiMap) {
        logger.log(Level.FINE, "converting " + multiMap.size() + " entries to libraries");
        // Snapshot of the requester flags, stored in the meta under "requester" in insertion
        // order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("region", request.getRequester().getRegion());
        map.put("isil", request.getRequester().getISIL());
        map.put("group", request.getRequester().getGroup());
        map.put("self_allowed", request.getRequester().isSelfAllowed());
        map.put("local_allowed", request.getRequester().isLocalAllowed());
        map.put("region_allowed", request.getRequester().isRegionAllowed());
        response.getMeta().put("requester", map);
        // create library entries
        List<Library> libraries = new ArrayList<>();
        List<String> selfList = libraryFunctions.selfOf(request.getRequester());
        response.getMeta().put("self", selfList);
        List<String> localList = libraryFunctions.localOf(request.getRequester());
        response.getMeta().put("local", localList);
        List<String> acceptList = libraryFunctions.acceptedBy(request.getRequester());
        response.getMeta().put("accepted", acceptList);
        List<String> preferList = libraryFunctions.preferredBy(request.getRequester());
        response.getMeta().put("preferred", preferList);
        // Sorted by ISIL; putIfAbsent keeps the first name seen if two entries yield libraries
        // with the same ISIL.
        Map<String,Object> isilMap = new TreeMap<>();
        for (Map.Entry<String,Collection<Map<String,Object>>> entry : multiMap.asMap().entrySet()) {
            String isil = entry.getKey();
            // Entries without an ISIL key are dropped before any Library is built.
            if (isil == null) {
                continue;
            }
            Library library = new Library(libraryFunctions, libraryGroupProvider);
            library.setRegionOrder(request.getRegionOrder());
            for (Map<String,Object> serviceMap : entry.getValue()) {
                // Every service of one ISIL gets the same four flags, since they depend only on
                // the ISIL and the request; the last flag is true when the ISIL is in any of the
                // four requester lists.
                library.addService(serviceMap,
                        request.isRegionEnabled(),
                        // check if we are in the request list of favored libraries
                        request.getAdvantage().contains(isil),
                        // check if we are in the request list of unfavored libraries
                        request.getHandicap().contains(isil),
                        // check if we are "self", "local", accepted or preferred
                        selfList.contains(isil) || localList.contains(isil) || acceptList.contains(isil) || preferList.contains(isil)
                );
            }
            libraries.add(library);
            isilMap.putIfAbsent(library.getISIL(), library.getName());
        }
        response.getMeta().put("isil", isilMap);
        // first we do self/local and region. It may block the response
        List<Library> selfLibraries = new ArrayList<>();
        List<Library> localLibraries = new ArrayList<>();
        libraries = libraries.stream()
                // apply library filter
                .filter(library -> libraryFunctions.filterLibrary(request, response, library))
                // collect "self" and "local" libraries for results template
                .filter(library -> {
                    // A library can be both self and local, in which case it goes into both lists
                    // and can block the response twice.
                    if (isSelfPresent(library, request, response, selfList)) {
                        response.getMeta().put("has_self", true);
                        if (!request.getRequester().isSelfAllowed()) {
                            response.block();
                            response.log(library.getISIL() + " blocked because self is not allowed");
                        }
                        selfLibraries.add(library);
                    }
                    if (isLocalPresent(library, request, response, localList)) {
                        response.getMeta().put("has_local", true);
                        if (!request.getRequester().isLocalAllowed()) {
                            response.block();
                            response.log(library.getISIL() + " blocked because local is not allowed");
                        }
                        localLibraries.add(library);
                    }
                    if (isRegion(library, request)) {
                        response.getMeta().put("has_region", true);
                    }
                    // Always true: this stage only records, and the next two stages do the
                    // removing.
                    return true;
                })
                .filter(library -> otherThanSelf(library, request, selfList))
                .filter(library -> otherThanLocal(library, request, localList))
                .filter(library -> libraryFunctions.filterGroups(request, response, library))
                .filter(library -> libraryFunctions.filterServices(request, response, library))
                .filter(library -> libraryFunctions.filterRequestPredicates(request, response, library))
                .collect(Collectors.toList());
        // Self libraries are reported in InterLibraryComparator order, with inter-library services
        // added before the other services of the same library.
        selfLibraries.stream()
                .sorted(new Library.InterLibraryComparator())
                .forEach(library -> {
                    if (library.hasInterLibraryServices()) {
                        response.addSelf(library.getISIL(), library.getInterLibraryServices());
                    }
                    if (library.hasNonInterLibraryServices()) {
                        response.addSelf(library.getISIL(), library.getNonInterLibraryServices());
                    }
                });
        // Same reporting for local libraries, through addLocal.
        localLibraries.stream()
                .sorted(new Library.InterLibraryComparator())
                .forEach(library -> {
                    if (library.hasInterLibraryServices()) {
                        response.addLocal(library.getISIL(), library.getInterLibraryServices());
                    }
                    if (library.hasNonInterLibraryServices()) {
                        response.addLocal(library.getISIL(), library.getNonInterLibraryServices());
                    }
                });
        // build region map
        Map<String, List<Library>> allregions = new LinkedHashMap<>();
        // Only libraries that passed every filter are grouped, and regions keep the order in which
        // they first appear in that list.
        libraries.forEach(library -> allregions.computeIfAbsent(library.getRegionName(), k -> new ArrayList<>()).add(library));
        // Libraries without a region name are grouped under the null key; they are
        // removed here so the region maps only hold configured regions, and they are listed in the
        // meta as unconfigured.
        List<Library> unconfiguredLibraries = allregions.remove(null);
        // remove returns null when every library has a region name, so the "unconfigured" key is
        // written only when some library lacks one.
        if (unconfiguredLibraries != null) {
            response.getMeta().put("unconfigured", unconfiguredLibraries.stream()
                    .map(Library::getISIL)
                    .collect(Collectors.toList()));
        }
        // put unsorted regions into the response meta
        Map<String, Set<Library>> interlibrarybyregions = new LinkedHashMap<>();
        Map<String, Set<Library>> noninterlibrarybyregions = new LinkedHashMap<>();
        // A region appears in each map only if at least one of its libraries has services of that
        // kind; the sets carry no order.
        for (Map.Entry<String, List<Library>> entry : allregions.entrySet()) {
            Set<Library> set = entry.getValue().stream()
                    .filter(Library::hasInterLibraryServices)
                    .collect(Collectors.toSet());
            if (!set.isEmpty()) {
                interlibrarybyregions.put(entry.getKey(), set);
            }
            set = entry.getValue().stream()
                    .filter(Library::hasNonInterLibraryServices)
                    .collect(Collectors.toSet());
            if (!set.isEmpty()) {
                noninterlibrarybyregions.put(entry.getKey(), set);
            }
        }
        response.getMeta().put("interlibrarybyregions", interlibrarybyregions);
        response.getMeta().put("noninterlibrarybyregions", noninterlibrarybyregions);

        // group by prefered region, inter-library entries first
        libraries.stream()
                .filter(Library::hasInterLibraryServices)
                .sorted(new Library.InterLibraryComparator())
                .forEach(library -> {
                    // The key is the ISIL for a library in the requester's own region or when
                    // region grouping is off, and otherwise the library's region name.
                    String key = getKey(library, request);
                    if (key != null) {
                        Collection<LibraryService> list = library.getInterLibraryServices();
                        // An ISIL key goes to the per-library section, and a region key goes to
                        // the region section only if the request's region order lists it;
                        // otherwise the inter-library services are dropped, and the drop is logged
                        // in the response and at WARNING.
                        if (key.equals(library.getISIL())) {
                            response.addInterlibrary(key, list);
                        } else if (request.getRegionOrder().keySet().contains(key)) {
                            response.addRegionInterlibrary(key, list);
                        } else {
                            String message = "dropped " + library + " because region not configured "+ key;
                            response.log(message);
                            logger.log(Level.WARNING, message);
                        }
                        // Non-inter-library services of the same library are added under the same
                        // key even when its inter-library services were dropped.
                        if (library.hasNonInterLibraryServices()) {
                            response.addNonInterlibrary(key, library.getNonInterLibraryServices());
                        }
                    }
                });
        // Second pass over every library that has non-inter-library services, in
        // NonInterLibraryComparator order, keyed the same way as above.
        libraries.stream()
                .filter(Library::hasNonInterLibraryServices)
                .sorted(new Library.NonInterLibraryComparator())
                .forEach(library -> {
                    String key = getKey(library, request);
                    if (key != null) {
                        response.addNonInterlibrary(key, library.getNonInterLibraryServices());
                    }
                });
    }

    /**
     * Returns a builder copying the request, with a mapped requester and filled region order,
     * advantage and handicap; the caller sets the description afterwards. Region order comes from
     * the request when it has one, even an empty map, else from the setting "regions.<requester
     * region>", else from the requester's region followed by default regions.
     */
    private AvailRequest.Builder validate(AvailRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("no request given");
        }
        // The mapped requester supplies the region and the ISIL added to advantage, while the
        // advantage and handicap setting keys use the ISIL of the original requester.
        Requester availRequester = libraryFunctions.mapRequester(request.getRequester());
        // region order
        Map<String, Integer> regionOrder = new LinkedHashMap<>();
        // try request regions
        if (request.getRegionOrder() != null) {
            logger.log(Level.FINE, "region order in request = " + request.getRegionOrder());
            regionOrder.putAll(request.getRegionOrder());
        } else {
            // check for regions configuration in settings
            String[] configuredRegions = settings.getAsArray("regions." + availRequester.getRegion());
            // Each name's array index becomes its rank: a setting listing X, Y, Z gives X=0, Y=1,
            // Z=2, so earlier entries rank first.
            if (configuredRegions.length > 0) {
                logger.log(Level.FINE, "region order in settings = " + Arrays.asList(configuredRegions));
                for (int i = 0; i < configuredRegions.length; i++) {
                    regionOrder.put(configuredRegions[i], i);
                }
            } else {
                // standard region mapping
                List<String> regions = new ArrayList<>();
                regions.add(availRequester.getRegion());
                List<String> defaultRegions = Arrays.asList("NRW", "BAY", "BAW", "BER", "GBV", "SAX","HES");
                // Arrays.asList is fixed-size but can be reordered, so shuffle works in place and
                // the ranks of the defaults change between calls. With a requester region X
                // outside the list, X gets 0 and the seven codes get ranks 1 to 7; with X among
                // them, X gets 0 and the other six get 1 to 6.
                Collections.shuffle(defaultRegions);
                for (String region : defaultRegions) {
                    if (!regions.contains(region)) {
                        regions.add(region);
                    }
                }
                // using region index as order
                int i = 0;
                for (String region : regions) {
                    regionOrder.put(region, i++);
                }
            }
        }
        // Only possible when the request carried an empty region order, since both other branches
        // add at least one entry.
        if (regionOrder.isEmpty()) {
            logger.log(Level.WARNING, "no region order defined, request region=" + availRequester.getRegion());
        }
        List<String> advantage = new ArrayList<>();
        // Self-allowed is read from the original requester, but the ISIL added first is the mapped
        // requester's; duplicates across the sources are kept.
        if (request.getRequester().isSelfAllowed()) {
            advantage.add(availRequester.getISIL());
        }
        advantage.addAll(request.getAdvantage());
        if (settings.containsSetting("advantage")) {
            advantage.addAll(Arrays.asList(settings.getAsArray("advantage")));
        }
        if (settings.containsSetting("advantage." + request.getRequester().getISIL())) {
            advantage.addAll(Arrays.asList(settings.getAsArray("advantage." + request.getRequester().getISIL())));
        }
        // Built like advantage but with no self entry: request entries, then the global setting,
        // then the per-ISIL setting.
        List<String> handicap = new ArrayList<>(request.getHandicap());
        if (settings.containsSetting("handicap")) {
            handicap.addAll(Arrays.asList(settings.getAsArray("handicap")));
        }
        if (settings.containsSetting("handicap." + request.getRequester().getISIL())) {
            handicap.addAll(Arrays.asList(settings.getAsArray("handicap." + request.getRequester().getISIL())));
        }
        return AvailRequest.builder(request)
                .setRequester(availRequester)
                .setBibliographicDescription(request.getBibliographicDescription())
                .setRegionOrder(regionOrder)
                .setAdvantage(advantage)
                .setHandicap(handicap);
    }

    /**
     * With region grouping on, requester region X and a library in region Y, the key is Y; a
     * library in X, or any library when grouping is off, is keyed by its own ISIL.
     */
    private static String getKey(Library library, AvailRequest request) {
        return request.isRegionEnabled() && !library.getRegionName().equals(request.getRequester().getRegion()) ?
                    library.getRegionName() : library.getISIL();
    }

    /**
     * When the description has a year, a listed library counts as self only if YearPredicate
     * accepts it, and a rejection is noted in the response log; without a year, list membership
     * alone decides.
     */
    private static boolean isSelfPresent(Library library, AvailRequest request, AvailResponse response, List<String> list) {
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        boolean present;
        if (bibliographicDescription.getYear() != null) {
            if (list.contains(library.getISIL())) {
                Predicate<Library> predicate = new YearPredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log("not self in " + library.getISIL() + " because of year " + bibliographicDescription.getYear());
                }
            } else {
                present = false;
            }
        } else {
            present = list.contains(library.getISIL());
        }
        return present;
    }

    /**
     * Applies the same year rule as isSelfPresent after two early exits: a library with no groups,
     * or whose services are all online, is never local. allMatch is true for an empty stream, so a
     * library with no services at all also returns false.
     */
    private static boolean isLocalPresent(Library library, AvailRequest request, AvailResponse response, List<String> list) {
        if (library.getGroups().isEmpty()) {
            return false;
        }
        // local is only interesting if a library has non-online services
        boolean onlyOnline = library.getInterLibraryServices().stream().allMatch(LibraryService::isOnline) &&
                library.getNonInterLibraryServices().stream().allMatch(LibraryService::isOnline);
        if (onlyOnline) {
            return false;
        }
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        boolean present;
        if (bibliographicDescription.getYear() != null) {
            if (list.contains(library.getISIL())) {
                Predicate<Library> predicate = new YearPredicate(bibliographicDescription.getYear());
                present = predicate.test(library);
                if (!present) {
                    response.log("not local in " + library.getISIL() + " because of year " + bibliographicDescription.getYear());
                }
            } else {
                present = false;
            }
        } else {
            present = list.contains(library.getISIL());
        }
        return present;
    }

    /**
     * Removes a library listed as self unless the requester allows self; otherThanLocal does the
     * same for local.
     */
    private static boolean otherThanSelf(Library library, AvailRequest request, List<String> list) {
        return request.getRequester().isSelfAllowed() || !list.contains(library.getISIL());
    }

    private static boolean otherThanLocal(Library library, AvailRequest request, List<String> list) {
        return request.getRequester().isLocalAllowed() || !list.contains(library.getISIL());
    }

    /**
     * True when the library's region equals the requester's and, if the description has a year,
     * YearPredicate accepts the library; it only sets the has_region meta flag and never filters.
     */
    private static boolean isRegion(Library library, AvailRequest request) {
        BibliographicDescription bibliographicDescription = request.getBibliographicDescription();
        if (bibliographicDescription.getYear() != null) {
            Predicate<Library> predicate = new YearPredicate(bibliographicDescription.getYear());
            return request.getRequester().getRegion().equals(library.getRegionName()) &&
                    predicate.test(library);
        } else {
            return request.getRequester().getRegion().equals(library.getRegionName());
        }
    }

    /**
     * Each name in the "providers" setting is loaded and built through a constructor taking
     * Settings; the first class that fails to load or construct aborts construction of the whole
     * service. An empty setting gives no providers, so every request then finds none.
     */
    private List<Provider> createProviders() throws Exception {
        List<Provider> providerList = new ArrayList<>();
        String[] classNames = settings.getAsArray("providers");
        for (String className : classNames) {
            @SuppressWarnings("unchecked")
            Class<Provider> clazz = (Class<Provider>) Class.forName(className);
            providerList.add(clazz.getDeclaredConstructor(Settings.class).newInstance(settings));
        }
        logger.log(Level.INFO, "provider list = " + providerList);
        return providerList;
    }

    private LibraryFunctions createLibraryFunctions() throws Exception {
        // Falls back to the Elasticsearch-based implementation when "function.provider" is not
        // set; the class needs a constructor taking Settings.
        String className = settings.get("function.provider", ElasticsearchLibraryFunctions.class.getName());
        @SuppressWarnings("unchecked")
        Class<LibraryFunctions> clazz = (Class<LibraryFunctions>) Class.forName(className);
        return clazz.getDeclaredConstructor(Settings.class).newInstance(settings);
    }

    private LibraryGroupProvider createLibraryGroupProvider() throws Exception {
        // Falls back to the LDAP-based implementation when "group.provider" is not set; the class
        // needs a constructor taking Settings.
        String className = settings.get("group.provider", LdapLibraryGroupProvider.class.getName());
        @SuppressWarnings("unchecked")
        Class<LibraryGroupProvider> clazz = (Class<LibraryGroupProvider>) Class.forName(className);
        return clazz.getDeclaredConstructor(Settings.class).newInstance(settings);
    }
}
