/*
 * Manages two kinds of map markers: an animated position marker that cycles through a per-country
 * list of bitmaps, and one marker per object found in the visible map area. DisplayObjectsMethod
 * queries the objects for the current bounds on a worker thread into mObjectsSelected. InitSearch
 * then starts a thread per categorised object: displayObjects sizes its icon, DrawData sets alpha
 * and greyscale, and DisplayMarkers adds the marker on the UI thread and records it in hmObjects.
 * Markers whose objects left the selection are removed on the UI thread. Category icons are loaded
 * once by a thread the constructor starts, and DisplayMarkerLoop reposts itself every
 * Settings.MARKER_RATE ms.
 */
package dranofen.infodesk.map;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.mini_browser.activities.IDTimelineActivity;
import dranofen.infodesk.utils.Utilities;

import net.travelnotes.dranofen.R;

/**
 * mObjectsSelected holds the query results for the visible area, keyed by filename. hmObjects
 * holds those that currently have a marker. mMarker is the animated position marker.
 */
public class DisplayObjects {
    /**
     * The map is synchronized, but iterating its key set still needs the map's own lock, which
     * DisplayObjectsMethod and setLayerEnabled take.
     */
    public static Map<String, IDObject> mObjectsSelected = Collections.synchronizedMap(new HashMap<String, IDObject>());
    /**
     * The animated marker is drawn at this position. While it is null, DisplayMarker neither adds
     * nor moves the marker.
     */
    public static LatLng mMarkerLatLng;
    /**
     * Keyed by filename like mObjectsSelected, and read and changed on the UI thread when markers
     * are added or removed.
     */
    HashMap<String, IDObject> hmObjects = new HashMap<String, IDObject>();
    private MainActivity main = null;
    public String marker_country;
    public Marker mMarker;
    private Runnable runnable;
    private LatLngBounds mVisibleLatLng;

    /**
     * Holds the "tn" frames, which are kept as the fallback when another country yields no frames.
     */
    private ArrayList<Bitmap> tnMarker;
    Handler mMarkerHandler;
    private Handler mStartThreadHandler;
    /**
     * The current animation frames. Index 0 is the static frame shown by DisplayMarkerPub, and the
     * loop cycles through indexes 1 and up.
     */
    private ArrayList<Bitmap> arrMarker;

    /**
     * Maps a category id to its 128x128 icon. The constructor's thread fills it, so it may be null
     * or partly filled when displayObjects first reads it.
     */
    HashMap<Integer, Bitmap> hmCatMarkers;

    public DisplayObjects(MainActivity ma) {
        main = ma;
        marker_country="";
        mMarker = null;
        mStartThreadHandler = null;
        arrMarker = null;
        mMarkerHandler = null;

        hmCatMarkers = null;

        main = ma;
        mStartThreadHandler = new Handler();
        mMarkerHandler = new Handler();

        // Icons are loaded off the UI thread because Picasso's get() blocks. If one category's
        // icon fails to load, the failure is logged and that category is skipped, leaving it
        // without an entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (hmCatMarkers == null) {
                hmCatMarkers = new HashMap<>();
                Cursor cur = MainActivity.sa.getCategories();
                cur.moveToFirst();
                do {
                        int category = cur.getShort(cur.getColumnIndex("_id"));
                        // For example, category 5 looks up "net.travelnotes.dranofen:drawable/ic_5".
                        int res = main.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_"+String.valueOf(category), null, null);
                        try {
                            Bitmap bm = Picasso.with(MainActivity.context)
                                            .load(res)
                                            .resize(128, 128)
                                            .get();

                        hmCatMarkers.put(category, bm);
                        } catch (Throwable e) {
                            Log.d("Picasso", e.getMessage());
                        }
                    } while (cur.moveToNext());
                cur.close();
            }
            }
        }).start();

        // The "tn" frames are loaded before the loop starts, so arrMarker is set when the first
        // run reads its size.
        SetMarkerList("tn");

        DisplayMarkerLoop();
    }

    /**
     * Does nothing when the country is unchanged. A null country is looked up as "water". An empty
     * name, or a country with no frames, falls back to the "tn" frames and records "tn". For
     * example, SetMarkerList("de") with no frames for "de" leaves arrMarker = tnMarker and
     * marker_country = "tn".
     */
    public void SetMarkerList(String country) {
        if (!marker_country.equals(country)) {

            if (arrMarker == null)
                arrMarker = new ArrayList<>();

            synchronized (arrMarker) {

                if (country == null) {
                    arrMarker = tnMarker;
                    country = "water";
                }

            marker_country = country;
            if (country.equals("tn")) {
                tnMarker = MainActivity.sa.getCountryMarkers(country);
                arrMarker = tnMarker;
            } else arrMarker = MainActivity.sa.getCountryMarkers(country);

            if (country.isEmpty() || arrMarker.size() == 0) {
                arrMarker = tnMarker;
                marker_country = "tn";
            }

            }

        }
    }

    /**
     * Shows frame 0 only when neither location mode nor track playback is active, which are
     * exactly the states in which the loop does not animate.
     */
    public synchronized void DisplayMarkerPub(){
            Bitmap bmp = arrMarker.get(0);
        if(!Settings.LOCATION_MODE) {
            if (!MainActivity.trackManager.isPlaying) {
                DisplayMarker(bmp);
            }
        }
    }

    /**
     * Runs on the UI thread through DrawData. A marker is added only for an object still in
     * mObjectsSelected and not yet in hmObjects, so repeated queries do not add a second marker
     * for the same filename. The bitmap is recycled at the end whether or not a marker was added.
     */
    private synchronized void DisplayMarkers(String tno_fn, Bitmap bitmap, float alpha){

            if (bitmap == null) return;
            if (bitmap.getWidth() == -1 || bitmap.getHeight() == -1) return;

            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bitmap);

            IDObject tno = mObjectsSelected.get(tno_fn);

            if (tno != null) {
                if (!hmObjects.containsKey(tno_fn)) {

                    LatLng latLng = new LatLng(tno.lat, tno.lng);

                    tno.marker = IDMapView.mMap.addMarker(new MarkerOptions()
                            .icon(bd)
                            .position(latLng)
                            .title(tno.title));


                    tno.marker.setAlpha(alpha);
                    // The key is the same value as tno_fn, because mObjectsSelected is keyed by
                    // the filename of the same row.
                    hmObjects.put(tno.filename, tno);

                }
            }

        bitmap.recycle();
    }

    /**
     * If the position marker is visible, it is moved and given the new icon; otherwise a new
     * marker is added with zIndex 1, which places it above the object markers. On
     * IllegalArgumentException the marker is removed and cleared so the next call recreates it.
     * During playback each frame then fires the next-track listener, so the animation drives the
     * track manager's next step.
     */
    private void DisplayMarker(Bitmap bm) {
            Location cur_location = MainActivity.cur_location;
            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bm);

            try {
                if (mMarkerLatLng != null) {
                    if (mMarker != null && mMarker.isVisible()) {
                        mMarker.setIcon(bd);
                        mMarker.setPosition(mMarkerLatLng);
                    } else
                        mMarker = IDMapView.mMap.addMarker(new MarkerOptions()
                                .icon(bd)
                                .zIndex(1)
                                .position(mMarkerLatLng)

                                .title("Marker"));

                }
            } catch (IllegalArgumentException e) {
                Log.d("", e.toString());
                mMarker.remove();
                mMarker = null;
            }
        if (MainActivity.trackManager.isPlaying)
            if (MainActivity.trackManager.isNextTrackListener())
                MainActivity.trackManager.getNextTrackListener().onEvent();
    }

    /**
     * The next frame to show. It starts at 1 and wraps back to 1, not 0, because frame 0 is the
     * static frame.
     */
    protected int index = 1;

        /**
         * Each run moves to the UI thread and reposts itself after Settings.MARKER_RATE. When
         * neither location mode nor playback is active it only reposts. For example, with 4 frames
         * index shows 1, 2 and 3, then wraps back to 1.
         */
        private void DisplayMarkerLoop(){
            runnable = new Runnable() {

                @Override
                public void run() {
                    main.runOnUiThread(new Runnable() {
                        public void run() {

                    if (!Settings.LOCATION_MODE) {
                    if (!MainActivity.trackManager.isPlaying) {
                                mMarkerHandler.postDelayed(runnable, Settings.MARKER_RATE);
                                return;
                    }
                    }

                    // With an empty list, index stays at 1 and the next check fails, so no frame
                    // is shown.
                    if(arrMarker.size() >0) {
                    if (index >= arrMarker.size())
                        index = 1;
                    }

                    if (index < arrMarker.size()) {
                        Bitmap bmp = null;
                        if(!Settings.LOCATION_MODE) {
                        if (MainActivity.trackManager.isPlaying) {
                            bmp = arrMarker.get(index);
                            DisplayMarker(bmp);
                            index++;
                        }
                        }
                        else {
                            bmp = arrMarker.get(index);
                            DisplayMarker(bmp);
                            index++;
                        }
                    }

                    mMarkerHandler.postDelayed(runnable, Settings.MARKER_RATE);

                        }
                    });
                }
            };

            // Start the initial runnable task by posting through the handler
            mMarkerHandler.post(runnable);

        }

    /**
     * Anything queued on mStartThreadHandler is cleared first. The visible bounds are read on the
     * calling thread, since the Google Maps projection must be read on the UI thread, and stored
     * in a field for the worker.
     */
    public synchronized void DisplayObjectsMethod() {
        if (mStartThreadHandler != null)
        mStartThreadHandler.removeCallbacksAndMessages(null);

        mVisibleLatLng = IDMapView.mMap.getProjection().getVisibleRegion().latLngBounds;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cur = MainActivity.sa.getDisplayObjectsFromArea(mVisibleLatLng, IDMapView.getZoom());
                // The static selection map is cleared and refilled from the worker thread, keyed
                // by filename, so a later row with the same filename replaces an earlier one. Its
                // lock keeps a second query's worker and the readers out until InitSearch has run.
                synchronized (mObjectsSelected) {
                mObjectsSelected.clear();
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    do {
                        mObjectsSelected.put(cur.getString(cur.getColumnIndex("filename")), new IDObject(cur));
                    } while (cur.moveToNext());
                    cur.close();
                    // InitSearch runs only when rows were found. With no rows the selection is
                    // empty, but existing markers stay on the map because InitSearch's removal
                    // pass is not reached.
                    InitSearch();
                } else {
                    cur.close();
                }
                }
            }
        }).start();

    }

    /**
     * Runs while the worker holds mObjectsSelected's lock. It starts one thread per object whose
     * category is not -1, then posts the removal of markers whose filenames left the selection to
     * the UI thread. Removed keys are collected first so hmObjects is not changed while its key
     * set is being iterated.
     */
    void InitSearch() {
        try {
            Set<String> ks = mObjectsSelected.keySet();

            for (String key : ks) {
                final IDObject tno = mObjectsSelected.get(key);
                if (tno.category != -1) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            displayObjects(tno);
                        }
                    }).start();
                }
            }

            Settings.main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> arRem = new ArrayList<String>();
                    Set<String> pks = hmObjects.keySet();

                    for (String key : pks) {
                        IDObject tno = hmObjects.get(key);
                        if (!mObjectsSelected.containsKey(tno.filename))
                            if (tno.marker != null) {

                                tno.marker.remove();
                                tno.marker = null;
                                arRem.add(tno.filename);
                            }
                    }
                    for (String key : arRem)
                        hmObjects.remove(key);

                }
            });

                IDObject.bOverDraw = false;

            // In location mode or during playback, the mini browser's content is refreshed after
            // each query.
            if (main.mMiniBrowser != null)
                if (Settings.LOCATION_MODE || MainActivity.trackManager.isPlaying)
                    main.mMiniBrowser.GetContentThread();

        }catch (ConcurrentModificationException e){
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
        }
    }

    @SuppressWarnings("deprecation")
    private void displayObjects(final IDObject tno){
        int dst=0, i=0;
        double coef;
        try {

        Bitmap resizedBitmap = null;

            int zoom;
            coef = 1;
            main.getMapView();
            zoom = (int) IDMapView.getZoom();
            if (zoom > 0)
                coef = Math.pow(((float) zoom / 10), 2);

            if (Settings.display_height <= 320)
            coef = 2;

            dst = tno.ambit;
            if (tno.category != 8) {
                dst = (int) (dst * coef);
            } else {
                dst = (int) (dst * coef);
            }

            if (dst < 5)
                dst = 0;

            if (dst > 100)
                dst = 100;

            if (tno.logo_data != null)
            dst = (int) (dst * 1);

        if (tno.url == null || tno.url.isEmpty())
            dst = (int) (dst * 0.7);

        // Objects without logo data use the preloaded category icon, scaled to dst by dst.
        if(i == 0)
            if (tno.logo_data == null) {
                if (hmCatMarkers.size() > 0) {

                    if (dst > 0) {
                    resizedBitmap = hmCatMarkers.get(tno.category);

                    resizedBitmap = Bitmap.createScaledBitmap(
                                    resizedBitmap,
                                    dst,
                                    dst,
                                    false);
                }
                }
        }

        // For objects with logo data, type 1 gets the audio icon whatever its bytes contain. Other
        // types decode more than 1000 bytes as an image; an OutOfMemoryError there leaves
        // resizedBitmap as it was.
        if (resizedBitmap == null) {

            if (dst > 0)
            if (tno.logo_data != null) {
                byte[] bitmapdata = tno.logo_data;
                    if (bitmapdata != null && bitmapdata.length > 1000) {
                        if (tno.type == 1) {

                            resizedBitmap = Picasso.with(MainActivity.context)
                                    .load(R.drawable.ic_audio)
                                    .resize(dst, dst)
                                    .get();
                        } else {
                try {
                        resizedBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                        resizedBitmap = Bitmap.createScaledBitmap(
                                        resizedBitmap,
                                        dst,
                                        dst,
                                        false);
                } catch (OutOfMemoryError e){e.getStackTrace();}
            }
                    }else {
                        // short logo data holds a local file path
                        String path = new String(bitmapdata, "ISO-8859-1");
                        resizedBitmap = Picasso.with(MainActivity.context)
                                .load("file://" + path)
                                .resize(dst, dst)
                                .get();
                    }
        }
                }
                // GPX files and category 100 get no marker here. Every other object goes to
                // DrawData, and DisplayMarkers returns early if the bitmap it receives is null.
                if (tno.filename.contains(".gpx") || tno.category == 100) {
                    if (mObjectsSelected.containsKey(tno.filename)) {
                    }
                } else
                    DrawData(tno, resizedBitmap);

        }catch (Throwable ex){ex.getMessage();}

    }

    /**
     * The object is found by substring match on filename. When several match, the last one
     * iterated wins, and HashMap order is unspecified. A status of 0 keeps the current status.
     * Then status 2 sets alpha to 0.5 and status 1 sets it to 1.0. Statuses 6 and 3 pass the
     * marker to IDObject.SetMarker with 1.0 and 0.5. Status 5 removes the marker from the map but
     * leaves the object in hmObjects.
     */
    public void changeDisplayedMarker(String filename, int status, float rank) {

        IDObject tno = null;
        Set<String> ks = hmObjects.keySet();
        for (String key : ks) {
            IDObject vec_tno = hmObjects.get(key);
            if (vec_tno.filename.contains(filename))
                tno = vec_tno;
        }
        if (tno != null) {
            if (tno.marker != null) {

                if (status != 0)
                tno.status = status;

        if (tno.status == 2)
                tno.marker.setAlpha(0.50f);

        if (tno.status == 6) {
                    PorterDuffColorFilter f = new PorterDuffColorFilter(Color.parseColor("#FD867B"), PorterDuff.Mode.MULTIPLY);
                    tno.SetMarker(tno.marker, new LatLng(tno.lat, tno.lng), 1.0f);
        }

        if (tno.status == 3) {
                PorterDuffColorFilter f = new PorterDuffColorFilter(Color.parseColor("#FD867A"), PorterDuff.Mode.MULTIPLY);
                    tno.SetMarker(tno.marker, new LatLng(tno.lat, tno.lng), 0.5f);
        }

        if (tno.status == 1)
                tno.marker.setAlpha(1.0f);

        if (tno.status == 5) {
                tno.marker.setTitle(filename);
                tno.marker.remove();
        }

            }
        }
    }

    /**
     * Runs on the displayObjects worker thread. Alpha starts at 1 and is halved for filenames in
     * IDTimelineActivity.mUsedNames and halved again for categories whose status is 0, so both
     * together give 0.25. The icon is greyed unless the app is online and the object has a url, or
     * its status is 10.
     */
    public void DrawData( IDObject tno, Bitmap bm){

            LatLng LatLngCur = new LatLng(tno.lat, tno.lng);

            PorterDuffColorFilter g;
            if (tno.status == 6) {
                g = new PorterDuffColorFilter(Color.parseColor("#FD867B"), PorterDuff.Mode.MULTIPLY);
            Bitmap b =bm;
            Paint p = new Paint();
                Canvas canvas = new Canvas(b);
                canvas.drawBitmap(b, 0, 0, p);
        }

            float alpha = 1.0f;
            if (IDTimelineActivity.mUsedNames.contains(tno.filename))
                alpha = alpha / 2;

        Bitmap red_logo = bm;

        if (!(Settings.isOnlineMode && tno.url != null || tno.status == 10))
            red_logo = Utilities.toGrayscale(bm);

            if (MainActivity.sa.getCategoryStatus(tno.category) == 0)
                alpha = alpha / 2;

        if (tno.type == 0 || tno.filepath == null) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0.5f);
                    new ColorMatrixColorFilter(cm);
            }

            if (tno.type == 1 && tno.status == 0) {
            }

        Bitmap bm_f = red_logo;
        final float f_alpha = alpha;

        // Markers must be added on the UI thread, so the final bitmap and alpha are handed to
        // DisplayMarkers there.
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMarkers(tno.filename, bm_f, f_alpha);
            }
        });
    }

    public void setLayerEnabled(int cat, boolean b){

            // Nothing happens until the map view exists.
            if (main.getMapView() != null) {

                if (cat == 100) {
                    synchronized (mObjectsSelected) {
                    Set<String> ks = mObjectsSelected.keySet();
                    for (String key : ks) {
                        IDObject vec_tno = mObjectsSelected.get(key);
                        if (vec_tno.category == cat) {
                        }
                    }
                    }
                }

                // Category 1 is hidden and shown by alpha, and its markers (the objects in
                // hmObjects) stay in place. Every other category, 100 included, falls to the else
                // branch.
                if (cat == 1) {

                    // Alpha 0 hides a marker without removing it, so hmObjects keeps the entry and
                    // a later query does not add a duplicate.
                    Set<String> ks = hmObjects.keySet();
                    for (String key : ks) {
                        IDObject vec_tno = hmObjects.get(key);

                        if (vec_tno.marker != null && vec_tno.category == cat) {
                            vec_tno.marker.setAlpha(b ? 1.0f : 0.0f);
                        }
                    }

            } else {

                    // Disabling removes the markers and their entries in hmObjects, so that
                    // enabling, which queries the objects again, adds them back.
                    Set<String> ks = hmObjects.keySet();
                // Removal goes through the key set's iterator, which is what allows entries to be
                // deleted from hmObjects while walking it.
                for (Iterator<String> it = ks.iterator(); it.hasNext(); ) {
                    IDObject vec_tno = hmObjects.get(it.next());
                    if (vec_tno.category == cat) {
                        if (vec_tno.marker != null) {
                            if (!b) {
                                vec_tno.marker.remove();
                                it.remove();
                            }
                        }
                    }
                }
                // After the re-query, DisplayMarkers adds markers only for objects that are
                // missing from hmObjects.
                if (b)
                    DisplayObjectsMethod();
            }
        }
    }
}
