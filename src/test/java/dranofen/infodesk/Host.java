package dranofen.infodesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.rating.RaitingManager;
import dranofen.infodesk.service.IDService;
import standin.server.ReplacementServer;

/**
 * Plays the host's part for the launcher and the tests: the server replacement, the location
 * permissions, IDService's binder for bindService, a wifi network, then MainActivity from the
 * launcher until onMapReady has run. Statics that outlive an activity are cleared first, as a new
 * process would have them.
 */
public final class Host {
    public static ReplacementServer server;

    public static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity start(Intent intent) throws Exception {
        // An earlier activity's workers end and what they post runs before the statics are cleared.
        for (int i = 0; i < 30 && busy(); i++) {
            Thread.sleep(100);
        }
        idle();
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        Field zoom = IDMapView.class.getDeclaredField("mCurrentZoomLevel");
        zoom.setAccessible(true);
        zoom.setFloat(null, 15f);
        if (server == null) {
            server = ReplacementServer.start();
        }
        server.pointSettings();
        Settings.local_db_dir = Settings.local_audio_dir = Settings.local_objects_dir = Settings.local_image_dir = null;
        Settings.local_web_dir = Settings.local_zip_dir = Settings.local_tracks_dir = null;
        MainActivity.dbHelper = null;
        MainActivity.mIDServiceManager = null;
        MainActivity.audioManager = null;
        MainActivity.mSpeechManager = null;
        MainActivity.target_location = null;
        IDMapView.mMap = null;
        MiniBrowser.isShown = false;
        RaitingManager.isShowSurvey = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IDService.class),
                Robolectric.buildService(IDService.class).create().get().onBind(new Intent(app, IDService.class)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
        idle();
        return main;
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement el : e.getValue()) {
                if (e.getKey() != Thread.currentThread() && el.getClassName().startsWith("dranofen.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs what the main looper holds, giving worker threads time to post their results. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
