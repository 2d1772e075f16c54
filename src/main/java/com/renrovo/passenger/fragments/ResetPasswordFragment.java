/*
 * Checks the e-mail for an "@", then requests a temporary password in a background task on the
 * shared pool behind a non-cancelable dialog. The e-mail that was sent travels to the next screen
 * in its arguments, so the user need not type it again.
 */
package com.renrovo.passenger.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

/**
 * Forgotten password: asks the server to mail a temporary password to the e-mail, then opens
 * ChangePasswordFragment with it under "email". A refusal shows the server's message.
 */
public class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ResetPasswordFragment.class.getName();
    /**
     * Set in onAttach; stays null if the host is not a FragmentActivity, and every dialog, toast
     * and navigation call below uses it.
     */
    private FragmentActivity activity;
    private EditText etEmail;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        Button btnReset = (Button) view.findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        Localytics.tagScreen("Reset password screen");
        return view;
    }

    @Override
    public void onClick(View v) {
        String email = etEmail.getText().toString();
        // The only check is an "@" anywhere: "a@" passes and "user.example" fails with an error on
        // the field.
        if (email.contains("@")) {
            CommonMethods.hideKeyboard(activity);
            // The text is captured now, so later edits do not change the request or the "email"
            // argument.
            AsyncUtil.execute(new ResetPasswordAsyncTask(email));
        } else {
            etEmail.setError("Please enter valid email id");
        }
    }

    private class ResetPasswordAsyncTask extends AsyncTask<Void, Void, String> {
        private final String email;
        private ProgressDialog progressDialog;

        ResetPasswordAsyncTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // Built on the main thread in onPreExecute and shown before doInBackground starts.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return RestApi.requestTemporaryPassword(email);
        }

        @Override
        protected void onPostExecute(String response) {
            // Closed before navigating or toasting in either branch.
            progressDialog.dismiss();
            String message = RestApi.getErrorMessage(response);
            if (message == null) {
                Bundle bundle = new Bundle();
                // The value is the address the request was sent with, not the field's current
                // text.
                bundle.putString("email", email);
                ChangePasswordFragment fragment = new ChangePasswordFragment();
                fragment.setArguments(bundle);
                CommonMethods.addFragment(fragment, ChangePasswordFragment.TAG, activity);
            } else {
                CommonMethods.showToastMessage(activity, message);
            }
        }
    }
}
