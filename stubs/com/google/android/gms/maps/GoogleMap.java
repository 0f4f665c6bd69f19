// Stand-in for Google Play services' GoogleMap (the real client needs the Play services app and
// its renderer, neither of which exists here). It keeps the camera (zoom clamped to 2..21), the
// markers and the listeners that it fires; map type, layers, ui settings and the my-location and
// info-window listeners are taken and ignored, as nothing shows them. Camera changes apply at
// once; the camera-idle listener (and an animation's onFinish) run on the main looper right after,
// as when a real map settles. Taps, long presses and drags on SupportMapFragment's view reach the
// map: a tap on a marker fires the marker listener (if it returns false the camera moves to the
// marker), a tap elsewhere the map-click listener, a long press the long-click listener, a drag
// scrolls the camera. Its view draws only the visible markers' icons (no tiles, info windows or
// my-location button) and is redrawn when the camera or a marker changes.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final int DEFAULT_MARKER_SIZE = 48;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The map's size is its fragment's view; before layout, the screen's. */
    public Projection getProjection() {
        View view = fragment.getView();
        int w = view == null ? 0 : view.getWidth();
        int h = view == null ? 0 : view.getHeight();
        if (w == 0 || h == 0) {
            w = Resources.getSystem().getDisplayMetrics().widthPixels;
            h = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, w, h);
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        apply(update);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    private void apply(CameraUpdate u) {
        LatLng target = u.target != null ? u.target : camera.target;
        float zoom = u.zoom != null ? Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, u.zoom)) : camera.zoom;
        if (u.dx != 0 || u.dy != 0) {
            double world = Projection.worldSize(camera.zoom);
            double[] p = Projection.toWorld(target, world);
            target = Projection.fromWorld(p[0] + u.dx, p[1] + u.dy, world);
        }
        camera = new CameraPosition(target, zoom, u.tilt != null ? u.tilt : camera.tilt);
        redraw.run();
    }

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            View view = fragment.getView();
            if (view != null) view.postInvalidate();
        }
    };

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    /** The stand-in's map is loaded as soon as it exists, so the callback runs at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) callback.onMapLoaded();
    }

    /** A tap at view pixel (x, y): the top-most marker whose icon (anchored bottom-centre) covers it, else the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            int w = m.getIcon() == null ? DEFAULT_MARKER_SIZE : m.getIcon().getBitmap().getWidth();
            int h = m.getIcon() == null ? DEFAULT_MARKER_SIZE : m.getIcon().getBitmap().getHeight();
            if (Math.abs(x - p.x) <= w / 2.0f && y <= p.y && y >= p.y - h
                    && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit))
                animateCamera(new CameraUpdate(hit.getPosition(), null, null, 0, 0));
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null)
            mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
    }

    /** A drag moves the camera at once; the idle listener runs when the finger lifts. */
    void onDrag(float dx, float dy) {
        apply(new CameraUpdate(null, null, null, dx, dy));
    }

    void onDragEnd() {
        animateCamera(new CameraUpdate(null, null, null, 0, 0));
    }
}
