/*
 * Builds a chat-style timeline in an embedded WebView from map objects in the local database, and
 * handles TdApi chat updates and calls from page script. GetContent reads every selected object
 * and drops any that are out of range or already shown. By type, it then turns each remaining
 * object into an audio item, a photo, a web frame or a bot invitation, using the insert helpers
 * inherited from IDChatActivity, and sets the region chat to join. Chat updates arrive through
 * EventBus on the main thread and are rendered the same way. The page calls back through the inner
 * bridge class registered as "HtmlViewer". Instance fields such as mCurTno, mCurTnoBot, mGroupId
 * and mTdChat, plus the static mUsedNames list, carry state between these paths.
 */
package dranofen.infodesk.mini_browser.activities;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import dranofen.infodesk.FavoritesListActivity;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.ObjectListActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.db.SqlAdapter;
import dranofen.infodesk.images.GalleryPhotoActivity;
import dranofen.infodesk.map.DisplayObjects;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.IDWebView;
import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;
import dranofen.infodesk.utils.Utilities;
import dranofen.infodesk.web.TNWebArchiveView;
import dranofen.infodesk.web.WebViewActivity;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the TgClient callback to SendMessageText and createPrivateChat; its own
 * onResult only logs, so those calls' results are not handled here.
 */
public class IDTimelineActivity extends IDChatActivity implements TgClient.TLResponseCallback {

    private static final String TAG = "IDTimelineActivity";
    private static final String LOG_TAG = IDTimelineActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance: it holds filenames already put on the timeline so
     * later GetContent passes without a position skip them. All access in this class synchronizes
     * on the list itself.
     */
    public static ArrayList<String> mUsedNames = new ArrayList<>();

    /**
     * Its methods are reachable from page script as HtmlViewer.*, including the command links that
     * onEventMainThread writes into message text.
     */
    private final TlgrmServiceJSInterface mTlgrmServiceJSInterface;
    private Handler mHandler;
    /**
     * Bound to the thread that runs the constructor; it runs mrHidePanel after a delay, and a
     * touch-down on the WebView cancels it.
     */
    private Handler mhHidePanel;
    /**
     * Set only by the bridge's IsAudioPlaying, from a number reported by the page.
     */
    public boolean mIsAudioPlaying = false;
    /**
     * Posted with a 5000 ms delay by IFrameLoad, and removed again on touch-down, so the image
     * panel hides only when the user has not touched the page in that time.
     */
    public Runnable mrHidePanel = new Runnable() {
        public void run() {
            mMiniBrowser.HideImagePanel();
        }
    };

    public IDTimelineActivity(Context ctx,
                              MiniBrowser mb,
                              IDWebView webView, IDWebView wv_dnld) {

        super(ctx, mb, webView, wv_dnld);

        // Reuses the manager held statically by MiniBrowser, so all chat views share one manager.
        mTlgrmManager = MiniBrowser.mTlgrmManager;

        mTlgrmServiceJSInterface = new TlgrmServiceJSInterface(ctx);
        // The name "HtmlViewer" must match what the page script calls, including the onclick links
        // built for bot commands.
        mWebView.addJavascriptInterface(mTlgrmServiceJSInterface, "HtmlViewer");

        mhHidePanel = new Handler();


        mEventBus = EventBus.getDefault();
        // Because registration is sticky, the most recent UpdateFile and UpdateNewMessage posted
        // with postSticky are delivered to the handlers below at once. This class also posts
        // sticky events itself.
        EventBus.getDefault().registerSticky(this);

        // Uses the static map instance directly, so IDMapView.mMap must already exist when this
        // view is built.
        IDMapView.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                Log.d(LOG_TAG, "onMapClick");

                if (marker.getTitle().equals("Marker")) {

                }
                // Returning true consumes the marker click, so the map does not perform its
                // default marker behaviour.
                return true;


            }
        });


        IDMapView.mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latlng) {

                // Shows the panel first, then passes a non-null position so GetContent lists
                // objects that were already shown, then calls InsertElements.
                mMiniBrowser.ShowImagePanel();

                GetContent(latlng);
                InsertElements();

            }
        });


        mWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {


                // evaluateJavascript exists only from API 19; older devices run the same function
                // through a javascript: URL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    mWebView.evaluateJavascript("StopAnimate()", null);
                else
                    mWebView.loadUrl("javascript:StopAnimate()");

                mWebView.requestFocus(View.FOCUS_DOWN);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A touch-down cancels any pending auto-hide that IFrameLoad scheduled.
                    mhHidePanel.removeCallbacks(mrHidePanel);

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }
                // Returning false leaves the event to the WebView, so scrolling and clicks still
                // work.
                return false;
            }
        });


    }

    /**
     * posn is null for routine passes and non-null after a map long-click. The only effect of a
     * non-null posn is that objects already in mUsedNames are listed again. Each object that
     * survives the filters is inserted by type. Audio objects are collected into a playlist for
     * the player service. Afterwards the region chat is reconnected if mGroupId changed.
     */
    public void GetContent(LatLng posn) {


        Cursor cursor = null;
        try {


            SqlAdapter sa = new SqlAdapter();

            String sql_obj_where = "";

            cursor = sa.getSelectedContent(sql_obj_where);

            // A null cursor ends the pass early, before the region-chat check at the end.
            if (cursor == null)
                return;


            int radius = (int) Settings.view_radius;

            int cnt = cursor.getCount();

            // All rows are copied into objects first, so the cursor can be closed before the
            // slower per-object work.
            Vector<IDObject> vecIDObjects = new Vector();
            // LinkedHashMap keeps insertion order, so the playlist plays audio in the order the
            // loop reached it; a repeated filename keeps its first position.
            HashMap<String, IDObject> playlist = new LinkedHashMap<>();

            if (cnt > 0) {

                // Sets the default group and region label for RU or EN; other languages leave
                // mGroupId as it was. A region object handled in case 7 may replace both later in
                // the same pass.
                if (Settings.lang.equals("RU")) {
                    mGroupId = -171313341L;
                    TextView tv = mMiniBrowser.mMiniBrowserView.findViewById(R.id.tv_region);
                    tv.setText("InfoDesk.Мир");

                } else if (Settings.lang.equals("EN")) {
                    mGroupId = -174261707L;
                    TextView tv = mMiniBrowser.mMiniBrowserView.findViewById(R.id.tv_region);
                    tv.setText("InfoDesk.World");
                }


                // The do-while is safe only because cnt > 0 guarantees a first row.
                cursor.moveToFirst();
                do {
                    vecIDObjects.add(new IDObject(cursor));

                } while (cursor.moveToNext());

                cursor.close();


                for (IDObject tno : vecIDObjects) {

                    // Set before the filters, because SendToWeb reads mCurTno's filename, owner
                    // and url rather than its argument's.
                    mCurTno = tno;

                    // && binds tighter than ||, so an object is skipped if it is beyond its ambit
                    // and its category is not -1, if its url is present but empty, or if info_0
                    // matches either language group. Example: category 5, distance 300, ambit 200
                    // is skipped; the same with category -1 passes and is range-checked in case 7.
                    if (tno.GetDistanceToCurLoc() > tno.ambit && tno.category != -1 ||
                            tno.url != null && tno.url.isEmpty() ||
                            tno.info_0 == -171313341 ||
                            tno.info_0 == -174261707) {
                        continue;
                    }


                    // Announces status 2 for the object's marker. This happens before the
                    // used-name check, so a nearby object is re-announced on every pass; category
                    // 100 objects are never announced.
                    Bundle b = new Bundle();
                    b.putString("filename", tno.filename);
                    b.putInt("status", 2);
                    int rank = b.getInt("rank");
                    Intent brMarkersStatus = new Intent("brMarkerStatus");
                    brMarkersStatus.putExtras(b);
                    if(tno.category != 100) {
                        MainActivity.context.sendBroadcast(brMarkersStatus);
                    }

                    // Locking the static list keeps trimming, lookup and adding atomic when
                    // several instances or threads run GetContent.
                    synchronized (mUsedNames) {


                        // keep only the 100 most recent names
                        if (mUsedNames.size() > 300) {
                            // Trimming starts only once the list exceeds 300. At 301 names,
                            // entries 0 to 200 are cleared and the newest 100 remain. A name
                            // dropped this way can be shown again later.
                            mUsedNames.subList(0, mUsedNames.size() - 100).clear();
                        }

                        // A new name is recorded unless its category is -1, so region objects are
                        // checked again each pass. A name already recorded is skipped unless the
                        // pass came from a map long-click.
                        if (!mUsedNames.contains(tno.filename)) {
                            if (tno.category != -1)
                                mUsedNames.add(tno.filename);
                        } else if (posn == null)
                            continue;


                        // Only objects the user has selected, or categories 12 and 13, go on the
                        // timeline.
                        if (!DisplayObjects.mObjectsSelected.containsKey(tno.filename) &&
                                tno.category != 13 && tno.category != 12)
                            continue;



                        String filepath;

                        // Types not listed here add nothing to the timeline; the object is still
                        // recorded in mUsedNames.
                        switch (tno.type) {


                            case 0:
                            // Audio: the url is preferred over filepath. Its first "?dl=0" becomes
                            // "?dl=1", which then triggers the local-file check below. Example:
                            // "x?dl=0" becomes "x?dl=1".
                            case 1: {
                                if(tno.url == null)
                                    filepath = tno.filepath;
                                else
                                    filepath = tno.url.replace("?dl=0", "?dl=1");

                                Bundle b1 = new Bundle();
                                b1.putString("url", filepath);
                                // An empty title is shown as "Untitled". The category string is
                                // "0" only for category 0 and null otherwise.
                                b1.putString("caption", tno.title.isEmpty() ? "Untitled" : tno.title);
                                b1.putString("filename", tno.filename);
                                b1.putString("owner_email", tno.owner_email);
                                b1.putString("category", tno.category == 0 ? "0" : null);
                                // Only logos under 1000 bytes are sent. ISO-8859-1 maps each byte
                                // to exactly one char, so the bytes pass through the Bundle
                                // unchanged.
                                if(tno.logo_data != null && tno.logo_data.length < 1000) {

                                    try {
                                        String photo = new String(tno.logo_data, "ISO-8859-1");
                                        b1.putString("profilePhoto", photo);
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }

                                // Replaces the filename set above with "" when no coordinates can
                                // be read from the name.
                                if (Utilities.getLatLngFromFileName(tno.filename) != null)
                                    b1.putString("filename", tno.filename);
                                else{
                                    b1.putString("filename", "");
                                }

                                // With no source at all the object is left out of both the
                                // timeline and the playlist.
                                if(filepath == null || filepath.isEmpty()) {
                                    break;
                                }
                                // Only "?dl=1" sources get a local path, from the filename and
                                // type, plus a "downloaded" flag telling the page whether that
                                // file already exists.
                                if (filepath.contains("?dl=1")) {

                                    b1.putString("filepath", Utilities.getFilepath(tno.filename, String.valueOf(tno.type)));

                                    if (!new File(b1.getString("filepath")).isFile()) {
                                        b1.putString("downloaded", "false");
                                    } else
                                        b1.putString("downloaded", "true");
                                }


                                // Every audio object that reaches the timeline also goes into the
                                // playlist handed to the player service.
                                Tlgrm_InsertAudio(b1);
                                playlist.put(tno.filename, tno);
                                mMiniBrowser.OnClickTimeline(null);

                                break;
                            }

                            case 2: {
                                // Photo: a local file under local_image_dir takes precedence over
                                // the object's url.
                                filepath = Settings.local_image_dir + "/" + tno.filename;
                                File file = new File(filepath);
                                if (file.isFile()) {
                                    // Existing files of 1000 bytes or less, or not ending in .jpg
                                    // or .png, are skipped without falling back to the url.
                                    if (file.length() > 1000) {
                                        Bundle b1 = new Bundle();
                                        b1.putString("url", "file://" + filepath);
                                        b1.putString("caption", tno.filename);
                                        b1.putString("class", "photo");
                                        b1.putString("filename", tno.filename);
                                        if (filepath.toLowerCase().endsWith(".jpg") ||
                                                filepath.toLowerCase().endsWith(".png")) {
                                            TlgrmWeb_InsertPhoto(0, b1);
                                        }
                                    }

                                } else {
                                    // With no local file, the url is shown with its title as a
                                    // "photo_title" item.
                                    Bundle b1 = new Bundle();
                                    b1.putString("url", tno.url);
                                    b1.putString("caption", tno.title);
                                    b1.putString("class", "photo_title");
                                    b1.putString("filename", tno.filename);
                                    TlgrmWeb_InsertPhoto(0, b1);
                                }
                                mMiniBrowser.OnClickTimeline(null);

                                break;
                            }

                            case 7: {

                                // Chat objects are handled only once the chat client reports a
                                // good authorization state.
                                if (TlgrmManager.mAuthStateOk) {

                                    // Category -1 objects skip the distance filter above, so range
                                    // is checked here. Each region object in range, other than the
                                    // two world groups, replaces mGroupId and the label, so the
                                    // last one in the loop wins.
                                    if (tno.category == -1) {
                                        if (tno.GetDistanceToCurLoc() < tno.ambit &&
                                                !tno.title.contains("InfoDesk.World.EN") &&
                                                !tno.title.contains("InfoDesk.Мир.RU")) {

                                            mGroupId = tno.info_0;
                                            TextView tv = mMiniBrowser.mMiniBrowserView.findViewById(R.id.tv_region);
                                            tv.setText(tno.title);

                                        }


                                    }
                                    else {

                                        // Remembered so ButtonValue knows which bot to open a
                                        // private chat with when the user taps "yes".
                                        mCurTnoBot = tno;

                                        try {

                                            // Queues a one-button assistant message in mArJO
                                            // rather than inserting it directly.
                                            String msg = MainActivity.context.getString(R.string.bot_is_living_here, tno.title);

                                            JSONArray mJsAr = new JSONArray();
                                            JSONObject jsObjBut = new JSONObject();

                                            jsObjBut.put("name", MainActivity.context.getString(R.string.yes));
                                            JSONObject jsObjBut1 = new JSONObject();

                                            mJsAr.put(jsObjBut);

                                            JSONObject jsObj = new JSONObject();
                                            try {
                                                jsObj.put("msg", msg);
                                                jsObj.put("class", "msg_assist");
                                                jsObj.put("func", "InsertButtons");

                                                jsObj.put("array_buttons", mJsAr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            mArJO.put(jsObj);
                                            // Cleared after the message is queued.
                                            mWebView.isDownloaded = false;

                                            mMiniBrowser.OnClickTimeline(null);

                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }

                                break;
                            }


                            // Web page: the local archive is .mht on API 19 and newer and
                            // .webarchivexml before that.
                            case 4: {

                                String ext;

                                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                                if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT)
                                    ext = ".mht";
                                else
                                    ext = ".webarchivexml";


                                filepath = Settings.local_web_dir + "/" + tno.filename + ext;

                                // With no archive saved, the url is stored as tno.filepath.
                                // SendToWeb then finds no such file and shows it as a frame from
                                // the url; a null url skips the object.
                                if (!new File(filepath).isFile()) {
                                    if(tno.url == null) {
                                        break;
                                    }
                                    filepath = tno.url;
                                    tno.filepath = filepath;
                                    SendToWeb(tno);
                                    mMiniBrowser.OnClickTimeline(null);
                                }
                                else{
                                    // A saved archive opens in the external browser instead of the
                                    // timeline.
                                    filepath  = "file://"+filepath;
                                    ShowInChrome(filepath);
                                }
                            }

                        }
                    }
                }
                // On a walk or a played track the floating player plays the audio objects reached.
                if (mMiniBrowser.mPlayerService != null && (Settings.LOCATION_MODE || MainActivity.trackManager.isPlaying))
                    mMiniBrowser.mPlayerService.SetPlaylist(playlist);
            }

            // Reconnects only once the region chat is initialised and has a chat, mGroupId is not
            // zero and differs from that chat's id.
            if(mMiniBrowser.mIDRegionChatActivity.isInit &&
                    mMiniBrowser.mIDRegionChatActivity.mTdChat != null &&
                    mMiniBrowser.mIDRegionChatActivity.mTdChat.id != mGroupId && mGroupId != 0L){
                mMiniBrowser.mIDRegionChatActivity.ConnectGroupChat(mGroupId);
            }

        } catch (SQLiteCantOpenDatabaseException e) {

            Log.d("IDService", "SQLiteCantOpenDatabaseException");

        } finally {
            // Closes the cursor on every exit after a query returned one, including early breaks
            // and exceptions.
            if (cursor != null)
                cursor.close();
            Log.d("IDService", "finally");
        }


    }

    /**
     * Three paths exist. If filepath names a local file, it is shown as a photo or a frame, or
     * deleted if it is 1000 bytes or smaller. If filepath is set but no file exists, it is treated
     * as a web address. With no filepath, a type 6 object is shown from its url. The title is then
     * spoken in every case.
     */
    void SendToWeb(IDObject tno) {
        if (tno.filepath != null) {

            File file = new File(tno.filepath);
            if (file.isFile()) {
                if (file.length() > 1000) {
                    Bundle b = new Bundle();
                    b.putString("url", "file://" + tno.filepath);
                    b.putString("status", String.valueOf(tno.status));
                    b.putString("caption", tno.title.isEmpty() ? "" : tno.title);
                    b.putString("class", "photo_title");
                    // Filename and owner come from mCurTno, which GetContent sets to the same
                    // object before calling here.
                    b.putString("filename", mCurTno.filename);
                    b.putString("owner", mCurTno.owner);

                    if (tno.filepath.toLowerCase().endsWith(".jpg") ||
                            tno.filepath.toLowerCase().endsWith(".png")) {
                        // Uses the current chat's id, or 0 when no chat is open.
                        TlgrmWeb_InsertPhoto(mTdChat != null ? mTdChat.id : 0, b);
                    } else {
                        // The frame takes the WebView's current height in pixels, so the page must
                        // already be laid out.
                        b.putString("width", "90%");
                        b.putString("height", String.valueOf(mWebView.getHeight()));
                        b.putString("class", "iframe_title");
                        Tlgrm_InsertIFrame(0, b);
                    }
                } else {
                    // Files of 1000 bytes or less are discarded: the object's database row and the
                    // file are both removed, and nothing is inserted.
                    SqlAdapter sa = new SqlAdapter();
                    sa.deleteItem(
                            "objects",
                            "filename",
                            new String[]{mCurTno.filename});
                    file.delete();
                }


            } else if (mCurTno.url != null && !mCurTno.url.isEmpty()) {


                if (!tno.filepath.contains("http")) {
                    tno.filepath = "http://" + tno.filepath;
                }
                String url = tno.filepath;

                Bundle b = new Bundle();
                b.putString("url", url);
                b.putString("status", String.valueOf(tno.status));
                b.putString("caption", tno.title);
                b.putString("class", "iframe_title");
                b.putString("filename", mCurTno.filename);
                // Type 1 objects use the full width; all others use 90%.
                b.putString("width", tno.type == 1 ? "100%" : "90%");
                b.putString("owner", mCurTno.owner);

                Tlgrm_InsertIFrame(0, b);


            }

        } else if (mCurTno.type == 6) {

            // Type 6 object with no filepath: shown directly as a frame from mCurTno's url.
            Bundle b = new Bundle();
            b.putString("url", mCurTno.url);
            b.putString("caption", tno.title);
            b.putString("status", String.valueOf(tno.status));
            b.putString("class", "iframe_title");
            b.putString("filename", mCurTno.filename);
            b.putString("width", "90%");
            b.putString("owner", mCurTno.owner);

            Tlgrm_InsertIFrame(0, b);

        }
        // Spoken even when nothing was inserted, for example for a null filepath on a type other
        // than 6.
        Speak(tno.title);
    }


    /**
     * Returns a cached chat at once, otherwise asks the client. The fetched chat is cached and
     * also becomes mTdChat before the callback runs.
     */
    @Override
    public void getChat(final Long chatId, final IDChatActivity.Callback<TdApi.Chat> callback) {

        TdApi.Chat existingChat = mChatMap.get(chatId);
        if (existingChat != null) {
            callback.onResult(existingChat);
        } else {

            final TdApi.GetChat getChat = new TdApi.GetChat(chatId);
            TgClient.send(getChat, new TgClient.TLResponseCallback() {
                @Override
                public void onResult(final TdApi.TLObject object) {

                    TdApi.Chat chat = (TdApi.Chat) object;
                    mChatMap.put(chat.id, chat);
                    mTdChat = chat;
                    callback.onResult(chat);
                }
            }, true);
        }
    }


    /**
     * Shared callback for sends started with this instance; it only logs.
     */
    @Override
    public void onResult(TdApi.TLObject object) {

        Log.d("onEventMainThread", "onResult");

    }

    /**
     * EventBus runs onEventMainThread methods on the main thread. Only the download started for a
     * new message's larger photo is shown, and only once its path is filled in.
     */
    public void onEventMainThread(TdApi.UpdateFile msg) {


        if (msg instanceof TdApi.UpdateFile) {

            TdApi.File file;
            Log.d("onEventMainThread", msg.toString());

            file = msg.file;

            // mFileToDnldId is set when that download is started, so updates for other files are
            // ignored.
            if (!file.path.isEmpty() && mFileToDnldId == file.id) {

                Bundle b = new Bundle();
                b.putString("url", "file://" + file.path);
                b.putInt("size", file.size);

                TlgrmWeb_InsertPhoto(mTdChat.id, b);
            }

        }
    }

    /**
     * Renders new messages of chats known through getChat. Photos are shown, a larger size is
     * requested, and text becomes plain text, a frame or a message with command links. Reply
     * keyboards become page buttons.
     */
    public void onEventMainThread(TdApi.UpdateNewMessage msg) {
        if (msg.message == null) {
            return;
        }
        if (msg instanceof TdApi.UpdateNewMessage) {

            // Messages from chats not in mChatMap are dropped, and their ids are not recorded.
            if (mChatMap.containsKey(msg.message.chatId)) {
                // ButtonValue replies to the id recorded here.
                mLastMessageRegistry.setLastMessageId(msg.message.chatId, msg.message.id);

                if (msg.message.content instanceof TdApi.MessagePhoto) {

                    final TdApi.MessagePhoto mp = (TdApi.MessagePhoto) msg.message.content;
                    String caption = mp.caption;
                    // The first size is shown at once using its current path, which may be empty
                    // if it has not been downloaded yet.
                    TdApi.PhotoSize ps = mp.photo.photos[0];
                    String path = ps.photo.path;
                    int size = ps.photo.size;

                    // A second size with a non-zero id is downloaded. Its updates are matched by
                    // file id in the UpdateFile handler above.
                    if (mp.photo.photos.length > 1 && mp.photo.photos[1].photo.id != 0) {
                        TdApi.DownloadFile df = new TdApi.DownloadFile(mp.photo.photos[1].photo.id);
                        mFileToDnldId = df.fileId;
                        TgClient.send(df, new TgClient.TLResponseCallback() {
                            @Override
                            public void onResult(final TdApi.TLObject object) {

                                if (object instanceof TdApi.Ok) {
                                    // Posts the file update so the UpdateFile handler can show it.
                                    // If the path is already known, it is also inserted directly.
                                    mEventBus.postSticky(new TdApi.UpdateFile(mp.photo.photos[1].photo));
                                    if (mp.photo.photos[1].photo.path.isEmpty())
                                        return;

                                    Bundle b = new Bundle();
                                    b.putString("url", "file://" + mp.photo.photos[1].photo.path);
                                    b.putInt("size", mp.photo.photos[1].photo.size);

                                    TlgrmWeb_InsertPhoto(mTdChat.id, b);
                                }
                                if (object instanceof TdApi.UpdateFile) {

                                    TdApi.UpdateFile uf = (TdApi.UpdateFile) object;

                                    mEventBus.postSticky(uf);
                                }


                            }
                        });
                    }


                    Bundle b = new Bundle();
                    b.putString("url", path);
                    b.putInt("size", size);
                    b.putString("class", "msg_mine");
                    b.putString("caption", caption);
                    TlgrmWeb_InsertPhoto(mTdChat.id, b);
                } else if (msg.message.content instanceof TdApi.MessageAnimation) {

                    TdApi.MessageAnimation ma = (TdApi.MessageAnimation) msg.message.content;

                    Bundle b = new Bundle();
                    b.putString("url", ma.animation.animation.path);
                    b.putString("caption", ma.caption);
                    b.putString("filename", ma.animation.fileName);
                    b.putString("class", "animation");

                } else if (msg.message.content instanceof TdApi.MessageText) {

                    TdApi.MessageText mt = (TdApi.MessageText) msg.message.content;
                    Bundle b = new Bundle();

                    // A "/start" text with exactly this message id is answered by sending "/start"
                    // back, and nothing is rendered.
                    if (mt.text.contains("/start") && msg.message.id == 1000000000) {
                        SendMessageText(msg.message.chatId, msg.message.id, "/start", this);
                        return;
                    }
                    // Any text containing "Location" is answered with the device's current
                    // location. The sent message is reposted as an update, so it comes back
                    // through this handler to be shown.
                    if (mt.text.contains("Location")) {
                        TdApi.InputMessageLocation msg_loc = new TdApi.InputMessageLocation(
                                MainActivity.cur_location.getLongitude(),
                                MainActivity.cur_location.getLatitude());
                        TdApi.SendMessage func = new TdApi.SendMessage();
                        func.chatId = msg.message.chatId;
                        func.message = msg_loc;
                        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
                        func.disableNotification = true;
                        TgClient.send(func, new TgClient.TLResponseCallback() {
                            @Override
                            public void onResult(TdApi.TLObject object) {
                                if (object instanceof TdApi.Message) {
                                    mEventBus.postSticky(new TdApi.UpdateNewMessage((TdApi.Message) object));

                                } else {
                                    Log.d("TlgrmManager", "MessageUnsupported");
                                    return;
                                }
                            }
                        });
                        return;
                    } else
                        b.putString("text", mt.text);


                    // Messages still being sent are drawn as the user's own; all others are drawn
                    // as from the bot.
                    if (msg.message.sendState.getConstructor() != TdApi.MessageIsBeingSent.CONSTRUCTOR) {
                        b.putString("class", "msg_bot");
                    } else
                        b.putString("class", "msg_mine");
                    b.putString("status", "0");
                    b.putString("owner", "infodesk");

                    // A text that is just a valid URL is shown as a frame instead of a message.
                    if (URLUtil.isValidUrl(mt.text)) {
                        b.putString("url", mt.text);
                        Tlgrm_InsertIFrame(msg.message.chatId, b);

                    } else {

                        StringBuilder sb = new StringBuilder();

                        // Links are built from the encoded text, so the replacement strings are
                        // encoded the same way before matching.
                        String text = TextUtils.htmlEncode(mt.text);
                        // split after periods not followed by a digit, after spaces and after newlines
                        String[] arWords = mt.text.split("(?:(?<=[.])(?![0-9])|(?<=[ ])|(?<=[\n]))");
                        // Each word starting with "/" becomes a link that calls
                        // HtmlViewer.ButtonValue with the chat id and the link's text. Example:
                        // "Try /help." splits into "Try " and "/help."; the period is removed to
                        // give "/help", and only that is wrapped, leaving the period outside.
                        for(String w : arWords){
                           if(w.startsWith("/")){
                               String cmd = TextUtils.htmlEncode(w.replace(".",""));
                               String ref = "<a href='#'  onclick='HtmlViewer.ButtonValue(" + msg.message.chatId + ",this.innerHTML);'>" + cmd + "</a>";

                               text = text.replace(cmd, ref);

                            }
                        }

                        b.putString("text", text);
                        Tlgrm_InsertMessage(b);
                    }


                }
                // Keyboard rows are flattened in order; rows [A, B] and [C] become buttons A, B,
                // C.
                if (msg.message.replyMarkup instanceof TdApi.ReplyMarkupShowKeyboard) {

                    TdApi.ReplyMarkupShowKeyboard rmsk = (TdApi.ReplyMarkupShowKeyboard) msg.message.replyMarkup;


                    ArrayList<String> arBut = new ArrayList<>();
                    for (String[] rows : rmsk.rows) {
                        for (String name : rows) {
                            arBut.add(name);
                        }
                    }

                    TlgrmWeb_Buttons(msg.message.chatId, arBut);

                }
                if (msg.message.content instanceof TdApi.MessageVideo) {

                    Log.d("onEventMainThread", "");
                }
                if (msg.message.content instanceof TdApi.MessageUnsupported) {
                    Log.d("onEventMainThread", "");

                }
                if (msg.message.content instanceof TdApi.MessageAudio) {
                    Log.d("onEventMainThread", "");
                }
                if (msg.message.content instanceof TdApi.MessageVideo) {
                    Log.d("onEventMainThread", "");
                }
            }
        }
    }

    /**
     * Id 0 means the file is looked up by filename in the database and fetched over HTTP, but only
     * if the object's url is an absolute URI. URI.create throws on a malformed url. Any other id
     * is downloaded through the chat client.
     */
    private void DownloadAudioFile(int audioid, String fn){
        {
            if (audioid == 0) {

                SqlAdapter sa = new SqlAdapter();
                // Single quotes are doubled for SQL, so "a'b" becomes "a''b".
                IDObject tno = sa.getObjectByWhere(" filename='" + String.valueOf(fn).replace("'", "''") + "'");
                if (tno == null || tno.url == null)
                    return;
                URI uri = URI.create(tno.url);
                if (uri.isAbsolute())
                    mHttpClient.DownloadAudioFile(tno);

                return;
            }

            TdApi.DownloadFile df = new TdApi.DownloadFile(audioid);
            TgClient.send(df, new TgClient.TLResponseCallback() {

                @Override
                public void onResult(final TdApi.TLObject object) {


                    if (object instanceof TdApi.Ok) {
                    }


                }
            });
        }
    }

    /**
     * Opens the url with the Chrome component named below as text/html, as a new task without
     * history.
     */
    private void ShowInChrome(String url) {

        Intent newIntent = new Intent();
        Intent chrome = new Intent(Intent.ACTION_VIEW);
        chrome.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));

        chrome.putExtra("create_new_tab", false);
        // Required because the activity is started from the service's context, not from an
        // activity.
        chrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chrome.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        chrome.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chrome.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        chrome.addCategory(Intent.CATEGORY_BROWSABLE);
        chrome.setDataAndType(Uri.parse(url), "text/html");


        MainActivity.mIDServiceManager.getService().startActivity(chrome);
    }

    /** Whether the file lies inside the folder, links and ".." resolved. */
    private static boolean isInFolder(String path, File folder) {
        try {
            // Appending the separator stops a sibling folder with the same prefix from matching.
            // For folder "/d/audio", the path "/d/audio2/x" fails while "/d/audio/x" passes. The
            // folder itself also fails.
            return new File(path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * WebView runs these methods on its own background thread, not the main thread, so the methods
     * that change views post their work to a Handler.
     */
    class TlgrmServiceJSInterface {
        /**
         * Captured once when the bridge is built, from the static context.
         */
        MainActivity main = (MainActivity) MainActivity.context;

        private Context ctx;
        int delay = 100;

        TlgrmServiceJSInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void Alert(String message) {

            EditText text = Settings.main.findViewById(R.id.et_input);
        }

        @JavascriptInterface
        public void DocumentReady() {

            // Runs only for the first DocumentReady call; isInit stays true afterwards.
            if (isInit)
                return;

            isInit = true;

            String url = "file:///android_asset/telegram/" + Settings.lang.toLowerCase() + "_chat_2.htm";

            Bundle b = new Bundle();
            b.putString("url", url);
            b.putString("width", "90%");

            mWebView.postDelayed(new Runnable() {
                public void run() {

                    String url = "file:///android_asset/telegram/" + Settings.lang.toLowerCase() + "_chat_3.htm";
                }
            }, 10);


        }

        @JavascriptInterface
        public void AddToFavorites(final String cat, final String fn) {

            // An empty filename is ignored.
            if (!fn.isEmpty()) {

                ContentValues cv = new ContentValues();
                cv.put("filename", fn);

                try {
                    // insertOrThrow throws on failure, for example a constraint violation. The
                    // lookup and the audio download are then skipped, but the archive step below
                    // still runs.
                    MainActivity.getDB().insertOrThrow("favorites", null, cv);

                    mCurTno = MainActivity.sa.getObjectByWhere(" filename='"
                            + String.valueOf(cv.get("filename")).replace("'", "''") + "'");
                    if(mCurTno == null)
                        return;
                    // Id 0 takes the database lookup path in DownloadAudioFile.
                    DownloadAudioFile(0, fn);
                } catch (SQLiteException ex) {
                    ex.getMessage();
                }

                // Category "1" needs no archive. For any other category, a WebView is created on
                // the main looper, where WebViews must be created, and handed to TNWebArchiveView
                // with the current object's details.
                if (!"1".equals(cat)) {
                    mHandler = new Handler(Looper.getMainLooper());

                    mHandler.post(new Runnable() {

                        public void run() {


                            WebView wv = new WebView(Settings.main.getApplicationContext());

                            TNWebArchiveView webarch = new TNWebArchiveView(main, wv);
                            webarch.setParams(mCurTno.url, mCurTno.title, mCurTno.filename, mCurTno.category, mCurTno.type);


                        }
                    });


                }
            }
        }


        @JavascriptInterface
        public void DownloadAudio(String audioId, final String fid, final String profile_src, final String fn) {

            // An id of "undefined", as page script sends when none is set, becomes 0, which
            // selects the database lookup. Any other non-numeric value makes parseInt throw.
            Log.d(TAG, "");

            int aid = 0;
            if(!audioId.equals("undefined"))
                aid = Integer.parseInt(audioId);

            DownloadAudioFile(aid, fn);

        }

        @JavascriptInterface
        public void DeployAudio(String audioId, final String fid, final String profile_src, final String fn) {


            Log.d(TAG, audioId);

            // Unlike DownloadAudio, "undefined" is not handled here, so parseInt throws on it.
            DownloadAudioFile(Integer.parseInt(audioId), fn);

        }

        @JavascriptInterface
        public void ButtonValue(String chat_id, String text) {

            // "yes" opens a private chat with the bot remembered in case 7. That is by its numeric
            // id when info_0 is non-zero, otherwise through a user search by the object's title.
            // Any other text is sent as a reply.
            if (text.equals(MainActivity.context.getString(R.string.yes))) {


                if(mCurTnoBot.info_0 != 0)
                    createPrivateChat(mCurTnoBot.info_0, IDTimelineActivity.this);
                else {
                    SearchUser(mCurTnoBot.title, new TgClient.TLResponseCallback() {

                        @Override
                        public void onResult(TdApi.TLObject object) {

                            Log.d("AskAddGroup", "");

                            if (object instanceof TdApi.User) {

                                TdApi.User user = (TdApi.User) object;
                                createPrivateChat(user.id, IDTimelineActivity.this);
                            }
                        }
                    });
                }


            } else {
                // The reply goes to the last message recorded for mTdChat, while the text goes to
                // the chat_id the page passed. Newlines are stripped first.
                int id = mLastMessageRegistry.getLastMessageId(mTdChat.id);
                String s = text.replace("\n", "");
                SendMessageText(Long.valueOf(chat_id), id, s, IDTimelineActivity.this);
            }
        }

        @JavascriptInterface
        public void ToChrome(String url){
            ShowInChrome(url);
        }

        @JavascriptInterface
        public void IFrameLoad(String str) {
            // Only in location mode: after an iframe loads, mrHidePanel is scheduled, and a
            // touch-down cancels it.
            if (Settings.LOCATION_MODE) {

                mHandler = new Handler();

                mHandler.post(new Runnable() {

                    public void run() {

                        if (MainActivity.trackManager.isPlaying || Settings.LOCATION_MODE) {
                            // 5000 ms gives the user time to look before the panel hides.
                            mhHidePanel.postDelayed(mrHidePanel, 5000);
                        }

                    }

                });
            }
        }

        @JavascriptInterface
        public void HidePanel() {

            mMiniBrowser.HideImagePanel();
        }

        @JavascriptInterface
        public void ShowKeyboard(final String text) {

            // The text is put into the main input field on the main thread.
            mHandler = new Handler(Looper.getMainLooper());

            mHandler.post(new Runnable() {

                public void run() {

                    EditText et = MainActivity.mMain_et;
                    et.setText(text);

                }
            });
        }

        @JavascriptInterface
        public void SendChatAudio(String url, String title) {

            Log.d(TAG, url);
            // The bridge is open to every frame of the page: only the app's own audio notes and the chats' downloads go to the chat.
            if (!isInFolder(url, Settings.local_audio_dir) && !isInFolder(url, TgClient.FILES_DIR))
                return;

            // The audio is sent with 60, the title and the user's username as its fields, to the
            // region chat's current chat.
            TdApi.InputFileLocal fl = new TdApi.InputFileLocal(url);
            TdApi.InputMessageAudio ima = new TdApi.InputMessageAudio(fl, 60, title, TlgrmManager.mUser.username);

            SendMessageAudio(mMiniBrowser.mIDRegionChatActivity.mTdChat.id, ima);
        }

        @JavascriptInterface
        public void SendChatImage(String url, String title) {

            Log.d(TAG, url);


            String s = url.replace("file://", "");
            // The bridge is open to every frame of the page: only the app's own photos and the chats' downloads go to the chat.
            if (!isInFolder(s, Settings.local_image_dir) && !isInFolder(s, TgClient.FILES_DIR))
                return;
            TdApi.InputFileLocal fl = new TdApi.InputFileLocal(s);
            TdApi.InputMessagePhoto imp = new TdApi.InputMessagePhoto(fl, title);

            SendMessageImage(imp);
        }

        @JavascriptInterface
        public void ShowTlgrmRegister() {

            // Starts the chat client's login flow.
            TlgrmManager.Init();


        }

        @JavascriptInterface
        public void ShowCategories() {

            MainActivity main = Settings.main;
            // Running file-exchange downloads are stopped before the category list opens.
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();

            Intent i = new Intent(this.main, ObjectListActivity.class);
            i.putExtra("list", "cat");

            // Request code 21 identifies this result when it returns to MainActivity.
            this.main.startActivityForResult(i, 21);

        }

        @JavascriptInterface
        public void ShowSettings() {

            Log.d(TAG, "");

            main.onSettings(null);
        }

        @JavascriptInterface
        public void ShowPoiBasket() {

            MainActivity main = Settings.main;
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();

            Intent i = new Intent(this.main, FavoritesListActivity.class);
            i.putExtra("list", "my_tracks");

            // Request code 16 identifies the favorites result.
            this.main.startActivityForResult(i, 16);


        }

        @JavascriptInterface
        public void ShowPhotos() {

            Log.d(TAG, "");
            MainActivity main = Settings.main;
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();


            Intent i = new Intent(this.main.getApplicationContext(), GalleryPhotoActivity.class);
            i.putExtra("menu_item", R.id.ib_photo_list);

            // Request code 4 identifies the gallery result.
            this.main.startActivityForResult(i, 4);

        }

        @JavascriptInterface
        public void IsAudioPlaying(int IsPlaying) {
            Log.d(TAG, "");

            // Any positive number counts as playing; zero or a negative number counts as stopped.
            if (IsPlaying > 0) {
                mIsAudioPlaying = true;
            } else
                mIsAudioPlaying = false;
        }


        @JavascriptInterface
        public void ShowRatings() {
            Log.d(TAG, "");

            main.onRating(null);
        }

        @JavascriptInterface
        public void ShowHelp() {
            Log.d(TAG, "");


            // Help opens only in debug mode.
            if (Settings.DEBUG_MODE)
                main.onHelp(null);

        }

        @JavascriptInterface
        public void Donate(String email) {
            Log.d(TAG, "");

            Intent i = new Intent(main, WebViewActivity.class);
            String cur = null;
            // RU uses rubles and EN uses dollars.
            if ("RU".equals(Settings.lang))
                cur = "RUB";
            else if ("EN".equals(Settings.lang))
                cur = "USD";

            String app = (String) ((MainActivity) MainActivity.context).getTitle();
            // The donation link is built from the email, language, app title and currency, and
            // opened in the in-app WebViewActivity.
            String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=" + email + "&lc=" + Settings.lang +
                    "&item_name=" + app + "&no_note=0&currency_code=" + cur + "&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHostedGuest";

            i.putExtra("web_address", url);

            MainActivity.context.startActivity(i);

        }
    }


}
