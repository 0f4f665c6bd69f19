package dranofen.infodesk.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.location.GeocoderR;
import dranofen.infodesk.mini_browser.telegram.BackgroundHandlerThread;

/** Issue 16: public calls with no caller in the tree, each used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {

    public static class Target {
        final LinkedBlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        public void onHandlerThreadEvent(String event) {
            got.add(new Object[]{event, Thread.currentThread()});
        }
    }

    /** J40: an EventBus event reaches the target on the handler thread until the thread quits. */
    @Test
    public void backgroundHandlerThreadForwardsEvents() throws Exception {
        Target target = new Target();
        BackgroundHandlerThread bht = new BackgroundHandlerThread.Builder(target).build();
        EventBus bus = new EventBus();
        bus.register(bht);
        bus.post("first");
        Object[] got = target.got.poll(5, TimeUnit.SECONDS);
        assertEquals("first", got[0]);
        assertSame(bht.getLooper().getThread(), got[1]);
        assertTrue(bht.quitSafely());
        bht.getLooper().getThread().join(5000);
        bus.post("late");
        assertNull(target.got.poll(300, TimeUnit.MILLISECONDS));
    }

    /** Waits for the logged answer that holds the text. */
    static void answer(String text) throws Exception {
        Host.waitFor(text, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InsertObjectsItem"))
                if (item.msg.startsWith("onSuccess {") && item.msg.contains(text)) return true;
            return false;
        });
    }

    /** J40: GeocoderR sends the address and the position to the geocoding service and logs its answer. */
    @Test
    public void geocoderLogsAnswers() throws Exception {
        Host.start();
        new GeocoderR().Geocode(null, "Paris");
        answer("\"formatted_address\":\"Paris, France\"");
        new GeocoderR().reverseGeocode(null, Host.fix(51.5073, -0.1277));
        answer("\"formatted_address\":\"London, UK\"");
    }

    /** J21: BTManager starts and binds BTService and hands it the activity; Destroy unbinds. */
    @Test
    public void btManagerBindsAndUnbinds() throws Exception {
        MainActivity main = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        BTManager bt = new BTManager(main);
        Host.idle();
        assertSame(main, bt.getService().main);
        boolean started = false;
        for (Intent i : shadowOf(app).getAllStartedServices())
            started |= BTService.class.getName().equals(i.getComponent().getClassName());
        assertTrue(started);
        ServiceConnection conn = bt.myConnection;
        bt.Destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
    }
}
