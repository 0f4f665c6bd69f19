/*
 * Drives the static MainActivity.trackManager the way the app does: a test starts the activity
 * through Host, adds object rows or writes GPX files, then clicks buttons or calls the manager
 * directly. It checks the GPX text in Settings.local_tracks_dir and the newest route row in the
 * objects table. Play is checked by moving the main looper's clock in whole marker frames and
 * reading MainActivity.cur_location. Every test but the Directions parse calls Host.start first,
 * because the manager, the database and the track folder it reads are only there after that.
 */
package dranofen.infodesk.tracks;

import static dranofen.infodesk.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.json.EIPSKManager;
import net.travelnotes.dranofen.R;

import org.json.JSONObject;

/** Issue 13: route files from the photo and note points and from Directions, played along the map. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    static void frames(int n) {
        // The count is cast to long before the multiply so a large frame count cannot overflow
        // int; frames(3) moves the clock by 3 × Settings.MARKER_RATE ms and runs everything due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) n * Settings.MARKER_RATE));
    }

    static Cursor track() {
        // Ordering by _id descending puts the newest matching row first, so after several builds
        // the latest route is read.
        Cursor c = MainActivity.getDB().rawQuery("SELECT * FROM objects WHERE category=14 AND content_type=5 ORDER BY _id DESC", null);
        // Null when no row matches, which lets waitFor poll for a route that is built later.
        // Otherwise the cursor is left on its first row.
        return c.moveToFirst() ? c : null;
    }

    /** J16: the track button makes a route through the notes and photos (one is not enough), saves and plays it; a press stops it. */
    @Test
    public void trackButtonBuildsSavesPlaysAndStops() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "n1.3gp", 51.5080, -0.1250, "");
        main.findViewById(R.id.ib_logger).performClick();
        // With a single point, pressing the track button writes no file.
        assertEquals(0, Settings.local_tracks_dir.listFiles().length);
        insert("12", "p1.jpg", null, 1, "p1.jpg", 51.5090, -0.1260, "");
        final ArrayList<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            // Records the filename extra of each GPXDownloadFinished local broadcast, so it can be
            // matched against the file written.
            public void onReceive(Context c, Intent i) { sent.add(i.getStringExtra("filename")); }
        }, new IntentFilter("GPXDownloadFinished"));
        ((ViewGroup) main.findViewById(R.id.arc_menu)).getChildAt(0).performClick();
        main.findViewById(R.id.ib_logger).performClick();
        // Runs the work the button posted, so the file, the broadcast and the row are all done
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = Settings.local_tracks_dir.listFiles();
        assertEquals(1, files.length);
        String gpx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* span line breaks. The coordinates print as doubles without trailing zeros,
        // so 51.5080 appears as "51.508".
        assertTrue(gpx, gpx.matches("(?s).*<rte><rtept lat=\"51.508\" lon=\"-0.125\"/><rtept lat=\"51.509\" lon=\"-0.126\"/></rte>.*"));
        assertEquals(files[0].getName(), sent.get(0));
        Cursor c = track();
        assertEquals(files[0].getAbsolutePath(), c.getString(c.getColumnIndex("filepath")));

        // Three frames into play the position lies strictly between the first and the second
        // point.
        frames(3);
        double lat = MainActivity.cur_location.getLatitude();
        assertTrue(lat > 51.508 && lat < 51.509);
        main.findViewById(R.id.ib_logger).performClick();
        assertFalse(MainActivity.trackManager.isPlaying);
        // Once play is stopped, twenty more frames must leave the latitude exactly unchanged
        // (delta 0).
        frames(20);
        assertEquals(lat, MainActivity.cur_location.getLatitude(), 0);
    }

    /** The stored ambit reaches the last point, the name takes the hour of a 24-hour clock, and the file is closed. */
    @Test
    public void routeRowCoversLastPointAndNamesBy24Hours() throws Exception {
        Host.start();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Current UTC hour from epoch milliseconds, for example 9 at 09:30 UTC.
            int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
            // An offset of 14 − utcHour puts the local clock at 14: for utcHour 9 the zone is
            // "GMT+05:00", for utcHour 20 it is "GMT-06:00". %+03d prints the sign and two digits.
            // A 12-hour clock would show 02 and fail the check below.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
            ArrayList<double[]> points = new ArrayList<>();
            points.add(new double[]{51.50, -0.12});
            points.add(new double[]{51.501, -0.12});
            points.add(new double[]{51.51, -0.12});
            MainActivity.trackManager.BuildRouteSaveFile(points);
        } finally {
            // The default zone is JVM-wide, so it is put back even when the build throws.
            TimeZone.setDefault(zone);
        }
        Cursor c = track();
        String path = new File(c.getString(c.getColumnIndex("filepath"))).getCanonicalPath();
        // Each entry in /proc/self/fd is an open descriptor of this process. If any of them
        // resolves to the route file, the file was left open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals("the route file is closed", path, fd.getCanonicalPath());
        float[] d = new float[1];
        Location.distanceBetween(51.50, -0.12, 51.51, -0.12, d);
        // The ambit must equal the first-to-last distance within 0.5 m, so it reaches the third
        // point and does not stop at the second.
        assertEquals(d[0], c.getFloat(c.getColumnIndex("ambit")), 0.5);
        String name = c.getString(c.getColumnIndex("filename"));
        // The two characters 7 and 8 places after the first 'h' of the name are read as the hour.
        int hour = Integer.parseInt(name.substring(name.indexOf('h') + 7, name.indexOf('h') + 9));
        assertTrue(name, hour >= 13);
    }

    /** J33: a GPX plays through the marker frames, waiting while an audio file plays. */
    @Test
    public void gpxPlaysAlongMarkerFramesAndWaitsForAudio() throws Exception {
        Host.start();
        File f = new File(Settings.local_tracks_dir, "walk.gpx");
        try (FileWriter w = new FileWriter(f)) {
            // Three track points 0.00003° of latitude apart, so each marker frame can land on a
            // distinct point.
            w.write("<gpx><trk><trkseg><trkpt lat=\"51.5\" lon=\"-0.12\"/><trkpt lat=\"51.50003\" lon=\"-0.12\"/>"
                    + "<trkpt lat=\"51.50006\" lon=\"-0.12\"/></trkseg></trk></gpx>");
        }
        // Gives ShadowMediaPlayer a 3000 ms length for "a.3gp", so the audio plays for a known
        // time and then completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.3gp"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity.trackManager.GetTrackThread(f.getPath());
        MainActivity.audioManager.playFile("a.3gp");
        final ArrayList<Double> seen = new ArrayList<>(Arrays.asList(MainActivity.cur_location.getLatitude()));
        // The manager's own listener is kept and called first inside the wrapper. The wrapper then
        // records each new latitude once, however many frames stay on it.
        final TNTrackManager.OnNextTrackEventListener step = MainActivity.trackManager.getNextTrackListener();
        MainActivity.trackManager.setNextTrackEventListener(new TNTrackManager.OnNextTrackEventListener() {
            public void onEvent() {
                step.onEvent();
                double lat = MainActivity.cur_location.getLatitude();
                if (lat != seen.get(seen.size() - 1)) seen.add(lat);
            }
        });
        frames(5);
        // After five frames the marker has not moved while the audio plays.
        assertEquals(1, seen.size());
        frames(10);
        // After the audio ends, the three points are visited in file order, and play stops after
        // the last one.
        assertEquals(Arrays.asList(seen.get(0), 51.5, 51.50003, 51.50006), seen);
        assertFalse(MainActivity.trackManager.isPlaying);
    }

    /** J33: the favourites go to Directions, and the answer becomes a route file that plays. */
    @Test
    public void directionsAnswerBecomesRouteFile() throws Exception {
        Host.start();
        double[][] fav = {{51.5086, -0.1255}, {51.5100, -0.1200}, {51.5150, -0.1100}};
        for (int i = 0; i < fav.length; i++) {
            insert("3", "fav" + i, null, 1, "fav" + i, fav[i][0], fav[i][1], "");
            // A favourite is listed by filename, so each one needs both the object row and this
            // favorites row.
            MainActivity.getDB().execSQL("INSERT INTO favorites (filename) VALUES (?)", new Object[]{"fav" + i});
        }
        MainActivity.trackManager.BuildRouteGoogle();
        // BuildRouteGoogle answers asynchronously; polling the route row waits for its result.
        waitFor("the route row", () -> track() != null);
        Cursor c = track();
        String gpx = new String(Files.readAllBytes(new File(c.getString(c.getColumnIndex("filepath"))).toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<rtept lat=\"51.51\" lon=\"-0.12\"/>"));
        assertTrue(gpx, gpx.contains("<rtept lat=\"51.515\" lon=\"-0.11\"/></rte>"));
        assertTrue(MainActivity.trackManager.isPlaying);

        // Arguments are origin, destination and the waypoints text. The URL keeps the waypoints as
        // given, trailing pipe included, after an optimize:true| prefix.
        String url = new EIPSKManager(null).BuildRequest("51.5086,-0.1255", "51.515,-0.11", "51.51,-0.12|");
        assertTrue(url, url.startsWith(Settings.google_api_path + "maps/api/directions/json?")
                && url.contains("&origin=51.5086,-0.1255&destination=51.515,-0.11&waypoints=optimize:true|51.51,-0.12|&"));
    }

    /** J33: EIPSKManager gives both ends of every step of a Directions answer. */
    @Test
    public void eipskParseGivesTheStepPoints() throws Exception {
        // org.json accepts the unquoted keys. Two steps give four points, because the shared point
        // 51.51,-0.12 appears as the end of one step and the start of the next.
        ArrayList<LatLng> points = new EIPSKManager(null).ParseRequest(new JSONObject("{routes:[{legs:[{steps:["
                + "{start_location:{lat:51.5,lng:-0.12},end_location:{lat:51.51,lng:-0.12}},"
                + "{start_location:{lat:51.51,lng:-0.12},end_location:{lat:51.515,lng:-0.11}}]}]}]}"));
        assertEquals(Arrays.asList(new LatLng(51.5, -0.12), new LatLng(51.51, -0.12), new LatLng(51.51, -0.12),
                new LatLng(51.515, -0.11)), points);
    }

    /** A track file with a point without lon, or a bad colour, gives the points read before the fault. */
    @Test
    public void faultyTrackFileGivesThePointsReadBeforeTheFault() throws Exception {
        Host.start();
        File f = new File(Settings.local_tracks_dir, "faulty.gpx");
        String[] files = {"<gpx><rte><rtept lat=\"51.5\" lon=\"-0.12\"/><rtept lat=\"51.501\" lon=\"-0.12\"/><rtept lat=\"51.502\"/></rte></gpx>",
                "<gpx><color>reddish</color><rte><rtept lat=\"51.5\" lon=\"-0.12\"/></rte></gpx>"};
        // Expected counts: the first file loses its third point, which has no lon; the second
        // yields nothing, because the colour is read before the route.
        int[] points = {2, 0};
        for (int i = 0; i < files.length; i++) {
            // The same file is overwritten on each round, and only its name is passed to
            // GetGPXPath.
            try (FileWriter w = new FileWriter(f)) {
                w.write(files[i]);
            }
            assertEquals(files[i], points[i], MainActivity.trackManager.GetGPXPath(100, f.getName()).size());
        }
    }
}
