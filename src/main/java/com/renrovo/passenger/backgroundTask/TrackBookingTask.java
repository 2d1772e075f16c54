/*
 * Polls the booking-tracking endpoint on a background thread, up to nine times and five seconds
 * apart, and keeps the screen on while it runs. Polling ends early when the status shows an
 * assigned driver with an active status, or when it shows "missed". If the attempts run out or any
 * exception occurs, the result is null. On the UI thread, onPostExecute passes an active status to
 * the responder. Any other result, including "missed", triggers a cancellation request, clears the
 * stored booking and attempt preferences and stops map trip tracking when the network is
 * available, and then notifies the responder.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.responder.TrackBookingTaskResponder;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

/**
 * Polls the server for a booking's status until a driver accepts it or it is missed.
 * If no driver accepts it, the booking is cancelled.
 */
public class TrackBookingTask extends AsyncTask<String, Void, BookingStatus> {
    /**
     * Only assigned at its declaration, so the responder always receives this initial value.
     */
    private String message = "";
    private TrackBookingTaskResponder trackBookingTaskResponder;
    private Activity activity;
    private BookingStatus bookingStatus;
    private String bookingId = "";

    public TrackBookingTask(TrackBookingTaskResponder trackBookingTaskResponder, Activity activity, String booking_id) {
        super();
        this.trackBookingTaskResponder = trackBookingTaskResponder;
        this.activity = activity;
        this.bookingId = booking_id;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set here and cleared in onPostExecute, so the screen stays awake for the whole poll:
        // nine five-second sleeps, about 45 seconds plus request time.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected BookingStatus doInBackground(String... params) {
        int counter = 0;
        // Counts completed requests; at most nine are made, for example counter 0 through 8,
        // before the loop gives up and null is returned.
        while (counter < 9) {
            try {
                // The token is re-read on every pass rather than once before the loop.
                UserToken userToken = CommonMethods.getUserAccessToken(activity);
                bookingStatus = RestApi.requestTrackBooking(userToken.getAccessToken(), bookingId, 0);

                if (bookingStatus != null) {
                    // An active status alone is not enough; a driver must also be attached before
                    // polling stops with success.
                    if (bookingStatus.getDriver() != null && (bookingStatus.getCurrentStatus().equalsIgnoreCase("confirmed") ||
                            bookingStatus.getCurrentStatus().equalsIgnoreCase("on_way_to_job") ||
                            bookingStatus.getCurrentStatus().equalsIgnoreCase("arrived_waiting"))) {
                        return bookingStatus;
                    }

                    // A missed booking also stops polling, but onPostExecute sends it down the
                    // cancellation path because its status is not one of the three active ones.
                    if (bookingStatus.getCurrentStatus().equalsIgnoreCase("missed")) {
                        return bookingStatus;
                    }
                }

                counter += 1;
                Thread.sleep(5000);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(BookingStatus bookingStatus) {
        super.onPostExecute(bookingStatus);

        // Cleared before branching so that both outcomes release the keep-screen-on flag.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the status is rechecked here; doInBackground already guarantees a driver whenever
        // it returns one of these statuses.
        if ((bookingStatus != null) && (bookingStatus.getCurrentStatus().equalsIgnoreCase("confirmed") ||
                bookingStatus.getCurrentStatus().equalsIgnoreCase("on_way_to_job") ||
                bookingStatus.getCurrentStatus().equalsIgnoreCase("arrived_waiting"))) {
            if (trackBookingTaskResponder != null) {
                trackBookingTaskResponder.onComplete(message, bookingStatus);
            }
        } else {
            try {
                if (CommonMethods.isNetworkAvailable(activity)) {
                    // The cancellation runs without a responder, so its outcome is not reported
                    // back to this task.
                    CancelBookingTask cancelBookingTask = new CancelBookingTask(null, activity, bookingId, "No drivers accepted");
                    AsyncUtil.execute(cancelBookingTask);

                    // Setting these keys to null clears the saved booking id and attempt
                    // bookkeeping once the booking is cancelled.
                    CommonMethods.setPreferences(activity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
                    CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "attempts", null);
                    CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "last_attempt", null);
                    CommonMethods.setPreferences(activity.getApplicationContext(), "attempts", "first_attempt", null);

                    if (MapManager.getInstance() != null)
                        MapManager.getInstance().endTripTracking();
                }
            } catch (Exception e) {

            }
            // Reached whether or not the network was available or cleanup threw, so the caller
            // always hears about a null or missed result.
            if (trackBookingTaskResponder != null) {
                trackBookingTaskResponder.onComplete(message, bookingStatus);
            }
        }
    }
}
