/*
 * Drives the month planner on a provisioned device. It picks a type for each day button through
 * that day's popup menu, saves from the options menu, and then either checks the stored rows with
 * SQL or follows the saved plan into the day planner screen. Helpers walk the planner's view tree
 * for enabled buttons and note fields, and openRouteDay rebuilds the route-day state that several
 * tests share. After each step that opens another screen or queues work, settle is called so that
 * the next lookup through the host sees the result. The PlaceNames shadow replaces the geocoder
 * for one test.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Next month planned day by day (a route on the 1st, week-offs after), saved, and the route day opened with its customers, from the planner and from the day planner's calendar. */
@RunWith(RobolectricTestRunner.class)
public class MonthPlanTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own host, and
     * launched screens and host.current() do not carry over between tests.
     */
    private final DeviceHost host = new DeviceHost();

    @Test
    public void aSavedMonthPlansRouteDayOpensWithItsCustomers() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        // Only the company's customers and route plans are stored, which gives the route picker a
        // route to offer and gives the route day customers to list.
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers"))
                .put("routePlans", data.getJSONArray("routePlans")));
        // Approval is switched off before the planner opens, as openRouteDay also does, because
        // the later steps open days from the saved plan.
        SettingsCache.getInstance(context).setString("monthPlanApproval", "false");

        MonthPlanner planner = host.launch(MonthPlanner.class, new Intent(context, MonthPlanner.class));
        // Moving to next month leaves every day enabled; in the current month the locked days are
        // disabled, and dayButtons would skip them.
        planner.findViewById(R.id.next).performClick();
        // dayButtons adds buttons in view-tree order, so days.get(0) is taken to be the 1st.
        List<Button> days = dayButtons(planner.findViewById(R.id.LinearLayout), new ArrayList<Button>());
        choose(days.get(0), "Routes");
        // Choosing Routes opens the route list, and settle lets that screen start so that
        // host.current() returns it.
        host.settle();
        Activity pick = host.current();
        assertEquals(AssignedRoutesActivity.class, pick.getClass());
        // Picking this route is what later stores route_plan_id 91 on the 1st's day row.
        WorksTest.clickUp(WorksTest.find(pick, "Central loop"));
        host.settle();
        // Every other enabled day is made a week-off, so the 1st is the only day of type 1 in the
        // query below.
        for (Button day : days.subList(1, days.size())) choose(day, "WeekOff");
        shadowOf(planner).clickMenuItem(R.id.saveForm);
        host.settle();

        // The join counts day rows of type 1 together with their plan's dirty flag. One row, with
        // route plan 91 and dirty "true", means that only the 1st was saved as a route day and
        // that the plan is marked for upload.
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT p.dirty, d.route_plan_id, COUNT(*) FROM month_plans p"
                + " JOIN month_plan_day_wise_details d ON d.month_plan_client_id = p._id WHERE d.type = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals("true", c.getString(0));
        assertEquals(91L, c.getLong(1));
        assertEquals(1, c.getInt(2));
        c.close();

        // the saved month is drawn read-only; the route day's date opens that day's plan
        WorksTest.clickUp(WorksTest.find(planner, " 1\n"));
        // The label is matched by its leading " 1\n", the day number followed by a line break;
        // after settle, the day planner is the current screen.
        host.settle();
        Activity day = host.current();
        assertEquals(MonthPlansActivity.class, day.getClass());
        WorksTest.find(day, "Green Leaf Stores");
        ((RecyclerView) day.findViewById(R.id.dayPlannerRecyclerView)).scrollToPosition(1); // as the user scrolls
        host.settle();
        // The second customer is only found after the scroll and a settle, which lets the list
        // bind that row.
        WorksTest.find(day, "Lakeside Traders");

        // the day planner's calendar opens the same day's plan with its customers
        java.util.Calendar first = java.util.Calendar.getInstance();
        // Only the year and month of this date in next month are used; the day is passed as 1
        // below, matching the saved route day.
        first.add(java.util.Calendar.MONTH, 1);
        // The calendar is launched apart from the planner, so it has to find the route day from
        // what was saved.
        DayPlansCalendarActivity calendar = host.launch(DayPlansCalendarActivity.class, new Intent(context, DayPlansCalendarActivity.class));
        // CalendarView reports months zero-based, as Calendar.MONTH does, so the value is passed
        // through without conversion.
        calendar.onSelectedDayChange((android.widget.CalendarView) calendar.findViewById(R.id.dayPlansCalendarView),
                first.get(java.util.Calendar.YEAR), first.get(java.util.Calendar.MONTH), 1);
        calendar.findViewById(R.id.dayPlanButton).performClick();
        host.settle();
        Activity dayPlan = host.current();
        assertEquals(MonthPlansActivity.class, dayPlan.getClass());
        WorksTest.find(dayPlan, "Green Leaf Stores");

        // a day without a route opens a plan with no customers yet
        calendar.onSelectedDayChange((android.widget.CalendarView) calendar.findViewById(R.id.dayPlansCalendarView),
                first.get(java.util.Calendar.YEAR), first.get(java.util.Calendar.MONTH), 2);
        calendar.findViewById(R.id.dayPlanButton).performClick();
        host.settle();
        assertEquals(MonthPlansActivity.class, host.current().getClass());
        // The 2nd was saved as a week-off with no route, so the day plan's list adapter holds zero
        // items.
        assertEquals(0, ((RecyclerView) host.current().findViewById(R.id.dayPlannerRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aSavedMonthShowsEachDaysOwnWeekday() throws Exception {
        Context context = Provisioned.device();
        MonthPlanner planner = host.launch(MonthPlanner.class, new Intent(context, MonthPlanner.class));
        // this month: the days before today are locked, the rest are week-offs
        for (Button day : dayButtons(planner.findViewById(R.id.LinearLayout), new ArrayList<Button>())) choose(day, "WeekOff");
        // No next is pressed, so the current month is saved, with week-offs only on its enabled
        // days.
        shadowOf(planner).clickMenuItem(R.id.saveForm);
        host.settle();
        // The toast text is the signal that the save went through.
        assertEquals("Month plan saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // date starts at today, so its year and month match the planner's current month; only
        // DAY_OF_MONTH changes for each label.
        java.util.Calendar date = java.util.Calendar.getInstance();
        int rows = 0;
        for (String label : DeviceHost.visibleTexts(planner)) {
            // Only labels shaped "<word> <day>\n<weekday>" count as day rows. For example, "X
            // 5\nFri" gives day 5 and weekday "Fri"; any other visible text is skipped.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S+ (\\d+)\n(\\S+)").matcher(label);
            if (!m.matches()) continue;
            date.set(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
            // The printed weekday must equal the calendar's short weekday name in the default
            // locale, and the label itself is the failure message, so the wrong row is named.
            assertEquals(label, date.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SHORT, java.util.Locale.getDefault()), m.group(2));
            rows++;
        }
        // After the loop, date is still in the current month, so a 30-day month needs exactly 30
        // matching rows, locked days included.
        assertEquals(date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), rows);
    }

    @Test
    public void aNoteOfAnotherMonthOrOneClearedIsNotSavedAsAnObjective() throws Exception {
        Context context = Provisioned.device();
        MonthPlanner planner = host.launch(MonthPlanner.class, new Intent(context, MonthPlanner.class));
        planner.findViewById(R.id.next).performClick();
        // notes collects enabled EditTexts in tree order, so index 0 is the first editable day's
        // note.
        notes(planner.findViewById(R.id.LinearLayout), new ArrayList<EditText>()).get(0).setText("Visit the depot");
        // A second next moves on again, which leaves the first note on a month other than the one
        // saved.
        planner.findViewById(R.id.next).performClick();
        EditText second = notes(planner.findViewById(R.id.LinearLayout), new ArrayList<EditText>()).get(1);
        second.setText("Stock count");
        // The typed text is then emptied: a note that was cleared must not be stored as an
        // objective.
        second.setText("");
        for (Button day : dayButtons(planner.findViewById(R.id.LinearLayout), new ArrayList<Button>())) choose(day, "WeekOff");
        shadowOf(planner).clickMenuItem(R.id.saveForm);
        host.settle();
        // COUNT(objective) counts only non-null values, so day rows exist while none of them
        // carries an objective.
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT COUNT(*), COUNT(objective) FROM month_plan_day_wise_details", null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getInt(0) > 0);
        assertEquals(0, c.getInt(1));
        c.close();
    }

    /** Last seen at Lakeside Traders, the route day sorted by nearness from the menu: its customers are measured from there. */
    @Test
    public void sortingADayByNearnessMeasuresItsCustomers() throws Exception {
        Context context = Provisioned.device();
        Activity day = openRouteDay(context);
        sortByNearnessFromLakeside(context, day);
        // measuredCustomers truncates metres to whole kilometres: the customer at the last-known
        // point reads 0, and the other reads 4, meaning 4000 to 4999 metres away.
        assertEquals("Lakeside Traders 0, Green Leaf Stores 4", measuredCustomers(context));
    }

    /** The route day opened from the day planner's calendar (its day plan lists no customers of its own), sorted by nearness: the route's customers are measured. */
    @Test
    public void aCalendarsRouteDaySortedByNearnessMeasuresTheListedCustomers() throws Exception {
        Context context = Provisioned.device();
        // openRouteDay is called only for the saved plan it leaves behind; the screen it returns
        // is not used.
        openRouteDay(context);
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.MONTH, 1);
        DayPlansCalendarActivity calendar = host.launch(DayPlansCalendarActivity.class, new Intent(context, DayPlansCalendarActivity.class));
        // The CalendarView is passed as null, so the handler must work from the year, month and
        // day alone.
        calendar.onSelectedDayChange(null, next.get(java.util.Calendar.YEAR), next.get(java.util.Calendar.MONTH), 1);
        calendar.findViewById(R.id.dayPlanButton).performClick();
        host.settle();
        Activity day = host.current();
        sortByNearnessFromLakeside(context, day);
        assertEquals("Lakeside Traders 0, Green Leaf Stores 4", measuredCustomers(context));
    }

    /** Sorted by nearness, the route day names the place it measures from, looked up away from the screen's thread. */
    @Test
    @org.robolectric.annotation.Config(shadows = PlaceNames.class)
    public void theNearnessOrdersPlaceIsLookedUpOffTheScreensThread() throws Exception {
        Context context = Provisioned.device();
        Activity day = openRouteDay(context);
        sortByNearnessFromLakeside(context, day);
        // The expected line is "from " followed by the shadow's sub-locality and locality joined
        // by a comma; the whole list of visible texts is the failure message.
        assertTrue(DeviceHost.visibleTexts(day).toString(), DeviceHost.visibleTexts(day).contains("from Koramangala,Bengaluru"));
        // Comparing with Boolean.FALSE means null also fails, and null would mean the geocoder was
        // never asked.
        assertEquals(Boolean.FALSE, PlaceNames.onScreensThread);
    }

    /** A geocoder that knows one place and notes whether it was asked on the main thread. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class PlaceNames {
        /**
         * The field is static so the test can read it after the lookup. It stays null until
         * getFromLocation runs and is not reset between tests.
         */
        static Boolean onScreensThread;

        /**
         * Stands in for Geocoder.getFromLocation only in tests configured with this shadow; it
         * ignores the coordinates and max and always returns one address.
         */
        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            // Matching the main looper is how the call is known to run on the screen's thread.
            onScreensThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            android.location.Address place = new android.location.Address(java.util.Locale.getDefault());
            place.setSubLocality("Koramangala");
            place.setLocality("Bengaluru");
            return java.util.Collections.singletonList(place);
        }
    }

    /** The route day left and opened again from the planner: the new screen takes the device's fixes. */
    @Test
    public void aDayOpenedAgainTakesTheDevicesFixes() throws Exception {
        Context context = Provisioned.device();
        MonthPlansActivity.mGoogleApiClient = null; // a new process: no client built yet
        Activity first = openRouteDay(context);
        // Going back and reopening the 1st from the planner builds a second MonthPlansActivity.
        first.onBackPressed();
        host.settle();
        WorksTest.clickUp(WorksTest.find(host.current(), " 1\n"));
        host.settle();
        MonthPlansActivity again = (MonthPlansActivity) host.current();
        // A distinct instance, with the first one destroyed, shows that the fix below reaches the
        // reopened screen and not a leftover one.
        assertTrue(again != first && first.isDestroyed());
        // The simulated GPS fix uses the same point as the nearness sort; the new screen's
        // mCurrentLocation must pick it up.
        at(context, 12.9352, 77.6245);
        assertTrue(again.mCurrentLocation != null && again.mCurrentLocation.getLatitude() == 12.9352);
    }

    /** View all customers on the route day opened from the planner: the map gets the day's two customers. */
    @Test
    public void viewAllCustomersOfARouteDayMapsItsCustomers() throws Exception {
        Context context = Provisioned.device();
        Activity day = openRouteDay(context);
        DeviceHost.tap(day, "View all customers");
        host.settle();
        assertEquals(CustomersRouteMapActivity.class, host.current().getClass());
        // The expected value is the two customers' local ids, comma-joined by group_concat in
        // order of local creation time.
        assertEquals(Provisioned.text(context, "SELECT group_concat(_id) FROM (SELECT _id FROM customers WHERE name IN ('Green Leaf Stores', 'Lakeside Traders') ORDER BY local_creation_time)"),
                host.current().getIntent().getStringExtra("customerids"));
    }

    /** Lock tapped on the route day's first customer and the confirmation cancelled: the customer is left as it was. */
    @Test
    public void aCancelledLockLeavesTheCustomerAsItWas() throws Exception {
        Context context = Provisioned.device();
        Activity day = openRouteDay(context);
        // Every customer gets the same fixed modification time, so any row the lock touches would
        // stand out.
        CacheManager.getInstance(context).getCacheAlternate().execSql("UPDATE customers SET local_modification_time = '2026-01-01 10:00:00'");
        DeviceHost.tap(day, "Lock");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Zero differing rows means the cancelled dialog changed no customer.
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM customers WHERE local_modification_time != '2026-01-01 10:00:00'"));
    }

    /** Last seen at Lakeside Traders, the day sorted by nearness from its menu. */
    private void sortByNearnessFromLakeside(Context context, Activity day) {
        // The last-known coordinates are stored as strings; they are the point the nearness sort
        // measures from in these tests.
        SettingsCache.getInstance(context).setString("lastknownLatitude", "12.9352");
        SettingsCache.getInstance(context).setString("lastknownLongitude", "77.6245");
        // The shadow's clickMenuItem calls the activity's options-item handling, and settle lets
        // queued work finish before any distances are read.
        shadowOf(day).clickMenuItem(R.id.sortByNearness);
        host.settle();
    }

    /** The measured customers, nearest first, with their distance in whole kilometres. */
    private static String measuredCustomers(Context context) {
        // Only rows with a distance are listed, nearest first; CAST truncates, so 4321.0 metres
        // reads 4, and ", " joins the rows, as in "A 0, B 4".
        return Provisioned.text(context, "SELECT group_concat(name || ' ' || CAST(distance / 1000 AS INTEGER), ', ')"
                + " FROM (SELECT name, distance FROM customers WHERE distance IS NOT NULL ORDER BY distance)");
    }

    /** Next month with a route on the 1st, saved without approval, and the 1st opened from the planner. */
    private Activity openRouteDay(Context context) throws Exception {
        // These are the first test's steps without its assertions, so that several tests can start
        // from the saved route day.
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers"))
                .put("routePlans", data.getJSONArray("routePlans")));
        SettingsCache.getInstance(context).setString("monthPlanApproval", "false");
        MonthPlanner planner = host.launch(MonthPlanner.class, new Intent(context, MonthPlanner.class));
        planner.findViewById(R.id.next).performClick();
        List<Button> days = dayButtons(planner.findViewById(R.id.LinearLayout), new ArrayList<Button>());
        choose(days.get(0), "Routes");
        host.settle();
        WorksTest.clickUp(WorksTest.find(host.current(), "Central loop"));
        host.settle();
        for (Button day : days.subList(1, days.size())) choose(day, "WeekOff");
        shadowOf(planner).clickMenuItem(R.id.saveForm);
        host.settle();
        // The saved planner shows the 1st's label " 1\n", and clicking it opens that day's plan.
        WorksTest.clickUp(WorksTest.find(planner, " 1\n"));
        host.settle();
        // Checking the screen here makes a wrong screen fail at setup, not later in the caller.
        assertEquals(MonthPlansActivity.class, host.current().getClass());
        return host.current();
    }

    /** The device's fix moves to the given place. */
    private void at(Context context, double latitude, double longitude) {
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated, so the fix is delivered for
        // that provider.
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // settle runs the posted location callbacks before the caller checks the screen.
        host.settle();
    }

    /**
     * A depth-first walk that adds each enabled EditText in tree order and skips disabled ones, so
     * indices count only editable notes.
     */
    private static List<EditText> notes(View view, List<EditText> found) {
        if (view instanceof EditText && view.isEnabled()) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) notes(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void aDayPlansStatusesAfterADeletedCustomerAreStillListed() throws Exception {
        Context context = Provisioned.device();
        Provisioned.sync(context, new JSONObject().put("customers", Provisioned.company().getJSONArray("customers")));
        // MIN(_id) picks one real synced customer to pair with id 99999, which matches no
        // customer.
        String customer = Provisioned.text(context, "SELECT MIN(_id) FROM customers");
        // the first status's customer was deleted since; the day plan's upload reads the rest
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO day_plan_customer_status (local_dayplan_id, local_customer_id, completed)"
                + " VALUES (7, 99999, 'false'), (7, ?, 'true')", new Object[]{customer});
        // Both status rows belong to day plan 7; the row whose customer is missing is dropped, and
        // the other is still returned.
        List<DayPlanCustomerStatus> statuses = DayPlanCustomerStatusDao.getInstance(context).getStatusesForDayPlan(7);
        assertEquals(1, statuses.size());
        assertEquals(Long.valueOf(customer), statuses.get(0).getLocalCustomerId());
    }

    /**
     * The same walk as notes, but for enabled Buttons, so index 0 is the first enabled day.
     */
    private static List<Button> dayButtons(View view, List<Button> found) {
        if (view instanceof Button && view.isEnabled()) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dayButtons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Taps the day's button and picks the type from its menu. */
    private void choose(Button day, String type) {
        // The click shows the day's PopupMenu, and the shadow returns the latest one shown.
        day.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // contentEquals compares characters, since a menu title is a CharSequence and need not
            // be a String.
            if (type.contentEquals(item.getTitle())) {
                // The listener is called directly, as a tap on the item would call it.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // If no item has that title, the test fails here rather than leaving the day without a
        // type.
        throw new AssertionError("no " + type);
    }
}
