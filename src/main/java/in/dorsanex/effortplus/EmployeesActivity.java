/*
 * Lists employees from the content provider in a searchable list and returns a pick to the calling
 * screen. The pick is either one employee on tap or, in work-sharing mode, several ticked ones
 * sent from the menu. onCreate reads the intent extras that shape the query, and onResume starts
 * the loader. onCreateLoader then builds an emp_id IN(...) selection from settings, reassignment
 * groups, action specs, the group menu choice, the territory filter and the search text.
 * populateList registers each loaded id in the static checkedEmployees map, which lasts across
 * reloads and is saved in the instance state, so ticks persist while the search or filters change.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.adapter.EmployeeListAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeGroupNameStore;
import in.dorsanex.effortplus.dao.EmployeeGroupStore;
import in.dorsanex.effortplus.dao.EmployeeMapDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.ReassignmentGroupDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryMappingStore;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class EmployeesActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener {
    private String logTag = "EmployeesActivity";
    /**
     * Maps emp_id strings, taken from column 1 of the loaded cursor, to their ticked state; new
     * ids enter as false. Being static, it is one map for the whole process, and onCreate replaces
     * it on each creation, either from the saved bundle or with an empty map.
     */
    public static HashMap<String, Boolean> checkedEmployees;
    private Context context;
    private boolean workFieldType;
    private boolean workSharingMode;
    /**
     * Ids to tick that come from the caller. They are read only on first creation, and
     * populateList removes each one as it applies it.
     */
    private ArrayList<String> pickedEmpIds;
    /**
     * False until the first onResume, so the loader is created once and restarted on later
     * resumes.
     */
    private boolean resumed;
    private TextView emptyView;
    private SettingsCache settings;
    private EmployeeRepository employeeRepository;
    private ReassignmentGroupDao reassignmentGroupDao;
    private EmployeeMapDao employeeMapDao;
    private FieldSpecStore fieldSpecStore;
    private String searchQuery;
    private EmployeeGroupStore employeeGroupRepository;
    private EmployeeGroupNameStore employeeGroupNameStore;
    private String empGroupIds;
    private ArrayList<Long> actionIds;
    /**
     * Group id picked from the actions submenu; 0 means no group filter in onCreateLoader.
     */
    private long selectedActionId = 0;
    /**
     * Territory filter id from the typeFilter extra; 0 skips the territory step.
     */
    private long typeFilterId = 0;
    private TerritoryMappingStore territoryMappingStore;
    private String action;
    private int condition;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private EmployeeListAdapter adapter;
    private RecyclerView employeesRecyclerView;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private String employeePluralLabel;
    private String singularLabel;

    // Returns the checked employee ids to the caller.
    private void returnCheckedEmployees() {
        ArrayList<String> checkedIds = new ArrayList<String>();
        Iterator<String> idIterator = checkedEmployees.keySet().iterator();
        while (idIterator.hasNext()) {
            String value = idIterator.next();
            // Only ids whose value is true are returned; ids seen but left unticked stay in the
            // map as false.
            if (checkedEmployees.get(value))
                checkedIds.add(value);

        }
        if (checkedIds.size() > 0) {
            // Sorting compares strings, so ids "9" and "10" come out as "10", "9".
            Collections.sort(checkedIds);
            Intent intent = new Intent();
            // The caller also gets a row id looked up through getRowIdByEmpId from the employeeId
            // setting.
            intent.putExtra("localEmployeeId", employeeRepository.getRowIdByEmpId(settings.getLongOrNull("employeeId")));
            intent.putStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds", checkedIds);
            setResult(RESULT_OK, intent);
            finish();

        } else {
            // With nothing ticked, the screen stays open and only a toast is shown.
            Toast.makeText(getApplicationContext(), "Not selected any items", Toast.LENGTH_LONG).show();
        }
    }

    private void onViewClick(Long employeeRowId) {
        // Taps do nothing in work-sharing mode; results there come only from the
        // selectMultipleEmps menu item.
        if (workSharingMode)
            return;

        if ("show_leave_quota".equalsIgnoreCase(action)) {
            AppUtils.trackEvent("actionClick", "viewLeave", "From employees", getClass()
                    .getSimpleName());

            // The leave-quota path opens LeaveTypesActivity on top and keeps this list open,
            // passing the id from getEmpIdOfRowId as localEmployeeId.
            Intent intent = new Intent(getApplicationContext(), LeaveTypesActivity.class);
            Long employeeId = employeeRepository.getEmpIdOfRowId(employeeRowId);
            intent.putExtra("empName", employeeRepository.getEmployeeNameById(employeeId));
            intent.putExtra("localEmployeeId", employeeId);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            Long employeeId = employeeRepository.getEmpIdOfRowId(employeeRowId);
            // Here localEmployeeId carries the row id and EmployeeId carries the id mapped from
            // it; the caller gets both and this screen closes.
            intent.putExtra("localEmployeeId", employeeRowId);
            intent.putExtra("EmployeeId", employeeId);
            // Reassignment callers get actionReassigned set, matching their isActionReassignment
            // extra.
            if (getIntent().getBooleanExtra("isActionReassignment",false))
            {
                intent.putExtra("actionReassigned",true);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void populateList(android.support.v4.content.Loader<Cursor> loaderManager, Cursor cursor) {
        String pluralmsg = "No " + settings.getPlainText("label_employee_plural", "Employees").toLowerCase() + ".";
        emptyView.setText(pluralmsg);

        // This message replaces the plural-label text set just above, so with the label "Employee"
        // the empty view reads "No employee items."
        String message = "No " + singularLabel.toLowerCase() + " items.";

        emptyView.setText(message);
        // A null or empty cursor shows the empty view in place of the list.
        if (cursor == null || cursor.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            employeesRecyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            employeesRecyclerView.setVisibility(View.VISIBLE);
        }

        if (cursor != null) {
            // The first row is read here because the while loop below moves before it reads, so
            // the loop alone would skip row 0.
            cursor.moveToFirst();
            if (cursor.getCount() > 0)
                if (!checkedEmployees.containsKey(cursor.getString(1))) {
                    checkedEmployees.put(cursor.getString(1), false);
                }

            while (cursor.moveToNext()) {
                // Keys already present are left alone, so a tick made before a reload or a new
                // search survives it.
                if (!checkedEmployees.containsKey(cursor.getString(1))) {
                    checkedEmployees.put(cursor.getString(1), false);

                }
            }
        }

        // Picked ids are marked only if they appear in the loaded list. Each one is applied once
        // and then dropped, so later reloads keep the user's choices.
        if (pickedEmpIds != null) {
            for (int i = 0; i < pickedEmpIds.size(); i++) {
                if (checkedEmployees.containsKey(pickedEmpIds.get(i))) {
                    checkedEmployees.put(pickedEmpIds.get(i), true);
                    // The i-- keeps the index on the element that shifted into the removed slot.
                    // For example, with ["3","5"] both present, "3" is removed at index 0, i goes
                    // back to 0, and "5" is checked next.
                    pickedEmpIds.remove(i--);
                }
            }


        }

        // The adapter gets the cursor only after the map holds every loaded id.
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty query adds no name clause in onCreateLoader.
        searchQuery = "";

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null)
            setSupportActionBar(toolbar);

        context = this;
        EffortApplication.setCurrentScreen((String)null);
        settings = SettingsCache.getInstance(getApplicationContext());
        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        reassignmentGroupDao = ReassignmentGroupDao.getInstance(getApplicationContext());
        employeeMapDao = EmployeeMapDao.getInstance(getApplicationContext());
        fieldSpecStore = FieldSpecStore.getInstance(getApplicationContext());
        employeeGroupRepository = EmployeeGroupStore.getInstance(getApplicationContext());
        employeeGroupNameStore = EmployeeGroupNameStore.getInstance(getApplicationContext());
        territoryMappingStore = TerritoryMappingStore.getInstance(getApplicationContext());
        employeePluralLabel = settings.getPlainText("label_employee_plural",
                "Employees");
        singularLabel = settings.getPlainText("label_employee_singular",
                "Employee");

        action = getIntent().getAction();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Leave-quota pickers get a title built from the singular label, such as "Pick employee";
        // other actions show the plural label.
        actionBar.setTitle("show_leave_quota"
                       .equals(action) ? ("Pick "
                       + singularLabel.toLowerCase()) : employeePluralLabel);
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText("No " + settings.getPlainText("label_employee_plural", "Employees").toLowerCase() + ".");

        if (getIntent().hasExtra("in.dorsanex.effortplus.workSharing")) {

            workSharingMode = getIntent().getBooleanExtra("in.dorsanex.effortplus.workSharing", false);
        }

        // Picked ids are taken only on first creation, so after a restore they do not override the
        // saved map.
        if (savedInstanceState == null && getIntent().hasExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds"))
            pickedEmpIds = getIntent().getStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds");
        if (savedInstanceState != null) {
            // A restored map brings back ticks made before the activity was recreated.
            checkedEmployees = (HashMap<String, Boolean>) savedInstanceState.getSerializable("checkedMap");
        } else {
            checkedEmployees = new HashMap<String, Boolean>();
        }
        if (getIntent().hasExtra("in.dorsanex.effortplus.workCreationEmpGroupIds"))
            empGroupIds = getIntent().getStringExtra("in.dorsanex.effortplus.workCreationEmpGroupIds");

        if (getIntent().hasExtra("in.dorsanex.effortplus.workFieldType")) {

            workFieldType = getIntent().getBooleanExtra("in.dorsanex.effortplus.workFieldType", false);
        }

        if (getIntent().hasExtra("typeFilter")) {
            // The typeFilter extra is a string parsed as an int; text that is not a number throws
            // NumberFormatException here.
            typeFilterId = Integer.parseInt(getIntent().getStringExtra("typeFilter"));
        }


        if (getIntent().hasExtra("condition")) {
            condition = getIntent().getIntExtra("condition", 0);
        }

        employeesRecyclerView = (RecyclerView) findViewById(R.id.employeesRecyclerView);
        employeesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        employeesRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts without a cursor; rows arrive through populateList once the loader
        // finishes.
        adapter = new EmployeeListAdapter(context, null, workSharingMode);
        employeesRecyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new EmployeeListAdapter.OnEmployeeClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Long employeeRowId = (Long) view.getTag(R.id.employee_item_id);
                // The item tag holds the row id; a row id of 0 is ignored.
                if (employeeRowId != 0) {
                    onViewClick(employeeRowId);
                }
            }
        });
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id,
                                                       Bundle args) {

        // While the query runs, the empty view shows the loading text until populateList replaces
        // it.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));

        // The default id list is the comma-separated employeeUnderId setting.
        String employeeIds = settings.getString("employeeUnderId");
        String userIds  = reassignmentGroupDao.getGroupIdsString();

        // Fallback id used when every source below leaves the list empty; it is 0 if the extra is
        // missing.
        long employeeId = getIntent().getLongExtra("selectedEmp",0);

        if ("pick_work_reassignment".equalsIgnoreCase(getIntent().getAction()))
        {
            // For work reassignment with employee groups given, the group members replace the
            // default list, unless the lookup comes back empty.
            if (!TextUtils.isEmpty(empGroupIds))
            {
                String groupEmpIds = employeeGroupRepository.getEmployeeIds(empGroupIds);
                if (groupEmpIds != null && !TextUtils.isEmpty(groupEmpIds)) {
                    employeeIds = groupEmpIds;
                }
            }
            else
            {
                if (!TextUtils.isEmpty(userIds)) {
                    // A comma is inserted only when the list is non-empty, e.g. "5,7" + "," +
                    // "9" gives "5,7,9".
                    employeeIds = TextUtils.isEmpty(employeeIds) ? userIds : employeeIds + "," + userIds;
                }
            }
        }

        else if ("pick_work_action_assignment".equalsIgnoreCase(getIntent().getAction()))
        {
            Long actionSpecId = getIntent().getLongExtra("actionSpecIdForAssignment",0);
            boolean isReassignment = getIntent().getBooleanExtra("isActionReassignment",false);
            boolean ineligibleEmps = getIntent().getBooleanExtra("includeEligibleEmps",false);

            // For action assignment, a reassignment keeps the default list and appends the
            // reassignment-group ids, plus the ids mapped to the action spec when
            // includeEligibleEmps is true. A first assignment uses only the mapped ids.
            if (actionSpecId != null && actionSpecId > 0) {
                if (isReassignment) {
                    employeeIds = TextUtils.isEmpty(userIds) ? employeeIds : (TextUtils.isEmpty(employeeIds) ? userIds : employeeIds + "," + userIds);

                    if (ineligibleEmps)
                    {


                        String specIds = employeeMapDao.getValues(actionSpecId);
                        employeeIds = TextUtils.isEmpty(specIds) ? employeeIds : (TextUtils.isEmpty(employeeIds) ? specIds : employeeIds + "," + specIds);
                    }

                } else {


                    employeeIds = employeeMapDao.getValues(actionSpecId);

                }
            }
        }

        // An empty list falls back to the selectedEmp id; for example, extra 42 gives emp_id
        // IN(42) and a missing extra gives IN(0).
        if (TextUtils.isEmpty(employeeIds))
            employeeIds = "" + employeeId;

        // The group menu choice and then the territory filter narrow the list in turn, each taking
        // the previous result as its input.
        if (selectedActionId != 0) {
            employeeIds = employeeGroupRepository.getEmployeeIdsInGroup(selectedActionId, employeeIds);
        }

        if (typeFilterId != 0) {
            employeeIds = territoryMappingStore.filterEmployeesByTerritory(employeeIds, typeFilterId, condition);
        }

        // The search text is matched anywhere in first name, a space, then last name. Each single
        // quote is doubled so that text containing an apostrophe stays inside the SQL string
        // literal.
        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(
                getApplicationContext(), EffortProvider.Employees.CONTENT_URI,
                EffortProvider.Employees.ALL_COLUMNS, "emp_id IN("
                + employeeIds + ")" + (TextUtils.isEmpty(searchQuery) ? "" : (" AND ( emp_first_name || ' ' || emp_last_name LIKE '%" + searchQuery.replace("'", "''") + "%')")),
                null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        populateList(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader arg0) {
        // The adapter drops its cursor when the loader's data is reset, so the list stops reading
        // it.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.employees, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Every change in the search field restarts the loader through onQueryTextChange.
        searchView.setOnQueryTextListener(this);


        // The multi-select menu item appears only in work-sharing mode.
        if (!workSharingMode) {
            menu.findItem(R.id.selectMultipleEmps).setVisible(false);
        }

        else
        {
            menu.findItem(R.id.selectMultipleEmps).setVisible(true);
        }

        SubMenu subMenu = menu.findItem(R.id.actions).getSubMenu();

        // Each distinct group becomes a checkable submenu item whose item id is the group id and
        // whose order is its index; onOptionsItemSelected maps clicks back through that id.
        actionIds = employeeGroupRepository.getDistinctGroupIds();
        for (int i = 0; i < actionIds.size(); i++) {
            String groupId = String.valueOf(actionIds.get(i));
            MenuItem subMenuItem = subMenu.add(0, actionIds.get(i).intValue(), i, employeeGroupNameStore.getGroupNames(groupId));
            subMenuItem.setCheckable(true);
        }

        return true;
    }

    protected void onPause() {
        super.onPause();

        EffortApplication.activityPaused(this);

    }

    public boolean onQueryTextChange(String newText) {
        // Clearing the field, whether to null or empty, resets the query so the name clause is
        // dropped.
        searchQuery = TextUtils.isEmpty(newText) ? "" : newText;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    public boolean onQueryTextSubmit(String query) {
        searchQuery = query;

        // Submit restarts the loader only once the menu has created the search view.
        if (searchView != null) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }

        return true;
    }

    protected void onResume() {
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        super.onResume();
        AppUtils.refreshOnResume(context);
        // The first resume creates loader 0; later resumes restart it so the list is queried again
        // after returning.
        if (resumed) {
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
        resumed = true;

    }


    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the map under checkedMap is what lets onCreate restore ticks after recreation.
        savedInstanceState.putSerializable("checkedMap", checkedEmployees);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {


        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.selectMultipleEmps:
                returnCheckedEmployees();
                break;

            case R.id.actions:
                break;
            default:
                // Any other item is treated as a group: if its title equals the name stored for
                // its id, ignoring case, that id becomes the group filter and the list reloads.
                if (actionIds != null) {
                    for (int i = 1; i <= actionIds.size(); i++) {
                        String mItemTitle = menuItem.getTitle() + "";
                        String groupId = String.valueOf(menuItem.getItemId());
                        if (mItemTitle.equalsIgnoreCase(employeeGroupNameStore.getGroupNames(groupId)))
                        {
                            selectedActionId = menuItem.getItemId();
                            getSupportLoaderManager().restartLoader(0, null, this);
                            break;
                        }
                    }
                }
        }
        return super.onOptionsItemSelected(menuItem);
    }


}
