/*
 * Shows how many unsynced records of each kind are waiting to be sent, as one tappable row per
 * kind, or one row per dirty form, work or custom entity spec. A background loader queries the
 * stores fetched in onCreate and builds summaries through addTask into a shared loading list. When
 * it finishes, it swaps that list into taskItems and calls showTaskRows to rebuild the rows. The
 * pendingTracks intent extra switches the screen to a single location-track row. The sync menu
 * item starts either a full sync or a track-only sync, and onRestart and refresh reload the list
 * in the same way.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.ItemSummary;
import in.dorsanex.effortplus.model.WorkSpec;

import java.util.ArrayList;

/**
 * Passes itself to the drawer's setUp as its last argument; refresh runs the same clear-and-reload
 * as onRestart.
 */
public class PendingTasksActivity extends ThemedActivity implements Refreshable{
    /**
     * The rows currently on screen. The loader's list replaces it as a whole rather than being
     * filled into it, so showTaskRows reads a completed list.
     */
    private ArrayList<ItemSummary> taskItems;
    /**
     * Written on the background thread by doInBackground through addTask; each load starts a new
     * list here.
     */
    private ArrayList<ItemSummary> loadingItems;
    private ProgressBar progressSpinner;
    private LinearLayout itemLayout;
    private DrawerFragment drawerFragment;
    private Toolbar toolbar;
    private TextView emptyView;
    private LinearLayout headingsLayout;
    private LayoutInflater inflater;
    /**
     * True when the intent asks for the track-only view. It is read once in onCreate and decides
     * both the title and which loader branch runs.
     */
    private boolean pendingTracks;

    /**
     * Singleton stores, each obtained with the application context in onCreate; the loader asks
     * each one for its count of unsynced records.
     */
    CustomerRepository customerStore;
    CustomEntityDao customEntityDao;
    FormDao formStore;
    WorksDao workStore;
    JobsDao jobStore;
    WorkFlowStatusDao approvalStore;
    LeaveDao leaveStore;
    NamedLocationDao locationStore;
    AssignedRouteStore routePlanStore;
    SettingsCache labelStore;
    CheckInLocationStore checkInStore;
    CheckInOutLocationDao customEntityCheckInStore;
    StartWorkRepository startWorkStore;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pending_tasks);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // Stays hidden until a load or a running sync shows it; onPreExecute, onLoadFinished and
        // onCreateOptionsMenu switch it on and off.
        progressSpinner.setVisibility(View.GONE);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.customerStore = CustomerRepository.getInstance(getApplicationContext());
        this.customEntityDao=CustomEntityDao.getInstance(getApplicationContext());
        this.formStore = FormDao.getInstance(getApplicationContext());
        this.workStore = WorksDao.getInstance(getApplicationContext());
        this.jobStore = JobsDao.getInstance(getApplicationContext());
        this.approvalStore = WorkFlowStatusDao.getInstance(getApplicationContext());
        this.leaveStore = LeaveDao.getInstance(getApplicationContext());
        this.locationStore = NamedLocationDao.getInstance(getApplicationContext());
        this.routePlanStore = AssignedRouteStore.getInstance(getApplicationContext());
        this.labelStore = SettingsCache.getInstance(getApplicationContext());
        this.checkInStore = CheckInLocationStore.getInstance(getApplicationContext());
        this.startWorkStore=StartWorkRepository.getInstance(getApplicationContext());
        this.customEntityCheckInStore= CheckInOutLocationDao.getInstance(getApplicationContext());

        // Without the extra the field keeps its false default, which gives the full list of
        // pending items.
        if(getIntent().hasExtra("pendingTracks")){
            pendingTracks = getIntent().getBooleanExtra("pendingTracks",false);
        }

        ActionBar bar = getSupportActionBar();
        AppUtils.checkNotNull(bar);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        String title="Pending items for sync";
        if(pendingTracks){
            title = "Pending Tracks for sync";
        }
        bar.setTitle(title);

        this.emptyView = (TextView) findViewById(R.id.emptyTextView);
        this.headingsLayout = (LinearLayout) findViewById(R.id.labelHeadings);
        this.itemLayout = (LinearLayout) findViewById(R.id.itemLayout);

        this.drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        // The drawer gets the same title string as the action bar.
        drawerFragment.setUp(R.drawable.ic_sync_pending, title, null, this);
        this.taskItems = new ArrayList<>();

        // First load; the spinner stays visible until onLoadFinished hides it.
        new PendingTasksLoader().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pending_tasks, menu);
        // The pending-sync icon shows when any item is pending or when at least 10 tracks are
        // waiting. The same threshold of 10 gates the track row in the loader and the track-only
        // sync. Example: 0 pending items and 9 tracks give the plain refresh icon.
        if(AppUtils.countPendingItems(getApplicationContext(),false)>0 || AppUtils.countPendingTracks(getApplicationContext())>=10){
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
        }else{
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
        }
        // While a sync runs, the sync button is hidden and the spinner is shown instead. This
        // check runs again on every supportInvalidateOptionsMenu call.
        if (AppUtils.isSyncInProgress(getApplicationContext())) {
            menu.findItem(R.id.sync).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        }else {
            menu.findItem(R.id.sync).setVisible(true);
            progressSpinner.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance to handle the item.
        if(drawerFragment.onOptionsItemSelected(item)){
            return true;
        }else {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }else if(item.getItemId() == R.id.sync){

                // Returning false here skips the sync.
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Only the track-only view with 10 or more tracks syncs tracks alone. Every other
                // case starts the full sync, including the track view with fewer than 10 tracks.
                if(pendingTracks && AppUtils.countPendingTracks(getApplicationContext())>=10){
                    AppUtils.syncPendingTracks(getApplicationContext());
                }else {
                    AppUtils.trackEvent("menuActionClick", "sync", "From pending tasks", getClass().getSimpleName());

                    AppUtils.startSync(getApplicationContext());
                }
                // Rebuilds the menu, so the button hides and the spinner appears if the sync now
                // reports that it is in progress.
                supportInvalidateOptionsMenu();
            }
            // Items handled above still fall through to the superclass result.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes and post-create state are both forwarded to the drawer, which
        // receives each activity callback it needs.
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncState(savedInstanceState);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // The list is emptied before reloading; the loader fills its own list and replaces this one
        // when done.
        this.taskItems.clear();

        new PendingTasksLoader().execute();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reports the resume both to the app-wide helper and to the application class, each time
        // this screen comes to the foreground.
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
    }

    /**
     * Fills a fresh list in the order the stores are queried, and that order becomes the display
     * order. The list becomes taskItems once loading is done. Kinds with a zero count get no row.
     */
    private class PendingTasksLoader extends AsyncTask<Void, Integer, Void>{
        /**
         * Carries the finished list from the background thread to onLoadFinished; it is set only
         * as the last step of doInBackground.
         */
        private ArrayList<ItemSummary> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background queries start.
            progressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new list per load means rows from an earlier load never carry over.
            loadingItems = new ArrayList<>();
            if(!pendingTracks) {
                int count = customerStore.countDirtyCustomers();
                if (count > 0) {
                    // The first argument is the type code read back by the click switch in showTaskRows,
                    // so codes here must match the cases there.
                    addTask(2, count, 0l, labelStore.getPlainText("label_customer_plural", "Customers"), false, R.drawable.ic_drawer_customers);
                }
                int jobCount = jobStore.countPendingChanges();
                if (jobCount > 0) {
                    addTask(12, jobCount, 0l, labelStore.getPlainText("label_job_plural", "Jobs"), false, R.drawable.ic_drawer_jobs);
                }
                int approvalCount = approvalStore.countDirty();
                if (approvalCount > 0) {
                    addTask(20, approvalCount, 0l, "Approval Status", false, R.drawable.ic_drawer_work_flow);
                }
                int leaveCount = leaveStore.countDirtyLeaves();
                if (leaveCount > 0) {
                    addTask(24, leaveCount, 0l, "Leaves", false, R.drawable.ic_drawer_leaves);
                }
                int locationCount = locationStore.countDirty();
                if (locationCount > 0) {
                    addTask(6, locationCount, 0l, "Named Locations", false, R.drawable.ic_drawer_locations);
                }
                int routePlanCount = routePlanStore.countTreeDirty();
                if (routePlanCount > 0) {
                    addTask(18, routePlanCount, 0l, "Assigned Routes", false, R.drawable.ic_drawer_routeplan);
                }

                // Each dirty form spec becomes its own row, with its id as the server id. Only the
                // first is marked enabled, which makes showTaskRows print the Forms header once
                // above the group. Example: two dirty specs give rows (10, enabled) and (10, not
                // enabled), under one header.
                ArrayList<FormSpec> formSpecs = formStore.getDirtyFormSpecs();
                for (int i = 0; i < formSpecs.size(); i++) {
                    addTask(10, formSpecs.get(i).getPendingCount(), formSpecs.get(i).getId(), formSpecs.get(i).getTitle(), i == 0, R.drawable.ic_drawer_forms);
                }

                ArrayList<WorkSpec> workSpecs = workStore.getDirtyWorkSpecs();
                for (int i = 0; i < workSpecs.size(); i++) {
                    // Works follow the same pattern with type 34, so the Works header appears
                    // above the first of them.
                    addTask(34, workSpecs.get(i).getUnSyncedWorksCount(), workSpecs.get(i).getId(), workSpecs.get(i).getName(), i == 0, R.drawable.ic_work);
                }
               ArrayList<CustomEntitySpec> customEntitySpecs=customEntityDao.getDirtySpecs();

               // Custom entity specs become rows of type 53 carrying their spec id. The first is
               // marked enabled, but showTaskRows prints headers only for types 10 and 34, so this
               // group gets no header.
               for(int i=0; i < customEntitySpecs.size(); i++){
                   addTask(53,customEntitySpecs.get(i).getDirtyCount(), customEntitySpecs.get(i).getId(), customEntitySpecs.get(i).getName(), i == 0, R.drawable.ic_drawer_custom_entities);
               }

                // The day-start string for argument 0; only the start-work count below uses it.
                String date = DateUtils2.formatDayStart(0);
                int triggerPunchCount = checkInStore.countDirty();
                if (triggerPunchCount > 0) {
                    addTask(50, triggerPunchCount, 0l, "Check ins", false, R.drawable.ic_drawer_checkins);
                }
                int customEntityCheckingCount=customEntityCheckInStore.countUnsynced();
                if (customEntityCheckingCount > 0) {
                    addTask(52, customEntityCheckingCount, 0l, "Custom Entity Check ins", false, R.drawable.ic_drawer_checkins);
                }
                int startWorkPunchCount = startWorkStore.getPendingCount(date);
                if (startWorkPunchCount > 0) {
                    addTask(51, startWorkPunchCount, 0l, "Start works", false, R.drawable.ic_drawer_startworks);
                }
            }else{
                // This local count shadows the field. With fewer than 10 tracks no row is added,
                // and the screen shows the empty view.
                int pendingTracks = AppUtils.countPendingTracks(getApplicationContext());
                if(pendingTracks >= 10){
                    // The track row reuses type 53 with server id 0, which is not stored. The 53
                    // case in the click handler needs a server id, so tapping this row opens no
                    // screen.
                    addTask(53,pendingTracks,0l,"Sync Pending Tracks",false,R.drawable.location_update);
                }
            }
            items = loadingItems;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Delegates to onLoadFinished, which runs on the main thread and so may touch views.
            onLoadFinished(aVoid);
        }

        protected void onLoadFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            progressSpinner.setVisibility(View.GONE);
            // Rebuilds the menu so the sync icon reflects the new counts.
            supportInvalidateOptionsMenu();
            // The reference is swapped, not copied, so the next refresh or onRestart clears this
            // same list.
            taskItems = items;
            showTaskRows();
        }
    }

    /**
     * The type code is stored in the total field and the icon resource in the index field; showTaskRows
     * and the click handler read them back from there. A serverId of 0 means "no id" and is not
     * stored.
     */
    private void addTask(int type, int pendingCount, Long serverId, String title, boolean enabled, int icon) {
        ItemSummary itemSummary = new ItemSummary();
        itemSummary.setCount(pendingCount);
        itemSummary.setTotal(type);
        itemSummary.setTitle(title);
        itemSummary.setEnabled(enabled);
        itemSummary.setIndex(icon);
        // serverId is a boxed Long, unboxed for the comparison with 0. Rows without an id keep a
        // null server id, and the click handler checks for that on types 10, 34 and 53.
        if(serverId != 0){
            itemSummary.setServerId(serverId);
        }
        loadingItems.add(itemSummary);
    }

    public void showTaskRows() {
        // Every old row is removed first, so each call rebuilds the list instead of appending to
        // it.
        itemLayout.removeAllViews();
        // A null or empty list hides the column headings and shows the empty message.
        if(taskItems!=null && taskItems.size()>0) {
            headingsLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            for(int i=0;i<taskItems.size();i++) {
                ItemSummary itemSummary=taskItems.get(i);
                //setting values for pending_task_item
                LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.pending_task_item, null);
                LinearLayout pendingTask=(LinearLayout)itemLayout.findViewById(R.id.pendingTask);
                TextView headerView=(TextView) itemLayout.findViewById(R.id.headerView);
                setCustomTheme(headerView);
                TextView textEntityType = (TextView) itemLayout.findViewById(R.id.textEntityType);
                TextView textItems = (TextView) itemLayout.findViewById(R.id.textPendingEntity);
                ImageView pendingTaskIcon = (ImageView) itemLayout.findViewById(R.id.pending_task_icon);
                // getIndex holds the drawable resource id that addTask stored.
                pendingTaskIcon.setImageResource(itemSummary.getIndex());

                // Hidden by default; only an enabled row of type 10 or 34 shows it.
                headerView.setVisibility(View.GONE);
                //shows header for forms and works
                if(itemSummary.isEnabled()){
                    if(itemSummary.getTotal() == 10){
                        headerView.setText("Forms");
                        headerView.setVisibility(View.VISIBLE);
                    }else if(itemSummary.getTotal() == 34){
                        headerView.setText("Works");
                        headerView.setVisibility(View.VISIBLE);
                    }
                }

                //onClick for viewing items, on the respective activities
                pendingTask.setTag(itemSummary);
                // The listener reads the summary back from the clicked view's tag rather than from
                // the loop variable.
                pendingTask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemSummary clickedItemSummary = (ItemSummary)v.getTag();

                        Intent intent = null;
                        if(clickedItemSummary != null){
                            // getTotal holds the type code from addTask. Types 10, 34 and 53 open
                            // a per-spec screen only when a server id is present. Codes with no
                            // case leave intent null, and the tap does nothing.
                            switch (clickedItemSummary.getTotal()){
                                case 2:
                                    intent = new Intent(PendingTasksActivity.this, CustomersActivity.class);
                                    intent.setAction("sync_pending");
                                    break;
                                case 6:
                                    intent = new Intent(PendingTasksActivity.this, LocationsActivity.class);
                                    break;
                                case 10:
                                    if (clickedItemSummary.getServerId() != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("_id", clickedItemSummary.getServerId());
                                        intent = FormsActivity.createIntent(PendingTasksActivity.this,
                                                clickedItemSummary.getServerId(), FormsActivity.FormsMode.VIEW,
                                                null, null, bundle, null);
                                    }
                                    break;
                                case 12:
                                    intent = new Intent(PendingTasksActivity.this, JobsActivity.class);
                                    break;
                                case 18:
                                    intent = new Intent(PendingTasksActivity.this, RoutePlansActivity.class);
                                    break;
                                case 20:
                                    intent = AdvancedFormsActivity.createIntent(PendingTasksActivity.this, AdvancedFormsActivity.StartTab.APPROVALS, 0l);
                                    break;
                                case 24:
                                    intent = new Intent(PendingTasksActivity.this, LeavesActivity.class);
                                    break;
                                case 34:
                                    if (clickedItemSummary.getServerId() != null) {
                                        intent = new Intent(PendingTasksActivity.this, WorksActivity.class);
                                        intent.putExtra("_id", clickedItemSummary.getServerId());
                                    }
                                    break;
                                case 50:
                                    intent = new Intent(PendingTasksActivity.this, CheckInsActivity.class);
                                    break;
                                case 51:
                                    intent = new Intent(PendingTasksActivity.this, StartWorksActivity.class);
                                    break;
                                case 52:
                                    intent = new Intent(PendingTasksActivity.this, CustomEntityCheckInsActivity.class);
                                    break;
                                case 53:
                                    if(clickedItemSummary.getServerId() !=null){
                                        intent=new Intent(PendingTasksActivity.this, CustomEntitiesActivity.class);
                                        intent.putExtra("customEntitySpecId",clickedItemSummary.getServerId());
                                    }
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    }
                });
                // Concatenating an empty string turns the value into text.
                textEntityType.setText(itemSummary.getTitle() + "");
                // Passing the bare int to setText would be read as a string resource id, so the
                // count is turned into a string first.
                textItems.setText(itemSummary.getCount() + "");
                this.itemLayout.addView(itemLayout);
            }
        }else{
            headingsLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        // Clears the shown list in place, as onRestart does. The old rows stay on screen until the
        // new load calls showTaskRows.
        this.taskItems.clear();

        new PendingTasksLoader().execute();
    }
}
