// Stand-in for Google Play services' BitmapDescriptor: holds the marker image. The real one
// copies the pixels, so callers may recycle their bitmap afterwards; this one copies too.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the kept image (the map uses its size to hit-test taps). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
