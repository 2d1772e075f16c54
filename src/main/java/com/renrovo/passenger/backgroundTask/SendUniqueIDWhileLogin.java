package com.renrovo.passenger.backgroundTask;

import android.os.AsyncTask;

import com.renrovo.passenger.rest.RestApi;

/**
 * Sends the device id for the account's e-mail; the reply is not used.
 */
public class SendUniqueIDWhileLogin extends AsyncTask<Void, Void, Void> {

    private final String email;
    private final String uniqueId;

    public SendUniqueIDWhileLogin(String email, String uniqueId) {
        this.email = email;
        this.uniqueId = uniqueId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RestApi.sendUniqueID(email, uniqueId);
        return null;
    }
}
