/*
 * Deletes a reading at a complete URL given by the caller. Only the two-argument constructor sets
 * the method to DELETE and sets the URL; the other constructor sets neither.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ReadingRequestDELETE extends Request {
  private String url;

	public ReadingRequestDELETE(Gson gson) {
		super(gson);
  }

  public ReadingRequestDELETE(Gson gson, String url) {
		super(gson);

		setMethod("DELETE");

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
