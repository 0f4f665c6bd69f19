/*
 * Shows a group chat inside a web view page and feeds it from a chat client. The page calls into
 * the bridge object; DocumentReady picks a group by language, and ConnectGroupChat fetches the
 * chat, its members and then its history. Client replies handed to onResult are reposted as sticky
 * events on the default EventBus, which routes them by runtime type to the onEventMainThread
 * overloads on the main thread. The Message handler renders text, web pages and audio at once. For
 * photos and missing documents it starts a download keyed by file id in mMsgMap, so the UpdateFile
 * handler can render them when the file arrives. A chat must be in mChatMap before its messages
 * are shown; mUserMap supplies sender names and avatars, and mMsgIdMap and the last-message
 * registry keep each message to one bubble and mark where history paging resumes.
 */
package dranofen.infodesk.mini_browser.activities;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import dranofen.infodesk.FavoritesListActivity;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.ObjectListActivity;
import dranofen.infodesk.RecordListActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.db.SqlAdapter;
import dranofen.infodesk.images.GalleryPhotoActivity;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.IDWebView;
import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;
import dranofen.infodesk.utils.Utilities;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines the chat base class with the client callback interface: as a TLResponseCallback it
 * receives replies to history and send requests, and as a Callback<TdApi.Chat> it receives chats,
 * which it only logs.
 */
public class IDRegionChatActivity extends IDChatActivity
        implements TgClient.TLResponseCallback, IDChatActivity.Callback<TdApi.Chat> {

    private final static String LOG_TAG = "IDRegionChatActivity";
    /**
     * Last message passed to the UpdateNewMessage or Message handler; each such event overwrites
     * it.
     */
    private TdApi.Message mCurMsg;
    /**
     * Maps message id to message, for the open chat only. The Message handler fills it and stops
     * at a repeated id; the UpdateMessageContent handler reads it to find the sender of an edited
     * message.
     */
    private final HashMap<Integer, TdApi.Message> mMsgIdMap = new HashMap<>();
    private final RegionChatJSInterface mRegionChatJSInterface;
    /**
     * Bound to the looper of the thread that constructs this object; used to delay steps and to
     * move page calls off the WebView bridge thread.
     */
    Handler mHandler = new Handler();

    public IDRegionChatActivity(final Context ctx, final MiniBrowser mb, IDWebView webView, IDWebView wv_dnld) {
        super(ctx, mb, webView, wv_dnld);
        mTlgrmManager = MiniBrowser.mTlgrmManager;
        mRegionChatJSInterface = new RegionChatJSInterface(ctx);
        // The page reaches the bridge as the global object HtmlViewer; WebView exposes added
        // interfaces to pages loaded after this call.
        mWebView.addJavascriptInterface(mRegionChatJSInterface, "HtmlViewer");
        mEventBus = EventBus.getDefault();
        // Sticky registration also delivers at once the latest sticky event of each type handled
        // here, such as the last history reply posted from onResult.
        mEventBus.registerSticky(this);
    }

    /**
     * Does nothing when the requested group is already open. Otherwise it asks the client for the
     * chat and continues in the callback, so mTdChat keeps its old value until the reply arrives.
     */
    public void ConnectGroupChat(final long groupId) {

        if (mTdChat == null || (mTdChat.id != groupId)) {

            final TdApi.GetChat func = new TdApi.GetChat();
            func.chatId = groupId;

            // A Chat reply becomes the open chat; an Error reply leads to AskAddGroup, which
            // receives this same callback.
            final TgClient.TLResponseCallback rc = new TgClient.TLResponseCallback() {
                @Override
                public void onResult(TdApi.TLObject object) {
                    if (object instanceof TdApi.Chat) {
                        mTdChat = (TdApi.Chat) object;
                        isInit = true;
                        Bundle b = new Bundle();
                        b.putString("text", "Connected to " + mTdChat.title);
                        b.putString("class", "msg_assist");
                        // The connection notice is inserted before members or history are
                        // requested.
                        Tlgrm_InsertMessage(b);

                        if (mTdChat.type instanceof TdApi.GroupChatInfo) {
                            // A group that counts no participants goes to AskAddGroup instead of
                            // being loaded, so this path does not put it in mChatMap.
                            if (((TdApi.GroupChatInfo) mTdChat.type).group.participantsCount == 0) {
                                AskAddGroup(groupId, this);

                            } else {
                                // Registering the chat in mChatMap lets the Message handler accept
                                // its messages; it happens before history is requested below.
                                mChatMap.put(mTdChat.id, mTdChat);
                                TdApi.GetGroupFull getGroupChatFull = new TdApi.GetGroupFull();
                                getGroupChatFull.groupId = ((TdApi.GroupChatInfo) mTdChat.type).group.id;

                                // Members are loaded before history, so the Message handler can
                                // look up each sender's name and photo in mUserMap.
                                TgClient.send(getGroupChatFull, new TgClient.TLResponseCallback() {
                                    @Override
                                    public void onResult(TdApi.TLObject object) {
                                        Log.d("onResult", object.toString());
                                        if (object instanceof TdApi.GroupFull) {
                                            final TdApi.GroupFull gf = (TdApi.GroupFull) object;
                                            for (TdApi.ChatParticipant cp : gf.participants) {
                                                mUserMap.put(cp.user.id, cp.user);

                                                // An empty local path means the small profile photo
                                                // is not on the device yet; its download is
                                                // requested and the reply only logged.
                                                if (cp.user.profilePhoto.small.path.isEmpty()) {
                                                    TdApi.DownloadFile df = new TdApi.DownloadFile(cp.user.profilePhoto.small.id);
                                                    TgClient.send(df, new TgClient.TLResponseCallback() {
                                                        @Override
                                                        public void onResult(TdApi.TLObject object) {
                                                            Log.d("onResult", object.toString());
                                                        }
                                                    });
                                                }
                                            }
                                            // History is requested only after every member of the
                                            // reply is stored.
                                            LoadMoreMessages(mTdChat);
                                        }
                                    }
                                });
                            }

                        }

                    } else if (object instanceof TdApi.Message) {
                        TdApi.Message message = (TdApi.Message) object;

                    } else if (object instanceof TdApi.Error) {
                        AskAddGroup(groupId, this);
                    }
                }
            };
            TgClient.send(func, rc);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final TdApi.InputMessageLocation iml = new TdApi.InputMessageLocation();
                    iml.latitude = MainActivity.cur_location.getLatitude();
                    iml.longitude = MainActivity.cur_location.getLongitude();

                    final TdApi.SendMessage sm = new TdApi.SendMessage();
                    sm.message = iml;
                    sm.chatId = groupId;
                    sm.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
                    sm.disableNotification = true;
                }
            }, 3000);
        }
    }

    @Override
    public void onResult(TdApi.Chat chat) {
        Log.d("onResult", chat.title);
    }

    /**
     * Replies to requests sent with this object as callback (history and sends) are posted as
     * sticky events. EventBus dispatches on the runtime class, so a Messages reply reaches the
     * history handler and a Message reaches the single-message handler, both on the main thread.
     */
    @Override
    public void onResult(TdApi.TLObject object) {
        Log.d("onResult", object.toString());
        mEventBus.postSticky(object);
    }

    /**
     * Resumes history from the id kept in mLastMessageRegistry for the chat. The reply returns
     * through onResult and the EventBus to the Messages handler, which may call this again.
     */
    public void LoadMoreMessages(final TdApi.Chat chat) {

        int fromId = mLastMessageRegistry.getLastMessageId(chat.id);

        if (mTdChat != null) {
            final TdApi.GetChatHistory getChatHistory = new TdApi.GetChatHistory(chat.id, fromId, LOAD_MESSAGES_OFFSET, LOAD_MESSAGES_LIMIT);
            TgClient.send(getChatHistory, this);

        } else {
            final TdApi.GetChatHistory getChatHistory = new TdApi.GetChatHistory(chat.id, fromId, LOAD_MESSAGES_OFFSET, LOAD_MESSAGES_LIMIT);
            TgClient.send(getChatHistory, this);
        }
    }

    /**
     * Starts the client download of the given file id and records it in mFileToDnldId. No message
     * is stored in mMsgMap for this id, so the finished file reaches the page through the
     * message-less branch of the UpdateFile handler.
     */
    private void LoadAudioFile(int userId, int audioid, String url, String fn, String profile_src) {
        TdApi.DownloadFile df = new TdApi.DownloadFile(audioid);
        mFileToDnldId = audioid;
        TgClient.send(df, new TgClient.TLResponseCallback() {
            @Override
            public void onResult(TdApi.TLObject object) {
                if (object instanceof TdApi.Ok) {
                }
            }
        });
    }

    /**
     * Stores an audio item from the page as a local object and then as a favorite. The position is
     * read from the file name; when the name carries none, the current location is used and a new
     * name is built from it, so the row and the favorite share that name.
     */
    private void CreateCV(Integer sUserId, String url, String fn, String profile_src) {
        LatLng gp;
        if ((gp = Utilities.getLatLngFromFileName(fn)) == null) {
            gp = new LatLng(MainActivity.cur_location.getLatitude(), MainActivity.cur_location.getLongitude());
            fn = Utilities.getFileName(String.valueOf(MainActivity.cur_location.getLatitude()), String.valueOf(MainActivity.cur_location.getLongitude()), "", "");
        }

        SqlAdapter sa = new SqlAdapter();
        // The address text joins country, region and street with spaces: values A, B and C give "A
        // B C".
        mCV = sa.createInsertContentValues(String.valueOf(gp.latitude), String.valueOf(gp.longitude), "1",
                fn, 10000L, Settings.local_objects_dir + fn, "", 1, Settings.getCountry() + " " + Settings.getRegion() + " " + Settings.getCurStreet(), Settings.getCountry(), Settings.getRegion(),
                Settings.getCurStreet(), "50");

        mCV.put("url", url);

        // The sender must already be in mUserMap, which is filled from the member list and from
        // join messages, for the logo to be read.
        TdApi.User user = mUserMap.get(sUserId);
        byte[] logo_path;
        try {
            // The profile photo path is stored as ISO-8859-1 bytes in the logo column. Every Java
            // platform supports this charset, so the catch only satisfies the checked exception.
            logo_path = user.profilePhoto.small.path.getBytes("ISO-8859-1");
            mCV.put("logo", logo_path);
        } catch (UnsupportedEncodingException e) {
        }
        mCV.put("tmp", "object");
        sa.InsertObjectsItem("objects", mCV);
        mRegionChatJSInterface.AddToFavorites(fn);
    }

    /**
     * Sends plain text with no entities and with notifications off; a reply id of zero or less
     * sends it as a new message. The reply reaches the Message handler through onResult. The same
     * message can also arrive as an UpdateNewMessage, and mMsgIdMap then keeps it to one bubble.
     */
    public void sendMessage(long chat_id, int replyToMessageId, String text) {
        final TdApi.InputMessageText inputMessageText = new TdApi.InputMessageText(text, false, new TdApi.MessageEntity[0]);

        final TdApi.SendMessage func = new TdApi.SendMessage();
        func.chatId = chat_id;
        func.message = inputMessageText;
        func.replyMarkup = new TdApi.ReplyMarkupShowKeyboard();
        func.disableNotification = true;
        if (replyToMessageId > 0) {
            func.replyToMessageId = replyToMessageId;
        }
        TgClient.send(func, this);
    }

    /**
     * Renders a message whose file has just downloaded, found by file id in mMsgMap; each mapping
     * is removed on its first lookup. Work is done only once the file has a local path. Any
     * exception while the bubble is built, such as a sender missing from mUserMap, is logged and
     * the update is dropped.
     */
    public void onEventMainThread(TdApi.UpdateFile updFile) {
        try {
            Log.d("onEventMainThread", updFile.toString());

            final TdApi.File file = updFile.file;

            final TdApi.Message msg = mMsgMap.get(updFile.file.id);
            mMsgMap.remove(updFile.file.id);

            if (!file.path.isEmpty()) {

                // A null msg counts as not mine; msg is tested before its fields are read.
                boolean isMine = msg != null && msg.fromId == TlgrmManager.mUser.id;

                // a download with no message is the player's (DownloadAudio): the page updates the audio of that file id
                if(msg == null) {
                    // The page receives a JSON object with src and fileId; for a file with id 7 at
                    // path a.mp3 it runs UpdateAudio({"src":"a.mp3","fileId":7}).
                    JSONObject jo = new JSONObject();

                    try {
                        jo.put("src", updFile.file.path);
                        jo.put("fileId", updFile.file.id);
                        // evaluateJavascript exists from API 19 (KitKat); older systems run the
                        // same call through a javascript: URL.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            mWebView.evaluateJavascript("UpdateAudio(" + jo + ")", null);
                        }
                        else{
                            mWebView.loadUrl("javascript:UpdateAudio(" + jo + ")");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else if(msg.content instanceof TdApi.MessageWebPage){

                    TdApi.MessageWebPage mwp = (TdApi.MessageWebPage) msg.content;
                    Bundle b = new Bundle();
                    b.putString("text", mwp.text);
                    b.putString("class", isMine? "msg_mine" : "msg_user");

                    TdApi.User user = mUserMap.get(msg.fromId);
                    b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));

                    Tlgrm_InsertMessage(b);

                }

                else if(msg.content instanceof TdApi.MessageDocument){
                    Bundle b = new Bundle();
                    TdApi.MessageDocument md = (TdApi.MessageDocument) msg.content;
                    LatLng gp;
                    // A location is attached only to other users' documents whose caption holds
                    // coordinates in the file-name form read by Utilities.getLatLngFromFileName;
                    // here the caption also serves as the file name.
                    if((gp = Utilities.getLatLngFromFileName(md.caption)) !=null && !isMine){
                        b.putString("location", gp.toString());
                    }
                    b.putString("url", file.path);
                    b.putString("caption", md.caption);
                    b.putString("filename", md.caption);
                    b.putString("class", isMine? "msg_mine" : "msg_user");

                    TdApi.User user = mUserMap.get(msg.fromId);
                    b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));

                    if (!user.profilePhoto.small.path.isEmpty()) {
                        b.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                    }

                    // Documents use the page's photo insert, keyed by the open chat, and
                    // InsertElements follows each insert, as in the Message handler.
                    TlgrmWeb_InsertPhoto(mTdChat.id, b);
                    InsertElements();

                    mFilePath.add(md.document.document.path);
                }
                else if (msg.content instanceof TdApi.MessagePhoto) {
                    Bundle b = new Bundle();
                    TdApi.MessagePhoto mp = (TdApi.MessagePhoto) msg.content;
                    LatLng gp;
                    if ((gp = Utilities.getLatLngFromFileName(mp.caption)) != null && !isMine) {
                        b.putString("location", gp.toString());
                    }
                    b.putString("url", file.path);
                    b.putString("caption", mp.caption);
                    b.putString("filename", mp.caption);
                    b.putString("class", isMine ? "msg_mine" : "msg_user");

                    TdApi.User user = mUserMap.get(msg.fromId);
                    // The sender name is shown only for other users. The avatar is set for both,
                    // using the bundled icon when no photo has been downloaded.
                    if (!isMine) {
                        b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));
                    }

                    if (!user.profilePhoto.small.path.isEmpty()) {
                        b.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                    } else {
                        b.putString("profilePhoto", "file:///android_asset/images/ic_user.png");
                    }

                    b.putString("fileId", String.valueOf(file.id));
                    TlgrmWeb_InsertPhoto(mTdChat.id, b);
                    InsertElements();

                    mFilePath.add(file.path);
                }

            }
        }
            catch (Exception e){
                Log.d("mMsg", String.valueOf(e.getMessage()), e);
            }
    }

    /**
     * Handles a history reply: it sets the region title, then either restarts paging from a single
     * top message or renders the batch.
     */
    public void onEventMainThread(TdApi.Messages messages) {
        TextView tv = mMiniBrowser.mMiniBrowserView.findViewById(R.id.tv_region);
        if (mTdChat != null) {
            tv.setText(mTdChat.title);
        }

        // A single message is the chat's top one: the history is asked again from it, once.
        if (messages.totalCount == 1 && messages.messages[0].id != mLastMessageRegistry.getLastMessageId(mTdChat.id)) {
            // Example: with stored id 0, a reply holding only message 500 stores 500 and asks for
            // history from it. A later reply holding only 500 then matches and is rendered by the
            // loop.
            mLastMessageRegistry.setLastMessageId(mTdChat.id, messages.messages[0].id);
            LoadMoreMessages(mTdChat);
        } else {
            final TdApi.Message[] tdMessagesList = messages.messages;
            // Walks the array from its last element to its first and passes each message to the
            // single-message handler, so the page gets them in the reverse of the reply's order.
            for (int i = tdMessagesList.length - 1; i >= 0; i--) {
                final TdApi.Message msg = tdMessagesList[i];
                onEventMainThread(msg);
            }
        }
    }

    /**
     * Handles an edit in the open chat, but only when the Message handler has already recorded the
     * message id in mMsgIdMap. The new content goes to the same insert calls that new messages
     * use.
     */
    public void onEventMainThread(TdApi.UpdateMessageContent messageContent) {
        if ((mTdChat != null) && (messageContent.chatId == mTdChat.id) && mMsgIdMap.containsKey(messageContent.messageId)) {

            Bundle b = new Bundle();
            final TdApi.Message edited = mMsgIdMap.get(messageContent.messageId);
            final boolean isMine = edited.fromId == TlgrmManager.mUser.id;
            // The own account comes from TlgrmManager.mUser; any other sender must already be in
            // mUserMap.
            TdApi.User user = isMine ? TlgrmManager.mUser : mUserMap.get(edited.fromId);

            if (messageContent.newContent instanceof TdApi.MessageAudio) {
                final TdApi.MessageAudio ma = (TdApi.MessageAudio) messageContent.newContent;
                b.putString("url", ma.audio.audio.path);
                // An audio without a title is captioned Untitled here, whereas the Message handler
                // falls back to the file name.
                b.putString("caption", ma.audio.title.isEmpty() ? "Untitled" : ma.audio.title);
                b.putString("userId", String.valueOf(user.id));
                b.putString("class", isMine ? "msg_mine" : "msg_user");

                b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));

                LatLng gp;
                if ((gp = Utilities.getLatLngFromFileName(ma.audio.fileName)) != null && !isMine) {
                    b.putString("location", gp.toString());
                }

                if (!user.profilePhoto.small.path.isEmpty()) {
                    b.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                } else {
                    b.putString("profilePhoto", "file:///android_asset/images/ic_user.png");
                }

                b.putString("fileId", String.valueOf(ma.audio.audio.id));
                // Audio is keyed by file name in mFilePath, so an edited audio whose name is
                // already listed inserts nothing.
                if (!mFilePath.contains(ma.audio.fileName)) {
                    Tlgrm_InsertAudio(b);
                    mFilePath.add(ma.audio.fileName);
                }
            } else if (messageContent.newContent instanceof TdApi.MessageLocation) {
                TdApi.MessageLocation ml = (TdApi.MessageLocation) messageContent.newContent;

            } else if (messageContent.newContent instanceof TdApi.MessageText) {
                b.putString("text", ((TdApi.MessageText) messageContent.newContent).text);
                b.putString("userId", String.valueOf(user.id));

                b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));

                if (!user.profilePhoto.small.path.isEmpty()) {
                    b.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                } else {
                    b.putString("profilePhoto", "file:///android_asset/images/ic_user.png");
                }

                b.putString("class", isMine? "msg_mine" : "msg_user");

                Tlgrm_InsertMessage(b);
            }
        }
    }

    /**
     * Handles a message pushed by the client. Text containing id_new_user, received while logged
     * in as the account checked below, is a join request: the sender is added to the group named
     * in the text and the message is not shown.
     */
    public void onEventMainThread(TdApi.UpdateNewMessage updateNewMessage) {
        final TdApi.Message message = updateNewMessage.message;

        mCurMsg = message;
        if (message.content instanceof TdApi.MessageText) {
            TdApi.MessageText mt = (TdApi.MessageText) message.content;
            // only the administrating account adds new users to the requested group
            if (mt.text.contains("id_new_user") && TlgrmManager.mUser.id == 195919343) {
                // The group id is the text after the first colon, read by Integer.decode, so
                // "id_new_user:-42" gives -42; decode also accepts 0x and # hex forms. Text with
                // no colon throws ArrayIndexOutOfBoundsException.
                int groupId = Integer.decode(mt.text.split(":")[1]);

                TdApi.AddChatParticipant acp = new TdApi.AddChatParticipant();
                acp.chatId = groupId;
                acp.userId = message.fromId;
                acp.forwardLimit = 50;
                TgClient.send(acp, new TgClient.TLResponseCallback() {
                    @Override
                    public void onResult(TdApi.TLObject object) {
                        if (object instanceof TdApi.Ok) {
                        }
                    }
                });
                return;
            }
        }
        onEventMainThread(message);
    }

    /**
     * Renders one message. Messages of chats not in mChatMap are ignored, and those of other
     * registered chats only update mCurMsg. The lock is reentrant, so the nested call through the
     * join-request path does not block.
     */
    public synchronized void onEventMainThread(final TdApi.Message msg) {
        if (mChatMap.containsKey(msg.chatId)) {

            mCurMsg = msg;

            boolean isMine = msg.fromId == TlgrmManager.mUser.id;
            TdApi.User user = isMine ? TlgrmManager.mUser : mUserMap.get(msg.fromId);

            Bundle b = new Bundle();
            if (msg.chatId == mTdChat.id) {
                // a sent message comes back as the send's result and as an update: it shows once
                if (mMsgIdMap.put(msg.id, msg) != null) {
                    return;
                }
                // Each rendered message becomes the registry's last id, so LoadMoreMessages
                // resumes from the most recently handled message.
                mLastMessageRegistry.setLastMessageId(msg.chatId, msg.id);

                if (msg.content instanceof TdApi.MessageChatAddParticipants) {
                    TdApi.MessageChatAddParticipants parts = (TdApi.MessageChatAddParticipants) msg.content;
                    // Joined users are added to mUserMap so their later messages find a name and a
                    // photo.
                    for (TdApi.User add_user : parts.participants) {
                        mUserMap.put(add_user.id, add_user);
                    }
                } else if (msg.content instanceof TdApi.MessagePhoto) {
                    TdApi.MessagePhoto mp = (TdApi.MessagePhoto) msg.content;
                    // Picks the second photo size when there are several and the only one
                    // otherwise: 3 sizes give index 1 and 1 size gives index 0. An empty array
                    // gives index -1 and throws.
                    final TdApi.PhotoSize ps = mp.photo.photos[Math.min(1, mp.photo.photos.length - 1)];
                    mFileToDnldId = ps.photo.id;

                    final TdApi.DownloadFile df = new TdApi.DownloadFile(ps.photo.id);
                    // The message is stored under the file id before the download is sent, so the
                    // UpdateFile handler can find it whenever the file update arrives.
                    mMsgMap.put(df.fileId, msg);

                    TgClient.send(df, new TgClient.TLResponseCallback() {
                        @Override
                        public void onResult(final TdApi.TLObject object) {
                            Log.d("DownloadFile", object.toString());
                        }
                    });
                } else if (msg.content instanceof TdApi.MessageLocation) {
                    Log.d("MessageLocation", msg.content.toString());

                } else if (msg.content instanceof TdApi.MessageText) {
                    TdApi.MessageText mt = (TdApi.MessageText) msg.content;
                    // Join-request text is rerouted through the UpdateNewMessage handler. That
                    // handler adds the sender and returns without calling back here, so the calls
                    // do not loop.
                    if (mt.text.contains("id_new_user") && TlgrmManager.mUser.id == 195919343) {
                        TdApi.UpdateNewMessage unm = new TdApi.UpdateNewMessage(msg);
                        onEventMainThread(unm);
                        return;
                    }

                    b.putString("text", mt.text);

                    b.putString("userId", String.valueOf(user.id));

                    if (!isMine) {
                        b.putString("userName", String.valueOf(user.firstName + " " + user.lastName));
                    }

                    if (!user.profilePhoto.small.path.isEmpty()) {
                        b.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                    } else {
                        b.putString("profilePhoto", "file:///android_asset/images/ic_user.png");
                    }

                    b.putString("class", isMine? "msg_mine" : "msg_user");
                    Tlgrm_InsertMessage(b);
                } else if (msg.content instanceof TdApi.MessageDocument) {
                    TdApi.MessageDocument md = (TdApi.MessageDocument) msg.content;

                    // A document already on disk is rendered now. Otherwise it is downloaded and
                    // left to the UpdateFile handler, which reads the location from the caption
                    // rather than from the file name used here.
                    File f = new File(md.document.document.path);
                        if (!f.isFile()) {
                            TdApi.DownloadFile df = new TdApi.DownloadFile(md.document.document.id);
                            mFileToDnldId = md.document.document.id;
                            mMsgMap.put(md.document.document.id, msg);
                            TgClient.send(df, new TgClient.TLResponseCallback() {
                                @Override
                                public void onResult(TdApi.TLObject object) {
                                    if (object instanceof TdApi.Ok) {
                                        Log.d("IDRegionChatActivity", "TdApi.Ok");
                                    }
                                }
                            });
                        } else {
                            Log.d("IDRegionChatActivity", "MainActivity: onWindowFocusChanged");
                            Bundle b1 = new Bundle();
                            LatLng gp;
                            if ((gp = Utilities.getLatLngFromFileName(md.document.fileName)) != null && !isMine) {
                                b1.putString("location", gp.toString());
                            }
                            b1.putString("url", md.document.document.path);
                            b1.putString("caption", md.caption);
                            b1.putString("filename", md.document.fileName);
                            b1.putString("class", isMine ? "msg_mine" : "msg_user");

                            if (!isMine) {
                                b1.putString("userName", String.valueOf(user.firstName + " " + user.lastName));
                            }

                            if (!user.profilePhoto.small.path.isEmpty()) {
                                b1.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                            }

                            TlgrmWeb_InsertPhoto(mTdChat.id, b1);
                            InsertElements();
                            mFilePath.add(md.document.document.path);
                        }
                    }
                    else if(msg.content instanceof TdApi.MessageWebPage){
                        isMine = msg.fromId == TlgrmManager.mUser.id;

                        TdApi.MessageWebPage mwp = (TdApi.MessageWebPage) msg.content;
                        Bundle b1 = new Bundle();
                        b1.putString("text", mwp.text);
                        b1.putString("class", isMine? "msg_mine" : "msg_user");

                        if (!isMine) {
                            b1.putString("userName", String.valueOf(user.firstName + " " + user.lastName));
                        }

                        if (!user.profilePhoto.small.path.isEmpty()) {
                            b1.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                        }

                        Tlgrm_InsertMessage(b1);
                    }
                    else if(msg.content instanceof TdApi.MessageAudio){
                        TdApi.MessageAudio ma = (TdApi.MessageAudio) msg.content;
                        // The album thumb may be null. When present, only its width, height and
                        // type are passed, with a fixed background image in CSS url form as the
                        // picture.
                        final TdApi.PhotoSize ps = ma.audio.albumCoverThumb;

                        Bundle b1 = new Bundle();
                        b1.putString("url", ma.audio.audio.path);
                        b1.putString("caption", ma.audio.title.isEmpty() ? ma.audio.fileName : ma.audio.title);
                        b1.putString("userId", String.valueOf(user.id));

                        if (!isMine) {
                            b1.putString("userName", String.valueOf(user.firstName + " " + user.lastName));
                        }

                        b1.putString("class", isMine? "msg_mine" : "msg_user");

                        if (ps != null) {
                            String path = "url('../images/audio_background_image.jpg');";
                            String w = String.valueOf(ma.audio.albumCoverThumb.width);
                            String h = String.valueOf(ma.audio.albumCoverThumb.height);
                            String t = ma.audio.albumCoverThumb.type;

                            b1.putStringArray("albumCoverThumb", new String[]{path, w, h, t});
                        }

                        LatLng gp;
                        if((gp = Utilities.getLatLngFromFileName(ma.audio.fileName)) !=null && !isMine) {
                            b1.putString("location", gp.toString());
                        }

                        b1.putString("filename", ma.audio.fileName);
                        if (!user.profilePhoto.small.path.isEmpty()) {
                            b1.putString("profilePhoto", "file://" + user.profilePhoto.small.path);
                        } else {
                            b1.putString("profilePhoto", "file:///android_asset/images/ic_user.png");
                        }

                        b1.putString("fileId", String.valueOf(ma.audio.audio.id));
                        // Deduplicates by file name, as the edit handler does: a second audio with
                        // the same name in the chat is not shown.
                        if (!mFilePath.contains(ma.audio.fileName)) {
                            Tlgrm_InsertAudio(b1);
                            InsertElements();
                            mFilePath.add(ma.audio.fileName);
                        }
                    }

                }
            }
        }

    class RegionChatJSInterface {
        private Context ctx;
        int delay = 100;
        /**
         * Taken from the static MainActivity.context when this object is built and cast, so that
         * context must be a MainActivity by then.
         */
        MainActivity main = (MainActivity) MainActivity.context;

        RegionChatJSInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void Alert(String str) {
            EditText text = mMiniBrowser.mMiniBrowserView.findViewById(R.id.et_input);
        }

        /**
         * Called by the page when it is ready. Until a chat has connected, it chooses the group
         * for Settings.lang and connects after 300 ms through mHandler, leaving the bridge thread.
         * A language other than RU or EN leaves the id at 0.
         */
        @JavascriptInterface
        public void DocumentReady() {
            if(!isInit){
                long gid = 0;
                if (Settings.lang.equals("RU")) {
                    gid = -171313341; //RU
                } else if (Settings.lang.equals("EN")) {
                    gid = -174261707; //EN
                }
                final long groupId = gid;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ConnectGroupChat(groupId);
                        }
                    }, 300);
            }
            else{
                Log.d("IDRegionChatActivity", "");
            }

        }

        @JavascriptInterface
        public void ShowKeyboard(final String title) {
        }

        /**
         * Opens the URL in Chrome by naming its main activity explicitly, in a new task with no
         * history entry and with read permission on the URI, then hides the image panel.
         */
        @JavascriptInterface
        public void ToChrome(String url) {
            Intent i2 = new Intent();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName cn = ComponentName.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main");
            intent.setComponent(cn);
            intent.putExtra("create_new_tab", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setDataAndType(Uri.parse(url), "text/html");

            MainActivity.context.startActivity(intent);
            mMiniBrowser.HideImagePanel();
        }

        /**
         * Ids arrive from the page as decimal strings; Integer.parseInt throws
         * NumberFormatException on anything else, before any download starts.
         */
        @JavascriptInterface
        public void DownloadAudio(String userId, String audioId, String url, String fn, String profile_src) {
            Log.d("IDRegionChatActivity", "");
            LoadAudioFile(Integer.parseInt(userId), Integer.parseInt(audioId), url, fn, profile_src);
        }

        /**
         * Saves the audio as a local object and a favorite through CreateCV; the audio id is only
         * logged.
         */
        @JavascriptInterface
        public void DeployAudio(String userId, String audioId, String url, String fn, String profile_src) {
            Log.d("IDRegionChatActivity", audioId);
            CreateCV(Integer.parseInt(userId), url, fn, profile_src);
        }

        @JavascriptInterface
        public void ShowRegister() {
            main.OnClickSignUp(null);
        }

        /**
         * Stops the file exchange service's current download before opening the category list;
         * request code 21 tags the result that comes back to MainActivity.
         */
        @JavascriptInterface
        public void ShowCategories() {
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();
            Intent i = new Intent(main, ObjectListActivity.class);
            i.putExtra("list", "cat");

            main.startActivityForResult(i, 21);
        }

        @JavascriptInterface
        public void ShowSettings() {
            Log.d("IDRegionChatActivity", "");
            main.onSettings(null);
        }

        /**
         * Inserts the name into the favorites table of the MainActivity database. An
         * SQLiteException from insertOrThrow is caught and dropped, so callers such as CreateCV
         * carry on.
         */
        @JavascriptInterface
        public void AddToFavorites(final String str) {
            ContentValues cv = new ContentValues();
            cv.put("filename", str);
            try {
                MainActivity.getDB().insertOrThrow("favorites", null, cv);
            } catch (SQLiteException ex) {
                ex.getMessage();
            }
        }

        /**
         * Follows the ShowCategories order: the download is stopped, then the favorites list opens
         * with list=my_tracks under request code 16.
         */
        @JavascriptInterface
        public void ShowPoiBasket() {
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();

            Intent i = new Intent(main, FavoritesListActivity.class);
            i.putExtra("list", "my_tracks");
            main.startActivityForResult(i, 16);
        }

        /**
         * Stops the download, then opens the photo gallery with the photo-list menu item selected,
         * under request code 4.
         */
        @JavascriptInterface
        public void ShowPhotos() {
            Log.d("IDRegionChatActivity", "");
            MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StopDownload();

            Intent i = new Intent(main.getApplicationContext(), GalleryPhotoActivity.class);
            i.putExtra("menu_item", R.id.ib_photo_list);
            main.startActivityForResult(i, 4);
        }

        /**
         * Opens the recording list with list=tn under request code 6, leaving any running download
         * going.
         */
        @JavascriptInterface
        public void ShowAudios() {
            Log.d("IDRegionChatActivity", "");
            Intent i = new Intent(main.getApplicationContext(), RecordListActivity.class);
            i.putExtra("list", "tn");
            main.startActivityForResult(i, 6);
        }

        @JavascriptInterface
        public void ShowRatings() {
            Log.d("IDRegionChatActivity", "");
        }

        @JavascriptInterface
        public void ShowHelp() {
            Log.d("IDRegionChatActivity", "");
        }
    }
}
