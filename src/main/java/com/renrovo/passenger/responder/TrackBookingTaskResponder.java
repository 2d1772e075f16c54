/*
 * Once a booking-tracking request completes, schedules another TrackerService run through
 * AlarmManager for the returned booking's pk, delayMillis later. A failure with a non-empty
 * message only shows a toast and schedules nothing.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;

import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.receivers.AlarmManager;
import com.renrovo.passenger.utils.CommonMethods;

public class TrackBookingTaskResponder {
    private Activity activity;

    public TrackBookingTaskResponder(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onBegin() {

    }

    public void onFail(String response_string) {

        if (response_string != null && response_string.length() > 0) {
            CommonMethods.showToastMessage(getActivity(), response_string);
        }
    }

    public void onComplete(String response_string, BookingStatus bookingStatus) {
        // A null status leaves id null; init then builds a fresh instance, and startAlarm still
        // schedules a run with a null booking id.
        String id = null;
        if (bookingStatus != null) {
            id = bookingStatus.getPk();
        }

        AlarmManager alarmManager = AlarmManager.init(activity, id);
        alarmManager.startAlarm();
    }
}
