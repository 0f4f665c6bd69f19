// Stand-in for Google Play services' ConnectionResult: a type only. The stand-in GoogleApiClient
// never fails to connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
