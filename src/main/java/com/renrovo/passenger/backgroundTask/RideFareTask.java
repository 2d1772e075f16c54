/*
 * Runs the fare call with the stored token in the background and, back on the main thread, reads
 * fare.total from the reply into a Bundle under "fare" for a new RideCompletionFragment. The toast
 * at the end covers both a server refusal and an unreadable reply.
 */
package com.renrovo.passenger.backgroundTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.renrovo.passenger.fragments.RideCompletionFragment;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a completed booking's fare and opens the ride-completion screen with it; on failure
 * shows the server's message.
 */
public class RideFareTask extends AsyncTask<String, Void, String> {

    private static final String TAG = RideFareTask.class.getName();

    private final FragmentActivity activity;
    private final String bookingId;

    public RideFareTask(FragmentActivity activity, String bookingId) {
        this.activity = activity;
        this.bookingId = bookingId;
    }

    @Override
    protected String doInBackground(String... params) {
        return RestApi.getFare(CommonMethods.getUserAccessToken(activity).getAccessToken(), bookingId);
    }

    @Override
    protected void onPostExecute(String response) {
        String message = RestApi.getErrorMessage(response);
        if (message == null) {
            try {
                Bundle bundle = new Bundle();
                // For a reply {"fare":{"total":125.5}} the bundle holds 125.5; a missing key or a
                // non-number throws JSONException.
                bundle.putDouble("fare", new JSONObject(response).getJSONObject("fare").getDouble("total"));
                RideCompletionFragment fragment = new RideCompletionFragment();
                fragment.setArguments(bundle);
                CommonMethods.addFragment(fragment, RideCompletionFragment.TAG, activity);
                // Returning here keeps the toast below for failures only.
                return;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                // Replaces the null message of an accepted but unreadable reply with a generic one
                // for the toast.
                message = "Some error occurred.";
            }
        }
        CommonMethods.showToastMessage(activity, message);
    }
}
