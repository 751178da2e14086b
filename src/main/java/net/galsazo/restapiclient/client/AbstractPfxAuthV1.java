/*
 * Adds credentials to every request as an OkHttp interceptor and adds them again after a 401 as an
 * authenticator, with subclasses supplying the stored values. A JWT, when present, is the only
 * credential sent. Otherwise the encoded basic header and a TFA code go out. The partition is put
 * before user names when credentials are encoded.
 */
package net.galsazo.restapiclient.client;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPfxAuthV1 implements Authenticator, Interceptor
{

    protected abstract String getAuthorizationHeader();
    protected abstract String getTfaVerificationCode();
    protected abstract String getTfaToken();
    public abstract String getJwt();

    public abstract void setCredentials(String user, String password);
    public abstract void setTfaToken(String tfaToken);
    public abstract void setJwt(String jwt);

    protected String partition;

    public AbstractPfxAuthV1(String partition)
    {
        this.partition = partition;
    }

    @Override
    public Request authenticate(Route route, Response response)
    {
        // Counts earlier 401s: without a TFA code or token only one retry is made, and with one,
        // two retries are made. E.g. with a token, the first 401 has no prior response and
        // retries. The second sees only one earlier 401 and retries, and the third stops.
        Response prior = response.priorResponse();
        if (isUnauthorized(prior))
        {
            if (getTfaVerificationCode() == null && getTfaToken() == null)
            {
                return null;
            }
            else
            {
                prior = prior.priorResponse();
                if (isUnauthorized(prior))
                {
                    return null;
                }
                // else keep going
            }
        }
        return addSecurityHeaders(response.request());
    }

    public boolean isUnauthorized(Response response)
    {
        return response != null && response.code() == 401;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException
    {
        return chain.proceed(addSecurityHeaders(chain.request()));
    }

    private Request addSecurityHeaders(Request request)
    {
        Request.Builder builder = request.newBuilder();

        // header replaces any existing value, so adding the headers again on a retry leaves one
        // copy of each.
        if (getJwt() != null)
        {
            builder.header("X-GalsaZo-jwt", getJwt());
        }
        else
        {
            String authorizationHeader = getAuthorizationHeader();

            if (authorizationHeader != null)
            {
                builder.header("Authorization", authorizationHeader);
            }

            // A failure to generate the TFA code is swallowed, so the request still goes out with
            // only the Authorization header.
            try
            {
                String code = getVerificationCode();
                if (code != null)
                {
                    builder.header("GalsaZo-TFA", code);
                }
            }
            catch (Exception ignored) {}
        }

        return builder.build();
    }

    private String getVerificationCode()
    {
        // A fixed verification code wins over the secret token. The token yields the current
        // time-based code, and any failure is rethrown as an unchecked exception.
        String tfaVerificationCode = getTfaVerificationCode();

        if (tfaVerificationCode != null)
        {
            return tfaVerificationCode;
        }
        else
        {
            String tfaSecretToken = getTfaToken();

            if (tfaSecretToken != null)
            {
                try
                {
                    return TimeBasedOneTimePasswordUtil.generateCurrentNumberString(tfaSecretToken);
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Unable to generate verification code!", e);
                }
            }
        }

        return null;
    }

    public String pfxAuthorizationHeaderValue(String user, String password)
    {
        // Puts the partition first, so partition "p1" and user "u1" are encoded as basic
        // credentials for "p1/u1".
        return authorizationHeaderValue(partition + "/" + user, password);
    }

    public static String authorizationHeaderValue(String user, String password)
    {
        // With a password, the pair is encoded as UTF-8.
        if (password != null)
        {
            return Credentials.basic(user, password, StandardCharsets.UTF_8);
        }
        else
        {
            // Without one, the user is split at its first colon, so "u1:pw" gives "u1" and "pw"
            // and a bare "u1" gives an empty password. This pair is encoded in OkHttp's default
            // charset.
            int pwdIndex = user.indexOf(':');

            if (pwdIndex >= 0)
            {
                password = user.substring(pwdIndex + 1);
                user = user.substring(0, pwdIndex);
            }
            else
            {
                password = "";
            }

            return Credentials.basic(user, password);
        }
    }

    public boolean isJwt()
    {
        return !StringUtils.isEmpty(getJwt());
    }

    public boolean isTfa()
    {
        return !StringUtils.isEmpty(getTfaToken());
    }

    public boolean isPassword()
    {
        return getAuthorizationHeader() != null;
    }

}
