/*
 * Lists draft forms for the hosting AdvancedFormsActivity in a RecyclerView, loaded in the
 * background by a CursorLoader over the forms content provider. onCreateView builds the list and
 * starts loader 2. onCreateLoader builds the SQL filter from the activity's intent extras and
 * search text. onLoadFinished hands each new cursor to the adapter, which owns it until the next
 * swap closes it, and refresh restarts the same loader so changed search text is applied. A tap on
 * a row's card goes to the activity, which gets the bound FormListItem from the view's tag.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.FormListItem;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AdvancedFormsFragment3 extends Fragment implements LoaderManager.LoaderCallbacks, Refreshable {

    /**
     * Application context, used to build the loader and to fill items from the cursor; it is null
     * after detach.
     */
    private Context context;
    private AdvancedFormsActivity activity;
    /**
     * Local check-in id read from the "localCheckinId" intent extra; 0 means no check-in filter.
     */
    private Long checkinId;
    private RecyclerView recyclerView;
    private FormsAdapter adapter;
    private TextView emptyView;
    /**
     * Text spliced verbatim into an IN (...) clause of the selection; null or empty drops that
     * filter.
     */
    private String groupingIds;

    public AdvancedFormsFragment3() {
    }

    public static AdvancedFormsFragment3 newInstance() {
        return new AdvancedFormsFragment3();
    }

    private void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the empty text from the activity's label, so a label "Forms" gives "No draft forms.",
     * then hands the cursor to the adapter, which decides whether that text shows. Returns early
     * after detach so a late load result touches nothing.
     */
    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        if (activity == null) return;
        emptyView.setText("No draft " + activity.getFormsLabel().toLowerCase() + ".");
        adapter.swapCursor(cursor);
    }

    @Override
    public void refresh() {
        // Uses the same loader id 2 as initLoader in onCreateView, so the existing loader is
        // replaced with a fresh query rather than a second one being created.
        if (activity != null)
            activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = (AdvancedFormsActivity) context;
        // Keeps the application context rather than the activity for loader and cursor-reading
        // work.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Reads emptyView, so the loader must only be started after onCreateView has assigned it.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        if(getActivity().getIntent().hasExtra("formGroupingIds")){
            groupingIds=((AdvancedFormsActivity) getActivity()).getFormGroupingName();
        }

        // Draft forms, optionally narrowed by check-in, identifier search and form grouping
        String selection = "is_system_defined = 0 AND form_specs.is_online_form = 'false' AND forms.temporary = 'false' AND forms.draft = 'true'"
                + ((checkinId != null && checkinId > 0) ? " AND forms.checkin_id = " + checkinId : "")
                + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
                + (TextUtils.isEmpty(groupingIds) ? "" : " AND form_spec_unique_id IN (" + groupingIds + ")");
        // The search text becomes a bound LIKE argument wrapped in wildcards, so "abc" becomes
        // "%abc%" and matches identifiers containing it anywhere. With no query the array is null,
        // matching a selection that has no placeholder.
        String[] args = TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{"%" + activity.getQuery() + "%"};
        // Newest server modification comes first, and forms with equal remote times are ordered by
        // local modification time.
        CursorLoader loader = new CursorLoader(context, EffortProvider.FormsQuery.CONTENT_URI, EffortProvider.FormsQuery.PROJECTION, selection, args, "forms.remote_modification_time DESC, forms.local_modification_time DESC");
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_forms_all, container, false);
        activity = (AdvancedFormsActivity) getActivity();
        this.context = activity.getApplicationContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        checkinId = 0L;
        // If the extra is absent the default 0 applies, which onCreateLoader treats as no filter;
        // a value of 42 adds "AND forms.checkin_id = 42".
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId", 0L);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(getResources().getString(R.string.no_forms));
        adapter = new FormsAdapter();
        recyclerView.setAdapter(adapter);
        // Started last, after emptyView and the adapter exist, because onCreateLoader and
        // onLoadFinished both use them.
        activity.getSupportLoaderManager().initLoader(2, null, this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these makes refresh a no-op once the fragment is detached.
        activity = null;
        context = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null closes the previous cursor and shows the empty view.
        adapter.swapCursor(null);
    }

    /**
     * Holds one row's views. The constructor wires the card's click to the activity once per
     * holder, and bind refreshes the contents whenever the holder is reused.
     */
    private class FormViewHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private ImageView statusImage;
        private TextView identifierText;
        private TextView titleText;
        private TextView modifiedByText;
        private TextView modificationTimeText;
        private ImageView syncImage;

        public FormViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            statusImage = (ImageView) itemView.findViewById(R.id.status_image_view);
            identifierText = (TextView) itemView.findViewById(R.id.identifier_text_view);
            titleText = (TextView) itemView.findViewById(R.id.form_spec_title_text_view);
            modifiedByText = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            modificationTimeText = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            syncImage = (ImageView) itemView.findViewById(R.id.sync_image_view);
            cardView.setOnClickListener(activity);
        }

        public void bind(FormListItem formItem) {
            if (formItem == null) return;
            // The item is stored as the card's tag so the activity's click handler can tell which
            // form was tapped.
            cardView.setTag(formItem);
            AdvancedFormsActivity.setStatusIcon(statusImage, formItem);
            identifierText.setText(formItem.getIdentifier());
            titleText.setText(formItem.getFormSpecTitle());
            modifiedByText.setText(formItem.getModifiedBy());
            modificationTimeText.setText(activity.getDateFormat().format(formItem.getModificationTime()));
            // The sync icon shows only when isDirty is true and isSynced is not true. For example,
            // dirty=true with synced=null shows it, while dirty=null or synced=true hides it.
            if (((formItem.isSynced() != null && formItem.isSynced()) || formItem.isDirty() == null || !formItem.isDirty())) {
                syncImage.setVisibility(View.GONE);
            } else {
                syncImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {

        private Cursor cursor;

        /**
         * Installs the new cursor, redraws all rows and shows the empty view for a null or
         * zero-row cursor, then closes the replaced cursor. Closing comes after the swap so no
         * bind reads a closed cursor, and any error from close is ignored.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible((this.cursor == null || this.cursor.getCount() == 0));
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable thrw) {
                }
            }
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.list_item_advanced_form, parent, false);
            return new FormViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            // Leaves the holder as it is when there is no open cursor or the position is past its
            // last row.
            if (cursor == null) return;
            if (cursor.isClosed()) return;
            if (!cursor.moveToPosition(position)) return;
            // A fresh FormListItem is built for each bind and filled from the current cursor row.
            FormListItem formItem = new FormListItem();
            formItem.fillFromCursor(cursor, context);
            holder.bind(formItem);
        }

        @Override
        public int getItemCount() {
            // No cursor yet counts as an empty list rather than an error.
            if (cursor == null) return 0;
            return cursor.getCount();
        }
    }

}
