/*
 * Describes one area inside a city by its centre and radius, with a list of opening-time entries
 * and an optional pricing object; it is plain data with no logic of its own.
 */
package com.renrovo.passenger.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of the city with its centre, radius in metres, opening hours and, optionally, its own
 * prices.
 */
public class ServiceLocation {

    private int id;
    private String name;
    private double latitude;
    private double longitude;
    private int radius;
    /**
     * Null until set; nothing here substitutes the city's prices.
     */
    private Pricing pricing;
    /**
     * Starts as an empty list; setTimings replaces the whole list, and passing null would make
     * getTimings return null.
     */
    private List<Timing> timings = new ArrayList<>();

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

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    /**
     * The live list, not a copy.
     */
    public List<Timing> getTimings() {
        return timings;
    }

    public void setTimings(List<Timing> timings) {
        this.timings = timings;
    }
}
