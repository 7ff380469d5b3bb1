/*
 * Shows the employees belonging to one chat group in a vertical list. onCreate reads the group's
 * remote id from the "topic" extra, titles the action bar with the group's name, and starts loader
 * 0. onCreateLoader then fetches that group's employee ids from ChatGroupEmployeeDao and queries
 * the employee content URI with an emp_id IN (...) selection. onLoadFinished passes the cursor
 * through bindCursor into MembersAdapter, and onLoaderReset swaps in null. The adapter inflates
 * one row per member and fills it from fixed cursor column positions, so it depends on the order
 * of EmployeeColumns.PROJECTION.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.provider.EffortProvider;

public class GroupMembersActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks {
    String TAG = "GroupMembersActivity ";
    private EmployeeRepository employeeStore;
    private ChatGroupEmployeeDao chatGroupEmployeeDao;
    private RecyclerView membersRecyclerView;
    private MembersAdapter adapter;

    private Toolbar toolbar;
    private ChatGroupDao chatGroupDao;


    /**
     * Must be set before initLoader runs, because onCreateLoader reads it to build the selection.
     */
    Long topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        chatGroupEmployeeDao = ChatGroupEmployeeDao.getInstance(getApplicationContext());
        employeeStore = EmployeeRepository.getInstance(getApplicationContext());
        chatGroupDao = ChatGroupDao.getInstance(getApplicationContext());


        // A missing extra yields 0, which is then used both for the name lookup and for the member
        // query.
        topicId = getIntent().getLongExtra("topic",0);

        String groupName = chatGroupDao.getNameByRemoteId(topicId);


        // An empty or null group name falls back to the fixed "Group members" title.
        actionBar.setTitle(TextUtils.isEmpty(groupName)?"Group members":groupName);

        membersRecyclerView = (RecyclerView) findViewById(R.id.GroupMembersRecyclerView);


        // Row additions or removals do not resize the list itself, so layout can skip re-measuring
        // the RecyclerView on data changes.
        membersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        membersRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts without a cursor and stays empty until the loader delivers one.
        adapter = new MembersAdapter(this,null);
        membersRecyclerView.setAdapter(adapter);

        // LoaderManager reuses an existing loader with id 0, for example after a configuration
        // change, instead of calling onCreateLoader again.
        getSupportLoaderManager().initLoader(0,null,this);





    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The returned id string is placed verbatim inside the IN list, so it must already be in a
        // form that SQL accepts there; no selection arguments are used.
        String employeeIdsForGroup = chatGroupEmployeeDao.getEmployeeIdsForGroup(topicId);
        return new CursorLoader(getApplicationContext(), EffortProvider.EmployeeColumns.URI, EffortProvider.EmployeeColumns.PROJECTION,
                "emp_id IN (" + employeeIdsForGroup + ")"
                , null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature passes Object, so the data is cast back to the Cursor
        // that the CursorLoader produces.
        Cursor cursor = (Cursor) data;
        bindCursor(loader,cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor here keeps the adapter from reading a cursor that the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    public void bindCursor(Loader<Cursor> groupLoader, Cursor cursor){
        adapter.swapCursor(cursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button, after which the call still goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Bridges the loader's cursor to RecyclerView rows, with the base class supplying the cursor
     * at each position to bindViewHolder.
     */
    public class MembersAdapter extends CursorRecyclerAdapter{
        public AdapterView.OnItemClickListener itemClickListener;
        private Context context;

        public MembersAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            this.context = context;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return inflateHolder(parent,viewType);
        }

        public MemberViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_group_members, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            // Every holder comes from inflateHolder, so the cast to MemberViewHolder always holds.
            bindHolder((MemberViewHolder) holder, cursor);
        }

        public void bindHolder(MemberViewHolder viewTypedHolder, Cursor cursor) {


            // Columns 2 and 3 are joined with a space to form the displayed name, and column 1 is
            // shown below as extra info; for example, "Asha" and "Rao" display as "Asha Rao".
            String title = cursor.getString(2) + " " + cursor.getString(3);
            viewTypedHolder.nameText.setText(title);
            viewTypedHolder.nameText.setTextColor(Color.BLACK);

            String extraInfo = cursor.getString(1);
            viewTypedHolder.extraInfoText.setText(extraInfo);
            viewTypedHolder.extraInfoText.setTextColor(Color.GRAY);

        }

        public class MemberViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            private final ImageView typeImage,nextImage;
            private final TextView nameText, extraInfoText;
            private final LinearLayout layout;

            public MemberViewHolder(View itemView) {

                super(itemView);
                typeImage = (ImageView)itemView.findViewById(R.id.typeImageView);
                nextImage = (ImageView)itemView.findViewById(R.id.nextImageView);
                nameText = (TextView) itemView.findViewById(R.id.groupMemberTextView);
                extraInfoText = (TextView) itemView.findViewById(R.id.extraInfoTextView);
                layout = (LinearLayout) itemView.findViewById(R.id.groupMemberLayout);
                // The row's whole LinearLayout is the click target, and clicks route to onClick
                // below.
                layout.setOnClickListener(this);


            }

            @Override
            public void onClick(View v) {
                if(itemClickListener!=null){
                    // Clicks on group members trigger no action
                }
            }

        }
    }
}
