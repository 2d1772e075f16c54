package com.renrovo.passenger.backgroundTask;

import android.app.Activity;
import android.os.AsyncTask;

import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.pojo.UserToken;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

/**
 * Loads the account and the service-area data for a stored token, keeping the account for the
 * menu and saving the city to the database, then reports completion whatever the outcome.
 */
public class SplashScreenTask extends AsyncTask<Void, Void, Void> {

    public interface Responder {
        void onComplete();
    }

    private final Responder responder;
    private final Activity activity;
    private final UserToken userToken;

    public SplashScreenTask(Responder responder, Activity activity, UserToken userToken) {
        this.responder = responder;
        this.activity = activity;
        this.userToken = userToken;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserInfo userInfo = RestApi.getUserInfo(userToken.getAccessToken());
        if (userInfo != null) {
            CommonMethods.setUserInfo(activity, userInfo);
        }
        City city = RestApi.getCity(userToken.getAccessToken());
        if (city != null) {
            DbHelper.get(activity.getApplicationContext()).saveLocationTimings(city);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        responder.onComplete();
    }
}
