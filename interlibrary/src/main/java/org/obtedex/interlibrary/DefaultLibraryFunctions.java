/*
 * Resolves library identifiers and applies per-library lending rules for availability checks.
 * Library configurations are registered by ISIL with addLibrary, and sigel and legacy pairs with
 * addSigel and addLegacy. completeLibrarySetup then merges these pairs with classpath resources
 * into the sigel table, and parses the isil resources into rule sets: self, accept and prefer
 * predicates, group and region values, call number and collection service filters, ISIL mapping
 * rules and requester substitutions. Rules attach only to ISILs already registered, so addLibrary
 * calls must come before completeLibrarySetup; the constructor parses its map while the
 * configuration table is still empty, so only its "" and "*" entries take effect there. At request
 * time, convertSigel, mapRequester and the list methods read the configurations, and the four
 * filter methods decide for each library whether it stays in an availability response, logging
 * each removal on that response.
 */
package org.obtedex.interlibrary;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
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
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.predicate.AcceptPredicate;
import org.obtedex.interlibrary.predicate.CallnumberPredicate;
import org.obtedex.interlibrary.predicate.CollectionPredicate;
import org.obtedex.interlibrary.predicate.MapPredicate;
import org.obtedex.interlibrary.predicate.PreferPredicate;
import org.obtedex.interlibrary.predicate.SelfPredicate;

/**
 * Default library functions.
 */
public class DefaultLibraryFunctions implements LibraryFunctions {

    private static final Logger logger = Logger.getLogger(DefaultLibraryFunctions.class.getName());

    /**
     * The settings.
     */
    private final Settings settings;

    /**
     * Sigel to ISIL map.
     */
    private final Map<String, Object> sigel2isil;

    /**
     * Legacy map.
     */
    private final Map<String, Object> legacyMap;

    /**
     * Library configurations.
     */
    private final Map<String, LibraryConfiguration> libraries;

    /**
     * Map for filtering libraries.
     */
    private final Map<String, BiPredicate<Requester, Library>> libraryMap;

    /**
     * Map for emulating particular requester maps.
     */
    private final Map<Requester, Requester> requesterMap;

    /**
     * Instantiate library functions with the given settings.
     *
     * @param settings the settings
     */
    public DefaultLibraryFunctions(Settings settings) {
        // Passes empty mutable maps, so addSigel and addLegacy can write into them and the initial
        // parse has nothing to apply.
        this(settings, new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    /**
     * Instantiate library functions with the given ISIL maps.
     *
     * @param settings    the settings
     * @param sigel2isil  the sigel2isil map
     * @param legacyMap   the legacy map
     * @param libraries   the map of libaries configurations
     */
    public DefaultLibraryFunctions(Settings settings,
                                   Map<String, Object> sigel2isil,
                                   Map<String, Object> legacyMap,
                                   Map<String, Object> libraries) {
        this.settings = settings;
        // The sigel and legacy maps are kept by reference, not copied: addSigel, addLegacy and
        // completeLibrarySetup write into the caller's objects, which must therefore accept put.
        this.sigel2isil = sigel2isil;
        this.legacyMap = legacyMap;
        // The libraries parameter is not stored; configurations arrive only through addLibrary,
        // while the parameter is read as a rule map.
        this.libraries = new HashMap<>();
        this.libraryMap = new HashMap<>();
        this.requesterMap = new HashMap<>();
        // The configuration table is still empty here, so every entry except the "" and "*" lists
        // is skipped with an info log.
        parse(libraries);
    }

    /**
     * A repeated key replaces the earlier configuration; rules from completeLibrarySetup attach
     * only to keys registered before it runs.
     */
    public void addLibrary(String key, LibraryConfiguration libraryConfiguration) {
        libraries.put(key, libraryConfiguration);
    }

    /**
     * A repeated sigel overwrites its earlier ISIL; the entry is visible to convertSigel at once,
     * and completeLibrarySetup may later rewrite its value through the legacy map.
     */
    public void addSigel(String sigel, String isil) {
        sigel2isil.put(sigel, isil);
    }

    /**
     * completeLibrarySetup uses these pairs to rewrite sigel targets and also copies each pair
     * into the sigel table.
     */
    public void addLegacy(String legacy, String current) {
        legacyMap.put(legacy, current);
    }

    @Override
    public void close() {
    }

    /**
     * Must run after all addLibrary, addSigel and addLegacy calls; calling it again repeats the
     * whole merge and rule parsing.
     */
    public void completeLibrarySetup() {

        // Each sigel target that is itself a legacy key is replaced by its current ISIL, e.g.
        // sigel "A" -> "X-1" with legacy "X-1" -> "X-2" gives "A" -> "X-2"; values must be
        // non-null because toString() is called on each.
        Map<String, Object> merged = sigel2isil.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> legacyMap.containsKey(entry.getValue().toString()) ?
                                legacyMap.get(entry.getValue().toString()) : entry.getValue()));
        // Legacy pairs are added as keys too, so an outdated ISIL passed to convertSigel yields
        // the current one; a legacy key equal to a sigel overrides that sigel's entry.
        merged.putAll(legacyMap);
        if (settings.containsSetting("sigel2isil")) {
            String[] resources = settings.getAsArray("sigel2isil");
            Map<String, Object> map = new HashMap<>();
            // The resources are merged in the order listed; a later resource replaces the keys of
            // earlier ones.
            for (String resource : resources) {
                try (InputStream inputStream = DefaultLibraryFunctions.class.getResourceAsStream(resource)) {
                    map.putAll(new ObjectMapper().readValue(inputStream, HashMap.class));
                } catch (IOException e) {
                    logger.log(Level.WARNING, "can not open resource for sigel2isil");
                    // If a resource cannot be read, the inline sigel2isil settings subtree is
                    // merged instead, once per failing resource.
                    map.putAll(settings.getAsSettings("sigel2isil").getAsStructuredMap());
                }
            }
            if (map != null) {
                // Resource entries only fill gaps: sigels that already came from addSigel or the
                // legacy map keep their values.
                map.forEach((key, value) -> {
                    if (!merged.containsKey(key)) {
                        merged.put(key, value);
                    }
                });
                // The count is the size of the resource map, not the number of entries actually
                // added.
                logger.log(Level.INFO, "sigel2isil configurations loaded: " + map.size());
            }
        } else {
            logger.log(Level.WARNING, "no sigel2isil configuration?");
        }
        // Merged entries are written back into the shared map and replace existing values for the
        // same keys.
        this.sigel2isil.putAll(merged);
        logger.log(Level.INFO, "libraries configured: " +  this.libraries.size());
        // ISIL
        if (settings.containsSetting("isil")) {
            Map<String, Object> map = new HashMap<>();
            String[] resources = settings.getAsArray("isil");
            // As for sigel2isil, the listed isil resources are merged in order.
            for (String resource : resources) {
                try (InputStream in = DefaultLibraryFunctions.class.getResourceAsStream(resource)) {
                    map.putAll(new ObjectMapper().readValue(in, HashMap.class));
                } catch (IOException e) {
                    logger.log(Level.WARNING, "can not open resource for isil");
                    // As for sigel2isil, the inline isil settings subtree is merged when a
                    // resource cannot be read.
                    map.putAll(settings.getAsSettings("isil").getAsStructuredMap());
                }
            }
            if (map != null) {
                // Parsed only now, after the addLibrary calls, so rules reach the registered
                // configurations; an unknown function name throws IllegalStateException and stops
                // setup after some rules are already applied.
                parse(map);
                logger.log(Level.INFO, "isil configurations loaded: " + map.size());
            }
        } else {
            logger.log(Level.WARNING, "no isil configuration?");
        }
    }

    @Override
    public Map<String, LibraryConfiguration> getLibraries() {
        return libraries;
    }

    @Override
    public String convertSigel(String sigel) {
        if (sigel == null) {
            logger.log(Level.WARNING, "sigel is null");
            return null;
        }
        // The exact sigel is tried first; a key mapped to null falls through to the spaced form.
        if (sigel2isil.containsKey(sigel)) {
            Object object = sigel2isil.get(sigel);
            if (object != null) {
                return object.toString();
            }
        }
        // Inserts a space at every letter-digit and digit-letter boundary, e.g. "Ha18a" becomes
        // "Ha 18a" after the first pass and "Ha 18 a" after the second, so table keys written with
        // spaces still match.
        String spacedSigel = sigel.replaceAll("(\\p{L}+)(\\p{N}+)", "$1 $2")
                .replaceAll("(\\p{N}+)(\\p{L}+)", "$1 $2");
        if (sigel2isil.containsKey(spacedSigel)) {
            Object object = sigel2isil.get(spacedSigel);
            if (object != null) {
                return object.toString();
            }
        }
        // Null signals an unknown sigel, and callers must handle it.
        logger.log(Level.WARNING, "unconfigured sigel: " + sigel);
        return null;
    }

    @Override
    public Requester mapRequester(Requester requester) {
        // A requester listed by a requester rule is swapped for the configured one; the lookup
        // relies on Requester's equals and hashCode.
        Requester mappedRequester = requester;
        if (requesterMap.containsKey(requester)) {
            mappedRequester = requesterMap.get(requester);
        }
        // The mapped ISIL must be registered, or IllegalStateException is thrown.
        LibraryConfiguration libraryConfiguration = libraries.get(mappedRequester.getISIL());
        if (libraryConfiguration == null) {
            throw new IllegalStateException("unconfigured library " + mappedRequester.getISIL());
        }
        String newRegion = libraryConfiguration.getRegion();
        String newISIL = libraryConfiguration.getIsil();
        String newGroup = mappedRequester.getGroup();
        // Region and ISIL come from the configuration and the group from the mapped requester,
        // while the self, local and region flags are kept from the original requester.
        return new Requester(newRegion, newISIL, newGroup, requester.isSelfAllowed(),
                requester.isLocalAllowed(), requester.isRegionAllowed());
    }

    @Override
    public List<String> selfOf(Requester requester) {
        String isil = requester.getISIL();
        LibraryConfiguration libraryConfiguration = libraries.get(isil);
        if (libraryConfiguration == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        // Tests every registered ISIL, the requester's own included, against the requester
        // library's self predicate; the list follows HashMap iteration order.
        return libraries.entrySet().stream()
                .filter(e -> libraryConfiguration.getSelfPredicate().test(requester, e.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> localOf(Requester requester) {
        String isil = requester.getISIL();
        LibraryConfiguration libraryConfiguration = libraries.get(isil);
        if (libraryConfiguration == null) {
            throw new IllegalStateException("unconfigured library " + isil);
        }
        Place place = libraryConfiguration.getPlace();
        // Local libraries share the requester's place, have a public place, are not the requester
        // itself, and match neither the self nor the accept predicate, so they do not overlap
        // selfOf or acceptedBy.
        return libraries.entrySet().stream()
                .filter(e -> e.getValue().getPlace().equals(place) && e.getValue().getPlace().isPublic() && !e.getKey().equals(isil))
                .filter(e -> libraryConfiguration.getSelfPredicate().negate().test(requester, e.getKey()))
                .filter(e -> libraryConfiguration.getAcceptPredicate().negate().test(requester, e.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> acceptedBy(Requester requester) {
        String isil = requester.getISIL();
        LibraryConfiguration libraryConfiguration = libraries.get(isil);
        // Returns every registered ISIL matched by the requester library's accept predicate, in
        // HashMap iteration order.
        return libraries.entrySet().stream()
                .filter(e -> libraryConfiguration.getAcceptPredicate().test(requester, e.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> preferredBy(Requester requester) {
        String isil = requester.getISIL();
        LibraryConfiguration libraryConfiguration = libraries.get(isil);
        // Same as acceptedBy, but uses the prefer predicate.
        return libraries.entrySet().stream()
                .filter(e -> libraryConfiguration.getPreferPredicate().test(requester, e.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public boolean filterLibrary(AvailRequest request, AvailResponse response, Library library) {
        // Only ISILs named by a map rule or by a "" or "*" list are tested; all other libraries
        // pass.
        if (!libraryMap.containsKey(library.getISIL())) {
            return true;
        }
        // The rule is tested with the request's requester and the library; a false result removes
        // the library and is logged on the response.
        boolean accepted = libraryMap.get(library.getISIL()).test(request.getRequester(), library);
        if (!accepted) {
            response.log( library + " removed because of mapping");
        }
        return accepted;
    }

    @Override
    public boolean filterGroups(AvailRequest request, AvailResponse response, Library library) {
        // Libraries without a registered configuration pass; otherwise the group predicate of the
        // library's own configuration decides.
        if (!libraries.containsKey(library.getISIL())) {
            return true;
        }
        Predicate<Library> predicate = libraries.get(library.getISIL()).getGroupPredicate();
        boolean accepted = predicate.test(library);
        if (!accepted) {
            response.log(library + " filtered because of group " + predicate);
        }
        return accepted;
    }

    @Override
    public boolean filterServices(AvailRequest request, AvailResponse response, Library library) {
        if (!libraries.containsKey(library.getISIL())) {
            return true;
        }
        // Rules from callnumber and collection entries both reach this predicate through
        // updateServicesPredicate.
        Predicate<Library> predicate = libraries.get(library.getISIL()).getServicesPredicate();
        boolean accepted = predicate.test(library);
        if (!accepted) {
            response.log( library + " removed because of service");
        }
        return accepted;
    }

    @Override
    public boolean filterRequestPredicates(AvailRequest request, AvailResponse response, Library library)  {
        // Unlike the other filters, this applies to every library, whether configured or not.
        Predicate<Library>  predicate = request.getPredicate();
        boolean accepted = predicate.test(library);
        if (!accepted) {
            response.log(library + " removed because of request predicate");
            // Libraries removed here are recorded on the response together with their
            // inter-library services.
            if (library.hasInterLibraryServices()) {
                response.addFilteredLibrary(library.getISIL(), library.getInterLibraryServices());
            }
        }
        return accepted;
    }

    @SuppressWarnings("unchecked")
    private void parse(Map<String, Object> map) {
        // Keys "" and "*" carry lists of ISILs to filter out; any other key must be a registered
        // ISIL whose value maps function names to rule values.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String isil = entry.getKey();
            if (isil.isEmpty() || isil.equals("*")) {
                parseDeletedLibraries(isil, entry.getValue());
                continue;
            }
            if (!libraries.containsKey(isil)) {
                logger.log(Level.INFO, "skipping parsing because isil not found: " + isil);
                continue;
            }
            // A non-map value for a registered ISIL throws ClassCastException.
            Map<String, Object> functionMap = (Map<String, Object>) entry.getValue();
            for (Map.Entry<String, Object> functionEntry : functionMap.entrySet()) {
                switch (functionEntry.getKey()) {
                    case "group":
                        parseGroup(isil, functionEntry.getValue());
                        break;
                    case "region":
                        parseRegion(isil, functionEntry.getValue());
                        break;
                    case "self":
                        parseSelf(isil, functionEntry.getValue());
                        break;
                    case "accept":
                        parseAccept(isil, functionEntry.getValue());
                        break;
                    case "prefer":
                        parsePrefer(isil, functionEntry.getValue());
                        break;
                    case "map":
                        parseMap(isil, functionEntry.getValue());
                        break;
                    case "callnumber":
                        parseCallnumber(isil, functionEntry.getValue());
                        break;
                    case "collection":
                        parseCollection(isil, functionEntry.getValue());
                        break;
                    case "requester":
                        parseRequester(isil, functionEntry.getValue());
                        break;
                    default:
                        // An unknown function name aborts parsing, and entries handled earlier in
                        // the map's iteration order keep their effect.
                        throw new IllegalStateException("unknown function " + functionEntry.getKey());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseDeletedLibraries(String isil, Object functionObject) {
        // Non-list values and non-string elements are ignored; each listed ISIL gets a map
        // predicate built from the "" or "*" key, replacing any earlier rule for that ISIL.
        if (functionObject instanceof List) {
            List<Object> list = (List<Object>)functionObject;
            for (Object object : list) {
                if (object instanceof String) {
                    libraryMap.put((String)object, new MapPredicate(isil));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseSelf(String isil, Object functionObject) {
        // A rule is a single string, or a list whose strings and group/value maps each yield a
        // self predicate; other shapes are ignored.
        if (functionObject instanceof String) {
            String string = (String)functionObject;
            SelfPredicate newPredicate = new SelfPredicate(string);
            libraries.get(isil).updateSelfPredicate(newPredicate);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String)includeObject;
                    SelfPredicate newPredicate = new SelfPredicate(string);
                    libraries.get(isil).updateSelfPredicate(newPredicate);
                } else if (includeObject instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) includeObject;
                    String group = (String)map.get("group");
                    // For a map, "value" must be a list of strings with one predicate per value,
                    // e.g. group "g" with values ["a", "b"] adds (g, a) and (g, b); a missing list
                    // throws NullPointerException.
                    List<String> values = (List<String>)map.get("value");
                    for (String value : values) {
                        SelfPredicate newPredicate = new SelfPredicate(group, value);
                        libraries.get(isil).updateSelfPredicate(newPredicate);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseAccept(String isil, Object functionObject) {
        // Same layout as self rules, feeding the accept predicate.
        if (functionObject instanceof String) {
            String string = (String)functionObject;
            AcceptPredicate newPredicate = new AcceptPredicate(string);
            libraries.get(isil).updateAcceptPredicate(newPredicate);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String)includeObject;
                    AcceptPredicate newPredicate = new AcceptPredicate(string);
                    libraries.get(isil).updateAcceptPredicate(newPredicate);
                } else if (includeObject instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) includeObject;
                    String group = (String)map.get("group");
                    List<String> values = (List<String>)map.get("value");
                    for (String value : values) {
                        AcceptPredicate newPredicate = new AcceptPredicate(group, value);
                        libraries.get(isil).updateAcceptPredicate(newPredicate);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parsePrefer(String isil, Object functionObject) {
        // Same layout as self rules, feeding the prefer predicate.
        if (functionObject instanceof String) {
            String string = (String)functionObject;
            PreferPredicate newPredicate = new PreferPredicate(string);
            libraries.get(isil).updatePreferPredicate(newPredicate);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String)includeObject;
                    PreferPredicate newPredicate = new PreferPredicate(string);
                    libraries.get(isil).updatePreferPredicate(newPredicate);
                } else if (includeObject instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) includeObject;
                    String group = (String)map.get("group");
                    List<String> values = (List<String>)map.get("value");
                    for (String value : values) {
                        PreferPredicate newPredicate = new PreferPredicate(group, value);
                        libraries.get(isil).updatePreferPredicate(newPredicate);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseMap(String isil, Object functionObject) {
        // Listed ISILs become libraryMap keys that filterLibrary tests; a later rule for the same
        // ISIL replaces the earlier one.
        if (functionObject instanceof String) {
            libraryMap.put((String)functionObject, new MapPredicate(isil));
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    libraryMap.put((String)includeObject, new MapPredicate(isil));
                } else if (includeObject instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) includeObject;
                    String group = (String)map.get("group");
                    // The map form reads its ISILs from "isil", not "value", and builds each
                    // predicate from the group and the configuring ISIL.
                    List<String> values = (List<String>)map.get("isil");
                    for (String value : values) {
                        libraryMap.put(value, new MapPredicate(group, isil));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseCallnumber(String isil, Object functionObject) {
        // The value must be a map from regular expression to string; a malformed expression throws
        // PatternSyntaxException during setup.
        Map<String,String> map = (Map<String,String>)functionObject;
        // Keeps the patterns in the order in which the configuration map iterates them.
        Map<Pattern, String> patterns = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            patterns.put(Pattern.compile(entry.getKey()) , entry.getValue());
        }
        Predicate<Library>  predicate = new CallnumberPredicate(patterns);
        libraries.get(isil).updateServicesPredicate(predicate);
    }

    @SuppressWarnings("unchecked")
    private void parseCollection(String isil, Object functionObject) {
        // Same layout as callnumber rules, and both add to the services predicate.
        Map<String,String> map  = (Map<String,String>)functionObject;
        Map<Pattern, String> patterns = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            patterns.put(Pattern.compile(entry.getKey()) , entry.getValue());
        }
        Predicate<Library>  predicate = new CollectionPredicate(patterns);
        libraries.get(isil).updateServicesPredicate(predicate);
    }

    @SuppressWarnings("unchecked")
    private void parseGroup(String isil, Object functionObject) {
        // Strings, and string elements of a list, are added as groups; other values are ignored.
        if (functionObject instanceof String) {
            String string = (String)functionObject;
            libraries.get(isil).addGroup(string);
        } else if (functionObject instanceof List) {
            List<Object> includeObjects = (List<Object>) functionObject;
            for (Object includeObject : includeObjects) {
                if (includeObject instanceof String) {
                    String string = (String)includeObject;
                    libraries.get(isil).addGroup(string);
                }
            }
        }
    }

    private void parseRegion(String isil, Object functionObject) {
        // Non-string region values are ignored.
        if (functionObject instanceof String) {
            String region = (String) functionObject;
            libraries.get(isil).setRegion(region);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseRequester(String isil, Object functionObject) {
        // Each requester listed here is mapped to a requester for the configuring ISIL, which
        // mapRequester then resolves.
        Requester newRequester = new Requester(isil);
        if (functionObject instanceof String) {
            String string = (String)functionObject;
            requesterMap.put(new Requester(string), newRequester);
        } else if (functionObject instanceof List) {
            List<Object> list = (List<Object>) functionObject;
            for (Object object : list) {
                if (object instanceof String) {
                    String string = (String) object;
                    requesterMap.put(new Requester(string), newRequester );
                } else if (object instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) object;
                    // The map form matches on region, ISIL and group together; a later rule with
                    // an equal key replaces the earlier target.
                    Requester requester = new Requester((String)map.get("region"),
                            (String)map.get("isil"),
                            (String)map.get("group"));
                    requesterMap.put(requester, newRequester);
                }
            }
        }
    }
}
