/*
 * Holds authentication settings in mutable fields, all null until set, and hands them to
 * AbstractAuthV1 when it builds request headers. Each setter returns this so calls can be chained,
 * e.g. new AuthV1().basicCredentials("p1", "alice", "pw").setTfaSecretToken(secret).
 */
package net.galsazo.restapiclient.client;

public class AuthV1 extends AbstractAuthV1 {

	private String authorizationHeader = null;
	private String tfaVerificationCode = null;
	private String tfaSecretToken = null;
	private String jwt = null;

	/**
	 * Stores the encoded Basic header value, not the raw password. A null password lets the user
	 * string carry it after a colon.
	 */
	public AuthV1 basicCredentials(String partition, String user, String password) {
		this.authorizationHeader = authorizationHeaderValue(partition, user, password);
		return this;
	}

	public AuthV1 setTfaVerificationCode(String tfaVerificationCode) {
		this.tfaVerificationCode = tfaVerificationCode;
		return this;
	}

	public AuthV1 setTfaSecretToken(String tfaSecretToken) {
		this.tfaSecretToken = tfaSecretToken;
		return this;
	}

	public AuthV1 setJwt(String jwt) {
		this.jwt = jwt;
		return this;
	}

	@Override
	public String getAuthorizationHeader() {
		return this.authorizationHeader;
	}

	@Override
	public String getTfaVerificationCode() {
		return this.tfaVerificationCode;
	}

	@Override
	public String getTfaSecretToken() {
		return this.tfaSecretToken;
	}

	@Override
	public String getJwt() {
		return this.jwt;
	}
}
