/*
 * Resolves a bibliographic description against Elasticsearch indices and returns the matched
 * record alongside a rebuilt description. Each execute call checks the open flag, copies ISBN,
 * ISSN, year and part into a fresh builder, then picks a lookup from the request's source and
 * sourceId. With neither set, it searches manifestations by ISSN, or else by ISBN. With both set,
 * it dispatches on the source name to an ISSN or ISBN search, a ZDB get, or an HBZ chain over
 * manifestations, parts and the monograph index. The builder's source and id are pointed at what
 * was found, and the hit's fields fill the document map.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.obtedex.content.settings.Settings;
import org.obtedex.elx.api.SearchClient;
import org.obtedex.interlibrary.action.resolve.AbstractResolveService;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.api.service.ServiceArguments;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;

public class ElasticsearchResolveService extends AbstractResolveService {

    private static final Logger logger = Logger.getLogger(ElasticsearchResolveService.class.getName());

    /**
     * Index for manifestation records, used by the ISSN and ISBN searches and by the HBZ and ZDB
     * gets.
     */
    private final String manifestationsIndex;

    private final String manifestationsType;

    private final String partsIndex;

    private final String partsType;

    /**
     * Searched only in the HBZ case, and only to find a ZDB id for remapping.
     */
    private final String monographIndex;

    /**
     * Set once by close and checked at the start of execute.
     */
    private final AtomicBoolean closed;

    private final SearchClient searchClient;

    public ElasticsearchResolveService(Settings settings,
                                       ServiceArguments arguments,
                                       SearchClient searchClient) {
        super(settings, arguments);
        // The client is owned by this service and closed in close.
        this.searchClient = searchClient;
        // Each index and type name falls back to a fixed default when its key is missing from the
        // settings.
        this.manifestationsIndex = settings.get("manifestations.index", "fixm");
        this.manifestationsType = settings.get("manifestations.type", "manifestations");
        this.partsIndex = settings.get("parts.index", "fixp");
        this.partsType = settings.get("parts.type", "parts");
        this.monographIndex = settings.get("monograph.index", "aleph");
        this.closed = new AtomicBoolean(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResolveResponse execute(ResolveRequest resolveRequest) {
        // Fails with IllegalStateException after close, before any query reaches the client.
        ensureOpen();
        // search the ZDB index for a hit, by ISBN, ISSN, or for HBZ by ZDB retrieval from Aleph
        BibliographicDescription bibliographicDescription = resolveRequest.getBibliographicDescription();
        // Year, part, ISBN and ISSN are always carried over from the request; only source and
        // sourceId below depend on the lookup.
        DefaultBibliographicDescription.Builder builder = DefaultBibliographicDescription.builder()
                .setISBN(bibliographicDescription.getIsbn())
                .setISSN(bibliographicDescription.getIssn())
                .setYear(bibliographicDescription.getYear())
                .setPart(bibliographicDescription.getPart());
        String source = bibliographicDescription.getSource();
        String sourceId = bibliographicDescription.getSourceId();
        // Insertion-ordered map that receives the hit's stored fields plus "_id"; it stays empty
        // when nothing is found.
        Map<String, Object> document = new LinkedHashMap<>();
        // ISSN takes precedence here: an ISBN is searched only when the ISSN is null.
        if (source == null && sourceId == null) {
            // search by issn or isbn
            if (bibliographicDescription.getIssn() != null) {
                String queryIssn = normalizeIdentifier(bibliographicDescription.getIssn());
                // The second match restricts ISSN hits to records matching "zdb" in their
                // collection field.
                QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                        .must(QueryBuilders.matchQuery("prism:issn", queryIssn))
                        .must(QueryBuilders.matchQuery("collection", "zdb"));
                // Size 1 returns at most one hit, while totalHits still reports every match, which
                // the warning below uses.
                Optional<SearchResponse> searchResponseOptional = searchClient.search(srb ->
                        srb.setIndices(manifestationsIndex)
                                .setQuery(queryBuilder)
                                .setSize(1));

                if (searchResponseOptional.isPresent()) {
                    SearchHits searchHits = searchResponseOptional.get().getHits();
                    SearchHit searchHit = searchHits.getHits()[0];
                    if (searchHits.totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "more than one hit for ISSN " + queryIssn + ": " + searchHits.totalHits()
                                + " processing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() +
                                "/" + searchHit.getId());
                    }
                    // The hit id is written after the stored fields, so it replaces any "_id" key
                    // the stored source might carry.
                    document.putAll(searchHit.getSource());
                    sourceId = searchHit.getId();
                    document.put("_id", sourceId);
                    // Source comes from the hit's own collection field and sourceId from the hit
                    // id.
                    builder.setSource((String) document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            } else if (bibliographicDescription.getIsbn() != null) {
                String queryIsbn = normalizeIdentifier(bibliographicDescription.getIsbn());
                // Unlike the ISSN search, no collection filter applies, so a hit from any
                // collection in the index is taken.
                QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", queryIsbn);
                Optional<SearchResponse> searchResponseOptional = searchClient.search(srb ->
                        srb.setIndices(manifestationsIndex)
                                .setSize(1)
                                .setQuery(queryBuilder));
                if (searchResponseOptional.isPresent()) {
                    SearchHits searchHits = searchResponseOptional.get().getHits();
                    SearchHit searchHit = searchHits.getHits()[0];
                    if (searchHits.totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "more than one hit for ISBN " + queryIsbn + ": " + searchHits.totalHits()
                                + " proceesing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() +
                                "/" + searchHit.getId());
                    }
                    document.putAll(searchHit.getSource());
                    sourceId = searchHit.getId();
                    document.put("_id", sourceId);
                    builder.setSource((String) document.get("collection"));
                    builder.setSourceId(sourceId);
                }
            }
        } else if (source != null && sourceId != null) {
            // requested source id source is in source variable (e.g. "hbz" ...)
            String normalizedSource = source.trim().toLowerCase(Locale.ROOT);
            // Trimming and Locale.ROOT lowercasing let " HBZ " or "Zdb" reach their case.
            switch (normalizedSource) {
                case "issn": {
                    // search by issn
                    sourceId = normalizeIdentifier(sourceId);
                    // Even though the lookup is by ISSN, the description is reported below as
                    // source "zdb" with the hit id.
                    QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                            .must(QueryBuilders.matchQuery("prism:issn", sourceId))
                            .must(QueryBuilders.matchQuery("collection", "zdb"));
                    Optional<SearchResponse> searchResponseOptional = searchClient.search(srb ->
                            srb.setIndices(manifestationsIndex)
                                    .setSize(1)
                                    .setQuery(queryBuilder));
                    if (searchResponseOptional.isPresent()) {
                        SearchHits searchHits = searchResponseOptional.get().getHits();
                        SearchHit searchHit = searchHits.getHits()[0];
                        if (searchHits.totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "more than one hit for ISSN " + sourceId + ": " + searchHits.totalHits() +
                                    " proceesing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                        }
                        document.putAll(searchHit.getSource());
                        sourceId = searchHit.getId();
                        document.put("_id", sourceId);
                        builder.setSource("zdb");
                        builder.setSourceId(sourceId);
                    }
                    break;
                }
                case "isbn": {
                    // search by isbn
                    sourceId = normalizeIdentifier(sourceId);
                    // The description is fixed before the search as source "isbn" with the
                    // normalized ISBN; a hit only fills the document and leaves the builder
                    // unchanged.
                    builder.setSource(normalizedSource);
                    builder.setSourceId(sourceId);
                    QueryBuilder queryBuilder = QueryBuilders.matchQuery("prism:isbn", sourceId);
                    Optional<SearchResponse> searchResponseOptional = searchClient.search(srb ->
                            srb.setIndices(manifestationsIndex)
                                    .setSize(1)
                                    .setQuery(queryBuilder));
                    if (searchResponseOptional.isPresent()) {
                        SearchHits searchHits = searchResponseOptional.get().getHits();
                        SearchHit searchHit = searchHits.getHits()[0];
                        if (searchHits.totalHits() > 1 && logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "more " +
                                    "than one hit for ISBN " + sourceId + ": " + searchHits.totalHits() +
                                    " processing just first hit " + searchHit.getIndex() + "/" + searchHit.getType() + "/" + searchHit.getId());
                        }
                        document.putAll(searchHit.getSource());
                        // This new sourceId only feeds the document's "_id"; the builder keeps the
                        // ISBN.
                        sourceId = searchHit.getId();
                        document.put("_id", sourceId);
                    }
                    break;
                }
                case "hbz": {
                    // search by HBZ id
                    String normalizedSourceId = normalizeIdentifierHbz(sourceId);
                    // HBZ ids keep their case; all three lookups below use this same id.
                    builder.setSource(normalizedSource);
                    builder.setSourceId(normalizedSourceId);

                    // 1st try: get manifestation document
                    Optional<GetResponse> getResponseOptional = searchClient.get(grb ->
                            grb.setIndex(manifestationsIndex)
                                    .setType(manifestationsType)
                                    .setId(normalizedSourceId));
                    // A manifestation hit ends the case: a "zdb" field in it redirects the
                    // description to that ZDB id, otherwise the document's collection and id are
                    // used.
                    if (getResponseOptional.isPresent()) {
                        GetResponse getResponse = getResponseOptional.get();
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        if (document.get("zdb") != null) {
                            builder.setSource("zdb");
                            builder.setSourceId((String) document.get("zdb"));
                        } else {
                            builder.setSource((String) document.get("collection"));
                            builder.setSourceId(sourceId);
                        }
                        break;
                    }
                    // 2nd try: get part document
                    getResponseOptional = searchClient.get(grb ->
                            grb.setIndex(partsIndex)
                                    .setType(partsType)
                                    .setId(normalizedSourceId));
                    // Parts are resolved with the same zdb-or-collection rule as manifestations.
                    if (getResponseOptional.isPresent()) {
                        GetResponse getResponse = getResponseOptional.get();
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                        if (document.get("zdb") != null) {
                            builder.setSource("zdb");
                            builder.setSourceId((String) document.get("zdb"));
                        } else {
                            builder.setSource((String) document.get("collection"));
                            builder.setSourceId(sourceId);
                        }
                        break;
                    }
                    // 3rd try: get monograph index only if the HBZ id is not found as manifestation or part document in the FIX format.
                    Optional<SearchResponse> searchResponseOptional = searchClient.search(srb ->
                            srb.setIndices(monographIndex)
                                    .setQuery(QueryBuilders.matchQuery("RecordIdentifier.identifierForTheRecord", normalizedSourceId))
                                    .setFrom(0)
                                    .setSize(1));
                    // The monograph hit serves only to find a ZDB id and its own fields never
                    // enter the document; without a ZDB id the description keeps the HBZ source
                    // and id set above.
                    if (searchResponseOptional.isPresent()) {
                        SearchHits searchHits = searchResponseOptional.get().getHits();
                        SearchHit searchHit = searchHits.hits()[0];
                        String zdbId = extractZDB(searchHit.getSource());
                        if (zdbId != null) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, "remapping of HBZ " + sourceId + " to ZDB " + zdbId);
                            }
                            // The description switches to ZDB before the get, so it points to ZDB
                            // even when no manifestation exists under that id and the document
                            // stays empty.
                            source = "zdb";
                            sourceId = zdbId;
                            builder.setSource(source);
                            builder.setSourceId(sourceId);
                            getResponseOptional = searchClient.get(grb ->
                                    grb.setIndex(manifestationsIndex)
                                            .setType(manifestationsType)
                                            .setId(zdbId));
                            if (getResponseOptional.isPresent()) {
                                document.putAll(getResponseOptional.get().getSource());
                                document.put("_id", zdbId);
                            } else if (logger.isLoggable(Level.FINE)) {
                                // The supplier defers building the message string until the record
                                // is actually logged.
                                logger.log(Level.FINE, () -> "document does not exist: " + manifestationsIndex + "/" + manifestationsType + "/" + zdbId);
                            }
                        }
                    }
                    break;
                }
                case "zdb": {
                    // search by zdb id
                    String normalizedSourceId = normalizeIdentifier(sourceId);
                    // ZDB ids go through the lowercasing normalization, unlike HBZ ids; the
                    // description keeps this id whether or not the get finds a document.
                    builder.setSource(normalizedSource);
                    builder.setSourceId(normalizedSourceId);
                    Optional<GetResponse> getResponseOptional = searchClient.get(grb ->
                            grb.setIndex(manifestationsIndex)
                                    .setType(manifestationsType)
                                    .setId(normalizedSourceId));
                    if (getResponseOptional.isPresent()) {
                        GetResponse getResponse = getResponseOptional.get();
                        document.putAll(getResponse.getSource());
                        sourceId = getResponse.getId();
                        document.put("_id", sourceId);
                    } else if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, () -> "document does not exist: " + manifestationsIndex + "/" + manifestationsType + "/" + normalizedSourceId);
                    }
                    break;
                }
                // Any other source name leaves the description with the copied fields only and an
                // empty document.
                default:
                    break;
            }
        }
        BibliographicDescription description = builder.build();
        // Status is OK on every path, including a miss; a miss shows only as an empty document.
        return new ResolveResponse(resolveRequest, Response.Status.OK, description, document, null);
    }

    @Override
    public String getName() {
        // Also returned by toString.
        return "elasticsearch";
    }

    @Override
    public ResolveRequest validate(ResolveRequest request) {
        // Accepts every request unchanged; nothing is checked before execute.
        return request;
    }

    @Override
    public void close() throws IOException {
        // compareAndSet closes the client at most once, even when close is called repeatedly or
        // from several threads.
        if (closed.compareAndSet(false, true)) {
            searchClient.close();
        }
    }

    /**
     * Used for ISSN, ISBN and ZDB ids, e.g. " 1234-567X " lowercases to " 1234-567x ", trims to
     * "1234-567x", then loses the hyphen to give "1234567x"; a null argument would throw
     * NullPointerException.
     */
    private String normalizeIdentifier(String sourceId) {
        // ISBN, ISSN: trim, remove all '-', lower case
        return sourceId.toLowerCase(Locale.ROOT).trim().replaceAll("\\-", "");
    }

    /**
     * Used only for HBZ ids, e.g. " AB-12 " becomes "AB12", keeping its upper case.
     */
    private String normalizeIdentifierHbz(String sourceId) {
        // same as ZDB except case
        // trim, remove all '-'
        return sourceId.trim().replaceAll("\\-", "");
    }

    /**
     * Called first in execute so a closed client is never queried.
     */
    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("closed");
        }
    }

    @SuppressWarnings("unchecked")
    private String extractZDB(Map<String, Object> map) {
        if (map.containsKey("IdentifierZDB")) {
            return (String) ((Map<String, Object>) map.get("IdentifierZDB")).get("identifierZDB");
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

}
