/*
 * First step of registration: takes a ten-character mobile number and asks a background task to
 * request a one-time password for it. On success it opens the registration fragment with the
 * number in its arguments; failures from the task are shown as toasts. A link switches to the
 * login fragment, and the host activity captured in onAttach is used to hide the action bar and
 * style that link.
 */
package com.renrovo.passenger.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.RequestOTPTask;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.utils.CommonMethods;

public class MobileNumberFragment extends Fragment implements View.OnClickListener {
	private View mView;
	EditText etMobile;
	String mobileNo;
	Button btnSubmit;
	static UserInfo userInfo;
	public static final String TAG = MobileNumberFragment.class.getName();
	/**
	 * Set in onAttach, which runs before onCreateView, so it is available there when the host is a
	 * FragmentActivity.
	 */
	private FragmentActivity activity;
	private TextView btnLogin;
	private static final int MY_PERMISSIONS_REQUEST_READ_SMS = 10;
	private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 11;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.mobile_number_page, container, false /* attachToRoot */);
		activity.getActionBar().hide();
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InitIds();
		return mView;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}
	}

	/**
	 * Length is the only test: "9876543210" passes, while "+919876543210" (13 characters) fails
	 * and marks the field with an error.
	 */
	private boolean validate(String strMobile) {
		boolean result = false;
		if (TextUtils.isEmpty(strMobile) || strMobile.length() != 10) {
			etMobile.setError(getString(R.string.enter_valid_mobile));
		} else {
			result = true;
		}
		return result;
	}

	private void InitIds() {
		etMobile = (EditText) mView.findViewById(R.id.et_mobile);
		btnSubmit = (Button) mView.findViewById(R.id.btnRegistration);
		btnLogin = (TextView) mView.findViewById(R.id.btn_login);
		btnSubmit.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		SpannableString content = new SpannableString(activity.getString(R.string.login_link));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		// Underlines the login link through its paint flags.
		btnLogin.setPaintFlags(btnLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			CommonMethods.addFragment(new LoginFragment(), LoginFragment.TAG, activity);
			break;
		case R.id.btnRegistration:
			mobileNo = etMobile.getText().toString();
			Boolean isValidate = validate(mobileNo);
			if(isValidate){
				// Final so that the anonymous responder can pass it to the registration fragment
				// when the request completes.
				final Bundle bundle = new Bundle();
				bundle.putString("mobileNo", mobileNo);
				// hide keyboard
				CommonMethods.hideKeyboard(getActivity());
				RequestOTPTask requestOTPTask = new RequestOTPTask(new RequestOTPTask.Responder() {

					@Override
					public void onBegin() {
					}

					@Override
					public void onFail(String message) {
						CommonMethods.showToastMessage(getActivity(), message);

					}

					@Override
					public void onComplete(String responseString) {
						// Runs only on success, so the registration fragment receives the mobile
						// number under the key "mobileNo".
						RegisterFragment regFragment = new RegisterFragment();
						regFragment.setArguments(bundle);
						CommonMethods.addFragment(regFragment, RegisterFragment.TAG, getActivity());
					}
				}, getActivity(), mobileNo);
				AsyncUtil.execute(requestOTPTask);
			}else{
				// Replaces the error message that validate has just set on the same field.
				etMobile.setError("Please enter a valid mobile number");
			}
			break;
		}

	}

	/**
	 * Returns the activity captured in onAttach, or null before the fragment is attached.
	 */
	public Activity getActivityLocal() {
		return activity;
	}
}
