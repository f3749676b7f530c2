/*
 * Answers interlibrary availability and search requests from Elasticsearch indices of
 * manifestations, parts, holdings and services. setInterlibraryService must run first: it supplies
 * the client and reads every index, type and scroll setting, and until then the client is null.
 * resolveBibliographicDescription turns an ISSN into a source identifier, and avail picks a lookup
 * path by the request's source. The helpers fetchZDB, fetchServices and toServices gather service
 * documents into one multimap per request, keyed by ISIL. The service then turns that multimap
 * into libraries in the response, while fields such as openaccess, green and links are copied from
 * looked-up documents into the response meta.
 */
package org.obtedex.interlibrary.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.elasticsearch.client.ElasticsearchClient;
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
import org.obtedex.interlibrary.Provider;
import org.obtedex.interlibrary.Request;
import org.obtedex.interlibrary.avail.AvailRequest;
import org.obtedex.interlibrary.avail.AvailResponse;
import org.obtedex.interlibrary.search.SearchRequest;
import org.obtedex.interlibrary.util.LinkedHashMultiMap;
import org.obtedex.interlibrary.util.MultiMap;

/**
 * All state is configuration read once in setInterlibraryService; open and close do nothing and
 * isOpen always returns true, so an instance is usable as soon as that setter has run.
 */
@SuppressWarnings("unchecked")
public class DefaultProvider implements Provider {

    private static final Logger logger = Logger.getLogger(DefaultProvider.class.getName());

    private boolean enabled;

    /**
     * Source names accepted by canExecute, fixed to ZDB and ISSN when the service is set.
     */
    private List<String> sources;

    private InterlibraryService service;

    private ElasticsearchClient client;

    private String manifestationsIndex;

    private String manifestationsType;

    private String partsIndex;

    private String partsType;

    private String holdingsIndex;

    private String holdingsType;

    private String servicesIndex;

    private String servicesType;

    /**
     * Keep-alive for each scroll page in fetchServices, taken from the scrolltimeout setting and
     * 60000 ms when unset.
     */
    private long scrollMillis;

    @Override
    public void setInterlibraryService(InterlibraryService interlibraryService) {
        this.service = interlibraryService;
        this.client = interlibraryService.getClient();
        this.sources = Arrays.asList("ZDB", "ISSN");
        // Each key falls back to the default given here when it is absent from the service
        // settings.
        Settings settings = service.getSettings();
        this.enabled = settings.getAsBoolean("enabled", true);
        this.manifestationsIndex = settings.get("manifestations.index", "fixm");
        this.manifestationsType = settings.get("manifestations.type", "manifestations");
        this.partsIndex = settings.get("parts.index", "fixp");
        this.partsType =  settings.get("parts.type", "parts");
        this.holdingsIndex = settings.get("holdings.index", "fixh");
        this.holdingsType = settings.get("holdings.type", "holdings");
        this.servicesIndex = settings.get("services.index", "fixs");
        this.servicesType = settings.get("services.type", "services");
        // getAsTime reads the setting as a duration; only its millisecond value is kept for the
        // scroll requests.
        this.scrollMillis = settings.getAsTime("scrolltimeout", TimeValue.timeValueSeconds(60)).millis();
    }

    @Override
    public String id() {
        return "default";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean canExecute(Request request) {
        // Decides on the source name alone; a null source or any source besides ZDB and ISSN is
        // rejected.
        return sources.contains(request.getBibliographicDescription().getSource());
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public BibliographicDescription resolveBibliographicDescription(BibliographicDescription bibliographicDescription) {
        // Copies every field except the source id, which is worked out below and set last.
        BibliographicDescription.Builder builder = BibliographicDescription.builder()
                .setSource(bibliographicDescription.getSource())
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setVolumeIssue(bibliographicDescription.getVolumeIssue());
        String sourceId = bibliographicDescription.getSourceId();
        // An index lookup happens only when an ISSN is given and no source id is; the ISSN is
        // lowercased, trimmed and stripped of hyphens first, so 1234-567X becomes 1234567x.
        if (bibliographicDescription.getIssn() != null && bibliographicDescription.getSourceId() == null) {
            QueryBuilder queryBuilder = QueryBuilders.matchQuery("identifiers.issn",
                    bibliographicDescription.getIssn().toLowerCase(Locale.ROOT).trim().replace("-", ""));

            SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                    .setIndices(manifestationsIndex)
                    .setTypes(manifestationsType)
                    .setQuery(queryBuilder)
                    .setSize(1);
            SearchResponse searchResponse = searchRequest.execute().actionGet();
            // Only the first manifestation hit is used; with no hit sourceId stays null and the
            // exception below is thrown.
            if (searchResponse.getHits().getHits().length > 0) {
                sourceId = searchResponse.getHits().getHits()[0].getId();
            }
        }
        if (sourceId == null) {
            throw new IllegalArgumentException("no identifier in request");
        }
        // The id is normalized the same way as the ISSN whether it came from the caller or the
        // index, so AB-12 becomes ab12.
        sourceId = sourceId.toLowerCase(Locale.ROOT).trim()
                .replaceAll("\\-", "");
        builder.setSourceId(sourceId);
        return builder.build();
    }

    @Override
    public AvailResponse avail(AvailRequest request) {
        AvailResponse response = new AvailResponse();
        // Collects service documents keyed by ISIL across every lookup of this request; toServices
        // fills it.
        MultiMap<String, Map<String, Object>> multiMap = new LinkedHashMultiMap<>();
        String source = request.getBibliographicDescription().getSource();
        String sourceId = request.getBibliographicDescription().getSourceId();
        // A null source throws a NullPointerException here, as Java does for a switch on a null
        // String.
        switch (source) {
            case "HBZ": {
                // HBZ tries three lookups in order and stops at the first that finds a document:
                // the manifestation by id, then the part by id, then a search of the parts index.
                GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                        .setIndex(manifestationsIndex)
                        .setType(manifestationsType)
                        .setId(sourceId);
                GetResponse getResponse = (GetResponse) getRequestBuilder.execute().actionGet();
                if (getResponse.isExists()) {
                    Map<String, Object> map = getResponse.getSource();
                    // greeninfo is copied only when green is present.
                    if (map.containsKey("green")) {
                        response.getMeta().put("green", map.get("green"));
                        if (map.containsKey("greeninfo")) {
                            response.getMeta().put("greeninfo", map.get("greeninfo"));
                        }
                    }
                    if (map.containsKey("openaccess")) {
                        response.getMeta().put("openaccess", map.get("openaccess"));
                    }
                    if (map.containsKey("links")) {
                        response.getMeta().put("links", map.get("links"));
                    }
                    // Holdings of a found manifestation are the holdings documents whose parent is
                    // this id.
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("parent", sourceId);
                    fetchServices(holdingsIndex, holdingsType, queryBuilder, request, response, multiMap);
                    if (!multiMap.isEmpty()) {
                        service.toResult(request, response, service.createLibraries(request, multiMap));
                    }
                    // Leaving here skips the parts lookups even when no holdings were found.
                    break;
                }
                getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                        .setIndex(partsIndex)
                        .setType(partsType)
                        .setId(sourceId);
                getResponse = (GetResponse) getRequestBuilder.execute().actionGet();
                if (getResponse.isExists()) {
                    // The part's service field is read as a list of ids; toServices returns early
                    // when it is absent, but createLibraries is still called with the possibly
                    // empty multimap.
                    List<String> serviceIds = (List<String>)getResponse.getSource().get("service");
                    toServices(serviceIds, source, sourceId, multiMap);
                    service.toResult(request, response, service.createLibraries(request, multiMap));
                    break;
                }
                // fallback
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                QueryBuilder idQuery = QueryBuilders.matchQuery("id", sourceId);
                QueryBuilder parentQuery = QueryBuilders.matchQuery("parent", sourceId);
                // A hit must match on id or parent; volumeissue and firstdate, when given, become
                // further required clauses. With volume issue 3 and year 2001, a part needs id or
                // parent equal to sourceId plus volumeissue 3 and firstdate 2001.
                queryBuilder.should(idQuery).should(parentQuery).minimumNumberShouldMatch(1);
                QueryBuilder partQuery = request.getBibliographicDescription().getVolumeIssue() != null ?
                        QueryBuilders.matchQuery("volumeissue", request.getBibliographicDescription().getVolumeIssue())
                        : null;
                if (partQuery != null) {
                    queryBuilder = queryBuilder.must(partQuery);
                }
                QueryBuilder dateQuery = request.getBibliographicDescription().getYear() != null ?
                        QueryBuilders.matchQuery("firstdate", request.getBibliographicDescription().getYear())
                        : null;
                if (dateQuery != null) {
                    queryBuilder = queryBuilder.must(dateQuery);
                }
                fetchServices(partsIndex, partsType, queryBuilder, request, response, multiMap);
                if (!multiMap.isEmpty()) {
                    service.toResult(request, response, service.createLibraries(request, multiMap));
                }
                break;
            }
            case "ZDB":
                // For ZDB the source id is used directly as the manifestation id.
                fetchZDB(request, response, multiMap, sourceId);
                break;
            case "ISSN" : {
                String issn = request.getBibliographicDescription().getIssn();
                // Without an ISSN the source id itself is treated as the ISSN, then normalized as
                // in resolveBibliographicDescription.
                if (issn == null) {
                    issn = sourceId;
                }
                issn = issn.toLowerCase(Locale.ROOT).trim().replace("-", "");
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                QueryBuilder issnQuery = QueryBuilders.matchQuery("identifiers.issn", issn);
                // Used under mustNot, so manifestations carrying a volume field are left out.
                QueryBuilder notVolumeQuery = QueryBuilders.existsQuery("volume");
                queryBuilder.mustNot(notVolumeQuery).must(issnQuery);
                // With a year, only manifestations whose firstdate is at most that year qualify:
                // year 1995 keeps firstdate 1990 and drops 2000.
                if (request.getBibliographicDescription().getYear() != null) {
                    QueryBuilder dateQuery = QueryBuilders.rangeQuery("firstdate")
                            .lte(request.getBibliographicDescription().getYear());
                    queryBuilder.must(dateQuery);
                }
                SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                        .setIndices(manifestationsIndex)
                        .setTypes(manifestationsType)
                        .setQuery(queryBuilder);
                SearchResponse searchResponse = (SearchResponse)searchRequestBuilder.execute().actionGet();
                logger.log(Level.INFO, "candidates = " + searchResponse.getHits().totalHits());
                // Only the first hit is used; its sameAs value, when present, replaces the hit id
                // before the ZDB lookup.
                if (searchResponse.getHits().getHits().length > 0) {
                    SearchHit searchHit = searchResponse.getHits().getHits()[0];
                    String zdbId = searchHit.getId();
                    String sameAs = (String)searchHit.getSource().get("sameAs");
                    if (sameAs != null) {
                        zdbId = sameAs;
                    }
                    fetchZDB(request, response, multiMap, zdbId);
                }
                break;
            }
            default:
                // Unknown sources return the empty response created above.
                logger.log(Level.WARNING, "can not perform avail request for source " + source);
                break;

        }
        return response;
    }

    @Override
    public org.obtedex.interlibrary.search.SearchResponse search(SearchRequest searchRequest) {
        org.obtedex.interlibrary.search.SearchResponse response = new org.obtedex.interlibrary.search.SearchResponse();
        // The CQL text is handed to Elasticsearch as a simple query string.
        SimpleQueryStringBuilder builder = QueryBuilders.simpleQueryStringQuery(searchRequest.getCQL());
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(manifestationsIndex)
                .setTypes(manifestationsType)
                .setQuery(builder)
                .setFrom(searchRequest.getOffset())
                .setSize(searchRequest.getSize());
        SearchResponse searchResponse = (SearchResponse)searchRequestBuilder.execute().actionGet();
        response.getMeta().put("total", searchResponse.getHits().getTotalHits());
        response.getMeta().put("took", searchResponse.getTookInMillis());
        if (searchResponse.getHits().getHits().length > 0) {
            // Hits are keyed "1", "2" and so on in page order; numbering restarts at 1 on every
            // page whatever the offset.
            int offset = 1;
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> map = hit.getSource();
                response.getResponse().put(Integer.toString(offset++), map);
            }
        }
        return response;
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Copies meta fields from the manifestation zdbId, then collects services from holdings. With
     * a positive year it reads the holdings document zdbId.year, e.g. 12345.2010, and falls back
     * to 12345.-1, marking the response lenient; without a year it scans all holdings whose parent
     * is zdbId.
     */
    private void fetchZDB(AvailRequest request, AvailResponse response,
                          MultiMap<String, Map<String, Object>> multiMap, String zdbId) {
        GetRequestBuilder getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                .setIndex(manifestationsIndex)
                .setType(manifestationsType)
                .setId(zdbId);
        GetResponse getResponse = (GetResponse)getRequestBuilder.execute().actionGet();
        if (getResponse.isExists()) {
            Map<String, Object> map = getResponse.getSource();
            if (map.containsKey("openaccess")) {
                response.getMeta().put("openaccess", map.get("openaccess"));
            }
            if (map.containsKey("green")) {
                response.getMeta().put("green", map.get("green"));
                if (map.containsKey("greeninfo")) {
                    response.getMeta().put("greeninfo", map.get("greeninfo"));
                }
            }
            if (map.containsKey("links")) {
                response.getMeta().put("links", map.get("links"));
            }
        }
        // A year of zero or below counts as no year and leads to the parent scan.
        if (request.getBibliographicDescription().getYear() != null
                && request.getBibliographicDescription().getYear() > 0) {
            String holdingsId = zdbId + "." + request.getBibliographicDescription().getYear();
            getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                    .setIndex(holdingsIndex)
                    .setType(holdingsType)
                    .setId(holdingsId);
            getResponse = (GetResponse)getRequestBuilder.execute().actionGet();
            if (getResponse.isExists()) {
                List<String> servicesIds = (List<String>) getResponse.getSource().get("service");
                toServices(servicesIds, "ZDB", zdbId, multiMap);
                if (!multiMap.isEmpty()) {
                    service.toResult(request, response, service.createLibraries(request, multiMap));
                }
            } else {
                // no holdings for this year, try the holdings entry that is not bound to a year
                holdingsId = zdbId + ".-1";
                getRequestBuilder = new GetRequestBuilder(client, GetAction.INSTANCE)
                        .setIndex(holdingsIndex)
                        .setType(holdingsType)
                        .setId(holdingsId);
                getResponse = (GetResponse) getRequestBuilder.execute().actionGet();
                if (getResponse.isExists()) {
                    // Marks that the services came from the year-independent entry rather than
                    // from the requested year.
                    response.getMeta().put("lenient", true);
                    Map<String, Object> map = getResponse.getSource();
                    if (map.containsKey("links")) {
                        // Links from this entry overwrite any copied from the manifestation above.
                        response.getMeta().put("links", map.get("links"));
                    }
                    List<String> servicesIds = (List<String>) getResponse.getSource().get("service");
                    toServices(servicesIds, "ZDB", zdbId, multiMap);
                    if (!multiMap.isEmpty()) {
                        service.toResult(request, response, service.createLibraries(request, multiMap));
                    }
                }
            }
        } else {
            QueryBuilder queryBuilder = QueryBuilders.matchQuery("parent", zdbId);
            fetchServices(holdingsIndex, holdingsType, queryBuilder, request, response, multiMap);
            if (!multiMap.isEmpty()) {
                service.toResult(request, response, service.createLibraries(request, multiMap));
            }
        }
    }

    /**
     * Scrolls through every document matching the query, ten per page, gathering links and
     * resolving each document's service ids through toServices. Services are tagged with the
     * request's source and source id, not the matched document's id. Collected links go into meta
     * only when no links were copied earlier, so manifestation links take precedence, and an empty
     * list is stored when nothing matched.
     */
    private void fetchServices(String index,
                               String type,
                               QueryBuilder queryBuilder,
                               AvailRequest request,
                               AvailResponse response,
                               MultiMap<String, Map<String, Object>> multiMap) {
        SearchRequestBuilder searchRequest = new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setIndices(index)
                .setTypes(type)
                .setQuery(queryBuilder)
                .setScroll(org.elasticsearch.common.unit.TimeValue.timeValueMillis(scrollMillis))
                .setSize(10)
                .addSort(SortBuilders.fieldSort("_doc"));
        SearchResponse searchResponse = (SearchResponse)searchRequest.execute().actionGet();
        List<Object> links = new ArrayList<>();
        while (searchResponse.getHits().getHits().length > 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> map = hit.getSource();
                if (map.containsKey("links")) {
                    Object o = map.get("links");
                    // A list of links is flattened into the collection; a single value is added as
                    // is.
                    if (o instanceof List) {
                        links.addAll((List) o);
                    } else {
                        links.add(o);
                    }
                }
                toServices((List<String>) map.get("service"), request.getBibliographicDescription().getSource(),
                        request.getBibliographicDescription().getSourceId(), multiMap);
            }
            // Each scroll call renews the keep-alive; the loop ends on the first page that comes
            // back with no hits.
            searchResponse = new SearchScrollRequestBuilder(client, SearchScrollAction.INSTANCE, searchResponse.getScrollId())
                    .setScroll(org.elasticsearch.common.unit.TimeValue.timeValueMillis(scrollMillis))
                    .execute().actionGet();
        }
        // Releases the server-side scroll context at once instead of waiting for the keep-alive to
        // lapse, using the scroll id of the last, empty page.
        ClearScrollRequestBuilder clearScrollRequestBuilder = new ClearScrollRequestBuilder(client, ClearScrollAction.INSTANCE)
                .addScrollId(searchResponse.getScrollId());
        clearScrollRequestBuilder.execute().actionGet();
        if (!response.getMeta().containsKey("links")) {
            response.getMeta().put("links", links);
        }
    }

    /**
     * Fetches all given service documents in one multi-get and adds each found one to the multimap
     * under its ISIL. A null list does nothing; failed items and items without content are logged
     * and skipped.
     */
    private void toServices(List<String> serviceIds, String source, String sourceId,
                            MultiMap<String, Map<String, Object>> multiMap) {
        if (serviceIds == null) {
            return;
        }
        MultiGetRequestBuilder multiGetRequestBuilder = new MultiGetRequestBuilder(client, MultiGetAction.INSTANCE);
        for (String serviceID : serviceIds) {
            multiGetRequestBuilder.add(servicesIndex, servicesType, serviceID);
        }
        MultiGetResponse multiGetResponse = (MultiGetResponse) multiGetRequestBuilder.execute().actionGet();
        for (MultiGetItemResponse multiGetItemResponse : multiGetResponse) {
            if (!multiGetItemResponse.isFailed()) {
                String id = multiGetItemResponse.getResponse().getId();
                // The added fields are written after the source fields, so they replace any source
                // fields of the same name.
                Map<String, Object> m = new LinkedHashMap<>();
                if (multiGetItemResponse.getResponse().getSource() != null) {
                    m.putAll(multiGetItemResponse.getResponse().getSource());
                    m.put("_id", id);
                    m.put("source", source);
                    m.put("sourceid", sourceId);
                    // the ISIL is the part of the service id enclosed in parentheses
                    int pos1 = id.indexOf('(');
                    int pos2 = id.indexOf(')');
                    String isil = id.substring(pos1 + 1, pos2);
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
