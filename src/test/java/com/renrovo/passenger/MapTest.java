/*
 * Checks the pickup map: where the camera sits, which riders appear with the nearest ETA, the
 * dialogs shown outside the served area or its hours, the price sheet, and the place search. map()
 * reads the map view's content description, which carries the camera position and a label per
 * rider marker. Tests therefore compare text rather than drawing. Most tests start logged in at
 * the Koramangala fix, and several move the pin with drag to reach other areas.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;

import com.renrovo.R;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The pickup map and the place search. */
public class MapTest extends AppTest {

    private String map() {
        // String.valueOf turns a null description into the text "null" in assertion messages
        // instead of throwing.
        return String.valueOf(phone.find("mapview").getContentDescription());
    }

    @Test
    public void theRidersNearTheFixShowWithTheNearestEtaAndTheVehicleTypeIsCached() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        assertTrue(map(), map().startsWith("map: camera 12.93520,77.62450"));
        // Each rider label ends in min", so the split pieces minus one give the riders shown.
        // Three are near this fix, and the nearest ETA is 3.
        assertEquals(3, map().split("min\"").length - 1);
        assertShows("pickEta: \"3\"", "common_button: <Request Ride>", "autoCompleteTextView: [12.9352, 77.6245]");
        // The vehicle type from the lookup is kept in preferences.
        assertEquals("bike", CommonMethods.getVehicleTypes(phone.app));
        phone.tap("btnPrice");
        // These are Koramangala's own prices, the ones BookingTest's fare is built from.
        assertShows("location_price: \"Prices in Koramangala\"", "base_fare: \"₹ 25.0\"", "per_km: \"₹ 7.0\"", "per_min: \"₹ 1.5\"");
    }

    @Test
    public void outsideTheCityThereAreNoRidersAndTheAreaDialogShows() throws Exception {
        // This fix lies outside any served area, so no riders are found and the button is
        // disabled.
        startLoggedIn(12.3052, 76.6552);
        assertShows("common_button: <No drivers found> (disabled)", "dialog_msg: \"Sorry, we don't serve this area yet.\"");
    }

    @Test
    public void outsideOpeningHoursTheHoursDialogShowsAndWithoutOwnPricesTheCitysApply() throws Exception {
        startLoggedIn(12.9698, 77.7500);
        // The area at this spot is closed at the current time, so the dialog lists its hours.
        assertShows("dialog_msg: \"We're operational in this area only between 02:00-02:05.\"");
        phone.tap("btn_ok");
        // On a Sunday Indiranagar's weekday hours are passed over and its Sunday hours apply.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.forOffsetHoursMinutes(5, 30))
                .withDayOfWeek(DateTimeConstants.SUNDAY).withTime(10, 0, 0, 0).getMillis());
        // With the clock fixed, the pin reaches Indiranagar while it is open, so no dialog shows.
        // It has no prices of its own, so the sheet shows the city's.
        phone.drag(12.9784, 77.6408);
        assertFalse(phone.screen(), phone.screen().contains("dialog_msg"));
        phone.tap("btnPrice");
        assertShows("location_price: \"Prices in Bengaluru\"", "base_fare: \"₹ 20.0\"");
    }

    @Test
    public void draggingThePinOver200MetresLooksUpTheAreaAndRidersThereAndMyLocationFollowsTheFix() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        // Each drag looks up the street for the new pin and the riders near it, and the ETA
        // changes from 3 to 1 between the two areas.
        phone.drag(12.9352, 77.6260);
        assertShows("autoCompleteTextView: [Street at 12.9352, 77.6260]", "pickEta: \"3\"");
        phone.drag(12.9790, 77.6400);
        assertShows("autoCompleteTextView: [Street at 12.9790, 77.6400]", "pickEta: \"1\"");
        phone.drag(12.3052, 76.6552);
        assertShows("common_button: <No drivers found> (disabled)", "dialog_msg: \"Sorry, we don't serve this area yet.\"");
        phone.tap("btn_ok");
        // my_location moves the camera back to the phone's fix, not to the last dragged pin. After
        // setLocation it follows the new fix.
        phone.tap("my_location");
        assertTrue(map(), map().startsWith("map: camera 12.93520,77.62450"));
        phone.setLocation(12.9784, 77.6408);
        phone.tap("my_location");
        assertTrue(map(), map().startsWith("map: camera 12.97840,77.64080"));
    }

    @Test
    public void withoutPermissionTheMapAsksAndADenialCloses() throws Exception {
        // A stored token skips login, but the location permission is not granted, so launching
        // asks for it.
        CommonMethods.setUserAccessToken(phone.app, RestApi.requestAccessToken(loginCode("asha@example.com", "secret1")));
        phone.setLocation(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.launch(LoginActivity.class);
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions[0]);
        phone.answerPermission(true);
        assertShows("common_button: <Request Ride>");
        phone.restart(LoginActivity.class);
        // After the denial and restart the app asks again. Refusing shows a toast and finishes the
        // main activity.
        shadowOf(phone.app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        phone.restart(LoginActivity.class);
        Master_Activity master = (Master_Activity) phone.top();
        phone.answerPermission(false);
        assertEquals(phone.app.getString(R.string.allow_location_access), ShadowToast.getTextOfLatestToast());
        assertTrue(master.isFinishing());
    }

    @Test
    public void withLocationOffTheSettingsPromptShows() throws Exception {
        // Location is switched off on the device before the map starts.
        phone.setLocationEnabled(false);
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        assertEquals("GPS is not enabled. Do you want to go to settings menu?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPlaceFoundInTheSearchScreenCentresTheMapAndShowsItsRiders() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        FragmentManager fragments = ((Master_Activity) phone.top()).getSupportFragmentManager();
        // Tapping the search field opens the search screen as exactly one back-stack entry.
        int entries = fragments.getBackStackEntryCount();
        phone.tap("autoCompleteTextView");
        assertEquals(entries + 1, fragments.getBackStackEntryCount());
        phone.type("autoCompleteTextView", "MG R");
        assertShows("suggestion 1: MG Road Metro, Mahatma Gandhi Road, Bengaluru, Karnataka, India");
        // Picking the first suggestion centres the camera there, looks up its street and shows the
        // riders near it, with a nearest ETA of 8.
        phone.pick(1);
        assertTrue(map(), map().startsWith("map: camera 12.97550,77.60670"));
        assertShows("autoCompleteTextView: [Street at 12.9755, 77.6067]", "pickEta: \"8\"");
    }

    @Test
    public void typingOnTheMapSuggestsFromTheFourthLetter() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        // Three letters bring no suggestions, while five do.
        phone.type("autoCompleteTextView", "Ind");
        assertTrue(!phone.screen().contains("suggestion 1"));
        phone.type("autoCompleteTextView", "Indir");
        assertShows("suggestion 1: Indiranagar 100 Feet Road");
        phone.pick(1);
        assertTrue(map(), map().startsWith("map: camera 12.97190,77.64120"));
    }
}
