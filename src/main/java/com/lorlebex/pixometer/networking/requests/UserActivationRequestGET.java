package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;
import com.lorlebex.pixometer.utils.Preferences;

public class UserActivationRequestGET extends Request {

	private String activation_token;

	public UserActivationRequestGET(Gson gson) {
		super(gson);
	}

	public UserActivationRequestGET(Gson gson, String activation_token) {
		super(gson);
		this.activation_token = activation_token;
	}

	public void setActivationToken(String activation_token) {
		this.activation_token = activation_token;
	}

	@Override
	protected String getUrl() {
		// Built from the server URL in Preferences, not from getBaseUrl(). A token that was never
		// set appears as the text "null" in the path.
		return Preferences.getServerUrl() + "accounts/activate/" +
				activation_token;
	}

	@Override
	protected String getPostParameters() {
		return "";
	}
}
