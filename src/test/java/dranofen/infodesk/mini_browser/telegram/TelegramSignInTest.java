/*
 * Drives Telegram sign-in through its three screens under Robolectric. Each test starts a fresh
 * signed-out host and presses a page's register button through the bridge. For each next screen it
 * waits with launched, builds it, fills its input and clicks the check menu item. Server answers
 * arrive asynchronously, so every step is followed by await, which advances the main looper until
 * a condition holds. signOut resets the static client state after each test so the next one starts
 * signed out again.
 */
package dranofen.infodesk.mini_browser.telegram;

import static dranofen.infodesk.mini_browser.telegram.TelegramHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.mini_browser.telegram.client.Activities.ActivationActivity;
import dranofen.infodesk.mini_browser.telegram.client.Activities.PasswordEmailActivity;
import dranofen.infodesk.mini_browser.telegram.client.Activities.RegistrationActivity;
import net.travelnotes.dranofen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.server.ReplacementServer;

/** J37: sign-in from the timeline or region page's register button through the three screens to the started chats. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelegramHost.RecordingWebView.class)
public class TelegramSignInTest {

    /**
     * Runs after every test, passed or failed, because the session, the user and the registered
     * chat controllers live in static fields that would otherwise carry into the next test.
     */
    @After
    public void signOut() throws Exception {
        TelegramHost.stop();
    }

    @Test
    public void signInThroughTheScreensStartsTheRegionChats() throws Exception {
        // start calls stop first, so a test never inherits the session, controllers or sticky
        // events of an earlier one.
        MainActivity main = TelegramHost.start();
        register(main);

        // Robolectric only records the intent the register button starts, so launched polls for
        // the one naming RegistrationActivity and builds the activity itself.
        RegistrationActivity phone = launched(RegistrationActivity.class);
        ((EditText) phone.findViewById(R.id.sign_in_input)).setText("+1 000 000 0001");
        // Clicking action_check sends the phone number; the code screen is started only once the
        // answer comes back, which launched waits for.
        shadowOf(phone).clickMenuItem(R.id.action_check);
        ActivationActivity code = launched(ActivationActivity.class);
        // Reads the server's private users map by reflection; the key looked up is the exact input
        // text, spaces included.
        await(() -> serverUsers().containsKey("+1 000 000 0001"));

        ((EditText) code.findViewById(R.id.sign_in_input)).setText("12345");
        shadowOf(code).clickMenuItem(R.id.action_check);
        PasswordEmailActivity password = launched(PasswordEmailActivity.class);

        // Looked up before the click so the lambda below polls the same view.
        View wrong = password.findViewById(R.id.wrong_pswrd);
        ((EditText) password.findViewById(R.id.pswrd)).setText("lighthouse");
        shadowOf(password).clickMenuItem(R.id.action_check);
        // A wrong password makes wrong_pswrd visible and turns the field's underline to the error
        // colour, while the screen stays open for another try.
        await(() -> wrong.getVisibility() == View.VISIBLE);
        assertEquals(main.getResources().getColor(R.color.color_error_message),
                ((ColorDrawable) password.findViewById(R.id.edittext_line).getBackground()).getColor());

        ((EditText) password.findViewById(R.id.pswrd)).setText("harbour");
        shadowOf(password).clickMenuItem(R.id.action_check);
        // Success is checked in two places: the password screen finishes, and the region chat
        // controller's mChatMap holds the expected chat id, so the chats were started after
        // sign-in.
        await(() -> password.isFinishing() && main.mMiniBrowser.mIDRegionChatActivity.mChatMap.containsKey(-174261707L));
        assertTrue(TlgrmManager.mAuthStateOk);
        assertEquals("alex_traveller", TlgrmManager.mUser.username);
    }

    @Test
    public void aWrongPhoneOrCodeShowsItsErrorAndKeepsTheStep() throws Exception {
        // Covers the region page's register path and both failing steps: each wrong entry must
        // show sign_in_error and leave its screen open.
        MainActivity main = TelegramHost.start();
        main.mMiniBrowser.ShowImagePanel();
        Host.bridge(main.mMiniBrowser.mIDRegionChatActivity.mWebView, "ShowRegister"); // the region page's Register
        RegistrationActivity phone = launched(RegistrationActivity.class);
        ((EditText) phone.findViewById(R.id.sign_in_input)).setText("1 555 0100");
        shadowOf(phone).clickMenuItem(R.id.action_check);
        await(() -> phone.findViewById(R.id.sign_in_error).getVisibility() == View.VISIBLE);
        assertFalse(phone.isFinishing());

        ((EditText) phone.findViewById(R.id.sign_in_input)).setText("1 000 000 0001");
        shadowOf(phone).clickMenuItem(R.id.action_check);
        ActivationActivity code = launched(ActivationActivity.class);
        ((EditText) code.findViewById(R.id.sign_in_input)).setText("54321");
        shadowOf(code).clickMenuItem(R.id.action_check);
        await(() -> code.findViewById(R.id.sign_in_error).getVisibility() == View.VISIBLE);
        assertFalse(code.isFinishing());
    }

    /** The timeline panel shows, and its page's register button calls ShowTlgrmRegister. */
    private static void register(MainActivity main) throws Exception {
        // The panel is shown first, so its WebView is in place when the bridge call runs the
        // page's register button.
        main.mMiniBrowser.ShowImagePanel();
        Host.bridge(main.mMiniBrowser.mIDTimelineActivity.mWebView, "ShowTlgrmRegister");
    }

    /** The next activity started from anywhere, once it is the given one, built and shown. */
    private static <T extends Activity> T launched(Class<T> type) throws Exception {
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        await(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // are dropped while polling, and a match stays in next[0] for the later polls.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        // setup takes the activity through create, start, resume and visible, so findViewById and
        // clickMenuItem work on what is returned.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> serverUsers() throws Exception {
        // The field is private, hence reflection; it is read from the shared Host.server instance,
        // and the unchecked cast assumes a map from phone text to user fields.
        Field users = ReplacementServer.class.getDeclaredField("users");
        users.setAccessible(true);
        return (Map<String, Map<String, String>>) users.get(Host.server);
    }
}
