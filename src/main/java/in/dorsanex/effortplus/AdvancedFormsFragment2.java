/*
 * Shows a two-section list of submitted workflow forms: those waiting for the user's approval and
 * the user's own requests, each under a header with pending, approved and rejected counts. The
 * header counts come from a direct grouped SQL query in loadCounts. The rows come from a
 * CursorLoader on the forms provider whose selection repeats the same filters and adds the section
 * and check-in conditions. The adapter places the two headers around the cursor rows and relies on
 * the loader's is_in_group DESC order to put approval rows first. Tapping a header button flips
 * that section's flag, and refresh then reruns both the counts and the loader.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.FormListItem;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Only AdvancedFormsActivity can host this fragment, since onAttach and onCreateView cast to it;
 * the search text, forms label, date format and card click listener all come from that activity.
 */
public class AdvancedFormsFragment2 extends Fragment implements LoaderManager.LoaderCallbacks, Refreshable {
    private RecyclerView recyclerView;
    private AdvancedFormsAdapter adapter;
    private TextView emptyView;
    /**
     * Set in onAttach and onCreateView and cleared in onDetach; refresh and showCursor skip their
     * work while it is null.
     */
    private AdvancedFormsActivity activity;
    private Context context;
    /**
     * Read from the host intent's localCheckinId extra; a zero or negative value adds no check-in
     * condition to the loader's selection.
     */
    private Long checkinId;
    /**
     * A comma-separated value list placed directly inside an IN clause, so it must already be
     * valid SQL list text; it is set only when the intent carries formGroupingIds.
     */
    private String formSpecIds;
    /**
     * Header figures written by loadCounts and read by onBindViewHolder; the approvals group
     * counts is_in_group = 1 rows, and the requests group counts every other non-null group.
     */
    private int approvalsTotal;
    private int pendingApprovals;
    private int approvedApprovals;
    private int rejectedApprovals;
    private int requestsTotal;
    private int pendingRequests;
    private int approvedRequests;
    private int rejectedRequests;
    /**
     * When a flag is true, onCreateLoader leaves that section's is_in_group value out of the IN
     * list, so the section's rows drop out of the list while its header and counts remain.
     */
    private boolean approvalsExpanded;
    private boolean requestsExpanded;

    public static AdvancedFormsFragment2 newInstance() {
        return new AdvancedFormsFragment2();
    }

    private void hideEmptyView(boolean hide) {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Recomputes all eight header counters from one grouped query on the calling thread, then
     * passes the pending approvals figure to the activity title.
     */
    private void loadCounts() {
        // All counters are reset first, because the loop below only touches the groups that appear
        // in the result.
        approvalsTotal = 0;
        pendingApprovals = 0;
        approvedApprovals = 0;
        rejectedApprovals = 0;
        requestsTotal = 0;
        pendingRequests = 0;
        approvedRequests = 0;
        rejectedRequests = 0;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        // Uses the same filters as the loader's selection but no is_in_group or check-in
        // condition, so the headers count every matching form whatever the expand flags are. The
        // LIKE placeholder is added only when there is search text, which matches the argument
        // array built below.
        String query = "SELECT work_flow_status.is_in_group, work_flow_status.status, COUNT(forms._id)"
                + " FROM forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
                + " LEFT OUTER JOIN work_flow_entity_mappings ON form_specs.unique_id = work_flow_entity_mappings.mapping_entity_id"
                + " LEFT OUTER JOIN work_flow_specs ON work_flow_entity_mappings.work_flow_id = work_flow_specs._id"
                + " LEFT OUTER JOIN work_flow_status ON forms._id = work_flow_status.local_form_id"
                + " WHERE is_system_defined = 0 AND form_specs.is_online_form = 'false' AND forms.temporary = 'false'"
                + " AND forms.draft = 'false' AND work_flow_status.status IS NOT NULL"
                + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
                + (TextUtils.isEmpty(formSpecIds) ? "" : " AND form_spec_unique_id IN (" + formSpecIds + ")")
                + " GROUP BY work_flow_status.is_in_group, work_flow_status.status";
        Cursor cursor = null;
        try {
            // The search text is wrapped in % on both sides, so the text ab matches any identifier
            // that contains ab.
            cursor = databaseWrapper.rawQuery(query, TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{"%" + activity.getQuery() + "%"});
            while (cursor.moveToNext()) {
                // A group with a null is_in_group or a null status cannot be placed in a section,
                // so it is dropped.
                if (cursor.isNull(0) || cursor.isNull(1)) {
                    continue;
                }
                long status = cursor.getLong(1);
                // is_in_group = 1 marks forms waiting for my approval, anything else my own requests
                if (cursor.getLong(0) == 1) {
                    approvalsTotal += cursor.getInt(2);
                    // Status 0 and 2 both count as pending, 1 as approved and -1 as rejected; any
                    // other status adds to the total only. For example, the rows (1,0,2), (1,2,1)
                    // and (1,1,4) give approvalsTotal 7 and pendingApprovals 3.
                    if (status == 0 || status == 2) {
                        pendingApprovals += cursor.getInt(2);
                    } else if (status == 1) {
                        approvedApprovals = cursor.getInt(2);
                    } else if (status == -1) {
                        rejectedApprovals = cursor.getInt(2);
                    }
                } else {
                    // Any is_in_group value other than 1, including 0, goes into the requests
                    // group.
                    requestsTotal += cursor.getInt(2);
                    if (status == 0 || status == 2) {
                        pendingRequests += cursor.getInt(2);
                    } else if (status == 1) {
                        approvedRequests = cursor.getInt(2);
                    } else if (status == -1) {
                        rejectedRequests = cursor.getInt(2);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        activity.updateApprovalsTitle(pendingApprovals);
    }

    /**
     * Called from onLoadFinished. Once the fragment is detached it does nothing; otherwise it sets
     * the empty text from the activity's forms label and hands the cursor to the adapter, which
     * closes the previous cursor.
     */
    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        if (activity == null) return;
        emptyView.setText("No draft " + activity.getFormsLabel().toLowerCase() + ".");
        adapter.swapCursor(data);
    }

    @Override
    public void refresh() {
        // Counts are reloaded before loader 3 restarts, so the fields are already current when the
        // new cursor's notifyDataSetChanged rebinds the headers.
        if (activity != null) {
            loadCounts();
            activity.getSupportLoaderManager().restartLoader(3, null, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is any other kind of activity.
        this.activity = (AdvancedFormsActivity) activity;
        // This application context is the one passed to the loader, the counts query and
        // FormListItem.fillFromCursor.
        this.context = this.activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows the loading text while the query runs; showCursor replaces it when the data
        // arrives.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        // With both flags false the clause is IN(1,0). With both true the list is empty and the
        // clause becomes IN(), which SQLite accepts and which matches no rows.
        List<Long> isInGroup = new ArrayList<>();
        if (!approvalsExpanded) {
            isInGroup.add(1L);
        }
        if (!requestsExpanded) {
            isInGroup.add(0L);
        }
        // The check-in id is appended as a literal, while the search term goes through the single
        // ? argument, so the argument array has at most one element.
        String selection = "is_system_defined = 0 AND form_specs.is_online_form = 'false' AND forms.temporary = 'false'"
                + " AND forms.draft = 'false' AND work_flow_status.status IS NOT NULL"
                + " AND work_flow_status.is_in_group IN("
                + TextUtils.join(",", isInGroup)
                + ")"
                + ((checkinId == null || checkinId <= 0) ? "" : " AND forms.checkin_id = " + checkinId)
                + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
                + (TextUtils.isEmpty(formSpecIds) ? "" : " AND form_spec_unique_id IN (" + formSpecIds + ")");
        // Sorting by is_in_group DESC puts every approval row before the request rows, and the
        // adapter's position arithmetic depends on that; within a section the newest remote
        // modification comes first, then the newest local one.
        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(context,
                EffortProvider.FormsQuery.CONTENT_URI, EffortProvider.FormsQuery.PROJECTION, selection,
                TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{"%" + activity.getQuery() + "%"},
                "work_flow_status.is_in_group DESC, forms.remote_modification_time DESC, forms.local_modification_time DESC");
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_forms_all, container, false);
        // Reads the host activity again, repeating what onAttach set.
        activity = (AdvancedFormsActivity) getActivity();
        context = activity.getApplicationContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        checkinId = 0L;
        // A missing extra gives 0, which turns off the check-in filter.
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId", 0);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        adapter = new AdvancedFormsAdapter();
        recyclerView.setAdapter(adapter);
        if (getActivity().getIntent().hasExtra("formGroupingIds")) {
            formSpecIds = ((AdvancedFormsActivity) getActivity()).getFormGroupingName();
        }
        // Counts are loaded before the loader starts, so the headers have figures on their first
        // bind; initLoader reuses loader 3 and its cursor if that loader already exists.
        loadCounts();
        activity.getSupportLoaderManager().initLoader(3, null, this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        this.context = null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // swapCursor(null) releases and closes the adapter's current cursor and resets both
        // section counts to zero.
        adapter.swapCursor(null);
    }

    /**
     * Stored as the tag of each header's expand button to record which flag a click toggles.
     */
    enum ApprovalSection {
        APPROVALS, REQUESTS
    }

    /**
     * Shows the cursor rows plus two header rows; approvalCount and requestCount are recomputed on
     * every swap so that onBindViewHolder can find the second header.
     */
    private class AdvancedFormsAdapter extends RecyclerView.Adapter<AdvancedFormsViewHolder> {
        private Cursor cursor;
        private int approvalCount;
        private int requestCount;

        public AdvancedFormsAdapter() {
        }

        @Override
        public AdvancedFormsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_advanced_form_approval, parent, false);
            return new AdvancedFormsViewHolder(view);
        }

        /**
         * Walks the whole new cursor once to count the rows in each section before notifying, so
         * positions are consistent when rebinding starts. The old cursor is closed only after the
         * new one is installed, and any error from close is ignored.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            approvalCount = 0;
            requestCount = 0;
            if (this.cursor != null && this.cursor.getCount() > 0) {
                for (int i = 0; i < this.cursor.getCount(); i++) {
                    this.cursor.moveToPosition(i);
                    // Values other than 0 and 1 count toward neither section.
                    long isInGroup = this.cursor.getLong(this.cursor.getColumnIndex("is_in_group"));
                    if (isInGroup == 1) {
                        approvalCount++;
                    }
                    if (isInGroup == 0) {
                        requestCount++;
                    }
                }
            }
            notifyDataSetChanged();
            AdvancedFormsFragment2.this.hideEmptyView(this.cursor == null || this.cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onBindViewHolder(AdvancedFormsViewHolder holder, int position) {
            // With no cursor yet, the two placeholder positions from getItemCount stay unbound.
            if (cursor == null) {
                return;
            }
            // Position 0 and the one after the approvals are section headers
            if (position == 0) {
                // The approvals header never shows the separator; the requests header always does.
                holder.bindSection("Waiting for my approval", false, approvalsTotal, pendingApprovals, approvedApprovals, rejectedApprovals, ApprovalSection.APPROVALS);
            } else if (position == approvalCount + 1) {
                holder.bindSection("Status of my requests", true, requestsTotal, pendingRequests, approvedRequests, rejectedRequests, ApprovalSection.REQUESTS);
            } else {
                int originalPosition;
                // Maps an adapter position to a cursor index. With approvalCount 3, positions 1 to
                // 3 read cursor rows 0 to 2, position 4 is the requests header, and positions 5
                // onward read rows 3 onward (position minus 2).
                if (position > approvalCount) {
                    originalPosition = position - 2;
                } else {
                    if (position > 0) {
                        originalPosition = position - 1;
                    } else {
                        originalPosition = 1;
                    }
                }
                // If the cursor is closed or the index is past its end, the holder is left as it
                // was.
                if (cursor.isClosed() || !cursor.moveToPosition(originalPosition)) {
                    return;
                }
                FormListItem formItem = new FormListItem();
                formItem.fillFromCursor(cursor, context);
                // The top line marks the first row of each section: cursor index 0 for approvals
                // and index approvalCount for the first request.
                holder.bind(formItem, originalPosition == 0 || originalPosition == approvalCount);
            }
        }

        @Override
        public int getItemCount() {
            // Always two more than the number of cursor rows, so the header positions exist even
            // when the cursor is missing or empty.
            if (cursor == null) {
                return 2;
            }
            return cursor.getCount() + 2;
        }
    }

    /**
     * Each item layout holds both a header block and a form card; bind and bindSection switch
     * which one is visible, so a recycled view can serve as either.
     */
    private class AdvancedFormsViewHolder extends RecyclerView.ViewHolder {
        private View headingLayout, countsLayout;
        private TextView pendingCountView, approvedCountView, rejectedCountView;
        private ImageButton expandCollapseButton;
        private TextView headingView, emptyTextView;
        private View formItemView, cardView, topLine;
        private ImageView statusImageView, syncImageView;
        private TextView identifierView, formSpecTitleView, modifiedByView, modificationTimeView;
        private View sectionSeparator;

        public AdvancedFormsViewHolder(View itemView) {
            super(itemView);
            formItemView = itemView.findViewById(R.id.form_item);
            cardView = itemView.findViewById(R.id.card_view);
            headingLayout = itemView.findViewById(R.id.heading_layout);
            countsLayout = itemView.findViewById(R.id.counts_layout);
            sectionSeparator = itemView.findViewById(R.id.section_separator);
            pendingCountView = (TextView) itemView.findViewById(R.id.pending_count_text_view);
            approvedCountView = (TextView) itemView.findViewById(R.id.approved_count_text_view);
            rejectedCountView = (TextView) itemView.findViewById(R.id.rejected_count_text_view);
            expandCollapseButton = (ImageButton) itemView.findViewById(R.id.expand_collapse_button);
            // The listener reads the section from the tag that bindSection sets; a holder that has
            // never been bound with a nonzero total has no tag and ignores clicks.
            expandCollapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() == null) {
                        return;
                    }
                    if ((ApprovalSection) (view.getTag()) == ApprovalSection.APPROVALS) {
                        approvalsExpanded = !approvalsExpanded;
                    } else {
                        requestsExpanded = !requestsExpanded;
                    }
                    // refresh reruns loadCounts and restarts the loader, so the toggled section's
                    // rows are removed or added back.
                    refresh();
                }
            });
            headingView = (TextView) itemView.findViewById(R.id.heading_text_view);
            emptyTextView = (TextView) itemView.findViewById(R.id.empty_text_view);
            statusImageView = (ImageView) itemView.findViewById(R.id.status_image_view);
            identifierView = (TextView) itemView.findViewById(R.id.identifier_text_view);
            formSpecTitleView = (TextView) itemView.findViewById(R.id.form_spec_title_text_view);
            modifiedByView = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            modificationTimeView = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            syncImageView = (ImageView) itemView.findViewById(R.id.sync_image_view);
            // The host activity receives card clicks as their OnClickListener; bind stores the
            // FormListItem in the card's tag.
            cardView.setOnClickListener(activity);
            topLine = itemView.findViewById(R.id.top_line);
        }

        public void bind(FormListItem formItem, boolean showTopLine) {
            if (formItem == null) {
                return;
            }
            cardView.setTag(formItem);
            cardView.setVisibility(View.VISIBLE);
            headingLayout.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);
            if (showTopLine) {
                topLine.setVisibility(View.VISIBLE);
            } else {
                topLine.setVisibility(View.GONE);
            }
            AdvancedFormsActivity.setStatusIcon(statusImageView, formItem);
            identifierView.setText(formItem.getIdentifier());
            formSpecTitleView.setText(formItem.getFormSpecTitle());
            modifiedByView.setText(formItem.getModifiedBy());
            modificationTimeView.setText(activity.getDateFormat().format(formItem.getModificationTime()));
            // The sync icon is shown only when the item is not dirty (a null dirty flag counts as
            // not dirty) and isSynced is true; every other combination hides it.
            if (formItem.isDirty() == null || !formItem.isDirty()) {
                if (formItem.isSynced() != null && formItem.isSynced()) {
                    syncImageView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            syncImageView.setVisibility(View.GONE);
        }

        /**
         * Hides the card and fills in the header. With a zero total it shows an empty message
         * instead of counts and leaves the expand button's tag as it was.
         */
        public void bindSection(String section, boolean showSeparator, int total, int pending, int approved, int rejected, ApprovalSection approvalSection) {
            cardView.setVisibility(View.GONE);
            headingLayout.setVisibility(View.VISIBLE);
            if (showSeparator) {
                sectionSeparator.setVisibility(View.VISIBLE);
            } else {
                sectionSeparator.setVisibility(View.GONE);
            }
            if (total == 0) {
                // The approvals header reads "No <label> waiting for my approval"; the requests
                // header reads only "No <label>".
                emptyTextView.setText("No " + activity.getFormsLabel().toLowerCase()
                        + (approvalSection == ApprovalSection.APPROVALS ? " waiting for my approval" : ""));
                emptyTextView.setVisibility(View.VISIBLE);
                countsLayout.setVisibility(View.GONE);
            } else {
                emptyTextView.setVisibility(View.GONE);
                countsLayout.setVisibility(View.VISIBLE);
                pendingCountView.setText(pending + "");
                approvedCountView.setText(approved + "");
                rejectedCountView.setText(rejected + "");
                expandCollapseButton.setTag(approvalSection);
                // An expanded section shows the expand_inverse icon and a collapsed one shows the
                // collapse_inverse icon.
                if (approvalSection == ApprovalSection.APPROVALS ? approvalsExpanded : requestsExpanded) {
                    expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
            headingView.setText(section);
        }
    }
}
