/*
 * Tests the background service and its location part under Robolectric. The location tests start
 * the host, take the LocationService from the bound service and the shadow LocationManager, turn
 * location mode on and wait until the service's GPS listener is registered. They then feed fixes
 * with simulateLocation and advance the main looper's clock to reach timed behaviour such as the
 * restart of updates. The lifecycle test checks starting, binding and the foreground notification,
 * then unbinding and stopping on Destroy.
 */
package dranofen.infodesk.service;

import static dranofen.infodesk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.DisplayObjects;
import dranofen.infodesk.map.IDMapView;

/** The background service (J21) and its location part (J20). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void gpsFixesBecomeLocationRadiusSpeedAndPathAndASilentProviderRestarts() throws Exception {
        Host.start();
        final LocationService ls = MainActivity.mIDServiceManager.getService().mLocationService;
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Kept so later checks can tell whether updates restarted: a restart installs a different
        // listener object.
        final LocationListener first = ls.mGpsLocationListener;
        Settings.setLocationMode(true);
        waitFor("a location request", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(first));
        Location fix = Host.fix(51.51, -0.12);
        fix.setSpeed(10f);
        fix.setAccuracy(10f);
        float speedBefore = Settings.CUR_SPEED;
        shadowOf(lm).simulateLocation(fix);
        // idle runs only what is due now, so the fix is taken up without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(51.51, MainActivity.gps_location.getLatitude(), 1e-9);
        assertEquals(10f, Settings.CUR_SPEED, 0f);
        // view_radius is (24/zoom+1)^4 plus twice the speed held before this fix; for example,
        // zoom 12 with speed 0 gives 3^4 = 81.
        assertEquals(Math.pow(24 / IDMapView.getZoom() + 1, 4) + 2 * speedBefore, Settings.view_radius, 1e-3);
        assertTrue("the position moves along a path to the fix", MainActivity.trackManager.isPlaying);
        // The listener must be registered again after the fix before the second one is sent.
        waitFor("the next location request", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(first));
        Location far = Host.fix(51.50, -0.12);
        far.setSpeed(100f); // its move is due 0.9 s later, while the first still runs
        far.setAccuracy(10f);
        shadowOf(lm).simulateLocation(far);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the position marker went to the first fix; the second came during the move", new LatLng(51.51, -0.12), DisplayObjects.mMarkerLatLng);
        // Ten more seconds, fifteen in all with no fix taken up, must replace the listener with a
        // new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotSame("updates restarted after 15 s without a fix", first, ls.mGpsLocationListener);
        waitFor("the new location request", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(ls.mGpsLocationListener));
    }

    @Test
    public void managerStartsAndBindsTheForegroundServiceAndDestroyStopsIt() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        IDServiceManager manager = MainActivity.mIDServiceManager;
        // The intent the manager started the service with, kept to pass to onStartCommand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IDService.class.getName(), started.getComponent().getClassName());
        IDService service = manager.getService();
        assertTrue(manager.IsBound());
        // Called by hand on the bound service so its start step runs; it must put the service in
        // the foreground under the id myID.
        service.onStartCommand(started, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(IDService.myID, shadowOf(service).getLastForegroundNotificationId());

        // Kept before Destroy to check that this exact connection was unbound.
        ServiceConnection connection = manager.serviceConnection;
        manager.Destroy();
        assertFalse(manager.IsBound());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertEquals(IDService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stoppedLocationRequestsStayStoppedUntilRestartedAndEndWithTheService() throws Exception {
        Host.start();
        final LocationService ls = MainActivity.mIDServiceManager.getService().mLocationService;
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final LocationListener first = ls.mGpsLocationListener;
        Settings.setLocationMode(true);
        waitFor("a location request", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(first));
        shadowOf(lm).simulateLocation(Host.fix(51.51, -0.12));
        shadowOf(Looper.getMainLooper()).idle();
        ls.StopLocationRequest(); // as MainActivity.onStop
        // Twenty seconds is past the fifteen-second restart seen above, so a restart would show as
        // a new listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.idle();
        assertSame("nothing restarted the updates", first, ls.mGpsLocationListener);
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").isEmpty());

        ls.RequestConstantUpdate(); // as MainActivity.onRestart
        waitFor("the location request again", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(first));
        Location fix = Host.fix(51.52, -0.12);
        fix.setSpeed(20f);
        // This fix has a speed but no accuracy set, and its speed must still become CUR_SPEED.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the fix is taken up as before the stop", 20f, Settings.CUR_SPEED, 0f);
        // onDestroy is called directly; the twenty seconds after it would show any restart as a
        // new listener.
        MainActivity.mIDServiceManager.getService().onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.idle();
        assertSame("the destroyed service restarted nothing", first, ls.mGpsLocationListener);
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").isEmpty());
    }
}
