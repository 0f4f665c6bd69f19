package dranofen.infodesk.mini_browser.telegram.client.Managers;

import java.util.HashMap;

/**
 * The last known message id per chat, used as the message to reply to and as the start of a history request.
 * 0 when the chat's last message is not known.
 */
public class LastMessageRegistry {
    private final HashMap<Long, Integer> mLastIds = new HashMap<>();

    public synchronized void setLastMessageId(long chatId, int messageId) {
        this.mLastIds.put(chatId, messageId);
    }

    public synchronized int getLastMessageId(long chatId) {
        Integer id = this.mLastIds.get(chatId);
        return id == null ? 0 : id;
    }
}
