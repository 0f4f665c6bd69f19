/*
 * Loads one category of image records on a background thread and pages their thumbnails through a
 * ViewPager, a fixed grid of rows by columns on each page. The query result goes into the static
 * cursor, and each page fragment is built from that cursor, the page position and the objects
 * directory. onPreExecute sets the directory before the query runs, and onPostExecute must set
 * rows and cols before attaching the adapter, because the page count divides by their product.
 * onDestroy clears the page fragment's static thumbnail cache and closes the cursor.
 */
package dranofen.infodesk.images;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

public class GalleryPictureActivity extends FragmentActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    static int photoWidth = 0;
    static int photoHeight = 0;
    /**
     * These grid sizes stay 0 until onPostExecute fills them in, so the adapter must not be asked
     * for its count before then.
     */
    static int cols = 0;
    static int rows = 0;

    /**
     * Shared static cursor, written by the background query and closed in onDestroy.
     */
    static Cursor cursor;
    private Bundle b;
    public static StringBuilder where;

    Context context;

    private static int mShortAnimationDuration;
    File pic_dir;
    int width=0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);
        // The shared gallery layout has an open-gallery button, which this screen hides.
        findViewById(R.id.b_open_gallery).setVisibility(View.GONE);

        b = getIntent().getExtras();
        context=this;

        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is named to run the load in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new LoadListViewTask().execute(new String[0]);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Empties each page's bitmap list, then the map itself, so the static cache does not carry
        // pages into the next instance.
        for(Integer i: PictureSlidePageFragment.thumbnails_pages.keySet()) {
            ArrayList<Bitmap> al = PictureSlidePageFragment.thumbnails_pages.get(i);
            for (Bitmap bitmap : al) {
            }
            al.clear();
        }
        PictureSlidePageFragment.thumbnails_pages.clear();
        // The cursor is still null when the activity goes before the background query has
        // ended; that query's task closes its cursor itself.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onContentChanged() {

    }

    public void OnDelete(View v)
    {
        // Forwards the click to the fragment's static delete handler.
        PictureSlidePageFragment.OnDelete(v);
    }
    /**
     * Pager adapter that shows one page of thumbnails per fragment.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PictureSlidePageFragment.create(position, cursor, pic_dir);
        }

        @Override
        public int getCount() {
            // Example: 50 records on a grid of 6 rows by 4 cols is 24 per page, and 50/24 rounds
            // up to 3 pages. An empty cursor gives 0 pages.
            return (int) Math.ceil((double) cursor.getCount()/(rows * cols));
        }
    }

    private class LoadListViewTask extends AsyncTask<String, Void, Integer> {

        /** The cursor this task opened, closed in onPostExecute when the activity has gone. */
        private Cursor loaded;

        @Override
        protected void onPreExecute() {

            // Set on the UI thread before doInBackground starts, so it is ready before any page
            // fragment is built.
            pic_dir = Settings.local_objects_dir;
            mShortAnimationDuration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
        }

        @Override
        protected Integer doInBackground(String... params) {
            where = new StringBuilder();
            where.append("category=13");
            where.append(" AND status<>0 AND status<>5 AND filepath IS NOT NULL");

            // The cursor is also kept in the task's own field, so the task can close it even when
            // the activity is gone.
            cursor = loaded = MainActivity.sa.getImages(where.toString());// data filter string

            return cursor.getCount();
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (isDestroyed()) {
                loaded.close();
                return;
            }

            // finish() does not return, so with no records the pager is still set up, with 0
            // pages.
            if(result == 0)
            {
                Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
                finish();
            }

            // Thumbnails are 128 px square, or 256 px from KitKat on.
            int THUMBSIZE = 128;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                THUMBSIZE = 256;
            }

            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);

            LinearLayout lo = (LinearLayout) findViewById(R.id.lo_top_bar);

            // The top bar's height is subtracted, so rows fill only the space below it.
            // A pager that is not laid out yet takes the screen's size.
            int pagerHeight = (mPager.getHeight() > 0 ? mPager.getHeight() : getResources().getDisplayMetrics().heightPixels) - lo.getHeight();
            int pagerWidth = mPager.getWidth() > 0 ? mPager.getWidth() : getResources().getDisplayMetrics().widthPixels;

            // Example: on a pre-KitKat device, a 720 px wide pager with 1100 px under the bar
            // gives 5 cols (5.6) and 8 rows (8.6) of 128 px.
            photoHeight = THUMBSIZE;
            photoWidth = THUMBSIZE;

            // At least one of each, so a pager smaller than a thumbnail still gets one per page.
            cols = Math.max(1, (int) Math.floor((double) pagerWidth / photoWidth));
            rows = Math.max(1, (int) Math.floor((double) pagerHeight / photoHeight));

            // Created only after rows and cols are set, since getCount divides by their product.
            mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            // The title shows the page number counting from 1, matching the first page's title set
            // below.
            mPager.setOnPageChangeListener(
                    new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            ((TextView) findViewById(android.R.id.text1)).setText(getResources().getText(R.string.title_template_step) + " " + String.valueOf(position + 1));
                            invalidateOptionsMenu(); //refresh options menu
                        }
                    }
            );

            ((TextView) findViewById(android.R.id.text1)).setText(getResources().getText(R.string.title_template_step) + " " + String.valueOf(1));
            mShortAnimationDuration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
        }
    }
}
