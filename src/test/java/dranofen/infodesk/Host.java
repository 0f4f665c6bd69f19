package dranofen.infodesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.greenrobot.event.EventBus;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.rating.RaitingManager;
import standin.server.ReplacementServer;

/**
 * Plays the host's part for the launcher and the tests: the server replacement, the location
 * permissions, services created when bound, a wifi network, then MainActivity from the
 * launcher until onMapReady has run. Statics that outlive an activity are cleared first, as a new
 * process would have them. Below start: what several tests do the same way (waiting, the database,
 * screens started from the main screen, the page bridge, touches).
 */
public final class Host {
    public static ReplacementServer server;
    private static ShadowActivity.IntentForResult started;

    public static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity start(Intent intent) throws Exception {
        // An earlier activity's workers end and what they post runs before the statics are cleared.
        for (int i = 0; i < 30 && busy(); i++) {
            Thread.sleep(100);
        }
        idle();
        for (Field bus : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                EventBus.class.getDeclaredField("defaultInstance")}) {
            bus.setAccessible(true);
            bus.set(null, null);
        }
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
        // A bound service is created when the app binds it, as the system does (IDService after MainActivity's Settings).
        System.setProperty("robolectric.bindRealServices", "true");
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

    /**
     * Runs what the main looper holds, giving worker threads time (500 ms at most) to post their results. It
     * ends early once two checks 20 ms apart find no app thread running and nothing due (one check could miss
     * a thread that was just started).
     */
    public static void idle() throws InterruptedException {
        boolean quiet = false;
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean now = !busy() && shadowOf(Looper.getMainLooper()).isIdle();
            if (now && quiet) {
                return;
            }
            quiet = now;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, 30 s at most. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            idle();
            if (done.call()) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        fail("timed out waiting for " + what);
    }

    /** The first column of the query's first row, or null. */
    public static String value(String sql, String... args) {
        try (Cursor c = MainActivity.getDB().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a main-screen button and builds the screen it started from that intent. */
    public static <T extends Activity> ActivityController<T> open(MainActivity main, int button, Class<T> cls) {
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(cls.getSimpleName() + " started", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup();
    }

    /** Hands the closed screen's result to MainActivity, as the system does. */
    public static void deliver(MainActivity main, Activity a) throws InterruptedException {
        assertTrue(a.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    /** An objects row as the app stores one, status 1, with an empty file at path when given. */
    public static void insert(String cat, String fn, File path, int type, String title, double lat, double lng, String owner) throws Exception {
        ContentValues cv = MainActivity.sa.createInsertContentValues(String.valueOf(lat), String.valueOf(lng), cat, fn, 10,
                path == null ? null : path.getPath(), fn, type, title, "DE", "BY", "street", "30");
        cv.put("status", "1");
        cv.put("info_0", "1200");
        cv.put("owner", owner);
        assertTrue(MainActivity.sa.insertDBItem(cv) > 0);
        if (path != null) {
            new FileWriter(path).close();
        }
    }

    public static void assertNear(double lat, double lng, LatLng at) {
        assertEquals(lat, at.latitude, 1e-5);
        assertEquals(lng, at.longitude, 1e-5);
    }

    public static void assertCentred(double lat, double lng, float zoom) {
        CameraPosition cp = IDMapView.mMap.getCameraPosition();
        assertNear(lat, lng, cp.target);
        assertEquals(zoom, cp.zoom, 1e-3);
    }

    /** Calls a page's HtmlViewer bridge as its script does: only @JavascriptInterface methods are exposed. */
    public static Object bridge(WebView wv, String name, Object... args) throws Exception {
        Object hv = shadowOf(wv).getJavascriptInterface("HtmlViewer");
        for (Method m : hv.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                assertTrue(name + " is exposed to the page", m.isAnnotationPresent(JavascriptInterface.class));
                m.setAccessible(true);
                return m.invoke(hv, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A finger put down at x0,y0, moved to x1,y1 and lifted. */
    public static void touch(View v, float x0, float y0, float x1, float y1) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** A GPS fix at lat/lng. */
    public static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
