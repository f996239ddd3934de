/*
 * Fetches one reading by GET from a complete URL passed to the two-argument constructor; the
 * one-argument constructor leaves that URL null.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingRequestGET extends Request {
  private String url;

	public ReadingRequestGET(Gson gson) {
		super(gson);
  }

  public ReadingRequestGET(Gson gson, String url) {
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
