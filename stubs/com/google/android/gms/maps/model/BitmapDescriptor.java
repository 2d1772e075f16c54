// Stand-in for Google Play services' BitmapDescriptor (maps run inside the Google Play services
// app, which this host lacks): the drawable resource id of a marker icon, never drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
