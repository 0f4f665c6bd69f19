/*
 * Wraps the map fragment's view in a FrameLayout that sees every touch before the map does. A
 * press at the left edge opens the side menu and fills its counters. A press elsewhere closes the
 * menu and turns the touched point into the new current location. That location is then geocoded
 * and marked, and object selection resumes once the view is redrawn. Releasing the touch closes
 * the category panel. The activity's flipper tags "isIn" and "isOut" are the shared open or closed
 * state that these steps read and write.
 */
package dranofen.infodesk.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

@SuppressWarnings(value={"unused"})
public   class IDSupportMapFragment extends SupportMapFragment {
    public View mOriginalContentView;
    public TouchableWrapper mTouchView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The real map view is kept so getView can return it instead of the wrapper.
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }
    @Override
    public View getView() {
        // Callers get the map's own view rather than the touch wrapper.
        return mOriginalContentView;
    }
    @SuppressWarnings(value={"unused"})
    public  class TouchableWrapper extends FrameLayout {
        MainActivity main;
        public TouchableWrapper(Context context) {
            super(context);
            // The context must be a MainActivity, since the touch handling reads its views,
            // clients and flippers.
            main=(MainActivity) context;
        }




        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int cnt[];



            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Consuming the press while no map exists keeps the projection call below from
                    // running on a null map.
                    if(IDMapView.mMap==null)return true;
                    // a touch at the left edge slides the menu in with fresh counters
                    if(event.getX()<40) {
                        // The flipper tag must already be set, since equals is called on it. If
                        // the menu is already in, an edge touch falls through to the normal
                        // handling without closing it.
                        if (!main.mMenuFlipper.getTag().equals("isIn")) {

                                // Only slots 0, 2, 3, 5 and 6 of the counts array are shown, so
                                // the array needs at least seven entries.
                                cnt = MainActivity.sa.getObjectsCount();
                                TextView tv = (TextView) main.findViewById(R.id.tv_record_cnt);
                                tv.setText(String.valueOf(cnt[0]));
                                tv = (TextView) main.findViewById(R.id.tv_photo_cnt);
                                tv.setText(String.valueOf(cnt[2]));
                            tv = (TextView) main.findViewById(R.id.tv_favorites);
                            tv.setText(String.valueOf(cnt[3]));
                                tv = (TextView) main.findViewById(R.id.tv_rating_cnt);
                                tv.setText(String.valueOf(cnt[5]));
                                tv = (TextView) main.findViewById(R.id.tv_cat_cnt);
                                tv.setText(String.valueOf(cnt[6]));

                            main.mMenuFlipper.setTag("isIn");
                            main.mMenuFlipper.showNext();
                            // Returning here keeps the map from receiving the edge press that
                            // opened the menu.
                            return true;

                        }
                    }else if(main.mMenuFlipper.getTag().equals("isIn")) {
                        main.mMenuFlipper.showNext();
                        main.mMenuFlipper.setTag("isOut");
                    }

                    MainActivity.mMapIsTouched = true;

                    Point point = new Point((int) event.getX(), (int) event.getY());
                    final LatLng latLng = IDMapView.mMap.getProjection().fromScreenLocation(point);
                    // Network traffic is paused while the location changes and resumes only in the
                    // delayed runnable below.
                    main.mHttpClient.setPaused();

                    // A manual touch always ends location mode.
                    if (Settings.LOCATION_MODE)
                        Settings.setLocationMode(false);


                    main.mGeocoderHelper.SetTask(latLng.latitude, latLng.longitude);
                    Location mLoc = new Location(LocationManager.GPS_PROVIDER);
                    mLoc.setLatitude(latLng.latitude);
                    mLoc.setLongitude(latLng.longitude);
                    main.SetCurLocation(mLoc);


                    String oRet = "";
                    if(!main.mSettings.LOCATION_MODE)
                    oRet = String.format("%9.6f", latLng.latitude).replace(',','.')
                            + ";"
                            + String.format("%9.6f", latLng.longitude).replace(',','.')
                    ;

                    main.displayObjects.DisplayMarkerPub();
                    // wait until the view is redrawn before resuming downloads
                    postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            if (isDirty()) {
                                postDelayed(this, 500);
                            } else {
                                main.mHttpClient.setUnpaused();
                                main.SelectObjects();
                            }
                        }
                    }), 100);
                    break;
                case MotionEvent.ACTION_UP:

                    MainActivity.mMapIsTouched = false;
                    if (main.mCatFlipper.getTag().equals("isIn")) {
                        main.mCatFlipper.showNext();
                        main.mCatFlipper.setTag("isOut");
                        }
                    break;

            }

            // Every event except the consumed ones still reaches the map, so panning and zooming
            // keep working.
            return super.dispatchTouchEvent(event);
        }
    }
}
