/*
 * Lists forms in swipeable tabs, with search, a drawer and a button for starting a new form.
 * onCreate reads settings, starts a background clean-up of old forms and builds the tabs: All,
 * Drafts and Approvals, or only Approvals when opened from the home screen. Resume, search submit
 * or clear, collapse and clean-up completion all go through refreshItems, which asks each tab page
 * to reload. The current query, date format and labels are exposed through public getters. Clicks
 * on views tagged with a FormListItem arrive in onClick, which opens workflow details or the form,
 * subject to the start-work rule.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FormListItem;
import in.dorsanex.effortplus.model.FormSpec;

import java.text.SimpleDateFormat;
import java.util.List;

public class AdvancedFormsActivity extends ThemedActivity implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener, Refreshable {

    private DrawerFragment drawer;

    /**
     * Holds the tab pages; refreshItems casts each page to Refreshable, so every page added here
     * must implement it.
     */
    private FragmentTabAdapter pagerAdapter;
    private Context context;

    private SettingsCache prefs;
    private FormDao formDatabase;
    private FormCleanUpRuleDao formCleanUpRuleDao;

    private SimpleDateFormat dateFormat;
    private String formLabel;
    private String formsLabel;

    /**
     * Bundle keys for the search text and for whether the search was open when state was saved.
     */
    static final String KEY_QUERY = "query";
    static final String KEY_CONFIG = "from_config_changes";
    private static final String EXTRA_STARTING_PAGE = "start_on_tab";
    private static final String LOCAL_CHECKIN_ID = "localCheckinId";
    private static final String IS_FROM_HOME_SCREEN = "isFromHomeScreen";
    private static final String FORM_GROUPING_IDS = "formGroupingIds";


    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String query;
    private FloatingActionButton addButton;
    /**
     * True after recreation only if the search was expanded at save time; onCreateOptionsMenu
     * consumes it once and resets it to false.
     */
    private Boolean fromConfigChange;

    /**
     * Both are read once from settings in onCreate and not reassigned here; when start work is
     * mandatory and working is false, adding, searching and opening forms are blocked by a toast
     * or by disabled menu items.
     */
    boolean startWorkMandatory;
    boolean working;
    /**
     * Stays 0 unless the launching intent carried a group id; 0 makes the add button use the
     * general form selection instead of the group picker.
     */
    private long formGroupingId;
    /**
     * Holds the string returned for the group's visible form spec ids; it is forwarded as the
     * FORM_GROUPING_IDS extra and passed to getByUniqueIds in the picker.
     */
    private String formGroupingName;
    private FormsGroupingDao formGroupingResolver;

    /**
     * Builds a launch intent carrying the starting tab and check-in id; putLong unboxes
     * localCheckinId, so a null argument throws.
     */
    public static Intent createIntent(Context context, StartTab startOnTab,
                                      Long localCheckinId) {

        Intent intent = new Intent(context, AdvancedFormsActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_STARTING_PAGE, startOnTab);
        extras.putLong(LOCAL_CHECKIN_ID, localCheckinId);
        intent.replaceExtras(extras);
        return intent;
    }

    /**
     * Same as the three-argument version, plus the home-screen flag that makes onCreate build only
     * the Approvals tab.
     */
    public static Intent createIntent(Context context, StartTab startOnTab,
                                      Long localCheckinId, boolean isFromHomeScreen) {

        Intent intent = new Intent(context, AdvancedFormsActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_STARTING_PAGE, startOnTab);
        extras.putLong(LOCAL_CHECKIN_ID, localCheckinId);
        extras.putBoolean(IS_FROM_HOME_SCREEN, isFromHomeScreen);
        intent.replaceExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_forms);
        context = this;
        // Reset on every create so a fresh launch never reopens the search; overwritten below only
        // when saved state exists.
        fromConfigChange = false;
        prefs = SettingsCache.getInstance(getApplicationContext());
        formDatabase = FormDao.getInstance(getApplicationContext());
        formLabel = prefs.getString("label_form_singular", "Form");
        formsLabel = prefs.getString("label_form_plural", "Forms");
        this.dateFormat = AppUtils.getDateFormat(this.getApplicationContext());

        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities", false);
        working = prefs.getBoolean("working", false);
        formGroupingResolver = FormsGroupingDao.getInstance(getApplicationContext());
        formCleanUpRuleDao = FormCleanUpRuleDao.getInstance(getApplicationContext());
        if (getIntent().hasExtra(FORM_GROUPING_IDS)) {
            formGroupingId = getIntent().getLongExtra(FORM_GROUPING_IDS, 0);
            formGroupingName = formGroupingResolver.getVisibleFormSpecIdsForGroup(formGroupingId);
        }
        // Clean-up runs off the main thread; its onPostExecute is delivered on the main thread
        // after onCreate returns, by which point the tab adapter has been built.
        CleanupTask cleanupTask = new CleanupTask();
        cleanupTask.execute("None");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen(null);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(formsLabel);

        // On recreation, restore the search text and the expanded flag; onCreateOptionsMenu uses
        // both to reopen the search.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_QUERY);
            fromConfigChange = savedInstanceState.getBoolean(KEY_CONFIG);
        }

        // Must come after the restore so the subtitle reflects a restored query.
        updateSubtitle();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            // This order fixes the tab indexes used below and in updateApprovalsTitle: from the
            // home screen Approvals is index 0; otherwise All is 0, Drafts 1 and Approvals 2.
            if (getIntent().getBooleanExtra(IS_FROM_HOME_SCREEN, false)) {
                pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
            } else {
                pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
                pagerAdapter.addFragment(AdvancedFormsFragment.newInstance(), "All");
                pagerAdapter.addFragment(AdvancedFormsFragment3.newInstance(), "Drafts");
            }

            pagerAdapter.addFragment(AdvancedFormsFragment2.newInstance(), "Approvals");
            viewPager.setAdapter(pagerAdapter);
        }
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        // Maps the requested tab onto those indexes; for example APPROVALS from the home screen
        // selects index 0 and also sets the indicator to the primary color.
        StartTab startOnTab = (StartTab) getIntent().getSerializableExtra(EXTRA_STARTING_PAGE);

        switch (startOnTab) {
            case ALL:
                tabLayout.getTabAt(0).select();
                break;
            case DRAFTS:
                tabLayout.getTabAt(1).select();
                break;
            case APPROVALS:
                if (getIntent().getBooleanExtra(IS_FROM_HOME_SCREEN, false)) {
                    tabLayout.setSelectedTabIndicatorColor(getPrimaryColor());
                    tabLayout.getTabAt(0).select();
                } else {
                    tabLayout.getTabAt(2).select();
                }
                break;
        }

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Equivalent to not mandatory or working; only the mandatory-but-not-working case
                // reaches the toast.
                if ((startWorkMandatory && working) || !startWorkMandatory) {
                    // With no group the general form selection opens; with a group, openFormPicker
                    // offers only that group's forms.
                    if (formGroupingId == 0) {
                        FormSpecsActivity.launchFormSelection(AdvancedFormsActivity.this);
                    } else {
                        openFormPicker(AdvancedFormsActivity.this);
                    }
                } else if (startWorkMandatory && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        drawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawer.setUp(R.drawable.ic_drawer_forms, formsLabel, null, this);
    }

    /**
     * Requested starting tab, passed as a Serializable extra and mapped to tab indexes in
     * onCreate.
     */
    public enum StartTab {
        ALL, DRAFTS, APPROVALS
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_advanced_forms, menu);
        // The menu, search item and search view are kept in fields because the collapse listener,
        // onClose and onClick use them later.
        optionsMenu = menu;

        searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for " + formsLabel.toLowerCase());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Reopens the search after recreation with the saved query, submitting it so the tabs
        // reload filtered.
        if (fromConfigChange) {
            fromConfigChange = false;
            // Expanding the search view can report an empty query through onQueryTextChange, which
            // clears query, so the value is saved first and put back afterwards.
            String prevQuery = query;

            android.support.v4.view.MenuItemCompat.expandActionView(searchMenuItem);
            query = prevQuery;
            // The expand listener that normally hides this item is attached only below, so the
            // item is hidden here directly.
            optionsMenu.findItem(R.id.action_forms).setVisible(false);
            searchView.setQuery(query, true);
        }

        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Hide the forms action while the search view is expanded
                        optionsMenu.findItem(R.id.action_forms).setVisible(false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing resets the query, subtitle and tabs, and rebuilds the menu so
                        // the forms action shows again.
                        query = "";
                        updateSubtitle();
                        supportInvalidateOptionsMenu();
                        refreshItems();
                        optionsMenu.findItem(R.id.action_forms).setVisible(true);
                        return true;
                    }
                });

        if (prefs.getBoolean("addForm", true)) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Checked after the addForm setting so read-only mode wins: the button is hidden even when
        // addForm is true.
        if (AppUtils.isReadOnly(getApplicationContext())) {
            addButton.setVisibility(View.GONE);
            menu.findItem(R.id.action_search).setVisible(false);
        }

        // Items are disabled rather than hidden while start work is pending.
        if (startWorkMandatory && !working) {
            menu.findItem(R.id.action_search).setEnabled(false);
            searchView.setEnabled(false);
            searchMenuItem.setEnabled(false);
            menu.findItem(R.id.action_forms).setEnabled(false);
        }

        return true;
    }

    @Override
    public void refresh() {
        refreshItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_forms) {

            Intent i = FormSpecsActivity.createIntent(this, FormSpecsActivity.FormSpecsMode.SHOW_FORM_SPECS, null);
            // The group value is added only when non-empty, so without a group the extra is left
            // off.
            if (!TextUtils.isEmpty(formGroupingName)) {
                i.putExtra(FORM_GROUPING_IDS, formGroupingName);
            }
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onClose() {
        // Collapsing the view below also fires the collapse listener, which repeats this reset, so
        // the tabs can reload twice.
        query = "";
        updateSubtitle();
        android.support.v4.view.MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        refreshItems();
        if(searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Only an empty text changes anything: typing "abc" leaves the tabs as they are until it
        // is submitted, while deleting back to empty resets query and reloads.
        if (TextUtils.isEmpty(s)) {
            query = "";
            refreshItems();
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The stored query is what getQuery returns when pages reload; clearing focus dismisses
        // the input.
        query = s;
        refreshItems();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the activity returns to the foreground, so the tabs reflect data
        // changed while it was paused.
        refreshItems();
        AppUtils.refreshOnResume(context);
        AppUtils.checkSession(context);
        AppUtils.checkPermissions(context);
    }

    private void refreshItems() {
        // A page that does not implement Refreshable would throw ClassCastException here; null
        // pages are skipped.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Refreshable refreshable = (Refreshable) pagerAdapter.getItem(i);
            if (refreshable != null) {
                refreshable.refresh();
            }
        }
    }

    /**
     * Opens the tapped saved form by its local id in view mode.
     */
    private void openForm(FormListItem formItem) {
        Intent intent;
        // Both form engine settings open the form in AdvancedFormActivity.
        if (prefs.usesNewFormEngine()) {
            intent = AdvancedFormActivity.createFormIntent(this,
                    formItem.getLocalId(),
                    FormHost.FormMode.VIEW);
        } else {
            intent = AdvancedFormActivity.createFormIntent(this, formItem.getLocalId(), FormHost.FormMode.VIEW);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A click on the search view puts the current query back into it without submitting.
        if (view == searchView) {
            searchView.setQuery(query, false);
            return;
        }
        // Every other clicked view must carry its FormListItem as its tag.
        FormListItem formItem = (FormListItem) view.getTag();

        // Items with any approval status open workflow details and items without one open the
        // form. For example, mandatory start work while not working shows the toast and opens
        // nothing, and non-mandatory start work opens directly.
        if (formItem.getApprovalStatus() != null) {
            if (startWorkMandatory && working) {
                openWorkflowDetails(formItem);
            } else if (startWorkMandatory && !working) {
                Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            }
            if (!startWorkMandatory) {
                openWorkflowDetails(formItem);
            }
        } else {
            if (startWorkMandatory && working) {
                openForm(formItem);
            } else if (startWorkMandatory && !working) {
                Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            }
            if (!startWorkMandatory) {
                openForm(formItem);
            }
        }
    }

    /**
     * Draft icon unless draft is false. Then status null, 0, 1, -1, 3 and 2 select the
     * non-approval, pending, approved, rejected, canceled-by-system and resubmitted icons; other
     * statuses leave the icon unchanged.
     */
    public static void setStatusIcon(ImageView iconView, FormListItem formItem) {
        if (formItem.getDraft() != null && !formItem.getDraft()) {
            if (formItem.getApprovalStatus() == null) {
                iconView.setImageResource(R.drawable.ic_form_non_approval_48dp);
            } else if (formItem.getApprovalStatus().longValue() == 0L) {
                iconView.setImageResource(R.drawable.ic_form_pending_48dp);
            } else if (formItem.getApprovalStatus().longValue() == 1L) {
                iconView.setImageResource(R.drawable.ic_form_approved_48dp);
            } else if (formItem.getApprovalStatus().longValue() == -1L) {
                iconView.setImageResource(R.drawable.ic_form_rejected_48dp);
            } else if (formItem.getApprovalStatus().longValue() == 3L) {
                if (formItem.getStatusReason() != null && formItem.getStatusReason().toLowerCase().contains("system")) {
                    iconView.setImageResource(R.drawable.ic_form_canceled_by_system_48dp);
                } else {
                    iconView.setImageResource(R.drawable.ic_form_canceled_by_system_48dp);
                }
            } else if (formItem.getApprovalStatus().longValue() == 2L) {
                iconView.setImageResource(R.drawable.ic_form_resubmitted_48dp);
            }
        } else {
            iconView.setImageResource(R.drawable.ic_form_draft_48dp);
        }
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getQuery() {
        return query;
    }

    // Removes old and temporary forms in the background, then refreshes the tabs
    private class CleanupTask extends AsyncTask<String, Void, Long> {

        @Override
        protected Long doInBackground(final String... args) {
            // The rule store supplies the ids that deleteUnusedForms removes, along with the
            // reason text passed to it.
            formDatabase.deleteCachedForms();
            String ids = formCleanUpRuleDao.getFormIdsToClean();
            // Only unused and temporary deletions are counted in the result; cached and
            // uncommitted online deletions are not added.
            long deleted = formDatabase.deleteUnusedForms("Deleting the old form due to clean up", ids);
            formDatabase.deleteUncommittedOnlineForms();
            deleted += formDatabase.deleteTemporaryForms();
            formDatabase.updateTreeDirty();
            return deleted;
        }

        @Override
        protected void onPostExecute(final Long result) {
            super.onPostExecute(result);
            // Reloads the tabs once deletion has finished.
            refreshItems();
        }
    }

    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which is why onClose,
     * onQueryTextSubmit and onSaveInstanceState check them.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private Menu optionsMenu;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_QUERY, query);
        // True only while the search is expanded, so the next onCreateOptionsMenu reopens the
        // search with the saved query.
        outState.putBoolean(KEY_CONFIG, searchMenuItem != null
                && android.support.v4.view.MenuItemCompat.isActionViewExpanded(searchMenuItem));
    }

    private void updateSubtitle() {
        // Null and empty queries both give the "All" subtitle, e.g. the label "Forms" gives "All
        // forms", while the query "abc" gives "Matching abc".
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setSubtitle("All " + prefs.getString("label_form_plural", "Forms").toLowerCase());
        } else {
            getSupportActionBar().setSubtitle("Matching " + query);
        }
    }

    public String getFormsLabel() {
        return formsLabel;
    }

    public void openFormPicker(Context context) {
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        // Re-resolves the group on each call, so the picker uses the current grouping rather than
        // the one read in onCreate.
        formGroupingName = formGroupingResolver.getVisibleFormSpecIdsForGroup(formGroupingId);
        final List<FormSpec> forms = formSpecDao.getByUniqueIds(formGroupingName);
        String[] formTitles = new String[forms.size()];

        for (int i = 0; i < forms.size(); i++) {
            formTitles[i] = forms.get(i).getTitle();
        }

        // Exactly one spec opens directly; any other count, zero included, shows a list dialog,
        // which is empty for zero.
        if (forms == null || forms.size() != 1) {
            new AlertDialog.Builder(context).setItems(formTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // which is the tapped row index, and titles were built in the order of forms,
                    // so tapping the second title opens forms.get(1).
                    Long formSpecId = forms.get(which).getId();
                    Intent intent;
                    if (prefs.usesNewFormEngine()) {
                        intent = AdvancedFormActivity.newFormIntent(context, formSpecId);
                    } else {
                        intent = AdvancedFormActivity.newFormIntent(context, formSpecId);
                    }
                    context.startActivity(intent);
                }
            }).show();
        } else {
            Long formSpecId = forms.get(0).getId();
            Intent intent;
            if (prefs.usesNewFormEngine()) {
                intent = AdvancedFormActivity.newFormIntent(context, formSpecId);
            } else {
                intent = AdvancedFormActivity.newFormIntent(context, formSpecId);
            }
            context.startActivity(intent);
        }
    }

    public String getFormGroupingName() {
        return formGroupingName;
    }

    private void openWorkflowDetails(FormListItem formItem) {
        // Passes the local id, spec title, identifier and stage name as extras for the workflow
        // screen.
        Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
        intent.putExtra("localFormId", formItem.getLocalId());
        intent.putExtra("workflowName", formItem.getFormSpecTitle());
        intent.putExtra("formIdentifier", formItem.getIdentifier());
        intent.putExtra("stageName", formItem.getStageName());
        startActivity(intent);
    }

    public void updateApprovalsTitle(int count) {

        // Uses the tab layout from onCreate; e.g. a count of 3 outside the home screen sets tab 2
        // to "Approvals (3)", while 0 or a negative count restores the plain title.
        if (count > 0) {
            if (getIntent().getBooleanExtra(IS_FROM_HOME_SCREEN, false)) {
                tabLayout.getTabAt(0).setText("Approvals (" + count + ")");
            } else {
                tabLayout.getTabAt(2).setText("Approvals (" + count + ")");
            }
        } else {
            if (getIntent().getBooleanExtra(IS_FROM_HOME_SCREEN, false)) {
                tabLayout.getTabAt(0).setText("Approvals");
            } else {
                tabLayout.getTabAt(2).setText("Approvals");
            }
        }
    }
}
