// Stand-in for Google Play services' CameraUpdate (maps render inside the Google Play services
// app, which this host lacks): a target and a zoom, or a target that keeps the current zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final float zoom;
    final boolean keepZoom;

    CameraUpdate(LatLng target, float zoom, boolean keepZoom) {
        this.target = target;
        this.zoom = zoom;
        this.keepZoom = keepZoom;
    }
}
