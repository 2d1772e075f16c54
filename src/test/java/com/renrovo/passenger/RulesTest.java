/*
 * Tests the rules under the screens directly, without tapping through them. It covers how
 * preferences treat null and how a city's service locations, opening hours and prices round-trip
 * through the database. It also checks how Google requests reach the configured server and that a
 * rider already on a booking is not offered on the map.
 */
package com.renrovo.passenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.Pricing;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.pojo.Timing;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.LocalTime;
import org.junit.Test;

/** The rules behind the screens: stored preferences, stored opening hours, the server setting, a busy rider. */
public class RulesTest extends AppTest {

    @Test
    public void aNullPreferenceClearsTheKeyAndTheTokenIsNeverNull() {
        // Before any login the stored token is an object whose access token is null, so callers
        // can ask for it without a null check.
        assertNull(CommonMethods.getUserAccessToken(phone.app).getAccessToken());
        assertNull(CommonMethods.getUserInfo(phone.app));
        CommonMethods.setPreferences(phone.app, "BOOKING_ID", "booking_id", "b7");
        assertEquals("b7", CommonMethods.getPreferences(phone.app, "BOOKING_ID", "booking_id"));
        // Writing null removes the key, so the read gives null rather than a stored value.
        CommonMethods.setPreferences(phone.app, "BOOKING_ID", "booking_id", null);
        assertNull(CommonMethods.getPreferences(phone.app, "BOOKING_ID", "booking_id"));
    }

    @Test
    public void openingHoursAndPricesComeBackFromTheDatabaseAsSaved() {
        City city = new City();
        city.setId(4);
        city.setName("Pune");
        city.setBaseFare(BigDecimal.valueOf(18));
        city.setPerKm(BigDecimal.valueOf(5));
        city.setPerMin(BigDecimal.valueOf(1));
        ServiceLocation priced = new ServiceLocation();
        priced.setId(7);
        Pricing pricing = new Pricing();
        pricing.setBaseFare(BigDecimal.valueOf(2.5));
        pricing.setPerKm(BigDecimal.valueOf(6));
        pricing.setPerMin(BigDecimal.valueOf(1.25));
        priced.setPricing(pricing);
        Timing evening = new Timing();
        evening.setFrom("17:30");
        evening.setTo("21:00");
        evening.setDays("6,7");
        evening.setLocationId(7);
        Timing morning = new Timing();
        morning.setFrom("07:15");
        morning.setTo("10:00");
        morning.setDays("1,2,3,4,5");
        morning.setLocationId(7);
        // The evening slot is added before the morning one, yet the reads below expect the 07:15
        // slot first and the 21:00 end second.
        priced.getTimings().add(evening);
        priced.getTimings().add(morning);
        ServiceLocation unpriced = new ServiceLocation();
        unpriced.setId(8);
        city.getServiceLocations().add(priced);
        city.getServiceLocations().add(unpriced);

        // saveLocationTimings takes the whole city, and getLocationTimings reads back by the
        // city's id, 4.
        DbHelper.get(phone.app).saveLocationTimings(city);
        List<ServiceLocation> saved = DbHelper.get(phone.app).getLocationTimings(4);
        List<Timing> timings = saved.get(0).getTimings();
        assertEquals(new LocalTime(7, 15), timings.get(0).getFrom());
        // The stored days text comes back as an int array.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, timings.get(0).getDays());
        // The end time formats back, through Timing.formatter, to the text it was saved from.
        assertEquals("21:00", timings.get(1).getTo().toString(Timing.formatter));
        assertEquals(2.5, saved.get(0).getPricing().getBaseFare().doubleValue(), 0);
        // A location saved without pricing still reads back with a Pricing object, whose base fare
        // is null.
        assertNull(saved.get(1).getPricing().getBaseFare());
    }

    @Test
    public void theServerSettingSendsGoogleRequestsToTheStandInKeepingPathAndQuery() {
        // A Places URL is answered by the server the test run configures. That server must see the
        // original path and query to reply with the matching place.
        String reply = RestApi.makeGetCall("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=Forum&key=k");
        assertTrue(reply, reply.contains("Koramangala Forum Mall"));
    }

    @Test
    public void aRiderOnABookingIsLeftOffTheMap() throws Exception {
        String token = RestApi.requestAccessToken(loginCode("asha@example.com", "secret1")).getAccessToken();
        // A booking made straight through the API and then accepted puts one rider on it before
        // the app starts.
        RestApi.requestMakeBooking(token, KORAMANGALA_LAT, KORAMANGALA_LNG, "Forum Mall", null, token, "asha@example.com");
        rider("accept");
        startLoggedIn(KORAMANGALA_LAT, KORAMANGALA_LNG);
        String map = String.valueOf(phone.find("mapview").getContentDescription());
        // Two rider labels appear where MapTest sees three at this fix, because the rider on the
        // booking is left out.
        assertEquals(map, 2, map.split("min\"").length - 1);
    }
}
