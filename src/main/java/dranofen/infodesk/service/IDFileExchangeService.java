/*
 * Fetches map content for the visible area and keeps the local object database in step with a
 * server. SendRequest runs on a low-priority thread and sends one request per area and active
 * category. PostLoop meanwhile polls the import script every five seconds for as long as the HTTP
 * client's set of sent area ids is not empty. StartAsyncExchange captures the map bounds and then,
 * on a worker thread, uploads pending ratings, downloads object files, unpacks zipped content and
 * starts the first web-page archive. Each later String event on the default EventBus starts the
 * next page until StopDownload is called, and all progress reaches the UI only as "pbProgress" and
 * "pbText" broadcasts.
 */
package dranofen.infodesk.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.json.GooglePlacesManager;
import dranofen.infodesk.json.OSMManager;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.utils.Utilities;
import dranofen.infodesk.web.TNWebArchiveView;

import net.travelnotes.dranofen.R;

import org.json.JSONObject;

public class IDFileExchangeService {

    public static int total = 0;
    protected static final String LOG_TAG = null;
    protected Cursor dnld_cur;

    /**
     * Coordinates of the objects handled in the current download pass. Both download methods
     * replace the list at their start and add to it inside synchronized(items).
     */
    private ArrayList<LatLng> items;

    final static int RUNNING = 1;
    final static int DONE = 0;

    String LOG_STR = "TNFileExchangeService";

    public boolean bStopAnimate = false;

    Runnable mRun = null;

    boolean timeout = true;
    int total_to_dnld = 0;

    public ArrayList<ContentValues> mArObjectCV = new ArrayList<ContentValues>();
    public ArrayList<ContentValues> mArMarkerCV = new ArrayList<ContentValues>();
    public boolean isFileExchangeThread = false;

    /**
     * Server script that every area request and every poll is sent to; the trailing "?" lets
     * parameters be appended to it directly.
     */
    final String import_url = Settings.http_server_path + "php/import_data.18.php?";

    /**
     * Set to false when an exchange starts. DownloadWeb sets it back to true when it ends, and so
     * does StopDownload.
     */
    public Boolean isReadyToExchange = true;
    Runnable runnable;
    /**
     * Set to false when a web page archive is started and back to true at the end of
     * DownloadObjectFiles. It is volatile because worker threads and the handler thread both touch
     * it.
     */
    public volatile Boolean isWebLoaded = true;
    /**
     * Created in the constructor, so the poll runnable is queued on the looper of the thread that
     * built this service.
     */
    Handler mPostHandler = new Handler();
    boolean res = false;
    private boolean mStopWebDnld = false;
    /**
     * Map bounds captured on the calling thread and read later by the background download queries.
     * Both queries select only rows strictly inside these bounds.
     */
    private LatLngBounds mExchangeArea;

    public Context context;
    /**
     * Handler on the constructing thread; DownloadWeb posts WebView creation to it because a
     * WebView has to be built on a looper thread.
     */
    public Handler hTime;
    EventBus mEventBus;

    /**
     * Must be constructed on a thread with a Looper, since both handlers use the no-argument
     * Handler constructor. Registering as a sticky subscriber means the latest sticky String
     * event, if one exists, is delivered to onEvent at once.
     */
    public IDFileExchangeService(Context ctx) {
        context = ctx;
        hTime = new Handler();
        mEventBus = EventBus.getDefault();
        mEventBus.registerSticky(this);

        // The session id is derived only from Build.DEVICE, SERIAL and USER, so a device sends the
        // same PHPSESSID on every start.
        Settings.PHPSESSID = Utilities.md5(URLEncoder.encode(Build.DEVICE) + URLEncoder.encode(Build.SERIAL) + URLEncoder.encode(Build.USER));
        // Starts the polling loop immediately, so the first poll goes out even before any area has
        // been requested.
        PostLoop();
    }

    /**
     * The runnable is posted on mPostHandler, but the network call itself runs on a fresh thread
     * so it never blocks the handler's looper.
     */
    private void PostLoop() {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Do network action in this function
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams rp = new RequestParams();
                        rp.setAutoCloseInputStreams(true);
                        rp.add("output", "true");
                        rp.add("PHPSESSID", Settings.PHPSESSID);
                        Settings.main.mHttpClient.GetAsyncHttpClient(rp, import_url, null);
                        // The loop keeps itself alive only while sent area ids remain. Once the
                        // set is empty it stops, and RequestAreaObjects has to restart it.
                        if (Settings.main.mHttpClient.getSentReqAreas().size() > 0)
                            mPostHandler.postDelayed(runnable, 5000);
                    }

                }).start();
            }

        };


        mPostHandler.post(runnable);
    }

    /**
     * Removing and then re-posting the poll runnable avoids a second copy of the loop being
     * queued, and it forces a poll right away. This restarts the loop if it had stopped because
     * the sent set was empty.
     */
    public void RequestAreaObjects(final ArrayList<String> alAreas) {
        mPostHandler.removeCallbacks(runnable);
        mPostHandler.post(runnable);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                SendRequest(alAreas);
            }
        });
        // Request building runs at minimum priority so it competes as little as possible with the
        // UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Builds one request id per area and active category and source, and skips any id the HTTP
     * client already lists as used or sent. With active categories 3 and 12 and one area "a1", the
     * server branch sends only "id_3_a1". The Google and OSM branches also skip category 8.
     */
    void SendRequest(ArrayList<String> alAreas) {
        String act_cat = "";
        try {

            ArrayList<String> cat_list = new ArrayList<String>();
            final Cursor reqCur = MainActivity.sa.getActiveCategories();
            // Collects the active category ids in cursor order. act_cat joins them with ";" and no
            // trailing separator, so ids 3, 5 and 7 give "3;5;7".
            if (reqCur.getCount() > 0) {


                reqCur.moveToFirst();
                while (!reqCur.isAfterLast()) {
                    if (reqCur.isLast()) {
                        String sCat = String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
                        cat_list.add(sCat);
                        act_cat = act_cat + String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
                    } else {
                        String sCat = String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
                        cat_list.add(sCat);
                        act_cat = act_cat + String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id"))) + ";";
                    }
                    reqCur.moveToNext();
                }
            }

            // Resets the progress bar to 0 of 100 and shows the request text before any request is
            // sent.
            Intent inProgBar = new Intent("pbProgress");
            inProgBar.putExtra("pbMax", 100);
            inProgBar.putExtra("pbTotal", 0);
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", context.getResources().getString(R.string.download_request_toast));
            context.sendBroadcast(inProgBar);
            context.sendBroadcast(inText);


            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String app = context.getPackageName();


            RequestParams rpID = new RequestParams();
            rpID.setAutoCloseInputStreams(true);
            RequestParams rpGP = new RequestParams();
            rpGP.setAutoCloseInputStreams(true);
            ArrayList<String> alID = new ArrayList<String>();
            RequestParams rp = new RequestParams();
            rp.setAutoCloseInputStreams(true);
            rp.put("lang", Settings.lang);
            // When a router SSID is known, "&wifi=<encoded ssid>" is appended inside the uid value
            // itself rather than added as a separate parameter.
            rp.put("uid", Settings.USER_ID + (!Settings.router_ssid.isEmpty() ? "&wifi=" + URLEncoder.encode(Settings.router_ssid, "UTF-8") : ""));
            rp.put("app", URLEncoder.encode(app, "UTF-8") + "." + URLEncoder.encode(versionName, "UTF-8"));
            rp.put("device", URLEncoder.encode(Build.DEVICE, "UTF-8"));
            rp.add("lat", String.valueOf(MainActivity.cur_location.getLatitude()));
            rp.add("lng", String.valueOf(MainActivity.cur_location.getLongitude()));
            rp.add("PHPSESSID", Settings.PHPSESSID);
            rp.add("output", "true");

            for (String sReqArea : alAreas) {

                for (String sCat : cat_list) {
                    if (!sCat.equals("12")) {
                        String reqId = "id_" + sCat + "_" + sReqArea;
                        // The id is checked against both sets, so an area whose answer already
                        // arrived and an area still in flight are both left alone.
                        if (Settings.main.mHttpClient.getUsedDnldAreas().contains(reqId) || Settings.main.mHttpClient.getSentReqAreas().contains(reqId))
                            continue;

                        // The same RequestParams object is reused for each id. areas[] is added
                        // before the call and removed after it, so each request carries exactly
                        // one area id.
                        rp.add("areas[]", reqId);
                        // Recording the id as sent before the call keeps the poll loop running
                        // until the HTTP client clears it.
                        Settings.main.mHttpClient.getSentReqAreas().add(reqId);
                        alID.add(reqId);
                        // A copy is handed over because alID is cleared right after the call.
                        ArrayList<String> al = new ArrayList<String>(alID);
                        Settings.main.mHttpClient.GetAsyncHttpClient(rp, import_url, al);
                        rp.remove("areas[]");
                        alID.clear();

                        Log.d("RequestParams", rp.toString());
                    }
                }
            }
            // Google Places ids use the "gp_" prefix. The manager is called directly, and rp1 and
            // alGP hold the id only long enough for the log line.
            if (Settings.UseGoogleData) {
                ArrayList<String> alGP = new ArrayList<String>();
                RequestParams rp1 = new RequestParams();
                rp1.setAutoCloseInputStreams(true);
                rp1.put("lang", Settings.lang);
                rp1.put("uid", Settings.USER_ID + (!Settings.router_ssid.isEmpty() ? "&wifi=" + URLEncoder.encode(Settings.router_ssid, "UTF-8") : ""));
                rp1.put("app", URLEncoder.encode(app, "UTF-8") + "." + URLEncoder.encode(versionName, "UTF-8"));
                rp1.put("device", URLEncoder.encode(Build.DEVICE, "UTF-8"));
                rp1.add("lat", String.valueOf(MainActivity.cur_location.getLatitude()));
                rp1.add("lng", String.valueOf(MainActivity.cur_location.getLongitude()));
                rp1.add("PHPSESSID", Settings.PHPSESSID);
                rp1.add("output", "true");

                for (String sReqArea : alAreas) {

                    for (String sCat : cat_list) {
                        if (sCat.equals("12") || sCat.equals("8"))
                            continue;
                        String reqId = "gp_" + sCat + "_" + sReqArea;

                        if (Settings.main.mHttpClient.getUsedDnldAreas().contains(reqId) || Settings.main.mHttpClient.getSentReqAreas().contains(reqId))
                            continue;

                        rp1.add("areas[]", reqId);
                        Settings.main.mHttpClient.getSentReqAreas().add(reqId);
                        alGP.add(reqId);

                        GooglePlacesManager gpm = new GooglePlacesManager(Settings.main);
                        gpm.Request(Integer.decode(sCat), sReqArea, reqId);
                        // The id moves from sent to used only if it was still in the sent set, so
                        // an id already removed elsewhere is not marked as used here.
                        if (Settings.main.mHttpClient.getSentReqAreas().remove(reqId))
                            Settings.main.mHttpClient.getUsedDnldAreas().add(reqId);
                        rp1.remove("areas[]");
                        alGP.clear();

                        Log.d("RequestParams", rp1.toString());
                    }
                }
            }
            // Same pattern as the Google branch, with the "osm_" prefix and the OSM manager.
            if (Settings.UseOSMData) {
                RequestParams rp1 = new RequestParams();
                rp1.setAutoCloseInputStreams(true);
                ArrayList<String> alOSM = new ArrayList<String>();
                rp1.put("lang", Settings.lang);
                rp1.put("uid", Settings.USER_ID + (!Settings.router_ssid.isEmpty() ? "&wifi=" + URLEncoder.encode(Settings.router_ssid, "UTF-8") : ""));
                rp1.put("app", URLEncoder.encode(app, "UTF-8") + "." + URLEncoder.encode(versionName, "UTF-8"));
                rp1.put("device", URLEncoder.encode(Build.DEVICE, "UTF-8"));
                rp1.add("lat", String.valueOf(MainActivity.cur_location.getLatitude()));
                rp1.add("lng", String.valueOf(MainActivity.cur_location.getLongitude()));
                rp1.add("PHPSESSID", Settings.PHPSESSID);
                rp1.add("output", "true");

                for (String sReqArea : alAreas) {

                    for (String sCat : cat_list) {
                        if (sCat.equals("12") || sCat.equals("8"))
                            continue;
                        String reqId = "osm_" + sCat + "_" + sReqArea;

                        if (Settings.main.mHttpClient.getUsedDnldAreas().contains(reqId) || Settings.main.mHttpClient.getSentReqAreas().contains(reqId))
                            continue;

                        rp1.add("areas[]", reqId);
                        Settings.main.mHttpClient.getSentReqAreas().add(reqId);
                        alOSM.add(reqId);

                        OSMManager osm = new OSMManager(Settings.main);
                        osm.AsyncGetRequestOSM(sReqArea, Integer.decode(sCat), reqId);
                        if (Settings.main.mHttpClient.getSentReqAreas().remove(reqId))
                            Settings.main.mHttpClient.getUsedDnldAreas().add(reqId);
                        rp1.remove("areas[]");
                        alOSM.clear();

                        Log.d("RequestParams", rp1.toString());
                    }
                }
            }

        } catch (Throwable e1) {
            // Any failure, for example a missing current location, is only printed; the finally
            // block still completes the progress bar.
            e1.printStackTrace();
        } finally {
            // Runs on every path, so the progress bar always ends at 100 of 100 and the animation
            // stop flag is always set.
            bStopAnimate = true;
            Intent inProgBar = new Intent("pbProgress");
            inProgBar.putExtra("pbMax", 100);
            inProgBar.putExtra("pbTotal", 100);
            context.sendBroadcast(inProgBar);
        }
    }

    /**
     * Plain holder pairing an Overpass request fragment with its category id.
     */
    class OSMCall {
        String req;
        Integer cat;
    }

    /**
     * Wraps the given Overpass QL statements in a JSON-output query with a 25 second server
     * timeout. The query prints the matched elements and then the skeletons of everything they
     * reference. For url "node[amenity=cafe](50,10,51,11);" the query becomes
     * "[out:json][timeout:25];(node[amenity=cafe](50,10,51,11););out body;>;out skel qt;" before
     * URL encoding.
     */
    public void SendGetRequestOSM(String url, int cat) {
        String query = null;
        StringBuilder sb = new StringBuilder();

        sb.append("[out:json][timeout:25];(");
        sb.append(url);
        sb.append(");out body;>;out skel qt;");
        try {
            query = URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Connection, reading and JSON parse errors are all caught below and only printed, so
            // a failed query leaves the database unchanged by this call.
            HttpURLConnection urlc = Settings.main.mHttpClient.ImportTextData(Settings.overpass_api_path + "api/interpreter?data=" + query);


            InputStream is = urlc.getInputStream();
            String reply = Settings.main.mHttpClient.getRequestReply(is);

            OSMManager osm = new OSMManager(Settings.main);
            osm.ParseRequest(new JSONObject(reply), cat);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The bounds are read here, on the caller's thread, because the map projection has to be
     * queried on the main thread. The background download queries then use this saved copy.
     */
    public void StartAsyncExchange() {
        mExchangeArea = IDMapView.mMap.getProjection().getVisibleRegion().latLngBounds;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startToExchange();
            }
        }).start();
    }

    /**
     * Runs the exchange steps in a fixed order: upload ratings, download object files, unpack
     * status-9 content, then start the first web page. DownloadWeb starts only one page, and later
     * pages follow through onEvent.
     */
    void startToExchange() {

        try {
            if (context == null)
                return;
            synchronized (isReadyToExchange) {
                isReadyToExchange = false;
                isFileExchangeThread = true;
                // Clears an earlier StopDownload, so onEvent may continue web downloads for this
                // exchange.
                mStopWebDnld = false;
                PublishRating();
                DownloadObjectFiles();
                UnzipContentFiles();
                DownloadWeb();
            }
        } catch (Throwable e) {
            // Any error ends the remaining steps silently; the finally block still resets the
            // thread flag and the animation flag.
            e.getMessage();
        } finally {
            isFileExchangeThread = false;
            bStopAnimate = true;
        }
    }


    /**
     * Selects rows with status 0 or 2 whose content_type is neither 0 nor 4, inside the saved
     * bounds. Each selected row is then taken from a local file if one already exists, or
     * downloaded through the HTTP client.
     */
    public void DownloadObjectFiles() {
        Cursor reqCur = null;
        int download_cnt = 0;
        Intent inProgBar = new Intent("pbProgress");
        items = new ArrayList<LatLng>();
        String where = " (status=0 OR status=2) AND content_type<>4 AND content_type<>0 AND";

        // With southwest (50.0, 10.0) and northeast (51.0, 11.0) the clause ends "latitude<51.0
        // AND latitude>50.0 AND longitude>10.0 AND longitude<11.0". Points exactly on the edge are
        // therefore excluded.
        LatLngBounds currDispAr = mExchangeArea;
        where	= where + " latitude<" + String.valueOf(currDispAr.northeast.latitude) +
                " AND  latitude>" + String.valueOf(currDispAr.southwest.latitude) +
                " AND  longitude>" + String.valueOf(currDispAr.southwest.longitude) +
                " AND  longitude<" + String.valueOf(currDispAr.northeast.longitude);

        try {
            // If the query throws, reqCur stays null: the error text is broadcast, the loop is
            // skipped and only the finally block runs.
            reqCur = MainActivity.sa.getObjectsByWhere(where);
        } catch (SQLiteException e1) {
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "SQL getObjectsByWhere error:" + e1.getMessage());
            context.sendBroadcast(inText);
        }

        try {
            ArrayList<IDObject> tnoAr = new ArrayList<IDObject>();

            if (reqCur != null && reqCur.getCount() > 0) {
                reqCur.moveToFirst();
                // All rows are read into objects first and the cursor is closed before any network
                // work starts. total_to_dnld adds up each row's filesize and becomes the progress
                // maximum.
                do {
                    IDObject tno = new IDObject(reqCur);
                    tnoAr.add(tno);
                    total_to_dnld += tno.filesize;
                } while (reqCur.moveToNext());
                if (!reqCur.isClosed())
                    reqCur.close();

                int total_cnt = tnoAr.size();
                Intent inText = new Intent("pbText");
                inText.putExtra("element", "pb");
                inText.putExtra("text", context.getResources().getString(R.string.data_select_download));
                context.sendBroadcast(inText);
                inProgBar.putExtra("pbMax", total_to_dnld);
                context.sendBroadcast(inProgBar);
                int total = 0;
                for (IDObject tno : tnoAr) {
                    timeout = true;
                    synchronized (items) {
                        items.add(new LatLng(tno.lat, tno.lng));
                    }

                    File file = new File(Utilities.getFilepath(tno.filename, String.valueOf(tno.type)));
                    //can exists

                    if (file.isFile() && file.length() > 10000) {
                        MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{tno.filename});
                        MainActivity.sa.updateRow("objects", "filepath", file.getAbsolutePath(), "filename", new String[]{tno.filename});
                        total += file.length();
                        Intent inText1 = new Intent("pbText");
                        inText1.putExtra("element", "pb");
                        inText1.putExtra("text", (context.getResources().getString(R.string.file_downloaded)) + tno.title);
                        context.sendBroadcast(inText1);
                        download_cnt++;
                    } else
                        try {
                            // A failed download removes both the local file and the object row.
                            // The error text is broadcast only in debug mode.
                            Settings.main.mHttpClient.DownloadAudioFile(tno);
                            download_cnt++;
                        } catch (Throwable e) {
                            if (file != null)
                                if (file.isFile())
                                    file.delete();
                            MainActivity.sa.deleteItem("objects", "filename", new String[]{tno.filename});
                            Intent inText1 = new Intent("pbText");
                            inText1.putExtra("element", "pb");
                            inText1.putExtra("text", "download file exception");
                            if (Settings.DEBUG_MODE)
                                context.sendBroadcast(inText1);

                        }
                }

                inProgBar.putExtra("pbTotal", total_to_dnld);
                context.sendBroadcast(inProgBar);
                Intent inText1 = new Intent("pbText");
                inText1.putExtra("element", "pb");
                // download_cnt counts reused and newly downloaded files alike. With 3 rows, 2
                // already present and 1 fetched, the text ends "3 (3).".
                inText1.putExtra("text", (context.getResources().getString(R.string.files_downloaded)) + String.valueOf(download_cnt) + " (" + String.valueOf(total_cnt) + ").");
                context.sendBroadcast(inText1);
            }

        } catch (Exception e1) {
            e1.getMessage();
        } finally {
            // Runs even when the query failed. It marks web loading as idle, fills the progress
            // bar, clears the coordinate list and blanks the status text.
            isWebLoaded = true;
            if (reqCur != null)
                reqCur.close();
            inProgBar.putExtra("pbTotal", total_to_dnld);
            context.sendBroadcast(inProgBar);
            items.clear();
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "");
            context.sendBroadcast(inText);
        }
    }


    public void ZoomToSpan() {
        if (!items.isEmpty()) {
            synchronized (items) {
                //TODO ZoomToSpan
                Settings.main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Uploads each local rating that has a positive my_rank, an approval date and no upload date.
     * The server's new average is written into the object row, and the rating is stamped as
     * uploaded.
     */
    private void PublishRating() {
        String user = "unknown";
        try {

            // A user id of "unknown", or debug mode, makes the upload use "sn:" plus the encoded
            // device serial instead of USER_ID.
            if ("unknown".equals(Settings.USER_ID)) {
                user = "sn:" + URLEncoder.encode(Build.SERIAL, "UTF-8");
            } else
                user = Settings.USER_ID;
            if (Settings.DEBUG_MODE) {
                user = "sn:" + URLEncoder.encode(Build.SERIAL, "UTF-8");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        Cursor cur = MainActivity.sa.getRatingByWhere("WHERE my_rank>0  AND approved_date NOT NULL AND upload_date IS NULL");
        if (cur.getCount() == 0)
            return;

        String url = Settings.http_server_path + "travelnotes/php/rating/upload_rating.php";
        try {
            cur.moveToFirst();
            do {
                Time today = new Time(Time.getCurrentTimezone());
                today.setToNow();
                String filename = cur.getString(cur.getColumnIndex("filename"));
                String date = cur.getString(cur.getColumnIndex("date"));
                String rank = String.valueOf(cur.getFloat(cur.getColumnIndex("my_rank")));
                // In a do-while loop, continue jumps to moveToNext, so a non-positive rank only
                // skips that row.
                if (Float.parseFloat(rank) <= 0f)
                    continue;

                String reqUrl = url + "?user=" + user + "&lang=" + Settings.lang + "&object=" + filename + "&rank=" + rank + "&date=" + date;
                try {
                    InputStream is = Settings.main.mHttpClient.ImportTextData(reqUrl).getInputStream();
                    String reply = Settings.main.mHttpClient.getRequestReply(is);
                    // The reply is split on "|" and its second field is taken as the new rank, so
                    // a reply of "ok|4.5" stores "4.5". A reply without "|" throws and is caught
                    // below, and the row keeps a null upload_date.
                    String rate = reply.split("\\|")[1];

                    MainActivity.sa.updateRow("objects", "rank", rate, "filename", new String[]{filename});
                    // Stamping upload_date takes the row out of the selection, so each rating is
                    // sent once per successful upload.
                    MainActivity.sa.updateRow("rating", "upload_date", today.format("%Y-%m-%d %H:%M:%S"), "filename", new String[]{filename});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (cur.moveToNext());
            cur.close();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Receives String events posted on the default EventBus; each one refreshes the saved bounds
     * and starts the next web page unless StopDownload has run.
     */
    public void onEvent(String message) {

        Log.d("", message);
        bStopAnimate = true;
        mExchangeArea = IDMapView.mMap.getProjection().getVisibleRegion().latLngBounds;
        if (!mStopWebDnld)
            DownloadWeb();

    }

    /**
     * Synchronized so that an exchange thread and event deliveries never run two passes at once.
     * Each pass handles web rows that have status 0 and content_type 4 in an active category. It
     * starts at most one page archive and then returns, and the next event starts the following
     * page.
     */
    private synchronized void DownloadWeb() {

        Cursor reqCur = null;
        try {

            Intent inText = null;

            Intent inProgBar = new Intent("pbProgress");
            items = new ArrayList<LatLng>();

            // The clause refers to categories.state, so the object query it is passed to must also
            // join the categories table.
            String where = " status=0 AND content_type=4  AND categories.state=1 AND";

            LatLngBounds currDispAr = mExchangeArea;
            where = where + " latitude<" + String.valueOf(currDispAr.northeast.latitude) +
                    " AND  latitude>" + String.valueOf(currDispAr.southwest.latitude) +
                    " AND  longitude>" + String.valueOf(currDispAr.southwest.longitude) +
                    " AND  longitude<" + String.valueOf(currDispAr.northeast.longitude);

            try {
                reqCur = MainActivity.sa.getObjectsByWhere(where);
            } catch (SQLiteException e1) {
                inText = new Intent("pbText");
                inText.putExtra("element", "pb");
                inText.putExtra("text", "SQL getObjectsByWhere error:" + e1.getMessage());
                context.sendBroadcast(inText);
            }


            if (reqCur != null && reqCur.getCount() != 0) {


                reqCur.moveToFirst();
                inText = new Intent("pbText");
                inText.putExtra("element", "pb");
                inText.putExtra("text", context.getResources().getString(R.string.data_select_download));
                context.sendBroadcast(inText);
                // The progress maximum is read from the sizesum column of the first row.
                total_to_dnld = reqCur.getInt(reqCur.getColumnIndex("sizesum"));
                inProgBar.putExtra("pbMax", total_to_dnld);
                context.sendBroadcast(inProgBar);
                do {
                    res = false;
                    String filename = reqCur.getString(reqCur.getColumnIndex("filename"));
                    String title = reqCur.getString(reqCur.getColumnIndex("title"));
                    int cat = reqCur.getInt(reqCur.getColumnIndex("category"));
                    int id = reqCur.getInt(reqCur.getColumnIndex("_id"));
                    String site = reqCur.getString(reqCur.getColumnIndex("url"));
                    String lat = reqCur.getString(reqCur.getColumnIndex("latitude"));
                    String lng = reqCur.getString(reqCur.getColumnIndex("longitude"));
                    int type = reqCur.getInt(reqCur.getColumnIndex("content_type"));
                    int filesize = reqCur.getInt(reqCur.getColumnIndex("filesize"));
                    int rank = reqCur.getInt(reqCur.getColumnIndex("rank"));
                    String filepath = reqCur.getString(reqCur.getColumnIndex("filepath"));

                    // Setting content_type to 0 takes the row out of this query for good; the
                    // cursor then moves on.
                    if (site == null) { // a place without a page: nothing to save
                        MainActivity.sa.updateRow("objects", "content_type", "0", "filename", new String[]{filename});
                        res = reqCur.moveToNext();
                        continue;
                    }

                    // res is still false here, so continue evaluates the loop condition and ends
                    // this pass after marking the row status 5.
                    if (filesize == 0) {
                        MainActivity.sa.updateRow("objects", "status", "5", "filename", new String[]{filename});
                        MainActivity.sa.updateRow("objects", "filesize", filesize, "filename", new String[]{filename});
                        continue;
                    }


                    synchronized (items) {
                        items.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                    }

                    File tmp;
                    String fext = ".webarchivexml";
                    // From Android 4.4 on, archives are saved as .mht, and before that as
                    // .webarchivexml. The existence check has to use the same rule.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fext = ".mht";
                    }
                    tmp = new File(Settings.local_web_dir + "/" + filename + fext);
                    if (tmp.isFile()) {
                        String prob = "";
                        String stat = "1";
                        // An archive under 1000 bytes is deleted and its size and path are
                        // cleared. The server is told status 5 with the problem text, while the
                        // local row is set to status 1.
                        if (tmp.length() < 1000) {
                            tmp.delete();
                            MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{filename});
                            MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{filename});

                            MainActivity.sa.updateRowNull("objects", "filepath", "filename", new String[]{String.valueOf(filename)});
                            prob = "&problem=web file length<1000";
                            stat = "5";
                        } else {
                            // A usable archive records its real size and status 1, gets a path if
                            // it had none, and switches its map marker to the downloaded state.
                            MainActivity.sa.updateRow("objects", "filesize", String.valueOf(tmp.length()), "filename", new String[]{String.valueOf(filename)});
                            MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{String.valueOf(filename)});
                            if(filepath==null)
                                MainActivity.sa.updateRow("objects", "filepath", Utilities.getFilepath(filename, String.valueOf(type)), "filename", new String[]{String.valueOf(filename)});
                            Settings.main.displayObjects.changeDisplayedMarker(filename, 1, rank);
                        }


                        String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
                        String url_stat = null;

                        try {
                            // The report query carries the page URL, status, category, file name,
                            // title and device model, each URL-encoded, followed by the problem
                            // text if there is one.
                            url_stat = post_dnld + "url=" + URLEncoder.encode(site, "UTF-8") + "&status=" + stat + "&category=" + URLEncoder.encode(String.valueOf(cat), "UTF-8") + "&filename=" + URLEncoder.encode(filename, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") + prob;

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Settings.main.mHttpClient.HttpURLConnection(url_stat);
                        // An existing archive needs no download, so the loop moves straight on to
                        // the next row.
                        res = reqCur.moveToNext();
                        continue;
                    }

                    // isWebLoaded is cleared when web downloads have not been stopped, or when the
                    // app is online and not in location mode.
                    if (!mStopWebDnld || (Settings.isOnlineMode && !Settings.LOCATION_MODE))
                        isWebLoaded = false;

                    // The WebView is created on hTime's thread; the captured row values are handed
                    // to the archive view, which does the loading.
                    hTime.post(new Runnable() {
                        @Override
                        public void run() {
                            WebView wv = new WebView(context.getApplicationContext());
                            TNWebArchiveView webarch = new TNWebArchiveView(Settings.main, wv);
                            webarch.setParams(site, title, filename, cat, type);
                        }
                    });


                    if (Settings.DEBUG_MODE) {
                        Intent in = new Intent("pbText");
                        in.putExtra("element", "pb");
                        in.putExtra("text", "Downloading file: " + title);
                        context.sendBroadcast(in);
                    }
                    try {
                        // A cursor error while advancing still leaves res true, but the break
                        // below ends the pass in either case.
                        res = reqCur.moveToNext();
                    } catch (IllegalStateException e) {
                        res = true;
                    }
                    // one page per pass
                    break;
                } while (res);

            } else
                isReadyToExchange = true;

        } finally {
            // Runs on every path: it closes the cursor, fills the progress bar and marks the
            // service ready for another exchange.
            if (reqCur != null)
                reqCur.close();
            Intent inProgBar = new Intent("pbProgress");
            inProgBar.putExtra("pbTotal", 100);
            context.sendBroadcast(inProgBar);

            isReadyToExchange = true;
        }
    }

    /**
     * Unpacks each status-9 object from its zip in the local zip folder. On success the row is set
     * to status 1 and its url is replaced by the unpacked HTML path.
     */
    synchronized void UnzipContentFiles() {
        Cursor pubCur = MainActivity.sa.getObjectsByWhere("status=9");
        try {
            if (pubCur.getCount() > 0) {
                pubCur.moveToFirst();

                do {
                    String url = Uri.decode(pubCur.getString(pubCur.getColumnIndex("url")));
                    String filename = Uri.decode(pubCur.getString(pubCur.getColumnIndex("filename")));
                    pubCur.getInt(pubCur.getColumnIndex("category"));
                    String id = pubCur.getString(pubCur.getColumnIndex("filename"));

                    String[] strAr = null;
                    // Keeps only the last path segment and drops the query and the ".zip" ending.
                    // "files/abc.zip?v=2" becomes "abc", so the method looks for abc.zip and
                    // abc.html.
                    int last_slash = url.lastIndexOf("/");
                    url = url.substring(last_slash + 1);
                    strAr = url.split("\\?");

                    if (strAr[0].endsWith(".zip")) strAr[0] = strAr[0].replace(".zip", "");

                    File fhtml = new File(Settings.local_zip_dir.getPath() + "/" + strAr[0] + ".html");
                    File fzip = new File(Settings.local_zip_dir.getPath() + "/" + strAr[0] + ".zip");

                    // A row without its zip file is deleted, and continue moves to the next cursor
                    // row.
                    if (!fzip.isFile()) {//There is no zip file
                        MainActivity.sa.deleteItem("objects", "filename", new String[]{id});
                        continue;
                    }

                    FileInputStream fis;
                    try {
                        fis = new FileInputStream(fzip);
                        // The whole zip is read into one buffer before unpacking.
                        byte[] buffer = new byte[fis.available()];
                        fis.read(buffer);
                        fis.close();
                        if (buffer.length > 0) {
                            Utilities util = new Utilities();
                            fhtml = util.unzip(filename, buffer);
                        } else {
                            // An empty zip is deleted and the row goes back to status 0, which
                            // puts it in the selection of the next object download.
                            fzip.delete();
                            MainActivity.sa.updateRow("objects", "status", "0", "filename", new String[]{id});
                            continue;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A zip that cannot be opened marks the row status 7 and ends the whole
                        // method, so later rows wait for the next exchange.
                        MainActivity.sa.updateRow("objects", "status", "7", "filename", new String[]{id});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fhtml.isFile()) { //There is an unziped html
                        try {

                            MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{id});
                            MainActivity.sa.updateRow("objects", "url", fhtml.getPath(), "filename", new String[]{id});
                            // The cursor is queried again after each success. The new cursor
                            // starts before its first row, so the loop's moveToNext lands on the
                            // first row still at status 9.
                            pubCur.close();
                            pubCur = MainActivity.sa.getObjectsByWhere("status=9");
                            if (fzip.isFile()) fzip.delete();
                        } catch (SQLException sqle) {
                            throw sqle;
                        }
                    }
                } while (pubCur.moveToNext());
                pubCur.close();
            }
        } finally {
            if (pubCur != null)
                pubCur.close();
        }
        System.gc();
    }

    /**
     * Copies the stream into the objects folder only when no file exists there yet, and returns
     * null otherwise. The file name is appended directly to the folder path, so it must bring its
     * own leading separator.
     */
    private byte[] downloadFile(InputStream is, long fileSize, String filename) throws Exception {
        File pathSpec = new File(Settings.local_objects_dir.getPath() + filename);
        if (!pathSpec.isFile()) {
            FileOutputStream os = new FileOutputStream(Settings.local_objects_dir.getPath() + filename);
            // The copy buffer is sized to the expected file size, and the returned array is this
            // copy buffer.
            byte[] buffer = new byte[(int) fileSize];
            int readCount = 0;
            while ((readCount = is.read(buffer)) > 0) {
                os.write(buffer, 0, readCount);
            }

            os.close();
            return buffer;
        }
        return null;
    }

    /**
     * Converts free external storage to gibibytes (2^30 bytes) and returns true when it is 100 or
     * less. For example, 2,000,000 free blocks of 4096 bytes come to about 7.63 and give true.
     */
    private boolean isEnoughMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize() / 1073741824;

        if (sdAvailSize <= 100)
            return true;
        else
            return false;
    }

    /**
     * Fills the progress bar and raises the stop flags. mStopWebDnld keeps onEvent from starting
     * further pages until the next exchange resets it.
     */
    public void StopDownload() {
        Intent inProgBar = new Intent("pbProgress");
        inProgBar.putExtra("pbTotal", 100);
        context.sendBroadcast(inProgBar);

        mStopWebDnld = true;
        bStopAnimate = true;
        isReadyToExchange = true;
    }
}
