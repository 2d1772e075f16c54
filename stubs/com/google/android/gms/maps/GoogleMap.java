// Stand-in for Google Play services' GoogleMap (maps render inside the Google Play services app,
// which this host lacks): keeps the camera and markers, moves the camera at once (no animation),
// and writes a text summary of both into its MapView's content description.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private OnCameraChangeListener cameraChangeListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::dropRemovedMarkers);
        markers.add(marker);
        describe();
        return marker;
    }

    public void clear() {
        markers.clear();
        describe();
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Moves at once; the change listener and the callback are then called in one post. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        float zoom = update.zoom;
        if (update.keepZoom) {
            zoom = camera != null ? camera.zoom : 15f;
        }
        camera = new CameraPosition.Builder().target(update.target).zoom(zoom).build();
        describe();
        final CameraPosition moved = camera;
        final boolean notify = cameraChangeListener != null;
        if (notify || callback != null) {
            handler.post(() -> {
                // A listener removed before this runs is not called.
                OnCameraChangeListener listener = cameraChangeListener;
                if (notify && listener != null) {
                    listener.onCameraChange(moved);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The current camera, or null until the camera is first moved. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void dropRemovedMarkers() {
        markers.removeIf(Marker::isRemoved);
        describe();
    }

    void describe() {
        StringBuilder text = new StringBuilder("map: camera ");
        if (camera == null) {
            text.append("none");
        } else {
            text.append(format(camera.target)).append(" zoom ").append(camera.zoom);
        }
        text.append("; markers:");
        if (markers.isEmpty()) {
            text.append(" none");
        }
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            text.append(i == 0 ? " " : "; ").append('"').append(title).append("\" ")
                    .append(format(marker.getPosition()));
        }
        view.setContentDescription(text.toString());
    }

    private static String format(LatLng point) {
        if (point == null) {
            return "none";
        }
        return String.format(Locale.US, "%.5f,%.5f", point.latitude, point.longitude);
    }
}
