/*
 * Runs the passenger's booking screen: a map with a pickup pin, a place search box and one main
 * button whose label and action follow the RequestStatus state machine. A tap on the main button
 * moves BOOK to RE_CONFIRM and then to REQUESTING, which starts CreateBookingTask. Status updates
 * then arrive as local broadcasts at TrackingReceiver, which picks the next screen state
 * (requesting, confirmed driver, on trip or default) and schedules the next poll through the app's
 * AlarmManager. The stored preference BOOKING_ID/booking_id marks a live booking and decides
 * whether onResume, onConnected and onPause restart, track or stop polling. The attempts
 * preferences limit how long the screen waits for a driver, while search, coupon and pricing are
 * side paths that feed the pin, the coupon field and the fare dialog.
 */
package com.renrovo.passenger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.renrovo.R;
import com.renrovo.passenger.App;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.CancelBookingTask;
import com.renrovo.passenger.backgroundTask.CreateBookingTask;
import com.renrovo.passenger.backgroundTask.GetVehicleTypesTask;
import com.renrovo.passenger.backgroundTask.RideFareTask;
import com.renrovo.passenger.backgroundTask.SearchMapsTask;
import com.renrovo.passenger.pojo.BookingStatus;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.pojo.Timing;
import com.renrovo.passenger.receivers.AlarmManager;
import com.renrovo.passenger.responder.CreateBookingResponder;
import com.renrovo.passenger.responder.GetVehicleTypesResponder;
import com.renrovo.passenger.responder.SearchTaskResponder;
import com.renrovo.passenger.rest.RestApi;
import com.renrovo.passenger.utils.CommonMethods;
import com.renrovo.passenger.utils.CustomAutoCompleteTextView;
import com.localytics.android.Localytics;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBarUtils;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalTime;
import org.json.JSONObject;

/**
 * One instance serves as click, key, touch, permission-result and map-connected listener, so every
 * listener wired in initIds and onBookingSuccessful leads back into this class and its shared
 * fields.
 */
public class BookNowFragment extends Fragment implements View.OnClickListener, FragmentCompat.OnRequestPermissionsResultCallback, View.OnKeyListener, MapManager.OnConnectedCallback, View.OnTouchListener
{

    public static String TAG = BookNowFragment.class.getName();
    /**
     * Request code for the CALL_PHONE prompt; onRequestPermissionsResult matches on it to know the
     * result belongs to the call button.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_PHONE = 2;
    /**
     * Limit in seconds, compared with elapsed times that recheckBookingStatusForConfirmation
     * converts from nanoseconds to seconds; a driver search more than 100 seconds past its first
     * attempt is given up.
     */
    private static final int TIMEOUT = 100;
    /**
     * Text written into the search box after a suggestion is picked and into the pickup label when
     * the screen resets to its default state.
     */
    public String pickupLocation;
    private View rootView, actionBarView;
    private AlertDialog couponDialog;
    private FragmentActivity mActivity;
    private MapView mapView;
    private MapManager mapManager;
    private View slidingMenuBtn;
    /**
     * Current step of the booking flow; the main button, the back key and TrackingReceiver all
     * branch on it, so every state method that changes the layout also sets it.
     */
    private RequestStatus currentStatus;
    private TextView title, btnCoupon, titleCancel;
    private View couponTab, pickUpLocationTab;
    private LinearLayout pickupLocationTab;
    private Button btnBooking, btnPrice;
    private CreateBookingTask createBookingTask;
    private View couponDialogView;
    private View bottomPickupLocationTab, vehicleDetailsTab, searchBar;
    private SearchMapsTask searchMapsTask;
    private CustomAutoCompleteTextView autoCompView;
    private String driverNumber;
    private SmoothProgressBar mPocketBar;
    /**
     * Code typed into the coupon dialog; it is passed to CreateBookingTask, and is set back to
     * null when verification fails or the user removes it.
     */
    private String coupon;
    /**
     * Set once the location-settings alert has been shown; afterwards onResume closes the activity
     * if location is still off instead of asking again.
     */
    private boolean isLocationSettingsShownPrior;
    /**
     * Names sent to Localytics; HOME_SCREEN_TRIGGER goes to triggerInAppMessage, the rest to
     * tagEvent.
     */
    private static final String BOOK = "Book";
    private static final String CONFIRM_RIDE = "Confirm Ride";
    private static final String HOME_SCREEN_TRIGGER = "Home Screen Messages Trigger";
    private static final String CANCEL_AFTER_CONFIRMATION = "Cancel after confirmation";
    private static final String CANCEL_BEFORE_CONFIRMATION = "Cancel Before Confirmation";
    private static final String RECENTER_MAP = "Recenter map";
    private static final String RIDER_DE_ALLOCATED = "Rider Deallocated";
    private static final String RIDERS_BUSY_CANCELLATION = "Riders busy cancellation";

    /**
     * Replaced by every registerTrackingReceiver call; the unregister calls always act on
     * whichever instance is stored at that moment.
     */
    TrackingReceiver trackingReceiver;

    /**
     * Back during RE_CONFIRM returns to the default screen instead of leaving it. While
     * REQUESTING, any key reaching the root view is consumed, so back cannot leave the screen
     * during a driver search. In every other state the key is passed on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (RequestStatus.RE_CONFIRM == currentStatus && keyCode == KeyEvent.KEYCODE_BACK) {
            onStateDefault();
            result = true;
        } else if (RequestStatus.REQUESTING == currentStatus) {
            result = true;
        }
        return result;
    }

    /**
     * BOOK, RE_CONFIRM and REQUESTING are set by the main button; CONFIRMED, ON_TRIP and CANCELLED
     * are set by the tracking and cancel paths; onStateDefault always returns to BOOK.
     */
    private enum RequestStatus {
        BOOK, RE_CONFIRM, CONFIRMED, REQUESTING, ON_TRIP, COMPLETED, CANCELLED;
    }

    /**
     * Starting in BOOK makes the first tap on the main button open the confirm step rather than
     * send a booking.
     */
    public BookNowFragment() {
        currentStatus = RequestStatus.BOOK;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }

        // The receiver is registered for the whole attachment; onConnected puts a new one in its
        // place. onPause unregisters it only while a booking is stored, and onDestroy unregisters
        // it again.
        Log.d(TAG, "Registering receivers");
        registerTrackingReceiver();

    }

    /**
     * Builds a new receiver on each call and stores it in trackingReceiver, so a caller holding an
     * older registered instance has to unregister it first or both would handle the same
     * broadcasts. Registration uses LocalBroadcastManager on the application context, so only
     * in-process broadcasts with ACTION_RESP in the default category arrive.
     */
    private void registerTrackingReceiver() {
        trackingReceiver = new TrackingReceiver();
        IntentFilter intentFilter = new IntentFilter(
                TrackingReceiver.ACTION_RESP);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(trackingReceiver, intentFilter);
    }

    /**
     * The tracking receiver is registered anew, in place of the one from onAttach or the one that
     * onPause let go. With a stored booking, polling restarts at once and the map resumes the
     * trip. Without one, the home-screen in-app message is triggered.
     */
    @Override
    public void onConnected(LatLng currentLocation) {
        // Unregistering before registering again leaves a single receiver, so one status broadcast
        // is not handled twice.
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(trackingReceiver);
        registerTrackingReceiver();
        String bookingId = CommonMethods.getPreferences(mActivity, "BOOKING_ID", "booking_id");
        if (bookingId != null) {
            // With a booking id stored, the app's AlarmManager is created for that id, restarted
            // and fired at once, so tracking resumes without waiting for a full interval.
            AlarmManager alarmManager = AlarmManager.init(mActivity, bookingId);
            alarmManager.restart();
            alarmManager.startAlarmImmediately();
            mapManager.startTrip();
        } else {
            Localytics.triggerInAppMessage(HOME_SCREEN_TRIGGER);
        }
    }

    /**
     * A touch on the search box or bar opens SearchFragment with the current text, once, as the
     * finger goes down. Returning false lets the view still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("query", autoCompView.getText().toString());
        SearchFragment searchFragmment = new SearchFragment();
        searchFragmment.setArguments(bundle);

        CommonMethods.addFragment(searchFragmment, SearchFragment.TAG,
                mActivity);

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * MapView needs its lifecycle calls forwarded by hand; the null check covers a save that
     * happens before onCreateView has created the map.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Inflates with no parent, wires every view in initIds and hides the keyboard. If arguments
     * are present, their query fills the search box, and a non-empty URL argument starts a details
     * search using the same second argument, 1, that a picked suggestion uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_book_now, null);
        initIds(rootView, savedInstanceState);

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The search box can take focus as the screen appears; hiding the soft keyboard stops it
        // from opening on arrival.
        imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);

        // Routes key events from the root view to onKey, which is how back is intercepted during
        // the confirm and requesting steps.
        rootView.setOnKeyListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String URL = bundle.getString("URL");
            String query = bundle.getString("query");
            autoCompView.setText(query);
            if (URL != null && URL.length() > 0) {
                if (CommonMethods.isNetworkAvailable(mActivity)) {
                    // The responder receives the search box so it can write the result of the
                    // details request back into it.
                    searchMapsTask = new SearchMapsTask(new SearchTaskResponder(mActivity, autoCompView), 1,
                            URL);

                    AsyncUtil.execute(searchMapsTask);
                } else {
                    CommonMethods.showToastMessage(mActivity, getString(R.string.no_internet_connection));
                }
            }
        }
        return rootView;
    }

    /**
     * Settings opens the system location settings; Cancel closes every activity in the task
     * through finishAffinity. The flag is set before the dialog shows, so the next onResume,
     * reached after coming back from settings, finishes the activity if location is still off
     * rather than showing this alert again.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mActivity.finishAffinity();
            }
        });

        isLocationSettingsShownPrior = true;
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Has to run before any method touches the view fields. It reads the activity's action bar
     * custom view for the title, cancel and menu views, so the host must have set one.
     * mapView.onCreate gets the saved state here, ahead of the onResume that onResume forwards
     * later.
     */
    private void initIds(View v, Bundle savedInstanceState) {
        v.setOnClickListener(this);
        mapView = (MapView) v.findViewById(R.id.mapview);
        mapView.setOnClickListener(this);
        mapView.onCreate(savedInstanceState);
        autoCompView = (CustomAutoCompleteTextView) v.findViewById(R.id.autoCompleteTextView);
        btnBooking = ((Button) v.findViewById(R.id.common_button));
        btnCoupon = ((TextView) v.findViewById(R.id.coupon_text));
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        // rootView is already assigned by onCreateView before this method runs, so these lookups
        // find the same views as lookups on v.
        searchBar = rootView.findViewById(R.id.search_bar);
        bottomPickupLocationTab = rootView.findViewById(R.id.bottom_pickup_location_tab);
        couponTab = rootView.findViewById(R.id.coupon_bar);
        btnBooking.setOnClickListener(this);
        btnCoupon.setOnClickListener(this);
        btnPrice = ((Button) v.findViewById(R.id.btnPrice));
        btnPrice.setOnClickListener(this);
        actionBarView = mActivity.getActionBar().getCustomView();
        mActivity.getActionBar().show();
        titleCancel = (TextView) actionBarView.findViewById(R.id.titleCancel);
        titleCancel.setOnClickListener(this);
        titleCancel.setVisibility(View.GONE);
        title = (TextView) actionBarView.findViewById(R.id.title);
        slidingMenuBtn = actionBarView.findViewById(R.id.sliding_menu_btn);

        // Text and item listeners are attached first, then both the box and the bar send touches
        // to onTouch, which opens the separate search screen.
        autoCompleteListener();
        autoCompView.setOnTouchListener(this);
        searchBar.setOnTouchListener(this);

        pickupLocationTab = (LinearLayout) v.findViewById(R.id.pickup_location_tab);
        v.findViewById(R.id.my_location).setOnClickListener(this);
        mPocketBar = (SmoothProgressBar) rootView.findViewById(R.id.pocket);
        actionBarView.findViewById(R.id.titleCancel).setOnClickListener(this);
        vehicleDetailsTab = rootView.findViewById(R.id.vehicle_details_layout);
    }

    /**
     * Two halves of the search flow: typing asks the Places service for suggestions near the pin,
     * and picking a suggestion asks for that place's details.
     */
    private void autoCompleteListener() {
        autoCompView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Without a pin there is nothing to bias the search with, so typing sends no
                // request until the map manager has a pin location.
                if (mapManager == null || mapManager.getCurrentPinLocation() == null)
                    return;

                // Only text longer than three characters queries the service; for example "abc"
                // sends nothing, "abcd" sends one request, and each further change sends another.
                if (s.length() > 3) {
                    String url = getAutoCompleteUrl(s.toString(), mapManager.getCurrentPinLocation().latitude, mapManager.getCurrentPinLocation().longitude);

                    // getAutoCompleteUrl returns null only when UTF-8 encoding fails; in that case
                    // it has already shown a toast.
                    if (url != null) {
                        if (CommonMethods.isNetworkAvailable(mActivity)) {
                            // 0 is the value used here for suggestion lists and 1 for place
                            // details; the responder is handed the search box to fill.
                            searchMapsTask = new SearchMapsTask(new SearchTaskResponder(mActivity, autoCompView), 0,
                                    url);

                            AsyncUtil.execute(searchMapsTask);
                        } else {
                            CommonMethods.showToastMessage(mActivity, "No Internet Connection!");
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int index, long id) {
                // Each row of the adapter is a HashMap built from the suggestion results; its
                // "reference" entry identifies the place for the details request.
                SimpleAdapter adapter = (SimpleAdapter) adapterView
                        .getAdapter();
                HashMap<String, String> hm = (HashMap<String, String>) adapter
                        .getItem(index);
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
                autoCompView.setText(pickupLocation);
                pickupLocationTab.setBackgroundResource(R.color.primary_colour);

                String url = getPlaceDetailsUrl(hm.get("reference"));

                if (url != null) {
                    if (CommonMethods.isNetworkAvailable(mActivity)) {
                        searchMapsTask = new SearchMapsTask(new SearchTaskResponder(mActivity, autoCompView), 1,
                                url);
                        AsyncUtil.execute(searchMapsTask);
                    } else {
                        CommonMethods.showToastMessage(mActivity, "No Internet Connection!");
                    }
                }

            }
        });
    }

    /**
     * Opens a dialog with the base fare and the per-kilometre and per-minute rates for the place
     * under the pin.
     */
    private void showPriceDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_price_layout);
        // The location's own fares are used first, then the city's; with neither, the dialog opens
        // with only the texts from its layout.
        ServiceLocation userLocation = mapManager.getUserLocation();
        TextView location, baseFare, perKm, perMin;
        location = (TextView) dialog.findViewById(R.id.location_price);
        baseFare = (TextView) dialog.findViewById(R.id.base_fare);
        perKm = (TextView) dialog.findViewById(R.id.per_km);
        perMin = (TextView) dialog.findViewById(R.id.per_min);
        // A location without its own prices (DbHelper gives it a Pricing with unset fares) shows the city's.
        if (userLocation != null && userLocation.getPricing() != null && userLocation.getPricing().getBaseFare() != null) {
            location.setText(String.format(mActivity.getString(
                    R.string.location_pricing_title), userLocation.getName()));
            Localytics.tagEvent("Show " + userLocation.getName() + " pricing");

            if (userLocation.getPricing() != null) {
                // Fares are printed through doubleValue, so a base fare of 25 shows as the
                // currency string followed by "25.0".
                baseFare.setText(getString(R.string.Rs) + " " + String.valueOf(userLocation.getPricing().getBaseFare().doubleValue()));
                perKm.setText(getString(R.string.Rs) + " " + String.valueOf(userLocation.getPricing().getPerKm().doubleValue()));
                perMin.setText(getString(R.string.Rs) + " " + String.valueOf(userLocation.getPricing().getPerMin().doubleValue()));
            }
        } else if (mapManager.getUserCity() != null) {
            Localytics.tagEvent("Show " + mapManager.getUserCity().getName() + " pricing");
            location.setText(String.format(mActivity.getString(R.string.location_pricing_title), mapManager.getUserCity().getName()));
            baseFare.setText(getString(R.string.Rs) + " " + String.valueOf(mapManager.getUserCity().getBaseFare().doubleValue()));
            perKm.setText(getString(R.string.Rs) + " " + String.valueOf(mapManager.getUserCity().getPerKm().doubleValue()));
            perMin.setText(getString(R.string.Rs) + " " + String.valueOf(mapManager.getUserCity().getPerMin().doubleValue()));
        }

        ImageView tvcancel = (ImageView) dialog.findViewById(R.id.tvcancel);
        tvcancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Either listener may be null, and the matching button then only closes the dialog. The
     * caller's action runs before dismiss, so the dialog is still on screen while that action
     * starts its work.
     */
    private void showCancelRideDialog(final View.OnClickListener onYesClickListener, final View.OnClickListener onNoClickListener) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancel_ride);
        Button btnBookingok = (Button) dialog.findViewById(R.id.btn_ok);
        Button btnBookingno = (Button) dialog.findViewById(R.id.btn_no);

        btnBookingno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNoClickListener != null) {
                    onNoClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });

        btnBookingok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onYesClickListener != null) {
                    onYesClickListener.onClick(v);
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Location must be on before anything else happens. The first time it is off, the settings
     * alert is shown and the method returns; once that alert has been shown, a location still off
     * closes the activity. With location on, the map manager is built on the first pass and
     * resumed afterwards, vehicle types are fetched only when none are cached, and a stored
     * booking puts the map back into trip mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "================  onResume ");
        boolean wasTurnedOn = MapManager.isLocationEnabled(mActivity);
        if (isLocationSettingsShownPrior) {
            if (!wasTurnedOn) {
                mActivity.finish();
                return;
            }
        } else if (!wasTurnedOn) {
            showSettingsAlert();
            return;
        }
        try {
            if (mapManager != null) {
                mapManager.resume(mActivity);
            } else {
                // This fragment is passed to init as the connected callback, which is how
                // onConnected gets called.
                mapManager = MapManager.init(mapView, mActivity, this);
            }
            if (mapView != null) {
                mapView.onResume();
            }
            if (CommonMethods.getVehicleTypes(mActivity) == null) {
                GetVehicleTypesTask getVehicleTypesTask = new GetVehicleTypesTask(
                        new GetVehicleTypesResponder(mActivity), mActivity);
                AsyncUtil.execute(getVehicleTypesTask);
            }

            // A stored id means a booking outlived the pause, so the map goes to trip mode;
            // otherwise the menu and logo title come back.
            String bookingId = CommonMethods.getPreferences(mActivity, "BOOKING_ID", "booking_id");
            if (bookingId != null) {
                mapManager.startTrip();
            } else {
                showDefaultActionBar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns without showing anything when the activity is missing, finishing or destroyed,
     * because broadcasts can arrive after that and a Dialog needs a live window. isDestroyed
     * exists only from API 17, hence the version check. The dialog cannot be closed by touching
     * outside it, only through OK.
     */
    private void showMessageToUser(String msgText, String titleMsg) {
        if (mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_pop);
        dialog.setCanceledOnTouchOutside(false);
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        okButton.setText(R.string.ok);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        msg.setText(msgText);
        TextView title = (TextView) dialog
                .findViewById(R.id.tvDate);
        title.setText(titleMsg);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The map manager and MapView are paused first. The receiver is released and the poll
     * cancelled only while a booking is stored; onConnected registers a new receiver afterwards.
     * Without a booking the receiver stays registered. Keep-screen-on is cleared in either case,
     * and any exception in this block is discarded.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapManager != null) {
            mapManager.suspend();
        }
        if (mapView != null) {
            mapView.onPause();
        }
        try {
            String bookingId = CommonMethods.getPreferences(mActivity, "BOOKING_ID", "booking_id");
            if (bookingId != null && trackingReceiver != null) {
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(trackingReceiver);
                AlarmManager alarmManager = AlarmManager.init(mActivity, bookingId);
                if (alarmManager != null) {
                    alarmManager.cancel();
                }
            }
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }

    /**
     * MapView teardown, map suspension and receiver unregistering share one try, so a failure in
     * one of them skips the ones after it; the window flag and super.onDestroy run in any case.
     */
    @Override
    public void onDestroy() {
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
            if (mapManager != null) {
                mapManager.suspend();
            }
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(trackingReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Forwards low-memory to MapView; if the map was never created, the call fails and the
     * exception is only printed.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            mapView.onLowMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a Places autocomplete request from the encoded text, an optional location bias, the
     * "in" country component, geocode types, the server key and a sensor flag. Example: "mg road"
     * with a pin at 12.97, 77.59 gives
     * input=mg+road&location=12.97,77.59&components=country:in&types=geocode&key=…&sensor=true,
     * since URLEncoder turns a space into a plus sign.
     */
    private String getAutoCompleteUrl(String place, double currentLatitude, double currentLongitude) {
        String key = "key=" + CommonMethods.MAPS_SERVER_KEY;
        String input = "";
        String types = "types=geocode";
        String output = "json";
        try {
            input = "input=" + URLEncoder.encode(place, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CommonMethods.showToastMessage(mActivity, "Oops! There was an issue in trying to find the requested location");
            return null;
        }
        // A pin lying exactly on latitude 0 or longitude 0 counts as having no location, and the
        // bias parameter is left out.
        if (currentLatitude != 0 && currentLongitude != 0) {
            input = input + "&location=" + currentLatitude + "," + currentLongitude;
        }
        String components = "components=country:in";

        // Sensor enabled
        String sensor = "sensor=true";

        // Building the parameters to the web service
        String parameters = input + "&" + components + "&" + types + "&" + key
                + "&" + sensor;

        return "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?"
                + parameters;

    }

    /**
     * Builds a Places details request for the reference of a picked suggestion. Returns null only
     * if UTF-8 is unsupported, after a toast, and the caller then sends nothing.
     */
    private String getPlaceDetailsUrl(String reference) {

        String key = "key=" + CommonMethods.MAPS_SERVER_KEY;

        String ref = "";
        try {
            ref = "reference=" + URLEncoder.encode(reference, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CommonMethods.showToastMessage(mActivity, "Oops! There was an issue in trying to find the requested location");
            return null;
        }

        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = ref + "&" + sensor + "&" + key;

        // Output format
        String output = "json";

        return "https://maps.googleapis.com/maps/api/place/details/" + output + "?"
                + parameters;

    }

    /**
     * Returns the started task, or null when the device is offline or no pin exists; both cases
     * show the no-internet toast. The booking carries the pin coordinates, the address text of the
     * pin, the coupon (possibly null), the user's access token and email.
     */
    private CreateBookingTask createBooking() {
        CreateBookingTask createBookingTask = null;
        if (!CommonMethods.isNetworkAvailable(mActivity) || mapManager.getCurrentPinLocation() == null) {
            CommonMethods.showToastMessage(mActivity, getString(R.string.no_internet_connection));
        } else {
            // On an expired coupon the screen resets to BOOK and the main button is clicked for
            // the user, which moves to RE_CONFIRM so the booking has to be confirmed again.
            createBookingTask = new CreateBookingTask(new CreateBookingResponder(new CreateBookingResponder.OnCouponExpired() {
                @Override
                public void OnCouponExpired() {
                    onStateDefault();
                    btnBooking.performClick();
                }
            }, mActivity), mActivity, mapManager.getCurrentPinLocation().latitude, mapManager.getCurrentPinLocation().longitude,
                    MapManager.getAddressFromCoordinates(mapManager.getPinAddress()), coupon,
                    CommonMethods.getUserAccessToken(getActivity()).getAccessToken(), CommonMethods.getUserInfo(getActivity()).getEmail());
            AsyncUtil.execute(createBookingTask);
        }
        return createBookingTask;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Dispatches on the id of the clicked view; the main button's branch carries the booking state
     * machine.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel in the action bar, made visible by onBookingSuccessful. Without a stored
            // booking, "yes" only resets the screen. With one, the state becomes CANCELLED at
            // once, while the screen reset, alarm cancel, preference clearing and end of tracking
            // run only when the server reply arrives; offline, no request is sent and the booking
            // stays stored.
            case R.id.titleCancel:
                showCancelRideDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String bookingId = CommonMethods.getPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id");
                        if (bookingId == null) {
                            onStateDefault();
                        } else {
                            currentStatus = RequestStatus.CANCELLED;
                            Localytics.tagEvent(CANCEL_AFTER_CONFIRMATION);
                            if (CommonMethods.isNetworkAvailable(mActivity)) {
                                final CancelBookingTask cancelBookingTask = new CancelBookingTask(new CancelBookingTask.Responder() {
                                    @Override
                                    public void onBegin() {

                                    }

                                    @Override
                                    public void onComplete(String responseString) {
                                        onStateDefault();
                                        AlarmManager alarmManager = AlarmManager.init(mActivity, bookingId);
                                        alarmManager.cancel();
                                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
                                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "attempts", null);
                                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "last_attempt", null);
                                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "first_attempt", null);
                                        mapManager.endTripTracking();
                                    }

                                    @Override
                                    public void onFail(String message) {

                                    }
                                }, mActivity, bookingId, "User Cancelled");
                                AsyncUtil.execute(cancelBookingTask);
                            }
                        }
                    }
                }, null);
                break;
            // The same button moves BOOK to RE_CONFIRM (shows pickup and coupon bars), RE_CONFIRM
            // to REQUESTING (sends the booking) and REQUESTING back to BOOK (cancels it).
            case R.id.common_button:

                if (currentStatus == RequestStatus.BOOK) {
                    currentStatus = RequestStatus.RE_CONFIRM;
                    onStateConfirm();
                    Localytics.tagEvent(BOOK);
                    ((Button) v).setText(R.string.confirm_ride);
                } else if (currentStatus == RequestStatus.RE_CONFIRM) {
                    // The state is set before createBooking is called, so even when it returns
                    // null the requesting layout appears, and the next tap takes the cancel
                    // branch.
                    currentStatus = RequestStatus.REQUESTING;
                    createBookingTask = createBooking();
                    if (mapManager != null && mapManager.getPinAddress() != null && mapManager.getCurrentPinLocation() != null) {
                        HashMap<String, String> map = new HashMap<>();
                        // Analytics only; the event is skipped when the pin or its address is
                        // missing, which does not affect the booking itself.
                        map.put("time", LocalTime.now().toString(Timing.formatter));
                        map.put("location", mapManager.getPinAddress().getSubLocality());
                        map.put("lat-lng", mapManager.getCurrentPinLocation().latitude + ", " + mapManager.getCurrentPinLocation().longitude);
                        Localytics.tagEvent(CONFIRM_RIDE, map);
                    }
                    onStateCancelRide();

                } else if (currentStatus == RequestStatus.REQUESTING) {
                    // The screen resets and the poll stops immediately; any server cancel for a
                    // stored id follows afterwards.
                    currentStatus = RequestStatus.BOOK;
                    Localytics.tagEvent(CANCEL_BEFORE_CONFIRMATION);
                    AlarmManager alarmManager = AlarmManager.getCurrent();
                    if (alarmManager != null) {
                        alarmManager.cancel();
                    }
                    onStateDefault();
                    String bookingId = CommonMethods.getPreferences(mActivity, "BOOKING_ID", "booking_id");
                    // With no stored id there is no booking to cancel on the server, so only the
                    // pending create task is stopped, if one was started.
                    if (bookingId == null || bookingId.length() <= 0) {
                        // no task exists when the booking could not be started
                        if (createBookingTask != null) {
                            createBookingTask.cancel();
                        }
                    } else {
                        // Offline, no cancel request is sent and the id stays stored, although the
                        // screen is already back at BOOK.
                        if (CommonMethods.isNetworkAvailable(mActivity)) {
                            final CancelBookingTask cancelBookingTask = new CancelBookingTask(new CancelBookingTask.Responder() {
                                @Override
                                public void onBegin() {

                                }

                                @Override
                                public void onComplete(String responseString) {
                                    Log.d("Cancel Task", "Booking cancelled");
                                    CommonMethods.setPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
                                    CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "attempts", null);
                                    CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "last_attempt", null);
                                    CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "first_attempt", null);
                                    mapManager.endTripTracking();
                                }

                                @Override
                                public void onFail(String message) {

                                }
                            }, mActivity, bookingId, "User Cancelled");
                            AsyncUtil.execute(cancelBookingTask);
                        }
                    }
                }
                break;
            case R.id.coupon_text:
                showCouponDialog();
                break;
            case R.id.my_location:
                if (mapManager != null) {
                    Localytics.tagEvent(RECENTER_MAP);
                    mapManager.moveToCurrentLocation();

                }
                break;
            case R.id.btnPrice:
                showPriceDialog();
                break;
            // The call icon is wired in onBookingSuccessful; the number dialled is whatever
            // driverNumber holds when the call starts.
            case R.id.call_icon:
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_ACCESS_PHONE);
                } else {
                    initiatePhoneCall();
                }
                break;
        }

    }

    /**
     * Each open inflates a new view and dialog and replaces couponDialogView and couponDialog,
     * which CouponAsyncTask later reads. Apply stores the typed code in coupon before the request
     * is made, so it already holds the code while the check is in flight, and the task clears it
     * on any failure. Code and email are URL-encoded into the query.
     */
    private void showCouponDialog() {
        couponDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_coupon, null);
        couponDialog = new AlertDialog.Builder(getActivity()).create();
        couponDialog.setView(couponDialogView);
        Button btnApply = (Button) couponDialogView.findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText couponCode = (EditText) couponDialogView.findViewById(R.id.coupon_editText);
                String email = CommonMethods.getUserInfo(BookNowFragment.this.getActivity()).getEmail();
                String URL = "http://api.example/api/v1/vouchers/verify?";
                coupon = couponCode.getText().toString();
                URL = URL + "code=" + URLEncoder.encode(coupon) + "&email=" + URLEncoder.encode(email);
                CouponAsyncTask couponAsyncTask = new CouponAsyncTask(URL);
                AsyncUtil.execute(couponAsyncTask);
            }
        });
        Button btnCancel = (Button) couponDialogView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponDialog.dismiss();
            }
        });
        couponDialog.show();

    }

    /**
     * Sends the voucher check off the main thread with the URL given to its constructor. A
     * status_code of 200 hides the coupon link and shows the applied text with a remove link; any
     * other code shows message.text as an error on the input.
     */
    private class CouponAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        private String URL;

        CouponAsyncTask(String URL) {
            this.URL = URL;
        }

        @Override
        protected String doInBackground(String... params) {
            String response = RestApi.makeGetCall(URL);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPreExecute also set the keep-screen-on flag, so it is cleared with the dialog.
            progressDialog.dismiss();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                JSONObject resultObject = new JSONObject(result);
                // The reply is expected to hold status_code at top level and, when it fails,
                // message.text; a missing key or an unparsable body lands in the catch below.
                if (resultObject.getInt("status_code") == 200) {
                    couponDialog.dismiss();
                    rootView.findViewById(R.id.coupon_text).setVisibility(View.GONE);
                    final TextView couponTextView = (TextView) rootView.findViewById(R.id.coupon_applied_text);
                    couponTextView.setVisibility(View.VISIBLE);
                    // The code is shown upper-cased, so "save10" appears as "SAVE10".
                    couponTextView.setText("Coupon " + coupon.toUpperCase() + " successfully applied!");
                    final TextView removeTextView = (TextView) rootView.findViewById(R.id.coupon_remove_button);
                    removeTextView.setVisibility(View.VISIBLE);
                    removeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            couponTextView.setVisibility(View.INVISIBLE);
                            removeTextView.setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.coupon_text).setVisibility(View.VISIBLE);
                            // With coupon cleared, the next booking is created without it.
                            coupon = null;
                        }
                    });

                } else {
                    EditText couponEditText = (EditText) couponDialogView.findViewById(R.id.coupon_editText);
                    couponEditText.setError(resultObject.getJSONObject("message").getString("text"));
                    coupon = null;
                }
            } catch (Exception e) {
                // No reply (null) or an unreadable one: the coupon was not verified, so it is cleared.
                Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                coupon = null;
            }
        }

        /**
         * The progress dialog cannot be cancelled, so the screen stays blocked until onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Applying...");
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.show();
        }
    }

    /**
     * Handles each polled booking status broadcast: picks the screen state to show and decides
     * when, or whether, the next poll fires through the app's AlarmManager.
     */
    public class TrackingReceiver extends BroadcastReceiver {

        /**
         * The only action the receiver's filter accepts; a broadcast needs exactly this string to
         * reach onReceive.
         */
        public final static String ACTION_RESP = "com.Renrovo.fragments.TRACKING_RECEIVER";

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with no extras or no "status" entry leaves bookingStatus null and is
            // treated as a poll that returned nothing.
            Bundle bundle = intent.getExtras();
            BookingStatus bookingStatus = null;
            if (bundle != null) {
                bookingStatus = (BookingStatus) bundle.getSerializable("status");
            }

            AlarmManager alarmManager = AlarmManager.getCurrent();
            String pk;
            // With no status, the stored booking id decides whether polling goes on.
            if (bookingStatus == null) {
                pk = CommonMethods.getPreferences(mActivity, "BOOKING_ID", "booking_id");
            } else {
                pk = bookingStatus.getPk();
            }

            // No booking id from either source means there is nothing to track, so the screen
            // resets and no alarm is scheduled.
            if (pk == null || pk.length() == 0) {
                onStateDefault();
                return;
            }
            // The current alarm is reused when there is one; otherwise one is made for this id,
            // and if that also gives null nothing is scheduled.
            if (alarmManager == null) {
                alarmManager = AlarmManager.init(mActivity, pk);
            }
            if (alarmManager == null) {
                return;
            }
            // Default interval 20000 for the next poll; the branches below replace it with 5000
            // after an empty poll and 10000 while waiting for a driver.
            alarmManager.setTimer(20000);

            // incoming and dispatched mean still waiting for a driver; cancelled and missed end
            // the booking; every other status goes to the tracking path. Status strings are
            // compared ignoring case.
            if (bookingStatus == null) {
                alarmManager.setTimer(5000);
                alarmManager.startAlarm();
            } else if (bookingStatus.getCurrentStatus().equalsIgnoreCase("incoming")
                    || bookingStatus.getCurrentStatus().equalsIgnoreCase("dispatched")) {
                recheckBookingStatusForConfirmation(context, bookingStatus, alarmManager);
            } else if (bookingStatus.getCurrentStatus().equalsIgnoreCase("cancelled")
                    || bookingStatus.getCurrentStatus().equalsIgnoreCase("missed")) {
                cancelBookingIfMissed(context, bookingStatus, alarmManager);
            } else {
                trackDriverOnceConfirmed(bookingStatus, alarmManager);
            }
        }

        /**
         * For confirmed, arrived_waiting and on_way_to_job the driver card and map tracking are
         * refreshed on each poll. passenger_on_board switches to the on-trip layout. completed
         * starts the fare screen and stops polling; any other status only polls again.
         */
        private void trackDriverOnceConfirmed(BookingStatus bookingStatus, AlarmManager alarmManager) {
            if (bookingStatus.getCurrentStatus().equalsIgnoreCase("confirmed")
                    || bookingStatus.getCurrentStatus().equalsIgnoreCase("arrived_waiting")
                    || bookingStatus.getCurrentStatus().equalsIgnoreCase("on_way_to_job")) {
                onBookingSuccessful(bookingStatus);
                alarmManager.startAlarm();
            }
            if (bookingStatus.getCurrentStatus().equalsIgnoreCase("passenger_on_board")) {
                alarmManager.startAlarm();
                onStateOnYourWay(bookingStatus);
            } else if (bookingStatus.getCurrentStatus().equalsIgnoreCase("completed")) {
                // The fare task starts only online, while currentStatus is not COMPLETED and a
                // booking id is still stored; the alarm is cancelled whether it starts or not.
                if (CommonMethods.isNetworkAvailable(mActivity) && currentStatus != RequestStatus.COMPLETED) {
                    final String bookingIdToOpen = CommonMethods.getPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id");
                    if (bookingIdToOpen != null && bookingIdToOpen.length() > 0) {
                        RideFareTask rideFareTask = new RideFareTask(mActivity,
                                bookingStatus.getPk());
                        AsyncUtil.execute(rideFareTask);
                    }
                }
                alarmManager.cancel();
            } else {
                alarmManager.startAlarm();
            }
        }

        /**
         * missed shows the riders-busy message and cancels on the server with "No drivers
         * accepted". cancelled shows the deallocation message only if a driver had been confirmed,
         * and is otherwise silent. Both paths reset the screen, clear the booking id and attempt
         * keys, and end trip tracking.
         */
        private void cancelBookingIfMissed(Context context, BookingStatus bookingStatus, AlarmManager alarmManager) {

            if (bookingStatus.getCurrentStatus().equalsIgnoreCase("missed")) {

                showMessageToUser(mActivity.getString(R.string.riders_busy), mActivity.getString(R.string.sorry));
                // This server cancel has a null responder, so its outcome is not handled here.
                CancelBookingTask cancelBookingTask = new CancelBookingTask(null, mActivity, bookingStatus.getPk(), "No drivers accepted");
                alarmManager.cancel();

                CommonMethods.setPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
                AsyncUtil.execute(cancelBookingTask);
            } else if (currentStatus == RequestStatus.CONFIRMED) {
                Localytics.tagEvent(RIDER_DE_ALLOCATED);
                showMessageToUser(context.getString(R.string.deallocation_msg)
                        , context.getString(R.string.sorry));
            }

            onStateDefault();
            alarmManager.cancel();

            CommonMethods.setPreferences(mActivity, "BOOKING_ID", "booking_id", null);
            CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "attempts", null);
            CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "last_attempt", null);
            CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "first_attempt", null);
            mapManager.endTripTracking();
        }

        /**
         * Decides whether to keep waiting for a driver, holding the App.class lock while the
         * attempt keys are read and updated, so other code locking the same class cannot
         * interleave with it.
         */
        private void recheckBookingStatusForConfirmation(Context context, BookingStatus bookingStatus, AlarmManager alarmManager) {
            synchronized (App.class) {
                String bookingId = CommonMethods.getPreferences(context.getApplicationContext(), "BOOKING_ID", "booking_id");
                // Without a stored id no new alarm is started, so polling stops here.
                if (bookingId == null) {
                    return;
                }

                String attemptString = CommonMethods.getPreferences(context.getApplicationContext(), "attempts", "attempts");
                String lastAttemptTimeString = CommonMethods.getPreferences(context.getApplicationContext(), "attempts", "last_attempt");
                String firstAttemptTimeString = CommonMethods.getPreferences(context.getApplicationContext(), "attempts", "first_attempt");

                // Missing keys start at attempt 1 with "now" as both first and last attempt, and
                // are written back, so the first waiting status starts the clock.
                int attempts = 1;
                long lastAttemptTime = System.nanoTime();
                long firstAttemptTime = System.nanoTime();
                if (attemptString != null && attemptString.length() > 0) {
                    attempts = Integer.parseInt(attemptString);
                } else {
                    CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "attempts", "1");
                }
                if (lastAttemptTimeString != null && lastAttemptTimeString.length() > 0) {
                    lastAttemptTime = Long.parseLong(lastAttemptTimeString);
                } else {
                    CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "last_attempt", String.valueOf(lastAttemptTime));
                }
                if (firstAttemptTimeString != null && firstAttemptTimeString.length() > 0) {
                    firstAttemptTime = Long.parseLong(firstAttemptTimeString);
                } else {
                    CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "first_attempt", String.valueOf(firstAttemptTime));
                }

                // Elapsed nanoseconds are converted to whole seconds and truncated, so 10.9
                // seconds counts as 10.
                long attemptDiff = TimeUnit.SECONDS.convert(System.nanoTime() - lastAttemptTime, TimeUnit.NANOSECONDS);
                long totalDiff = TimeUnit.SECONDS.convert(System.nanoTime() - firstAttemptTime, TimeUnit.NANOSECONDS);

                Log.i(TAG, "# of attempts " + attempts);
                Log.i(TAG, "last attempt " + attemptDiff);
                Log.i(TAG, "first attempt " + totalDiff);

                // Waiting goes on while there are fewer than 10 attempts and under TIMEOUT seconds
                // since the first. For example, with the first attempt 40 s ago and the last 15 s
                // ago, attempts goes up by one and the last time becomes now; once 100 s have
                // passed since the first attempt, waiting ends whatever the count.
                if (attempts < 10 && totalDiff < TIMEOUT) {
                    // Called on every waiting poll, so it only sets view properties and can run
                    // again without side effects on the state.
                    onStateCancelRide();

                    if (attemptDiff > 10 && attemptDiff < TIMEOUT) {
                        attempts += 1;
                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "attempts", String.valueOf(attempts));
                        CommonMethods.setPreferences(mActivity.getApplicationContext(), "attempts", "last_attempt", String.valueOf(System.nanoTime()));
                    }
                    alarmManager.setTimer(10000);
                    alarmManager.startAlarm();
                } else if (currentStatus == RequestStatus.REQUESTING || currentStatus == RequestStatus.BOOK) {
                    cancelBooking(context, bookingStatus, alarmManager);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("attempt time", String.valueOf(attemptDiff));
                    Localytics.tagEvent(RIDERS_BUSY_CANCELLATION, map);
                }
            }
        }

        /**
         * Gives up the driver search: tells the user the riders are busy, cancels on the server
         * with the same reason as a missed booking, resets the screen and clears the id and
         * attempt keys so the next request starts counting from the beginning.
         */
        private void cancelBooking(Context context, BookingStatus bookingStatus, AlarmManager alarmManager) {
            showMessageToUser(mActivity.getString(R.string.riders_busy), mActivity.getString(R.string.sorry));
            CancelBookingTask cancelBookingTask = new CancelBookingTask(null, mActivity, bookingStatus.getPk(), "No drivers accepted");
            AsyncUtil.execute(cancelBookingTask);
            onStateDefault();
            CommonMethods.setPreferences(mActivity.getApplicationContext(), "BOOKING_ID", "booking_id", null);
            CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "attempts", null);
            CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "last_attempt", null);
            CommonMethods.setPreferences(context.getApplicationContext(), "attempts", "first_attempt", null);
            alarmManager.cancel();
            mapManager.endTripTracking();
        }
    }

    /**
     * Passenger on board: the map shows the driver, menu and cancel are hidden, and the main
     * button becomes a disabled trip label with no background. The status must carry a driver with
     * a location.
     */
    void onStateOnYourWay(BookingStatus bookingStatus) {

        mapManager.showDriver(bookingStatus.getDriver().getLocation().toLatLng());
        currentStatus = RequestStatus.ON_TRIP;
        removeOtherMapIcons();
        slidingMenuBtn.setVisibility(View.GONE);
        titleCancel.setVisibility(View.GONE);
        btnBooking.setVisibility(View.VISIBLE);
        btnBooking.setText(R.string.trip_start_text);
        btnBooking.setEnabled(false);
        btnBooking.setBackgroundResource(0);
        vehicleDetailsTab.setVisibility(View.GONE);
        title.setText("");
        title.setBackgroundResource(R.drawable.logo);
        if (mPocketBar != null) {
            mPocketBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the action bar with the menu button; the title text is emptied so only the logo
     * background shows, and the screen may sleep again.
     */
    private void showDefaultActionBar() {
        mActivity.getActionBar().show();
        slidingMenuBtn.setVisibility(View.VISIBLE);
        titleCancel.setVisibility(View.GONE);
        title.setText("");
        title.setBackgroundResource(R.drawable.logo);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back to BOOK from any state: search bar visible, pickup and coupon bars hidden, green
     * request button enabled, map icons restored, driverNumber emptied and the camera moved to the
     * pin. It is called from cancels, the back key and the receiver, and relies on mapManager
     * having been created in onResume.
     */
    public void onStateDefault() {
        animateBottomBar();
        showDefaultSearch();
        showDefaultActionBar();
        btnBooking.setVisibility(View.VISIBLE);
        btnBooking.setEnabled(true);
        btnBooking.setText(R.string.request_ride);
        btnBooking.setBackgroundResource(R.drawable.button_background_green);
        TextView location_text = (TextView) rootView.findViewById(R.id.tv_pickup_location);
        location_text.setText(pickupLocation);
        rootView.findViewById(R.id.camera_rupee_layout).setVisibility(View.VISIBLE);
        vehicleDetailsTab.setVisibility(View.GONE);
        currentStatus = RequestStatus.BOOK;
        mPocketBar.setVisibility(View.GONE);
        mapManager.moveToLocation(mapManager.getCurrentPinLocation());
        driverNumber = "";
        if (mPocketBar != null) {
            mPocketBar.setVisibility(View.GONE);
        }
    }

    private void showDefaultSearch() {
        searchBar.setVisibility(View.VISIBLE);
        bottomPickupLocationTab.setVisibility(View.GONE);
        couponTab.setVisibility(View.GONE);
    }

    /**
     * Plays up_from_bottom on the bottom bar over 500 ms; used on each switch into the default or
     * confirm layout.
     */
    private void animateBottomBar() {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.bottom_bar);
        Animation bottomWindowAnimant = AnimationUtils.loadAnimation(mActivity, R.anim.up_from_bottom);
        bottomWindowAnimant.setDuration(500);
        container.startAnimation(bottomWindowAnimant);
    }

    /**
     * Confirm step: the search bar and map icons are hidden, the camera zooms to the pin at level
     * 18, the pin's address text is shown when known, and the pickup and coupon bars appear.
     */
    void onStateConfirm() {
        animateBottomBar();
        removeOtherMapIcons();
        mapManager.moveToLocation(mapManager.getCurrentPinLocation(), 18);
        TextView location_text = (TextView) rootView.findViewById(R.id.tv_pickup_location);
        if (mapManager.getPinAddress() != null) {
            location_text.setText(MapManager.getAddressFromCoordinates(mapManager.getPinAddress()));
        }
        bottomPickupLocationTab.setVisibility(View.VISIBLE);
        couponTab.setVisibility(View.VISIBLE);
    }

    private void removeOtherMapIcons() {
        rootView.findViewById(R.id.search_bar).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_rupee_layout).setVisibility(View.GONE);
    }

    /**
     * Only a status whose driver has a name, number, vehicle, vehicle name and plate switches to
     * CONFIRMED; otherwise the screen is left unchanged. trackTrip is given null for whichever of
     * driver and pickup locations is missing. The vehicle line reads as name then colour in
     * brackets, e.g. "X (Black)".
     */
    void onBookingSuccessful(BookingStatus bookingStatus) {
        if (bookingStatus.getDriver() != null)
            if (bookingStatus.getDriver().getName() != null
                    && bookingStatus.getDriver().getNumber() != null
                    && bookingStatus.getDriver().getVehicle() != null
                    && bookingStatus.getDriver().getVehicle().getName() != null
                    && bookingStatus.getDriver().getVehicle().getPlate() != null) {

                if (bookingStatus.getDriver().getLocation() != null && bookingStatus.getPickupLocation() != null) {
                    mapManager.trackTrip(bookingStatus.getDriver().getLocation().toLatLng(), bookingStatus.getPickupLocation().toLatLng());
                } else if (bookingStatus.getDriver().getLocation() != null) {
                    mapManager.trackTrip(bookingStatus.getDriver().getLocation().toLatLng(), null);
                } else if (bookingStatus.getPickupLocation() != null) {
                    mapManager.trackTrip(null, bookingStatus.getPickupLocation().toLatLng());
                } else {
                    mapManager.trackTrip(null, null);
                }
                currentStatus = RequestStatus.CONFIRMED;
                removeOtherMapIcons();
                if (mActivity.getWindow() != null) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                btnBooking.setVisibility(View.GONE);
                mPocketBar.setVisibility(View.GONE);
                driverNumber = bookingStatus.getDriver().getNumber();
                slidingMenuBtn.setVisibility(View.GONE);
                driverNumber = bookingStatus.getDriver().getNumber();
                vehicleDetailsTab.setVisibility(View.VISIBLE);
                TextView driver_name, bike_name, bike_no;
                driver_name = (TextView) rootView.findViewById(R.id.driver_name);
                bike_name = (TextView) rootView.findViewById(R.id.bike_name);
                // The call icon starts responding only from here, once a driver and number are
                // known.
                rootView.findViewById(R.id.call_icon).setOnClickListener(this);
                bike_no = (TextView) rootView.findViewById(R.id.bike_number);

                driver_name.setText(bookingStatus.getDriver().getName());
                bike_name.setText(bookingStatus.getDriver().getVehicle().getName() +
                        " (" + bookingStatus.getDriver().getVehicle().getColor() + ")");
                bike_no.setText((bookingStatus.getDriver().getVehicle().getPlate()));
                if (mPocketBar != null) {
                    mPocketBar.setVisibility(View.GONE);
                }
                bottomPickupLocationTab.setVisibility(View.GONE);
                couponTab.setVisibility(View.GONE);
                title.setText("");
                title.setBackgroundResource(R.drawable.logo);
                titleCancel.setVisibility(View.VISIBLE);

            }
    }

    /**
     * Requesting layout: the title reads "requesting" with no logo, the main button turns red and
     * offers cancel, search and booking bars are hidden and the progress bar gets its colours from
     * pocket_background_colors. Title and cancel views are looked up again from the current action
     * bar view.
     */
    void onStateCancelRide() {
        slidingMenuBtn.setVisibility(View.GONE);
        title = ((TextView) actionBarView.findViewById(R.id.title));
        title.setText(R.string.requesting);
        title.setBackgroundResource(android.R.color.transparent);
        titleCancel = (TextView) actionBarView.findViewById(R.id.titleCancel);
        titleCancel.setVisibility(View.GONE);
        btnBooking.setText(R.string.cancel_ride);
        btnBooking.setBackgroundResource(R.drawable.button_background_red);
        btnBooking.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.camera_rupee_layout).setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        bottomPickupLocationTab.setVisibility(View.GONE);
        couponTab.setVisibility(View.GONE);
        mPocketBar.setVisibility(View.VISIBLE);
        mPocketBar.setSmoothProgressDrawableBackgroundDrawable(
                SmoothProgressBarUtils.generateDrawableWithColors(
                        mActivity.getResources().getIntArray(R.array.pocket_background_colors),
                        ((SmoothProgressDrawable) mPocketBar.getIndeterminateDrawable()).getStrokeWidth()));
    }

    /**
     * Only the phone request code is handled: a grant places the call at once, a denial or an
     * empty result shows a message instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initiatePhoneCall();
                } else {
                    showMessageToUser(mActivity.getString(R.string.call_permission_msg),
                            mActivity.getString(R.string.sorry));
                }
                return;
            }
        }
    }

    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE, which the click handler checks first.
     * After onStateDefault driverNumber is empty, which gives "tel:" with no number.
     */
    private void initiatePhoneCall() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverNumber));
        startActivity(intent);
    }
}
