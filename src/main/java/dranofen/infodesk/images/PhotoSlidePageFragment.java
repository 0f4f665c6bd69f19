/*
 * Shows one page of a paged photo grid and lets the user select, publish, delete or locate the
 * photos on it. Each page fragment reads its slice of rows from the shared
 * GalleryPhotoActivity.cursor in a background task, turns the files in pic_dir into cropped
 * thumbnails with Picasso and hands them to an ImageAdapter for the grid. Per-row state lives in
 * static maps keyed by absolute cursor row, so every page and the static OnPublish and OnDelete
 * handlers see the same selections, paths and filenames. Page loads and the location button hold
 * the signal lock because they all move the one cursor. create must run first, since it sets the
 * pic_dir that loads depend on.
 */
package dranofen.infodesk.images;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import dranofen.infodesk.MainActivity;

import net.travelnotes.dranofen.R;

public class PhotoSlidePageFragment extends Fragment {

    /**
     * Key in the argument bundle for the zero-based page index that onCreate reads back.
     */
    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    static int mCategoryID;
    /**
     * Thumbnails per page index. A page with a non-empty list here is not read again, and OnDelete
     * empties the whole map after removing a file so that every page reloads.
     */
    static HashMap<Integer, ArrayList<Bitmap>> thumbnails_pages = new HashMap<>();
    // Concurrent maps: page loads write them off the UI thread while taps and OnPublish use them.
    private static ConcurrentHashMap<Integer, String> arrPath = new ConcurrentHashMap<Integer, String>();
    private static ConcurrentHashMap<Integer, Short> status = new ConcurrentHashMap<Integer, Short>();
    private static ConcurrentHashMap<Integer, String> filenameAr = new ConcurrentHashMap<Integer, String>();
    private static ConcurrentHashMap<Integer, Boolean> thumbnailsselection = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Directory of the picture files, set by create and joined with each filename to build paths.
     */
    static File pic_dir = null;
    /**
     * Lock held by page loads and by the location button while they move the shared cursor.
     */
    private static final Object signal = new Object();
    /**
     * Shared by all pages. Only page 0 creates it, and whichever page first finishes its load or
     * binds a cell dismisses it.
     */
    static ProgressDialog progressDialog;
    /**
     * Last attached activity, used by the static handlers for toasts and recreate and by the
     * adapter for its inflater.
     */
    static Activity activity;
    private int count;

    /**
     * Stores pd in the static pic_dir, so the latest call sets the directory for every page. The
     * page number goes into the argument bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static Fragment create(int pageNumber, Cursor cur, File pd) {
        pic_dir = pd;
        PhotoSlidePageFragment fragment = new PhotoSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoSlidePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup)
                inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        AsyncTask<String, Void, Integer> at = new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // Only page 0 shows the dialog, so it covers the first load without stacking one
                // dialog per page.
                if (mPageNumber == 0) {
                    progressDialog = new ProgressDialog(rootView.getContext());
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                }
            }

            protected Integer doInBackground(String... params) {
                ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
                // Pool threads can run several pages at once. The lock lets only one page at a
                // time move the cursor and write the page map.
                synchronized (signal) {
                    // Items per page are cols times rows, and page p covers rows p*ITEM_NUM up to
                    // but not including (p+1)*ITEM_NUM. With 3 columns and 4 rows, page 1 reads
                    // rows 12 to 23.
                    int ITEM_NUM = GalleryPhotoActivity.cols * GalleryPhotoActivity.rows;
                    int cnt = 0;
                    // A cached page returns its size at once, so a page the pager recreates keeps
                    // its bitmaps and selections instead of reloading and resetting them.
                    if (thumbnails_pages.get(mPageNumber) != null && !thumbnails_pages.get(mPageNumber).isEmpty())
                        return thumbnails_pages.get(mPageNumber).size();
                    for (int i = mPageNumber * ITEM_NUM; i < (mPageNumber + 1) * ITEM_NUM; i++) {
                        try {
                            // moveToPosition fails past the last row, so the final page ends
                            // early. With 30 rows and 12 per page, page 2 gets only rows 24 to 29
                            // and a count of 6.
                            if (!(GalleryPhotoActivity.cursor.moveToPosition(i)))
                                continue;
                        } catch (NullPointerException ex) {
                            ex.getMessage();
                        } catch (IllegalStateException e) {
                            continue;
                        }
                        cnt++;
                        GalleryPhotoActivity.cursor.getString(GalleryPhotoActivity.cursor.getColumnIndex("title"));
                        String filename = GalleryPhotoActivity.cursor.getString(GalleryPhotoActivity.cursor.getColumnIndex("filename"));
                        filenameAr.put(i, filename);
                        status.put(i, GalleryPhotoActivity.cursor.getShort(GalleryPhotoActivity.cursor.getColumnIndex("status")));
                        // Each loaded row starts unselected, also when a page reloads after the
                        // cache was cleared.
                        thumbnailsselection.put(i, false);
                        try {
                            File f = new File(pic_dir.getPath() + "/" + filename);
                            if (!f.isFile()) {
                                // The picture file is missing: flag its record
                                MainActivity.sa.updateRow("objects", "status", "5", "filename", new String[]{filenameAr.get(i)});
                                // A row without a file gets an empty cell, so later cells stay on
                                // their own rows.
                                thumbnails.add(null);
                                PhotoSlidePageFragment.this.count = GalleryPhotoActivity.cursor.getCount();
                                continue;
                            } else
                                try {
                                    // Picasso's get() loads synchronously, so it has to run here
                                    // off the UI thread. The bitmap is scaled and centre-cropped
                                    // to the gallery's photo size. A failed load adds a null so
                                    // that later cells keep their positions.
                                    thumbnails.add(Picasso.with(MainActivity.context)
                                            .load(f)
                                            .resize(GalleryPhotoActivity.photoWidth,
                                                    GalleryPhotoActivity.photoHeight)
                                            .centerCrop()
                                            .get());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    thumbnails.add(null);
                                }

                            // Only rows whose file exists get a path, which OnPublish, OnDelete
                            // and onViewPhotos read back by row.
                            String path = pic_dir + "/" + filename;
                            arrPath.put(i, path);
                        } catch (java.lang.OutOfMemoryError e) {
                            // On running out of memory the loop stops. The thumbnails read so far
                            // are cached, and the grid shows only those cells.
                            System.gc();
                            break;
                        }
                    }
                    thumbnails_pages.put(mPageNumber, thumbnails);
                }
                // The result is the number of grid cells: one per row reached, empty cells
                // included.
                return thumbnails_pages.get(mPageNumber).size();
            }

            protected void onPostExecute(Integer result) {

                GridView imagegrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
                // The adapter only gets the cell count. It reads the bitmaps back from
                // thumbnails_pages.
                ImageAdapter imageAdapter = new ImageAdapter(result);
                imagegrid.setAdapter(imageAdapter);
                imagegrid.setVisibility(View.VISIBLE);
                // Tags the grid with its page index so the grid itself tells which page it shows.
                imagegrid.setTag(R.id.pager, mPageNumber);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        };
        // On Honeycomb and later the pool executor lets a page's task start without queueing
        // behind other tasks, while the signal lock still orders cursor access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            at.execute();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the MediaStore row for targetUri with a synchronous CursorLoader load, takes the
     * _ID of its first row and returns the system's mini thumbnail for that id. The query must
     * return at least one row for the id read to work.
     */
    public Bitmap getThumbnailBitmap(Uri targetUri) {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

        CursorLoader cursorLoader = new CursorLoader(activity, targetUri, projection, null,
                null, null);

        Cursor cursor = cursorLoader.loadInBackground();

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

        cursor.moveToFirst();

        long imageId = cursor.getLong(column_index);

        return MediaStore.Images.Thumbnails.getThumbnail(
                activity.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND,
                null);
    }

    /**
     * Maps a file to its MediaStore content URI. A row whose DATA equals the absolute path gives
     * EXTERNAL_CONTENT_URI with its id appended. An existing file with no row is inserted as a new
     * row, and a missing file yields null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri baseUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            baseUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            baseUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return baseUri;
    }


    /**
     * Sets status 3 on the objects row of every selected photo, matched by filename. With nothing
     * selected it only shows a toast. Selections are kept, so the photos stay selected after
     * publishing.
     */
    public static void OnPublish(View v) {
        if (thumbnailsselection == null) return;
        int cnt = 0;
        String selectImages = "";
        ArrayList<String> selectFilename = new ArrayList<String>();

        // Every key is checked: keys start where the first loaded page starts and may have gaps.
        for (int i : thumbnailsselection.keySet()) {

            if (thumbnailsselection.get(i)) {
                cnt++;
                selectImages = selectImages + arrPath.get(i) + "|";
                selectFilename.add(filenameAr.get(i));
            }
        }
        if (cnt == 0) {
            Toast.makeText(activity.getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
        } else {
            int i;
            for (i = 0; i < selectFilename.size(); i++) {
                int publish = MainActivity.sa.updateRow("objects", "status", "3", "filename", new String[]{selectFilename.get(i)});
                if (publish > 0) {
                }
            }
            selectFilename.clear();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Selections end with the gallery, not with a page the pager drops, so a later visit
        // does not publish or delete rows picked in an earlier one.
        if (!isRemoving())
            thumbnailsselection.clear();
        System.gc();
    }

    /**
     * For each selected photo, asks MainActivity's displayObjects to change its marker, deletes
     * its objects row and then its file in pic_dir. MainActivity.context must be a MainActivity
     * for the cast to hold. The activity is recreated in every case, including an empty selection.
     */
    public static void OnDelete(View v) {
        if (thumbnailsselection == null) return;

        int cnt = 0;
        String selectImages = "";
        ArrayList<String> selectFilename = new ArrayList<String>();
        for (int i : thumbnailsselection.keySet()) {

            if (thumbnailsselection.get(i)) {
                cnt++;
                selectImages = selectImages + arrPath.get(i) + "|";
                selectFilename.add(filenameAr.get(i));
            }
        }
        if (cnt == 0) {
            Toast.makeText(activity.getApplicationContext(), "Please select one image at least", Toast.LENGTH_LONG).show();
        } else {
            for (int i = 0; i < selectFilename.size(); i++) {
                MainActivity main = ((MainActivity) MainActivity.context);
                main.displayObjects.changeDisplayedMarker(selectFilename.get(i), 5, 0.0F);

                int deleted = MainActivity.sa.deleteItem("objects", "filename", new String[]{selectFilename.get(i)});
                if (deleted > 0) {
                    File f = new File(pic_dir.getPath() + "/" + selectFilename.get(i));
                    if (f.isFile()) {
                        boolean result = f.delete();
                        // A successful file delete clears every cached page, so the recreated
                        // pages read their rows again rather than showing old bitmaps.
                        if (result)
                            thumbnails_pages.clear();
                    }
                }
            }
            selectFilename.clear();
        }
        activity.recreate();
    }

    /**
     * Starts one ACTION_VIEW activity per selected photo, passing its stored path as a file URI
     * with an image type.
     */
    private void onViewPhotos() {
        if (thumbnailsselection == null) return;
        for (int i : thumbnailsselection.keySet())
        {
            if (thumbnailsselection.get(i)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + arrPath.get(i)), "image/*");
                startActivity(intent);
            }
        }
    }

    /**
     * Views of one grid cell, stored in the cell's tag so that a recycled cell skips the
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView imageview;
        CheckBox checkbox;
        int id;
        String filename;
        ImageButton poiview;
    }

    /**
     * Serves the current page's cells. Items and ids are just positions, while bitmaps and checked
     * states come from the static maps.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int count = 0;

        public ImageAdapter(int cnt) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.count = cnt;
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gallery_item, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

                holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);

                // The box takes no taps of its own, so selection changes only through the image
                // listener, which updates the map and the box together.
                holder.checkbox.setClickable(false);

                holder.poiview = (ImageButton) convertView.findViewById(R.id.ib_other);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Views carry the cell's slot as their id because the click listeners, rebuilt on each
            // bind, read the slot back from v.getId().
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            holder.poiview.setId(position);
            holder.poiview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = v.getId();
                    int ITEM_NUM = GalleryPhotoActivity.cols * GalleryPhotoActivity.rows;
                    // Converts the slot to the absolute cursor row. For example, slot 5 on page 2
                    // with 12 items per page is row 29. The lock keeps a page load from moving
                    // the shared cursor between these lines.
                    double lat, lng;
                    synchronized (signal) {
                        GalleryPhotoActivity.cursor.moveToPosition(mPageNumber * ITEM_NUM + pos);

                        lat = GalleryPhotoActivity.cursor.getDouble(GalleryPhotoActivity.cursor.getColumnIndex("latitude"));
                        lng = GalleryPhotoActivity.cursor.getDouble(GalleryPhotoActivity.cursor.getColumnIndex("longitude"));
                    }
                    Intent in = new Intent(getActivity().getApplicationContext(),
                            MainActivity.class);
                    // The row's coordinates go back as a two-element "gp" extra with result code
                    // 4.
                    in.putExtra("gp", new double[]{lat, lng});

                    // Set result and finish this Activity
                    getActivity().setResult(4, in);
                    getActivity().finish();

                }
            });

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ITEM_NUM = GalleryPhotoActivity.cols * GalleryPhotoActivity.rows;
                    // The map key is the absolute row, page times ITEM_NUM plus slot. The page
                    // load put an entry for every cell it produced, so the lookup finds a value.
                    int id = mPageNumber * ITEM_NUM + v.getId();
                    if (thumbnailsselection.get(id)) {
                        holder.checkbox.setChecked(false);
                        thumbnailsselection.put(id, false);

                    } else {
                        holder.checkbox.setChecked(true);
                        thumbnailsselection.put(id, true);
                    }
                }
            });
            ArrayList<Bitmap> thumbnails = thumbnails_pages.get(mPageNumber);
            int ITEM_NUM = GalleryPhotoActivity.cols * GalleryPhotoActivity.rows;
            // Positions past the cached list get no image or state. A null entry leaves the cell
            // without a picture.
            if (position < thumbnails.size()) {
                holder.imageview.setImageBitmap(thumbnails.get(position));
                holder.checkbox.setChecked(thumbnailsselection.get(mPageNumber * ITEM_NUM + position));

                holder.id = mPageNumber * ITEM_NUM + position;
            }

            // Also dismissed here so the dialog closes once any cell is drawn.
            if (progressDialog != null)
                progressDialog.dismiss();

            return convertView;
        }

    }

}
