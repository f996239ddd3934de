/*
 * Uploads an image file by POST to the base URL plus "images/". Both constructors mark the request
 * as an image upload, and the Uploadable methods hand the file's bytes and name to the sender. The
 * filename must be set, through the constructor or setFilename, before getByteArray is called.
 */
package com.lorlebex.pixometer.networking.requests;

import android.util.Log;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;
import com.lorlebex.pixometer.utils.Utils;

import java.io.IOException;

public class ImageRequestPOST extends Request implements Uploadable {

	private static final String TAG = ImageRequestPOST.class.getName();

	private String filename;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public ImageRequestPOST(Gson gson) {
		super(gson);

		setImageUpload(true);
		setMethod("POST");
	}

	public ImageRequestPOST(Gson gson, String filename) {
		super(gson);

		setImageUpload(true);
		setMethod("POST");

		this.filename = filename;
	}

	@Override
	protected String getUrl() {
		return getBaseUrl() + "images/";
	}

	@Override
	protected String getPostParameters() {
		if (getGson() == null) {
			return "";
		} else {
			return getGson().toJson(this);
		}
	}

	@Override
	public byte[] getByteArray() {
		try {
			return Utils.readFile(filename);
		} catch (IOException e) {
			Log.e(TAG, "Exception while getting byte[] from file '" + filename + "': " + e.getMessage());
		}
		// A read failure is logged and yields null rather than an exception.
		return null;
	}

	@Override
	public String getFilename() {
		return filename;
	}

}
