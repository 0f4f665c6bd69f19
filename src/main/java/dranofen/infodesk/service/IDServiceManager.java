/*
 * Owns the activity's link to IDService. The constructor starts and binds the service if it is not
 * running in the foreground, or only binds if it is. The connection callbacks set and clear the
 * service handle and bound flag together, and Destroy unbinds and stops the service.
 */
package dranofen.infodesk.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import dranofen.infodesk.MainActivity;

public class IDServiceManager
{
    public static Intent service_intent = null;

    public IDService getService() {
        return mService;
    }

    private IDService mService = null;
    MainActivity main;
    boolean mIsBound;
    protected static final String LOG_TAG = "IDServiceManager";

    public boolean IsBound() {
        return mIsBound;
    }
    /**
     * Acts only on a live binding. Clearing serviceConnection makes repeated calls no-ops, and
     * mService is non-null here because the callbacks set it together with mIsBound.
     */
    public void Destroy(){
        if (serviceConnection != null
                &&mIsBound) {
            main.unbindService(serviceConnection);
            serviceConnection = null;
            mIsBound = false;
            mService.stopService(service_intent);
        }
    }
    /**
     * The context must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    public IDServiceManager(Context context)
    {
        main = (MainActivity) context;
        if(!isServiceRunningInForeground(main, IDService.class))
            StartService();
        else
            doBindService();
    }
    public void StartService()
    {
        if(mService==null) {
            service_intent = new Intent(main, IDService.class);
            main.startService(service_intent);
        }
        if(!mIsBound){
            doBindService();
        }
    }


    /**
     * Scans every running service the system reports. A matching service that runs but is not in
     * the foreground still yields false, which makes the constructor start it again. IDService
     * calls startForeground in onStartCommand, so a started instance reports foreground.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    void doBindService() {
        // Establish a connection with the service.
        try {
            main.bindService(new Intent(main, IDService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d("", "");
        }

    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            main.unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    public ServiceConnection serviceConnection = new android.content.ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            Log.d(LOG_TAG, "MainActivity onServiceConnected");
            IDService.LocalBinder bind_serv = (IDService.LocalBinder) iBinder;
            mService = bind_serv.getService();
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mIsBound = false;
        }
    };

    public void StopDownload() {
        mService.mIDFileExchangeService.StopDownload();
    }
}
