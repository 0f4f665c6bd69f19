/*
 * Runs the app's main map screen. onCreate lays out the panels, picks storage folders, opens or
 * repairs the local SQLite database and builds the Play services client. onMapReady then
 * configures the map and, once a location permission is held, creates the service, audio, speech,
 * mini-browser and marker objects. Much of the state lives in public static fields (context, sa,
 * mDB, the locations, the managers) that the rest of the app reads and writes directly, so their
 * set-up order matters. New positions arrive through LocationChange, which moves the camera,
 * redraws markers, reselects content and requests area downloads, and child screens report back
 * through onActivityResult.
 */
package dranofen.infodesk;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import dranofen.infodesk.anim.Flip3dAnimation;
import dranofen.infodesk.audio.SpeechManager;
import dranofen.infodesk.audio.TNAudioManager;
import dranofen.infodesk.db.DBHelper;
import dranofen.infodesk.db.SqlAdapter;
import dranofen.infodesk.images.GalleryPhotoActivity;
import dranofen.infodesk.images.GalleryPictureActivity;
import dranofen.infodesk.location.GeocoderHelper;
import dranofen.infodesk.map.DisplayObjects;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.map.IDSupportMapFragment;
import dranofen.infodesk.menu.ArcMenu;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.networking.HttpClient;
import dranofen.infodesk.rating.RaitingManager;
import dranofen.infodesk.rating.RatingListActivity;
import dranofen.infodesk.service.IDServiceManager;
import dranofen.infodesk.tracks.TNTrackManager;
import dranofen.infodesk.tracks.TrackListActivity;
import dranofen.infodesk.utils.Utilities;
import dranofen.infodesk.web.WebViewActivity;

import net.travelnotes.dranofen.R;

/**
 * Implements the map-ready callback, the Play services connection-failure callback and the arc
 * menu's item callback. Several public methods that take a View, such as OnZoomIn, OnZoomOut and
 * onHelp, have no caller in this class.
 */
public class MainActivity extends FragmentActivity implements OnMapReadyCallback, ActivityConstants, GoogleApiClient.OnConnectionFailedListener, ArcMenu.OnMenuItemClickListener {
    private static final String TAG = "MainActivity";
    private static final String LOG_TAG = "MainActivityLog";
    private static final int GOOGLE_API_CLIENT_ID = 0;
    public static boolean mMapIsTouched = false;
    /**
     * These are kept in static fields rather than in the Bundle. The progress bar's maximum and
     * value written by onSaveInstanceState therefore survive only while the process lives, and
     * onRestoreInstanceState puts them back.
     */
    static int progMax;
    static int progBarVal;
    /**
     * Points at the mini browser's input field once onMapReady has run with a location permission,
     * and is null before that.
     */
    public static EditText mMain_et;
    /**
     * Set to this activity in onCreate. Anonymous listeners and HideCtrlPanel read it, and
     * HideCtrlPanel casts it back to MainActivity, so it must hold this activity when they run.
     */
    public static Context context = null;
    public static IDServiceManager mIDServiceManager;
    public static TNTrackManager trackManager;
    public static DBHelper dbHelper;
    public static SqlAdapter sa;
    /**
     * onCreate makes gps_location refer to the same object as cur_location. In-place setters on
     * one therefore show in the other until SetCurLocation or OnClickLocation gives cur_location a
     * new copy.
     */
    public static Location gps_location = new Location("gps");
    public static Location cur_location = new Location("gps");
    public static Location wifi_location = new Location("network");
    /**
     * Set to a fresh Location by the result handlers for codes 4, 6, 8, 19 and 16/21, which jump
     * the map to a chosen place. It is null until the first of them runs.
     */
    public static Location target_location = null;
    public static TNAudioManager audioManager = null;
    public static SpeechManager mSpeechManager = null;
    /**
     * Opened in onCreate from DBHelper or from USER.db, and reopened there when the repair or
     * upgrade path runs. getDB reads it while locking on the class object.
     */
    public static SQLiteDatabase mDB;
    public RelativeLayout rll;
    public GeocoderHelper mGeocoderHelper;
    public IDObject cur_object = null;
    public Settings mSettings = null;
    public Chronometer chronometer = null;
    public String dnld_type;
    /**
     * Created in onMapReady only when a location permission is held. onActivityResult,
     * OnClickCategory, OnClickLocation and SaveRecord use it without a null check, so they rely on
     * that having happened.
     */
    public DisplayObjects displayObjects = null;
    public boolean isTestConnectionProc = false;
    public HttpClient mHttpClient = null;
    public boolean isContentSelected = false;
    public ViewFlipper viewFlipper;
    public ViewFlipper mCatFlipper;
    public ViewFlipper mMenuFlipper;
    public ViewFlipper mRightCtrlFlipper;
    public MiniBrowser mMiniBrowser;
    public RaitingManager mRatingManager;
    SupportMapFragment mapFragment;
    private ImageButton zoom_in;
    private ImageButton zoom_out;
    private TextView zoomText = null;
    private String cur_address = "";
    /**
     * Created in onCreate with this activity. onDestroy asks it to tear down, and a
     * NullPointerException there is only logged.
     */
    BroadcastRecieverClass mBRC = null;
    private IDMapView mapView;
    /**
     * Starts true. The long-press handler in InitCategories reads it to decide whether the other
     * categories go off or on, then flips it.
     */
    private boolean isCheckedAllCat = true;
    private EditText et;
    private Menu menu;
    private GoogleApiClient mGoogleApiClient;
    private Uri outputFileUri;
    String mCameraFile;
    private ArcMenu mArcMenu;
    /**
     * Holds the last text searched in onLocationSearch, so the dialog reopens with it filled in.
     */
    String strSearch = "";

    public GoogleApiClient getGoogleApiClient() {
        return this.mGoogleApiClient;
    }

    public TNAudioManager getAudioManager() {
        return audioManager;
    }

    public void setCurrentAddress(String add) {
        this.cur_address = add;
    }

    public static synchronized SQLiteDatabase getDB() {
        return mDB;
    }

    public static void setDB(SQLiteDatabase db) {
        mDB = db;
    }

    public IDMapView getMapView() {
        return this.mapView;
    }

    /**
     * Connects the Play services client and starts the app-indexing view action from
     * getIndexApiAction. onStop disconnects the client and ends the action.
     */
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "MainActivity: onRestart()");
        this.mGoogleApiClient.connect();
        AppIndex.AppIndexApi.start(this.mGoogleApiClient, this.getIndexApiAction());
    }

    /**
     * Of the three cases, location requests keep running only when the whole app is in the
     * background and Settings.isShowIDBg is set. With isShowIDBg unset, the mini browser image
     * panel is hidden and requests stop. If another screen of this app is in front, requests stop
     * as well, and onRestart asks for them again.
     */
    protected void onStop() {
        if(this.isAppIsInBackground(this)) {
            if(!Settings.isShowIDBg) {
                if(this.mMiniBrowser != null) {
                    this.mMiniBrowser.HideImagePanel();
                }

                if(mIDServiceManager != null && mIDServiceManager.getService() != null) {
                    mIDServiceManager.getService().mLocationService.StopLocationRequest();
                }
            }
        } else if(mIDServiceManager != null && mIDServiceManager.getService() != null) {
            mIDServiceManager.getService().mLocationService.StopLocationRequest();
        }

        this.mGoogleApiClient.disconnect();
        super.onStop();
        AppIndex.AppIndexApi.end(this.mGoogleApiClient, this.getIndexApiAction());
    }

    /**
     * Turns the constant location updates back on after onStop stopped them. It expects
     * mIDServiceManager to have been created by onMapReady.
     */
    protected void onRestart() {
        super.onRestart();
        if(mIDServiceManager.getService() != null) {
            mIDServiceManager.getService().mLocationService.RequestConstantUpdate();
        }

        Log.d(LOG_TAG, "MainActivity: onRestart()");
    }

    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    /**
     * A manager that exists but is no longer bound is replaced by a new IDServiceManager. While
     * the manager is still null, before onMapReady has created it, nothing happens here.
     */
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        if(mIDServiceManager != null && !mIDServiceManager.IsBound()) {
            mIDServiceManager = new IDServiceManager(this);
        }

    }

    /**
     * Stops the background service through the manager, destroys the manager and clears the
     * static, so onMapReady builds a fresh one next time. Clearing dbHelper makes the next
     * onCreate run the database check and open again.
     */
    public void onDestroy() {
        super.onDestroy();
        if(mIDServiceManager != null) {
            mIDServiceManager.getService().stopService(IDServiceManager.service_intent);
            mIDServiceManager.Destroy();
            mIDServiceManager = null;
        }

        try {
            this.mBRC.onDestroy();
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "onDestroy Exception");
        }

        this.displayObjects = null;
        dbHelper = null;
        Debug.stopMethodTracing();
    }

    /**
     * Starts from "in background" and clears that when this package shows up among running
     * processes with foreground importance. On API 14 and above the process-list branch is the one
     * taken.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        // The string "activity" is the value of Context.ACTIVITY_SERVICE.
        ActivityManager am = (ActivityManager)context.getSystemService("activity");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // 100 = foreground importance
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        // One matching package name in a foreground process's pkgList is enough.
                        // The loops do not stop early, and later matches only set the flag to
                        // false again.
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This branch compares this package with the package of the front task's top activity,
            // taken from getRunningTasks(1).
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> taskInfo = am.getAppTasks();
            ComponentName componentInfo = taskInfo.get(0).getTaskInfo().topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * Steps run in a fixed order: the BLE check, restoring the camera fields, the screen-on flag
     * and layout, then the map fragment, HTTP and locale settings, panels, storage paths, database
     * and track manager. The zoom buttons come next, and the Play services client is built last
     * because onStart needs it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean res = true;
        this.getTheme();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ;
        }

        // Without Bluetooth LE the app shows a short toast with the literal text
        // "ble_not_supported" and carries on.
        if(!this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
        }

        // The system may recreate this activity while the camera app is in front. The camera file
        // path and capture Uri are restored here because the request-code 3 result needs
        // mCameraFile to find the photo.
        if(savedInstanceState != null) {
            this.mCameraFile = savedInstanceState.getString("mCameraFile");
            this.outputFileUri = savedInstanceState.getParcelable("imageCaptureUri");
        }

        // The screen stays on whenever this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        context = this;
        this.setContentView(R.layout.main);

        this.mapFragment = new IDSupportMapFragment();
        // The map fragment is added under the tag "MAP" into R.id.map. The GoogleMap itself is
        // requested later in onPostCreate and arrives in onMapReady.
        this.getSupportFragmentManager().beginTransaction().add(R.id.map, this.mapFragment, "MAP").commit();
        this.mapView = new IDMapView(this);
        gps_location = cur_location;
        // With http.keepAlive set to false, HttpURLConnection opens a new connection for each
        // request instead of reusing pooled ones.
        System.setProperty("http.keepAlive", "false");

        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.mGeocoderHelper = new GeocoderHelper(context);
        this.mBRC = new BroadcastRecieverClass(this);
        // Sets the JVM default locale to the device configuration's locale, which String.format in
        // SetCurLocation and OnClickLocation then uses. Their replace(',', '.') turns a decimal
        // comma from such a locale into a point.
        Locale.setDefault(context.getResources().getConfiguration().locale);
        this.mHttpClient = new HttpClient(context);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService("layout_inflater");
        this.mRightCtrlFlipper = (ViewFlipper)this.findViewById(R.id.right_flipper);
        // Child 0 of the right flipper is the transparent panel and child 1 is the control panel.
        // With two children, each showNext alternates between them.
        int[] layouts = new int[]{R.layout.transp_panel_right, R.layout.right_ctrl_panel};

        for(int layout : layouts) {
            this.mRightCtrlFlipper.addView(inflater.inflate(layout, null));
        }

        this.mRightCtrlFlipper.setVisibility(View.VISIBLE);
        this.viewFlipper = (ViewFlipper)this.findViewById(R.id.view_flipper);
        int[] gal_layouts = new int[]{R.layout.transp_gallery};

        for(int gal_layout : gal_layouts) {
            this.viewFlipper.addView(inflater.inflate(gal_layout, null));
        }

        Button zoomButton = (Button)this.findViewById(R.id.b_zoom_text);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the control panel is not showing, it slides in from the right and
                // HideCtrlPanel slides it back out after 5000 ms. A tap while it shows slides it
                // out at once.
                if(MainActivity.this.mRightCtrlFlipper.getDisplayedChild() != 1) {
                    MainActivity.this.mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.in_from_right));
                    MainActivity.this.mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.out_to_left));
                    MainActivity.this.mRightCtrlFlipper.showNext();
                    MainActivity.this.HideCtrlPanel(5000);
                } else {
                    MainActivity.this.mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.in_from_left));
                    MainActivity.this.mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.out_to_right));
                    MainActivity.this.mRightCtrlFlipper.showNext();
                }

            }
        });
        // InitPaths has to run before the database block, since the USER.db path is built from
        // Settings.local_db_dir.
        this.InitPaths();
        // dbHelper is static, so the database check and open run once per process, or again after
        // onDestroy has cleared it.
        if(dbHelper == null) {
            dbHelper = new DBHelper(this);

            try {
                mDB = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // A failing getWritableDatabase leaves mDB as it was; the branches below open
                // USER.db themselves.
                e.getMessage();
            }

            // checkDataBase runs only for an existing file. When USER.db does not exist yet, res
            // stays true and the else branch opens that path with openOrCreateDatabase.
            File db = new File(Settings.local_db_dir.getAbsoluteFile() + "/USER.db");
            if(db.isFile()) {
                res = dbHelper.checkDataBase(db);
            }

            sa = new SqlAdapter();
            // When the check fails, the database at that path is deleted and the file at
            // dbHelper.dbPath is copied over it. The copy is opened, made dbHelper's path and
            // filled by the SQL asset named by Settings.db_0_name; an IOException is only printed.
            if(!res) {
                try {
                    this.deleteDatabase(db.getAbsolutePath());
                    Utilities.copyFile(dbHelper.dbPath, db);
                    mDB = SQLiteDatabase.openOrCreateDatabase(db, null);
                    dbHelper.dbPath = db;
                    dbHelper.executeSqlFromAssets(mDB, Settings.db_0_name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mDB = SQLiteDatabase.openOrCreateDatabase(db, null);
                AssetManager am = this.getAssets();
                InputStream is = null;

                // With DBHelper.bUpgrade set, the script name comes from DB_VERSION, so version 5
                // opens "db/UPDATE_5.sql". If that asset is missing, the IOException leaves is
                // null and no upgrade runs.
                try {
                    if(DBHelper.bUpgrade) {
                        is = am.open("db/UPDATE_" + String.valueOf(DBHelper.DB_VERSION) + ".sql");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(is != null) {
                    try {
                        dbHelper.executeSqlFromAssets(mDB, "UPDATE_" + String.valueOf(DBHelper.DB_VERSION) + ".sql");
                        // Writing the version after the script has run keeps the database's
                        // user_version in step with DBHelper.DB_VERSION.
                        mDB.setVersion(DBHelper.DB_VERSION);
                        if(Settings.DEBUG_MODE) {
                            dbHelper.AddFilesToDB();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        trackManager = new TNTrackManager(this);
        this.zoom_in = (ImageButton)this.findViewById(R.id.ib_zoom_in);
        // A long press jumps straight to zoom 15 over 2000 ms, and the matching long press on
        // zoom-out goes to 12. Both use IDMapView.mMap, so they need onMapReady to have run.
        this.zoom_in.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                IDMapView.mMap.animateCamera(CameraUpdateFactory.zoomTo(15.0F), 2000, null);
                Button zb = (Button)MainActivity.this.findViewById(R.id.b_zoom_text);
                zb.setText(String.valueOf((int)IDMapView.mMap.getCameraPosition().zoom));
                return true;
            }
        });
        this.zoom_out = (ImageButton)this.findViewById(R.id.ib_zoom_out);
        this.zoom_out.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                IDMapView.mMap.animateCamera(CameraUpdateFactory.zoomTo(12.0F), 2000, null);
                Button zb = (Button)MainActivity.this.findViewById(R.id.b_zoom_text);
                zb.setText(String.valueOf((int)IDMapView.mMap.getCameraPosition().zoom));
                return true;
            }
        });
        FrameLayout container = (FrameLayout)this.findViewById(R.id.container);
        // enableAutoManage ties this client to the activity's lifecycle under client id 0 and
        // routes connection failures to onConnectionFailed. onStart and onStop also connect and
        // disconnect it themselves.
        this.mGoogleApiClient = (new GoogleApiClient.Builder(this)).addOnConnectionFailedListener(this).addApi(Places.PLACE_DETECTION_API).addApi(LocationServices.API).enableAutoManage(this, GOOGLE_API_CLIENT_ID, this).addApi(AppIndex.API).build();
    }

    /**
     * getMapAsync delivers the map to onMapReady later, on the main thread. The null check means
     * the arc menu and its control layout are looked up only once.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.mapFragment.getMapAsync(this);
        if(this.mArcMenu == null) {
            this.mArcMenu = (ArcMenu)this.findViewById(R.id.arc_menu);
            this.mArcMenu.setOnMenuItemClickListener(this);
            this.rll = (RelativeLayout)this.findViewById(R.id.rl_arc_control);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The map is stored in the static IDMapView.mMap before anything else. The rest runs only if
     * fine or coarse location permission is already granted. No permission is requested here, so
     * without one mSettings, the managers, the mini browser and displayObjects stay unset.
     */
    public void onMapReady(GoogleMap map) {
        IDMapView.mMap = map;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if(ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // The built-in my-location dot, traffic and indoor layers are off, as are the map's
            // own zoom controls and toolbar. Zoom goes through the activity's buttons and OnZoomIn
            // and OnZoomOut instead.
            map.setMyLocationEnabled(false);
            map.setTrafficEnabled(false);
            map.setIndoorEnabled(false);
            map.setBuildingsEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                public void onMapLoaded() {
                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                public void onMapClick(LatLng latLng) {
                    Log.d(TAG, "onMapClick");
                }
            });
            this.mSettings = new Settings(context);
            this.zoomText = (TextView)this.findViewById(R.id.b_zoom_text);
            this.zoomText.setText(String.valueOf((int)IDMapView.getZoom()));
            this.mapView.InitMapView();
            // Records the map's first visible bounds under "display_area" through sa, which
            // onCreate created.
            sa.updateDisplayArea("display_area", IDMapView.mMap.getProjection().getVisibleRegion().latLngBounds);
            // The managers live in statics and are built only when missing, so a later onMapReady,
            // for example after the activity is recreated, reuses them.
            if(mIDServiceManager == null) {
                mIDServiceManager = new IDServiceManager(this);
            }

            if(audioManager == null) {
                audioManager = new TNAudioManager(this);
            }

            if(mSpeechManager == null) {
                mSpeechManager = new SpeechManager(this);
            }

            // PlayExternalFile runs only after audioManager exists, because a file VIEW intent is
            // played through it straight away.
            this.PlayExternalFile();
            this.mMiniBrowser = new MiniBrowser();
            mMain_et = this.mMiniBrowser.getInputEditText();
            // The labels take indexes 0, 2, 3, 5 and 6 of the array from sa.getObjectsCount as the
            // record, photo, favorites, rating and category counts. Indexes 1 and 4 are not shown.
            int[] cnt = sa.getObjectsCount();
            TextView tvRecordCnt = (TextView)this.findViewById(R.id.tv_record_cnt);
            tvRecordCnt.setText(String.valueOf(cnt[0]));
            TextView tvPhotoCnt = (TextView)this.findViewById(R.id.tv_photo_cnt);
            tvPhotoCnt.setText(String.valueOf(cnt[2]));
            TextView tvFavorites = (TextView)this.findViewById(R.id.tv_favorites);
            tvFavorites.setText(String.valueOf(cnt[3]));
            TextView tvRatingCnt = (TextView)this.findViewById(R.id.tv_rating_cnt);
            tvRatingCnt.setText(String.valueOf(cnt[5]));
            TextView tvCatCnt = (TextView)this.findViewById(R.id.tv_cat_cnt);
            tvCatCnt.setText(String.valueOf(cnt[6]));
            LayoutInflater inflaterService = (LayoutInflater)this.getSystemService("layout_inflater");
            this.mCatFlipper = (ViewFlipper)this.findViewById(R.id.cat_flipper);
            this.mMenuFlipper = (ViewFlipper)this.findViewById(R.id.menu_flipper);
            // Both flippers are tagged "isIn" and advanced once. OnClickCategories advances the
            // category flipper again only when its tag reads "isOut".
            this.InitCategories();
            this.mCatFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
            this.mCatFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
            this.mCatFlipper.setTag("isIn");
            this.mCatFlipper.showNext();
            this.mMenuFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_left));
            this.mMenuFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_to_left));
            this.mMenuFlipper.setTag("isIn");
            this.mMenuFlipper.showNext();
            // Caches the screen height and width from Utilities in Settings.
            Settings.display_height = Utilities.getScreenHeight(this);
            Settings.display_width = Utilities.getScreenWidth(this);
            this.mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_right));
            this.mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_to_left));
            this.mRightCtrlFlipper.showNext();

            // displayObjects is created once and kept across later onMapReady calls. An
            // OutOfMemoryError during construction is logged and leaves it null.
            try {
                if(this.displayObjects == null) {
                    this.displayObjects = new DisplayObjects(this);
                }
            } catch (OutOfMemoryError e) {
                Log.d("OutOfMemoryError", "displayObjects");
            }

            // The position marker starts at the saved or default place that LoadPreferences set.
            this.SetCurLocation(cur_location);
            this.displayObjects.DisplayMarkerPub();
        }
    }

    /**
     * Rebuilds the row of category buttons from sa.getAllCategories. Each row whose id is not 0
     * and that has a drawable gets an ImageButton: its plain tag is the category id and its keyed
     * tag holds the state. Categories with state 0 are dimmed to alpha 70.
     */
    public void InitCategories() {
        final LinearLayout ll = (LinearLayout)this.findViewById(R.id.ll_categories);
        // Clearing the old buttons first lets SelectObjects and the result handlers call this
        // again without duplicating the row.
        if(ll.getChildCount() > 0) {
            ll.removeViews(0, ll.getChildCount());
        }

        String params = " AND (";
        Cursor cur = sa.getAllCategories();
        cur.moveToFirst();

        do {
            int category = cur.getShort(cur.getColumnIndex("_id"));
            int state = cur.getInt(cur.getColumnIndex("state"));
            int visibility = cur.getInt(cur.getColumnIndex("visibility"));
            final ImageButton cb = new ImageButton(this);
            // Drawables are found by name, so category 7 needs "drawable/ic_7" in the app package.
            // getIdentifier returns 0 when there is none, and that row gets no button.
            int resId = this.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + String.valueOf(category), null, null);
            if(resId != 0 && category != 0) {
                Drawable dr;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dr = this.getDrawable(resId);
                } else {
                    dr = this.getResources().getDrawable(resId);
                }

                if(state == 0) {
                    dr.setAlpha(70);
                } else {
                    params = params + " category=" + category + " OR ";
                }

                params = params + (cur.isLast()?" category=-1 ":"");
                // The button's background is the transparent drawable looked up by name, with the
                // category icon set as its image.
                resId = this.getResources().getIdentifier("net.travelnotes.dranofen:drawable/transparent", null, null);
                cb.setBackgroundResource(resId);
                cb.setImageDrawable(dr);
                cb.setTag(Integer.valueOf(category));
                cb.setLeft(10);
                // The key is the button's own id, which is View.NO_ID (-1) for these code-built
                // buttons. Each view keeps its own keyed tags, so every button still holds its own
                // state. OnClickCategory reads it back with the same getTag(v.getId()).
                cb.setTag(cb.getId(), Integer.valueOf(state));
                ll.addView(cb);
                // A tap toggles the category through OnClickCategory, then walks the categories
                // cursor once more and closes it.
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.OnClickCategory(v);
                        String params = " AND (";
                        Cursor cur = MainActivity.sa.getAllCategories();
                        cur.moveToFirst();
                        do {
                            int category = cur.getShort(cur.getColumnIndex("_id"));
                            int state = cur.getInt(cur.getColumnIndex("state"));
                            if(state == 1) {
                                params = params + " category=" + category + " OR ";
                            }

                            params = params + (cur.isLast()?" category=-1) ":"");
                        } while(cur.moveToNext());

                        cur.close();
                    }
                });
                cb.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Only visible buttons take part, and OnClickCategory inverts each stored
                        // state set here. The pressed button is set to 0 and ends on. With
                        // isCheckedAllCat true the others are set to 1 and end off; on the next
                        // long press they are set to 0 and end on.
                        for(int i = 0; i < ll.getChildCount(); ++i) {
                            ImageButton cat_but = (ImageButton)ll.getChildAt(i);
                            if(cat_but.getVisibility() != View.INVISIBLE) {
                                if(cat_but == v) {
                                    v.setTag(cat_but.getId(), Integer.valueOf(0));
                                } else {
                                    cat_but.setTag(cat_but.getId(), Integer.valueOf(MainActivity.this.isCheckedAllCat?1:0));
                                }

                                MainActivity.this.OnClickCategory(cat_but);
                            }
                        }

                        // Every other category goes off, or on at the next long press.
                        MainActivity.this.isCheckedAllCat = !MainActivity.this.isCheckedAllCat;
                        return true;
                    }
                });
            }
        } while(cur.moveToNext());

        cur.close();
    }

    /**
     * Creates a new spring system per call and drives the spring from 0 toward 1 with the given
     * start velocity. Each update maps its value onto a scale of 0.3 to 1.0 on both axes, so 0.5
     * gives 0.65. Tension and friction come from the arguments.
     */
    public void applySpring(final View view, int tens, int fric, float speed) {
        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        spring.setVelocity(speed);
        spring.setEndValue(1.0D);
        SimpleSpringListener springListener = new SimpleSpringListener() {
            public void onSpringUpdate(Spring spring) {
                float mappedValue = (float)SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0.0D, 1.0D, 0.3D, 1.0D);
                view.setScaleX(mappedValue);
                view.setScaleY(mappedValue);
            }
        };
        spring.addListener(springListener);
        SpringConfig config = new SpringConfig(tens, fric);
        spring.setSpringConfig(config);
    }

    /**
     * Lets Flip3dAnimation set its rotation properties, then starts it on the view.
     */
    private void applyRotation(View view) {
        final Flip3dAnimation rotation = new Flip3dAnimation(view);
        rotation.applyPropertiesInRotation();
        view.startAnimation(rotation);
    }

    /**
     * A null location is ignored. Coordinates use six decimals in a nine-character field: 48.1234
     * gives "48.123400" and 9.5 gives " 9.500000" with a leading space. They are broadcast as
     * strings under "locText", where LocationChange puts doubles under the same extras. The stored
     * cur_location is a copy, and the position is also written to preferences and becomes the
     * marker position.
     */
    public synchronized void SetCurLocation(Location loc) {
        if(loc != null) {
            String lat = String.format("%9.6f", new Object[]{Double.valueOf(loc.getLatitude())}).replace(',', '.');
            String lng = String.format("%9.6f", new Object[]{Double.valueOf(loc.getLongitude())}).replace(',', '.');
            Intent i = new Intent("locText");
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            this.sendBroadcast(i);
            cur_location = new Location(loc);
            Settings.SavePreferences("latitude", loc.getLatitude());
            Settings.SavePreferences("longitude", loc.getLongitude());
            DisplayObjects.mMarkerLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        }

    }

    /**
     * Each key's display label is broadcast locally as "IDTlgrmInput" with extra "input" before
     * normal key handling, so Back and other keys still work. A key with no label sends the NUL
     * character as a one-character string.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String s = String.valueOf(event.getDisplayLabel());
        Log.i("KEY", String.valueOf(s));
        Intent in = new Intent("IDTlgrmInput");
        in.putExtra("input", String.valueOf(s));
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when the launch intent is a VIEW with the "file" scheme. The path is then
     * played by audioManager and Settings.SaveExtFile is set. Any other action or scheme returns
     * false.
     */
    private boolean PlayExternalFile() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        if(action != null && action.compareTo("android.intent.action.VIEW") == 0) {
            String scheme = intent.getScheme();
            ContentResolver resolver = this.getContentResolver();
            if(scheme.compareTo("file") == 0) {
                Uri uri = intent.getData();
                String name = uri.getLastPathSegment();
                Log.v("tag", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

                try {
                    // Opening the stream only probes the Uri. A FileNotFoundException is printed
                    // and playback is still attempted.
                    InputStream is = resolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                Settings.SaveExtFile = true;
                audioManager.playFile(uri.getPath());
                return true;
            }
        }

        return false;
    }

    /**
     * Stores a recorded file as a new row at cur_location, with the file's name, size, path and
     * path hash and the street, country and region from Settings. Status is set to "1", and info_0
     * and rank to "0".
     */
    public void SaveAudioFile(File file) {
        Date date = new Date(System.currentTimeMillis());
        DateFormat.format("yyMMddhhmmss", date).toString();
        ContentValues cv = sa.createInsertContentValues(String.valueOf(cur_location.getLatitude()), String.valueOf(cur_location.getLongitude()), "0", file.getName(), file.length(), file.getAbsolutePath(), Utilities.md5(file.getPath()), 1, Settings.getCurStreet(), Settings.getCountry(), Settings.getRegion(), Settings.getCurStreet(), "50");
        cv.put("status", "1");
        cv.put("info_0", "0");
        cv.put("rank", "0");
        sa.insertDBItem(cv);
    }

    /**
     * Waits dur milliseconds on an AsyncTask worker, then on the main thread slides the right
     * panel out if child 1 is still showing and no track is playing. The thread-pool executor
     * keeps this sleep from holding up AsyncTasks queued on the serial executor.
     */
    public void HideCtrlPanel(final int dur) {
        AsyncTask<Void, Animation, Void> thread = new AsyncTask<Void, Animation, Void>() {
            protected void onPreExecute() {
            }

            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(dur);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void v) {
                MainActivity main = (MainActivity)MainActivity.context;
                if(main.mRightCtrlFlipper.getDisplayedChild() == 1 && !MainActivity.trackManager.isPlaying) {
                    main.mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.in_from_left));
                    main.mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.out_to_right));
                    main.mRightCtrlFlipper.showNext();
                }

            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            thread.execute(new Void[0]);
        }

    }

    /**
     * Candidate roots, in order, are the SECONDARY_STORAGE path plus "/Android/data/" and the
     * package name, the external files directory, the private "app_" directory from getDir("") and
     * the internal files directory. Each Settings directory field takes the first root whose
     * subfolder exists or can be created. A field already set is not replaced here, even by a
     * later call.
     */
    public void InitPaths() {
        String domain = "/" + this.getApplicationContext().getPackageName();
        ArrayList appDirAr = new ArrayList();
        String extCD = System.getenv("SECONDARY_STORAGE");
        if(extCD != null) {
            // domain already begins with "/", so the joined path has a double slash, which
            // java.io.File collapses.
            appDirAr.add(extCD + "/Android/data/" + domain);
        }
        Environment.getExternalStorageState();

        File local_web_dir;
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, and this root
            // is then not added.
            appDirAr.add(this.getApplicationContext().getExternalFilesDir(null).getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }

        try {
            appDirAr.add(this.getDir("", Context.MODE_PRIVATE).getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }

        try {
            appDirAr.add(this.getFilesDir().getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }

        this.getCacheDir();

        // the first candidate directory that exists or can be created wins for each kind
        for(int i = 0; i < appDirAr.size(); ++i) {
            File local_db_dir = new File((String)appDirAr.get(i) + "/db");
            if(Settings.local_db_dir == null) {
                if(!local_db_dir.exists()) {
                    if(local_db_dir.mkdirs()) {
                        Settings.local_db_dir = local_db_dir;
                    }
                } else {
                    Settings.local_db_dir = local_db_dir;
                }
            }

            File local_objects_dir = new File((String)appDirAr.get(i) + "/objects");
            if(Settings.local_objects_dir == null) {
                if(!local_objects_dir.exists()) {
                    if(local_objects_dir.mkdirs()) {
                        Settings.local_objects_dir = local_objects_dir;
                    }
                } else {
                    Settings.local_objects_dir = local_objects_dir;
                }
            }

            File local_audio_dir = new File((String)appDirAr.get(i) + "/audio");
            if(Settings.local_audio_dir == null) {
                if(!local_audio_dir.exists()) {
                    if(local_audio_dir.mkdirs()) {
                        Settings.local_audio_dir = local_audio_dir;
                    }
                } else {
                    Settings.local_audio_dir = local_audio_dir;
                }
            }

            File local_tracks_dir = new File((String)appDirAr.get(i) + "/tracks");
            if(Settings.local_tracks_dir == null) {
                if(!local_tracks_dir.exists()) {
                    if(local_tracks_dir.mkdirs()) {
                        Settings.local_tracks_dir = local_tracks_dir;
                    }
                } else {
                    Settings.local_tracks_dir = local_tracks_dir;
                }
            }

            File local_image_dir = new File((String)appDirAr.get(i) + "/images");
            if(Settings.local_image_dir == null) {
                if(!local_image_dir.exists()) {
                    if(local_image_dir.mkdirs()) {
                        Settings.local_image_dir = local_image_dir;
                    }
                } else {
                    Settings.local_image_dir = local_image_dir;
                }
            }

            // The "temp" folder is stored in Settings.local_zip_dir.
            File local_temp_dir = new File((String)appDirAr.get(i) + "/temp");
            if(Settings.local_zip_dir == null) {
                if(!local_temp_dir.exists()) {
                    if(local_temp_dir.mkdirs()) {
                        Settings.local_zip_dir = local_temp_dir;
                    }
                } else {
                    Settings.local_zip_dir = local_temp_dir;
                }
            }

            local_web_dir = new File((String)appDirAr.get(i) + "/web");
            if(Settings.local_web_dir == null) {
                if(!local_web_dir.exists()) {
                    if(local_web_dir.mkdirs()) {
                        Settings.local_web_dir = local_web_dir;
                    }
                } else {
                    Settings.local_web_dir = local_web_dir;
                }
            }
        }

    }

    /**
     * Brings the category panel back only when its tag reads "isOut", then marks it "isIn".
     */
    public void OnClickCategories(View v) {
        if(this.mCatFlipper.getTag().equals("isOut")) {
            this.mCatFlipper.showNext();
            this.mCatFlipper.setTag("isIn");
        }

    }

    /**
     * Opens the rating list with request code 19; onActivityResult handles its result code 19.
     */
    public void OnClickRatingList(View v) {
        Log.d(TAG, "OnClickRatingList");
        Intent i = new Intent(this, RatingListActivity.class);
        this.startActivityForResult(i, 19);
    }

    /**
     * While a track plays, a tap stops it. Otherwise, when sa.getPhotoAndTN returns a cursor, each
     * row's latitude and longitude become a {lat, lng} pair in cursor order. TNTrackManager builds
     * a saved route from that list, and location mode is switched off through Settings.
     */
    public void OnClickTrack(View v) {
        ImageView but = (ImageView)v;
        if(but != null) {
            ImageView newBut = new ImageView(this);
            if(trackManager.isPlaying) {
                newBut.setImageResource(R.drawable.ic_path);
                trackManager.stopTrack();
            } else if(this.GetPhotoAndTN() != null && !trackManager.isPlaying) {
                Cursor cur = sa.getPhotoAndTN();
                if(cur != null) {
                    cur.moveToFirst();
                    ArrayList al = new ArrayList();

                    do {
                        double[] da = new double[]{cur.getDouble(cur.getColumnIndex("latitude")), cur.getDouble(cur.getColumnIndex("longitude"))};
                        al.add(da);
                    } while(cur.moveToNext());

                    cur.close();
                    trackManager.BuildRouteSaveFile(al);
                    Settings.setLocationMode(false);
                }
            }
        }

    }

    /**
     * Only forwards to the superclass, and any exception from it is caught and dropped.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                ;
            }

            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ;
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * The progress values go to the static fields. The camera file and capture Uri go into the
     * Bundle, which onCreate reads back for a camera result that arrives after recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ProgressBar progBar = (ProgressBar)this.findViewById(R.id.ProgressBar01);
        progMax = progBar.getMax();
        progBarVal = progBar.getProgress();
        outState.putString("mCameraFile", this.mCameraFile);
        outState.putParcelable("imageCaptureUri", this.outputFileUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Puts back the progress maximum and value from the static fields.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ProgressBar progBar = (ProgressBar)this.findViewById(R.id.ProgressBar01);
        progBar.setMax(progMax);
        progBar.setProgress(progBarVal);
    }

    /**
     * Handles a new position: queues a reverse-geocode task, moves the camera in location mode and
     * redraws objects. It selects and downloads content when the position qualifies, then checks
     * the first object row for a rating. It is synchronized with SetCurLocation on this activity.
     */
    public synchronized void LocationChange(Location location) {
        try {
            LatLng gp = new LatLng(location.getLatitude(), location.getLongitude());

            try {
                // A full geocoder executor throws RejectedExecutionException, and the position is
                // then not geocoded this time.
                this.mGeocoderHelper.SetTask(gp.latitude, gp.longitude);
            } catch (RejectedExecutionException e) {
                ;
            }

            Intent it = new Intent("locText");
            it.putExtra("lat", gp.latitude);
            it.putExtra("lng", gp.longitude);
            if(gp != null) {
                // The camera keeps its current zoom and tilt and only its target changes. It
                // animates over 1000 ms, and only when Settings.LOCATION_MODE is set.
                float cur_zoom = IDMapView.mMap.getCameraPosition().zoom;
                float currentTilt = IDMapView.mMap.getCameraPosition().tilt;
                int duration = 1000;
                Location cam_loc = new Location("gps");
                cam_loc.setLatitude(this.mapView.getCenter().latitude);
                cam_loc.setLongitude(this.mapView.getCenter().longitude);
                if(mIDServiceManager != null && Settings.LOCATION_MODE && MiniBrowser.isShown) {
                    new Point();
                    // shift the target so the location stays visible beside the mini browser
                    Point screenPos = IDMapView.mMap.getProjection().toScreenLocation(gp);
                    if(Utilities.getScreenHeight(context) < Utilities.getScreenWidth(context)) {
                        screenPos.x -= 200;
                    } else {
                        screenPos.y -= 200;
                    }

                    gp = IDMapView.mMap.getProjection().fromScreenLocation(screenPos);
                }

                CameraPosition cp = CameraPosition.builder().tilt(currentTilt).zoom(cur_zoom).target(gp).build();
                if(Settings.LOCATION_MODE) {
                    IDMapView.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), Math.max(duration, 1), null);
                }
            }

            if(this.displayObjects != null) {
                this.displayObjects.DisplayObjectsMethod();
            }

            // Content is selected and downloaded whenever location mode is off. In location mode
            // this happens only while the new fix is within Settings.view_radius metres of
            // gps_location.
            if(Settings.LOCATION_MODE && location.distanceTo(gps_location) <= Settings.view_radius || !Settings.LOCATION_MODE) {
                Point screenPosition = new Point();
                LatLng gps = IDMapView.mMap.getProjection().fromScreenLocation(screenPosition);
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100L;
                float x = screenPosition.x;
                float y = screenPosition.y;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
                this.SelectObjects();
                this.DownloadObjects();
            }

            // Staying within the ambit of the nearest object: after Settings.rating_hotel_minutes
            // (hotels) or rating_food_minutes there, the rating manager asks for a rank.
            Cursor near = Settings.LOCATION_MODE ? sa.getObjectsByWhere("1=1") : null;
            // Only the first row the query returns is checked, and the cursor is closed
            // afterwards. With location mode off, no query runs.
            IDObject tno = near != null && near.moveToFirst() ? new IDObject(near) : null;
            if(tno != null && tno.getLocation().distanceTo(location) < tno.ambit) {
                this.mRatingManager = new RaitingManager(this, tno.getLocation());
                this.mRatingManager.CheckRatingObjects(tno.filename, tno.title, tno.category);
            }
            if(near != null) near.close();
        } catch (IndexOutOfBoundsException e) {
            e.getMessage();
        } catch (ConcurrentModificationException e) {
            e.getMessage();
        }

    }

    /**
     * Requires chronometer to be set, which onRecord does from its dialog. The base is set to now,
     * so the display starts at 00:00.
     */
    public void startChronometer() {
        this.chronometer.setVisibility(View.VISIBLE);
        this.chronometer.setTextColor(Color.RED);
        this.chronometer.setBase(SystemClock.elapsedRealtime());
        this.chronometer.start();
    }

    /**
     * Safe to call when no recording dialog has set the chronometer.
     */
    public void stopChronometer() {
        if(this.chronometer != null && this.chronometer.isShown()) {
            this.chronometer.stop();
            this.chronometer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Flips the on/off state kept in the button's keyed tag. A stored 1 becomes 0, the icon drops
     * to alpha 100 and the second child of a FrameLayout parent is hidden; a stored 0 becomes 1,
     * with alpha 250 and that child shown. The new state is written to categories.state for the id
     * in the plain tag, and the map layer follows only when a row was updated. Returns false in
     * every case.
     */
    public boolean OnClickCategory(View v) {
        boolean cameraOn = true;
        ImageButton ib = (ImageButton)v;
        Drawable dr = ib.getDrawable();
        // wasOn is the state before the click; the stored state becomes its opposite.
        Boolean wasOn = ((Integer)v.getTag(v.getId())).intValue() != 0;
        v.setTag(v.getId(), Integer.valueOf(wasOn.booleanValue() ? 0 : 1));
        if(wasOn.booleanValue()) {
            dr.setAlpha(100);
            if(v.getParent() instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout)v.getParent();
                fl.getChildAt(1).setVisibility(View.INVISIBLE);
            }
        } else {
            dr.setAlpha(250);
            if(v.getParent() instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout)v.getParent();
                fl.getChildAt(1).setVisibility(View.VISIBLE);
            }
        }

        v.invalidate();
        // The plain tag is an Integer, so category 7 becomes "7" and matches the row's _id.
        String whereArg = String.valueOf(v.getTag());
        String state = String.valueOf(v.getTag(v.getId()));
        if(sa.updateRow("categories", "state", state, "_id", new String[]{whereArg}) > 0) {
            this.displayObjects.setLayerEnabled(Integer.valueOf(whereArg), Boolean.valueOf(((Integer)v.getTag(v.getId())).intValue() != 0));
        }

        if(String.valueOf(v.getTag()).equals("14")) {
            whereArg = "14";
            if(sa.updateRow("categories", "state", state, "_id", new String[]{whereArg}) > 0) {
                this.displayObjects.setLayerEnabled(Integer.valueOf(whereArg), Boolean.valueOf(((Integer)v.getTag(v.getId())).intValue() != 0));
            }
        }

        // Category 12 also drives the camera setting. Turning it off sets Settings.isCamera to
        // false, turning it on sets it to true, and the value is saved as "b_camera".
        if(String.valueOf(v.getTag()).equals("12")) {
            if(wasOn.booleanValue()) {
                cameraOn = false;
            }

            Settings.isCamera = cameraOn;
            Settings.SavePreferences("b_camera", Settings.isCamera);
        }

        return false;
    }

    /**
     * Returns true for the ids it knows; the four list buttons go to onPlayList. iv_help counts as
     * handled without doing anything here, and any other id returns false.
     */
    public boolean OnClickMenu(View v) {
        boolean res = false;
        int id = v.getId();
        if(id == R.id.ib_cat_list) {
            this.onPlayList(v);
            res = true;
        } else if(id == R.id.ib_record_list) {
            this.onPlayList(v);
            res = true;
        } else if(id == R.id.ib_wiki_list) {
            this.onPlayList(v);
            res = true;
        } else if(id == R.id.ib_photo_list) {
            this.onPlayList(v);
            res = true;
        } else if(id == R.id.ib_settings) {
            this.onSettings(v);
            res = true;
        } else if(id == R.id.iv_help) {
            res = true;
        } else if(id == R.id.ib_exit) {
            this.onExit();
            res = true;
        }

        return res;
    }

    /**
     * For the help icon or a null view, the address becomes http_server_path +
     * "travelnotes/help/help." + lang + ".htm?app=wb", so lang "en" ends in "help.en.htm?app=wb".
     * The browser starts with request code 2. A result code 2 makes onActivityResult read
     * "address" and "dnld_type" from its data.
     */
    private void OnWebBrowser(View v) {
        Intent i = new Intent(this, WebViewActivity.class);
        if(v == null || v.getId() == R.id.iv_help) {
            i.putExtra("web_address", Settings.http_server_path + "travelnotes/help/" + "help." + Settings.lang + ".htm?app=wb");
        }

        i.putExtra("filename", "");
        this.startActivityForResult(i, 2);
        String address = String.valueOf(i.getExtras().getString("web_address"));
    }

    /**
     * When one more step would reach the map's maximum, such as 20 to 21 with a maximum of 21, the
     * zoom-in button hides itself; otherwise zoom-out is shown again. The camera still animates
     * one level over 1000 ms, and IDMapView is told the new zoom.
     */
    public void OnZoomIn(View v) {
        float zoom = IDMapView.mMap.getCameraPosition().zoom;
        if(IDMapView.mMap.getMaxZoomLevel() <= zoom + 1.0F) {
            v.setVisibility(View.INVISIBLE);
        } else {
            this.findViewById(R.id.ib_zoom_out).setVisibility(View.VISIBLE);
        }

        IDMapView.mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom + 1.0F), 1000, null);
        this.mapView.setZoom(zoom + 1.0F);
    }

    /**
     * Mirrors OnZoomIn: with a minimum of 2, going from 3 to 2 hides zoom-out, and otherwise
     * zoom-in is shown again.
     */
    public void OnZoomOut(View v) {
        float zoom = IDMapView.mMap.getCameraPosition().zoom;
        if(IDMapView.mMap.getMinZoomLevel() >= zoom - 1.0F) {
            v.setVisibility(View.INVISIBLE);
        } else {
            this.findViewById(R.id.ib_zoom_in).setVisibility(View.VISIBLE);
        }

        IDMapView.mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom - 1.0F), 1000, null);
        this.mapView.setZoom(zoom - 1.0F);
    }

    /**
     * Builds the search dialog with the last query filled in, a search button and a speech button.
     * Its window is widened to full screen width with wrapped height once shown.
     */
    public void onLocationSearch(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.location_search);
        dialog.setTitle(R.string.find_location);
        this.et = (EditText)dialog.findViewById(R.id.et_import);
        this.et.setText(this.strSearch);
        Button dialogButton = (Button)dialog.findViewById(R.id.but_search);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Settings mSettings = MainActivity.this.mSettings;
                Settings.setLocationMode(false);
                // The text is split on spaces. When the first token is numeric, input such as
                // "48.1 11.5" is read as latitude then longitude: cur_location is updated in
                // place, the camera moves there at the current zoom and the point is
                // reverse-geocoded. A missing or non-numeric second token throws, and the message
                // appears in a toast.
                MainActivity.this.strSearch = MainActivity.this.et.getText().toString();
                String[] res = MainActivity.this.et.getText().toString().split(" ");
                new Utilities();
                // numeric input is taken as "lat lng", anything else as an address
                if(Utilities.isNumeric(res[0])) {
                    try {
                        String lat = res[0].replace(" ", "");
                        String lng = res[1].replace(" ", "");
                        LatLng gp = new LatLng(Double.valueOf(lat).doubleValue(), Double.valueOf(lng).doubleValue());
                        Location loc = new Location("gps");
                        MainActivity.cur_location.setLatitude(Double.valueOf(lat).doubleValue());
                        MainActivity.cur_location.setLongitude(Double.valueOf(lng).doubleValue());
                        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, IDMapView.mMap.getCameraPosition().zoom));
                        MainActivity.this.displayObjects.marker_country = "tn";
                        MainActivity.this.mGeocoderHelper.SetTask(gp.latitude, gp.longitude);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any other text is sent whole to the geocoder as an address.
                    MainActivity.this.displayObjects.marker_country = "tn";
                    MainActivity.this.mGeocoderHelper.SetTask(MainActivity.this.et.getText().toString());
                }

            }
        });
        ImageView btnSpeak = (ImageView)dialog.findViewById(R.id.iv_recognition);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts speech recognition with request code 17, and the RESULT_OK branch of
                // onActivityResult puts the first result into this dialog's field. Without a
                // recognizer, a toast is shown instead.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", MainActivity.context.getResources().getConfiguration().locale.getDisplayName());

                try {
                    MainActivity.this.startActivityForResult(intent, 17);
                    MainActivity.this.et.setText("");
                } catch (ActivityNotFoundException e) {
                    Toast t = Toast.makeText(MainActivity.this, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
                    t.show();
                }

            }
        });
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    public void OnClickSignUp(View item) {
        TlgrmManager.Init();
    }

    public void OnClickStopDownload(View v) {
        mIDServiceManager.StopDownload();
    }

    /**
     * Moves cur_location to gps_location and names the photo from its coordinates and a
     * "yyMMddhhmmss" timestamp, where hh is the 12-hour hour in Android's DateFormat. The full
     * path is kept in mCameraFile and its file Uri in outputFileUri for the result. The camera app
     * is launched with request code 3 only when one resolves the capture intent.
     */
    public void OnClickCamera() {
        Date date = new Date(System.currentTimeMillis());
        String datetime = DateFormat.format("yyMMddhhmmss", date).toString();
        this.SetCurLocation(gps_location);
        String file = Utilities.getFileName(String.valueOf(cur_location.getLatitude()), String.valueOf(cur_location.getLongitude()), datetime, ".jpg");
        File tempPic = new File(Settings.local_image_dir.getAbsolutePath() + "/" + file);
        this.mCameraFile = tempPic.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put("title", file);
        values.put("description", "Image captured by camera");
        this.outputFileUri = Uri.fromFile(tempPic);
        if(this.outputFileUri != null) {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra("output", this.outputFileUri);
            if(cameraIntent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivityForResult(cameraIntent, 3);
            }
        }

    }

    /**
     * Opens settings with request code 7. onActivityResult never checks that code, only the result
     * code the settings screen returns.
     */
    public void onSettings(View item) {
        Intent i = new Intent(this, SettingsActivity.class);
        this.startActivityForResult(i, 7);
    }

    /**
     * Request codes 21, 6, 4, 16 and 8. Their results are told apart by resultCode. The category,
     * photo and wiki lists stop running downloads first, so they need a bound service.
     */
    public void onPlayList(View item) {
        Intent i = null;
        int id = item.getId();
        if(id == R.id.ib_cat_list) {
            mIDServiceManager.getService().mIDFileExchangeService.StopDownload();
            i = new Intent(this, ObjectListActivity.class);
            i.putExtra("list", "cat");
            this.startActivityForResult(i, 21);
        } else if(id == R.id.ib_record_list) {
            i = new Intent(this.getApplicationContext(), RecordListActivity.class);
            i.putExtra("list", "tn");
            this.startActivityForResult(i, 6);
        } else if(id == R.id.ib_photo_list || id == R.id.ib_picture_list) {
            mIDServiceManager.getService().mIDFileExchangeService.StopDownload();
            // The photo and picture buttons share request code 4. The id picks the gallery class
            // and is also passed on as "menu_item".
            i = new Intent(this.getApplicationContext(), id == R.id.ib_photo_list ? GalleryPhotoActivity.class : GalleryPictureActivity.class);
            i.putExtra("menu_item", id);
            this.startActivityForResult(i, 4);
        } else if(id == R.id.ib_wiki_list) {
            mIDServiceManager.getService().mIDFileExchangeService.StopDownload();
            i = new Intent(this.getApplicationContext(), FavoritesListActivity.class);
            i.putExtra("list", "my_tracks");
            this.startActivityForResult(i, 16);
        } else if(id == R.id.ib_track_list) {
            // The track list runs with request code 8. Its result code 8 either loads a track from
            // "trackpath" or jumps to a "gp" position.
            this.startActivityForResult(new Intent(this, TrackListActivity.class).putExtra("list", "walks"), 8);
        }

    }

    /**
     * Opens the same rating list as OnClickRatingList, with request code 19, without the log line.
     */
    public void onRating(View item) {
        Intent i = new Intent(this, RatingListActivity.class);
        this.startActivityForResult(i, 19);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode. Child activities finish with their own
        // result codes (1, 2, 4, 5, 6, 8, 16, 19, 21), and those pick the branch. requestCode is
        // checked only inside the RESULT_OK (-1) case, to tell speech input (17), the mini-browser's
        // speech input (20) and the camera (3) apart.
        switch(resultCode) {
            case RESULT_OK:
                if(requestCode == 17) {
                    if(resultCode == RESULT_OK && data != null) {
                        ArrayList<String> text = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                        // Takes the first recognition hypothesis. et is the field of the last
                        // search dialog that onLocationSearch built.
                        this.et.setText(text.get(0));
                    }
                    break;
                }

                if(requestCode == 20) {
                    if(data != null) {
                        // Request code 20 is not started in this class; its speech result goes
                        // into the mini browser's input field.
                        this.mMiniBrowser.getInputEditText().setText(data.getStringArrayListExtra("android.speech.extra.RESULTS").get(0));
                    }
                    break;
                }

                // The photo is registered only if the file named in mCameraFile exists. It is
                // placed at gps_location when set, else cur_location, and labelled with the
                // geocoded street, region and country. It is inserted through sa with status "1",
                // info_0 "0" and rank "0", then added to the media store, and the map zooms to 17
                // and reruns LocationChange.
                if(requestCode == 3) {
                    Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT");
                    File file = new File(this.mCameraFile);
                    if(file.exists()) {
                        this.outputFileUri = Uri.fromFile(file);
                        Date date = new Date(System.currentTimeMillis());
                        DateFormat.format("yyMMddhhmmss", date).toString();
                        Location loc;
                        if(gps_location != null) {
                            loc = gps_location;
                        } else {
                            loc = cur_location;
                        }

                        GeocoderHelper.Addr addr = this.mGeocoderHelper.GetRegionFromLocation(loc);
                        ContentValues cv = sa.createInsertContentValues(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), "12", file.getName(), file.length(), file.getAbsolutePath(), Utilities.md5(file.getPath()), 2, addr.street + " " + addr.region + " " + addr.country, addr.country, addr.region, addr.street, "50");
                        cv.put("status", "1");
                        cv.put("info_0", "0");
                        cv.put("rank", "0");
                        sa.insertDBItem(cv);
                        // The same ContentValues is cleared and reused for the media store
                        // columns, where "_data" holds the absolute file path.
                        cv.clear();
                        // register the photo in the system media store
                        cv.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                        cv.put("mime_type", "image/jpg");
                        cv.put("_data", file.getAbsolutePath());
                        cv.put("title", "InfoDesk");
                        cv.put("_display_name", addr.toString());
                        cv.put("description", "App Image");
                        cv.put("date_added", Long.valueOf(System.currentTimeMillis()));
                        cv.put("orientation", Integer.valueOf(0));
                        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        IDMapView.mMap.animateCamera(CameraUpdateFactory.zoomTo(17.0F), 1000, null);
                        this.LocationChange(cur_location);
                        Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT: gps_location= " + gps_location.toString());
                        Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT: cur_location= " + cur_location.toString());
                    }
                }
                break;
            // Result code 1 broadcasts "content_logo" with visibility INVISIBLE.
            case 1:
                Intent in = new Intent("content_logo");
                in.putExtra("visible", View.INVISIBLE);
                this.sendBroadcast(in);
                break;
            // Result code 2 expects a data Intent. It clears the "pbText" progress text, geocodes
            // an "address" extra when present, re-announces cur_location and clears
            // isContentSelected. Location mode is switched off when "dnld_type" is set.
            case 2:
                Intent inText = new Intent("pbText");
                inText.putExtra("element", "pb");
                inText.putExtra("text", "");
                context.sendBroadcast(inText);
                if(data.getStringExtra("address") != null) {
                    try {
                        this.mGeocoderHelper.SetTask(data.getStringExtra("address"));
                    } catch (RejectedExecutionException e) {
                        Log.d("ACTIVITY_RESULT", "RejectedExecutionException");
                    }
                }

                this.SetCurLocation(cur_location);
                this.isContentSelected = false;
                this.dnld_type = data.getStringExtra("dnld_type");
                if(this.dnld_type != null) {
                    Settings.setLocationMode(false);
                }

                this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            // Result code 4 expects a "gp" array of {latitude, longitude}. The map jumps there at
            // zoom 17, and the point is handled like a new fix through SetCurLocation and
            // LocationChange.
            case 4:
                double[] dArPhoto = data.getExtras().getDoubleArray("gp");
                LatLng gp_photo = new LatLng(dArPhoto[0], dArPhoto[1]);
                Settings.setLocationMode(false);
                target_location = new Location("gps");
                target_location.setLatitude(gp_photo.latitude);
                target_location.setLongitude(gp_photo.longitude);
                IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp_photo, 17.0F));
                this.SetCurLocation(target_location);
                this.LocationChange(target_location);
                this.displayObjects.DisplayMarkerPub();
                this.displayObjects.DisplayObjectsMethod();
                break;
            // Result code 5 only reselects objects.
            case 5:
                this.SelectObjects();
                break;
            // Result code 6 needs a "path" for anything to happen. The audio plays, and an
            // IllegalStateException from the player is printed while the map still jumps to "gp"
            // at the current zoom. That point becomes target_location and the current location.
            case 6:
                if(data != null) {
                    String path = data.getExtras().getString("path");
                    double[] dAr = data.getExtras().getDoubleArray("gp");
                    LatLng gp = new LatLng(dAr[0], dAr[1]);
                    if(path != null) {
                        try {
                            audioManager.playFile(path);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        Settings.setLocationMode(false);
                        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, IDMapView.mMap.getCameraPosition().zoom));
                        target_location = new Location("gps");
                        target_location.setLatitude(gp.latitude);
                        target_location.setLongitude(gp.longitude);
                        this.SetCurLocation(target_location);
                        this.mGeocoderHelper.SetTask(gp.latitude, gp.longitude);
                        this.displayObjects.DisplayMarkerPub();
                        this.SelectObjects();
                    }
                }
                break;
            // With "trackpath", the track is loaded, the logger button is made clickable and a
            // click is performed on rll. Without it, the "gp" point becomes the current location,
            // and the camera moves only when "path" is also set.
            case 8:
                if(data != null) {
                    if(data.getExtras().getString("trackpath") != null) {
                        Settings.setLocationMode(false);
                        trackManager.GetTrackThread(data.getExtras().getString("trackpath"));
                        ImageButton track = (ImageButton)this.findViewById(R.id.ib_logger);
                        track.setClickable(true);
                        this.rll.performClick();
                    } else {
                        String path = data.getExtras().getString("path");
                        double[] dAr = data.getExtras().getDoubleArray("gp");
                        LatLng gp = new LatLng(dAr[0], dAr[1]);
                        target_location = new Location("gps");
                        target_location.setLatitude(gp.latitude);
                        target_location.setLongitude(gp.longitude);
                        this.SetCurLocation(target_location);
                        if(path != null) {
                            Settings.setLocationMode(false);
                            IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, IDMapView.mMap.getCameraPosition().zoom));
                            this.mGeocoderHelper.SetTask(gp.latitude, gp.longitude);
                            this.displayObjects.DisplayMarkerPub();
                            this.displayObjects.DisplayObjectsMethod();
                        }
                    }
                }
                break;
            // Codes 16 and 21 rebuild the category row first. They then move to the returned "gp"
            // at zoom 17, make it the current and target location and geocode it, keeping
            // "dnld_type" in dnld_type.
            case 16:
            case 21:
                this.InitCategories();
                if(data != null) {
                    try {
                        this.isContentSelected = false;
                        this.dnld_type = data.getStringExtra("dnld_type");
                        data.getExtras().getString("path");
                        String fn = data.getExtras().getString("filename");
                        double[] dAr = data.getExtras().getDoubleArray("gp");
                        sa.getObjectByWhere("filename=" + DatabaseUtils.sqlEscapeString(String.valueOf(fn)));
                        LatLng gp = new LatLng(dAr[0], dAr[1]);
                        ArrayList<LatLng> gps = new ArrayList<LatLng>();
                        gps.add(gp);
                        gps.add(new LatLng(cur_location.getLatitude(), cur_location.getLongitude()));
                        Location loc = new Location("gps");
                        loc.setLatitude(gp.latitude);
                        loc.setLongitude(gp.longitude);
                        Settings.setLocationMode(false);
                        IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 17.0F));
                        target_location = new Location("gps");
                        target_location.setLatitude(gp.latitude);
                        target_location.setLongitude(gp.longitude);
                        this.SetCurLocation(target_location);
                        if(!Settings.LOCATION_MODE) {
                            this.displayObjects.DisplayMarkerPub();
                        }

                        View v = new View(this);
                        v.postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.this.SelectObjects();
                            }
                        }, 200L);

                        this.mGeocoderHelper.SetTask(gp.latitude, gp.longitude);
                        Point screenPosition = new Point();
                        LatLng screenLatLng = IDMapView.mMap.getProjection().fromScreenLocation(screenPosition);
                        long downTime = SystemClock.uptimeMillis();
                        long eventTime = SystemClock.uptimeMillis() + 100L;
                        float x = screenPosition.x;
                        float y = screenPosition.y;
                    } catch (Exception e) {
                        Log.d("WIKI_ACTIVITY_RESULT", e.getMessage());
                    }
                }
                break;
            // Result code 19 makes the returned "gp" the current location and moves there at zoom
            // 15.
            case 19:
                if(data != null) {
                    double[] dAr = data.getExtras().getDoubleArray("gp");
                    LatLng gp = new LatLng(dAr[0], dAr[1]);
                    Settings.setLocationMode(false);
                    target_location = new Location("gps");
                    target_location.setLatitude(gp.latitude);
                    target_location.setLongitude(gp.longitude);
                    this.SetCurLocation(target_location);
                    this.displayObjects.DisplayMarkerPub();
                    IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 15.0F));
                }
        }

        // Runs after every result, including RESULT_CANCELED (0) and codes no case matches, so
        // displayObjects must exist.
        this.displayObjects.DisplayObjectsMethod();
    }

    /**
     * The visible region and zoom are read here on the calling thread, since the map may only be
     * queried on the main thread. A background thread then records "display_area" and requests the
     * area cells. The request needs the service and its exchange service, a zoom of at least
     * Settings.visible_zoom and online mode.
     */
    public void DownloadObjects() {
        final ArrayList<String> alLatLng = new ArrayList<String>();
        final VisibleRegion rect = IDMapView.mMap.getProjection().getVisibleRegion();
        final float zoom = IDMapView.mMap.getCameraPosition().zoom;
        (new Thread(new Runnable() {
            public void run() {
                MainActivity.sa.updateDisplayArea("display_area", rect.latLngBounds);
                if(MainActivity.mIDServiceManager.getService() != null && MainActivity.mIDServiceManager.getService().mIDFileExchangeService != null && zoom >= Settings.visible_zoom && Settings.isOnlineMode) {
                    ArrayList<LatLng> arLatLng = new ArrayList<LatLng>();
                    double spls_lat = MainActivity.cur_location.getLatitude();
                    double spls_lng = MainActivity.cur_location.getLongitude();

                    // grid of up to 3x3 cells of 0.01 degrees starting at the current location
                    for(int lat_i = 0; lat_i < 3; ++lat_i) {
                        double lat = MainActivity.cur_location.getLatitude() + 0.01D * lat_i;
                        if(lat > rect.latLngBounds.northeast.latitude) {
                            break;
                        }

                        // Traced with cur_location at (48.1234, 11.5678) and a northeast corner of
                        // (48.14, 11.58): rows 48.1234 and 48.1334 pass and 48.1434 stops the
                        // loop. Each row adds 11.5678, 11.5778 and 11.5878, giving six points. A
                        // point past the east edge is still added, because its check comes after
                        // the add.
                        for(int lon_i = 0; lon_i < 3; ++lon_i) {
                            double lon = MainActivity.cur_location.getLongitude() + 0.01D * lon_i;
                            arLatLng.add(new LatLng(lat, lon));
                            if(lon > rect.latLngBounds.northeast.longitude) {
                                break;
                            }
                        }
                    }

                    for(LatLng ll : arLatLng) {
                        // A point is skipped only when IDMapView's mDownLoadBounds is set and
                        // contains it; with no bounds, every point is requested.
                        if(MainActivity.this.mapView.mDownLoadBounds != null && (MainActivity.this.mapView.mDownLoadBounds == null || MainActivity.this.mapView.mDownLoadBounds.contains(ll))) {
                            continue;
                        }

                        String s_Lat = String.valueOf(ll.latitude);
                        // Worked example for ll (48.1234, 11.5678): s_Lat "48.12", n_Lat from
                        // 48.1334 gives "48.13", w_Lon "11.56", e_Lon from 11.5778 gives "11.57".
                        // The key is "48.13_11.57_48.12_11.56", in north_east_south_west order.
                        // The cut keeps two decimals, padding a shorter value (51.5 gives "51.50"); it does not round.
                        s_Lat = new BigDecimal(s_Lat).setScale(2, RoundingMode.DOWN).toPlainString();
                        String n_Lat = String.valueOf(ll.latitude + 0.009999999776482582D);
                        n_Lat = new BigDecimal(n_Lat).setScale(2, RoundingMode.DOWN).toPlainString();
                        String w_Lon = String.valueOf(ll.longitude);
                        w_Lon = new BigDecimal(w_Lon).setScale(2, RoundingMode.DOWN).toPlainString();
                        String e_Lon = String.valueOf(ll.longitude + 0.009999999776482582D);
                        e_Lon = new BigDecimal(e_Lon).setScale(2, RoundingMode.DOWN).toPlainString();
                        String sReqArea = n_Lat + "_" + e_Lon + "_" + s_Lat + "_" + w_Lon;
                        alLatLng.add(sReqArea);
                    }

                    // The whole list of area keys goes to the exchange service in one call.
                    // alLatLng is filled only by this thread.
                    MainActivity.mIDServiceManager.getService().mIDFileExchangeService.RequestAreaObjects(alLatLng);
                }

            }
        })).start();
    }

    /**
     * Fetches mini browser content when location mode is off and no track plays, and posts a
     * GetPhotoAndTN query to the calling thread's looper. An AsyncTask worker updates regional
     * category visibility, then InitCategories rebuilds the buttons on the main thread. A full
     * executor is only logged.
     */
    public void SelectObjects() {
        if(this.mMiniBrowser != null && !Settings.LOCATION_MODE && !trackManager.isPlaying) {
            this.mMiniBrowser.GetContentThread();
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                MainActivity.this.GetPhotoAndTN();
            }
        });
        AsyncTask<String, Integer, Bitmap> thread = new AsyncTask<String, Integer, Bitmap>() {
            protected Bitmap doInBackground(String... params) {
                MainActivity.this.CheckRegionalCategories();

                try {
                    Thread.currentThread();
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    ;
                }

                return null;
            }

            protected void onPostExecute(Bitmap bitmap) {
                MainActivity.this.InitCategories();
            }
        };

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                thread.execute(new String[0]);
            }
        } catch (RejectedExecutionException e) {
            Log.d("", "RejectedExecutionException");
        }

    }

    /**
     * Sets categories.visibility for ids 100 to 110: 1 when the id appears in
     * sa.GetRegionalCategories, else 0. A regional list of "101" and "105" leaves those two at 1
     * and the other nine at 0. SelectObjects runs this on an AsyncTask worker.
     */
    private void CheckRegionalCategories() {
        Cursor cur = sa.GetRegionalCategories();
        ArrayList alCat = new ArrayList();
        if(cur != null) {
            do {
                String cat = cur.getString(cur.getColumnIndex("category"));
                alCat.add(cat);
            } while(cur.moveToNext());

            cur.close();
        }

        for(int i = 100; i <= 110; ++i) {
            String whereArg = String.valueOf(i);
            int state = alCat.contains(whereArg)?1:0;
            if(sa.updateRow("categories", "visibility", state, "_id", new String[]{whereArg}) > 0) {
                ;
            }
        }

    }

    private Cursor GetPhotoAndTN() {
        return sa.getPhotoAndTN();
    }

    /**
     * Passes the view on, so the help icon opens the help page through OnWebBrowser.
     */
    public void onHelp(View v) {
        this.OnWebBrowser(v);
    }

    public void OnStop(View v) {
    }

    /**
     * In online mode, starts an asynchronous exchange through the bound service. Any exception,
     * including one from a service that is not bound yet, is logged.
     */
    public void onSelectRouteArea(View v) {
        if(Settings.isOnlineMode) {
            try {
                this.isTestConnectionProc = false;
                mIDServiceManager.getService().mIDFileExchangeService.StartAsyncExchange();
            } catch (Exception e) {
                Log.d("", "");
            }
        }

    }

    /**
     * The pin and location buttons toggle location mode. With it on, cur_location becomes a copy
     * of gps_location and the camera centres there at the current zoom. With the mini browser
     * shown, it then scrolls 100 px left in landscape or 200 px up in portrait, so the fix sits
     * right of or below centre. The position is then saved and broadcast, the markers are redrawn
     * and the track-playing flag is cleared.
     */
    public void OnClickLocation(View v) {
        ImageButton ib = (ImageButton)v;
        if(ib.getId() == R.id.ib_pin || ib.getId() == R.id.ib_location) {
            Settings.setLocationMode(!Settings.LOCATION_MODE);
        }

        if(Settings.LOCATION_MODE || v == null) {
            cur_location = new Location(gps_location);
            if(cur_location == null) {
                cur_location = mIDServiceManager.getService().mLocationService.GetLastKnownLocation();
            }

            if(cur_location == null) {
                cur_location = new Location("gps");
                cur_location.setLatitude(0.0D);
                cur_location.setLongitude(0.0D);
            }

            LatLng gp = new LatLng(cur_location.getLatitude(), cur_location.getLongitude());
            IDMapView.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, IDMapView.mMap.getCameraPosition().zoom));
            if(MiniBrowser.isShown) {
                if(Utilities.getScreenHeight(context) < Utilities.getScreenWidth(context)) {
                    IDMapView.mMap.animateCamera(CameraUpdateFactory.scrollBy(-100.0F, 0.0F));
                } else {
                    IDMapView.mMap.animateCamera(CameraUpdateFactory.scrollBy(0.0F, -200.0F));
                }
            }

            this.SetCurLocation(cur_location);
            this.displayObjects.marker_country = "tn";

            String lat = String.format("%9.6f", new Object[]{Double.valueOf(gp.latitude)}).replace(',', '.');
            String lng = String.format("%9.6f", new Object[]{Double.valueOf(gp.longitude)}).replace(',', '.');
            Intent it = new Intent("locText");
            it.putExtra("lat", lat);
            it.putExtra("lng", lng);
            this.sendBroadcast(it);
            this.displayObjects.DisplayObjectsMethod();
            this.displayObjects.DisplayMarkerPub();
            trackManager.isPlaying = false;
        }

    }

    /**
     * An IOException from onRecord is printed.
     */
    public void OnClickRecord(View v) {
        try {
            this.onRecord(null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * One dialog button toggles recording. The first tap starts the dialog's chronometer, swaps in
     * the active microphone icon and calls StartRecording(null). The next tap stops the
     * chronometer, restores the icon and stops recording. It then saves the row through SaveRecord
     * with status 1 and the file name sa derives from cv_record, and closes the dialog.
     */
    public void onRecord(MenuItem item) throws IOException {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.recording);
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        final ImageButton recordButton = (ImageButton)dialog.findViewById(R.id.ib_tn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap bmp;
                if(MainActivity.audioManager.isRecording) {
                    MainActivity.this.chronometer.stop();
                    bmp = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.ic_microphone);
                    recordButton.setImageBitmap(bmp);
                    MainActivity.audioManager.StopRecording();
                    MainActivity.this.SaveRecord(MainActivity.sa.getInsertFilename(MainActivity.audioManager.cv_record), 1);
                    dialog.dismiss();
                } else {
                    if(!MainActivity.audioManager.isRecording) {
                        MainActivity.this.chronometer = (Chronometer)dialog.findViewById(R.id.chronometer1);
                        MainActivity.this.startChronometer();
                        bmp = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.ic_microphone_active);
                        recordButton.setImageBitmap(bmp);
                        MainActivity.this.StartRecording(null);
                    }

                }
            }
        });
        dialog.show();
    }

    /**
     * Gives audioManager a "yyMMddhhmmss" timestamp, starts recording and prepares cv_record for
     * SaveRecord. An IllegalStateException from the recorder is printed, and the file name is
     * still parsed.
     */
    public void StartRecording(String filename) {
        Date date = new Date(System.currentTimeMillis());
        String dt = DateFormat.format("yyMMddhhmmss", date).toString();
        audioManager.setDate(dt);

        try {
            audioManager.StartRecording(filename);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        File a_file = audioManager.getAudioFile();
        // the file name carries the coordinates: <lat>_<lon>h...
        String[] lat_lon = a_file.getName().split("\\_");
        String[] lon = lat_lon[1].split("h");
        audioManager.cv_record = sa.createInsertContentValues(lat_lon[0], lon[0], "0", a_file.getName(), a_file.length(), a_file.getAbsolutePath(), Utilities.md5(a_file.getPath()), 1, this.cur_address, Settings.getCountry(), Settings.getRegion(), this.cur_address, "50");
    }

    /**
     * Finishes the recording, then fills cv_record with the final size and the given status. It
     * also adds a file path from the name and content type, its MD5 hash, ambit "30" and info_0
     * "0". The row is inserted, objects are redrawn while holding the displayObjects lock and
     * "File <name> was saved." is broadcast as progress text. Nothing happens when audioManager
     * has no file.
     */
    public void SaveRecord(String filename, int status) {
        this.stopChronometer();
        audioManager.StopRecording();
        if(audioManager.getAudioFile() != null) {
            long size = audioManager.FinalizeRecord();
            audioManager.cv_record.put("filesize", String.valueOf(size));
            audioManager.cv_record.put("status", String.valueOf(status));
            String type = audioManager.cv_record.getAsString("content_type");
            String category = audioManager.cv_record.getAsString("category");
            String fp = Utilities.getFilepath(filename, type);
            String hash = Utilities.md5(fp);
            audioManager.cv_record.put("filepath", fp);
            audioManager.cv_record.put("hash", hash);
            audioManager.cv_record.put("ambit", "30");
            audioManager.cv_record.put("info_0", "0");
            Log.d("", String.valueOf(sa.insertDBItem(audioManager.cv_record)));
            synchronized(this.displayObjects) {
                this.displayObjects.DisplayObjectsMethod();
            }

            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "File " + filename + " was saved.");
            this.sendBroadcast(inText);
        }

    }

    /**
     * Asks an app handling GET_CONTENT for the "resource/folder" type to open path. startActivity
     * throws ActivityNotFoundException when no such app is installed.
     */
    public void StartGalleryActivity(String path, IDObject tno) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        Uri uri = Uri.parse(path);
        intent.setDataAndType(uri, "resource/folder");
        this.startActivity(intent);
    }

    /**
     * Clears the static dbHelper and ends the process with System.exit(0).
     */
    public void onExit() {
        dbHelper = null;
        System.exit(0);
        this.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Arc menu item 0 records, 1 takes a photo and 2 toggles the track; other indexes do nothing.
     */
    public void onMenuItemClick(int index, View view) {
        if(index == 0) {
            this.OnClickRecord(view);
        } else if(index == 1) {
            this.OnClickCamera();
        } else if(index == 2) {
            this.OnClickTrack(view);
        }
    }

    /**
     * Builds a new "Main Page" view action, marked completed, on each call; onStart and onStop
     * pass it to the AppIndex start and end calls.
     */
    public Action getIndexApiAction() {
        Thing object = (new Thing.Builder()).setName("Main Page").setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return (new Action.Builder("http://schema.org/ViewAction")).setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();
    }
}
