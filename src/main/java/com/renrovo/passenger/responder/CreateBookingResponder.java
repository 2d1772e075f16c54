/*
 * Handles the result of a create-booking request for an Activity. onFail shows a coupon-expired
 * dialog for response code 4001 and a toast with the response text otherwise, and stays silent
 * when that text is null or empty. onComplete handles a booking whose status is draft, incoming or
 * dispatched: it saves the booking's pk as the booking id, records a first-attempt stamp and an
 * attempt count of 1 in preferences, and starts TrackerService at once through AlarmManager when
 * the network is up. Any other status gets a generic error toast.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.App;
import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.receivers.AlarmManager;
import com.renrovo.passenger.utils.CommonMethods;

public class CreateBookingResponder {

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    /**
     * Run after the user closes the coupon-expired dialog; it may be null, which the click handler
     * checks.
     */
    private OnCouponExpired onCouponExpired;

    public CreateBookingResponder(OnCouponExpired onCouponExpired,Activity activity) {
        this.activity = activity;
        this.onCouponExpired = onCouponExpired;
    }


    public void onBegin() {

	}

	public void onFail(String response_string, int response_code) {
		if (response_string != null && response_string.length() > 0) {
            // Code 4001 is only checked when the body is non-empty, so a 4001 with an empty body
            // shows nothing at all.
            if (response_code == 4001) {
                showCouponExpiredDialog();
            } else {
                CommonMethods.showToastMessage(getActivity(),response_string);
            }
		}
	}

	public void onComplete(String response_string, int response_code, BookingInfo bookingInfo) {
        if (bookingInfo != null) {
            bookingStatus(bookingInfo);
        }
	}

	private void bookingStatus(BookingInfo bookingInfo) {
		// Matching ignores case, so Draft and DRAFT both pass.
		if (bookingInfo.getStatus().equalsIgnoreCase("draft") || bookingInfo.getStatus().equalsIgnoreCase("incoming") || bookingInfo.getStatus().equalsIgnoreCase("dispatched")) {
            CommonMethods.setPreferences(getActivity().getApplicationContext(), "BOOKING_ID", "booking_id", bookingInfo.getPk());
            // System.nanoTime counts from an arbitrary origin, so this stamp can only be compared
            // with other nanoTime readings taken in the same running process.
            CommonMethods.setPreferences(getActivity().getApplicationContext(), "attempts", "first_attempt", String.valueOf(System.nanoTime()));
            synchronized (App.class) {
                CommonMethods.setPreferences(getActivity().getApplicationContext(), "attempts", "attempts", "1");
            }
			if (CommonMethods.isNetworkAvailable(getActivity())) {
				// init reuses the current instance when its id equals this pk ignoring case; the
				// immediate start skips the alarm delay.
				AlarmManager alarmManager = AlarmManager.init(getActivity(), bookingInfo.getPk());
				alarmManager.startAlarmImmediately();
            } else {
                CommonMethods.showToastMessage(getActivity(), activity.getString(R.string.no_internet_connection));
            }
        } else {
            CommonMethods.showToastMessage(getActivity(), activity.getString(R.string.generic_error_msg));
        }
    }

	private void showCouponExpiredDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_pop);
        // Taps outside do not close the dialog, and pressing OK is the only route that runs the
        // callback.
        dialog.setCanceledOnTouchOutside(false);
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        okButton.setText(R.string.ok);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        StringBuilder message = new StringBuilder("The coupon you applied has expired.");
        msg.setText(message);
        ((TextView) dialog.findViewById(R.id.tvDate)).setText(R.string.oops);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onCouponExpired!=null) {
                    onCouponExpired.OnCouponExpired();
                }


            }
        });
        dialog.show();
    }

    /**
     * Callback run after the coupon-expired dialog's OK button is pressed and the dialog is
     * dismissed.
     */
    public interface OnCouponExpired
    {
        public void OnCouponExpired();
    }
}
