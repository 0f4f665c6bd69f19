// Stand-in for TDLib's Java Client: a plain in-memory Telegram for InfoDesk, not a rebuild of TDLib or Telegram.
// It keeps users, chats, basic groups with their members, messages and files in memory, seeded from td_data.json
// beside this file (read from the working directory, the project root), and answers each function on its own
// thread from that state, as TDLib does: results go to the handler given with the function, new messages
// (UpdateNewMessage), edited contents (UpdateMessageContent) and finished downloads (UpdateFile) to the updates
// handler. Sign-in walks WaitPhoneNumber -> WaitCode -> WaitPassword -> Ok with the phone, code and password
// of the data; a wrong one is answered with Error. A bot of the data answers texts, /start and locations from its
// replies. The admin user of the data adds whoever sends it "id_new_user:<group chat id>" to that group, as the
// app run by the admin account does. Downloads copy the file's source into <dir>/files/<kind>/ (audio files as
// documents, as the app expects). No network, no server, no encryption.
package org.drinkless.td.libcore.telegram;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * After construction, the maps and counters below are read and changed only on the one TdClient
 * thread, one function at a time, so the helpers take no locks; TDLib instead keeps its state in a
 * local database and brings it up to date from Telegram's servers.
 */
public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.TLObject object);
    }

    static final String DATA = "stubs/org/drinkless/td/libcore/telegram/td_data.json";

    private final ResultHandler mUpdatesHandler;
    private final java.io.File mDir;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TdClient");
            t.setDaemon(true);
            return t;
        }
    });

    private JSONObject mAuth;
    private TdApi.AuthState mAuthState;
    private final Map<Integer, TdApi.User> mUsers = new HashMap<>();
    private final Map<Integer, JSONObject> mBots = new HashMap<>();
    private final Map<Integer, TdApi.File> mFiles = new HashMap<>();
    private final Map<Integer, java.io.File> mSources = new HashMap<>();
    private final Map<Integer, String> mKinds = new HashMap<>();
    private final Map<Long, TdApi.Chat> mChats = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> mMembers = new HashMap<>();
    private final Map<Long, List<TdApi.Message>> mHistory = new HashMap<>();
    private int mAdminId;
    private int mNextMessageId;
    private int mNextFileId;

    private Client(ResultHandler updatesHandler, String dir) {
        this.mUpdatesHandler = updatesHandler;
        this.mDir = new java.io.File(dir);
        load();
    }

    public static Client create(ResultHandler updatesHandler, String dir) {
        return new Client(updatesHandler, dir);
    }

    /** Queues the function; its result goes to handler, then the updates it caused go to the updates handler. */
    public void send(final TdApi.TLFunction function, final ResultHandler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<TdApi.TLObject> updates = new ArrayList<>();
                TdApi.TLObject result;
                try {
                    result = answer(function, updates);
                } catch (Exception e) {
                    result = new TdApi.Error(500, e.toString());
                }
                deliver(handler, result);
                for (TdApi.TLObject update : updates) {
                    deliver(mUpdatesHandler, update);
                }
            }
        });
    }

    private static void deliver(ResultHandler handler, TdApi.TLObject object) {
        try {
            handler.onResult(copy(object));
        } catch (Throwable t) {
            Log.e("TdClient", "handler failed on " + object, t);
        }
    }

    private TdApi.TLObject answer(TdApi.TLFunction f, List<TdApi.TLObject> updates) throws Exception {
        if (f instanceof TdApi.GetAuthState) {
            return mAuthState;
        }
        if (f instanceof TdApi.ResetAuth) {
            load();
            return mAuthState;
        }
        if (f instanceof TdApi.SetAuthPhoneNumber) {
            if (mAuthState instanceof TdApi.AuthStateOk) {
                return new TdApi.Error(400, "Already signed in");
            }
            // Only the data's phone number is accepted, compared by its digits alone, so "+1 (555)
            // 010" matches "1555010"; TDLib passes the number on to Telegram, which then sends a
            // code.
            if (!digits(((TdApi.SetAuthPhoneNumber) f).phoneNumber).equals(digits(mAuth.getString("phone")))) {
                return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
            }
            return mAuthState = new TdApi.AuthStateWaitCode();
        }
        if (f instanceof TdApi.CheckAuthCode) {
            if (!(mAuthState instanceof TdApi.AuthStateWaitCode)) {
                return new TdApi.Error(400, "No code is expected now");
            }
            // The code is the fixed one of the data, and spaces around the input are ignored; no
            // code is ever sent out, as it would be for a real sign-in.
            if (!mAuth.getString("code").equals(((TdApi.CheckAuthCode) f).code.trim())) {
                return new TdApi.Error(400, "PHONE_CODE_INVALID");
            }
            return mAuthState = mAuth.has("password")
                    ? new TdApi.AuthStateWaitPassword(mAuth.optString("hint"), mAuth.optString("emailPattern"))
                    : new TdApi.AuthStateOk();
        }
        if (f instanceof TdApi.CheckAuthPassword) {
            if (!(mAuthState instanceof TdApi.AuthStateWaitPassword)) {
                return new TdApi.Error(400, "No password is expected now");
            }
            // The password is compared in plain text and untrimmed with the data's; in TDLib it is
            // Telegram's servers that check it.
            if (!mAuth.getString("password").equals(((TdApi.CheckAuthPassword) f).password)) {
                return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
            }
            return mAuthState = new TdApi.AuthStateOk();
        }
        if (!(mAuthState instanceof TdApi.AuthStateOk)) {
            return new TdApi.Error(401, "Unauthorized");
        }
        int me = mAuth.getInt("userId");
        if (f instanceof TdApi.GetMe) {
            return mUsers.get(me);
        }
        if (f instanceof TdApi.SearchUser) {
            for (TdApi.User user : mUsers.values()) {
                if (user.username.equalsIgnoreCase(((TdApi.SearchUser) f).username)) {
                    return user;
                }
            }
            return new TdApi.Error(400, "USERNAME_NOT_OCCUPIED");
        }
        if (f instanceof TdApi.GetChat) {
            TdApi.Chat chat = visibleChat(((TdApi.GetChat) f).chatId, me);
            return chat != null ? chat : new TdApi.Error(400, "Chat not found");
        }
        if (f instanceof TdApi.GetChats) {
            TdApi.GetChats g = (TdApi.GetChats) f;
            List<TdApi.Chat> chats = new ArrayList<>();
            for (TdApi.Chat chat : mChats.values()) {
                if (visibleChat(chat.id, me) != null) {
                    chats.add(chat);
                }
            }
            Collections.sort(chats, new Comparator<TdApi.Chat>() {
                @Override
                public int compare(TdApi.Chat a, TdApi.Chat b) {
                    return a.topMessage.id != b.topMessage.id ? b.topMessage.id - a.topMessage.id : Long.compare(b.id, a.id);
                }
            });
            return new TdApi.Chats(chats.subList(0, Math.min(g.limit, chats.size())).toArray(new TdApi.Chat[0]));
        }
        if (f instanceof TdApi.GetChatHistory) {
            // newest first, starting at fromMessageId (0: the newest), moved by offset (negative: newer ones too)
            TdApi.GetChatHistory h = (TdApi.GetChatHistory) f;
            if (visibleChat(h.chatId, me) == null) {
                return new TdApi.Error(400, "Chat not found");
            }
            List<TdApi.Message> all = mHistory.get(h.chatId);
            int start = 0;
            while (h.fromMessageId != 0 && start < all.size() && all.get(all.size() - 1 - start).id > h.fromMessageId) {
                start++;
            }
            List<TdApi.Message> page = new ArrayList<>();
            for (int i = Math.max(0, start + h.offset); i < all.size() && page.size() < h.limit; i++) {
                page.add(all.get(all.size() - 1 - i));
            }
            return new TdApi.Messages(page.size(), page.toArray(new TdApi.Message[0]));
        }
        if (f instanceof TdApi.GetGroupFull) {
            List<Integer> members = mMembers.get(((TdApi.GetGroupFull) f).groupId);
            if (members == null || !members.contains(me)) {
                return new TdApi.Error(400, "Group not found");
            }
            TdApi.ChatParticipant[] participants = new TdApi.ChatParticipant[members.size()];
            for (int i = 0; i < participants.length; i++) {
                participants[i] = new TdApi.ChatParticipant(mUsers.get(members.get(i)));
            }
            return new TdApi.GroupFull(participants);
        }
        if (f instanceof TdApi.CreatePrivateChat) {
            TdApi.User user = mUsers.get(((TdApi.CreatePrivateChat) f).userId);
            if (user == null) {
                return new TdApi.Error(400, "User not found");
            }
            TdApi.Chat chat = mChats.get((long) user.id);
            return chat != null ? chat : addChat(new TdApi.Chat(user.id, (user.firstName + " " + user.lastName).trim(),
                    null, new TdApi.PrivateChatInfo(user)));
        }
        if (f instanceof TdApi.AddChatParticipant) {
            TdApi.AddChatParticipant a = (TdApi.AddChatParticipant) f;
            TdApi.Chat chat = visibleChat(a.chatId, me);
            TdApi.User user = mUsers.get(a.userId);
            if (chat == null || !(chat.type instanceof TdApi.GroupChatInfo) || user == null) {
                return new TdApi.Error(400, "Chat or user not found");
            }
            return addMember(chat, me, user, updates);
        }
        if (f instanceof TdApi.SendMessage) {
            TdApi.SendMessage s = (TdApi.SendMessage) f;
            TdApi.MessageContent content = content(s.message);
            if (visibleChat(s.chatId, me) == null || content == null) {
                return new TdApi.Error(400, "Chat not found or content not supported");
            }
            TdApi.Message sent = sendOwn(s.chatId, me, content, updates);
            if (content instanceof TdApi.MessagePhoto || content instanceof TdApi.MessageAudio) {
                // the local file is "uploaded": the message's content is final now
                updates.add(new TdApi.UpdateMessageContent(s.chatId, sent.id, content));
            }
            // Bots here are scripted by the data and answer at once, inside this same call, with
            // their updates queued after the sent message's; a real bot's reply comes later from
            // the bot's own program, if at all.
            botReply(s.chatId, s.message, updates);
            if (s.chatId == mAdminId && s.message instanceof TdApi.InputMessageText
                    && ((TdApi.InputMessageText) s.message).text.matches("id_new_user:-?\\d+")) {
                TdApi.Chat group = mChats.get(Long.parseLong(((TdApi.InputMessageText) s.message).text.split(":")[1]));
                if (group != null && group.type instanceof TdApi.GroupChatInfo) {
                    addMember(group, mAdminId, mUsers.get(me), updates);
                }
            }
            return sent;
        }
        if (f instanceof TdApi.SendBotStartMessage) {
            TdApi.SendBotStartMessage b = (TdApi.SendBotStartMessage) f;
            if (!mBots.containsKey(b.botUserId) || visibleChat(b.chatId, me) == null) {
                return new TdApi.Error(400, "Bot not found");
            }
            TdApi.InputMessageText start = new TdApi.InputMessageText("/start", false, new TdApi.MessageEntity[0]);
            TdApi.Message sent = sendOwn(b.chatId, me, content(start), updates);
            botReply(b.chatId, start, updates);
            return sent;
        }
        if (f instanceof TdApi.DownloadFile) {
            TdApi.File file = mFiles.get(((TdApi.DownloadFile) f).fileId);
            if (file == null) {
                return new TdApi.Error(400, "File not found");
            }
            // The file's local source is copied once, and the copy is done before the answer;
            // later calls only repeat UpdateFile with the kept path, while TDLib fetches the file
            // from Telegram's servers.
            if (file.path.isEmpty()) {
                java.io.File source = mSources.get(file.id);
                java.io.File target = new java.io.File(mDir, "files/" + mKinds.get(file.id) + "/" + source.getName());
                target.getParentFile().mkdirs();
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file.path = target.getPath();
            }
            updates.add(new TdApi.UpdateFile(file));
            return new TdApi.Ok();
        }
        // Every other TdApi function is answered with this Error, though TDLib handles many more.
        return new TdApi.Error(400, "Function not supported: " + f.getClass().getSimpleName());
    }

    private TdApi.TLObject addMember(TdApi.Chat chat, int by, TdApi.User user, List<TdApi.TLObject> updates) {
        TdApi.Group group = ((TdApi.GroupChatInfo) chat.type).group;
        List<Integer> members = mMembers.get(group.id);
        if (members.contains(user.id)) {
            return new TdApi.Error(400, "USER_ALREADY_PARTICIPANT");
        }
        members.add(user.id);
        group.participantsCount = members.size();
        store(chat.id, by, new TdApi.MessageChatAddParticipants(new TdApi.User[]{user}), null, updates);
        return new TdApi.Ok();
    }

    /** A group chat is visible to its members only; a private chat exists once the user created it. */
    private TdApi.Chat visibleChat(long chatId, int me) {
        TdApi.Chat chat = mChats.get(chatId);
        if (chat != null && chat.type instanceof TdApi.GroupChatInfo
                && !mMembers.get(((TdApi.GroupChatInfo) chat.type).group.id).contains(me)) {
            return null;
        }
        return chat;
    }

    private TdApi.Chat addChat(TdApi.Chat chat) {
        chat.topMessage = new TdApi.Message(0, 0, chat.id, null, null, null);
        mChats.put(chat.id, chat);
        mHistory.put(chat.id, new ArrayList<TdApi.Message>());
        return chat;
    }

    private TdApi.Message store(long chatId, int fromId, TdApi.MessageContent content, TdApi.ReplyMarkup markup,
                                List<TdApi.TLObject> updates) {
        TdApi.Message message = new TdApi.Message(mNextMessageId++, fromId, chatId,
                new TdApi.MessageIsSuccessfullySent(), content, markup);
        mHistory.get(chatId).add(message);
        mChats.get(chatId).topMessage = message;
        if (updates != null) {
            updates.add(new TdApi.UpdateNewMessage(message));
        }
        return message;
    }

    /** Stores an own message; the answer and its UpdateNewMessage show it as being sent, as TDLib does. */
    private TdApi.Message sendOwn(long chatId, int me, TdApi.MessageContent content, List<TdApi.TLObject> updates) {
        TdApi.Message stored = store(chatId, me, content, null, null);
        TdApi.Message sent = new TdApi.Message(stored.id, me, chatId, new TdApi.MessageIsBeingSent(), content, null);
        updates.add(new TdApi.UpdateNewMessage(sent));
        return sent;
    }

    private TdApi.MessageContent content(TdApi.InputMessageContent in) {
        if (in instanceof TdApi.InputMessageText) {
            return new TdApi.MessageText(((TdApi.InputMessageText) in).text);
        }
        if (in instanceof TdApi.InputMessagePhoto) {
            TdApi.InputMessagePhoto p = (TdApi.InputMessagePhoto) in;
            TdApi.File file = localFile((TdApi.InputFileLocal) p.photo);
            // Both sizes point to the one local file, each with width and height 0, whereas a
            // photo from TDLib has its own file and real dimensions for each size.
            return new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{
                    new TdApi.PhotoSize("s", file, 0, 0), new TdApi.PhotoSize("x", file, 0, 0)}), p.caption);
        }
        if (in instanceof TdApi.InputMessageAudio) {
            TdApi.InputMessageAudio a = (TdApi.InputMessageAudio) in;
            TdApi.File file = localFile((TdApi.InputFileLocal) a.audio);
            return new TdApi.MessageAudio(new TdApi.Audio(a.title, new java.io.File(file.path).getName(),
                    new TdApi.PhotoSize("", new TdApi.File(0, 0, ""), 0, 0), file));
        }
        if (in instanceof TdApi.InputMessageLocation) {
            // The input's coordinates are dropped here, so the stored message says nothing of the
            // place, while TDLib's location message carries them; only botReply reads them, from
            // the input.
            return new TdApi.MessageLocation();
        }
        return null;
    }

    private TdApi.File localFile(TdApi.InputFileLocal in) {
        TdApi.File file = new TdApi.File(mNextFileId++, (int) new java.io.File(in.path).length(), in.path);
        mFiles.put(file.id, file);
        return file;
    }

    /** A bot answers in its private chat (id = the bot's user id) from its replies in the data. */
    private void botReply(long chatId, TdApi.InputMessageContent in, List<TdApi.TLObject> updates) throws Exception {
        JSONObject bot = mBots.get((int) chatId);
        if (bot == null) {
            return;
        }
        JSONObject reply;
        Object[] args;
        if (in instanceof TdApi.InputMessageLocation) {
            TdApi.InputMessageLocation l = (TdApi.InputMessageLocation) in;
            reply = bot.optJSONObject("location");
            args = new Object[]{l.latitude, l.longitude};
        } else {
            String text = in instanceof TdApi.InputMessageText ? ((TdApi.InputMessageText) in).text.trim() : "";
            reply = bot.has(text) ? bot.getJSONObject(text) : bot.optJSONObject("default");
            args = new Object[]{text};
        }
        if (reply == null) {
            return;
        }
        TdApi.ReplyMarkupShowKeyboard markup = null;
        JSONArray rows = reply.optJSONArray("keyboard");
        if (rows != null) {
            String[][] keys = new String[rows.length()][];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = new String[rows.getJSONArray(i).length()];
                for (int j = 0; j < keys[i].length; j++) {
                    keys[i][j] = rows.getJSONArray(i).getString(j);
                }
            }
            markup = new TdApi.ReplyMarkupShowKeyboard(keys);
        }
        store(chatId, (int) chatId, new TdApi.MessageText(String.format(Locale.US, reply.getString("text"), args)), markup, updates);
    }

    /** (Re)reads the data: the state a fresh sign-in starts from. */
    private void load() {
        java.io.File data = new java.io.File(System.getProperty("user.dir"), DATA);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
            mAuth = json.getJSONObject("auth");
            mAuthState = new TdApi.AuthStateWaitPhoneNumber();
            mUsers.clear();
            mBots.clear();
            mFiles.clear();
            mSources.clear();
            mKinds.clear();
            mChats.clear();
            mMembers.clear();
            mHistory.clear();
            mNextFileId = 1;
            mNextMessageId = 1;
            JSONArray files = json.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                java.io.File source = new java.io.File(data.getParentFile(), o.getString("source"));
                mFiles.put(o.getInt("id"), new TdApi.File(o.getInt("id"), (int) source.length(), ""));
                mSources.put(o.getInt("id"), source);
                mKinds.put(o.getInt("id"), o.getString("kind"));
                mNextFileId = Math.max(mNextFileId, o.getInt("id") + 1);
            }
            JSONArray users = json.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject o = users.getJSONObject(i);
                TdApi.File photo = o.has("photo") ? mFiles.get(o.getInt("photo")) : new TdApi.File(0, 0, "");
                mUsers.put(o.getInt("id"), new TdApi.User(o.getInt("id"), o.getString("firstName"),
                        o.getString("lastName"), o.getString("username"), new TdApi.ProfilePhoto(photo)));
                if (o.optBoolean("admin")) {
                    mAdminId = o.getInt("id");
                }
                if (o.has("bot")) {
                    mBots.put(o.getInt("id"), o.getJSONObject("bot"));
                }
            }
            JSONArray groups = json.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject o = groups.getJSONObject(i);
                List<Integer> members = new ArrayList<>();
                for (int j = 0; j < o.getJSONArray("members").length(); j++) {
                    members.add(o.getJSONArray("members").getInt(j));
                }
                mMembers.put(o.getInt("id"), members);
                addChat(new TdApi.Chat(-o.getInt("id"), o.getString("title"), null,
                        new TdApi.GroupChatInfo(new TdApi.Group(o.getInt("id"), members.size()))));
            }
            JSONArray messages = json.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject o = messages.getJSONObject(i);
                TdApi.MessageContent content;
                if (o.has("photo")) {
                    JSONArray sizes = o.getJSONArray("photo");
                    content = new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{
                            new TdApi.PhotoSize("s", mFiles.get(sizes.getInt(0)), 0, 0),
                            new TdApi.PhotoSize("x", mFiles.get(sizes.getInt(1)), 0, 0)}), o.getString("caption"));
                } else if (o.has("document")) {
                    TdApi.File file = mFiles.get(o.getInt("document"));
                    content = new TdApi.MessageDocument(new TdApi.Document(mSources.get(file.id).getName(), file), o.getString("caption"));
                } else if (o.has("audio")) {
                    TdApi.File file = mFiles.get(o.getInt("audio"));
                    content = new TdApi.MessageAudio(new TdApi.Audio(o.getString("title"), mSources.get(file.id).getName(),
                            new TdApi.PhotoSize("", new TdApi.File(0, 0, ""), 0, 0), file));
                } else if (o.has("webPage")) {
                    content = new TdApi.MessageWebPage(o.getString("webPage"));
                } else {
                    content = new TdApi.MessageText(o.getString("text"));
                }
                mNextMessageId = o.getInt("id");
                store(o.getLong("chat"), o.getInt("from"), content, null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't read the stand-in TDLib data " + data, e);
        }
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    @SuppressWarnings("unchecked")
    private static <T extends TdApi.TLObject> T copy(T object) throws IOException, ClassNotFoundException {
        // TDLib hands out new objects: the caller never shares the client's state
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, Client.class.getClassLoader());
            }
        }.readObject();
    }
}
