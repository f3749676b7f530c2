/*
 * Builds the interlibrary routing configuration: a library table keyed by ISIL, per-library
 * predicates, identifier normalization tables, a table of mapping predicates and a requester map.
 * Libraries must be added first, through addLibrary or addCustomLibraries. After that,
 * createLibraryRules loads the rule map and applies each function only to ISILs already in the
 * library table. completeLibrarySetup merges the normalization tables and attaches group
 * memberships taken from the interlibrary group. Once setup is done, normalizeLibraryIdentifier
 * and resolveLegacy answer lookups against the merged tables.
 */
package org.obtedex.interlibrary.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.Domain;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.InterlibraryConfigurationArguments;
import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.Requester;
import org.obtedex.interlibrary.common.predicate.AcceptPredicate;
import org.obtedex.interlibrary.common.predicate.CallnumberPredicate;
import org.obtedex.interlibrary.common.predicate.CollectionPredicate;
import org.obtedex.interlibrary.common.predicate.LibraryMapPredicate;
import org.obtedex.interlibrary.common.predicate.PreferPredicate;
import org.obtedex.interlibrary.common.predicate.SelfPredicate;
import org.obtedex.interlibrary.common.predicate.ShelfmarkPredicate;
import org.obtedex.interlibrary.common.util.ConfigLoader;

public class DefaultInterlibraryConfiguration implements InterlibraryConfiguration {

    private final static Logger logger = Logger.getLogger(DefaultInterlibraryConfiguration.class.getName());

    protected final InterlibraryConfigurationArguments arguments;

    protected final Settings settings;

    /**
     * Maps an identifier as written in requests to the ISIL it stands for. It is filled by
     * addNormalizedIdentifier and then merged with legacy and loaded entries in
     * completeLibrarySetup. Values are read with toString, so they need not be Strings.
     */
    private final Map<String, Object> normalizeToISIL;

    /**
     * Maps an outdated ISIL to its current one. completeLibrarySetup uses it both to rewrite
     * normalization targets and as extra normalization entries.
     */
    private final Map<String, Object> legacyMap;
    /**
     * All configured libraries, keyed by ISIL.
     */
    private Map<String, Library> libraries;
    /**
     * The mapper.
     */
    private Map<String, BiPredicate<Requester, Library>> mapped;
    /**
     * Requester rules. Maps a destination ISIL to an origin.
     */
    private final Map<Requester, Requester> requesterMap;

    /**
     * Only converts the argument settings into a Settings object and creates empty tables; no
     * libraries or rules are loaded until the protected setup methods run.
     */
    public DefaultInterlibraryConfiguration(InterlibraryConfigurationArguments arguments) {
        this.arguments = arguments;
        this.settings = createSettings(arguments);
        this.normalizeToISIL = new HashMap<>();
        this.legacyMap = new HashMap<>();
        this.libraries = new HashMap<>();
        this.mapped = new HashMap<>();
        this.requesterMap = new HashMap<>();
    }

    public InterlibraryGroup getInterlibraryGroup() {
        return arguments.getInterlibraryGroup();
    }

    @Override
    public Map<String, Library> getLibraries() {
        return libraries;
    }

    public Map<Requester, Requester> getRequesterMap() {
        return requesterMap;
    }

    public Map<String, BiPredicate<Requester, Library>> getLibraryMapperMap() {
        return mapped;
    }

    /**
     * Looks membership up live in the interlibrary group rather than in the groups stored on each
     * library, so it ignores groups added by rules or custom definitions.
     */
    public boolean isGroupMemberOf(String member, String group) {
        return getInterlibraryGroup().getMembers(group).contains(member);
    }

    /**
     * Loads the rule map through ConfigLoader from the current settings and applies it; an I/O
     * failure propagates to the caller before any rule is applied.
     */
    protected void createLibraryRules() throws IOException {
        Map<String, Object> map = ConfigLoader.loadRules(settings);
        parseRules(map);
    }

    /**
     * Builds one library for each entry under the libraries settings group, using the entry name
     * as its ISIL. Flags default to public, not a sub-library, and taking part in interlibrary
     * loan. A domain is set only when a domain name is given, so an organization given alone is
     * dropped. An entry whose ISIL is already present replaces the earlier library.
     */
    protected void addCustomLibraries() {
        if (settings.containsSetting("libraries")) {
            for (Map.Entry<String, Settings> entry : settings.getGroups("libraries").entrySet()) {
                String isil = entry.getKey();
                if (isil == null) {
                    logger.warning("isil is null, skipping");
                    continue;
                }
                String name = entry.getValue().get("name");
                String fullName = entry.getValue().get("fullName");
                String domain = entry.getValue().get("domain");
                String organization = entry.getValue().get("organization");
                String zip = entry.getValue().get("zip");
                String place = entry.getValue().get("place");
                Boolean isPublic = entry.getValue().getAsBoolean("isPublic", true);
                Boolean isSubLibrary = entry.getValue().getAsBoolean("isSubLibrary", false);
                Boolean interlibrary = entry.getValue().getAsBoolean("isInterlibrary", true);
                DefaultLibrary library = new DefaultLibrary();
                library.setISIL(isil);
                // Groups from the settings entry are added first; completeLibrarySetup and group
                // rules may add more later.
                for (String group : entry.getValue().getAsArray("group")) {
                    library.addGroup(group);
                }
                library.setName(name);
                library.setFullName(fullName);
                library.setInterlibrary(interlibrary);
                if (domain != null) {
                    library.setDomain(new DefaultDomain(domain, organization));
                }
                library.setSubLibrary(isSubLibrary);
                library.setPlace(new DefaultPlace(zip, place, isPublic));
                addLibrary(isil, library);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "added custom library: " + isil);
                }
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "no custom definitions of libraries found in settings");
            }
        }
    }

    /**
     * Merges the normalization sources, then attaches group memberships. Precedence, highest
     * first: legacyMap entries; entries already in normalizeToISIL, with any target that is itself
     * a legacy ISIL replaced by its current ISIL; entries loaded from the normalize2isil setting,
     * which only fill keys still missing. For example normalizeToISIL {X: OLD} with legacyMap
     * {OLD: NEW} becomes {X: NEW, OLD: NEW}.
     */
    protected void completeLibrarySetup() {
        // assign groups to libraries
        // prepare normalizeIdentifier2ISIL map
        Map<String, Object> m = normalizeToISIL.entrySet().stream()
                .collect(
                        Collectors.toMap(Map.Entry::getKey,
                                e -> legacyMap.containsKey(e.getValue().toString()) ?
                                        legacyMap.get(e.getValue().toString()) : e.getValue()));
        m.putAll(legacyMap);
        if (settings.containsSetting("normalize2isil")) {
            try {
                Map<String, Object> map = ConfigLoader.loadNormalizer(settings);
                map.forEach((key, v) -> {
                    if (!m.containsKey(key)) {
                        m.put(key, v);
                    }
                });
            } catch (IOException e) {
                logger.log(Level.WARNING, "error in loading normalize2isil configuration", e);
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "no normalize2isil configuration?");
            }
        }
        // putAll adds to the existing table rather than replacing it; since m already holds every
        // existing key, the result equals m.
        normalizeToISIL.putAll(m);
        logger.log(Level.INFO, "normalize2isil size  = " + normalizeToISIL.size());
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "assigning groups to libraries");
        }
        // Checked only after the normalization tables are merged, so the merged table is already
        // in place when this exception is thrown.
        if (getInterlibraryGroup() == null) {
            throw new IllegalStateException("no interlibrary group defined");
        }
        List<String> groups = getInterlibraryGroup().getAllGroups();
        if (groups.isEmpty()) {
            logger.log(Level.WARNING,"no groups??? This will probably fail. Check 'allgroups' setting");
        }
        // Only libraries already in the table get groups; members with no library are logged and
        // skipped, so libraries must be added before this method runs.
        for (String group : groups) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "group = " + group);
            }
            List<String> isils = getInterlibraryGroup().getMembers(group);
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "isils = " + isils);
            }
            for (String isil : isils) {
                Library library = libraries.get(isil);
                if (library != null) {
                    library.addGroup(group);
                } else {
                    logger.log(Level.WARNING, "library in group not found: " + isil);
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "libraries configured: " + libraries.size());
        }
    }

    /**
     * Tries the identifier exactly, then a spaced form that splits letter runs from digit runs,
     * and returns the mapped value as a string; for example ABC12 is retried as ABC 12, and 12AB
     * as 12 AB. Null input and identifiers found in neither form give null with a warning. A key
     * mapped to null counts as not found.
     */
    public String normalizeLibraryIdentifier(String identifier) {
        if (identifier == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING,"identifier is null");
            }
            return null;
        }
        if (normalizeToISIL.containsKey(identifier)) {
            Object object = normalizeToISIL.get(identifier);
            if (object != null) {
                return object.toString();
            }
        }
        // The first replacement spaces letters followed by digits, the second digits followed by
        // letters; for A1B2 the first gives A 1B 2 and the second gives A 1 B 2.
        String spacedIdentifier = identifier
                .replaceAll("(\\p{L}+)(\\p{N}+)", "$1 $2")
                .replaceAll("(\\p{N}+)(\\p{L}+)", "$1 $2");
        if (normalizeToISIL.containsKey(spacedIdentifier)) {
            Object object = normalizeToISIL.get(spacedIdentifier);
            if (object != null) {
                return object.toString();
            }
        }
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING,"unconfigured identifier: " + identifier);
        }
        return null;
    }

    /**
     * Only direct legacy entries are consulted, so a chain OLD to MID to NEW resolves OLD to MID,
     * not NEW.
     */
    public String resolveLegacy(String identifier) {
        return (String) legacyMap.get(identifier);
    }

    /**
     * Make a site plan for resolving library transactions.
     *
     * @param map The map.
     */
    @SuppressWarnings("unchecked")
    private void parseRules(Map<String, Object> map) {
        // An empty map only logs a warning and leaves all tables untouched.
        if (!map.isEmpty()) {
            parse(map);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "ISIL rules loaded: " + map.size());
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "no rules in settings?");
            }
        }
    }

    /**
     * Parse top-level.
     *
     * @param map The Map.
     */
    @SuppressWarnings("unchecked")
    private void parse(Map<String, Object> map) {
        // Each top-level key is either the empty key or the star key, whose value is handled as a
        // map rule, or an ISIL whose value must be a map from function names to rule values. Rules
        // for ISILs not yet in the library table are skipped, so libraries must be loaded first.
        // An unknown function name throws and stops the remaining entries.
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String isil = entry.getKey();
            // The empty key and the star key reach parseMap with the key itself as the ISIL, so
            // the resulting LibraryMapPredicate is built for that literal key.
            if (isil.isEmpty() || "*".equals(isil)) {
                parseMap(isil, entry.getValue());
            } else {
                if (!libraries.containsKey(isil)) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING,"skipping parsing because isil not found: " + isil);
                    }
                    continue;
                }
                // A non-map value here fails with ClassCastException.
                Map<String, Object> functionMap = (Map<String, Object>) entry.getValue();
                Iterator<Map.Entry<String, Object>> fit = functionMap.entrySet().iterator();
                while (fit.hasNext()) {
                    Map.Entry<String, Object> functionEntry = fit.next();
                    switch (functionEntry.getKey()) {
                        case "group" : {
                            parseGroup(isil, functionEntry.getValue());
                            break;
                        }
                        case "domain" : {
                            parseDomain(isil, functionEntry.getValue());
                            break;
                        }
                        case "self" : {
                            parseSelf(isil, functionEntry.getValue());
                            break;
                        }
                        case "accept" : {
                            parseAccept(isil, functionEntry.getValue());
                            break;
                        }
                        case "prefer" : {
                            parsePrefer(isil, functionEntry.getValue());
                            break;
                        }
                        case "map" : {
                            parseMap(isil, functionEntry.getValue());
                            break;
                        }
                        case "callnumber" : {
                            parseCallnumber(isil, functionEntry.getValue());
                            break;
                        }
                        case "collection" : {
                            parseCollection(isil, functionEntry.getValue());
                            break;
                        }
                        case "shelfmark" : {
                            parseShelfMark(isil, functionEntry.getValue());
                            break;
                        }
                        case "requester" : {
                            parseRequester(isil, functionEntry.getValue());
                            break;
                        }
                        case "sublibrary" : {
                            parseSubLibrary(isil, functionEntry.getValue());
                            break;
                        }
                        // Throwing here aborts parsing, but functions earlier in the same map have
                        // already been applied.
                        default: {
                            throw new IllegalStateException("unknown function: " + functionEntry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Null libraries are ignored; an existing entry under the same key is replaced.
     */
    protected void addLibrary(String key, Library library) {
        if (library != null) {
            libraries.put(key, library);
        }
    }

    /**
     * Entries added here take precedence over the normalize2isil settings, but a legacy entry with
     * the same key overrides them in completeLibrarySetup.
     */
    protected void addNormalizedIdentifier(String identifier, String ISIL) {
        normalizeToISIL.put(identifier, ISIL);
    }

    protected void addLegacy(String legacy, String current) {
        legacyMap.put(legacy, current);
    }

    /**
     * Parse self rule. may be optional predicate. Update domain predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseSelf(String isil, Object functionObject) {
        // Accepts a single string, or a list whose items are strings or maps with a group and a
        // value list. Each string or value becomes its own SelfPredicate, passed to
        // updateSelfPredicate in order, and other shapes are ignored. For example [A, {group: g,
        // value: [x, y]}] makes three predicates.
        if (functionObject instanceof String) {
            String string = (String) functionObject;
            SelfPredicate newPredicate = new SelfPredicate(string);
            libraries.get(isil).updateSelfPredicate(newPredicate);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String) includeObject;
                    SelfPredicate newPredicate = new SelfPredicate(string);
                    libraries.get(isil).updateSelfPredicate(newPredicate);
                } else if (includeObject instanceof Map) {
                    // The value entry must be a list of strings; a missing one fails with
                    // NullPointerException.
                    Map<String, Object> map = (Map) includeObject;
                    String group = (String) map.get("group");
                    List<String> values = (List<String>) map.get("value");
                    for (String value : values) {
                        SelfPredicate newPredicate = new SelfPredicate(group, value);
                        libraries.get(isil).updateSelfPredicate(newPredicate);
                    }
                }
            }
        }
    }

    /**
     * Parse accept rule. may be optional predicate. Update domain predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseAccept(String isil, Object functionObject) {
        // Takes a string or a list; each string item becomes an AcceptPredicate, and non-string
        // items are skipped without notice.
        if (functionObject instanceof String) {
            String string = (String) functionObject;
            libraries.get(isil).updateAcceptPredicate(new AcceptPredicate(string));
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String) includeObject;
                    libraries.get(isil).updateAcceptPredicate(new AcceptPredicate(string));
                }
            }
        }
    }

    /**
     * Parse prefer rule. May be optional predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parsePrefer(String isil, Object functionObject) {
        // Same shapes as accept rules, producing one PreferPredicate per string.
        if (functionObject instanceof String) {
            String string = (String) functionObject;
            libraries.get(isil).updatePreferPredicate(new PreferPredicate(string));
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String) includeObject;
                    libraries.get(isil).updatePreferPredicate(new PreferPredicate(string));
                }
            }
        }
    }

    /**
     * Parse the "map" element. May be "*" for generalized maps.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseMap(String isil, Object functionObject) {
        // Each string names a key in the mapper table and binds it to a LibraryMapPredicate for
        // this ISIL; a key used again, by this or another ISIL, is rebound to the later one.
        if (functionObject instanceof String) {
            mapped.put((String) functionObject,
                    new LibraryMapPredicate(this, isil));
        } else if (functionObject instanceof List) {
            List<Object> list = (List<Object>) functionObject;
            for (Object object : list) {
                if (object instanceof String) {
                    mapped.put((String) object,
                            new LibraryMapPredicate(this, isil));
                }
            }
        }
    }

    /**
     * Parse callnumber. May be a pattern parsingable service predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseCallnumber(String isil, Object functionObject) {
        // The map's keys are regular expressions, compiled in configuration order into a
        // LinkedHashMap paired with their values; an invalid expression throws
        // PatternSyntaxException. Non-map values are ignored.
        if (functionObject instanceof Map) {
            Map<String, String> map = (Map<String, String>) functionObject;
            Map<Pattern, String> patterns = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : map.entrySet()) {
                patterns.put(Pattern.compile(e.getKey()), e.getValue());
            }
            Predicate<LibraryService> newPredicate =  new CallnumberPredicate(patterns);
            // assign new predicate.
            libraries.get(isil).updateServicesPredicate(newPredicate);
            logger.log(Level.INFO,"configured new service predicate " + newPredicate + " for " + isil + " for callnumber " + patterns);
        }
    }

    /**
     * Parse collection. May be a pattern parsing able service predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseCollection(String isil, Object functionObject) {
        // Same pattern map handling as callnumber rules, building a CollectionPredicate.
        if (functionObject instanceof Map) {
            Map<String, String> map = (Map<String, String>) functionObject;
            Map<Pattern, String> patterns = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : map.entrySet()) {
                patterns.put(Pattern.compile(e.getKey()), e.getValue());
            }
            Predicate<LibraryService> newPredicate =  new CollectionPredicate(patterns);
            // assign new predicate.
            libraries.get(isil).updateServicesPredicate(newPredicate);
            logger.log(Level.INFO,"configured new service predicate " + newPredicate + " for " + isil + " for collection " + patterns);
        }
    }

    /**
     * Parse shelfmark. May be a pattern parsing able service predicate.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseShelfMark(String isil, Object functionObject) {
        // Same pattern map handling as callnumber rules, building a ShelfmarkPredicate.
        if (functionObject instanceof Map) {
            Map<String, String> map = (Map<String, String>) functionObject;
            Map<Pattern, String> patterns = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : map.entrySet()) {
                patterns.put(Pattern.compile(e.getKey()), e.getValue());
            }
            Predicate<LibraryService> newPredicate =  new ShelfmarkPredicate(patterns);
            // assign new predicate.
            libraries.get(isil).updateServicesPredicate(newPredicate);
            logger.log(Level.INFO,"configured new service predicate " + newPredicate + " for " + isil + " for shelfmark " + patterns);
        }
    }

    /**
     * Parse "group". ISIL may be assigned to group.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseGroup(String isil, Object functionObject) {
        // Adds each string, given alone or in a list, as a group of the library, on top of groups
        // from custom definitions.
        if (functionObject instanceof String) {
            String string = (String) functionObject;
            libraries.get(isil).addGroup(string);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String) includeObject;
                    libraries.get(isil).addGroup(string);
                }
            }
        }
    }

    /**
     * Parse "domain". ISIL may be assigned to a domain.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseDomain(String isil, Object functionObject) {
        // Only a map with a name and an optional organization is used; a missing name makes
        // DefaultDomain throw NullPointerException.
        if (functionObject instanceof Map) {
            Map<String, String> map = (Map<String, String>) functionObject;
            String name = map.get("name");
            String organization = map.get("organization");
            Domain domain = new DefaultDomain(name, organization);
            Library library = libraries.get(isil);
            if (library != null) {
                library.setDomain(domain);
                logger.log(Level.FINE,"setting domain " + domain + " for library " + isil);
            }
        }
    }

    /**
     * Requester rules parsing. The destination ISIL is matched to the origin ISIL,
     * within the domain or group, or ISIL/domain/group combination.
     *
     * @param isil   The ISIL.
     * @param functionObject The rule.
     */
    @SuppressWarnings("unchecked")
    private void parseRequester(String isil, Object functionObject) {
        // All entries share one requester for the current ISIL as the map value. A plain string
        // becomes a requester key for that identifier. A map supplies domain, isil and group
        // fields, any of which may be missing and is then passed as null.
        Requester newRequester = new DefaultRequester(isil);
        if (functionObject instanceof String) {
            String string = (String) functionObject;
            requesterMap.put(new DefaultRequester(string), newRequester);
        } else if (functionObject instanceof List) {
            List<Object> list = (List<Object>) functionObject;
            for (Object object : list) {
                if (object instanceof String) {
                    String string = (String) object;
                    requesterMap.put(new DefaultRequester(string), newRequester);
                } else if (object instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) object;
                    Requester requester = new DefaultRequester(
                            (String) map.get("domain"),
                            (String) map.get("isil"),
                            (String) map.get("group"));
                    requesterMap.put(requester, newRequester);
                }
            }
        }
    }

    private void parseSubLibrary(String isil, Object functionObject) {
        // Any non-Boolean value, including the string true, is ignored.
        if (functionObject instanceof Boolean) {
            libraries.get(isil).setSubLibrary((Boolean)functionObject);
        }
    }

    /**
     * Turns the raw argument map into Settings, which later lookups such as libraries, rules and
     * normalize2isil read from.
     */
    private static Settings createSettings(InterlibraryConfigurationArguments arguments) {
        return Settings.settingsBuilder().loadFromMap(arguments.getSettings()).build();
    }

    /**
     * Nothing to release; all tables stay usable after close.
     */
    @Override
    public void close() throws IOException {
    }

}
