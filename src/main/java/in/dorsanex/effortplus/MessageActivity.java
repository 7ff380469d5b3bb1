/*
 * Loads one message through MessageDao and displays its text and received time. An "id" extra that
 * is absent or 0 selects the latest message instead. Showing the message marks it read at once.
 * The delete action only flags it through markMessageDeleted and closes the screen. If the lookup
 * returns null, a toast is shown and the activity finishes before any view is filled.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.model.ChatMessage;

/**
 * Shows one server message (extra "id"), or the latest one when opened from the new-message
 * notification, and marks it read. The menu deletes it; the deletion is sent on the next sync.
 */
public class MessageActivity extends ThemedActivity {
    private MessageDao messageDao;
    private ChatMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Message");
        messageDao = MessageDao.getInstance(getApplicationContext());
        long id = getIntent().getLongExtra("id", 0L);
        // 0L serves as the no-id value, so a message whose id is 0 can't be opened by id.
        message = id != 0L ? messageDao.getMessage(id) : messageDao.getLatestMessage();
        if (message == null) {
            Toast.makeText(this, "This message is no longer available.", Toast.LENGTH_LONG).show();
            finish();
            // Returning here keeps the views and the read flag below from being touched for a
            // missing message.
            return;
        }
        ((TextView) findViewById(R.id.messageTextView)).setText(message.getText());
        ((TextView) findViewById(R.id.messageTimeTextView)).setText(message.getLocalCreationTime() == null ? null
                : "Received " + AppUtils.getDateTimeFormat(this).format(message.getLocalCreationTime()));
        // Runs on every onCreate, so the message is marked read again whenever the activity is
        // recreated.
        messageDao.setRead(message.getId(), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_delete_message) {
            // Only a delete mark is stored. MessagesActivity's query hides rows whose deleted
            // column is neither NULL nor 'false'.
            messageDao.markMessageDeleted(message.getId());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
