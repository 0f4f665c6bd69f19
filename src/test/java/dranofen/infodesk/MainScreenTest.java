/*
 * Drives the main map screen under Robolectric: each test starts it with Host.start, acts through
 * a view, a key or an intent, then checks views, the database, the static fields of MainActivity
 * and Settings, and the markers on the static IDMapView.mMap. Host supplies the object rows,
 * idling of the main looper and polling with waitFor. The helpers at the end find markers by
 * title, category buttons by their tag and a category's state column. Markers appear only once the
 * camera has gone idle, so tests that insert rows call idleCamera and then waitFor before looking
 * for a marker.
 */
package dranofen.infodesk;

import static dranofen.infodesk.Host.assertNear;
import static dranofen.infodesk.Host.insert;
import static dranofen.infodesk.Host.text;
import static dranofen.infodesk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.map.IDSupportMapFragment;
import dranofen.infodesk.mini_browser.MiniBrowser;
import net.travelnotes.dranofen.R;

/** The main map screen's jobs (J1-J5, J9-J11, J13-J15, J17), each from the view or intent that starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startBuildsTheDatabaseAndShowsTheScreenAtTheDefaultPlace() throws Exception {
        MainActivity main = Host.start();
        // Start-up creates USER.db in the local database directory and brings it to schema version
        // 39.
        assertTrue(new File(Settings.local_db_dir, "USER.db").isFile());
        assertEquals(39, MainActivity.getDB().getVersion());
        assertNotNull(MainActivity.mIDServiceManager.getService());
        LinearLayout cats = (LinearLayout) main.findViewById(R.id.ll_categories);
        // Twenty category buttons; each carries its category id as tag, so the third child holds
        // category 3.
        assertEquals(20, cats.getChildCount());
        assertEquals(3, cats.getChildAt(2).getTag());
        // The fresh database gives zero for every counter.
        for (int id : new int[]{R.id.tv_record_cnt, R.id.tv_photo_cnt, R.id.tv_favorites, R.id.tv_rating_cnt, R.id.tv_cat_cnt})
            assertEquals("0", text(main, id));
        // The default zoom is 15.
        assertEquals("15", text(main, R.id.b_zoom_text));
        // The position marker, titled "Marker", starts at the default place.
        assertNear(51.508515, -0.125487, position().getPosition());
    }

    @Test
    public void categoryClickHidesAndShowsItsMarkersAndLongPressShowsOnlyThatCategory() throws Exception {
        MainActivity main = Host.start();
        // A category 3 row just beside the default place, so it lies inside the first view.
        insert("3", "Somewhere", null, 4, "Somewhere", 51.5090, -0.1250, "");
        // Markers are drawn on camera idle; idleCamera causes one without moving the view.
        idleCamera();
        waitFor("a marker for Somewhere", () -> marker("Somewhere") != null);
        ImageButton cat3 = category(main, 3), cat4 = category(main, 4);
        // Turning category 3 off writes "0" to its state column, sets the id-keyed tag to 0, dims
        // the icon to alpha 100 and removes its marker.
        cat3.performClick();
        assertEquals("0", state(3));
        assertEquals(0, cat3.getTag(cat3.getId()));
        assertEquals(100, cat3.getDrawable().getAlpha());
        assertNull(marker("Somewhere"));
        // A second click turns it on again; the marker returns asynchronously, hence waitFor.
        cat3.performClick();
        assertEquals("1", state(3));
        waitFor("a marker for Somewhere", () -> marker("Somewhere") != null);
        // A long press leaves only category 4 on, so 3 and 13 read "0"; a second long press turns
        // the others on again.
        cat4.performLongClick();
        assertEquals("1", state(4));
        assertEquals("0", state(3));
        assertEquals("0", state(13));
        cat4.performLongClick();
        assertEquals("1", state(3));
        assertEquals("1", state(13));
    }

    @Test
    public void zoomButtonsStepTheMapAndHideAtItsLimits() throws Exception {
        MainActivity main = Host.start();
        View in = main.findViewById(R.id.ib_zoom_in), out = main.findViewById(R.id.ib_zoom_out);
        // One click steps the zoom from 15 to 16.
        in.performClick();
        Host.idle();
        assertEquals(16f, IDMapView.mMap.getCameraPosition().zoom, 0f);
        assertEquals("16", text(main, R.id.b_zoom_text));
        // A long press on zoom-out drops the zoom by four, from 16 to 12.
        out.performLongClick();
        Host.idle();
        assertEquals("12", text(main, R.id.b_zoom_text));
        // At 20.5 a further zoom-in hides the zoom-in button; a zoom-out shows it again.
        IDMapView.mMap.moveCamera(CameraUpdateFactory.zoomTo(20.5f));
        in.performClick();
        assertEquals(View.INVISIBLE, in.getVisibility());
        out.performClick();
        assertEquals(View.VISIBLE, in.getVisibility());
        // At 2.5 a zoom-out click hides the zoom-out button.
        IDMapView.mMap.moveCamera(CameraUpdateFactory.zoomTo(2.5f));
        out.performClick();
        assertEquals(View.INVISIBLE, out.getVisibility());
    }

    @Test
    public void locationButtonFollowsTheGpsFixAndAnimatesThePositionMarker() throws Exception {
        MainActivity main = Host.start();
        // The fix goes into the static field that the location button reads.
        MainActivity.gps_location = Host.fix(48.8606, 2.3376);
        // The click turns location mode on, shows the pin button, centres the camera on the fix
        // and writes its coordinates to six decimals.
        main.findViewById(R.id.ib_location).performClick();
        Host.idle();
        assertTrue(Settings.LOCATION_MODE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ib_pin).getVisibility());
        assertNear(48.8606, 2.3376, IDMapView.mMap.getCameraPosition().target);
        assertEquals("48.860600 2.337600", text(main, R.id.tv_loc_text));
        // One MARKER_RATE period later the position marker shows another icon frame while staying
        // on the fix.
        BitmapDescriptor frame = position().getIcon();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.MARKER_RATE));
        assertNotSame(frame, position().getIcon());
        assertNear(48.8606, 2.3376, position().getPosition());
        // The pin button leaves location mode and hides itself.
        main.findViewById(R.id.ib_pin).performClick();
        assertFalse(Settings.LOCATION_MODE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ib_pin).getVisibility());
    }

    @Test
    public void zoomLabelFlipsTheRightPanelWhichHidesAgainAfterADelay() throws Exception {
        MainActivity main = Host.start();
        View label = main.findViewById(R.id.b_zoom_text);
        // The right panel starts on child 1; each click on the zoom label flips it.
        assertEquals(1, main.mRightCtrlFlipper.getDisplayedChild());
        label.performClick();
        assertEquals(0, main.mRightCtrlFlipper.getDisplayedChild());
        label.performClick();
        assertEquals(1, main.mRightCtrlFlipper.getDisplayedChild());
        // After the second click the panel returns to child 0 by itself after a delay; waitFor
        // polls until it has.
        waitFor("the panel flipped back", () -> main.mRightCtrlFlipper.getDisplayedChild() == 0);
    }

    @Test
    public void cameraIdleShowsTheObjectsOfEnabledCategoriesInView() throws Exception {
        Host.start();
        // Three rows: one in view and in category 3, one in category 2, whose marker the test
        // expects absent, and one far outside the view.
        insert("3", "Shown", null, 4, "Shown", 51.5095, -0.1240, "");
        insert("2", "Category off", null, 4, "Category off", 51.5096, -0.1241, "");
        insert("3", "Far away", null, 4, "Far away", 48.8606, 2.3376, "");
        idleCamera();
        waitFor("a marker for Shown", () -> marker("Shown") != null);
        assertNull(marker("Category off"));
        assertNull(marker("Far away"));
        assertNear(51.5095, -0.1240, marker("Shown").getPosition());
        // After zooming out to 12 and idling, the marker for the row is gone.
        IDMapView.mMap.moveCamera(CameraUpdateFactory.zoomTo(12f));
        Host.idle();
        assertNull(marker("Shown"));
    }

    @Test
    public void mapTouchSetsTheLocationOrAtTheLeftEdgeOpensTheMenu() throws Exception {
        MainActivity main = Host.start();
        // With location mode on, a tap sets the location and then leaves the mode.
        Settings.setLocationMode(true);
        View touch = ((IDSupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("MAP")).mTouchView;
        // A point off the centre whose map coordinates are computed first, so that a photo row can
        // be placed exactly where the tap lands.
        Point p = new Point(touch.getWidth() / 2 + 60, touch.getHeight() / 2 + 40);
        LatLng tapped = IDMapView.mMap.getProjection().fromScreenLocation(p);
        // A category 12 row at the tapped point; it later fills the timeline panel and the photo
        // counter.
        insert("12", "here.jpg", null, 2, "Photo here", tapped.latitude, tapped.longitude, "");
        tap(touch, p.x, p.y);
        assertFalse(Settings.LOCATION_MODE);
        assertNear(tapped.latitude, tapped.longitude, position().getPosition());
        assertEquals(tapped.latitude, MainActivity.cur_location.getLatitude(), 1e-9);
        // The tap slides the menu out, which the flipper marks with the tag "isOut".
        assertEquals("isOut", main.mMenuFlipper.getTag());
        // The tap asks for the address of the point with a broadcast whose method is "by_loc".
        waitFor("the address", () -> broadcast("locAddress") != null);
        assertEquals("by_loc", broadcast("locAddress").getStringExtra("method"));
        // the objects at the point are selected into the timeline panel
        waitFor("the panel", () -> MiniBrowser.isShown);
        // An extra 300 ms lets the web view evaluate the script that lists the selected objects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(String.valueOf(shadowOf(main.mMiniBrowser.mIDTimelineActivity.mWebView).getLastEvaluatedJavascript()).contains("Photo here"));
        // A tap at x=10, near the left edge, slides the menu back in on its child 1.
        tap(touch, 10, p.y);
        assertEquals("isIn", main.mMenuFlipper.getTag());
        assertEquals(1, main.mMenuFlipper.getDisplayedChild());
        // The photo counter counts the one row inserted above.
        assertEquals("1", text(main, R.id.tv_photo_cnt));
    }

    @Test
    public void broadcastsReachTheScreen() throws Exception {
        MainActivity main = Host.start();
        Settings.isOnlineMode = false; // no area download writing to the status line meanwhile
        // The filename is what the later brMarkerStatus broadcast names to find this marker.
        insert("3", "51.5095_-0.124h", null, 4, "Shown", 51.5095, -0.1240, "");
        idleCamera();
        waitFor("a marker for Shown", () -> marker("Shown") != null);
        insert("4", "Later", null, 4, "Later", 51.5090, -0.1245, "");
        // GPXDownloadFinished, sent through the local broadcast manager, reloads the markers, so
        // the row inserted after the first load appears.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("GPXDownloadFinished"));
        waitFor("a marker for Later", () -> marker("Later") != null);
        // Status 3 dims the marker to half alpha without moving it.
        main.sendBroadcast(new Intent("brMarkerStatus").putExtra("filename", "51.5095_-0.124h").putExtra("status", 3));
        Host.idle();
        assertEquals(0.5f, marker("Shown").getAlpha(), 0f);
        assertNear(51.5095, -0.1240, marker("Shown").getPosition());
        // Status text, progress 4 of 10, and a hidden logo, all checked after one idle.
        main.sendBroadcast(new Intent("pbText").putExtra("element", "pb").putExtra("text", "Loading"));
        main.sendBroadcast(new Intent("pbProgress").putExtra("pbMax", 10).putExtra("pbTotal", 4));
        main.sendBroadcast(new Intent("content_logo").putExtra("visible", View.INVISIBLE));
        // A by_name address moves the camera and the position marker to its coordinates and stores
        // the country.
        main.sendBroadcast(new Intent("locAddress").putExtra("method", "by_name").putExtra("address", "Louvre")
                .putExtra("country", "France").putExtra("lat", 48.8606).putExtra("lng", 2.3376));
        Host.idle();
        assertEquals("Loading", text(main, R.id.tv_status));
        ProgressBar pb = (ProgressBar) main.findViewById(R.id.ProgressBar01);
        assertEquals(4, pb.getProgress());
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_logo).getVisibility());
        assertEquals("Louvre", text(main, R.id.tv_address));
        assertEquals("France", Settings.getCountry());
        assertNear(48.8606, 2.3376, IDMapView.mMap.getCameraPosition().target);
        assertNear(48.8606, 2.3376, position().getPosition());
        // A letter key pressed on the map screen ends up in the mini browser's input field.
        main.onKeyDown(KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        Host.idle();
        assertEquals("Q", main.mMiniBrowser.getInputEditText().getText().toString());
        // A by_loc address only updates the text; its coordinates are ignored, so the camera stays
        // where the by_name address put it.
        main.sendBroadcast(new Intent("locAddress").putExtra("method", "by_loc").putExtra("street_address", "Rue de Rivoli")
                .putExtra("lat", 40.0).putExtra("lng", 3.0));
        Host.idle();
        assertEquals("Rue de Rivoli", text(main, R.id.tv_address));
        assertNear(48.8606, 2.3376, IDMapView.mMap.getCameraPosition().target);
    }

    @Test
    public void networkChangesSetTheOnlineMode() throws Exception {
        MainActivity main = Host.start();
        // The screen starts online.
        assertTrue(Settings.isOnlineMode);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
        // A mobile connection, not WiFi: with WiFi-only transfer on at start, the screen goes
        // offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertFalse(Settings.isWifi);
        assertFalse(Settings.isOnlineMode);
        // Without the WiFi-only rule the same mobile connection counts as online.
        Settings.UseWiFiDataTransfere = false;
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(Settings.isOnlineMode);
        // No active network means offline whatever the rule.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertFalse(Settings.isOnlineMode);
    }

    @Test
    public void whatTheSettingsScreenSavesIsWhatLoadPreferencesReads() throws Exception {
        MainActivity main = Host.start();
        SettingsActivity screen = Host.open(main, R.id.ib_settings, SettingsActivity.class).get();
        // Pairs of preference key and the name of the Settings field it fills.
        String[] keyField = {"wifi", "UseWiFiDataTransfere", "osm_data", "UseOSMData", "google_places_data", "UseGoogleData",
                "b_auto_download", "DataAutoDownloadMode", "b_location_mode", "LOCATION_MODE", "b_gps_tracker", "isGPStracker",
                "b_play_nav", "isPlayNavigation", "b_sel_area", "isSelArea", "b_show_id_bg", "isShowIDBg",
                "b_tts", "isTTS", "b_camera", "isCamera", "b_mic", "isMic"};
        // Every box is flipped, so each check below compares against a value the screen has
        // changed.
        for (int i = 0; i < keyField.length; i += 2) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(keyField[i]);
            box.setChecked(!box.isChecked());
        }
        ((ListPreference) screen.findPreference("audio_format")).setValue("3gp");
        ((EditTextPreference) screen.findPreference("user_name")).setText("Ann");
        ((EditTextPreference) screen.findPreference("user_email")).setText("ann@example.org");
        // LoadPreferences reads the saved preferences back into the static Settings fields.
        main.mSettings.LoadPreferences();
        // Each field is read by reflection under the name from its pair and must match its box.
        for (int i = 0; i < keyField.length; i += 2)
            assertEquals(keyField[i], ((CheckBoxPreference) screen.findPreference(keyField[i])).isChecked(),
                    Settings.class.getField(keyField[i + 1]).getBoolean(null));
        assertEquals("3gp", Settings.audio_format);
        assertEquals("Ann", Settings.USER_NAME);
        assertEquals("ann@example.org", Settings.USER_ADDRESS);
    }

    @Test
    public void exitEndsTheProcess() throws Exception {
        MainActivity main = Host.start();
        SecurityManager before = System.getSecurityManager();
        // A security manager that allows everything except System.exit, which it turns into an
        // exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.findViewById(R.id.ib_exit).performClick();
            // Reached only if the click did not try to exit.
            fail("no exit");
        } catch (RuntimeException e) {
            Throwable t = e;
            // The exception may arrive wrapped, so the cause chain is walked down to it.
            while (!(t instanceof SecurityException))
                t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            // The previous manager is restored so later tests run with it.
            System.setSecurityManager(before);
        }
        // The static database helper is expected to be cleared on exit.
        assertNull(MainActivity.dbHelper);
    }

    @Test
    public void audioFileFromAnotherAppPlays() throws Exception {
        // Another app's ACTION_VIEW of a WAV file starts playback and sets SaveExtFile.
        Host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(audioFile("first.wav")), "audio/wav"));
        assertTrue(MainActivity.audioManager.IsFilePlaying());
        assertTrue(Settings.SaveExtFile);
    }

    @Test
    public void stopDownloadStopsTheExchangeAndFillsTheProgressBar() throws Exception {
        MainActivity main = Host.start();
        ProgressBar pb = (ProgressBar) main.findViewById(R.id.ProgressBar01);
        // Progress 30 of 100 makes the bar visible.
        main.sendBroadcast(new Intent("pbProgress").putExtra("pbMax", 100).putExtra("pbTotal", 30));
        Host.idle();
        assertEquals(View.VISIBLE, pb.getVisibility());
        // Stop fills the bar to its maximum and hides it.
        main.findViewById(R.id.b_stop_download).performClick();
        Host.idle();
        assertEquals(100, pb.getProgress());
        assertEquals(View.INVISIBLE, pb.getVisibility());
    }

    // ---- helpers ----

    private static Marker marker(String title) {
        // Linear search by title; the first match wins, null if no marker has the title.
        for (Marker m : IDMapView.mMap.getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        return null;
    }

    private static Marker position() {
        // The position marker is the one titled "Marker".
        return marker("Marker");
    }

    private static ImageButton category(MainActivity main, int id) {
        LinearLayout cats = (LinearLayout) main.findViewById(R.id.ll_categories);
        // Buttons are matched by tag, which holds the category id as Integer; Integer.equals also
        // copes with a null tag.
        for (int i = 0; i < cats.getChildCount(); i++)
            if (Integer.valueOf(id).equals(cats.getChildAt(i).getTag()))
                return (ImageButton) cats.getChildAt(i);
        throw new AssertionError("no button for category " + id);
    }

    private static String state(int category) {
        // Reads the state column of the category's row.
        return Host.value("SELECT state FROM categories WHERE _id=?", String.valueOf(category));
    }

    /** The camera settles again where it is, as after a user's drag. */
    private static void idleCamera() throws InterruptedException {
        // Zooming to the current zoom leaves the view unchanged but still ends in a camera-idle
        // event.
        IDMapView.mMap.moveCamera(CameraUpdateFactory.zoomTo(IDMapView.mMap.getCameraPosition().zoom));
        Host.idle();
    }

    /** A touch, then a frame drawn as the display would (the map waits for a clean view). */
    private static void tap(View v, int x, int y) throws InterruptedException {
        Host.touch(v, x, y, x, y);
        View root = v.getRootView();
        // The bitmap is the size of the root view, so the whole tree is drawn once.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // 100 ms of looper time lets work posted with a delay run before the final idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.idle();
    }

    private static Intent broadcast(String action) {
        // The application's shadow records every broadcast sent; the first with the action is
        // returned, null if none.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    private static File audioFile(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 64 zero bytes; the shadow player goes by the media info registered next, not by the
            // content.
            out.write(new byte[64]);
        }
        // Registers the file with the shadow player: 1000 ms long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return f;
    }

    @Test
    public void initMapViewBroadcastsTheCentreItMovedTo() throws Exception {
        MainActivity main = Host.start();
        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.8606, 2.3376), 15f));
        // InitMapView broadcasts locText with the centre it moved to, as string extras.
        main.getMapView().InitMapView();
        Intent last = null;
        // The last matching broadcast is kept, since earlier ones may come from start-up.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("locText".equals(i.getAction()))
                last = i;
        assertNear(MainActivity.cur_location.getLatitude(), MainActivity.cur_location.getLongitude(),
                new LatLng(Double.parseDouble(last.getStringExtra("lat")), Double.parseDouble(last.getStringExtra("lng"))));
    }

    @Test
    public void categoryOneHidesItsMarkersAfterTheAreaWasQueriedAgain() throws Exception {
        MainActivity main = Host.start();
        insert("1", "Info point", null, 4, "Info point", 51.5090, -0.1250, "");
        idleCamera();
        waitFor("a marker for Info point", () -> marker("Info point") != null);
        // The area is queried a second time, the case this test covers.
        idleCamera();
        category(main, 1).performClick();
        // Category 1 hides its marker with alpha 0 rather than removing it, and a second click
        // restores alpha 1.
        assertEquals(0f, marker("Info point").getAlpha(), 0f);
        category(main, 1).performClick();
        assertEquals(1f, marker("Info point").getAlpha(), 0f);
    }

    @Test
    public void screenRestoredFromItsSavedStateShowsItsViewsAndKeepsLocationMode() throws Exception {
        MainActivity main = Host.start();
        Settings.setLocationMode(true);
        Bundle state = new Bundle();
        // The saved bundle is passed to a new activity's setup, as when the screen is recreated.
        main.onSaveInstanceState(state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        Host.idle();
        assertEquals("15", text(again, R.id.b_zoom_text));
        assertTrue(Settings.LOCATION_MODE);
    }

    @Test
    public void areaDownloadAsksTheCellOfARoundPosition() throws Exception {
        MainActivity main = Host.start();
        // A round position, from which the area download is expected to ask for the named cell.
        MainActivity.cur_location.setLatitude(51.5);
        MainActivity.cur_location.setLongitude(-0.12);
        main.DownloadObjects();
        String cell = "id_3_51.50_-0.11_51.50_-0.12";
        // The cell counts as asked either while its request is pending or once its download has
        // been used.
        waitFor(cell, () -> main.mHttpClient.getSentReqAreas().contains(cell) || main.mHttpClient.getUsedDnldAreas().contains(cell));
    }

    @Test
    public void shownMarkersLeaveNoCategoriesCursorOpen() throws Exception {
        Host.start();
        insert("3", "Shown", null, 4, "Shown", 51.5095, -0.1240, "");
        idleCamera();
        waitFor("a marker for Shown", () -> marker("Shown") != null);
        // ShadowCloseGuard records resources dropped without close; none may come from
        // getActiveCategories called within getDisplayObjectsFromArea.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(Arrays.toString(open.getStackTrace()).matches(".*getActiveCategories\\([^)]*\\), [\\w.]*getDisplayObjectsFromArea.*"));
    }
}
