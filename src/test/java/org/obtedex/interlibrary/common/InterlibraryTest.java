/*
 * Starts an Interlibrary from settings built in code, naming an LDAP group provider class and a
 * pool size but no services. It checks that avail then answers with status EMPTY and a message,
 * not with an error. Try-with-resources closes the instance after the loop.
 */
package org.obtedex.interlibrary.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.action.avail.AvailAction;
import org.obtedex.interlibrary.action.avail.AvailRequest;
import org.obtedex.interlibrary.action.avail.AvailResponse;
import org.obtedex.interlibrary.api.action.Action;
import org.obtedex.interlibrary.api.action.Response;
import org.obtedex.interlibrary.common.util.ResponseHelper;

class InterlibraryTest {

    @Test
    void availWithoutServicesAnswersEmpty() {
        Settings settings = Settings.settingsBuilder()
                .put("group.ldap.class", "org.obtedex.interlibrary.ldap.LdapInterlibraryGroupProvider")
                .put("poolsize", "64")
                .build();
        try (Interlibrary interlibrary = new Interlibrary(settings)) {
            // init is called before any action lookup or execution.
            interlibrary.init();
            assertNotNull(interlibrary.getAction(Action.class));
            // A missing service and an unknown service name are both expected to give the same
            // EMPTY status and message prefix.
            for (String service : new String[] { null, "nosuchservice" }) {
                AvailRequest request = AvailRequest.builder()
                        .setService(service)
                        .setRequester(new DefaultRequester("DE-6"))
                        .setBibliographicDescription(DefaultBibliographicDescription.builder()
                                .setSource("GBV").setSourceId("1").build())
                        .build();
                AvailResponse response = interlibrary.execute(AvailAction.INSTANCE, request);
                assertEquals(Response.Status.EMPTY, response.getStatus());
                assertTrue(response.getMessage().startsWith("no services given in request"));
                // The JSON rendering writes the status in lower case, with a space on each side of
                // the colon.
                assertTrue(ResponseHelper.asJson(response).contains("\"status\" : \"empty\""));
            }
        }
    }
}
