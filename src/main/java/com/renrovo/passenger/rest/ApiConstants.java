package com.renrovo.passenger.rest;

/**
 * Addresses of the services the app talks to, and the failure codes the parsers accept besides
 * 409/"Failed".
 */
public class ApiConstants {

    public static final String STATUS_CODE_FAIL = "404";
    public static final String STATUS_FAIL = "Not Found";

    /**
     * The dispatch API: OAuth, account, vehicle types, riders and bookings.
     */
    public static final String DISPATCH_URL = "https://api.tdispatch.com/passenger/";
    /**
     * The company's own server: OTP, sign-up, passwords, devices, city data, ratings, vouchers.
     */
    public static final String SERVER_URL = "http://api.example/api/v1/";
    public static final String MAPS_URL = "https://maps.googleapis.com/maps/api/";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
