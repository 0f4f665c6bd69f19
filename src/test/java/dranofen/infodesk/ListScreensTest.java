package dranofen.infodesk;

import static dranofen.infodesk.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.tracks.TrackListActivity;
import dranofen.infodesk.web.WebViewActivity;
import net.travelnotes.dranofen.R;

/** The main screen's lists (J22, J23, J24, J27), each opened from its button on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Finishing also ends the wait, so a screen that closes itself on an empty result still
     * returns instead of waiting forever. Otherwise it needs an adapter and at least one attached
     * row view. It returns the activity in either case.
     */
    static <T extends ListActivity> T loaded(ActivityController<T> c) throws Exception {
        waitFor("the list", () -> c.get().isFinishing() || c.get().getListAdapter() != null && c.get().getListView().getChildCount() > 0);
        return c.get();
    }

    /** The shown row whose title field reads title. */
    static View row(ListActivity a, String title) {
        // Only rows that currently have a view are searched, so a row scrolled out of sight is not
        // found. With duplicate titles the first shown match wins.
        ListView lv = a.getListView();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.tv_object_title)).getText().toString().equals(title))
                return lv.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    @Test
    public void categoryListReturnsObject() throws Exception {
        MainActivity main = Host.start();
        // The arguments are category, filename, file, status, title, latitude, longitude and a
        // last text field. The status reading back as inserted, and the category=14 query on track
        // rows, bear out the first and fourth positions.
        insert("4", "bridge.mp3", null, 0, "Old Bridge", 48.1, 11.5, "");
        ObjectListActivity list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        row(list, "Old Bridge").findViewById(R.id.ibPOI).performClick();
        // A category row's icon returns code 21 and a path built from the objects folder plus the
        // filename, even though no file was passed here.
        assertEquals(21, shadowOf(list).getResultCode());
        assertEquals(Settings.local_objects_dir.getPath() + "/bridge.mp3", shadowOf(list).getResultIntent().getStringExtra("path"));
        // Handing the result back to main centres the map on the row's coordinates at zoom 17.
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
        // After the toggle, the adapter's cursor must no longer contain bridge.mp3.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            assertNotEquals("bridge.mp3", c.getString(c.getColumnIndex("filename")));
        // With every category's state at 0 the reopened list has no rows. It finishes and toasts
        // no_files_caution, and loaded returns only because it is finishing.
        MainActivity.getDB().execSQL("UPDATE categories SET state=0");
        list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.no_files_caution), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesDeleteKeepsResultAndDonateOpensWeb() throws Exception {
        MainActivity main = Host.start();
        File f = new File(Settings.local_objects_dir, "a.mp3");
        insert("4", "a.mp3", f, 0, "A", 48.1, 11.5, "");
        insert("4", "b.mp3", new File(Settings.local_objects_dir, "b.mp3"), 0, "B", 48.2, 11.5, "");
        // Both objects are listed as favorites, so the screen starts with two rows.
        MainActivity.getDB().execSQL("INSERT INTO favorites(filename) VALUES('a.mp3'), ('b.mp3')");
        ActivityController<FavoritesListActivity> c = open(main, R.id.ib_wiki_list, FavoritesListActivity.class);
        row(loaded(c), "A").findViewById(R.id.checkedView).performClick();
        // On this screen OnDelete is called directly with no view and no confirmation dialog. It
        // removes A's file and its row.
        c.get().OnDelete(null);
        assertFalse(f.exists());
        // Waiting again on the same controller picks up the reloaded list.
        FavoritesListActivity list = loaded(c);
        assertEquals(1, list.getListAdapter().getCount());
        row(list, "B").findViewById(R.id.ibPOI).performClick();
        // A favorite's icon returns code 16 with the filename, not a full path.
        assertEquals(16, shadowOf(list).getResultCode());
        assertEquals("b.mp3", shadowOf(list).getResultIntent().getStringExtra("filename"));
        deliver(main, list);
        assertCentred(48.2, 11.5, 17f);
        list = loaded(open(main, R.id.ib_wiki_list, FavoritesListActivity.class));
        list.OnClickDonate(null);
        // The started activity is read from main's shadow queue.
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notesCheckedRowsArePublishedAndDeletedAndTheIconPlaysANote() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "N1", 48.1, 11.5, "");
        File n2 = new File(Settings.local_audio_dir, "n2.3gp");
        insert("0", "n2.3gp", n2, 1, "N2", 48.2, 11.5, "");
        // Registers a 5000 ms duration for n2's path, so the shadow media player can prepare and
        // play that note later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(n2.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        row(loaded(c), "N2").findViewById(R.id.checkedView).performClick();
        ((ViewGroup) c.get().findViewById(R.id.lo_list_buttons)).getChildAt(1).performClick();
        assertEquals("3", status("n2.3gp"));
        assertEquals("1", status("n1.3gp"));
        c = open(main, R.id.ib_record_list, RecordListActivity.class);
        row(loaded(c), "N1").findViewById(R.id.checkedView).performClick();
        // The first button in the bar deletes. It asks for confirmation, and idling after the
        // positive click lets the deletion finish before the row is checked.
        View delete = ((ViewGroup) c.get().findViewById(R.id.lo_list_buttons)).getChildAt(0);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(status("n1.3gp"));
        RecordListActivity list = loaded(c);
        assertEquals(1, list.getListAdapter().getCount());
        row(list, "N2").findViewById(R.id.ibPOI).performClick();
        // A note's icon returns code 6. Delivering it starts playback and moves the camera near
        // the note, with no zoom check.
        assertEquals(6, shadowOf(list).getResultCode());
        deliver(main, list);
        assertTrue(MainActivity.audioManager.IsFilePlaying());
        assertNear(48.2, 11.5, IDMapView.mMap.getCameraPosition().target);
    }

    @Test
    public void notesTitleEditIsSavedAndDonateOpensPayPal() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "N1", 48.1, 11.5, "me@example.org");
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        EditText title = (EditText) row(loaded(c), "N1").findViewById(R.id.tv_object_title);
        // The title field takes focus before the text changes, as in a user edit. The row is then
        // found by its new title.
        title.requestFocus();
        title.setText("Renamed");
        View donate = row(c.get(), "Renamed").findViewById(R.id.ib_donate);
        // The donate button shows for a row whose last text field is non-empty. Its click starts a
        // web address carrying that value as business.
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("web_address").contains("business=me@example.org"));
        c.destroy();
        // The title is read only after the screen is destroyed, when the edit is expected in the
        // table.
        assertEquals("Renamed", value("SELECT title FROM objects WHERE filename=?", "n1.3gp"));
    }

    /**
     * Returns the status column as text, or null when no row has that filename.
     */
    static String status(String fn) {
        return value("SELECT status FROM objects WHERE filename=?", fn);
    }

    static File track(String fn, double lat) throws Exception {
        // Inserts a category 14 row with status 5 and an empty title, then writes a GPX file of
        // two track points. The second point lies 0.01 degrees north and 0.01 degrees east of the
        // first.
        File f = new File(Settings.local_tracks_dir, fn);
        insert("14", fn, f, 5, "", lat, 11.5, "");
        FileWriter w = new FileWriter(f);
        w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"" + lat + "\" lon=\"11.5\"/>"
                + "<trkpt lat=\"" + (lat + 0.01) + "\" lon=\"11.51\"/></trkseg></trk></gpx>");
        w.close();
        return f;
    }

    @Test
    public void trackListDeletesCheckedRowAndPlaysAnother() throws Exception {
        MainActivity main = Host.start();
        File a = track("a.gpx", 48.1);
        File b = track("b.gpx", 48.2);
        ActivityController<TrackListActivity> c = open(main, R.id.ib_track_list, TrackListActivity.class);
        // Tracks have empty titles, yet row finds them by filename, so the title field shows the
        // filename. On this screen the filename view is what toggles the check.
        row(loaded(c), "a.gpx").findViewById(R.id.filename).performClick();
        // Here OnDelete takes the list view, and a confirmation dialog precedes the deletion.
        c.get().OnDelete(c.get().getListView());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(a.exists());
        assertNull(status("a.gpx"));
        TrackListActivity list = loaded(c);
        assertEquals(list.getString(R.string.walks_list), list.getTitle().toString());
        assertEquals(1, list.getListAdapter().getCount());
        // The info line of the remaining track must mention 1200.
        assertTrue(((TextView) row(list, "b.gpx").findViewById(R.id.tv_object_info)).getText().toString().contains("1200"));
        row(list, "b.gpx").findViewById(R.id.ibPOI).performClick();
        // A track's icon returns code 8 with the file path as trackpath. Delivering it starts
        // track playback.
        assertEquals(8, shadowOf(list).getResultCode());
        assertEquals(b.getPath(), shadowOf(list).getResultIntent().getStringExtra("trackpath"));
        deliver(main, list);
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
        // Publishing closes the screen. Destroying it afterwards is what lets the renamed title be
        // read back from the table.
        c.get().OnPublish(null);
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals("3", status("a.gpx"));
        assertEquals("Morning walk", value("SELECT title FROM objects WHERE filename=?", "a.gpx"));
    }

    /** Rows scrolled out of sight give their views to other rows: each shows its own row, and the checked row is deleted. */
    @Test
    public void trackListRowsKeepTheirOwnDataWhenTheirViewsAreRecycled() throws Exception {
        MainActivity main = Host.start();
        // Creates twenty tracks, ta.gpx to tt.gpx, at latitudes 48.10 to 48.29. That is more than
        // one screen, so row views get reused.
        for (int i = 0; i < 20; i++) track("t" + (char) ('a' + i) + ".gpx", 48.1 + i * 0.01);
        ActivityController<TrackListActivity> c = open(main, R.id.ib_track_list, TrackListActivity.class);
        ListView lv = loaded(c).getListView();
        // At the start, children 0 and 1 are list positions 0 and 1.
        EditText checked = (EditText) lv.getChildAt(0).findViewById(R.id.tv_object_title);
        EditText edited = (EditText) lv.getChildAt(1).findViewById(R.id.tv_object_title);
        String checkedName = checked.getText().toString(), editedName = edited.getText().toString();
        lv.getChildAt(0).findViewById(R.id.checkedView).performClick();
        edited.requestFocus();
        edited.setText("Renamed");
        // The first jump fills the list with new views; the second binds the first screen's views to other rows.
        for (int p = 8; p <= 16; p += 8) {
            lv.setSelection(p);
            Host.idle();
        }
        // Each shown title field's tag must equal the filename at its list position, that is the
        // first visible position plus the child index.
        Cursor cur = ((CursorAdapter) lv.getAdapter()).getCursor();
        for (int i = 0; i < lv.getChildCount(); i++) {
            cur.moveToPosition(lv.getFirstVisiblePosition() + i);
            assertEquals(cur.getString(cur.getColumnIndex("filename")), lv.getChildAt(i).findViewById(R.id.tv_object_title).getTag());
        }
        // Only the originally checked track is deleted, even though its old view now shows another
        // row. That leaves 19 of the 20 category 14 rows.
        c.get().OnDelete(lv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(status(checkedName));
        assertEquals("19", value("SELECT count(*) FROM objects WHERE category=14"));
        c.destroy();
        // The rename made before scrolling still reaches the edited row's table entry after
        // destroy.
        assertEquals("Renamed", value("SELECT title FROM objects WHERE filename=?", editedName));
    }

    /** Scrolls to the last row as a finger does: each shown row then reads its own row's title, unchecked. */
    static void scrolledRowsShowTheirOwnTitles(ListActivity a) throws Exception {
        // Each step scrolls a third of the list's height and then idles so reused views are
        // rebound. The list must therefore be laid out with some height. If the whole list already
        // fits, no scrolling happens.
        ListView lv = a.getListView();
        while (lv.getLastVisiblePosition() < lv.getCount() - 1) {
            lv.scrollListBy(lv.getHeight() / 3);
            Host.idle();
        }
        Cursor c = ((CursorAdapter) a.getListAdapter()).getCursor();
        for (int i = 0; i < lv.getChildCount(); i++) {
            c.moveToPosition(lv.getFirstVisiblePosition() + i);
            // The title is compared with the cursor's title column, and every reached row must be
            // unchecked, because the only checked row was scrolled away.
            assertEquals(c.getString(c.getColumnIndex("title")), ((TextView) lv.getChildAt(i).findViewById(R.id.tv_object_title)).getText().toString());
            assertFalse(((CheckedTextView) lv.getChildAt(i).findViewById(R.id.checkedView)).isChecked());
        }
    }

    @Test
    public void favoritesScrolledAfterACheckAndAFocusDeleteTheCheckedRow() throws Exception {
        MainActivity main = Host.start();
        for (int i = 0; i < 20; i++) {
            // Filenames run f0 to f19 with titles F0 to F19. Latitudes step by 0.01, from 48.00 to
            // 48.19.
            insert("4", "f" + i + ".mp3", new File(Settings.local_objects_dir, "f" + i + ".mp3"), 0, "F" + i, 48.0 + i / 100.0, 11.5, "");
            MainActivity.getDB().execSQL("INSERT INTO favorites(filename) VALUES(?)", new Object[] {"f" + i + ".mp3"});
        }
        ActivityController<FavoritesListActivity> c = open(main, R.id.ib_wiki_list, FavoritesListActivity.class);
        View first = loaded(c).getListView().getChildAt(0);
        String checked = ((TextView) first.findViewById(R.id.tv_object_title)).getText().toString();
        first.findViewById(R.id.checkedView).performClick();
        // Focus stays on the checked row's title while that row's view is reused by others.
        first.findViewById(R.id.tv_object_title).requestFocus();
        scrolledRowsShowTheirOwnTitles(c.get());
        c.get().OnDelete(null);
        for (int i = 0; i < 20; i++)
            assertEquals("F" + i, !("F" + i).equals(checked), new File(Settings.local_objects_dir, "f" + i + ".mp3").exists());
    }

    @Test
    public void categoryListWithAnIconlessLastCategoryLoadsAndScrolledRowsShowTheirOwn() throws Exception {
        MainActivity main = Host.start();
        // The new category gets only an id and a priority, so its other columns take their
        // defaults.
        MainActivity.getDB().execSQL("INSERT INTO categories(_id, priority) VALUES(15, 200)");
        for (int i = 0; i < 20; i++)
            insert("4", "o" + i + ".mp3", null, 0, "O" + i, 48.0 + i / 100.0, 11.5, "");
        ObjectListActivity list = loaded(open(main, R.id.ib_cat_list, ObjectListActivity.class));
        // A start whose service is bound before the first camera idle downloads its area too, so the 20 rows inserted here are counted.
        Cursor rows = ((CursorAdapter) list.getListAdapter()).getCursor();
        int listed = 0;
        // The loop stops when moveToPosition goes past the last row. The pattern counts only
        // o0.mp3 to o19.mp3, ignoring other rows the list may hold.
        for (int i = 0; rows.moveToPosition(i); i++) {
            listed += rows.getString(rows.getColumnIndex("filename")).matches("o\\d+\\.mp3") ? 1 : 0;
        }
        assertEquals(20, listed);
        // The focused title belongs to a row whose view is reused during the scroll.
        list.getListView().getChildAt(0).findViewById(R.id.tv_object_title).requestFocus();
        scrolledRowsShowTheirOwnTitles(list);
    }

    @Test
    public void notesScrolledAfterACheckAndAnEditPublishNoOtherRowAndSaveTheEdit() throws Exception {
        MainActivity main = Host.start();
        for (int i = 0; i < 20; i++)
            insert("0", "n" + i + ".3gp", null, 1, "N" + i, 48.0 + i / 100.0, 11.5, "");
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        View first = loaded(c).getListView().getChildAt(0);
        first.findViewById(R.id.checkedView).performClick();
        EditText title = (EditText) first.findViewById(R.id.tv_object_title);
        // The title's tag holds the row's filename, as the recycling test checks.
        String fn = (String) title.getTag();
        title.requestFocus();
        title.setText("Renamed");
        scrolledRowsShowTheirOwnTitles(c.get());
        c.get().OnPublish(null);
        // No row other than the checked one may have status 3. The count comes back as the text 0.
        assertEquals("0", value("SELECT count(*) FROM objects WHERE status=3 AND filename<>?", fn));
        c.destroy();
        assertEquals("Renamed", value("SELECT title FROM objects WHERE filename=?", fn));
    }

    @Test
    public void notesScreenClosedBeforeItsLoadIsShownEndsQuietly() throws Exception {
        MainActivity main = Host.start();
        insert("0", "n1.3gp", null, 1, "N1", 48.1, 11.5, "");
        List<Runnable> load = new ArrayList<>();
        // Background work of async tasks is collected instead of run. The reset puts the default
        // executor back for any later tasks.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        ActivityController<RecordListActivity> c = open(main, R.id.ib_record_list, RecordListActivity.class);
        ShadowPausedAsyncTask.reset();
        load.forEach(Runnable::run); // the query ends; its result waits on the main looper
        // The screen is destroyed while the finished query's result is still queued. Idling then
        // delivers that result to a destroyed screen, which must pass without an error.
        c.destroy();
        Host.idle();
        assertTrue(c.get().isDestroyed());
    }
}
