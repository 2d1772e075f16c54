/*
 * A full-screen activity shown when there is no network connection. On creation it logs an
 * analytics event and at once opens a dialog whose text comes from the optional "msg" intent
 * extra, or from a default string. The retry button checks connectivity again. If the device is
 * online, it starts Master_Activity and finishes this activity. If it is still offline, the tap
 * does nothing and the dialog stays up. The exit button closes every activity in the task that
 * shares this one's affinity.
 */
package com.renrovo.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

public class InternetNotAvailableActivity extends FragmentActivity implements View.OnClickListener{
	
	private String NO_INTERNET = "No Internet";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_internet_activity);
		Localytics.tagEvent(NO_INTERNET);
		showInternetCheckDialog();
	}
	
	private void showInternetCheckDialog(){
		// The extra is optional; a null or blank value falls back to the default message below.
		String msgToShow=this.getIntent().getStringExtra("msg");
		Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog reuses the ride-cancellation layout, so its buttons are relabelled and its
		// unrelated views are hidden or retitled further down.
		dialog.setContentView(R.layout.dialog_cancel_ride);
		// Only outside touches are blocked here; a Dialog stays cancelable by the back key unless
		// setCancelable(false) is called.
		dialog.setCanceledOnTouchOutside(false);
		
		Button okButton=(Button)dialog.findViewById(R.id.btn_ok);
		okButton.setText(R.string.internet_try_again);
		Button noButton=(Button)dialog.findViewById(R.id.btn_no);
		noButton.setText(R.string.exit);
		TextView msg=(TextView)dialog.findViewById(R.id.dialog_msg);
		

		if(msgToShow!=null && msgToShow.trim().length()>0)
			msg.setText(msgToShow);
		else
			msg.setText(R.string.no_internet_detected);
		
		// The tvcancel view has no use here, and tvDate is reused as the dialog's heading.
		dialog.findViewById(R.id.tvcancel).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvDate)).setText(R.string.oops);
		
		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes this activity and every activity beneath it in the task with the same
				// affinity, which ends the app's visible stack.
				finishAffinity();
				ActivityCompat.finishAffinity(getActivity());
			}
		});
		
		// Retry is handled by this activity's onClick, so it can reach finish() and startActivity
		// directly.
		okButton.setOnClickListener(this);
		
		dialog.show();
	}
	
	/**
	 * Inside the anonymous listener, "this" is the listener, so this helper hands the enclosing
	 * activity to ActivityCompat.
	 */
	private Activity getActivity(){
		return this;
	}

	@Override
	public void onClick(View v) {
		if(CommonMethods.isNetworkAvailable(this)){
			// Starts the main screen fresh, then finishes this activity so back does not return to
			// the offline screen.
			startActivity(new Intent(this, Master_Activity.class));
			finish();
		}
	}
}
