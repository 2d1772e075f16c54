/*
 * Lets a user replace a temporary password with a new one for the email passed in the fragment
 * arguments. A click on the login button checks both fields, then runs an inner AsyncTask that
 * sends the email, temporary password and new password through RestApi off the main thread. The
 * task's pre- and post-execute steps wrap the request in a blocking progress dialog and a
 * keep-screen-on flag. They then read status_code and status from the JSON reply to choose a
 * success dialog, a field error or a toast. The success dialog's OK button leads on to the login
 * fragment.
 */
package com.renrovo.passenger.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.rest.ApiConstants;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {
	private View mView;
	private Button btnLogin;
	/**
	 * Set in onAttach and used to build the success dialog; it stays null if the host is not a
	 * FragmentActivity.
	 */
	private FragmentActivity activity;
	private EditText etTempPass;
	private EditText etNewPass;
	/**
	 * Read once in onCreateView and sent with every request by the background task.
	 */
	private String email;
	public static String TAG = ChangePasswordFragment.class.getName();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_change_password, container, false);
		etTempPass = (EditText) mView.findViewById(R.id.et_temp_password);
		etNewPass = (EditText) mView.findViewById(R.id.et_new_password);
		btnLogin = (Button) mView.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		// The fragment must be created with an arguments bundle holding an "email" string; with no
		// bundle this line throws.
		email = getArguments().getString("email");
		Localytics.tagScreen("change password screen");
		return mView;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String tempPassword = etTempPass.getText().toString();
			String newPassword = etNewPass.getText().toString();
			// Both fields are checked before the combined test, so each invalid field gets its own
			// error mark from a single click.
			Boolean tempPassCorrect = validatePassword(tempPassword);
			if (!tempPassCorrect) {
				etTempPass.setError(getString(R.string.enter_valid_password));
			}
			Boolean newPassCorrect = validatePassword(newPassword);
			if (!newPassCorrect) {
				etNewPass.setError(getString(R.string.enter_valid_password));
			}
			// The request is sent only when both passwords have at least six characters.
			if (tempPassCorrect && newPassCorrect) {
				ChangePasswordAsyncTask changePasswordAsyncTask = new ChangePasswordAsyncTask(tempPassword,
						newPassword);
				AsyncUtil.execute(changePasswordAsyncTask);
				
			}
			break;

		}

	}

	/*
	 * make sure that password has atleast 6 characters
	 */
	private Boolean validatePassword(String password) {
		// Length alone decides: "abc12" (5 characters) gives false and "abc123" gives true; an
		// empty string already fails the length test.
		return (password.length() < 6 || TextUtils.isEmpty(password)) ? false : true;
	}

	/**
	 * A simple class to do change password
	 */
	private class ChangePasswordAsyncTask extends AsyncTask<Void, Void, String> {
		/**
		 * Created in onPreExecute, before the request starts, and dismissed in onPostExecute.
		 */
		ProgressDialog progressDialog;
		String tempPass = "";
		String newPass = "";

		ChangePasswordAsyncTask(String tempPass, String newPass) {
			this.tempPass = tempPass;
			this.newPass = newPass;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Uses the outer fragment's email field, so the request carries the email from the
			// arguments plus the two typed passwords.
			String response = RestApi.sendChangePasswordRequest(email, tempPass, newPass);
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			// The dialog is dismissed and the screen may sleep again before parsing, so both happen
			// on every outcome, including a JSON error. A null response shows no message.
			progressDialog.dismiss();
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			JSONObject jresObject;
			if (response != null) {
				Log.d("response booking", response);
				try {
					jresObject = new JSONObject(response);
					String statusCode = null;
					// getString throws JSONException when status_code or status is absent, which
					// lands in the catch below and shows the generic toast.
					if (jresObject.getString("status_code") != null) {
						statusCode = jresObject.getString("status_code");
						String status = jresObject.getString("status");
						// Either the code or the status alone marks success, so
						// {"status_code":"500","status":"Ok"} still opens the success dialog.
						if (statusCode.equalsIgnoreCase("200")
								|| status.equalsIgnoreCase("Ok")) {
							showPasswordChangeSuccessDialog();
						} else if (statusCode.equalsIgnoreCase("401")
								|| status.equalsIgnoreCase("Unauthorized")) {
							// A rejected temporary password is shown as an error on its field
							// rather than as a toast.
							etTempPass.setError("Invalid temporary password");
						} else if (statusCode.equalsIgnoreCase("409")
								|| status.equalsIgnoreCase("Failed")
								|| statusCode.equalsIgnoreCase(ApiConstants.STATUS_CODE_FAIL)
								|| status.equalsIgnoreCase(ApiConstants.STATUS_FAIL)) {
							// A reply such as
							// {"status_code":"409","status":"Failed","message":{"text":"X"}}
							// toasts X and returns; without a message text, control falls through
							// to the generic toast below, and a message that is not an object
							// makes getJSONObject throw into the catch.
							if (jresObject.has("message")) {
								JSONObject msgJsonObject = jresObject.getJSONObject("message");
								if (msgJsonObject.has("text")) {
									String message = msgJsonObject.getString("text");
									CommonMethods.showToastMessage(getActivity(), message);
									return;

								} else if (msgJsonObject.has("code")) {
									msgJsonObject.getInt("code");

								}
							}
							CommonMethods.showToastMessage(getActivity(), "Some error occurred.");
						} else if (statusCode.equalsIgnoreCase("401")
								|| status.equalsIgnoreCase("Unauthorized")) {
							CommonMethods.showToastMessage(getActivity(), "Some error occurred.");
						} else {
							CommonMethods.showToastMessage(getActivity(), "Some error occurred.");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommonMethods.showToastMessage(getActivity(), "Some error occurred.");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user cannot leave it while the request runs;
			// the keep-screen-on flag added next is cleared in onPostExecute.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			progressDialog.show();

		}

	}

	private void showPasswordChangeSuccessDialog() {
		// Uses the activity captured in onAttach; touches outside the dialog are ignored.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_msg_pop);
		dialog.setCanceledOnTouchOutside(false);
		Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
		okButton.setText(R.string.ok);
		TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
		StringBuilder builder = new StringBuilder();
		builder.append("You have successfully changed your password.");
		builder.append("\nClick OK to proceed to the login screen ");
		msg.setText(builder);
		TextView tvDate = (TextView) dialog.findViewById(R.id.tvDate);
		tvDate.setText("Success !");

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses the dialog first, then adds the login fragment through the shared
				// helper so the user can sign in with the new password.
				CommonMethods.addFragment(new LoginFragment(), LoginFragment.TAG, getActivity());
			}

		});
		dialog.show();
	}

}
