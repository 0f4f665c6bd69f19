/*
 * Drives the Google Map camera and reacts when it settles, using the static GoogleMap held in
 * mMap, which must be assigned before InitMapView or any scroll call runs. InitMapView centres the
 * map on MainActivity.cur_location at the stored zoom, broadcasts that centre, and registers
 * listeners. After each camera move the idle listener records the new zoom and centre. It then
 * either removes every marker or asks the activity to display and download objects, and finally
 * saves and shows the zoom. The zoom level is static, so every instance shares it.
 */
package dranofen.infodesk.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.Set;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

public class IDMapView {
    public final static int EVENT_0 = 0;
    public final static int EVENT_TAB = 1;
    public final static int EVENT_LOC = 2;
    public static GoogleMap mMap;
    /**
     * Shared zoom level; it starts at 15 and is overwritten by every camera-idle event and every
     * setZoom call.
     */
    private static float mCurrentZoomLevel = 15;

    Location mLocation;
    LatLng mCenter;

    MotionEvent event;
    Handler mHandler;
    private MainActivity main;
    private static final int SCROLL_BY_PX = 200;

    private static final String TAG = "IDMapView";
    public LatLngBounds mDownLoadBounds;

    public LatLng getCenter() {
        return mCenter;
    }

    public static float getZoom() {
        return mCurrentZoomLevel;
    }

    /**
     * Stores the zoom and labels the zoom button with its integer part, so 14.7 shows as "14".
     * Synchronized because both the idle listener and other callers write the shared static field.
     */
    public synchronized void setZoom(float zoom){
        mCurrentZoomLevel = zoom;
        Button zb=(Button)main.findViewById(R.id.b_zoom_text);
        zb.setText(String.valueOf((int)zoom));
    }


    public IDMapView(Context context) {
        main = (MainActivity) context;
    }


    public LatLng GetCenterDelta(LatLng gp) {
        return gp;
    }

    /**
     * Animates over 1000 ms; Math.max keeps the duration at least 1 ms, because animateCamera
     * requires a positive duration.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        final int duration = 1000;
        mMap.animateCamera(update, Math.max(duration, 1), callback);
    }

    public void onScrollLeft(View view) {
        // Scrolling by a negative x of 200 screen pixels moves the view to the left; the vertical
        // variants below use y the same way.
        changeCamera(CameraUpdateFactory.scrollBy(-SCROLL_BY_PX, 0));

    }

    public void onScrollRight(View view) {
        changeCamera(CameraUpdateFactory.scrollBy(SCROLL_BY_PX, 0));

    }

    public void onScrollUp(View view) {
        changeCamera(CameraUpdateFactory.scrollBy(0, -SCROLL_BY_PX));

    }

    public void onScrollDown(View view) {
        changeCamera(CameraUpdateFactory.scrollBy(0, SCROLL_BY_PX));

    }

    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void InitMapView() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Reads the activity's current location, so cur_location must be set before this runs.
        LatLng center = new LatLng(MainActivity.cur_location.getLatitude(),
                MainActivity.cur_location.getLongitude());

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, mCurrentZoomLevel));
        // The centre is read back from the camera rather than copied from center, so mCenter holds
        // the target the map actually accepted.
        mCenter = mMap.getCameraPosition().target;

        Intent it = new Intent("locText");
        it.putExtra("lat", String.valueOf(mCenter.latitude));
        it.putExtra("lng", String.valueOf(mCenter.longitude));
        // The "locText" broadcast carries the coordinates as strings in the "lat" and "lng"
        // extras.
        main.sendBroadcast(it);


        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker behaviour of centring on the
                // marker and opening its info window.
                return false;
            }
        });

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false lets the map perform its default move to the user's location.
                return false;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                Log.d(TAG, "onCameraIdle");

                // Zoom and centre are refreshed from the settled camera before the threshold test,
                // so getZoom and getCenter reflect the latest gesture.
                mCurrentZoomLevel = mMap.getCameraPosition().zoom;
                mCenter = mMap.getCameraPosition().target;



                // below zoom 13 all markers are removed, otherwise objects are shown and loaded
                if (mCurrentZoomLevel < 13) {
                    Set<String> ks = main.displayObjects.hmObjects.keySet();
                    for (String key : ks)
                        main.displayObjects.hmObjects.get(key).marker.remove();
                    // Markers are removed in the loop and the map is cleared only afterwards, so
                    // the key set is never modified while it is being iterated. For example,
                    // idling at zoom 12.5 empties the map, while idling at 13.0 redisplays
                    // objects.
                    main.displayObjects.hmObjects.clear();
                } else {
                    main.displayObjects.DisplayObjectsMethod();
                    main.DownloadObjects();


                }
                // Persists the zoom so later sessions can start from it, then updates the button
                // label.
                Settings.SavePreferences("zoom", mCurrentZoomLevel);
                setZoom(mCurrentZoomLevel);
            }

        });


    }

}
