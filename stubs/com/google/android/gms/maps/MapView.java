// Stand-in for Google Play services' MapView (the real one renders inside the Google Play
// services app, which this host lacks): draws nothing, but its content description is a
// one-line text summary of the camera and markers, kept up to date by its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        map.describe();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map.describe();
    }

    /** The stand-in's map has nothing to load, so it is handed over at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
