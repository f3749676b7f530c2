/*
 * Tests AvailResponse. It checks how an ISIL added to several sections stays in the first section
 * it entered, how self-only borrowing also adds self services to the interlibrary section, that a
 * copied request keeps its service and validation, and how the requester's flags and the request
 * size shape the availability lists. Each test builds a fresh response with the same six sections.
 */
package org.obtedex.interlibrary.action.avail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obtedex.interlibrary.api.LibraryService;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.common.DefaultLibraryService;
import org.obtedex.interlibrary.common.DefaultRequester;

class AvailResponseTest {

    /**
     * One library service per call, with the ISIL repeated in the map and in the service's
     * identifier.
     */
    static List<LibraryService> services(String isil) {
        Map<String, Object> map = new LinkedHashMap<>(Map.of("type", "interlibrary", "mode", "loan",
                "carriertype", "volume", "isil", isil));
        return List.of(new DefaultLibraryService(map, isil + "/1", "NRW", 0, 1, 1));
    }

    /**
     * The three flags go straight to the requester, so each test picks which sections the lists
     * may include.
     */
    static AvailResponse response(boolean self, boolean local, boolean domain, int size) {
        AvailRequest request = AvailRequest.builder()
                .setRequester(new DefaultRequester("DE-6", self, local, domain))
                .setBibliographicDescription(DefaultBibliographicDescription.builder().setSource("GBV").setSourceId("1").build())
                .setSize(size)
                .build();
        AvailResponse response = new AvailResponse(request, Response.Status.OK, "NRW", null);
        response.addToSelf("S", "self", services("S"), false);
        response.addToLocal("L", "local", services("L"), false);
        response.addToInterlibrary("I", "inter", services("I"), false);
        response.addToInterlibraryDomains("D", "domain", services("D"), false);
        response.addToNonInterlibrary("N", "non", services("N"), false);
        response.addToLastResortInterlibrary("R", "resort", services("R"), false);
        // an ISIL keeps the first section it was added to
        response.addToLocal("S", "self", services("S2"), false);
        response.addToNonInterlibrary("I", "inter", services("I2"), false);
        response.addToLastResortInterlibrary("L", "local", services("L2"), false);
        return response;
    }

    @Test
    void sectionPrecedence() {
        AvailResponse response = response(false, false, false, 0);
        assertEquals(2, response.getSelfLibrary().get("S").size());
        assertEquals(2, response.getInterLibrary().get("I").size());
        assertEquals(2, response.getLocalLibrary().get("L").size());
        assertEquals(List.of("N"), List.copyOf(response.getNonInterLibrary().keySet()));
        assertEquals(List.of("R"), List.copyOf(response.getLastResortLibrary().keySet()));
        // self borrowing only also counts the self services as interlibrary
        response.addToSelf("S", "self", services("S3"), true);
        // The second S is appended after I, which shows insertion order is kept.
        assertEquals(List.of("I", "S"), List.copyOf(response.getInterLibrary().keySet()));
    }

    @Test
    void requestCopyKeepsServiceAndValidation() {
        AvailRequest request = AvailRequest.builder().setService("gbv").setValidated(true).build();
        AvailRequest copy = AvailRequest.builder(request).build();
        assertEquals("gbv", copy.getService());
        assertEquals(true, copy.isValidated());
    }

    @Test
    void availabilityListsFollowTheRequester() {
        // With every flag false, only interlibrary counts: I.
        assertEquals(List.of("I"), List.copyOf(response(false, false, false, 0).getAvailabilityList()));
        // With every flag set, the list runs self, local, interlibrary, domains: S, L, I, D.
        assertEquals(List.of("S", "L", "I", "D"), List.copyOf(response(true, true, true, 0).getAvailabilityList()));
        // A size of 2 cuts the same list to its first two entries, S and L.
        assertEquals(List.of("S", "L"), List.copyOf(response(true, true, true, 2).getAvailabilityList()));
        // The extended list adds non-interlibrary and last-resort sections after the interlibrary
        // ones, N and R here.
        assertEquals(List.of("I", "N", "R"), List.copyOf(response(false, false, false, 0).getExtendedAvailabilityList()));
        // self and domain set with local unset: S, I, D, N, R, without L.
        assertEquals(List.of("S", "I", "D", "N", "R"),
                List.copyOf(response(true, false, true, 0).getExtendedAvailabilityList()));
    }
}
