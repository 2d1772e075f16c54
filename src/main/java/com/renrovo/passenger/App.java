package com.renrovo.passenger;

import android.app.Application;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The application class. It sets up Joda-Time's zone data before any screen or task reads
 * opening hours; its class object is also the lock that guards the booking-attempt preferences.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
    }
}
