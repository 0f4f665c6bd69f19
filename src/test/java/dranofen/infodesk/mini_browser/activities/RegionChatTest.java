/*
 * Tests the region chat page against TelegramHost. signIn starts the app in a chosen language,
 * shows the panel, signs in and waits for that language's chat page to load. openRegionChat then
 * calls DocumentReady as the page's onload would. Assertions read the JSON items captured by the
 * recording WebView shadow, and texts() flattens them to their msg or caption. The session is
 * stopped after each test.
 */
package dranofen.infodesk.mini_browser.activities;

import static dranofen.infodesk.mini_browser.telegram.TelegramHost.await;
import static dranofen.infodesk.mini_browser.telegram.TelegramHost.item;
import static dranofen.infodesk.mini_browser.telegram.TelegramHost.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.TelegramHost;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;
import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J38: the region chat page, its group's history, and what the user sends to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelegramHost.RecordingWebView.class)
public class RegionChatTest {

    @After
    public void signOut() throws Exception {
        TelegramHost.stop();
    }

    /**
     * Set by signIn, which every test calls first.
     */
    private MiniBrowser mb;
    private IDRegionChatActivity region;

    /** Signed in with the panel shown and the region page loaded. */
    private void signIn(String lang) throws Exception {
        MainActivity main = TelegramHost.start();
        // The awaited page name is built from this value, so "EN" gives en_chat_3.htm.
        Settings.lang = lang;
        mb = main.mMiniBrowser;
        region = mb.mIDRegionChatActivity;
        mb.ShowImagePanel();
        TelegramHost.signIn();
        String page = "file:///android_asset/telegram/" + lang.toLowerCase() + "_chat_3.htm";
        await(() -> page.equals(shadowOf(region.mWebView).getLastLoadedUrl()));
    }

    /** As the page's onload does. */
    private void openRegionChat(String lang) throws Exception {
        signIn(lang);
        bridge().DocumentReady();
    }

    private IDRegionChatActivity.RegionChatJSInterface bridge() {
        return (IDRegionChatActivity.RegionChatJSInterface) shadowOf(region.mWebView).getJavascriptInterface("HtmlViewer");
    }

    private List<String> texts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (JSONObject o : items(region.mWebView)) {
            // Takes msg and falls back to caption so that media items count too; an item with
            // neither gives "".
            texts.add(o.optString("msg", o.optString("caption")));
        }
        return texts;
    }

    @Test
    public void regionChatShowsItsHistoryAndWhatIsSent() throws Exception {
        openRegionChat("EN");
        // TDLib keeps its files under the temp directory, so a document and a photo from the
        // history must appear with their local paths there.
        File files = new File(System.getProperty("java.io.tmpdir"), "tdlib/files");
        await(() -> item(region.mWebView, "url", new File(files, "document/harbour_map.png").getPath()) != null
                && item(region.mWebView, "url", new File(files, "photo/harbour.png").getPath()) != null);
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.indexOf("Welcome to InfoDesk.World!") < texts.indexOf("The boat tours start at 10:00."));
        assertTrue(texts.contains("https://example.org/harbour-tours"));
        assertEquals("InfoDesk.World.EN", ((TextView) mb.mMiniBrowserView.findViewById(R.id.tv_region)).getText().toString());

        // The chat button brings the region WebView to the front, so the send below goes to the
        // region chat.
        mb.mMiniBrowserView.findViewById(R.id.fl_chat_but).performClick();
        assertSame(region.mWebView, mb.mWebViewFlipper.getCurrentView());
        mb.getInputEditText().setText("Where does the ferry leave?");
        mb.OnClickSend(null);
        // The photo and the note are made inside the app's own image and audio folders and sent
        // through the timeline bridge, yet they must appear in the region chat.
        File photo = File.createTempFile("pier", ".png", Settings.local_image_dir);
        File note = File.createTempFile("note", ".wav", Settings.local_audio_dir);
        IDTimelineActivity.TlgrmServiceJSInterface timeline = (IDTimelineActivity.TlgrmServiceJSInterface)
                shadowOf(mb.mIDTimelineActivity.mWebView).getJavascriptInterface("HtmlViewer");
        timeline.SendChatImage("file://" + photo.getPath(), "The pier");
        timeline.SendChatAudio(note.getPath(), "Ferry horn");
        await(() -> item(region.mWebView, "url", photo.getPath()) != null && item(region.mWebView, "caption", "Ferry horn") != null
                && texts().contains("Where does the ferry leave?"));
        // Equal first and last index means the sent text appears exactly once.
        assertEquals(texts().indexOf("Where does the ferry leave?"), texts().lastIndexOf("Where does the ferry leave?"));
        // The user's own photo must be marked msg_mine.
        assertEquals("msg_mine", item(region.mWebView, "url", photo.getPath()).getString("class"));
    }

    @Test
    public void aGroupTheUserIsNotInIsAskedForAndConnectsOnceJoined() throws Exception {
        openRegionChat("RU");
        // For a group the user is not in, the page first gets an id_new_user item; a second
        // DocumentReady must then connect and show the group's history.
        await(() -> item(region.mWebView, "msg", "id_new_user:-171313341") != null);
        bridge().DocumentReady();
        await(() -> texts().contains("Городской музей открыт до 18:00."));
        assertEquals("InfoDesk.Мир.RU", ((TextView) mb.mMiniBrowserView.findViewById(R.id.tv_region)).getText().toString());
    }

    @Test
    public void aGroupWithOneMessageShowsIt() throws Exception {
        signIn("EN");
        // Connects to a group by id directly, without going through DocumentReady.
        region.ConnectGroupChat(-180000001L);
        await(() -> texts().contains("Harbour news: the ferry runs every hour."));
    }

    @Test
    public void anAudioOfTheChatDownloadsIntoItsPlayer() throws Exception {
        openRegionChat("EN");
        // The audio item is found by fileId "7", and its own fields are passed back to
        // DownloadAudio.
        await(() -> item(region.mWebView, "fileId", "7") != null);
        JSONObject audio = item(region.mWebView, "fileId", "7");
        assertEquals("Harbour bells", audio.getString("caption"));
        bridge().DownloadAudio(audio.getString("userId"), "7", audio.getString("url"), audio.getString("filename"), "");
        String local = new File(System.getProperty("java.io.tmpdir"), "tdlib/files/document/harbour_bells.wav").getPath();
        // After the download, the page must get UpdateAudio with the local path and fileId 7 as a
        // number.
        await(() -> TelegramHost.scripts(region.mWebView).contains("UpdateAudio(" + new JSONObject().put("src", local).put("fileId", 7) + ")"));
    }

    /** The page's bridge sends the app's own photos and notes; other local files stay where they are. */
    @Test
    public void onlyTheAppsOwnPhotosAndNotesGoToTheChat() throws Exception {
        openRegionChat("EN");
        await(() -> item(region.mWebView, "fileId", "7") != null);
        // The first two files are in the default temp folder, and only the third is in the app's
        // image folder.
        File photo = File.createTempFile("pier", ".png");
        File note = File.createTempFile("note", ".wav");
        File own = File.createTempFile("pier", ".png", Settings.local_image_dir);
        IDTimelineActivity.TlgrmServiceJSInterface timeline = (IDTimelineActivity.TlgrmServiceJSInterface)
                shadowOf(mb.mIDTimelineActivity.mWebView).getJavascriptInterface("HtmlViewer");
        timeline.SendChatImage("file://" + photo.getPath(), "The pier");
        timeline.SendChatAudio(note.getPath(), "Ferry horn");
        timeline.SendChatImage("file://" + own.getPath(), "My pier");
        // Waiting for the last-sent own photo gives the two earlier sends time to arrive before
        // their absence is checked.
        await(() -> item(region.mWebView, "url", own.getPath()) != null);
        assertNull(item(region.mWebView, "url", photo.getPath()));
        assertNull(item(region.mWebView, "caption", "Ferry horn"));
    }

    /** A photo of one size, an audio without a cover and an audio that the player downloaded to another folder. */
    @Test
    public void messagesWithoutTheirOptionalPartsShow() throws Exception {
        openRegionChat("EN");
        await(() -> item(region.mWebView, "fileId", "7") != null);
        // The messages below are built by hand with the region chat's id and fed straight to
        // onEventMainThread.
        long chat = region.mTdChat.id;
        region.onEventMainThread(new TdApi.Message(900, 100002, chat, new TdApi.MessageIsSuccessfullySent(), new TdApi.MessagePhoto(
                new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize("s", new TdApi.File(4, 0, ""), 0, 0)}), "Small harbour"), null));
        region.onEventMainThread(new TdApi.Message(901, 100003, chat, new TdApi.MessageIsSuccessfullySent(),
                new TdApi.MessageAudio(new TdApi.Audio("Foghorn", "foghorn.wav", null, new TdApi.File(950, 0, ""))), null));
        String music = new File(System.getProperty("java.io.tmpdir"), "tdlib/files/music/harbour_bells.wav").getPath();
        // File 7 is reported done in a music folder rather than document/, and UpdateAudio must
        // carry that path.
        region.onEventMainThread(new TdApi.UpdateFile(new TdApi.File(7, 10, music)));
        // For the one-size photo, the item's filename field holds the caption.
        await(() -> item(region.mWebView, "filename", "Small harbour") != null && item(region.mWebView, "caption", "Foghorn") != null);
        assertTrue(TelegramHost.scripts(region.mWebView).contains("UpdateAudio(" + new JSONObject().put("src", music).put("fileId", 7) + ")"));
    }

    /** An audio sent to a chat goes to that chat, not to the region's. */
    @Test
    public void anAudioGoesToTheChatItIsSentTo() throws Exception {
        openRegionChat("EN");
        await(() -> item(region.mWebView, "fileId", "7") != null);
        File note = File.createTempFile("note", ".wav", Settings.local_audio_dir);
        // The audio is sent to chat -180000001 rather than to the region's chat; that chat's
        // newest message, fetched with a limit of 1, must then be an audio.
        region.SendMessageAudio(-180000001L, new TdApi.InputMessageAudio(new TdApi.InputFileLocal(note.getPath()), 60, "Harbour horn", ""));
        // A one-element array, because the callback cannot assign to a local variable.
        final TdApi.TLObject[] top = new TdApi.TLObject[1];
        TgClient.send(new TdApi.GetChatHistory(-180000001L, 0, 0, 1), o -> top[0] = o);
        await(() -> top[0] != null);
        assertTrue(String.valueOf(top[0]), ((TdApi.Messages) top[0]).messages[0].content instanceof TdApi.MessageAudio);
    }
}
