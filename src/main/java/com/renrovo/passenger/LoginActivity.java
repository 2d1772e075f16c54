/*
 * The entry activity for the login flow. It asks for an action bar window feature, inflates its
 * layout and puts a SplashScreen fragment into it through CommonMethods.addFragment. Back exits
 * the whole task instead of popping fragments.
 */
package com.renrovo.passenger;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renrovo.R;
import com.renrovo.passenger.fragments.SplashScreen;
import com.renrovo.passenger.utils.CommonMethods;

public class LoginActivity extends FragmentActivity{
	private static final String TAG = LoginActivity.class.getName();

	ViewPager mPager;

	Button btnLogin, btnRegistration;
	EditText etMobile, etPassword;
	String mobileNo, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the platform throws if a window feature is requested
		// after content is added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_login);
		CommonMethods.addFragment(new SplashScreen(), SplashScreen.TAG, this);
	}

	@Override
	public void onBackPressed() {

		// Closes every activity in this affinity, so back from any login fragment leaves the app.
		finishAffinity();
	}
}
