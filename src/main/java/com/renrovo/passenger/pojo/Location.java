package com.renrovo.passenger.pojo;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A latitude and longitude pair that can travel inside a BookingStatus.
 */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }
}
