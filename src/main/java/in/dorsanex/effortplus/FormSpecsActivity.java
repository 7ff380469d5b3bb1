/*
 * Lists form templates in Active and Withdrawn tabs, each a FormSpecsFragment, and lets the user
 * filter them by search. The query is shared state. The submit, clear, close and collapse handlers
 * set it, update the action-bar subtitle and call refreshTabs so each fragment rebuilds its list.
 * The intent action selects the mode, and a local customer id extra is exposed to the fragments.
 * The static helpers build the launch intent and open a form directly or through a title picker.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FormSpec;

import java.util.List;

public class FormSpecsActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener,
        Refreshable,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        View.OnClickListener {
    /**
     * Each mode maps to an intent action. SHOW_FORM_SPECS leaves the action unset, and getMode
     * treats a missing action as that mode.
     */
    public static enum FormSpecsMode {
        FILL_FORM_FOR_CUSTOMER,
        SHOW_FORM_SPECS
    }

    private DrawerFragment drawer;
    private String formsLabel;
    private SearchView searchView;
    private SettingsCache settings;
    private String searchQuery;
    private MenuItem searchMenuItem;
    private TabLayout tabs;
    private ViewPager viewPager;
    private FragmentTabAdapter tabAdapter;
    private String templatesTitle;
    private Context activityContext;
    private Menu menu;
    /**
     * Read from the extra with a default of 0, so it holds 0 rather than null when no customer was
     * passed.
     */
    private Long customerId;

    /**
     * Create intent for launching the activity
     * @param mode The desired mode of operation for the activity
     * @param customerId Optional local customer id, passed on as an extra
     * @return Intent for launching this activity
     */
    public static Intent createIntent(Context mContext, FormSpecsMode mode, Long customerId) {
        Intent intent = new Intent(mContext, FormSpecsActivity.class);
        // Only FILL_FORM_FOR_CUSTOMER sets an action. The other mode falls through with none.
        switch (mode) {
            case FILL_FORM_FOR_CUSTOMER:
                intent.setAction("fill_form_for_customer");
                break;
        }
        // The extra is added only for a non-null id.
        if (customerId != null) {
            intent.putExtra("local_customer_id", customerId);
        }
        return intent;
    }

    /**
     * With exactly one form it opens that form directly, and with several it shows a picker of
     * titles. With none it does nothing. Either form engine setting opens AdvancedFormActivity.
     */
    public static void launchFormSelection(final Context mContext) {
        final FormSpecDao formSpecDao = FormSpecDao.getInstance(mContext.getApplicationContext());
        final SettingsCache settings = SettingsCache.getInstance(mContext.getApplicationContext());
        final List<FormSpec> allForms = formSpecDao.getVisibleFormSpecs(mContext);
        String[] formNames = new String[allForms.size()];
        Intent intent;
        // Titles are collected in list order, so the dialog's item index also indexes allForms.
        for (int i = 0; i < allForms.size(); i++) {
            formNames[i] = allForms.get(i).getTitle();
        }
        if (allForms != null && allForms.size() == 1) {
            long form_spec_id = allForms.get(0).getId();
            if (settings.usesNewFormEngine()) {
                intent = AdvancedFormActivity.newFormIntent(mContext, form_spec_id);
            } else {
                intent = AdvancedFormActivity.newFormIntent(mContext, form_spec_id);
            }
            mContext.startActivity(intent);
        } else if (allForms.size() > 1) {
            new AlertDialog.Builder(mContext)
                    .setItems(formNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent;
                            if (settings.usesNewFormEngine()) {
                                intent = AdvancedFormActivity.newFormIntent(mContext, allForms.get(which).getId());
                            } else {
                                intent = AdvancedFormActivity.newFormIntent(mContext, allForms.get(which).getId());
                            }
                            mContext.startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * An empty or null query shows "All" plus the lowercased title, for example "All form
     * templates". Otherwise it shows "Matching" followed by the query.
     */
    private void updateSubtitle() {
        if (TextUtils.isEmpty(searchQuery)) {
            getSupportActionBar().setSubtitle("All " + templatesTitle.toLowerCase());
        } else {
            getSupportActionBar().setSubtitle("Matching " + searchQuery);
        }
    }

    /**
     * Every fragment the adapter holds is asked to rebuild its list, not only the visible one.
     */
    private void refreshTabs() {
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            FormSpecsFragment fragment = (FormSpecsFragment) tabAdapter.getItem(i);
            if (fragment != null) {
                fragment.refreshList();
            }
        }
    }

    /**
     * Selecting or reselecting a tab refreshes every tab.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        refreshTabs();
    }

    public boolean isFillFormForCustomer() {
        return "fill_form_for_customer".equals(getIntent().getAction());
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing
    }

    /**
     * Returns 0 when no customer extra was supplied.
     */
    public Long getLocalCustomerId() {
        return customerId;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        refreshTabs();
    }

    @Override
    public void refresh() {
        refreshTabs();
    }

    public FormSpecsMode getMode() {
        if ("fill_form_for_customer".equals(getIntent().getAction())) {
            return FormSpecsMode.FILL_FORM_FOR_CUSTOMER;
        }
        return FormSpecsMode.SHOW_FORM_SPECS;
    }

    public String getTemplatesTitle() {
        return templatesTitle;
    }

    /**
     * An expanded search is closed first and the back press is consumed. Only a collapsed search
     * lets back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.isIconified()) {
            onClose();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opening the search icon puts the last submitted query back in the box without resubmitting
     * it.
     */
    @Override
    public void onClick(View v) {
        if (v == searchView) {
            searchView.setQuery(searchQuery, false);
        }
    }

    /**
     * Clears the filter, collapses the search item, rebuilds the menu and refreshes the lists.
     * Returning true tells SearchView the listener handled the close.
     */
    @Override
    public boolean onClose() {
        searchQuery = "";
        updateSubtitle();
        MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        refreshTabs();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawer.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_specs);
        activityContext = this;
        // The default of 0 means this field is never null after create.
        customerId = getIntent().getLongExtra("local_customer_id", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen(null);
        settings = SettingsCache.getInstance(getApplicationContext());
        formsLabel = settings.getPlainText("label_form_plural", "Forms");
        // For example, a singular label of "Form" gives "Form templates". It must be set before
        // updateSubtitle, which lowercases it.
        templatesTitle = settings.getPlainText("label_form_singular", "Form") + " templates";
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(templatesTitle);
        updateSubtitle();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Tabs are only built when the layout has a pager.
        if (viewPager != null) {
            tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
            // The flag passed to newInstance selects withdrawn templates: false for the Active
            // tab, true for the Withdrawn tab.
            tabAdapter.addFragment(FormSpecsFragment.newInstance(false), "Active");
            tabAdapter.addFragment(FormSpecsFragment.newInstance(true), "Withdrawn");
            viewPager.setAdapter(tabAdapter);
        }
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setOnTabSelectedListener(this);
        tabs.setupWithViewPager(viewPager);
        // The drawer comes from the layout. Later configuration, menu and post-create calls use
        // it.
        drawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawer.setUp(R.drawable.ic_drawer_forms, formsLabel, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_specs, menu);
        this.menu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        // searchView is first set here. onBackPressed, onClick and the query handlers all depend
        // on it.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for " + templatesTitle.toLowerCase());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSearchClickListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing resets the filter the same way onClose does. Returning true allows the
            // collapse.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchQuery = "";
                updateSubtitle();
                supportInvalidateOptionsMenu();
                refreshTabs();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item. Home then goes through
        // onBackPressed, so an open search closes first.
        if (drawer.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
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
        // Syncs the drawer toggle after creation, passing the saved state on.
        drawer.syncState(savedInstanceState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the text resets the filter. Typing without submitting does not filter.
        if (TextUtils.isEmpty(newText)) {
            searchQuery = "";
            updateSubtitle();
            refreshTabs();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query filters every tab, and clearing focus hides the keyboard.
        searchQuery = query;
        updateSubtitle();
        refreshTabs();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // Runs the app's resume refresh with this activity as context.
        AppUtils.refreshOnResume(activityContext);
        EffortApplication.activityResumed();
    }
}
