/*
 * Shows one employee's leave quota for every leave type in the provider's leave-type table, with
 * one row per type. onCreate reads the employee id and name from the launching intent, or from the
 * saved bundle after recreation. It then attaches a cursor adapter to the RecyclerView and starts
 * loader 0. The loaded cursor is swapped into the adapter, and refresh() restarts the same loader.
 * While a row binds, the adapter asks the leave repository for that employee's quota and leave
 * records of the type. From these it works out used and remaining days and a warning colour.
 * onSaveInstanceState writes back the keys onCreate reads, so recreation keeps the same employee.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LeaveRepository;
import in.dorsanex.effortplus.dao.LeaveTypeQuotaBoundDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.LeaveRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.List;

public class LeaveTypesActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, Refreshable {
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private LeaveTypeQuotaBoundDao leaveTypeQuotaBoundDao;
    private RecyclerView recyclerView;
    private LeaveTypesAdapter adapter;
    private Context context;
    /**
     * Written while rows bind; leaveBalance only decides which branch formats the available-quota
     * text.
     */
    double leaveUsed;
    Double leaveBalance, leaveRemaining;
    /**
     * Local id of the employee whose quotas are listed; it is 0 when the launching intent has no
     * localEmployeeId extra.
     */
    private Long employeeId;
    private String employeeName;
    private LeaveDao leaveDao;
    private SettingsCache settingsStore;
    private LeaveRepository leaveRepository;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave_types);
        context = LeaveTypesActivity.this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        leaveTypeQuotaBoundDao = LeaveTypeQuotaBoundDao.getInstance(getApplicationContext());
        leaveDao = LeaveDao.getInstance(getApplicationContext());

        settingsStore = SettingsCache.getInstance(getApplicationContext());
        leaveRepository = LeaveRepository.getInstance(getApplicationContext());

        recyclerView = (RecyclerView) findViewById(R.id.leaveTypesRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts without a cursor, so the list stays empty until the loader delivers
        // one in onLoadFinished.
        adapter = new LeaveTypesAdapter(context, null);
        recyclerView.setAdapter(adapter);
        // This screen uses only loader id 0; refresh() restarts the same id to re-query.
        getSupportLoaderManager().initLoader(0, null, this);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);

        String name = null;
        // A fresh launch takes the employee from the intent extras, while recreation takes it from
        // the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            employeeId = getIntent().getLongExtra("localEmployeeId", 0);
            name = getIntent().getStringExtra("empName");
        } else {
            employeeId = savedInstanceState.getLong("localEmployeeId");
            name = savedInstanceState.getString("empName");
        }
        employeeName = name;
        // The subtitle is set only when a name is present, so a missing name leaves just the title
        // in the bar.
        if (!TextUtils.isEmpty(employeeName)) {
            actionBar.setSubtitle(employeeName);
        }

    }

    /**
     * Queries every leave type with no selection, ordered by ascending _id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String sortOrder = "_id";
        return new CursorLoader(getApplicationContext(),
                EffortProvider.LeaveTypeColumns.CONTENT_URI, EffortProvider.LeaveTypeColumns.PROJECTION, null ,
                null, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);

    }

    /**
     * Drops the adapter's reference to the cursor the loader is about to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);

    }

    /**
     * Cursor-backed adapter that turns each leave-type row into quota, used and available figures
     * for the activity's current employee.
     */
    public class LeaveTypesAdapter extends CursorRecyclerAdapter<LeaveTypesAdapter.LeaveTypeViewHolder> {
        private Context context;

        public LeaveTypesAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
            // This assigns the enclosing activity's repository field, not a field of the adapter.
            leaveRepository = LeaveRepository.getInstance(context);

        }
        @Override
        public LeaveTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_leave_types, parent, false);
            return new LeaveTypeViewHolder(view);
        }

        /**
         * Runs for each row as it becomes visible and makes direct repository calls on every bind,
         * so scrolling repeats the quota and leave lookups.
         */
        @Override
        public void bindViewHolder(LeaveTypeViewHolder viewHolder, Cursor cursor) {

            // Assumes the projection puts the leave type id first and its name second.
            Long leaveTypeId = cursor.getLong(0);
            leaveRepository.getUsedQuota(leaveTypeId,employeeId);
            leaveRepository.getEmpwiseLeaveQuota(leaveTypeId,employeeId).doubleValue();
            Double empQuota = leaveRepository.getEmpwiseLeaveQuota(leaveTypeId,employeeId);
            viewHolder.leaveTypeText.setText(cursor.getString(1));
            // The quota uses Double's default text, e.g. 12.0; a zero quota is rewritten to "0.0"
            // further down.
            viewHolder.leaveQuotaText.setText(empQuota+"");
            Long totalDays = 0l;
            int doubleandHalfCount=0;
            int halfDaysCount=0;
            // Whole-day totals and half-day counts are summed over all of this employee's records
            // of this leave type.
            List<LeaveRecord> leaves = leaveRepository.getLeaves(leaveTypeId,employeeId,"","");
            if (leaves != null && leaves.size() > 0) {
                for (LeaveRecord leaveRecord : leaves) {
                    Long days = leaveRepository.getTotalLeaveDays(leaveRecord.getId(), leaveTypeId, employeeId);
                    halfDaysCount = leaveRepository.getHalfDayLeaveCount(leaveRecord.getId(), leaveTypeId,employeeId);
                    doubleandHalfCount=+doubleandHalfCount+halfDaysCount;
                    totalDays += days ;
                }
            }

            Double usedLeaveDays = 0.0d  ;
            // each half-day leave counts as half a day
            if(doubleandHalfCount > 0){
                // Worked example: 5 counted days with 2 half-day entries gives 5 - 2/2.0 = 4.0
                // used days.
                usedLeaveDays = Double.valueOf(totalDays)  - (doubleandHalfCount / 2.0);
            }else{
                usedLeaveDays = Double.valueOf(totalDays) ;
            }


            // The setting defaults to mode 1 when unset; modes 1, 2 and 3 fill the used and
            // available columns, and any other mode sets only the name and quota.
            int leavemode=settingsStore.getInt("leaveApplyMode", 1);
            if(leavemode==3 || leavemode==1 ||
                    leavemode==2) {

                if (empQuota.doubleValue() != 0) {
                    if (usedLeaveDays != null && usedLeaveDays > 0) {
                        leaveBalance = leaveTypeQuotaBoundDao.getLowerBound(leaveTypeId);
                        // Both branches show quota minus used days, e.g. quota 12.0 with 4.0 used
                        // shows 8.0; a lower bound only decides whether leaveUsed and
                        // leaveRemaining are also stored.
                        if (leaveBalance != null) {
                            leaveUsed = leaveTypeQuotaBoundDao.getLowerBound(leaveTypeId);
                            leaveRemaining = empQuota - usedLeaveDays;

                            viewHolder.availableQuotaText.setText(leaveRemaining + "");
                        } else {
                            viewHolder.availableQuotaText.setText(empQuota.doubleValue() - usedLeaveDays.doubleValue() + "");
                        }
                        viewHolder.leaveUsedText.setText(usedLeaveDays + "");
                    } else if (usedLeaveDays != null && usedLeaveDays.doubleValue() == 0) {
                        viewHolder.availableQuotaText.setText(empQuota.doubleValue() - usedLeaveDays.doubleValue() + "");
                        viewHolder.leaveUsedText.setText(usedLeaveDays + "");

                    }

                } else {
                    // With no quota there is nothing to subtract from, so available reads NA while
                    // used still shows the counted days.
                    viewHolder.leaveQuotaText.setText("0.0");
                    viewHolder.availableQuotaText.setText("NA");
                    viewHolder.leaveUsedText.setText((usedLeaveDays == null ? 0 : usedLeaveDays) + "");
                }
                // The two tests together mean used days strictly exceed the quota, so quota 10
                // with 10.5 used turns red and exactly 10 used keeps the normal colour.
                if(empQuota.doubleValue() != 0) {
                    if (usedLeaveDays != null && empQuota.doubleValue() - usedLeaveDays.doubleValue() < 0 && empQuota.doubleValue() <= usedLeaveDays) {
                        viewHolder.availableQuotaText.setTextColor(Color.RED);
                    } else {
                        viewHolder.availableQuotaText.setTextColor(getResources().getColor(R.color.completed_color));
                    }
                }else {
                    viewHolder.availableQuotaText.setTextColor(getResources().getColor(R.color.completed_color));
                }
            }
        }

        /**
         * Holds the four text views of a row so binding does not repeat the findViewById lookups.
         */
        public class LeaveTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView leaveTypeText, leaveQuotaText, leaveUsedText, availableQuotaText;
            private final LinearLayout leaveQuotaLayout;


            public LeaveTypeViewHolder(View view) {
                super(view);
                leaveTypeText = (TextView) view.findViewById(R.id.leaveTypeTV);
                leaveQuotaText = (TextView) view.findViewById(R.id.leaveQuotaTV);
                leaveUsedText = (TextView) view.findViewById(R.id.leaveQuotaUsedTV);
                availableQuotaText = (TextView) view.findViewById(R.id.availableQuotaTV);
                leaveQuotaLayout = (LinearLayout) view.findViewById(R.id.leaveQuotaLinearLayout);
            }


            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                }
            }
        }
        public AdapterView.OnItemClickListener itemClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    /**
     * Hands a loaded cursor to the adapter; the loader argument is not used.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * Re-runs the leave-type query so every row is rebound from fresh data.
     */
    @Override
    public void refresh() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home acts like the back button, and the event is still passed on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads on recreation.
        outState.putLong("localEmployeeId", employeeId);
        outState.putString("empName", employeeName);
    }


}
