/*
 * Exercises the photo and picture galleries opened from the main screen. Each test inserts rows
 * with PNG files next to the current location, opens a gallery through Host.open, and waits until
 * a ViewPager page shows a laid-out GridView. Cells are reached by grid position and part index,
 * and delete clicks the top bar's second child. Static thumbnail caches and cursors are reset
 * before each test, and results are handed back to the main activity to check where the map is
 * centred.
 */
package dranofen.infodesk.images;

import static dranofen.infodesk.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDMapView;
import net.travelnotes.dranofen.R;

/** The photo and picture galleries (J25, J26), opened from their buttons on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class GalleryTest {
    /** The parts of a grid cell (gallery_item); the adapters give them the cell's position as id. */
    static final int THUMB = 0, CHECK = 1, OTHER = 2, DONATE = 3;

    /** The thumbnail caches and cursors are static: a new process starts without them. */
    @Before
    public void clearCaches() {
        // Both page caches and both cursors are reset so no test sees another's thumbnails.
        PhotoSlidePageFragment.thumbnails_pages.clear();
        PictureSlidePageFragment.thumbnails_pages.clear();
        GalleryPhotoActivity.cursor = GalleryPictureActivity.cursor = null;
    }

    static View part(GridView grid, int cell, int part) {
        // The cell index counts laid-out children of the grid; the part index picks a child inside
        // the cell.
        return ((ViewGroup) grid.getChildAt(cell)).getChildAt(part);
    }

    /** Rows next to the current location (so they come first), each with a real PNG unless missing. */
    static double[] images(String cat, File dir, String owner, boolean... present) throws Exception {
        double lat = MainActivity.cur_location.getLatitude(), lng = MainActivity.cur_location.getLongitude();
        for (int i = 0; i < present.length; i++) {
            File f = new File(dir, "img" + i + ".png");
            // Row i sits (i+1)×1e-4 degrees north of the base, e.g. img1 at lat+0.0002, so img0 is
            // nearest and comes first.
            insert(cat, f.getName(), f, 2, "", lat + (i + 1) * 1e-4, lng, owner);
            // A real PNG from the app's resources is copied in; a false entry deletes the file so
            // the row points to nothing.
            if (present[i]) Files.copy(Paths.get("src/main/res/drawable/ic_12.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else f.delete();
        }
        // Returns the base position, from which tests derive each row's place.
        return new double[]{lat, lng};
    }

    /** The laid-out grid of the first page, once its thumbnails are loaded. */
    static GridView firstPage(ActivityController<? extends Activity> c) throws Exception {
        return page(c, 0);
    }

    /** The laid-out grid of page n, once its thumbnails are loaded. */
    static GridView page(ActivityController<? extends Activity> c, int n) throws Exception {
        // A one-element array lets the lambda hand the grid out.
        GridView[] grid = new GridView[1];
        waitFor("page " + n, () -> {
            ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
            for (int i = 0; i < pager.getChildCount(); i++) {
                GridView g = (GridView) pager.getChildAt(i).findViewById(R.id.PhoneImageGrid);
                // A page's grid carries its page number as a tag keyed by R.id.pager, and counts
                // only once it has children.
                if (Integer.valueOf(n).equals(g.getTag(R.id.pager)) && g.getChildCount() > 0) grid[0] = g;
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    static Marker markerAt(LatLng at) {
        for (Marker m : IDMapView.mMap.getMarkers())
            if (Math.abs(at.latitude - m.getPosition().latitude) + Math.abs(at.longitude - m.getPosition().longitude) < 1e-6) return m;
        return null;
    }

    /**
     * The delete control is the top bar's second child.
     */
    static void delete(ActivityController<? extends Activity> c) {
        ((ViewGroup) c.get().findViewById(R.id.lo_top_bar)).getChildAt(1).performClick();
    }

    @Test
    public void photoGalleryDeletesSelectedWithItsMarkerAndOpensSystemGallery() throws Exception {
        MainActivity main = Host.start();
        double[] at = images("12", Settings.local_image_dir, "", true, true);
        // img0 lies 1e-4 north of the base.
        LatLng img0 = new LatLng(at[0] + 1e-4, at[1]);
        IDMapView.mMap.moveCamera(CameraUpdateFactory.zoomTo(IDMapView.mMap.getCameraPosition().zoom)); // the camera settles: markers
        waitFor("img0's marker", () -> markerAt(img0) != null);
        ActivityController<GalleryPhotoActivity> c = open(main, R.id.ib_photo_list, GalleryPhotoActivity.class);
        // Selecting img0 by its thumbnail makes delete remove its file, its row and its marker
        // together.
        part(firstPage(c), 0, THUMB).performClick();
        delete(c);
        assertFalse(new File(Settings.local_image_dir, "img0.png").exists());
        assertNull(value("SELECT filename FROM objects WHERE filename=?", "img0.png"));
        assertNull(markerAt(img0));
        // One cell is left, for img1.
        assertEquals(1, firstPage(c).getChildCount());
        // The open-gallery button starts a system viewer for any image type.
        c.get().findViewById(R.id.b_open_gallery).performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("image/*", i.getType());
    }

    @Test
    public void pictureGalleryReturnsDonatesAndDeletesFile() throws Exception {
        MainActivity main = Host.start();
        double[] at = images("13", Settings.local_objects_dir, "me@example.org", true, true);
        ActivityController<GalleryPictureActivity> c = open(main, R.id.ib_picture_list, GalleryPictureActivity.class);
        GridView grid = firstPage(c);
        // The picture gallery does not show the open-gallery button.
        assertFalse(c.get().findViewById(R.id.b_open_gallery).isShown());
        // Donate starts an activity from the main screen whose web_address carries the row's owner
        // as the business parameter.
        part(grid, 0, DONATE).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("web_address").contains("business=me@example.org"));
        part(grid, 0, THUMB).performClick();
        delete(c);
        assertFalse(new File(Settings.local_objects_dir, "img0.png").exists());
        // With img0 gone, img1 is cell 0; its OTHER part returns to the map.
        part(firstPage(c), 0, OTHER).performClick();
        deliver(main, c.get());
        // The map is centred on img1, at base + 2e-4, at zoom 17.
        assertCentred(at[0] + 2e-4, at[1], 17f);
    }

    @Test
    public void missingFileKeepsLaterCellsOnTheirRows() throws Exception {
        MainActivity main = Host.start();
        // img0's file is missing, img1's is present.
        double[] at = images("12", Settings.local_image_dir, "", false, true);
        ActivityController<GalleryPhotoActivity> c = open(main, R.id.ib_photo_list, GalleryPhotoActivity.class);
        GridView grid = firstPage(c);
        // img1 stays in cell 1 although img0 has no file, so its own check box reflects the click.
        part(grid, 1, THUMB).performClick();
        assertTrue(((CheckBox) part(grid, 1, CHECK)).isChecked());
        part(grid, 1, OTHER).performClick();
        // OTHER sets result code 4, which the main activity then receives.
        assertEquals(4, shadowOf(c.get()).getResultCode());
        deliver(main, c.get());
        assertCentred(at[0] + 2e-4, at[1], 17f);
    }

    /** Each gallery is left at once, before its query has ended. */
    @Test
    public void galleriesLeftBeforeTheirQueryEndsCloseItsCursor() throws Exception {
        MainActivity main = Host.start();
        List<Runnable> queries = new ArrayList<>();
        // Tasks are held instead of run, so each gallery is destroyed before its query starts.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        open(main, R.id.ib_photo_list, GalleryPhotoActivity.class).pause().stop().destroy();
        open(main, R.id.ib_picture_list, GalleryPictureActivity.class).pause().stop().destroy();
        // The default executor is restored and the held queries run on the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        queries.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Each query stores its cursor statically; finding its gallery destroyed, it must have
        // closed it.
        waitFor("the queries", () -> GalleryPhotoActivity.cursor != null && GalleryPictureActivity.cursor != null);
        assertTrue(GalleryPhotoActivity.cursor.isClosed());
        assertTrue(GalleryPictureActivity.cursor.isClosed());
    }

    /** A small phone turned: less height under the bar than one thumbnail. */
    @Test
    @Config(qualifiers = "w320dp-h240dp-land-ldpi")
    public void pagerLowerThanAThumbnailHasAPagePerPicture() throws Exception {
        MainActivity main = Host.start();
        images("13", Settings.local_objects_dir, "", true);
        ActivityController<GalleryPictureActivity> c = open(main, R.id.ib_picture_list, GalleryPictureActivity.class);
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
        waitFor("the pager's pages", () -> pager.getAdapter() != null);
        // One picture and less than one thumbnail of height still give exactly one page.
        assertEquals(1, pager.getAdapter().getCount());
        // That page must still lay out a cell.
        firstPage(c);
    }

    /** 32 pictures, so that page 2 is not loaded at first (15 a page here). */
    @Test
    public void picturePagesKeepTheirEntriesAndSelectionsEndWithTheGallery() throws Exception {
        MainActivity main = Host.start();
        boolean[] present = new boolean[32];
        Arrays.fill(present, true);
        images("13", Settings.local_objects_dir, "me@example.org", present);
        ActivityController<GalleryPictureActivity> c = open(main, R.id.ib_picture_list, GalleryPictureActivity.class);
        firstPage(c);
        ((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        part(page(c, 2), 0, THUMB).performClick();
        // Page 2 starts at img(2×cols×rows); with 15 a page that is img30.
        File onPage2 = new File(Settings.local_objects_dir, "img" + 2 * GalleryPictureActivity.cols * GalleryPictureActivity.rows + ".png");
        // The pager has dropped page 0; page 1 still donates to its owner.
        part(page(c, 1), 0, DONATE).performClick();
        // Page 1's donate still reaches the owner after the pager dropped page 0.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("web_address").contains("business=me@example.org"));
        // The selection left on page 2 is not deleted with one made on the next visit.
        c.get().finish();
        c.pause().stop().destroy();
        // A fresh gallery, where only img0 gets selected.
        c = open(main, R.id.ib_picture_list, GalleryPictureActivity.class);
        part(firstPage(c), 0, THUMB).performClick();
        delete(c);
        assertFalse(new File(Settings.local_objects_dir, "img0.png").exists());
        // img30, selected in the earlier gallery, survives the delete.
        assertTrue(onPage2.exists());
    }
}
