package net.galsazo.restapiclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galsazo.restapiclient.client.AbstractPfxAuthV1;
import net.galsazo.restapiclient.client.FileDownloadHandler;
import net.galsazo.restapiclient.client.PfxSession;
import net.galsazo.restapiclient.client.ProxyBasicAuthenticator;
import net.galsazo.restapiclient.client.SimplePfxAuthV1;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BatchRequest;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines REST client for one Pfx server instance and for one particular partition.
 * Its main responsibilities are:
 * <ol>
 * <li>To post data to Pfx to an API defined by the particular end point, and authenticate the request wit proper headers.</li>
 * <li>Keep track of JWT Token and Session ID.</li>
 * <li>Serialize Java data to a string which can be posted in the body. </li>
 * <li>Parse the binary/string response to a Map of String to Object.</li>
 * <li>Retry requests in case the there is a token refresh in progress(Server status=106)</li>
 * </ol>
 * <p>
 * OkHttp is used for HTTP client implementation, see https://square.github.io/okhttp for details.
 * Preemptive authentication is used in case of HTTPS/SSL connection, that is the authenticator is registered as
 * a network interceptor and runs on every request. For plain HTTP the authenticator only answers authentication
 * challenges of the server.
 */
public class PfxClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PfxClient.class);

    /**
     * Network operation timeout in seconds
     */
    private static final long DEFAULT_TIMEOUT = 30;

    /**
     * Default number of API call attempts
     */
    private static final int DEFAULT_MAX_RETRY = 3;

    /**
     * Interval between API call attempts in milliseconds
     */
    private static final long DEFAULT_RETRY_INTERVAL = 2000;

    /**
     * URI path (extension of the URL) of the Pfx REST API
     */
    private static final String GALSAZO_URI_PATH = "galsazo/";

    /**
     * URI path (extension of the URL) to sign on using SAML
     */
    private static final String SAML_SIGNON_URI_PATH = "/saml/signon/";

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd";

    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    public static final String HTTP_HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

    public static final String MIME_APPLICATION_JSON = "application/json";
    public static final String MIME_APPLICATION_JSON_UTF = "application/json; charset=utf-8";

    public static final MediaType JSON = MediaType.parse(MIME_APPLICATION_JSON_UTF);

    private static final Pattern FILENAME_PATTERN = Pattern.compile(".*filename=\"([^\"]+)\".*");

    /**
     * A reusable general purpose ObjectMapper.
     */
    public static ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setDateFormat(new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern()))
            .registerModule(new SimpleModule().addAbstractTypeMapping(Map.class, BaseMap.class));
    /**
     * Pfx server URL
     */
    protected String url = null;

    /**
     * Base URL of the partition REST API
     */
    protected HttpUrl baseUrl;

    /**
     * Pfx partition
     */
    protected String partition = null;

    /**
     * Timeout of network operations in seconds
     */
    protected long timeout = -1;

    /**
     * Maximum number of attempts in {@link #postWithRetry(String, Object)}
     */
    protected int maxRetry = DEFAULT_MAX_RETRY;

    /**
     * Interval between API call tries in milliseconds
     */
    protected long retryInterval = DEFAULT_RETRY_INTERVAL;

    /**
     * Size of chunks for chunked transfers
     */
    protected int chunkSize = -1;

    /**
     * Should gzip encoding be accepted when receiving response from the server?
     */
    protected boolean acceptGzipEncoding = true;

    /**
     * An OkHttp builder to be built with {@link #build()}. The OkHttp client may be tuned with low level options
     * by accessing the builder via {@link #getBuilder()}, if the provides API in {@link PfxClient} is not sufficient.
     */
    protected OkHttpClient.Builder builder;

    /**
     * Internal OkHttp client. Must be built using the {@link #build()} method before first use.
     */
    protected OkHttpClient client;

    /**
     * Allows to authenticate with PFX. Must be set using {@link #authenticator(AbstractPfxAuthV1)} method.
     */
    protected AbstractPfxAuthV1 authenticator;

    /**
     * If additional resources must be closed with this class, they can be registered here via {@link #addCloseable(AutoCloseable)}.
     */
    protected List<AutoCloseable> closables = new ArrayList<>(1);

    /**
     * How many calls were really done with this class.
     */
    protected LongAdder calls = new LongAdder();

    /**
     * Construct a client for one Pfx partition, with is available at @url path
     *
     * @param rootUrl   Pfx root URL
     * @param partition Partition name in the Pfx system
     */
    public PfxClient(String rootUrl, String partition) {
        // Must run first: authenticator() reads baseUrl.isHttps() to choose preemptive or
        // challenge-based authentication.
        environment(rootUrl, partition);

        PfxSession pfxSession = new PfxSession();
        // The same PfxSession is both cookie jar and network interceptor. updateJwtToken casts
        // client.cookieJar() back to PfxSession, so the cookie jar must not be replaced through
        // getBuilder().
        builder = new OkHttpClient.Builder().cookieJar(pfxSession);
        timeout(DEFAULT_TIMEOUT);

        //insert the pfxSession as first interceptor. Remove any other copy if already present
        List<Interceptor> interceptors = builder.networkInterceptors();
        // Keeps exactly one PfxSession, placed ahead of any interceptor already on the builder.
        interceptors.removeIf(x -> x instanceof PfxSession);
        interceptors.add(0, pfxSession);
    }

    /**
     * Sets the authenticator for this Pfx client.
     * @param authenticator authentication handler, e.g. {@link SimplePfxAuthV1} for Basic Authentication.
     * @return this instance for chaining
     */
    public PfxClient authenticator(AbstractPfxAuthV1 authenticator) {
        this.authenticator = authenticator;

        List<Interceptor> interceptors = builder.networkInterceptors();
        if (authenticator != null) {
            // For HTTPS the authenticator becomes the first network interceptor, so credentials go
            // on every request. For plain HTTP it only answers 401 challenges as the OkHttp
            // authenticator. updateJwtToken forwards new JWT values only to authenticators among
            // the network interceptors, that is, the HTTPS case. A null argument leaves any
            // earlier authenticator on the builder.
            boolean isPreemptiveAuthentication = baseUrl.isHttps();
            if (isPreemptiveAuthentication) {
                interceptors.removeIf(x -> x instanceof AbstractPfxAuthV1); //get rid of previous instances
                // Index 0 places it ahead of the PfxSession inserted by the constructor.
                interceptors.add(0, authenticator);
            } else {
                builder.authenticator(authenticator);
            }
        }

        return this;
    }

    /**
     * Shortcut for Basic Authentication, see {@link #authenticator(AbstractPfxAuthV1)} .
     *
     * @param username user name
     * @param password clear text password
     * @return this instance for chaining
     */
    public PfxClient simpleAuthenticator(String username, String password) {
        // Captures the partition current at this moment. A later environment() call does not
        // update it.
        SimplePfxAuthV1 auth = new SimplePfxAuthV1(partition);
        auth.setCredentials(username, password);
        return authenticator(auth);
    }

    /**
     * Builds the OkHttp client for usage. See {@link OkHttpClient.Builder#build()} for details.
     * @return  A {@link PfxClient} with non-null client. To maximize flexibility, it is not possible to change
     * a {@link OkHttpClient} instance afterwards; therefore, the {@link OkHttpClient.Builder} must be used directly for
     * such use cases.
     */
    public PfxClient build() {
        // Builder changes made after this call do not affect the built client until build() is
        // called again.
        this.client = builder.build();
        return this;
    }

    /**
     * Sets the environment (URL and partition) for this instance. May be called before {@link #build()}.
     * Changing the environment of a client instance is neither intended nor recommended.
     *
     * @param rootUrl root URL for Pfx. May end with slash (end-point) or not.
     * @param partition Pfx partition
     * @return this instance for chaining
     */
    public PfxClient environment(String rootUrl, String partition) {
        this.partition = partition;
        this.url = rootUrl;

        //normalize base URL
        String baseUrlStr = rootUrl;
        if (!baseUrlStr.endsWith("/")) {
            baseUrlStr += "/";
        }

        if (!baseUrlStr.endsWith(GALSAZO_URI_PATH)) {
            baseUrlStr += GALSAZO_URI_PATH;
        }

        // The trailing slash lets newBuilder(apiPath) resolve paths under the partition instead of
        // replacing its last segment.
        baseUrlStr += partition + "/";

        // HttpUrl.parse returns null for malformed URLs and for schemes other than http and https.
        this.baseUrl = HttpUrl.parse(baseUrlStr);
        if (baseUrl == null) {
            throw new IllegalArgumentException("unexpected url: " + baseUrlStr);
        }

        return this;
    }

    /**
     * Sets the proxy user credentials.
     *
     * @param user user name
     * @param password clear text password
     * @return this instance for chaining
     */
    public PfxClient proxyCredentials(String user, String password) {
        // A null user leaves any earlier proxy authenticator in place.
        if (user != null) {
            proxyAuthenticator(new ProxyBasicAuthenticator(user, password));
        }
        return this;
    }

    /**
     * Assigns a proxy authentication.
     *
     * @param proxyAuthenticator proxy authenticator
     * @return this instance for chaining
     */
    public PfxClient proxyAuthenticator(Authenticator proxyAuthenticator) {
        if (proxyAuthenticator != null) {
            builder.proxyAuthenticator(proxyAuthenticator);
        }
        return this;
    }

    /**
     * Set the logging level for all requests and responses.
     *
     * @param level Currently supported levels are {@link HttpLoggingInterceptor.Level#NONE},
     *              {@link HttpLoggingInterceptor.Level#BASIC}, {@link HttpLoggingInterceptor.Level#HEADERS},
     *              and {@link HttpLoggingInterceptor.Level#BODY}.
     * @return this instance for chaining
     */
    public PfxClient debug(HttpLoggingInterceptor.Level level) {
        if (level == null) {
            throw new IllegalArgumentException("Logging level cannot be null");
        }

        //erase existing instance
        this.builder.networkInterceptors().removeIf(x -> x instanceof HttpLoggingInterceptor);

        //create new instance
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // HEADERS and BODY levels print headers, so credentials and the JWT are masked.
        interceptor.redactHeader("Authorization");
        interceptor.redactHeader("Proxy-Authorization");
        interceptor.redactHeader("X-GalsaZo-jwt");

        if (level == HttpLoggingInterceptor.Level.BODY) {
            // The client requests identity encoding so logged bodies are readable. This stays in
            // effect if the level is later lowered, until acceptGzipEncoding(true) is called.
            acceptGzipEncoding = false; //has no sense
        }

        interceptor.setLevel(level);
        this.builder.addNetworkInterceptor(interceptor);
        return this;
    }

    /**
     * Set retry interval in millis for case of API call errors
     *
     * @param retryInterval Interval in millis
     * @return this instance for chaining
     */
    public PfxClient retryInterval(long retryInterval) {
        if (retryInterval < 0) {
            throw new IllegalArgumentException("retryInterval must be a non-negative number!");
        }
        this.retryInterval = retryInterval;
        return this;
    }

    /**
     * Sets the maximum number of attempts used by {@link #postWithRetry(String, Object)}.
     *
     * @param maxRetry maximum number of attempts
     * @return this instance for chaining
     */
    public PfxClient maxRetry(int maxRetry) {
        // Zero is accepted, but postWithRetry then makes no call and returns null.
        if (maxRetry < 0) {
            throw new IllegalArgumentException("maxRetry must be a non-negative number!");
        }

        this.maxRetry = maxRetry;
        return this;
    }

    /**
     * Assigns a proxy server to the receiver (http or socks type).
     *
     * @see java.net.Proxy
     * @see OkHttpClient.Builder#proxy
     */
    public PfxClient proxy(Proxy proxy) {
        builder.proxy(proxy);
        return this;
    }

    /**
     * Assigns a proxy server to the receiver.
     * String is expected to be in the form scheme://host:port.
     * (see example "http://proxy.example:8080" or "socks://proxy.example:8080")
     *
     * @param proxy proxy address
     * @return this instance for chaining
     * @see PfxClient#proxy(java.net.Proxy)
     */
    public PfxClient proxy(String proxy) {
        if (proxy != null && proxy.length() > 0) {
            Proxy.Type type;
            SocketAddress address;
            try {
                URI uri = new URI(proxy);

                // Matching uses startsWith on the upper-cased scheme, so "https" selects HTTP and
                // "socks5" selects SOCKS.
                if (uri.getScheme().toUpperCase().startsWith(Proxy.Type.HTTP.name())) {
                    type = Proxy.Type.HTTP;
                } else if (uri.getScheme().toUpperCase().startsWith(Proxy.Type.SOCKS.name())) {
                    type = Proxy.Type.SOCKS;
                } else {
                    throw new IllegalArgumentException("Proxy URL scheme must be http or socks, but: " + uri.getScheme());
                }

                // The host is resolved once, here, not per request. A URL without a port gives -1,
                // which InetSocketAddress rejects.
                address = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Unable to parse Proxy URL: " + proxy, e);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Unknown host in proxy URL: " + proxy, e);
            }
            builder.proxy(new Proxy(type, address));
        }
        return this;
    }

    /**
     * Sets the read timeout, and write timeout, and connect timeout in seconds.
     * Defaults to {@link #DEFAULT_TIMEOUT} seconds.
     *
     * @param timeout timeout in seconds
     * @return this instance for chaining
     */
    public PfxClient timeout(long timeout) {
        // The one value sets all three timeouts. OkHttp treats 0 as no timeout and rejects
        // negative values.
        this.timeout = timeout;
        builder
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS);
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Size of chunks for chunked transfers.
     *
     * @param chunkSize Size of chunks in bytes
     * @return this instance for chaining
     */
    public PfxClient chunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    /**
     * Enables or disables gzip encoding with the server.
     * To support gzip encoding, the server must support it.
     *
     * @param acceptGzipEncoding true to accept gzip encoded responses
     * @return this instance for chaining
     */
    public PfxClient acceptGzipEncoding(boolean acceptGzipEncoding) {
        this.acceptGzipEncoding = acceptGzipEncoding;
        return this;
    }

    /**
     * Registers an additional resource that should be closed with when this instance is closed.
     * @param closeable additional resource
     * @return this instance for chaining
     */
    public PfxClient addCloseable(AutoCloseable closeable) {
        // Resources that are equal are registered once, so each is closed once per close().
        if(!closables.contains(closeable)) {
            closables.add(closeable);
        }
        return this;
    }

    public String getPartition() {
        return partition;
    }

    public String getBaseUrl() {
        return baseUrl.toString();
    }

    public String getUrl() {
        return url;
    }

    private Request.Builder newRequest(String apiPath, Map<String, String> queryParams) {
        // A leading slash would resolve against the host root and drop the galsazo/partition
        // prefix.
        if (apiPath.startsWith("/")) {
            throw new IllegalArgumentException("apiPath cannot start with /");
        }

        //complete path
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder(apiPath);
        // newBuilder returns null when apiPath cannot be resolved as a URL reference.
        if (urlBuilder == null) {
            throw new IllegalArgumentException("unable to resolve apiPath: " + apiPath);
        }

        //add query parameters
        queryParams.forEach(urlBuilder::addQueryParameter);

        return new Request.Builder().url(urlBuilder.build());
    }

    public Request.Builder newRequest(String apiPath) {
        return newRequest(apiPath, Collections.emptyMap());
    }

    /**
     * Gets a POST call ready
     *
     * @param apiPath     API end point relative url, compatible with OkHttp client. Example: "data/querymanager/list
     * @param requestBody Request body object to be sent in POST, serialized to JSON using Jackson. A String is sent as it is, as ready-made JSON.
     * @return Call ready for execution
     */
    public Call newCall(String apiPath, Object requestBody) throws IllegalArgumentException {
        try {
            Request.Builder requestBuilder = newRequest(apiPath);

            // only POST
            String requestBodyStr = requestBody == null ? "" : requestBody instanceof String ? (String) requestBody : DEFAULT_OBJECT_MAPPER.writeValueAsString(requestBody);
            requestBuilder.post(RequestBody.create(JSON, requestBodyStr));

            // set proper content type
            if (requestBody instanceof String) {
                requestBuilder.addHeader(HTTP_HEADER_CONTENT_TYPE, MIME_APPLICATION_JSON_UTF);
            } else {
                requestBuilder.addHeader(HTTP_HEADER_ACCEPT, MIME_APPLICATION_JSON);
            }

            if (!acceptGzipEncoding) {
                // Without this header OkHttp requests gzip itself and decompresses the response
                // transparently.
                requestBuilder.addHeader("Accept-Encoding", "identity");
            }

            return newCall(requestBuilder.build());
        } catch (IOException e) {
            throw new IllegalArgumentException("newCall: requestBody cannot be serialized to String", e);
        }
    }

    public Call newCall(Request requestBody) {
        // Builds lazily on first use. Builder changes made after a build take effect only after
        // build() is called again.
        if (client == null) {
            build();
        }
        return client.newCall(requestBody);
    }

    /**
     * @see #post(Call , FileDownloadHandler)
     */
    public BaseMap post(String apiPath, Object requestBody) throws PfxClientException {
        return post(newCall(apiPath, requestBody), null);
    }

    public Response execute(Call call, FileDownloadHandler downloadHandler) throws PfxClientException, IOException {
        // The HTTP status is validated before the JWT cookie is read, so a failed call throws
        // without touching the token. updateJwtToken needs an authenticator and a built client.
        Response response = execute(call);
        ResponseBody responseBody = validateHttpResponse(response);
        updateJwtToken();

        // The body goes to the handler only when a handler is given and Content-Disposition
        // carries a quoted filename. Otherwise the response is returned for the caller to read. A
        // null return means the body was consumed here.
        String filename = downloadHandler == null ? null : parseFileName(response);
        if (filename != null) {
            try (InputStream is = responseBody.byteStream()){
                downloadHandler.handle(filename, is);
            } catch (Throwable e) {
                responseBody.close();
                throw new PfxClientException(String.format("Cannot handle the downloaded file %s", filename), e);
            }
            responseBody.close();
            return null;
        }
        return response;
    }

    /**
     * Makes an API call, and return the HTTP response as a string.
     *
     * @param call
     * @param downloadHandler if not null and the HTTP response contains a value for 'Content-Disposition' header
     *                        then the body of the response is interpreted as a file and is not parsed.
     *                        The file is sent to the {@link FileDownloadHandler} instance.
     * @return HTTP body of the response. If downloadHandler was not-null and the 'Content-Disposition' header was present
     * then an empty String will be returned
     * @throws PfxClientException
     * @see FileDownloadHandler
     */
    public String postReturningString(Call call, FileDownloadHandler downloadHandler) throws PfxClientException {
        try {
            Response response = execute(call, downloadHandler);
            // null from execute means the body went to the download handler.
            if (response == null) {
                return "";
            }
            // string() reads the whole body and closes it.
            return response.body().string();
        } catch (PfxClientException e) {
            throw e;
        } catch (IOException e) {
            checkCancelled(call, e);
            throw new PfxClientException(e.getMessage(), e);
        }
    }

    /**
     * Makes an API call and returns the response body.
     *
     * @param call
     * @param downloadHandler if not null and the HTTP response contains a value for 'Content-Disposition' header
     *                        then the body of the response is interpreted as a file and is not parsed.
     *                        The file is sent to the {@link FileDownloadHandler} instance.
     * @return Parsed JSON response body, or empty Map if downloadHandler was not-null and the 'Content-Disposition' header was present
     * @throws PfxClientException
     * @see FileDownloadHandler
     */
    public BaseMap post(Call call, FileDownloadHandler downloadHandler) throws PfxClientException {
        try {
            Response response = execute(call, downloadHandler);
            if (response == null) {
                return new BaseMap();
            }
            ResponseBody responseBody = response.body();
            // Map targets deserialize as BaseMap through the module registered on
            // DEFAULT_OBJECT_MAPPER.
            BaseMap responseBodyMap = DEFAULT_OBJECT_MAPPER.readValue(responseBody.charStream(), BaseMap.class);
            return validatePfxResponse(response.code(), responseBodyMap);
        } catch (PfxClientException e) {
            throw e;
        } catch (IOException e) {
            checkCancelled(call, e);
            throw new PfxClientException(e.getMessage(), e);
        }
    }

    /**
     * Posts a batch request and returns the parsed JSON list of results.
     *
     * @param apiPath API end point relative url
     * @param requestBody batch request
     * @return parsed response list
     * @throws PfxClientException
     */
    public List postBatch(String apiPath, BatchRequest requestBody) throws PfxClientException {
        Call call = newCall(apiPath, requestBody);

        try {
            // With no download handler, execute never returns null.
            Response response = execute(call, null);
            ResponseBody responseBody = response.body();
            return DEFAULT_OBJECT_MAPPER.readValue(responseBody.charStream(), List.class);
        } catch (PfxClientException e) {
            throw e;
        } catch (IOException e) {
            checkCancelled(call, e);
            throw new PfxClientException(e.getMessage(), e);
        }

    }

    /**
     * OkHttpClient code always throws IOException when cancelled while the request is running.
     * This method is to insure that it is rather a cancellation.
     * @param call
     * @param e
     * @throws PfxClientException
     */
    private void checkCancelled(Call call, IOException e) throws PfxClientException {
        // Any IOException on a cancelled call is reported as a cancellation. The server-side job
        // keeps running.
        if (call.isCanceled()) {
            throw new PfxClientException("Cancelled by the user, but the job is still running on the server!", e);
        }
    }

    /**
     * This funcion wraps #post(String, Object) for use in a retry loop.
     *
     * @param retry current attempt number
     * @param apiPath API end point relative url
     * @param request request body
     * @return the response, or null if token refresh (server status 106) is in progress and this was not the last attempt.
     * @throws IOException
     */
    public BaseMap post(int retry, String apiPath, Object request) throws IOException {
        try {
            return post(apiPath, request);
        } catch (PfxClientException e) {
            // Status 106 is retried only before the last attempt; on attempt maxRetry the
            // exception propagates. getServerStatus() is null when the exception carries no parsed
            // body, so those errors are never retried.
            if (retry != maxRetry && e.getServerStatus() != null && PfxStatus.CODE_TFA_ERROR == e.getServerStatus()) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Executes the call and counts it.
     * @see Call#execute()
     * @param call
     * @return
     * @throws IOException
     */
    protected Response execute(Call call) throws IOException {
        // Counts before executing, so failed and cancelled calls count too. logout() relies on
        // this count.
        calls.increment();
        return call.execute();
    }

    public BaseMap postWithRetry(String apiPath, Object request) throws IOException {
        BaseMap result = null;
        // Stops at the first non-null result. post(int, ...) returns null only for status 106
        // before the last attempt. Example: maxRetry 3 and retryInterval 2000 give at most 3 calls
        // and 2 waits, so about 4 s of sleeping. On attempt 3 a 106 is thrown. With maxRetry 0 no
        // call is made and null is returned.
        for(int i = 1; i <= maxRetry && result == null; i++) {
            result = post(i, apiPath, request);

            if (result == null) {
                //null means TOKEN_REFRESH occurred which is expected between calls when on SSO
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Unexpected interruption");
                }
            }
        }

        return result;
    }

    public ResponseBody validateHttpResponse(Response response) throws PfxClientException {
        ResponseBody responseBody = response.body();
        // A successful HTTP status with no body is still treated as a failure.
        if (response.isSuccessful() && responseBody != null) {
            return responseBody;
        }

        //tries to parse the response as a JSON
        String bodyString;
        try {
            bodyString = responseBody == null ? null : responseBody.string();
        } catch (IOException e) {
            if (authenticator.isUnauthorized(response) && authenticator.isJwt()) {
                //reset jwt token after a failed authentication so it can be retried
                authenticator.setJwt(null);
            }

            throw new PfxClientException("Cannot read response", e, response.code(), PfxStatus.CODE_FAILURE);
        }

        if (bodyString != null) {
            BaseMap responseBodyMap = null;
            try {
                // A body that is not JSON is ignored and the generic exception below is thrown. A
                // JSON body whose status is 0 or -8 also reaches the generic exception, because
                // the HTTP status was unsuccessful.
                responseBodyMap = DEFAULT_OBJECT_MAPPER.readValue(bodyString, BaseMap.class);
            } catch (Exception e) {
                //not a json.
            }

            if (responseBodyMap != null) {
                // Throws the detailed exception with the server message when the body carries an
                // error status.
                validatePfxResponse(response.code(), responseBodyMap);
            }
        }

        //default exception
        throw new PfxClientException(response.code(), PfxStatus.CODE_FAILURE, bodyString);
    }

    /**
     * Returns "response" field if it is a Map representing a PFX response, returns original Map if not.
     *
     * @return
     * @throws PfxClientException
     */
    private BaseMap validatePfxResponse(int httpStatus, BaseMap responseBodyMap) throws PfxClientException {
        if (responseBodyMap == null) {
            throw new PfxClientException("Empty response!");
        }

        // Results wrapped in a "response" object are unwrapped. Bodies without that wrapper are
        // returned as they are.
        BaseMap responseMap = responseBodyMap.getMapValue("response");
        if (responseMap == null) {
            //no wrapper response, but code is validated already
            return responseBodyMap;
        }

        Integer pfxStatus = responseMap.getIntValue("status");
        // A missing status counts as -1, which is an error. Only 0 (success) and -8 (warning)
        // pass.
        pfxStatus = pfxStatus == null ? PfxStatus.CODE_FAILURE : pfxStatus;
        if (pfxStatus != PfxStatus.CODE_SUCCESS && pfxStatus != PfxStatus.LOGIN_SUCCESS) {
            //neither success nor warning
            throw new PfxClientException(httpStatus, pfxStatus, responseBodyMap);
        }
        return responseMap;
    }

    public BaseMap logout() throws PfxClientException {
        //Logout only when a call was really done and the verification is not based on jwt token
        if (calls.longValue() != 0 && !authenticator.isJwt()) {
            return post("logout", new BaseMap());
        }
        return null;
    }

    private String parseFileName(Response response) {
        String contentDisposition = response.header(HTTP_CONTENT_DISPOSITION);
        if (contentDisposition != null) {
            Matcher matcher = FILENAME_PATTERN.matcher(contentDisposition);
            // Only a quoted filename matches. Example: attachment; filename="report.csv" yields
            // report.csv. An unquoted value or a filename* parameter yields null, so the body is
            // treated as a normal response.
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public static String getSingleSignOnUrl(String url, String partition, String samlConfigName, String relayState) {
        String baseUrlStr = StringUtils.defaultString(url);

        // normalize base URL
        if (!baseUrlStr.endsWith("/")) {
            baseUrlStr += "/";
        }

        /**
         * Link format: <url>/galsazo/<partition>/saml/signon/<samlConfigName>
         */
        return  StringUtils.isEmpty(url) || StringUtils.isEmpty(samlConfigName) || StringUtils.isEmpty(partition) ? null :
                baseUrlStr + GALSAZO_URI_PATH + partition + SAML_SIGNON_URI_PATH + samlConfigName + (relayState == null ? "" : "?RelayState=" + relayState);
    }

    /**
     * Sets jwt token from last response.
     * This method is thread-safe and there should be no problem with multiple request running concurrently.
     */
    public synchronized void updateJwtToken() {
        // Needs a built client. Only a non-empty value that differs from the current one is pushed
        // to every authenticator interceptor. Synchronized so concurrent responses do not
        // interleave the compare and the set.
        String prevJwt = authenticator.getJwt();
        String jwt = ((PfxSession) client.cookieJar()).getCookie("X-GalsaZo-jwt");
        if (!StringUtils.isEmpty(jwt) && !jwt.equals(prevJwt)) {
            //send the jwt token to all authenticators
            client.networkInterceptors().forEach(interceptor -> {
                if (interceptor instanceof AbstractPfxAuthV1) {
                    ((AbstractPfxAuthV1) interceptor).setJwt(jwt);
                }
            });
        }
    }

    /**
     * Perform a basic call to PFX so the JWT token is refreshed.
     * @throws PfxClientException
     */
    public void refreshJwtToken() throws PfxClientException {
        post("ping", new HashMap());
        updateJwtToken();
    }

    @Override
    public void close() throws PfxClientException {
        // Logout runs before the counter is reset, while it still reflects calls made. After the
        // reset a second close() skips logout.
        try {
            logout();

            calls = new LongAdder();
        } finally {
            for (AutoCloseable closeable : closables) {
                try {
                    // A failure is logged and does not stop the remaining resources from closing.
                    closeable.close();
                } catch (Exception e) {
                    log.warn(String.format("Unable to close %s", closeable), e);
                }
            }
        }
    }

    public OkHttpClient.Builder getBuilder() {
        return builder;
    }

    @Override
    public String toString() {
        return "Partition{" +
                "name='" + partition + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PfxClient client = (PfxClient) o;
        return Objects.equals(partition, client.partition) &&
                Objects.equals(url, client.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partition, url);
    }

    public static DateFormat buildDefaultDateFormat() {
        // A new instance per call, because SimpleDateFormat is not thread-safe. XXX prints Z for
        // the UTC offset.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
