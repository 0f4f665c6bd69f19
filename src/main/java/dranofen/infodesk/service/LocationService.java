/*
 * Polls the platform location manager for single fixes on a timer, publishes each fix to
 * MainActivity.gps_location and derives the map view radius from zoom and speed. A gate flag lets
 * only one fix per GPS period recompute speed and period and advance the track path. A 15-second
 * watchdog restarts polling, with GPS data injection, when the position stops changing.
 * Construction starts all of this, and StopLocationRequest tears it down.
 */
package dranofen.infodesk.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.location.places.PlaceDetectionApi;

import java.util.Timer;
import java.util.TimerTask;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDMapView;

import net.travelnotes.dranofen.R;

public class LocationService {

    final String LOG_TAG = "LocationService";
    public boolean isGpsProviderEnable;
    private LocationManager mLocationManager;
    private Context context;
    private String mBestProvider;
    Criteria criteria;
    public LocationListener mGpsLocationListener;
    private boolean open = true;
    final Looper looper = Looper.myLooper();
    final Handler gpsHandler = new Handler(looper);
    public LocationService(Context ctx){
        Log.d(LOG_TAG, "onCreate");
        context = ctx;
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setBearingAccuracy(Criteria.ACCURACY_LOW);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        mLocationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers. GetLastKnownLocation later
        // overwrites this field with a choice that may include disabled ones, and the watchdog
        // restart reads the field again.
        mBestProvider = mLocationManager.getBestProvider(criteria,true);
        StartLocationService();

    }

    private void StartLocationService(){
        // The last known fix is loaded only when cur_location is unset. The fallback is an empty
        // Location tagged with the provider name, so gps_location is non-null before the first fix
        // arrives.
        if(MainActivity.cur_location==null)
            MainActivity.gps_location = mLocationManager.getLastKnownLocation(mBestProvider);

        if(MainActivity.gps_location==null)
            MainActivity.gps_location = new Location(mBestProvider);


        mGpsLocationListener = new LocationListener() {
            int cnt = 0;
            @Override
            public void onLocationChanged(Location loc) {
                // in debug mode the fix is shifted a little on each update
                double delta_lng = cnt%2==0?-0.00005*cnt:0.00005*cnt;
                double delta_lat = cnt%2==0?-0.00001*cnt:0.00001*cnt;
                // Worked numbers: cnt 0 adds nothing; cnt 1 adds 0.00001 latitude and 0.00005
                // longitude; cnt 2 subtracts 0.00002 and 0.0001. Even counts shift south-west, odd
                // counts north-east, and the shift grows with the count.
                loc.setLatitude(loc.getLatitude()+(Settings.DEBUG_MODE?delta_lat:0));
                loc.setLongitude(loc.getLongitude()+(Settings.DEBUG_MODE?delta_lng:0));
                MainActivity.gps_location = new Location(loc);
                cnt++;


                // The radius stays 50 when Settings.main is null. Otherwise it is (24/zoom + 1)^4
                // plus twice the speed; for example, zoom 12 and speed 1 give 3^4 + 2 = 83.
                float radius = 50;

                if(Settings.main!=null){
                    Settings.main.getMapView();
                    radius = (float) Math.pow(24/IDMapView.getZoom()+1, 4) +
                            Settings.CUR_SPEED*2;
                }

                Settings.view_radius = radius;
                final Location start_loc = MainActivity.gps_location;

                        // if no new fix arrived within 15 s, force GPS data injection and restart updates
                        mHandler.postDelayed(new Runnable() {
                                                 public void run() {
                                                     // A fix with coordinates equal to the captured one
                                                     // counts as no progress, even if it is new, and any
                                                     // difference ends the check. One watchdog is posted
                                                     // per fix, and the restart replaces the listener and
                                                     // the polling timer.
                                                     if(start_loc.getLatitude()!=MainActivity.gps_location.getLatitude() ||
                                                             start_loc.getLongitude()!=MainActivity.gps_location.getLongitude())
                                                         return;
                                                     mHandler.removeCallbacks(this);
                                                         Bundle bundle = new Bundle();
                                                         mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
                                                         mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
                                                         RequestConstantUpdate();
                                                         StartLocationService();
                                                     }
                                             },
                                15000);
                // open is cleared here and set back by mPeriodicFlagOn after GPS_PERIOD ms. Fixes
                // arriving in between still update gps_location and the radius but skip the speed,
                // period and path steps.
                if (open) {
                    open=false;
                    final ImageButton ib_location = (ImageButton) Settings.main.findViewById(R.id.ib_location);
                    Settings.main.applySpring(ib_location, 50, 2, 0.5f);
                    // Speeds below 1 are clamped to 1, and the period shrinks as speed rises. At
                    // 10 m/s the period is 4500/sqrt(10/10*2.5) = 4500/1.58 ≈ 2846 ms; at 20 m/s
                    // it is about 2012 ms. The polling timer only picks up the new period when
                    // RequestConstantUpdate schedules it again.
                    Settings.CUR_SPEED = loc.getSpeed()<1?1:loc.getSpeed();
                    Settings.GPS_PERIOD = (int) (4500/Math.sqrt(Settings.CUR_SPEED/10*2.5));

                    mPeriodicFlagOn = new Runnable() {
                        public void run() {
                            // The accuracy tested, in metres, is that of the fix that opened this
                            // window, while the path moves to the latest gps_location.
                            if (Settings.LOCATION_MODE && loc.getAccuracy()<=50 )
                                MainActivity.trackManager.MoveLocationPath(MainActivity.gps_location);

                            open = true;
                        }
                    };
                    mHandler.postDelayed(mPeriodicFlagOn, Settings.GPS_PERIOD);


                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.AVAILABLE:
                        Log.d(LOG_TAG, "onStatusChanged:AVAILABLE");
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        Log.d(LOG_TAG, "onStatusChanged:OUT_OF_SERVICE");
                        Toast.makeText(context, "OUT OF GPS SERVICE", Toast.LENGTH_SHORT).show();
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        Log.d(LOG_TAG, "onStatusChanged:TEMPORARILY_UNAVAILABLE");
                        Toast.makeText(context, "GPS TEMPORARILY UNAVAILABLE", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(LOG_TAG, "onProviderEnabled:" + provider);
                Toast.makeText(context, "ProviderEnabled:" + provider, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(LOG_TAG, "ProviderDisabled:" + provider);
                Toast.makeText(context, "ProviderDisabled:" + provider, Toast.LENGTH_SHORT).show();
            }
        };

        RequestConstantUpdate();

    }
    private Timer mTimer;
    private Runnable mPeriodicFlagOn;
    private Handler mHandler = new Handler();
    /**
     * mTimer is set by the constructor's call chain. Clearing all Handler messages also drops
     * pending watchdogs and the flag reset, which is why open is restored here directly.
     */
    public void StopLocationRequest(){
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mLocationManager.removeUpdates(mGpsLocationListener);
        mPeriodicFlagOn = null;
        open = true;
    }

    /**
     * The first single-update request goes out after 100 ms, then one every GPS_PERIOD ms.
     * GPS_PERIOD is read only at scheduling time. The previous timer is cancelled first, so one
     * instance runs at most one polling timer.
     */
    public void RequestConstantUpdate(){
        mLocationManager.removeUpdates(mGpsLocationListener);
        if(mTimer!=null)
            mTimer.cancel();
        mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                RequestSingleUpdate();
            }
        };

        mTimer.schedule(mTimerTask,100, Settings.GPS_PERIOD);
    }

    public void RequestSingleUpdate(){
        mLocationManager.requestSingleUpdate(criteria,
                mGpsLocationListener, looper);
    }

    public void RemoveUpdates(){
        mLocationManager.removeUpdates(mGpsLocationListener);
    }

    public Location GetLastKnownLocation(){
        mBestProvider = mLocationManager.getBestProvider(criteria, false);
        return mLocationManager.getLastKnownLocation(mBestProvider);
    }
    PlaceDetectionApi mPlaceDetectionApi;
}
