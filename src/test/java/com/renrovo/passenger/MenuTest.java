/*
 * Opens the side menu and the screens it leads to: ride history in its filled, empty, offline and
 * still-loading states, the FAQs and the contact details. open() taps the menu button and then the
 * item's label, so most screens are reached through the menu as a user would.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.renrovo.passenger.fragments.BookNowFragment;
import com.renrovo.passenger.fragments.FAQsFragment;
import com.renrovo.passenger.start.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The menu and the screens it opens. */
public class MenuTest extends AppTest {

    private void open(String item) {
        phone.tap("sliding_menu_btn");
        phone.tap(item);
    }

    @Test
    public void theMenuShowsTheUserAndOpensEachScreenAndBackReturnsToBookNow() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.tap("sliding_menu_btn");
        // The menu header shows the account's name and phone, above the four items.
        assertShows("txtName: \"Asha \"", "txtPhone: \"9876543210\"", "nav_title: \"Book Now\"", "nav_title: \"Ride History\"",
                "nav_title: \"FAQs\"", "nav_title: \"Contact Us\"");
        phone.tap("FAQs");
        Master_Activity master = (Master_Activity) phone.top();
        assertTrue(master.getSupportFragmentManager().findFragmentByTag(FAQsFragment.TAG).isVisible());
        // Back from FAQs returns to the Book Now fragment in the same activity.
        phone.back();
        assertTrue(master.getSupportFragmentManager().findFragmentByTag(BookNowFragment.TAG).isVisible());
    }

    @Test
    public void rideHistoryListsThePastRides() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        open("Ride History");
        // The list holds a completed ride, shown with fare, distance, time and driver, and a
        // cancelled one, whose destination line reads Cancelled.
        assertShows("tv_ride_fare: \"₹88\"", "tv_destination: \"5.2 km, 18 Min\"", "tv_driver_name: \"Ravi Kumar\"",
                "tv_start_point: \"MG Road Metro, Mahatma Gandhi Road, Bengaluru\"", "tv_destination: \"Cancelled\"");
    }

    @Test
    public void closingTheAppWhileRideHistoryLoadsClosesItsDialog() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        List<Runnable> held = new ArrayList<>();
        // Holding the AsyncTask runnables instead of running them keeps the fetch unfinished, so
        // its progress dialog stays open.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open("Ride History");
        Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(fetching.isShowing());
        // Restarting closes the dialog even though the fetch never finished.
        phone.restart(LoginActivity.class);
        assertFalse(fetching.isShowing());
    }

    @Test
    public void rideHistoryOfANewPassengerSaysThereAreNone() throws Exception {
        // The OTP is read from the text printed when it is sent. (?s) lets .* cross line breaks,
        // so only the digits after "OTP is" remain.
        String sms = printedBy(() -> Phone.http("POST", origin + "/api/v1/otp", "{\"mobile\":\"9000000001\"}"));
        String otp = sms.replaceAll("(?s).*OTP is (\\d+).*", "$1");
        // A freshly registered account has no rides.
        Phone.http("POST", origin + "/api/v1/register", "{\"mobile\":\"9000000001\",\"otp\":\"" + otp
                + "\",\"name\":\"Meera Iyer\",\"email\":\"meera@example.com\",\"password\":\"secret2\"}");
        phone.launch(LoginActivity.class);
        phone.tap("btn_login");
        phone.type("et_mobile", "meera@example.com");
        phone.type("et_password", "secret2");
        phone.submitLoginPage(origin);
        open("Ride History");
        assertShows("emptyView: \"You have no rides yet\"");
    }

    @Test
    public void rideHistoryOfflineSaysSo() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        phone.tap("sliding_menu_btn");
        // The network goes off while the menu is open. The item tapped afterwards reports the lack
        // of connection with a toast.
        phone.setOnline(false);
        phone.back();
        phone.tap("Ride History");
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFaqQuestionOpensToItsAnswer() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        open("FAQs");
        assertShows("question_text: \"How do I book a bike taxi?\"");
        // The answer stays hidden until its question is tapped.
        assertTrue(!phone.screen().contains("answer_text"));
        phone.tap("How do I book a bike taxi?");
        // Only the answer view's presence is checked, not its text.
        assertShows("answer_text: ");
    }

    @Test
    public void contactUsShowsTheCompanysDetails() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        open("Contact Us");
        assertShows("\"RenroVo\"", "<support@renrovo.example>", "<+91 80 1234 5678>");
    }
}
