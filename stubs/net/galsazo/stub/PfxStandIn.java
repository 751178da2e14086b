/*
 * The stand-in for the Pfx server, for the tests and the README example: an HTTP(S) server on
 * 127.0.0.1 that answers the endpoints the library calls, from what the caller sent and from its
 * in-memory state (one Partition per partition name). This file holds the wire side: sign-in and
 * sessions (Basic login, JWT header or cookie, CSRF check, TFA codes), the optional proxy role,
 * TLS with a self-signed certificate for localhost, and the JSON envelope of answers and errors.
 * It is no copy of the real server: it keeps nothing on disk, knows no rights, roles or licences,
 * expires no session, and a proxied request is served here, not forwarded.
 */
package net.galsazo.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Each request goes through exchange, which first answers 407 when a proxy login is set and an
 * absolute-URL request lacks that exact Proxy-Authorization value. It then goes to serve, which
 * splits /galsazo/<partition>/<endpoint>/<args> and rejects a CSRF cookie that the same-named
 * header does not repeat. Next, authenticate takes the session token from the header, a Basic
 * login or the cookie, in that order. Ping swaps the session for a new token, logout drops it, and
 * every other endpoint goes to the Partition of that name, created on first use. A PfxError
 * becomes its envelope and HTTP code, and any other failure becomes a 400 with status -4.
 */
public class PfxStandIn implements AutoCloseable {

    /** Type code of the records that datamart.getrollups lists. */
    public static final String ROLLUP_TYPE_CODE = "DMR";

    static final ObjectMapper JSON = new ObjectMapper();
    static final String JWT_COOKIE = "X-GalsaZo-jwt";
    static final String CSRF_COOKIE = "X-GalsaZo-Csrf-Token";
    static final String TFA_HEADER = "GalsaZo-TFA";

    /** A failure answered as {"response":{"status":S,"data":message or entries}}, with optional top-level "errors". */
    static class PfxError extends RuntimeException {
        final int http, status;
        final Object data, errors;

        PfxError(int http, int status, Object data) {
            this(http, status, data, null);
        }

        PfxError(int http, int status, Object data, Object errors) {
            super(String.valueOf(data));
            this.http = http;
            this.status = status;
            this.data = data;
            this.errors = errors;
        }

        Map<String, Object> answer() {
            Map<String, Object> answer = envelope(status, data);
            if (errors != null) {
                answer.put("errors", errors);
            }
            return answer;
        }
    }

    /** An answer: a JSON value, or text / a file when contentType is given. */
    record Reply(Object json, String contentType, String text, String filename) {
        static Reply json(Object json) {
            return new Reply(json, null, null, null);
        }
    }

    private record User(String password, String tfaSecret) {}

    private record Session(String partition, String user) {}

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Partition> partitions = new ConcurrentHashMap<>();
    private String proxyAuthorization;
    private HttpServer server;
    private ExecutorService executor;
    private HandshakeCertificates clientCertificates;

    /** Adds a user; tfaSecret (base32) may be null. */
    public PfxStandIn user(String name, String password, String tfaSecret) {
        users.put(name, new User(password, tfaSecret));
        return this;
    }

    /** Makes proxied requests (absolute URL targets) need these proxy credentials. */
    public PfxStandIn proxyCredentials(String user, String password) {
        proxyAuthorization = "Basic " + base64(user + ":" + password);
        return this;
    }

    /** Starts on plain HTTP; port 0 takes a free one. */
    public PfxStandIn start(int port) throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Starts on HTTPS with a new self-signed certificate for localhost. */
    public PfxStandIn startTls(int port) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        return start(https);
    }

    private PfxStandIn start(HttpServer httpServer) {
        server = httpServer;
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return this;
    }

    /** Root URL for a PfxClient, e.g. http://localhost:8080 */
    public String url() {
        return (clientCertificates == null ? "http" : "https") + "://localhost:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Trust material for the client of a TLS stand-in (sslSocketFactory() and trustManager()). */
    public HandshakeCertificates clientCertificates() {
        return clientCertificates;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            if (uri.getScheme() != null && proxyAuthorization != null
                    && !proxyAuthorization.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                send(ex, 407, "text/plain; charset=utf-8", "Proxy authentication required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Reply reply;
            int code = 200;
            try {
                reply = serve(ex, uri, body);
            } catch (PfxError e) {
                code = e.http;
                reply = Reply.json(e.answer());
            } catch (RuntimeException | IOException e) {
                code = 400;
                reply = Reply.json(envelope(-4, "Bad request: " + e));
            }
            if (reply.filename != null) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + reply.filename + "\"");
            }
            if (reply.contentType != null) {
                send(ex, code, reply.contentType, reply.text.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply.json));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private Reply serve(HttpExchange ex, URI uri, byte[] body) throws IOException {
        // /galsazo/<partition>/<endpoint>[/<args>]
        List<String> path = new ArrayList<>(Arrays.asList(uri.getPath().split("/", -1)));
        if (path.size() < 4 || !"galsazo".equals(path.get(1))) {
            throw new PfxError(404, -1, "Unknown path: " + uri.getPath());
        }
        String partition = path.get(2);
        String endpoint = path.get(3);
        List<String> args = path.subList(4, path.size());

        Map<String, String> cookies = cookies(ex.getRequestHeaders().getFirst("Cookie"));
        String csrf = cookies.get(CSRF_COOKIE);
        if (csrf != null && !csrf.equals(ex.getRequestHeaders().getFirst(CSRF_COOKIE))) {
            throw new PfxError(403, -1, "CSRF token missing or wrong");
        }
        String token = authenticate(ex, partition, cookies);

        switch (endpoint) {
            case "ping":
                issueToken(ex, partition, sessions.remove(token).user);
                return Reply.json(envelope(0, new ArrayList<>()));
            case "logout":
                sessions.remove(token);
                return Reply.json(envelope(0, new ArrayList<>()));
            default:
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                Object request = contentType != null && contentType.startsWith("multipart/") ? body
                        : body.length == 0 ? null : JSON.readValue(body, Object.class);
                return partitions.computeIfAbsent(partition, p -> new Partition())
                        .handle(endpoint, args, query(uri.getRawQuery()), request, contentType);
        }
    }

    /** Answers the session token of the request, logging in on good Basic credentials; throws 401 otherwise. */
    private String authenticate(HttpExchange ex, String partition, Map<String, String> cookies) {
        String headerToken = ex.getRequestHeaders().getFirst(JWT_COOKIE);
        if (headerToken != null) {
            return valid(headerToken, partition);
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
            User user = users.get(login[0].substring(login[0].indexOf('/') + 1));
            if (!login[0].startsWith(partition + "/") || user == null || login.length < 2 || !user.password.equals(login[1])) {
                throw new PfxError(401, -5, "Login incorrect");
            }
            if (user.tfaSecret != null && !validTfa(user.tfaSecret, ex.getRequestHeaders().getFirst(TFA_HEADER))) {
                throw new PfxError(401, 106, "Invalid two-factor authentication code");
            }
            return issueToken(ex, partition, login[0].substring(partition.length() + 1));
        }
        String cookieToken = cookies.get(JWT_COOKIE);
        if (cookieToken != null) {
            return valid(cookieToken, partition);
        }
        throw new PfxError(401, -7, "Login required");
    }

    private String valid(String token, String partition) {
        Session session = sessions.get(token);
        if (session == null || !session.partition.equals(partition)) {
            throw new PfxError(401, -7, "Login required: session token is not valid");
        }
        return token;
    }

    private String issueToken(HttpExchange ex, String partition, String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(partition, user));
        ex.getResponseHeaders().add("Set-Cookie", JWT_COOKIE + "=" + token + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", CSRF_COOKIE + "=" + UUID.randomUUID() + "; Path=/");
        return token;
    }

    private static boolean validTfa(String secret, String code) {
        try {
            return code != null && code.matches("\\d{1,9}")
                    && TimeBasedOneTimePasswordUtil.validateCurrentNumber(secret, Integer.parseInt(code), 30_000);
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, Object> envelope(int status, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", status);
        response.put("data", data);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", response);
        return answer;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        return cookies;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] pair = parameter.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Usage: PfxStandIn port user password [proxyUser proxyPassword] */
    public static void main(String[] args) throws IOException {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: PfxStandIn <port> <user> <password> [<proxyUser> <proxyPassword>]");
            System.exit(2);
        }
        PfxStandIn standIn = new PfxStandIn().user(args[1], args[2], null);
        if (args.length == 5) {
            standIn.proxyCredentials(args[3], args[4]);
        }
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Pfx stand-in listening on " + standIn.url());
    }
}
