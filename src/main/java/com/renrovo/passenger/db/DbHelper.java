/*
 * Local SQLite store for one city's service locations, with their opening timings and pricing, and
 * for the passenger's bookings. saveLocationTimings empties the city, location, timing and pricing
 * tables and rewrites them from a City. getLocationTimings reads them back for a city id and
 * assembles each location with its timings, sorted by start, and its pricing, which comes from
 * getPricing. Bookings are stored by id through a delete followed by an insert, and are read back
 * filtered to active statuses and ordered by pickup time. Any schema version bump makes onUpgrade
 * drop every table and recreate it, so all cached rows are lost.
 */
package com.renrovo.passenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.renrovo.passenger.pojo.BookingInfo;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.Driver;
import com.renrovo.passenger.pojo.Location;
import com.renrovo.passenger.pojo.Pricing;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.pojo.Timing;
import com.renrovo.passenger.pojo.Vehicle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Shared instance handed out by get; it is built from the first Context passed in and reused
     * afterwards.
     */
    private static DbHelper db;
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 7;
    private static final String INTEGER = " INTEGER";
    private static final String DATETIME = " DATETIME";
    /**
     * SQLite gives this declared type numeric affinity and does not enforce the stated precision,
     * so the values round-trip as ordinary doubles.
     */
    private static final String DECIMAL = " DECIMAL(3,5)";
    private static final String COMMA_SEP = ",";

    private static final String TEXT_TYPE = " TEXT";
    /**
     * Location ids come from the server record, and city_id links each row to the city saved
     * alongside it.
     */
    private static final String SQL_CREATE_LOCATIONS =
            "CREATE TABLE " + "service_locations" + " (" +
                    "id" + INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "latitude" + DECIMAL + COMMA_SEP +
                    "longitude" + DECIMAL + COMMA_SEP +
                    "radius" + INTEGER + COMMA_SEP +
                    "city_id" + INTEGER +
                    " )";

    /**
     * pickup_time is declared DATETIME, but saveBooking writes epoch milliseconds and
     * getActiveBookings reads them back with getLong.
     */
    private static final String SQL_CREATE_BOOKINGS =
            "CREATE TABLE " + "booking_status" + " (" +
                    "id" + INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    "latitude" + TEXT_TYPE + COMMA_SEP +
                    "longitude" + TEXT_TYPE + COMMA_SEP +
                    "status" + TEXT_TYPE + COMMA_SEP +
                    "pickup_time" + DATETIME + COMMA_SEP +
                    "driver_name" + TEXT_TYPE + COMMA_SEP +
                    "driver_number" + TEXT_TYPE + COMMA_SEP +
                    "driver_vehicle_name" + TEXT_TYPE + COMMA_SEP +
                    "driver_vehicle_plate" + TEXT_TYPE + COMMA_SEP +
                    "driver_vehicle_color" + TEXT_TYPE +
                    " )";

    /**
     * saveLocationTimings supplies no id, so SQLite assigns one because an INTEGER PRIMARY KEY
     * aliases the rowid. location_id is TEXT here and is matched as a string in
     * getLocationTimings.
     */
    private static final String SQL_CREATE_TIMINGS =
            "CREATE TABLE " + "timing" + " (" +
                    "id" + INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    "from_timing" + TEXT_TYPE + COMMA_SEP +
                    "to_timing" + TEXT_TYPE + COMMA_SEP +
                    "location_id" + TEXT_TYPE + COMMA_SEP +
                    "days" + TEXT_TYPE +
                    " )";

    /**
     * saveLocationTimings writes at most one row per location, and getPricing reads only the first
     * match for a location.
     */
    private static final String SQL_CREATE_PRICING =
            "CREATE TABLE " + "pricing" + " (" +
                    "id" + INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    "base_fare" + DECIMAL + COMMA_SEP +
                    "per_km" + DECIMAL + COMMA_SEP +
                    "per_min" + DECIMAL + COMMA_SEP +
                    "location_id" + INTEGER +
                    " )";

    /**
     * The city row keeps its own fares separately from the per-location pricing table.
     */
    private static final String SQL_CREATE_CITY =
            "CREATE TABLE " + "city" + " (" +
                    "id" + INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "latitude" + DECIMAL + COMMA_SEP +
                    "longitude" + DECIMAL + COMMA_SEP +
                    "radius" + INTEGER + COMMA_SEP +
                    "base_fare" + DECIMAL + COMMA_SEP +
                    "per_km" + DECIMAL + COMMA_SEP +
                    "per_min" + DECIMAL +
                    " )";

    /**
     * The drop statements use IF EXISTS, so onUpgrade also works when a table from an older schema
     * was never created.
     */
    private static final String SQL_DELETE_LOCATIONS =
            "DROP TABLE IF EXISTS " + "service_locations";

    private static final String SQL_DELETE_BOOKINGS =
            "DROP TABLE IF EXISTS " + "booking_status";

    private static final String SQL_DELETE_TIMINGS =
            "DROP TABLE IF EXISTS " + "timing";

    private static final String SQL_DELETE_PRICING =
            "DROP TABLE IF EXISTS " + "pricing";

    private static final String SQL_DELETE_CITY =
            "DROP TABLE IF EXISTS " + "city";


    public static final String DATABASE_NAME = "RenroVo.db";

    /**
     * Columns are later looked up by name through getColumnIndex, so the order of the entries in
     * these arrays does not matter.
     */
    private final String[] locationProjection = {
            "id",
            "name",
            "latitude",
            "longitude",
            "radius",
            "city_id"
    };

    private final String[] timingProjection = {
            "id",
            "from_timing",
            "to_timing",
            "location_id",
            "days"
    };

    private final String[] bookingStatusProjection = {
            "id",
            "latitude",
            "longitude",
            "status",
            "pickup_time",
            "driver_name",
            "driver_number",
            "driver_vehicle_name",
            "driver_vehicle_color",
            "driver_vehicle_plate"
    };

    private final String[] pricingProjection = {
            "id",
            "per_km",
            "base_fare",
            "per_min",
            "location_id"
    };

    private final String[] cityProjection = {
            "id",
            "name",
            "latitude",
            "longitude",
            "radius",
            "per_km",
            "base_fare",
            "per_min"
    };

    /**
     * Creation happens inside the lock, so concurrent first calls still build only one instance;
     * later calls ignore their Context and return the existing helper.
     */
    public static DbHelper get(Context context) {
        synchronized (DbHelper.class) {
            if (db == null) {
                synchronized (DbHelper.class) {
                    db = new DbHelper(context);
                }
            }
        }
        return db;
    }

    public DbHelper(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the stored version when the database is
        // opened and calls onUpgrade if it is higher.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * No foreign keys are declared, so the order of these statements only needs to create every
     * table.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CITY);
        db.execSQL(SQL_CREATE_LOCATIONS);
        db.execSQL(SQL_CREATE_TIMINGS);
        db.execSQL(SQL_CREATE_PRICING);
        db.execSQL(SQL_CREATE_BOOKINGS);
    }

    /**
     * The upgrade keeps no data: all five tables are dropped, cached bookings included, and the
     * schema is rebuilt from scratch.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_PRICING);
        db.execSQL(SQL_DELETE_TIMINGS);
        db.execSQL(SQL_DELETE_LOCATIONS);
        db.execSQL(SQL_DELETE_CITY);
        db.execSQL(SQL_DELETE_BOOKINGS);
        onCreate(db);
    }

    /**
     * Builds one ServiceLocation per row with the given city_id. For each location it runs one
     * query for timings and one for pricing, and it returns an empty list when the city has no
     * locations.
     */
    public List<ServiceLocation> getLocationTimings(long cityId) {

        SQLiteDatabase db = getReadableDatabase();

        Cursor locationCursor = db.query(
                "service_locations",
                locationProjection,
                "city_id" + " = ?",
                new String[]{String.valueOf(cityId)},
                null,
                null,
                null,
                null
        );
        List<ServiceLocation> serviceLocations = new ArrayList<>();
        // Orders timings by their start. The result is 0 when neither isBefore nor isAfter holds.
        Comparator<Timing> timingComparator = new Comparator<Timing>() {
            @Override
            public int compare(Timing lhs, Timing rhs) {
                return lhs.getFrom().isBefore(rhs.getFrom()) ? -1 :
                        (lhs.getFrom().isAfter(rhs.getFrom()) ? 1 : 0);
            }
        };
        // Each location row triggers its own timing query and pricing lookup, so the cost grows
        // with the number of locations.
        while (locationCursor.moveToNext()) {
            ServiceLocation serviceLocation = new ServiceLocation();

            serviceLocation.setId(locationCursor.getInt(
                    locationCursor.getColumnIndex("id")));
            serviceLocation.setName(locationCursor.getString(
                    locationCursor.getColumnIndex("name")));
            serviceLocation.setLatitude(locationCursor.getDouble(
                    locationCursor.getColumnIndex("latitude")));
            serviceLocation.setLongitude(locationCursor.getDouble(
                    locationCursor.getColumnIndex("longitude")));
            serviceLocation.setRadius(locationCursor.getInt(
                    locationCursor.getColumnIndex("radius")));
            Cursor timingCursor = db.query("timing",
                    timingProjection,
                    "location_id" + "=?",
                    new String[]{String.valueOf(serviceLocation.getId())},
                    null,
                    null,
                    null,
                    null);
            List<Timing> timings = new ArrayList<>();
            while (timingCursor.moveToNext()) {
                Timing timing = new Timing();
                // The stored strings were written with Timing.formatter in saveLocationTimings, so
                // they must parse back through setFrom and setTo.
                timing.setFrom(timingCursor.getString(
                        timingCursor.getColumnIndex("from_timing")));
                timing.setTo(timingCursor.getString(
                        timingCursor.getColumnIndex("to_timing")));
                timing.setLocationId(timingCursor.getInt(
                        timingCursor.getColumnIndex("location_id")));
                timing.setDays(timingCursor.getString(
                        timingCursor.getColumnIndex("days")));
                timings.add(timing);
            }
            // Closed inside the loop, so only one timing cursor is open at a time alongside the
            // location cursor.
            timingCursor.close();
            // getPricing always returns an object; a location with no pricing row gets a Pricing
            // whose fields were never set.
            serviceLocation.setPricing(getPricing(serviceLocation));
            // Sorting uses the comparator above, so for timings starting at 09:00, 07:00 and 12:00
            // the result order is 07:00, 09:00, 12:00.
            Collections.sort(timings, timingComparator);
            serviceLocation.setTimings(timings);
            serviceLocations.add(serviceLocation);
        }
        locationCursor.close();
        return serviceLocations;
    }

    /**
     * Replaces the whole cache with one city. All four tables are emptied first, so after the call
     * getCities returns at most this single city. city, its fare values, its service locations and
     * each location's timings must be non-null.
     */
    public void saveLocationTimings(City city) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("timing", null, null);
        db.delete("pricing", null, null);
        db.delete("service_locations", null, null);
        db.delete("city", null, null);
        ContentValues cityValues = new ContentValues();
        cityValues.put("id", city.getId());
        cityValues.put("name", city.getName());
        cityValues.put("latitude", city.getLatitude());
        cityValues.put("longitude", city.getLongitude());
        // The BigDecimal fares are stored as doubles and become BigDecimal again through
        // BigDecimal.valueOf when read back.
        cityValues.put("base_fare", city.getBaseFare().doubleValue());
        cityValues.put("per_km", city.getPerKm().doubleValue());
        cityValues.put("per_min", city.getPerMin().doubleValue());
        cityValues.put("radius", city.getRadius());
        db.insert("city", null, cityValues);
        for (ServiceLocation serviceLocation : city.getServiceLocations()) {

            ContentValues locationContentValues = new ContentValues();
            locationContentValues.put("id", serviceLocation.getId());
            locationContentValues.put("latitude",
                    serviceLocation.getLatitude());
            locationContentValues.put("longitude",
                    serviceLocation.getLongitude());
            locationContentValues.put("name",
                    serviceLocation.getName());
            locationContentValues.put("radius",
                    serviceLocation.getRadius());
            // The link uses the city's id rather than anything on the location, which is what
            // getLocationTimings filters on.
            locationContentValues.put("city_id",
                    city.getId());

            db.insert("service_locations", null, locationContentValues);
            // Each timing keeps its own locationId rather than the enclosing location's id, so the
            // two must agree for getLocationTimings to find it.
            for (Timing timing : serviceLocation.getTimings()) {
                ContentValues timingContentValues = new ContentValues();
                timingContentValues.put("from_timing",
                        timing.getFrom().toString(Timing.formatter));
                timingContentValues.put("to_timing",
                        timing.getTo().toString(Timing.formatter));
                timingContentValues.put("location_id",
                        timing.getLocationId());
                timingContentValues.put("days", timing.getDayString());
                db.insert("timing", null, timingContentValues);
            }
            // Locations without pricing get no pricing row; getPricing then yields an empty
            // Pricing for them.
            if (serviceLocation.getPricing() != null) {
                ContentValues contentValues = new ContentValues();

                contentValues.put("base_fare",
                        serviceLocation.getPricing().getBaseFare().doubleValue());
                contentValues.put("per_km",
                        serviceLocation.getPricing().getPerKm().doubleValue());
                contentValues.put("per_min",
                        serviceLocation.getPricing().getPerMin().doubleValue());
                contentValues.put("location_id", serviceLocation.getId());

                db.insert("pricing", null, contentValues);
            }
        }
    }

    /**
     * Removes any earlier row for this booking so that the following insert does not clash on the
     * primary key.
     */
    private void deleteBooking(SQLiteDatabase db, BookingInfo bookingInfo){
        db.delete("booking_status",
                "id" + "=?",
                new String[]{bookingInfo.getPk()});
    }

    /**
     * Works as an upsert, deleting and then inserting the row for the booking's pk. The pickup
     * location and pickup time must be non-null. Driver columns are filled only when both a
     * booking status and its driver exist; otherwise they stay null, and getActiveBookings then
     * attaches no driver.
     */
    public void saveBooking(BookingInfo bookingInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        deleteBooking(db, bookingInfo);
        contentValues.put("id", bookingInfo.getPk());
        contentValues.put("latitude",
                bookingInfo.getPickupLocation().getLat());
        contentValues.put("longitude",
                bookingInfo.getPickupLocation().getLng());
        contentValues.put("status", bookingInfo.getCurrentStatus());
        contentValues.put("pickup_time",
                bookingInfo.getPickupTime().getTime());
        if (bookingInfo.getBookingStatus() != null && bookingInfo.getBookingStatus().getDriver() != null) {
            Driver driver = bookingInfo.getBookingStatus().getDriver();
            contentValues.put("driver_name", driver.getName());
            contentValues.put("driver_number", driver.getNumber());
            // The driver is expected to carry a vehicle here, since its plate, color and name are
            // read without a check.
            contentValues.put("driver_vehicle_plate",
                    driver.getVehicle().getPlate());
            contentValues.put("driver_vehicle_color",
                    driver.getVehicle().getColor());
            contentValues.put("driver_vehicle_name",
                    driver.getVehicle().getName());
        }
        db.insert("booking_status", null, contentValues);
    }

    /**
     * Empties the bookings table only; the city and location data are left untouched.
     */
    public void clearBookings(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("booking_status",null,null);
    }

    /**
     * Returns bookings whose status is one of the four listed values, ordered by ascending
     * pickup_time. Rows with any other status stay in the table but are not returned.
     */
    public List<BookingInfo> getActiveBookings() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("booking_status",
                bookingStatusProjection,
                "status" + " in (?, ?, ?, ?)",
                new String[]{
                        "incoming",
                        "confirmed",
                        "on_way_to_job",
                        "passenger_on_board",
                },
                null,
                null,
                "pickup_time",
                null);
        List<BookingInfo> bookings = new ArrayList<>();
        while (cursor.moveToNext()) {
            BookingInfo bookingInfo = new BookingInfo();
            bookingInfo.setPk(cursor.getString(cursor.getColumnIndex("id")));
            // The stored value is epoch milliseconds, so it converts straight back to a Date.
            bookingInfo.setPickupTime(new Date(cursor.getLong(
                    cursor.getColumnIndex("pickup_time"))));
            bookingInfo.setCurrentStatus(
                    cursor.getString(cursor.getColumnIndex("status")));
            bookingInfo.setPickupLocation(
                    new Location(
                            cursor.getDouble(
                                    cursor.getColumnIndex("latitude")),
                            cursor.getDouble(
                                    cursor.getColumnIndex("longitude"))
                    )
            );
            String driverName = cursor.getString(
                    cursor.getColumnIndex("driver_name"));
            BookingStatus bookingStatus = new BookingStatus();
            // A null or empty driver name means no driver was saved; in that case no BookingStatus
            // is attached and getBookingStatus stays unset for that booking.
            if (!TextUtils.isEmpty(driverName)) {
                Driver driver = new Driver();
                driver.setName(driverName);
                driver.setNumber(cursor.getString(
                        cursor.getColumnIndex("driver_number")));
                Vehicle vehicle = new Vehicle();
                vehicle.setName(cursor.getString(
                        cursor.getColumnIndex("driver_vehicle_name")));
                vehicle.setPlate(cursor.getString(
                        cursor.getColumnIndex("driver_vehicle_plate")));
                vehicle.setColor(cursor.getString(
                        cursor.getColumnIndex("driver_vehicle_color")));
                driver.setVehicle(vehicle);
                bookingStatus.setDriver(driver);
                bookingInfo.setBookingStatus(bookingStatus);
            }
            bookings.add(bookingInfo);
        }
        cursor.close();
        return bookings;
    }

    /**
     * Looks up pricing by the location's id and fills the fares from the first matching row. With
     * no match, the fresh Pricing is returned with its fares never set.
     */
    public Pricing getPricing(ServiceLocation serviceLocation) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor pricingCursor = db.query("pricing",
                pricingProjection,
                "location_id" + "=?",
                new String[]{String.valueOf(serviceLocation.getId())},
                null,
                null,
                null,
                null);
        Pricing pricing = new Pricing();
        if (pricingCursor.moveToNext()) {
            // BigDecimal.valueOf goes through Double.toString, so a stored 2.5 becomes BigDecimal
            // 2.5 rather than the double's full binary expansion.
            pricing.setBaseFare(BigDecimal.valueOf(pricingCursor.getDouble(
                    pricingCursor.getColumnIndex("base_fare"))));
            pricing.setPerKm(BigDecimal.valueOf(pricingCursor.getDouble(
                    pricingCursor.getColumnIndex("per_km"))));
            pricing.setPerMin(BigDecimal.valueOf(pricingCursor.getDouble(
                    pricingCursor.getColumnIndex("per_min"))));
        }
        pricingCursor.close();
        return pricing;
    }

    /**
     * Reads every city row, which is at most one after saveLocationTimings. The cities come back
     * without their service locations; getLocationTimings supplies those by id.
     */
    public List<City> getCities() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cityCursor = db.query("city",
                cityProjection,
                null,
                null,
                null,
                null,
                null,
                null);
        List<City> cities = new ArrayList<>();
        while (cityCursor.moveToNext()) {
            City city = new City();
            city.setId(cityCursor.getInt(cityCursor.getColumnIndex("id")));
            city.setName(cityCursor.getString(
                    cityCursor.getColumnIndex("name")));
            city.setLatitude(cityCursor.getDouble(
                    cityCursor.getColumnIndex("latitude")));
            city.setLongitude(cityCursor.getDouble(
                    cityCursor.getColumnIndex("longitude")));
            city.setBaseFare(BigDecimal.valueOf(cityCursor.getDouble(
                    cityCursor.getColumnIndex("base_fare"))));
            city.setPerKm(BigDecimal.valueOf(cityCursor.getDouble(
                    cityCursor.getColumnIndex("per_km"))));
            city.setPerMin(BigDecimal.valueOf(cityCursor.getDouble(
                    cityCursor.getColumnIndex("per_min"))));
            city.setRadius(cityCursor.getInt(
                    cityCursor.getColumnIndex("radius")));
            cities.add(city);
        }
        cityCursor.close();
        return cities;
    }


}
