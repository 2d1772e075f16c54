// Stand-in for Google Play services' ConnectionResult (Play services runs inside the Google Play
// services app, which this host lacks): the stand-in client never fails, so this carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
