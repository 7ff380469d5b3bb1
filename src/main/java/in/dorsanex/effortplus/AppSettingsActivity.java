/*
 * Lists stored settings as key and value rows, read through a CursorLoader from
 * EffortProvider.MqttStatus, and lets the user filter them by key from a search view in the
 * toolbar. Loader 0 builds a selection from the shared query field and hands its cursor to
 * SettingsAdapter through swapResults. Submitting a search sets query, restarts the loader and
 * hides the keyboard. Clearing the text, collapsing the search item or pressing Back while
 * searching empties query and reloads the full list. The searchSubmitted flag is set on submit,
 * cleared when results arrive, and read when the menu is rebuilt.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AppSettingsActivity extends ThemedActivity
        implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener,SearchView.OnCloseListener{


    private SettingsCache settings;
    private RecyclerView recyclerView;
    private AppSettingsActivity activity;
    private SettingsAdapter adapter;
    private Menu menu;
    private MenuItem searchMenuItem;
    /**
     * The current filter text is null until the first search action; TextUtils.isEmpty treats null
     * and "" alike, so both list all settings. onCreateLoader reads this field, so it must be set
     * before each restartLoader.
     */
    private String query;
    /**
     * True from a search submit until the next result cursor reaches swapResults; if the menu is
     * rebuilt in between, onCreateOptionsMenu hides the search view.
     */
    private boolean searchSubmitted;
    private SearchView searchView;

    /**
     * Mirrors query in the action bar, e.g. query "sync" shows "Matching sync", while an empty or
     * null query shows "All settings".
     */
    private void updateSubtitle() {
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setSubtitle("All settings");
        } else {
            getSupportActionBar().setSubtitle("Matching " + query);
        }
    }

    public void swapResults(Loader<Cursor> loader, Cursor dataCursor) {

        // Only loader 0 feeds this list; a cursor from any other id is dropped.
        if (loader.getId() != 0) {
            return;
        }
        adapter.swapCursor(dataCursor);
        searchSubmitted = false;
    }


    @Override
    public void onBackPressed() {
        // While the search view is expanded, Back closes the search and keeps the activity open;
        // only a second Back reaches the default handling.
        if (searchView != null && !searchView.isIconified()) {
            onClose();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onClose() {
        query = "";
        updateSubtitle();
        // Collapsing the action view also runs the collapse listener set in onCreateOptionsMenu,
        // which restarts loader 0 with the cleared query.
        MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_settings);
        settings = SettingsCache.getInstance(getApplicationContext());


        // Obtain the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The adapter starts with no cursor; rows appear when loader 0 delivers its first result.
        adapter = new SettingsAdapter(activity,null);
        // Set the RecyclerView appropriately.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        searchSubmitted = false;
        // query is still null here, so the first load lists every setting whose key does not
        // contain "secure-".
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Any id other than 0 gets no loader.
        if(i!=0)
        {
            return null;
        }
        // Secure settings are never listed
        String selection = "key" + " NOT LIKE '%secure-%'";
        // With query "sync" the selection becomes key NOT LIKE '%secure-%' AND key LIKE ? with the
        // bound argument "%sync%", which matches the text anywhere in the key; rows are sorted by
        // key.
        if (!TextUtils.isEmpty(query)) {
            selection += " AND " + "key" + " LIKE ?";
        }
        CursorLoader cursorLoader = new CursorLoader(this.getApplicationContext(),
                EffortProvider.MqttStatus.CONTENT_URI,
                EffortProvider.MqttStatus.ALL_COLUMNS,
                selection,
                TextUtils.isEmpty(query) ? null : new String[]{"%" + query + "%"},
                "key");

        return cursorLoader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_settings, menu);
        this.menu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        // The SearchView is the search item's action view, and its listeners are attached again
        // each time the menu is created.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for setting");
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Called when SearchView is closing
                query = "";
                updateSubtitle();
                supportInvalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, AppSettingsActivity.this);

                return true; // Return true to collapse action view
            }
        });
        if (searchSubmitted) {
            searchView.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        swapResults(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so rows stop binding from the old
        // result.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action, and Up goes through onBackPressed, so it
        // too closes an open search first.
        if (id == R.id.action_settings) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing does not filter the list; only emptying the text resets query and reloads
        // everything, and filtering itself happens on submit.
        if (TextUtils.isEmpty(s)) {
            query = "";
            updateSubtitle();
            getSupportLoaderManager().restartLoader(0, null, this);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // query must be set before restartLoader, since onCreateLoader builds the selection from
        // it.
        query = s;
        getSupportLoaderManager().restartLoader(0, null, this);

        if (searchView != null) {
            searchSubmitted = true;
            // Hides the soft keyboard after submit so the filtered list is not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        updateSubtitle();
        return true;
    }
    public class SettingsAdapter extends CursorRecyclerAdapter {
        private Context context;

        public SettingsAdapter(Context context, Cursor cursor) {

            super(context, cursor);
            this.context = context;
        }


        public SettingViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_app_settings, parent, false);
            return new SettingViewHolder(itemView);
        }
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

            bindItem((SettingViewHolder) viewHolder, cursor);
        }


        /**
         * Reads cursor column 1 as the key and column 2 as the value. Rows with an empty value, or
         * with key sync_percentage or sync_process_message in any letter case, are set GONE
         * instead of being left out of the cursor, so they keep their adapter positions but take
         * no space.
         */
        public void bindItem(SettingViewHolder viewHolder, Cursor cursor) {
            String key = cursor.getString(1);
            String value = cursor.getString(2);
            if(TextUtils.isEmpty(value) || key.equalsIgnoreCase("sync_percentage") || key.equalsIgnoreCase("sync_process_message"))
            {
                viewHolder.rowView.setVisibility(View.GONE);
            }else {
                // Visibility is set in both branches because holders are recycled: a holder hidden
                // for one row must be shown again when it binds a visible one.
                viewHolder.rowView.setVisibility(View.VISIBLE);
                viewHolder.keyView.setText("" + key);
                viewHolder.valueView.setText("" + value);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        /**
         * Holds the key and value text views and the row layout whose visibility bindItem toggles.
         */
        public class SettingViewHolder extends RecyclerView.ViewHolder {
            private TextView keyView;
            private TextView valueView;
            private LinearLayout rowView;


            public SettingViewHolder(View v) {
                super(v);
                keyView = (TextView) v.findViewById(R.id.keyTextView);
                valueView = (TextView) v.findViewById(R.id.valueTextView);
                rowView = (LinearLayout)v.findViewById(R.id.itemView);

            }

        }



    }


}
