/*
 * Resolves bibliographic identifiers (ISSN, ISBN, HBZ and ZDB IDs) against Elasticsearch indices,
 * answers availability requests with the library services that hold an item, and runs free-text
 * searches. The constructor reads index and type names from settings and builds or adopts a
 * client. `execute` dispatches each request to `resolve`, `avail` or `search`. `avail` selects a
 * fetch method by source. ISSN lookups end in `fetchZDB` and ISBN lookups end in `fetchHBZ`. Both
 * of those read a holdings document whose "service" list `toServices` turns into service documents
 * grouped by ISIL in a shared multimap. `resolve` and `execute` refuse to run once `close` has set
 * the closed flag.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetAction;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.SimpleQueryStringBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryServiceArguments;
import org.obtedex.interlibrary.api.action.Request;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.action.avail.AvailRequest;
import org.obtedex.interlibrary.api.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.api.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.api.util.MultiMap;
import org.obtedex.interlibrary.common.AbstractInterlibraryService;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;

/**
 * Interlibrary services for Elasticsearch instances. Uses bibliographic data,
 * holdings data and service data for direct lookup of services.
 */
public class ElasticsearchInterlibraryService extends AbstractInterlibraryService {

    /**
     * Every log call in this class is wrapped in an `isLoggable` check, so message strings are
     * only concatenated when the level is enabled.
     */
    private static final Logger logger = Logger.getLogger(ElasticsearchInterlibraryService.class.getName());

    /**
     * `execute` matches `request.getService()` against this list exactly and case-sensitively, so
     * only these spellings pass. A service such as "Zdb" makes `execute` return null for avail and
     * resolve requests.
     */
    private static final List<String> SERVICES = Arrays.asList("ZDB", "zdb", "HBZ", "hbz", "ISSN", "issn", "ISBN", "isbn");

    /**
     * Each index/type pair is read once in the constructor, with a default when the setting is
     * absent. The manifestations index is fetched by document ID for HBZ and ZDB records, and it
     * is searched for ISSN and ISBN matches and for free-text queries.
     */
    private final String manifestationsIndex;

    private final String manifestationsType;

    /**
     * The parts index is the fallback when an HBZ ID is not found among manifestations, both in
     * `resolve` and in `fetchHBZ`.
     */
    private final String partsIndex;

    private final String partsType;

    /**
     * Holdings documents are fetched by an ID of the form "<id>.<year>" or the bare ID, and they
     * carry a "service" list of service document IDs.
     */
    private final String holdingsIndex;

    private final String holdingsType;

    /**
     * Service documents are fetched in one multi-get by `toServices`. Their IDs are expected to
     * contain an ISIL between parentheses.
     */
    private final String servicesIndex;

    private final String servicesType;

    /**
     * `fetchZDB` searches this index by ZDB identifier to fill the response's bibliographic
     * description.
     */
    private final String serialIndex;

    private final String serialType;

    /**
     * `resolve` searches this index by record identifier for an HBZ ID that is neither a
     * manifestation nor a part. `fetchHBZ` also searches it for the bibliographic description, but
     * without a type.
     */
    private final String monographIndex;

    private final String monographType;

    /**
     * Set only by `close` and read by `ensureOpen`. `compareAndSet` in `close` ensures that only
     * the first of several concurrent close calls releases the client.
     */
    private final AtomicBoolean closed;

    /**
     * Not final, because `close` sets it to null after shutting down a client that this class
     * created.
     */
    private ElasticsearchClient client;

    /**
     * Settings come from the arguments' settings map. The client is created last among the fields
     * except `closed`, so an unreachable cluster makes the constructor throw before the instance
     * is usable.
     */
    public ElasticsearchInterlibraryService(InterlibraryServiceArguments arguments) {
        super(arguments);
        Settings settings = Settings.settingsBuilder().loadFromMap(arguments.getSettings()).build();
        this.manifestationsIndex = settings.get("manifestations.index", "fixm");
        this.manifestationsType = settings.get("manifestations.type", "manifestations");
        this.partsIndex = settings.get("parts.index", "fixp");
        this.partsType = settings.get("parts.type", "parts");
        this.holdingsIndex = settings.get("holdings.index", "fixh");
        this.holdingsType = settings.get("holdings.type", "holdings");
        this.servicesIndex = settings.get("services.index", "fixs");
        this.servicesType = settings.get("services.type", "services");
        this.monographIndex = settings.get("monograph.index", "aleph");
        this.monographType = settings.get("monograph.type", "doc");
        this.serialIndex = settings.get("serial.index", "zdb");
        this.serialType = settings.get("serial.type", "doc");
        // At this point the `client` field is still null, so `createClient` either adopts a
        // supplied `ElasticsearchClient` configuration object or builds a new transport client.
        this.client = createClient(settings, arguments.getConfigurationObject());
        this.closed = new AtomicBoolean(false);
    }

    /**
     * Copies ISBN, ISSN, year and part into a new description, then looks up a single document
     * according to which IDs are present. When neither source nor sourceId is present, ISSN is
     * tried before ISBN. When both are present, the switch picks the lookup by source. When only
     * one of them is set, nothing is looked up. The response status is always OK. The returned
     * document map is empty whenever no lookup matched.
     */
    @Override
    public ResolveResponse resolve(ResolveRequest resolveRequest) {
        ensureOpen();
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        DefaultBibliographicDescription.Builder builder = DefaultBibliographicDescription.builder()
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setPart(bibliographicDescription.getPart());
        // These locals are reassigned by the lookups below, for example to the matched document's
        // ID or to a remapped ZDB ID.
        String source = bibliographicDescription.getSource();
        String sourceId = bibliographicDescription.getSourceId();
        // which content ID's do we know?
        Map<String, Object> document = new LinkedHashMap<>();
        // ISSN takes precedence: the ISBN branch runs only if the description has no ISSN at all.
        if (source == null && sourceId == null) {
            // 1a. no ID? at least an ISSN
            if (bibliographicDescription.getIssn() != null) {
                // Normalization lowercases, trims and strips hyphens, so " 0028-0836 " is searched
                // as "00280836".
                String queryIssn = normalizeIdentifier(bibliographicDescription.getIssn());
                // The ISSN match is restricted to documents whose collection is "zdb", which
                // excludes records with the same ISSN from other collections.
                QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                        .must(QueryBuilders.matchQuery("prism:issn", queryIssn))
                        .must(QueryBuilders.matchQuery("collection", "zdb"));
                SearchRequest searchRequest = new SearchRequest();
                searchRequest.indices(manifestationsIndex);
                searchRequest.types(manifestationsType);
                SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                sourceBuilder.query(queryBuilder);
                // Only one hit is fetched. `totalHits` still reports the full match count, which
                // drives the warning below.
                sourceBuilder.size(1);
                searchRequest.source(sourceBuilder);
                SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
                if (searchResponse.getHits().getHits().length > 0) {
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    // With several matches, the first hit by score is used and the rest are
                    // ignored. The warning names the total and the chosen document.
                    if (searchResponse.getHits().totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "more than one hit for ISSN " + queryIssn + ": " + searchResponse.getHits().totalHits() +
                                " processing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                    }
                    // The hit's fields are copied and "_id" is added. The builder's source is read
                    // from the hit's "collection" field and becomes null if that field is absent.
                    document.putAll(searchHit.getSource());
                    sourceId = searchHit.getId();
                    document.put("_id", sourceId);
                    builder.setSource((String) document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            } else if (bibliographicDescription.getIsbn() != null) {
                // we just rely on uniqueness of ISBN
                String queryIsbn = normalizeIdentifier(bibliographicDescription.getIsbn());
                // Unlike the ISSN lookup, this ISBN query has no collection filter. Any
                // manifestation carrying the ISBN can match.
                QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", queryIsbn);
                SearchRequest searchRequest = new SearchRequest();
                searchRequest.indices(manifestationsIndex);
                searchRequest.types(manifestationsType);
                SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                sourceBuilder.query(queryBuilder);
                sourceBuilder.size(1);
                searchRequest.source(sourceBuilder);
                SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
                if (searchResponse.getHits().getHits().length > 0) {
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    if (searchResponse.getHits().totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "more than one hit for ISBN " + queryIsbn + ": " + searchResponse.getHits().totalHits()
                                + " proceesing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                    }
                    document.putAll(searchHit.getSource());
                    sourceId = searchHit.getId();
                    document.put("_id", sourceId);
                    builder.setSource((String) document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            }
        } else if (source != null && sourceId != null) {
            // we have an ID we can work with
            switch (source.trim().toLowerCase(Locale.ROOT)) {
                // an ISSN including the year for disambiguation
                case "issn": {
                    // The ISSN sourceId replaces the description's ISSN field as the search term
                    // here.
                    sourceId = normalizeIdentifier(sourceId);
                    Integer year = bibliographicDescription.getYear();
                    // With a year, the query also requires a `dc:date` match, which picks the
                    // manifestation for that year. Without one, any ZDB manifestation with the
                    // ISSN can match.
                    QueryBuilder queryBuilder = year != null ?
                            QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("prism:issn", sourceId))
                                    .must(QueryBuilders.matchQuery("collection", "zdb"))
                                    .must(QueryBuilders.matchQuery("dc:date", year)) :
                            QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("prism:issn", sourceId))
                                    .must(QueryBuilders.matchQuery("collection", "zdb"));
                    SearchRequest searchRequest = new SearchRequest();
                    searchRequest.indices(manifestationsIndex);
                    searchRequest.types(manifestationsType);
                    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                    sourceBuilder.query(queryBuilder);
                    sourceBuilder.size(1); // fetch one
                    searchRequest.source(sourceBuilder);
                    SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
                    if (searchResponse.getHits().getHits().length > 0) {
                        SearchHit searchHit = searchResponse.getHits().getHits()[0];
                        if (searchResponse.getHits().totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "more than one hit for ISSN " + sourceId + ": " + searchResponse.getHits().totalHits()
                                    + " proceesing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                        }
                        document.putAll(searchHit.getSource());
                        sourceId = searchHit.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String) document.get("collection"));
                        builder.setSourceId(sourceId);
                    }
                    break;
                }
                // an ISBN, we just rely on uniqueness of ISBN
                case "isbn" : {
                    sourceId = normalizeIdentifier(sourceId);
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", sourceId);
                    SearchRequest searchRequest = new SearchRequest();
                    searchRequest.indices(manifestationsIndex);
                    searchRequest.types(manifestationsType);
                    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                    sourceBuilder.query(queryBuilder);
                    sourceBuilder.size(1);
                    searchRequest.source(sourceBuilder);
                    SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
                    if (searchResponse.getHits().getHits().length > 0) {
                        SearchHit searchHit = searchResponse.getHits().getHits()[0];
                        if (searchResponse.getHits().totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "more than one hit for ISBN " + sourceId + ": " + searchResponse.getHits().totalHits() +
                                    " processing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                        }
                        document.putAll(searchHit.getSource());
                        sourceId = searchHit.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String) document.get("collection"));
                        builder.setSourceId(sourceId);
                    }
                    break;
                }
                // an HBZ ID
                case "hbz": {
                    // HBZ IDs keep their letter case. Only whitespace is trimmed and hyphens
                    // removed, so " HT-012345" becomes "HT012345".
                    sourceId = normalizeIdentifierHbz(sourceId);
                    // we make an intelligent guess what we have. Either a manifestationsType or a partType.
                    GetRequest getRequest;
                    GetResponse getResponse;
                    // The lookups run in a fixed order: a manifestation by ID, then a part by ID,
                    // then a monograph search. Each `break` on success ends the switch, so later
                    // lookups run only when earlier ones found nothing.
                    getRequest = new GetRequest();
                    getRequest.index(manifestationsIndex);
                    getRequest.type(manifestationsType);
                    getRequest.id(sourceId);
                    getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, manifestationsIndex +"/" + manifestationsType + "/" + sourceId + " -> " + getResponse.isExists());
                    }
                    if (getResponse.isExists()) {
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        // The document keeps the HBZ ID as "_id" even when the description is
                        // reported as a ZDB record below.
                        document.put("_id", sourceId);
                        // find the collection and sourceId of the collection
                        if (document.get("zdb") != null) {
                            // this is a ZDB periodical
                            builder.setSource("zdb");
                            builder.setSourceId((String) document.get("zdb"));
                        } else {
                            builder.setSource((String) document.get("collection"));
                            builder.setSourceId(sourceId);
                        }
                        break;
                    }
                    // This parts lookup uses the same normalized HBZ ID and applies the same
                    // ZDB-or-collection rule as the manifestation case.
                    getRequest = new GetRequest();
                    getRequest.index(partsIndex);
                    getRequest.type(partsType);
                    getRequest.id(sourceId);
                    getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, partsIndex + "/" + partsType + "/" + sourceId + " -> " + getResponse.isExists());
                    }
                    if (getResponse.isExists()) {
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        // find the collection and sourceId of the collection
                        if (document.get("zdb") != null) {
                            // this is a ZDB periodical
                            builder.setSource("zdb");
                            builder.setSourceId((String) document.get("zdb"));
                        } else {
                            builder.setSource((String) document.get("collection"));
                            builder.setSourceId(sourceId);
                        }
                        break;
                    }
                    // This is no local periodical nor volume.
                    // Let's find what it is: a monograph?
                    SearchRequest searchRequest = new SearchRequest();
                    searchRequest.indices(monographIndex);
                    searchRequest.types(monographType);
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("RecordIdentifier.identifierForTheRecord", sourceId);
                    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                    sourceBuilder.query(queryBuilder);
                    sourceBuilder.from(0);
                    sourceBuilder.size(1);
                    searchRequest.source(sourceBuilder);
                    SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
                    if (searchResponse.getHits().getTotalHits() > 0) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, monographIndex + "/" + monographType + "/" + sourceId + " -> " + searchResponse.getHits().getTotalHits());
                        }
                        SearchHit searchHit = searchResponse.getHits().hits()[0];
                        // can we get the ZDB id? If yes, remap the search to ZDB
                        String zdbId = extractZDB(searchHit.getSource());
                        if (zdbId != null) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, "remapping of HBZ " + sourceId + " to ZDB " + zdbId);
                            }
                            // Remapping replaces both the local source and the sourceId, so the
                            // description reports the ZDB record instead of the HBZ ID.
                            source = "zdb";
                            sourceId = zdbId;
                            builder.setSource(source);
                            builder.setSourceId(sourceId);
                        } else {
                            // no ZDB ID, nothing more to look up
                            break;
                        }
                        // no more exit here, let's get the manifestationsType
                        getRequest = new GetRequest();
                        getRequest.index(manifestationsIndex);
                        getRequest.type(manifestationsType);
                        getRequest.id(sourceId);
                        getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
                        if (getResponse.isExists()) {
                            document.putAll(getResponse.getSource());
                            document.put("_id", sourceId);
                        } else if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "document does not exist: " + getRequest.toString());
                        }
                    } else {
                        // we give up, and return source+sourceid
                        break;
                    }
                    break;
                }
                // a ZDB ID
                case "zdb": {
                    // ZDB IDs are lowercased by `normalizeIdentifier`, so the manifestation must
                    // be stored under the lowercase form.
                    sourceId = normalizeIdentifier(sourceId);
                    GetRequest getRequest = new GetRequest();
                    getRequest.index(manifestationsIndex);
                    getRequest.type(manifestationsType);
                    getRequest.id(sourceId);
                    GetResponse getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
                    if (getResponse.isExists()) {
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        builder.setSource((String) document.get("collection"));
                        builder.setSourceId(sourceId);
                    } else if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "document does not exist: " + getRequest.toString());
                    }
                    break;
                }
                default: break;
            }
        }
        // The description and document are returned with status OK whether or not any lookup
        // succeeded. Callers detect "not found" by an empty document or an unset source.
        BibliographicDescription description = builder.build();
        return new ResolveResponse(Response.Status.OK, description, document, null);
    }

    /**
     * avail, resolve, search
     * @param request the request to execute
     * @return the response for the request
     */
    @Override
    public Response execute(Request request) {
        // Avail and resolve requests with a service outside SERVICES yield null instead of an
        // error. Search requests skip the service check. Any other request type throws
        // `IllegalArgumentException`.
        ensureOpen();
        if (request instanceof AvailRequest) {
            // do we have one of the IDs we can work on?
            if (SERVICES.contains(request.getService())) {
                return avail((AvailRequest)request);
            }
            return null;
        }
        if (request instanceof ResolveRequest) {
            if (SERVICES.contains(request.getService())) {
                return resolve((ResolveRequest)request);
            }
            return null;
        }
        // The fully qualified name distinguishes the interlibrary search request from the
        // Elasticsearch `SearchRequest` imported above.
        if (request instanceof org.obtedex.interlibrary.api.action.search.SearchRequest) {
            return search((org.obtedex.interlibrary.api.action.search.SearchRequest)request);
        }
        throw new IllegalArgumentException("unknown request " + request);
    }

    /**
     * Requests that are not yet validated go through `validateAvail` first. The response starts as
     * OK and the fetch methods may downgrade it to ERROR. A null source returns the OK response
     * unchanged. Any `Throwable`, including client failures, a null ID or a malformed service ID,
     * is logged and turned into an ERROR response with a null domain and the exception message.
     */
    private AvailResponse avail(AvailRequest request) {
        try {
            AvailRequest validatedRequest = request.isValidated() ? request :
                    validateAvail(request);
            AvailResponse response = new AvailResponse(validatedRequest,
                    getDomain(), Response.Status.OK, null, request.isFull());
            // One multimap is shared by whichever fetch methods run. `fetchISSN` and `fetchISBN`
            // pass it on to `fetchZDB` and `fetchHBZ`, which fill it through `toServices`.
            MultiMap<String, Map<String, Object>> multiMap = new LinkedHashSetMultiMap();
            String source = validatedRequest.getBibliographicDescription().getSource();
            String sourceId = validatedRequest.getBibliographicDescription().getSourceId();
            if (source != null) {
                // The source is lowercased but not trimmed here, unlike in `resolve`, so "HBZ "
                // reaches the default branch and produces an ERROR status.
                switch (source.toLowerCase(Locale.ROOT)) {
                    case "hbz":
                        fetchHBZ(validatedRequest, response, multiMap, sourceId);
                        break;
                    case "zdb":
                        fetchZDB(validatedRequest, response, multiMap, sourceId);
                        break;
                    case "issn":
                        fetchISSN(validatedRequest, response, multiMap, sourceId);
                        break;
                    case "isbn":
                        fetchISBN(validatedRequest, response, multiMap, sourceId);
                        break;
                    default:response.setStatus(Response.Status.ERROR, "can not perform avail request for source " + source);
                }
            }
            return response;
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
            return new AvailResponse(request, null,
                    Response.Status.ERROR, t.getMessage(), request.isFull());
        }
    }

    /**
     * The request's query string is passed to a simple query string query, so it is parsed with
     * that syntax over the manifestations index. Offset and size from the request page the
     * results. The meta map records the class name, total hit count and elapsed milliseconds.
     */
    private org.obtedex.interlibrary.api.action.search.SearchResponse search(org.obtedex.interlibrary.api.action.search.SearchRequest searchRequest) {
        org.obtedex.interlibrary.api.action.search.SearchResponse response = new org.obtedex.interlibrary.api.action.search.SearchResponse();
        SimpleQueryStringBuilder builder = QueryBuilders.simpleQueryStringQuery(searchRequest.getCQL());
        SearchRequest elasticsearchSearchRequest = new SearchRequest();
        elasticsearchSearchRequest.indices(manifestationsIndex);
        elasticsearchSearchRequest.types(manifestationsType);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(builder);
        sourceBuilder.from(searchRequest.getOffset());
        sourceBuilder.size(searchRequest.getSize());
        elasticsearchSearchRequest.source(sourceBuilder);
        SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, elasticsearchSearchRequest).actionGet();
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "cql result: total=" + searchResponse.getHits().getTotalHits());
        }
        response.getMeta().put("source", getClass().getName());
        response.getMeta().put("total", searchResponse.getHits().getTotalHits());
        response.getMeta().put("took", searchResponse.getTookInMillis());
        if (searchResponse.getHits().getHits().length > 0) {
            // Result keys count from "1" within the returned page, whatever the request offset.
            // With offset 20 and size 10, the hits are keyed "1" through "10".
            int offset = 1;
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> map = hit.getSource();
                response.getResponse().put(Integer.toString(offset++), map);
            }
        }
        return response;
    }

    /**
     * Lowercases, trims and removes every hyphen, so "1234-567X" becomes "1234567x" and
     * "978-3-16-148410-0" becomes "9783161484100". A null argument throws `NullPointerException`.
     */
    private String normalizeIdentifier(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT).trim().replaceAll("\\-","");
    }

    /**
     * Same as `normalizeIdentifier` but without lowercasing, because HBZ IDs are used as
     * case-sensitive document IDs.
     */
    private String normalizeIdentifierHbz(String sourceId) {
        return sourceId.trim().replaceAll("\\-", "");
    }

    /**
     * Availability for an HBZ ID works in four steps. First it finds a holdings document,
     * year-specific if possible. Then it copies access metadata from the manifestation or part.
     * Optionally it copies bibliographic data from the monograph index. Finally it resolves the
     * holdings' service IDs into the multimap and hands them to `toResult`. Missing holdings or an
     * empty service set ends with an ERROR status.
     */
    private void fetchHBZ(AvailRequest request,
                          AvailResponse response,
                          MultiMap<String, Map<String, Object>> multiMap,
                          String hbzId) {
        Integer year = request.getBibliographicDescription().getYear();
        StringBuilder holdingsId = new StringBuilder(hbzId);
        // A positive year selects the year-specific holdings ID, so "HT012345" with year 2010 is
        // fetched as "HT012345.2010". A null, zero or negative year uses the bare ID.
        if (year != null && year > 0) {
            holdingsId.append('.').append(year);
        }
        GetRequest getRequest = new GetRequest();
        getRequest.index(holdingsIndex);
        getRequest.type(holdingsType);
        getRequest.id(holdingsId.toString());
        GetResponse getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "fetchHBZ " + holdingsIndex + "/" + holdingsType + "/" + holdingsId + " -> " + getResponse.isExists());
        }
        // If the year-specific holdings document is missing, the bare HBZ ID is tried next. When
        // no year was given, the same bare ID is fetched twice.
        if (!getResponse.isExists()) {
            holdingsId.setLength(0);
            holdingsId.append(hbzId);
            getRequest = new GetRequest();
            getRequest.index(holdingsIndex);
            getRequest.type(holdingsType);
            getRequest.id(holdingsId.toString());
            getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "fetchHBZ " + holdingsIndex + "/" + holdingsType + "/" + holdingsId + " -> " + getResponse.isExists());
            }
        }
        if (!getResponse.isExists()) {
            response.setStatus(Response.Status.ERROR, "HBZ ID " + hbzId + " does not exist as manifestation");
            return;
        }
        // existence of HBZ ID was checked before
        getRequest = new GetRequest();
        getRequest.index(manifestationsIndex);
        getRequest.type(manifestationsType);
        getRequest.id(hbzId);
        GetResponse biblioGetResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
        if (!biblioGetResponse.isExists()) {
            // in case hbzID is a volume, try parts
            getRequest = new GetRequest();
            getRequest.index(partsIndex);
            getRequest.type(partsType);
            getRequest.id(hbzId);
            biblioGetResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
        }
        // If neither the manifestation nor the part exists, there is no meta information to
        // transfer, and the services are fetched all the same.
        Map<String, Object> map = biblioGetResponse.isExists() ? biblioGetResponse.getSource() : Collections.emptyMap();
        // transfer access rights meta information
        if (map.containsKey("openaccess")) {
            response.getMeta().put("openaccess", map.get("openaccess"));
            if (map.containsKey("prism:issn")) {
                @SuppressWarnings("unchecked")
                Collection<String> issns = (Collection<String>) map.get("prism:issn");
                if (!issns.isEmpty()) {
                    response.getMeta().put("issn",
                            new StringBuilder(issns.iterator().next())
                                    .insert(4, '-').toString().toUpperCase(Locale.ROOT));
                }
            }
        }
        if (map.containsKey("green")) {
            response.getMeta().put("green", map.get("green"));
        }
        if (map.containsKey("link")) {
            response.getMeta().put("link", map.get("link"));
        }
        // enrich bibliographic meta information
        if (request.isBibliographicDescriptionEnabled()) {
            // read bibliographic data from the aleph index into the response's bibliographic description
            QueryBuilder queryBuilder = QueryBuilders.matchQuery("RecordIdentifier.identifierForTheRecord", hbzId);
            SearchRequest searchRequest = new SearchRequest();
            // The index follows the monograph.index setting, and no type is set, so all types in
            // that index are searched.
            searchRequest.indices(monographIndex);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryBuilder);
            sourceBuilder.size(1);
            searchRequest.source(sourceBuilder);
            SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
            if (searchResponse.getHits().getHits().length > 0) {
                SearchHit searchHit = searchResponse.getHits().getHits()[0];
                response.getBibliographicDescription().putAll(searchHit.getSource());
            } else if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "bibliographic source not found: " + hbzId);
            }
        }
        // from hbzId, fetch the services we need
        @SuppressWarnings("unchecked")
        List<String> servicesIds = (List<String>) getResponse.getSource().get("service");
        toServices(servicesIds, "HBZ", hbzId, multiMap);
        if (!multiMap.isEmpty()) {
            toResult(request, response, multiMap);
        } else {
            response.setStatus(Response.Status.ERROR, "no services for HBZ ID " + hbzId);
        }
    }

    /**
     * A ZDB ID must exist as a manifestation, otherwise the fetch ends with an ERROR status.
     * Access metadata and the optional serial-index description are copied before the holdings
     * lookup. A missing serial description sets ERROR, but the holdings lookup still runs.
     */
    private void fetchZDB(AvailRequest request,
                          AvailResponse response,
                          MultiMap<String, Map<String, Object>> multiMap,
                          String zdbId) {
        GetRequest getRequest = new GetRequest();
        getRequest.index(manifestationsIndex);
        getRequest.type(manifestationsType);
        getRequest.id(zdbId);
        GetResponse getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
        if (!getResponse.isExists()) {
            response.setStatus(Response.Status.ERROR, "ZDB ID " + zdbId + " does not exist as manifestation");
            return;
        }
        Map<String, Object> map = getResponse.getSource();
        // transfer access rights meta information
        if (map.containsKey("openaccess")) {
            response.getMeta().put("openaccess", map.get("openaccess"));
            @SuppressWarnings("unchecked")
            Collection<String> issns = (Collection<String>)map.get("prism:issn");
            // Unlike `fetchHBZ`, this checks the ISSN collection for null, so a record with
            // "openaccess" but no "prism:issn" simply gets no "issn" meta entry.
            if (issns != null && !issns.isEmpty()) {
                response.getMeta().put("issn",
                        new StringBuilder(issns.iterator().next())
                                .insert(4, '-').toString().toUpperCase(Locale.ROOT));
            }
        }
        if (map.containsKey("green")) {
            response.getMeta().put("green", map.get("green"));
        }
        if (map.containsKey("link")) {
            response.getMeta().put("link", map.get("link"));
        }
        if (request.isBibliographicDescriptionEnabled()) {
            // read ZDB bibliographic data into the response's bibliographic description
            QueryBuilder queryBuilder = QueryBuilders.matchQuery("IdentifierZDB.identifierZDB", zdbId);
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.indices(serialIndex);
            searchRequest.types(serialType);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryBuilder);
            sourceBuilder.size(1);
            searchRequest.source(sourceBuilder);
            SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
            if (searchResponse.getHits().getHits().length > 0) {
                SearchHit searchHit = searchResponse.getHits().getHits()[0];
                response.getBibliographicDescription().putAll(searchHit.getSource());
            } else {
                response.setStatus(Response.Status.ERROR, "no bibliographic description for ZDB ID " + zdbId);
            }
        }
        // from ZDB ID and year, fetch the services for this ZDB ID
        Integer year = request.getBibliographicDescription().getYear();
        StringBuilder holdingsId = new StringBuilder(zdbId);
        if (year != null && year > 0) {
            holdingsId.append('.').append(year);
        }
        getRequest = new GetRequest();
        getRequest.index(holdingsIndex);
        getRequest.type(holdingsType);
        getRequest.id(holdingsId.toString());
        getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "fetchZDB " + holdingsIndex + "/" + holdingsType + "/" + holdingsId + " -> " + getResponse.isExists());
        }
        if (getResponse.isExists()) {
            @SuppressWarnings("unchecked")
            List<String> servicesIds = (List<String>) getResponse.getSource().get("service");
            toServices(servicesIds, "ZDB", zdbId, multiMap);
            if (!multiMap.isEmpty()) {
                toResult(request, response, multiMap);
            } else {
                response.setStatus(Response.Status.ERROR, "no services for ZDB ID " + zdbId);
            }
        } else {
            // The bare ZDB ID is retried only for lenient requests. For a non-lenient request, a
            // missing year-specific holdings document leaves the status and the multimap
            // unchanged.
            if (request.isLenient()) {
                // retry without year
                holdingsId = new StringBuilder(zdbId);
                getRequest = new GetRequest();
                getRequest.index(holdingsIndex);
                getRequest.type(holdingsType);
                getRequest.id(holdingsId.toString());
                getResponse = client.execute(GetAction.INSTANCE, getRequest).actionGet();
                if (getResponse.isExists()) {
                    // The "lenient" meta flag records that the services came from the year-less
                    // holdings document. If that document lists no services, no error status is
                    // set on this path.
                    response.getMeta().put("lenient", true);
                    @SuppressWarnings("unchecked")
                    List<String> servicesIds = (List<String>) getResponse.getSource().get("service");
                    toServices(servicesIds, "ZDB", zdbId, multiMap);
                    if (!multiMap.isEmpty()) {
                        toResult(request, response, multiMap);
                    }
                } else {
                    response.setStatus(Response.Status.ERROR, "ZDB ID does not exist");
                }
            }

        }
    }

    /**
     * Uses the given ISSN, or the description's ISSN when the argument is null. If both are null,
     * the `NullPointerException` is reported by `avail` as an ERROR. No hit leaves the response
     * unchanged.
     */
    private void fetchISSN(AvailRequest request,
                           AvailResponse response,
                           MultiMap<String, Map<String, Object>> multiMap,
                           String issn) {
        String cleanIssn = issn != null ? issn : request.getBibliographicDescription().getIssn();
        cleanIssn = cleanIssn.toLowerCase(Locale.ROOT).trim().replace("-", "");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // we must match the ISSN
        QueryBuilder issnQuery = QueryBuilders.matchQuery("prism:issn", cleanIssn);
        // we must exclude volumes data (volume must not exist)
        QueryBuilder notVolumeQuery = QueryBuilders.existsQuery("volume");
        // Documents with a "volume" field are excluded, so parts sharing the journal's ISSN do not
        // match.
        queryBuilder.mustNot(notVolumeQuery).must(issnQuery);
        // optionally we can give a year
        if (request.getBibliographicDescription().getYear() != null) {
            // publisher's year must not be later than request's year
            QueryBuilder dateQuery = QueryBuilders.rangeQuery("dc:date")
                    .lte(request.getBibliographicDescription().getYear());
            queryBuilder.must(dateQuery);
        }
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(manifestationsIndex);
        searchRequest.types(manifestationsType);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        // No size is set, so Elasticsearch returns its default page of hits, but only the first
        // hit is used below.
        searchRequest.source(sourceBuilder);
        SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "issn candidates = " + searchResponse.getHits().totalHits());
        }
        if (searchResponse.getHits().getHits().length > 0) {
            SearchHit searchHit = searchResponse.getHits().getHits()[0];
            String zdbId = searchHit.getId();
            // The hit's "zdb" field, when present, overrides the hit's document ID as the ZDB ID
            // handed to `fetchZDB`.
            String otherZdbId =  (String)searchHit.getSource().get("zdb");
            if (otherZdbId != null) {
                zdbId = otherZdbId;
            }
            fetchZDB(request, response, multiMap, zdbId);
        }
    }

    /**
     * Mirrors `fetchISSN` without the volume exclusion. The first matching manifestation's "hbz"
     * field, or else its document ID, is handed to `fetchHBZ` as the HBZ ID.
     */
    private void fetchISBN(AvailRequest request,
                           AvailResponse response,
                           MultiMap<String, Map<String, Object>> multiMap,
                           String isbn) {
        String cleanIsbn = isbn != null ? isbn : request.getBibliographicDescription().getIsbn();
        cleanIsbn = cleanIsbn.toLowerCase(Locale.ROOT).trim().replace("-", "");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // we must match the ISBN
        QueryBuilder isbnQuery = QueryBuilders.matchQuery("prism:isbn", cleanIsbn);
        queryBuilder.must(isbnQuery);
        // optionally we can give a year
        if (request.getBibliographicDescription().getYear() != null) {
            // publisher's year must not be later than request's year
            QueryBuilder dateQuery = QueryBuilders.rangeQuery("dc:date")
                    .lte(request.getBibliographicDescription().getYear());
            queryBuilder.must(dateQuery);
        }
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(manifestationsIndex);
        searchRequest.types(manifestationsType);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        searchRequest.source(sourceBuilder);
        SearchResponse searchResponse = client.execute(SearchAction.INSTANCE, searchRequest).actionGet();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "isbn candidates = " + searchResponse.getHits().totalHits());
        }
        if (searchResponse.getHits().getHits().length > 0) {
            SearchHit searchHit = searchResponse.getHits().getHits()[0];
            String hbzId = searchHit.getId();
            String otherHbzId =  (String)searchHit.getSource().get("hbz");
            if (otherHbzId != null) {
                hbzId = otherHbzId;
            }
            fetchHBZ(request, response, multiMap, hbzId);
        }
    }

    /**
     * Fetches all listed service documents in one multi-get and adds each one found to the
     * multimap under its ISIL. Each added map is a copy of the service source plus "_id",
     * "source", "sourceid" and "isil". Services of the same library therefore end up under one
     * key. Failed items and missing documents are only logged.
     */
    private void toServices(List<String> serviceIds,
                            String source,
                            String sourceId,
                            MultiMap<String, Map<String, Object>> multiMap) {
        if (serviceIds == null || serviceIds.isEmpty()) {
            return;
        }
        MultiGetRequest multiGetRequest = new MultiGetRequest();
        for (String serviceID : serviceIds) {
            multiGetRequest.add(servicesIndex, servicesType, serviceID);
        }
        MultiGetResponse multiGetResponse = client.execute(MultiGetAction.INSTANCE, multiGetRequest).actionGet();
        for (MultiGetItemResponse multiGetItemResponse : multiGetResponse) {
            if (!multiGetItemResponse.isFailed()) {
                String id = multiGetItemResponse.getResponse().getId();
                if (multiGetItemResponse.getResponse().getSource() != null) {
                    Map<String,Object> m = new LinkedHashMap<>(multiGetItemResponse.getResponse().getSource());
                    // the ISIL is enclosed in parentheses within the service ID
                    int pos1 = id.indexOf('(');
                    int pos2 = id.indexOf(')');
                    String isil = id.substring(pos1+1,pos2);
                    m.put("_id", id);
                    m.put("source", source);
                    m.put("sourceid", sourceId);
                    m.put("isil", isil);
                    multiMap.put(isil, m);
                } else if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "no document: " + multiGetItemResponse.getResponse().getId());
                }
            } else if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "failed: " + multiGetItemResponse.getId(), multiGetItemResponse.getFailure().getFailure());
            }
        }
    }

    /**
     * `compareAndSet` lets only the first call proceed, and the flag is set before shutdown, so a
     * failed shutdown is not retried. A client supplied as the configuration object is left open
     * for its owner. A client created here is closed, its thread pool is given 30 seconds to
     * terminate and then forced down, and the field is cleared.
     */
    @Override
    public void close() throws IOException {
        // shutdown
        if (closed.compareAndSet(false, true)) {
            if (!(arguments.getConfigurationObject() instanceof ElasticsearchClient)) {
                if (client instanceof Client) {
                    ((Client)client).close();
                }
                try {
                    client.threadPool().shutdown();
                    client.threadPool().awaitTermination(30, TimeUnit.SECONDS);
                    client.threadPool().shutdownNow();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                client = null;
            }
        }
    }

    /**
     * A configuration object that is already an `ElasticsearchClient` is adopted as is. Otherwise
     * a transport client is built with the "cluster" setting (default "elasticsearch"), the "host"
     * setting and the "port" setting (default 9300). An unknown host, or a connection with no
     * nodes, closes the new client and throws `UncheckedIOException`, which aborts the
     * constructor.
     */
    private ElasticsearchClient createClient(Settings settings, Object object) {
        if (object instanceof ElasticsearchClient) {
            return (ElasticsearchClient)object;
        }
        if (client == null) {
            TransportClient transportClient = TransportClient.builder().settings(org.elasticsearch.common.settings.Settings.settingsBuilder()
                    .put("cluster.name", settings.get("cluster", "elasticsearch"))).build();
            try {
                transportClient.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(settings.get("host")),
                        settings.getAsInt("port", 9300)));
            } catch (UnknownHostException e) {
                transportClient.close();
                throw new UncheckedIOException(new IOException("unknown host for transport client", e));
            }
            if (transportClient.connectedNodes().isEmpty()) {
                transportClient.close();
                throw new UncheckedIOException(new IOException("no nodes available"));
            }
            client = transportClient;
        }
        return client;
    }

    /**
     * Called first by `resolve` and `execute`, so any request after `close` fails with
     * `IllegalStateException` instead of using a null or shut-down client.
     */
    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Reads the nested `IdentifierZDB.identifierZDB` value from a monograph record's source.
     * Returns null when the outer key is absent.
     */
    private String extractZDB(Map<String,Object> map) {
        if (map.containsKey("IdentifierZDB")) {
            return (String) ((Map)map.get("IdentifierZDB")).get("identifierZDB");
        }
        return null;
    }
}
