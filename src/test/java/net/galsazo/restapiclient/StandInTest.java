/*
 * Base class for the integration tests. It starts one PfxStandIn per test class, configured with a
 * plain user, a two-factor user and proxy credentials, and it gives each test a new client that is
 * closed after the test. Partition names come from a static counter, so each client uses a name no
 * earlier client in the JVM used. Static helpers build maps, pull field values, add records,
 * record exchanges, expect failures and send bare status probes.
 */
package net.galsazo.restapiclient;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.galsazo.restapiclient.api.GeneralApi;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.stub.PfxStandIn;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/** Starts the stand-in Pfx server on a free port; each test gets a client on a partition of its own. */
public abstract class StandInTest {

    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret";
    protected static final String TFA_USER = "bob";
    /**
     * Generated once when the class loads, so the server and the tests that compute codes share
     * the same secret.
     */
    protected static final String TFA_SECRET = TimeBasedOneTimePasswordUtil.generateBase32Secret();
    protected static final String PROXY_USER = "proxy";
    protected static final String PROXY_PASSWORD = "proxy-secret";
    /**
     * Shared by all subclasses; incrementAndGet keeps names unique even if tests run in parallel.
     */
    private static final AtomicInteger PARTITIONS = new AtomicInteger();

    protected static PfxStandIn standIn;
    protected PfxClient client;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 picks a free port. The proxy credentials make the same server demand
        // Proxy-Authorization when it is used as a proxy.
        standIn = new PfxStandIn().user(USER, PASSWORD, null).user(TFA_USER, PASSWORD, TFA_SECRET)
                .proxyCredentials(PROXY_USER, PROXY_PASSWORD).start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    @BeforeEach
    void newClient() {
        client = newClient(standIn.url());
    }

    @AfterEach
    void closeClient() throws PfxClientException {
        // A test may already have closed the client itself; it is closed again here.
        client.close();
    }

    protected static PfxClient newClient(String url) {
        return new PfxClient(url, newPartition()).simpleAuthenticator(USER, PASSWORD);
    }

    protected static String newPartition() {
        // Names run p1, p2 and so on; the counter is only ever incremented.
        return "p" + PARTITIONS.incrementAndGet();
    }

    /**
     * Arguments alternate key and value, and each key must be a String; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    protected static BaseMap map(Object... keysAndValues) {
        BaseMap map = new BaseMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The values of one field of each record, in order. */
    protected static List<Object> field(List<? extends Map<String, Object>> records, String field) {
        // A record without the field contributes null, so the list keeps one entry per record.
        return records.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    protected BaseMap add(String typeCode, Object... keysAndValues) throws PfxClientException {
        return GeneralApi.add(client, typeCode, map(keysAndValues));
    }

    /** Records the status and the given request headers of every network exchange, as "code value value ...". */
    protected static Interceptor recorder(List<String> exchanges, String... headers) {
        // The entry is written only after the response arrives, so the list holds exchanges in
        // completion order; a header the request lacks appears as "null".
        return chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);
            StringBuilder exchange = new StringBuilder().append(response.code());
            for (String header : headers) {
                exchange.append(' ').append(request.header(header));
            }
            exchanges.add(exchange.toString());
            return response;
        };
    }

    protected static PfxClientException fails(Executable call) {
        // Returns the thrown exception so that callers can inspect its statuses and message; the
        // test fails if nothing is thrown or the exception has another type.
        return assertThrows(PfxClientException.class, call);
    }

    /** HTTP status of a plain POST to the partition's fetch/P carrying the given headers. */
    protected static int status(OkHttpClient http, String url, String partition, Map<String, String> headers) throws IOException {
        // Posts an empty JSON object and adds no authentication beyond the headers given.
        Request.Builder request = new Request.Builder().url(url + "/galsazo/" + partition + "/fetch/P")
                .post(RequestBody.create(PfxClient.JSON, "{}"));
        headers.forEach(request::header);
        // try-with-resources closes the response so its connection is released.
        try (Response response = http.newCall(request.build()).execute()) {
            return response.code();
        }
    }
}
