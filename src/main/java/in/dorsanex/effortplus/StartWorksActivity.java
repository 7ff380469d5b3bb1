/*
 * Lists start-work sessions, titled sign ins, from EffortProvider in a RecyclerView through a
 * CursorLoader with id 1 that onResume starts. By default it shows today's sessions plus any dirty
 * ones. When the showYesterdaySignInsExtra extra is present, its value picks yesterday (true) or
 * today (false), and dirty rows are dropped. onLoadFinished gives the cursor to StartWorkAdapter
 * and switches between the list and the empty text view, and onLoaderReset detaches the cursor.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import in.dorsanex.adapter.StartWorkAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;

public class StartWorksActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private WorksDao workDao;
    private StartWorkRepository startWorkRepository;
    private SimpleDateFormat startTimeFormat, endTimeFormat, timeFormat, dateFormat;
    private StartWorkAdapter adapter;
    private StartWorksFragment worksFragment;
    /**
     * These two flags shape the loader's SQL selection and are set only in onCreate.
     */
    private boolean showYesterday;
    private boolean showDirty = true;
    private Toolbar toolbar;

    private SettingsCache prefs;

    /**
     * Only loader 1 feeds the adapter, but the visibility switch runs for any loader; a null or
     * empty cursor shows the empty view.
     */
    public void updateListView(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                adapter.changeCursor(data);
                break;
        }
        if (data != null && data.getCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works_display);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        context = this;
        getSupportActionBar().setTitle("Sign ins");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This local shadows the field, so the DAOs and prefs get the application context while
        // the field keeps the activity.
        Context context = getApplicationContext();
        workDao = WorksDao.getInstance(context);
        startWorkRepository = StartWorkRepository.getInstance(context);

        prefs = SettingsCache.getInstance(context);

        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());

        endTimeFormat = AppUtils.getTimeFormat(getApplicationContext());
        startTimeFormat = AppUtils.getTimeFormat(getApplicationContext());

        // Because hasExtra is checked first, the default of true only matters if the extra is
        // stored under another type.
        if (getIntent().hasExtra("showYesterdaySignInsExtra")) {
            showYesterday = getIntent().getBooleanExtra("showYesterdaySignInsExtra",
                    true);
            showDirty = false;
        }


        // The fragment comes from the layout; the transaction only makes sure it is shown.
        worksFragment = (StartWorksFragment) getSupportFragmentManager().findFragmentById(
                R.id.worksDisplayFragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.show(worksFragment);
        ft.commit();

        recyclerView = findViewById(R.id.worksDispaly_recycler_view);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StartWorkAdapter(this, null);


        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);
        emptyView = (TextView) findViewById(R.id.emptyWorks_textView);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader = null;
        switch (i) {
            case 1:
                // With the defaults this reads start_work_time IS NOT NULL AND
                // date(start_work_time) = date('now', '0 days') OR dirty = 'true'. In SQLite, AND
                // binds tighter than OR, so dirty rows match whatever their date.
                String selection = "start_work_time IS NOT NULL AND "
                        + " date(start_work_time) = date('now', '" + (showYesterday ?
                        "-1" : "0") + " days') " + (showDirty ?
                        " OR dirty = 'true'" : "");
                cursorLoader = new CursorLoader(getApplicationContext(),
                        EffortProvider.StartWorkSessions.CONTENT_URI, EffortProvider.StartWorkSessions.PROJECTION, selection, null,
                        "start_work_time");
                break;
            default:

                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> e, Cursor data) {
        updateListView(e, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> e) {
        // Only loader 1 holds a cursor in the adapter.
        if (e.getId() != 1) {
            return;
        }
        adapter.swapCursor(null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with id 1, so later resumes reconnect to it and get
        // its last data rather than building a new one.
        this.getSupportLoaderManager().initLoader(1, null, this);
        supportInvalidateOptionsMenu();
        AppUtils.refreshOnResume(context);
    }
}
