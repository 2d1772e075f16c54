// Stand-in for Google Play services' Api (Play services runs inside the Google Play services app,
// which this host lacks): a plain token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
