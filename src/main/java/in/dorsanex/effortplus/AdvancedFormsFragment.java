/*
 * Shows the host activity's saved forms as a list of cards, filtered by check-in, search text and
 * form grouping. onCreateView builds the RecyclerView and starts loader 1 on the activity's
 * LoaderManager. onCreateLoader turns the intent extras and the activity's current query into a
 * SQL selection. onLoadFinished passes the cursor to showCursor, which switches between the list
 * and the empty text and swaps the cursor into FormsAdapter. The adapter builds a FormListItem for
 * each bound row, and FormViewHolder fills a card from it; refresh restarts the same loader so the
 * query runs again with the activity's current state.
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

/**
 * Lists forms loaded from EffortProvider in a RecyclerView. Loader id 1 is used for both the first
 * load and refresh, so the two must stay equal.
 */
public class AdvancedFormsFragment extends Fragment implements LoaderManager.LoaderCallbacks, Refreshable {
	/**
	 * Set in both onAttach and onCreateView and cleared in onDetach; while it is null, showCursor
	 * and refresh do nothing.
	 */
	private AdvancedFormsActivity activity;
	private String formGroupingIds;
	private FormsAdapter adapter;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private Context context;
    /**
     * Read from the intent extra localCheckinId in onCreateView, where 0 means no check-in; only a
     * value above 0 narrows the query to one check-in.
     */
    private Long checkinId;
    public static AdvancedFormsFragment newInstance() {
        return new AdvancedFormsFragment();
    }

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		this.activity = (AdvancedFormsActivity) context;
		this.context = this.activity.getApplicationContext();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Relies on onCreateView having assigned emptyView, which it does before it calls
		// initLoader.
		emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));

        // The grouping list is taken only when the intent carries formGroupingIds; otherwise the
        // value from an earlier load is kept.
        if(getActivity().getIntent().hasExtra("formGroupingIds")){
            formGroupingIds = ((AdvancedFormsActivity)getActivity()).getFormGroupingName();
        }

		String selection;
		// These columns hold booleans as the text 'true' or 'false'. Online forms pass only once
		// committed, offline forms always pass, and temporary forms are left out. The search text
		// is bound as an argument rather than pasted into the SQL, so a query of abc becomes the
		// argument %abc% and matches any identifier containing abc.
		selection = "is_system_defined = 0"
				+ " AND" + "((form_specs.is_online_form = 'true' AND forms.commited = 'true') OR form_specs.is_online_form = 'false')"
				+ " AND" + " forms.temporary = 'false' "
                +(checkinId!=null && checkinId>0 ? " AND forms.checkin_id = " + checkinId : "")
                +(TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
				+(TextUtils.isEmpty(formGroupingIds) ? "" : " AND form_spec_unique_id IN (" + formGroupingIds + ")");
		// Rows are ordered by newest remote change first, with ties broken by newest local change.
		return new CursorLoader(context, EffortProvider.FormsQuery.CONTENT_URI,EffortProvider.FormsQuery.PROJECTION,selection,TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{"%"+activity.getQuery()+"%"},"forms.remote_modification_time DESC, forms.local_modification_time DESC");
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.fragment_advanced_forms_all,container,false);
		this.activity = (AdvancedFormsActivity) getActivity();
		this.context = activity.getApplicationContext();
        this.checkinId = 0L;
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId",0L);
		this.recyclerView= (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		emptyView= (TextView) view.findViewById(android.R.id.empty);
		emptyView.setText(getResources().getString(R.string.no_forms));
		adapter=new FormsAdapter();
		recyclerView.setAdapter(adapter);
		// Registered on the activity's LoaderManager rather than the fragment's, so refresh has to
		// restart it there. This runs after emptyView and checkinId are set because onCreateLoader
		// reads both.
		activity.getSupportLoaderManager().initLoader(1,null,this);
		return view;
	}

	/**
	 * Called for each finished load. The empty text is rebuilt from the activity's label, so a
	 * label of Forms gives "No forms.". A null or empty cursor hides the list and shows that text.
	 */
	public void showCursor(Loader<Cursor> loader, Cursor c) {
		if (activity == null) return;
        emptyView.setText("No " + activity.getFormsLabel().toLowerCase() + ".");
		if(c == null || c.getCount() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		// swapCursor also closes the cursor it replaces.
		adapter.swapCursor(c);
	}
    private void setEmptyViewVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refresh() {
        if(this.activity != null) {
			activity.getSupportLoaderManager().restartLoader(1,null,this);
        }
    }

	/**
	 * Holds the current cursor. The row count is the cursor's count, or 0 when there is no cursor.
	 */
	private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {
		private Cursor cursor;
		@Override
		public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view= LayoutInflater.from(activity).inflate(R.layout.list_item_advanced_form,parent,false);
			return new FormViewHolder(view);
		}




		@Override
		public void onBindViewHolder(FormViewHolder holder, int position) {

			bindHolder(holder,position);
		}

		/**
		 * Moves the shared cursor to the row before reading it. If the cursor is closed or the
		 * position is past its end, the holder keeps its previous content.
		 */
		public void bindHolder(FormViewHolder holder, int position) {
			if(cursor == null) {
				return;
			}
			if(cursor.isClosed() || !cursor.moveToPosition(position)) {
				return;
			}
			FormListItem item = new FormListItem();
			item.fillFromCursor(cursor, context);
			holder.bind(item);
		}

		/**
		 * The new cursor is installed and the adapter notified before the old one is closed, and
		 * any error from close is ignored. Passing null empties the list and shows the empty text.
		 */
		public void swapCursor(Cursor newCursor) {
			Cursor oldCursor = cursor;
			cursor = newCursor;
			notifyDataSetChanged();
			setEmptyViewVisible(cursor == null || cursor.getCount() == 0);
			if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ex) {
                }
            }
		}

		@Override
		public int getItemCount() {
            if(cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }
	}

	/**
	 * Card for one form. A tap goes to the activity, which can read the FormListItem stored as the
	 * card's tag.
	 */
	private class FormViewHolder extends RecyclerView.ViewHolder {

		private View cardView;
		private ImageView statusImage;
		private TextView identifierText;
		private TextView formSpecTitleText;
		private TextView modifiedByText;
		private TextView modificationTimeText;
		private ImageView syncImage;
		public FormViewHolder(View itemView) {
			super(itemView);
			cardView=	 itemView.findViewById(R.id.card_view);
			statusImage=	 (ImageView)itemView.findViewById(R.id.status_image_view);
			identifierText=	 (TextView)itemView.findViewById(R.id.identifier_text_view);
			formSpecTitleText=	 (TextView)itemView.findViewById(R.id.form_spec_title_text_view);
			modifiedByText=	 (TextView)itemView.findViewById(R.id.modifified_by_text_view);
			modificationTimeText=	 (TextView)itemView.findViewById(R.id.modification_time_text_view);
			syncImage=	 (ImageView)itemView.findViewById(R.id.sync_image_view);
			// The activity itself is the click listener shared by all cards.
			cardView.setOnClickListener(activity);
		}
		public void bind(FormListItem item){
			if(item==null){
				return;
			}
			// The tag carries the item so the shared click listener can tell which form was
			// tapped.
			cardView.setTag(item);
			AdvancedFormsActivity.setStatusIcon(statusImage,item);

			identifierText.setText(item.getIdentifier());
			formSpecTitleText.setText(item.getFormSpecTitle());
			modifiedByText.setText(item.getModifiedBy());
			modificationTimeText.setText(activity.getDateFormat().format(item.getModificationTime()));
			// Because && binds before ||, the sync icon shows only when the item is dirty and not
			// marked synced. For example, synced=false with dirty=true shows it, while synced=true
			// or dirty=null hides it.
			if(item.isSynced()!=null && item.isSynced() || item.isDirty()==null || !item.isDirty()){
				syncImage.setVisibility(View.GONE);
			} else {
				syncImage.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Clearing activity makes refresh do nothing after detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
		this.context = null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Called when the loader's data goes away; swapping in null closes the held cursor and
		// clears the rows.
		adapter.swapCursor(null);
	}
}
