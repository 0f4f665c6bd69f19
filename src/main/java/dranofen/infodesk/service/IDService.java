/*
 * Foreground service that builds the file-exchange and location helpers on creation. Location
 * requests start at once, because LocationService begins polling in its constructor. Each start
 * command pins the service in the foreground with a notification. Each bind fills static fields
 * (context, Telegram manager, input method manager) that other code reads without holding the
 * service, and onDestroy stops the location polling.
 */
package dranofen.infodesk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import net.travelnotes.dranofen.R;

public class IDService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * getService is package-private, so only classes in this package, such as IDServiceManager,
     * can get the instance from the binder.
     */
    public class LocalBinder extends Binder {
        IDService getService() {
            return IDService.this;
        }
    }
    private static final String LOG_TAG = "IDService";
    public IDFileExchangeService mIDFileExchangeService = null;
    public LocationService mLocationService = null;
    public static Context context;

    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};
    private NotificationManager mNM;

    public void OnStopService(View v) {
    }
    public boolean isViewAttch = false;
    boolean mAuthStateOk= false;


    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Called when the location has changed.
     *
     * @param location The new location, as a Location object.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("nLocationChanged", String.valueOf(location.getLatitude()));
    }

    /**
     * Every start uses the same id 1234, so repeated starts replace one notification instead of
     * adding more. START_NOT_STICKY means the system does not recreate the service after killing
     * it unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentTitle("Updating...");
        mBuilder.setSmallIcon(R.drawable.main_logo);

        startForeground(myID, mBuilder.build());
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mIDFileExchangeService = new IDFileExchangeService(this);
        mLocationService = new LocationService(this);

    }

    @Override
    public void onDestroy() {
        // The location helper is stopped here because its Timer thread and Handler callbacks would
        // otherwise keep requesting updates after the service is gone.
        super.onDestroy();
        Log.d("IDService", "onDestroy");
        mLocationService.StopLocationRequest();
        stopSelf();
    }

    static final int myID = 1234;
    private final IBinder mBinder = new LocalBinder();
    public static InputMethodManager mImm;
    public static TlgrmManager mTlgrmManager;
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("IDService", "onBind");
        // These statics are reassigned on every bind, so readers see the objects from the most
        // recent binding; they stay null until the first bind.
        context = this;
        mTlgrmManager = new TlgrmManager(TlgrmManager.mMiniBrowser);
        mImm = (InputMethodManager) getSystemService
                (Context.INPUT_METHOD_SERVICE);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        return mBinder;
    }
}
