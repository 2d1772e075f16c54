/*
 * Checks the screens shown without a network or a location fix, and how each leads back to the
 * main screen. At start the full-screen offline activity opens, while losing the network on the
 * running main screen brings a dialog activity instead. Both give way to Master_Activity once the
 * phone is online again.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import org.junit.Test;

/** The offline screens. */
public class OfflineTest extends AppTest {

    @Test
    public void retryWaitsForTheNetworkThenOpensTheMainScreenAndExitCloses() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.setOnline(false);
        phone.restart(LoginActivity.class);
        assertTrue(phone.top() instanceof InternetNotAvailableActivity);
        assertShows("No internet connection detected.");
        // Retry while still offline keeps the same screen.
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof InternetNotAvailableActivity);
        // Coming back online moves on to the main screen with no further tap.
        phone.setOnline(true);
        assertTrue(phone.top() instanceof Master_Activity);
        assertTrue(phone.screen(), !phone.screen().contains("No internet connection detected."));

        phone.setOnline(false);
        phone.restart(LoginActivity.class);
        InternetNotAvailableActivity offline = (InternetNotAvailableActivity) phone.top();
        // Exit finishes the offline screen.
        phone.tap("btn_no");
        assertTrue(offline.isFinishing());
    }

    @Test
    public void withoutAFixTheLocationMessageShowsAndRetryOpensTheMainScreen() throws Exception {
        CommonMethods.setUserAccessToken(phone.app, RestApi.requestAccessToken(loginCode("asha@example.com", "secret1")));
        // Permission is granted but no fix is set, so the location message shows instead of the
        // map.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch(LoginActivity.class);
        assertShows("dialog_msg: \"Your location is not available. Please turn on location and try again.\"");
        phone.setLocation(KORAMANGALA_LAT, KORAMANGALA_LNG);
        // Retry after a fix is set opens the main screen.
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof Master_Activity);
        assertShows("common_button: <Request Ride>");
        assertTrue(phone.screen(), !phone.screen().contains("Your location is not available"));
    }

    @Test
    public void goingOfflineOnTheMainScreenBringsTheDialogWhichRetryClosesOnceOnline() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        // Losing the network on the main screen puts the dialog activity on top, not the full
        // offline screen.
        phone.setOnline(false);
        assertTrue(phone.top() instanceof InternetNotAvailableActivityDialog);
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof InternetNotAvailableActivityDialog);
        phone.setOnline(true);
        assertTrue(phone.top() instanceof Master_Activity);
    }
}
