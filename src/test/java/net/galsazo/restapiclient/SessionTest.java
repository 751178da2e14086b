package net.galsazo.restapiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.api.GeneralApi;
import net.galsazo.restapiclient.client.PfxSession;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.stub.PfxStandIn;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;

/** Sign-in over plain HTTP, errors and close(). */
class SessionTest extends StandInTest {

    @Test
    void signInAnswersTheChallengeThenRidesOnTheSessionCookie() throws Exception {
        List<String> exchanges = new ArrayList<>();
        // Records the Authorization header of each network exchange made by this test's own
        // client.
        client.getBuilder().addNetworkInterceptor(recorder(exchanges, "Authorization"));
        GeneralApi.fetch(client, "P");
        GeneralApi.fetch(client, "P");

        // The Basic login text is partition/user:password, Base64-encoded as UTF-8; on partition
        // p3 it would read p3/USER:PASSWORD.
        String login = client.getPartition() + "/" + USER + ":" + PASSWORD;
        // The first request goes without credentials and gets 401, the retry carries Basic, and
        // the second fetch rides on the session cookie with no Authorization.
        assertEquals(List.of("401 null", "200 Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)),
                "200 null"), exchanges);
    }

    @Test
    void wrongPasswordIsUnauthorizedWithTheServerMessage() {
        PfxClient wrong = new PfxClient(standIn.url(), "p").simpleAuthenticator(USER, "wrong");
        PfxClientException e = fails(() -> GeneralApi.fetch(wrong, "P"));
        assertTrue(e.isUnauthorized());
        assertEquals("Login incorrect", e.getMessage());
    }

    @Test
    void errorsCarryStatusesAndTheServerMessages() throws Exception {
        // The public constructor accepts any operator string; the server rejects this one with
        // HTTP 400 and -4 in both status fields.
        PfxClientException fromData = fails(() -> GeneralApi.fetch(client, "P", new FieldCriteria("bogus", "sku", 1)));
        assertEquals(400, fromData.getHttpStatus());
        assertEquals(-4, fromData.getPfxStatus());
        assertEquals(-4, fromData.getServerStatus());
        assertEquals("Unknown criteria operator: bogus", fromData.getMessage());

        // The second row has an empty sku, so the load fails with the server's own message.
        PfxClientException fromEntries = fails(() -> GeneralApi.loadData(client, "P",
                List.of(List.of("A"), List.of("")), List.of("sku"), false, null));
        assertEquals("sku is required", fromEntries.getMessage());

        // For a record missing its sku, the message joins the field name and the error text as
        // "sku: required".
        PfxClientException fromErrors = fails(() -> add("P", "label", "no sku"));
        assertEquals("sku: required", fromErrors.getMessage());
        assertEquals(-4, fromErrors.getServerStatus());

        assertEquals(404, fails(() -> GeneralApi.deleteId(client, "999.P")).getHttpStatus());
    }

    @Test
    void closeLogsOutAndClosesEveryRegisteredResource() throws Exception {
        GeneralApi.fetch(client, "P");
        // The client's cookie jar is its PfxSession, which holds the JWT cookie set at sign-in.
        String token = ((PfxSession) client.getBuilder().build().cookieJar()).getCookie("X-GalsaZo-jwt");
        OkHttpClient http = new OkHttpClient();
        assertEquals(200, status(http, standIn.url(), client.getPartition(), Map.of("X-GalsaZo-jwt", token)));

        List<String> closed = new ArrayList<>();
        // The first closeable throws, yet the second still runs and close() itself completes, so a
        // failing resource does not stop the others.
        client.addCloseable(() -> {
            throw new IllegalStateException("cannot close");
        });
        client.addCloseable(() -> closed.add("second"));
        client.close();

        // After close the same token gets 401, which shows that close logged the session out.
        assertEquals(401, status(http, standIn.url(), client.getPartition(), Map.of("X-GalsaZo-jwt", token)));
        assertEquals(List.of("second"), closed);
        assertNull(client.logout());
    }

    @Test
    void closeClosesTheResourcesEvenWhenLogoutFails() throws Exception {
        // A separate server that is stopped after sign-in, so that the logout inside close fails.
        PfxStandIn gone = new PfxStandIn().user(USER, PASSWORD, null).start(0);
        PfxClient lost = newClient(gone.url());
        GeneralApi.fetch(lost, "P");
        gone.close();
        List<String> closed = new ArrayList<>();
        lost.addCloseable(() -> closed.add("resource"));

        // close throws for the failed logout, but the registered resource has already been closed.
        fails(lost::close);
        assertEquals(List.of("resource"), closed);
    }
}
