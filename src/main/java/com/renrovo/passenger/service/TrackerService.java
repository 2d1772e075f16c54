package com.renrovo.passenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renrovo.passenger.fragments.BookNowFragment;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.rest.RestApi;

/**
 * Started by receivers.AlarmManager with "bookingId" and "accessToken": asks the server once for
 * the booking's status and broadcasts it locally under "status" (absent when the request failed),
 * so BookNowFragment's TrackingReceiver updates the screen and schedules the next poll.
 */
public class TrackerService extends IntentService {

    public TrackerService() {
        super(TrackerService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BookingStatus bookingStatus = RestApi.requestTrackBooking(intent.getStringExtra("accessToken"),
                intent.getStringExtra("bookingId"), 0);
        Intent broadcast = new Intent(BookNowFragment.TrackingReceiver.ACTION_RESP);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (bookingStatus != null) {
            broadcast.putExtra("status", bookingStatus);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
