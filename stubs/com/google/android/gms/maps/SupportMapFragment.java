// Stand-in for Google Play services' SupportMapFragment: a support-v4 Fragment whose view is a
// plain FrameLayout filling its container that draws each visible marker's icon (anchored at its
// bottom centre, with the marker's alpha) at its projected position; no tiles. getMapAsync hands its one
// GoogleMap to the callback on the main looper once the fragment's view exists. Taps, long
// presses and drags on the view go to the map (see GoogleMap).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new MapSurface(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
    }

    /**
     * There is no main-thread check here. The library requires this call on the main thread and
     * throws IllegalStateException otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) deliver(callback);
        else pending.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The map's view: passes gestures to the map once it exists. */
    private class MapSurface extends FrameLayout {
        private boolean dragging;
        private final GestureDetector detector;

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        MapSurface(Context context) {
            super(context);
            setWillNotDraw(false);
            // Only tap, long press and drag are handled. The library's map also zooms by pinch and
            // double tap, flings and rotates.
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (map != null) map.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (map != null) map.onLongPress(e.getX(), e.getY());
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (map != null) map.onDrag(dx, dy);
                    dragging = true;
                    return true;
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map == null) return;
            Projection projection = map.getProjection();
            for (Marker m : map.getMarkers()) {
                // A marker with no icon is not drawn, where the library draws its default pin.
                // GoogleMap's tap test still gives such a marker a 48-pixel area.
                if (!m.isVisible() || m.getPosition() == null || m.getIcon() == null) continue;
                Bitmap icon = m.getIcon().getBitmap();
                Point p = projection.toScreenLocation(m.getPosition());
                paint.setAlpha((int) (m.getAlpha() * 255));
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = detector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                dragging = false;
                if (map != null) map.onDragEnd();
            }
            return handled;
        }
    }
}
