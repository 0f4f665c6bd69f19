// Stand-in for Google Play services' OnMapReadyCallback: SupportMapFragment.getMapAsync hands the map to it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
