/*
 * Binds customer rows from a cursor into recycled card views whose text rows come from a
 * configurable layout template. Each holder parses the template once, on creation, into nested
 * LinearLayouts of TextViews that carry their raw cell text and selector tokens as tags. Each bind
 * looks those tokens up by the row's cursor ids, replaces them with customer fields or form field
 * values, and hides rows left blank. Settings read in the constructor, together with the mode
 * string, decide which controls a row shows: pick boxes, day-plan or route-plan completion boxes,
 * or the lock, add, summary and check-in actions. Those actions open activities, change lock state
 * through the repository, or show check-in and check-out dialogs whose results come back to
 * onResult, which refreshes the whole list.
 */
package in.dorsanex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivitiesRouteHistoryActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.a.Clearable;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.model.FieldValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own OnResultListener, since syncListener is set to this, for the check-in and
 * check-out dialogs started from bindActions.
 */
public class CustomerListAdapter2 extends CursorRecyclerAdapter implements OnResultListener {
    private Context context;
    static  Handler uiHandler = new Handler();
    private CustomerRepository customerRepository;
    /**
     * Selects row behaviour; the values compared in this class are view_day_planer, pick,
     * pickFromReports, add_day_planer, pick_multi_customers, add_customers_to_route_plan,
     * viewRoutePlan and sync_pending. Most checks ignore case, but the viewRoutePlan tests and
     * some pick tests use equals, so those must match case exactly. A null mode falls through to
     * the plain list layout with actions.
     */
    private String mode;
    private DayPlanCustomerStatusDao dayPlanManager;
    private DayPlannerDao dayPlannerDao;
    private CustomerTypeDao categoryManager;
    private TerritoryDao territoryDao;
    private CheckInLocationStore checkInLocationStore;
    private LocationsDao locationsDao;
    private FormSpecDao formSpecDao;
    private FieldsDao formValueRepository;
    /**
     * Row template text: literal backslash-r-backslash-n pairs separate rows, '|' separates
     * columns within a row, and tokens in angle brackets are selectors resolved per customer.
     */
    private String mobileLayout;
    /**
     * Id of the latest form spec for purpose 4. It is passed to every form-field lookup in
     * getSelectorValue and read only once, so a newer spec applies only to adapters built later.
     */
    private Long lookupId;
    private SettingsCache prefs;
    private Long planDate;
    private long sortOrder;
    public OnItemClickListener clickListener;
    public OnItemCheckedListener checkedListener;
    private final List<CustomerType> categories;
    /**
     * Number of template rows. Each holder's addRows writes it and bindRows reads it; every holder
     * parses the same mobileLayout, so each writes the same count.
     */
    private int rowCount;
    private int categoryCount;
    /**
     * Set from settings in each CustomerViewHolder constructor rather than here, so bindActions
     * uses the value seen by the most recently created holder.
     */
    private boolean summaryViewEnabled = false;
    private boolean hideDistance;
    private CustomerStatusRepository customerStatusRepository;
    private Long routePlanId;
    private Long employeeId;
    /**
     * Snapshots taken at construction: a later change to the working flag, such as starting work,
     * is not seen until a new adapter is built.
     */
    boolean startWorkMandatory;
    boolean working;
    boolean removeBlankLines;
    /**
     * Day-plan completion rules. incompleteCustomersInDayPlan lets a completed customer be
     * unticked again, and checkInToCompleteDayPlan stops the box from being ticked by hand.
     */
    private final boolean incompleteCustomersInDayPlan;
    private final boolean checkInToCompleteDayPlan;
    private final boolean enableCustomerLock;
    /**
     * Whether an already picked customer may be unticked in the multi-select modes; rows that are
     * not picked ignore it.
     */
    private final boolean pickEnabled;
    /**
     * Always this adapter, handed to the check-in and check-out dialogs so that their result
     * reaches onResult.
     */
    private OnResultListener syncListener;
    private View lastItemView;
    private boolean formActivityVisible = false;
    private boolean workActivityVisible = false;
    private boolean jobActivityVisible = false;


    /**
     * Fetches the DAO singletons, caches the customer types and the settings that rows consult,
     * and prepares the template, so binding re-reads only a few settings. enable becomes
     * pickEnabled, and routePlanId is used only in viewRoutePlan mode.
     */
    public CustomerListAdapter2(Context context, Cursor cursor, String mode, Long planDate, boolean enable, Long routePlanId) {
        super(context, cursor);
        this.context = context;
        this.mode = mode;
        syncListener = this;
        this.planDate = planDate;
        dayPlanManager = DayPlanCustomerStatusDao.getInstance(context);
        dayPlannerDao = DayPlannerDao.getInstance(context);
        territoryDao = TerritoryDao.getInstance(context);
        categoryManager = CustomerTypeDao.getInstance(context);
        prefs = SettingsCache.getInstance(context);
        customerRepository = CustomerRepository.getInstance(context);
        checkInLocationStore = CheckInLocationStore.getInstance(context);
        locationsDao = LocationsDao.getInstance(context);
        formValueRepository = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        customerStatusRepository = CustomerStatusRepository.getInstance(context);
        // Types are fetched once. categoryCount only decides whether names are looked up at all,
        // while each bind still fetches the name by id.
        categories = categoryManager.getCustomerTypes();
        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities", false);
        working = prefs.getBoolean("working", false);
        removeBlankLines = prefs.getBoolean("removeBlankLines", true);
        incompleteCustomersInDayPlan = prefs.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = prefs.getBoolean("checkInToCompleteDayPlan", false);
        enableCustomerLock = prefs.getBoolean("enableCustomerLock", true);
        pickEnabled = enable;
        // A null type list counts as zero types, which makes every row show the uncategorized
        // label.
        if (categories == null) {
            categoryCount = 0;
        } else {
            categoryCount = categories.size();
        }
        employeeId = prefs.getLongOrNull("employeeId");
        mobileLayout = prefs.getString("customerMobileLayout");
        // An empty setting, or one holding just two double quotes, falls back to a three-row
        // template: field 1, then field 12, then fields 5, 6, 7, 22, 9, 10, 11, 8 and 4 on one
        // line.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        lookupId = formSpecDao.getLatestIdByPurpose(4);
        sortOrder = prefs.getLong("customerSortOrderForDayPlan", 0);
        // Distance is shown only when the day-plan sort order setting is 0, its default;
        // setHideDistance can override this later.
        hideDistance = sortOrder != 0;
        formActivityVisible = prefs.getBoolean("formActivityVisibility", true);
        workActivityVisible = prefs.getBoolean("workActivityVisibility", true);
        jobActivityVisible = prefs.getBoolean("jobActivitiyVisibility", true);
        this.routePlanId = routePlanId;
    }

    /**
     * Writes the four edit_margin dimensions into the given params in place and returns the same
     * object, so the call can be nested inside setLayoutParams.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams lp) {
        int l, r, t, b = 0;
        l = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        r = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        t = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        b = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        lp.leftMargin = l;
        lp.rightMargin = r;
        lp.topMargin = t;
        lp.bottomMargin = b;
        return lp;
    }


    /**
     * Joins the non-null cursor columns 7, 8, 9, 19, 10, 11, 12, 13, 14 and 15, in that order,
     * with ", ", and puts a line break before column 14. With only 7="A", 9="B", 14="1.5" and
     * 15="2.5" set, the result is "A, B, \n1.5, 2.5". When all of them are null, the result is the
     * empty string.
     */
    private String buildSummary(Cursor c) {
        List<String> data = new ArrayList<>();
        if (!c.isNull(7)) {
            data.add(c.getString(7));
        }
        if (!c.isNull(8)) {
            data.add(c.getString(8));
        }
        if (!c.isNull(9)) {
            data.add(c.getString(9));
        }
        if (!c.isNull(19)) {
            data.add(c.getString(19));
        }
        if (!c.isNull(10)) {
            data.add(c.getString(10));
        }
        if (!c.isNull(11))
        {
            data.add(c.getString(11));
        }
        if (!c.isNull(12)) {
            data.add(c.getString(12));
        }
        if (!c.isNull(13))
        {
            data.add(c.getString(13));
        }
        if (!c.isNull(14)) {
            data.add("\n" + c.getString(14));
        }
        if (!c.isNull(15))
        {
            data.add(c.getString(15));
        }
        return TextUtils.join(", ", data);
    }


    /**
     * Holds one card. Its constructor builds the template rows once per holder, so binding only
     * sets text and visibility. The action bar's weight sum starts at two and grows by one for
     * each of the lock and summary buttons that are enabled.
     */
    @SuppressWarnings("WeakerAccess")
    public class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {
        private final TextView distanceText;
        private LinearLayout checkInLayout;
        private LinearLayout rootLayout;
        private SwitchCompat checkInSwitch;
        public TextView customerTypeText;
        public TextView lockCustomerText;
        private final LinearLayout customerCard;
        private ImageButton viewButton;
        private ImageView syncPendingIcon;
        public ImageView lockedStateIcon;
        private LinearLayout lockLayout, addLayout, actionLayout, actionHorizontalLayout;
        private LinearLayout summaryLayout;
        public CheckBox pickCheck;
        public CheckBox dayPlanCheck;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.actionLayout);
            customerCard = (LinearLayout) itemView.findViewById(R.id.customer_card);
            addLayout = (LinearLayout) itemView.findViewById(R.id.addLayout);
            lockLayout = (LinearLayout) itemView.findViewById(R.id.lockLayout);
            summaryLayout = (LinearLayout) itemView.findViewById(R.id.summaryLayout);
            actionHorizontalLayout = (LinearLayout) itemView.findViewById(R.id.actionHorizontalLayout);
            syncPendingIcon = (ImageView) itemView.findViewById(R.id.customersSyncPending);
            // This assignment updates the adapter field, not the holder, so both the layout chosen
            // below and the summary visibility set in bindActions follow it.
            summaryViewEnabled = prefs.getBoolean("customerSummaryViewEnabled", false);
            if (enableCustomerLock && summaryViewEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4);
            } else if (summaryViewEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3);
            } else if (!enableCustomerLock) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2);
            } else {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3);
            }
            checkInLayout = (LinearLayout) itemView.findViewById(R.id.checkInLayout);
            checkInSwitch = (SwitchCompat) itemView.findViewById(R.id.checkinoutButton);
            distanceText = (TextView) itemView.findViewById(R.id.distanceTextView);
            addRows(rootLayout);
            lockCustomerText = (TextView) itemView.findViewById(R.id.lockCustomerTextView);
            pickCheck = (CheckBox) itemView.findViewById(R.id.pickCustomerCheck);
            dayPlanCheck = (CheckBox) itemView.findViewById(R.id.dayPlanComplete);
            customerTypeText = (TextView) itemView.findViewById(R.id.customerTypeTextView);
            viewButton = (ImageButton) itemView.findViewById(R.id.viewCustomerButton);
            lockedStateIcon = (ImageView) itemView.findViewById(R.id.lockedStateBtn);
            // Initial pick state only; bindCustomer sets it again on every bind in the
            // multi-select modes.
            if (startWorkMandatory && !working) {
                pickCheck.setEnabled(false);
            } else {
                pickCheck.setEnabled(true);
            }
            // Starts disabled; bindCustomer enables the box only in view_day_planer mode, and only
            // that mode attaches this holder as its change listener.
            dayPlanCheck.setEnabled(false);
            if (mode != null && mode.equalsIgnoreCase("view_day_planer")) {
                dayPlanCheck.setOnCheckedChangeListener(this);
            }
            // Card clicks go to clickListener with the adapter position; bindCustomer or
            // bindActions puts the customer id in the card's tag.
            customerCard.setOnClickListener(this);
        }


        /**
         * Parses mobileLayout into one vertical layout with id rows_layout_id, added to
         * entryLayout. That layout holds one horizontal row per template line and one weighted
         * TextView per '|'-separated column. Each TextView keeps its column's raw text as its tag
         * and its selector list under item_selectors_id, and bindRows reads both back. The default
         * template gives three rows of one column each, the last holding nine selectors.
         */
        private void addRows(LinearLayout entryLayout) {
            try {
                //replace \r\n used for generating new line then add/set ll
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.setId(R.id.rows_layout_id);
                // The template holds literal backslash-r-backslash-n text, not real line breaks,
                // so it is turned into newlines before lines are read.
                String newLine = "\\r\\n";
                String layoutText = mobileLayout.replace(newLine, "\n");
                BufferedReader bufReader = new BufferedReader(new StringReader(layoutText));
                String line = null;
                ByteArrayOutputStream eout = new ByteArrayOutputStream();
                List<String> lines = new ArrayList<String>();
                while ((line = bufReader.readLine()) != null) {
                    lines.add(line.trim());
                }
                // Lines are trimmed, so spacing around the row separators does not leak into the
                // cells; lines is never null here, so rowCount is the line count.
                rowCount = lines == null ? 0 : lines.size();
                for (int i = 0; i < rowCount; i++) {
                    String row = lines.get(i);
                    LinearLayout.LayoutParams lparams =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout rowLayout = new LinearLayout(context);
                    // Row ids are offset by 180 from rows_layout_id_start, and bindRows rebuilds
                    // the same sum to find row i, so both places must use the same offset.
                    rowLayout.setId(R.id.rows_layout_id_start + (i + 180));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setLayoutParams(applyMargins(lparams));
                    String cellData = row;
                    // A line with no '|' is a single column, and String.split drops trailing empty
                    // cells, so "a||" gives one column.
                    String[] columns = cellData.split("\\|");
                    int columnCount = columns.length;
                    rowLayout.setWeightSum(columns.length);
                    // The tag stores the column count as an Integer, which bindRows unboxes to
                    // know how many cells to visit.
                    rowLayout.setTag(columns.length);
                    for (int c = 0; c < columnCount; c++) {
                        LinearLayout.LayoutParams colLayout =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        colLayout.setMargins(10, 0, 12, 0);
                        String columnData = columns[c];
                        // Double quotes are stripped from each cell, so the quote that opens the
                        // template and the one that closes it vanish from its first and last
                        // cells.
                        if (!TextUtils.isEmpty(columnData)) {
                            columnData = columnData.replace("\"", "").trim();
                        }
                        TextView tv = new TextView(context);
                        // Cell ids are customer_row_item_start plus row plus column, so the same
                        // id can recur in different rows; bindRows looks each cell up inside its
                        // own row, where the ids are distinct.
                        tv.setId(R.id.customer_row_item_start + (i + c));
                        tv.setTag(columnData);
                        //set the value of selectors
                        ArrayList<String> subParts = splitSelectors(columnData);
                        // splitSelectors returns null for text with no '<', so a plain-text cell
                        // keeps a null selector tag and bindRows shows its text unchanged.
                        tv.setTag(R.id.item_selectors_id, subParts);
                        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        rowLayout.addView(tv, colLayout);
                    }
                    ll.addView(rowLayout);
                }
                entryLayout.addView(ll);
            } catch (Exception e) {
            }
        }

        /**
         * Attached only in view_day_planer mode. When a check-in is needed to complete the day
         * plan, a tick by hand just disables the box. When completed customers may not be
         * reopened, an untick does the same. Every other change goes to checkedListener with the
         * box, whose tag holds the customer id as a string. Nothing happens if no checkedListener
         * is set.
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            if (checkedListener != null) {
                if (mode != null && mode.equalsIgnoreCase("view_day_planer") && isChecked && checkInToCompleteDayPlan) {
                    buttonView.setEnabled(false);
                } else if (mode != null && mode.equalsIgnoreCase("view_day_planer") && !isChecked && !incompleteCustomersInDayPlan) {
                    buttonView.setEnabled(false);
                } else
                    checkedListener.onItemChecked(buttonView, isChecked);
            }
        }

        /**
         * Passes the position from getAdapterPosition, which is RecyclerView.NO_POSITION when the
         * holder is not bound to a position at the moment of the click.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }


    /**
     * Resolves one token such as "<12>" or "<F3>" to display text. The selector id is the text
     * between the first '<' and the first '>'. Without an 'F' anywhere in the token, it names a
     * customer field read through getFieldValue. Otherwise the form field with that id, F
     * included, is looked up in the form given by localId under form spec lookupId. Missing values
     * and an empty token give "".
     */
    public String getSelectorValue(String selection, Long customerId, Long localId) {
        if (!TextUtils.isEmpty(selection)) {
            String result = "";
            int startIndex = selection.indexOf("<", 0);
            int endIndex = selection.indexOf(">", 0);
            // Precondition: the token must contain a '>' after its first '<', as every token from
            // splitSelectors does; otherwise substring throws.
            String selectorId = selection.substring(startIndex + 1, endIndex);
            if (!selection.contains("F")) {
                return getFieldValue(selectorId, customerId);
            } else {
                FieldValue val = formValueRepository.getFieldWithDisplayValue(localId, selectorId, lookupId);

                if (val != null) {
                    result = val.getDisplayValue() == null ? "" : val.getDisplayValue();
                }
            }
            return result;
        }
        return "";
    }

    /**
     * Loads the customer by local id and maps a selector id to one of its fields. Ids 1 to 22 read
     * the matching layout field, 23 the customer type name and 24 the territory name. A null field
     * gives "", as do an unknown id, an empty id and a customer that is not found.
     */
    private String getFieldValue(String selectorId, Long customerId) {
        if (!TextUtils.isEmpty(selectorId)) {
            String val = "";
            in.dorsanex.effortplus.model.Customer customer = customerRepository.getCustomer(customerId);
            if (customer != null) {
                switch (selectorId) {
                    case "1":
                        val = customer.getName() == null ? "" : customer.getName();
                        break;
                    case "2":
                        val = customer.getLayoutField2() == null ? "" : customer.getLayoutField2();
                        break;
                    case "3":
                        val = customer.getLayoutField3() == null ? "" : customer.getLayoutField3();
                        break;
                    case "4":
                        // Field 4 is shown with its prefix first, joined by ", ", and only a null
                        // field 4 turns the pair into "".
                        val = customer.getLayoutField4() == null ? "" : customer.getLayoutField4Prefix() + ", " + customer.getLayoutField4();
                        break;
                    case "5":
                        val = customer.getLayoutField5() == null ? "" : customer.getLayoutField5();
                        break;
                    case "6":
                        val = customer.getLayoutField6() == null ? "" : customer.getLayoutField6();
                        break;
                    case "7":
                        val = customer.getLayoutField7() == null ? "" : customer.getLayoutField7();
                        break;
                    case "8":
                        val = customer.getLayoutField8() == null ? "" : customer.getLayoutField8();
                        break;
                    case "9":
                        val = customer.getLayoutField9() == null ? "" : customer.getLayoutField9();
                        break;
                    case "10":
                        val = customer.getLayoutField10() == null ? "" : customer.getLayoutField10();
                        break;
                    case "11":
                        val = customer.getLayoutField11() == null ? "" : customer.getLayoutField11();
                        break;
                    case "12":
                        val = customer.getLayoutField12() == null ? "" : customer.getLayoutField12();
                        break;
                    case "13":
                        val = customer.getLayoutField13() == null ? "" : customer.getLayoutField13();
                        break;
                    case "14":
                        val = customer.getLayoutField14() == null ? "" : customer.getLayoutField14();
                        break;
                    case "15":
                        val = customer.getLayoutField15() == null ? "" : customer.getLayoutField15();
                        break;
                    case "16":
                        val = customer.getLayoutField16() == null ? "" : customer.getLayoutField16();
                        break;
                    case "17":
                        val = customer.getLayoutField17() == null ? "" : customer.getLayoutField17();
                        break;
                    case "18":
                        val = customer.getLayoutField18() == null ? "" : customer.getLayoutField18();
                        break;
                    case "19":
                        val = customer.getLayoutField19() == null ? "" : customer.getLayoutField19();
                        break;
                    case "20":
                        val = customer.getLayoutField20() == null ? "" : customer.getLayoutField20();
                        break;
                    case "21":
                        val = customer.getLayoutField21() == null ? "" : customer.getLayoutField21();
                        break;
                    case "22":
                        val = customer.getLayoutField22() == null ? "" : customer.getLayoutField22();
                        break;
                    case "23":
                        // A null or 0 type id reads as "Uncategorized"; any other id gives the
                        // type name from categoryManager.
                        Integer categoryId = customer.getCustomerTypeId();
                        val = categoryId == null || categoryId == 0 ? "Uncategorized" : categoryManager.getNameById(categoryId);
                        break;
                    case "24":
                        val = customer.getTerritoryId() == null ? "" : territoryDao.getNameById(customer.getTerritoryId());
                        break;
                    default:
                        val = "";
                }
            }
            return val;
        }
        return "";
    }


    //methods for splitting strings of selectors

    private ArrayList<String> splitSelectors(String cellData) {
        // Pairs each '<' with the first '>' after it, searching for the '<' from just past the
        // previous hit. For example, "<5> <6>" gives ["<5>", "<6>"]. The loop ends once no further
        // '<' is found. Returns null, not an empty list, when there is no '<' at all.
        if (cellData.contains("<")) {
            // first makes the opening search start at index 0, and every later search starts one
            // past the last '<' found, so the same bracket is never matched twice.
            boolean first = true;
            int startIndex = 0,
                    endIndex = 0;
            ArrayList<String> splits = new ArrayList<>();
            while (true) {
                startIndex = cellData.indexOf("<", startIndex + (first ? 0 : 1));
                endIndex = cellData.indexOf(">", startIndex);
                String value = null;
                // A '<' with no '>' after it adds nothing, but the loop keeps looking for later
                // '<' characters.
                if (startIndex > -1 && endIndex > -1) {
                    value = cellData.substring(startIndex, endIndex + 1);
                    splits.add(value);
                }
                if (startIndex > -1) {
                    first = false;
                } else {
                    break;
                }
            }
            return splits;
        } else {
            return null;
        }
    }


    /**
     * Fills each template cell for the current cursor row, replacing every selector in the cell's
     * tag through getSelectorValue with _id as customer id and local_form_id as form id. A row is
     * hidden only when removeBlankLines is on and every cell in it ends up empty. It then shows
     * the distance, or hides it when hideDistance is set.
     */
    private void bindRows(Cursor data, CustomerViewHolder holder) {
        LinearLayout entryLayout = (LinearLayout) holder.rootLayout.findViewById(R.id.rows_layout_id);
        // getColumnIndexOrThrow makes a cursor that lacks local_form_id or _id fail here, before
        // any cell is touched.
        int local_form_id = data.getColumnIndexOrThrow("local_form_id");
        Long formId = data.getLong(local_form_id);
        int cust_id = data.getColumnIndexOrThrow("_id");
        Long custId = data.getLong(cust_id);
        for (int i = 0; i < rowCount; i++) {
            boolean removeRow = true;
            LinearLayout entryRowLayout = (LinearLayout) entryLayout.findViewById(R.id.rows_layout_id_start + (i + 180));
            int colCount = (int) entryRowLayout.getTag();
            for (int j = 0; j < colCount; j++) {
                boolean showSummaryButton = false;
                TextView v = (TextView) entryRowLayout.findViewById(R.id.customer_row_item_start + (i + j));
                String value = (String) v.getTag();
                List<String> selectors = (List<String>) v.getTag(R.id.item_selectors_id);
                if (selectors != null && selectors.size() > 0) {
                    for (String selectorId : selectors) {
                        String selector = getSelectorValue(selectorId, custId, formId);
                        if (isSelectorNeedingLookup(selectorId)) {
                            showSummaryButton = true;
                        }
                        // String.replace swaps every copy of the token. With tag "<5> <6>", field
                        // 5 "Main St" and field 6 empty, the cell shows "Main St " with the
                        // trailing space kept.
                        value = value.replace(selectorId, selector);
                    }
                }
                // Only a cell whose text becomes exactly empty counts as blank: "<5> <6>" with
                // both fields empty leaves one space, which keeps the row visible. With
                // removeBlankLines off, no row is hidden.
                if (!TextUtils.isEmpty(value)) {
                    removeRow = false;
                } else if (removeRow && !removeBlankLines) {
                    removeRow = false;
                }
                if (v != null) {
                    v.setText(value);
                    // A cell holding any selector from 4 to 11 or 22 becomes an address link built
                    // from buildSummary, column 3, and coordinates parsed from columns 14 and 15,
                    // or null where those are empty. The link is skipped when work must be started
                    // first and has not been, and in the pick and pickFromReports modes.
                    if (showSummaryButton) {
                        String summary = buildSummary(data);
                        String latitudeStr = data.getString(14);
                        String longitudeStr = data.getString(15);
                        Double latitude = !TextUtils.isEmpty(latitudeStr) ? Double.parseDouble(latitudeStr)
                                : null;
                        Double longitude = !TextUtils.isEmpty(longitudeStr) ? Double.parseDouble(longitudeStr)
                                : null;
                        if ((startWorkMandatory && working) || !startWorkMandatory) {
                            if (mode == null || (mode != null && !mode.equals("pick") && !"pickFromReports".equals(mode))) {
                                AppUtils.setAddressLink(context, v, summary, data.getString(3), latitude, longitude, !TextUtils.isEmpty(summary));
                            }
                        }
                    }
                }
            }
            if (entryRowLayout != null) {
                entryRowLayout.setVisibility(removeRow ? View.GONE : View.VISIBLE);
            }
        }
        if (hideDistance) {
            holder.distanceText.setVisibility(View.GONE);
        } else {
            if (data.isNull(5)) {
                holder.distanceText.setText("N/A");
            } else {
                float distance = data.getFloat(5);
                // Column 5 is divided by 1000 and shown with one decimal, so 1500 reads "1.5 km";
                // a null column shows "N/A".
                holder.distanceText.setText(String.format("%.1f km", distance / 1000));
            }
            holder.distanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates list_item_custom_customer without attaching it to the parent, as RecyclerView
     * requires, and wraps it in a CustomerViewHolder, which builds the template rows at once.
     */
    public CustomerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_customer, parent,
                        false);
        CustomerViewHolder vh = new CustomerViewHolder(itemView);
        return vh;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    /**
     * Every holder comes from onCreateViewHolder, so the cast to CustomerViewHolder always holds.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        CustomerViewHolder holder = (CustomerViewHolder) viewHolder;
        bindCustomer(holder, cursor);
    }

    /**
     * Binds one row in a fixed order: type label, completion box state from today's checkouts,
     * template rows, mode-specific controls, sync-pending icon, and finally the hiding of all
     * actions in the pick modes. Later steps override earlier ones. In viewRoutePlan mode, for
     * example, the route record decides whether the completion box is visible even though the
     * checkout step already set its state.
     */
    public void bindCustomer(CustomerViewHolder holder, Cursor data) {
        Long customerId = data.getLong(0);
        String cat = "";
        // Names longer than 18 characters after trimming are cut to their first 15 characters plus
        // "...", so a 20-character name shows as 18 characters. With no types, or when the lookup
        // gives empty text, the uncategorized string is shown.
        if (categoryCount > 0) {
            cat = categoryManager.getNameById(data.getInt(2));
            if (!TextUtils.isEmpty(cat)) {
                if (cat.trim().length() > 18) {
                    cat = cat.substring(0, 15) + "...";
                }
                holder.customerTypeText.setText(cat);
            } else {
                holder.customerTypeText.setText(context.getString(R.string.uncategorized));
            }
        } else {
            holder.customerTypeText.setText(context.getString(R.string.uncategorized));
        }


        // A customer checked out at least once today starts with a ticked, disabled box; any other
        // customer starts with an unticked, disabled one. The mode branches below may change both.
        int countCheckedOutToday = customerRepository.countCheckoutsToday(customerId);
        holder.dayPlanCheck.setTag("" + customerId);

        // This branch casts the context to Clearable, so a host that lists checked-out customers
        // must implement it or the bind throws ClassCastException.
        if (countCheckedOutToday > 0) {
            holder.dayPlanCheck.setEnabled(false);
            holder.dayPlanCheck.setChecked(true);
            ((Clearable) context).refreshProgress();


        } else {
            {
                holder.dayPlanCheck.setEnabled(false);
                holder.dayPlanCheck.setChecked(false);
            }
        }
        bindRows(data, holder);
        if (mode != null && mode.equalsIgnoreCase("pick")) {
            holder.viewButton.setVisibility(View.VISIBLE);
            holder.viewButton.setTag(customerId);
        } else if (mode != null && mode.equalsIgnoreCase("pickFromReports")) {
            holder.viewButton.setVisibility(View.GONE);
        }

        // The three multi-select modes share one layout: pick box shown, action bar and completion
        // box hidden, and the card tagged with the customer id for click consumers.
        if ((mode != null && mode.equalsIgnoreCase("add_day_planer")) ||
                ((mode != null && mode.equalsIgnoreCase("pick_multi_customers")) ||
                        ((mode != null && mode.equalsIgnoreCase("add_customers_to_route_plan"))))) {
            holder.customerCard.setTag(customerId);
            holder.pickCheck.setVisibility(View.VISIBLE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.dayPlanCheck.setVisibility(View.GONE);
            holder.pickCheck.setTag("" + customerId);
            // Selections live in CustomersActivity.pickedCustomers, keyed by the customer id as a
            // string. This lets them survive scrolling and holder reuse.
            Boolean selItem = CustomersActivity.pickedCustomers.get("" + customerId);
            // The box is restored from the map before the new listener is attached. The tag was
            // already set to this customer's id, so a listener left from a previous bind would
            // still write under the right key.
            holder.pickCheck.setChecked((selItem != null && selItem) ? true : false);
            holder.pickCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CustomersActivity.pickedCustomers.put((String) buttonView.getTag(), isChecked);
                }
            });
            // Already picked customers stay changeable only when pickEnabled is true; customers
            // that are not picked are enabled unless work must be started and has not been.
            if (selItem != null && selItem) {
                if (pickEnabled) {
                    holder.pickCheck.setEnabled(true);
                } else {
                    holder.pickCheck.setEnabled(false);
                }
            } else {
                holder.pickCheck.setEnabled(!(startWorkMandatory && !working));
            }
        } else {
            if (mode != null && mode.equalsIgnoreCase("view_day_planer")) {
                holder.pickCheck.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.dayPlanCheck.setVisibility(View.VISIBLE);
                holder.dayPlanCheck.setTag("" + customerId);
                // Completion comes from the day-plan status for planDate. A completed customer is
                // ticked and can be unticked only if incompleteCustomersInDayPlan allows it. Any
                // other customer keeps the state set from today's checkouts and can be ticked by
                // hand unless checkInToCompleteDayPlan is on.
                DayPlanCustomerStatus dayPlanCustomerStatus = dayPlanManager.getStatus(planDate, customerId);
                if (dayPlanCustomerStatus != null && dayPlanCustomerStatus.getCompleted() != null && dayPlanCustomerStatus.getCompleted()) {
                    holder.dayPlanCheck.setChecked(true);
                    if (!incompleteCustomersInDayPlan) {
                        holder.dayPlanCheck.setEnabled(false);
                    } else {
                        holder.dayPlanCheck.setEnabled(true);
                    }
                } else {
                    if (checkInToCompleteDayPlan) {
                        holder.dayPlanCheck.setEnabled(false);
                    } else {
                        holder.dayPlanCheck.setEnabled(true);
                    }
                }
            } else if (mode != null && mode.equals("viewRoutePlan")) {
                holder.pickCheck.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.dayPlanCheck.setVisibility(View.GONE);
                holder.dayPlanCheck.setTag("" + customerId);
                // Route status is keyed by the customer's remote id and routePlanId. The
                // completion box appears, ticked and disabled, only for a completed record and
                // stays hidden otherwise.
                Long remoteId = customerRepository.getRemoteId(customerId);
                CheckInRecord statusRecord = customerStatusRepository.findByRouteAndCustomer(remoteId, routePlanId);
                if (statusRecord != null && statusRecord.getCompleted() != null && statusRecord.getCompleted()) {
                    holder.dayPlanCheck.setChecked(true);
                    holder.dayPlanCheck.setVisibility(View.VISIBLE);
                    holder.dayPlanCheck.setEnabled(false);
                }
            } else {
                holder.pickCheck.setVisibility(View.GONE);
                holder.dayPlanCheck.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);

            }
            // Runs for every mode outside the three multi-select ones.
            bindActions(data, holder, customerId);
        }

        // The icon shows only in sync_pending mode, and only for customers the repository marks as
        // pending sync.
        if (mode != null && mode.equalsIgnoreCase("sync_pending") && customerRepository.getCustomer(customerId).isPendingSync()) {
            holder.syncPendingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncPendingIcon.setVisibility(View.GONE);
        }

        // The pick and pickFromReports modes hide every action, the distance and the summary,
        // overriding what bindRows and bindActions set above.
        if (mode != null && (mode.equals("pick") || "pickFromReports".equals(mode))) {
            holder.checkInLayout.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
            holder.lockLayout.setVisibility(View.GONE);
            holder.actionHorizontalLayout.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.distanceText.setVisibility(View.GONE);
            holder.summaryLayout.setVisibility(View.GONE);
        }
        lastItemView = holder.itemView;
    }


    /**
     * Sets the customer's day-plan-complete flag and saves it. Null and 0 ids, and customers that
     * are not found, are ignored. It is called both when a customer is opened and when a lock
     * change is confirmed.
     */
    private void markDayPlanComplete(Long customerId) {
        if (customerId != null && customerId != 0) {
            in.dorsanex.effortplus.model.Customer customer = customerRepository.getCustomer(customerId);
            if (customer != null) {
                customer.setDayPlanComplete(true);
                customerRepository.saveCustomer(customer, null);
            }
        }
    }

    /**
     * Tags each action view with the customer id, so the click listeners created here read the id
     * from the clicked view. It then sets the lock icon and action, summary and add visibility,
     * the check-in switch and the click handlers. Any exception thrown on the way is caught here
     * and not rethrown, leaving the row as bound up to that point.
     */
    private void bindActions(Cursor data, CustomerViewHolder holder, Long customerId) {
        try {
            holder.lockLayout.setTag(customerId);
            holder.summaryLayout.setTag(customerId);
            holder.addLayout.setTag(customerId);
            holder.checkInLayout.setTag(customerId);
            holder.customerCard.setTag(customerId);
            holder.lockLayout.setEnabled(true);
            holder.addLayout.setTag(R.id.locked_by, false);
            // Column 16 holds the lock flag as text, so only "true", in any case, counts as
            // locked; column 17 holds the employee who locked it. A lock held by someone else
            // shows a disabled lock icon and marks addLayout so its click is refused. A lock held
            // by this employee offers Unlock, and an unlocked customer offers Lock.
            Boolean selItem = data.isNull(16) ? null : Boolean.parseBoolean(data.getString(16));
            if (employeeId != null) {
                if (selItem != null && selItem) {

                    Long lockedBy = null;
                    if (!data.isNull(17)) {
                        lockedBy = data.getLong(17);
                    }
                    if (!AppUtils.areEqual(employeeId, lockedBy)) {
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        holder.lockedStateIcon.setImageResource(R.drawable.lock);
                        holder.lockedStateIcon.setEnabled(false);
                        holder.lockLayout.setEnabled(true);
                        holder.addLayout.setEnabled(true);
                        holder.addLayout.setTag(R.id.locked_by, true);
                    } else {
                        holder.lockedStateIcon.setImageResource(R.drawable.lock);
                        holder.lockedStateIcon.setEnabled(true);
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                    }
                } else {
                    holder.lockedStateIcon.setImageResource(R.drawable.unlock);
                    holder.lockedStateIcon.setEnabled(true);
                    holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                // Without an employee id the lock control is disabled, and this bind does not set
                // its action tag.
                holder.lockLayout.setEnabled(false);
            }


            if (summaryViewEnabled) {
                holder.summaryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.summaryLayout.setVisibility(View.GONE);
            }
            // Opens the customer summary with the tagged id under "_id", unless work must be
            // started first and has not been.
            holder.summaryLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Long vId = (Long) v.getTag();
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, CustomerSummaryActivity.class);
                        intent.putExtra("_id", vId);
                        context.startActivity(intent);
                    }
                }
            });
            // Reads the action from the lock_action tag and compares it with the same string
            // resources used to set it, so tag text and resources must match. Unlock always asks
            // for confirmation, and a lock held by another employee only shows a message. Lock
            // asks for confirmation only when hasReachedLockLimit returns true and otherwise shows
            // the limit message. The start-work check comes before all three.
            holder.lockLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String customerLockAction, message = null;
                    Long vId = (Long) v.getTag();
                    String customerName = customerRepository.getCustomerNameById(vId);
                    ImageView embeddedBtn = (ImageView) v.findViewById(R.id.lockedStateBtn);
                    customerLockAction = (String) v.getTag(R.id.lock_action);
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (customerLockAction.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                        message = "Do you want to really unlock " + customerName + "?";
                        confirm(vId, message, "Unlock", customerLockAction, embeddedBtn, v);
                    } else if (customerLockAction.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                        Toast toast = Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (customerLockAction.equalsIgnoreCase(context.getString(R.string.lock))) {
                        boolean cont = customerRepository.hasReachedLockLimit();
                        if (cont) {
                            message = "Do you want to really lock " + customerName + "?";
                            confirm(vId, message, "Lock", customerLockAction, embeddedBtn, v);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.max_lock_in_customers_reached, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            });

            // addJob and addForm are read on every bind, unlike the visibility flags cached in the
            // constructor. The add action is hidden when all three activity kinds are hidden or
            // when both adding jobs and adding forms are off.
            boolean addJob = prefs.getBoolean("addJob", true);
            boolean addForm = prefs.getBoolean("addForm", true);
            if ((!formActivityVisible && !jobActivityVisible && !workActivityVisible) || (!addJob && !addForm)) {
                holder.addLayout.setVisibility(View.GONE);
            }
            // The add click is refused when another employee holds the lock, or when work must be
            // started and has not been; otherwise openCustomer runs for the tagged id.
            holder.addLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Long vId = (Long) v.getTag();
                    Boolean lockedBy = (Boolean) v.getTag(R.id.locked_by);
                    if (lockedBy != null && lockedBy) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                    } else if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        openCustomer(vId);
                    }
                }
            });
            // The switch is on only for the customer whose local id is stored under
            // checkInCustomer, so at most one row shows it on.
            Long checkedCustomerIdInRs = customerId;
            Long checkedOutCustomerId = prefs.getLongOrNull("checkInCustomer");
            if (AppUtils.areEqual(checkedCustomerIdInRs, checkedOutCustomerId)) {
                holder.checkInSwitch.setChecked(true);
            } else {
                holder.checkInSwitch.setChecked(false);
            }
            // Sets isMonthPlan to "true" before any check, so it is written even when the click
            // stops early. The click then needs AppUtils.isCheckInReady, AppUtils.canCheckIn for
            // the customer currently checked in, and started work when that is required.
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SwitchCompat checkInSwitch = (SwitchCompat) v.findViewById(R.id.checkinoutButton);
                    Long vId = (Long) v.getTag();

                    prefs.setString("isMonthPlan", "true");

                    if (AppUtils.isCheckInReady(context)) {
                        Long checkedInCustomerId = prefs.getLongOrNull("checkInCustomer");
                        in.dorsanex.effortplus.model.Customer customer = customerRepository.getCustomer(prefs.getLong("checkInCustomer", 0));
                        boolean integrityOk;
                        integrityOk = AppUtils.canCheckIn(checkedInCustomerId, context, null, null);
                        if (!integrityOk) {
                            return;
                        }
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // With the switch off, a different customer already checked in leads to a
                        // combined check-out and check-in dialog with request code 2200; otherwise
                        // a plain check-in dialog with 1202 is shown. With the switch on, a
                        // check-out dialog with 4200 is shown. Each dialog is given syncListener,
                        // whose onResult refreshes the list so the switch follows the new
                        // checkInCustomer.
                        if (!checkInSwitch.isChecked()) {
                            if (checkedInCustomerId != null && customer != null && !AppUtils.areEqual(checkedInCustomerId, vId)) {
                                String message = context.getString(R.string.check_out_of) + " " + customer.getName() + " " + context.getString(R.string.check_in_to) + " " + customerRepository.getCustomer(vId).getName();
                                // The context is cast to Activity for these dialogs, so the
                                // adapter must be created with an Activity context.
                                AppUtils.showCheckInDialog((Activity) context, syncListener, message, vId, null,
                                        2200);
                                return;
                            }
                            String customerTemp = customerRepository.getCustomer(vId).getName();
                            String message = context.getString(R.string.check_in_dialog) + " "
                                    + customerTemp;
                            AppUtils.showCheckInDialog((Activity) context, syncListener, message, vId, null,
                                    1202);
                        } else {
                            String customerTemp = customerRepository.getCustomer(vId).getName();
                            String message = context.getString(R.string.check_out_dialog) + " " + customerTemp;
                            AppUtils.showCheckOutDialog((Activity) context, syncListener, message, vId,
                                    null, 4200);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether a token names one of the customer fields 4 to 11 or 22, which bindRows turns
     * into an address link. Form tokens such as "<F3>", ids 1 to 3, any other id and an empty
     * token all give false. Like getSelectorValue, it needs a '>' after the first '<'.
     */
    private boolean isSelectorNeedingLookup(String selectorId) {
        if (!TextUtils.isEmpty(selectorId)) {
            String displayIdString = selectorId.substring(selectorId.indexOf("<", 0) + 1, selectorId.indexOf(">", 0));
            switch (displayIdString) {
                case "1":
                case "2":
                case "3":
                    return false;
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "22":
                case "10":
                case "11":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Receives the clicked card and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Receives the completion box, whose tag holds the customer id as a string, and its new state.
     */
    public interface OnItemCheckedListener {
        public void onItemChecked(View view, boolean isChecked);
    }

    /**
     * Holders read this field on each change, so a listener set later applies to rows already
     * shown.
     */
    public void setCheckedListener(OnItemCheckedListener mItemCheckListener) {
        this.checkedListener = mItemCheckListener;
    }

    /**
     * Holders read this field on each click, so a listener set later applies to rows already
     * shown.
     */
    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Marks the customer's day plan complete first. In viewRoutePlan mode it then opens the route
     * history screen with the remote id, routePlanId and name. In any other mode it opens the
     * customer options screen with action fillforcustomers and the local id.
     */
    public void openCustomer(long customerId) {
        markDayPlanComplete(customerId);
        if (mode != null && mode.equals("viewRoutePlan")) {
            in.dorsanex.effortplus.model.Customer customer = customerRepository.getCustomer(customerId);
            Intent intent = new Intent(context, CustomerActivitiesRouteHistoryActivity.class);
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerIdKey, customer.getRemoteId());
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, routePlanId);
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerNameKey, customer.getName());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId);
            context.startActivity(intent);
        }
    }

    /**
     * Shows a yes/no dialog whose negative button has no listener and only closes it. The positive
     * button marks the customer complete for the day plan, tracks the event, flips the lock
     * through lockCustomer with this employee's id, and starts a sync. It also switches the icon
     * and the lock_action tag on v, so the next click offers the opposite action without a rebind.
     */
    public void confirm(final Long customerId, String message, String positiveButtonText, final String customerLockAction, final ImageView embeddedBtn,
                        final View v) {
        new AlertDialog.Builder(context).setTitle("Confirmation").setMessage("" + message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
                positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        markDayPlanComplete(customerId);
                        AppUtils.trackEvent("actionClick", "CustomerLock", "From customers list", getClass().getSimpleName());
                        //lock if unlocked or unlock if locked
                        if (customerLockAction.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerRepository.lockCustomer(customerId, false, employeeId);
                            embeddedBtn.setImageResource(R.drawable.unlock);
                            v.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (customerLockAction.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerRepository.lockCustomer(customerId, true, employeeId);
                            embeddedBtn.setImageResource(R.drawable.lock);
                            v.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        AppUtils.triggerSync(EffortApplication.getInstance().getApplicationContext());
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Ignores every argument and refreshes all rows, so check-in, lock and completion state are
     * redrawn after any dialog result.
     */
    @Override

    public void onResult(String requestKey, in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean locationStatus, boolean success, CurrentLocationCallback callback) {
        notifyDataSetChanged();
    }

    /**
     * Takes effect on each row's next bind; rows already on screen keep their distance until they
     * are rebound.
     */
    public void setHideDistance(boolean hideDistance) {
        this.hideDistance = hideDistance;
    }
}
