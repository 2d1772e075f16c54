// Stand-in for Google Play services' map UiSettings (maps render inside the Google Play services
// app, which this host lacks): no controls are drawn, so settings have no effect.
package com.google.android.gms.maps;

public class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
