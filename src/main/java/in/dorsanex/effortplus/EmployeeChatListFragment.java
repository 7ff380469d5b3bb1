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

/**
 * Chat list for either employees or contacts, chosen by the "employeechat" argument. Rows come
 * from a cursor handed in through setCursor. Column 0 is the row id, column 1 the remote id, and
 * columns 2 and 3 are name parts.
 */
public class EmployeeChatListFragment extends Fragment implements View.OnClickListener
{
    private String emptyMessage;

    private EmployeesChatActivity activity;
    private Context context;

    private RecyclerView recyclerView;
    private EmployeeChatAdapter adapter;
    private TextView emptyView;

    private SettingsCache settings;

    boolean working;
    boolean startWorkMandatory;

    private Long employeeId;
    private in.dorsanex.effortplus.dao.MqttMessagesDao chatStore;

    /**
     * Only the employeeChat flag goes into the arguments bundle. emptyMessage lives in a plain
     * field.
     */
    public static EmployeeChatListFragment newInstance(boolean employeeChat, String emptyMessage)
    {
        Bundle args = new Bundle();
        args.putBoolean("employeechat", employeeChat);
        EmployeeChatListFragment l = new EmployeeChatListFragment();
        l.emptyMessage = emptyMessage;
        l.setArguments(args);
        return l;
    }

    private void setEmptyVisible(boolean visible)
    {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** The latest cursor; an adapter that onCreateView builds later (again) takes it. */
    private Cursor pendingCursor;

    public void setCursor(Cursor cursor)
    {
        pendingCursor = cursor;
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(cursor);
    }

    public boolean isEmployeeChat() {
        return getArguments().getBoolean("employeechat", false);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getTag() == null) {
            return;
        }

        // The tag is column 0 of the tapped row, set in bind. It is mapped to an employee id
        // before the chat opens.
        Long remoteEmployeeId = (Long) v.getTag();
        Intent intent = new Intent(activity, EmployeeChatActivity.class);
        Long ized = 0l;
        ized = in.dorsanex.effortplus.dao.EmployeeRepository.getInstance(context).getEmpIdForRow(remoteEmployeeId);

        // In forward mode the pending messages go to the tapped employee. The action is cleared
        // first so a later tap does not forward them again. The group list passes true where this
        // passes false.
        if (activity.getIntent().getAction()!= null && EmployeesChatActivity.forwardExtra.equalsIgnoreCase(activity.getIntent().getAction())) {
            if (activity.getIntent().hasExtra(EmployeesChatActivity.forwardIdsExtra)) {
                activity.getIntent().setAction(null);
                AppUtils.forwardMessages(ized, activity.getIntent().getStringExtra(EmployeesChatActivity.forwardIdsExtra), false, context);
            }
        }

        // activeTab carries the loader id of the tab the user came from.
        int currentTab = isEmployeeChat() ? EmployeesChatActivity.employeesLoaderId : EmployeesChatActivity.contactsLoaderId;
        intent.putExtra(BaseColumns._ID, ized);
        intent.putExtra("activeTab", currentTab);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (EmployeesChatActivity) getActivity();
        context = activity.getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_employees_chat, container, false);
        settings = SettingsCache.getInstance(context);
        chatStore = in.dorsanex.effortplus.dao.MqttMessagesDao.getInstance(context);
        // The user's own employee id, 0 when unset, used to scope last-message lookups.
        employeeId = settings.getLong("employeeId", 0L);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, 1));

        emptyView = (TextView) view.findViewById(android.R.id.empty);

        adapter = new EmployeeChatAdapter();
        recyclerView.setAdapter(adapter);
        if (pendingCursor != null) {
            adapter.swapCursor(pendingCursor);
        }

        startWorkMandatory = settings.getBoolean("startWorkMandatoryForActivities", false);
        working = settings.getBoolean("working", false);

        return view;
    }

    /**
     * Holder for one row. Every row shares the fragment as its click listener, and the row's id
     * travels in the tag.
     */
    private class EmployeeChatHolder extends RecyclerView.ViewHolder
    {
        private TextView nameText;
        private TextView idText;
        private TextView timeText;
        private TextView badgeText;
        private TextView extraText;
        private LinearLayout itemLayout;

        public EmployeeChatHolder(View itemView)
        {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.employeeNameTextView);
            idText = (TextView) itemView.findViewById(R.id.employeeIdTextView);
            timeText = (TextView) itemView.findViewById(R.id.timedTextView);
            badgeText = (TextView) itemView.findViewById(R.id.badgeCount);
            extraText = (TextView) itemView.findViewById(R.id.extraInfoTextView);

            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            itemLayout.setOnClickListener(EmployeeChatListFragment.this);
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
                String name = cursor.getString(2) + " " + cursor.getString(3);
                nameText.setText(name);
                nameText.setTextColor(Color.BLACK);
            }

            if (idText != null) {
                String id = cursor.getString(1);
                // On the employee tab the second line shows the last message, trimmed, or blank.
                // On the contacts tab it shows column 1 as is.
                if (isEmployeeChat()) {
                    String employeeId = chatStore.getLastMessage(id, true, "" + EmployeeChatListFragment.this.employeeId);
                    id = android.text.TextUtils.isEmpty(employeeId) ? "" : employeeId.trim();
                }
                idText.setText(id);
                idText.setTextColor(Color.GRAY);
            }

            if (badgeText != null) {
                Long remoteEmpId = cursor.getLong(1);
                int unseenCount = chatStore.getUnseenCount(remoteEmpId, false);
                // INVISIBLE rather than GONE keeps the badge's space, so rows stay aligned.
                if (unseenCount > 0) {
                    badgeText.setVisibility(View.VISIBLE);
                } else {
                    badgeText.setVisibility(View.INVISIBLE);
                }

                badgeText.setText("" +unseenCount);
            }

            if (timeText != null) {
                Long remoteEmpId = cursor.getLong(1);
                Long timeLong = chatStore.getLastMessageTime("" + remoteEmpId, true, "" + EmployeeChatListFragment.this.employeeId);
                int unseenCount = chatStore.getUnseenCount(remoteEmpId, false);

                // With no messages the time is hidden. It turns green while any message is unseen.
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
                    timeText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private class EmployeeChatAdapter extends RecyclerView.Adapter
    {
        private Cursor cursor;

        public EmployeeChatAdapter() {
        }

        public EmployeeChatHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_employee_chat, parent, false);
            return new EmployeeChatHolder(view);
        }

        /**
         * The new cursor is installed and the list notified before the old one is closed, so
         * binding never reads a closed cursor. Close errors are ignored. A null or empty cursor
         * shows the empty message.
         */
        public void swapCursor(Cursor cursor)
        {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible((cursor == null) || (cursor.getCount() == 0));
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ignore) {
                }
            }
        }

        public void onBindHolder(EmployeeChatHolder holder, int pos)
        {
            if (cursor == null) {
                return;
            }
            // A closed cursor or a position out of range leaves the holder showing its previous
            // row.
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
            onBindHolder((EmployeeChatHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateHolder(parent, viewType);
        }
    }
}
