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
 * Exchanges the OAuth code for the access token, stores the token, the account and the city data,
 * and hands the token to the responder; null when the code is refused or the account can't be read.
 */
public class LoginTask extends AsyncTask<Void, Void, UserToken> {

    public interface Responder {
        void onComplete(UserToken userToken);
    }

    private final Responder responder;
    private final Activity activity;
    private final String code;

    public LoginTask(Responder responder, Activity activity, String code) {
        this.responder = responder;
        this.activity = activity;
        this.code = code;
    }

    @Override
    protected UserToken doInBackground(Void... params) {
        UserToken userToken = RestApi.requestAccessToken(code);
        if (userToken == null) {
            return null;
        }
        UserInfo userInfo = RestApi.getUserInfo(userToken.getAccessToken());
        if (userInfo == null) {
            return null;
        }
        CommonMethods.setUserAccessToken(activity, userToken);
        CommonMethods.setUserInfo(activity, userInfo);
        // The map's service-area check reads the city data, which a first login has not loaded yet.
        City city = RestApi.getCity(userToken.getAccessToken());
        if (city != null) {
            DbHelper.get(activity.getApplicationContext()).saveLocationTimings(city);
        }
        return userToken;
    }

    @Override
    protected void onPostExecute(UserToken userToken) {
        responder.onComplete(userToken);
    }
}
