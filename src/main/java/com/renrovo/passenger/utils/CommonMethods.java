package com.renrovo.passenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.renrovo.R;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.pojo.UserToken;

/**
 * Helpers shared by the screens and tasks: fragment switching, named preference files, the
 * stored account and token, the network check, the keyboard and toasts.
 */
public class CommonMethods {

    public static final String MAPS_SERVER_KEY = "YOUR_MAPS_SERVER_KEY";

    private static final String USER_TOKEN = "USER_TOKEN";
    private static final String USER_INFO = "USER_INFO";
    private static final String VEHICLE_TYPES = "VEHICLE_TYPES";

    /**
     * Replaces what the container shows with the fragment and puts the change on the back stack
     * under the tag, so Back returns to the previous screen.
     */
    public static void addFragment(Fragment fragment, String tag, FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Upper-cases the first letter only; null gives an empty string.
     */
    public static String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static String getPreferences(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void setPreferences(Context context, String file, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Never null; the token inside is null until the user logs in.
     */
    public static UserToken getUserAccessToken(Context context) {
        return new UserToken(getPreferences(context, USER_TOKEN, "access_token"));
    }

    public static void setUserAccessToken(Context context, UserToken userToken) {
        setPreferences(context, USER_TOKEN, "access_token", userToken.getAccessToken());
    }

    /**
     * Null when no account is stored.
     */
    public static UserInfo getUserInfo(Context context) {
        String email = getPreferences(context, USER_INFO, "email");
        if (email == null) {
            return null;
        }
        return new UserInfo(getPreferences(context, USER_INFO, "first_name"),
                getPreferences(context, USER_INFO, "last_name"), email,
                getPreferences(context, USER_INFO, "phone"));
    }

    public static void setUserInfo(Context context, UserInfo userInfo) {
        setPreferences(context, USER_INFO, "first_name", userInfo.getFirst_name());
        setPreferences(context, USER_INFO, "last_name", userInfo.getLast_name());
        setPreferences(context, USER_INFO, "email", userInfo.getEmail());
        setPreferences(context, USER_INFO, "phone", userInfo.getPhone());
    }

    /**
     * The pk of the default vehicle type, or null when none is cached.
     */
    public static String getVehicleTypes(Context context) {
        return getPreferences(context, VEHICLE_TYPES, "default");
    }

    public static void setVehicleTypes(Context context, String vehicleTypePk) {
        setPreferences(context, VEHICLE_TYPES, "default", vehicleTypePk);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
