/*
 * Builds a configuration from three fixed libraries plus a YAML tail chosen per test, then checks
 * what the "rules" section turns into. It checks self, accept and prefer predicates, groups, the
 * domain, requester mappings, library mappers and the rewriting of service ISILs. The nested
 * Configuration subclass runs its three setup steps right after the superclass constructor has
 * taken the parsed map and the stub group source.
 */
package org.obtedex.interlibrary.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obtedex.content.yaml.YamlXContent;
import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.api.LibraryService;

class DefaultInterlibraryConfigurationTest {

    /**
     * Stub group source: one group ZFL, DE-A and DE-X as members of any group, and no groups for
     * any ISIL. ZFL appears nowhere in the YAML, so the ZFL the test expects in DE-A's groups can
     * only come from here.
     */
    static final InterlibraryGroup GROUP = new InterlibraryGroup() {
        public List<String> getAllGroups() {
            return List.of("ZFL");
        }

        public List<String> getMembers(String group) {
            return List.of("DE-A", "DE-X");
        }

        public List<String> getGroups(String isil) {
            return List.of();
        }

        public void close() {
        }
    };

    static class Configuration extends DefaultInterlibraryConfiguration {
        Configuration(String yaml) throws IOException {
            // The tail is appended after the libraries block, so it must start at top level, as
            // "rules:" does. The zips are quoted so YAML reads them as strings, and DE-C alone is
            // marked not public.
            super(new DefaultInterlibraryConfigurationArguments(YamlXContent.yamlContent().createParser(
                    "libraries:\n"
                    + "  DE-A: {name: A, domain: NRW, zip: '48143', place: Münster}\n"
                    + "  DE-B: {name: B, domain: NRW, zip: '48149', place: Münster}\n"
                    + "  DE-C: {name: C, domain: GBV, zip: '37073', place: Göttingen, isPublic: false}\n"
                    + yaml).mapOrderedAndClose(), GROUP, null));
            // Runs the setup in this order: custom libraries, completing the library setup, then
            // the rules. An unknown key under a library rule makes this constructor throw
            // IllegalStateException, as the last assertion expects.
            addCustomLibraries();
            completeLibrarySetup();
            createLibraryRules();
        }
    }

    /**
     * Builds a loan service for one ISIL whose callnumber starts with "ZB" and whose shelfmark
     * starts with "SM", so the DE-B and DE-C pattern rules match. The map is copied into a
     * LinkedHashMap because the predicates write a new "isil" into it.
     */
    static LibraryService service(String isil) {
        Map<String, Object> location = Map.of("callnumber", "ZB 1", "collection", "Lesesaal", "shelfmark", "SM 2");
        Map<String, Object> map = new LinkedHashMap<>(Map.of("type", "interlibrary", "mode", "loan",
                "carriertype", "volume", "isil", isil, "info", Map.of("location", location)));
        return new DefaultLibraryService(map, "1", "NRW", 0, 1, 1);
    }

    @Test
    void rules() throws IOException {
        // DE-UNKNOWN is not among the three libraries, and the size check below expects its rule
        // to add none.
        Configuration configuration = new Configuration("rules:\n"
                + "  '*': [DE-B]\n"
                + "  DE-A:\n"
                + "    self: [DE-C, {group: G1, value: [DE-B]}]\n"
                + "    accept: DE-B\n"
                + "    prefer: [DE-C]\n"
                + "    map: [DE-X]\n"
                + "    requester: [DE-R, {domain: NRW, isil: DE-S, group: G2}]\n"
                + "    group: [EFL]\n"
                + "    domain: {name: GBV, organization: VZG}\n"
                + "  DE-B:\n"
                + "    callnumber: {'^ZB': DE-B-1}\n"
                + "  DE-C:\n"
                + "    collection: {Lese: DE-C-1}\n"
                + "    shelfmark: {'^SM': DE-C-2}\n"
                + "  DE-UNKNOWN:\n"
                + "    self: DE-A\n");
        Map<String, Library> libraries = configuration.getLibraries();
        Library a = libraries.get("DE-A");
        assertEquals(3, libraries.size());
        assertTrue(a.getSelfPredicate().test(new DefaultRequester("DE-A"), "DE-C"));
        // A {group, value} entry in self only counts when the requester's group matches: G1
        // passes, and G2 fails at the next line.
        assertTrue(a.getSelfPredicate().test(new DefaultRequester(null, "DE-A", "G1"), "DE-B"));
        assertFalse(a.getSelfPredicate().test(new DefaultRequester(null, "DE-A", "G2"), "DE-B"));
        // Accept is given as a single ISIL rather than a list, and it admits only that library.
        assertTrue(a.getAcceptPredicate().test(libraries.get("DE-B")));
        assertFalse(a.getAcceptPredicate().test(libraries.get("DE-C")));
        assertTrue(a.getPreferPredicate().test(libraries.get("DE-C")));
        assertEquals(List.of("ZFL", "EFL"), a.getGroups());
        // The domain rule replaces DE-A's NRW from the libraries block with GBV.
        assertEquals("GBV", a.getDomainName());
        // one place: same name, zips with the same first digit
        assertEquals(1, new HashSet<>(List.of(a.getPlace(), libraries.get("DE-B").getPlace())).size());
        // Both the plain ISIL DE-R and the structured entry (domain NRW, ISIL DE-S, group G2) are
        // expected to map to DE-A.
        assertEquals("DE-A", configuration.getRequesterMap().get(new DefaultRequester("DE-R")).getISIL());
        assertEquals("DE-A", configuration.getRequesterMap().get(new DefaultRequester("NRW", "DE-S", "G2")).getISIL());
        // map: holdings of DE-X become holdings of DE-A; "*" drops the holdings of DE-B
        DefaultLibrary x = new DefaultLibrary();
        x.setISIL("DE-X");
        // The mapper for DE-X accepts the holding and rewrites the given library's ISIL in place
        // to DE-A.
        assertTrue(configuration.getLibraryMapperMap().get("DE-X").test(new DefaultRequester("DE-C"), x));
        assertEquals("DE-A", x.getISIL());
        assertFalse(configuration.getLibraryMapperMap().get("DE-B").test(new DefaultRequester("DE-C"), libraries.get("DE-B")));
        // pattern rules give the service another ISIL
        LibraryService service = service("DE-B");
        assertTrue(libraries.get("DE-B").getServicesPredicate().test(service));
        assertEquals("DE-B-1", service.getMap().get("isil"));
        service = service("DE-C");
        // DE-C has a collection rule ("Lese" in "Lesesaal") and a shelfmark rule, and both match.
        // The service ends with the shelfmark's DE-C-2, not the collection's DE-C-1.
        assertTrue(libraries.get("DE-C").getServicesPredicate().test(service));
        assertEquals("DE-C-2", service.getMap().get("isil"));
        assertThrows(IllegalStateException.class, () -> new Configuration("rules:\n  DE-A:\n    unknown: x\n"));
    }
}
