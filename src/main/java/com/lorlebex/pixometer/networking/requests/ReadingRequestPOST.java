/*
 * Submits a new reading by POST to the base URL plus "readings/". The model constructor copies the
 * meter reference, applied method, date, both tariff values and their fraction digits, and
 * getPostParameters serializes this object with Gson as the JSON body. The one-argument
 * constructor copies nothing and keeps the method Request starts with.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.ImageMetaPOSTModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.networking.Request;

public class ReadingRequestPOST extends Request {

	@Expose
	@SerializedName("meter")
	private String meter;

	@Expose
	@SerializedName("applied_method")
	private String appliedMethod;

	@Expose
	@SerializedName("reading_date")
	private String readingDate;

	@Expose
	@SerializedName("value")
	private String value;

	@Expose
	@SerializedName("value_second_tariff")
	private String valueSecondTariff;

	@Expose
	@SerializedName("provided_fraction_digits")
	private int providedFractionDigits;

	@Expose
	@SerializedName("provided_fraction_digits_second_tariff")
	private int providedFractionDigitsSecondTariff;

	@Expose
	@SerializedName("image_meta")
	private ImageMetaPOSTModel imageMeta;

	@Expose
	@SerializedName("image_second_tariff_meta")
	private ImageMetaPOSTModel imageSecondTariffMeta;

	public ReadingRequestPOST(Gson gson) {
		super(gson);
	}

	public ReadingRequestPOST(Gson gson, ReadingModel model) {
		super(gson);
		setMethod("POST");

		this.meter = model.getMeter();
		this.appliedMethod = model.getAppliedMethod();
		this.readingDate = model.getReadingDate();
		this.value = model.getValue();

		this.valueSecondTariff = model.getValueSecondTariff();
		this.providedFractionDigits = model.getProvidedFractionDigits();
		this.providedFractionDigitsSecondTariff = model.getProvidedFractionDigitsSecondTariff();

		// Image metadata is wrapped in an ImageMetaPOSTModel only when the model has some;
		// otherwise the field stays null.
		if (model.getImageMeta() != null) {
			this.imageMeta = new ImageMetaPOSTModel(model.getImageMeta());
		}

		// Second-tariff image metadata is sent only for a double-tariff meter, so a single-tariff
		// reading leaves it null even when the model holds such metadata.
		if (model.isMeterDoubleTariff() && model.getImageSecondTariffMeta() != null) {
			this.imageSecondTariffMeta = new ImageMetaPOSTModel(model.getImageSecondTariffMeta());
		}
	}

	@Override
	protected String getUrl() {
		return getBaseUrl() + "readings/";
	}

	@Override
	protected String getPostParameters() {
		// Without a Gson instance the body is an empty string.
		if (getGson() == null) {
			return "";
		} else {
			return getGson().toJson(this);
		}
	}

}
