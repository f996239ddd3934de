/*
 * Lists images with a GET to the base URL plus "images/", returning null instead of body
 * parameters.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class ImagesRequestGET extends Request {

	public ImagesRequestGET(Gson gson) {
		super(gson);
	}

	@Override
	protected String getUrl() {
		return getBaseUrl() + "images/";
	}

	@Override
	protected String getPostParameters() {
		return null;
	}
}
