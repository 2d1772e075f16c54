package com.renrovo.passenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.content.LocalBroadcastManager;

import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.receivers.AlarmManager;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.start.Phone;
import com.renrovo.passenger.utils.CommonMethods;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Each test gets a fresh stand-in server on a free port, the app pointed at it, and a phone to
 * drive the app with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final double KORAMANGALA_LAT = 12.9352, KORAMANGALA_LNG = 77.6245;

    protected StandInServer server;
    protected String origin;
    protected Phone phone;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, Paths.get("stubs/standin/seed.json"));
        server.start();
        origin = "http://127.0.0.1:" + server.port();
        System.setProperty(RestApi.SERVER_PROPERTY, origin);
        // A fresh process: the app's shared instances start empty.
        ReflectionHelpers.setStaticField(AlarmManager.class, "alarmManager", null);
        ReflectionHelpers.setStaticField(MapManager.class, "mapManager", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "db", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        phone = new Phone();
        // Opening hours are checked against Joda's clock: tests run at 10:00 in India.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.forOffsetHoursMinutes(5, 30))
                .withTime(10, 0, 0, 0).getMillis());
    }

    @After
    public void stopServer() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty(RestApi.SERVER_PROPERTY);
    }

    /** The seeded passenger's OAuth code, as the login page hands it to the app. */
    protected String loginCode(String email, String password) throws Exception {
        String code = Phone.loginCode(origin, email, password);
        assertNotNull(code);
        return code;
    }

    /** Asha, the seeded passenger, has logged in before; location is allowed and the device is at the fix. The start opens the map. */
    protected void startLoggedIn(double lat, double lng) throws Exception {
        CommonMethods.setUserAccessToken(phone.app, RestApi.requestAccessToken(loginCode("asha@example.com", "secret1")));
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.setLocation(lat, lng);
        phone.launch(LoginActivity.class);
    }

    /** The app's own token, to ask the server as the app does. */
    protected String token() {
        return CommonMethods.getUserAccessToken(phone.app).getAccessToken();
    }

    /** The rider's app acts on the newest booking. */
    protected void rider(String action) throws Exception {
        Phone.http("POST", origin + "/standin/bookings/latest/" + action, "");
    }

    protected void assertShows(String... lines) {
        String screen = phone.screen();
        for (String line : lines) {
            assertTrue("expected " + line + " in\n" + screen, screen.contains(line));
        }
    }

    /** What the action printed on standard output (the server prints SMS and mails there). */
    protected static String printedBy(Callable<?> action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.call();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
