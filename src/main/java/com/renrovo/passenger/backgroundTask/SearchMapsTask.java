package com.renrovo.passenger.backgroundTask;

import android.os.AsyncTask;

import com.renrovo.passenger.responder.SearchTaskResponder;
import com.renrovo.passenger.rest.RestApi;

/**
 * Fetches a places URL and hands the body, with the parser type (0 suggestions, 1 a place's
 * details), to the responder.
 */
public class SearchMapsTask extends AsyncTask<String, Void, String> {

    private final SearchTaskResponder responder;
    private final int type;
    private final String url;

    public SearchMapsTask(SearchTaskResponder responder, int type, String url) {
        this.responder = responder;
        this.type = type;
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params) {
        return RestApi.makeGetCall(url);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            responder.onComplete(result, type);
        } else {
            responder.onFail("Could not reach the places service");
        }
    }
}
