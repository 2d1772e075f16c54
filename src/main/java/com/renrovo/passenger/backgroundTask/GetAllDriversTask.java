/*
 * Loads drivers near a point off the main thread and returns them ordered by arrival time.
 * doInBackground requests the list with the stored access token and parses it. It keeps only
 * available drivers, estimates an ETA where the server sent none, and sorts ascending by ETA
 * minutes. onPostExecute passes message and the list to onComplete whenever a responder is set.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.renrovo.R;
import com.renrovo.passenger.pojo.DriverLocation;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.pojo.Vehicle;
import com.renrovo.passenger.responder.GetAllDriverTaskResponder;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllDriversTask extends AsyncTask<String, Void, List<DriverLocation>> {
	private static final String TAG = GetAllDriversTask.class.getName();

	/**
	 * Written by parseResponse for failure replies and passed to onComplete alongside the list.
	 */
	String message = "";


	double lat;
	double lng;
	private GetAllDriverTaskResponder mResponder;
	private Activity activity;

	public GetAllDriversTask(GetAllDriverTaskResponder responder, Activity activity, double latitude, double longitude) {
		this.mResponder = responder;
		this.activity = activity;
		this.lat = latitude;
		this.lng = longitude;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected List<DriverLocation> doInBackground(String... params) {

		try {

			UserToken userAccessToken = CommonMethods
					.getUserAccessToken(activity);

			String resultResponse = RestApi.requestGetAllDriver(userAccessToken.getAccessToken(), lat, lng);

			if (resultResponse != null && resultResponse.length() > 0) {
				List<DriverLocation> driverLocations = parseResponse(resultResponse);
				List<DriverLocation> sanitizedLocations = sanitizeDriverLocations(driverLocations);
				// Sorting runs after sanitizing because the comparator parses every ETA as an int.
				// A non-numeric ETA throws, and the catch below then returns the empty list.
				Collections.sort(sanitizedLocations, closestDriverComparator);
				Log.d(TAG, resultResponse);
				return sanitizedLocations;
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
		// Empty rather than null for a blank response or any exception, so onComplete receives a
		// list on these paths.
		return Collections.emptyList();
	}

	/**
	 * Drops drivers that aren't available. A null ETA, an empty ETA and the literal string "null"
	 * all count as missing and get an estimate.
	 */
	private List<DriverLocation> sanitizeDriverLocations(List<DriverLocation> driverLocations) {
		List<DriverLocation> sanitizedLocations = new ArrayList<>();
		if (driverLocations != null && driverLocations.size() > 0) {
			for (DriverLocation driverLocation : driverLocations) {
				if(driverLocation.isAvailable()) {
					if(driverLocation.getTimeToArriveInMinutes() == null || driverLocation.getTimeToArriveInMinutes().equalsIgnoreCase("null") || driverLocation.getTimeToArriveInMinutes().length() <= 0) {
						// No ETA from the server: estimate it from the straight-line distance
						float[] results = new float[1];
						Location.distanceBetween(lat, lng, Double.valueOf(driverLocation.getLat()), Double.valueOf(driverLocation.getLng()), results);
						// The cast binds before the division, so whole metres are divided by 500:
						// 1750 m gives 3, and anything under 500 m gives 0.
						driverLocation.setTimeToArriveInMinutes(String.valueOf((int)results[0]/500));
						sanitizedLocations.add(driverLocation);
					} else {
						sanitizedLocations.add(driverLocation);
					}
				}
			}
		}
		return sanitizedLocations;
	}

	@Override
	protected void onPostExecute(List<DriverLocation> result) {
		super.onPostExecute(result);

		if (mResponder != null) {
			mResponder.onComplete(message,result);
		}
	}



	/**
	 * Builds one DriverLocation per entry in drivers on a 200 or Ok reply. getString throws on any
	 * missing key, and the inner catch then keeps only the drivers parsed before that entry.
	 */
	private List<DriverLocation> parseResponse(String responseString) {
		List<DriverLocation> driverLocations = new ArrayList<>();
		try {
			if (responseString != null) {
				JSONObject jresObject = new JSONObject(responseString);

				if (jresObject.getString("status_code") != null) {

					String statusCode = jresObject.getString("status_code");
					String status = jresObject.getString("status");

					if (statusCode.equalsIgnoreCase("200")
							|| status.equalsIgnoreCase("Ok")) {

						try {
							if(jresObject.has("drivers")) {
								JSONArray drivers = jresObject.getJSONArray("drivers");
								if(drivers != null && drivers.length() > 0) {
									for(int i = 0; i < drivers.length(); i++) {
										JSONObject jsonDriver = drivers.getJSONObject(i);

										String lat = jsonDriver.getString("lat");

										String lng = jsonDriver.getString("lng");

										String name = jsonDriver.getString("name");

										String availabilityStatus = jsonDriver.getString("status");

										String shortName = jsonDriver.getString("shortname");

										String time_to_arrive = jsonDriver.getString("time_to_arrive");

										String time_to_arrive_in_minutes = jsonDriver.getString("time_to_arrive_in_minutes");

										JSONObject jsonVehicle = jsonDriver.getJSONObject("vehicle_type");
										String vehicleName = jsonVehicle.getString("name");

										String vehicle_id = jsonVehicle.getString("id");

										// The vehicle carries only id and name; its two other
										// fields are empty strings.
										DriverLocation driverLocation = new DriverLocation(lat, lng, name, shortName, time_to_arrive, time_to_arrive_in_minutes, new Vehicle(vehicle_id, vehicleName, "", ""));
										driverLocation.setStatus(availabilityStatus);
										driverLocations.add(driverLocation);
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (statusCode.equalsIgnoreCase("409")
							|| status.equalsIgnoreCase("Failed")) {

						// A 409 or Failed reply contributes only the message text, and the list
						// stays empty.
						if (jresObject.has("message")) {

							JSONObject msgJsonObject = jresObject
									.getJSONObject("message");
							if (msgJsonObject.has("text")) {
								message = msgJsonObject.getString("text");
							}

						}
					} else if (statusCode.equalsIgnoreCase("401")
							|| status.equalsIgnoreCase("Unauthorized")) {

						if (jresObject.has("message")) {

							// Set only when the reply has a message key; otherwise message stays
							// empty.
							message = "Unauthorized";
						}

					} else {
						message = activity
								.getString(R.string.generic_error_msg);
					}
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
			// Malformed JSON or a missing status key gives the generic message and whatever
			// drivers were added so far.
			message = activity.getString(R.string.generic_error_msg);
		}

		return driverLocations;
	}
    /**
     * Compares ETA minutes as numbers, not strings, so "9" sorts before "10"; smaller ETAs come
     * first.
     */
    Comparator<DriverLocation> closestDriverComparator = new Comparator<DriverLocation>() {
        @Override
        public int compare(DriverLocation lhs, DriverLocation rhs) {
            String eta1 = lhs.getTimeToArriveInMinutes();
            String eta2 = rhs.getTimeToArriveInMinutes();
            int time1 = Integer.parseInt(eta1);
            int time2 = Integer.parseInt(eta2);
            return time1 - time2;
        }
    };
}
