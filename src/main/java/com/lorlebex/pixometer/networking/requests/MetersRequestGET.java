/*
 * Fetches meters by GET, by default from the base URL plus "meters/?page_size=100", or else from
 * any complete URL passed in; it sends null as body parameters.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class MetersRequestGET extends Request {
	private String url;

	public MetersRequestGET(Gson gson) {
		super(gson);
		url = getBaseUrl() + "meters/?page_size=100";
	}

	public MetersRequestGET(Gson gson, String url) {
		super(gson);
		this.url = url;
	}

	@Override
	protected String getUrl() {
		return url;
	}

	@Override
	protected String getPostParameters() {
		return null;
	}
}
