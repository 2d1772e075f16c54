/*
 * Cancels one booking on the server off the main thread and reports the outcome through an
 * optional Responder. onPreExecute shows a non-cancelable progress dialog and keeps the screen on,
 * but only when a responder is set. doInBackground sends the cancel request with the stored access
 * token, booking id and description, then parses the reply into isBookingCancelled and a
 * user-facing message. onPostExecute clears the keep-screen-on flag, dismisses the dialog and
 * calls onComplete or onFail with that message.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import org.json.JSONObject;

public class CancelBookingTask extends AsyncTask<String, Void, Boolean> {
	private String resultResponse;
	String message = "";
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
	 * the read sees the parsed result.
	 */
	private boolean isBookingCancelled = false;
	private Responder responder;
	private Activity activity;
	ProgressDialog progressDialog;
	private String desc;
	private String bookingId ="";

	public interface Responder {
		void onBegin();

		void onFail(String response);

		void onComplete(String message);
	}

	public CancelBookingTask(Responder responder, Activity activity, String bookingId, String desc) {
		this.responder = responder;
		this.activity = activity;
		this.bookingId = bookingId;
		this.desc = desc;
		// Built even when responder is null, but it is only shown and dismissed when a responder
		// is present.
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {

			// With a null responder, as CreateBookingTask passes for its silent cancel, no dialog
			// or screen flag is set and no callback follows.
			if (responder != null) {

				progressDialog.setMessage("Cancelling...");
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {

			UserToken userAccessToken = CommonMethods
					.getUserAccessToken(activity);

			resultResponse = RestApi
					.requestCancelBooking(userAccessToken.getAccessToken(), bookingId, desc, 0);
			// Any exception leaves isBookingCancelled false, and the result is reported as a
			// failure. If the error came before parsing, message is still empty.
			isBookingCancelled = parseResponse(resultResponse);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBookingCancelled;
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (responder != null) {

			progressDialog.dismiss();

			if (isBookingCancelled) {

        		if(responder != null) {
					responder.onComplete(message);
				}

			} else {
				if (responder != null)
					responder.onFail(message);
			}
		}
	}

	/**
	 * Success needs only one of status_code "200" or status "Ok", both compared
	 * case-insensitively. Any other status, malformed JSON or a missing key sets the retry
	 * message. A null response returns false and leaves message empty.
	 */
	private boolean parseResponse(String responseString) {
		if (responseString != null) {
			JSONObject jresObject;
			try {
				jresObject = new JSONObject(responseString);

				if (jresObject.getString("status_code") != null) {

					String statusCode = jresObject
							.getString("status_code");
					String status = jresObject
							.getString("status");

					if (statusCode
							.equalsIgnoreCase("200")
							|| status
									.equalsIgnoreCase("Ok")) {

						message = "Booking cancelled :(";
						return true;
					} else {
						message = "Oops! There was an issue while cancelling your booking. Could you try again?";
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "Oops! There was an issue while cancelling your booking. Could you try again?";
			}

		}
		return false;
	}
}
