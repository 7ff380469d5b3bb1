package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

/**
 * The navigation drawer of the module screens. Its view is the start drawer of the host's
 * DrawerLayout (R.id.drawerLayout); setUp names the current module in the header and wires the
 * toolbar toggle. While resumed it calls the host's Refreshable after each sync.
 */
public class DrawerFragment extends Fragment {
    private static final Object[][] ITEMS = {
            {R.drawable.ic_drawer_home, "Home", HomeActivity.class},
            {R.drawable.ic_drawer_agenda, "Agenda", AgendaActivity.class},
            {R.drawable.ic_drawer_my_effort, "Dashboard", MyEffortActivity.class},
            {R.drawable.ic_drawer_forms, "Forms", AdvancedFormsActivity.class},
            {R.drawable.ic_drawer_leaves, "Leaves", LeavesActivity.class},
            {R.drawable.ic_drawer_routeplan, "Route plans", RoutePlansActivity.class},
            {R.drawable.ic_drawer_planner, "Month planner", MonthPlanner.class},
            {R.drawable.ic_employee_chat, "Chat", EmployeesChatActivity.class},
            {R.drawable.ic_drawer_reports, "Reports", MobileReportsActivity.class},
            {R.drawable.ic_sync_pending, "Pending items", PendingTasksActivity.class},
            {R.drawable.ic_drawer_holidays, "Holidays", HolidaysActivity.class},
            {R.drawable.kb_home, "Knowledge base", ArticlesActivity.class},
            {R.drawable.messages_home, "Messages", MessagesActivity.class},
            {R.drawable.ic_drawer_locations, "Named locations", LocationsActivity.class},
            {R.drawable.settings_home, "Settings", SettingsActivity.class},
            {R.drawable.help_home, "Help", HelpActivity.class}};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View containerView;
    private Refreshable refreshable;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (refreshable != null) {
                refreshable.refresh();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        ListView list = (ListView) view.findViewById(R.id.drawerList);
        list.setAdapter(new ArrayAdapter<Object[]>(getActivity(), R.layout.list_item_drawer, ITEMS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_drawer, parent, false);
                Object[] item = getItem(position);
                ((ImageView) row.findViewById(R.id.drawerItemIcon)).setImageResource((Integer) item[0]);
                TextView text = (TextView) row.findViewById(R.id.drawerItemText);
                text.setText((String) item[1]);
                text.setTypeface(null, item[2] == getActivity().getClass() ? Typeface.BOLD : Typeface.NORMAL);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openItem(ITEMS[position]);
            }
        });
        return view;
    }

    private void openItem(Object[] item) {
        closeDrawer();
        Activity activity = getActivity();
        if (item[2] == activity.getClass()) {
            return;
        }
        Intent intent = item[2] == AdvancedFormsActivity.class
                ? AdvancedFormsActivity.createIntent(activity, AdvancedFormsActivity.StartTab.ALL, 0L)
                : new Intent(activity, (Class<?>) item[2]);
        intent.putExtra("title", (String) item[1]);
        // Home is the root: going there drops the module screens above it.
        intent.setFlags(item[2] == HomeActivity.class
                ? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Shows the current module (icon, title, subtitle) and attaches the toggle to the host's toolbar. */
    public void setUp(int iconResId, String title, String subtitle, Refreshable refreshable) {
        this.refreshable = refreshable;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        View view = getView();
        ((ImageView) view.findViewById(R.id.drawerIcon)).setImageResource(iconResId);
        ((TextView) view.findViewById(R.id.drawerTitle)).setText(title);
        TextView subtitleView = (TextView) view.findViewById(R.id.drawerSubtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        if (activity instanceof ThemedActivity) {
            ((ThemedActivity) activity).applyDrawerBackground(view.findViewById(R.id.drawerHeader),
                    (ImageView) view.findViewById(R.id.drawerHeaderImage));
        }
        containerView = activity.findViewById(R.id.drawerFragment);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(containerView);
        }
    }

    /** True when the item was the toolbar's drawer toggle and it opened or closed the drawer. */
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }

    /** Called from the host's onPostCreate, after the drawer layout restored its state. */
    public void syncState(Bundle savedInstanceState) {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }
}
