/*
 * Shows the fare for a finished ride, lets the passenger rate it, then returns the screen to
 * booking. The fare comes from the "fare" argument when it is zero or more; a negative value makes
 * init start a RideFareTask for the stored booking id instead. On submit a RatingTask is sent only
 * when both the stored booking id and the user info exist, the stored booking id is cleared either
 * way, and BookNowFragment replaces this fragment in fragment_container.
 */
package com.renrovo.passenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.RatingTask;
import com.renrovo.passenger.backgroundTask.RideFareTask;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.utils.CommonMethods;

public class RideCompletionFragment extends Fragment implements View.OnClickListener {
	public static String TAG = RideCompletionFragment.class.getName();
	private FragmentActivity activity;
	private RatingBar ratingBar;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof FragmentActivity) {
			// onCreateView and onClick both use this field, so the host must be a FragmentActivity
			// or those calls have no activity to work with.
			this.activity = (FragmentActivity) context;
		}
	}

	private View mView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.ride_completion_layout, container, false);
		Button mButton = (Button) mView.findViewById(R.id.submit);
		mButton.setOnClickListener(this);
		// The title cancel view lives in the framework action bar's custom view, so the host must
		// have set one before this screen is shown.
		TextView tv = (TextView)activity.getActionBar().getCustomView().findViewById(R.id.titleCancel);
		tv.setVisibility(View.GONE);
		ratingBar = (RatingBar) mView.findViewById(R.id.ratingBar);
		// init runs only after mView is assigned, because it looks up the fare text view inside
		// it.
		init();
		return mView;
	}
	private void init() {
		// Arguments must be set; Bundle.getDouble returns 0.0 for a missing key, so an absent fare
		// shows as zero rather than starting the fetch.
		double fare = this.getArguments().getDouble("fare");
		if (fare>=0){

			TextView tv = (TextView) mView.findViewById(R.id.value_ridefare);
			String currencyIcon = tv.getContext().getResources().getString(R.string.Rs);
			// For example, a fare of 120.5 is shown as the Rs string, a space, then "120.5".
			tv.setText(currencyIcon+" "+String.valueOf(fare));
		} else{
			String bookId = CommonMethods.getPreferences(getContext(), "BOOKING_ID", "booking_id");
			RideFareTask rideFareTask = new RideFareTask(activity,bookId);
			AsyncUtil.execute(rideFareTask);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			String bookId = CommonMethods.getPreferences(getContext(), "BOOKING_ID", "booking_id");
			UserInfo userInfo = CommonMethods.getUserInfo(activity);
			if (userInfo!=null && bookId!=null){
				// The rating is cast to int, which truncates, so 3.5 stars is sent as 3.
				RatingTask ratingTask = new RatingTask((int)this.ratingBar.getRating(),bookId,userInfo.getEmail());
				AsyncUtil.execute(ratingTask);
			}
			// Cleared even when no rating was sent, so a later screen does not find this booking
			// id.
			CommonMethods.setPreferences(getContext(), "BOOKING_ID", "booking_id", null);
			Fragment fragment = new BookNowFragment(); 
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction tran=fm.beginTransaction();
			tran.replace(R.id.fragment_container, fragment, BookNowFragment.TAG);
			tran.commit();
			break;
		}
	}
}
