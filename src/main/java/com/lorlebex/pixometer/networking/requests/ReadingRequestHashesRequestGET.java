/*
 * Fetches reading-request hashes by GET, by default from the base URL plus
 * "reading_request-hashes/?page_size=100", which uses an underscore unlike the other hash paths,
 * or else from a URL the caller supplies.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingRequestHashesRequestGET extends Request {
  private String url;

	public ReadingRequestHashesRequestGET(Gson gson) {
		super(gson);
    url = getBaseUrl() + "reading_request-hashes/?page_size=100";
  }

  public ReadingRequestHashesRequestGET(Gson gson, String url) {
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
