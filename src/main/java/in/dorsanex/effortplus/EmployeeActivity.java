/*
 * Shows one employee's profile, read from the content provider, beside an embedded form fragment,
 * and then records check-in flags for that employee in the form. onCreate wires the views, adds
 * the form fragment at once and starts a cursor loader for the employee id. onLoadFinished hands
 * the cursor to bindEmployee, which fills or hides each profile row and then calls
 * recordEmployeeCheckInFlags. The id and the last loaded employee are kept across recreation
 * through onSaveInstanceState, so a restored screen still binds the cached employee if the reload
 * returns no row.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.a.CheckInSession;

public class EmployeeActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Last employee bound to the views; restored from saved state and kept as is when a later
     * cursor has no row.
     */
    private Employee employee;
    /**
     * Local row id used to build the loader URI; 0 when the launching intent has no "_id" extra.
     */
    private long employeeId;
    private String action;
    private SettingsCache preferences;
    private FormSpecDao formSpecDao;
    private FormDao formDao;
    private String title;
    private android.support.v7.widget.Toolbar toolbar;
    private ProgressBar progressSpinner;
    /**
     * This activity itself, kept for the AppUtils calls in onResume.
     */
    private Context context;

    private View firstNameLayout;
    private View lastNameLayout;
    private View phoneLayout;
    private View emailLayout;
    private View skillsLayout;
    private View branchLayout;
    private View profileLayout;
    private TextView firstNameView;
    private TextView lastNameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView skillsView;
    private TextView branchView;

    private EntityStore entityStore;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_employee);
        context=this;
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen(null);

        action = getIntent().getAction();

        // A fresh launch reads the id from the intent; a recreation restores both id and employee
        // under the keys written in onSaveInstanceState.
        if (bundle == null) {
            Intent intent = getIntent();
            employeeId = intent.getLongExtra("_id", 0);
        } else {
            employeeId = bundle.getLong("localEmployeeId");
            employee = (Employee) bundle.getSerializable("currentEmployee");
        }
        preferences = SettingsCache.getInstance(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        formDao = FormDao.getInstance(getApplicationContext());
        entityStore = EntityStore.getInstance(getApplicationContext());

        // The title comes from a configurable label and falls back to "Employee" when none is
        // stored.
        title = preferences.getPlainText("label_employee_singular", "Employee");
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        profileLayout = findViewById(R.id.pcLayout);
        firstNameLayout = findViewById(R.id.pcFirstNameLayout);
        firstNameView = (TextView) findViewById(R.id.pcFirstNameTextView);
        lastNameLayout = findViewById(R.id.pcLastNameLayout);
        lastNameView = (TextView) findViewById(R.id.pcLastNameTextView);
        phoneLayout = findViewById(R.id.pcPhoneLayout);
        phoneView = (TextView) findViewById(R.id.pcPhoneTextView);
        emailLayout = findViewById(R.id.pcEmailLayout);
        emailView = (TextView) findViewById(R.id.pcEmailTextView);
        skillsLayout = findViewById(R.id.skillEntityLayout);
        skillsView = (TextView) findViewById(R.id.skillsTextView);
        branchLayout=findViewById(R.id.branchLayout);
        branchView=findViewById(R.id.branchTextView);

        // The form fragment must exist before the loader starts, because
        // recordEmployeeCheckInFlags looks it up by the "form" tag once data arrives.
        showEntityForm();
        getSupportLoaderManager().initLoader(0, null, this);

    }

    /**
     * Removes any fragment already tagged "form" before adding a new one, so a recreated activity
     * never holds two; executePendingTransactions makes the new fragment findable by tag
     * immediately rather than at some later point.
     */
    private void showEntityForm() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        EffortFormFragment formFragment = new EffortFormFragment();
        AppUtils.removeFragmentByTag("form", getSupportFragmentManager());
        fragmentTransaction.add(R.id.formHolderEmployeeView, formFragment, "form");
        fragmentTransaction.show(formFragment);
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getApplicationContext(),
                Uri.withAppendedPath(EffortProvider.EmployeeDao.CONTENT_URI, "" + employeeId),
                EffortProvider.EmployeeDao.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor employees) {
        bindEmployee(loader, employees);
    }

    /**
     * Reads only the first row: the while loop breaks after one pass, so it acts as an if. When
     * the cursor is null or empty, employee keeps its previous value, so a restored employee is
     * still shown.
     */
    public void bindEmployee(Loader<Cursor> loader, Cursor employees) {

        if (employees != null) {
            while (employees.moveToFirst()) {
                employee = new Employee();
                employee.load(employees);
                break;
            }
        }

        // Each field row is hidden when its text is empty, and the surrounding profile card is
        // hidden when no row is left visible.
        if (employee != null) {
            String firstName = employee.getFirstName();
            firstNameView.setText(firstName);
            firstNameLayout.setVisibility(AppUtils.hasText(firstName) ? View.VISIBLE : View.GONE);
            String lastName = employee.getLastName();
            lastNameView.setText(lastName);
            lastNameLayout.setVisibility(AppUtils.hasText(lastName) ? View.VISIBLE : View.GONE);
            String phone = employee.getPhone();
            phoneView.setText(phone);
            phoneLayout.setVisibility(AppUtils.hasText(phone) ? View.VISIBLE : View.GONE);
            String email = employee.getEmail();
            emailView.setText(email);
            emailLayout.setVisibility(AppUtils.hasText(email) ? View.VISIBLE : View.GONE);
            String skills = employee.getSkills();
            skillsView.setText(skills);
            skillsLayout.setVisibility(AppUtils.hasText(skills) ? View.VISIBLE : View.GONE);


            // A branch id of null or 0 means no branch. Otherwise the name is looked up, and the
            // row is hidden if the lookup gives no text.
            if(employee.getBranchId()!=null && employee.getBranchId()!=0){
                String brnach=entityStore.getBranchName(employee.getBranchId());
                branchView.setText(brnach);
                branchLayout.setVisibility(AppUtils.hasText(brnach)? View.VISIBLE : View.GONE);
            } else {
                branchView.setText(null);
                branchLayout.setVisibility(View.GONE);
            }

            profileLayout.setVisibility(AppUtils.anyVisible(firstNameLayout, lastNameLayout, phoneLayout, emailLayout, skillsLayout,branchLayout) ? View.VISIBLE : View.GONE);

            recordEmployeeCheckInFlags();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; the employee is stored as Serializable
        // so it can be restored without a query.
        outState.putLong("localEmployeeId", employeeId);
        outState.putSerializable("currentEmployee", employee);
    }

    /**
     * Stops silently at the first missing piece. It needs an employee, a system form id for
     * purpose 8, a fragment tagged "form" of type EffortFormFragment, and a local form id mapped
     * from the employee's remote id. Only when all are present are the flags recorded and the
     * employee marked as having its form loaded.
     */
    void recordEmployeeCheckInFlags() {
        if (employee == null) {
            return;
        }

        Long formId = formSpecDao.findSystemFormIdByPurpose(8);
        if (formId == null) {
            return;
        }

        Fragment form = getSupportFragmentManager().findFragmentByTag("form");
        if (form == null || !(form instanceof EffortFormFragment)) {
            return;
        }

        // The same tagged fragment is used through the CheckInSession interface to record the
        // flags.
        CheckInSession session = (CheckInSession) getSupportFragmentManager().findFragmentByTag("form");
        if (session == null) {
            return;
        }

        Long localId = formDao.getLocalIdFromRemoteId(employee.getRemoteId());
        if (localId == null) {
            return;
        }

        session.recordFlags(formId, localId, false, false, false);
        employee.setFormLoaded(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause notify EffortApplication in pairs, so these two overrides must stay in
        // step.
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.checkOnResume(context);
        AppUtils.refreshOnResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

}
