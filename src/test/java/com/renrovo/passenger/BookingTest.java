/*
 * Drives the booking flow through the simulated phone and checks both the screen and the server's
 * record of the booking. Each test starts logged in at the Koramangala fix. It requests and
 * confirms a ride through the shared common_button, whose label moves from Request Ride to Confirm
 * Ride to Cancel Ride, and reads the booking id the app keeps in preferences. The rider's side is
 * driven with rider(action), after which alarms are fired so the app's tracking poll picks up the
 * change. serverStatus asks the server directly, which shows whether a cancel made in the app
 * reached it.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renrovo.passenger.fragments.BookNowFragment;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.start.Phone;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Requesting a ride, coupons, tracking, the ride itself, fare and rating. */
public class BookingTest extends AppTest {

    /** Request Ride, then Confirm Ride: the booking is made and its id kept. */
    private String requestRide() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.tap("common_button");
        assertShows("common_button: <Confirm Ride>", "coupon_text: <Apply coupon>");
        phone.tap("common_button");
        assertShows("title: \"Requesting…\"", "common_button: <Cancel Ride>");
        // The id is read only after Cancel Ride shows, which proves the confirm finished and the
        // app stored the booking.
        return bookingId();
    }

    private String bookingId() {
        // Returns null once the app has cleared the stored id, which the tests use to tell that
        // the booking is over on the app's side.
        return CommonMethods.getPreferences(phone.app, "BOOKING_ID", "booking_id");
    }

    private String serverStatus(String bookingId) {
        // Asks the server with the logged-in token rather than reading the screen, so a cancel is
        // checked where it took effect.
        return RestApi.requestTrackBooking(token(), bookingId, 0).getCurrentStatus();
    }

    /** The rider's app acts, and the next tracking poll comes due. */
    private void riderThenPoll(String action) throws Exception {
        rider(action);
        phone.fireAlarms(Long.MAX_VALUE);
    }

    private void applyCoupon(String code) {
        // Opens the coupon entry, types the code and submits. The outcome is left for the caller
        // to check, since it may be a field error, an applied coupon or a failure toast.
        phone.tap("coupon_text");
        phone.type("coupon_editText", code);
        phone.tap("btn_apply");
    }

    @Test
    public void aRequestedRideCanBeCancelledWhileRequesting() throws Exception {
        String bookingId = requestRide();
        // Right after confirming, the server holds the booking as incoming.
        assertEquals("incoming", serverStatus(bookingId));
        // While requesting, common_button reads Cancel Ride, so this tap cancels.
        phone.tap("common_button");
        assertShows("common_button: <Request Ride>");
        // Both sides are checked: the app drops the stored id, and the server marks the booking
        // cancelled.
        assertNull(bookingId());
        assertEquals("cancelled", serverStatus(bookingId));
    }

    @Test
    public void aBookingAfterACancelledOneIsTheOneTracked() throws Exception {
        requestRide();
        // The first tap cancels the first booking, then Request Ride and Confirm Ride make a
        // second one. The driver showing after the accept proves tracking follows the newer
        // booking, not the cancelled one.
        phone.tap("common_button");
        phone.tap("common_button");
        phone.tap("common_button");
        riderThenPoll("accept");
        assertShows("driver_name: \"Ravi Kumar\"");
    }

    @Test
    public void couponsAreCheckedAppliedRemovedAndAnExpiredOneStopsTheBooking() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.tap("common_button");
        applyCoupon("FOO");
        // An unknown code leaves the typed text in the field with an error, so the next code is
        // typed over it without reopening the entry.
        assertShows("coupon_editText: [FOO]  ! Invalid coupon code");
        phone.type("coupon_editText", "welcome20");
        phone.tap("btn_apply");
        // The applied text shows the code in upper case, though it was typed in lower case.
        assertShows("coupon_applied_text: \"Coupon WELCOME20 successfully applied!\"");
        // Masking the window flags with FLAG_KEEP_SCREEN_ON gives zero, so the screen is not held
        // on before a booking exists.
        assertEquals(0, phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        phone.tap("coupon_remove_button");
        assertShows("coupon_text: <Apply coupon>");

        applyCoupon("RIDE10");
        // The server expires the voucher after the app accepted it, so the expiry is met by the
        // booking request rather than by the coupon check.
        Phone.http("POST", origin + "/standin/vouchers/RIDE10/expire", "");
        phone.tap("common_button");
        assertShows("dialog_msg: \"The coupon you applied has expired.\"");
        // No booking id is stored, so the expired coupon stopped the booking rather than warning
        // over one already made.
        assertNull(bookingId());
    }

    @Test
    public void aCouponCheckThatGetsNoReplySaysSo() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.tap("common_button");
        // Pointing the server property at an address that gives no reply makes the coupon check
        // fail. Apply showing again lets the user retry.
        System.setProperty(RestApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        applyCoupon("FOO");
        assertShows("toast: Something went wrong!", "btn_apply: <Apply>");
    }

    @Test
    public void whenNoRiderTakesItTheRidersAreBusyAndTheBookingIsCancelled() throws Exception {
        String bookingId = requestRide();
        // miss is the rider declining. The app tells the passenger, and the booking ends cancelled
        // on the server.
        riderThenPoll("miss");
        assertShows("All our riders are busy right now", "common_button: <Request Ride>");
        assertEquals("cancelled", serverStatus(bookingId));
    }

    @Test
    public void whenTheTriesRunOutTheBookingIsCancelled() throws Exception {
        String bookingId = requestRide();
        // Writing 10 to the stored attempt count lets the next poll find the tries used up,
        // without any rider acting.
        CommonMethods.setPreferences(phone.app, "attempts", "attempts", "10");
        phone.fireAlarms(Long.MAX_VALUE);
        assertShows("All our riders are busy right now");
        assertEquals("cancelled", serverStatus(bookingId));
    }

    @Test
    public void theRiderComesTheRideEndsWithTheFareAndTheRatingReachesTheServer() throws Exception {
        String bookingId = requestRide();
        riderThenPoll("accept");
        // Once a rider accepts, two markers show: the pickup at the fix and the rider's position.
        assertShows("driver_name: \"Ravi Kumar\"", "bike_name: \"Honda Activa (Black)\"", "bike_number: \"KA-01-HX-1234\"",
                "markers: \"\" 12.93520,77.62450; \"\" 12.94600,77.62450", "titleCancel: <Cancel>");

        phone.tap("call_icon");
        // Granting the permission lets the tap send ACTION_CALL. The last intent sent outside the
        // app is that call, carrying the rider's number as a tel: URI.
        phone.answerPermission(true);
        Intent call = phone.outsideIntents.get(phone.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9845012345", call.getDataString());

        riderThenPoll("onboard");
        // While the ride is on, common_button is disabled and only reports the state.
        assertShows("common_button: <You're on your way!> (disabled)");
        // complete passes distance and time. With Koramangala's prices of 25 base, 7 per km and
        // 1.5 per minute, the fare is 25 + 5.2 × 7 + 18 × 1.5 = 25 + 36.4 + 27 = 88.4.
        rider("complete?km=5.2&minutes=18");
        phone.fireAlarms(Long.MAX_VALUE);
        assertShows("value_ridefare: \"₹ 88.4\"");
        // printedBy takes a block with a result, so the tap is wrapped to return null. The rating
        // is then looked for in the printed output under this booking's id.
        String printed = printedBy(() -> { phone.tap("submit"); return null; });
        assertTrue(printed, printed.contains("Booking " + bookingId + " rated 5"));
        assertShows("common_button: <Request Ride>");
        assertNull(bookingId());
    }

    @Test
    public void whenTheRiderCancelsThePassengerIsTold() throws Exception {
        requestRide();
        riderThenPoll("accept");
        riderThenPoll("cancel");
        assertShows("Your rider had to cancel the ride", "common_button: <Request Ride>");
        // The stored first_attempt entry is cleared along with the booking.
        assertNull(CommonMethods.getPreferences(phone.app, "attempts", "first_attempt"));
    }

    @Test
    public void aConfirmationWithoutThePickupShowsTheRiderOnTheMap() throws Exception {
        String bookingId = requestRide();
        rider("accept");
        // The status for the accepted booking is fetched and its pickup removed. It is then sent
        // as the tracking receiver's broadcast directly, so the app handles a confirmation that
        // lacks the pickup.
        BookingStatus status = RestApi.requestTrackBooking(token(), bookingId, 0);
        status.setPickupLocation(null);
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(
                new Intent(BookNowFragment.TrackingReceiver.ACTION_RESP).putExtra("status", status));
        phone.settle();
        // The rider's position still shows on the map.
        assertShows("driver_name: \"Ravi Kumar\"", "\"\" 12.94600,77.62450");
    }

    @Test
    public void afterAPauseAndARestartOneReceiverTracksTheRide() throws Exception {
        requestRide();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming, then restarting the app, gives the screen chances to register its
        // tracking receiver more than once.
        instrumentation.callActivityOnPause(phone.top());
        instrumentation.callActivityOnResume(phone.top());
        phone.settle();
        phone.restart(LoginActivity.class);
        riderThenPoll("accept");
        assertShows("driver_name: \"Ravi Kumar\"");
        // mActions inside LocalBroadcastManager maps each action to its registered receivers.
        // Exactly one for the tracking action means the earlier registrations did not pile up.
        Map<String, List<?>> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(phone.app), "mActions");
        assertEquals(1, receivers.get(BookNowFragment.TrackingReceiver.ACTION_RESP).size());
    }

    @Test
    public void thePassengerCanCancelAfterConfirmation() throws Exception {
        String bookingId = requestRide();
        riderThenPoll("accept");
        // After acceptance the cancel is titleCancel, and btn_ok confirms it in a dialog.
        phone.tap("titleCancel");
        phone.tap("btn_ok");
        assertShows("common_button: <Request Ride>");
        assertEquals("cancelled", serverStatus(bookingId));
    }
}
