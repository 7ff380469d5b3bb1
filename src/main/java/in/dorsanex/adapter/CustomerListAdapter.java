/*
 * Binds customer cursor rows into RecyclerView cards and handles each row's lock, check-in,
 * add-activity and summary buttons. The card body comes from a text layout setting made of tags
 * such as <1> or <F3>. Each new view holder turns that setting into rows of text views, and each
 * text view keeps its template text and its tag list. bindRow fills every tag through
 * resolveValue, sets the checkboxes and buttons the current mode needs, and adds a map marker
 * through static fields shared with CustomersActivity. Most settings are read into fields once, at
 * construction. Action views carry the customer id as a tag, so a recycled holder's listeners act
 * on the row it currently shows.
 */
package in.dorsanex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.CustomerActivitiesRouteHistoryActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.a.OnResultListener;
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
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Cursor columns are read by fixed position. Column 0 is the id, 1 the name, 2 the type id and 3
 * is handed to the address link. Column 5 is a distance in metres, and 7 to 15 plus 19 are joined
 * as the address, with 14 and 15 read as latitude and longitude. Column 16 is the lock flag text
 * and 17 the id of the employee holding the lock. A query that orders its columns differently
 * binds the wrong values.
 */
public class CustomerListAdapter extends CursorRecyclerAdapter implements OnResultListener {
    /**
     * Assigned through setItemClickListener. While it is null, card clicks do nothing.
     */
    public OnItemClickListener itemClickListener;
    /**
     * Assigned directly by callers. While it is null, the holder's checkbox handler ignores every
     * change.
     */
    public OnItemCheckedListener itemCheckListener;
    private Context context;

    private List<CustomerType> customerCategories;
    /**
     * Written at the end of every bindRow, so it holds the item view of the row bound most
     * recently.
     */
    private View currentItemView;
    private DayPlannerDao dayPlannerDao;
    /**
     * Always this adapter. It is handed to the check-in and check-out dialogs as their result
     * listener.
     */
    private OnResultListener changeListener;
    /**
     * Screen mode compared throughout: pick, pickFromReports, add_day_planer,
     * pick_multi_customers, add_customers_to_route_plan, view_day_planer, viewRoutePlan or
     * sync_pending. A null mode takes the plain-list path, with action buttons shown.
     */
    private String mode;
    /**
     * When this is true and working is false, every action shows a start-work toast instead of
     * running.
     */
    boolean startWorkMandatory;
    private Long dayPlanId;
    private Long routeId;
    private SettingsCache preferenceManager;
    /**
     * Decides whether holders show the lock button and which weight sum the action row gets.
     */
    private final boolean customerLockEnabled;
    /**
     * Read once at construction, so starting work afterwards is only seen by a new adapter.
     */
    boolean working;
    private CheckInLocationStore checkInLocationStore;

    /**
     * Zero, which covers an empty or null type list, gives every row the uncategorized label
     * without looking up a name.
     */
    private int customerCategoryCount;
    private TerritoryDao territoryDao;
    private CustomerTypeDao categoryManager;
    private final boolean compactMode;
    private CustomerRepository customerManager;
    /**
     * Number of layout lines. Each holder's buildMobileLayout writes it and bindRowFields walks
     * that many rows, which holds because every holder parses the same mobileLayout.
     */
    private int cursorRowCount;
    private LocationsDao locationsDao;
    private Long employeeId;
    private FieldsDao formValueManager;
    private FormSpecDao formSpecDao;
    /**
     * Template of the card body: lines split by a literal backslash-r-backslash-n, cells within a
     * line split by "|", and tags in angle brackets.
     */
    private String mobileLayout;
    /**
     * Passed to every form-field lookup in resolveValue.
     */
    private Long defaultLocationId;
    /**
     * When true, the distance text is hidden on every bind.
     */
    private boolean distanceHidden;
    private long sortOrder;
    /**
     * When false, a completed day-plan checkbox is disabled, and unchecking it is blocked in the
     * holder's handler.
     */
    private final boolean incompleteCustomerInDayPlan;
    private DayPlanCustomerStatusDao dayPlanManager;
    /**
     * When true, an incomplete day-plan checkbox is disabled, and checking it is blocked in the
     * holder's handler.
     */
    private final boolean checkInToCompleteDayPlan;
    /**
     * When false, no layout row is ever hidden, even when all its cells come out empty.
     */
    boolean removeBlankLines;
    private CustomerStatusRepository customerStatusRepository;
    private boolean formVisible;
    private boolean workVisible;
    private boolean jobVisible;
    /**
     * Value 1 reorders the action views in each new holder.
     */
    private int swapButtonMode;
    static Handler uiHandler = new Handler();
    /**
     * The same object as context. When it is a CustomersActivity, the intent opened from a map
     * marker is tagged with that parent.
     */
    Context parentContext;

    /**
     * Every holder constructor overwrites it from settings, and bindLockAndButtons reads it to
     * show or hide the summary button.
     */
    private boolean summaryViewEnabled = false;

    /**
     * Fetches the singleton stores and caches settings in fields. Because these values are read
     * only here, a later settings change applies only to a new adapter.
     */
    public CustomerListAdapter(Context context, Cursor cursor, String mode, Long dayPlanId, boolean compactMode, Long routeId) {
        super(context, cursor);

        this.context = context;
        this.mode = mode;
        this.changeListener = this;


        this.dayPlanId = dayPlanId;
        dayPlanManager = DayPlanCustomerStatusDao.getInstance(context);
        dayPlannerDao = DayPlannerDao.getInstance(context);
        territoryDao = TerritoryDao.getInstance(context);
        categoryManager = CustomerTypeDao.getInstance(context);
        preferenceManager = SettingsCache.getInstance(context);
        customerManager = CustomerRepository.getInstance(context);
        checkInLocationStore = CheckInLocationStore.getInstance(context);
        locationsDao = LocationsDao.getInstance(context);
        formValueManager = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        customerStatusRepository = CustomerStatusRepository.getInstance(context);
        // The category list is taken once. customerCategoryCount below is zero when the list is
        // null or empty.
        customerCategories = categoryManager.getCustomerTypes();
        startWorkMandatory = preferenceManager.getBoolean("startWorkMandatoryForActivities", false);
        working =  preferenceManager.getBoolean("working",false);
        removeBlankLines = preferenceManager.getBoolean("removeBlankLines", true);
        incompleteCustomerInDayPlan = preferenceManager.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = preferenceManager.getBoolean("checkInToCompleteDayPlan", false);
        customerLockEnabled = preferenceManager.getBoolean("enableCustomerLock", true);
        this.compactMode = compactMode;
        if (customerCategories == null) {
            customerCategoryCount = 0;
        } else {
            customerCategoryCount = customerCategories.size();
        }
        employeeId = preferenceManager.getLongOrNull("employeeId");
        mobileLayout = preferenceManager.getString("customerMobileLayout");
        // An empty setting, or one holding only two quote characters, falls back to three lines.
        // They hold the name, then the mobile number, then the address parts on one line. The line
        // breaks are literal backslash-r-backslash-n text, which buildMobileLayout turns into real
        // newlines.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            String defaultLayout = "\"<1>\\r\\n"+ "<12>\\r\\n"
                    + "<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
            mobileLayout = defaultLayout;
        }
        defaultLocationId = formSpecDao.getLatestIdByPurpose(4);
        sortOrder = preferenceManager.getLong("customerSortOrderForDayPlan", 0L);
        // A sortOrder of 0 shows distances and any other value hides them, until
        // setSortedByDistance overrides the choice.
        distanceHidden = (sortOrder == 0) ? false : true;
        formVisible = preferenceManager.getBoolean("formActivityVisibility",true);
        workVisible = preferenceManager.getBoolean("workActivityVisibility",true);
        jobVisible = preferenceManager.getBoolean("jobActivitiyVisibility",true);
        this.routeId = routeId;
        parentContext = context;

    }

    /**
     * Sets the four edit_margin dimension resources on the given params and returns the same
     * object, so it can wrap a constructor call inline.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {
        Resources r = context.getResources();

        int marginLeft = r.getDimensionPixelSize(R.dimen.edit_margin_left);
        int marginRight = r.getDimensionPixelSize(R.dimen.edit_margin_right);
        int marginTop = r.getDimensionPixelSize(R.dimen.edit_margin_top);
        int marginBottom = r.getDimensionPixelSize(R.dimen.edit_margin_bottom);
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;

        return params;
    }

    /**
     * Joins the non-null address columns with ", ", skipping null columns. For example, street
     * "Main St", area "Ward 4" and coordinates 12.9 and 77.5 give "Main St, Ward 4, \n12.9, 77.5".
     */
    private String joinRowValues(Cursor cursor) {
        List<String> rowDetails = new ArrayList<String>();
        if (!cursor.isNull(7)) {
            rowDetails.add(cursor.getString(7));
        }
        if (!cursor.isNull(8)) {
            rowDetails.add(cursor.getString(8));
        }
        if (!cursor.isNull(9)) {
            rowDetails.add(cursor.getString(9));
        }
        if (!cursor.isNull(19)) {
            rowDetails.add(cursor.getString(19));
        }
        if (!cursor.isNull(10)) {
            rowDetails.add(cursor.getString(10));
        }
        if (!cursor.isNull(11)) {
            rowDetails.add(cursor.getString(11));
        }
        if (!cursor.isNull(12)) {
            rowDetails.add(cursor.getString(12));
        }
        if (!cursor.isNull(13)) {
            rowDetails.add(cursor.getString(13));
        }
        if (!cursor.isNull(14)) {
            // Column 14 gets a leading newline, so the coordinates after it land on a second line
            // of the joined text.
            rowDetails.add("\n" + cursor.getString(14));
        }
        if (!cursor.isNull(15)) {
            rowDetails.add(cursor.getString(15));
        }
        String joinedRowValue = TextUtils.join(", ", rowDetails);
        return joinedRowValue;
    }

    /**
     * Fills the cells that buildMobileLayout created for this holder. Each cell's template has its
     * tags replaced with the row's values, rows whose cells are all blank are hidden, and the
     * distance line is set.
     */
    private void bindRowFields(Cursor cursor, CustomerViewHolder viewHolder) {
        ArrayList<String> selectors;

        LinearLayout rowsLayout = (LinearLayout) viewHolder.rootLayout.findViewById(R.id.rows_layout_id);
        String displayValue;
        String itemTag;
        LinearLayout innerlayout;

        // The form id and customer id are passed to resolveValue for every tag in the row.
        Long cursorFormId = cursor.getLong(cursor.getColumnIndexOrThrow("local_form_id"));
        Long customerId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        for (int i = 0; i < cursorRowCount; i++) {

            // Rows and cells are found by the same computed ids that buildMobileLayout gave them.
            // The cell lookup searches inside the row's layout only, so equal ids in different
            // rows do not clash.
            innerlayout = (LinearLayout) rowsLayout.findViewById(2131297572 + i + 180);
            // The row's tag holds its cell count, stored when the layout was built.
            int childCount = (int) innerlayout.getTag();
            boolean isEmpty = true;

            for (int j = 0; j < childCount; j++) {

                TextView itemTextView = (TextView) innerlayout.findViewById(2131297083 + i + j);
                // The cell's plain tag is its template text, for example "<5> <6>". Each tag in
                // the selector list is then replaced by its resolved value.
                displayValue = (String) itemTextView.getTag();
                selectors = (ArrayList<String>) itemTextView.getTag(R.id.item_selectors_id);
                boolean isEditable = false;
                if (selectors != null && selectors.size() > 0) {
                    for (String tagExtracted : selectors) {
                        // Each tag costs a separate resolveValue call, which for customer tags
                        // means a repository lookup per tag per bind.
                        itemTag = resolveValue(tagExtracted, customerId, cursorFormId);
                        // A cell containing any address tag gets the address link set up below.
                        if(isColumnTag(tagExtracted))
                            isEditable = true;
                        displayValue = displayValue.replace(tagExtracted, itemTag);
                    }
                }
                if (itemTextView != null) {
                    // Only a cell whose text after substitution is exactly empty counts as blank.
                    // "<1>" with no name is blank, but "<5> <6>" with both values empty keeps its
                    // space and so keeps the row visible.
                    if (!TextUtils.isEmpty(displayValue) || !removeBlankLines) {
                        isEmpty = false;
                    }

                    itemTextView.setText(displayValue);

                    if (isEditable) {
                        // The link address is rebuilt from the cursor columns, not from the cell
                        // text. A coordinate stays null when its column text is empty.
                        String fullAddress = joinRowValues(cursor);
                        String latitudeValue = cursor.getString(14);
                        String longitudeValue = cursor.getString(15);
                        Double latitude = null;
                        Double longitude = null;
                        if (!TextUtils.isEmpty(latitudeValue)) {
                            latitude = Double.parseDouble(latitudeValue);
                        }
                        if (!TextUtils.isEmpty(longitudeValue)) {
                            longitude = Double.parseDouble(longitudeValue);
                        }

                        // The link is set only when work has started or is not required, and never
                        // in the pick and pickFromReports modes.
                        if (((startWorkMandatory && working)||(!startWorkMandatory)) && (mode == null || (mode != null && !mode.equals("pick") && !"pickFromReports".equals(mode)))) {
                            AppUtils.setAddressLink(context, itemTextView, fullAddress, cursor.getString(3), latitude, longitude, !TextUtils.isEmpty(fullAddress));
                        }

                    }
                }
            }
            // Visibility is set both ways because holders are recycled, and a row hidden for one
            // customer may need to show for the next.
            if (isEmpty && innerlayout != null)
                innerlayout.setVisibility(View.GONE);
            else if (innerlayout != null)
                innerlayout.setVisibility(View.VISIBLE);
        }
        // Column 5 holds metres, so a value of 2345 shows as "2.3 km". When the column is null,
        // the view is still made visible but keeps its previous text.
        if (distanceHidden) {
            viewHolder.distanceText.setVisibility(View.GONE);
        } else {
            if (!cursor.isNull(5)) {
                float distance = cursor.getFloat(5);
                viewHolder.distanceText.setText(String.format("%.1f km", distance / 1000));
            }
            viewHolder.distanceText.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Tags every action view with the customer id. The click listeners are recreated on every bind
     * and read the id from the clicked view, so the lock state and buttons match the customer now
     * in this recycled holder.
     */
    private void bindLockAndButtons(Cursor cursor, CustomerViewHolder viewHolder, Long customerId) {
        // Exceptions anywhere in this binding are caught and dropped, so the row keeps whatever
        // state was set before the throw.
        try{
            viewHolder.lockLayout.setTag(customerId);
            viewHolder.summaryLayout.setTag(customerId);
            viewHolder.addLayout.setTag(customerId);
            viewHolder.checkInLayout.setTag(customerId);
            viewHolder.customerCard.setTag(customerId);

            // Enabled state and the locked_by flag are reset first, because a recycled holder may
            // carry another customer's values.
            viewHolder.lockLayout.setEnabled(true);
            viewHolder.addLayout.setTag(R.id.locked_by, false);

            Boolean lockedState = null;
            // Boolean.parseBoolean is true only for the text "true", ignoring case. Any other
            // text, such as "1", counts as unlocked.
            if (!cursor.isNull(16)) {
                lockedState = Boolean.parseBoolean(cursor.getString(16));
            }
            // Without a stored employee id the lock button is disabled and keeps the icon and
            // action tag it already had.
            if (null != employeeId) {
                if (lockedState != null && lockedState) {
                    Long lockedByeid = null;
                    if (!cursor.isNull(17)) {
                        lockedByeid = cursor.getLong(17);
                    }
                    // When another employee holds the lock, the action tag becomes the
                    // locked-by-other text and addLayout is flagged, so its click only shows a
                    // toast.
                    if (!AppUtils.areEqual(employeeId, lockedByeid)) {
                        viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        viewHolder.lockedIcon.setImageResource(R.drawable.lock);
                        viewHolder.lockedIcon.setEnabled(false);
                        viewHolder.lockLayout.setEnabled(true);
                        viewHolder.addLayout.setEnabled(true);
                        viewHolder.addLayout.setTag(R.id.locked_by, true);
                    } else {
                        viewHolder.lockedIcon.setImageResource(R.drawable.lock);
                        viewHolder.lockedIcon.setEnabled(true);
                        viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                    }
                } else {
                    viewHolder.lockedIcon.setImageResource(R.drawable.unlock);
                    viewHolder.lockedIcon.setEnabled(true);
                    viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                viewHolder.lockLayout.setEnabled(false);
            }

            // summaryViewEnabled was last written by a holder constructor from the
            // customerSummaryViewEnabled setting.
            if (summaryViewEnabled)
                viewHolder.summaryLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.summaryLayout.setVisibility(View.GONE);
            viewHolder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long cid = (Long) view.getTag();
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, CustomerSummaryActivity.class);
                        intent.putExtra("_id", cid);
                        context.startActivity(intent);
                    }
                }
            });
            // Branches on the action text stored on the clicked view. An unlock action asks for
            // confirmation and a locked-by-other action only shows a toast. A lock action first
            // calls hasReachedLockLimit and shows the maximum-reached toast when it returns false.
            // Any other text does nothing.
            viewHolder.lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Long customerId = (Long) view.getTag();
                    String customer = customerManager.getCustomerNameById(customerId);
                    String message;
                    // The icon is found inside the clicked view so the dialog can change it in
                    // place after confirmation.
                    ImageView icon = (ImageView) view.findViewById(R.id.lockedStateBtn);
                    String currentAction = (String) view.getTag(R.id.lock_action);
                    String positiveButton = "Unlock";
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (currentAction.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                        message = "Do you want to really unlock " + customer + "?";
                    } else if (currentAction.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                        Toast toast = Toast.makeText(context, R.string.locked_by_other_emp,
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    } else if (currentAction.equalsIgnoreCase(context.getString(R.string.lock))) {
                        if (!customerManager.hasReachedLockLimit()) {
                            Toast toast = Toast.makeText(context, R.string.max_lock_in_customers_reached,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        message = "Do you want to really lock " + customer + "?";
                        positiveButton = "Lock";
                    } else {
                        return;
                    }
                    showLockDialog(customerId, message, positiveButton, currentAction, icon, view);
                }
            });

            // Unlike the constructor's cached settings, these two are read on every bind.
            boolean addJob = preferenceManager.getBoolean("addJob",true);
            boolean addForm = preferenceManager.getBoolean("addForm",true);

            // The add button is hidden when all three activity kinds are invisible, or when
            // neither jobs nor forms may be added.
            if((!formVisible && !jobVisible && !workVisible) ||(!addJob && !addForm))
                viewHolder.addLayout.setVisibility(View.GONE);
            viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long cid =  (Long) view.getTag();
                    // The flag set above decides whether this click only reports that another
                    // employee holds the lock.
                    Boolean lockedby = (Boolean) view.getTag(R.id.locked_by);
                    if(lockedby!= null && lockedby ) {
                        Toast.makeText(context, R.string.locked_by_other_emp,Toast.LENGTH_SHORT).show();
                    }else{
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            openCustomer(cid.longValue());
                        }
                    }
                }
            });
            // The switch and its label follow the stored checkInCustomer setting. Only the row
            // whose id matches it shows checked, with the check-out label.
            if (!AppUtils.areEqual(customerId, preferenceManager.getLongOrNull("checkInCustomer"))) {
                viewHolder.checkInSwitch.setChecked(false);
                viewHolder.checkInText.setText(R.string.check_in);
            } else {
                viewHolder.checkInSwitch.setChecked(true);
                viewHolder.checkInText.setText(R.string.check_out);
            }
            // Does nothing when location is off or canCheckIn refuses. Otherwise, with work
            // allowed, it picks a dialog from the switch state and passes this adapter as
            // listener, whose onResult rebinds all rows.
            viewHolder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwitchCompat checkinoutButton = (SwitchCompat) view.findViewById(R.id.checkinoutButton);
                    Long cid = (Long) view.getTag();
                    if (AppUtils.isLocationEnabled(context)) {
                        Long checkedinCustId = preferenceManager.getLongOrNull("checkInCustomer");
                        // A missing setting reads as 0, so previousCustomer is only used after
                        // checkedinCustId is confirmed non-null.
                        Customer previousCustomer = customerManager.getCustomer(Long.valueOf(preferenceManager.getLong("checkInCustomer", 0L)));
                        if(!AppUtils.canCheckIn(checkedinCustId,context,null,cid)){
                            return;
                        }
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!checkinoutButton.isChecked()) {
                                // Checking in while a different customer is checked in opens a
                                // dialog that names both: check out of the previous one and check
                                // in to this one.
                                if (checkedinCustId != null && previousCustomer != null && !AppUtils.areEqual(checkedinCustId, cid)) {
                                    String message = context.getString(R.string.check_out_of) + " " + previousCustomer.getName() + " " + context.getString(R.string.check_in_to) + " " + customerManager.getCustomer(cid).getName();
                                    AppUtils.showCheckInDialog((Activity) context, changeListener, message, cid, null, 2200);
                                } else {
                                    String message = context.getString(R.string.check_in_dialog) + " " + customerManager.getCustomer(cid).getName();
                                    AppUtils.showCheckInDialog((Activity) context, changeListener, message, cid, null, 1202);
                                }
                            } else {
                                // A checked switch means this customer is the checked-in one, so
                                // the click offers check-out.
                                String message = context.getString(R.string.check_out_dialog) + " " + customerManager.getCustomer(cid).getName();
                                AppUtils.showCheckOutDialog((Activity) context, changeListener, message, cid, null, 4200);
                            }
                        }
                    }
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Marks the customer dirty and saves it. A null or 0 id, or a customer that is not found, is
     * ignored. It runs before a customer is opened and before the lock dialog appears, whichever
     * button the user then presses.
     */
    private void resetCustomerState(Long cid){
        if (cid != null && cid != 0) {
            Customer customer = customerManager.getCustomer(cid);
            if(customer!=null) {
                customer.setDirty(true);
                customerManager.saveCustomer(customer, null);
            }
        }
    }

    // Fields for which the row text is set up with the customer's address and coordinates.
    private boolean isColumnTag(String rawTag) {
        // The tag name is the text between the first "<" and the first ">". "<22>" gives "22" and
        // returns true, while "<F7>" gives "F7" and returns false.
        if (!TextUtils.isEmpty(rawTag)) {
            String tagNameExtracted = rawTag.substring(rawTag.indexOf("<", 0) + 1, rawTag.indexOf(">", 0));
            switch (tagNameExtracted) {
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "10":
                case "11":
                case "22":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }


    /**
     * Collects every <...> tag in one cell's text, in order, as the selector list stored on that
     * cell.
     */
    private ArrayList<String> extractTags(String mobileLayout) {
        ArrayList<String> selectors;

        if (mobileLayout.contains("<")) {
            selectors = new ArrayList<String>();
            int itemStart = 0;
            int itemEnd = 0;
            boolean run = true;
            while (true) {
                // Each "<" is paired with the first ">" after it. The "<" search starts at 0 on the
                // first pass and one past its previous hit afterwards. For example, "<1> <12>"
                // yields ["<1>", "<12>"]. The loop ends once no further "<" is found.
                itemStart = mobileLayout.indexOf("<", itemStart + (run ? 0 : 1));
                // If a "<" has no ">" after it, nothing is added and the next pass searches past
                // that "<".
                itemEnd = mobileLayout.indexOf(">", itemStart);
                run = false;
                if (itemStart > -1 && itemEnd > -1) {
                    selectors.add(mobileLayout.substring(itemStart, itemEnd + 1));
                }
                if (itemStart <= -1) {
                    break;
                }
            }
            return selectors;
        }
        // Text with no "<" gives null, and bindRowFields then shows the cell as literal text.
        return null;
    }

    /**
     * Adds this row's customer as a marker on the map held in CustomersActivity's static fields,
     * keeps a short list of recent markers and refits the camera. It runs for every bound row, but
     * only outside the customers fragment and when loadMap is set.
     */
    private void showCustomersOnMap(Cursor cursor) {
        String marker_pop_up_details = null;
        String customerName = cursor.getString(1);
        String cdistance = null;
        if (!preferenceManager.getBoolean("isCustomersFragment", false)) {
            if (preferenceManager.getBoolean("loadMap", false)) {
                // The marker title is the name followed by a bracketed distance, for example "(2.3
                // km)" for 2345 metres, or "(N/A)" when the column is null.
                if (cursor.isNull(5)) {
                    cdistance = "(N/A)";
                } else {
                    float Ncustomerdistance = cursor.getFloat(5);
                    cdistance = "(" + String.format("%.1f km", Ncustomerdistance / 1000) + ")";
                }
                marker_pop_up_details = customerName + cdistance;
                Long mcid = cursor.getLong(0);
                Double m_lat = cursor.getDouble(14);
                Double m_lang = cursor.getDouble(15);
                // A latitude of exactly 0 counts as no location. No marker is added, but the
                // camera below still fits the existing markers.
                if (m_lat != null && m_lang != null && m_lat != 0) {
                    if (m_lang != null) {
                        LatLng mlatlng = new LatLng(m_lat, m_lang);
                        // Without a map this returns before the camera step.
                        if (CustomersActivity.googleMap == null) {
                            return;
                        }
                        final BitmapDescriptor green_custom_icon = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .title(marker_pop_up_details)
                                .position(mlatlng)
                                .icon(green_custom_icon);
                        Marker marker = CustomersActivity.googleMap.addMarker(markerOptions);
                        // The size is compared before and after the add, so the marker counts as
                        // recent only when its title was actually added. The two sizes differ only
                        // if markerTitles accepted the title, which a collection that rejects
                        // duplicates does not.
                        int len = CustomersActivity.markerTitles.size();
                        CustomersActivity.markerTitles.add(marker_pop_up_details);
                        if (len != CustomersActivity.markerTitles.size()) {
                            CustomersActivity.recentMarkers.add(marker);
                            CustomersActivity.recentMarkerCount++;
                        }
                        // Once there are more than five recent markers, the oldest one is removed
                        // from the map and from the recent list. The first title in markerTitles'
                        // iteration order is removed and the count goes down by one.
                        if (CustomersActivity.recentMarkerCount > 5) {
                            LinkedList<String> linkedList = new LinkedList<>(CustomersActivity.markerTitles);
                            if (CustomersActivity.recentMarkers.size() > 0) {
                                CustomersActivity.recentMarkers.get(0).remove();
                                CustomersActivity.recentMarkers.remove(0);
                                String name = linkedList.get(0);
                                CustomersActivity.markerTitles.remove(name);
                                CustomersActivity.recentMarkerCount--;
                            }
                        }
                        String Marker_ID = marker.getId();
                        // Marker ids map to local customer ids so one shared info-window listener
                        // can find the customer for any marker.
                        CustomersActivity.markerCustomerIds.put(Marker_ID, mcid);
                        CustomersActivity.markers.add(marker);
                        // The listener is replaced on every bind, and the last one set serves all
                        // markers because it looks up the id of the marker that was tapped.
                        CustomersActivity.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                String isbn = marker.getId();
                                Long cuid = CustomersActivity.markerCustomerIds.get(isbn);
                                // A stored id of 0 opens nothing.
                                if (cuid.longValue() != 0) {
                                    Intent intent = new Intent(context, CustomerActivity.class);
                                    intent.putExtra("_id", cuid);
                                    if(parentContext instanceof CustomersActivity){
                                        intent.putExtra("myParentActivity", "CustomersActivity");
                                    }
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                }
                // The camera is refit to every marker in CustomersActivity.markers on every bind.
                // newLatLngBounds gets an explicit 25 by 25 pixel size and 5 pixels of padding.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (CustomersActivity.markers.size() != 0) {
                    for (Marker markerr : CustomersActivity.markers) {
                        builder.include(markerr.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    int width = 25;
                    int height = 25;
                    int padding = 5;
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    CustomersActivity.googleMap.animateCamera(cameraUpdate);
                }
            }
        }

    }

    /**
     * Inflates the card. The holder constructor then builds the layout rows and sets its
     * listeners.
     */
    public CustomerViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_customer, parent, false);
        CustomerViewHolder viewHolder = new CustomerViewHolder(view);
        return viewHolder;
    }

    /**
     * Turns one tag into display text. A tag containing "F" anywhere is a form field looked up by
     * its tag name, so "<F3>" looks up "F3" in the row's form with defaultLocationId. Other tags
     * are numbered customer attributes. An unknown number, a null attribute, an empty name or a
     * missing customer gives "".
     */
    public String resolveValue(String tag, Long customerId, Long cursorFormId) {
        Customer customer = null;
        if (!TextUtils.isEmpty(tag)) {
            String tagName = tag.substring(tag.indexOf("<", 0) + 1, tag.indexOf(">", 0));
            if (!tag.contains("F")) {
                if (TextUtils.isEmpty(tagName)) {
                    return "";
                }
                // The customer is fetched again on each call, so a cell with several tags loads
                // the same customer several times.
                customer = customerManager.getCustomer(customerId);
                if (customer == null) {
                    return "";
                }
                switch (tagName) {
                    case "2":
                        if (customer.getCode() == null) {
                            return "";
                        }
                        return customer.getCode();
                    case "1":
                        if (customer.getName() == null) {
                            return "";
                        }
                        return customer.getName();
                    case "3":
                        if (customer.getPhone() == null) {
                            return "";
                        }
                        return customer.getPhone();
                    case "4":
                        if (customer.getCity() == null) {
                            return "";
                        }
                        // An area X and city Y give "X, Y". A null city gives "" even when an area
                        // is set.
                        return (customer.getArea() == null ? "" : customer.getArea() + ", ") + customer.getCity();
                    case "5":
                        if (customer.getAddressLine1() == null) {
                            return "";
                        }
                        return customer.getAddressLine1();
                    case "6":
                        if (customer.getAddressLine2() == null) {
                            return "";
                        }
                        return customer.getAddressLine2();
                    case "7":
                        if (customer.getStreet() == null) {
                            return "";
                        }
                        return customer.getStreet();
                    case "8":
                        if (customer.getPinCode() == null) {
                            return "";
                        }
                        return customer.getPinCode();
                    case "23": {
                        // A null or 0 type id returns the fixed text "Uncategorized" rather than
                        // the string resource that bindRow uses.
                        Integer categoryId = customer.getCustomerTypeId();
                        if (categoryId != null && categoryId != 0) {
                            return categoryManager.getNameById(categoryId);
                        }
                        return "Uncategorized";
                    }
                    case "24":
                        if (customer.getTerritoryId() == null) {
                            return "";
                        }
                        return territoryDao.getNameById(customer.getTerritoryId());
                    case "9":
                        if (customer.getDistrict() == null) {
                            return "";
                        }
                        return customer.getDistrict();
                    case "10":
                        if (customer.getState() == null) {
                            return "";
                        }
                        return customer.getState();
                    case "11":
                        if (customer.getCountry() == null) {
                            return "";
                        }
                        return customer.getCountry();
                    case "22":
                        if (customer.getLandmark() == null) {
                            return "";
                        }
                        return customer.getLandmark();
                    case "12":
                        if (customer.getMobile() == null) {
                            return "";
                        }
                        return customer.getMobile();
                    case "13":
                        if (customer.getEmail() == null) {
                            return "";
                        }
                        return customer.getEmail();
                    case "14":
                        if (customer.getContactName() == null) {
                            return "";
                        }
                        return customer.getContactName();
                    case "15":
                        if (customer.getContactPhone() == null) {
                            return "";
                        }
                        return customer.getContactPhone();
                    case "16":
                        if (customer.getContactEmail() == null) {
                            return "";
                        }
                        return customer.getContactEmail();
                    case "17":
                        if (customer.getRemarks() == null) {
                            return "";
                        }
                        return customer.getRemarks();
                    case "18":
                        if (customer.getTaxId() == null) {
                            return "";
                        }
                        return customer.getTaxId();
                    case "19":
                        if (customer.getGstin() == null) {
                            return "";
                        }
                        return customer.getGstin();
                    case "20":
                        if (customer.getBankName() == null) {
                            return "";
                        }
                        return customer.getBankName();
                    case "21":
                        if (customer.getNickname() == null) {
                            return "";
                        }
                        return customer.getNickname();
                    default:
                        return "";
                }
            } else {
                // A null field value becomes "". A missing field falls through to the final "".
                FieldValue currentValue = formValueManager.getFieldWithDisplayValue(cursorFormId, tagName, defaultLocationId);
                if (currentValue != null) {
                    if (currentValue.getValue() == null) {
                        return "";
                    }
                    return currentValue.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Marks the customer dirty first, then opens route history in viewRoutePlan mode or the
     * customer options screen otherwise.
     */
    public void openCustomer(long customerId) {
        resetCustomerState(customerId);
        if (mode != null && mode.equals("viewRoutePlan")) {
            Customer customer = customerManager.getCustomer(customerId);
            Intent intent = new Intent(context, CustomerActivitiesRouteHistoryActivity.class);
            // Route history gets the customer's remote id and name together with this adapter's
            // routeId.
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerIdKey, customer.getRemoteId());
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, routeId);
            intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerNameKey, customer.getName());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            // The fillforcustomers action and the myParentActivity extra go to
            // CustomerOptionsActivity with the local customer id.
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId);
            intent.putExtra("myParentActivity", "CustomersActivity");
            context.startActivity(intent);
        }
    }

    /**
     * The cast holds because onCreateViewHolder only creates holders through createRowHolder.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindRow((CustomerViewHolder) holder, cursor);
    }

    /**
     * Binds one row in a fixed order: the type label, then the layout cells, then the
     * mode-specific controls. After that come the lock and action buttons for modes that are not
     * multi-pick, the sync icon, the pick-mode hiding and finally the map marker. The hiding step
     * runs after the button binding so it overrides the visibility set there.
     */
    public void bindRow(CustomerViewHolder viewHolder, Cursor cursor) {
        Long customerId = cursor.getLong(0);
        if (customerCategoryCount > 0) {
            String customerTypeName = categoryManager.getNameById(cursor.getInt(2));
            if (!TextUtils.isEmpty(customerTypeName)) {
                // The length check uses the trimmed name but the cut uses the original. A name
                // longer than 18 characters becomes its first 15 plus "...", so "Wholesale
                // Distributors" shows as "Wholesale Distr...".
                if (customerTypeName.trim().length() > 18)
                    customerTypeName = customerTypeName.substring(0, 15) + "...";
                viewHolder.typeText.setText(customerTypeName);
            } else {
                viewHolder.typeText.setText(context.getString(R.string.uncategorized));
            }
        } else {
            viewHolder.typeText.setText(context.getString(R.string.uncategorized));
        }
        bindRowFields(cursor, viewHolder);
        // Only pick and pickFromReports set the view button's visibility. Other modes leave
        // whatever the layout or an earlier bind set.
        if (mode != null && mode.equalsIgnoreCase("pick")) {
            viewHolder.viewButton.setVisibility(View.VISIBLE);
            viewHolder.viewButton.setTag(customerId);
        }else if(mode != null && mode.equalsIgnoreCase("pickFromReports")){
            viewHolder.viewButton.setVisibility(View.GONE);
        }
        // In the three multi-select modes the card becomes a checkbox row backed by
        // CustomersActivity.pickedCustomers, keyed by the id as a string, and the action buttons
        // are hidden.
        if (mode != null && mode.equalsIgnoreCase("add_day_planer") ||
                (((mode != null) && mode.equalsIgnoreCase("pick_multi_customers")) ||
                        (mode != null && mode.equalsIgnoreCase("add_customers_to_route_plan")))) {
            viewHolder.customerCard.setTag(customerId);
            viewHolder.pickCheck.setVisibility(View.VISIBLE);
            viewHolder.actionLayout.setVisibility(View.GONE);
            viewHolder.dayPlanCheck.setVisibility(View.GONE);
            // The tag is updated before setChecked, so a listener left from an earlier bind of
            // this recycled holder records the change under this row's id.
            viewHolder.pickCheck.setTag("" + customerId);
            Boolean pickState = CustomersActivity.pickedCustomers.get("" + customerId);
            viewHolder.pickCheck.setChecked((pickState != null && pickState == true));
            viewHolder.pickCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CustomersActivity.pickedCustomers.put((String) buttonView.getTag(), isChecked);
                }
            });
            // An already picked customer can only be unpicked in compact mode. An unpicked
            // customer is selectable once work is started or not required.
            if (pickState != null && pickState == true) {
                if (compactMode) {
                    viewHolder.pickCheck.setEnabled(true);
                } else {
                    viewHolder.pickCheck.setEnabled(false);
                }
            } else {
                viewHolder.pickCheck.setEnabled(!startWorkMandatory || working);
            }
        } else {
            if (mode != null && mode.equalsIgnoreCase("view_day_planer")) {
                viewHolder.pickCheck.setVisibility(View.GONE);
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.dayPlanCheck.setVisibility(View.VISIBLE);
                viewHolder.dayPlanCheck.setTag("" + customerId);
                // The completed flag comes from this dayPlanId's status for the customer. A
                // missing status or a null flag counts as incomplete.
                DayPlanCustomerStatus customerStatus = dayPlanManager.getStatus(dayPlanId, customerId);
                if ((customerStatus != null) && (customerStatus.getCompleted() != null) && (customerStatus.getCompleted() == true)) {
                    viewHolder.dayPlanCheck.setChecked(true);
                    if (!incompleteCustomerInDayPlan) {
                        viewHolder.dayPlanCheck.setEnabled(false);
                    } else {
                        viewHolder.dayPlanCheck.setEnabled(true);
                    }
                } else {
                    viewHolder.dayPlanCheck.setChecked(false);
                    if (checkInToCompleteDayPlan) {
                        viewHolder.dayPlanCheck.setEnabled(false);
                    } else {
                        viewHolder.dayPlanCheck.setEnabled(true);
                    }
                }
            }else if (mode!=null && mode.equals("viewRoutePlan")){
                // Route plans show the checkbox only for customers with a visited record on this
                // route, found by remote id, and then it is checked and locked.
                viewHolder.pickCheck.setVisibility(View.GONE);
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.dayPlanCheck.setVisibility(View.GONE);
                viewHolder.dayPlanCheck.setTag("" + customerId);
                CheckInRecord record = customerStatusRepository.findByRouteAndCustomer(customerManager.getRemoteId(customerId), routeId);
                if(record!=null && record.isVisited()!=null && record.isVisited()) {
                    viewHolder.dayPlanCheck.setChecked(true);
                    viewHolder.dayPlanCheck.setVisibility(View.VISIBLE);
                    viewHolder.dayPlanCheck.setEnabled(false);
                }
            } else {
                viewHolder.pickCheck.setVisibility(View.GONE);
                viewHolder.dayPlanCheck.setVisibility(View.GONE);
                viewHolder.actionLayout.setVisibility(View.VISIBLE);

            }
            // Lock, summary, add and check-in buttons are bound in every mode except the three
            // multi-select modes.
            bindLockAndButtons(cursor, viewHolder, customerId);
        }

        // The sync-pending icon shows only in sync_pending mode, for customers still marked dirty.
        if (mode != null && mode.equalsIgnoreCase("sync_pending") && customerManager.getCustomer(customerId).isDirty())
            viewHolder.syncPendingIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.syncPendingIcon.setVisibility(View.GONE);

        // The pick modes hide every action control, including what bindLockAndButtons just made
        // visible.
        if(mode!=null && (mode.equals("pick")||"pickFromReports".equals(mode))){
            viewHolder.checkInLayout.setVisibility(View.GONE);
            viewHolder.addLayout.setVisibility(View.GONE);
            viewHolder.lockLayout.setVisibility(View.GONE);
            viewHolder.actionHorizontalLayout.setVisibility(View.GONE);
            viewHolder.actionLayout.setVisibility(View.GONE);
            viewHolder.distanceText.setVisibility(View.GONE);
            viewHolder.summaryLayout.setVisibility(View.GONE);
        }
        currentItemView = viewHolder.itemView;
        showCustomersOnMap(cursor);
    }

    public void setItemClickListener(OnItemClickListener customerClickListener) {
        this.itemClickListener = customerClickListener;
    }

    /**
     * Asks for confirmation, then locks or unlocks for this employee. The icon and action tag
     * change in place, without a rebind.
     */
    public void showLockDialog(final Long customerId, String message, String positiveBtn, final String currentAction, final ImageView icon, final View v) {
        // Runs before the dialog appears, so the customer is marked dirty even if the user
        // declines.
        resetCustomerState(customerId);
        new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("" + message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Records the lock click before acting on it.
                        AppUtils.trackEvent("actionClick","CustomerLock","From customers list",getClass().getSimpleName());
                        // The action text captured at click time picks the operation. After it
                        // runs, the view's action tag flips so the next click offers the opposite
                        // action.
                        if (currentAction.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerManager.lockCustomer(customerId, false, employeeId);
                            icon.setImageResource(R.drawable.unlock);
                            v.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (currentAction.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerManager.lockCustomer(customerId, true, employeeId);
                            icon.setImageResource(R.drawable.lock);
                            v.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        // The shared customers cache is refreshed after either change.
                        AppUtils.refreshCustomersCache(EffortApplication.getInstance().getApplicationContext());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Ignores its arguments and rebinds all rows. Each rebind reads checkInCustomer again, so
     * switches and labels show the new check-in state.
     */
    @Override
    public void onResult(String action, CheckInOutContinueOptionsDto extras, boolean isSuccess, boolean isCheckin, CurrentLocationCallback locationCallback) {
        notifyDataSetChanged();
    }

    /**
     * Stores the argument directly: true hides distances. It does not rebind, so only rows bound
     * later change.
     */
    public void setSortedByDistance(boolean b) {
        distanceHidden = b;
    }

    /**
     * Receives the clicked card view and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Receives the day-plan checkbox and its new state, once the holder's rules allow the change.
     */
    public interface OnItemCheckedListener {
        public void onItemChecked(View v, boolean isChecked);
    }

    /**
     * Delegates to createRowHolder, so every holder is a CustomerViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    /**
     * Holds one card's views and builds its layout rows. It acts as the card's click listener and,
     * in view_day_planer mode, as the day-plan checkbox listener.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final TextView distanceText;
        private final LinearLayout customerCard;
        public TextView typeText;
        public CheckBox dayPlanCheck;
        private LinearLayout rootLayout;
        private LinearLayout actionLayout;
        private LinearLayout actionHorizontalLayout;
        public CheckBox pickCheck;
        private LinearLayout lockLayout;
        private LinearLayout addLayout;
        public TextView lockText;
        public TextView checkInText;
        private LinearLayout checkInLayout;
        private LinearLayout summaryLayout;
        public ImageView lockedIcon;
        private ImageButton viewButton;
        private SwitchCompat checkInSwitch;
        private ImageView syncPendingIcon;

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

            // These settings are written into adapter fields by every new holder, so all holders
            // share the last value read.
            summaryViewEnabled = preferenceManager.getBoolean("customerSummaryViewEnabled", false);
            swapButtonMode = preferenceManager.getInt("swapCheckInAndAddActivityButtonInCustomers", 0);
            // Lock and summary both on give a weight sum of 4. Summary alone gives 3 and hides
            // lock. Lock off gives 2. Lock alone gives 3.
            if(customerLockEnabled && summaryViewEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4);
            } else if(summaryViewEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3);
            } else if(!customerLockEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2);
            } else {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3);
            }

            checkInLayout = (LinearLayout) itemView.findViewById(R.id.checkInLayout);
            checkInSwitch = (SwitchCompat) itemView.findViewById(R.id.checkinoutButton);

            // Each bringToFront call moves that view to the end of its parent's children, so in a
            // LinearLayout the views called last are placed last.
            if(swapButtonMode == 1) {
                lockLayout.bringToFront();
                summaryLayout.bringToFront();
                addLayout.bringToFront();
                summaryLayout.bringToFront();
            }

            distanceText = (TextView) itemView.findViewById(R.id.distanceTextView);
            // The layout rows are built before the remaining views are looked up, and they are
            // added to rootLayout.
            buildMobileLayout(rootLayout);
            lockText = (TextView) itemView.findViewById(R.id.lockCustomerTextView);
            checkInText = (TextView) itemView.findViewById(R.id.checkinCustomerTextView);
            pickCheck = (CheckBox) itemView.findViewById(R.id.pickCustomerCheck);
            dayPlanCheck = (CheckBox) itemView.findViewById(R.id.dayPlanComplete);
            typeText = (TextView) itemView.findViewById(R.id.customerTypeTextView);
            viewButton = (ImageButton) itemView.findViewById(R.id.viewCustomerButton);
            lockedIcon = (ImageView) itemView.findViewById(R.id.lockedStateBtn);
            // The starting enabled state follows the work rule; bindRow sets it again for the pick
            // and day-plan cases.
            if (startWorkMandatory && !working) {
                pickCheck.setEnabled(false);
                dayPlanCheck.setEnabled(false);
            } else {
                pickCheck.setEnabled(true);
                dayPlanCheck.setEnabled(true);
            }
            // The multi-select modes get their checkbox listener in bindRow instead. Only
            // view_day_planer routes the day-plan checkbox to this holder.
            if ((mode != null && mode.equalsIgnoreCase("add_day_planer")) ||
                    (((mode != null) && mode.equalsIgnoreCase("pick_multi_customers")) ||
                            (mode != null && mode.equalsIgnoreCase("add_customers_to_route_plan")))) {

            } else if (mode != null && mode.equalsIgnoreCase("view_day_planer")) {
                dayPlanCheck.setOnCheckedChangeListener(this);
            }

            customerCard.setOnClickListener(this);

        }

        /**
         * Parses mobileLayout into a vertical layout of rows, each a horizontal layout of
         * equal-weight text views that keep their template and tags. Any exception leaves
         * rootLayout without the rows layout.
         */
        private void buildMobileLayout(LinearLayout rootLayout) {
            try {


                LinearLayout topLayout;
                LinearLayout innerLayout;
                TextView layoutItem;

                topLayout = new LinearLayout(context);
                topLayout.setOrientation(LinearLayout.VERTICAL);
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                topLayout.setId(R.id.rows_layout_id);


                // Literal backslash-r-backslash-n text becomes a real newline before the text is
                // split into lines, and each line is trimmed.
                String layoutText = mobileLayout.replace("\\r\\n", "\n");
                String line;

                BufferedReader bufReader = new BufferedReader(new StringReader(layoutText));
                new ByteArrayOutputStream();
                List<String> layoutLines = new ArrayList<>();
                while ((line=bufReader.readLine()) != null)
                    layoutLines.add(line.trim());

                cursorRowCount = (layoutLines == null) ? 0 : layoutLines.size();
                for (int i = 0; i < cursorRowCount; i++) {
                    line = layoutLines.get(i);

                    innerLayout = new LinearLayout(context);
                    // The id is computed the same way bindRowFields computes it to find this row
                    // again.
                    innerLayout.setId(2131297572 + i + 180);
                    innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    innerLayout.setLayoutParams(applyMargins(layoutParams));

                    // "|" separates cells. "<1>|<3>" gives two cells with weight 1 each in a
                    // weight sum of 2, and the cell count is stored as the row's tag.
                    String layoutItems[] = line.split("\\|");
                    int layoutLineLength = layoutItems.length;
                    innerLayout.setWeightSum(layoutItems.length);
                    innerLayout.setTag((Integer) layoutItems.length);


                    for (int j = 0; j < layoutLineLength; j++) {

                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(10, 0, 12, 0);
                        String item = layoutItems[j];
                        // Quote characters are removed from each cell, so the default's leading
                        // and trailing quotes do not appear on screen.
                        if (!TextUtils.isEmpty(item))
                            item = item.replace("\"", "").trim();

                        layoutItem = new TextView(context);
                        // The cell id combines the row and column numbers. bindRowFields computes
                        // it the same way and looks it up only within this row.
                        layoutItem.setId(2131297083 + i + j);
                        layoutItem.setTag(item);
                        // The template and its tag list are stored once per holder and reused on
                        // every bind.
                        layoutItem.setTag(R.id.item_selectors_id, extractTags(item));
                        layoutItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        innerLayout.addView(layoutItem, layoutParams);
                    }
                    topLayout.addView(innerLayout);
                }

                rootLayout.addView(topLayout);

            } catch (Exception e) {
            }
        }

        /**
         * Forwards checkbox changes to itemCheckListener, except in view_day_planer mode. There,
         * checking when check-in is required to complete, or unchecking when incomplete customers
         * are not allowed, only disables the box. Because this listener is attached in the
         * constructor, setChecked calls in bindRow also reach this method.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (itemCheckListener != null) {
                if ((mode != null && mode.equalsIgnoreCase("view_day_planer")) &&
                        isChecked && checkInToCompleteDayPlan) {
                    buttonView.setEnabled(false);
                } else if ((mode != null && mode.equalsIgnoreCase("view_day_planer")) &&
                        !isChecked && !incompleteCustomerInDayPlan) {
                    buttonView.setEnabled(false);
                } else {
                    itemCheckListener.onItemChecked(buttonView, isChecked);
                }
            }

        }

        /**
         * Forwards card clicks with the current adapter position. During layout changes that
         * position can be RecyclerView.NO_POSITION.
         */
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
