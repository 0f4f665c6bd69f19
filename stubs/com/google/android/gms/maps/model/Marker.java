// Stand-in for Google Play services' Marker: a marker on a GoogleMap with its position, icon,
// title, alpha, visibility and z-index. The map's view draws it (see SupportMapFragment); a change
// asks that view to redraw, and remove() takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float alpha = 1.0f;
    private boolean visible = true;
    private final float zIndex;
    private final Runnable redraw;

    /** Stand-in only: made by GoogleMap.addMarker, which passes its marker list and its redraw. */
    public Marker(List<Marker> owner, MarkerOptions options, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public float getZIndex() {
        return zIndex;
    }
}
