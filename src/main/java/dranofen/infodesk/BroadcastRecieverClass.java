/*
 * Routes broadcasts into MainActivity's views and the shared Settings fields. Two receivers split
 * the work: mReceiver, registered with the activity, updates status, progress, address, location
 * text, logo and marker state and recomputes the network flags; mLocalReceiver, on the
 * process-local LocalBroadcastManager, redraws markers after a download and forwards typed keys to
 * the mini browser through its Messenger. The constructor registers both and reads the network
 * state once, and onDestroy must later undo both registrations.
 */
package dranofen.infodesk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import dranofen.infodesk.map.IDMapView;

import net.travelnotes.dranofen.R;

/**
 * Brings the app's broadcasts to the main screen. The constructor registers on MainActivity:
 * pbText (status text), pbProgress (ProgressBar01), locAddress (address, region, country; a
 * by_name result moves the map), locText (coordinates), content_logo (logo visibility),
 * brMarkerStatus (marker state) and network changes (Settings.isWifi, is3G, router_ssid,
 * isOnlineMode); and locally GPXDownloadFinished (markers) and IDTlgrmInput (a typed key into the
 * mini browser's input). onDestroy unregisters them.
 */
public class BroadcastRecieverClass {
    private static final String TAG = "BroadcastRecieverClass";
    /**
     * Owner of every view the handlers look up by id, and the Context used for both registrations
     * and for the system services.
     */
    private final MainActivity main;

    /**
     * Dispatches on the action string, and an action with no branch is ignored. A receiver
     * registered without a handler runs on the main thread, so the views can be changed directly
     * here.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("pbText".equals(action)) {
                ((TextView)BroadcastRecieverClass.this.main.findViewById(R.id.tv_status)).setText(intent.getStringExtra("text"));
            } else if("pbProgress".equals(action)) {
                ProgressBar pb = (ProgressBar)BroadcastRecieverClass.this.main.findViewById(R.id.ProgressBar01);
                // Either extra may be missing, and the bar then keeps its old maximum or progress.
                if(intent.hasExtra("pbMax")) {
                    pb.setMax(intent.getIntExtra("pbMax", 100));
                }
                if(intent.hasExtra("pbTotal")) {
                    pb.setProgress(intent.getIntExtra("pbTotal", 0));
                }
                // The bar hides once progress reaches the maximum: with pbMax 100, pbTotal 40
                // keeps it VISIBLE and pbTotal 100 makes it INVISIBLE.
                pb.setVisibility(pb.getProgress() < pb.getMax() ? View.VISIBLE : View.INVISIBLE);
            } else if("locAddress".equals(action)) {
                BroadcastRecieverClass.this.onAddress(intent);
            } else if("locText".equals(action)) {
                // lat and lng may be stored as any type, since String.valueOf turns each into text
                // before they are trimmed and joined by one space.
                Bundle b = intent.getExtras();
                ((TextView)BroadcastRecieverClass.this.main.findViewById(R.id.tv_loc_text)).setText(String.valueOf(b.get("lat")).trim() + " " + String.valueOf(b.get("lng")).trim());
            } else if("content_logo".equals(action)) {
                // The extra holds a View visibility constant, and without it the logo is shown.
                BroadcastRecieverClass.this.main.findViewById(R.id.iv_logo).setVisibility(intent.getIntExtra("visible", View.VISIBLE));
            } else if("brMarkerStatus".equals(action)) {
                Bundle b = intent.getExtras();
                // Marker changes that arrive before displayObjects exists are dropped.
                if(BroadcastRecieverClass.this.main.displayObjects != null) {
                    BroadcastRecieverClass.this.main.displayObjects.changeDisplayedMarker(b.getString("filename"), b.getInt("status"), b.getFloat("rank"));
                }
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Any connectivity change recomputes every network flag from the live state and
                // does not read the intent's extras.
                BroadcastRecieverClass.this.SetNetworkState();
            }
        }
    };

    /**
     * Only broadcasts sent through LocalBroadcastManager in this process reach this receiver.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity main = BroadcastRecieverClass.this.main;
            if("GPXDownloadFinished".equals(intent.getAction())) {
                if(main.displayObjects != null) {
                    main.displayObjects.DisplayObjectsMethod();
                }
            } else if("IDTlgrmInput".equals(intent.getAction())) {
                String input = intent.getStringExtra("input");
                // keys without a label (Back, Del, ...) come as "\0"
                if(main.mMiniBrowser == null || input == null || input.isEmpty() || input.charAt(0) == 0) {
                    // Without a mini browser there is no field to write into, and empty or
                    // unlabeled keys change nothing.
                    return;
                }
                // The mini browser's message handler sets the text and puts the caret after "start".
                EditText et = main.mMiniBrowser.getInputEditText();
                // A negative selection start means there is no caret, so the key goes to the end.
                // For example, text "abc" with the caret at 1 and input "x" gives "axbc" and start
                // 1.
                int start = et.getSelectionStart() < 0 ? et.length() : et.getSelectionStart();
                Bundle b = new Bundle();
                b.putString("text", new StringBuilder(et.getText()).insert(start, input).toString());
                b.putInt("start", start);
                // The new text goes to the mini browser's handler and is not set here, and
                // Message.obtain takes a message from the pool.
                Message msg = Message.obtain();
                msg.setData(b);
                try {
                    main.mMiniBrowser.getMessenger().send(msg);
                } catch (RemoteException e) {
                    // If the handler is gone, this one key is lost and only logged.
                    Log.d(TAG, "IDTlgrmInput: " + e.getMessage());
                }
            }
        }
    };

    public BroadcastRecieverClass(MainActivity main) {
        this.main = main;
        IntentFilter filter = new IntentFilter();
        filter.addAction("pbText");
        filter.addAction("pbProgress");
        filter.addAction("locAddress");
        filter.addAction("locText");
        filter.addAction("content_logo");
        filter.addAction("brMarkerStatus");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity's context, so it must be paired with onDestroy on this same
        // object.
        main.registerReceiver(this.mReceiver, filter);
        IntentFilter localFilter = new IntentFilter("GPXDownloadFinished");
        localFilter.addAction("IDTlgrmInput");
        LocalBroadcastManager.getInstance(main).registerReceiver(this.mLocalReceiver, localFilter);
        // Gives the Settings network flags values at once, before any connectivity broadcast.
        this.SetNetworkState();
    }

    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second onDestroy fails here.
        this.main.unregisterReceiver(this.mReceiver);
        LocalBroadcastManager.getInstance(this.main).unregisterReceiver(this.mLocalReceiver);
    }

    /**
     * Shows the address and stores street, region and country. A by_loc answer carries
     * "street_address", a by_name answer "address", the place's lat/lng and moves the map there.
     */
    private void onAddress(Intent intent) {
        // When both extras are present, street_address is used.
        String address = intent.hasExtra("street_address") ? intent.getStringExtra("street_address") : intent.getStringExtra("address");
        // With no address, the shown text and the stored street stay as they are, but region,
        // country and the map move are still handled.
        if(address != null) {
            ((TextView)this.main.findViewById(R.id.tv_address)).setText(address);
            this.main.setCurrentAddress(address);
            Settings.setCurStreet(address);
        }
        if(intent.hasExtra("region")) {
            Settings.setRegion(intent.getStringExtra("region"));
        }
        String country = intent.getStringExtra("country");
        // a new country loads its own marker images
        if(country != null && !country.equals(Settings.getCountry()) && this.main.displayObjects != null) {
            // The country is stored only when it differs and displayObjects exists.
            Settings.setCountry(country);
        }
        // The map moves only for a by_name answer with a latitude and a ready map, and any other
        // method never moves it.
        if("by_name".equals(intent.getStringExtra("method")) && intent.hasExtra("lat") && IDMapView.mMap != null) {
            Settings.setLocationMode(intent.getBooleanExtra("location_mode", false));
            Location loc = new Location("gps");
            loc.setLatitude(intent.getDoubleExtra("lat", 0.0D));
            // Only the presence of lat is checked, so a missing lng reads as 0.0.
            loc.setLongitude(intent.getDoubleExtra("lng", 0.0D));
            this.main.SetCurLocation(loc);
            // Keeps the current zoom and moves only the centre.
            IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), IDMapView.mMap.getCameraPosition().zoom));
            if(this.main.displayObjects != null) {
                this.main.displayObjects.DisplayMarkerPub();
            }
        }
    }

    /**
     * Online mode: on wifi, or on a mobile network when data may go over more than wifi
     * (Settings.UseWiFiDataTransfere off).
     */
    private void SetNetworkState() {
        // With no active network, ni is null, so connected is false and the wifi, mobile and
        // online flags all end false.
        ConnectivityManager cm = (ConnectivityManager)this.main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean connected = ni != null && ni.isConnected();
        Settings.isWifi = connected && ni.getType() == ConnectivityManager.TYPE_WIFI;
        Settings.is3G = connected && ni.getType() == ConnectivityManager.TYPE_MOBILE;
        // Cleared first so that a network other than wifi never keeps the last router's name.
        Settings.router_ssid = "";
        if(Settings.isWifi) {
            WifiInfo wi = ((WifiManager)this.main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if(wi != null && wi.getSSID() != null) {
                // Android reports a UTF-8 SSID in double quotes, so "\"Home\"" becomes Home.
                Settings.router_ssid = wi.getSSID().replace("\"", "");
            }
        }
        // && binds tighter than ||, so this is wifi || (mobile && !UseWiFiDataTransfere), and
        // mobile data with wifi-only transfer on counts as offline.
        Settings.isOnlineMode = Settings.isWifi || Settings.is3G && !Settings.UseWiFiDataTransfere;
        Log.d(TAG, "wifi=" + Settings.isWifi + " mobile=" + Settings.is3G + " ssid=" + Settings.router_ssid + " online=" + Settings.isOnlineMode);
    }
}
