/*
 * Answers a proxy 407 challenge by resending the request with a basic Proxy-Authorization header.
 * The header is built once, from the given credentials.
 */
package net.galsazo.restapiclient.client;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class ProxyBasicAuthenticator implements Authenticator
{
    public static String HTTP_HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

    private String authHeader;

    public ProxyBasicAuthenticator(String user, String password)
    {
        // A null password means the user string may hold "user:password", which is split at the
        // first colon.
        authHeader = AbstractPfxAuthV1.authorizationHeaderValue(user, password);
    }

    @Override
    public Request authenticate(Route route, Response response)
    {
        if (response.priorResponse() != null && response.priorResponse().code() == 407)
        {
            // if we already failed with these credentials, don't retry.
            return null;
        }

        // header replaces any earlier Proxy-Authorization value on the resent request.
        return response.request().newBuilder()
                .header(HTTP_HEADER_PROXY_AUTHORIZATION, authHeader)
                .build();
    }
}
