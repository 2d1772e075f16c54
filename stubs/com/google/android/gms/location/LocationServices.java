// Stand-in for Google Play services' LocationServices (Play services runs inside the Google Play
// services app, which this host lacks): the API token and the fused location stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
