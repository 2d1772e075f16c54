/*
 * Creates a booking for a pickup point off the main thread and reports to a
 * CreateBookingResponder. doInBackground sends the coordinates, address, coupon, token and email
 * to the booking endpoint and parses the reply into a BookingInfo, or null with message and code
 * set. onPostExecute reports success or failure. If cancel() was called meanwhile, a booking that
 * was created is instead cancelled on the server, its alarm cancelled, its stored preferences
 * cleared and map trip tracking ended.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renrovo.R;
import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.receivers.AlarmManager;
import com.renrovo.passenger.responder.CreateBookingResponder;
import com.renrovo.passenger.rest.ApiConstants;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateBookingTask extends AsyncTask<String, Void, BookingInfo> {
    private static final String TAG = CreateBookingTask.class.getName();
    /**
     * Filled by parseResponse on failure paths and passed with code to onFail; left empty and 0
     * when the reply carries neither.
     */
    String message = "";
    int code = 0;
    /**
     * Set by cancel() and read only in onPostExecute, so calling cancel() doesn't stop the
     * request; it decides what happens to the booking that comes back.
     */
    private boolean isCancelled = false;

    private String accessToken;
    private String address;

    private String coupon;
    private String email;

    private Activity activity;

    double lat;
    double lng;

    private CreateBookingResponder mResponder;

    /**
     * Unlike AsyncTask's cancel(boolean), this only raises the flag; the background work runs to
     * completion either way.
     */
    public void cancel() {
        isCancelled = true;
    }

    public CreateBookingTask(CreateBookingResponder responder, Activity activity, double latitude, double longitude, String address, String coupon, String accessToken, String email) {
        this.mResponder = responder;
        this.activity = activity;
        lat = latitude;
        lng = longitude;
        this.address = address;
        this.coupon = coupon;
        this.accessToken = accessToken;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected BookingInfo doInBackground(String... params) {

        try {

            DateTime time = new DateTime(DateTimeZone.forID("+05:30"));
            time = time.plusMinutes(5);
            ISODateTimeFormat.dateTime().print(time);

            UserToken userAccessToken = CommonMethods
                    .getUserAccessToken(activity);

            String resultResponse = RestApi.requestMakeBooking(userAccessToken.getAccessToken(), lat, lng, address, coupon, accessToken, email);

            Log.d("result response", resultResponse.toString());
            if (resultResponse != null && resultResponse.length() > 0) {
                return parseResponse(resultResponse);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(BookingInfo bookingInfo) {
        super.onPostExecute(bookingInfo);

        if (mResponder != null) {
            if (bookingInfo != null) {
                // A created booking goes to onComplete unless cancel() was called. In that case it
                // is cancelled on the server only when the network is available, and the responder
                // hears nothing in either sub-case.
                if(!isCancelled)
                    mResponder.onComplete(message, code, bookingInfo);
                else
                {
                    // The user cancelled while the booking was being created, so cancel it on the server
                    if(CommonMethods.isNetworkAvailable(activity))
                    {
                        // A null responder makes CancelBookingTask run without a dialog or any
                        // callback.
                        CancelBookingTask cancelBookingTask = new CancelBookingTask(null, activity, bookingInfo.getPk(), "User Cancelled");
                        AsyncUtil.execute(cancelBookingTask);
                        AlarmManager alarmManager = AlarmManager.init(activity, bookingInfo.getPk());
                        alarmManager.cancel();
                        // Nulls the saved booking id and the three entries kept in the attempts
                        // preference file.
                        CommonMethods.setPreferences(activity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
                        CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "attempts", null);
                        CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "last_attempt", null);
                        CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "first_attempt", null);
                        if(MapManager.getInstance() != null)
                            MapManager.getInstance().endTripTracking();
                    }
                }
            }
            else
                mResponder.onFail(message, code);
        }
    }

    /**
     * A reply with status_code "200" or status "Ok" yields a BookingInfo from its booking object.
     * Every other path returns null and leaves its explanation in message and code.
     */
    private BookingInfo parseResponse(String responseString) {
        Log.d("response booking", responseString);
        try {
            if (responseString != null) {
                JSONObject jresObject = new JSONObject(responseString);

                if (jresObject.getString("status_code") != null) {

                    String statusCode = jresObject
                            .getString("status_code");
                    String status = jresObject
                            .getString("status");

                    if (statusCode
                            .equalsIgnoreCase("200")

                            || status
                            .equalsIgnoreCase("Ok")) {

                        try {
                            // Each key below must be present: getString throws on a missing one,
                            // and the catch then returns null with message still empty.
                            JSONObject jBooking = jresObject.getJSONObject("booking");


                            String booking_key = jBooking
                                    .getString("booking_key");
                            String current_status = jBooking
                                    .getString("current_status");
                            String passenger_email = jBooking
                                    .getString("passenger_email");

                            String passenger_phone = jBooking
                                    .getString("passenger_phone");

                            String passenger_name = jBooking
                                    .getString("passenger_name");

                            String payment_method = jBooking.getString("payment_method");
                            String pickup_time = jBooking
                                    .getString("pickup_time");

                            String pk = jBooking.getString("pk");

                            String status_Cab = jBooking
                                    .getString("status");

                            String receipt_url = jBooking
                                    .getString("receipt_url");


                            // The Z pattern expects an RFC 822 offset such as +0530 after the
                            // seconds.
                            Date date = null;
                            if (pickup_time != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                try {
                                    date = sdf.parse(pickup_time);
                                } catch (ParseException e) {
                                    // An unparsable pickup time falls back to the current time, so
                                    // the booking is still returned with a date.
                                    date = new Date();
                                }
                            }

                            return new BookingInfo(booking_key, current_status, passenger_email, passenger_phone, passenger_name, payment_method,
                                    date, pk, status_Cab, receipt_url);


                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else if (statusCode
                            .equalsIgnoreCase("409")
                            || status
                            .equalsIgnoreCase("Failed") || statusCode
                            .equalsIgnoreCase(ApiConstants.STATUS_CODE_FAIL)
                            || status
                            .equalsIgnoreCase(ApiConstants.STATUS_FAIL)) {

                        // For 409, Failed or the API's fail constants, the reply's message object
                        // may supply text and a numeric code; absent keys keep "" and 0.
                        if (jresObject.has("message")) {

                            JSONObject msgJsonObject = jresObject.getJSONObject("message");
                            if (msgJsonObject.has("text")) {
                                message = msgJsonObject.getString("text");

                            }
                            if (msgJsonObject.has("code")) {
                                code = msgJsonObject.getInt("code");

                            }

                        }
                    } else if (statusCode.equalsIgnoreCase("401")
                            || status.equalsIgnoreCase("Unauthorized")) {

                        if (jresObject.has("message")) {

                            // Only set when the reply has a message key; otherwise message stays
                            // empty.
                            message = "Unauthorized";
                        }

                    } else {
                        // Any other status pair falls back to the app's generic error text.
                        message = activity
                                .getString(R.string.generic_error_msg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Malformed JSON, or a reply lacking status_code or status, ends here with the generic
            // message.
            message = activity.getString(R.string.generic_error_msg);
        }

        return null;
    }

}
