// Stand-in for Google Play services' BitmapDescriptorFactory (maps run inside the Google Play
// services app, which this host lacks).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
