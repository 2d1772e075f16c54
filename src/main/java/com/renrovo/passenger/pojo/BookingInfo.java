/*
 * Mutable holder for one booking's data, filled either by the ten-argument constructor or by
 * setters, and read back through matching getters. It keeps two status strings side by side,
 * status and currentStatus, plus a separate BookingStatus object; nothing here links them, so each
 * is set and read on its own. The trip figures (pickup location, cost, distance, duration, driver)
 * and the pickup address come only through setters, since neither constructor takes them.
 */
package com.renrovo.passenger.pojo;

import java.util.Date;

public class BookingInfo
{

	/**
	 * Until their setters run, these stay at Java defaults: null for the location and driver, 0.0
	 * for cost and distance, 0 for duration.
	 */
	private Location pickupLocation;
	private double cost;
	private double distance;
	private int duration;
	private String driver;

	/**
	 * Set by the ten-argument constructor or by setStatus; the no-argument constructor leaves it
	 * null.
	 */
	private String status ;
	private String pickupAddress;

	public Location getPickupLocation() {
        return pickupLocation;
    }

    public double getCost() {
        return cost;
    }

    public int getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }

    public String getDriver() {
        return driver;
    }

	public String getBookingKey() {
		return bookingKey;
	}

	public void setBookingKey(String booking_key) {
		this.bookingKey = booking_key;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String current_status) {
		this.currentStatus = current_status;
	}

	public String getPassengerEmail() {
		return passengerEmail;
	}

	public void setPassengerEmail(String passenger_email) {
		this.passengerEmail = passenger_email;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}

	public void setPassengerPhone(String passenger_phone) {
		this.passengerPhone = passenger_phone;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passenger_name) {
		this.passengerName = passenger_name;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String payment_method) {
		this.paymentMethod = payment_method;
	}

	public Date getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(Date pickup_time) {
		this.pickupTime = pickup_time;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReceiptUrl() {
		return receiptUrl;
	}

	public void setReceiptUrl(String receipt_url) {
		this.receiptUrl = receipt_url;
	}

	/**
	 * Identity, passenger and payment fields, each filled by the ten-argument constructor or by
	 * its own setter.
	 */
	private String bookingKey;
	private String currentStatus;
	private String passengerEmail;
	private String passengerPhone;
	private String passengerName;
	private String paymentMethod;
	private Date pickupTime;
	/**
	 * pk is the value CreateBookingResponder saves as the booking id and passes to
	 * AlarmManager.init.
	 */
	private String pk;
	private String receiptUrl;
	/**
	 * Neither constructor sets this; only setBookingStatus fills it.
	 */
	private BookingStatus bookingStatus;

	/**
	 * Leaves every field at its default (null, 0 or 0.0), for filling fields one at a time through
	 * setters.
	 */
	public BookingInfo() {
	}

	/**
	 * Copies each argument into its field in the order given; pickup location, trip figures,
	 * driver, pickup address and bookingStatus keep their defaults.
	 */
	public BookingInfo(String booking_key, String current_status, String passenger_email, String passenger_phone, String passenger_name, String payment_method, Date pickup_time, String pk, String status, String receipt_url) {
		this.bookingKey = booking_key;
		this.currentStatus = current_status;
		this.passengerEmail = passenger_email;
		this.passengerPhone = passenger_phone;
		this.passengerName = passenger_name;
		this.paymentMethod = payment_method;
		this.pickupTime = pickup_time;
		this.pk = pk;
		this.status = status;
		this.receiptUrl = receipt_url;
	}

	public void setPickupLocation(Location pickup_location) {
        this.pickupLocation = pickup_location;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

	public String getPickupAddress() {
		return pickupAddress;
	}

	public void setPickupAddress(String pickupAddress) {
		this.pickupAddress = pickupAddress;
	}

	public BookingStatus getBookingStatus() {
		return bookingStatus;
	}

	public void setBookingStatus(BookingStatus bookingStatus) {
		this.bookingStatus = bookingStatus;
	}
}
