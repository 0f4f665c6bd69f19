/*
 * Bound service whose binder returns the running instance itself, so the binding manager can call
 * setMain and setUnpaused on it directly.
 */
package dranofen.infodesk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

import dranofen.infodesk.MainActivity;

@SuppressLint("NewApi")
public class BTService extends Service  {

    public class BTServiceBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }
    @Override
    public boolean stopService(Intent intent_service) {
        return false;
    }

    private static final long SCAN_PERIOD = 15000;
    final String LOG_TAG = "BLEService";
    boolean mScanning = false;
    MainActivity main;
    private ArrayList<BluetoothDevice> mBtDevices;
    private final IBinder mBinder = new BTService.BTServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        intent.getExtras();
        return mBinder;
    }

    /**
     * Replaces the device list with an empty one, so each connection that calls this starts with
     * no remembered devices.
     */
    public void setMain(MainActivity main) {
        this.main = main;
        mBtDevices = new ArrayList<>();
    }

    public void setUnpaused() {

    }
}
