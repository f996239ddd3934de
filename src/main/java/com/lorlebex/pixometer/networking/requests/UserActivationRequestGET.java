/*
 * Builds the account-activation GET URL from the server URL in Preferences, not from the base URL,
 * followed by "accounts/activate/" and the token.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;
import com.lorlebex.pixometer.utils.Preferences;

public class UserActivationRequestGET extends Request {

	private String activationToken;

	public UserActivationRequestGET(Gson gson) {
		super(gson);
	}

	public UserActivationRequestGET(Gson gson, String activationToken) {
		super(gson);
		this.activationToken = activationToken;
	}

	public void setActivationToken(String activationToken) {
		this.activationToken = activationToken;
	}

	@Override
	protected String getUrl() {
		// The token must be set first, through the constructor or setActivationToken; for example,
		// the token "abc" gives the server URL followed by "accounts/activate/abc".
		return Preferences.getServerUrl() + "accounts/activate/" +
				activationToken;
	}

	@Override
	protected String getPostParameters() {
		return "";
	}
}
