/*
 * Connects a Telegram client (TdApi requests sent through TgClient) to an IDWebView chat page.
 * Rendering methods build JSON command objects whose "func" key names a page function, and append
 * them to the shared mArJO batch. InsertElements later passes the whole batch to the page's
 * InsertElements script after a 300 ms delay, then starts a new batch. Chat lookups and
 * private-chat creation cache results in mChatMap, and getChats records each chat's top message id
 * in mLastMessageRegistry. The four SendMessage builders all disable notifications and attach a
 * show-keyboard reply markup; image and audio sends read state from mMiniBrowser's
 * mIDRegionChatActivity rather than from this instance.
 */
package dranofen.infodesk.mini_browser.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.IDWebView;
import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.LastMessageRegistry;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;
import dranofen.infodesk.networking.HttpClient;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is package-private, so instances can only be created by code in this package.
 */
public class IDChatActivity {
    public final HttpClient mHttpClient;
    final int LOAD_MESSAGES_OFFSET = -1;
    final int LOAD_MESSAGES_LIMIT = 20;
    public static long mGroupId;
    public static int ID_VIEW;
    public boolean isInit = false;
    public IDWebView mWebView;
    public TdApi.Chat mTdChat;
    /**
     * Cache of chats keyed by chat id; filled by getChat, getChats, AskAddGroup and
     * createPrivateChat, and never cleared here.
     */
    public HashMap<Long, TdApi.Chat> mChatMap;
    /**
     * Pending batch of page commands; the insert methods append to it and InsertElements replaces
     * it with an empty array after handing it to the page.
     */
    public JSONArray mArJO;
    MiniBrowser mMiniBrowser;
    ContentValues mCV;
    IDObject mCurTno;
    TlgrmManager mTlgrmManager;
    /**
     * Filled by SearchUser, which keeps the first User object stored for an id and does not
     * overwrite it.
     */
    HashMap<Integer, TdApi.User> mUserMap = new HashMap<>();
    HashMap<Integer, TdApi.Message> mMsgMap = new HashMap<>();
    int mFileToDnldId;
    Context context;
    ArrayList<String> mFilePath = new ArrayList<>();
    IDObject mCurTnoBot;
    EventBus mEventBus;
    /**
     * Holds the flush task most recently scheduled by InsertElements; the running task reads this
     * field to cancel a newer pending one.
     */
    Runnable run = null;
     /**
      * Maps chat id to the latest known message id; SendMessageAudio reads the region activity's
      * registry to choose a reply target.
      */
     public LastMessageRegistry mLastMessageRegistry;

    /**
     * ctx must be an Activity, because it is cast before being handed to the web view; a plain
     * Context throws ClassCastException here.
     */
    IDChatActivity(Context ctx, MiniBrowser mb, IDWebView webView, IDWebView wv_dnld) {
        mChatMap = new HashMap<>();
        mArJO = new JSONArray();
        mWebView = webView;
        mWebView.setActivity((Activity) ctx);
        mMiniBrowser = mb;
        mHttpClient = new HttpClient(ctx);
        mLastMessageRegistry = new LastMessageRegistry();
    }

    /**
     * Queues text for speech only when Settings.isTTS is set; any exception from the speech
     * manager, including a null manager, is printed and swallowed.
     */
    public void Speak(String str) {
        if (Settings.isTTS) {
            try {
                MainActivity.mSpeechManager.addQueue(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread; on a miss it runs when
     * TgClient answers the GetChat request, after the chat is cached.
     */
    public void getChat(Long chatId, final Callback<TdApi.Chat> callback) {
        final TdApi.Chat existingChat = mChatMap.get(chatId);
        if (existingChat != null) {
            callback.onResult(existingChat);
            return;
        }
        TdApi.GetChat getChat = new TdApi.GetChat(chatId);
        TgClient.send(getChat, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                TdApi.Chat chat = (TdApi.Chat) object;
                mChatMap.put(chat.id, chat);
                callback.onResult(chat);
            }
        }, true);
    }

    /**
     * Requests the first page of at most 10 chats, with both offsets 0; chats without a top
     * message are still cached and returned but get no registry entry.
     */
    public void getChats(final Callback<List<TdApi.Chat>> callback) {
        TdApi.GetChats getChats = new TdApi.GetChats(0, 0, 10);
        TgClient.send(getChats, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                List<TdApi.Chat> result = new ArrayList<>();
                for (TdApi.Chat chat : ((TdApi.Chats) object).chats) {
                    if (chat.topMessage != null)
                        mLastMessageRegistry.setLastMessageId(chat.id, chat.topMessage.id);
                    mChatMap.put(chat.id, chat);
                    result.add(chat);
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * Result hook for the asynchronous chat lookups above.
     */
    public interface Callback<T> {
        void onResult(T object);
    }

    /**
     * Escapes twice because the value ends up in a single-quoted JS string inside an HTML onclick
     * attribute. Backslashes are doubled first so the backslashes added later are not doubled
     * again. Example: a'b becomes a\'b, then htmlEncode turns the quote into &#39;; the browser
     * decodes the attribute back to a\'b, which JS reads as a'b. A null input becomes the text
     * "null".
     */
    private static String jsStringInAttr(String s) {
        String js = String.valueOf(s)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        return TextUtils.htmlEncode(js);
    }

    /**
     * HTML-encodes text for use as element content; null becomes "null".
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * KitKat and newer use evaluateJavascript; older releases fall back to a javascript: URL,
     * which has the same effect without a result callback.
     */
    protected void TlgrmWeb_CleanContent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("CleanContent()", null);
        } else
            mWebView.loadUrl("javascript:CleanContent()");
    }

    /**
     * Fills the caller's object but does not append it to mArJO; the caller must queue it. Any
     * exception is swallowed, leaving the object partly filled.
     */
    public void TlgrmWeb_InsertPhoto(JSONObject jsMsg, long id, Bundle b) {
        String path = (String) b.get("url");
        try {
            jsMsg.put("url", path);
            jsMsg.put("func", "InsertImage");
            String caption = new String();
            // The caption is a link that passes the photo URL to the page's HtmlViewer.ToChrome
            // handler; the default navigation is suppressed so the page does not jump to "#".
            caption = "<a href=\"#\"  onclick=\"HtmlViewer.ToChrome('"
                    + jsStringInAttr(path) + "');"
                    + "event.preventDefault();\">"
                    + htmlText(b.getString("caption")) + "</a>";
            jsMsg.put("caption", caption);
            jsMsg.put("class", b.getString("class"));
            // The chat id is sent as a string, so the full 64-bit value reaches the page without
            // being rounded to a JS number.
            jsMsg.put("chat_id", String.valueOf(id));
            jsMsg.put("userName", b.getString("userName"));
            jsMsg.put("filename", b.getString("filename"));
            String photo_path = b.getString("profilePhoto");
            // profilePhoto is added only when present, so the page sees the key missing rather
            // than null.
            if (photo_path != null) {
                jsMsg.put("profilePhoto", b.getString("profilePhoto"));
            }
        } catch (Exception e) {
        }
    }
    /**
     * Same fields as the overload above, but builds its own object and queues it.
     */
    public void TlgrmWeb_InsertPhoto(long id, Bundle b) {
        JSONObject jsMsg = new JSONObject();
        String path = (String) b.get("url");
        try {
            jsMsg.put("url", path);
            jsMsg.put("func", "InsertImage");
            String caption = "";
            caption = "<a href=\"#\"  onclick=\"HtmlViewer.ToChrome('"
                    + jsStringInAttr(path) + "');"
                    + "event.preventDefault();\">"
                    + htmlText(b.getString("caption")) + "</a>";
            jsMsg.put("caption", caption);
            jsMsg.put("class", b.getString("class"));
            jsMsg.put("chat_id", String.valueOf(id));
            jsMsg.put("userName", b.getString("userName"));
            jsMsg.put("filename", b.getString("filename"));
            String photo_path = b.getString("profilePhoto");
            if (photo_path != null) {
                jsMsg.put("profilePhoto", b.getString("profilePhoto"));
            }
        } catch (Exception e) {
        }
        // Queued even if a put failed, so a partly filled command can reach the page.
        mArJO.put(jsMsg);
    }
    /**
     * Only schedules a flush; the batch is read when the task runs on the web view's thread, so
     * anything appended before then is included. Example: calls at 0 ms and 100 ms schedule R1 and
     * R2. When R1 runs at 300 ms, run already points to R2, so R1 cancels R2 and sends everything
     * queued so far in one call.
     */
    public synchronized void InsertElements() {
       run =  new Runnable() {
            @Override
            public void run() {
                if (run != null) {
                    mWebView.removeCallbacks(run);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Cache, child views and any pending load are cleared before the batch is
                    // evaluated.
                    mWebView.clearCache(true);
                    mWebView.removeAllViews();
                    mWebView.stopLoading();
                    // JSONArray.toString yields a JSON array literal, which is also a valid JS
                    // argument expression.
                    mWebView.evaluateJavascript("InsertElements(" + mArJO + ")", null);
                } else {
                    mWebView.loadUrl("javascript:InsertElements("
                            + mArJO + ")");
                }
                // Starts a fresh batch so the commands just sent are not sent again by the next
                // flush.
                mArJO = new JSONArray();
            }
        };
        // The 300 ms delay lets several insert calls accumulate into one page update.
        mWebView.postDelayed(run,300);


    }
    /**
     * Wrapping the text in a JSON object lets JSON serialization escape it for the script call.
     * Unlike the insert methods, this runs immediately and bypasses the batch.
     */
    public void ShowAlert(String str) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("alert", str);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript("ShowAlert(" + jo + ")", null);
            } else {
                mWebView.loadUrl("javascript:ShowAlert(" + jo + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops at the first null name, so ["A", null, "B"] yields only button A. A name whose put
     * throws is skipped silently. The command is queued but not flushed.
     */
    public void TlgrmWeb_Buttons(long id, ArrayList<String> ar) {
        JSONArray mJsAr = new JSONArray();
        for (String name : ar) {
            if (name != null) {
                try {
                    JSONObject jo_1 = new JSONObject();
                    jo_1.put("name", name);
                    jo_1.put("chat_id", String.valueOf(id));
                    mJsAr.put(jo_1);
                } catch (Exception e) {
                }
            } else break;
        }

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("func", "InsertButtons");
            jsObj.put("array_buttons", mJsAr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mArJO.put(jsObj);
    }

    public void Tlgrm_InsertIFrame(long id, Bundle b) {
        JSONObject jsUrl = new JSONObject();
        try {
            jsUrl.put("url", b.getString("url"));
            String caption = "";
            caption = "<a href=\"#\"  onclick=\"HtmlViewer.ToChrome('"
                    + jsStringInAttr(b.getString("url")) + "');"
                    + "event.preventDefault();\">"
                    + htmlText(b.getString("caption")) + "</a>";
            // A missing status is sent as "0".
            jsUrl.put("status", (b.getString("status") == null) ? "0" : b.getString("status"));
            jsUrl.put("caption", caption);
            jsUrl.put("class", b.getString("class"));
            jsUrl.put("filename", b.getString("filename"));
            jsUrl.put("height", b.getString("height"));
            jsUrl.put("width", b.getString("width"));
            jsUrl.put("func", "InsertIFrame");
            jsUrl.put("chat_id", String.valueOf(id));
            jsUrl.put("userName", b.getString("userName"));
            jsUrl.put("owner", b.getString("owner"));
            // Queued only if every put above succeeded; on an exception nothing is queued.
            mArJO.put(jsUrl);
        } catch (Exception e) {
        }
    }

    public void Tlgrm_InsertAudio(Bundle b) {
        JSONObject jsMsg = new JSONObject();
        try {
            // The same URL is sent under both "src" and "url".
            jsMsg.put("src", b.getString("url"));
            jsMsg.put("url", b.getString("url"));
            jsMsg.put("caption", b.getString("caption"));
            jsMsg.put("filename", b.getString("filename"));
            jsMsg.put("location", b.getString("location"));
            jsMsg.put("fileId", b.getString("fileId"));
            jsMsg.put("userId", b.getString("userId"));
            jsMsg.put("userName", b.getString("userName"));
            jsMsg.put("category", b.getString("category"));
            jsMsg.put("class", b.getString("class"));
            jsMsg.put("owner_email", b.getString("owner_email"));
            String photo_path = b.getString("profilePhoto");
            if (photo_path != null) {
                jsMsg.put("profilePhoto", b.getString("profilePhoto"));
            }
            jsMsg.put("func", "InsertAudio");
            // Queued only when no put threw; nothing is flushed here.
            mArJO.put(jsMsg);
        } catch (Exception e) {
        }
    }

    /**
     * Queues the text and then schedules a flush, so every command queued earlier by the other
     * insert methods is sent along with it.
     */
    public void Tlgrm_InsertMessage(Bundle b) {
        JSONObject jsMsg = new JSONObject();
        try {
            jsMsg.put("msg", b.getString("text"));
            jsMsg.put("class", b.getString("class"));
            jsMsg.put("userName", b.getString("userName"));
            String photo_path = b.getString("profilePhoto");
            if (photo_path != null) {
                jsMsg.put("profilePhoto", b.getString("profilePhoto"));
            }
            jsMsg.put("func", "InsertMessage");
            mArJO.put(jsMsg);
        } catch (Exception e) {
        }
        InsertElements();
    }

    /**
     * rc is called only when the response is a User; any other response is dropped, and rc is
     * never called.
     */
    public void SearchUser(String user, final TgClient.TLResponseCallback rc) {
        final TdApi.SearchUser su = new TdApi.SearchUser(user);
        TgClient.send(su, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                if (object instanceof TdApi.User) {
                    TdApi.User a_user = (TdApi.User) object;
                    if (!mUserMap.containsKey(a_user.id)) {
                        mUserMap.put(a_user.id, a_user);
                    }
                    rc.onResult(object);
                }
            }
        });
    }

    /**
     * Does nothing, and never calls rc, unless TlgrmManager.mAuthStateOk is set. Otherwise it
     * looks up a fixed username, opens a private chat with that user, caches it as mTdChat, and
     * sends "id_new_user:" followed by gid.
     */
    public void AskAddGroup(long gid, final TgClient.TLResponseCallback rc) {
        if (TlgrmManager.mAuthStateOk) {
                SearchUser("infodesk_adm", new TgClient.TLResponseCallback() {
                            @Override
                            public void onResult(TdApi.TLObject object) {
                                if (object instanceof TdApi.User) {
                                    TdApi.User a_user = (TdApi.User) object;
                                    final int user_id = a_user.id;
                                    TdApi.CreatePrivateChat cr_chat = new TdApi.CreatePrivateChat(user_id);
                                    TgClient.send(cr_chat, new TgClient.TLResponseCallback() {
                                        @Override
                                        public void onResult(TdApi.TLObject object) {
                                            if (object instanceof TdApi.Chat) {
                                                TdApi.Chat chat = (TdApi.Chat) object;
                                                mChatMap.put(chat.id, chat);
                                                mTdChat = chat;
                                                // Passes 0 as the reply id, so SendMessageText
                                                // attaches no reply.
                                                SendMessageText(a_user.id, 0, "id_new_user:" + String.valueOf(gid),rc);
                                            }
                                        }
                                    });
                                }
                            }

                        }
                );
        }
    }
    /**
     * rc receives the new chat before the "/start" bot start message is sent, so callers cannot
     * rely on the bot having been started.
     */
    public void createPrivateChat(final int id, final TgClient.TLResponseCallback rc) {
        final int user_id = id;


        TdApi.CreatePrivateChat cr_chat = new TdApi.CreatePrivateChat(user_id);
        TgClient.send(cr_chat, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                if (object instanceof TdApi.Chat) {
                    TdApi.Chat chat = (TdApi.Chat) object;
                    mChatMap.put(chat.id, chat);
                    mTdChat = chat;
                    rc.onResult(object);
                    SendBotStartMessage(user_id, chat.id,"/start");
                }
            }
        });
    }
    /**
     * Only logs the response; no result or error reaches the caller.
     */
    public void SendBotStartMessage(int user_id, long chat_id, String text){
        TdApi.SendBotStartMessage func = new TdApi.SendBotStartMessage();
        func.botUserId =user_id;
        func.chatId =chat_id;
        func.parameter=text;
        TgClient.send(func, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                Log.d("SendBotStartMessage", "onResult");
            }
        });
    }
    public void SendMessageImage(final TdApi.InputMessagePhoto photo) {
        TdApi.SendMessage func = new TdApi.SendMessage();
        func.message = photo;
        // Needs mMiniBrowser.mIDRegionChatActivity and its mTdChat to be set; otherwise this line
        // throws NullPointerException.
        func.chatId = mMiniBrowser.mIDRegionChatActivity.mTdChat.id;
        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
        func.disableNotification = true;
        TgClient.send(func, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                Log.d("SendMessagePhoto", "onResult");
            }
        });
    }

    public void SendMessageDocument(long chat_id, final TdApi.InputMessageDocument doc) {
        TdApi.SendMessage func = new TdApi.SendMessage();
        func.message = doc;
        func.chatId = chat_id;
        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
        func.disableNotification = true;
        TgClient.send(func, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                Log.d("SendMessageDocument", "onResult");
            }
        });
    }

    public void SendMessageAudio(long chat_id, TdApi.InputMessageAudio audio) {
        TdApi.SendMessage func = new TdApi.SendMessage();
        func.message = audio;
        func.chatId = chat_id;
        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
        func.disableNotification = true;
        // The reply target comes from the region activity's registry, which getChats on that
        // instance fills with each chat's top message id.
        func.replyToMessageId=mMiniBrowser.mIDRegionChatActivity.mLastMessageRegistry.getLastMessageId(chat_id);
        TgClient.send(func, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                Log.d("SendMessageAudio", "onResult");
            }
        });
    }
    /**
     * A reply id is attached only when replyToMessageId is positive; 0 or a negative value sends a
     * plain message.
     */
    public void SendMessageText(long chat_id, int replyToMessageId, String text,final TgClient.TLResponseCallback rc) {
        TdApi.InputMessageText inputMessageText = new TdApi.InputMessageText(text, false, new TdApi.MessageEntity[0]);
        TdApi.SendMessage func = new TdApi.SendMessage();
        func.chatId = chat_id;
        func.message = inputMessageText;
        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
        func.disableNotification = true;
        if(replyToMessageId>0) {
            func.replyToMessageId = replyToMessageId;
        }

        TgClient.send(func, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                Log.d("SendMessageText", "onResult");
                // rc gets whatever object TgClient delivers, without a type check.
                rc.onResult(object);
            }
        });
    }
}
