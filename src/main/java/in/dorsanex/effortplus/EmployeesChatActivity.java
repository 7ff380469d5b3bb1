/*
 * Shows chat partners in three tabs: employees from message history, chat groups, and allowed
 * contacts. Each tab is fed by a cursor loader whose id equals its tab position. onCreateLoader
 * picks the query by id, and deliverCursor routes each finished cursor to the fragment at the same
 * pager index. A local broadcast receiver, registered in onResume and removed in onPause, restarts
 * the employees load on incoming messages. The loaderBusy flag, set in onCreateLoader and cleared
 * in deliverCursor, makes the receiver skip broadcasts while a load runs.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class EmployeesChatActivity extends ThemedActivity implements
        android.support.v4.app.LoaderManager.LoaderCallbacks,
        Refreshable {
    String logTag = "EmployeesChatActivity ";
    /**
     * Loader ids double as tab positions and pager indexes. reloadSelectedTab and deliverCursor rely on this,
     * so the addFragment order in onCreate must stay employees, groups, contacts.
     */
    public static int employeesLoaderId = 0;
    public static int groupsLoaderId = 1;
    public static int contactsLoaderId = 2;
    /**
     * True from onCreateLoader until deliverCursor; while it is set, ChatEventReceiver drops
     * broadcasts.
     */
    public boolean loaderBusy;
    private DrawerFragment drawerFragment;
    private SettingsCache settings;
    public static String forwardIdsExtra = "forwardIds";
    public static String forwardExtra = "forward";
    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private Context context;
    private MqttMessagesDao mqttMessagesDao;
    private EmployeeRepository employeeRepository;
    private Long employeeId;
    private ChatGroupDao chatGroupRepository;
    private String chatLabel;
    private ChatGroupEmployeeDao chatContactRepository;
    private String action;
    private String title = "";
    private String emptyMessage;
    private TabLayout tabLayout;
    private ChatEventReceiver chatReceiver = new ChatEventReceiver();

    // Reloads the list of the selected tab.
    private void reloadSelectedTab() {
        // A position of -1, which TabLayout returns when no tab is selected, restarts nothing.
        int pos = tabLayout.getSelectedTabPosition();
        if(pos == employeesLoaderId) {
            getSupportLoaderManager().restartLoader(employeesLoaderId, null,
                    this);
        } else if(pos == groupsLoaderId) {
            getSupportLoaderManager().restartLoader(groupsLoaderId, null,
                    this);
        } else if(pos == contactsLoaderId) {
            getSupportLoaderManager().restartLoader(contactsLoaderId, null,
                    this);
        }
    }

    public void deliverCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == employeesLoaderId) {
            EmployeeChatListFragment fragment = (EmployeeChatListFragment) (pagerAdapter)
                    .getItem(employeesLoaderId);
            fragment.setCursor(cursor);
        } else if (loader.getId() == groupsLoaderId) {
            GroupChatListFragment fragment = (GroupChatListFragment) (pagerAdapter)
                    .getItem(groupsLoaderId);
            fragment.setCursor(cursor);
        } else if (loader.getId() == contactsLoaderId) {
            EmployeeChatListFragment fragment = (EmployeeChatListFragment) (pagerAdapter)
                    .getItem(contactsLoaderId);
            fragment.setCursor(cursor);
        }
        // Cleared after the cursor is handed over, so the receiver accepts broadcasts again.
        loaderBusy = false;
    }

    @Override
    public void refresh() {
        // Refresh reloads only the employees tab, loader 0, whatever tab is showing.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Forwarded so the drawer can adjust to the new configuration.
        drawerFragment.onConfigurationChanged(config);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees_chat);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        EffortApplication.setCurrentScreen((String) null);
        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        settings = SettingsCache.getInstance(getApplicationContext());
        chatGroupRepository = ChatGroupDao.getInstance(getApplicationContext());
        chatContactRepository = ChatGroupEmployeeDao.getInstance(getApplicationContext());
        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
        chatLabel = settings.getPlainText("label_chat_messages_plural", "Chat");
        // The signed-in employee's id, or 0 when unset, used to look up chat contacts in
        // onCreateLoader.
        employeeId = settings.getLong("employeeId",0L);
        action = getIntent().getAction();


        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);

        emptyMessage = "No chats";
        title = chatLabel;

        // A non-empty title extra renames both the screen and the first tab and sets the empty
        // message; for example, "Messages" gives "No Messages". Any exception while reading the
        // extra keeps the defaults.
        try {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
                title = getIntent().getStringExtra("title");
                emptyMessage = "No " + title;
            }
        }catch (Exception e) {     }

        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager  = (ViewPager) findViewById(R.id.viewpager);
        // Fragments are added in loader-id order; without a pager in the layout, pagerAdapter
        // stays null.
        if(viewPager != null) {
            pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(EmployeeChatListFragment.newInstance(true, (emptyMessage)), title);
            pagerAdapter.addFragment(GroupChatListFragment.newInstance(), "Groups");
            pagerAdapter.addFragment(EmployeeChatListFragment.newInstance(false, ("No contacts")), "Contacts");
            viewPager.setAdapter(pagerAdapter);
        }

        tabLayout  = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The listener first switches the pager through super, then restarts the loader of the
        // newly selected tab, so a tab's data is reloaded each time it is chosen.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                reloadSelectedTab();
            }
        });

        // Only the employees loader is created here; the others start when their tab is selected
        // or on resume.
        getSupportLoaderManager().initLoader(employeesLoaderId, null, this);

        drawerFragment = (DrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawerFragment);
        drawerFragment.setUp(R.drawable.ic_employee_chat,
                title, null,
                this);

    }

    public android.support.v4.content.Loader onCreateLoader(int id,
                                                       Bundle args) {
        // Set before the queries are built and cleared again in deliverCursor once the result
        // arrives.
        loaderBusy = true;

        // Both id lists are read on every call, whichever tab is loading, and are inserted as
        // comma-separated text directly into the IN clauses.
        String contactIds = mqttMessagesDao.getContactIds(employeeId);

        String canChatWith = settings.getString("employeeCanChatWith");

        if (employeesLoaderId == id) {
            String employeeWhereClause = "emp_id IN (" + contactIds + ")";
            android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(
                    getApplicationContext(), EffortProvider.Employees.CONTENT_URI,
                    EffortProvider.Employees.ALL_COLUMNS, employeeWhereClause,
                    null, null);
            return cursorLoader;
        } else if (groupsLoaderId == id) {
            // The groups tab shows rows with status 1 whose remote_id is in the mappedChatGroupIds
            // setting.
            String groupIds = settings.getString("mappedChatGroupIds");

            String groupWhereClause;

            groupWhereClause = "status = 1" + " AND remote_id IN " + "(" + groupIds + ")";

            return new android.support.v4.content.CursorLoader(getApplicationContext(),
                    EffortProvider.ChatGroups.CONTENT_URI, EffortProvider.ChatGroups.ALL_COLUMNS,
                    groupWhereClause, null, null);
        }

        // Any other id, here contactsLoaderId, lists the employees from the employeeCanChatWith
        // setting.
        String employeeWhereClause = "emp_id IN (" + canChatWith + ")";
        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(
                getApplicationContext(), EffortProvider.Employees.CONTENT_URI,
                EffortProvider.Employees.ALL_COLUMNS, employeeWhereClause,
                null, null);
        return cursorLoader;


    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        deliverCursor(loader, (Cursor) data);
    }

    /**
     * Left empty, so no fragment is handed a null cursor on reset.
     */
    public void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at each menu item.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Chat is marked hidden and the receiver removed on pause, undoing what onResume set up.
        EffortApplication.setChatVisible(false);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(chatReceiver);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer with the state restored during creation.
        drawerFragment.syncState(savedInstanceState);
    }


    protected void onResume() {
        super.onResume();
        // Resume reloads the visible tab, so its list is queried again after returning.
        reloadSelectedTab();
        EffortApplication.activityResumed();
        EffortApplication.setChatVisible(true);
        AppUtils.refreshOnResume(context);
        IntentFilter ifa;
        ifa = new IntentFilter();
        // Only the test action leads to work in the receiver; time and connected broadcasts are
        // received but do nothing.
        ifa.addAction("test");
        ifa.addAction("time");
        ifa.addAction("connected");
        LocalBroadcastManager.getInstance(context).registerReceiver(chatReceiver,ifa);

    }

    public class ChatEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving during a load are dropped, not queued, so a message that arrives
            // then causes no later reload.
            if (loaderBusy) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                // A test broadcast without message text is ignored; otherwise the employees tab
                // reloads.
                if (TextUtils.isEmpty(intent.getStringExtra("message")))
                    return;
                getSupportLoaderManager().restartLoader(0, null, EmployeesChatActivity.this);
            }
            else if (intent.getAction().equalsIgnoreCase("connected")) {

            }
        }

    }


}
