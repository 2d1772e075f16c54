/*
 * Serializable holder for one vehicle type's settings. All of them are kept as strings, including
 * the luggage and passenger limits and the default flag, so callers must parse them if they need
 * numbers. Being Serializable lets an instance be put into an Intent or Bundle extra.
 */
package com.renrovo.passenger.pojo;

import java.io.Serializable;

public class VehicleType implements Serializable
{

	/**
	 * These fields have package access, so classes in this package can read and write them without
	 * going through the accessors.
	 */
	String default_;
	String maximum_luggage;
	String maximum_passengers;
	String name;
	/**
	 * pk is the value GetVehicleTypesResponder hands to CommonMethods.setVehicleTypes.
	 */
	String pk;

	public VehicleType(String default_, String maximum_luggage, String maximum_passengers, String name, String pk) {
		this.default_ = default_;
		this.maximum_luggage = maximum_luggage;
		this.maximum_passengers = maximum_passengers;
		this.name = name;
		this.pk = pk;
	}

	public String getDefault_() {
		return default_;
	}

	public void setDefault_(String default_) {
		this.default_ = default_;
	}

	public String getMaximum_luggage() {
		return maximum_luggage;
	}

	public void setMaximum_luggage(String maximum_luggage) {
		this.maximum_luggage = maximum_luggage;
	}

	public String getMaximum_passengers() {
		return maximum_passengers;
	}

	public void setMaximum_passengers(String maximum_passengers) {
		this.maximum_passengers = maximum_passengers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

}
