package com.renrovo.passenger.backgroundTask;

import android.os.AsyncTask;

import com.renrovo.passenger.rest.RestApi;

/**
 * Sends the passenger's star rating of a booking; the reply is not used.
 */
public class RatingTask extends AsyncTask<Void, Void, Void> {

    private final int rating;
    private final String bookingId;
    private final String email;

    public RatingTask(int rating, String bookingId, String email) {
        this.rating = rating;
        this.bookingId = bookingId;
        this.email = email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RestApi.sendRating(bookingId, email, rating);
        return null;
    }
}
