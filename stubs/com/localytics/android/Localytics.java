// Stand-in for the Localytics analytics library, which no registry here serves: every call
// only writes a log line, nothing is sent anywhere.
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void tagScreen(String screen) {
        Log.d(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(String event) {
        Log.d(TAG, "tagEvent " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void registerPush(String senderId) {
        Log.d(TAG, "registerPush " + senderId);
    }

    public static void triggerInAppMessage(String trigger) {
        Log.d(TAG, "triggerInAppMessage " + trigger);
    }
}
