/*
 * Fetches the vehicle-type list with the stored access token on a background thread, picks one
 * entry from the "vehicle_types" array and reports it on the main thread. A server error message
 * or a JSON parse failure both end in a null result, which routes to the responder's onFail.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renrovo.passenger.pojo.VehicleType;
import com.renrovo.passenger.responder.GetVehicleTypesResponder;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the vehicle types and hands the default one (or the first, when none is marked default)
 * to the responder.
 */
public class GetVehicleTypesTask extends AsyncTask<Void, Void, VehicleType> {

    private static final String TAG = GetVehicleTypesTask.class.getName();

    private final GetVehicleTypesResponder responder;
    private final Activity activity;
    private String message = "";

    public GetVehicleTypesTask(GetVehicleTypesResponder responder, Activity activity) {
        this.responder = responder;
        this.activity = activity;
    }

    @Override
    protected VehicleType doInBackground(Void... params) {
        String response = RestApi.getVehicleTypes(CommonMethods.getUserAccessToken(activity).getAccessToken());
        // A non-null message means the server refused the call, so the body is not parsed.
        message = RestApi.getErrorMessage(response);
        if (message != null) {
            return null;
        }
        try {
            JSONArray types = new JSONObject(response).getJSONArray("vehicle_types");
            VehicleType defaultType = null;
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                // The first entry is always taken, then replaced by every later entry marked
                // default; for [A, B(default), C(default)] the result is C, and for [A, B] it is
                // A.
                if (defaultType == null || type.optBoolean("default")) {
                    defaultType = new VehicleType(type.optString("default"), type.optString("maximum_luggage"),
                            type.optString("maximum_passengers"), type.getString("name"), type.getString("pk"));
                }
            }
            // Null only when the array is empty.
            return defaultType;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(VehicleType vehicleType) {
        if (vehicleType != null) {
            responder.onComplete(message, vehicleType);
        } else {
            responder.onFail(message);
        }
    }
}
