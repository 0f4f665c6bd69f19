/*
 * Binds the main activity to BTService as soon as it is constructed. When the connection reports
 * in, it also starts the service, so the service outlives the binding. The connection callback
 * stores the service handle, hands it the activity and sets the bound flag. Destroy undoes this by
 * unbinding and stopping the service.
 */
package dranofen.infodesk.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import dranofen.infodesk.MainActivity;

@SuppressLint("NewApi")
public class BTManager {


    public BTService mService = null;
    private BluetoothAdapter mBluetoothAdapter;
    private Intent intent_service;
    private boolean bound = false;
    MainActivity main;
    final String LOG_TAG = "BTManager";
    /**
     * Binding only begins here. mService stays null until onServiceConnected runs later on the
     * main thread, so getService can return null right after construction.
     */
    public BTManager(MainActivity main)
    {
        this.main = main;
        if(!bound)
            doBindService();
    }

    public void doBindService() {
        try {
            main.bindService(new Intent(main, BTService.class),
                    myConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Log.d("BTService", e.getMessage());
        }
    }


    public ServiceConnection myConnection = new ServiceConnection() {
        private String LOG_TAG;

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(LOG_TAG, "MainActivity onServiceConnected");
            InitBT();
            BTService.BTServiceBinder bind_serv = (BTService.BTServiceBinder) binder;
            mService = bind_serv.getService();
            mService.setMain(main);
            mService.setUnpaused();
            bound = true;

        }

        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };
    public BTService getService(){
        return mService;
    }
    /**
     * Setting myConnection to null turns a second call into a no-op. intent_service is only
     * assigned once InitBT has run from the connection callback.
     */
    public void Destroy(){
        if (myConnection != null) {
            main.unbindService(myConnection);
            myConnection = null;
            bound = false;
            if (mService != null)
                mService.stopService(intent_service);
        }
    }

    @SuppressLint("NewApi")
    void InitBT(){
        intent_service = new Intent(main, BTService.class);
        main.startService(intent_service);
    }
    public void StartBTClient(){
        if(main==null){

        }
    }

}
