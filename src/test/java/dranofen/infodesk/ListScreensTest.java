package dranofen.infodesk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.tracks.TrackListActivity;
import dranofen.infodesk.web.WebViewActivity;
import net.travelnotes.dranofen.R;

/** The main screen's lists (J22, J23, J24, J27), each opened from its button on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    static ShadowActivity.IntentForResult started;

    /** Clicks a main-screen button and builds the screen it started from that intent. */
    public static <T extends Activity> ActivityController<T> open(MainActivity main, int button, Class<T> cls) throws Exception {
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup();
    }

    /** Hands a closed screen's result to MainActivity, as the system does. */
    public static void deliver(MainActivity main, Activity a) throws Exception {
        assertTrue(a.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        Host.idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && (i == 0 || !done.call()); i++) Host.idle();
        assertTrue(done.call());
    }

    /** An objects row as the app stores one, status 1, with an empty file at path when given. */
    public static void insert(String cat, String fn, File path, int type, String title, double lat, double lng, String owner) throws Exception {
        ContentValues cv = MainActivity.sa.createInsertContentValues(String.valueOf(lat), String.valueOf(lng), cat, fn, 10,
                path == null ? null : path.getPath(), fn, type, title, "DE", "BY", "street", "30");
        cv.put("status", "1");
        cv.put("info_0", "1200");
        cv.put("owner", owner);
        assertTrue(MainActivity.sa.insertDBItem(cv) > 0);
        if (path != null) new FileWriter(path).close();
    }

    public static void assertCentred(double lat, double lng, float zoom) {
        CameraPosition cp = IDMapView.mMap.getCameraPosition();
        assertEquals(lat, cp.target.latitude, 1e-6);
        assertEquals(lng, cp.target.longitude, 1e-6);
        assertEquals(zoom, cp.zoom, 1e-3);
    }

    static <T extends ListActivity> T loaded(final ActivityController<T> c) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().isFinishing() || c.get().getListAdapter() != null && c.get().getListView().getChildCount() > 0;
            }
        });
        return c.get();
    }

    /** The shown row whose title field reads title. */
    static View row(ListActivity a, String title) {
        ListView lv = a.getListView();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.tv_object_title)).getText().toString().equals(title))
                return lv.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    public static String column(String col, String fn) {
        Cursor c = MainActivity.getDB().rawQuery("SELECT " + col + " FROM objects WHERE filename=?", new String[]{fn});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    @Test
    public void categoryListReturnsObject() throws Exception {
        MainActivity main = Host.start();
        insert("4", "bridge.mp3", null, 0, "Old Bridge", 48.1, 11.5, "");
        ObjectListActivity list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        row(list, "Old Bridge").findViewById(R.id.ibPOI).performClick();
        assertEquals(21, shadowOf(list).getResultCode());
        assertEquals(Settings.local_objects_dir.getPath() + "/bridge.mp3", shadowOf(list).getResultIntent().getStringExtra("path"));
        deliver(main, list);
        assertCentred(48.1, 11.5, 17f);
    }

    @Test
    public void categoryPanelRefiltersAndEmptyListCloses() throws Exception {
        MainActivity main = Host.start();
        insert("4", "bridge.mp3", null, 0, "Old Bridge", 48.1, 11.5, "");
        ObjectListActivity list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        assertFalse(list.findViewById(R.id.lo_list_buttons).isShown());
        ViewGroup panel = (ViewGroup) list.findViewById(R.id.checkbox_panel);
        for (int i = 0; i < panel.getChildCount(); i++)
            if (Integer.valueOf(4).equals(panel.getChildAt(i).getTag())) panel.getChildAt(i).performClick();
        Cursor c = ((CursorAdapter) list.getListAdapter()).getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            assertNotEquals("bridge.mp3", c.getString(c.getColumnIndex("filename")));
        MainActivity.getDB().execSQL("UPDATE categories SET state=0");
        list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.no_files_caution), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesReturnFavorite() throws Exception {
        MainActivity main = Host.start();
        insert("4", "fav.mp3", new File(Settings.local_objects_dir, "fav.mp3"), 0, "Fav", 48.2, 11.5, "");
        MainActivity.getDB().execSQL("INSERT INTO favorites(filename) VALUES('fav.mp3')");
        FavoritesListActivity list = loaded(open(main, R.id.ib_wiki_list, FavoritesListActivity.class));
        row(list, "Fav").findViewById(R.id.ibPOI).performClick();
        assertEquals(16, shadowOf(list).getResultCode());
        assertEquals("fav.mp3", shadowOf(list).getResultIntent().getStringExtra("filename"));
        deliver(main, list);
        assertCentred(48.2, 11.5, 17f);
    }

    @Test
    public void favoritesDeleteKeepsResultAndDonateOpensWeb() throws Exception {
        MainActivity main = Host.start();
        File f = new File(Settings.local_objects_dir, "a.mp3");
        insert("4", "a.mp3", f, 0, "A", 48.1, 11.5, "");
        insert("4", "b.mp3", new File(Settings.local_objects_dir, "b.mp3"), 0, "B", 48.2, 11.5, "");
        MainActivity.getDB().execSQL("INSERT INTO favorites(filename) VALUES('a.mp3'), ('b.mp3')");
        ActivityController<FavoritesListActivity> c = open(main, R.id.ib_wiki_list, FavoritesListActivity.class);
        row(loaded(c), "A").findViewById(R.id.checkedView).performClick();
        c.get().OnDelete(null);
        assertFalse(f.exists());
        FavoritesListActivity list = loaded(c);
        assertEquals(1, list.getListAdapter().getCount());
        row(list, "B").findViewById(R.id.ibPOI).performClick();
        deliver(main, list);
        assertCentred(48.2, 11.5, 17f);
        list = loaded(open(main, R.id.ib_wiki_list, FavoritesListActivity.class));
        list.OnClickDonate(null);
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notesListPlaysNote() throws Exception {
        MainActivity main = Host.start();
        File f = new File(Settings.local_audio_dir, "note.3gp");
        insert("0", "note.3gp", f, 1, "Note", 48.3, 11.5, "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        RecordListActivity list = loaded(open(main, R.id.ib_record_list, RecordListActivity.class));
        row(list, "Note").findViewById(R.id.ibPOI).performClick();
        assertEquals(6, shadowOf(list).getResultCode());
        deliver(main, list);
        assertTrue(MainActivity.audioManager.IsFilePlaying());
        assertEquals(48.3, IDMapView.mMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void notesCheckedRowsArePublishedAndDeleted() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "N1", 48.1, 11.5, "");
        insert("0", "n2.3gp", null, 1, "N2", 48.2, 11.5, "");
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        row(loaded(c), "N2").findViewById(R.id.checkedView).performClick();
        c.get().OnPublish(null);
        assertEquals("3", column("status", "n2.3gp"));
        assertEquals("1", column("status", "n1.3gp"));
        c = open(main, R.id.ib_record_list, RecordListActivity.class);
        row(loaded(c), "N1").findViewById(R.id.checkedView).performClick();
        View delete = ((ViewGroup) c.get().findViewById(R.id.lo_list_buttons)).getChildAt(0);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(column("status", "n1.3gp"));
        RecordListActivity list = loaded(c);
        assertEquals(1, list.getListAdapter().getCount());
        row(list, "N2").findViewById(R.id.ibPOI).performClick();
        deliver(main, list);
        assertEquals(6, shadowOf(list).getResultCode());
    }

    @Test
    public void notesTitleEditIsSavedAndDonateOpensPayPal() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "N1", 48.1, 11.5, "me@example.org");
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        EditText title = (EditText) row(loaded(c), "N1").findViewById(R.id.tv_object_title);
        title.requestFocus();
        title.setText("Renamed");
        View donate = row(c.get(), "Renamed").findViewById(R.id.ib_donate);
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("web_address").contains("business=me@example.org"));
        c.destroy();
        assertEquals("Renamed", column("title", "n1.3gp"));
    }

    static File track(String fn, double lat) throws Exception {
        File f = new File(Settings.local_tracks_dir, fn);
        insert("14", fn, f, 5, "", lat, 11.5, "");
        FileWriter w = new FileWriter(f);
        w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"" + lat + "\" lon=\"11.5\"/>"
                + "<trkpt lat=\"" + (lat + 0.01) + "\" lon=\"11.51\"/></trkseg></trk></gpx>");
        w.close();
        return f;
    }

    @Test
    public void trackListPlaysTrack() throws Exception {
        MainActivity main = Host.start();
        File f = track("walk.gpx", 48.1);
        TrackListActivity list = loaded(open(main, R.id.ib_track_list, TrackListActivity.class));
        assertEquals(list.getString(R.string.walks_list), list.getTitle().toString());
        assertTrue(((TextView) row(list, "walk.gpx").findViewById(R.id.tv_object_info)).getText().toString().contains("1200"));
        row(list, "walk.gpx").findViewById(R.id.ibPOI).performClick();
        assertEquals(f.getPath(), shadowOf(list).getResultIntent().getStringExtra("trackpath"));
        deliver(main, list);
        assertTrue(MainActivity.trackManager.isPlaying);
    }

    @Test
    public void trackListDeletesCheckedRowAndStillReturns() throws Exception {
        MainActivity main = Host.start();
        File a = track("a.gpx", 48.1);
        track("b.gpx", 48.2);
        ActivityController<TrackListActivity> c = open(main, R.id.ib_track_list, TrackListActivity.class);
        row(loaded(c), "a.gpx").findViewById(R.id.filename).performClick();
        c.get().OnDelete(c.get().getListView());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(a.exists());
        assertNull(column("status", "a.gpx"));
        TrackListActivity list = loaded(c);
        assertEquals(1, list.getListAdapter().getCount());
        row(list, "b.gpx").findViewById(R.id.ibPOI).performClick();
        deliver(main, list);
        assertEquals(8, shadowOf(list).getResultCode());
        assertTrue(MainActivity.trackManager.isPlaying);
    }

    @Test
    public void trackListPublishesCheckedRowAndSavesTitle() throws Exception {
        MainActivity main = Host.start();
        track("a.gpx", 48.1);
        ActivityController<TrackListActivity> c = open(main, R.id.ib_track_list, TrackListActivity.class);
        EditText title = (EditText) row(loaded(c), "a.gpx").findViewById(R.id.tv_object_title);
        title.requestFocus();
        title.setText("Morning walk");
        row(c.get(), "Morning walk").findViewById(R.id.checkedView).performClick();
        c.get().OnPublish(null);
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals("3", column("status", "a.gpx"));
        assertEquals("Morning walk", column("title", "a.gpx"));
    }
}
