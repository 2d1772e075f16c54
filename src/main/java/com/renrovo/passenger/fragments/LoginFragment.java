/*
 * Signs a passenger in by driving an OAuth authorization web page inside a WebView. Once the typed
 * email and password pass basic checks, the authorize URL is loaded and the device's unique id is
 * sent along with the email. Each finished page is matched by its URL suffix: on the sign-in page,
 * injected JavaScript reports through a bridge object whether an error element exists, then either
 * fills in and submits the form or flags bad credentials. On the consent page it clicks allow, and
 * on the code page it passes the authorization code to LoginTask, whose token opens the main
 * activity.
 */
package com.renrovo.passenger.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.Master_Activity;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.LoginTask;
import com.renrovo.passenger.backgroundTask.SendUniqueIDWhileLogin;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
	WebView webView;
	EditText emailTxt;
	EditText passwordTxt;
	/**
	 * Shown on a valid login click and dismissed either by the bridge on an error page or when
	 * LoginTask completes.
	 */
	private ProgressDialog progressDialog;
	private FragmentActivity activity;
	public static String TAG = LoginFragment.class.getName();
	private TextView register;
	private View mView;
	private TextView btnForgot;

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
		mView = inflater.inflate(R.layout.login_page, container, false);
		emailTxt = (EditText) mView.findViewById(R.id.et_mobile);
		register = (TextView) mView.findViewById(R.id.btn_register);
		btnForgot = (TextView) mView.findViewById(R.id.btn_forgot_password);
		register.setOnClickListener(this);
		btnForgot.setOnClickListener(this);
		// The link text is underlined both by a span and by the paint flag.
		SpannableString content = new SpannableString(activity.getString(R.string.registration_link));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		register.setPaintFlags(register.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		register.setText(content);
		passwordTxt = (EditText) mView.findViewById(R.id.et_password);
		webView = (WebView) mView.findViewById(R.id.loginWebView);

		// JavaScript and DOM storage must be on for the sign-in page and the injected scripts; the
		// bridge object is exposed to page scripts as window.INTERFACE.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.addJavascriptInterface(new MyJavaScriptInterface(), "INTERFACE");
		// Links stay inside this WebView because shouldOverrideUrlLoading returns false, so
		// onPageFinished sees every page of the flow.
		webView.setWebViewClient(new MyWebViewClient());
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);

		activity.getActionBar().hide();
		Button login = (Button) mView.findViewById(R.id.btnLogin);
		login.setOnClickListener(this);
		Localytics.tagScreen("Login Screen");
		return mView;
	}

	@Override
	public void onClick(View v) {
		String email = emailTxt.getText().toString();
		String password = passwordTxt.getText().toString();
		// The keyboard is hidden on every click, whichever button was pressed.
		CommonMethods.hideKeyboard(activity);
		switch (v.getId()) {

		case R.id.btnLogin:
			// The email must contain "@" and the password must have at least five characters, so
			// "abcd" is rejected and "abcde" passes.
			if (email.contains("@") && password.length() > 4) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage("Logging in");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();

				// Only starts the web flow; the later steps are driven from
				// MyWebViewClient.onPageFinished.
				execute("https://api.tdispatch.com/passenger/oauth2/auth?"
						+ "key=" + "YOUR_API_KEY" + "&response_type="
						+ "code" + "&client_id="
						+ "YOUR_CLIENT_ID");
				// Sent alongside the web login, without waiting for its outcome.
				SendUniqueIDWhileLogin sendUniqueIDWhileLogin = new SendUniqueIDWhileLogin(
						email, CommonMethods.getUniqueID(getActivity()));
				sendUniqueIDWhileLogin.execute();
			} else {
				if (!email.contains("@")) {
					emailTxt.setError("Please enter valid email id");
				}
				if (password.length() <= 4) {
					passwordTxt
					.setError("Password should be more than 4 characters");
				}

			}
			break;
		case R.id.btn_register:
			CommonMethods.addFragment(new MobileNumberFragment(),
					TAG, getActivity());
			break;
		case R.id.btn_forgot_password:
			CommonMethods.addFragment(new ResetPasswordFragment(), ResetPasswordFragment.TAG, getActivity());
			break;

		}
	}

	private void execute(final String... command) {
		// loadUrl must run on the UI thread, and execute is also called from the JavaScript
		// bridge, so the commands are posted to the view; they load in array order inside one
		// runnable, so the field fills come before the form submit.
		webView.post(new Runnable() {
			@Override
			public void run() {
				for (String cmd : command) {
					webView.loadUrl(cmd);
				}
			}
		});
	}

	private class MyJavaScriptInterface {
		/**
		 * Called from page script on a thread other than the UI thread, hence the runOnUiThread
		 * around the view changes; true means the sign-in page contains an error element and is
		 * treated as invalid credentials, while false fills in and submits the form with the
		 * current field values.
		 */
		@JavascriptInterface
		public void isError(boolean isError) {
			if (isError) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Localytics.tagEvent("Invalid Login");
						passwordTxt
						.setError(activity.getString(R.string.invalid_creds));
					}
				});
			} else {
				String email = emailTxt.getText().toString();
				String password = passwordTxt.getText().toString();
				// values are quoted as JS string literals so they cannot break out of the script
				execute(
						"javascript:var username = document.getElementsByName('username')[0].value="
								+ JSONObject.quote(email),
								"javascript:var password = document.getElementsByName('password')[0].value="
										+ JSONObject.quote(password),
										"javascript:document.getElementById('auth_form').submit()");
			}

		}

		/**
		 * Receives the authorization code read from the code page and exchanges it through
		 * LoginTask; a non-null token opens the main activity with a grow/shrink transition and
		 * finishes this one, while a null token puts an error on the password field.
		 */
		@JavascriptInterface
		public void processContent(String aContent) {

			Log.d(TAG, "Received authorization code");
			LoginTask loginTask = new LoginTask(new LoginTask.Responder() {
				@Override
				public void onComplete(UserToken userToken) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (userToken != null) {
						startActivity(new Intent(activity,
								Master_Activity.class));
						activity.overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);

						activity.finish();
					} else {
						passwordTxt.setError(activity.getString(R.string.error_in_login));
					}
				}
			}, activity, aContent);
			AsyncUtil.execute(loginTask);
		}

	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The authorize URL loaded by the login click ends with the client id value, so this
			// suffix matches the sign-in page.
			if (url != null && url.endsWith("YOUR_CLIENT_ID")) {
				execute("javascript:window.INTERFACE.isError(document.getElementById('error')!=null);");
			}
			// The suffix checks are independent, so a URL matching more than one would run each
			// matching script; this one clicks the allow button on the consent page.
			if (url != null && url.endsWith("allow")) {
				Log.d(TAG, "Authorizing User");
				execute("javascript:document.getElementById('allow-button').click();");
			}
			// The code is read from the first element named 'code' and handed back through the
			// bridge to processContent.
			if (url != null && url.endsWith("code")) {
				Log.d(TAG, "Logged In");
				execute("javascript:window.INTERFACE.processContent(document.getElementsByName('code')[0].value);");
			}
		}
	}
}
