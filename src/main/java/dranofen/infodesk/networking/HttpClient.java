package dranofen.infodesk.networking;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.json.GooglePlacesManager;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.utils.Utilities;

import net.travelnotes.dranofen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's network hub: area objects from the own server, Google Places details and Overpass
 * requests, object file downloads and plain GETs. The Async/Send methods run on the calling worker
 * thread, or on a new thread when called from the UI thread; the others block the caller.
 * Area ids wait in getSentReqAreas() until their answer came, then move to getUsedDnldAreas().
 */
public class HttpClient {

    private final Context context;
    private final Set<String> mSentReqAreas = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> mUsedDnldAreas = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean mPaused = false;

    public HttpClient(Context ctx) {
        this.context = ctx;
    }

    private MainActivity main() {
        return context instanceof MainActivity ? (MainActivity) context : Settings.main;
    }

    public Set<String> getSentReqAreas() {
        return mSentReqAreas;
    }

    public Set<String> getUsedDnldAreas() {
        return mUsedDnldAreas;
    }

    /** Downloads wait (5 s at most) while the map redraws. */
    public void setPaused() {
        mPaused = true;
    }

    public void setUnpaused() {
        mPaused = false;
    }

    /**
     * GETs url with the params (read at once: the caller changes them next) and inserts the
     * "objects" of the server's JSON answer, whose keys are objects-table columns.
     */
    public void GetAsyncHttpClient(RequestParams rp, String url, final ArrayList<String> reqIds) {
        final String req = AsyncHttpClient.getUrlWithQueryString(false, url, rp);
        runOffUiThread(new Runnable() {
            @Override
            public void run() {
                int inserted = 0;
                try {
                    JSONArray objects = new JSONObject(HttpURLConnection(req)).getJSONArray("objects");
                    for (int i = 0; i < objects.length(); i++) {
                        JSONObject o = objects.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("tmp", "object");
                        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            cv.put(key, o.getString(key));
                        }
                        if (MainActivity.sa.InsertObjectsItem("objects", cv) > 0)
                            inserted++;
                    }
                    done(reqIds, true);
                } catch (JSONException e) {
                    Log.d("HttpClient", "import: " + e.getMessage());
                    done(reqIds, false);
                }
                final MainActivity main = main();
                if (inserted > 0 && main != null)
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RotateIcon();
                        }
                    });
            }
        });
    }

    /** Places details of one place, stored through GooglePlacesManager.ParseRequest. */
    public void GPSendJSONGetRequest(String url, RequestParams params, final int cat, final String map_id) {
        final String req = AsyncHttpClient.getUrlWithQueryString(false, url, params);
        runOffUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new GooglePlacesManager(main()).ParseRequest(new JSONObject(HttpURLConnection(req)), cat);
                    done(Collections.singletonList(map_id), true);
                } catch (JSONException e) {
                    Log.d("HttpClient", "places: " + e.getMessage());
                    done(Collections.singletonList(map_id), false);
                }
            }
        });
    }

    /** Hands the Overpass filters on to IDFileExchangeService.SendGetRequestOSM, which stores the answer through OSMManager.ParseRequest. */
    public void OSMSendJSONGetRequest(final String filters, final int cat, final String map_id) {
        runOffUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.mIDServiceManager.getService().mIDFileExchangeService.SendGetRequestOSM(filters, cat);
                done(Collections.singletonList(map_id), true);
            }
        });
    }

    /** An unanswered id is dropped from the sent ones, so that a later request asks again. */
    private void done(Collection<String> ids, boolean answered) {
        if (ids == null)
            return;
        if (answered)
            mUsedDnldAreas.addAll(ids);
        mSentReqAreas.removeAll(ids);
    }

    private void runOffUiThread(final Runnable r) {
        Runnable waiting = new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; mPaused && i < 50; i++)
                        Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                r.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            new Thread(waiting).start();
        else
            waiting.run();
    }

    /** Opens a GET connection; characters that a URL can't hold raw (such as | and spaces) are escaped. */
    public java.net.HttpURLConnection ImportTextData(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : url.toCharArray())
            sb.append(c == ' ' ? "%20" : c > 126 || "|\"<>{}\\^`".indexOf(c) >= 0 ? URLEncoder.encode(String.valueOf(c), "UTF-8") : String.valueOf(c));
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(sb.toString()).openConnection();
        conn.setConnectTimeout(Settings._timeout);
        conn.setReadTimeout(Settings._timeout);
        return conn;
    }

    public String getRequestReply(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Utilities.copyStream(is, bos);
        return bos.toString("UTF-8");
    }

    /** The body of a GET, or "" when it fails. */
    public String HttpURLConnection(String url) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = ImportTextData(url);
            return getRequestReply(conn.getInputStream());
        } catch (IOException e) {
            Log.d("HttpClient", url + ": " + e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Downloads the object's file to Utilities.getFilepath, then marks its row present (status 1)
     * with filesize and filepath. A zipped page (url path ending in .zip) goes to
     * local_zip_dir/<name>.zip with status 9, where UnzipContentFiles takes it up.
     * Throws an unchecked exception when the download fails.
     */
    public void DownloadAudioFile(IDObject tno) {
        String path = tno.url.split("\\?")[0];
        boolean zip = path.endsWith(".zip");
        File file = new File(zip ? Settings.local_zip_dir + "/" + path.substring(path.lastIndexOf('/') + 1)
                : Utilities.getFilepath(tno.filename, String.valueOf(tno.type)));
        java.net.HttpURLConnection conn = null;
        try {
            conn = ImportTextData(tno.url);
            Utilities.copyStream(conn.getInputStream(), new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw new RuntimeException("download of " + tno.url + " failed", e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        String[] where = new String[]{tno.filename};
        MainActivity.sa.updateRow("objects", "status", zip ? "9" : "1", "filename", where);
        MainActivity.sa.updateRow("objects", "filesize", String.valueOf(file.length()), "filename", where);
        MainActivity.sa.updateRow("objects", "filepath", file.getAbsolutePath(), "filename", where);
    }

    /**
     * Turns the location button once to show that new objects came, and shows their markers once
     * the answers have stopped coming for a moment.
     */
    public void RotateIcon() {
        MainActivity main = main();
        View v = main == null ? null : main.findViewById(R.id.ib_location);
        if (v != null) {
            v.setRotation(0f);
            v.animate().rotation(360f).setDuration(500);
            v.removeCallbacks(mShowMarkers);
            v.postDelayed(mShowMarkers, 500);
        }
    }

    private final Runnable mShowMarkers = new Runnable() {
        @Override
        public void run() {
            if (IDMapView.mMap != null)
                main().displayObjects.DisplayObjectsMethod();
        }
    };
}
