/*
 * Answers interlibrary lookups against an Elasticsearch cluster that holds manifestation, part,
 * holding and service documents. resolve turns a bibliographic description into one stored record.
 * avail follows a chain from a title identifier down to service documents and hands them, grouped
 * by ISIL, to the InterlibraryService. search runs a simple query string over the manifestations.
 * Index and type names and the scroll timeout are read in setInterlibraryService, so that call
 * must come before any lookup. The fetch methods share one response and one multimap per avail
 * call; fetchISSN and fetchISBN end by delegating to fetchZDB and fetchHBZ, and every path that
 * finds service IDs goes through toServices.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetAction;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.ClearScrollAction;
import org.elasticsearch.action.search.ClearScrollRequestBuilder;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollAction;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.SimpleQueryStringBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilders;
import org.obtedex.content.settings.Settings;
import org.obtedex.content.util.unit.TimeValue;
import org.obtedex.interlibrary.BibliographicDescription;
import org.obtedex.interlibrary.InterlibraryService;
import org.obtedex.interlibrary.LibraryConfiguration;
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.Request;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.util.MultiMap;

/**
 * Provider backed by Elasticsearch; the client that every request below uses comes from
 * ElasticsearchClientResource.
 */
public class ElasticsearchProvider extends ElasticsearchClientResource
        implements Provider {

    private static final Logger logger = Logger.getLogger(ElasticsearchProvider.class.getName());

    /**
     * Source names accepted by canExecute. The check is an exact, case-sensitive list lookup, so
     * only the all-lower and all-upper spellings listed here pass, and a null source is declined.
     */
    private static final List<String> VALID_SOURCES = Arrays.asList("ZDB", "zdb", "HBZ", "hbz", "ISSN", "issn");

    /**
     * Starts true, so the provider counts as enabled until setInterlibraryService reads the
     * "enabled" setting.
     */
    private boolean enabled = true;

    /**
     * Supplies the settings, the library configurations used in toServices, and the toResult step
     * that turns collected services into the avail result.
     */
    private InterlibraryService interlibraryService;

    /**
     * Index and type of title-level records; resolve, search and every avail path start here.
     */
    private String manifestationsIndex;

    private String manifestationsType;

    /**
     * Index and type of part records, consulted by resolve and fetchHBZ when an HBZ ID is not
     * found among the manifestations.
     */
    private String partsIndex;

    private String partsType;

    /**
     * Holdings documents, looked up in fetchZDB by ZDB ID, optionally followed by a year suffix.
     */
    private String holdingsIndex;

    private String holdingsType;

    /**
     * Service documents, loaded by ID in toServices.
     */
    private String servicesIndex;

    private String servicesType;

    /**
     * Lifetime in milliseconds of each scroll context opened by fetchServices; it is renewed with
     * every page.
     */
    private long scrollMillis;

    /**
     * The settings go to the superclass; the provider's own index configuration is only filled
     * later, by setInterlibraryService.
     */
    public ElasticsearchProvider(Settings settings) {
        super(settings);
    }

    /**
     * Copies the configuration out of the service's settings, with a fixed default for each key.
     * For example, scrolltimeout defaults to 60 seconds, stored as 60000 in scrollMillis. Until
     * this runs, the index and type fields are null.
     */
    @Override
    public void setInterlibraryService(InterlibraryService interlibraryService) {
        this.interlibraryService = interlibraryService;
        Settings settings = this.interlibraryService.getSettings();
        this.enabled = settings.getAsBoolean("enabled", true);
        this.manifestationsIndex = settings.get("manifestations.index", "fixm");
        this.manifestationsType = settings.get("manifestations.type", "manifestations");
        this.partsIndex = settings.get("parts.index", "fixp");
        this.partsType = settings.get("parts.type", "parts");
        this.holdingsIndex = settings.get("holdings.index", "fixh");
        this.holdingsType = settings.get("holdings.type", "holdings");
        this.servicesIndex = settings.get("services.index", "fixs");
        this.servicesType = settings.get("services.type", "services");
        this.scrollMillis = settings.getAsTime("scrolltimeout", TimeValue.timeValueSeconds(60)).millis();
    }

    @Override
    public String name() {
        return "default";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the source of the request's description is checked. A request with no source, or with a
     * mixed-case one such as "Zdb", is declined, even though resolve and avail lowercase the
     * source themselves.
     */
    @Override
    public boolean canExecute(Request request) {
        return VALID_SOURCES.contains(request.getBibliographicDescription().getSource());
    }

    /**
     * There is nothing to set up or tear down here, so open and close do nothing and isOpen always
     * reports true.
     */
    @Override
    public void open() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * Looks up one stored record for the request's description. With neither source nor source ID,
     * it searches by ISSN, or by ISBN when no ISSN is given. With both, the source picks either a
     * search (issn, isbn) or a direct get by ID (hbz, zdb). With only one of the two, or with an
     * unknown source, no request is made and the response holds the copied identifiers and an
     * empty document. On a hit, the document gets the stored fields plus "_id", and the
     * description gets the record's "collection" field as its source and the record ID as its
     * source ID.
     */
    @Override
    public ResolveResponse resolve(ResolveRequest resolveRequest) {
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        // The new description starts from the request's ISBN, ISSN, year and part only; source and
        // source ID are set only when a record is found.
        BibliographicDescription.Builder builder = BibliographicDescription.builder()
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setPart(bibliographicDescription.getPart());
        String source = bibliographicDescription.getSource();
        String sourceId = bibliographicDescription.getSourceId();
        Map<String, Object> document = new LinkedHashMap<>();
        if (source == null && sourceId == null){
            if (bibliographicDescription.getIssn() != null) {
                // The ISSN is lowercased, trimmed and stripped of hyphens before matching; for
                // example, " 1234-567X" becomes "1234567x".
                String queryIssn = normalizeIdentifier(bibliographicDescription.getIssn());
                QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:issn", queryIssn);
                SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                        .setIndices(manifestationsIndex)
                        .setTypes(manifestationsType)
                        .setQuery(queryBuilder)
                        .setSize(1);
                // Only one hit is fetched. totalHits still counts every match, so an ambiguous
                // identifier is logged, but the first returned hit is used anyway.
                SearchResponse searchResponse = searchRequest.execute().actionGet();
                if (searchResponse.getHits().totalHits() > 1L) {
                    logger.warning("more than one hit for ISSN " + queryIssn);
                }
                if (searchResponse.getHits().getHits().length > 0){
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    // Stored fields are copied first, and then "_id" is set to the hit ID, so the
                    // hit ID wins over any stored field of that name.
                    document.putAll(searchHit.getSource());
                    sourceId =searchHit.getId();
                    document.put("_id", sourceId);
                    // The record's "collection" field becomes the new source; it is cast to String
                    // and is null when the field is absent.
                    builder.setSource((String)document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            } else if (bibliographicDescription.getIsbn() != null) {
                String queryIsbn = normalizeIdentifier(bibliographicDescription.getIsbn());
                QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", queryIsbn);
                SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                        .setIndices(manifestationsIndex)
                        .setTypes(manifestationsType)
                        .setQuery(queryBuilder)
                        .setSize(1);
                SearchResponse searchResponse = searchRequest.execute().actionGet();
                if (searchResponse.getHits().totalHits() > 1L) {
                    logger.warning("more than one hit for ISBN " + queryIsbn);
                }
                if (searchResponse.getHits().getHits().length > 0){
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    document.putAll(searchHit.getSource());
                    sourceId =searchHit.getId();
                    document.put("_id", sourceId);
                    builder.setSource((String)document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            }
        } else if (source != null && sourceId != null) {
            // The source is trimmed and lowercased first, so " ZDB" and "zdb" take the same case.
            switch (source.trim().toLowerCase(Locale.ROOT)) {
                case "issn": {
                    // For an issn or isbn source, the source ID is the identifier itself; it is
                    // normalized and matched exactly as in the identifier-only branches above.
                    sourceId = normalizeIdentifier(sourceId);
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:issn", sourceId);
                    SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                            .setIndices(manifestationsIndex)
                            .setTypes(manifestationsType)
                            .setQuery(queryBuilder)
                            .setSize(1);
                    SearchResponse searchResponse = searchRequest.execute().actionGet();
                    if (searchResponse.getHits().totalHits() > 1L) {
                        logger.warning("more than one hit for ISSN " + sourceId);
                    }
                    if (searchResponse.getHits().getHits().length > 0){
                        SearchHit searchHit = searchResponse.getHits().getHits()[0];
                        document.putAll(searchHit.getSource());
                        sourceId =searchHit.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String)document.get("collection"));
                        builder.setSourceId(sourceId);
                    }
                    break;
                }
                case "isbn": {
                    sourceId = normalizeIdentifier(sourceId);
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", sourceId);
                    SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                            .setIndices(manifestationsIndex)
                            .setTypes(manifestationsType)
                            .setQuery(queryBuilder)
                            .setSize(1);
                    SearchResponse searchResponse = searchRequest.execute().actionGet();
                    if (searchResponse.getHits().totalHits() > 1L) {
                        logger.warning("more than one hit for ISBN " + sourceId);
                    }
                    if (searchResponse.getHits().getHits().length > 0){
                        SearchHit searchHit = searchResponse.getHits().getHits()[0];
                        document.putAll(searchHit.getSource());
                        sourceId =searchHit.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String)document.get("collection"));
                        builder.setSourceId(sourceId);
                    }
                    break;
                }
                case "hbz": {
                    // HBZ IDs keep their case: only surrounding whitespace and hyphens are
                    // removed, so " AB-12 " becomes "AB12".
                    sourceId = normalizeIdentifierHbz(sourceId);
                    GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                            .setIndex(manifestationsIndex)
                            .setType(manifestationsType)
                            .setId(sourceId);
                    GetResponse getResponse = getRequestBuilder.execute().actionGet();
                    if (getResponse.isExists()) {
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String)document.get("collection"));
                        builder.setSourceId(sourceId);
                    } else {
                        // could be a child
                        getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                                .setIndex(partsIndex)
                                .setType(partsType)
                                .setId(sourceId);
                        // The same ID is then tried as a part record. If neither index has it, the
                        // document stays empty and the description has no source.
                        getResponse = getRequestBuilder.execute().actionGet();
                        if (getResponse.isExists()) {
                            document.putAll(getResponse.getSource());
                            sourceId = getResponse.getId();
                            document.put("_id", sourceId);
                            builder.setSource((String)document.get("collection"));
                            builder.setSourceId(sourceId);
                        }
                    }
                    break;
                }
                case "zdb": {
                    // ZDB IDs are lowercased as well, so "123-X" is looked up as "123x". Only the
                    // manifestations index is tried; a miss is logged at FINE level and leaves the
                    // description without a source.
                    sourceId = normalizeIdentifier(sourceId);
                    GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                            .setIndex(manifestationsIndex)
                            .setType(manifestationsType)
                            .setId(sourceId);
                    GetResponse getResponse = getRequestBuilder.execute().actionGet();
                    if (getResponse.isExists()) {
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String)document.get("collection"));
                        builder.setSourceId(sourceId);
                    } else {
                        logger.log(Level.FINE, "document does not exist");
                    }
                    break;
                }
                // Any other source makes no request.
                default: {
                    break;
                }
            }
        }
        return new ResolveResponse(builder.build(), document);
    }

    /**
     * Lowercases, trims, then removes every hyphen; the input must not be null. For example, "
     * 1234-567X" becomes "1234567x".
     */
    private String normalizeIdentifier(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\-","");
    }

    /**
     * Same as normalizeIdentifier, but without lowercasing, so letters in HBZ IDs keep their case.
     */
    private String normalizeIdentifierHbz(String sourceId) {
        return sourceId.trim().replaceAll("\\-","");
    }

    /**
     * Dispatches on the lowercased source of the request's description and passes its source ID,
     * as given, as the lookup key. The fetch methods fill the response and a fresh multimap of
     * services keyed by ISIL. The source is not trimmed here, so " zdb" falls to the error case. A
     * null source returns the response untouched.
     */
    @Override
    public AvailResponse avail(AvailRequest request) {
        AvailResponse response = new AvailResponse(request);
        MultiMap<String,Map<String,Object>> multiMap = new LinkedHashSetMultiMap<>();
        String source = request.getBibliographicDescription().getSource();
        String sourceId = request.getBibliographicDescription().getSourceId();
        if (source != null) {
            switch (source.toLowerCase(Locale.ROOT)) {
                case "hbz": {
                    fetchHBZ(request, response, multiMap, sourceId);
                    break;
                }
                case "zdb":{
                    fetchZDB(request, response, multiMap, sourceId);
                    break;
                }
                case "issn": {
                    fetchISSN(request, response, multiMap, sourceId);
                    break;
                }
                case "isbn": {
                    fetchISBN(request, response, multiMap, sourceId);
                    break;
                }
                default:{
                    response.setStatus(AvailResponse.Status.ERROR, "can not perform avail request for source " + source);
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Runs the request's CQL string as an Elasticsearch simple query string over the
     * manifestations, paged by the request's offset and size. Meta receives the total hit count
     * and the time taken in milliseconds. Each hit's source is stored under a string key that
     * counts from "1" within the returned page, so with an offset of 20 the first hit is still
     * stored under "1".
     */
    @Override
    public org.obtedex.interlibrary.action.search.SearchResponse search(SearchRequest searchRequest) {
        org.obtedex.interlibrary.action.search.SearchResponse response = new org.obtedex.interlibrary.action.search.SearchResponse();
        SimpleQueryStringBuilder builder = QueryBuilders.simpleQueryStringQuery(searchRequest.getCQL());
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(manifestationsIndex)
                .setTypes(manifestationsType)
                .setQuery(builder)
                .setFrom(searchRequest.getOffset())
                .setSize(searchRequest.getSize());
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        response.getMeta().put("total", searchResponse.getHits().getTotalHits());
        response.getMeta().put("took", searchResponse.getTookInMillis());
        if (searchResponse.getHits().getHits().length > 0) {
            int offset = 1;
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> map = hit.getSource();
                response.getResponse().put(Integer.toString(offset++), map);
            }
        }
        return response;
    }

    /**
     * Resolves an HBZ ID to services in three stages. If a manifestation has this ID, its flags
     * and link go into the response meta, optionally along with the full description from the
     * "hbz" index, and its "service" IDs are expanded. Otherwise, a part record with this ID
     * supplies the service IDs. Failing that, parts that match the ID as identifier or parent,
     * narrowed by part and year when those are given, are scrolled through fetchServices.
     * Collected services are then passed to toResult.
     */
    private void fetchHBZ(AvailRequest availRequest, AvailResponse response, MultiMap<String,Map<String,Object>> multiMap, String hbzId) {
        GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                .setIndex(manifestationsIndex)
                .setType(manifestationsType)
                .setId(hbzId);
        GetResponse getResponse = getRequestBuilder.execute().actionGet();
        if (getResponse.isExists()) {
            Map<String, Object> map = getResponse.getSource();
            // The ISSN is copied to meta only when the record has an "openaccess" field. It is
            // taken from the first element of "prism:issn", which must be a collection of strings.
            if (map.containsKey("openaccess")) {
                response.getMeta().put("openaccess", map.get("openaccess"));
                if (map.containsKey("prism:issn")) {
                    Collection<String> issns = (Collection<String>)map.get("prism:issn");
                    if (!issns.isEmpty()) {
                        // A hyphen is inserted after the fourth character and the result is
                        // uppercased; for example, "1234567x" becomes "1234-567X".
                        response.getMeta().put("issn", new StringBuilder(issns.iterator().next()).insert(4, '-').toString().toUpperCase(Locale.ROOT));
                    }
                }
            }
            if (map.containsKey("green")) {
                response.getMeta().put("green", map.get("green"));
            }
            if (map.containsKey("link")) {
                response.getMeta().put("link", map.get("link"));
            }
            // The full description comes from the first hit in the "hbz" index whose record
            // identifier matches. With no hit, the description map is left as it is and no error
            // is set.
            if (availRequest.isBibliographicDescriptionEnabled()) {
                QueryBuilder queryBuilder = QueryBuilders.matchQuery("RecordIdentifier.identifierForTheRecord", hbzId);
                SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                        .setIndices("hbz")
                        .setQuery(queryBuilder)
                        .setSize(1);
                SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
                if (searchResponse.getHits().getHits().length > 0) {
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    response.getBibliographicDescription().putAll(searchHit.getSource());
                }
            }
            // "service" is expected to be a list of service IDs. If the field is missing,
            // toServices receives null and adds nothing, and toResult is then skipped.
            List<String> servicesIds = (List<String>)getResponse.getSource().get("service");
            toServices(servicesIds, "HBZ", hbzId, multiMap);
            if (!multiMap.isEmpty()) {
                interlibraryService.toResult(availRequest, response, multiMap);
            }

        } else {
            getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                    .setIndex(partsIndex)
                    .setType(partsType)
                    .setId(hbzId);
            getResponse = getRequestBuilder.execute().actionGet();
            if (getResponse.isExists()) {
                // In this branch, toResult runs even when no service was added.
                List<String> serviceIds = (List<String>)getResponse.getSource().get("service");
                toServices(serviceIds, "HBZ", hbzId, multiMap);
                interlibraryService.toResult(availRequest, response, multiMap);
            } else {
                // At least one of dc:identifier or parent must match the ID. Part and dc:date
                // become required clauses when the request's description has them. The year is an
                // exact match on dc:date here, whereas fetchISSN and fetchISBN use a range up to
                // the year.
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                QueryBuilder idQuery = QueryBuilders.matchQuery("dc:identifier", hbzId);
                QueryBuilder parentQuery = QueryBuilders.matchQuery("parent", hbzId);
                queryBuilder.should(idQuery).should(parentQuery).minimumNumberShouldMatch(1);
                QueryBuilder partQuery = availRequest.getBibliographicDescription().getPart() != null ?
                        QueryBuilders.matchQuery("part", availRequest.getBibliographicDescription().getPart()) : null;
                if (partQuery != null)
                    queryBuilder = queryBuilder.must(partQuery);
                QueryBuilder dateQuery = availRequest.getBibliographicDescription().getYear() != null ?
                        QueryBuilders.matchQuery("dc:date", availRequest.getBibliographicDescription().getYear()) : null;
                if (dateQuery != null)
                    queryBuilder = queryBuilder.must(dateQuery);
                // Scrolls all matching parts, adding their services to multiMap and their links to
                // meta.
                fetchServices(partsIndex, partsType, queryBuilder, availRequest, response, multiMap);
                if (!multiMap.isEmpty()) {
                    interlibraryService.toResult(availRequest, response, multiMap);
                }
            }
        }
    }

    /**
     * Looks up the ZDB manifestation and copies its meta fields, then optionally its full
     * description, then its holdings. If the manifestation is missing, the response gets an ERROR
     * status and nothing else is added.
     */
    private void fetchZDB(AvailRequest request, AvailResponse response, MultiMap<String,Map<String,Object>> multiMap, String zdbId) {
        GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                .setIndex(manifestationsIndex)
                .setType(manifestationsType)
                .setId(zdbId);
        GetResponse getResponse = getRequestBuilder.execute().actionGet();
        if (!getResponse.isExists()) {
            response.setStatus(AvailResponse.Status.ERROR, "ZDB ID " + zdbId + " does not exist");
            return;
        }
        Map<String, Object> map = getResponse.getSource();
        if (map.containsKey("openaccess")) {
            response.getMeta().put("openaccess", map.get("openaccess"));
            // Here a missing "prism:issn" field is tolerated, because the collection is
            // null-checked before the first element is used.
            Collection<String> issns = (Collection<String>)map.get("prism:issn");
            if (issns != null && !issns.isEmpty()) {
                response.getMeta().put("issn", new StringBuilder(issns.iterator().next()).insert(4, '-').toString().toUpperCase(Locale.ROOT));
            }
        }
        if (map.containsKey("green")) {
            response.getMeta().put("green", map.get("green"));
        }
        if (map.containsKey("link")) {
            response.getMeta().put("link", map.get("link"));
        }
        // A missing description sets an ERROR status, but the method still goes on to the holdings
        // lookup.
        if (request.isBibliographicDescriptionEnabled()) {
            QueryBuilder queryBuilder = QueryBuilders.matchQuery("IdentifierZDB.identifierZDB", zdbId);
            SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                    .setIndices("zdb")
                    .setQuery(queryBuilder)
                    .setSize(1);
            SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
            if (searchResponse.getHits().getHits().length > 0) {
                SearchHit searchHit = searchResponse.getHits().getHits()[0];
                response.getBibliographicDescription().putAll(searchHit.getSource());
            } else {
                response.setStatus(AvailResponse.Status.ERROR, "no bibliographic description for ZDB ID " + zdbId);
            }
        }
        // The holdings ID is the ZDB ID plus "." plus the year when the year is positive; for
        // example, "123x" and 2005 give "123x.2005". A null or non-positive year uses the bare ID.
        Integer year = request.getBibliographicDescription().getYear();
        StringBuilder holdingsId = new StringBuilder(zdbId);
        if (year != null && year > 0) {
            holdingsId.append('.').append(year);
        }
        getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                .setIndex(holdingsIndex)
                .setType(holdingsType)
                .setId(holdingsId.toString());
        getResponse = getRequestBuilder.execute().actionGet();
        if (getResponse.isExists()) {
            List<String> servicesIds = (List<String>)getResponse.getSource().get("service");
            toServices(servicesIds, "ZDB", zdbId, multiMap);
            if (!multiMap.isEmpty()) {
                interlibraryService.toResult(request,response, multiMap);
            } else {
                // The holdings record exists, but none of its services could be loaded.
                response.setStatus(AvailResponse.Status.ERROR, "no services for ZDB ID " + zdbId);
            }
        } else {
            // When the year-specific holdings record is missing, the bare ZDB ID is tried, and a
            // hit marks meta "lenient" as true. If no year was added, this asks for the same ID
            // again and ends in the error status below.
            holdingsId = new StringBuilder(zdbId);
            getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                    .setIndex(holdingsIndex)
                    .setType(holdingsType)
                    .setId(holdingsId.toString());
            getResponse = getRequestBuilder.execute().actionGet();
            if (getResponse.isExists()) {
                response.getMeta().put("lenient", true);
                List<String> servicesIds = (List<String>)getResponse.getSource().get("service");
                toServices(servicesIds, "ZDB", zdbId, multiMap);
                if (!multiMap.isEmpty()) {
                    interlibraryService.toResult(request,response, multiMap);
                }
            } else {
                response.setStatus(AvailResponse.Status.ERROR, "ZDB ID does not exist");
            }
        }
    }

    /**
     * Takes the source ID, falling back to the description's ISSN, and normalizes it as
     * normalizeIdentifier does. It searches manifestations that match the ISSN and have no
     * "volume" field and, when a year is given, a dc:date of at most that year. The first hit
     * yields a ZDB ID for fetchZDB; with no hit, the response is left unchanged.
     */
    private void fetchISSN(AvailRequest request, AvailResponse response, MultiMap<String,Map<String,Object>> multiMap, String issn) {
        if (issn == null) {
            issn = request.getBibliographicDescription().getIssn();
        }
        if (issn == null) {
            response.setStatus(AvailResponse.Status.ERROR, "no ISSN given");
            return;
        }
        issn = issn.toLowerCase(Locale.ROOT).trim().replace("-", "");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        QueryBuilder issnQuery = QueryBuilders.matchQuery("prism:issn", issn);
        QueryBuilder notVolumeQuery =  QueryBuilders.existsQuery("volume");
        queryBuilder.mustNot(notVolumeQuery).must(issnQuery);
        if (request.getBibliographicDescription().getYear() != null) {
            QueryBuilder dateQuery =  QueryBuilders.rangeQuery("dc:date")
                    .lte(request.getBibliographicDescription().getYear());
            queryBuilder.must(dateQuery);
        }
        // No size is set on this search, and only the first returned hit is used.
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(manifestationsIndex)
                .setTypes(manifestationsType)
                .setQuery(queryBuilder);
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        logger.log(Level.FINE, "issn candidates = " + searchResponse.getHits().totalHits());
        if (searchResponse.getHits().getHits().length > 0) {
            SearchHit searchHit = searchResponse.getHits().getHits()[0];
            String zdbId = searchHit.getId();
            // The record's "zdb" field, when present, is preferred over the hit ID; it must be a
            // string.
            String otherZdbId = (String)searchHit.getSource().get("zdb");
            if (otherZdbId != null) {
                zdbId = otherZdbId;
            }
            fetchZDB(request, response, multiMap, zdbId);
        }
    }

    /**
     * Works like fetchISSN but for ISBNs, without the volume exclusion. It delegates to fetchHBZ
     * with the record's "hbz" field, or with the hit ID when that field is absent.
     */
    private void fetchISBN(AvailRequest request, AvailResponse response, MultiMap<String,Map<String,Object>> multiMap, String isbn) {
        if (isbn == null) {
            isbn = request.getBibliographicDescription().getIsbn();
        }
        if (isbn == null) {
            response.setStatus(AvailResponse.Status.ERROR, "no ISBN given");
            return;
        }
        isbn = isbn.toLowerCase(Locale.ROOT).trim().replace("-", "");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        QueryBuilder isbnQuery = QueryBuilders.matchQuery("prism:isbn", isbn);
        queryBuilder.must(isbnQuery);
        if (request.getBibliographicDescription().getYear() != null) {
            QueryBuilder dateQuery =  QueryBuilders.rangeQuery("dc:date")
                    .lte(request.getBibliographicDescription().getYear());
            queryBuilder.must(dateQuery);
        }
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(manifestationsIndex)
                .setTypes(manifestationsType)
                .setQuery(queryBuilder);
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        logger.log(Level.FINE, "isbn candidates = " + searchResponse.getHits().totalHits());
        if (searchResponse.getHits().getHits().length > 0) {
            SearchHit searchHit = searchResponse.getHits().getHits()[0];
            String hbzId = searchHit.getId();
            String otherHbzId = (String)searchHit.getSource().get("hbz");
            if (otherHbzId != null) {
                hbzId = otherHbzId;
            }
            fetchHBZ(request, response, multiMap, hbzId);
        }
    }

    /**
     * Scrolls through every document matching the query, ten per page in index order (sorted on
     * _doc), and renews the scroll timeout with each page. Each hit's "link" values are gathered,
     * with a list flattened into single entries. Its "service" IDs are expanded, tagged with the
     * request's source and source ID. The loop ends on the first empty page, whose scroll ID is
     * then cleared. The gathered links go into meta "link" only if meta has no link yet; with no
     * hits, an empty list is stored.
     */
    private void fetchServices(String index, String type, QueryBuilder queryBuilder, AvailRequest request, AvailResponse response, MultiMap<String,Map<String,Object>> multiMap) {
        SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(index)
                .setTypes(type)
                .setQuery(queryBuilder)
                .setScroll(org.elasticsearch.common.unit.TimeValue.timeValueMillis(scrollMillis))
                .setSize(10)
                .addSort(SortBuilders.fieldSort("_doc"));
        SearchResponse searchResponse = searchRequest.execute().actionGet();
        List<Object> links = new ArrayList<>();
        while (searchResponse.getHits().getHits().length > 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> map = hit.getSource();
                if (map.containsKey("link")) {
                    Object o = map.get("link");
                    if (o instanceof List) {
                        links.addAll((List) o);
                    } else {
                        links.add(o);
                    }
                }
                toServices((List<String>) map.get("service"),
                        request.getBibliographicDescription().getSource(),
                        request.getBibliographicDescription().getSourceId(), multiMap);
            }
            searchResponse = new SearchScrollRequestBuilder(client, SearchScrollAction.INSTANCE, searchResponse.getScrollId())
                    .setScroll(org.elasticsearch.common.unit.TimeValue.timeValueMillis(scrollMillis))
                    .execute().actionGet();
        }
        ClearScrollRequestBuilder clearScrollRequestBuilder = new ClearScrollRequestBuilder(client, ClearScrollAction.INSTANCE)
                .addScrollId(searchResponse.getScrollId());
        clearScrollRequestBuilder.execute().actionGet();
        if (!response.getMeta().containsKey("link")) {
            response.getMeta().put("link", links);
        }
    }

    /**
     * Loads all given service IDs in one multi-get and puts each found service into multiMap under
     * the ISIL parsed from its ID. Each entry is a copy of the stored fields plus "_id", "source"
     * and "sourceid". "isil" and "name" are taken from the library configuration for that ISIL
     * only when the stored document lacks them. Failed items and items without a source are logged
     * and skipped. A null or empty list makes no request.
     */
    private void toServices(List<String> serviceIds, String source, String sourceId, MultiMap<String,Map<String,Object>> multiMap) {
        if (serviceIds == null || serviceIds.isEmpty()) {
            return;
        }
        MultiGetRequestBuilder multiGetRequestBuilder = new MultiGetRequestBuilder(client, MultiGetAction.INSTANCE);
        for (String serviceID : serviceIds) {
            multiGetRequestBuilder.add(servicesIndex, servicesType, serviceID);
        }
        MultiGetResponse multiGetResponse = multiGetRequestBuilder.execute().actionGet();
        for (MultiGetItemResponse multiGetItemResponse : multiGetResponse) {
            if (!multiGetItemResponse.isFailed()) {
                String id = multiGetItemResponse.getResponse().getId();
                if (multiGetItemResponse.getResponse().getSource() != null) {
                    Map<String,Object> m = new LinkedHashMap<>(multiGetItemResponse.getResponse().getSource());
                    m.put("_id", id);
                    m.put("source", source);
                    m.put("sourceid", sourceId);
                    // the ISIL is enclosed in parentheses within the service ID
                    int pos1 = id.indexOf('(');
                    int pos2 = id.indexOf(')');
                    // The ISIL is the text between the first '(' and the first ')'; for example,
                    // "ab(XY-1)3" gives "XY-1".
                    String isil = id.substring(pos1 + 1, pos2);
                    LibraryConfiguration libraryConfiguration = interlibraryService.getLibraryFunctions().getLibraries().get(isil);
                    if (libraryConfiguration != null) {
                        if (!m.containsKey("isil")) {
                            m.put("isil", libraryConfiguration.getIsil());
                        }
                        if (!m.containsKey("name")) {
                            m.put("name", libraryConfiguration.getName());
                        }
                    }
                    // Services of libraries without a configuration are still added, under the
                    // parsed ISIL.
                    multiMap.put(isil, m);
                } else {
                    logger.log(Level.WARNING, "no content for " + multiGetItemResponse.getResponse().getId());
                }
            } else {
                logger.log(Level.WARNING, "failed: " + multiGetItemResponse.getId(),
                        multiGetItemResponse.getFailure().getFailure());
            }
        }
    }
}
