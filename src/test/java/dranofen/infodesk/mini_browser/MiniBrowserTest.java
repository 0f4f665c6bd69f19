/*
 * Robolectric tests for the floating panel of the main activity, covering its timeline page, its
 * JavaScript bridge, its audio player service and its speech output. Each test first calls
 * start(), then inserts database rows with insert() at a small latitude offset north of the
 * current location. It lets the map select those rows through show() and idles the main looper so
 * that posted work reaches the WebView. Robolectric shadows record evaluated scripts, started
 * activities and spoken text, which the assertions then read. State is shared between tests
 * through static fields: sCount, and Settings flags, of which LOCATION_MODE is reset after each
 * test.
 */
package dranofen.infodesk.mini_browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.DisplayObjects;
import dranofen.infodesk.map.IDSupportMapFragment;
import dranofen.infodesk.mini_browser.activities.IDTimelineActivity;
import dranofen.infodesk.mini_browser.audio.TNAudioPlayerService;
import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;

/** The floating mini browser: timeline panel and its page bridge (J34), audio player (J35), speech (J36). */
@RunWith(RobolectricTestRunner.class)
public class MiniBrowserTest {
    /**
     * Static counter that, together with the uptime clock, keeps every inserted file name distinct
     * across all tests run in one JVM; it is never reset.
     */
    private static int sCount;
    private MainActivity main;
    private MiniBrowser mb;

    /**
     * Must run first in every test, because every helper below reads main and mb.
     */
    private void start() throws Exception {
        main = Host.start();
        mb = main.mMiniBrowser;
    }

    /**
     * Settings fields are static, and the walk test turns location mode on, so it is switched back
     * off here to keep it from leaking into the next test.
     */
    @After
    public void modesOff() {
        Settings.LOCATION_MODE = false;
    }

    /** Inserts an object dLat north of the position as the recorder does; type 1 gets a local file. */
    private String insert(int type, String category, double dLat, String title, String url) throws Exception {
        // The name is the fixed prefix, then the counter, then the uptime, and ".3gp" only for
        // audio. For example, counter 3 at uptime 1200 gives the prefix followed by "31200.3gp".
        String name = "51.5_-0.12h" + (++sCount) + SystemClock.uptimeMillis() + (type == 1 ? ".3gp" : "");
        File f = new File(Settings.local_audio_dir, name);
        if (type == 1) {
            // Writes 2000 zero bytes so the file exists with a nonzero length, which becomes the
            // row's size argument below.
            try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(new byte[2000]); }
            // Registers a 60000 ms duration for this path with the MediaPlayer shadow so that
            // playback can be prepared; the walk test idles exactly that long before expecting the
            // second story.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The latitude is the current one plus dLat and the longitude is unchanged, so a larger
        // dLat puts the object farther away; the local path is passed only for audio rows.
        ContentValues cv = MainActivity.sa.createInsertContentValues(String.valueOf(MainActivity.cur_location.getLatitude() + dLat),
                String.valueOf(MainActivity.cur_location.getLongitude()), category, name, f.length(), type == 1 ? f.getPath() : null,
                "", type, title, "", "", "", "50");
        // Set after the values are built, so a null url is stored as given.
        cv.put("url", url);
        MainActivity.sa.insertDBItem(cv);
        return name;
    }

    /** The map selects the objects (DisplayObjects), then the given step runs; returns the page's last script. */
    private String show(String name, Runnable then) throws Exception {
        // Runs the map's selection pass, waits until this name is selected, runs the step, then
        // idles 500 ms for posted page updates. String.valueOf turns "no script yet" into "null"
        // instead of throwing.
        main.displayObjects.DisplayObjectsMethod();
        Host.waitFor(name + " selected", () -> DisplayObjects.mObjectsSelected.containsKey(name));
        then.run();
        idle(500);
        return String.valueOf(shadowOf(mb.mIDTimelineActivity.mWebView).getLastEvaluatedJavascript());
    }

    /**
     * The usual step after selection; the walk test passes an empty step instead so that only
     * location mode acts.
     */
    private Runnable select() {
        return new Runnable() { public void run() { main.SelectObjects(); } };
    }

    /**
     * Drains Host's pending work first, then moves the main looper clock forward by ms so that
     * delayed posts inside that window run; 0 runs only what is already due.
     */
    private static void idle(long ms) throws InterruptedException {
        Host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls the timeline page's bridge as the page does. */
    private Object bridge(String name, Object... args) throws Exception {
        // All bridge calls go to the timeline WebView; the region chat's bridge is tested
        // elsewhere.
        return Host.bridge(mb.mIDTimelineActivity.mWebView, name, args);
    }

    /**
     * One audio row and one web row must reach the page together in a single InsertElements call,
     * as an InsertAudio item and an InsertIFrame item carrying the page title.
     */
    @Test
    public void timelineShowsNearbyObjects() throws Exception {
        start();
        String audio = insert(1, "0", 0.0001, "Bridge story", null);
        insert(4, "6", 0.0002, "Museum page", Host.server.baseUrl() + "travelnotes/files/soane.htm");
        String js = show(audio, select());
        assertTrue(mb.mMiniBrowserView.isAttachedToWindow());
        assertTrue(js, js.startsWith("InsertElements([") && js.contains("\"func\":\"InsertAudio\"") && js.contains(audio));
        assertTrue(js, js.contains("\"func\":\"InsertIFrame\"") && js.contains("soane.htm") && js.contains("Museum page"));
    }

    @Test
    public void longPressOnTheMapShowsTheObjectsAround() throws Exception {
        start();
        final String audio = insert(1, "0", 0.0001, "Bridge story", null);
        // Touches are sent to the fragment's mTouchView, found by the MAP tag, at the centre of
        // the view.
        View map = ((IDSupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("MAP")).mTouchView;
        String js = show(audio, new Runnable() { public void run() {
            long t = SystemClock.uptimeMillis();
            float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holding past the long-press timeout plus a 200 ms margin lets the long-press
            // callback fire before the up event arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
            map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        } });
        assertTrue(js, MiniBrowser.isShown && js.contains(audio));
    }

    /** A bot's link arrives as an iframe that loads it. */
    @Test
    public void botLinkReachesTheIframe() throws Exception {
        start();
        IDTimelineActivity timeline = mb.mIDTimelineActivity;
        // The message below names chat 7, so the chat has to be in mChatMap for the message to be
        // matched to it.
        timeline.mChatMap.put(7L, new TdApi.Chat(7, "bot", null, null));
        mb.ShowImagePanel();
        timeline.onEventMainThread(new TdApi.UpdateNewMessage(new TdApi.Message(1, 9, 7,
                new TdApi.MessageIsSuccessfullySent(), new TdApi.MessageText("http://example.org/page"), null)));
        // Flushes the queued items to the page; the slashes in the URL are expected as \/ because
        // Android's JSON serialisation escapes them.
        timeline.InsertElements();
        idle(500);
        String js = shadowOf(timeline.mWebView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"func\":\"InsertIFrame\"") && js.contains("\"url\":\"http:\\/\\/example.org\\/page\""));
    }

    @Test
    public void bridgeCallsAct() throws Exception {
        start();
        // Each row gives a bridge method, the simple class name of the activity it must start, and
        // the request code it must pass.
        Object[][] screens = {{"ShowCategories", "ObjectListActivity", 21}, {"ShowSettings", "SettingsActivity", 7},
                {"ShowPoiBasket", "FavoritesListActivity", 16}, {"ShowPhotos", "GalleryPhotoActivity", 4},
                {"ShowRatings", "RatingListActivity", 19}};
        for (Object[] s : screens) {
            bridge((String) s[0]);
            // Each bridge call here starts one activity for result, so taking the next one pairs
            // it with its row.
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertTrue(s[0] + " -> " + started.intent, started.intent.getComponent().getClassName().endsWith("." + s[1]));
            assertEquals(s[2], started.requestCode);
        }
        bridge("Donate", "owner@example.com");
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("web_address").contains("business=owner@example.com"));
        bridge("ShowKeyboard", "Hello");
        // idle(0) runs the posted keyboard work without advancing the clock.
        idle(0);
        assertEquals("Hello", MainActivity.mMain_et.getText().toString());

        String url = Host.server.baseUrl() + "travelnotes/files/fleet.wav?dl=1";
        String audio = insert(1, "0", 0.0001, "Fleet Street story", url);
        // With the 2000-byte file deleted, a length above 1000 after AddToFavorites shows that the
        // file was fetched again from the row's url.
        new File(Settings.local_audio_dir, audio).delete();
        bridge("AddToFavorites", "1", audio);
        assertTrue(DatabaseUtils.queryNumEntries(MainActivity.getDB(), "favorites", "filename=?", new String[]{audio}) == 1
                && new File(Settings.local_audio_dir, audio).length() > 1000);
        bridge("ToChrome", url);
        // ToChrome's intent is looked for on the application shadow, not on main's.
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        show(audio, select());
        assertTrue(MiniBrowser.isShown);
        // Hiding must clear isShown and also detach the panel view.
        bridge("HidePanel");
        idle(0);
        assertFalse(MiniBrowser.isShown || mb.mMiniBrowserView.isAttachedToWindow());
    }

    @Test
    public void playerPlaysTheAudioObjectsReachedOnAWalk() throws Exception {
        start();
        TNAudioPlayerService player = mb.mPlayerService;
        insert(1, "0", 0.0001, "First story", null);
        String second = insert(1, "0", 0.0002, "Second story", null);
        // With location mode on and an empty step, playback has to start from the walk alone; the
        // nearer object at 0.0001 is expected to play first.
        Settings.LOCATION_MODE = true;
        show(second, new Runnable() { public void run() { } });
        TextView title = (TextView) player.mView.findViewById(R.id.tv_player_title);
        assertTrue(player.isPlayerPlaying() && player.mView.isAttachedToWindow());
        assertEquals("First story", title.getText().toString());
        // Advancing the registered 60000 ms ends the first file, and the second story must follow
        // without user action.
        idle(60000);
        assertTrue(player.isPlayerPlaying());
        assertEquals("Second story", title.getText().toString());
        player.mView.findViewById(R.id.b_player_stop).performClick();
        idle(0);
        assertFalse(player.isPlayerPlaying() || player.mView.isAttachedToWindow());
    }

    @Test
    public void webTitlesAreSpokenInOrder() throws Exception {
        start();
        // With isTTS on, both web titles are expected to be spoken once onInit reports success,
        // the nearer one first.
        Settings.isTTS = true;
        insert(4, "6", 0.0001, "Soane museum", Host.server.baseUrl() + "travelnotes/files/soane.htm");
        String far = insert(4, "6", 0.0002, "Orsay museum", Host.server.baseUrl() + "travelnotes/files/orsay.htm");
        show(far, select());
        MainActivity.mSpeechManager.onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Soane museum", "Orsay museum"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    /** A new object reaches the panel while it shows the chat: the timeline comes to the front with it. */
    @Test
    public void newObjectFlipsAShownPanelBackToTheTimeline() throws Exception {
        start();
        show(insert(1, "0", 0.0001, "First story", null), select());
        // Puts another child in front so the test can check that the timeline returns.
        mb.mWebViewFlipper.setDisplayedChild(2);
        idle(500);
        String js = show(insert(1, "0", 0.0002, "Second story", null), select());
        assertTrue(js, js.contains("Second story"));
        assertEquals(mb.mIDTimelineActivity.mWebView, mb.mWebViewFlipper.getCurrentView());
    }

    /** Bot and chat texts queued before the page gets them all arrive, in order. */
    @Test
    public void queuedMessagesAllReachThePage() throws Exception {
        start();
        for (String text : new String[]{"one", "two"}) {
            Bundle b = new Bundle();
            b.putString("text", text);
            mb.mIDTimelineActivity.Tlgrm_InsertMessage(b);
        }
        mb.ShowImagePanel();
        idle(500);
        String js = shadowOf(mb.mIDTimelineActivity.mWebView).getLastEvaluatedJavascript();
        // A check of > 0 also fails when "one" is missing (indexOf gives -1), and the second
        // condition fixes the order.
        assertTrue(js, js.indexOf("\"one\"") > 0 && js.indexOf("\"two\"") > js.indexOf("\"one\""));
    }

    @Test
    public void panelButtonsFlipSpeakAndSend() throws Exception {
        start();
        // With another child shown, ib_feeds must bring the timeline WebView back.
        mb.mWebViewFlipper.setDisplayedChild(2);
        mb.mMiniBrowserView.findViewById(R.id.ib_feeds).performClick();
        assertEquals(mb.mIDTimelineActivity.mWebView, mb.mWebViewFlipper.getCurrentView());

        mb.mMiniBrowserView.findViewById(R.id.ib_speak).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("where is the museum"));
        // Returns a RESULT_OK recognition with one phrase, and that phrase must land in the
        // panel's input field.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        EditText input = mb.getInputEditText();
        assertEquals("where is the museum", input.getText().toString());

        // Sending clears the input field.
        mb.mMiniBrowserView.findViewById(R.id.b_send).performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void panelDragsResizesKeepsItsSizeAndStops() throws Exception {
        start();
        show(insert(1, "0", 0.0001, "First story", null), select());
        // A drag from (10,10) to (60,90) on the stop button must move the panel by 60-10 and
        // 90-10, giving x 50 and y 80.
        Host.touch(mb.mMiniBrowserView.findViewById(R.id.ib_stop_service), 10, 10, 60, 90);
        assertEquals(50, mb.params.x);
        assertEquals(80, mb.params.y);
        int width = mb.mMiniBrowserView.getWidth(), height = mb.mMiniBrowserView.getHeight();
        // Dragging the size handle by (20,10) grows the panel and saves the new size in Settings;
        // a new MiniBrowser must start with it.
        Host.touch(mb.mMiniBrowserView.findViewById(R.id.iv_win_size), 5, 5, 25, 15);
        assertEquals(width + 20, Settings.wv_panel_width);
        assertEquals(height + 10, Settings.wv_panel_height);
        MiniBrowser next = new MiniBrowser();
        assertEquals(width + 20, next.params.width);
        assertEquals(height + 10, next.params.height);

        // A plain click on the same button, unlike the drag above, stops the panel.
        mb.mMiniBrowserView.findViewById(R.id.ib_stop_service).performClick();
        idle(0);
        assertFalse(MiniBrowser.isShown || mb.mMiniBrowserView.isAttachedToWindow());
    }

    @Test
    public void pageProgressReachesTheProgressBar() throws Exception {
        start();
        WebView wv = mb.mIDTimelineActivity.mWebView;
        // Drives the chrome client directly; the value 40 must show on the main activity's
        // progress bar.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        idle(0);
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.ProgressBar01)).getProgress());
    }

    /** Scripts of the panel's local pages (and of saved pages in them) read no other local file and reach no other origin. */
    @Test
    public void localPagesReadNoOtherFiles() throws Exception {
        start();
        // Both panel WebViews load local pages, so both are checked.
        for (WebView wv : new WebView[]{mb.mIDTimelineActivity.mWebView, mb.mIDRegionChatActivity.mWebView}) {
            assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs() || wv.getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    /** A form's POST and a request with the site's cookies load as sent; other GETs are fetched for the frame. */
    @Test
    public void postsAndCookieRequestsLoadAsSent() throws Exception {
        start();
        WebView wv = mb.mIDTimelineActivity.mWebView;
        String url = Host.server.baseUrl() + "travelnotes/files/soane.htm";
        // Minimal subresource request: never the main frame, with no headers, so only the method
        // and the cookie jar vary.
        class Request implements WebResourceRequest {
            final String method;
            Request(String method) { this.method = method; }
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A plain GET yields a response, while a POST and a GET once a cookie exists both return
        // null. The cookies are removed afterwards so that later tests start without them.
        assertNotNull(client.shouldInterceptRequest(wv, new Request("GET")));
        assertNull(client.shouldInterceptRequest(wv, new Request("POST")));
        CookieManager.getInstance().setCookie(url, "session=1");
        assertNull(client.shouldInterceptRequest(wv, new Request("GET")));
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Download of an audio whose row is gone, and a bot's photo of one size. */
    @Test
    public void goneRowsAndOneSizePhotosFailNothing() throws Exception {
        start();
        // The "undefined" values are what the page passes for empty fields; no row has this file
        // name, and the call must not throw.
        bridge("DownloadAudio", "undefined", "undefined", "", "51.5_-0.12hgone.3gp");
        IDTimelineActivity timeline = mb.mIDTimelineActivity;
        timeline.mTdChat = new TdApi.Chat(7, "bot", null, null);
        timeline.mChatMap.put(7L, timeline.mTdChat);
        mb.ShowImagePanel();
        // The photo has only one size, and it must still produce an InsertImage item with its
        // caption.
        timeline.onEventMainThread(new TdApi.UpdateNewMessage(new TdApi.Message(1, 9, 7, new TdApi.MessageIsSuccessfullySent(),
                new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize("s", new TdApi.File(4, 10, "/p/pier.png"), 0, 0)}),
                        "The pier"), null)));
        timeline.InsertElements();
        idle(500);
        String js = shadowOf(timeline.mWebView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"func\":\"InsertImage\"") && js.contains("The pier"));
    }

    /** A service that ends stops and frees its player. */
    @Test
    public void playerStopsWhenItsServiceEnds() throws Exception {
        start();
        TNAudioPlayerService player = mb.mPlayerService;
        String name = insert(1, "0", 0.0001, "First story", null);
        // Playback is started directly, without the map; onDestroy must then stop it and detach
        // the player view.
        player.PlayFile(new File(Settings.local_audio_dir, name).getPath());
        assertTrue(player.isPlayerPlaying());
        player.onDestroy();
        assertFalse(player.isPlayerPlaying() || player.mView.isAttachedToWindow());
    }
}
