/*
 * Shows the works of one work spec in a RecyclerView. The inner WorkAdapter builds the cards from
 * a cursor that the hosting WorksActivity passes in through onWorksLoaded. Each card reads status,
 * dates, priority, customer, phone and address from fixed cursor column positions. When the work
 * spec has a layout template, each view holder also gets extra rows: buildRowLayout creates them
 * once and populateRows fills them on every bind. Cards are grouped by one cursor column, and
 * static maps hold the group expansion state so it survives fragment recreation. FetchWorksTask
 * pulls older works from the server in pages of ten, stores them locally and restarts the
 * activity's loader, so the new rows arrive through onWorksLoaded.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldLabelDao;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.NextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.NextActionSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.SerializableResultListener;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.KeyValue;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionContext;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkItemSummary;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditions;
import in.dorsanex.effortplus.model.WorkSearchCriteria;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Refreshable so the host can trigger a refresh, and refresh passes the reload back to
 * WorksActivity. Much of the state is static, so every instance shares it and it outlasts a
 * recreated view: the work spec id, the status labels, the paging offset, the advanced filters and
 * the group expansion maps.
 */
public class WorksFragment extends Fragment implements Refreshable {

    /**
     * Set by newInstance rather than through fragment arguments. The last call decides the work
     * spec for every instance, and onCreateView, the adapter and the fetch task all read it.
     */
    public static Long formSpecId;
    /**
     * The five status labels start as defaults in onCreateView and loadStatusLabels may replace
     * them. applyStatusStyle reads them for every card and every status template column.
     */
    private static String completedLabel;
    private static String rejectedLabel;
    private static String overdueLabel;
    private static String inProgressLabel;
    private static String yetToStartLabel;
    /**
     * Set to true when showActionDialog would perform its single allowed action but the network is
     * not available.
     */
    private static boolean pendingOfflineAction;

    /**
     * Offset of the next server page. FetchWorksTask sends it and adds 10 after each response that
     * parses as a JSON object, which matches the page size of 10 it requests.
     */
    public static int pageOffset;
    /**
     * Advanced search filters. When non-null, the fetch uses the advanced search endpoint and
     * posts them as JSON. When non-empty, onWorksLoaded shows the load more button. The refresh
     * distances button sets this back to null.
     */
    public static ArrayList<FieldValue> advancedFilters;

    public static String activeFilterLabel;
    public static String groupFilter;
    public static String headerLabel;
    public static String groupName;
    public static String actionKey;
    public static int actionId;
    /**
     * Cursor column used for grouping. onCreateView picks 57, 58 or 60, onWorksLoaded replaces it
     * with the activity's tab type id, and toggleGroup copies the adapter's column into it.
     */
    public static int groupColumnIndex;
    /**
     * While true, bindWorkViewHolder hides every card whatever groupExpanded holds. The adapter
     * constructor sets it when its setting is on, and toggleGroup clears it on the first header
     * tap.
     */
    public static boolean groupsCollapsed;
    public static long selectedWorkId;
    public static HashMap<Long, Boolean> workExpandState = new HashMap<Long, Boolean>();
    public static HashMap<String, Boolean> stringExpandState = new HashMap<String, Boolean>();
    /**
     * Maps a group key to whether its cards are hidden: true hides them, and false or no entry
     * shows them. onWorksLoaded adds each new key with true, toggleGroup flips existing keys, and
     * every new WorkAdapter clears the map.
     */
    public static HashMap<String, Boolean> groupExpanded = new HashMap<>();
    public static HashMap<Long, Boolean> expandedWorkIds = new HashMap<Long, Boolean>();
    /**
     * Content type of the JSON bodies that FetchWorksTask posts to the server.
     */
    public static final okhttp3.MediaType jsonMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private SettingsCache prefs;
    private EmployeeRepository employeeDao;
    private CustomerRepository customerDao;
    private FormDao formDao;
    private FieldsDao fieldValueDao;
    private EntityStore entityStore;
    private WorksDao worksDao;
    private WorkStatusDao workStatusDao;
    private WorkSpecDao workSpecDao;
    private FormSpecDao formSpecDao;
    private WorkActionSpecDao workActionSpecDao;
    /**
     * Date, time and date time formats come from AppUtils in onCreateView. The card time line and
     * the date group headers use them.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private RecyclerView recyclerView;
    private WorkAdapter adapter;
    private TextView emptyView;
    private boolean canManageWorks;
    private String workLabelSingular;
    private String workLabelPlural;
    private Button loadMoreButton;
    /**
     * Remote id of the last work returned by a fetch. onLoadMoreButtonClick uses that work's start
     * time as the starting point of the next request.
     */
    private Long lastFetchedWorkId;
    private TerritoryDao territoryDao;
    private AnniversaryStore anniversaryDao;
    private CustomerTagRepository customerTagRepository;
    private boolean showInvitations;
    private ArrayList<KeyValue> cachedWorks = new ArrayList<>();
    private ArrayList<KeyValue> queuedWorks = new ArrayList<>();
    /**
     * Read from settings once in onCreateView. It decides the layout manager, the group column,
     * the cursor hand-off in onWorksLoaded and the empty message.
     */
    private boolean groupByAction;
    /**
     * Layout template text of the work spec. When empty, cards use the static rows instead of rows
     * built by buildRowLayout.
     */
    private String rowLayoutSpec;
    private WorksActivity activity;
    private Context appContext;

    /**
     * Chooses a one column list over a two column grid. Grouping by action forces the list either
     * way.
     */
    private boolean listViewEnabled;
    private SharingMappingDao workSharingDao;
    private WorkActionAssignmentDao workActionAssignmentDao;
    private NextActionSpecDao nextActionSpecDao;
    private WorkActionInvitationDao workActionInvitationDao;
    private FieldSpecStore fieldSpecStore;
    private FieldLabelDao fieldLabelDao;
    private ArrayList<WorkSpecFieldLabel> formStatuses;
    private boolean checkInEnforcedForFormSpec;
    private WorkStatusHistoryStore workStatusHistoryStore;
    /**
     * Copied from the work spec. When true, a template row whose columns all resolve to empty text
     * is hidden.
     */
    boolean hideEmptyFields;
    boolean startWorkMandatory;
    /**
     * Whether the user has started work, read once in onCreateView. When startWorkMandatory is on,
     * it gates opening cards, the phone and address links and the action button.
     */
    boolean workStarted;
    /**
     * Subordinate employee ids. addEmployeeContact adds a number only for these employees unless
     * it is told to override.
     */
    List<Long> employeeIds;
    View loadMoreFooter;
    WorkSearchCriteria workFilter;
    /**
     * The host activity. toggleCheckIn passes it to AppUtils.showCheckInOutDialog along with the
     * action key.
     */
    SerializableResultListener taskHost;
    private boolean enforceCheckIn;
    /**
     * Set by the WorkAdapter constructor, so it stays null until the adapter exists. Row building,
     * selector lookups, dialogs and theming all depend on it.
     */
    private Context activityContext;
    /**
     * Number of template rows from the latest buildRowLayout call. All holders are built from the
     * same template, so one count serves them all. It is 0 after a failed build, and then
     * populateRows does nothing.
     */
    private int rowCount;
    /**
     * Offset added when computing row ids, so that row ids are kept apart from the column text
     * view ids. buildRowLayout and populateRows must compute every id with the same formulas.
     */
    private int rowIdBase = 180;
    // Phone numbers shown in the dial dialog, keyed by number
    LinkedHashMap<String, WorkItemSummary> contacts = new LinkedHashMap<>();
    /**
     * Set when the current action's form is still saved as a draft. It switches the heading of the
     * action dialog to the edit draft message.
     */
    boolean draftPending = false;

    private TextView distanceLabel;

    private ImageButton refreshDistancesButton;


    /**
     * Changes the given params in place and returns the same object, so a caller can create them
     * and pass them on in one expression.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params, Context context) {

        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;

    }

    /**
     * The new fragment carries no arguments. The id goes into the static formSpecId, which also
     * changes the spec for any existing instance.
     */
    public static WorksFragment newInstance(Long id) {
        WorksFragment fragment = new WorksFragment();
        formSpecId = id;
        return fragment;
    }

    /**
     * Joins the optional customer name and up to seven address parts with ", ". Each part is a
     * column pair: a value followed by its visibility flag. A null flag counts as visible, and any
     * text other than true (in any case) hides the part. For example, values in columns 22 and 26
     * with null flags in 23 and 27 give "Main St, Springfield". The customer is looked up only
     * when column 22 has a value.
     */
    private String buildAddressLine(Cursor cursor) {
        boolean include;
        List<String> addressParts = new ArrayList<>();

        if (!cursor.isNull(22)) {
            Customer customer = customerDao.getCustomer(cursor.getLong(17));
            if (customer != null) {
                String customerTitle = customer.getName();
                // The customer's id comes from column 17 and its visibility from column 18, with
                // the same rule that null means visible.
                include = cursor.isNull(18) || Boolean.parseBoolean(cursor.getString(18));
                if (!TextUtils.isEmpty(customerTitle) && include) {
                    addressParts.add(customerTitle);
                }
            }
        }

        include = cursor.isNull(23) || Boolean.parseBoolean(cursor.getString(23));
        if (!cursor.isNull(22) && include) {
            addressParts.add(cursor.getString(22));
        }
        include = cursor.isNull(25) || Boolean.parseBoolean(cursor.getString(25));
        if (!cursor.isNull(24) && include) {
            addressParts.add(cursor.getString(24));
        }
        include = cursor.isNull(27) || Boolean.parseBoolean(cursor.getString(27));
        if (!cursor.isNull(26) && include) {
            addressParts.add(cursor.getString(26));
        }
        include = cursor.isNull(29) || Boolean.parseBoolean(cursor.getString(29));
        if (!cursor.isNull(28) && include) {
            addressParts.add(cursor.getString(28));
        }
        include = cursor.isNull(31) || Boolean.parseBoolean(cursor.getString(31));
        if (!cursor.isNull(30) && include) {
            addressParts.add(cursor.getString(30));
        }
        include = cursor.isNull(33) || Boolean.parseBoolean(cursor.getString(33));
        if (!cursor.isNull(32) && include) {
            addressParts.add(cursor.getString(32));
        }
        include = cursor.isNull(35) || Boolean.parseBoolean(cursor.getString(35));
        if (!cursor.isNull(34) && include) {
            addressParts.add(cursor.getString(34));
        }
        return TextUtils.join(", ", addressParts);
    }

    /**
     * Returns every <...> token of a template column in order, brackets included, or null when the
     * text has no <. For "Name: <a> at <b>", the first search finds < at 6 and > at 8. The next
     * search starts at 7 and finds 13 and 15. The third finds no < and returns [<a>, <b>]. A <
     * with no > after it adds nothing, and the search moves past it.
     */
    private ArrayList<String> extractSelectors(String row) {
        //finds selectors in rows
        if (row.contains("<")) {
            ArrayList<String> selectorsList = new ArrayList<>();
            int startIndex = 0;
            int flag = 1;
            int endIndex = 0;

            while (true) {
                // the first search starts at the current index, later ones just after it
                startIndex = row.indexOf("<", startIndex + (flag ^ 1));
                endIndex = row.indexOf(">", startIndex);

                if (startIndex > -1 && endIndex > -1) {
                    selectorsList.add(row.substring(startIndex, endIndex + 1));
                }

                if (startIndex <= -1) {
                    return selectorsList;
                }
                flag = 0;
            }
        }
        return null;
    }

    // Fills the rows built by buildRowLayout with the values of the current work
    private void populateRows(Cursor cursor, LinearLayout rootView, Work work, WorkStatusDto workStatus) {

        // Finds the container by the id buildRowLayout gave it. If that build failed, rowCount is
        // 0 and the row loop below never runs.
        LinearLayout dynamicRowsTemplateLayout = (LinearLayout) rootView.findViewById(R.id.rows_layout_id);

        // Selectors are resolved against the form spec of the work's local form. When that lookup
        // returns null, the remote form spec row id of the fragment's work spec is used instead.
        Long localFormId = cursor.getLong(cursor.getColumnIndexOrThrow("local_form_id"));
        Long formSpecific = formDao.getFormSpecIdForLocal(localFormId);
        if (formSpecific == null) {
            formSpecific = workSpecDao.getFormSpecRowId(formSpecId);
        }

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {

            // Row and column ids are recomputed with the same formulas buildRowLayout used. The
            // column count comes from the row tag set there.
            LinearLayout row = (LinearLayout) dynamicRowsTemplateLayout.findViewById(2131297572 + rowIndex + rowIdBase);
            int columnCount = (Integer) row.getTag();
            // Starts at 1 and drops to 0 once any column has text or blank hiding is off. It never
            // returns to 1, so the visibility set after the last column reflects the whole row.
            int hideRow = 1;

            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {

                // fetch textview and columnValue
                int id = 2131297083 + rowIndex + columnIndex;
                TextView textView = (TextView) row.findViewById(id);
                // The tag holds the column's raw template text. It is read afresh on every bind,
                // so replacements never build on the previous work shown in this recycled holder.
                String columnValue = (String) textView.getTag();

                // Iterate and replace values of selectors in cursor
                ArrayList<String> selectorsList = (ArrayList<String>) textView.getTag(R.id.item_selectors_id);
                boolean nextActionFlag;
                boolean locationFlag;
                boolean phoneFlag;

                if (selectorsList != null && selectorsList.size() > 0) {
                    nextActionFlag = false;
                    locationFlag = false;
                    phoneFlag = false;

                    for (String selector : selectorsList) {

                        // Each selector is resolved against the work's local form, and every
                        // selector except the status one is replaced in the text. For a column
                        // "Qty <x>" where <x> resolves to 42, the text becomes "Qty 42".
                        // String.replace substitutes every occurrence, so a selector used twice is
                        // filled in both places.
                        String value = AppUtils.resolveSelectorValue(activityContext, selector, (Long) null, localFormId, formSpecific);

                        // A selector that names a customer or address part field makes the column
                        // an address link. One that names a phone field makes it a phone link.
                        // Both checks query the field specs of the form spec chosen above.
                        boolean isLocation = hasMatchingCheckableFieldSpec(formSpecific, selector, activityContext);
                        boolean isPhone = hasMatchingFieldSpec(formSpecific, selector, activityContext);
                        hasMatchingFieldSpecOfKind(formSpecific, selector, activityContext);

                        if (isLocation) {
                            locationFlag = true;
                        }
                        if (isPhone) {
                            phoneFlag = true;
                        }
                        // "-300" marks the work status column
                        if (selector.contains("-300")) {
                            nextActionFlag = true;
                        } else {
                            columnValue = columnValue.replace(selector, value);
                        }
                    }
                } else {
                    phoneFlag = false;
                    nextActionFlag = false;
                    locationFlag = false;
                }

                // A column counts as content if its text is non-empty after replacement, or if
                // blank line hiding is off.
                if (!TextUtils.isEmpty(columnValue) || !hideEmptyFields) {
                    hideRow = 0;
                }

                if (textView != null) {

                    textView.setText(columnValue);
                    columnValue.equals("Work Name ");

                    if (nextActionFlag) {
                        // The icons sit beside this text view, with ids 10000 and 15000 above its
                        // own id, as buildRowLayout created them.
                        ImageView nextActionImageView = (ImageView) row.findViewById(id + 10000);
                        ImageView checkInImageView = (ImageView) row.findViewById(id + 15000);

                        // The check in icon shows only when the stored checked in work id equals
                        // this row's local work id in column 0.
                        Long checkInWorkId = prefs.getLongOrNull("checkInWork");
                        if (checkInWorkId != null && AppUtils.areEqual(checkInWorkId, Long.valueOf(cursor.getLong(0)))) {
                            checkInImageView.setVisibility(View.VISIBLE);
                        } else if (checkInImageView != null) {
                            checkInImageView.setVisibility(View.GONE);
                        }

                        Boolean actionExists = false;
                        // Column 56 holds a boolean as text. Empty or null text leaves the next
                        // action icon hidden.
                        if (!TextUtils.isEmpty(cursor.getString(56))) {
                            actionExists = Boolean.parseBoolean(cursor.getString(56));
                        }
                        if (actionExists != null && actionExists) {
                            nextActionImageView.setVisibility(View.VISIBLE);
                        } else {
                            nextActionImageView.setVisibility(View.GONE);
                        }

                        // The status column is restyled as a small white badge that wraps its
                        // content. applyStatusStyle then sets its label and background in every
                        // case.
                        textView.setLayoutParams(new LinearLayout.LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setTextColor(getResources().getColor(R.color.white));
                        textView.setText("completed");
                        textView.setTextSize(10.0F);
                        applyStatusStyle(textView, cursor, 0L, workStatus);

                    }
                    if (locationFlag) {
                        // Column 36 holds the location as "lat,lng". With exactly two parts the
                        // link carries coordinates; for example, "12.5,45.25" gives 12.5 and
                        // 45.25. With a comma but another part count, no link is set. Without a
                        // comma, the link carries no coordinates.
                        String locationAddress = buildAddressLine(cursor);
                        String locationString = cursor.getString(36);
                        if (locationString != null && locationString.indexOf(",") != -1) {
                            String[] latLngArray = locationString.split(",");
                            if (latLngArray.length == 2 && latLngArray[0] != null && latLngArray[1] != null) {
                                AppUtils.setAddressLink(activityContext, textView, locationAddress, "work",
                                        Double.parseDouble(latLngArray[0]), Double.parseDouble(latLngArray[1]),
                                        !TextUtils.isEmpty(locationAddress));
                            }
                        } else {
                            AppUtils.setAddressLink(activityContext, textView, locationAddress, "work", null, null,
                                    !TextUtils.isEmpty(locationAddress));
                        }
                    }
                    if (phoneFlag) {

                        // The phone link uses the number in column 19, the same column the static
                        // phone view shows.
                        AppUtils.setPhoneLink(activityContext, textView, cursor.getString(19));

                    }
                }

                // Visibility is set after each column. Because hideRow never goes back to 1, a
                // later non-empty column leaves the row visible.
                if (hideRow != 0) {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                } else if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*
     * Builds one horizontal row per line of the work spec layout template.
     * Columns are separated by "|"; a column holding the status selector "-300"
     * also gets the next action and check in icons.
     */
    private void buildRowLayout(LinearLayout rootView, Context context) {

        try {

            // Builds a vertical container with the id that populateRows looks up, then one
            // horizontal row per template line.
            LinearLayout rowsLayout = new LinearLayout(context);
            rowsLayout.setOrientation(LinearLayout.VERTICAL);
            // Gets the layout params that will allow you to resize the layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowsLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowsLayout.setLayoutParams(params);
            rowsLayout.setId(R.id.rows_layout_id);
            String rowData;
            String[] columnValues;
            ArrayList<String> rowValues;
            TextView textView;
            int id;
            ArrayList<String> selectors;
            // Normalize the row data , to remove any new lines in human readable manner
            String rowTemplateData = rowLayoutSpec.replace("\\r\\n", "\n");
            BufferedReader reader = new BufferedReader(new StringReader(rowTemplateData));
            new ByteArrayOutputStream();
            rowValues = new ArrayList<>();
            while (true) {
                rowData = reader.readLine();
                if (rowData == null) {
                    break;
                } else {
                    // Each line is trimmed. Empty lines are kept, and each becomes a row with one
                    // empty column.
                    rowValues.add(rowData.trim());
                }
            }
            rowCount = (rowValues == null) ? 0 : rowValues.size();
            for (int index = 0; index < rowCount; index++) {
                rowData = rowValues.get(index);
                LinearLayout firstRow = new LinearLayout(context);
                // Row id is the fixed base plus the row index plus rowIdBase, matching the formula
                // in populateRows.
                firstRow.setId(2131297572 + index + rowIdBase);
                firstRow.setOrientation(LinearLayout.HORIZONTAL);
                firstRow.setLayoutParams(applyMargins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT), context));
                firstRow.setGravity(Gravity.CENTER_VERTICAL);
                // Columns are split on |. Each column gets weight 1, and the row's weightSum
                // equals the column count, so the columns share the width evenly; "<a>|<b>|Total"
                // gives three columns of one third each. String.split drops trailing empty
                // columns, so "a|" gives one column.
                columnValues = rowData.split("\\|");
                int columnCount = columnValues.length;
                firstRow.setWeightSum(columnValues.length);
                // The column count is stored as the row tag, and populateRows reads it back to
                // size its column loop.
                firstRow.setTag(Integer.valueOf(columnValues.length));
                for (int i = 0; i < columnCount; i++) {
                    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    String column = columnValues[i];
                    if (!TextUtils.isEmpty(column)) {
                        // Double quotes are stripped from each column's text and surrounding
                        // whitespace is trimmed.
                        column = column.replace("\"", "").trim();
                    }

                    textView = new TextView(context);
                    // Column id is the fixed base plus the row index plus the column index,
                    // matching the formula in populateRows.
                    id = 2131297083 + index + i;
                    textView.setId(id);
                    // The raw text and its selector list are stored as tags, so each bind can
                    // resolve them again for a different work.
                    textView.setTag(column);

                    selectors = extractSelectors(column);
                    textView.setTag(R.id.item_selectors_id, selectors);

                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    // Checks the list's string form, so a status selector anywhere in the column
                    // adds the next action and check in icons after its text view.
                    if (selectors != null && selectors.toString().contains("-300")) {

                        ImageView nextActionImageView = new ImageView(context);
                        nextActionImageView.setId(id + 10000);
                        nextActionImageView.setImageResource(R.drawable.work_actiona_runner_icon);

                        ImageView checkInImageView = new ImageView(context);
                        checkInImageView.setId(id + 15000);
                        checkInImageView.setImageResource(R.drawable.icon_work_checkin);

                        // Both icons share one layout params object of 50 by 40 pixels, each with
                        // 16 pixels of left padding.
                        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(50, 40);
                        nextActionImageView.setLayoutParams(ivParams);
                        nextActionImageView.setPadding(16, 0, 0, 0);
                        checkInImageView.setLayoutParams(ivParams);
                        checkInImageView.setPadding(16, 0, 0, 0);

                        firstRow.addView(textView, textViewParams);
                        firstRow.addView(nextActionImageView);
                        firstRow.addView(checkInImageView);
                    } else {
                        firstRow.addView(textView, textViewParams);
                    }

                }

                rowsLayout.addView(firstRow);
            }
            // The rows layout is added only after every row is built. On any exception rootView
            // is left without it and rowCount is 0, so populateRows fills no rows.
            rootView.addView(rowsLayout);
        } catch (Exception ex) {
            Log.e("WorksFragment", "Failed to build row layout", ex);
            rowCount = 0;
        }

    }

    /**
     * Picks one of five labels and backgrounds, in priority order. Completed needs the flag set
     * and a completion time present. Rejected needs column 38 to be true. Overdue needs the end
     * time in column 13 to be already past. In progress needs the count in column 53 to be above
     * 0. Otherwise the work is yet to start. A work whose end time was an hour ago and whose count
     * is 3 shows overdue.
     */
    private void applyStatusStyle(TextView statusTextView, Cursor cursor, Long workId, WorkStatusDto workStatus) {
        boolean rejected = !cursor.isNull(38) && Boolean.parseBoolean(cursor.getString(38));
        Date currentTime = new Date();

        String workEndTime = cursor.getString(13);
        int incompleteCount = cursor.getInt(53);

        // bindWorkViewHolder passes the status it has already loaded. When none is passed, it is
        // loaded by the local work id in column 0.
        if (workStatus == null) {
            workStatus = workStatusDao.getByLocalWorkId(cursor.getLong(0));
        }

        if (workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted()
                && workStatus.getCompletionTime() != null) {
            statusTextView.setText(completedLabel);
            statusTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_completed));
        } else if (rejected) {
            statusTextView.setText(rejectedLabel);
            statusTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_rejected));
        } else if (!TextUtils.isEmpty(workEndTime) && currentTime.after(DateUtils2.parseDate(workEndTime))) {
            statusTextView.setText(overdueLabel);
            statusTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_overdue));
        } else if (incompleteCount > 0) {
            statusTextView.setText(inProgressLabel);
            statusTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_incomplete));
        } else {
            statusTextView.setText(yetToStartLabel);
            statusTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_yettostart));
        }
    }


    /**
     * Sets the empty message, then shows either the message or the list. With grouping by action,
     * group column 0 gives "No" plus the plural work label and column 2 gives the invitations
     * text. Any other value keeps the previous text.
     */
    private void updateEmptyState(boolean isEmpty, int groupColumn) {
        if (groupByAction) {
            String workLabel = prefs.getPlainText("label_work_plural", "Works");
            if (groupColumn == 0) {
                emptyView.setText("No " + workLabel);
            } else if (groupColumn == 2) {
                emptyView.setText(getResources().getString(R.string.no_invitations));
            } else if (groupColumn == 0) {
                emptyView.setText("No " + workLabel);
            }
        } else {
            emptyView.setText(getResources().getString(R.string.no_works));
        }

        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns whether the form spec has a field whose selector, taken from between the angle
     * brackets, matches and whose skeleton type is the phone skeleton; for "<f1>" the query binds
     * f1. The selector is a bound argument, while the form spec id is joined into the SQL text, so
     * a null id compares with null and counts no rows.
     */
    private boolean hasMatchingFieldSpec(Long formSpecId, String selector, Context context) {
        selector = selector.substring(selector.indexOf("<", 0) + 1, selector.indexOf(">", 0));
        boolean matchingFieldSpecExists = false;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            String query = "SELECT COUNT (*) FROM field_specs where form_spec_id = " +
                    formSpecId + " AND selector = ?" + " AND skeleton_form_field_spec_id = "
                    + EffortProvider.ColumnNames.SKELETON_PHONE;
            c = cache.rawQuery(query, new String[]{selector});
            if (c.moveToNext()) {
                int count = c.getInt(0);
                matchingFieldSpecExists = count > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return matchingFieldSpecExists;
    }

    /**
     * Runs the same count query as hasMatchingFieldSpec, against the SKELETON_ID skeleton type.
     */
    private boolean hasMatchingFieldSpecOfKind(Long formSpecId, String selector, Context context) {
        selector = selector.substring(selector.indexOf("<", 0) + 1, selector.indexOf(">", 0));
        boolean matchingFieldSpecExists = false;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            String query = "SELECT COUNT (*) FROM field_specs where form_spec_id = " +
                    formSpecId + " AND selector = ?" + " AND skeleton_form_field_spec_id = "
                    + EffortProvider.ColumnNames.SKELETON_ID;
            c = cache.rawQuery(query, new String[]{selector});
            if (c.moveToNext()) {
                int count = c.getInt(0);
                matchingFieldSpecExists = count > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return matchingFieldSpecExists;
    }

    /**
     * Runs the same count query, true when the field's skeleton type is the customer skeleton or
     * one of the seven address part skeletons. populateRows uses the result to make the column an
     * address link.
     */
    private boolean hasMatchingCheckableFieldSpec(Long formSpecId, String selector, Context context) {
        selector = selector.substring(selector.indexOf("<", 0) + 1, selector.indexOf(">", 0));
        boolean matchingFieldSpecExists = false;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            String query = "SELECT COUNT (*) FROM field_specs where form_spec_id = " +
                    formSpecId + " AND selector = ?" + " AND skeleton_form_field_spec_id IN ( "
                    + EffortProvider.ColumnNames.SKELETON_CUSTOMER + " , "
                    + EffortProvider.ColumnNames.SKELETON_ADDRESS_LINE_1 + " , "
                    + EffortProvider.ColumnNames.SKELETON_ADDRESS_LINE_2 + " , "
                    + EffortProvider.ColumnNames.SKELETON_CITY + " , "
                    + EffortProvider.ColumnNames.SKELETON_DISTRICT + " , "
                    + EffortProvider.ColumnNames.SKELETON_STATE + " , "
                    + EffortProvider.ColumnNames.SKELETON_COUNTRY + " , "
                    + EffortProvider.ColumnNames.SKELETON_PIN + " ) ";
            c = cache.rawQuery(query, new String[]{selector});
            if (c.moveToNext()) {
                int count = c.getInt(0);
                matchingFieldSpecExists = count > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return matchingFieldSpecExists;
    }

    /**
     * Maps each entry whose label name matches one of the five known names, ignoring case, to its
     * custom label. When the custom label is empty, the default text is used. Entries with other
     * names, or without a label name, leave the current label as it was. A null list resets all
     * five. For an entry named in progress with the custom label Working, inProgressLabel becomes
     * Working.
     */
    public void loadStatusLabels() {
        if (formStatuses != null) {
            for (WorkSpecFieldLabel status : formStatuses) {
                if (status != null) {
                    String statusLabel = "";
                    if (!TextUtils.isEmpty(status.getCustomLabelName())) {
                        statusLabel = status.getCustomLabelName();
                    }
                    if (!TextUtils.isEmpty(status.getLabelName())) {
                        String customStatus = status.getLabelName();
                        if (!TextUtils.isEmpty(statusLabel)) {
                            if (customStatus.equalsIgnoreCase("Yet to Start")) {
                                yetToStartLabel = statusLabel;
                            } else if (customStatus.equalsIgnoreCase("In Progress")) {
                                inProgressLabel = statusLabel;
                            } else if (customStatus.equalsIgnoreCase("Overdue")) {
                                overdueLabel = statusLabel;
                            } else if (customStatus.equalsIgnoreCase("Rejected")) {
                                rejectedLabel = statusLabel;
                            } else if (customStatus.equalsIgnoreCase("Completed")) {
                                completedLabel = statusLabel;
                            }
                        } else {
                            if (customStatus.equalsIgnoreCase("Yet to Start")) {
                                yetToStartLabel = "Yet to Start";
                            } else if (customStatus.equalsIgnoreCase("In Progress")) {
                                inProgressLabel = "In Progress";
                            } else if (customStatus.equalsIgnoreCase("Overdue")) {
                                overdueLabel = "Overdue";
                            } else if (customStatus.equalsIgnoreCase("Rejected")) {
                                rejectedLabel = "Rejected";
                            } else if (customStatus.equalsIgnoreCase("Completed")) {
                                completedLabel = "Completed";
                            }
                        }
                    }
                }
            }
        } else {
            completedLabel = "Completed";
            rejectedLabel = "Rejected";
            overdueLabel = "Overdue";
            inProgressLabel = "In Progress";
            yetToStartLabel = "Yet to Start";
        }
    }

    /**
     * Receives the activity's newly loaded cursor and returns early once the fragment is detached.
     * It registers every group key, hands the cursor to the adapter and updates the empty view.
     * When sorting by nearness, it also shows where distances are measured from.
     */
    public void onWorksLoaded(Cursor cursor, int groupColumn) {
        if (activity == null) {
            return;
        }
        // The load more button shows only while advanced filters are present and non-empty.
        if (loadMoreButton != null && advancedFilters != null && advancedFilters.size() > 0) {
            loadMoreButton.setVisibility(View.VISIBLE);
            loadMoreButton.setEnabled(true);
        } else {
            loadMoreButton.setVisibility(View.GONE);
        }

        if (cursor == null) {
            return;
        }

        Log.d("prevGroup", "" + groupColumnIndex);
        Log.d("currGroup", "" + activity.getTabTypeId());
        // The activity's tab type id becomes the group column for this load, overriding the one
        // chosen in onCreateView.
        int currentGroupColumn = activity.getTabTypeId();
        if (groupColumnIndex != currentGroupColumn) {
            groupColumnIndex = currentGroupColumn;
        }

        // Scans every row to add new group keys with the value true, then moves the cursor back to
        // its starting position because the adapter reads from it next. Keys already in the map
        // keep their state.
        int position = cursor.getPosition();
        boolean collapsed = "aeon_credit".equals("aeon_credit");
        while (cursor.moveToNext()) {
            if (!groupExpanded.containsKey(cursor.getString(groupColumnIndex))) {
                groupExpanded.put(cursor.getString(groupColumnIndex), collapsed);
            }
        }
        cursor.moveToPosition(position);

        int newRowCount = cursor.getCount();
        if (adapter == null) {
            return;
        }
        adapter.setGroupColumn(currentGroupColumn);
        if (groupByAction) {
            adapter.changeCursor(cursor);
        } else {
            TextUtils.isEmpty(actionKey);
            adapter.swapCursor(cursor);
        }

        boolean isEmpty = cursor == null || newRowCount == 0;
        updateEmptyState(isEmpty, groupColumn);

        // The origin is the activity's current location. Failing that, it is the last known
        // latitude and longitude stored in settings, which then also becomes the activity's
        // location.
        if (activity.isSortByNearness() && cursor != null && cursor.getCount() > 0) {
            distanceLabel.setVisibility(View.VISIBLE);
            refreshDistancesButton.setVisibility(View.VISIBLE);
            Geocoder gcd = new Geocoder(activity, Locale.getDefault());
            try {
                if (activity.currentLocation == null) {
                    String lastLatitude = prefs.getString("lastknownLatitude");
                    String lastLongitude = prefs.getString("lastknownLongitude");

                    if (!TextUtils.isEmpty(lastLatitude) && !TextUtils.isEmpty(lastLongitude)) {
                        Location currentLocation = new Location("");
                        currentLocation.setLatitude(Double.parseDouble(lastLatitude));
                        currentLocation.setLongitude(Double.parseDouble(lastLongitude));
                        activity.currentLocation = currentLocation;
                    }
                }

                // With no location at all, a fixed message replaces the origin text and the method
                // stops.
                if (activity.currentLocation == null) {
                    distanceLabel.setVisibility(View.VISIBLE);
                    distanceLabel.setText(getActivity().getResources().getString(R.string.no_distnace_update_text));
                    return;
                }
                // Reverse geocodes a single address. With both sub locality and locality the label
                // reads "from Sub,Loc", and with only one it reads "from Sub" or "from Loc". With
                // neither, or on an IOException, the label keeps its previous text.
                List<Address> addressList = gcd.getFromLocation(activity.currentLocation.getLatitude(),
                        activity.currentLocation.getLongitude(), 1);
                if (addressList != null && addressList.size() > 0) {
                    String subLocality = addressList.get(0).getSubLocality();
                    String locality = addressList.get(0).getLocality();
                    if (!TextUtils.isEmpty(subLocality) || !TextUtils.isEmpty(locality)) {
                        distanceLabel.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(subLocality) && !TextUtils.isEmpty(locality)) {
                            distanceLabel.setText("from " + (TextUtils.isEmpty(subLocality) ? "" : subLocality)
                                    + (!TextUtils.isEmpty(locality) ? "," + locality : ""));
                        } else {
                            distanceLabel.setText("from " + (TextUtils.isEmpty(subLocality) ? "" : subLocality)
                                    + (TextUtils.isEmpty(locality) ? "" : locality));
                        }
                        return;
                    }
                }
            } catch (IOException ex) {

            }
        } else {
            distanceLabel.setVisibility(View.GONE);
            refreshDistancesButton.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables a card's start action control. With a status but no action yet, the
     * startable specs of the fragment's work spec decide. After an action, its next action specs
     * decide, or the current spec itself when its form is still a draft. The list must be
     * non-empty, the addForm permission on and the action flag true. This method never restores
     * the default text, so bindWorkViewHolder resets the text, colour and enabled state first.
     */
    public void updateActionButton(LinearLayout startActionLayout, long workId, ImageView startActionButton,
                                   TextView startActionTextView, Boolean actionExists, Work work, WorkStatusDto workInstance) {
        if (work != null) {
            boolean addForm = prefs.getBoolean("addForm", true);
            // In this branch, success enables only the button; the layout keeps the enabled state
            // the caller set.
            if (workInstance != null && workInstance.getActionSpecId() == null) {
                List<WorkActionSpec> actionSpecsList = workActionSpecDao.getStartableSpecs(formSpecId);
                if (addForm && actionExists && actionSpecsList != null && actionSpecsList.size() > 0) {
                    startActionButton.setEnabled(true);
                } else {
                    startActionLayout.setEnabled(false);
                    startActionButton.setEnabled(false);
                    startActionTextView.setText("No Action");
                    startActionTextView.setTextColor(Color.GRAY);
                }
            } else {
                List<WorkActionSpec> actionSpecsList = new ArrayList<>();
                if (workInstance != null && workInstance.getActionSpecId() != null) {
                    Form actionForm;
                    if (workInstance.getLocalFormId() != null) {
                        actionForm = formDao.getFormForLocalId(workInstance.getLocalFormId());
                    } else {
                        actionForm = new Form();
                    }

                    WorkActionSpec currentSpec = workActionSpecDao.getWorkActionSpec(workInstance.getActionSpecId());
                    // By operator precedence this reads as one of two cases. Either there is a
                    // status and a spec with no form, or the spec has a form, the status has a
                    // local form id, the form loaded, and its draft flag is false or unset. In
                    // either case the next actions of the current spec are the candidates.
                    if (workInstance != null && currentSpec != null && currentSpec.getFormSpecUniqueId() == null
                            || currentSpec != null && currentSpec.getFormSpecUniqueId() != null
                            && workInstance.getLocalFormId() != null && actionForm != null
                            && (actionForm.getDraft() != null && !actionForm.getDraft() || actionForm.getDraft() == null)) {
                        actionSpecsList = nextActionSpecDao.getNextActionSpecs(workInstance.getActionSpecId().longValue());

                    } else if (currentSpec != null) {
                        // Otherwise the action's form is still a draft. The current action is
                        // offered again, and draftPending records this for the dialog heading.
                        draftPending = currentSpec.getFormSpecUniqueId() != null && actionForm != null
                                && actionForm.getDraft() != null && actionForm.getDraft();
                        if (actionSpecsList != null) {
                            actionSpecsList.add(currentSpec);
                        }
                    }
                    if (actionSpecsList != null && actionSpecsList.size() > 0 && addForm && actionExists) {
                        startActionLayout.setEnabled(true);
                        startActionButton.setEnabled(true);
                        startActionTextView.setTextColor(((ThemedActivity) activityContext).getPrimaryColor());
                    } else {
                        startActionLayout.setEnabled(false);
                        startActionButton.setEnabled(false);
                        String noAction = "No " + getString(R.string.next_action);
                        startActionTextView.setText(noAction);
                        startActionTextView.setTextColor(Color.GRAY);
                    }
                }
            }

            // A rejected work disables the control whatever the action lists allow.
            if (work != null && work.getRejected() != null && work.getRejected()) {
                startActionButton.setEnabled(false);
                startActionLayout.setEnabled(false);
            }
        } else {
            startActionButton.setEnabled(false);
            startActionLayout.setEnabled(false);
        }
        boolean workInvitation = work != null && work.getInvitationState() != null
                && work.getInvitationState().intValue() == 1;

        // Read-only mode and a work whose invitation state is 1 also disable the control, even
        // when no work was given.
        if (AppUtils.isReadOnly(activityContext) || workInvitation) {
            startActionButton.setEnabled(false);
            startActionLayout.setEnabled(false);
        }

    }

    /**
     * Colours the text with the primary colour of the app theme name, compared ignoring case. An
     * unknown theme name leaves the colour unchanged.
     */
    public void applyThemeColor(TextView textView) {
        if (textView == null) {
            return;
        }
        if (EffortApplication.appTheme.equalsIgnoreCase("BlueGray")) {
            textView.setTextColor(ContextCompat.getColor(activityContext.getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.appTheme.equalsIgnoreCase("purple")) {
            textView.setTextColor(ContextCompat.getColor(activityContext.getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.appTheme.equalsIgnoreCase("Green")) {
            textView.setTextColor(ContextCompat.getColor(activityContext.getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.appTheme.equalsIgnoreCase("Indigo")) {
            textView.setTextColor(ContextCompat.getColor(activityContext.getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.appTheme.equalsIgnoreCase("Default")) {
            textView.setTextColor(ContextCompat.getColor(activityContext.getApplicationContext(), R.color.dorsanex_primary_color));
        }
    }


    /**
     * Works out which actions may be performed next on work. It collects candidate actions, drops
     * those whose next action conditions fail, and drops those canPerformAction rejects. Then,
     * depending on how many remain and on the showNextActionPopUp setting, it either performs one
     * action directly or shows a dialog.
     */
    void showActionDialog(final TextView startActionView, final ImageView startActionImageView,
                          final long workId, final Work work) {

        // When check in is enabled on the work spec, the checkActionAllowed step is skipped before
        // an action is performed.
        boolean enableCheckIn = false;
        if (formSpecId != 0) {
            WorkSpec formSpec = workSpecDao.getById(formSpecId);
            if (formSpec != null)
                enableCheckIn = formSpec.getWorkCheckInEnabled();
        }

        if (work != null) {
            // Reset on every call. It is set again below only when the current action's form is a
            // draft.
            draftPending = false;
            final AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();

            ScrollView dialogView = (ScrollView) LayoutInflater.from(activityContext)
                    .inflate(R.layout.custom_dialog_for_actions, null);
            LinearLayout parent = (LinearLayout) dialogView.findViewById(R.id.parent);
            LayoutInflater vi = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<WorkActionSpec> actionList = new ArrayList<WorkActionSpec>();
            List<WorkActionSpec> visibleActionList = new ArrayList<WorkActionSpec>();
            List<WorkActionSpec> allowedActionList = new ArrayList<WorkActionSpec>();
            List<String> failedRuleMessages = new ArrayList<String>();

            // The status is looked up by the work's local id alias. Its action spec or work spec
            // decides which actions are candidates.
            final WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(work.getLocalIdAlias());
            WorkActionSpecVisibilityConditionsDao workSpecConditionsDao =
                    WorkActionSpecVisibilityConditionsDao.getInstance(activityContext.getApplicationContext());
            Form actionForm;
            if (workStatus != null && workStatus.getLocalFormId() != null) {
                actionForm = formDao.getFormForLocalId(workStatus.getLocalFormId());
            } else {
                actionForm = null;
            }

            // Uses the same rule as updateActionButton. A finished current action offers its next
            // actions, a draft action offers itself, and with no action yet the work spec's
            // startable actions are offered.
            if (workStatus != null && workStatus.getActionSpecId() != null) {
                WorkActionSpec currentSpec = workActionSpecDao.getWorkActionSpec(workStatus.getActionSpecId());
                if (currentSpec != null && currentSpec.getFormSpecUniqueId() == null
                        || currentSpec != null && currentSpec.getFormSpecUniqueId() != null
                        && workStatus.getLocalFormId() != null && actionForm != null
                        && (actionForm.getDraft() != null && !actionForm.getDraft() || actionForm.getDraft() == null)) {
                    actionList = nextActionSpecDao.getNextActionSpecs(workStatus.getActionSpecId().longValue());

                } else if (currentSpec != null) {
                    draftPending = currentSpec.getFormSpecUniqueId() != null && actionForm != null
                            && actionForm.getDraft() != null && actionForm.getDraft();
                    actionList.add(currentSpec);
                }

            } else if (workStatus != null && workStatus.getWorkSpecId() != null) {
                actionList = workActionSpecDao.getStartableSpecs(workStatus.getWorkSpecId());
            }

            // Evaluate the next action conditions of a saved (non draft) action form
            if (workStatus != null && workStatus.getActionSpecId() != null && actionList != null
                    && actionList.size() > 0 && workStatus.getLocalFormId() != null && actionForm != null
                    && (actionForm.getDraft() != null && !actionForm.getDraft() || actionForm.getDraft() == null)) {
                NextActionSpecConditionDao conditionDao = NextActionSpecConditionDao.getInstance(activityContext.getApplicationContext());
                FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(activityContext.getApplicationContext());
                FieldsDao fieldsDao = FieldsDao.getInstance(activityContext.getApplicationContext());
                long actionFormSpecId = formDao.getFormSpecIdForLocal(workStatus.getLocalFormId());
                // For each candidate, its conditions relative to the current action decide whether
                // it stays. The candidate's failure message is recorded whenever it has
                // conditions, even if they all pass.
                for (int i = 0; i < actionList.size(); i++) {
                    ArrayList<WorkNextActionSpecConditions> conditions = conditionDao.getConditions(
                            workStatus.getActionSpecId().longValue(), actionList.get(i).getId().longValue());
                    workSpecConditionsDao.getVisibilityConditions(workStatus.getActionSpecId().longValue());
                    if (conditions != null && conditions.size() > 0) {
                        failedRuleMessages.add(actionList.get(i).getRuleFailureMessage());
                        // join type 0 combines the conditions with OR, otherwise with AND
                        boolean conditionSatisfied = conditions.get(0).getFieldConjunction().intValue() != 0;
                        // Each condition folds into the running result using its own join type.
                        // With OR, one true result is enough; with AND, all must hold. For two AND
                        // conditions where the first passes and the second field has no value, the
                        // result is false and the candidate is dropped.
                        for (int j = 0; j < conditions.size(); j++) {
                            WorkNextActionSpecConditions condition = conditions.get(j);
                            // Field type 0 with data type -1 checks linked works. The target
                            // expression is parsed as a number, and the condition holds when every
                            // linked work is completed. An empty list counts as all completed, and
                            // a null list leaves the running result unchanged.
                            if (condition.getFieldType().intValue() == 0 && condition.getFieldDataType().intValue() == -1) {
                                Long remoteWorkId;
                                if (work.getRemoteId() == null) {
                                    remoteWorkId = 0L;
                                } else {
                                    remoteWorkId = work.getRemoteId();
                                }
                                List linkedWorks = worksDao.getSubTaskFields(Long.parseLong(condition.getTargetFieldExpression()),
                                        work.getLocalId().longValue(), remoteWorkId.longValue());
                                if (linkedWorks != null) {
                                    boolean allCompleted = true;
                                    for (int k = 0; k < linkedWorks.size(); k++) {
                                        Long localWorkId = Long.parseLong(((HashMap) linkedWorks.get(k)).get("localWorkId").toString());
                                        if (!workStatusDao.isCompleted(localWorkId)) {
                                            allCompleted = false;
                                        }
                                    }
                                    conditionSatisfied = condition.getFieldConjunction().intValue() == 0
                                            ? conditionSatisfied || allCompleted
                                            : conditionSatisfied && allCompleted;
                                }
                            } else if (condition.getFieldType().intValue() == 1) {
                                // Field type 1 tests a field of the saved action form, found by
                                // selector in the action form's spec and evaluated by
                                // AppUtils.evaluateCondition. A missing value fails an AND chain
                                // and leaves an OR chain unchanged.
                                FieldSpec fieldSpec = fieldSpecStore.getBySelector(Long.valueOf(actionFormSpecId), condition.getTargetFieldExpression());
                                FieldValue fieldValue;
                                if (fieldSpec != null) {
                                    fieldValue = fieldsDao.getFieldForFormBySpecDefault(workStatus.getLocalFormId(), fieldSpec.getFieldSpecId());
                                } else {
                                    fieldValue = null;
                                }
                                if (fieldValue != null) {
                                    boolean result = AppUtils.evaluateCondition(fieldValue.getValue(), fieldValue.getDisplayValue(),
                                            fieldSpec.getType().intValue(), condition);
                                    conditionSatisfied = condition.getFieldConjunction().intValue() == 0
                                            ? conditionSatisfied || result
                                            : conditionSatisfied && result;
                                } else if (condition.getFieldConjunction().intValue() == 1) {
                                    conditionSatisfied = false;
                                }
                            }
                        }
                        if (!conditionSatisfied) {
                            continue;
                        }
                    }
                    // Candidates with no conditions are kept without any check.
                    visibleActionList.add(actionList.get(i));
                }
            } else {
                // When there is no current action, or its form is missing or still a draft, every
                // candidate stays, and both names now refer to the same list.
                visibleActionList = actionList;
            }

            // isVisibleTo decides which remaining candidates this user may act on. The ids of all
            // remaining candidates are kept for the error message lookup further down.
            List<Long> actionSpecIds = new ArrayList<Long>();
            if (visibleActionList != null && visibleActionList.size() > 0) {
                for (WorkActionSpec actionSpec : visibleActionList) {
                    if (worksDao.isVisibleTo(actionSpec, work)) {
                        allowedActionList.add(actionSpec);
                    }
                    actionSpecIds.add(actionSpec.getId());
                }
            }
            // noActionAllowed means none of the remaining candidates passed isVisibleTo. The
            // visible list is cleared in both branches, and when nothing is allowed the allowed
            // list becomes that empty list.
            boolean noActionAllowed = allowedActionList != null && allowedActionList.size() == 0;
            if (allowedActionList != null && allowedActionList.size() > 0) {
                visibleActionList.clear();
            } else {
                visibleActionList.clear();
                allowedActionList = visibleActionList;
            }

            Long localFormId = worksDao.getLocalFormIdOf(Long.valueOf(workId));
            final Long customerId = fieldValueDao.getCustomerId(localFormId);
            // With the popup setting off and exactly one allowed action, that action is performed
            // directly, without a dialog.
            boolean showNextActionPopUp = prefs.getBoolean("showNextActionPopUp", false);
            if (!showNextActionPopUp && allowedActionList.size() == 1) {
                WorkActionSpec onlyAction = allowedActionList.get(0);
                if (work.canActOnWorkCurrent(onlyAction.getId(), work)
                        && workActionSpecDao.isSpecInWorkSpec(onlyAction.getWorkSpecId(), onlyAction.getId())) {
                    // Every allowed action has already passed isVisibleTo, so this loop repeats
                    // that check before the context is built.
                    for (WorkActionSpec actionSpec : allowedActionList) {
                        if (!worksDao.isVisibleTo(actionSpec, work)) {
                            return;
                        }
                    }
                    // The context bundles the action, the work and its status for the activity's
                    // performAction.
                    WorkActionContext actionContext = new WorkActionContext();
                    actionContext.setActionSpec(allowedActionList.get(0));
                    actionContext.setWork(work);
                    actionContext.setWorkStatus(workStatus);
                    // Offline, nothing is performed; the method only sets pendingOfflineAction.
                    if (!AppUtils.isNetworkAvailable(activityContext)) {
                        pendingOfflineAction = true;
                        return;
                    }
                    // interceptAction may take over the action with the customer of the work's
                    // form. When it does, this method stops.
                    if (AppUtils.interceptAction(activityContext, customerId, null, "performAddWorkAction", actionContext)) {
                        return;
                    }
                    if (!enableCheckIn && !AppUtils.checkActionAllowed(" to perform this action.", activityContext, customerId,
                            (WorksActivity) activityContext, "performAddWorkAction", actionContext, null, null,
                            (WorksActivity) activityContext)) {
                        return;
                    }
                    ((WorksActivity) activityContext).performAction("performAddWorkAction", actionContext, false, false, null);
                    return;
                }
                // Reached when the single action fails canActOnWorkCurrent or is not part of its
                // work spec. The control is then greyed out.
                Toast.makeText(activityContext.getApplicationContext(),
                        "You cannot perform '" + allowedActionList.get(0).getName() + "'. Please contact your manager.",
                        Toast.LENGTH_SHORT).show();
                startActionView.setTextColor(Color.GRAY);
                startActionImageView.setEnabled(false);
                return;
            }

            // With the popup off, 0 or 1 actions land here, and 1 was already handled above. So in
            // both modes this branch means no action can be offered.
            if (allowedActionList == null
                    || (showNextActionPopUp ? allowedActionList.size() <= 0 : allowedActionList.size() <= 1)) {
                TextView headingView = (TextView) dialogView.findViewById(R.id.heading);
                TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancelButton);
                applyThemeColor(cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                // If every candidate was filtered out by isVisibleTo, the heading shows the first
                // non-empty visibility error message among them. Otherwise it shows a generic
                // text.
                if (noActionAllowed && actionSpecIds.size() > 0) {
                    String message = "You can't perform the action as per the given rules by admin";
                    for (Long actionSpecId : actionSpecIds) {
                        String failureMessage = workSpecConditionsDao.getErrorMessage(actionSpecId);
                        if (!TextUtils.isEmpty(failureMessage)) {
                            message = failureMessage;
                            break;
                        }
                    }
                    headingView.setText(message);
                } else {
                    headingView.setText(R.string.no_valid_next_action);
                    // Without any recorded rule failure message, no dialog is shown at all.
                    if (failedRuleMessages == null || failedRuleMessages.size() <= 0) {
                        return;
                    }
                    for (int i = 0; i < failedRuleMessages.size(); i++) {
                        TextView ruleView = new TextView(activityContext);
                        ruleView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                getResources().getDimensionPixelSize(R.dimen.dialog_margin));
                        ruleView.setTextAppearance(activityContext, android.R.style.TextAppearance_Large);
                        ruleView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // A null failure message is shown as Rule failed.
                        ruleView.setText(failedRuleMessages.get(i) != null ? "" + failedRuleMessages.get(i) : "Rule failed");
                        parent.addView(ruleView);
                    }
                }
                alertDialog.setView(dialogView);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return;
            }

            TextView headingView = (TextView) dialogView.findViewById(R.id.heading);
            TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancelButton);
            applyThemeColor(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            String formLabel = prefs.getPlainText("label_form_singular", "Form");
            // The heading is the draft note when draftPending is set, a confirmation for a single
            // action, or a prompt to choose among several.
            headingView.setText(draftPending
                    ? "Please edit the draft " + formLabel.toLowerCase()
                    + " of the following action and save it to move to next action"
                    : allowedActionList.size() == 1
                    ? "Are you sure you want to update action to: " + allowedActionList.get(0).getName()
                    : "Please select your next action:");
            final boolean checkInEnabled = enableCheckIn;
            // Adds one button per allowed action that passes canActOnWorkCurrent and skips the
            // rest. If none pass, the dialog is never shown.
            for (final WorkActionSpec actionSpec : allowedActionList) {
                if (!work.canActOnWorkCurrent(actionSpec.getId(), work)) {
                    if (workActionInvitationDao.hasUnresolvedInvitations(work.getLocalIdAlias())) {
                        worksDao.isVisibleTo(actionSpec, work);
                    }
                    continue;
                }
                Button button = new Button(activityContext);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    button.setAllCaps(true);
                }
                button.setBackgroundResource(0);
                button.setTextColor(((ThemedActivity) activityContext).getPrimaryColor());
                // Actions that are not in their work spec stay listed in grey. Tapping one shows
                // the cannot perform toast and greys the card's control.
                if (!workActionSpecDao.isSpecInWorkSpec(actionSpec.getWorkSpecId(), actionSpec.getId())) {
                    button.setTextColor(getResources().getColor(R.color.grey));
                }
                button.setPadding(15, 2, 15, 2);
                button.setText(actionSpec.getName());
                button.setTag(actionSpec);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WorkActionSpec tag = (WorkActionSpec) view.getTag();
                        // All checks are repeated at tap time. Offline, the dialog is dismissed
                        // and nothing is performed or recorded.
                        if (work.canActOnWorkCurrent(tag.getId(), work)
                                && workActionSpecDao.isSpecInWorkSpec(tag.getWorkSpecId(), tag.getId())) {
                            if (worksDao.isVisibleTo(actionSpec, work)) {
                                alertDialog.dismiss();
                                WorkActionContext actionContext = new WorkActionContext();
                                actionContext.setActionSpec(actionSpec);
                                actionContext.setWork(work);
                                actionContext.setWorkStatus(workStatus);
                                if (AppUtils.isNetworkAvailable(activityContext)) {
                                    if (!AppUtils.interceptAction(activityContext, customerId, null, "performAddWorkAction", actionContext)) {
                                        if (!checkInEnabled && !AppUtils.checkActionAllowed(" to perform this action.",
                                                activityContext, customerId, (WorksActivity) activityContext,
                                                "performAddWorkAction", actionContext, null, null,
                                                (WorksActivity) activityContext)) {
                                            return;
                                        }
                                        ((WorksActivity) activityContext).performAction("performAddWorkAction", actionContext, false, false, null);
                                    }
                                }
                            }
                            return;
                        }
                        startActionView.setTextColor(Color.GRAY);
                        Toast.makeText(activityContext.getApplicationContext(),
                                "You cannot perform '" + tag.getName() + "'. Please contact your manager.",
                                Toast.LENGTH_SHORT).show();
                        startActionImageView.setEnabled(false);
                    }
                });
                // setView and show run after each button is added. The dialog appears with the
                // first button, and later buttons join the same parent layout.
                parent.addView(button);
                alertDialog.setView(dialogView);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Handles a tap on a card's check in control. An unchecked switch asks to check in, first
     * checking out another checked in work if there is one. A checked switch asks to check out.
     * Location must be on when the work uses mobile location or settings make location mandatory.
     * A check in with mobile location goes through the activity's location capture; the others use
     * a confirmation dialog keyed work_checkin_action or work_checkout_action.
     */
    public void toggleCheckIn(Long workId, SwitchCompat checkInButton) {
        boolean mobileLocationSelected = AppUtils.isMobileLocationSelected(workId, activityContext);
        boolean locationMandatory = prefs.getBoolean("locationMandatoryCheckForWork", false);

        // When location is off but needed, isLocationEnabled is called again with true and the
        // switch listener is removed before returning.
        if (!AppUtils.isLocationEnabled(this.getActivity(), false) && (mobileLocationSelected || locationMandatory)) {
            AppUtils.isLocationEnabled(this.getActivity(), true);
            checkInButton.setOnCheckedChangeListener(null);
            return;
        }

        if (AppUtils.isWorkCheckInEnabled(activityContext)) {
            Long checkInWork = prefs.getLongOrNull("checkInWork");
            // Loads the work stored as checked in, using id 0 when none is stored.
            Work prevCheckInWork = worksDao.loadWork(Long.valueOf(prefs.getLong("checkInWork", 0L)));

            if (!checkInButton.isChecked()) {
                if (checkInWork != null && prevCheckInWork != null && !AppUtils.areEqual(checkInWork, workId)) {
                    // another work is checked in, it gets checked out first
                    String prevDisplayWorkName = worksDao.getFormFieldName(prevCheckInWork.getLocalIdAlias());
                    String displayWorkName = worksDao.getFormFieldName(workId);

                    String checkInMsg = activityContext.getString(R.string.work_check_out_dialog) + " "
                            + (prevDisplayWorkName == null ? " previous work" : prevDisplayWorkName) + " "
                            + activityContext.getString(R.string.work_check_in_to) + " "
                            + (displayWorkName == null ? " this work" : displayWorkName) + "?";

                    // The switching path checks with AppUtils.checkConnectivity, while the plain
                    // check in and check out paths use isNetworkAvailable.
                    if (!AppUtils.checkConnectivity(activityContext, 7)) {
                        return;
                    }
                    if (mobileLocationSelected) {
                        // The activity's openLocationCapture receives the work, the combined
                        // message and the check in action key instead of the dialog.
                        activity.openLocationCapture(workId, checkInMsg, "work_checkin_action");
                        return;
                    }
                    AppUtils.showCheckInOutDialog(checkInMsg, workId, activityContext, taskHost, "work_checkin_action", null, null, null);
                    return;
                }
                String displayWorkName = worksDao.getFormFieldName(workId);
                String checkInMsg = activityContext.getString(R.string.work_check_in_dialog) + " "
                        + (displayWorkName == null ? "this work" : displayWorkName) + "?";

                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    return;
                }
                if (mobileLocationSelected) {
                    activity.openLocationCapture(workId, checkInMsg, "work_checkin_action");
                    return;
                }
                AppUtils.showCheckInOutDialog(checkInMsg, workId, activityContext, taskHost, "work_checkin_action", null, null, null);
                return;
            }
            // A checked switch means this work is the checked in one, so the tap asks to check
            // out.
            String workName = worksDao.getFormFieldName(workId);
            String checkOutMsg = activityContext.getString(R.string.work_check_out_dialog) + " "
                    + (workName == null ? "this work" : workName) + "?";

            if (!AppUtils.isNetworkAvailable(activityContext)) {
                return;
            }
            AppUtils.showCheckInOutDialog(checkOutMsg, workId, activityContext, taskHost, "work_checkout_action", null, null, null);
        }

    }


    /**
     * Opens the work location map directly when the stored location is a "lat,lng" pair such as
     * "12.5,45.25". With no comma, the user is asked first and the same map opens on yes. With a
     * comma but a different number of parts, nothing happens.
     */
    public void openLocationMap(final Long work_id) {
        final String locationString = WorksDao.getInstance(this.getActivity().getApplicationContext())
                .getLocation(work_id.longValue());
        if (locationString != null && locationString.indexOf(",") != -1) {
            String[] latLngArray = locationString.split(",");
            if (latLngArray != null && latLngArray.length == 2 && latLngArray[0] != null && latLngArray[1] != null) {

                Intent intent = EmployeesMapActivity.getWorkLocationIntent(getActivity(), work_id);
                activityContext.startActivity(intent);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    Intent intent = EmployeesMapActivity.getWorkLocationIntent(getActivity(), work_id);
                    activityContext.startActivity(intent);
                }
            });
            builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("Work location is not resolved, do you still want to launch Map").setTitle("Alert !");
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Reloading is left to WorksActivity. A detached fragment ignores the call.
     */
    @Override
    public void refresh() {
        if (activity != null) {
            activity.reloadWorks();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (WorksActivity) activity;
        appContext = this.activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (WorksActivity) getActivity();
        appContext = activity.getApplicationContext();
        // The host also serves as taskHost, which toggleCheckIn passes to the check in dialog.
        taskHost = activity;

        View rootView = inflater.inflate(R.layout.fragment_works, container, false);
        prefs = SettingsCache.getInstance(appContext);
        customerDao = CustomerRepository.getInstance(appContext);
        territoryDao = TerritoryDao.getInstance(appContext);
        anniversaryDao = AnniversaryStore.getInstance(appContext);
        customerTagRepository = CustomerTagRepository.getInstance(appContext);
        worksDao = WorksDao.getInstance(appContext);
        workStatusDao = WorkStatusDao.getInstance(appContext);
        workSpecDao = WorkSpecDao.getInstance(appContext);
        fieldLabelDao = FieldLabelDao.getInstance(appContext);
        formSpecDao = FormSpecDao.getInstance(appContext);
        workActionSpecDao = WorkActionSpecDao.getInstance(appContext);
        workSharingDao = SharingMappingDao.getInstance(appContext);
        formDao = FormDao.getInstance(appContext);
        fieldValueDao = FieldsDao.getInstance(appContext);
        entityStore = EntityStore.getInstance(appContext);
        workActionAssignmentDao = WorkActionAssignmentDao.getInstance(appContext);
        nextActionSpecDao = NextActionSpecDao.getInstance(appContext);
        workActionInvitationDao = WorkActionInvitationDao.getInstance(appContext);
        fieldSpecStore = FieldSpecStore.getInstance(appContext);
        groupByAction = prefs.getBoolean("keyShowWorksListInGroupByAction", false);

        dateFormat = AppUtils.getDateFormat(appContext);
        timeFormat = AppUtils.getTimeFormat(appContext);
        // The action key is a setting stored under the work spec id as text. A non-empty key
        // selects group column 60 below.
        actionKey = prefs.getString("" + formSpecId, "");
        actionId = fieldSpecStore.getTypeOf(actionKey);
        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities", false);
        workStarted = prefs.getBoolean("working", false);

        dateTimeFormat = AppUtils.getDateTimeFormat(appContext);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // The work spec supplies the layout template, blank line hiding and check in enforcement.
        // A template that is empty, two double quotes or a lone line break counts as none. If the
        // spec is missing, all three keep their defaults.
        WorkSpec workSpec = workSpecDao.getById(formSpecId);
        if (workSpec != null) {
            rowLayoutSpec = workSpec.getLayoutTemplate();
            if (TextUtils.isEmpty(rowLayoutSpec) || rowLayoutSpec.equalsIgnoreCase("\"\"") || rowLayoutSpec.equalsIgnoreCase("\r\n")) {
                rowLayoutSpec = "";
            }
            hideEmptyFields = workSpec.getRemoveBlankLines();
        }
        // Defaults are set before loadStatusLabels runs, so statuses without a known name still
        // have a label.
        completedLabel = "Completed";
        rejectedLabel = "Rejected";
        overdueLabel = "Overdue";
        inProgressLabel = "In Progress";
        yetToStartLabel = "Yet to Start";
        formStatuses = fieldLabelDao.getSortedByWorkSpecAndType(formSpecId.longValue(), "3");
        loadStatusLabels();

        // True when any of the three work permissions is on; each permission defaults to true.
        canManageWorks = prefs.getBoolean("addJob", true) || prefs.getBoolean("viewJob", true) || prefs.getBoolean("modifyJob", true);

        workLabelSingular = prefs.getPlainText("label_work_singular", "Work");
        workLabelPlural = prefs.getPlainText("label_work_plural", "Works");
        listViewEnabled = prefs.getBoolean("worksViewTypeList", true);

        emptyView.setText("No " + workLabelPlural.toLowerCase() + ".");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.worksRecyclerView);
        // Grid of two columns unless the list view or the grouping by action is selected
        LinearLayoutManager layoutManager = null;
        if (!listViewEnabled && !groupByAction) {
            recyclerView.setHasFixedSize(true);
            layoutManager = new GridLayoutManager(appContext, 2);
        } else {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);
        // The works cursor column used for grouping the list
        if (groupByAction) {
            // Group column 58 when grouping by action, 60 when an action key exists, else 57,
            // whose values the headers format as dates. Creating the adapter also sets
            // activityContext and clears groupExpanded.
            adapter = new WorkAdapter(activity, null, 58);
            groupColumnIndex = 58;
            recyclerView.setAdapter(adapter);
        } else if (!TextUtils.isEmpty(actionKey)) {
            adapter = new WorkAdapter(activity, null, 60);
            groupColumnIndex = 60;
            recyclerView.setAdapter(adapter);
        } else {
            adapter = new WorkAdapter(activity, null, 57);
            groupColumnIndex = 57;
            recyclerView.setAdapter(adapter);
        }

        loadMoreButton = (Button) rootView.findViewById(R.id.loadMoreButton);
        ((ThemedActivity) getActivity()).applyButtonTextColor(loadMoreButton);
        loadMoreButton.setText("Fetch more from cloud");
        ((ThemedActivity) getActivity()).applyButtonTextColor(loadMoreButton);
        workFilter = activity.getSearchCriteria();
        // Load more starts disabled. onWorksLoaded enables it once advanced filters exist.
        loadMoreButton.setEnabled(false);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadMoreButtonClick();
            }
        });

        showInvitations = prefs.getBoolean("showInvitationsEnabled", true);

        distanceLabel = (TextView) rootView.findViewById(R.id.distanceFromlocationTextView);
        refreshDistancesButton = (ImageButton) rootView.findViewById(R.id.refreshDistances);
        refreshDistancesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the advanced filters makes later fetches use the plain search. The
                // activity is then asked to update its location.
                advancedFilters = null;
                if (activity.progressDialog != null)
                    activity.progressDialog.show();
                activity.updateLocationAsync();
            }
        });

        employeeDao = EmployeeRepository.getInstance(appContext);
        // Subordinate ids used by the dial dialog when it decides which employees to list.
        employeeIds = employeeDao.getSubordinateIds();
        workStatusHistoryStore = WorkStatusHistoryStore.getInstance(appContext);
        enforceCheckIn = prefs.getBoolean("enforceWorkCheckIn", false);
        if (workSpec != null)
            checkInEnforcedForFormSpec = workSpec.getWorkCheckInEnabled();

        return rootView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        appContext = null;
    }

    /**
     * Fetches the next page of older works. The start point is the current date, or, after a fetch
     * that returned works, the start time of the last such work converted to server format.
     */
    public void onLoadMoreButtonClick() {
        if (activity == null) {
            return;
        }
        activity.showProgress();
        // The default start point is the current date in DateFormatter format.
        String startsAfter = DateFormatter.format(in.dorsanex.common.DateUtils2.currentDate());
        if (lastFetchedWorkId != null) {
            String startsAtUpdated = worksDao.getStartsString(lastFetchedWorkId);
            if (startsAtUpdated != null) {
                startsAfter = DateFormatter.toServerFormat(startsAtUpdated);
            }
        }

        new FetchWorksTask(loadMoreButton).execute(new String[]{startsAfter});
    }

    /**
     * Binds work cards from the cursor. Each view holder builds its template rows once, and every
     * bind sets every view again because holders are reused. A header appears when the group
     * column value differs from the previous row's.
     */
    public class WorkAdapter extends CursorRecyclerAdapter {

        private int groupColumn;

        public WorkAdapter(Context context, Cursor cursor, int groupColumnId) {

            super(context, cursor);
            // activityContext is a fragment field. It is set here so that row building, dialogs
            // and theming have a context.
            activityContext = context;

            this.groupColumn = groupColumnId;
            // The default argument compares two equal literals, so it is true. With the setting on
            // or unset, every card starts hidden until a header is tapped.
            if (prefs.getBoolean("workGroupAutoCollapseByDefault", "aeon_credit".equals("aeon_credit"))) {
                groupsCollapsed = true;
            }
            // With the map emptied, onWorksLoaded adds every group key again with its initial
            // value.
            groupExpanded.clear();
        }

        /**
         * Formats a group date as its time only, prefixed with "Today, " when it falls on the
         * current day. A value from today at 9:30 gives "Today, 9:30" in the configured time
         * format. Empty input gives an empty string.
         */
        private String formatWorkDate(String workDate) {
            if (!TextUtils.isEmpty(workDate)) {
                Date date = DateUtils2.parseDate(workDate);
                StringBuffer dateString = new StringBuffer();
                if (DateUtils.isToday(date.getTime())) {
                    dateString.append("Today, ");
                }
                return dateString.append(new StringBuffer(timeFormat.format(date))).toString();
            }
            return "";
        }

        private void bindRow(Cursor cursor, WorkViewHolder holder, Work work, WorkStatusDto status) {
            LinearLayout v = holder.dynamicRowsLayout;
            populateRows(cursor, v, work, status);
        }

        /**
         * Adds a title under the employee's phone number, keyed by country code plus phone when a
         * code exists; code 44 and phone 5550100 give the key 445550100. Only subordinates are
         * added unless overrideAllowedEmployees is true, and employees without a phone are
         * skipped. Entries with the same key merge, so one employee who is both owner and creator
         * gets one entry with both titles.
         */
        private void addEmployeeContact(Long id, String title, boolean overrideAllowedEmployees) {
            if (id == null) {
                return;
            }

            if (employeeIds.contains(id) || overrideAllowedEmployees) {
                Employee employee = employeeDao.getEmployeeByEmpId(id);
                if (employee != null) {
                    if (employee.getPhone() == null) {
                        return;
                    }

                    WorkItemSummary summary = contacts.get(employee.getCountryCode() != null
                            ? employee.getCountryCode() + employee.getPhone() : employee.getPhone());

                    if (summary == null) {
                        summary = new WorkItemSummary();
                        summary.setParent(employee);
                        if (employee.getCountryCode() != null) {
                            contacts.put(employee.getCountryCode() + employee.getPhone(), summary);
                        } else {
                            contacts.put(employee.getPhone(), summary);
                        }
                    }
                    summary.getDetails().add(title);
                }
            }
        }

        /**
         * Adds a title under a raw number key. An empty number is skipped, and a repeated number
         * collects another title on the same entry.
         */
        private void addContact(String primaryId, String title) {
            if (TextUtils.isEmpty(primaryId)) {
                return;
            }
            WorkItemSummary summary = contacts.get(primaryId);

            if (summary == null) {
                summary = new WorkItemSummary();
                contacts.put(primaryId, summary);
            }
            summary.getDetails().add(title);
        }


        public WorkViewHolder inflateItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_work, parent, false);
            return new WorkViewHolder(v);
        }

        public void setGroupColumn(int groupColumn) {
            this.groupColumn = groupColumn;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindWorkViewHolder((WorkViewHolder) holder, cursor);
        }

        /**
         * Flips the hidden state of the tapped header's group. For group column 57 the plain tag
         * holds the formatted date, so the raw value stored under the headerActionSpecViewLayout
         * key is used instead. Unknown keys are not added. Clearing groupsCollapsed and syncing
         * groupColumnIndex makes the following rebind use the map.
         */
        public void toggleGroup(View v) {
            String header = v.getTag() + "";
            groupsCollapsed = false;
            groupColumnIndex = groupColumn;
            if (groupColumn == 57) {
                header = v.getTag(R.id.headerActionSpecViewLayout) + "";
            }
            if (groupExpanded.containsKey(header)) {
                boolean toBeChanged = groupExpanded.get(header);
                if (toBeChanged)
                    groupExpanded.put(header, false);
                else
                    groupExpanded.put(header, true);
            }
            notifyDataSetChanged();
        }

        /**
         * Get the data from cursor and set to views
         */
        public void bindWorkViewHolder(final WorkViewHolder holder, final Cursor cursor) {

            List<String> addressParts = new ArrayList<>();
            // Column 0 is the local work id for every lookup below. Column 1 is the form id whose
            // summary becomes the title.
            final long workId = cursor.getLong(0);
            Long formId = cursor.getLong(1);

            String workName = formDao.getFormSummary(formId);
            if (TextUtils.isEmpty(workName)) {
                workName = "";
            }
            // When column 5 reads true the title is plain; otherwise it is bold.
            if (Boolean.parseBoolean(cursor.getString(5))) {
                holder.titleTextView.setText(workName);
            } else {
                SpannableStringBuilder ssb = new SpannableStringBuilder(workName);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, workName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleTextView.setText(ssb);
            }

            WorkSpec workSpec = workSpecDao.getById(formSpecId);
            final Work work = worksDao.loadWork(Long.valueOf(workId));
            WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(workId);
            int completionStatus = 0;
            if (workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted()) {
                completionStatus = 1;
            }
            // The work spec must exist here. With the card enhancement setting on and check in
            // enabled on the spec, the check in control shows only for works that are not
            // completed.
            checkInEnforcedForFormSpec = workSpec.getWorkCheckInEnabled();
            if (prefs.getBoolean("enableWorkCardEnhancement", false) && checkInEnforcedForFormSpec && completionStatus == 0) {
                holder.separatorView.setVisibility(View.VISIBLE);
                holder.checkInLayout.setVisibility(View.VISIBLE);
                holder.checkInLayout.setTag("" + workId);
                // The switch mirrors whether this work is the stored checked in work; id 0 never
                // counts as checked in.
                if (AppUtils.areEqual(Long.valueOf(workId), prefs.getLongOrNull("checkInWork")) && workId != 0L) {
                    holder.checkInSwitch.setChecked(true);
                } else {
                    holder.checkInSwitch.setChecked(false);
                }

                holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchCompat switchCompat = (SwitchCompat) v.findViewById(R.id.workCheckInCheckOutButton);
                        toggleCheckIn(Long.valueOf(workId), switchCompat);
                    }
                });
            } else {
                holder.checkInLayout.setVisibility(View.GONE);
            }
            holder.titleTextView.setTextColor(Color.BLACK);
            Integer readStatus = cursor.isNull(43) ? null : cursor.getInt(43);
            Integer approvalStatus = cursor.isNull(44) ? null : cursor.getInt(44);
            if (readStatus != null && readStatus.intValue() == 1) {
                if ((approvalStatus == null || approvalStatus.intValue() != 1)
                        && (approvalStatus == null || approvalStatus.intValue() != -1)) {
                    holder.titleTextView.setTextColor(Color.BLACK);
                }
            } else if (!cursor.isNull(14)) {
                Boolean.parseBoolean(cursor.getString(14));
            }
            // Column 9 controls title visibility, with null meaning visible.
            boolean workNameVisible = cursor.isNull(9) || Boolean.parseBoolean(cursor.getString(9));
            if (workNameVisible) {
                holder.titleTextView.setVisibility(View.VISIBLE);
            } else {
                holder.titleTextView.setVisibility(View.GONE);
            }
            Boolean actionButtonExists = false;
            String isActionExistForItem = cursor.getString(56);
            if (!TextUtils.isEmpty(isActionExistForItem)) {
                actionButtonExists = Boolean.parseBoolean(isActionExistForItem);
            }

            // The label reads next action once the work has at least one status history entry, and
            // start action before that.
            int performedCount = workStatusHistoryStore.countByWork(workId);
            holder.startActionTextView.setText(performedCount > 0 ? getString(R.string.next_action) : getString(R.string.start_action));
            // Resets the state that updateActionButton may have changed on a recycled holder.
            holder.startActionLayout.setEnabled(true);

            holder.startActionTextView.setTextColor(((ThemedActivity) activityContext).getPrimaryColor());
            updateActionButton(holder.startActionLayout, workId, holder.startActionButton,
                    holder.startActionTextView, actionButtonExists, work, workStatus);
            // The action control shows only when the card enhancement setting is on and the work
            // is not completed. The separator is hidden for completed works.
            if (prefs.getBoolean("enableWorkCardEnhancement", false) && completionStatus == 0) {
                holder.separatorView.setVisibility(View.VISIBLE);
                holder.startActionLayout.setVisibility(View.VISIBLE);
            } else {
                holder.startActionLayout.setVisibility(View.GONE);
            }

            if (completionStatus != 0)
                holder.separatorView.setVisibility(View.GONE);

            if (actionButtonExists != null && actionButtonExists) {
                holder.typeImageView.setVisibility(View.VISIBLE);
                holder.typeImageView.setImageResource(R.drawable.work_actiona_runner_icon);
            } else {
                holder.typeImageView.setVisibility(View.GONE);
            }
            applyStatusStyle(holder.workStatusTextView, cursor, Long.valueOf(workId), workStatus);

            Long currentCheckedInWorkId = prefs.getLongOrNull("checkInWork");
            if (currentCheckedInWorkId != null && AppUtils.areEqual(currentCheckedInWorkId, Long.valueOf(workId))) {
                holder.checkInImageView.setVisibility(View.VISIBLE);
            } else {
                holder.checkInImageView.setVisibility(View.GONE);
            }

            holder.headerActionSpecLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleGroup(view);
                }
            });
            holder.expandCollapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleGroup(view);
                }
            });

            // While groupsCollapsed is true, every card is hidden. Otherwise a group marked true
            // in groupExpanded hides its cards and shows the expand icon.
            if (!groupsCollapsed) {
                String groupString = cursor.getString(groupColumn);
                if (!groupExpanded.containsKey(groupString) || !groupExpanded.get(groupString).booleanValue()) {
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                } else {
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    holder.cardView.setVisibility(View.GONE);
                    holder.rootContainer.setPadding(0, 0, 0, 0);
                    holder.cardView.setPadding(0, 0, 0, 8);
                }
            } else {
                holder.cardView.setVisibility(View.GONE);
                holder.rootContainer.setPadding(0, 0, 0, 0);
                holder.cardView.setPadding(0, 0, 0, 8);
            }
            // Only the first row of each group shows the header, count and toggle. In grid mode
            // these stay invisible and keep their space; otherwise they are gone.
            if (isSameGroupAsPrevious(cursor)) {
                if (!listViewEnabled && !groupByAction) {
                    holder.headerTextView.setVisibility(View.INVISIBLE);
                    holder.countTextView.setVisibility(View.INVISIBLE);
                    holder.expandCollapseButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.headerTextView.setVisibility(View.GONE);
                    holder.countTextView.setVisibility(View.GONE);
                    holder.expandCollapseButton.setVisibility(View.GONE);
                }
            } else {
                String groupValue = cursor.getString(groupColumn);
                String header;
                if (groupColumn == 57) {
                    holder.headerActionSpecLayout.setTag(R.id.headerActionSpecViewLayout, groupValue);
                    holder.expandCollapseButton.setTag(R.id.headerActionSpecViewLayout, groupValue);
                    header = formatWorkDate(groupValue);
                } else {
                    header = groupValue;
                }
                holder.expandCollapseButton.setVisibility(View.VISIBLE);
                holder.expandCollapseButton.setTag(header);
                holder.headerActionSpecLayout.setTag(header);
                holder.headerTextView.setText(header);
                holder.headerTextView.setVisibility(View.VISIBLE);
                holder.countTextView.setVisibility(View.VISIBLE);
                // The count comes from the activity's map, keyed by the raw group value, and is 0
                // when absent.
                Integer groupCount = activity.getWorkCountsByGroup().get(groupValue);
                if (groupCount == null)
                    groupCount = 0;
                holder.countTextView.setText(String.valueOf(groupCount));
            }

            // Column 21 holds a distance in metres, shown in kilometres with one decimal, so 1500
            // gives "1.5 km". A null value shows N/A.
            if (activity.isSortByNearness()) {
                if (cursor.isNull(21)) {
                    holder.rootDistanceTextView.setText("N/A");
                } else {
                    float distance = cursor.getFloat(21);
                    holder.rootDistanceTextView.setText(String.format("%.1f km", Float.valueOf(distance / 1000.0F)));
                }
                holder.rootDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                holder.rootDistanceTextView.setVisibility(View.GONE);
            }

            // Fills the template rows of this holder for the current work. A holder without a
            // template has no rows to fill.
            bindRow(cursor, holder, work, workStatus);

            if (!listViewEnabled && !groupByAction) {
                holder.nextImageView.setVisibility(View.GONE);
            }

            // The start date (column 11) and end date (column 13) show only when their flags in
            // columns 12 and 14 read true.
            boolean showFrom = !cursor.isNull(12) && Boolean.parseBoolean(cursor.getString(12));

            boolean showTo = !cursor.isNull(14) && Boolean.parseBoolean(cursor.getString(14));

            String startsAt = null;
            Date fromDate = null;
            if (showFrom && !TextUtils.isEmpty(startsAt = cursor.getString(11))) {
                fromDate = DateUtils2.parseDate(startsAt);
            }
            String endsAt = null;
            Date toDate = null;
            if (showTo && !TextUtils.isEmpty(endsAt = cursor.getString(13))) {
                toDate = DateUtils2.parseDate(endsAt);
            }

            String createdAt = cursor.getString(10);
            Date createdAtDate = null;
            if (!TextUtils.isEmpty(createdAt)) {
                createdAtDate = DateUtils2.parseDate(createdAt);
            }

            if (fromDate == null && toDate == null && createdAtDate == null) {
                holder.timeTextView.setVisibility(View.GONE);
            } else {
                holder.timeTextView.setVisibility(View.VISIBLE);
            }
            // When both dates fall on the same day, each is formatted with dateFormat; otherwise
            // dateTimeFormat is used. A single date, or the creation date from column 10, uses
            // dateTimeFormat, and an end date on its own is preceded by " - ".
            if (fromDate != null && toDate != null) {
                if (AppUtils.isSameDay(fromDate, toDate)) {
                    holder.timeTextView.setText(dateFormat.format(fromDate) + " - "
                            + dateFormat.format(toDate));
                } else {
                    holder.timeTextView.setText(dateTimeFormat.format(fromDate) + " - "
                            + dateTimeFormat.format(toDate));
                }
            } else if (fromDate != null) {
                holder.timeTextView.setText(dateTimeFormat.format(fromDate));
            } else if (toDate != null) {
                holder.timeTextView.setText(" - " + dateTimeFormat.format(toDate));
            } else if (createdAtDate != null) {
                holder.timeTextView.setText(dateTimeFormat.format(createdAtDate));
            }
            boolean showPriority = cursor.isNull(16) || Boolean.parseBoolean(cursor.getString(16));
            if (showPriority) {
                holder.priorityTextView.setVisibility(View.VISIBLE);
            } else {
                holder.priorityTextView.setVisibility(View.GONE);
            }

            // A non-zero priority id in column 15 is shown as its value text; otherwise the
            // priority view is hidden.
            Long priorityId = cursor.getLong(15);
            if (priorityId != null && priorityId.longValue() != 0L) {
                holder.priorityTextView.setVisibility(View.VISIBLE);
                String priorityString = FieldValueSpecStore2.getInstance(appContext).getValueById(priorityId);
                holder.priorityTextView.setText(priorityString);
            } else {
                holder.priorityTextView.setVisibility(View.GONE);
            }

            // The draft icon takes precedence. Otherwise the sync pending icon shows when column 3
            // or 4 reads true, or when the work has dirty invitations or assignment records.
            int draftWorksCount = work != null ? workStatusHistoryStore.countDraftForms(work.getLocalIdAlias().longValue()) : 0;

            holder.syncImageView.setVisibility(View.GONE);
            if (draftWorksCount > 0) {
                holder.syncImageView.setImageResource(R.drawable.ic_draft);
                holder.syncImageView.setVisibility(View.VISIBLE);
            } else {
                boolean invitationStatus = workActionInvitationDao.hasDirtyInvitations(cursor.getLong(0));
                boolean assigneeStatus = workActionAssignmentDao.existsById(cursor.getLong(0));
                if (!"true".equals(cursor.getString(3)) && !"true".equals(cursor.getString(4)) && !invitationStatus && !assigneeStatus) {
                    holder.syncImageView.setVisibility(View.GONE);
                } else {
                    holder.syncImageView.setImageResource(R.drawable.ic_sync_pending);
                    holder.syncImageView.setVisibility(View.VISIBLE);
                }
            }
            boolean customerNameVisible = cursor.isNull(18) || Boolean.parseBoolean(cursor.getString(18));
            if (customerNameVisible) {
                holder.customerNameTextView.setVisibility(View.VISIBLE);
            } else {
                holder.customerNameTextView.setVisibility(View.GONE);
            }
            // With job addresses shown, the customer from column 17 supplies the primary contact
            // name, and the view hides when that name is empty.
            if (prefs.getBoolean("showJobAddresses", true) && !cursor.isNull(17)) {
                Customer customer = customerDao.getCustomer(Long.valueOf(cursor.getLong(17)));
                if (customer != null) {
                    String primaryContact = AppUtils.getPrimaryContactName(customer);
                    holder.customerNameTextView.setText(primaryContact);
                    holder.customerNameTextView.setVisibility(AppUtils.hasText(primaryContact) ? View.VISIBLE : View.GONE);
                }
            } else {
                holder.customerNameTextView.setVisibility(View.GONE);
            }

            boolean phoneVisible = cursor.isNull(20) || Boolean.parseBoolean(cursor.getString(20));
            if (phoneVisible) {
                holder.phoneNumberTextView.setVisibility(View.VISIBLE);
            } else {
                holder.phoneNumberTextView.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("showJobAddresses", true)) {
                holder.phoneNumberTextView.setText(cursor.getString(19));

                // The phone and address links are set only when starting work is not required or
                // work has already started.
                if ((startWorkMandatory && workStarted) || !startWorkMandatory)
                    AppUtils.setPhoneLink(activity, holder.phoneNumberTextView, cursor.getString(19));

                holder.phoneNumberTextView.setVisibility(AppUtils.hasText(cursor.getString(19)) ? View.VISIBLE : View.GONE);
            } else {
                holder.phoneNumberTextView.setVisibility(View.GONE);
            }

            if (activity.isSortByNearness()) {
                if (cursor.isNull(21)) {
                    holder.distanceTextView.setText("N/A");
                } else {
                    float distance = cursor.getFloat(21);
                    holder.distanceTextView.setText(String.format("%.1f km", Float.valueOf(distance / 1000.0F)));
                }
                holder.distanceTextView.setVisibility(View.VISIBLE);
            } else {
                holder.distanceTextView.setVisibility(View.GONE);
            }

            // Builds the same customer and address line as buildAddressLine. It also records in
            // displayAddress whether any address part, not just the name, was added, and passes
            // that flag to setAddressLink.
            String customerTitle = "";
            if (prefs.getBoolean("showJobAddresses", true)) {
                if (!cursor.isNull(22)) {
                    Customer customer = customerDao.getCustomer(Long.valueOf(cursor.getLong(17)));
                    if (customer != null) {
                        customerTitle = customer.getName();

                        boolean customerNameAdded = cursor.isNull(18) || Boolean.parseBoolean(cursor.getString(18));
                        if (!TextUtils.isEmpty(customerTitle) && customerNameAdded) {
                            addressParts.add(customerTitle);
                        }
                    }
                }

                boolean displayAddress;
                boolean addAddressLine1 = cursor.isNull(23) || Boolean.parseBoolean(cursor.getString(23));
                if (!cursor.isNull(22) && addAddressLine1) {
                    addressParts.add(cursor.getString(22));
                    displayAddress = true;
                } else {
                    displayAddress = false;
                }
                boolean addAddressLine2 = cursor.isNull(25) || Boolean.parseBoolean(cursor.getString(25));
                if (!cursor.isNull(24) && addAddressLine2) {
                    addressParts.add(cursor.getString(24));
                    displayAddress = true;
                }
                boolean addCity = cursor.isNull(27) || Boolean.parseBoolean(cursor.getString(27));
                if (!cursor.isNull(26) && addCity) {
                    addressParts.add(cursor.getString(26));
                    displayAddress = true;
                }
                boolean addDistrict = cursor.isNull(29) || Boolean.parseBoolean(cursor.getString(29));
                if (!cursor.isNull(28) && addDistrict) {
                    addressParts.add(cursor.getString(28));
                    displayAddress = true;
                }
                boolean addState = cursor.isNull(31) || Boolean.parseBoolean(cursor.getString(31));
                if (!cursor.isNull(30) && addState) {
                    addressParts.add(cursor.getString(30));
                    displayAddress = true;
                }
                boolean addCountry = cursor.isNull(33) || Boolean.parseBoolean(cursor.getString(33));
                if (!cursor.isNull(32) && addCountry) {
                    addressParts.add(cursor.getString(32));
                    displayAddress = true;
                }
                boolean addPin = cursor.isNull(35) || Boolean.parseBoolean(cursor.getString(35));
                if (!cursor.isNull(34) && addPin) {
                    addressParts.add(cursor.getString(34));
                    displayAddress = true;
                }
                String customerAndAddressLine = TextUtils.join(", ", addressParts);
                holder.customerAddressTextView.setText(customerAndAddressLine);

                String locationString = cursor.getString(36);
                // With a two part location the link carries coordinates. Without a comma it
                // carries none, and the text is hidden when empty.
                if (locationString != null && locationString.indexOf(",") != -1) {
                    String[] latLngArray = locationString.split(",");
                    if (latLngArray.length == 2 && latLngArray[0] != null && latLngArray[1] != null
                            && (startWorkMandatory && workStarted || !startWorkMandatory)) {
                        AppUtils.setAddressLink(activity, holder.customerAddressTextView, customerAndAddressLine, customerTitle,
                                Double.parseDouble(latLngArray[0]), Double.parseDouble(latLngArray[1]), displayAddress);
                    }
                } else {
                    if (startWorkMandatory && workStarted || !startWorkMandatory)
                        AppUtils.setAddressLink(activity, holder.customerAddressTextView, customerAndAddressLine, customerTitle,
                                null, null, displayAddress);

                    holder.customerAddressTextView.setVisibility(!AppUtils.hasText(customerAndAddressLine) ? View.GONE : View.VISIBLE);
                }

            } else {
                holder.customerAddressTextView.setVisibility(View.GONE);
            }

            holder.showMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = EmployeesMapActivity.getWorkLocationIntent(getActivity(), Long.valueOf(workId));
                    activityContext.startActivity(intent);
                }
            });

            holder.startActionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A required start of work blocks every action before any other check.
                    if (startWorkMandatory && !workStarted) {
                        Toast.makeText(activityContext, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedWorkId = workId;
                    // This reduces to check in being enabled on the spec and enforced by settings.
                    // The work must then be the stored checked in work. With both on and another
                    // work checked in, a toast is shown and no dialog opens.
                    if (checkInEnforcedForFormSpec && (!checkInEnforcedForFormSpec || enforceCheckIn)) {
                        if (!checkInEnforcedForFormSpec || !enforceCheckIn) {
                            return;
                        }
                        Long checkInWork = prefs.getLongOrNull("checkInWork");
                        if (checkInWork == null || checkInWork != null && !AppUtils.areEqual(checkInWork, Long.valueOf(workId))) {
                            Toast.makeText(appContext, "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    showActionDialog(holder.startActionTextView, holder.startActionButton, workId, work);
                }
            });
            holder.mapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String locationString = cursor.getString(36);
                    openLocationMap(Long.valueOf(workId));
                }
            });
            holder.callImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (work == null)
                        return;
                    // The map is a fragment field reused by every tap, so it is cleared before
                    // collecting numbers.
                    contacts.clear();

                    FieldsDao fieldsDao = FieldsDao.getInstance(appContext);
                    FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(appContext);
                    CustomerRepository customerRepository = CustomerRepository.getInstance(appContext);
                    FieldLabelDao fieldLabelDao = FieldLabelDao.getInstance(appContext);
                    // When the work spec has field label entries, phone fields and the owner and
                    // creator numbers are filtered by their visibility settings. Otherwise all of
                    // them are shown.
                    boolean customKeyFilterEnabled = fieldLabelDao.getById(work.getWorkSpecId()) != null;

                    for (FieldValue fieldValue : fieldsDao.getFieldsForFormDefault(work.getLocalFormId().longValue())) {
                        FieldSpec fieldSpec = fieldSpecStore.getSpec(fieldValue.getFieldSpecId());
                        // type 7 is a customer field, type 9 a phone field
                        if (fieldSpec.getType().intValue() == 7 && !TextUtils.isEmpty(fieldValue.getValue())) {
                            // The customer field value is the customer's local id. Its main,
                            // primary and secondary numbers are added with labelled titles.
                            Customer customer = customerRepository.getCustomer(Long.valueOf(Long.parseLong(fieldValue.getValue())));
                            String customerLabel = prefs.getPlainText("label_customer_singular", "Customer");
                            addContact(customer.getPhone(), customerLabel + " - " + customer.getName());
                            addContact(customer.getPrimaryPhone(), "Primary - " + customer.getPrimaryContactName());
                            addContact(customer.getSecondaryPhone(), "Secondary - " + customer.getSecondaryContactName());
                        }
                        if (fieldSpec.getType().intValue() == 9
                                && (customKeyFilterEnabled ? fieldLabelDao.hasVisibleItem(fieldSpec.getUniqueId(), work.getWorkSpecId()) : true)) {
                            addContact(fieldValue.getDisplayValue(), fieldSpec.getLabel());
                        }
                    }
                    boolean ownerVisibleRule;
                    boolean creatorVisibleRule;
                    if (customKeyFilterEnabled) {
                        ownerVisibleRule = fieldLabelDao.isItemMinusOneVisible(work.getWorkSpecId());
                        creatorVisibleRule = fieldLabelDao.isItemMinusTwoVisible(work.getWorkSpecId());
                    } else {
                        ownerVisibleRule = true;
                        creatorVisibleRule = true;
                    }
                    // Sharing employees are added even when they are not subordinates. The owner,
                    // creator, action assignees and performers are added only when they are.
                    if (ownerVisibleRule) {
                        addEmployeeContact(work.getAssignedTo(), "Owner", false);

                        if (!TextUtils.isEmpty(work.getWorkSharingEmpIds())) {
                            String[] sharedEmployeeIds = work.getWorkSharingEmpIds().split(",");
                            for (int i = 0; i < sharedEmployeeIds.length; i++) {
                                // The sharing ids are a comma separated list, and each item must
                                // parse as a long.
                                addEmployeeContact(Long.valueOf(Long.parseLong(sharedEmployeeIds[i])),
                                        "Work sharing employees", true);
                            }
                        }
                    }
                    if (creatorVisibleRule) {
                        addEmployeeContact(work.getCreatedBy(), "Creator", false);
                    }

                    WorkStatusHistoryStore historyStore = WorkStatusHistoryStore.getInstance(appContext);
                    WorkActionSpecDao actionSpecDao = WorkActionSpecDao.getInstance(appContext);
                    // Active assignees of each action and everyone who performed an action are
                    // added, with the action name in their title.
                    for (Assignee assignee : WorkActionAssignmentDao.getInstance(appContext).findActiveByWork(workId)) {
                        WorkActionSpec actionSpec = actionSpecDao.getWorkActionSpec(assignee.getActionSpecId());
                        addEmployeeContact(assignee.getEmployeeId(), "Assignee of " + actionSpec.getName(), false);
                    }

                    for (WorkStatusHistoryDto instance : historyStore.getAllByWork(workId)) {
                        WorkActionSpec actionSpec = actionSpecDao.getWorkActionSpec(instance.getActionSpecId());
                        addEmployeeContact(instance.getCreatedBy(), "Performed " + actionSpec.getName(), false);
                    }
                    // Removes the entry keyed by the current user's phone number, if there is one.
                    String currentUserPhone = employeeDao.getPhoneNumber(Long.valueOf(prefs.getLong("employeeId", 0L)));
                    if (!TextUtils.isEmpty(currentUserPhone))
                        contacts.remove(currentUserPhone);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                    ScrollView parentView = new ScrollView(getContext());
                    LinearLayout dialogLayout = new LinearLayout(getContext());

                    dialogLayout.setPadding(40, 40, 40, 40);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);

                    // Adds one tappable row per number, showing its titles from buildSummary and
                    // the underlined number. A tap opens the dialer with the number filled in,
                    // without placing the call.
                    for (final Map.Entry<String, WorkItemSummary> entry : contacts.entrySet()) {

                        LinearLayout linearLayout = new LinearLayout(getContext()); //horizontal bar
                        LinearLayout iconLayout = new LinearLayout(getContext()); //icon
                        LinearLayout contactLayout = new LinearLayout(getContext()); //value of the contact
                        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        TextView type = new TextView(getContext());
                        TextView value = new TextView(getContext());
                        ImageView call = new ImageView(getContext());
                        type.setPadding(20, 0, 20, 0);
                        value.setPadding(20, 0, 20, 0);

                        linearLayout.setPadding(0, 10, 0, 40);
                        call.setImageResource(R.drawable.ic_work_dialog_phone);
                        iconLayout.addView(call);
                        iconLayout.setGravity(Gravity.CENTER);
                        iconLayout.setGravity(Gravity.CENTER_VERTICAL);
                        type.setText(entry.getValue().buildSummary());
                        value.setText(Html.fromHtml("<u>" + entry.getKey() + "</u>"));
                        value.setTextColor(ContextCompat.getColor(activityContext, R.color.dark_primary_indigo));
                        value.setSingleLine();

                        contactLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        contactLayout.addView(type);
                        contactLayout.addView(value);
                        linearLayout.addView(iconLayout);
                        linearLayout.addView(contactLayout);
                        contactLayout.setId(EmployeeChatActivity.sequence);

                        contactLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri u = Uri.parse("tel:" + entry.getKey());

                                // Create the intent and set the data for the
                                // intent as the phone number.
                                Intent i = new Intent(Intent.ACTION_DIAL, u);

                                startActivity(i);

                            }
                        });
                        dialogLayout.addView(linearLayout);
                    }
                    parentView.addView(dialogLayout);
                    alertDialogBuilder.setTitle("Dial");
                    alertDialogBuilder.setView(parentView);
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent("actionClick", "viewWork", "From works", getClass().getSimpleName());

                    // Opens WorkActivity in view mode for this work when starting work is not
                    // required or work has started; otherwise shows a toast.
                    if (startWorkMandatory && workStarted || !startWorkMandatory) {

                        Intent intent = new Intent(activity, WorkActivity.class);
                        intent.putExtra("editMode", false);
                        intent.putExtra("workSpecId", formSpecId);
                        intent.putExtra("_id", workId);
                        intent.putExtra("globalSearchEnabled", activity.isGlobalSearchEnabled());
                        startActivity(intent);
                        return;
                    }
                    if (startWorkMandatory && !workStarted) {
                        Toast.makeText(activityContext, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Compares this row's group value with the previous row's. It moves the cursor back, then
         * restores the position, because the caller keeps reading the current row. The first row
         * always starts a group.
         */
        public boolean isSameGroupAsPrevious(Cursor cursor) {
            int currentPosition = cursor.getPosition();
            if (currentPosition <= 0) {
                // current position is the first item, show as first
                return false;
            }
            String groupString = cursor.getString(groupColumn);
            // move to previous item and check if group changed
            cursor.moveToPrevious();
            String previousGroupString = cursor.getString(groupColumn);
            cursor.moveToPosition(currentPosition);
            return TextUtils.equals(groupString, previousGroupString);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        /**
         * Holds a card's views. When the work spec has a template, its rows are built once here,
         * inside the holder's dynamic layout, and reused across binds.
         */
        public class WorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final LinearLayout rootContainer;
            private final ImageView nextImageView;
            private final ImageView syncImageView;
            private final LinearLayout headerActionSpecLayout;
            private final TextView headerTextView;
            private final CardView cardView;
            private final LinearLayout horizontalLayout;
            private final ImageView typeImageView;
            private final TextView titleTextView;
            private final TextView priorityTextView;
            private final TextView timeTextView;
            private final TextView customerNameTextView;
            private final TextView phoneNumberTextView;
            private final TextView distanceTextView;
            private View separatorView;
            private Button showMapsButton;
            private ImageView callImageView;
            private ImageView mapImageView;
            private TextView workStatusTextView;
            private View lineView;
            private ImageView checkInImageView;
            private final TextView rootDistanceTextView;
            private final TextView customerAddressTextView;
            private TextView countTextView;
            private ImageButton expandCollapseButton;
            private View topLineView;
            private final LinearLayout dynamicRowsLayout;
            private final LinearLayout staticRowsLayout;
            private LinearLayout actionHorizontalLayout;
            private LinearLayout checkInLayout;
            private LinearLayout actionLayout;
            private TextView checkInTextView;
            private SwitchCompat checkInSwitch;
            private final LinearLayout startActionLayout;
            private ImageView startActionButton;
            private TextView startActionTextView;


            public WorkViewHolder(View itemView) {
                super(itemView);
                rootContainer = (LinearLayout) itemView.findViewById(R.id.root_layout);
                nextImageView = (ImageView) itemView.findViewById(R.id.nextImageView);
                syncImageView = (ImageView) itemView.findViewById(R.id.syncImageView);
                headerActionSpecLayout = (LinearLayout) itemView.findViewById(R.id.headerActionSpecViewLayout);
                headerTextView = (TextView) itemView.findViewById(R.id.headerTextView);
                cardView = (CardView) itemView.findViewById(R.id.card_view);
                horizontalLayout = (LinearLayout) itemView.findViewById(R.id.item_work_horizontal_ll);
                typeImageView = (ImageView) itemView.findViewById(R.id.typeImageView);
                titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
                priorityTextView = (TextView) itemView.findViewById(R.id.priorityTextView);
                timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
                customerNameTextView = (TextView) itemView.findViewById(R.id.jobCustomerPrimaryContactNameTextView);
                phoneNumberTextView = (TextView) itemView.findViewById(R.id.jobPhoneNumberTextView);
                distanceTextView = (TextView) itemView.findViewById(R.id.workDistanceTextView);
                separatorView = itemView.findViewById(R.id.seperator);
                showMapsButton = (Button) itemView.findViewById(R.id.showMapsButton);
                callImageView = (ImageView) itemView.findViewById(R.id.call);
                mapImageView = (ImageView) itemView.findViewById(R.id.map);
                workStatusTextView = (TextView) itemView.findViewById(R.id.workStatusText);
                lineView = itemView.findViewById(R.id.lineView);
                checkInImageView = (ImageView) itemView.findViewById(R.id.checkInImageView);
                rootDistanceTextView = (TextView) itemView.findViewById(R.id.rootWorkDistanceTextView);
                rootDistanceTextView.setTextAppearance(activityContext, android.R.style.TextAppearance_Small);
                customerAddressTextView = (TextView) itemView.findViewById(R.id.jobCustomerAndAddressTextView);
                countTextView = (TextView) itemView.findViewById(R.id.countTextView);
                expandCollapseButton = (ImageButton) itemView.findViewById(R.id.expand_collapse_button);
                topLineView = itemView.findViewById(R.id.top_line);
                dynamicRowsLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
                staticRowsLayout = (LinearLayout) itemView.findViewById(R.id.staticLayout);
                // A layout template of the work spec replaces the static rows
                if (TextUtils.isEmpty(rowLayoutSpec) || (rowLayoutSpec == null)) {
                    dynamicRowsLayout.setVisibility(View.GONE);
                    staticRowsLayout.setVisibility(View.VISIBLE);
                } else {
                    dynamicRowsLayout.setVisibility(View.VISIBLE);
                    staticRowsLayout.setVisibility(View.GONE);
                    buildRowLayout(dynamicRowsLayout, activityContext);
                }
                countTextView.setVisibility(View.GONE);
                expandCollapseButton.setVisibility(View.GONE);
                topLineView.setVisibility(View.GONE);
                actionHorizontalLayout = (LinearLayout) itemView.findViewById(R.id.actionHorizontalLayout);
                checkInLayout = (LinearLayout) itemView.findViewById(R.id.checkInLayout);

                actionLayout = (LinearLayout) itemView.findViewById(R.id.actionLayout);

                checkInTextView = (TextView) itemView.findViewById(R.id.workCheckInCheckOutTextView);
                checkInSwitch = (SwitchCompat) itemView.findViewById(R.id.workCheckInCheckOutButton);


                startActionLayout = (LinearLayout) itemView.findViewById(R.id.startActionLayout);
                startActionButton = (ImageView) itemView.findViewById(R.id.startActionButton);
                startActionTextView = (TextView) itemView.findViewById(R.id.startActionTextView);

            }

            @Override
            public void onClick(View view) {
            }
        }
    }


    /**
     * Runs a paged server fetch on a background thread, then refreshes the list on the main thread
     * when works came back. The result is the remote id of the last work returned, or null when
     * none came back or the fetch failed.
     */
    private class FetchWorksTask extends AsyncTask {
        private List<Work> pendingWorks = new ArrayList<>();

        /**
         * Stores the given view as the fragment's footer, which is shown again after the fetch
         * when advanced filters exist.
         */
        FetchWorksTask(View footer) {
            loadMoreFooter = footer;
        }

        /**
         * With advanced filters, builds the advanced search URL with the work spec's remote form
         * spec id. Otherwise it builds the plain search URL with optional name, customer remote
         * id, priority and time range filters. Both send the offset, a page size of 10,
         * subordinates' works, the global search flag and the auth parameters.
         */
        private String buildRequestUrl(String startsAfter) {
            Uri.Builder requestUrlBuilder = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon();

            if (advancedFilters != null) {
                // The remote form spec id is looked up from the static local work spec id.
                Long workSpecRemoteId = workSpecDao.getFormSpecRowId(formSpecId);
                requestUrlBuilder.appendEncodedPath("service/work/advance/search/" + prefs.getString("employeeId") + "/" + workSpecRemoteId);
                AppUtils.addAuthParams(appContext, requestUrlBuilder, true);
                requestUrlBuilder.appendQueryParameter("offset", "" + pageOffset);
                requestUrlBuilder.appendQueryParameter("pageSize", "10");
                requestUrlBuilder.appendQueryParameter("getUnderEmpsWorks", "1");
                requestUrlBuilder.appendQueryParameter("isGlobalSearch", String.valueOf(activity.isGlobalSearchEnabled()));
            } else {
                requestUrlBuilder.appendEncodedPath("service/work/search/" + prefs.getString("employeeId"));
                AppUtils.addAuthParams(appContext, requestUrlBuilder, true);
                requestUrlBuilder.appendQueryParameter("offset", "" + pageOffset);
                requestUrlBuilder.appendQueryParameter("pageSize", "10");
                requestUrlBuilder.appendQueryParameter("getUnderEmpsWorks", "1");
                requestUrlBuilder.appendQueryParameter("isGlobalSearch", String.valueOf(activity.isGlobalSearchEnabled()));

                if (workFilter != null) {
                    if (!TextUtils.isEmpty(workFilter.getWorkName())) {
                        requestUrlBuilder.appendQueryParameter("workName", workFilter.getWorkName());
                    }
                    if (workFilter.getCustomerId() != null) {
                        requestUrlBuilder.appendQueryParameter("customerId", "" + customerDao.getRemoteId(workFilter.getCustomerId()));
                    }
                    if (workFilter.getPriority() != null) {
                        requestUrlBuilder.appendQueryParameter("priority", "" + workFilter.getPriority());
                    }
                    if (workFilter.getStartTime() != null) {
                        requestUrlBuilder.appendQueryParameter("startTime", "" + DateFormatter.format(workFilter.getStartTime()));
                    }
                    if (workFilter.getEndTime() != null) {
                        requestUrlBuilder.appendQueryParameter("endTime", "" + DateFormatter.format(workFilter.getEndTime()));
                    }
                }
            }

            return requestUrlBuilder.build().toString();
        }

        /**
         * Runs off the main thread, so every toast is posted through runOnUiThread. It posts the
         * request JSON, stores the URL, request and response in ApiResponseStore, then imports the
         * response in order. A parse error or a response that is not a JSON object returns null
         * with one toast, and a network error returns null with another.
         */
        protected Long fetchPreviousWorks(String... params) {
            prefs = SettingsCache.getInstance(appContext);
            try {
                String serverWorksUrl;
                if (activity != null) {
                    serverWorksUrl = buildRequestUrl(params[0]);
                } else {
                    serverWorksUrl = null;
                }
                if (serverWorksUrl == null) {
                    return null;
                }
                ApiResponseStore responseStore = ApiResponseStore.getInstance(appContext);
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(appContext);

                okhttp3.Request req;
                // Advanced search posts the filter JSON. If that JSON cannot be built, the task
                // returns 0 rather than null, so onFetchComplete still restarts the loader.
                if (advancedFilters != null) {
                    responseStore.saveResponse("fetch_previous_adv_works_url", serverWorksUrl);
                    String jsonString = AppUtils.buildAdvancedSearchJson(advancedFilters, appContext);
                    if (jsonString == null) {
                        return 0L;
                    }
                    String processedUrl = AppUtils.resolveUrl(serverWorksUrl, jsonString);
                    responseStore.saveResponse("fetch_previous_adv_works_request_json", jsonString);
                    okhttp3.RequestBody reqBody = okhttp3.RequestBody.create(jsonMediaType, jsonString);
                    req = new okhttp3.Request.Builder().post(reqBody).url(processedUrl).build();
                } else {
                    responseStore.saveResponse("fetch_previous_works_url", serverWorksUrl);
                    String requestJson = AppUtils.getRequestJson(appContext);
                    String processedUrl = AppUtils.resolveUrl(serverWorksUrl, requestJson);
                    okhttp3.RequestBody reqBody = okhttp3.RequestBody.create(jsonMediaType, requestJson);
                    req = new okhttp3.Request.Builder().post(reqBody).url(okhttp3.HttpUrl.parse(processedUrl)).build();
                    responseStore.saveResponse("fetch_previous_works_request_json", requestJson);
                }

                // The call blocks until the body is read. The body is stored in ApiResponseStore
                // even if it later fails to parse.
                String responseJson = client.newCall(req).execute().body().string();
                responseStore.saveResponse("fetch_previous_works_response_json", responseJson);

                Object nextValue = new JSONTokener(responseJson).nextValue();
                if (!(nextValue instanceof JSONObject)) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return null;
                }
                // The offset advances by one page only after the response proves to be a JSON
                // object, so a failed or unexpected response requests the same page next time.
                pageOffset = pageOffset + 10;
                JSONObject responseObject = (JSONObject) nextValue;
                FormListParser formListParser = new FormListParser(appContext);
                // Forms are parsed only when the forms key holds an object.
                if (responseObject.opt("forms") instanceof JSONObject) {
                    formListParser.parse(responseJson, false);
                }

                // Customers, territories and anniversary events are imported before the works, and
                // statuses and sharing mappings after them.
                AppUtils.importCustomers(AppUtils.getJsonArray(responseObject, "customers"), customerDao, appContext, false, false,
                        customerTagRepository, false, null, anniversaryDao);
                AppUtils.saveTerritories(AppUtils.getJsonArray(responseObject, "territories"), appContext, territoryDao);
                AppUtils.importAnniversaryEvents(AppUtils.getJsonArray(responseObject, "anniversaryEvents"), appContext, anniversaryDao);
                AppUtils.parseWorks(AppUtils.getJsonArray(responseObject, "works"), pendingWorks, appContext);
                // Works without a cached flag are marked cached before saving. When save returns a
                // positive value, the work's old sharing mappings are deleted, and the mappings in
                // this response are saved afterwards, so they replace the old ones rather than
                // adding to them.
                for (Work work : pendingWorks) {
                    if (work.getCached() == null) {
                        work.setCached(Boolean.valueOf(true));
                    }
                    if (worksDao.save(work, null, false) > 0) {
                        workSharingDao.deleteByRemoteWorkId(work.getRemoteId());
                    }
                }
                AppUtils.saveWorkStatuses(AppUtils.getJsonArray(responseObject, "workStatus"), appContext, workStatusDao, null);
                AppUtils.saveWorkSharingMappings(AppUtils.getJsonArray(responseObject, "workSharingMappings"), appContext, workSharingDao);

                // An empty page tells the user that no older works remain on the server.
                int count = pendingWorks != null ? pendingWorks.size() : 0;
                if (count <= 0 && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "There are no more old " + workLabelPlural.toLowerCase()
                                    + " on the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // The last work's remote id becomes lastFetchedWorkId once the fetch completes.
                if (pendingWorks.size() > 0) {
                    return pendingWorks.get(pendingWorks.size() - 1).getRemoteId();
                }
                return null;
            } catch (JSONException | ParseException e) {
                Log.e("WorksFragment", "Failed to parse fetched works", e);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }
        }

        /**
         * Runs on the main thread. A non-null id restarts loader 0, so the list picks up the
         * stored works through onWorksLoaded.
         */
        protected void onFetchComplete(Long remoteWorkId) {
            super.onPostExecute(remoteWorkId);
            if (activity == null) {
                return;
            }
            if (remoteWorkId != null) {
                activity.getSupportLoaderManager().restartLoader(0, null, activity);
                lastFetchedWorkId = remoteWorkId;
            }
            activity.hideProgress();
            if (loadMoreButton != null && advancedFilters != null && advancedFilters.size() > 0) {
                loadMoreButton.setVisibility(View.VISIBLE);
            }
            if (loadMoreFooter != null && advancedFilters != null && advancedFilters.size() > 0) {
                loadMoreFooter.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The AsyncTask entry points pass on to the typed methods above. The raw Object types come
         * from extending AsyncTask without type arguments.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPreviousWorks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFetchComplete((Long) o);
        }
    }
}
