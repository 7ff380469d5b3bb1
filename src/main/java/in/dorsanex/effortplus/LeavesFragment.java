/*
 * Shows leave records in a RecyclerView, one row per Cursor row, with an empty-state text when
 * there are none. The host LeavesActivity supplies the data. onCreateView sets up the list and
 * calls the host's initLeavesLoader, and the cursor then arrives through setCursor, which swaps it
 * into LeavesAdapter. Each row becomes a LeaveRecord, and LeaveViewHolder fills status, employee,
 * type and dates from shared stores and settings. Tapping a row opens LeaveActivity with the
 * record's local id.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LeaveStatusNames;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.LeaveRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LeavesFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context of the host, used for the singleton stores and settings.
     */
    private Context context;
    private LeavesActivity activity;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private String emptyMessage;
    private LeavesListener listener;
    /**
     * dateFormat is used for half-day text in mode 3; rangeFormat is used for the plain from-to
     * range.
     */
    private SimpleDateFormat dateFormat, rangeFormat;
    private LeavesAdapter adapter;
    private SettingsCache preferences;
    private EmployeeRepository employeeManager;
    /**
     * Singular label for employees read from settings, defaulting to "Employee".
     */
    private String employeeLabel;
    private EntityStore entityStore;
    private LeaveStatusNames leaveStatusNames;
    private LeaveDao leaveDao;

    /**
     * The message is kept both in the field and in the arguments. After the system recreates the
     * fragment the field is empty, and onCreateView falls back to the "emptyMessage" argument.
     */
    public static LeavesFragment newInstance(boolean mine, String emptyMessage) {
        Bundle args = new Bundle();
        args.putBoolean("myleaves", mine);
        args.putString("emptyMessage", emptyMessage);
        final LeavesFragment fragment = new LeavesFragment();
        fragment.emptyMessage = emptyMessage;
        fragment.setArguments(args);
        return fragment;
    }

    private void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A cursor delivered before onCreateView has built the adapter is dropped, so delivery relies
     * on the loader being started from onCreateView.
     */
    public void setCursor(Cursor cursor) {
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Only rows bound by LeaveViewHolder carry a tag, the record's local id as a Long;
        // untagged views are ignored.
        if (v.getTag() == null) {
            return;
        }
        final long localId = (long) v.getTag();
        final Intent intent = new Intent(activity, LeaveActivity.class);
        intent.putExtra("_id", localId);
        startActivity(intent);
    }

    /**
     * The host activity must be a LeavesActivity, which also serves as the LeavesListener. initLeavesLoader
     * runs each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = ((LeavesActivity) getActivity());
        context = activity.getApplicationContext();
        final View view = inflater.inflate(R.layout.fragment_leaves, container, false);
        leaveStatusNames = LeaveStatusNames.getInstance(context);
        preferences = SettingsCache.getInstance(context);
        rangeFormat = AppUtils.getRangeFormat(context);
        entityStore = EntityStore.getInstance(context);
        employeeManager = EmployeeRepository.getInstance(context);
        leaveDao = LeaveDao.getInstance(context);
        dateFormat = AppUtils.getDateFormat(context);
        employeeLabel = preferences.getPlainText("label_employee_singular", "Employee");
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        if (emptyMessage == null && getArguments() != null) {
            emptyMessage = getArguments().getString("emptyMessage");
        }
        emptyView.setText(emptyMessage);
        // The adapter starts with no cursor and zero rows until setCursor is called.
        adapter = new LeavesAdapter();
        recyclerView.setAdapter(adapter);
        listener = activity;
        listener.initLeavesLoader();
        return view;
    }

    private class LeaveViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView, typeView, statusView, empView;
        private LinearLayout itemLayout;

        /**
         * Row clicks go to the fragment's onClick, which reads the tag set in bind.
         */
        public LeaveViewHolder(View itemView) {
            super(itemView);
            statusView = (TextView) itemView.findViewById(R.id.statusTextView);
            empView = (TextView) itemView.findViewById(R.id.empTextView);
            typeView = (TextView) itemView.findViewById(R.id.leaveTypeTextView);
            timeView = (TextView) itemView.findViewById(R.id.timeTextView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            itemLayout.setOnClickListener(LeavesFragment.this);
        }

        public void bind(LeaveRecord leave) {
            if (leave == null) {
                return;
            }
            if (itemLayout != null) {
                itemLayout.setTag(leave.getLocalId());
            }
            if (statusView != null) {
                // Cancellation overrides the status: fixed red text replaces the status name
                // looked up by code.
                if(leave.isCancelled()){
                    statusView.setTextColor(getResources().getColor(R.color.red));
                    statusView.setText("Leave cancelled");
                }
                else {
                    statusView.setTextColor(getResources().getColor(R.color.black));
                    statusView.setText(leaveStatusNames.getStatusName(leave.getStatus()));
                }
            }

            // A nonzero employee id on the record names that employee; otherwise the id saved in
            // settings under "employeeId" is used. An unknown name gives empty text rather than a
            // bare label.
            if (empView != null) {
                Long employeeId = leave.getEmployeeId();
                if (employeeId != null && employeeId != 0) {
                    final String employeeName = employeeManager.getEmployeeNameById(employeeId);
                    empView.setText(!TextUtils.isEmpty(employeeName) ? employeeLabel + ": " + employeeName : "");
                } else {
                    Long myId = preferences.getLongOrNull("employeeId");
                    if (myId != null && myId != 0) {
                        final String employeeName = employeeManager.getEmployeeNameById(myId);
                        empView.setText(!TextUtils.isEmpty(employeeName) ? employeeLabel + ": " + employeeName : "");
                    }
                }
            }
            if (typeView != null) {
                // A null type id shows "None" and 0 shows "Leave"; any other id resolves to its
                // list identifier, leaving only "Type: " when that is empty.
                Long typeId = leave.getLeaveTypeId();
                if (typeId != null) {
                    if (typeId != 0) {
                        final String listIdentifier = entityStore.getListIdentifier(typeId);
                        typeView.setText("Type: " + (!TextUtils.isEmpty(listIdentifier) ? listIdentifier : ""));
                    } else {
                        typeView.setText("Type: Leave");
                    }
                } else {
                    typeView.setText("Type: None");
                }
            }
            // leaveApplyMode is read from settings for each bound row, defaulting to 1 when unset.
            SettingsCache preferences = SettingsCache.getInstance(EffortApplication.getInstance().getApplicationContext());
            int leaveApplyMode = preferences.getInt("leaveApplyMode", 1);
            if (timeView != null) {
                Date fromDate = leave.getFromDate();
                Date toDate = leave.getToDate();
                Integer start = leave.getFromHalfDay();
                Integer end = leave.getToHalfDay();
                // Mode 3 shows which half of the first and last day is taken.
                if (leaveApplyMode == 3 && start != null && end != null) {
                    String to = null;
                    // Half-day codes are 0 for a full day, 1 for the first half and 2 for the
                    // second half. Example: start 1 and end 2 give "<from> first half - <to>
                    // second half", with dates in dateFormat.
                    if (start == 0) {
                        to = dateFormat.format(fromDate) + " full day";
                    } else if (start == 1) {
                        to = dateFormat.format(fromDate) + " first half";
                    } else if (start == 2) {
                        to = dateFormat.format(fromDate) + " second half";
                    }

                    if (end == 0) {
                        timeView.setText(to + " - " + dateFormat.format(toDate) + " full day ");
                    } else if (end == 1) {
                        timeView.setText(to + " - " + dateFormat.format(toDate) + "  first half");
                    } else if (end == 2) {
                        timeView.setText(to + " - " + dateFormat.format(toDate) + "  second half");
                    } else {
                        // An end code outside 0 to 2 leaves the time text unchanged.
                        return;
                    }
                } else {
                    // Any other mode, or a missing half-day code, shows only the two dates in
                    // rangeFormat.
                    timeView.setText(rangeFormat.format(fromDate) + " - " + rangeFormat.format(toDate));
                }
            }
        }
    }

    /**
     * A raw RecyclerView.Adapter whose typed helpers, createHolder and bindHolder, do the work
     * behind onCreateViewHolder and onBindViewHolder.
     */
    private class LeavesAdapter extends RecyclerView.Adapter {
        private Cursor cursor;

        public LeavesAdapter() {
        }

        public LeaveViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_leave, parent, false);
            return new LeaveViewHolder(view);
        }

        /**
         * Replaces the cursor without closing the previous one and refreshes the whole list. Shows
         * the empty view when the new cursor is null or has no rows.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
        }

        /**
         * A closed cursor, or a position it cannot reach, leaves the holder with its earlier
         * contents; otherwise a fresh LeaveRecord is loaded from the current row.
         */
        public void bindHolder(LeaveViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                final LeaveRecord record = new LeaveRecord();
                record.loadFromCursor(cursor);
                holder.bind(record);
            }
        }

        @Override
        public int getItemCount() {
            // No cursor yet means zero rows.
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LeaveViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
