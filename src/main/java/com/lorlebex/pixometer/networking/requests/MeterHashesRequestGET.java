/*
 * Fetches meter hashes by GET. The one-argument constructor targets the base URL plus
 * "meter-hashes/" with no page size, and the other uses a caller-given URL unchanged.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class MeterHashesRequestGET extends Request {
  private String url;

	public MeterHashesRequestGET(Gson gson) {
		super(gson);
    url = getBaseUrl() + "meter-hashes/";
  }

  public MeterHashesRequestGET(Gson gson, String url) {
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
