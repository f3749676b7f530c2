/*
 * Turns a loose multimap of request parameters into an AvailRequest and runs it against an
 * Interlibrary built from loaded settings. The constructor loads settings, then creates and
 * initializes the Interlibrary; both are kept for the object's lifetime, and close releases the
 * Interlibrary. avail(MultiMap) reads the requester and bibliographic fields, then composes a
 * library predicate and a service predicate one filter at a time. A parallel text form of each
 * predicate is kept only for the log. The finished request goes to avail(AvailRequest), which
 * executes AvailAction. Parameter names come from InterlibraryParameters.
 */
package org.obtedex.interlibrary.http.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailAction;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.common.DefaultRequester;
import org.obtedex.interlibrary.common.Interlibrary;
import org.obtedex.interlibrary.common.predicate.CarrierTypePredicate;
import org.obtedex.interlibrary.common.predicate.DistributionPredicate;
import org.obtedex.interlibrary.common.predicate.DomainPredicate;
import org.obtedex.interlibrary.common.predicate.LastResortPredicate;
import org.obtedex.interlibrary.common.predicate.LibraryGroupPredicate;
import org.obtedex.interlibrary.common.predicate.LibraryPredicate;
import org.obtedex.interlibrary.common.predicate.ModePredicate;
import org.obtedex.interlibrary.common.predicate.TypePredicate;
import org.obtedex.interlibrary.common.util.ConfigLoader;
import org.obtedex.interlibrary.common.util.MultiMap;
import org.obtedex.interlibrary.common.util.ResponseHelper;

/**
 * Interlibrary server
 */
public class InterlibraryServer implements AutoCloseable {

    private final Logger logger;

    /**
     * Created and initialized once in the constructor and used by every avail call; close releases
     * this same instance.
     */
    private final Interlibrary interlibrary;

    private final Settings settings;

    /**
     * Default settings file name, used when main receives no arguments.
     */
    public InterlibraryServer() throws IOException {
        this("config");
    }

    /**
     * Settings must be loaded before the Interlibrary is built from them, and init runs before any
     * request can reach avail. The full settings map is logged at INFO on each construction.
     */
    public InterlibraryServer(String... fileNames) throws IOException {
        this.settings = ConfigLoader.loadSettings(fileNames);
        this.interlibrary = new Interlibrary(settings);
        interlibrary.init();
        this.logger = Logger.getLogger(InterlibraryServer.class.getName());
        logger.log(Level.INFO, settings.getAsMap().toString());
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public void close() {
        // Only the Interlibrary holds resources here; settings and logger need no closing.
        if (interlibrary != null) {
            interlibrary.close();
        }
    }

    /**
     * Missing keys fall back to defaults: empty strings for domain, requester, group, source and
     * source ID, and false for the three allowed flags. Returns null only for a null map, and only
     * after logging it.
     */
    AvailResponse avail(MultiMap<String, Object> params) {
        logger.log(Level.INFO, "avail multimap params = " + params);
        if (params == null) {
            return null;
        }
        Requester requester = new DefaultRequester(params.getString(InterlibraryParameters.DOMAIN, ""),
                params.getString(InterlibraryParameters.REQUESTER, ""),
                params.getString(InterlibraryParameters.GROUP, ""),
                params.getBoolean(InterlibraryParameters.SELF_ALLOWED, false),
                params.getBoolean(InterlibraryParameters.LOCAL_ALLOWED, false),
                params.getBoolean(InterlibraryParameters.DOMAIN_ALLOWED, false));
        // Year stays null when the key is absent, so the description carries no year. When the key
        // is present, getInteger is read with -1 as its fallback.
        BibliographicDescription bibliographicDescription =
                DefaultBibliographicDescription.builder()
                        .setSource(params.getString(InterlibraryParameters.SOURCE, ""))
                        .setSourceId(params.getString(InterlibraryParameters.SOURCE_ID, ""))
                        .setYear(params.containsKey(InterlibraryParameters.YEAR) ? params.getInteger(InterlibraryParameters.YEAR, -1) : null)
                        .build();
        AvailRequest.Builder builder = AvailRequest.builder()
                .setRequester(requester)
                .setBibliographicDescription(bibliographicDescription);
        // Flag defaults are description off, domain on and debug off. Compact is inverted, so the
        // full layout is used unless compact=true is sent.
        builder.setBibliographicDescriptionEnabled(params.getBoolean(InterlibraryParameters.ENABLE_DESCRIPTION, false));
        builder.setDomainEnabled(params.getBoolean(InterlibraryParameters.ENABLE_DOMAIN, true));
        builder.setDebugEnabled(params.getBoolean(InterlibraryParameters.DEBUG, false));
        builder.setFullLayout(!params.getBoolean(InterlibraryParameters.COMPACT, false));
        // Both predicates start by accepting everything, and each filter below is ANDed onto them.
        // The two StringBuilders mirror the predicates as text; every clause starts with " AND ",
        // and the text is used only in the log line.
        Predicate<Library> libraryPredicate = c -> true;
        Predicate<LibraryService> servicePredicate = s -> true;
        StringBuilder libraryPredicateText = new StringBuilder();
        StringBuilder servicePredicateText = new StringBuilder();
        // filter domain
        if (params.containsKey(InterlibraryParameters.DOMAIN)) {
            Predicate<Library> domainPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get("domain")) {
                String domain = o.toString();
                if (!"all".equals(domain)) {
                    domainPredicate = domainPredicate != null ?
                            domainPredicate.or(new DomainPredicate(domain)) :
                            new DomainPredicate(domain);
                    sb = sb != null ?
                            sb.append(" OR ").append("domain(").append(domain).append(")") :
                            new StringBuilder().append("domain(").append(domain).append(")");
                }
            }
            if (domainPredicate != null) {
                libraryPredicate = libraryPredicate.and(domainPredicate);
                libraryPredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // exclude domain
        if (params.containsKey(InterlibraryParameters.EXCLUDE_DOMAIN)) {
            Predicate<Library> domainPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.EXCLUDE_DOMAIN)) {
                String domain = o.toString();
                    domainPredicate = domainPredicate != null ?
                            domainPredicate.and(new DomainPredicate(domain).negate()) :
                            new DomainPredicate(domain).negate();
                    sb = sb != null ?
                            sb.append(" AND ").append("NOT(domain(").append(domain).append("))") :
                            new StringBuilder().append("NOT(domain(").append(domain).append("))");
            }
            if (domainPredicate != null) {
                libraryPredicate = libraryPredicate.and(domainPredicate);
                libraryPredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // filter library group
        if (params.containsKey(InterlibraryParameters.LIBRARY_GROUP)) {
            Predicate<Library> groupPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.LIBRARY_GROUP)) {
                String group = o.toString();
                groupPredicate = groupPredicate != null ?
                        groupPredicate.or(new LibraryGroupPredicate(group)) :
                        new LibraryGroupPredicate(group);
                sb = sb != null ?
                        sb.append(" OR ").append("group(").append(group).append(")") :
                        new StringBuilder().append("group(").append(group).append(")");
            }
            if (groupPredicate != null) {
                libraryPredicate = libraryPredicate.and(groupPredicate);
                libraryPredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // filter library
        if (params.containsKey(InterlibraryParameters.LIBRARY)) {
            Predicate<Library> libraryFilterPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.LIBRARY)) {
                String library = o.toString();
                libraryFilterPredicate = libraryFilterPredicate != null ?
                        libraryFilterPredicate.or(new LibraryPredicate(library)) :
                        new LibraryPredicate(library);
                sb = sb != null ?
                        sb.append(" OR ").append("library(").append(library).append(")") :
                        new StringBuilder().append("library(").append(library).append(")");
            }
            if (libraryFilterPredicate != null) {
                libraryPredicate = libraryPredicate.and(libraryFilterPredicate);
                libraryPredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // exclude library
        if (params.containsKey(InterlibraryParameters.EXCLUDE_LIBRARY)) {
            Predicate<Library> libraryFilterPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.EXCLUDE_LIBRARY)) {
                String library = o.toString();
                libraryFilterPredicate = libraryFilterPredicate != null ?
                        libraryFilterPredicate.and(new LibraryPredicate(library).negate()) :
                        new LibraryPredicate(library).negate();
                sb = sb != null ?
                        sb.append(" AND ").append("NOT(library(").append(library).append("))") :
                        new StringBuilder().append("NOT(library(").append(library).append("))");
            }
            if (libraryFilterPredicate != null) {
                libraryPredicate = libraryPredicate.and(libraryFilterPredicate);
                libraryPredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // filter type
        if (params.containsKey(InterlibraryParameters.TYPE)) {
            Predicate<LibraryService> typePredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.TYPE)) {
                String type = o.toString();
                if (!"all".equals(type)) {
                    typePredicate = typePredicate != null ?
                            typePredicate.or(new TypePredicate(type)) :
                            new TypePredicate(type);
                    sb = sb != null ?
                            sb.append(" OR ").append("type(").append(type).append(")") :
                            new StringBuilder().append("type(").append(type).append(")");
                }
            }
            if (typePredicate != null) {
                servicePredicate = servicePredicate.and(typePredicate);
                servicePredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // filter mode
        Collection<Object> interlibraryMode = new ArrayList<>();
        if (params.containsKey(InterlibraryParameters.MODE)) {
            Predicate<LibraryService> modePredicate = null;
            StringBuilder sb = null;
            interlibraryMode = params.get(InterlibraryParameters.MODE);
            for (Object o : interlibraryMode) {
                String mode = o.toString();
                if (!"all".equals(mode)) {
                    modePredicate = modePredicate != null ?
                            modePredicate.or(new ModePredicate(mode)) :
                            new ModePredicate(mode);
                    sb = sb != null ?
                            sb.append(" OR ").append("mode(").append(mode).append(")") :
                            new StringBuilder().append("mode(").append(mode).append(")");
                }
            }
            if (modePredicate != null) {
                servicePredicate = servicePredicate.and(modePredicate);
                servicePredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }
        // filter distribution
        if (params.containsKey(InterlibraryParameters.DISTRIBUTION)) {
            Predicate<LibraryService> distributionPredicate = null;
            StringBuilder sb = null;
            for (Object o : params.get(InterlibraryParameters.DISTRIBUTION)) {
                String distribution = o.toString();
                if (!"all".equals(distribution)) {
                    distributionPredicate = distributionPredicate != null ?
                            distributionPredicate.or(new DistributionPredicate(distribution)) :
                            new DistributionPredicate(distribution);
                    sb = sb != null ?
                            sb.append(" OR ").append("distribution(").append(distribution).append(")") :
                            new StringBuilder().append("distribution(").append(distribution).append(")");
                }
            }
            if (distributionPredicate != null) {
                servicePredicate = servicePredicate.and(distributionPredicate);
                servicePredicateText.append(" AND ").append("(").append(sb).append(")");
            }
        }

        // only allow full NRW access to ZFL, SFL, EFL libraries, block if account is blocked

        //allow ZFL too for non NRW
        Predicate<Library> allowZFL = new LibraryGroupPredicate("ZFL").or((new DomainPredicate("NRW")).negate());
        //don't allow ZFL which are marked as blocked
        Predicate<Library> notblockedZFL = new LibraryGroupPredicate("ZFLblock").negate();
        // the same for SFL
        Predicate<Library> allowSFL = new LibraryGroupPredicate("SFL").or((new DomainPredicate("NRW")).negate());
        Predicate<Library> notblockedSFL = new LibraryGroupPredicate("SFLblock").negate();
        // the same for EFL
        Predicate<Library> allowEFL = new LibraryGroupPredicate("EFL").or((new DomainPredicate("NRW")).negate());
        // Each allow predicate passes libraries that are in its group or outside domain NRW; each
        // notblocked predicate rejects members of the matching block group. These take effect only
        // through the carrier-type rules below.
        Predicate<Library> notblockedEFL = new LibraryGroupPredicate("EFLblock").negate();

        // filter carrier type
        if (params.containsKey(InterlibraryParameters.CARRIERTYPE)) {
            // Carrier types choose which allow/notblocked pairs apply: online resource uses EFL
            // and ZFL, volume uses SFL and ZFL, and a list with neither uses all three. The mode
            // chooses among those pairs. If both types are given, both blocks run and all their
            // clauses are ANDed, including both CarrierTypePredicates on the service side.
            Collection<Object> carrierTypes = params.get(InterlibraryParameters.CARRIERTYPE);
            // Matching uses equals on the collected values, so only the exact string counts.
            // Example: carriertype=online resource with mode=copy adds the online-resource service
            // check and requires the EFL pair.
            if (carrierTypes.contains("online resource")) {
                servicePredicate = servicePredicate.and(new CarrierTypePredicate("online resource"));
                servicePredicateText.append(" AND (carriertype(").append("online resource").append("))");

                // Copy and loan are checked separately, so with both modes present the EFL and ZFL
                // pairs are both required.
                if (interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowEFL.and(notblockedEFL));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("EFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("EFLblock").append(")))");
                }
                if (interlibraryMode.contains("loan")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock").append(")))");
                }
                // When mode is absent, "all", or holds neither copy nor loan, a library passes if
                // it satisfies either the ZFL pair or the EFL pair.
                if (!interlibraryMode.contains("loan") && !interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL).or(allowEFL.and(notblockedEFL)));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock").append(")))")
                            .append(" OR (").append("group(").append("EFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("EFLblock").append("))))");
                }
            }
            // volume
            if (carrierTypes.contains("volume")) {
                servicePredicate = servicePredicate.and(new CarrierTypePredicate("volume"));
                servicePredicateText.append("AND (carriertype(").append("volume").append("))");

                // For volumes, copy requires the SFL pair and loan the ZFL pair; with both modes,
                // both pairs must hold.
                if (interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowSFL.and(notblockedSFL));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("SFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("SFLblock").append(")))");
                }

                if (interlibraryMode.contains("loan")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock").append(")))");
                }

                // Without copy or loan, a volume library passes on either the ZFL pair or the SFL
                // pair.
                if (!interlibraryMode.contains("loan")
                        && !interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL)
                            .or(allowSFL.and(notblockedSFL)));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock").append(")))")
                            .append(" OR (").append("group(").append("SFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("SFLblock").append("))))");
                }
            }

            // Reached when carriertype is present but holds neither known value. Copy then accepts
            // the SFL or EFL pair, loan requires the ZFL pair, and no recognized mode accepts any
            // of the three pairs.
            if (!carrierTypes.contains("online resource") && !carrierTypes.contains("volume")) {
                if (interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowSFL.and(notblockedSFL).or(allowEFL.and(notblockedEFL)));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("SFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("SFLblock)").append(")))")
                            .append(" OR (").append("group(").append("EFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("EFLblock").append("))))");
                }

                if (interlibraryMode.contains("loan")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock").append(")))");
                }

                if (!interlibraryMode.contains("loan")
                        && !interlibraryMode.contains("copy")) {
                    libraryPredicate = libraryPredicate.and(allowZFL.and(notblockedZFL)
                            .or(allowSFL.and(notblockedSFL))
                            .or(allowEFL.and(notblockedEFL)));
                    libraryPredicateText.append(" AND (")
                            .append("group(").append("ZFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("ZFLblock)").append("))))")
                            .append(" OR (").append("group(").append("SFL").append("))")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("SFLblock)").append("))))")
                            .append(" OR (").append("group(").append("EFL").append(")")
                            .append(" OR (").append("NOT(domain(").append("NRW").append(")))")
                            .append(" AND (").append("NOT(group(").append("EFLblock").append("))))");
                }
            }
        }

        // last resort
        libraryPredicate = libraryPredicate.or(new LastResortPredicate());
        // The last-resort OR comes after all library filters, so a library matching
        // LastResortPredicate passes even if it fails every domain, group, library and carrier
        // rule; the service predicate has no such escape.
        libraryPredicateText.append(" OR lastresort()");

        // add all filters to the library/service predicate
        builder.setLibraryPredicate(libraryPredicate);
        builder.setLibraryServicePredicate(servicePredicate);
        logger.log(Level.INFO, "predicate = " + libraryPredicateText + " service predicate = " + servicePredicateText);
        // Without a limit the request size is 9999.
        Integer limit = params.getInteger(InterlibraryParameters.LIMIT, 9999);
        builder.setSize(limit);
        // Delegates to the overload below; its failures propagate to the HTTP dispatcher.
        return avail(builder.build());
    }

    /**
     * Avail
     *
     * @param availRequest the avail request
     * @return an {@link AvailResponse}
     */
    AvailResponse avail(AvailRequest availRequest) {
        // Logs the request, and on failure logs the message with its stack trace and rethrows the
        // same exception unchanged. No fallback response is produced.
        try {
            logger.log(Level.INFO, "executing avail request " + availRequest);
            AvailResponse availResponse = interlibrary.execute(AvailAction.INSTANCE, availRequest);
            return availResponse;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Convert response as JSON.
     *
     * @param response a response
     * @return a JSON string
     */
    String asJson(AvailResponse response) {
        // Uses the same rendering that the HTTP dispatcher calls through ResponseHelper.
        return ResponseHelper.asJson(response);
    }

    /**
     * Clean source ID
     *
     * @param source source
     * @param sourceId source ID
     * @return the cleaned source ID
     */
    String cleanSourceId(String source, String sourceId) {
        // For source HBZ the ID keeps its case and only loses surrounding whitespace and hyphens;
        // other sources are also lowercased with the root locale. Example: " Ab-12 " gives "Ab12"
        // for HBZ and "ab12" otherwise. A null sourceId throws NullPointerException.
        if ("HBZ".equals(source)) {
            return sourceId.trim().replace("-", "");
        }
        return sourceId.toLowerCase(Locale.ROOT).trim().replace("-", "");
    }
}
