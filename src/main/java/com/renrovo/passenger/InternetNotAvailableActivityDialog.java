/*
 * An activity that Master_Activity's network receiver starts when the connection drops or is of an
 * unexpected type. It inflates its own layout, logs a screen view and stops outside touches from
 * finishing it. Retry finishes this activity only when CommonMethods reports a network, which
 * uncovers the activity that launched it. Exit finishes the whole affinity stack, including
 * Master_Activity underneath.
 */
package com.renrovo.passenger;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

public class InternetNotAvailableActivityDialog extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * The screen name logged to analytics, kept apart from the in-app offline event so the two
	 * cases can be told apart.
	 */
	private String NO_INTERNET = "No Internet During Start up";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_internet_activity_dialog);
		Localytics.tagScreen(NO_INTERNET);
		// Matters when the activity is shown as a floating window: a touch outside it no longer
		// finishes it and skips the retry check.
		setFinishOnTouchOutside(false);
		init();
	}
	
	/**
	 * The buttons come from the activity's own layout, not from a separate Dialog.
	 */
	private void init(){
		Button okButton=(Button)this.findViewById(R.id.btn_ok);
		okButton.setText(R.string.internet_try_again);
		Button noButton=(Button)this.findViewById(R.id.btn_no);
		noButton.setText(R.string.exit);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This also finishes Master_Activity, because it sits below this activity in the
				// same task.
				finishAffinity();
			}
		});
		okButton.setOnClickListener(this);
	}
	
	
	private void showInternetCheckDialog(){
		String msgToShow=this.getIntent().getStringExtra("msg");
		Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_cancel_ride);
		
		Button okButton=(Button)dialog.findViewById(R.id.btn_ok);
		okButton.setText(R.string.internet_try_again);
		Button noButton=(Button)dialog.findViewById(R.id.btn_no);
		noButton.setText(R.string.exit);
		TextView msg=(TextView)dialog.findViewById(R.id.dialog_msg);
		
		if(msgToShow!=null && msgToShow.trim().length()>0)
			msg.setText(msgToShow);
		else
			msg.setText(R.string.no_internet_detected);
		
		dialog.findViewById(R.id.tvcancel).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvDate)).setText(R.string.oops);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAffinity();
			}
		});
		
		okButton.setOnClickListener(this);
		
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Unlike InternetNotAvailableActivity, nothing new is started; finishing resumes the
		// launcher, which registers a fresh receiver and so checks the network again.
		if(CommonMethods.isNetworkAvailable(this)){
			finish();			
		}
	}
}
