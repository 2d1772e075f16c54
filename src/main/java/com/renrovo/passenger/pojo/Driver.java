/*
 * Carries the assigned rider's details inside a serialized BookingStatus, so each field it holds
 * must itself be serializable when the status is sent.
 */
package com.renrovo.passenger.pojo;

import java.io.Serializable;

/**
 * The rider assigned to a booking: name, phone number, bike and last known position.
 */
public class Driver implements Serializable {

    private String name;
    private String number;
    private Vehicle vehicle;
    /**
     * Location implements Serializable, so the rider's position travels with the status; it stays
     * null until set.
     */
    private Location location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
