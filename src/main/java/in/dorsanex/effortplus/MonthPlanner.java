/*
 * Shows one month as a vertical list of day rows, each with a date label, a type button and an
 * objective field, and saves the choices as a month plan with one detail record per chosen day.
 * showMonth reads the displayed month from monthCalendar and builds editable rows, unless a plan
 * already exists for the month key; in that case loadSavedPlan rebuilds read-only rows from the
 * stored details. Choosing a type fills dayTypes and dayEntries for that day. The Routes and
 * employee choices also open a picker, and onActivityResult writes the returned id into
 * dayTargetIds under pendingDayIndex and puts the picked name on selectedButton. The save menu
 * item runs savePlan, which reads those maps. The next and previous buttons call clearSelections
 * before showMonth, so the maps hold only choices made for the displayed month.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.MonthPlanDayDao;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.MonthPlanDayDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MonthPlanner extends ThemedActivity implements Refreshable {
    private DrawerFragment drawer;
    private MonthPlanDayDao dayPlanStore;
    private MonthPlanDao monthPlanStore;
    private SettingsCache settings;
    private TextView monthTitle;
    Context context;
    private SimpleDateFormat dateFormat;

    /**
     * Set by showMonth from monthCalendar. getDaysInMonth reads this year, so showMonth assigns it
     * before asking for the day count.
     */
    private int year;
    private int month;
    /**
     * One margin set, built once in onCreate and passed to every date label, column, button and
     * objective field that the row builders add.
     */
    LinearLayout.LayoutParams cellParams;

    EmployeeRepository employeeStore;
    RoutePlanDao routeStore;
    /**
     * Scratch calendar: getDaysInMonth, addEmptyDay and loadSavedPlan move it so that weekday
     * labels can be read from it. todayCalendar keeps the creation time for the past-month checks
     * in savePlan. monthCalendar holds the displayed month.
     */
    Calendar dayCalendar;
    Calendar todayCalendar;
    Calendar monthCalendar;
    String monthName;
    LinearLayout planContainer;
    private Button previousButton;
    private Button nextButton;
    private int daysInMonth;
    /**
     * Button of the row whose popup item was chosen last; onActivityResult writes the picked
     * employee or route name onto it.
     */
    Button selectedButton = null;
    /**
     * Locked days in the displayed month. savePlan needs dayEntries to hold daysInMonth minus this
     * many days.
     */
    int disabledDayCount = 0;
    /**
     * All four maps are keyed by day of month, from 1 to daysInMonth. Each dayEntries put is
     * preceded by a dayTypes put for the same day, so savePlan can unbox dayTypes for every key of
     * dayEntries.
     */
    TreeMap<Integer, PlanEntry> dayEntries = new TreeMap<Integer, PlanEntry>();
    TreeMap<Integer, String> dayNotes = new TreeMap<Integer, String>();
    /**
     * Type codes set by the popup: 1 route, 2 employee, 3 holiday, 4 weekoff, 5 leave.
     */
    TreeMap<Integer, Integer> dayTypes = new TreeMap<Integer, Integer>();
    /**
     * Id returned by the picker: the "EmployeeId" extra for type 2 days and the route id for type
     * 1 days.
     */
    TreeMap<Integer, Long> dayTargetIds = new TreeMap<Integer, Long>();
    private Long pendingEmployeeId;
    private Long pendingRouteId;
    private Long pendingTargetId;
    /**
     * Day whose picker is open; onActivityResult stores the returned id under this key.
     */
    private int pendingDayIndex;
    /**
     * Zero-based month of the displayed page. Month keys and stored dates use monthIndex + 1.
     */
    private int monthIndex = 0;
    int spareCounter = 0;
    int monthOffset = 0;
    /**
     * Never reset. The first press always moves back, and later presses move back only while the
     * displayed year is at least the current year.
     */
    int previousClicks =0;

    /**
     * Width matches the parent, height wraps the content, and the four margins come from dimension
     * resources.
     */
    private LinearLayout.LayoutParams createCellParams(){
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        result.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        result.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        result.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        result.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return result;
    }

    /**
     * Month keys are "MM-" + year; for example, monthIndex 2 gives "03-" + year. Returns without a
     * message if a plan exists for that key, if the year is before the current year, or if, in
     * the current year, monthIndex is below the current month index.
     */
    private void savePlan() {
        // One timestamp serves as both created and modified time.
        Date timestamp = new Date();
        String s = String.format("%02d", monthIndex+1);
        if(monthPlanStore.isMonthAndYearPresent(s+"-"+year)){
            return;
        }
        int cm = todayCalendar.get(Calendar.MONTH);
        int mm = Integer.parseInt(String.format("%02d", cm + 1));
        int cy = todayCalendar.get(Calendar.YEAR);

        if (year < cy) {
            return;
        } else if (year == cy && monthIndex < cm) {
            return;
        } else {
            // The count check is the only filled-in test. For example, a 30-day month with 14
            // locked days needs 16 entries, otherwise the toast is shown and nothing is saved.
            if (dayEntries.keySet().size() != daysInMonth - disabledDayCount) {
                Toast toast = Toast.makeText(getApplicationContext(), "Please fill all the data.", Toast.LENGTH_SHORT);
                toast.show();
                return;
            } else {
                MonthPlan monthPlan = new MonthPlan();
                monthPlan.setCompanyId(employeeStore.getCompanyId(settings.getEmployeeId()));

                monthPlan.setEmployeeId(settings.getEmployeeId());
                try {
                    monthPlan.setMonthAndYear(s+"-"+year);
                }catch(Exception e){

                }
                monthPlan.setStatus(1);
                monthPlan.setDirty(true);
                monthPlan.setCreatedBy(settings.getEmployeeId());
                monthPlan.setCreatedTime(timestamp);
                monthPlan.setDeleted(false);
                monthPlan.setModifiedTime(timestamp);
                monthPlan.setModifiedBy(settings.getEmployeeId());

                // The month plan is saved first, so that the loop below can find its local id by
                // month key.
                monthPlanStore.saveMonthPlan(monthPlan);
                // TreeMap keys come out in ascending day order, so the details are saved from the
                // earliest day to the latest.
                for (Integer key : dayEntries.keySet()) {
                    PlanEntry dayEntry = dayEntries.get(key);
                    MonthPlanDayDetails monthPlanDayDetails = new MonthPlanDayDetails();
                    if(dayNotes.get(key)!=null){
                       monthPlanDayDetails.setObjective(dayNotes.get(key).toString());
                    }
                    monthPlanDayDetails.setType(dayEntry.getType());
                    // Dates are "yyyy-MM-dd"; for example, day 5 with monthIndex 2 gives year +
                    // "-03-05".
                    String day = String.format("%02d", dayEntry.getDay());
                    String month = String.format("%02d", monthIndex+1);
                    monthPlanDayDetails.setDate(year + "-" + month + "-" + day);
                    monthPlanDayDetails.setMonthPlanLocalId(monthPlanStore.getIdByMonthAndYear(monthPlan.getMonthAndYear()));

                    // Only type 2 days carry an employee id and only type 1 days a route id. A day
                    // whose picker returned nothing has no id in dayTargetIds and is saved without
                    // one.
                    if (dayTypes.get(key).equals(2)) {
                        Long id = dayTargetIds.get(key);
                        if (id != null) {
                            monthPlanDayDetails.setEmpId(id);
                        }
                    }
                    if (dayTypes.get(key).equals(1)) {
                       Long routeId = dayTargetIds.get(key);
                        if (routeId != null) {
                            monthPlanDayDetails.setRoutePlanId(routeId);
                        }
                    }

                    dayPlanStore.save(monthPlanDayDetails);
                }
                Toast toast = Toast.makeText(getApplicationContext(), "Month plan saved", Toast.LENGTH_SHORT);
                toast.show();
                // After saving, the page switches to the read-only rows. The maps are not cleared
                // here, so addSavedDay takes each row's type from dayTypes.
                loadSavedPlan();
            }
        }
    }

    private void loadSavedPlan() {
     String paddedMonth = String.format("%02d", monthIndex + 1);
     long localPlanId = monthPlanStore.getIdByMonthAndYear(paddedMonth+"-"+year);
     long remotePlanId = monthPlanStore.getRemoteIdByMonthAndYear(paddedMonth+"-"+year);
     List<MonthPlanDayDetails> monthPlanDayDetailsList = null;
     // Details saved on this device are found by local plan id; otherwise the details are looked
     // up by the plan's remote id.
     if(monthPlanStore.hasDayDetails(localPlanId)){
         monthPlanDayDetailsList = monthPlanStore.getDayDetailsByClientId(localPlanId);
     }else{
         monthPlanDayDetailsList = monthPlanStore.getDayDetailsByMonthPlanId(remotePlanId);
     }
     // The list must be non-empty. Characters 8 to 9 of the "yyyy-MM-dd" date give the first
     // planned day.
     String date = monthPlanDayDetailsList.get(0).getDate();
     planContainer.removeAllViews();
     // Days before the first planned date are shown as empty, read-only rows
     int d = 0;
     // d ends one below the first planned day. For example, a first date ending in "-05" adds
     // empty rows for days 1 to 4 and leaves d at 4; a first day of 1 leaves d at 0.
     for(int i =1; i < daysInMonth; i++){
         int k = Integer.parseInt(date.substring(8,10));
         String q = String.format("%02d", d);
         if(i<k) {
             addEmptyDay(i);
             d=i;
         }
     }

     if(monthPlanDayDetailsList!=null) {
         int j = 0;
         // Each detail takes the next day number in list order, so the row's day comes from
         // counting, not from the detail's own date. Continuing the example, the first detail gets
         // day 5.
         for (MonthPlanDayDetails monthPlanDayDetails : monthPlanDayDetailsList) {
             j++;
             d++;
             // Only positions dayCalendar for the weekday label in addSavedDay, on the row's day d.
             dayCalendar.set(year, monthIndex, d);
             addSavedDay(d, monthPlanDayDetails);
         }
     }
    }

    /**
     * Side effect: moves dayCalendar to the 1st of the requested month in the displayed year. For
     * example, month 1 in a leap year gives 29. Indexes outside 0..11 give 0.
     */
    public int getDaysInMonth(int month) {
        try {
            if (month >= 0 && month < 12) {
                int year = this.year;
                dayCalendar.set(year, month, 1);
                // getActualMaximum counts the real length of the month, including leap-year
                // Februaries.
                int days = dayCalendar.getActualMaximum(Calendar.DATE);
                return days;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public void showMonth() {
        monthIndex = monthCalendar.get(Calendar.MONTH);
        // Read before the loop below moves monthCalendar through the month's days.
        int currentDate = monthCalendar.get(Calendar.DATE);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();
        // Today's day of month decides which rows are locked below.
        int todayDayOfMonth = today.getDayOfMonth();
        int todayMonth = today.getMonthOfYear();
        month = monthCalendar.get(Calendar.MONTH);
        // Short month name in the device locale, used in the title and on each row's date label.
        monthName = monthCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        year = monthCalendar.get(Calendar.YEAR);
        // Also moves dayCalendar to the 1st of the displayed month.
        daysInMonth = getDaysInMonth(monthIndex);
        monthTitle.setText(monthName + "\t" + year);
        String paddedMonth = String.format("%02d", monthIndex + 1);
        // An existing plan is shown read-only, and the return skips building editable rows.
        if(monthPlanStore.existsForMonthAndYear(paddedMonth+"-"+year)){
            loadSavedPlan();
            return;
        }
        planContainer.removeAllViews();
        // Builds one editable row per day, with the bounds inclusive from 1 to daysInMonth.
        for (int date = 1; date <= daysInMonth; date++) {

            Boolean isPastDate = false;
            if (date < currentDate) {
                isPastDate = true;

            }
            // monthCalendar is moved to each day so that the weekday label below matches it. After
            // the loop it rests on the last day of the month, and navigation adds or subtracts a
            // month from there; Calendar.add clamps the day, so January 31 plus one month gives
            // February's last day.
            monthCalendar.set(year, monthIndex, date);

            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout dateAlign = new LinearLayout(this);

            TextView dayOfMonth = new TextView(this);
            dayOfMonth.setText("Date");
            dayOfMonth.setText(monthName + " " + date + "\n");
            dayOfMonth.append(monthCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

            dayOfMonth.setTextSize(20);
            dayOfMonth.setPadding(2, 60, 2, 0);
            dayOfMonth.setGravity(Gravity.CENTER);
            final LinearLayout column = new LinearLayout(this);
            dateAlign.setGravity(Gravity.CENTER);
            final Button button = new Button(this);
            dateAlign.addView(dayOfMonth, cellParams);
            row.addView(dateAlign);
            column.setLayoutParams(cellParams);
            column.setOrientation(LinearLayout.VERTICAL);


            button.setBackgroundResource(0);
            button.setTextColor(getPrimaryColor());
            button.setText("select type");
            column.addView(button, cellParams);
            // Captured as final so that the note listener stores text under this row's day.
            final int day = date;
            final EditText editText = new EditText(this);
            // Empty text removes the day's note from dayNotes.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        dayNotes.remove(day);
                        return;
                    }
                    String text = s.toString();
                        dayNotes.put(day, text);
                    }

            });
            column.addView(editText, cellParams);
            row.addView(column);
            planContainer.addView(row);
            // A 3-pixel grey divider follows each row.
            final View Viewbar = new View(this);
            int viewHeight = 3;
            Viewbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
            Viewbar.setBackgroundColor(Color.parseColor("#B3B3B3"));
            planContainer.addView(Viewbar);

            // Past years and already passed days of the current month cannot be planned
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            // Past years lock every day without counting them; savePlan returns for past years
            // before the count matters. In the current year, months up to the current month lock
            // days below todayDayOfMonth and count them in disabledDayCount.
            if(year>=currentYear) {
                // For example, with today being the 15th of the current month, days 1 to 14 are
                // locked and disabledDayCount becomes 14. An earlier month of the same year also
                // locks only the days before the 15th.
                if ((year == currentYear) && (month <= currentMonth) && (day < todayDayOfMonth)) {
                    disabledDayCount++;
                    button.setEnabled(false);
                    button.setTextColor(Color.parseColor("#696969"));
                    editText.setEnabled(false);
                }
            }else {
                button.setEnabled(false);
                button.setTextColor(Color.parseColor("#696969"));
                editText.setEnabled(false);
            }
            final int detailedDay = date;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu resource is inflated first, then five titled items are added. Only
                    // these five titles are matched below.
                    PopupMenu menu = new PopupMenu(MonthPlanner.this, button);
                    menu.getMenuInflater().inflate(R.menu.monthplanner, menu.getMenu());
                    menu.getMenu().add("Routes");
                    // The employee label comes from settings and is lowercased. The same
                    // lowercased text is compared at the match below, so the two stay in step.
                    menu.getMenu().add(settings.getPlainText("label_employee_plural", "Employees").toLowerCase());
                    menu.getMenu().add("Holiday");
                    menu.getMenu().add("WeekOff");
                    menu.getMenu().add("Leave");
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String title = (String) item.getTitle();
                            // Set before the branches so that both the direct text updates and
                            // onActivityResult write to this row's button.
                            selectedButton = button;
                            if (title.equalsIgnoreCase(settings.getPlainText("label_employee_plural", "Employees").toLowerCase())) {
                                // The type and entry are recorded before the picker opens. If the
                                // pick is cancelled they stay, so the day counts as filled and is
                                // saved without an employee id.
                                dayTypes.put(detailedDay, 2);
                                pendingRouteId = 0L;
                                PlanEntry entry = new PlanEntry(2, button, editText, detailedDay);
                                dayEntries.put(detailedDay, entry);
                                pendingDayIndex = detailedDay;
                                Intent intent = new Intent(MonthPlanner.this, EmployeesActivity.class);
                                // Request code 11 sends the employee result to case 11 of
                                // onActivityResult.
                                intent.setAction("pick");
                                startActivityForResult(intent, 11);
                            } else if (title.equalsIgnoreCase("routes")) {
                                dayTypes.put(detailedDay, 1);
                                pendingEmployeeId = 0L;
                                pendingDayIndex = detailedDay;
                                PlanEntry entry = new PlanEntry(1, button, editText, detailedDay);
                                dayEntries.put(detailedDay, entry);
                                Intent intent = new Intent(MonthPlanner.this, AssignedRoutesActivity.class);
                                intent.setAction("pick");
                                // Request code 12 sends the route result to case 12 of
                                // onActivityResult.
                                startActivityForResult(intent, 12);
                            }  else if (title.equalsIgnoreCase("holiday")) {
                                dayTypes.put(detailedDay, 3);
                                PlanEntry entry = new PlanEntry(3, button, editText, detailedDay);
                                dayEntries.put(detailedDay, entry);
                                // Holiday, weekoff and leave need no picker, so the label is set
                                // at once.
                                selectedButton.setText("Holiday");
                            }
                            else if (title.equalsIgnoreCase("weekoff")) {
                                dayTypes.put(detailedDay, 4);
                                PlanEntry entry = new PlanEntry(4, button, editText, detailedDay);
                                dayEntries.put(detailedDay, entry);
                                selectedButton.setText("Weekoff");
                            }
                            else if (title.equalsIgnoreCase("leave")) {
                                dayTypes.put(detailedDay, 5);
                                PlanEntry entry = new PlanEntry(5, button, editText, detailedDay);
                                dayEntries.put(detailedDay, entry);
                                selectedButton.setText("leave");
                            }
                            // Every item is reported as handled, including inflated items whose
                            // titles match no branch and change nothing.
                            return true;
                        }
                    });
                    menu.show();
                }
            });
        }
    }

    /**
     * Builds one read-only row for a stored day detail. The caller must first move dayCalendar to
     * that day, because the weekday label is read from it.
     */
    public void addSavedDay(int date, final MonthPlanDayDetails monthPlanDayDetails) {
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout dateAlign = new LinearLayout(this);

        TextView dayOfMonth = new TextView(this);
        dayOfMonth.setText("Date");
        dayOfMonth.setText(monthName + " " + date + "\n");
        dayOfMonth.append(dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

        dayOfMonth.setTextSize(20);
        dayOfMonth.setPadding(2, 60, 2, 0);
        dayOfMonth.setGravity(Gravity.CENTER);

        // Tapping the date label acts only on route days (type 1). It stores the detail's date and
        // a month-plan flag in settings, then opens MonthPlansActivity with the route plan id.
        dayOfMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String paddedMonth = String.format("%02d", monthIndex+1);
                // With the approval setting on, which is its default, the tap also needs the
                // plan's stored status to be 2; otherwise it does nothing.
                if(settings.getBoolean("monthPlanApproval", true)) {
                    if ((monthPlanStore.getStatusByMonthAndYear(paddedMonth + "-" + year) == 2)) {
                        if (monthPlanDayDetails.getType() != 1)
                            return;
                        else {
                            settings.setString("monthPlanCustomerCheckout", monthPlanDayDetails.getDate());
                            settings.setString("isMonthPlan", "true");
                            Intent intent = new Intent(MonthPlanner.this, MonthPlansActivity.class);
                            intent.putExtra("routePlanId", monthPlanDayDetails.getRoutePlanId());
                            startActivity(intent);
                        }
                    } else return;
                }
                else{
                    if (monthPlanDayDetails.getType() != 1)
                        return;
                    else {
                        settings.setString("monthPlanCustomerCheckout", monthPlanDayDetails.getDate());
                        settings.setString("isMonthPlan", "true");
                        Intent intent = new Intent(MonthPlanner.this, MonthPlansActivity.class);
                        intent.putExtra("routePlanId", monthPlanDayDetails.getRoutePlanId());
                        startActivity(intent);
                    }
                }

            }
        });

        final LinearLayout column = new LinearLayout(this);
        dateAlign.setGravity(Gravity.CENTER);
        final Button button = new Button(this);
        dateAlign.addView(dayOfMonth, cellParams);
        row.addView(dateAlign);
        column.setLayoutParams(cellParams);
        column.setOrientation(LinearLayout.VERTICAL);


        button.setBackgroundResource(0);

        button.setEnabled(false);
        // Names are looked up only when the detail carries the matching id; otherwise they stay
        // null.
        Long empId  = monthPlanDayDetails.getEmpId();
        String empName = null;
        if(empId!=null){
            empName = employeeStore.getEmployeeNameById(monthPlanDayDetails.getEmpId());
        }
        String routeName = null;
        if(monthPlanDayDetails.getRoutePlanId()!=null){
            routeName = routeStore.getRoutePlanName(monthPlanDayDetails.getRoutePlanId());
        }
        int type;
        // Empty maps, as on a fresh screen or after navigation, mean the type comes from the
        // stored detail. Right after savePlan it comes from the user's choice for that day.
        if(dayTypes.size()==0){
            type = monthPlanDayDetails.getType();
        }else{
            type = dayTypes.get(date);
        }

        // Types 1 and 2 show the looked-up name, 3 and 4 show fixed labels, and any other type
        // shows "leave".
        if (type==1) {
            button.setText(routeName);
        } else if(type==2){
            button.setText(empName);
        }else {
            if(type==3){
            button.setText("Holiday");
            }
            else{
                if(type==4){
                    button.setText("week off");
                }
            else
            button.setText("leave");
            }
        }
        column.addView(button, cellParams);
        final EditText editText = new EditText(this);
        // The stored objective wins; the note typed this session is the fallback.
        if(monthPlanDayDetails.getObjective()!=null) {
            editText.setText(monthPlanDayDetails.getObjective());
        }else{
            editText.setText((String)dayNotes.get(date));
        }
        editText.setEnabled(false);
        column.addView(editText, cellParams);

        row.addView(column);
        planContainer.addView(row);
        final View Viewbar = new View(this);
        int viewHeight = 3;
        Viewbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
        Viewbar.setBackgroundColor(Color.parseColor("#B3B3B3"));
        planContainer.addView(Viewbar);
    }

    /**
     * dayNotes is cleared too, so a note does not carry over across month changes. The pending
     * ids are kept.
     */
    public void clearSelections() {
        // Reset because showMonth counts the locked days again for the new month.
        disabledDayCount = 0;
        dayNotes.clear();
        dayTypes.clear();
        dayEntries.clear();
        dayTargetIds.clear();
    }

    /**
     * Placeholder row for a day before the first planned day in a saved plan. Its button and field
     * are disabled and show no stored data.
     */
    public void addEmptyDay(int date) {
        // Positions dayCalendar on this day so that the weekday label is correct.
        dayCalendar.set(year, monthIndex, date);
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout dateAlign = new LinearLayout(this);

        TextView dayOfMonth = new TextView(this);
        dayOfMonth.setText("Date");
        dayOfMonth.setText(monthName + " " + date + "\n");
        dayOfMonth.append(dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

        dayOfMonth.setTextSize(20);
        dayOfMonth.setPadding(2, 60, 2, 0);
        dayOfMonth.setGravity(Gravity.CENTER);
        final LinearLayout column = new LinearLayout(this);
        dateAlign.setGravity(Gravity.CENTER);
        final Button button = new Button(this);
        dateAlign.addView(dayOfMonth, cellParams);
        row.addView(dateAlign);
        column.setLayoutParams(cellParams);
        column.setOrientation(LinearLayout.VERTICAL);

        button.setBackgroundResource(0);
        button.setText("select type");
        button.setEnabled(false);
        column.addView(button, cellParams);
        final EditText editText = new EditText(this);
        editText.setEnabled(false);
        column.addView(editText, cellParams);

        row.addView(column);
        planContainer.addView(row);
        final View Viewbar = new View(this);
        int viewHeight = 3;
        Viewbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
        Viewbar.setBackgroundColor(Color.parseColor("#B3B3B3"));
        planContainer.addView(Viewbar);
    }


    @Override
    public void refresh() {

    }

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_planner);
        this.settings = SettingsCache.getInstance(this.getApplicationContext());
        this.dayPlanStore = MonthPlanDayDao.getInstance(this.getApplicationContext());
        this.monthPlanStore = MonthPlanDao.getInstance(this.getApplicationContext());
        this.dateFormat = AppUtils.getDateFormat(this.getApplicationContext());
        // Starts at the current month's zero-based index and moves by one on each navigation
        // press.
        this.monthOffset = Calendar.getInstance().get(Calendar.MONTH);
        this.context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        this.employeeStore = EmployeeRepository.getInstance(this.getApplicationContext());
        this.routeStore = RoutePlanDao.getInstance(this.getApplicationContext());
        this.settings = SettingsCache.getInstance(this.getApplicationContext());
        this.dayCalendar = Calendar.getInstance();
        this.monthCalendar = Calendar.getInstance();
        // All three calendars start at the current time. showMonth, which runs just below,
        // displays the month held in monthCalendar.
        this.todayCalendar = Calendar.getInstance();
        cellParams = createCellParams();
        this.previousButton = (Button) findViewById(R.id.previous);
        this.applyButtonTextColor(this.previousButton);
        this.nextButton = (Button) findViewById(R.id.next);
        this.applyButtonTextColor(this.nextButton);
        this.monthTitle = (TextView) findViewById(R.id.cardTitle);
        this.planContainer = (LinearLayout) findViewById(R.id.LinearLayout);
        // showMonth needs the calendars, cellParams, monthTitle and planContainer set above, so it
        // must stay after them.
        this.showMonth();
        // The drawer is looked up after showMonth, and setUp receives this activity.
        this.drawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        setTitle(settings.getPlainText("label_month_plan_plural", "Month planner"));
        this.drawer.setUp(R.drawable.ic_drawer_planner, settings.getPlainText("label_month_plan_plural", "Month planner"), null, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored. The entry and type recorded when the popup was used stay in
        // place without a target id.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data != null && data.hasExtra("orientation")) {
            String orientation = data.getExtras().getString("orientation");
        }
        switch (requestCode) {
            case 11:
                // The local id is used only to check that the employee exists and to look up the
                // name. The separate "EmployeeId" extra is the id that gets stored.
                pendingEmployeeId = data.getLongExtra("localEmployeeId", 0);
                pendingRouteId = 0L;
                pendingTargetId = data.getLongExtra("EmployeeId", 0);
                // The name and id are written only when the local id is non-zero and the row
                // exists.
                if (pendingEmployeeId != 0
                        && employeeStore.existsByRowId(pendingEmployeeId)) {
                    String employeeName = employeeStore.getEmployeeFullName(pendingEmployeeId);
                    selectedButton.setText(employeeName);
                    dayTargetIds
                            .put(pendingDayIndex, pendingTargetId);
                }
                break;
            case 12:
                // The route id is stored and its name shown without any existence check.
                pendingRouteId = data.getLongExtra("RouteId", 0);
                pendingEmployeeId = 0L;
                String routePlanName = routeStore.getRoutePlanName(pendingRouteId);
                selectedButton.setText(routePlanName);
                dayTargetIds
                        .put(pendingDayIndex, pendingRouteId);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.month_plan, menu);
        // Makes the save item visible; onOptionsItemSelected treats it as a save.
        menu.findItem(R.id.saveForm).setVisible(true);
        return true;
    }

    public void onGetNextMonthClicked(View v) {
        // clearSelections runs before showMonth so that choices and the locked count from the old
        // month do not carry into the new one.
        monthCalendar.add(Calendar.MONTH, +1);
        monthOffset ++;
        clearSelections();
        showMonth();
    }

    public void onGetPreviousMonthClicked(View v) {
        previousClicks++;
        int cy = Calendar.getInstance().get(Calendar.YEAR);
        // For example, while January of the current year is shown, the first press moves to
        // December of the previous year; later presses then do nothing, because the displayed year
        // is below the current year.
        if(previousClicks ==1) {
            monthCalendar.add(Calendar.MONTH, -1);
            monthOffset--;
            clearSelections();
            showMonth();
        }else if(previousClicks >1 && year >= cy){
            monthCalendar.add(Calendar.MONTH, -1);
        monthOffset--;
        clearSelections();
        showMonth();
    }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drawer items are handled first. Any other item is logged as a save and runs savePlan.
        if (drawer.onOptionsItemSelected(item)) {
            return true;
        }
        AppUtils.trackEvent("menuActionClick", "save", "From form",
                getClass().getSimpleName());
        savePlan();
        return false;
    }


    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a closed drawer lets back leave the screen.
        if ((drawer != null) && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One chosen day: savePlan reads only its type and day. The button and field are kept but not
     * read by the shown code.
     */
    public class PlanEntry {
        private int type;
        private Button button;
        private EditText input;
        private int day;

        PlanEntry(int type, Button buttonInt, EditText editTextInt, int day) {
            this.type = type;
            this.button = buttonInt;
            this.input = editTextInt;
            this.day = day;
        }

        public int getDay() {
            return day;
        }

        public int getType() {
            return type;
        }
    }

}
