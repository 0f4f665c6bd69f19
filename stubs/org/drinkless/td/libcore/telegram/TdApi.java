// Stand-in for TDLib's TdApi (org.drinkless.td.libcore.telegram): only the classes, constructors and fields
// that InfoDesk uses, and the two constructor ids that it compares (AuthStateOk, MessageIsBeingSent; every
// other object answers 0), plus the sign-in functions that its own sign-in screens send
// (SetAuthPhoneNumber, CheckAuthCode, AuthStateWaitPassword). Plain data holders; the in-memory Client beside
// this file answers the functions. Not TDLib: no other types, no native code, no network.
// Objects are Serializable only so that the stand-in Client can hand out copies of its state, as TDLib does.
package org.drinkless.td.libcore.telegram;

public class TdApi {

    public abstract static class TLObject implements java.io.Serializable {
        /**
         * Every object answers 0 here except AuthStateOk and MessageIsBeingSent, whereas in TDLib
         * each class overrides this with its own constructor id, so a switch on getConstructor()
         * can only reach those two cases.
         */
        public int getConstructor() { return 0; }
    }

    public abstract static class TLFunction extends TLObject {
    }

    // ---- results and auth states

    public static class Ok extends TLObject {
    }

    public static class Error extends TLObject {
        public int code;
        public String message;
        public Error(int code, String message) { this.code = code; this.message = message; }
        @Override public String toString() { return "Error " + code + ": " + message; }
    }

    public abstract static class AuthState extends TLObject {
    }

    public static class AuthStateWaitPhoneNumber extends AuthState {
    }

    public static class AuthStateWaitCode extends AuthState {
    }

    public static class AuthStateWaitPassword extends AuthState {
        public String hint;
        public String emailPattern;
        public AuthStateWaitPassword(String hint, String emailPattern) { this.hint = hint; this.emailPattern = emailPattern; }
    }

    public static class AuthStateOk extends AuthState {
        public static final int CONSTRUCTOR = 1222968966;
        @Override public int getConstructor() { return CONSTRUCTOR; }
    }

    // ---- users, files, chats

    public static class File extends TLObject {
        public int id;
        public int size;
        public String path;
        public File(int id, int size, String path) { this.id = id; this.size = size; this.path = path; }
    }

    public static class ProfilePhoto extends TLObject {
        public File small;
        public ProfilePhoto(File small) { this.small = small; }
    }

    public static class User extends TLObject {
        public int id;
        public String firstName;
        public String lastName;
        public String username;
        public ProfilePhoto profilePhoto;
        public User(int id, String firstName, String lastName, String username, ProfilePhoto profilePhoto) {
            this.id = id; this.firstName = firstName; this.lastName = lastName; this.username = username; this.profilePhoto = profilePhoto;
        }
    }

    public abstract static class ChatInfo extends TLObject {
    }

    public static class PrivateChatInfo extends ChatInfo {
        public User user;
        public PrivateChatInfo(User user) { this.user = user; }
    }

    public static class Group extends TLObject {
        public int id;
        public int participantsCount;
        public Group(int id, int participantsCount) { this.id = id; this.participantsCount = participantsCount; }
    }

    public static class GroupChatInfo extends ChatInfo {
        public Group group;
        public GroupChatInfo(Group group) { this.group = group; }
    }

    public static class ChatParticipant extends TLObject {
        public User user;
        public ChatParticipant(User user) { this.user = user; }
    }

    public static class GroupFull extends TLObject {
        public ChatParticipant[] participants;
        public GroupFull(ChatParticipant[] participants) { this.participants = participants; }
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
        public Message topMessage;
        public ChatInfo type;
        public Chat(long id, String title, Message topMessage, ChatInfo type) {
            this.id = id; this.title = title; this.topMessage = topMessage; this.type = type;
        }
    }

    public static class Chats extends TLObject {
        public Chat[] chats;
        public Chats(Chat[] chats) { this.chats = chats; }
    }

    // ---- messages

    public abstract static class MessageSendState extends TLObject {
    }

    public static class MessageIsBeingSent extends MessageSendState {
        public static final int CONSTRUCTOR = 302358579;
        @Override public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageIsSuccessfullySent extends MessageSendState {
    }

    public static class Message extends TLObject {
        public int id;
        public int fromId;
        public long chatId;
        public MessageSendState sendState;
        public MessageContent content;
        public ReplyMarkup replyMarkup;
        public Message(int id, int fromId, long chatId, MessageSendState sendState, MessageContent content, ReplyMarkup replyMarkup) {
            this.id = id; this.fromId = fromId; this.chatId = chatId; this.sendState = sendState; this.content = content; this.replyMarkup = replyMarkup;
        }
    }

    public static class Messages extends TLObject {
        public int totalCount;
        public Message[] messages;
        public Messages(int totalCount, Message[] messages) { this.totalCount = totalCount; this.messages = messages; }
    }

    public static class PhotoSize extends TLObject {
        public String type;
        public File photo;
        public int width;
        public int height;
        public PhotoSize(String type, File photo, int width, int height) { this.type = type; this.photo = photo; this.width = width; this.height = height; }
    }

    public static class Photo extends TLObject {
        public PhotoSize[] photos;
        public Photo(PhotoSize[] photos) { this.photos = photos; }
    }

    public static class Audio extends TLObject {
        public String title;
        public String fileName;
        public PhotoSize albumCoverThumb;
        public File audio;
        public Audio(String title, String fileName, PhotoSize albumCoverThumb, File audio) {
            this.title = title; this.fileName = fileName; this.albumCoverThumb = albumCoverThumb; this.audio = audio;
        }
    }

    public static class Document extends TLObject {
        public String fileName;
        public File document;
        public Document(String fileName, File document) { this.fileName = fileName; this.document = document; }
    }

    public static class Animation extends TLObject {
        /**
         * Animation has only the implicit no-argument constructor, so its fields stay null unless
         * set one by one; TDLib's generated classes also have a constructor that takes every
         * field.
         */
        public String fileName;
        public File animation;
    }

    public abstract static class MessageContent extends TLObject {
    }

    public static class MessageText extends MessageContent {
        public String text;
        public MessageText(String text) { this.text = text; }
    }

    public static class MessagePhoto extends MessageContent {
        public Photo photo;
        public String caption;
        public MessagePhoto(Photo photo, String caption) { this.photo = photo; this.caption = caption; }
    }

    public static class MessageAudio extends MessageContent {
        public Audio audio;
        public MessageAudio(Audio audio) { this.audio = audio; }
    }

    public static class MessageDocument extends MessageContent {
        public Document document;
        public String caption;
        public MessageDocument(Document document, String caption) { this.document = document; this.caption = caption; }
    }

    public static class MessageAnimation extends MessageContent {
        /**
         * MessageAnimation likewise has only the implicit constructor, unlike TDLib, where one
         * taking all fields is offered too.
         */
        public Animation animation;
        public String caption;
    }

    public static class MessageWebPage extends MessageContent {
        public String text;
        public MessageWebPage(String text) { this.text = text; }
    }

    public static class MessageChatAddParticipants extends MessageContent {
        public User[] participants;
        public MessageChatAddParticipants(User[] participants) { this.participants = participants; }
    }

    public static class MessageLocation extends MessageContent {
    }

    public static class MessageVideo extends MessageContent {
    }

    public static class MessageUnsupported extends MessageContent {
    }

    public abstract static class MessageEntity extends TLObject {
    }

    public abstract static class ReplyMarkup extends TLObject {
    }

    public static class ReplyMarkupShowKeyboard extends ReplyMarkup {
        public String[][] rows;
        public ReplyMarkupShowKeyboard() { }
        public ReplyMarkupShowKeyboard(String[][] rows) { this.rows = rows; }
    }

    // ---- input content

    public abstract static class InputFile extends TLObject {
    }

    public static class InputFileLocal extends InputFile {
        public String path;
        public InputFileLocal(String path) { this.path = path; }
    }

    public abstract static class InputMessageContent extends TLObject {
    }

    public static class InputMessageText extends InputMessageContent {
        public String text;
        public boolean disableWebPagePreview;
        public MessageEntity[] entities;
        public InputMessageText(String text, boolean disableWebPagePreview, MessageEntity[] entities) {
            this.text = text; this.disableWebPagePreview = disableWebPagePreview; this.entities = entities;
        }
    }

    public static class InputMessagePhoto extends InputMessageContent {
        public InputFile photo;
        public String caption;
        public InputMessagePhoto(InputFile photo, String caption) { this.photo = photo; this.caption = caption; }
    }

    public static class InputMessageAudio extends InputMessageContent {
        public InputFile audio;
        public int duration;
        public String title;
        public String performer;
        public InputMessageAudio(InputFile audio, int duration, String title, String performer) {
            this.audio = audio; this.duration = duration; this.title = title; this.performer = performer;
        }
    }

    public static class InputMessageLocation extends InputMessageContent {
        public double longitude;
        public double latitude;
        public InputMessageLocation() { }
        public InputMessageLocation(double longitude, double latitude) { this.longitude = longitude; this.latitude = latitude; }
    }

    public static class InputMessageDocument extends InputMessageContent {
    }

    // ---- updates

    public abstract static class Update extends TLObject {
    }

    public static class UpdateNewMessage extends Update {
        public Message message;
        public UpdateNewMessage(Message message) { this.message = message; }
    }

    public static class UpdateMessageContent extends Update {
        public long chatId;
        public int messageId;
        public MessageContent newContent;
        public UpdateMessageContent(long chatId, int messageId, MessageContent newContent) {
            this.chatId = chatId; this.messageId = messageId; this.newContent = newContent;
        }
    }

    public static class UpdateFile extends Update {
        public File file;
        public UpdateFile(File file) { this.file = file; }
    }

    // ---- functions

    public static class GetAuthState extends TLFunction {
    }

    public static class SetAuthPhoneNumber extends TLFunction {
        public String phoneNumber;
        public SetAuthPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    }

    public static class CheckAuthCode extends TLFunction {
        public String code;
        public CheckAuthCode(String code) { this.code = code; }
    }

    public static class CheckAuthPassword extends TLFunction {
        public String password;
        public CheckAuthPassword(String password) { this.password = password; }
    }

    public static class ResetAuth extends TLFunction {
    }

    public static class GetMe extends TLFunction {
    }

    public static class SearchUser extends TLFunction {
        public String username;
        public SearchUser(String username) { this.username = username; }
    }

    public static class GetChat extends TLFunction {
        public long chatId;
        public GetChat() { }
        public GetChat(long chatId) { this.chatId = chatId; }
    }

    public static class GetChats extends TLFunction {
        public int limit;
        /** The offsets are not kept: the app asks only for the first page. */
        public GetChats(long offsetOrder, long offsetChatId, int limit) { this.limit = limit; }
    }

    public static class GetChatHistory extends TLFunction {
        public long chatId;
        public int fromMessageId;
        public int offset;
        public int limit;
        public GetChatHistory(long chatId, int fromMessageId, int offset, int limit) {
            this.chatId = chatId; this.fromMessageId = fromMessageId; this.offset = offset; this.limit = limit;
        }
    }

    public static class GetGroupFull extends TLFunction {
        public int groupId;
    }

    public static class CreatePrivateChat extends TLFunction {
        public int userId;
        public CreatePrivateChat(int userId) { this.userId = userId; }
    }

    /**
     * AddChatParticipant, SendMessage, SendBotStartMessage and GetGroupFull have only the implicit
     * constructor here, so callers must set each field by hand, while TDLib also gives each of
     * them a constructor over all its fields.
     */
    public static class AddChatParticipant extends TLFunction {
        public long chatId;
        public int userId;
        public int forwardLimit;
    }

    public static class SendMessage extends TLFunction {
        public long chatId;
        public int replyToMessageId;
        public boolean disableNotification;
        public ReplyMarkup replyMarkup;
        public InputMessageContent message;
    }

    public static class SendBotStartMessage extends TLFunction {
        public int botUserId;
        public long chatId;
        public String parameter;
    }

    public static class DownloadFile extends TLFunction {
        public int fileId;
        public DownloadFile(int fileId) { this.fileId = fileId; }
    }
}
