/*
 * Holds one served city's data; the prices are BigDecimal so amounts keep exact decimal values.
 * Service locations live in a list created with the object, and callers add to it through the
 * getter since there is no setter.
 */
package com.renrovo.passenger.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The city served, with its centre, its radius in metres, its own prices and its service
 * locations.
 */
public class City {

    private int id;
    private String name;
    private double latitude;
    private double longitude;
    private int radius;
    /**
     * No default; the three prices stay null until set.
     */
    private BigDecimal baseFare;
    private BigDecimal perKm;
    private BigDecimal perMin;
    /**
     * Starts empty, so a city with no service locations gives an empty list rather than null.
     */
    private List<ServiceLocation> serviceLocations = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public BigDecimal getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(BigDecimal baseFare) {
        this.baseFare = baseFare;
    }

    public BigDecimal getPerKm() {
        return perKm;
    }

    public void setPerKm(BigDecimal perKm) {
        this.perKm = perKm;
    }

    public BigDecimal getPerMin() {
        return perMin;
    }

    public void setPerMin(BigDecimal perMin) {
        this.perMin = perMin;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this city.
     */
    public List<ServiceLocation> getServiceLocations() {
        return serviceLocations;
    }
}
