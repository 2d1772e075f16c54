/*
 * Lists the passenger's past bookings. When the view is created and the network is available, a
 * progress dialog is shown and GetBookingsHistoryTask starts; without a network only a toast
 * appears. The task reports to the getBookingsHistory responder. That responder fills the list
 * through RiderHistoryListAdapter, or shows the empty-state text for an empty list, and dismisses
 * the dialog on both completion and failure. onDestroyView also dismisses it.
 */
package com.renrovo.passenger.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.adapter.RiderHistoryListAdapter;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.GetBookingsHistoryTask;
import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.utils.CommonMethods;
import com.localytics.android.Localytics;

import java.util.List;

public class RideHistoryFragment extends Fragment {

	public static String TAG = RideHistoryFragment.class.getName();
	private FragmentActivity activity;
	private View rootView;
	private ListView mRideListview;
	private GetBookingsHistoryTask getBookingsHistoryTask;
	private static final String RIDE_HISTORY = "Ride History";

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof FragmentActivity) {
			this.activity = (FragmentActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the container are not applied to
		// the root view.
		rootView = inflater.inflate(R.layout.fragment_ridehistory, null);
		initIds(rootView);
		// Tags the screen with Localytics each time the view is created, not each time it is
		// resumed.
		Localytics.tagScreen(RIDE_HISTORY);
		return rootView;
	}

	private void initIds(View v) {
		getResources().getStringArray(R.array.drawerText);
		mRideListview =(ListView) v.findViewById(R.id.mRideListview);
		// The dialog is created even when there is no network, so onDestroyView and the responder
		// always have a non-null dialog to dismiss.
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Fetching your ride history");
		dialog.setCanceledOnTouchOutside(false);
		if(CommonMethods.isNetworkAvailable(activity)) {
			// The responder holds rootView and mRideListview, which are assigned before this
			// point, so a fast result still finds them.
			getBookingsHistoryTask = new GetBookingsHistoryTask(getBookingsHistory,activity);
			AsyncUtil.execute(getBookingsHistoryTask);
			dialog.show();
		} else {
			CommonMethods.showToastMessage(activity,
					"No Internet Connection!");
		}
	}

	ProgressDialog dialog;

	GetBookingsHistoryTask.Responder getBookingsHistory = new GetBookingsHistoryTask.Responder() {
		@Override
		public void onBegin() {}

		@Override
		public void onComplete(List<BookingInfo> bookingInfo) {
			// A null list leaves the screen as it was; only the dialog is dismissed.
			if (bookingInfo!=null){
				TextView emptyView = (TextView)rootView.findViewById(R.id.emptyView);
				// A non-empty list hides the empty view and replaces any earlier adapter, while an
				// empty one shows the "history not available" text instead of a list.
				if (bookingInfo.size()!=0){
					emptyView.setVisibility(View.GONE);
					RiderHistoryListAdapter mAdapter = new RiderHistoryListAdapter(getActivityLocal(), bookingInfo);
					mRideListview.setAdapter(mAdapter);
				} else{
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.history_not_available);
				}
			}
			dialog.dismiss();
		}

		@Override
		public void onFail(String msg) {
			// On failure the message is ignored, the list is left unchanged and nothing is shown
			// to the user.
			dialog.dismiss();
		}
	};

	/**
	 * A fetch still running when the screen goes keeps its dialog off the gone window; its
	 * callback's dismiss is then a no-op.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialog.dismiss();
	}

	public Activity getActivityLocal() {
		return activity;
	}
}
