/*
 * Keeps a queue of outgoing text messages in the sim_card_change_messages table, each row holding
 * a receiver number, a body and a status stored as the text "false" while pending. saveMessage
 * appends a row, getPendingMessages reads pending rows back as SimChangeMessage objects oldest
 * first, and deleteMessage drops one by its id. All three are synchronized on the one shared
 * instance and use getCacheAlternate().
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SimChangeMessage;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class SimCardChangeStore {
    private static SimCardChangeStore instance;
    private Context context;

    private SimCardChangeStore(Context context) {
        this.context = context;
    }

    /**
     * Lazily builds the single instance; only the first caller's Context is kept.
     */
    public static synchronized SimCardChangeStore getInstance(Context context) {
        if (instance == null) {
            instance = new SimCardChangeStore(context);
        }
        return instance;
    }

    public synchronized List<SimChangeMessage> getPendingMessages() {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        List<SimChangeMessage> messages = new ArrayList<SimChangeMessage>();
        Cursor cursor = null;
        try {
            // The filter matches the literal text "false" written by saveMessage, so rows with any
            // other status are left out; ordering by _id returns messages in insertion order.
            cursor = cacheAlternate.query("sim_card_change_messages", EffortProvider.SimCardChangeMessages.ALL_COLUMNS,
                    "status = ?", new String[]{"false"},
                    null, null, "_id");
            // Only presizes the list; when nothing is pending the empty list from above is
            // returned, never null.
            if (cursor.getCount() > 0) {
                messages = new ArrayList<SimChangeMessage>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                SimChangeMessage message = new SimChangeMessage();
                message.readFromCursor(cursor);
                messages.add(message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /** Queues a message for BackgroundSmsSendService: pending until SMSTheftReceiver hears it was sent. */
    public synchronized void saveMessage(String receiverNumber, String messageBody) {
        ContentValues values = new ContentValues();
        values.put("receiver_number", receiverNumber);
        values.put("message_body", messageBody);
        // Nothing in this class changes the status afterwards, so a row leaves the pending list
        // here only when deleteMessage removes it.
        values.put("status", "false");
        CacheManager.getInstance(context).getCacheAlternate().insert("sim_card_change_messages", null, values);
    }

    public synchronized void deleteMessage(SimChangeMessage message) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        // The id is turned into a string so it can be passed as a bind argument.
        cacheAlternate.delete("sim_card_change_messages", "_id = ?", new String[]{message.getId() + ""});

    }


}
