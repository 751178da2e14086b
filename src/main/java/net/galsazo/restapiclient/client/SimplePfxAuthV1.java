/*
 * Holds authentication values in plain fields for the abstract authenticator, each null until its
 * setter is called.
 */
package net.galsazo.restapiclient.client;

public class SimplePfxAuthV1 extends AbstractPfxAuthV1
{
    private String authorizationHeader = null;
    private String tfaVerificationCode = null;
    private String tfaToken = null;
    private String jwt = null;

    public SimplePfxAuthV1(String partition)
    {
        super(partition);
    }

    @Override
    public void setCredentials(String user, String password)
    {
        // Stores only the encoded basic header with the partition prefix, not the raw user or
        // password.
        this.authorizationHeader = pfxAuthorizationHeaderValue(user, password);
    }

    /**
     * Not part of the abstract contract. A code set here takes precedence over the TFA token when
     * headers are built.
     */
    public void setTfaVerificationCode(String tfaVerificationCode)
    {
        this.tfaVerificationCode = tfaVerificationCode;
    }

    @Override
    public void setTfaToken(String tfaToken)
    {
        this.tfaToken = tfaToken;
    }

    @Override
    public void setJwt(String jwt)
    {
        this.jwt = jwt;
    }

    @Override
    public String getAuthorizationHeader()
    {
        return authorizationHeader;
    }

    @Override
    public String getTfaVerificationCode()
    {
        return tfaVerificationCode;
    }

    @Override
    public String getTfaToken()
    {
        return tfaToken;
    }

    @Override
    public String getJwt()
    {
        return jwt;
    }
}
