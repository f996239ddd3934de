/*
 * Fetches reading requests by GET, by default from the base URL plus
 * "reading_requests/?page_size=100", or else from a complete URL supplied by the caller; body
 * parameters are empty.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingRequestsRequestGET extends Request {
  private String url;

	public ReadingRequestsRequestGET(Gson gson) {
		super(gson);
    url = getBaseUrl() + "reading_requests/?page_size=100";
  }

  public ReadingRequestsRequestGET(Gson gson, String url) {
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
