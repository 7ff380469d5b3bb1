/*
 * Shows non-deleted rows of the messages table through a cursor adapter. Its binder prints the
 * text, in bold while the read column isn't "true", and the formatted remote creation time.
 * loadMessages runs the query and swaps the cursor. It runs on every resume, so messages read or
 * deleted in MessageActivity lose their bold or vanish on return, and it runs again after the
 * mark-all-read action. A row tap passes the row _id to MessageActivity as "id".
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.MessageDao;

import java.util.Date;

/** Lists the messages the server sent (MessageDao), newest first, unread ones in bold; a row opens MessageActivity. */
public class MessagesActivity extends ThemedActivity {
    private SimpleCursorAdapter adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "Messages" : title);
        list = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_messages);
        list.setEmptyView(findViewById(android.R.id.empty));
        // Null cursor until loadMessages runs in onResume. text feeds text1 and
        // remote_creation_time feeds text2, which decides the columnIndex the binder sees.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"text", "remote_creation_time"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView textView = (TextView) view;
                if (view.getId() == android.R.id.text1) {
                    textView.setText(cursor.getString(columnIndex));
                    // The typeface is set on every bind because list rows are recycled; a row
                    // reused from an unread one would otherwise keep its bold style. Any read
                    // value other than "true", NULL included, shows bold.
                    textView.setTypeface(null, "true".equals(cursor.getString(cursor.getColumnIndex("read"))) ? Typeface.NORMAL : Typeface.BOLD);
                } else {
                    // Null or unparseable times leave the second line empty.
                    Date time = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
                    textView.setText(time == null ? null : AppUtils.getDateTimeFormat(MessagesActivity.this).format(time));
                }
                return true;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id here is the cursor's _id column, which is why loadMessages selects _id.
                startActivity(new Intent(MessagesActivity.this, MessageActivity.class).putExtra("id", id));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_mark_all_read) {
            // Marks every message read in the store, then requeries so the bold styling clears at
            // once.
            MessageDao.getInstance(getApplicationContext()).markAllRead(true);
            loadMessages();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadMessages() {
        // deleted holds text, and NULL or 'false' count as live; the IS NULL test is needed
        // because NULL = 'false' doesn't match in SQL. changeCursor also closes the previous
        // cursor on each reload.
        adapter.changeCursor(CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT _id, text, remote_creation_time, read FROM messages WHERE deleted IS NULL OR deleted = 'false'"
                        + " ORDER BY remote_creation_time DESC", null));
    }
}
