/*
 * Keeps session cookies in memory for an OkHttp client. It also echoes the CSRF token cookie back
 * as a request header on every request.
 */
package net.galsazo.restapiclient.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class PfxSession implements CookieJar, Interceptor
{
    public static final String CSRF_TOKEN_COOKIE_NAME = "X-GalsaZo-Csrf-Token";

    /**
     * Keyed by cookie name only, so a newer cookie with the same name replaces the old one
     * whatever its domain or path.
     */
    private final Map<String, Cookie> cookieStore = new ConcurrentHashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies)
    {
        for (Cookie cookie : cookies)
        {
            cookieStore.put(cookie.name(), cookie);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url)
    {
        // Every stored cookie is offered for any URL, in a new list.
        return new ArrayList<>(cookieStore.values());
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException
    {
        return chain.proceed(addCsrfHeader(chain.request()));
    }

    private Request addCsrfHeader(Request request)
    {
        Cookie token = cookieStore.get(CSRF_TOKEN_COOKIE_NAME);
        if (token != null)
        {
            // addHeader appends, so a request that already has this header gets a second value.
            return request.newBuilder().addHeader(CSRF_TOKEN_COOKIE_NAME, token.value()).build();
        }
        return request;
    }

    public String getCookie(String cookie)
    {
        if (cookieStore.get(cookie) != null)
            return cookieStore.get(cookie).value();

        return null;
    }
}
