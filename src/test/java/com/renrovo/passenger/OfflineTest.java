package com.renrovo.passenger;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Job 13: the offline screens. */
public class OfflineTest extends AppTest {

    @Test
    public void retryWaitsForTheNetworkThenOpensTheMainScreenAndExitCloses() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.setOnline(false);
        phone.restart(LoginActivity.class);
        assertTrue(phone.top() instanceof InternetNotAvailableActivity);
        assertShows("No internet connection detected.");
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof InternetNotAvailableActivity);
        phone.setOnline(true);
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof Master_Activity);

        phone.setOnline(false);
        phone.restart(LoginActivity.class);
        InternetNotAvailableActivity offline = (InternetNotAvailableActivity) phone.top();
        phone.tap("btn_no");
        assertTrue(offline.isFinishing());
    }

    @Test
    public void aMessageExtraReplacesTheText() {
        phone.app.startActivity(new Intent(phone.app, InternetNotAvailableActivity.class)
                .putExtra("msg", "Location not available").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        assertShows("dialog_msg: \"Location not available\"");
    }

    @Test
    public void goingOfflineOnTheMainScreenBringsTheDialogWhichRetryClosesOnceOnline() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.setOnline(false);
        assertTrue(phone.top() instanceof InternetNotAvailableActivityDialog);
        phone.tap("btn_ok");
        assertTrue(phone.top() instanceof InternetNotAvailableActivityDialog);
        phone.setOnline(true);
        assertTrue(phone.top() instanceof Master_Activity);
    }
}
