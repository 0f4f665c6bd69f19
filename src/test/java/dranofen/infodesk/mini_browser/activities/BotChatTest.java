/*
 * Runs the timeline's bot flow against TelegramHost. The test starts the app, shows the panel,
 * signs in, then calls the page's bridge as a user pressing buttons would. It waits for each bot
 * reply to appear among the items captured by the recording WebView shadow. The session is stopped
 * after each test so that sign-in state does not carry over.
 */
package dranofen.infodesk.mini_browser.activities;

import static dranofen.infodesk.mini_browser.telegram.TelegramHost.await;
import static dranofen.infodesk.mini_browser.telegram.TelegramHost.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.mini_browser.telegram.TelegramHost;
import net.travelnotes.dranofen.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J39: a bot offered in the timeline, its chat, its keyboard and its location request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelegramHost.RecordingWebView.class)
public class BotChatTest {

    @After
    public void signOut() throws Exception {
        TelegramHost.stop();
    }

    @Test
    public void yesOpensTheBotChatAndItsButtonsTalkToIt() throws Exception {
        MainActivity main = TelegramHost.start();
        main.mMiniBrowser.ShowImagePanel();
        TelegramHost.signIn();
        IDTimelineActivity timeline = main.mMiniBrowser.mIDTimelineActivity;
        // The page's bridge is registered under the name HtmlViewer.
        IDTimelineActivity.TlgrmServiceJSInterface page = (IDTimelineActivity.TlgrmServiceJSInterface)
                shadowOf(timeline.mWebView).getJavascriptInterface("HtmlViewer");
        // The bot object (content type 7) that GetContent would offer with bot_is_living_here: set here, since
        // SqlAdapter.getSelectedContent's given SQL excludes content_type 7, so no bot row reaches GetContent.
        timeline.mCurTnoBot = new IDObject(null, "guide.bot", "infodesk_guide_bot");

        // Chat id "0" with the localized yes answers the offer; the bot must then greet and send a
        // keyboard.
        page.ButtonValue("0", main.getString(R.string.yes));
        await(() -> item(timeline.mWebView, "msg", "Hello! I am the InfoDesk guide. What would you like?") != null);
        JSONObject keyboard = item(timeline.mWebView, "func", "InsertButtons");
        assertEquals("Places nearby", keyboard.getJSONArray("array_buttons").getJSONObject(0).getString("name"));
        // The first button's chat_id is what every later button press must carry.
        String chatId = keyboard.getJSONArray("array_buttons").getJSONObject(0).getString("chat_id");

        page.ButtonValue(chatId, "Help");
        await(() -> item(timeline.mWebView, "msg", "Press Places nearby and share your location: I list what is around you.") != null);
        page.ButtonValue(chatId, "Places nearby");
        // Locale.US keeps a dot as the decimal separator whatever the default locale is, and %.4f
        // matches the four decimals the bot is expected to use.
        String around = String.format(Locale.US, "Around %.4f, %.4f: the old harbour, the town museum and the market hall.",
                MainActivity.cur_location.getLatitude(), MainActivity.cur_location.getLongitude());
        await(() -> item(timeline.mWebView, "msg", around) != null);
    }
}
