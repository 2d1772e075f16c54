/*
 * Fetches a travel-time estimate between two points off the main thread and passes it to the
 * responder's onComplete. When no estimate comes back, onFail receives a fixed placeholder text.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.renrovo.passenger.responder.EtaTaskResponder;
import com.renrovo.passenger.rest.RestApi;

public class EtaTask extends AsyncTask<String, Void, String> {

    private final EtaTaskResponder responder;
    private final Activity activity;
    private final LatLng origin;
    private final LatLng destination;

    public EtaTask(EtaTaskResponder responder, Activity activity, LatLng origin, LatLng destination) {

        this.responder = responder;
        this.origin = origin;
        this.activity = activity;
        this.destination = destination;

    }

    @Override
    protected String doInBackground(String... params) {

        String eta = null;
        // Any exception leaves eta null, which onPostExecute turns into the onFail path.
        try {
            eta = RestApi.getEta(origin, destination);
        } catch (Exception e) {

        }
        return eta;
    }

    @Override
    protected void onPostExecute(String eta) {
        super.onPostExecute(eta);
        if (eta != null) {
            responder.onComplete(eta);
        } else
            responder.onFail("Calculating your ETA");
    }
}
