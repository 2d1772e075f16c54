package com.renrovo.passenger.pojo;

import java.io.Serializable;

/**
 * A booking as the server tracks it: its key, its current status, the pickup point and, once a
 * rider has accepted, the rider. TrackerService sends it inside an Intent, hence Serializable.
 */
public class BookingStatus implements Serializable {

    private String pk;
    private String currentStatus;
    private Location pickupLocation;
    private Driver driver;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
}
