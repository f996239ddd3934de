/*
 * Creates a meter by POST to the base URL plus "meters/". The model constructor copies the meter's
 * attributes into fields annotated for Gson and sets the method, and getPostParameters serializes
 * this object as the JSON body. The getters and setters let a caller adjust values after
 * construction, and because serialization happens only when getPostParameters is called, later
 * setter changes are sent. The one-argument constructor copies nothing and does not set POST, so
 * its method stays whatever Request starts with.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.networking.Request;

import java.io.Serializable;

public class MetersRequestPOST extends Request implements Serializable {

	// item attributes
	@Expose
	@SerializedName("appearance")
	private String appearance;

	@Expose
	@SerializedName("fraction_digits")
	private int fractionDigits;

	@Expose
	@SerializedName("is_double_tariff")
	private boolean doubleTariff;

	@Expose
	@SerializedName("location_in_building")
	private String locationInBuilding;

	@Expose
	@SerializedName("meter_id")
	private String meterId;

	@Expose
	@SerializedName("physical_medium")
	private String physicalMedium;

	@Expose
	@SerializedName("physical_unit")
	private String physicalUnit;

	@Expose
	@SerializedName("integer_digits")
	private int integerDigits;

	@Expose
	@SerializedName("register_order")
	private String registerOrder;

	public MetersRequestPOST(Gson gson) {
		super(gson);
	}

	/**
	 * Values are taken from the model once, so later changes to the model do not reach this
	 * request.
	 */
	public MetersRequestPOST(Gson gson, MeterModel model) {
		super(gson);

		this.appearance = model.getAppearance();
		this.fractionDigits = model.getFractionDigits();
		this.doubleTariff = model.isDoubleTariff();
		this.locationInBuilding = model.getLocationInBuilding();
		this.meterId = model.getMeterId();
		this.physicalMedium = model.getPhysicalMedium();
		this.physicalUnit = model.getPhysicalUnit();
		this.integerDigits = model.getIntegerDigits();
		this.registerOrder = model.getRegisterOrder();

		setMethod("POST");
	}

	@Override
	protected String getUrl() {
		return getBaseUrl() + "meters/";
	}

	@Override
	protected String getPostParameters() {
		// Without a Gson instance the body is an empty string rather than JSON.
		if (getGson() == null) {
			return "";
		} else {
			return getGson().toJson(this);
		}
	}

	public String getAppearance() {
		return appearance;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	public int getFractionDigits() {
		return fractionDigits;
	}

	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
	}

	public boolean isDoubleTariff() {
		return doubleTariff;
	}

	public void setDoubleTariff(boolean doubleTariff) {
		this.doubleTariff = doubleTariff;
	}

	public String getLocationInBuilding() {
		return locationInBuilding;
	}

	public void setLocationInBuilding(String locationInBuilding) {
		this.locationInBuilding = locationInBuilding;
	}

	public String getMeterId() {
		return meterId;
	}

	public void setMeterId(String meterId) {
		this.meterId = meterId;
	}

	public String getPhysicalMedium() {
		return physicalMedium;
	}

	public void setPhysicalMedium(String physicalMedium) {
		this.physicalMedium = physicalMedium;
	}

	public String getPhysicalUnit() {
		return physicalUnit;
	}

	public void setPhysicalUnit(String physicalUnit) {
		this.physicalUnit = physicalUnit;
	}

	public int getIntegerDigits() {
		return integerDigits;
	}

	public void setIntegerDigits(int integerDigits) {
		this.integerDigits = integerDigits;
	}

	public String getRegisterOrder() {
		return registerOrder;
	}

	public void setRegisterOrder(String registerOrder) {
		this.registerOrder = registerOrder;
	}
}
