/*
 * Lists the workflow history entries of one form, whose id comes from the host
 * WorkFlowDetailsActivity. onCreateView builds the list and starts loader 0, a CursorLoader that
 * queries the provider's workflow table for that form. onLoadFinished passes the resulting cursor
 * to HistoryAdapter, which turns each row into a WorkFlowEntry and lets the view holder choose the
 * action labels from its status. refresh restarts the same loader to pick up changes.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.WorkFlowEntry;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;

public class WorkFlowHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, Refreshable {
    private TextView emptyView;
    private RecyclerView recyclerView;
    private Context context;
    private WorkFlowDetailsActivity activity;
    private SimpleDateFormat dateFormat;
    private HistoryAdapter adapter;

    /**
     * Receives true when the adapter has no rows, which makes the empty view visible; otherwise
     * the empty view is hidden.
     */
    private void updateEmptyView(boolean hide) {
        emptyView.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    /**
     * Once data arrives, the empty text switches from the loading message to the no-history
     * message, whether or not there are rows.
     */
    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        emptyView.setText(getResources().getString(R.string.no_work_flow_history));
        adapter.swapCursor(data);
    }

    @Override
    public void refresh() {
        // activity stays null until onCreateView runs, so a refresh before that is ignored.
        if (activity != null) {
            activity.getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        // The second argument excludes rows with status 0; no sort order is given, so rows come in
        // whatever order the provider returns them.
        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(context,
                EffortProvider.WorkFlowQuery.CONTENT_URI, EffortProvider.WorkFlowQuery.PROJECTION,
                "local_form_id = ? AND status != ?",
                new String[]{activity.getLocalFormId() + "", "0"}, null);
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (WorkFlowDetailsActivity) getActivity();
        context = activity.getApplicationContext();
        View root = inflater.inflate(R.layout.fragment_work_flow_detail_history, container, false);
        emptyView = (TextView) root.findViewById(android.R.id.empty);
        // Built once per view and shared by every holder to format the approved-on and
        // submitted-on dates.
        dateFormat = AppUtils.getDateFormat(context);
        adapter = new HistoryAdapter();
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.getSupportLoaderManager().initLoader(0, null, this);
        return root;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        adapter.swapCursor(null);
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView approvedByView, approvedOnView, remarksView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            approvedByView = (TextView) itemView.findViewById(R.id.approvedByTextView);
            approvedOnView = (TextView) itemView.findViewById(R.id.approvedOnTextView);
            remarksView = (TextView) itemView.findViewById(R.id.remarksTextView);
        }

        public void bind(WorkFlowEntry workFlowEntry) {
            if (workFlowEntry == null) {
                return;
            }
            // The label and the value are built separately: the status chooses the label, and the
            // value defaults to approvedBy, or to an empty string when approvedBy is null.
            String approvedByText = "", approvedByValue = "";
            long status = workFlowEntry.getStatus();
            if (workFlowEntry.getApprovedBy() != null) {
                approvedByValue = workFlowEntry.getApprovedBy();
            }
            // Status 1 is approved, 3 cancelled, -1 rejected, 2 resubmitted and 0 submitted; any
            // other status leaves the label empty but still shows the value.
            if (status == 1) {
                approvedByText = "Approved by: ";
            } else if (status == 3) {
                approvedByText = "Cancelled by: ";
            } else if (status == -1) {
                approvedByText = "Rejected by: ";
            } else if(status == 2) {
                approvedByText = "Resubmitted by: ";
            } else if (status == 0) {
                approvedByText = "Submitted by: ";
                // For a submission the value becomes the submitter's name followed by the code in
                // parentheses, giving "Submitted by: name(code)".
                approvedByValue = workFlowEntry.getSubmittedBy() + "(" + workFlowEntry.getSubmittedByCode() + ")";
            }
            // A system remark equal, ignoring case, to either of the two system phrases replaces
            // the person shown, whatever the status.
            if (!TextUtils.isEmpty(workFlowEntry.getSystemRemarks()) && (workFlowEntry.getSystemRemarks().equalsIgnoreCase("Rejected by the system") || workFlowEntry.getSystemRemarks().equalsIgnoreCase("Cancelled by the system"))) {
                approvedByValue = workFlowEntry.getSystemRemarks();
            }
            approvedByView.setText(approvedByText + approvedByValue);
            String approvedOnText = "", approvedOnValue = "";
            // Without an approvedOn date the value stays empty, except for status 0, which uses
            // submittedOn instead.
            if (workFlowEntry.getApprovedOn() != null) {
                approvedOnValue = dateFormat.format(workFlowEntry.getApprovedOn());
            }
            if (status == 1) {
                approvedOnText = "Approved on: ";
            } else if (status == 3) {
                approvedOnText = "Cancelled on: ";
            } else if (status == -1) {
                approvedOnText = "Rejected on: ";
            } else if(status == 2) {
                approvedOnText = "Resubmitted on: ";
            } else if (status == 0) {
                approvedOnText = "Submitted on: ";
                approvedOnValue = dateFormat.format(workFlowEntry.getSubmittedOn());
            }
            approvedOnView.setText(approvedOnText + approvedOnValue);
            remarksView.setText(workFlowEntry.getRemarks());
        }
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private Cursor cursor;

        public HistoryAdapter() {
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_work_flow_details, parent, false);
            return new HistoryViewHolder(view);
        }

        /**
         * The new cursor is installed and the list notified before the old cursor is closed, so no
         * bind reads a closed cursor; errors from close are swallowed.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            updateEmptyView(this.cursor == null || this.cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // If the cursor is closed or the position is past its end, the holder keeps its
            // previous contents.
            if (cursor.isClosed() || !cursor.moveToPosition(position)) {
                return;
            }
            WorkFlowEntry workFlowEntry = new WorkFlowEntry();
            workFlowEntry.fillFromCursor(cursor);
            holder.bind(workFlowEntry);
        }

        @Override
        public int getItemCount() {
            // No cursor means no rows; swapCursor has already shown the empty view in that case.
            if (cursor == null) {
                return 0;
            }

            return cursor.getCount();
        }
    }
}
