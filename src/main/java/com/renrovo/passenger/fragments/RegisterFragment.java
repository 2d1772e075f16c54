/*
 * Validates the e-mail and password locally, then sends the registration through a background task
 * on the shared pool while a non-cancelable dialog blocks input. The mobile number is read from
 * the arguments once, when the view is built, and the task reads that field later. On success it
 * shows a toast and adds LoginFragment through CommonMethods; on refusal only a toast appears and
 * the form keeps its input.
 */
package com.renrovo.passenger.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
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
 * Sign-up after the OTP was sent: the OTP, name, e-mail and password go to the server with the
 * mobile number from the arguments ("mobileNo"). On success the login screen opens; a refusal
 * shows the server's message.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = RegisterFragment.class.getName();
    /**
     * Set in onAttach and used for the dialog, keyboard, toasts and navigation; it stays null if
     * the host is not a FragmentActivity.
     */
    private FragmentActivity activity;
    private EditText etOtp, etName, etEmail, etPassword;
    private String mobileNo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        etOtp = (EditText) view.findViewById(R.id.et_otp);
        etName = (EditText) view.findViewById(R.id.et_name);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        // getArguments() must be set before the view is created, or this line throws; a missing
        // "mobileNo" key leaves the field null.
        mobileNo = getArguments().getString("mobileNo");
        Localytics.tagScreen("Register Screen");
        return view;
    }

    @Override
    public void onClick(View v) {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        // The same checks as the login and change-password screens: an "@" in the e-mail and a
        // password of at least 6 characters.
        boolean emailCorrect = email.contains("@");
        // Both checks always run, so both fields can show an error at once.
        if (!emailCorrect) {
            etEmail.setError("Please enter valid email id");
        }
        // Example: "12345" fails with 5 characters and "123456" passes; the OTP and name fields
        // are not checked at all.
        boolean passwordCorrect = !TextUtils.isEmpty(password) && password.length() >= 6;
        if (!passwordCorrect) {
            etPassword.setError(getString(R.string.enter_valid_password));
        }
        if (emailCorrect && passwordCorrect) {
            CommonMethods.hideKeyboard(activity);
            // Values are read here, on the main thread, and passed in, so edits made while the
            // request runs do not change what is sent.
            AsyncUtil.execute(new RegisterAsyncTask(etOtp.getText().toString(), etName.getText().toString(), email, password));
        }
    }

    /**
     * An inner class, so it reads mobileNo and activity from the fragment when its callbacks run.
     */
    private class RegisterAsyncTask extends AsyncTask<Void, Void, String> {
        private final String otp, name, email, password;
        private ProgressDialog progressDialog;

        RegisterAsyncTask(String otp, String name, String email, String password) {
            this.otp = otp;
            this.name = name;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, on the main thread, and shown before the request starts.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return RestApi.register(mobileNo, otp, name, email, password);
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before the result is shown, whichever way it goes.
            progressDialog.dismiss();
            String message = RestApi.getErrorMessage(response);
            if (message == null) {
                CommonMethods.showToastMessage(activity, "Registered successfully. Please log in.");
                CommonMethods.addFragment(new LoginFragment(), LoginFragment.TAG, activity);
            } else {
                CommonMethods.showToastMessage(activity, message);
            }
        }
    }
}
