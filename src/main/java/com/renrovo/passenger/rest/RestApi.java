/*
 * Sends each server request as a blocking HTTP call through call, which maps the address with
 * resolve, adds the bearer token and a JSON body built by json, and returns the reply text or
 * null. Most public methods hand that text back for the caller to check with getErrorMessage.
 * requestAccessToken, getUserInfo, getCity and requestTrackBooking parse it into objects and give
 * null when no reply came or a needed field is missing; getEta and getBookingHistory throw
 * instead. A request may wait up to 15 seconds to connect and 15 more to read, so it belongs off
 * the main thread.
 */
package com.renrovo.passenger.rest;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.Driver;
import com.renrovo.passenger.pojo.Location;
import com.renrovo.passenger.pojo.Pricing;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.pojo.Timing;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.pojo.Vehicle;
import com.renrovo.passenger.utils.CommonMethods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call the app makes to its servers, over HttpURLConnection. Calls return the reply body
 * (also for error statuses), or null when the server could not be reached; the booking, account
 * and city calls return the parsed objects.
 */
public class RestApi {

    private static final String TAG = RestApi.class.getName();

    /**
     * With this system property set to an origin such as http://127.0.0.1:8089, every request goes
     * there, keeping its path and query.
     */
    public static final String SERVER_PROPERTY = "renrovo.server";

    /**
     * Returned by getErrorMessage whenever the reply holds no usable message text.
     */
    private static final String GENERIC_ERROR = "Some error occurred.";

    static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        // Raw path and query keep their percent-encoding; a url that URI cannot parse throws
        // IllegalArgumentException, which call does not catch.
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        // Trailing slashes are stripped because getRawPath already starts with one; otherwise the
        // example above would get a doubled slash.
        return server.replaceAll("/+$", "") + uri.getRawPath() + (query == null ? "" : "?" + query);
    }

    /**
     * Returns the body for any status, so error replies reach getErrorMessage; null means no
     * connection, an IOException, or an error status with no body. A null accessToken sends no
     * Authorization header, a null body no request body.
     */
    private static String call(String method, String url, String accessToken, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setRequestMethod(method);
            // The two limits are separate, so a request can take about 30 seconds before a
            // SocketTimeoutException, which is an IOException and is caught below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream, which otherwise throws.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if not yet sent; for statuses of 400 and above
            // getInputStream throws, so the error stream is read instead.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream is null when an error reply has no body, so such a reply looks the
            // same as an unreachable server.
            if (in == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back and non-empty text
                // ends with one; CRLF replies come back with LF only, which JSON parsing ignores.
                response.append(line).append('\n');
            }
            reader.close();
            return response.toString();
        } catch (IOException e) {
            Log.e(TAG, method + " " + url + " failed", e);
            return null;
        } finally {
            // Runs on every path, including the early null return, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a JSON object from key, value pairs, leaving out null values.
     */
    private static JSONObject json(Object... pairs) {
        // Pairs must alternate String key and value: an odd count throws
        // ArrayIndexOutOfBoundsException, a non-String key ClassCastException. A repeated key
        // keeps its last non-null value and key order is not kept. Example: json("voucher", null,
        // "mode", "cash") gives {"mode":"cash"}, with voucher absent rather than JSON null.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return new JSONObject(map);
    }

    public static String makeGetCall(String url) {
        // Sends no token and no body; getEta uses it for the maps request.
        return call("GET", url, null, null);
    }

    /**
     * Null when the reply's status_code is 200; otherwise its message text, or a generic text.
     */
    public static String getErrorMessage(String response) {
        // A null reply falls through to the generic text, as does text that is not JSON, which is
        // logged.
        if (response != null) {
            try {
                JSONObject jresObject = new JSONObject(response);
                // optInt gives 0 when status_code is missing, so a reply without it never counts
                // as success. Example: {"status_code":409,"message":{"text":"Failed"}} returns
                // "Failed"; {"status_code":200} returns null.
                if (jresObject.optInt("status_code") == 200) {
                    return null;
                }
                // A message given as a plain string rather than an object is not read and gives
                // the generic text.
                JSONObject message = jresObject.optJSONObject("message");
                if (message != null && message.has("text")) {
                    return message.getString("text");
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return GENERIC_ERROR;
    }

    public static String requestOTP(String mobileNo) {
        return call("POST", ApiConstants.SERVER_URL + "otp", null, json("mobile", mobileNo));
    }

    public static String register(String mobileNo, String otp, String name, String email, String password) {
        // json drops null arguments, so a missing e-mail or name leaves its key out of the body.
        return call("POST", ApiConstants.SERVER_URL + "register", null, json("mobile", mobileNo,
                "otp", otp, "name", name, "email", email, "password", password));
    }

    /**
     * Exchanges the OAuth code for a token; null when the server refuses it.
     */
    public static UserToken requestAccessToken(String code) {
        // Client id and secret go in the JSON body with the authorization_code grant; no bearer
        // token is sent.
        String response = call("POST", ApiConstants.DISPATCH_URL + "oauth2/token", null, json("code", code,
                "client_id", ApiConstants.CLIENT_ID, "client_secret", ApiConstants.CLIENT_SECRET,
                "grant_type", "authorization_code"));
        try {
            if (response != null) {
                // optString gives an empty string when access_token is missing, so an error reply
                // without one yields null, not an empty token.
                String accessToken = new JSONObject(response).optString("access_token");
                if (accessToken.length() > 0) {
                    return new UserToken(accessToken);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static UserInfo getUserInfo(String accessToken) {
        String response = call("GET", ApiConstants.DISPATCH_URL + "v1/accounts/preferences", accessToken, null);
        try {
            if (response != null) {
                // All four keys are required: if preferences or any field is missing, the getter
                // throws and the method returns null instead of a partial UserInfo.
                JSONObject preferences = new JSONObject(response).getJSONObject("preferences");
                return new UserInfo(preferences.getString("first_name"), preferences.getString("last_name"),
                        preferences.getString("email"), preferences.getString("phone"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static String sendUniqueID(String email, String deviceId) {
        return call("POST", ApiConstants.SERVER_URL + "devices", null, json("email", email, "device_id", deviceId));
    }

    public static String requestTemporaryPassword(String email) {
        return call("POST", ApiConstants.SERVER_URL + "password/reset", null, json("email", email));
    }

    public static String sendChangePasswordRequest(String email, String tempPassword, String newPassword) {
        return call("POST", ApiConstants.SERVER_URL + "password/change", null, json("email", email,
                "temp_password", tempPassword, "new_password", newPassword));
    }

    /**
     * The city served with its service locations, their opening hours and prices; null on
     * failure.
     */
    public static City getCity(String accessToken) {
        // A missing required key anywhere in city, location or timing throws and makes the whole
        // result null; per location only pricing is optional.
        String response = call("GET", ApiConstants.SERVER_URL + "cities", accessToken, null);
        try {
            if (response != null) {
                JSONObject jCity = new JSONObject(response).getJSONObject("city");
                City city = new City();
                city.setId(jCity.getInt("id"));
                city.setName(jCity.getString("name"));
                city.setLatitude(jCity.getDouble("latitude"));
                city.setLongitude(jCity.getDouble("longitude"));
                city.setRadius(jCity.getInt("radius"));
                // BigDecimal.valueOf goes through the double's shortest string, so a base_fare of
                // 2.3 becomes exactly 2.3, not the binary expansion new BigDecimal(double) gives.
                city.setBaseFare(BigDecimal.valueOf(jCity.getDouble("base_fare")));
                city.setPerKm(BigDecimal.valueOf(jCity.getDouble("per_km")));
                city.setPerMin(BigDecimal.valueOf(jCity.getDouble("per_min")));
                JSONArray locations = jCity.getJSONArray("service_locations");
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject jLocation = locations.getJSONObject(i);
                    ServiceLocation location = new ServiceLocation();
                    location.setId(jLocation.getInt("id"));
                    location.setName(jLocation.getString("name"));
                    location.setLatitude(jLocation.getDouble("latitude"));
                    location.setLongitude(jLocation.getDouble("longitude"));
                    location.setRadius(jLocation.getInt("radius"));
                    // optJSONObject is null when pricing is absent or not an object; the
                    // location's pricing then stays unset.
                    JSONObject jPricing = jLocation.optJSONObject("pricing");
                    if (jPricing != null) {
                        Pricing pricing = new Pricing();
                        pricing.setBaseFare(BigDecimal.valueOf(jPricing.getDouble("base_fare")));
                        pricing.setPerKm(BigDecimal.valueOf(jPricing.getDouble("per_km")));
                        pricing.setPerMin(BigDecimal.valueOf(jPricing.getDouble("per_min")));
                        location.setPricing(pricing);
                    }
                    JSONArray jTimings = jLocation.getJSONArray("timings");
                    for (int j = 0; j < jTimings.length(); j++) {
                        JSONObject jTiming = jTimings.getJSONObject(j);
                        Timing timing = new Timing();
                        // Timing parses HH:mm with Joda; a time in another form throws
                        // IllegalArgumentException, which is not a JSONException and so leaves
                        // this method.
                        timing.setFrom(jTiming.getString("from"));
                        timing.setTo(jTiming.getString("to"));
                        // The id comes from the location parsed above, so setId must run before
                        // the timings loop.
                        timing.setLocationId(location.getId());
                        // join writes numeric elements bare, so days [1,2,3] become "1,2,3", the
                        // form Timing.getDays splits and parses; string elements would keep their
                        // quotes and fail that parse.
                        timing.setDays(jTiming.getJSONArray("days").join(","));
                        location.getTimings().add(timing);
                    }
                    city.getServiceLocations().add(location);
                }
                return city;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static String getVehicleTypes(String accessToken) {
        return call("GET", ApiConstants.DISPATCH_URL + "v1/vehicletypes", accessToken, null);
    }

    public static String requestGetAllDriver(String accessToken, double lat, double lng) {
        // Coordinates go through Double.toString: 51.5 and -0.12 give lat=51.5&lng=-0.12, while
        // values under 0.001 in size take exponent form such as 1.0E-4.
        return call("GET", ApiConstants.DISPATCH_URL + "v1/drivers/nearby?lat=" + lat + "&lng=" + lng, accessToken, null);
    }

    /**
     * The rider's travel time to the pickup as text, such as "5 mins"; null on failure.
     */
    public static String getEta(LatLng origin, LatLng destination) throws JSONException {
        String response = makeGetCall(ApiConstants.MAPS_URL + "distancematrix/json?origins=" + origin.latitude + ","
                + origin.longitude + "&destinations=" + destination.latitude + "," + destination.longitude
                + "&key=" + CommonMethods.MAPS_SERVER_KEY);
        if (response == null) {
            return null;
        }
        // Reads rows[0].elements[0].duration.text; an empty rows array or an element without
        // duration throws JSONException to the caller, so null means only that no body came back.
        return new JSONObject(response).getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                .getJSONObject(0).getJSONObject("duration").getString("text");
    }

    /**
     * accessToken is the stored user token and goes in the Authorization header; bookingToken
     * travels in the body.
     */
    public static String requestMakeBooking(String accessToken, double lat, double lng, String address, String coupon, String bookingToken, String email) {
        // With coupon null the body is
        // {"pickup_location":{"lat":..,"lng":..,"address":..},"passenger":{"email":..},"payment_method":"cash","access_token":..};
        // json drops voucher, and a null address is dropped from the nested object too.
        return call("POST", ApiConstants.DISPATCH_URL + "v1/bookings", accessToken, json(
                "pickup_location", json("lat", lat, "lng", lng, "address", address), "voucher", coupon,
                "passenger", json("email", email), "payment_method", "cash", "access_token", bookingToken));
    }

    /**
     * The booking's status, pickup point and rider; null when it could not be read. attempt is
     * the caller's count of tries so far.
     */
    public static BookingStatus requestTrackBooking(String accessToken, String bookingId, int attempt) {
        String response = call("GET", ApiConstants.DISPATCH_URL + "v1/bookings/" + bookingId, accessToken, null);
        try {
            if (response != null) {
                // At this level only pk and status are required; pickup_location and driver may be
                // missing.
                JSONObject booking = new JSONObject(response).getJSONObject("booking");
                BookingStatus bookingStatus = new BookingStatus();
                bookingStatus.setPk(booking.getString("pk"));
                bookingStatus.setCurrentStatus(booking.getString("status"));
                bookingStatus.setPickupLocation(toLocation(booking.optJSONObject("pickup_location")));
                // Once a driver object is present, its name, phone and vehicle name, plate and
                // colour are all required; one missing field makes the whole status null, not just
                // the driver.
                JSONObject jDriver = booking.optJSONObject("driver");
                if (jDriver != null) {
                    Driver driver = new Driver();
                    driver.setName(jDriver.getString("name"));
                    driver.setNumber(jDriver.getString("phone"));
                    driver.setLocation(toLocation(jDriver.optJSONObject("location")));
                    JSONObject jVehicle = jDriver.getJSONObject("vehicle");
                    driver.setVehicle(new Vehicle(null, jVehicle.getString("name"), jVehicle.getString("plate"),
                            jVehicle.getString("color")));
                    bookingStatus.setDriver(driver);
                }
                return bookingStatus;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Null in gives null out; an object lacking lat or lng throws and fails the caller's parse.
     */
    private static Location toLocation(JSONObject jLocation) throws JSONException {
        return jLocation == null ? null : new Location(jLocation.getDouble("lat"), jLocation.getDouble("lng"));
    }

    public static String requestCancelBooking(String accessToken, String bookingId, String desc, int attempt) {
        // A null desc still sends a POST whose body is an empty JSON object.
        return call("POST", ApiConstants.DISPATCH_URL + "v1/bookings/" + bookingId + "/cancel", accessToken,
                json("description", desc));
    }

    /**
     * The account's bookings, newest first. A booking without a rider has no driver name.
     */
    public static List<BookingInfo> getBookingHistory(String accessToken) throws IOException, JSONException {
        // Unlike the other parsers this one throws: IOException when no reply came, JSONException
        // for a missing bookings array or any malformed booking, losing the whole list. The list
        // keeps the reply's order.
        String response = call("GET", ApiConstants.DISPATCH_URL + "v1/bookings", accessToken, null);
        if (response == null) {
            throw new IOException("No reply from the server");
        }
        JSONArray bookings = new JSONObject(response).getJSONArray("bookings");
        // Locale.US keeps parsing independent of the device locale, and Z expects an offset such
        // as +0100; the formatter is local because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        List<BookingInfo> bookingInfos = new ArrayList<>();
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject jBooking = bookings.getJSONObject(i);
            BookingInfo bookingInfo = new BookingInfo();
            bookingInfo.setPk(jBooking.getString("pk"));
            bookingInfo.setStatus(jBooking.getString("status"));
            try {
                // A pickup_time that does not parse is logged and left unset, and the booking is
                // still added.
                bookingInfo.setPickupTime(sdf.parse(jBooking.getString("pickup_time")));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // pickup_location is required but its address is not; optString gives an empty string
            // when it is missing.
            bookingInfo.setPickupAddress(jBooking.getJSONObject("pickup_location").optString("address"));
            JSONObject jDriver = jBooking.optJSONObject("driver");
            if (jDriver != null) {
                bookingInfo.setDriver(jDriver.getString("name"));
            }
            JSONObject jFare = jBooking.optJSONObject("fare");
            // Without fare, cost, distance and duration keep BookingInfo's initial values; getInt
            // truncates a fractional duration, so 12.7 becomes 12.
            if (jFare != null) {
                bookingInfo.setCost(jFare.getDouble("total"));
                bookingInfo.setDistance(jFare.getDouble("distance"));
                bookingInfo.setDuration(jFare.getInt("duration"));
            }
            bookingInfos.add(bookingInfo);
        }
        return bookingInfos;
    }

    public static String getFare(String accessToken, String bookingId) {
        return call("GET", ApiConstants.DISPATCH_URL + "v1/bookings/" + bookingId + "/fare", accessToken, null);
    }

    public static String sendRating(String bookingId, String email, int rating) {
        // No token is sent; rating goes as a JSON number and its range is not checked here.
        return call("POST", ApiConstants.SERVER_URL + "ratings", null, json("booking_id", bookingId,
                "email", email, "rating", rating));
    }
}
