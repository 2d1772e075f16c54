/*
 * Decides which screen follows app launch. With no network it starts InternetNotAvailableActivity.
 * With a network and a stored, non-empty access token it runs SplashScreenTask; when that task
 * completes while the fragment is still added, it opens Master_Activity and finishes the host.
 * Otherwise it adds MobileNumberFragment. The check runs from onCreateView, so it repeats whenever
 * the view is recreated.
 */
package com.renrovo.passenger.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrovo.R;
import com.renrovo.passenger.InternetNotAvailableActivity;
import com.renrovo.passenger.Master_Activity;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.SplashScreenTask;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.utils.CommonMethods;

public class SplashScreen extends Fragment {

	public static final String TAG = SplashScreen.class.getName();

	private FragmentActivity activity;
	View view;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof FragmentActivity) {
			this.activity = (FragmentActivity) context;
		}
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		view=inflater.inflate(R.layout.splash_screen, container, false);
		// Hides the framework action bar; getActivity and the stored activity field refer to the
		// same host here.
		getActivity().getActionBar().hide();
		testInternetAndContinue();
		return view;
	}

	private void testInternetAndContinue() {
		if (CommonMethods.isNetworkAvailable(activity)) {

			UserToken userAccessToken = CommonMethods.getUserAccessToken(activity);
			// A null token object, a null token string and an empty string all count as not signed
			// in and lead to the mobile number screen.
			if (userAccessToken!=null && userAccessToken.getAccessToken()!=null && userAccessToken.getAccessToken().length()>0 ){
				SplashScreenTask splashScreenTask = new SplashScreenTask(new SplashScreenTask.Responder() {
					@Override
					public void onComplete() {
						// The task can finish after the fragment is detached, and starting an
						// activity from a detached fragment throws IllegalStateException, hence
						// this guard.
						if (isAdded()) {
							Intent goToMaster = new Intent(activity,
									Master_Activity.class);
							startActivity(goToMaster);
							activity.finish();
						}
					}

				},activity,userAccessToken);
				AsyncUtil.execute(splashScreenTask);
			} else {
				CommonMethods.addFragment(new MobileNumberFragment(), MobileNumberFragment.TAG, activity);
			}
		} else {
		    Intent splash = new Intent(activity,
			    InternetNotAvailableActivity.class);
		    // Unlike the signed-in path, the host activity is not finished here, so it stays on
		    // the back stack.
		    startActivity(splash);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
