// Stand-in for Google Play services' MarkerOptions: what GoogleMap.addMarker builds a Marker from.
package com.google.android.gms.maps.model;

/**
 * No getters, unlike Play services; Marker reads these fields directly.
 */
public final class MarkerOptions {
    BitmapDescriptor icon;
    LatLng position;
    String title;
    float zIndex;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
