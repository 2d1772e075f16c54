/*
 * Turns a places reply body, given at construction, into a list of string maps off the main thread
 * and hands it to the responder with the same type, so the caller knows which shape it got. Any
 * missing key or malformed JSON discards the whole list and reports one fixed failure message
 * instead.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renrovo.passenger.responder.PlaceParserTaskResponder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a places reply. Type 0: one row per suggestion with "description" and "reference".
 * Type 1: one row with the place's "lat" and "lng".
 */
public class PlaceParserTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {

    private static final String TAG = PlaceParserTask.class.getName();

    private final PlaceParserTaskResponder responder;
    private final int type;
    private final String body;

    public PlaceParserTask(PlaceParserTaskResponder responder, Activity activity, int type, String body) {
        this.responder = responder;
        this.type = type;
        this.body = body;
    }

    @Override
    protected List<HashMap<String, String>> doInBackground(String... params) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        try {
            JSONObject reply = new JSONObject(body);
            // Any type other than 0 is parsed as a place-details reply.
            if (type == 0) {
                JSONArray predictions = reply.getJSONArray("predictions");
                // An empty "predictions" array yields an empty, non-null list, which still counts
                // as success.
                for (int i = 0; i < predictions.length(); i++) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("description", predictions.getJSONObject(i).getString("description"));
                    row.put("reference", predictions.getJSONObject(i).getString("reference"));
                    rows.add(row);
                }
            } else {
                JSONObject location = reply.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                HashMap<String, String> row = new HashMap<>();
                // getString renders the numeric coordinates as text, so 12.97 becomes "12.97";
                // callers must parse them back.
                row.put("lat", location.getString("lat"));
                row.put("lng", location.getString("lng"));
                rows.add(row);
            }
            return rows;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> result) {
        if (result != null) {
            responder.onComplete(true, result, type);
        } else {
            responder.onFail(false, "Oops! There was an issue in trying to find the requested location");
        }
    }
}
