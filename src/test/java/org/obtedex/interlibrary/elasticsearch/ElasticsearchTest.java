/*
 * Integration test against live LDAP and Elasticsearch hosts, using settings loaded from "config".
 * One shared Interlibrary is created and initialized before all tests and closed after them.
 * resolve goes through the "elasticsearch" service and expects records to come back under
 * normalized sources and IDs. libraryConfiguration builds the Elasticsearch configuration provider
 * directly from the config.elasticsearch and group.ldap sections and inspects the libraries,
 * aliases and ISIL normalization.
 */
package org.obtedex.interlibrary.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.Hosts;
import org.obtedex.interlibrary.action.resolve.ResolveAction;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.resolve.ResolveResponse;
import org.obtedex.interlibrary.api.BibliographicDescription;
import org.obtedex.interlibrary.api.InterlibraryConfiguration;
import org.obtedex.interlibrary.api.Library;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.common.DefaultInterlibraryConfiguration;
import org.obtedex.interlibrary.common.DefaultInterlibraryConfigurationArguments;
import org.obtedex.interlibrary.common.DefaultInterlibraryGroupArguments;
import org.obtedex.interlibrary.common.Interlibrary;
import org.obtedex.interlibrary.common.util.ConfigLoader;
import org.obtedex.interlibrary.ldap.LdapInterlibraryGroupProvider;

/**
 * Resolve and the library configuration from the Elasticsearch host, with the shipped settings.
 */
class ElasticsearchTest {

    /**
     * Loaded once in start and read again by libraryConfiguration for its config sections.
     */
    private static Settings settings;

    private static Interlibrary interlibrary;

    @BeforeAll
    static void start() throws Exception {
        // The hosts come up before the settings are loaded and init runs.
        Hosts.start("ldap", "elasticsearch");
        settings = ConfigLoader.loadSettings("config");
        interlibrary = new Interlibrary(settings);
        interlibrary.init();
    }

    @AfterAll
    static void stop() {
        interlibrary.close();
    }

    /**
     * Every request goes to the "elasticsearch" service.
     */
    private static ResolveResponse resolve(DefaultBibliographicDescription.Builder description) {
        return interlibrary.execute(ResolveAction.INSTANCE, ResolveRequest.builder()
                .setService("elasticsearch")
                .setBibliographicDescription(description.build())
                .build());
    }

    /**
     * Concatenating nulls yields "null", so "null/null/null" means nothing was resolved while the
     * document still exists.
     */
    private static String resolved(DefaultBibliographicDescription.Builder description) {
        ResolveResponse response = resolve(description);
        BibliographicDescription result = response.getBibliographicDescription();
        return result.getSource() + "/" + result.getSourceId() + "/" + response.getDocument().get("title");
    }

    @Test
    void resolve() {
        // An ISSN resolves to the ZDB record and an ISBN to the HBZ record.
        assertEquals("zdb/2047553x/Zeitschrift für Beispiele",
                resolved(DefaultBibliographicDescription.builder().setISSN("1234-5678")));
        assertEquals("hbz/HT012345678/Ein Beispielbuch",
                resolved(DefaultBibliographicDescription.builder().setISBN("978-3-16-148410-0")));
        // Source "HBZ" in upper case gives the same result as lower case.
        assertEquals("hbz/HT012345678/Ein Beispielbuch",
                resolved(DefaultBibliographicDescription.builder().setSource("HBZ").setSourceId("HT012345678")));
        // These HBZ IDs are expected to resolve to the ZDB record, with the title shown, except
        // HT030000001, which stays an HBZ volume.
        assertEquals("zdb/2047553x/Zeitschrift für Beispiele (hbz)",
                resolved(DefaultBibliographicDescription.builder().setSource("hbz").setSourceId("HT020000001")));
        assertEquals("hbz/HT030000001/Ein Beispielband, Teil 1",
                resolved(DefaultBibliographicDescription.builder().setSource("hbz").setSourceId("HT030000001")));
        assertEquals("zdb/2047553x/Zeitschrift für Beispiele",
                resolved(DefaultBibliographicDescription.builder().setSource("hbz").setSourceId("HT040000001")));
        // The ID 2047553X comes back as 2047553x.
        assertEquals("zdb/2047553x/Zeitschrift für Beispiele",
                resolved(DefaultBibliographicDescription.builder().setSource("zdb").setSourceId("2047553X")));
        assertEquals("null/null/null",
                resolved(DefaultBibliographicDescription.builder().setSource("other").setSourceId("1")));
        // A known source with an unknown ID gives an empty document.
        assertTrue(resolve(DefaultBibliographicDescription.builder().setSource("zdb").setSourceId("1")).getDocument().isEmpty());
    }

    @Test
    void libraryConfiguration() throws Exception {
        Settings section = settings.getAsSettings("config.elasticsearch");
        // Try-with-resources closes the configuration. Its group source comes from the LDAP
        // provider built with the group.ldap section, and the last argument is null.
        try (InterlibraryConfiguration configuration = new ElasticsearchInterlibraryConfigurationProvider()
                .getLibraryConfiguration(new DefaultInterlibraryConfigurationArguments(section.getAsStructuredMap(),
                        new LdapInterlibraryGroupProvider().getInterlibraryGroup(new DefaultInterlibraryGroupArguments(
                                settings.getAsSettings("group.ldap").getAsStructuredMap(), null)), null))) {
            Map<String, Library> libraries = configuration.getLibraries();
            // Twelve libraries are expected, and DE-999 must not be among them.
            assertEquals(12, libraries.size());
            assertFalse(libraries.containsKey("DE-999"));
            // The alias DE-Co1 must give the very same object as DE-634.
            assertSame(libraries.get("DE-634"), libraries.get("DE-Co1"));
            assertTrue(libraries.get("DE-6-101").isSubLibrary());
            assertTrue(libraries.get("DE-634").isSubLibrary());
            assertTrue(libraries.get("DE-101").isLastResort());
            assertFalse(libraries.get("DE-12").isLastResort());
            assertFalse(libraries.get("DE-465").isInterlibrary());
            assertTrue(libraries.get("DE-6").isInterlibrary());
            // DE-38 lists the interlibrary loan service before another one
            assertTrue(libraries.get("DE-38").isInterlibrary());
            assertEquals("GBV", libraries.get("DE-7").getDomainName());
            // The group lists are compared in order.
            assertEquals(List.of("ZFL", "SFL", "EFL"), libraries.get("DE-6").getGroups());
            assertEquals(List.of("ZFL", "SFL", "SFLblock"), libraries.get("DE-61").getGroups());
            assertEquals(List.of("38/alt", "DE-38-alt"), libraries.get("DE-38").getAliases());
            DefaultInterlibraryConfiguration defaultConfiguration = (DefaultInterlibraryConfiguration) configuration;
            // A bare "6" or "Mue15" gets the "DE-" prefix, and the alias "38/alt" maps to DE-38. A
            // full ISIL stays as it is, and "4711" gives null.
            assertEquals("DE-6", defaultConfiguration.normalizeLibraryIdentifier("6"));
            assertEquals("DE-Mue15", defaultConfiguration.normalizeLibraryIdentifier("Mue15"));
            assertEquals("DE-38", defaultConfiguration.normalizeLibraryIdentifier("38/alt"));
            assertEquals("DE-35", defaultConfiguration.normalizeLibraryIdentifier("DE-35"));
            assertNull(defaultConfiguration.normalizeLibraryIdentifier("4711"));
            // The legacy alias DE-38-alt resolves to DE-38.
            assertEquals("DE-38", defaultConfiguration.resolveLegacy("DE-38-alt"));
        }
    }
}
