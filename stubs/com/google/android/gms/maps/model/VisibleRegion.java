// Stand-in for Google Play services' VisibleRegion: only the bounds of what the map shows
// (the map is never tilted in the stand-in, so the four corner points are not kept).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
