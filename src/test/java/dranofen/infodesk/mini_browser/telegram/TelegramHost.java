package dranofen.infodesk.mini_browser.telegram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Telegram tests' part of the host: a fresh start signed out of the stand-in TDLib (its client is static),
 * without the controllers and sticky updates of earlier tests; sign-in; polling; what Java sent to a page.
 */
public final class TelegramHost {

    /** Keeps every script a WebView evaluates (ShadowWebView keeps the last one only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static MainActivity start() throws Exception {
        stop();
        return Host.start();
    }

    /** Signs out of the stand-in and drops the chat controllers and the sticky updates left behind. */
    public static void stop() throws Exception {
        MiniBrowser old = TlgrmManager.mMiniBrowser;
        if (old != null) {
            EventBus.getDefault().unregister(old.mIDRegionChatActivity);
            EventBus.getDefault().unregister(old.mIDTimelineActivity);
        }
        send(new TdApi.ResetAuth());
        TlgrmManager.mAuthStateOk = false;
        TlgrmManager.mUser = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Signs the stand-in's account in and starts the chats as the last sign-in screen does. */
    public static void signIn() throws Exception {
        send(new TdApi.SetAuthPhoneNumber("+10000000001"));
        send(new TdApi.CheckAuthCode("12345"));
        send(new TdApi.CheckAuthPassword("harbour"));
        TlgrmManager.Init();
        await(() -> TlgrmManager.mUser != null && !TlgrmManager.mMiniBrowser.mIDRegionChatActivity.mChatMap.isEmpty());
    }

    private static void send(TdApi.TLFunction f) throws Exception {
        final TdApi.TLObject[] answer = new TdApi.TLObject[1];
        TgClient.send(f, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                answer[0] = object;
            }
        });
        await(() -> answer[0] != null);
    }

    /** Runs the main looper, its clock included, until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** The items that Java sent to the page through InsertElements, in order. */
    public static List<JSONObject> items(WebView webView) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            if (script.startsWith("InsertElements(")) {
                JSONArray a = new JSONArray(script.substring("InsertElements(".length(), script.length() - 1));
                for (int i = 0; i < a.length(); i++) {
                    items.add(a.getJSONObject(i));
                }
            }
        }
        return items;
    }

    /** The item whose field holds the value, or null. */
    public static JSONObject item(WebView webView, String field, String value) throws Exception {
        for (JSONObject o : items(webView)) {
            if (value.equals(o.optString(field))) {
                return o;
            }
        }
        return null;
    }

    public static List<String> scripts(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }
}
