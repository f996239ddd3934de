/*
 * Builds a GET for one image, using the model's download address as the whole URL rather than
 * building it from the base URL.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.networking.Request;

public class ImageRequestGET extends Request {
	private String url;

	/**
	 * This constructor leaves url null, so getUrl then returns null.
	 */
	public ImageRequestGET(Gson gson) {
		super(gson);
	}

	public ImageRequestGET(Gson gson, ImageModel model) {
		super(gson);
		url = model.getImageDownload();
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
