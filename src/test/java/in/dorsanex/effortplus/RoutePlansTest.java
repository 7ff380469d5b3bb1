/*
 * Checks the route plan screens against company data that has been synced into a provisioned
 * device. synced() loads customers, activity specs, route plans and assigned routes, and every
 * test calls it first. After that, each test drives the screens through the inherited host and
 * reads either the views or the local database. The first test walks from the list to a plan, then
 * to a customer and on to that customer's route history. The second assigns a plan and compares
 * the row counts of the All and Todays tabs before and after. The third adds home screen icons and
 * reads two counts off the dashboard.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.Until;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The employee's assigned route plans: the list, a plan opened with its customers and their route history, a plan assigned to oneself, the dashboard's counts. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlansTest extends ProvisionedDevice {

    /**
     * Provisions the device, then syncs only these four arrays of the company data, so the screens
     * see plans, their customers and activity specs and nothing more; it returns the inherited
     * context.
     */
    private Context synced() throws Exception {
        provisioned();
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("activitySpecs", data.getJSONArray("activitySpecs"))
                .put("routePlans", data.getJSONArray("routePlans")).put("assignedRoutes", data.getJSONArray("assignedRoutes")));
        return context;
    }

    @Test
    public void aRoutePlanOpensWithItsCustomersAndTheirRouteHistory() throws Exception {
        Context context = synced();

        // as the home screen's route plans tile opens it (HomeActivity.openRoutePlans)
        Activity list = host.launch(RoutePlansActivity.class, new Intent(context, RoutePlansActivity.class).putExtra("title", "Route Plans"));
        // settle() lets the started activity come up, so current() is the screen the tap opened
        // rather than the list.
        WorksTest.clickUp(WorksTest.find(list, "Central loop"));
        host.settle();
        Activity plan = host.current();
        assertEquals(RoutePlanDetailActivity.class, plan.getClass());
        WorksTest.find(plan, "Lakeside Traders");
        android.widget.ListView customers = (android.widget.ListView) plan.findViewById(R.id.routeCustomersList);
        // The first row of the plan's customer list is tapped, with position 0 and id 0 and its
        // child view passed as the clicked view.
        customers.performItemClick(customers.getChildAt(0), 0, 0);
        host.settle();
        Activity customer = host.current();
        assertEquals(CustomerActivity.class, customer.getClass());
        customer.findViewById(R.id.addTask).performClick();
        host.settle();
        Activity history = host.current();
        assertEquals(CustomerActivitiesRouteHistoryActivity.class, history.getClass());
        // The customer id must arrive as an intent extra under the screen's own key; 0 is the
        // default, so a missing extra fails here.
        assertEquals(501L, history.getIntent().getLongExtra(CustomerActivitiesRouteHistoryActivity.customerIdKey, 0));
        // The load runs as an AsyncTask; the test waits for it and then settles, because "Shelf
        // check" only shows once the results are bound.
        history.findViewById(R.id.loadMoreButton).performClick();
        Until.asyncTasksDone();
        host.settle();
        WorksTest.find(history, "Shelf check");
    }

    @Test
    public void aRoutePlanAssignedForTodayIsListedInAllAndToday() throws Exception {
        Context context = synced();
        // Both settings go in before the launch, so the list screen reads them when it builds; the
        // assign dialog confirmed below relies on them.
        SettingsCache.getInstance(context).setString("addRoute", "true");
        SettingsCache.getInstance(context).setString("routePlanAssignMode", "1");
        RoutePlansActivity list = host.launch(RoutePlansActivity.class, new Intent(context, RoutePlansActivity.class).putExtra("title", "Route Plans"));
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        // The Todays tab (index 1) has to start empty, so that the single row later on can only be
        // the new assignment.
        tabs.getTabAt(1).select();
        host.settle();
        assertEquals(0, rows(list, 1).getAdapter().getItemCount());
        tabs.getTabAt(0).select();
        host.settle();

        // the company's plan (the last row of All) assigned for today
        RecyclerView all = rows(list, 0);
        int before = all.getAdapter().getItemCount();
        // before - 1 is the last visible child; the click lands on the row's inner view, and the
        // dialog's positive button confirms the assignment.
        all.getChildAt(before - 1).findViewById(R.id.list_item_route_plan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // A row with no remote_id and dirty = 'true' was created on the device and not yet sent;
        // its duration of "1" is compared as text.
        assertEquals("1", Provisioned.text(context, "SELECT duration FROM assigned_routes WHERE remote_id IS NULL AND dirty = 'true'"));
        tabs.getTabAt(1).select();
        host.settle();
        assertEquals(1, rows(list, 1).getAdapter().getItemCount());
        tabs.getTabAt(0).select();
        host.settle();
        // All gains one row: the new assignment is listed in addition to the plan it came from.
        assertEquals(before + 1, rows(list, 0).getAdapter().getItemCount());
    }

    @Test
    public void theDashboardCountsTheAssignedRoutes() throws Exception {
        Context context = synced();
        // Three icons of itemType 3 with ids 50, 18 and 38 are synced, and only 18 carries a
        // label; the dashboard builds from these.
        JSONObject icons = new JSONObject().put("homeScreenIcons", new org.json.JSONArray()
                .put(new JSONObject("{id:50,itemId:50,itemType:3,visibility:true,appId:1}"))
                .put(new JSONObject("{id:18,itemId:18,itemType:3,itemLabel:'Route Plans',visibility:true,appId:1}"))
                .put(new JSONObject("{id:38,itemId:38,itemType:3,visibility:true,appId:1}")));
        Provisioned.sync(context, icons);
        // as the home screen's dashboard tile opens it
        Activity dashboard = host.launch(MyEffortActivity.class, new Intent(context, MyEffortActivity.class));
        // The counts are filled in by async work, so both waits come before the text is read.
        Until.asyncTasksDone();
        host.settle();
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.route_plans_count)).getText().toString());
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.rp_yts_count)).getText().toString());
    }

    /** The list of a tab (0 All, 1 Todays, 2 Future). */
    private static RecyclerView rows(RoutePlansActivity list, int tab) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewpager);
        // getItem(tab).getView() is only non-null once that fragment's view exists, so callers
        // select the tab and settle first.
        return (RecyclerView) ((FragmentTabAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.routeplansRecyclerView);
    }
}
