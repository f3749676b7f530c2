package org.obtedex.interlibrary.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obtedex.interlibrary.Hosts;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.common.util.LinkedHashSetMultiMap;
import org.obtedex.interlibrary.common.util.MultiMap;

/**
 * The rules of avail, through InterlibraryServer.avail with the shipped settings and the sample
 * data: GBV title 1 is held by DE-6, DE-6-101, DE-Mue15, DE-61, DE-38, DE-7, DE-35 (N) and
 * DE-101 (last resort); GBV title 5 by DE-6 and DE-38; HBZ title HT012345678 by DE-6, DE-6-101,
 * DE-Mue15, DE-61, DE-465 (mapped to DE-61), DE-38 (status p) and DE-101.
 */
class AvailTest {

    private static InterlibraryServer server;

    @BeforeAll
    static void start() throws Exception {
        Hosts.start("ldap", "elasticsearch", "zebra");
        server = new InterlibraryServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Each parameter is split at its first "=" only, so values may contain "="; nothing is
     * URL-decoded, and a parameter without "=" throws. Repeated keys such as library collect
     * several values.
     */
    static AvailResponse avail(String query) {
        MultiMap<String, Object> params = new LinkedHashSetMultiMap<>();
        for (String parameter : query.split("&")) {
            String[] keyValue = parameter.split("=", 2);
            params.put(keyValue[0], keyValue[1]);
        }
        return server.avail(params);
    }

    static Set<String> set(Collection<String> keys) {
        return Set.copyOf(keys);
    }

    /**
     * Only the first service of a library is looked at; an empty collection throws.
     */
    static Object first(Collection<LibraryService> services, String key) {
        return services.iterator().next().getMap().get(key);
    }

    @Test
    void filters() {
        String gbv1 = "requester=DE-634&source=GBV&sourceid=1";
        AvailResponse response = avail(gbv1);
        // DE-7 and DE-35 are absent here, DE-7 being covered by the GBV domain entry and DE-101
        // going to the last resort list.
        assertEquals(Set.of("DE-6", "DE-6-101", "DE-Mue15", "DE-61", "DE-38"), set(response.getInterLibrary().keySet()));
        assertEquals(Set.of("GBV"), set(response.getInterlibraryDomains().keySet()));
        assertEquals(Set.of("DE-101"), set(response.getLastResortLibrary().keySet()));
        assertEquals(Set.of("DE-61"), set(avail(gbv1 + "&library=DE-61").getInterLibrary().keySet()));
        assertEquals(Set.of("DE-6", "DE-6-101", "DE-Mue15", "DE-38"),
                set(avail(gbv1 + "&exclude_library=DE-61").getInterLibrary().keySet()));
        // Restricting to GBV removes all single libraries but keeps the domain itself.
        response = avail(gbv1 + "&domain=GBV");
        assertEquals(Set.of(), set(response.getInterLibrary().keySet()));
        assertEquals(Set.of("GBV"), set(response.getInterlibraryDomains().keySet()));
        assertEquals(5, avail(gbv1 + "&domain=all").getInterLibrary().size());
        // All five interlibrary libraries of the unfiltered answer are dropped by excluding NRW.
        assertEquals(Set.of(), set(avail(gbv1 + "&exclude_domain=NRW").getInterLibrary().keySet()));
        assertEquals(Set.of("DE-6", "DE-38"), set(avail(gbv1 + "&library_group=EFL").getInterLibrary().keySet()));
        // volume copies only from SFL libraries not blocked for it (DE-61 is SFLblock)
        assertEquals(Set.of("DE-38"), set(avail(gbv1 + "&carriertype=volume&mode=copy").getInterLibrary().keySet()));
        response = avail(gbv1 + "&carriertype=volume&mode=loan");
        assertEquals(Set.of("DE-6", "DE-6-101", "DE-61"), set(response.getInterLibrary().keySet()));
        assertEquals(Set.of("GBV"), set(response.getInterlibraryDomains().keySet()));
        // online copies from EFL libraries: HBZ title HT099999999 is held by DE-7 and DE-38
        response = avail("requester=DE-634&source=HBZ&sourceid=HT099999999&carriertype=online resource&mode=copy");
        assertEquals(Set.of("DE-38"), set(response.getInterLibrary().keySet()));
        assertEquals(Set.of(), set(avail("requester=DE-634&source=HBZ&sourceid=HT099999999&carriertype=volume")
                .getInterLibrary().keySet()));
        // The order of the availability list is not asserted, so it is sorted before comparing.
        assertEquals(List.of("DE-6", "DE-61"), List.copyOf(avail(gbv1 + "&library=DE-6&library=DE-61&limit=2")
                .getAvailabilityList()).stream().sorted().toList());
        assertEquals(1, avail(gbv1 + "&limit=1").getAvailabilityList().size());
    }

    @Test
    void selfAndLocal() {
        // DE-61's own holding blocks, unless self is allowed
        AvailResponse response = avail("requester=DE-61&source=GBV&sourceid=1");
        assertTrue(response.hasSelfLibrary());
        assertTrue(response.isBlocked());
        assertEquals(Set.of("DE-61"), set(response.getSelfLibrary().keySet()));
        response = avail("requester=DE-61&source=GBV&sourceid=1&self_allowed=true");
        assertTrue(response.getAvailabilityList().contains("DE-61"));
        // DE-6 accepts itself: no block, and its holdings count as interlibrary
        response = avail("requester=DE-6&source=GBV&sourceid=1");
        assertTrue(response.hasSelfLibrary());
        assertEquals(false, response.isBlocked());
        assertTrue(response.getInterLibrary().containsKey("DE-6"));
        assertEquals(Set.of("DE-Mue15"), set(response.getLocalLibrary().keySet()));
        // DE-6 in the same place blocks DE-Mue15, unless local is allowed
        response = avail("requester=DE-Mue15&source=GBV&sourceid=5");
        assertEquals(Set.of("DE-6"), set(response.getLocalLibrary().keySet()));
        assertTrue(response.isBlocked());
        response = avail("requester=DE-Mue15&source=GBV&sourceid=5&local_allowed=true");
        assertEquals(false, response.isBlocked());
        // With local allowed, the answer keeps DE-6 before DE-38.
        assertEquals(List.of("DE-6", "DE-38"), List.copyOf(response.getAvailabilityList()));
        // DE-6-FL requests as DE-6 (requester rule), with the local libraries of DE-6
        response = avail("requester=DE-6-FL&source=GBV&sourceid=5&local_allowed=true");
        assertEquals(Response.Status.OK, response.getStatus());
        assertEquals("DE-6", ((java.util.Map<?, ?>) response.getMeta().get("requester")).get("isil"));
    }

    @Test
    void suppliersAndPriorities() {
        // in the service's domain, GBV holdings are answered by the domain; one by one without it
        AvailResponse response = avail("requester=DE-634&source=GBV&sourceid=1");
        assertTrue(response.getInterlibraryDomains().containsKey("GBV"));
        assertEquals(List.of("DE-634"), response.getMeta().get("self"));
        // The sub-library DE-6-101 ranks below its main library: subpriority 2 against 1.
        assertEquals(2, first(response.getInterLibrary().get("DE-6-101"), "subpriority"));
        assertEquals(1, first(response.getInterLibrary().get("DE-6"), "subpriority"));
        response = avail("requester=DE-634&source=GBV&sourceid=1&enable_domain=false");
        assertTrue(response.getInterLibrary().containsKey("DE-7"));
        assertEquals(List.of("DE-38", "DE-6"),
                List.copyOf(avail("requester=DE-634&source=GBV&sourceid=1&library=DE-6&library=DE-38&domain_allowed=true")
                        .getAvailabilityList()).stream().sorted().toList());
        // a requester of another domain gets no holdings of that domain's libraries
        response = avail("requester=DE-12&source=GBV&sourceid=1");
        assertEquals("GBV", ((java.util.Map<?, ?>) response.getMeta().get("requester")).get("domain"));
        assertTrue(response.getInterlibraryDomains().isEmpty());
        assertTrue(response.getInterLibrary().containsKey("DE-61"));
        // the preferred DE-61 comes first for DE-6, after its own holdings
        response = avail("requester=DE-6&source=GBV&sourceid=1&library=DE-61&library=DE-38");
        assertEquals(List.of("DE-61", "DE-38"), List.copyOf(response.getInterLibrary().keySet()).subList(2, 4));
        // Librarypriority 0 marks the preferred library.
        assertEquals(0, first(response.getInterLibrary().get("DE-61"), "librarypriority"));
    }

    @Test
    void modes() {
        AvailResponse response = avail("requester=DE-634&source=GBV&sourceid=1");
        assertEquals("loan", first(response.getInterLibrary().get("DE-6"), "mode"));
        // Mode is a single string for one mode and a list for several.
        assertEquals(List.of("loan", "copy"), first(response.getInterLibrary().get("DE-61"), "mode"));
        assertEquals("copy", first(response.getInterLibrary().get("DE-38"), "mode"));
        assertEquals(List.of("loan", "copy", "patron"),
                first(avail("requester=DE-634&source=GBV&sourceid=2").getInterLibrary().get("DE-6"), "mode"));
        // HBZ status p is "none": the holding is no interlibrary service
        response = avail("requester=DE-634&source=HBZ&sourceid=HT012345678");
        assertEquals(Set.of("DE-38"), set(response.getNonInterLibrary().keySet()));
        assertEquals("noninterlibrary", first(response.getNonInterLibrary().get("DE-38"), "type"));
        assertEquals(List.of("loan", "copy"), first(response.getInterLibrary().get("DE-6"), "mode"));
    }

    @Test
    void errors() {
        // A missing requester is an ERROR, while a missing record further down is only EMPTY.
        AvailResponse response = avail("source=GBV&sourceid=1");
        assertEquals(Response.Status.ERROR, response.getStatus());
        assertEquals("no requester ISIL given", response.getMessage());
        response = avail("requester=DE-4711&source=GBV&sourceid=1");
        assertEquals(Response.Status.ERROR, response.getStatus());
        assertEquals("unconfigured library DE-4711", response.getMessage());
        response = avail("requester=DE-6&source=GBV&sourceid=999");
        assertEquals(Response.Status.EMPTY, response.getStatus());
        assertTrue(response.getMessage().contains("GBV has no record for 999"));
        // When no record is found, the meta data holds no requester.
        assertNull(response.getMeta().get("requester"));
    }
}
