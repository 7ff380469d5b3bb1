/*
 * Lists chat groups from a cursor handed in through setCursor and shows them in a RecyclerView.
 * Each row shows the group name, the last message and its time, and an unread badge, all looked up
 * in MqttMessagesDao with the row's column 1 and the signed-in employee id. Tapping a row resolves
 * the group's remote id and opens EmployeeChatActivity in group mode. If the host was started to
 * forward messages, the tap first forwards them to that group. The host activity must be an
 * EmployeesChatActivity, and a cursor may arrive before the view exists.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.Date;

public class GroupChatListFragment extends Fragment implements View.OnClickListener
{
    /**
     * Set in onCreateView by a cast, which fails unless the host is an EmployeesChatActivity.
     */
    private EmployeesChatActivity activity;
    private Context context;

    private RecyclerView recyclerView;
    private GroupChatAdapter adapter;
    private TextView emptyView;

    private SettingsCache settings;

    /**
     * Read from settings with a default of 0, then passed as a string to the last-message queries.
     */
    private Long employeeId;
    private in.dorsanex.effortplus.dao.MqttMessagesDao chatStore;
    private in.dorsanex.effortplus.dao.ChatGroupDao groupStore;

    public static GroupChatListFragment newInstance()
    {
        Bundle args = new Bundle();
        GroupChatListFragment l = new GroupChatListFragment();
        l.setArguments(args);
        return l;
    }

    /**
     * Called from swapCursor, so the empty message tracks every cursor change.
     */
    private void setEmptyVisible(boolean visible)
    {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("No groups available");
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** The latest cursor; an adapter that onCreateView builds later (again) takes it. */
    private Cursor pendingCursor;

    /**
     * The cursor is always remembered. It is swapped in at once only when an adapter exists, and
     * that swap closes the adapter's previous cursor.
     */
    public void setCursor(Cursor cursor)
    {
        pendingCursor = cursor;
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onClick(View v)
    {
        // Only row layouts carry a tag, set in bind, so other views are ignored.
        if (v.getTag() == null) {
            return;
        }

        // The tag is the group's local id from column 0, mapped here to its remote id.
        Long groupId = (Long) v.getTag();
        Intent intent = new Intent(activity, EmployeeChatActivity.class);
        Long remoteGroupId = 0l;
        remoteGroupId = groupStore.getRemoteIdById(groupId);
        intent.setAction(EmployeeChatActivity.CHAT_TYPE_GROUP);

        // Forwarding needs both the forward action (compared ignoring case) and the ids extra.
        // Clearing the host intent's action means later taps just open the chat without forwarding
        // again.
        if (activity.getIntent().getAction() != null && EmployeesChatActivity.forwardExtra.equalsIgnoreCase(activity.getIntent().getAction())) {
            if (activity.getIntent().hasExtra(EmployeesChatActivity.forwardIdsExtra)) {
                activity.getIntent().setAction(null);
                AppUtils.forwardMessages(remoteGroupId, activity.getIntent().getStringExtra(EmployeesChatActivity.forwardIdsExtra), true, context);
            }
        }

        // The chat screen gets the remote group id under _ID, not the local one.
        intent.putExtra(BaseColumns._ID, remoteGroupId);
        intent.putExtra("activeTab", 1);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (EmployeesChatActivity) getActivity();
        context = activity.getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_employees_group_chat, container, false);
        settings = SettingsCache.getInstance(context);
        groupStore = in.dorsanex.effortplus.dao.ChatGroupDao.getInstance(context);
        employeeId = settings.getLong("employeeId", 0L);
        chatStore = in.dorsanex.effortplus.dao.MqttMessagesDao.getInstance(context);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, 1));

        emptyView = (TextView) view.findViewById(android.R.id.empty);

        adapter = new GroupChatAdapter();
        recyclerView.setAdapter(adapter);
        // Applies a cursor that arrived before this view was built, or rebuilt.
        if (pendingCursor != null) {
            adapter.swapCursor(pendingCursor);
        }

        return view;
    }

    private class GroupChatHolder extends RecyclerView.ViewHolder
    {
        private TextView nameText;
        private TextView idText;
        private TextView timeText;
        private TextView badgeText;
        private TextView extraText;
        private LinearLayout itemLayout;

        public GroupChatHolder(View itemView)
        {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.employeeNameTextView);
            idText = (TextView) itemView.findViewById(R.id.employeeIdTextView);
            timeText = (TextView) itemView.findViewById(R.id.timedTextView);
            badgeText = (TextView) itemView.findViewById(R.id.badgeCount);
            extraText = (TextView) itemView.findViewById(R.id.extraInfoTextView);

            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            // Every row shares the fragment as its click listener, and onClick tells rows apart by
            // their tags.
            itemLayout.setOnClickListener(GroupChatListFragment.this);
        }

        public void bind(Cursor cursor)
        {
            if (cursor == null) {
                return;
            }

            if (itemLayout != null) {
                itemLayout.setTag(cursor.getLong(0));
            }

            if (nameText != null) {
                // Column 2 is the group name and column 1 the group key used for message lookups.
                String name = cursor.getString(2);
                nameText.setText(name);
                nameText.setTextColor(Color.BLACK);
            }

            if (idText != null) {
                String id = cursor.getString(1);
                String employeeId = chatStore.getLastMessage(id, false, "" + GroupChatListFragment.this.employeeId);
                // A null or empty last message shows as blank; otherwise it is trimmed.
                id = android.text.TextUtils.isEmpty(employeeId) ? "" : employeeId.trim();
                idText.setText(id);
                idText.setTextColor(Color.GRAY);
            }

            if (badgeText != null) {
                Long remoteEmpId = cursor.getLong(1);
                int unseenCount = chatStore.getUnseenCount(remoteEmpId, true);
                if (unseenCount > 0) {
                    badgeText.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the badge's space so rows stay aligned; the count text is
                    // set even when it is zero.
                    badgeText.setVisibility(View.INVISIBLE);
                }

                badgeText.setText("" +unseenCount);
            }

            if (timeText != null) {
                Long remoteEmpId = cursor.getLong(1);
                Long timeLong = chatStore.getLastMessageTime("" + remoteEmpId, false, "" + GroupChatListFragment.this.employeeId);
                // Unread messages are counted again here so the time can turn green when any are
                // unseen.
                int unseenCount = chatStore.getUnseenCount(remoteEmpId, true);

                if (timeLong != null) {
                    timeText.setVisibility(View.VISIBLE);
                    String time = AppUtils.formatChatTime(new Date(timeLong));
                    timeText.setText(time);
                    if (unseenCount > 0) {
                        timeText.setTextColor(getResources().getColor(R.color.green_color_chat));
                    } else {
                        timeText.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    // A group with no messages hides its time but keeps the space.
                    timeText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private class GroupChatAdapter extends RecyclerView.Adapter
    {
        private Cursor cursor;

        public GroupChatAdapter() {
        }

        public GroupChatHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_employee_group_chat, parent, false);
            return new GroupChatHolder(view);
        }

        public void swapCursor(Cursor cursor)
        {
            // The new cursor is installed and the list refreshed before the old one is closed, so
            // binding never reads a closed cursor. Errors while closing are ignored.
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            // A null or empty cursor shows the "No groups available" message.
            setEmptyVisible((cursor == null) || (cursor.getCount() == 0));
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ignore) {
                }
            }
        }

        public void onBindHolder(GroupChatHolder holder, int pos)
        {
            if (cursor == null) {
                return;
            }
            // A closed cursor or a position it cannot reach leaves the holder as it was.
            if (!cursor.isClosed() && cursor.moveToPosition(pos)) {
                holder.bind(cursor);
            }
        }

        @Override
        public int getItemCount()
        {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The adapter is raw-typed, so these overrides cast and forward to the typed methods.
            onBindHolder((GroupChatHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateHolder(parent, viewType);
        }
    }
}
