/*
 * Fetches reading hashes by GET, by default from the base URL plus
 * "reading-hashes/?page_size=100", or else from a complete URL given by the caller; body
 * parameters are empty.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingHashesRequestGET extends Request {
  private String url;

	public ReadingHashesRequestGET(Gson gson) {
		super(gson);
    url = getBaseUrl() + "reading-hashes/?page_size=100";
  }

  public ReadingHashesRequestGET(Gson gson, String url) {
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
