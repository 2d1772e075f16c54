package com.renrovo.passenger.pojo;

/**
 * A rider near the pickup point, as the nearby-drivers call lists it. Coordinates and times stay
 * text, as the server sends them.
 */
public class DriverLocation {

    private String lat;
    private String lng;
    private String name;
    private String shortName;
    private String timeToArrive;
    private String timeToArriveInMinutes;
    private Vehicle vehicle;
    private String status;

    public DriverLocation(String lat, String lng, String name, String shortName, String timeToArrive, String timeToArriveInMinutes, Vehicle vehicle) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.shortName = shortName;
        this.timeToArrive = timeToArrive;
        this.timeToArriveInMinutes = timeToArriveInMinutes;
        this.vehicle = vehicle;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getTimeToArriveInMinutes() {
        return timeToArriveInMinutes;
    }

    public void setTimeToArriveInMinutes(String timeToArriveInMinutes) {
        this.timeToArriveInMinutes = timeToArriveInMinutes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Only a rider whose status is "available" can take a booking.
     */
    public boolean isAvailable() {
        return "available".equalsIgnoreCase(status);
    }
}
