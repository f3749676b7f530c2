/*
 * Builds an interlibrary configuration from library records held in the bibdat Elasticsearch
 * index. The constructor streams every hit through process, which keeps only records with an ISIL,
 * an organization type and the state "Adresse", turns the type into sub-library and last-resort
 * flags, and registers a library built by newLibrary. newLibrary fills a DefaultLibrary from the
 * raw source map using static extract helpers, each of which accepts either a single map or a list
 * under its key. Sender, notification and postal addresses are layered, each wrapping a freshly
 * built address of the level below. The search client is held by the configuration and closed with
 * it.
 */
package org.obtedex.interlibrary.elasticsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHit;
import org.obtedex.elx.api.SearchClient;
import org.obtedex.interlibrary.api.InterlibraryConfigurationArguments;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryNotificationAddress;
import org.obtedex.interlibrary.api.LibraryPostalAddress;
import org.obtedex.interlibrary.api.LibrarySenderAddress;
import org.obtedex.interlibrary.common.DefaultDomain;
import org.obtedex.interlibrary.common.DefaultInterlibraryConfiguration;
import org.obtedex.interlibrary.common.DefaultLibrary;
import org.obtedex.interlibrary.common.DefaultLibraryNotificationAddress;
import org.obtedex.interlibrary.common.DefaultLibraryPostalAddress;
import org.obtedex.interlibrary.common.DefaultLibrarySenderAddress;
import org.obtedex.interlibrary.common.DefaultPlace;
import org.obtedex.interlibrary.common.util.MapHelper;

/**
 * Interlibrary configuration that reads library entries from the bibdat index
 * in Elasticsearch.
 */
public class ElasticsearchInterlibraryConfiguration extends DefaultInterlibraryConfiguration {

    private static final Logger logger = Logger.getLogger(ElasticsearchInterlibraryConfiguration.class.getName());

    /**
     * Used once by the constructor to read the index, then kept only so that close() can release
     * it.
     */
    private final SearchClient searchClient;

    /**
     * Makes close() act at most once, even when it is called repeatedly or from several threads.
     */
    private final AtomicBoolean closed;

    /**
     * All loading happens here, so a returned instance already holds the indexed and custom
     * libraries with setup and rules applied; a declared IOException reaches the caller and no
     * instance is returned.
     */
    public ElasticsearchInterlibraryConfiguration(InterlibraryConfigurationArguments arguments, SearchClient searchClient)
            throws IOException {
        super(arguments);
        this.searchClient = searchClient;
        this.closed = new AtomicBoolean(false);
        // The query is restricted to the bibdat index; the one-minute time value and the count of
        // 1000 go to the client unchanged, and the hits come back as a stream.
        Stream<SearchHit> searchHitStream = searchClient.search(srb -> srb.setIndices("bibdat"), TimeValue.timeValueMinutes(1), 1000);
        // Every hit is processed before the three superclass steps below, so those steps run only
        // after all indexed libraries have been added.
        searchHitStream.forEach(this::process);
        super.addCustomLibraries();
        super.completeLibrarySetup();
        super.createLibraryRules();
        logger.log(Level.INFO, "libraries configured = " + getLibraries().size());
    }

    /**
     * Registers at most one library per hit, sometimes under a second key; a hit lacking an
     * Identifier ISIL, an Organization type or an Organization state is skipped without logging.
     */
    private void process(SearchHit hit) {
        Map<String, Object> source = hit.getSource();
        String isil = source.containsKey("Identifier") ?
                (String) ((Map) source.get("Identifier")).get("identifierAuthorityISIL") : null;
        if (isil == null) {
            return;
        }
        String type = source.containsKey("Organization") ?
                (String) ((Map) source.get("Organization")).get("organizationType") : null;
        if (type == null) {
            return;
        }
        String state = source.containsKey("Organization") ?
                (String) ((Map) source.get("Organization")).get("organizationState") : null;
        if (state == null) {
            return;
        }
        // Only records whose state is exactly "Adresse" are registered; any other state ends the
        // hit silently.
        if ("Adresse".equals(state)) {
            Library library;
            switch (type) {
                case "Nationalbibliothek": {
                    // National library records are last resort unless the ISIL is one of the two
                    // listed, e.g. "DE-12" gives false and any other ISIL gives true.
                    boolean lastResort = !isil.equals("DE-12") && !isil.equals("DE-1a");
                    library = newLibrary(source, isil, false, lastResort);
                    addLibrary(isil, library);
                    break;
                }
                case "Zentrale Universitätsbibliothek":
                case "Zentrale Fachbibliothek":
                case "Zentrale Hochschulbibliothek, nicht Universität":
                case "Verbundsystem/ -katalog":
                case "Regionalbibliothek":
                case "Mediathek":
                case "Öffentliche Bibliothek für besondere Benutzergruppen":
                case "Öffentliche Bibliothek":
                case "Wissenschaftliche Spezialbibliothek": {
                    library = newLibrary(source, isil, false, false);
                    addLibrary(isil, library);
                    if ("DE-634".equals(isil)) {
                        // DE-Co1 is alias of DE-634
                        addLibrary("DE-Co1", library);
                    }
                    break;
                }
                case "Abteilungsbibliothek, Institutsbibliothek, Fachbereichsbibliothek (Universität)":
                case "Abteilungsbibliothek, Fachbereichsbibliothek (Hochschule, nicht Universität)": {
                    // The two department and faculty types are the only ones built as
                    // sub-libraries.
                    library = newLibrary(source, isil, true, false);
                    addLibrary(isil, library);
                    break;
                }
                // Any other organization type is dropped; the isLoggable check avoids building the
                // log message unless FINEST is enabled.
                default:{
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "unknown: library organization type is " + type + " for " + isil);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the source has no LibraryService key; otherwise it builds the library and,
     * as a side effect, registers the sigel and former codes with the configuration.
     */
    private Library newLibrary(Map<String, Object> map, String isil, boolean subLibrary, boolean lastResort) {
        // The display name prefers ShortName.name and falls back to the name of the first code
        // entry only when that is absent, whether code holds one map or a list.
        String name = map.containsKey("ShortName") ?
                (String) ((Map) map.get("ShortName")).get("name") : null;
        if (name == null && map.containsKey("code")) {
            Object o = map.get("code");
            if (o instanceof List) {
                o = ((List) o).get(0);
            }
            name = (String) ((Map) o).get("name");
        }
        String fullName = extractFullName(map);
        if (map.containsKey("LibraryService")) {

            DefaultLibrary library = new DefaultLibrary();
            String sigel = map.containsKey("Identifier") ?
                    (String) ((Map) map.get("Identifier")).get("identifierAuthoritySigel") : null;
            // A sigel is registered as an extra identifier for this ISIL only when the Identifier
            // record carries one.
            if (sigel != null) {
                addNormalizedIdentifier(sigel, isil);
            }
            // Former codes serve twice: each is registered as a legacy code pointing to this ISIL,
            // and the whole list becomes the library's aliases.
            List<String> legacyCodes = extractLegacyCodes(map);
            for (String legacyCode : legacyCodes) {
                addLegacy(legacyCode, isil);
            }
            String zip = extractLocationZip(map);
            String place = extractLocationPlace(map);
            Boolean isPublic = extractIsPublic(map);

            library.setISIL(isil);
            library.setAliases(legacyCodes);
            library.setName(name);
            library.setFullName(fullName);
            library.setPlace(new DefaultPlace(zip, place, isPublic));
            library.setSubLibrary(subLibrary);
            // The flag is only ever set to true here, so a false value never overwrites what
            // DefaultLibrary starts with.
            if (lastResort) {
                library.setLastResort(true);
            }
            // All three addresses prefer connections typed "Fernleihe"; the helpers fall back to
            // other connections when none of that type match.
            library.setSenderAddress(extractSenderAddress(map, "Fernleihe"));
            library.setNotificationAddress(extractNotificationAddress(map, "Fernleihe"));
            library.setPostalAddress(extractPostalAddress(map, "Fernleihe"));
            library.setActiveEmail(extractEmail(map, "active"));
            library.setPassiveEmail(extractEmail(map, "passive"));
            library.setReservationEmail(extractEmail(map, "reservation"));
            // The entire source map is attached to the library as its raw record.
            library.setRaw(map);
            Object libraryService = map.get("LibraryService");
            // A single service map is wrapped so that the loop handles one service and a list the
            // same way.
            if (!(libraryService instanceof List)) {
                libraryService = Collections.singletonList(libraryService);
            }
            // When there are several services, the library lends if any of them is the
            // interlibrary loan service, and the last service with a domain decides the domain.
            for (Map<String, Object> m : (List<Map<String, Object>>)libraryService) {
                String serviceName = (String) m.get("libraryServiceName");
                String serviceOrganization = (String) m.get("libraryServiceOrganization");
                String serviceDomain = (String) m.get("libraryServiceDomain");
                // When a service has no libraryServiceDomain, its libraryServiceRegion is used as
                // the domain name.
                if (serviceDomain == null) {
                    serviceDomain = (String) m.get("libraryServiceRegion");
                }
                // The flag is true only when a service name equals "ÜLV" exactly.
                library.setInterlibrary(library.isInterlibrary()
                        || "ÜLV".equals(serviceName));
                if (serviceDomain != null) {
                    library.setDomain(new DefaultDomain(serviceDomain, serviceOrganization));
                }
            }
            return library;
        }
        return null;
    }

    /**
     * Returns the name of the first code entry that has a name key, or null when code is missing,
     * null or has no named entry; e.g. entries without a name followed by one named "A" give "A".
     */
    private static String extractFullName(Map<String, Object> map) {
        if (!map.containsKey("code")) {
            return null;
        }
        Object o = map.get("code");
        // A lone map becomes a one-element list and null becomes an empty list, so the loop covers
        // all three shapes; every helper below normalizes its key the same way.
        if (!(o instanceof Collection)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> m : (Collection<Map<String, Object>>)o) {
            // we need to find an "okay" name
            if (m.containsKey("name")) {
                return (String) m.get("name");
            }
        }
        return null;
    }

    /**
     * Returns the zip code of the first postal location that has one, or null.
     */
    private static String extractLocationZip(Map<String, Object> map) {
        if (!map.containsKey("LocationTypePostal")) {
            return null;
        }
        Object o = map.get("LocationTypePostal");
        if (!(o instanceof Collection)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> m : (Collection<Map<String, Object>>)o) {
            if (m.containsKey("locationZipCode")) {
                return (String) m.get("locationZipCode");
            }
        }
        return null;
    }

    /**
     * Scans independently of extractLocationZip, so zip and place may come from different location
     * entries.
     */
    private static String extractLocationPlace(Map<String, Object> map) {
        if (!map.containsKey("LocationTypePostal")) {
            return null;
        }
        Object o = map.get("LocationTypePostal");
        if (!(o instanceof Collection)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> m : (Collection<Map<String, Object>>)o) {
            if (m.containsKey("locationPlace")) {
                return (String) m.get("locationPlace");
            }
        }
        return null;
    }

    /**
     * Defaults to FALSE when no location has isPublic; otherwise Boolean.valueOf parses the
     * string, so "true" in any letter case gives TRUE and "yes" or "1" gives FALSE.
     */
    private static Boolean extractIsPublic(Map<String, Object> map) {
        if (!map.containsKey("LocationTypePostal")) {
            return Boolean.FALSE;
        }
        Object o = map.get("LocationTypePostal");
        if (!(o instanceof Collection)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> m : (Collection<Map<String, Object>>)o) {
            if (m.containsKey("isPublic")) {
                return Boolean.valueOf((String) m.get("isPublic"));
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Collects codes in entry order, sigel before ISIL within an entry; an entry with both adds
     * two codes, and a missing FormerOrganization yields an empty list.
     */
    private List<String> extractLegacyCodes(Map<String, Object> map) {
        List<String> list = new ArrayList<>();
        if (map.containsKey("FormerOrganization")) {
            Object o = map.get("FormerOrganization");
            if (!(o instanceof List)) {
                o = o != null ? Collections.singletonList(o) : Collections.emptyList();
            }
            for (Map<String,Object> mm : (List<Map<String,Object>>)o) {
                if (mm.containsKey("formerIdentifierAuthoritySigel")) {
                    String formerSigel = (String) mm.get("formerIdentifierAuthoritySigel");
                    list.add(formerSigel);
                }
                if (mm.containsKey("formerIdentifierAuthorityISIL")) {
                    String formerISIL = (String) mm.get("formerIdentifierAuthorityISIL");
                    list.add(formerISIL);
                }
            }
        }
        return list;
    }

    private static LibrarySenderAddress extractSenderAddress(Map<String, Object> map, String typeName) {
        DefaultLibrarySenderAddress address = new DefaultLibrarySenderAddress();
        if (map.containsKey("code")) {
            address.setName(MapHelper.getString(map, "code.name"));
            address.setShortName(MapHelper.getString(map, "ShortName.name"));
        }
        Object o = map.get("LocationTypePostal");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> location : (List<Map<String, Object>>)o) {
            // Street, zip and place are set together, so they always come from one location entry,
            // the first that supplies a street.
            if (location.containsKey("locationStreet") && address.getStreet() == null) {
                address.setStreet((String)location.get("locationStreet"));
                address.setZipCode((String)location.get("locationZipCode"));
                address.setPlace((String)location.get("locationPlace"));
            }
        }
        boolean found = false;
        o = map.get("Connection");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Map<String,Object> connection : (List<Map<String,Object>>)o) {
            // Typed connections are preferred: with "Fernleihe", a Fernleihe connection with email
            // a and an untyped one with email b give [a].
            if (typeName != null && typeName.equals(connection.get("connectionTypeName")) && connection.containsKey("email")) {
                list.add((String)connection.get("email"));
                found = true;
            }
        }
        // Only when no typed connection had an email are untyped connections used, giving [b] in
        // the example above; with neither, the email stays unset.
        if (found) {
            address.setEmail(list);
        } else {
            o = map.get("Connection");
            if (!(o instanceof List)) {
                o = o != null ? Collections.singletonList(o) : Collections.emptyList();
            }
            for (Map<String,Object> connection : (List<Map<String,Object>>)o) {
                if (!connection.containsKey("connectionTypeName") && connection.containsKey("email")) {
                    list.add((String)connection.get("email"));
                }
            }
            if (!list.isEmpty()) {
                address.setEmail(list);
            }
        }
        return address;
    }

    /**
     * Adds opening hours, phone numbers and a homepage to a fresh sender address; when several
     * entries qualify, the last opening hours and the last homepage win.
     */
    private static LibraryNotificationAddress extractNotificationAddress(Map<String, Object> map, String typeName) {
        DefaultLibraryNotificationAddress address = new DefaultLibraryNotificationAddress(extractSenderAddress(map, typeName));
        Object o = map.get("LocationTypePostal");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String, Object> location : (List<Map<String,Object>>)o) {
            if (location.containsKey("openingHours")) {
                // The text is prefixed with "Öffnungszeiten", and comments are taken only from a
                // location that also has opening hours.
                address.setOpeningHours("Öffnungszeiten " + location.get("openingHours"));
                if (location.containsKey("openingHoursComments")) {
                    address.setOpeningHoursComments((String)location.get("openingHoursComments"));
                }
            }
        }
        o = map.get("Connection");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        boolean found = false;
        List<String> faxnumbers = new ArrayList<>();
        List<String> phonenumbers = new ArrayList<>();
        for (Map<String,Object> connection : (List<Map<String,Object>>)o) {

            if (typeName != null && typeName.equals(connection.get("connectionTypeName")) && connection.containsKey("phoneNumber")) {
                // Each number joins country prefix, location prefix and number with single spaces,
                // e.g. "+49", "30" and "1234" become "+49 30 1234".
                phonenumbers.add(connection.get("phoneCountryPrefix") +
                                " " + connection.get("phoneLocationPrefix") +
                                " " + connection.get("phoneNumber"));
                found = true;
            }
        }
        if (found) {
            address.setPhoneNumber(phonenumbers);
        } else {
            // Unlike the email fallback, which takes only untyped connections, this fallback takes
            // every connection with a phone number, whatever its type.
            for (Map<String,Object> connection : (List<Map<String,Object>>)o) {
                if (connection.containsKey("phoneNumber")) {
                    phonenumbers.add(connection.get("phoneCountryPrefix") +
                                    " " + connection.get("phoneLocationPrefix") +
                                    " " + connection.get("phoneNumber"));
                }
            }
            if (!phonenumbers.isEmpty()) {
                address.setPhoneNumber(phonenumbers);
            }
        }
        o = map.get("HomepageURL");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        for (Map<String,Object> homepage : (List<Map<String,Object>>)o) {
            if (homepage.containsKey("resourceLocator")) {
                address.setHomePageURL((String)homepage.get("resourceLocator"));
            }
        }
        return address;
    }

    private static LibraryPostalAddress extractPostalAddress(Map<String, Object> map, String typename) {
        // Wraps a fresh notification address, so the postal address also carries the sender and
        // notification data.
        DefaultLibraryPostalAddress address = new DefaultLibraryPostalAddress(extractNotificationAddress(map, typename));
        Object o = map.get("MediaTransport");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Map<String,Object> mediaTransport : (List<Map<String,Object>>)o) {
            // e.g. mediaType CONTAINER with transport type T gives "Containertransport T", and
            // mediaType M gives "Transportdienst M".
            if ("CONTAINER".equals(mediaTransport.get("mediaType"))) {
                list.add("Containertransport " + mediaTransport.get("mediaTransportType"));
            } else {
                list.add("Transportdienst " + mediaTransport.get("mediaType"));
            }

        }
        // Container information stays unset when there is no MediaTransport entry.
        if (!list.isEmpty()) {
            address.setContainerInformation(list);
        }
        return address;
    }

    /**
     * Returns the email of the last extension whose code equals typename, or null if none matches;
     * typename must not be null because equals is called on it.
     */
    private static String extractEmail(Map<String, Object> map, String typename) {
        String email = null;
        Object o = map.get("LibraryServiceExtension");
        if (!(o instanceof List)) {
            o = o != null ? Collections.singletonList(o) : Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Map<String,Object> extension : (List<Map<String,Object>>)o) {
            String code = (String) extension.get("libraryServiceExtensionCode");
            if (typename.equals(code)) {
                email = (String) extension.get("libraryServiceExtensionEmail");
            }
        }
        return email;
    }

    @Override
    public void close() throws IOException {
        // Only the first call passes the compareAndSet; the superclass is closed before the search
        // client, and later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            super.close();
            searchClient.close();
        }
    }

}
