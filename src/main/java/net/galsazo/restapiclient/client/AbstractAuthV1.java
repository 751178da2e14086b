/*
 * Adds credentials to OkHttp requests, both before each call as an interceptor and again when a
 * server answers 401 as an authenticator. Subclasses supply the JWT, Authorization header and TFA
 * values, and addSecurityHeaders turns them into headers. It uses the JWT in place of basic auth
 * when one is set, and attaches a verification code when one is given or can be computed from a
 * secret.
 */
package net.galsazo.restapiclient.client;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public abstract class AbstractAuthV1 implements Authenticator, Interceptor {

	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	public static final String HTTP_HEADER_PRICEFXTFA = "GalsaZo-TFA";
	final static public String JWT_COOKIE_NAME = "X-GalsaZo-jwt";

	protected abstract String getAuthorizationHeader();

	protected abstract String getTfaVerificationCode();

	protected abstract String getTfaSecretToken();

	protected abstract String getJwt();

	@Override
	public Request authenticate(Route route, Response response) {
		Response prior = response.priorResponse();
		if (isUnauthorised(prior)) {
			if (getTfaVerificationCode() == null && getTfaSecretToken() == null) {
				return null;
			} else {
				// We already retried but still got 401. Access is denied.
				prior = prior.priorResponse();
				if (isUnauthorised(prior)) {
					return null;
				}
			}
		}

		return addSecurityHeaders(response.request());
	}

	private boolean isUnauthorised(Response response) {
		return response != null && response.code() == 401;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		return chain.proceed(addSecurityHeaders(chain.request()));
	}

	private Request addSecurityHeaders(Request request) {
		// header() replaces any existing value, so headers that intercept already set are
		// overwritten, not duplicated, when authenticate rebuilds the request.
		Request.Builder requestBuilder = request.newBuilder();

		if (getJwt() != null) {
			requestBuilder.header(JWT_COOKIE_NAME, getJwt());
		} else {
			requestBuilder.header(HTTP_HEADER_AUTHORIZATION, getAuthorizationHeader());
		}

		// add verification code when method was set
		String verificationCode = getVerificationCode();
		if (verificationCode != null) {
			requestBuilder.header(HTTP_HEADER_PRICEFXTFA, verificationCode);
		}
		return requestBuilder.build();
	}

	private String getVerificationCode() {
		String verificationCode = getTfaVerificationCode();
		if (verificationCode != null) {
			return verificationCode;
		}
		// in case that a secret was configured, calculate the time-based one time password
		String secret = getTfaSecretToken();
		if (secret != null) {
			try {
				// Computed from the current time on each call, so every request and retry carries
				// the code valid at that moment.
				return TimeBasedOneTimePasswordUtil.generateCurrentNumberString(secret);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Unable to generate verification code!", e);
			}
		}

		return null;
	}

	public static String authorizationHeaderValue(String partition, String user, String password) {
		// Joins partition and user with a slash, e.g. "p1" and "alice" give the login "p1/alice".
		return authorizationHeaderValue(partition + '/' + user, password);
	}

	public static String authorizationHeaderValue(String user, String password) {
		if (password != null) {
			return Credentials.basic(user, password, StandardCharsets.UTF_8);
		} else {
			// With no password, the user string is split at its first colon: "p1/alice:pw" gives
			// user "p1/alice" and password "pw", and with no colon the password is empty. This
			// branch uses the library's default charset, not UTF-8.
			int pwdIndex = user.indexOf(':');
			if (pwdIndex >= 0) {
				password = user.substring(pwdIndex + 1);
				user = user.substring(0, pwdIndex);
			} else {
				password = "";
			}
			return Credentials.basic(user, password);
		}
	}
}
