package dranofen.infodesk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDMapView;
import net.travelnotes.dranofen.R;

/** Ratings: staying near a place asks for a rank (J30), the rank dialog (J29), the rating list (J28). */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private static final String CAFE = "51.5001_-0.1201h", HOTEL = "51.5101_-0.1301h";
    private MainActivity main;
    private Intent listIntent;

    @Before
    public void setUp() throws Exception {
        main = Host.start();
        RaitingManager.isShowSurvey = false;
        place(CAFE, 51.5001, -0.1201, 4, "Cafe");
        place(HOTEL, 51.5101, -0.1301, 2, "Hotel");
        Settings.LOCATION_MODE = true;
    }

    /** RankDialog closes itself on a 60 s timer: a dialog left open would be dismissed inside a later test. */
    @After
    public void tearDown() throws Exception {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        Host.idle();
    }

    private void place(String fn, double lat, double lng, int cat, String title) {
        MainActivity.getDB().execSQL("INSERT INTO objects (filename, latitude, longitude, category, title, status) VALUES (?,?,?,?,?,1)",
                new Object[] {fn, lat, lng, cat, title});
    }

    /** The device reports the user at lat/lng, as a location fix reaches MainActivity. */
    private void stayAt(double lat, double lng) throws Exception {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        main.SetCurLocation(loc);
        main.LocationChange(loc);
        Host.idle();
    }

    /** Time passes: the stay near fn began minutes ago. */
    private void since(String fn, int minutes) {
        MainActivity.getDB().execSQL("UPDATE rating SET input_date=? WHERE filename=?",
                new Object[] {System.currentTimeMillis() / 1000 - minutes * 60, fn});
    }

    private String value(String sql, String... args) {
        Cursor c = MainActivity.getDB().rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    private RankDialog rankDialogFor(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RankDialog && d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.tvRank)).getText().toString());
        return (RankDialog) d;
    }

    @Test
    public void stayingNearAPlaceAsksForARank() throws Exception {
        stayAt(51.5001, -0.1201);
        assertEquals("1", value("SELECT count(*) FROM rating WHERE filename=? AND approved_date IS NULL", CAFE));
        since(CAFE, Settings.rating_food_minutes + 1);
        stayAt(51.5001, -0.1201);
        rankDialogFor("Cafe");
        assertNotNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
    }

    @Test
    public void surveyRules() throws Exception {
        stayAt(51.5101, -0.1301);
        stayAt(51.5001, -0.1201);
        since(HOTEL, Settings.rating_food_minutes + 1);
        since(CAFE, Settings.rating_food_minutes + 1);
        stayAt(51.5101, -0.1301);
        assertNull("a hotel waits a day", value("SELECT approved_date FROM rating WHERE filename=?", HOTEL));
        since(HOTEL, Settings.rating_hotel_minutes + 1);
        stayAt(51.5101, -0.1301);
        RankDialog dlg = rankDialogFor("Hotel");
        stayAt(51.5001, -0.1201);
        assertEquals("one survey at a time, no second row", "1", value("SELECT count(*) FROM rating WHERE filename=?", CAFE));
        assertNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
        dlg.dismiss();
        Host.idle();
        stayAt(51.5001, -0.1201);
        rankDialogFor("Cafe");
    }

    @Test
    public void setTimerAsksForThePlaceStillNearAfterFiveSeconds() throws Exception {
        Location cafe = new Location("gps");
        cafe.setLatitude(51.5001);
        cafe.setLongitude(-0.1201);
        MainActivity.gps_location = new Location(cafe);
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date) VALUES (?, 1)", new Object[] {HOTEL});
        new RaitingManager(main, cafe).SetTimer(CAFE, "Cafe");
        Thread.sleep(5500);
        Host.idle();
        rankDialogFor("Cafe");
        assertNotNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
        assertNull(value("SELECT approved_date FROM rating WHERE filename=?", HOTEL));
    }

    @Test
    public void rankAndVoiceNoteAreStored() throws Exception {
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date, approved_date) VALUES (?, 1, 2)", new Object[] {CAFE});
        RankDialog dlg = new RankDialog(main, CAFE, "Cafe");
        dlg.show();
        ((RatingBar) dlg.findViewById(R.id.rbObject)).setRating(4);
        assertEquals(4.0, Double.parseDouble(value("SELECT my_rank FROM rating WHERE filename=?", CAFE)), 0);
        dlg.findViewById(R.id.ib_tn).performClick();
        assertTrue(MainActivity.audioManager.isRecording);
        dlg.findViewById(R.id.ib_tn).performClick();
        Host.idle();
        assertFalse(MainActivity.audioManager.isRecording || dlg.isShowing());
        assertEquals("File " + CAFE + " was saved.", ((TextView) main.findViewById(R.id.tv_status)).getText().toString());
    }

    private RatingListActivity openList() throws Exception {
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date, approved_date, my_rank, upload_date) VALUES (?, 1, 2, 4, '2024-05-06 10:00:00')", new Object[] {CAFE});
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date) VALUES (?, 1)", new Object[] {HOTEL});
        main.OnClickRatingList(null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(19, started.requestCode);
        listIntent = started.intent;
        RatingListActivity list = Robolectric.buildActivity(RatingListActivity.class, listIntent).setup().get();
        ListView lv = list.getListView();
        for (int i = 0; i < 50 && lv.getAdapter() == null; i++) Host.idle();
        shadowOf(lv).populateItems();
        return list;
    }

    @Test
    public void ratingListShowsRanksAndCentresTheMap() throws Exception {
        RatingListActivity list = openList();
        ListView lv = list.getListView();
        assertEquals(2, lv.getChildCount());
        android.view.View uploaded = lv.getChildAt(1);
        assertEquals("Cafe", ((TextView) uploaded.findViewById(R.id.tv_object_title)).getText().toString());
        assertEquals(4f, ((RatingBar) uploaded.findViewById(R.id.rb_stars)).getRating(), 0);
        assertEquals("2024-05-06", ((TextView) uploaded.findViewById(R.id.tv_upload_date)).getText().toString());
        uploaded.findViewById(R.id.ibPOI).performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), result);
        assertEquals(51.5001, IDMapView.mMap.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-0.1201, IDMapView.mMap.getCameraPosition().target.longitude, 1e-4);
        assertEquals(15f, IDMapView.mMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void onlyAPendingRowOpensTheRankDialog() throws Exception {
        RatingListActivity list = openList();
        int before = ShadowDialog.getShownDialogs().size();
        list.getListView().getChildAt(1).performClick();
        assertFalse(list.isFinishing());
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        list.getListView().getChildAt(0).performClick();
        rankDialogFor("Hotel");
        assertTrue(list.isFinishing());
    }
}
