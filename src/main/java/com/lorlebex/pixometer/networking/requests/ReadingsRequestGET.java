/*
 * Fetches readings by GET, by default from the base URL plus "readings/?page_size=100", or else
 * from a complete URL given by the caller; body parameters are an empty string.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingsRequestGET extends Request {
  private String url;

	public ReadingsRequestGET(Gson gson) {
		super(gson);
    url = getBaseUrl() + "readings/?page_size=100";
  }

  public ReadingsRequestGET(Gson gson, String url) {
		super(gson);
		this.url = url;
  }

	@Override
	protected String getUrl() {
		return url;
	}

	@Override
	protected String getPostParameters() {
		return "";
	}
}
