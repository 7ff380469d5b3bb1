/*
 * Leaves screen with two tabs over the provider's leave table: tab 0 lists other employees' leaves
 * and tab 1 the signed-in employee's own. Both tabs hold LeavesFragment instances and share this
 * activity's loaders, where id 0 feeds tab 0 and id 1 feeds tab 1. Loaded cursors are routed to
 * the matching fragment in swapCursors. Selecting a tab, resuming, refreshing or changing the sort
 * order restarts the loader for the visible tab. The sort order is kept in SettingsCache. The
 * options menu opens the leave form, switches the sort and opens the quota screen, either directly
 * for this employee or through an employee picker when the user manages several.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class LeavesActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks, LeavesListener, Refreshable {

    private DrawerFragment drawerFragment;
    private ViewPager viewPager;
    private FragmentTabAdapter tabAdapter;
    private TabLayout tabLayout;
    /**
     * Loader 0 queries the team tab and loader 1 the My tab; onCreateLoader and swapCursors both
     * rely on this mapping.
     */
    private static int leavesLoaderId = 0;
    private static int myLeavesLoaderId = 1;
    private MenuItem sortAscendingItem;
    private MenuItem sortDescendingItem;
    private SettingsCache settingsStore;
    Context appContext;
    EmployeeRepository employeeNameResolver;

    /**
     * Set from the dashboard extras; after the first load, swapCursors selects initialTab once and
     * then clears the flag.
     */
    private boolean fromDashboard;
    private int initialTab = 0;
    /**
     * Static flags shared across instances: openLeaveForm is set when the leave form opens, and
     * onResume switches to the My tab only when both are true, then clears both.
     */
    public static boolean pendingLeaveRefresh=false;
    public static boolean openLeaveForm=false;
    /**
     * Tab titles; tab selection compares the tab text against these strings to pick a loader.
     */
    String leavesTitle = "";
    String myLeavesTitle = "";

    /**
     * Maps the visible tab to its loader through the fragment's myleaves argument, so the tab's
     * position never has to match a loader id.
     */
    private void restartCurrentLoader() {
        int index = tabLayout.getSelectedTabPosition();
        LeavesFragment leavesFragment = (LeavesFragment) tabAdapter.getItem(index);
        boolean isMyLeaves = leavesFragment.getArguments().getBoolean("myleaves", false);
        int loaderId = isMyLeaves ? myLeavesLoaderId : leavesLoaderId;
        getSupportLoaderManager().restartLoader(loaderId, null, LeavesActivity.this);
    }
    /**
     * Always starts loader 0, the team-leaves query, whichever tab is showing.
     */
    @Override
    public void initLeavesLoader() {
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaves);
        EffortApplication.setCurrentScreen(null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        appContext = this;

        settingsStore = SettingsCache.getInstance(getApplicationContext());
        employeeNameResolver = EmployeeRepository.getInstance(getApplicationContext());

        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerFragment = (DrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        leavesTitle = getString(R.string.leaves);
        myLeavesTitle = getString(R.string.my_leaves);

        // A non-empty title extra replaces both titles, e.g. "Absences" gives the tabs "Absences"
        // and "My Absences".
        try {
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                leavesTitle = getIntent().getStringExtra("title");
                myLeavesTitle = "My " + leavesTitle;
            }
        } catch (Exception ignored) {
        }

        // getExtras() must be non-null here, so this screen expects to be started with extras;
        // containsKey only guards the boolean read.
        if (getIntent().getExtras().containsKey("fromDashboard") && getIntent().getExtras().getBoolean("fromDashboard")) {
            fromDashboard = true;
            initialTab = getIntent().getExtras().getInt("TAB", 0);
        }

        actionBar.setTitle(leavesTitle);
        drawerFragment.setUp(R.drawable.ic_drawer_leaves, leavesTitle, null, this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            tabAdapter = new FragmentTabAdapter(
                    getSupportFragmentManager());
            // Tab 0 shows team leaves and tab 1 the user's own, and both show the same empty-list
            // text built from the title.
            tabAdapter.addFragment(LeavesFragment.newInstance(false, "No " + leavesTitle), leavesTitle);
            tabAdapter.addFragment(LeavesFragment.newInstance(true, "No " + leavesTitle), myLeavesTitle);
            viewPager.setAdapter(tabAdapter);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Every tab selection restarts that tab's loader, so switching tabs always re-queries and
        // picks up a changed sort order.
        tabLayout.setOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);
                        if(tab.getText().toString().equalsIgnoreCase(leavesTitle)){
                        getSupportLoaderManager().restartLoader(leavesLoaderId, null,LeavesActivity.this);
                        }else if(tab.getText().toString().equalsIgnoreCase(myLeavesTitle)){
                            getSupportLoaderManager().restartLoader(myLeavesLoaderId, null,LeavesActivity.this);
                        }

                    }
                });

    }

    /**
     * Example with employeeId "42": loader 0 selects "emp_id <> 42" and loader 1 selects "(emp_id
     * = 42 OR emp_id IS NULL)". Under SQL NULL rules, rows with no emp_id appear only in the My
     * tab.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String empId = settingsStore.getString("employeeId");
        boolean sortAscending = settingsStore.getBoolean("isLeavesAscending", true);
        // The setting defaults to ascending when unset.
        String sortOrder = sortAscending ? "start_time" : "start_time DESC";
        String[] projection = EffortProvider.LeaveColumns.PROJECTION;
        String selection = "emp_id <> " + empId;

        if (i == myLeavesLoaderId) {
            selection = "(emp_id = " + empId + " OR " + "emp_id" + " IS NULL)";
        }
        return new CursorLoader(getApplicationContext(), EffortProvider.LeaveColumns.CONTENT_URI, projection,
                selection, null, sortOrder);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.leaves, menu);

        // Apply is hidden while the drawer is open, when the addLeave setting is false, or when
        // the app is read-only.
        boolean addLeave = settingsStore.getBoolean("addLeave", true);
        MenuItem addLeaveItem = menu.findItem(R.id.applyForLeave);
        addLeaveItem.setVisible(!drawerFragment.isDrawerOpen() && addLeave);
        if (AppUtils.isReadOnly(getApplicationContext()))
        {
            menu.findItem(R.id.applyForLeave).setVisible(false);
        }

        // Kept so onOptionsItemSelected can re-sync the check marks; they are null until this menu
        // has been created.
        sortAscendingItem = menu.findItem(R.id.sortByAscending);
        sortDescendingItem = menu.findItem(R.id.sortByDescending);

        sortAscendingItem.setCheckable(true);
        sortDescendingItem.setCheckable(true);

        if (settingsStore.getBoolean("isLeavesAscending", true)) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
        } else {
            sortAscendingItem.setChecked(false);
            sortDescendingItem.setChecked(true);
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursors(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles its own clicks before any menu handling runs.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        // The check marks are re-synced with the stored sort order on every menu click.
        if (settingsStore.getBoolean("isLeavesAscending", true)) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
        } else {
            sortDescendingItem.setChecked(true);
            sortAscendingItem.setChecked(false);
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.viewLeaveQuota) {
            AppUtils.trackEvent("menuActionClick",
                    "viewLeave", "From leaves",
                    this.getClass().getSimpleName());
            String assignees = settingsStore.getString("employeeUnderId");
            // employeeUnderId is a comma-separated id list: "12,15" has two entries and opens the
            // employee picker, while "12" opens the quota screen for the user directly.
            if (!TextUtils.isEmpty(assignees) && assignees.split(",").length > 1) {
                Intent gpsIntent = new Intent(this, EmployeesActivity.class);
                gpsIntent.setAction("show_leave_quota");
                startActivity(gpsIntent);
                return true;
            } else {
                long employeeId = settingsStore.getLong("employeeId", 0);
                Intent newIntent = new Intent(getApplicationContext(), LeaveTypesActivity.class);
                newIntent.putExtra("empName", employeeNameResolver.getEmployeeNameById(employeeId));
                newIntent.putExtra("localEmployeeId", employeeId);
                startActivity(newIntent);
            }
        } else if (item.getItemId() == R.id.applyForLeave) {
            AppUtils.trackEvent("menuActionClick",
                    "addLeave", "From leaves",
                    this.getClass().getSimpleName());
            // An _id of 0 opens the form for a new leave; openLeaveForm lets onResume jump to the
            // My tab once pendingLeaveRefresh is also set.
            Intent leaveIntent = new Intent(this, LeaveActivity.class);
            leaveIntent.putExtra("_id", 0L);
            openLeaveForm = true;
            startActivity(leaveIntent);
        } else if (item.getItemId() == R.id.sortByAscending) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
            // Stores the order and restarts only the visible tab's loader; the other tab
            // re-queries when it is next selected.
            settingsStore.setString("isLeavesAscending", "true");
            restartCurrentLoader();
        } else if (item.getItemId() == R.id.sortByDescending) {
            sortAscendingItem.setChecked(false);
            sortDescendingItem.setChecked(true);
            settingsStore.setString("isLeavesAscending", "false");
            restartCurrentLoader();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncState(savedInstanceState);
    }

    /**
     * Every resume re-queries the visible tab, so leaves added or edited on other screens show up
     * on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(appContext);
        restartCurrentLoader();
        if(openLeaveForm && pendingLeaveRefresh) {
            tabLayout.getTabAt(1).select();
            pendingLeaveRefresh = false;
            openLeaveForm = false;

        }
    }

    @Override
    public void refresh() {
        restartCurrentLoader();
    }

    /**
     * The target fragment is chosen by loader id, not by the loop index: loader 1 feeds tab 1 and
     * any other id feeds tab 0.
     */
    public void swapCursors(Loader<Cursor> loader, Cursor data) {
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            LeavesFragment fragment;
            if (loader.getId() == myLeavesLoaderId) {
                fragment = (LeavesFragment) tabAdapter.getItem(1);
            } else {
                fragment = (LeavesFragment) tabAdapter.getItem(0);
            }
            if (fragment != null)
                fragment.setCursor(data);
        }
        // Dashboard launches land on the requested tab once, after the first data arrives; the
        // flag is cleared so later loads do not force the tab again.
        if (fromDashboard) {
            fromDashboard = false;
            tabLayout.getTabAt(initialTab).select();
        }
    }

    /**
     * Click handler that opens the quota screen for the signed-in employee, like the
     * single-employee branch of the quota menu item.
     */
    public void onShowLeaveQuotaButtonClick(View view) {
        long employeeId = settingsStore.getLong("employeeId", 0);
        Intent newIntent = new Intent(getApplicationContext(), LeaveTypesActivity.class);
        newIntent.putExtra("empName", employeeNameResolver.getEmployeeNameById(employeeId));
        newIntent.putExtra("localEmployeeId", employeeId);
        startActivity(newIntent);
    }
}
