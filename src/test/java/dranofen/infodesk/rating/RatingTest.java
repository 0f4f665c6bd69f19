/*
 * Tests the rating flow against the app's SQLite tables. setUp starts the host, inserts two places
 * into objects and turns location mode on. stayAt feeds a GPS fix through the shadow
 * LocationManager and lets the position finish moving, after which the app opens or advances a
 * rating row for a nearby place. since back-dates that row's input_date so the stay looks long
 * enough to ask for a rank. rankDialogFor confirms the latest dialog is an open RankDialog titled
 * with the place. The list tests seed rating rows directly and open RatingListActivity from its
 * button.
 */
package dranofen.infodesk.rating;

import static dranofen.infodesk.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.service.LocationService;
import net.travelnotes.dranofen.R;

/** Ratings: staying near a place asks for a rank (J30), the rank dialog (J29), the rating list (J28). */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * Each filename carries the same coordinates as its place row below and the fixes the tests
     * send.
     */
    private static final String CAFE = "51.5001_-0.1201h", HOTEL = "51.5101_-0.1301h";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Host.start();
        // The two places differ in category; surveyRules shows the hotel needs
        // rating_hotel_minutes of stay, while the cafe is asked after rating_food_minutes.
        place(CAFE, 51.5001, -0.1201, 4, "Cafe");
        place(HOTEL, 51.5101, -0.1301, 2, "Hotel");
        Settings.setLocationMode(true);
    }

    /** RankDialog closes itself on a 60 s timer: a dialog left open would be dismissed inside a later test. */
    @After
    public void tearDown() throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Lets any work queued by the dismissals run before the next test starts.
        Host.idle();
    }

    private void place(String fn, double lat, double lng, int cat, String title) {
        // Status 1 is written into the SQL text; the other five columns come from the bind array
        // in order.
        MainActivity.getDB().execSQL("INSERT INTO objects (filename, latitude, longitude, category, title, status) VALUES (?,?,?,?,?,1)",
                new Object[] {fn, lat, lng, cat, title});
    }

    /** The device reports a GPS fix at lat/lng: LocationService moves the position there along its path. */
    private void stayAt(double lat, double lng) throws Exception {
        // The fix must reach the service's own listener, so the wait below checks that this
        // listener is registered for gps before the fix is simulated.
        LocationService ls = MainActivity.mIDServiceManager.getService().mLocationService;
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        waitFor("a location request", () -> shadowOf(lm).getLocationUpdateListeners("gps").contains(ls.mGpsLocationListener));
        Location fix = Host.fix(lat, lng);
        // A nonzero speed is set; ServiceTest shows a fix's speed becomes Settings.CUR_SPEED.
        fix.setSpeed(10f);
        fix.setAccuracy(10f);
        shadowOf(lm).simulateLocation(fix);
        // Ten seconds of looper time let the position travel its path to the fix; the assertion
        // then checks cur_location arrived there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.idle();
        assertEquals(lat, MainActivity.cur_location.getLatitude(), 1e-9);
    }

    /** Time passes: the stay near fn began minutes ago. */
    private void since(String fn, int minutes) {
        // input_date is in seconds, so subtracting minutes*60 moves the start of the stay into the
        // past; for example, minutes = 31 stores the current seconds minus 1860.
        MainActivity.getDB().execSQL("UPDATE rating SET input_date=? WHERE filename=?",
                new Object[] {System.currentTimeMillis() / 1000 - minutes * 60, fn});
    }

    private RankDialog rankDialogFor(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that is already closed, so isShowing confirms it is
        // still open.
        assertTrue(d instanceof RankDialog && d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.tvRank)).getText().toString());
        return (RankDialog) d;
    }

    @Test
    public void stayingNearAPlaceAsksForARank() throws Exception {
        // The first fix near the cafe only opens a pending row with approved_date NULL, because
        // the stay has just begun.
        stayAt(51.5001, -0.1201);
        assertEquals("1", value("SELECT count(*) FROM rating WHERE filename=? AND approved_date IS NULL", CAFE));
        // After back-dating past the food limit, a second fix near the same place approves the row
        // and shows the dialog.
        since(CAFE, Settings.rating_food_minutes + 1);
        stayAt(51.5001, -0.1201);
        RankDialog dlg = rankDialogFor("Cafe");
        assertNotNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
        // J29: the stars store my_rank at once; the record button records a voice note, the second press saves it and closes
        ((RatingBar) dlg.findViewById(R.id.rbObject)).setRating(4);
        assertEquals(4.0, Double.parseDouble(value("SELECT my_rank FROM rating WHERE filename=?", CAFE)), 0);
        // The first press starts recording into the file audioManager hands out.
        dlg.findViewById(R.id.ib_tn).performClick();
        assertTrue(MainActivity.audioManager.isRecording);
        File note = MainActivity.audioManager.getAudioFile();
        try (FileOutputStream fo = new FileOutputStream(note)) {
            fo.write(new byte[100]); // the microphone's bytes: Robolectric's recorder writes none
        }
        // The second press stops and saves; idle lets the save and the status text run before the
        // checks.
        dlg.findViewById(R.id.ib_tn).performClick();
        Host.idle();
        assertFalse(MainActivity.audioManager.isRecording || dlg.isShowing());
        // The saved note gets its own objects row with status 3, keyed by the file's name.
        assertEquals("the note has its own row", note.getPath(), value("SELECT filepath FROM objects WHERE filename=? AND status=3", note.getName()));
        assertEquals("File " + note.getName() + " was saved.", text(main, R.id.tv_status));
    }

    @Test
    public void surveyRules() throws Exception {
        stayAt(51.5001, -0.1201);
        // Both places now have pending rows, since the cafe's stay was still open when the
        // position moved on.
        stayAt(51.5101, -0.1301); // the path starts at the cafe, whose stay has only begun
        since(HOTEL, Settings.rating_food_minutes + 1);
        since(CAFE, Settings.rating_food_minutes + 1);
        // Past the food limit only, a fix at the hotel still leaves it unapproved.
        stayAt(51.5101, -0.1301);
        assertNull("a hotel waits a day", value("SELECT approved_date FROM rating WHERE filename=?", HOTEL));
        since(HOTEL, Settings.rating_hotel_minutes + 1);
        stayAt(51.5101, -0.1301);
        // While the hotel dialog is open, a fix at the overdue cafe neither adds a second row nor
        // approves the existing one.
        RankDialog dlg = rankDialogFor("Hotel");
        stayAt(51.5001, -0.1201);
        assertEquals("one survey at a time, no second row", "1", value("SELECT count(*) FROM rating WHERE filename=?", CAFE));
        assertNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
        // Closing the dialog frees the survey, so the next fix at the cafe opens the cafe's
        // dialog.
        dlg.dismiss();
        Host.idle();
        stayAt(51.5001, -0.1201);
        rankDialogFor("Cafe");
    }

    @Test
    public void setTimerAsksForThePlaceStillNearAfterFiveSeconds() throws Exception {
        Location cafe = Host.fix(51.5001, -0.1201);
        // gps_location is placed at the cafe so the delayed check inside SetTimer still finds the
        // cafe near.
        MainActivity.gps_location = new Location(cafe);
        // A pending hotel row with input_date 1 that must stay unapproved, so only the place
        // passed to SetTimer is surveyed.
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date) VALUES (?, 1)", new Object[] {HOTEL});
        new RaitingManager(main, cafe).SetTimer(CAFE, "Cafe");
        // Polls until the delayed check has shown the dialog.
        waitFor("the rank dialog", () -> ShadowDialog.getLatestDialog() instanceof RankDialog);
        rankDialogFor("Cafe");
        assertNotNull(value("SELECT approved_date FROM rating WHERE filename=?", CAFE));
        assertNull(value("SELECT approved_date FROM rating WHERE filename=?", HOTEL));
    }

    private RatingListActivity openList() throws Exception {
        // Seeds one uploaded cafe row with rank 4 and an upload date, plus one pending hotel row;
        // the assertions on children 0 and 1 expect the pending row first.
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date, approved_date, my_rank, upload_date) VALUES (?, 1, 2, 4, '2024-05-06 10:00:00')", new Object[] {CAFE});
        MainActivity.getDB().execSQL("INSERT INTO rating (filename, input_date) VALUES (?, 1)", new Object[] {HOTEL});
        RatingListActivity list = open(main, R.id.ib_rating_list, RatingListActivity.class).get();
        waitFor("the list", () -> list.getListView().getAdapter() != null);
        // populateItems lays the adapter's rows out as child views, so getChildAt works.
        shadowOf(list.getListView()).populateItems();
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
        // Only the date part of upload_date is shown.
        assertEquals("2024-05-06", ((TextView) uploaded.findViewById(R.id.tv_upload_date)).getText().toString());
        uploaded.findViewById(R.id.ibPOI).performClick();
        // The POI button finishes the list with result code 19; deliver hands that result to main,
        // which must centre the map on the cafe at zoom 15.
        assertEquals(19, shadowOf(list).getResultCode());
        deliver(main, list);
        assertCentred(51.5001, -0.1201, 15f);
    }

    @Test
    public void onlyAPendingRowOpensTheRankDialog() throws Exception {
        RatingListActivity list = openList();
        // Counted before the clicks so any new dialog would show up as a change in size.
        int before = ShadowDialog.getShownDialogs().size();
        // Child 1 is the uploaded cafe row: clicking it keeps the list open and adds no dialog.
        list.getListView().getChildAt(1).performClick();
        assertFalse(list.isFinishing());
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        // Child 0 is the pending hotel row: clicking it opens the hotel's rank dialog and finishes
        // the list.
        list.getListView().getChildAt(0).performClick();
        rankDialogFor("Hotel");
        assertTrue(list.isFinishing());
    }

    @Test
    public void setTimerWithLocationModeOffLeavesLaterSurveysFree() throws Exception {
        Settings.setLocationMode(false);
        new RaitingManager(main, Host.fix(51.5001, -0.1201)).SetTimer(CAFE, "Cafe");
        // With location mode off, the wait ends once the delayed check has cleared isShowSurvey;
        // the rest shows a later stay still gets its dialog.
        waitFor("the check after 5 s", () -> !RaitingManager.isShowSurvey);
        Settings.setLocationMode(true);
        since(CAFE, Settings.rating_food_minutes + 1);
        stayAt(51.5001, -0.1201);
        rankDialogFor("Cafe");
    }
}
