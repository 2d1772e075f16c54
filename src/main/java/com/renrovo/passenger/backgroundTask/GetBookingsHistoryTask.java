/*
 * Fetches the user's booking history off the main thread with the stored access token and hands
 * the list to the responder's onComplete. On an exception, the error text goes to onFail and the
 * result becomes an empty list, which onComplete still receives.
 */
package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.Collections;
import java.util.List;

/**
 * Background task to Get booking History
 */
public class GetBookingsHistoryTask extends AsyncTask<String, Void, List<BookingInfo>> {

    /**
     * Tag for the debug log written when fetching the history throws.
     */
    private static final String TAG = GetBookingsHistoryTask.class.getName();

    Activity mActivity;

    String response = "";
    String message = "";
    boolean flag = false;

    private Responder mResponder;

    public interface Responder {
        void onBegin();
        void onFail(String response);
        void onComplete(List<BookingInfo> bookings);
    }

    public GetBookingsHistoryTask(Responder responder, Activity activity) {

        this.mActivity = activity;
        this.mResponder = responder;
    }

    @Override
    protected List<BookingInfo> doInBackground(String... params) {

        try {

            UserToken userAccessToken = CommonMethods
                    .getUserAccessToken(mActivity);

            // The list from RestApi is returned as is; no parsing or filtering happens in this
            // task.
            return RestApi.getBookingHistory(userAccessToken.getAccessToken());
        } catch (Exception e) {
            mResponder.onFail(e.getMessage());
            Log.d(TAG, e.toString());
        }
        return Collections.emptyList();
    }


    @Override
    protected void onPostExecute(List<BookingInfo> result) {
        super.onPostExecute(result);

        // mResponder is used without a null check here and in doInBackground, so a non-null
        // responder is required.
        mResponder.onComplete(result);
    }


}
