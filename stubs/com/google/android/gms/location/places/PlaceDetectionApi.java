// Stand-in for Google Play services' PlaceDetectionApi: a type only (the code keeps an unused field of it).
package com.google.android.gms.location.places;

public interface PlaceDetectionApi {
}
