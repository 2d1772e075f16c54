/*
 * Drives the passenger map screen. It gets location permission, waits for the map, and connects a
 * location client. It then keeps a centre pin, nearby-driver markers, an ETA label and a pickup
 * address in step with the camera. A single instance is held statically; init builds it, and
 * resume and suspend rebind it to an activity or stop location updates. Camera moves feed reverse
 * geocoding, a service-area lookup against cities and service locations in the local database, and
 * an operating-hours check that may raise a dialog. While on a trip, the isOnTrip flag stops those
 * lookups and the map shows only the pickup pin and the driver.
 */
package com.renrovo.passenger.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrovo.R;
import com.renrovo.passenger.InternetNotAvailableActivity;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.EtaTask;
import com.renrovo.passenger.backgroundTask.GetAllDriversTask;
import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.pojo.City;
import com.renrovo.passenger.pojo.ServiceLocation;
import com.renrovo.passenger.pojo.Timing;
import com.renrovo.passenger.responder.EtaTaskResponder;
import com.renrovo.passenger.responder.GetAllDriverTaskResponder;
import com.renrovo.passenger.utils.CommonMethods;
import com.renrovo.passenger.utils.CustomAutoCompleteTextView;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;

public class MapManager implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
    FragmentCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

  /**
   * Default camera zoom, used by moveToLocation and by the first camera placement after the client
   * connects.
   */
  private static final float ZOOM_LEVEL = 15f;
  /**
   * Request code passed to requestPermissions in init; onRequestPermissionsResult acts only on
   * this code.
   */
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
  /**
   * Screen names passed to Localytics.tagScreen when the hours dialog or the out-of-area dialog
   * opens.
   */
  private static final String SHOW_TIME_DIALOG = "Show Time Dialog";
  private static final String SHOW_AREA_DIALOG = "Show Not In Area Dialog";
  private static final String TAG = MapManager.class.getName();

  /**
   * Latest instance created by init; getInstance returns null until init has run, and each init
   * call replaces it.
   */
  private static MapManager mapManager;
  /**
   * Holds only markers added through addMarkerOnMap, so clearMarkers can remove them; the trip pin
   * and trip driver markers live in their own fields and are not in this list.
   */
  private List<Marker> markers = new ArrayList<>();
  private MapView mapView;
  private GoogleMap googleMap;
  private Activity activity;
  /**
   * Set false by suspend and true by resume; most UI methods return early while it is false, so a
   * paused screen's views and map are left alone.
   */
  private boolean isVisible = true;
  private GoogleApiClient googleApiClient;
  /**
   * Map position under the centre pin, first set from the last known location on connect, then
   * from each camera target that reverse geocodes to at least one address.
   */
  private LatLng currentPinLocation;
  /**
   * Set by trackTrip, showDriver and startTrip, and cleared only by endTripTracking; while true,
   * driver lookups, pin address updates, ETA text and the hours and area dialogs are skipped.
   */
  private boolean isOnTrip = false;
  private Button button;
  private TextView etaView;
  private CustomAutoCompleteTextView customAutoCompleteTextView;
  private View pin;
  private BitmapDescriptor motorcycleBitmap;
  private BitmapDescriptor pinBitmap;
  /**
   * Latest device position, taken from the last known location on connect and then replaced by
   * each location update.
   */
  private LatLng myLocation;
  private Marker currentTripDriverMarker;
  private Marker currentPinMarker;
  /**
   * ETA returned by the last EtaTask of a trip; the next trackTrip call uses it as the driver
   * marker title, and while it is empty no info window is opened.
   */
  private String currentTripEta = "";
  private Address pinAddress;
  /**
   * Both are written on the background thread of determineServiceArea and read through the
   * getters; null means the pin is outside every city or every service location.
   */
  private ServiceLocation userLocation = null;
  private City userCity = null;
  /**
   * Service location the hours dialog was last shown for, so determineTiming can show the dialog
   * again for a location with a different id even while isDialogShown is set.
   */
  private ServiceLocation shownForServiceLocation;
  /**
   * Set when either dialog opens; cleared when the area dialog is closed with OK or when the
   * current time falls inside a window, and used to avoid stacking dialogs.
   */
  private boolean isDialogShown = false;
  private LinearLayout locationTab;
  private TextView pickupLocationText;
  private OnConnectedCallback cb;

  public ServiceLocation getUserLocation() {
    return userLocation;
  }

  public City getUserCity() {
    return userCity;
  }

  /**
   * Runs init at once, so the activity's views must already be inflated and the map view created
   * before this is called.
   */
  private MapManager(MapView mapView, Activity activity, OnConnectedCallback cb)  {
    this.mapView = mapView;
    this.activity = activity;
    this.cb = cb;
    init();
  }

  /**
   * Replaces the shared instance each time, so earlier instances stay tied to whatever map and
   * activity they were built with.
   */
  public static MapManager init(MapView mapView, Activity activity, OnConnectedCallback cb) {
    mapManager = new MapManager(mapView,activity, cb);
    return mapManager;
  }

  /**
   * Returns true when either the GPS or the network provider is enabled, so a network-only setting
   * still counts as enabled.
   */
  public static boolean isLocationEnabled( Context mContext ) {
    LocationManager lm = ( LocationManager )mContext.getSystemService(Context. LOCATION_SERVICE ) ;
    boolean gps_enabled = false ;
    boolean network_enabled = false ;

    gps_enabled = lm.isProviderEnabled(LocationManager. GPS_PROVIDER ) ;
    network_enabled = lm.isProviderEnabled(LocationManager. NETWORK_PROVIDER ) ;

    Log.i(TAG, " ===== isGPSEnabled " + gps_enabled + "isNetworkEnabled" + network_enabled);

    boolean isLocationEnabled = (gps_enabled || network_enabled) ;
    Log.i(TAG, " ===== isLocationEnabled " + isLocationEnabled);
    return isLocationEnabled;
  }



  /**
   * Rebinds to the given activity and reruns init, which looks up the views again and, with a map
   * already held, calls onMapReady to reconnect the existing client.
   */
  public void resume(final Activity activity) {

    this.activity = activity;

    init();

    isVisible = true;

  }

  /**
   * Stops location updates before disconnecting, and only when connected; the client object itself
   * is kept so buildGoogleApiClient can reconnect it later.
   */
  public void suspend() {
    isVisible = false;
    if (googleApiClient != null && googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
      googleApiClient.disconnect();
    }

  }

  public boolean isVisible() {
    return isVisible;
  }

  public static MapManager getInstance() {
    return mapManager;
  }

  /**
   * The location tab must be present, since the pickup text view is found inside it rather than in
   * the activity.
   */
  private void initializeViews() {
    button = (Button) activity.findViewById(R.id.common_button);
    etaView = (TextView) activity.findViewById(R.id.pickEta);
    customAutoCompleteTextView = (CustomAutoCompleteTextView) activity.findViewById(R.id
        .autoCompleteTextView);
    locationTab = (LinearLayout) activity.findViewById(R.id.pickup_location_tab);
    pickupLocationText = (TextView) locationTab.findViewById(R.id.pickuplocation_text);
    pin = activity.findViewById(R.id.pickUpPin);
    motorcycleBitmap = BitmapDescriptorFactory.fromResource(R.drawable.motorcycle);
    pinBitmap = BitmapDescriptorFactory.fromResource(R.drawable.pin);
  }

  /**
   * Without fine location permission it only asks for it, and the map work continues in
   * onRequestPermissionsResult; with permission it reuses a map already held instead of calling
   * getMapAsync again.
   */
  private void init() {
    initializeViews();
    //Check for permission
    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // Request permission
      ActivityCompat.requestPermissions(activity,
          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
          MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
    //If permission is already granted
    } else {
      if (googleMap == null) {
        mapView.getMapAsync(MapManager.this);
      } else {
        MapManager.this.onMapReady(googleMap);
      }
    }
  }

  /**
   * The first call builds and connects the client with this object as both callbacks; later calls,
   * such as those made after a resume, reconnect the same client.
   */
  protected synchronized void buildGoogleApiClient() {
    if (googleApiClient == null) {
      googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
      googleApiClient.connect();
    } else {
      googleApiClient.reconnect();
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public LatLng getCurrentPinLocation() {
    return currentPinLocation;
  }

  /**
   * Runs only when the screen is visible and no trip is active; results are handled by
   * GetAllDriverTaskResponder, and a missing network gives a toast instead of a request.
   */
  private void getAllNearByDrivers(double currentLatitude, double currentLongitude) {
    if (isVisible && !isOnTrip) {
      if (CommonMethods.isNetworkAvailable(activity)) {
        GetAllDriversTask task = new GetAllDriversTask(new GetAllDriverTaskResponder(activity),
            activity, currentLatitude, currentLongitude);
        AsyncUtil.execute(task);
      } else {
        CommonMethods.showToastMessage(activity, activity.getString(R.string.no_internet_connection));
      }
    }
  }

  /**
   * Clears the nearby-driver markers and, outside a trip, turns the button into a disabled "no
   * drivers" label with no background and shows "--" as the ETA.
   */
  public void setNoEta() {
    if (!isVisible) {
      return;
    }
    clearMarkers();
    if (button != null &&  !isOnTrip) {
      button.setVisibility(View.VISIBLE);
      button.setText(R.string.no_drivers_found);
      button.setEnabled(false);
      etaView.setText("--");
      button.setBackgroundResource(0);
    }
  }

  public void clearMarkers() {
    for (Marker marker : markers) {
      marker.remove();
    }
    markers.clear();
  }

  /**
   * googleMap.clear removes every object on the map, including the trip pin and driver markers,
   * and the list is then emptied so clearMarkers holds no stale markers.
   */
  public void setMarkerInCenter(LatLng latlng) {
    if (!isVisible) {
      return;
    }
    googleMap.clear();
    clearMarkers();
    moveToLocation(latlng);
  }

  /**
   * Adds a fixed marker whose title and snippet are both the given text and records it for
   * clearMarkers; if adding throws, the stack trace is printed and null is returned.
   */
  public Marker addMarkerOnMap(LatLng location, BitmapDescriptor bitmap, String markerTitle) {
    Marker marker = null;
    try {
      MarkerOptions options = new MarkerOptions();
      options.title(markerTitle);
      options.position(location);
      options.icon(bitmap);
      options.snippet("" + markerTitle);
      options.draggable(false);
      marker = googleMap.addMarker(options);
      markers.add(marker);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return marker;
  }

  /**
   * With true, the listener returns true for any event with at most one pointer and for ACTION_UP,
   * and false for other multi-pointer events; with false, the listener is removed.
   */
  public void setDraggable(boolean draggable) {
    if (draggable) {
      mapView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return event.getAction() == MotionEvent.ACTION_UP || event.getPointerCount() <= 1;
        }
      });
    } else {
      mapView.setOnTouchListener(null);
    }
  }

  /**
   * Reached only from init or onRequestPermissionsResult after permission is granted, which
   * setMyLocationEnabled relies on; the built-in my-location button stays hidden.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;
    this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    this.googleMap.setMyLocationEnabled(true);
    buildGoogleApiClient();
  }

  /**
   * Reverse geocodes the camera target on the calling thread and ignores targets with no address;
   * any exception is only logged, so pin state simply stays unchanged.
   */
  @Override
  public void onCameraChange(CameraPosition position) {
    final Geocoder geocoder = new Geocoder(activity);
    try {
      List<Address> addressList = geocoder.getFromLocation(position.target.latitude,
          position.target.longitude, 1);
      if (addressList != null && addressList.size() > 0) {
        setPinAddress(addressList.get(0));
        LatLng oldPoint = currentPinLocation;
        currentPinLocation = position.target;
        // A target with either coordinate exactly 0 is skipped, so neither the lookups nor the
        // address refresh run for it.
        if(currentPinLocation.latitude != 0 && currentPinLocation.longitude != 0) {
          float results[] = new float[1];
          // Area and driver lookups run only after the pin moves more than 200 metres from the
          // last target: a 150 m drag refreshes just the address, while a 250 m drag also rechecks
          // the service area and reloads drivers.
          if (oldPoint != null) {
            Location.distanceBetween(oldPoint.latitude, oldPoint.longitude, currentPinLocation
                .latitude, currentPinLocation.longitude, results);
            if (results[0] > 200) {
              determineServiceArea();
              getAllNearByDrivers(currentPinLocation.latitude, currentPinLocation.longitude);
            }
          }
          determinePinAddress();
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
  }

  /**
   * Does nothing if the activity is gone or finishing (isDestroyed is checked only on API 17 and
   * up); Exit closes the whole task through finishAffinity, and OK clears isDialogShown.
   */
  private void showAreaDialog() {
    if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build
        .VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
      return;
    }
    isDialogShown = true;
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_cancel_ride);
    dialog.setCanceledOnTouchOutside(false);
    Localytics.tagScreen(SHOW_AREA_DIALOG);
    Button btnYes = (Button) dialog.findViewById(R.id.btn_ok);
    btnYes.setText(R.string.ok);

    Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
    btnNo.setText(R.string.exit);

    TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
    tvMsg.setText(R.string.area_availabiliy);

    View tvCancel = dialog.findViewById(R.id.tvcancel);
    tvCancel.setVisibility(View.GONE);

    TextView tvDate = (TextView) dialog.findViewById(R.id.tvDate);
    tvDate.setText(R.string.sorry);

    btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityCompat.finishAffinity(getActivity());
      }
    });

    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isDialogShown = false;
        dialog.dismiss();
      }
    });

    dialog.show();

  }

  public void moveToLocation(LatLng location) {
    moveToLocation(location, ZOOM_LEVEL);
  }

  /**
   * Animates over 500 ms, with no callback, to the given point at the given zoom; googleMap must
   * already be set by onMapReady.
   */
  public void moveToLocation(LatLng location, float zoomLevel) {
    CameraPosition position = new CameraPosition.Builder().target(new LatLng(location.latitude,
        location.longitude)).zoom(zoomLevel).build();
    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500, null);
  }

  /**
   * The address refresh runs even when the camera is not moved, which happens when the client is
   * disconnected or no location is known yet.
   */
  public void moveToCurrentLocation() {
    determinePinAddress();
    if (googleApiClient != null && googleApiClient.isConnected()
        && myLocation != null) {
      moveToLocation(myLocation);
    }
  }

  public Address getPinAddress() {
    return pinAddress;
  }

  public void setPinAddress(Address pinAddress) {
    this.pinAddress = pinAddress;
  }

  /**
   * Builds the pickup text off the main thread: the joined address lines, or "lat, lon" when there
   * is no geocoded address or its lines join to an empty string, then shows it in the pickup tab.
   */
  private void determinePinAddress() {
    if (isOnTrip || currentPinLocation == null || !isVisible) {
      return;
    }
    AsyncTask<String, Void, String> pinAddressTask = new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... text) {
        String address = "";
        if (getPinAddress() != null) {
          address = getAddressFromCoordinates(getPinAddress());
          if (address.length() <= 0) {
            address = currentPinLocation.latitude + ", " + currentPinLocation.longitude;
          }
        } else {
          address = currentPinLocation.latitude + ", " + currentPinLocation.longitude;
        }
        return address;
      }

      @Override
      protected void onPostExecute(String address) {
        super.onPostExecute(address);
        if (address.length() != 0) {
          customAutoCompleteTextView.setText(address);
        } else {
          customAutoCompleteTextView.setText(R.string.address_not_found);
        }
        pickupLocationText.setVisibility(View.VISIBLE);
        locationTab.setBackgroundResource(R.color.baseColor);
        locationTab.setVisibility(View.VISIBLE);
        customAutoCompleteTextView.setTextColor(Color.WHITE);
      }
    };
    AsyncUtil.execute(pinAddressTask);

  }

  public static String getAddressFromCoordinates(Address addressObj) {
    String addressText = "";
    if (addressObj == null) {
      return addressText;
    }

    StringBuilder addressBuilder = new StringBuilder();

    // getMaxAddressLineIndex() is the index of the last line, not the line count
    for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
      addressBuilder.append(addressObj.getAddressLine(i));
      if (i != addressObj.getMaxAddressLineIndex()) {
        addressBuilder.append(", ");
      }
    }
    addressText = addressBuilder.toString();
    return addressText;
  }

  /**
   * Updates the ETA text outside a trip, and re-enables the button as a green "request ride" only
   * when it is not already visible.
   */
  public void setEta(String eta) {
    if (isVisible && !isOnTrip) {
      etaView.setText(eta);
      if (button != null && button.getVisibility() != View.VISIBLE) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.request_ride);
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.button_background_green);
      }
    }
  }

  /**
   * Only the first result is checked; on grant the map is requested, and on denial a toast is
   * shown and the activity finishes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          mapView.getMapAsync(MapManager.this);
        } else {
          CommonMethods.showToastMessage(activity, activity.getString(R.string.allow_location_access));
          activity.finish();
        }
        return;
      }
    }
  }

  /**
   * Stops camera-change handling and marks the trip; the pin goes to the pickup point, or to the
   * device location when that is null, and replaces any earlier trip pin.
   */
  public void trackTrip(final LatLng driverLocation, LatLng pickupLocation) {
    if (!isVisible) {
      return;
    }
    googleMap.setOnCameraChangeListener(null);
    isOnTrip = true;
    clearMarkers();
    final MarkerOptions newCurrentDriverMarkerOptions = new MarkerOptions();
    MarkerOptions currentPinMarkerOptions = new MarkerOptions();
    if (pickupLocation != null) {
      currentPinMarkerOptions.position(pickupLocation);
    } else {
      currentPinMarkerOptions.position(myLocation);
    }
    currentPinMarkerOptions.icon(pinBitmap);
    currentPinMarkerOptions.draggable(false);
    if (currentPinMarker != null) {
      currentPinMarker.remove();
    }
    currentPinMarker = googleMap.addMarker(currentPinMarkerOptions);
    if (driverLocation != null) {
      newCurrentDriverMarkerOptions.position(driverLocation);
      newCurrentDriverMarkerOptions.icon(motorcycleBitmap);
      newCurrentDriverMarkerOptions.draggable(false);
      newCurrentDriverMarkerOptions.title(currentTripEta);
      if (currentTripDriverMarker != null) {
        currentTripDriverMarker.remove();
      }
      currentTripDriverMarker = googleMap.addMarker(newCurrentDriverMarkerOptions);
      if (currentTripEta.length() > 0) {
        currentTripDriverMarker.showInfoWindow();
      }

      // Bounds cover the driver and the pickup pin, so both stay on screen; the centre pin view is
      // hidden because the pin marker takes its place.
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      builder.include(driverLocation);
      builder.include(currentPinMarkerOptions.getPosition());
      hideCurrentPin();
      // The ETA is computed from the driver to currentPinLocation and stored in currentTripEta,
      // where the next trackTrip call reads it as the marker title.
      EtaTask task = new EtaTask(new EtaTaskResponder(activity) {
        @Override
        public void onComplete(String eta) {
          currentTripEta = eta;
          if (newCurrentDriverMarkerOptions != null) {
            newCurrentDriverMarkerOptions.title(currentTripEta);
          }
        }
      }, activity, driverLocation, currentPinLocation);
      AsyncUtil.execute(task);

      // Fits the bounds into the view width and its height minus 300 px, with 100 px padding,
      // animated over 500 ms.
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), mapView.getMeasuredWidth(),
          mapView.getMeasuredHeight() - 300, 100);
      googleMap.animateCamera(cu, 500, null);
    }
  }

  /**
   * Removes both trip markers, clears the stored ETA and the trip flag, and restores camera-change
   * handling before returning to the device location and showing the centre pin again.
   */
  public void endTripTracking() {
    if (!isVisible) {
      return;
    }
    if (MapManager.this.currentPinMarker != null) {
      MapManager.this.currentPinMarker.remove();
      MapManager.this.currentPinMarker = null;
    }
    if (MapManager.this.currentTripDriverMarker != null) {
      MapManager.this.currentTripDriverMarker.remove();
      MapManager.this.currentTripDriverMarker = null;
    }
    currentTripEta = "";
    isOnTrip = false;
    googleMap.setOnCameraChangeListener(MapManager.this);
    moveToCurrentLocation();
    showCurrentPin(View.VISIBLE);
  }

  private void showCurrentPin(int style) {
    if (!isVisible) {
      return;
    }
    pin.setVisibility(style);
  }

  /**
   * Marks a trip, wipes the map, and shows only a motorcycle marker at the driver, zoomed in to
   * level 18.
   */
  public void showDriver(LatLng driverLatLng) {
    if (!isVisible) {
      return;
    }
    isOnTrip = true;
    googleMap.clear();
    if (currentPinMarker != null) {
      currentPinMarker.remove();
      currentPinMarker = null;
    }
    clearMarkers();
    hideCurrentPin();
    addMarkerOnMap(driverLatLng, motorcycleBitmap, "");
    moveToLocation(driverLatLng, 18);
  }

  private void hideCurrentPin() {
    if (!isVisible) {
      return;
    }
    showCurrentPin(View.GONE);
  }

  public void startTrip() {
    isOnTrip = true;
  }

  /**
   * With timings, builds one message of "from-to" pairs joined by " & " and ending in "."; for two
   * timings it reads "... between A-B & C-D.". A null list falls back to the generic availability
   * text.
   */
  private void showTimeDialog(List<Timing> timingList) {
    isDialogShown = true;
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_msg_pop);
    dialog.setCanceledOnTouchOutside(false);
    Localytics.tagScreen(SHOW_TIME_DIALOG);
    Button btnYes = (Button) dialog.findViewById(R.id.btn_ok);
    btnYes.setText(R.string.ok);

    TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
    StringBuilder msg = new StringBuilder();
    msg.append("We're operational in this area only between ");
    if (timingList != null) {
      Timing timing;
      for (int i = 0; i < timingList.size(); i++) {
        timing = timingList.get(i);
        msg.append(timing.getFrom().toString(Timing.formatter));
        msg.append("-");
        msg.append(timing.getTo().toString(Timing.formatter));
        if (i != timingList.size() - 1) {
          msg.append(" & ");
        }
      }
      msg.append(".");
      tvMsg.setText(msg.toString());
    } else {
      tvMsg.setText(R.string.area_availabiliy);
    }
    TextView tvDate = (TextView) dialog.findViewById(R.id.tvDate);
    tvDate.setText(R.string.sorry);
    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Location updates are requested only when a last known location exists; the callback receives
   * that location before it is copied into currentPinLocation.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    Location location = LocationServices.FusedLocationApi.getLastLocation(MapManager.this
        .googleApiClient);
    if (location != null) {
      LocationRequest mLocationRequest = new LocationRequest();
      mLocationRequest.setInterval(10000);
      mLocationRequest.setFastestInterval(5000);
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      LocationServices.FusedLocationApi.requestLocationUpdates(MapManager.this.googleApiClient,
          mLocationRequest, this);
      MapManager.this.myLocation = new LatLng(location.getLatitude(), location.getLongitude());
      cb.onConnected(myLocation);
      MapManager.this.currentPinLocation = MapManager.this.myLocation;
      MapManager.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom
          (MapManager.this.currentPinLocation, ZOOM_LEVEL));
      // When the first fix has a coordinate exactly 0, the area check, centring, driver lookup and
      // address refresh are all skipped.
      if(currentPinLocation.latitude != 0 && currentPinLocation.longitude != 0) {
        determineServiceArea();
        setMarkerInCenter(currentPinLocation);
        getAllNearByDrivers(currentPinLocation.latitude, currentPinLocation.longitude);
        determinePinAddress();
      }
      // Registered only after the initial positioning and lookups, so camera changes are compared
      // against a pin already set to the device location.
      MapManager.this.googleMap.setOnCameraChangeListener(MapManager.this);
    } else {
      // Without any last known location, the screen shows no ETA and hands over to the
      // not-available activity with a location message, then finishes.
      setNoEta();
      Intent goToNotAvailableActivity = new Intent(activity, InternetNotAvailableActivity.class);
      goToNotAvailableActivity.putExtra("msg", activity.getString(R.string.location_not_available));
      activity.startActivity(goToNotAvailableActivity);
      activity.finish();
    }
  }

  /**
   * Uses a fixed UTC+05:30 offset and Joda day numbers, where 1 is Monday and 7 is Sunday, to
   * match each timing's days; the location counts as open if any timing for today covers now.
   */
  private void determineTiming(ServiceLocation serviceLocation) {
    DateTimeZone indiaTimeZone = DateTimeZone.forOffsetHoursMinutes(5, 30);
    DateTime now = DateTime.now(indiaTimeZone);
    List<Timing> timings = serviceLocation.getTimings();
    boolean isWithinTime = false;
    for (Timing timing : timings) {
      boolean isActiveToday = false;
      for (int currentDay : timing.getDays()) {
        if (now.getDayOfWeek() == currentDay) {
          isActiveToday = true;
          break;
        }
      }

      // A timing for other days is skipped; when none is open now, the hours dialog below shows.
      if (!isActiveToday) {
        continue;
      }

      LocalTime startTime = timing.getFrom();
      // Start and end take only hour and minute from the timing; the date, seconds and
      // milliseconds are those of the moment each is built.
      MutableDateTime startDateTime = new MutableDateTime(indiaTimeZone);
      startDateTime.setHourOfDay(startTime.getHourOfDay());
      startDateTime.setMinuteOfHour(startTime.getMinuteOfHour());
      LocalTime endTime = timing.getTo();
      MutableDateTime endDateTime = new MutableDateTime(indiaTimeZone);
      endDateTime.setHourOfDay(endTime.getHourOfDay());
      endDateTime.setMinuteOfHour(endTime.getMinuteOfHour());

      // Both bounds are strict: with a 09:00 to 21:00 window, 08:59 and 21:30 are outside, while
      // 12:00 is inside.
      if (now.isAfter(startDateTime.toDateTime()) && now.isBefore(endDateTime.toDateTime())) {
        isWithinTime = true;
        break;
      }
    }
    if (!isWithinTime) {
      // The hours dialog is shown only when no dialog is up, or when the last one was for a
      // service location with a different id. The flag is cleared once the time falls inside a
      // window, and when the area dialog is closed with OK.
      if (!isOnTrip && (!isDialogShown || (shownForServiceLocation != null &&
          shownForServiceLocation.getId() != serviceLocation.getId()))) {
        shownForServiceLocation = serviceLocation;
        showTimeDialog(timings);
      }
    } else {
      isDialogShown = false;
    }
  }

  /**
   * The database scan runs in the background: the first city whose centre lies within its radius
   * of the pin is chosen, then the first of its service locations within that location's radius;
   * distances are in metres.
   */
  private void determineServiceArea() {
    AsyncTask<Void, Void, ServiceLocation> task = new AsyncTask<Void, Void, ServiceLocation>() {
      @Override
      protected ServiceLocation doInBackground(Void... params) {
        DbHelper dbHelper = DbHelper.get(activity.getApplicationContext());
        List<City> cities = dbHelper.getCities();
        userCity = null;
        float[] results;
        for (City city : cities) {
          results = new float[1];
          Location.distanceBetween(city.getLatitude(), city.getLongitude(), currentPinLocation
              .latitude, currentPinLocation.longitude, results);
          if (results[0] < city.getRadius()) {
            userCity = city;
            break;
          }
        }
        if (userCity != null) {
          List<ServiceLocation> serviceLocations = dbHelper.getLocationTimings(userCity.getId());
          boolean isAreaAvailable = false;
          for (ServiceLocation location : serviceLocations) {
            results = new float[1];
            Location.distanceBetween(currentPinLocation.latitude, currentPinLocation.longitude,
                location.getLatitude(), location.getLongitude(), results);
            if (results[0] < location.getRadius()) {
              isAreaAvailable = true;
              userLocation = location;
              break;
            }
          }
          if (!isAreaAvailable) {
            userLocation = null;
          }
        } else {
          userLocation = null;
        }
        return userLocation;
      }

      @Override
      protected void onPostExecute(ServiceLocation serviceLocation) {
        super.onPostExecute(serviceLocation);
        if (serviceLocation != null) {
          if (!isOnTrip) {
            determineTiming(serviceLocation);
          }
        } else {
          // The area dialog opens outside a trip when no dialog is up, or when an hours dialog was
          // shown for some service location earlier.
          if (!isOnTrip && (!isDialogShown || shownForServiceLocation != null)) {
            showAreaDialog();
          }
        }
      }
    };
    AsyncUtil.execute(task);
  }

  /**
   * A suspended connection is handled like a failed one: the not-available activity opens with the
   * location message and this activity finishes.
   */
  @Override
  public void onConnectionSuspended(int cause) {
    Intent goToNotAvailableActivity = new Intent(activity, InternetNotAvailableActivity.class);
    goToNotAvailableActivity.putExtra("msg", activity.getString(R.string.location_not_available));
    activity.startActivity(goToNotAvailableActivity);
    activity.finish();
  }

  /**
   * Only records the position; the camera and the pin do not follow it, so moveToCurrentLocation
   * must be called to go there.
   */
  @Override
  public void onLocationChanged(Location location) {
    MapManager.this.myLocation = new LatLng(location.getLatitude(), location.getLongitude());
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Intent goToNotAvailableActivity = new Intent(activity, InternetNotAvailableActivity.class);
    goToNotAvailableActivity.putExtra("msg", activity.getString(R.string.location_not_available));
    activity.startActivity(goToNotAvailableActivity);
    activity.finish();
  }

  /**
   * Receives the first known device location once the location client connects and a last known
   * location exists.
   */
  public interface OnConnectedCallback {
    void onConnected(LatLng myLocation);
  }
}
