package dranofen.infodesk.mini_browser.telegram.client.Managers;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Owns the Telegram client (created on the first send, with its files under java.io.tmpdir/tdlib, which is the
 * app's cache dir on a device) and posts every update it reports sticky on EventBus.getDefault(), where the chat
 * controllers subscribe. A result goes to its callback on the client's thread, or on the main thread when the
 * caller passes true (callbacks that touch views).
 */
public class TgClient {

    public interface TLResponseCallback {
        void onResult(TdApi.TLObject object);
    }

    private static Client sClient;
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "tdlib");
    /** Where the client puts the files it downloads. */
    public static final File FILES_DIR = new File(DIR, "files");

    private static synchronized Client getClient() {
        if (sClient == null) {
            sClient = Client.create(new Client.ResultHandler() {
                @Override
                public void onResult(TdApi.TLObject update) {
                    EventBus.getDefault().postSticky(update);
                }
            }, DIR.getPath());
        }
        return sClient;
    }

    public static void send(TdApi.TLFunction function, TLResponseCallback callback) {
        send(function, callback, false);
    }

    public static void send(TdApi.TLFunction function, final TLResponseCallback callback, final boolean onMainThread) {
        getClient().send(function, new Client.ResultHandler() {
            @Override
            public void onResult(final TdApi.TLObject object) {
                if (!onMainThread) {
                    callback.onResult(object);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(object);
                    }
                });
            }
        });
    }
}
