/*
 * Covers the three outcomes when LoginActivity launches. With no account it opens mobile-number
 * entry, with no network it opens the offline screen, and with a stored token it loads the account
 * and city and opens the map.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.List;

import org.junit.Test;

/** The start screen's three ways on. */
public class StartTest extends AppTest {

    @Test
    public void withoutAccountTheMobileNumberScreenOpens() {
        phone.launch(LoginActivity.class);
        // The mobile field starts empty, and the button asks for an OTP.
        assertShows("et_mobile: []", "btnRegistration: <Get OTP>");
    }

    @Test
    public void offlineTheNoInternetScreenOpens() {
        phone.setOnline(false);
        phone.launch(LoginActivity.class);
        assertTrue(phone.top() instanceof InternetNotAvailableActivity);
    }

    @Test
    public void withStoredTokenTheAccountAndCityAreLoadedAndTheMapOpens() throws Exception {
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        assertTrue(phone.top() instanceof Master_Activity);
        // The account's phone number reads back through CommonMethods once the start has loaded
        // it.
        assertEquals("9876543210", CommonMethods.getUserInfo(phone.app).getPhone());
        List<City> cities = DbHelper.get(phone.app).getCities();
        assertEquals("Bengaluru", cities.get(0).getName());
        List<ServiceLocation> locations = DbHelper.get(phone.app).getLocationTimings(cities.get(0).getId());
        // Bengaluru is stored first, with its three service locations and their hours.
        assertEquals(3, locations.size());
        assertShows("common_button: <Request Ride>");
    }
}
