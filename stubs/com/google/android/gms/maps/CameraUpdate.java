// Stand-in for Google Play services' CameraUpdate: a change of camera that GoogleMap applies.
// A null part keeps the current value; dx/dy scroll the target by screen pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final Float tilt;
    final float dx;
    final float dy;

    CameraUpdate(LatLng target, Float zoom, Float tilt, float dx, float dy) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.dx = dx;
        this.dy = dy;
    }
}
