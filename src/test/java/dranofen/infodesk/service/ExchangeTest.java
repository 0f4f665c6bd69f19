/*
 * Tests the area download and the exchange button against the server held by Host. start stores
 * the Places and OSM preferences, starts the host and moves the map to the current location.
 * areaDownload then waits until every request that move caused has ended, judged from pbText and
 * pbProgress broadcasts and the client's sent-request list. The Page shadow collects each WebView
 * the app points at an http URL. finishPage acts as the platform after a load: it calls the app's
 * client, writes the .mht archive and runs the one-second check. broadcasts and sent read the
 * broadcast log Robolectric keeps.
 */
package dranofen.infodesk.service;

import static dranofen.infodesk.Host.value;
import static dranofen.infodesk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.json.OSMManager;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.utils.Utilities;
import net.travelnotes.dranofen.R;

import org.json.JSONObject;

/** Area download (J18) and the exchange (J19) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExchangeTest.Page.class)
public class ExchangeTest {
    /**
     * Filenames of objects the exchange tests expect to find in the objects table once the
     * exchange has run.
     */
    static final String AUDIO = "51.511_-0.1171h170601120000.wav", ZIP = "51.513_-0.11h170604110000",
            PAGE = "51.517_-0.1173h170605120000";

    /** The platform's WebView here loads nothing; this keeps the views that are sent to a page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so tests reach it without the shadow instance; copy-on-write, so the test can
         * iterate while an add happens. tearDown empties it between tests.
         */
        static final List<WebView> views = new CopyOnWriteArrayList<>();
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only URLs starting with http count as pages sent to be saved.
            if (url.startsWith("http"))
                views.add(real);
        }
    }

    @After
    public void tearDown() {
        // Lets delayed work from the finished test run out before the view list is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Page.views.clear();
    }

    @Test
    public void mapAtLondonFillsWithMarkersOfAllThreeSourcesAndAsksNoCellTwice() throws Exception {
        MainActivity main = start(true, true);
        // Three owners means markers came from each enabled source; each owner is read back from
        // the objects row matching its marker.
        waitFor("markers of the own server, Overpass and Places", () -> markerOwners().size() == 3);
        // Objects is emptied before the one-pixel map move, so any cell asked for again would
        // bring rows back.
        MainActivity.getDB().delete("objects", null, null);
        areaDownload(main, CameraUpdateFactory.scrollBy(1, 1));
        assertEquals("cells already answered are not asked again", "0", value("SELECT count(*) FROM objects"));
        assertTrue(main.mHttpClient.getSentReqAreas().isEmpty());
    }

    @Test
    public void exchangeUploadsRatingFetchesFileUnzipsPageAndSavesWebPage() throws Exception {
        // Both extra sources are off, so only the app's own server takes part.
        MainActivity main = start(false, false);
        ContentValues rating = new ContentValues();
        rating.put("filename", AUDIO);
        rating.put("my_rank", 4);
        // approved_date in seconds marks the rating ready to upload.
        rating.put("approved_date", String.valueOf(System.currentTimeMillis() / 1000));
        MainActivity.getDB().insert("rating", null, rating);
        // Centres the map on the area holding the expected objects before the exchange starts.
        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.514, -0.1135), 14));
        Host.idle();

        main.findViewById(R.id.b_exchange).performClick();
        // A page load comes after the upload and downloads, so the first Page view means the
        // earlier steps are done.
        waitFor("the web page loading", () -> !Page.views.isEmpty());
        // The rank read back into objects is the server's value, not the 4 that was sent.
        assertEquals("4.33", value("SELECT rank FROM objects WHERE filename=?", AUDIO));
        assertTrue(value("SELECT upload_date FROM rating WHERE filename=?", AUDIO) != null);
        File audio = new File(value("SELECT filepath FROM objects WHERE filename=? AND status=1", AUDIO));
        // The downloaded file must have the exact length the server holds, 12044 bytes.
        assertEquals(12044, audio.length());
        assertTrue(new File(value("SELECT url FROM objects WHERE filename=? AND status=1", ZIP)).isFile());
        assertTrue(sent("pbText", main.getString(R.string.files_downloaded)));

        WebView wv = Page.views.get(0);
        assertEquals(Host.server.baseUrl() + "travelnotes/files/soane.htm", shadowOf(wv).getLastLoadedUrl());
        // A 1500-byte archive is kept; the next test shows a 500-byte one is deleted.
        finishPage(wv, 1500);
        // A saved page gets status 10 and a filepath under local_web_dir.
        assertEquals(Settings.local_web_dir + "/" + PAGE + ".mht", value("SELECT filepath FROM objects WHERE filename=? AND status=10", PAGE));
    }

    @Test
    public void webPagesAreSavedOneAfterAnotherPastPlacesWithoutAPageUntilStopped() throws Exception {
        // Both sources on bring more places, including ones that have no page.
        MainActivity main = start(true, true);
        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.514, -0.1135), 14));
        Host.idle();
        main.findViewById(R.id.b_exchange).performClick();
        waitFor("a first page", () -> Page.views.size() == 1);
        File saved = finishPage(Page.views.get(0), 1500);
        waitFor("the next page", () -> Page.views.size() == 2);
        // A place without a page stays on the map with status 0 and content_type 0, and the save
        // moves on to the next page.
        assertEquals("kept on the map without a page", "0|0", value("SELECT status||'|'||content_type FROM objects WHERE title='Waterloo Bridge view'"));
        // At 500 bytes the archive is too short: it is deleted while saving goes on to a third
        // page.
        File tooShort = finishPage(Page.views.get(1), 500);
        waitFor("a third page", () -> Page.views.size() == 3);
        assertTrue(saved.isFile() && !tooShort.exists());
        // Stop is pressed while the third page loads; that page is still saved, but no fourth one
        // is started.
        main.findViewById(R.id.b_stop_download).performClick();
        finishPage(Page.views.get(2), 1500);
        Host.idle();
        assertEquals("no page after Stop", 3, Page.views.size());
        assertEquals("2", value("SELECT count(*) FROM objects WHERE status=10"));
    }

    @Test
    public void filesAlreadyOnTheDeviceAndStoredZipsAreTakenUp() throws Exception {
        MainActivity main = start(false, false);
        // fleet is copied to the path the app would download it to, and temple.zip is stored as
        // garden.zip, so the exchange finds both already on the device.
        String fleet = "51.5141_-0.106h170602090000.wav", garden = "51.5131_-0.1101h170604110001";
        File data = new File("stubs/standin/server/data/files");
        Files.copy(new File(data, "fleet.wav").toPath(), new File(Utilities.getFilepath(fleet, "1")).toPath());
        Files.copy(new File(data, "temple.zip").toPath(), new File(Settings.local_zip_dir, "garden.zip").toPath());
        ContentValues zip = new ContentValues();
        zip.put("filename", garden);
        zip.put("latitude", "51.5131");
        zip.put("longitude", "-0.1101");
        zip.put("category", 8);
        zip.put("content_type", 3);
        // A row with status 9 and content_type 3 that points at garden.zip; after the exchange it
        // must reach status 1 with an .html url.
        zip.put("status", 9);
        zip.put("url", Host.server.baseUrl() + "travelnotes/files/garden.zip");
        MainActivity.getDB().insert("objects", null, zip);
        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.514, -0.1135), 14));
        Host.idle();

        main.findViewById(R.id.b_exchange).performClick();
        // Both zips count as unpacked once their rows have status 1 and a url ending in .html.
        waitFor("the zipped pages unpacked", () -> "2".equals(value("SELECT count(*) FROM objects WHERE (filename=? OR filename=?) AND status=1 AND url LIKE '%.html'", ZIP, garden)));
        assertEquals(Utilities.getFilepath(fleet, "1"), value("SELECT filepath FROM objects WHERE filename=? AND status=1", fleet));
        // The progress text puts the file's title after file_downloaded, so the local file was
        // counted as downloaded.
        assertTrue(sent("pbText", main.getString(R.string.file_downloaded) + "Fleet Street story"));
    }

    @Test
    public void overpassWaysAndBareNodesDoNotEndTheParse() throws Exception {
        MainActivity main = Host.start();
        // A way and an untagged node come before the tagged node, so the parse must go on past
        // both and store the named one.
        new OSMManager(main).ParseRequest(new JSONObject("{elements:[{type:way,id:1,nodes:[2]},"
                + "{type:node,id:2,lat:51.52,lon:-0.1},{type:node,id:3,lat:51.521,lon:-0.101,tags:{name:'Piste hut'}}]}"), 101);
        assertEquals("1", value("SELECT count(*) FROM objects WHERE title='Piste hut'"));
    }

    /** The page has loaded: the platform writes the archive asked for, then the 1 s check runs. */
    static File finishPage(WebView wv, int size) throws Exception {
        // Calls the app's own WebViewClient as the platform would when a load ends.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        // The archive is named from the filename tag the app set on the view.
        File archive = new File(Settings.local_web_dir, wv.getTag(R.id.filename) + ".mht");
        try (FileOutputStream fo = new FileOutputStream(archive)) {
            // size*3/4 zero bytes encode to about size base64 characters: 1500 gives 1125 bytes,
            // which encode to 1500 characters, plus the line breaks DEFAULT adds.
            fo.write(("MIME-Version: 1.0\r\nContent-Type: text/html\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                    + Base64.encodeToString(new byte[size * 3 / 4], Base64.DEFAULT)).getBytes());
        }
        // One second of looper time runs the app's check of the written archive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.idle();
        return archive;
    }

    /** Starts at London in online mode with the given sources and lets the area download finish. */
    static MainActivity start(boolean places, boolean osm) throws Exception {
        // commit writes synchronously, so the values are in place before the host starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("google_places_data", places).putBoolean("osm_data", osm).commit();
        MainActivity main = Host.start();
        // Moving to the current location at zoom 14 sets off the first area download.
        areaDownload(main, CameraUpdateFactory.newLatLngZoom(new LatLng(
                MainActivity.cur_location.getLatitude(), MainActivity.cur_location.getLongitude()), 14));
        return main;
    }

    /** Moves the map and waits until every area request that the app started has ended. */
    static void areaDownload(MainActivity main, CameraUpdate move) throws Exception {
        String asking = main.getString(R.string.download_request_toast);
        // Earlier request toasts are counted so that only ones from this move count.
        int before = broadcasts("pbText", "text", asking);
        IDMapView.mMap.moveCamera(move);
        // Done when a new request toast has appeared, every request toast has a matching
        // 100-percent progress broadcast, and no request is still outstanding.
        waitFor("the area download", () -> broadcasts("pbText", "text", asking) > before
                && broadcasts("pbText", "text", asking) == broadcasts("pbProgress", "pbTotal", 100)
                && main.mHttpClient.getSentReqAreas().isEmpty());
    }

    static Set<String> markerOwners() {
        Set<String> owners = new HashSet<>();
        for (Marker m : IDMapView.mMap.getMarkers()) {
            // Marker title plus a latitude within 0.0001 finds the marker's row; markers with no
            // row are skipped.
            String owner = value("SELECT owner FROM objects WHERE title=? AND abs(latitude-?)<0.0001",
                    m.getTitle(), String.valueOf(m.getPosition().latitude));
            if (owner != null)
                owners.add(owner);
        }
        return owners;
    }

    static int broadcasts(String action, String key, Object value) {
        int n = 0;
        // The broadcast log holds every broadcast sent in this test, so counts are cumulative.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()) && value.equals(i.getExtras().get(key)))
                n++;
        return n;
    }

    static boolean sent(String action, String textStart) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()) && String.valueOf(i.getStringExtra("text")).startsWith(textStart))
                return true;
        return false;
    }

    @Test
    public void overpassAnswerWithoutElementsIsNoSuccess() throws Exception {
        // An answer with a remark and no elements must return false; a null context is enough for
        // this parse.
        assertFalse(new OSMManager(null).ParseRequest(new JSONObject("{remark:'runtime error: Query timed out'}"), 2));
    }
}
