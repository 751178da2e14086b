/*
 * Integration tests of the client's transport and sign-in. They run against two PfxStandIn
 * servers: a TLS one started once for this class and the plain-HTTP one inherited from
 * StandInTest. Network interceptors built by recorder capture each exchange's status and chosen
 * request headers, so the tests can assert which credential travelled on which request. The cases
 * are JWT signing after a first Basic sign-in, CSRF cookie echoing, two-factor sign-in with retry
 * counting, proxy challenges, redacted debug logging, and AuthV1 used on bare OkHttp clients.
 */
package net.galsazo.restapiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.galsazo.restapiclient.api.GeneralApi;
import net.galsazo.restapiclient.client.AuthV1;
import net.galsazo.restapiclient.client.SimplePfxAuthV1;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.stub.PfxStandIn;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.tls.HandshakeCertificates;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTPS with JWT, CSRF, two-factor sign-in and retries, proxy, debug logging and AuthV1. */
class ConnectionTest extends StandInTest {

    /**
     * TLS server shared by every test here; startTls starts it and stopTls closes it, separately
     * from the inherited plain server.
     */
    private static PfxStandIn tls;

    @BeforeAll
    static void startTls() throws IOException {
        // Only USER is registered, with a null two-factor argument. Port 0 asks for any free port,
        // which tls.url() then reports.
        tls = new PfxStandIn().user(USER, PASSWORD, null).startTls(0);
    }

    @AfterAll
    static void stopTls() {
        tls.close();
    }

    /**
     * Builds a client on the fixed partition "tls" that trusts the server's certificates. The
     * credentials are set on the authenticator the caller passes in, so the caller keeps a handle
     * for reading the JWT later.
     */
    private static PfxClient httpsClient(SimplePfxAuthV1 auth) {
        auth.setCredentials(USER, PASSWORD);
        PfxClient https = new PfxClient(tls.url(), "tls").authenticator(auth);
        // Installs the server's own trust material so that the TLS handshake accepts its
        // certificate.
        https.getBuilder().sslSocketFactory(tls.clientCertificates().sslSocketFactory(), tls.clientCertificates().trustManager());
        return https;
    }

    @Test
    void httpsSendsCredentialsFirstThenSignsWithTheJwt() throws Exception {
        SimplePfxAuthV1 auth = new SimplePfxAuthV1("tls");
        PfxClient https = httpsClient(auth);
        List<String> basic = new ArrayList<>();
        List<String> jwt = new ArrayList<>();
        // Two recorders log the Authorization header and the X-GalsaZo-jwt header of each exchange
        // in separate lists.
        https.getBuilder().addNetworkInterceptor(recorder(basic, "Authorization")).addNetworkInterceptor(recorder(jwt, "X-GalsaZo-jwt"));

        GeneralApi.fetch(https, "P");
        String first = auth.getJwt();
        assertNotNull(first);
        GeneralApi.fetch(https, "P");
        // Over HTTPS no 401 precedes the first call, unlike plain HTTP in SessionTest. The first
        // call carries Basic and no JWT, and the second carries the JWT from the first answer and
        // no Authorization.
        assertEquals(List.of("200 " + auth.getAuthorizationHeader(), "200 null"), basic);
        assertEquals(List.of("200 null", "200 " + first), jwt);

        // The refreshed token must differ from the first one, and it still gets 200 after close(),
        // whereas in SessionTest close() turns the session token into a 401.
        https.refreshJwtToken();
        String refreshed = auth.getJwt();
        assertNotEquals(first, refreshed);
        https.close();
        HandshakeCertificates trust = tls.clientCertificates();
        // Bare OkHttp client with only the trust settings, so the 200 depends on the JWT header
        // alone.
        OkHttpClient http = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        assertEquals(200, status(http, tls.url(), "tls", Map.of("X-GalsaZo-jwt", refreshed)));
    }

    @Test
    void csrfCookieGoesBackAsAHeader() throws Exception {
        List<String> exchanges = new ArrayList<>();
        // Records the CSRF header and the Cookie header of each request.
        client.getBuilder().addNetworkInterceptor(recorder(exchanges, "X-GalsaZo-Csrf-Token", "Cookie"));
        GeneralApi.fetch(client, "P");
        GeneralApi.fetch(client, "P");
        // Index 2 is the third exchange: the 401 challenge, the signed-in first fetch, then the
        // second fetch. Splitting into at most three parts keeps the whole Cookie header, spaces
        // included, in last[2].
        String[] last = exchanges.get(2).split(" ", 3);
        assertEquals("200", last[0]);
        // The CSRF header must equal the cookie of the same name, so the token the server set went
        // back both as a cookie and as a header.
        assertTrue(last[2].contains("X-GalsaZo-Csrf-Token=" + last[1]), exchanges.get(2));
    }

    @Test
    void twoFactorSignInAndRetries() throws Exception {
        // Each of the three clients gets a fresh partition, so no session from one sign-in is
        // reused by the next.
        PfxClient secret = new PfxClient(standIn.url(), newPartition());
        SimplePfxAuthV1 bySecret = new SimplePfxAuthV1(secret.getPartition());
        bySecret.setCredentials(TFA_USER, PASSWORD);
        bySecret.setTfaToken(TFA_SECRET);
        assertNotNull(GeneralApi.fetch(secret.authenticator(bySecret), "P"));

        PfxClient code = new PfxClient(standIn.url(), newPartition());
        SimplePfxAuthV1 byCode = new SimplePfxAuthV1(code.getPartition());
        byCode.setCredentials(TFA_USER, PASSWORD);
        // The code is computed from the same secret for the current time window, as an alternative
        // to handing over the secret itself.
        byCode.setTfaVerificationCode(TimeBasedOneTimePasswordUtil.generateCurrentNumberString(TFA_SECRET));
        assertNotNull(GeneralApi.fetch(code.authenticator(byCode), "P"));

        // maxRetry(3) with a zero interval runs the failing attempts back to back.
        PfxClient wrong = new PfxClient(standIn.url(), newPartition()).maxRetry(3).retryInterval(0);
        SimplePfxAuthV1 byWrongCode = new SimplePfxAuthV1(wrong.getPartition());
        byWrongCode.setCredentials(TFA_USER, PASSWORD);
        byWrongCode.setTfaVerificationCode("wrong");
        AtomicInteger attempts = new AtomicInteger();
        // An application interceptor sees each logical call once, not the follow-up exchanges of
        // sign-in, so it counts tries of postWithRetry.
        wrong.authenticator(byWrongCode).getBuilder().addInterceptor(chain -> {
            attempts.incrementAndGet();
            return chain.proceed(chain.request());
        });
        PfxClientException e = fails(() -> wrong.postWithRetry("fetch/P", new BaseMap()));
        assertEquals(106, e.getServerStatus());
        // Three attempts were made, matching maxRetry, and the exception kept the server's own
        // status.
        assertEquals(3, attempts.get());

        attempts.set(0);
        // With maxRetry(0) no attempt is made at all, and postWithRetry returns null instead of
        // throwing.
        assertNull(wrong.maxRetry(0).postWithRetry("fetch/P", new BaseMap()));
        assertEquals(0, attempts.get());
    }

    @Test
    void proxyWithCredentialsIsPassedAfterItsChallenge() throws Exception {
        List<String> exchanges = new ArrayList<>();
        client.proxy("http://localhost:" + standIn.port()).proxyCredentials(PROXY_USER, PROXY_PASSWORD)
                .getBuilder().addNetworkInterceptor(recorder(exchanges, "Proxy-Authorization"));
        GeneralApi.fetch(client, "P");
        // The first request goes without Proxy-Authorization and gets 407; the Basic proxy
        // credentials are added only in answer to that challenge.
        assertEquals("407 null", exchanges.get(0));
        assertTrue(exchanges.get(exchanges.size() - 1).startsWith("200 Basic "));

        PfxClient noCredentials = newClient(standIn.url()).proxy("http://localhost:" + standIn.port());
        PfxClientException e = fails(() -> GeneralApi.fetch(noCredentials, "P"));
        assertEquals(407, e.getHttpStatus());
        // Without proxy credentials the 407 surfaces as an exception that carries the HTTP status,
        // a fixed message and the response body.
        assertEquals("HTTP request failed, HTTP status code: 407 FAILURE", e.getMessage());
        assertEquals("Proxy authentication required", e.getBodyString());

        exchanges.clear();
        PfxClient wrong = newClient(standIn.url()).proxy("http://localhost:" + standIn.port()).proxyCredentials(PROXY_USER, "wrong");
        wrong.getBuilder().addNetworkInterceptor(recorder(exchanges, "Proxy-Authorization"));
        assertEquals(407, fails(() -> GeneralApi.fetch(wrong, "P")).getHttpStatus());
        // With a wrong proxy password there are exactly two exchanges, the bare request and one
        // retry, so the client does not loop on repeated 407s.
        assertEquals(2, exchanges.size());

        // An ftp proxy URL is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.proxy("ftp://localhost:1"));
    }

    @Test
    void debugLogsCallsWithCredentialsRedacted() throws Exception {
        List<String> lines = new ArrayList<>();
        // Collects the messages logged under OkHttpClient's logger name, which is where the debug
        // logging is expected to write.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger okhttp = Logger.getLogger(OkHttpClient.class.getName());
        okhttp.addHandler(handler);
        // The finally removes the handler so that later tests in the same JVM stop feeding this
        // list.
        try {
            client.proxy("http://localhost:" + standIn.port()).proxyCredentials(PROXY_USER, PROXY_PASSWORD)
                    .debug(HttpLoggingInterceptor.Level.BODY);
            GeneralApi.fetch(client, "P");
            PfxClient https = httpsClient(new SimplePfxAuthV1("tls")).debug(HttpLoggingInterceptor.Level.HEADERS);
            GeneralApi.fetch(https, "P");
            GeneralApi.fetch(https, "P");
        } finally {
            okhttp.removeHandler(handler);
        }
        assertTrue(lines.contains("Authorization: ██"), lines.toString());
        assertTrue(lines.contains("Proxy-Authorization: ██"), lines.toString());
        assertTrue(lines.contains("X-GalsaZo-jwt: ██"), lines.toString());
        assertTrue(lines.contains("Accept-Encoding: identity"), lines.toString());
        // No logged line may show a Basic value, or a JWT value made of anything other than the
        // redaction mark.
        assertFalse(lines.stream().anyMatch(line -> line.matches("(Proxy-)?Authorization: Basic.*|X-GalsaZo-jwt: [^█]*")));
    }

    @Test
    void authV1SignsPlainOkHttpCalls() throws Exception {
        String partition = newPartition();
        // AuthV1 is used on bare OkHttp clients: first as an interceptor with Basic credentials,
        // then with a JWT, then as an authenticator for two-factor sign-in.
        AuthV1 basic = new AuthV1().basicCredentials(partition, USER, PASSWORD);
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(basic).build();
        Request request = new Request.Builder().url(standIn.url() + "/galsazo/" + partition + "/fetch/P")
                .post(okhttp3.RequestBody.create(PfxClient.JSON, "{}")).build();
        String token;
        try (Response response = http.newCall(request).execute()) {
            assertEquals(200, response.code());
            // Splitting at '=' and ';' turns "name=value; Path=/" into name, value, and so on, so
            // index 1 is the cookie value of the first Set-Cookie header.
            token = response.headers("Set-Cookie").get(0).split("[=;]")[1];
        }
        OkHttpClient byJwt = new OkHttpClient.Builder().addInterceptor(new AuthV1().setJwt(token)).build();
        assertEquals(200, byJwt.newCall(request).execute().code());

        AuthV1 tfa = new AuthV1().basicCredentials(partition, TFA_USER, PASSWORD).setTfaSecretToken(TFA_SECRET);
        // As an authenticator, AuthV1 is consulted only after the server answers 401, so this
        // request first goes out unsigned.
        OkHttpClient byTfa = new OkHttpClient.Builder().authenticator(tfa).build();
        assertEquals(200, byTfa.newCall(request).execute().code());
    }
}
