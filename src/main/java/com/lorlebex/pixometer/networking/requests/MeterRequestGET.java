/*
 * Fetches one meter by GET from a complete URL given by the caller; the one-argument constructor
 * sets no URL, so getUrl then returns null.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class MeterRequestGET extends Request {
  private String url;

	public MeterRequestGET(Gson gson) {
		super(gson);
  }

  public MeterRequestGET(Gson gson, String url) {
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
