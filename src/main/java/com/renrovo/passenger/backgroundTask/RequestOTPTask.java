/*
 * Sends the number on a background thread while a progress dialog blocks the screen, then decides
 * success from the reply on the main thread.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.renrovo.passenger.rest.RestApi;

/**
 * Asks the server to send an OTP to the mobile number. onComplete gets the reply, onFail the
 * server's message.
 */
public class RequestOTPTask extends AsyncTask<Void, Void, String> {

    public interface Responder {
        void onBegin();

        void onFail(String message);

        void onComplete(String responseString);
    }

    private final Responder responder;
    private final String mobileNo;
    private final ProgressDialog progressDialog;

    public RequestOTPTask(Responder responder, Activity activity, String mobileNo) {
        this.responder = responder;
        this.mobileNo = mobileNo;
        // The dialog belongs to the activity passed in and cannot be dismissed by the user, so
        // only onPostExecute closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending OTP...");
    }

    @Override
    protected void onPreExecute() {
        // The responder hears onBegin before the dialog appears.
        responder.onBegin();
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        return RestApi.requestOTP(mobileNo);
    }

    @Override
    protected void onPostExecute(String response) {
        // The dialog closes before either callback runs, so a callback can open its own UI.
        progressDialog.dismiss();
        String message = RestApi.getErrorMessage(response);
        if (message == null) {
            responder.onComplete(response);
        } else {
            responder.onFail(message);
        }
    }
}
