// Stand-in for Google Play services' Projection: a snapshot of the camera that converts between
// LatLng and screen pixels by Web Mercator (world 256 * 2^zoom pixels wide), with the camera
// target at the centre of a view of the given size. Tilt is ignored (the view is flat).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final double world;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.world = worldSize(camera.zoom);
        double[] c = toWorld(camera.target, world);
        this.centerX = c[0];
        this.centerY = c[1];
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double[] toWorld(LatLng p, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, p.latitude))));
        return new double[]{(p.longitude + 180.0) / 360.0 * world,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world};
    }

    static LatLng fromWorld(double x, double y, double world) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, x / world * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        double[] w = toWorld(location, world);
        return new Point((int) Math.round(w[0] - centerX + width / 2.0),
                (int) Math.round(w[1] - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + point.x - width / 2.0, centerY + point.y - height / 2.0, world);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
