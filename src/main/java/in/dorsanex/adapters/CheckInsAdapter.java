/*
 * Shows a day plan's customers and custom entities in one RecyclerView, with a single card layout
 * whose customer and entity sections are swapped per row by item kind (kind 1 is a customer). The
 * constructor reads feature flags and check-in ids from SettingsCache and keeps DAO singletons.
 * Each view holder builds text rows from the customer layout template, and bindViewHolder fills
 * them in. Click handlers read row ids back from view tags, then lock, open activities or show
 * check-in dialogs through AppUtils. The dialogs report to onResult, which redraws the whole list,
 * and customers with coordinates also get markers on the map held in CustomersActivity's static
 * fields.
 */
package in.dorsanex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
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
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomEntityOptionsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.ListItem;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySettings;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanCustomEntityStatusDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomEntities;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlanCustomEntityStatus;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.FieldValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnResultListener so that it can pass itself (through adapterListener) to the AppUtils
 * check-in and check-out dialogs. onResult ignores every argument and only calls
 * notifyDataSetChanged, so each row rebinds from the stored check-in state.
 */
public class CheckInsAdapter extends RecyclerView.Adapter implements OnResultListener {

    public EntityClickListener entityClickListener;
    public ItemClickListener itemClickListener;
    public EntityCheckListener entityCheckListener;
    public CustomerCheckListener customerCheckListener;
    /**
     * Recomputed on every add-activity click for an entity, from that entity spec's properties; it
     * is never read outside that click handler.
     */
    boolean enforceEntityCheckIn;
    CustomEntitySpecDao customEntitySpecDao;
    Context appContext;
    /**
     * Held by reference, not copied, and indexed by adapter position in bindViewHolder;
     * getItemCount treats a null list as empty.
     */
    ArrayList<ListItem> items;
    /**
     * Number of lines in the layout template, set by buildTemplateRows. Every holder is built from
     * the same template, so bindCustomerRows can use this one count for any holder's rows.
     */
    private int rowCount;
    /**
     * Day-plan completion rules that drive the checkbox enable state, both at bind time and in
     * CustomerViewHolder.onCheckedChanged. customerLockEnabled also decides whether the lock
     * button and its weight slot appear.
     */
    private final boolean incompleteCustomersInDayPlan,checkInToCompleteDayPlan,customerLockEnabled;
    boolean startWorkMandatory;
    /**
     * Read once in the constructor. The start-work gates in every click handler, and the
     * address-link decision, test this cached value rather than reading the setting again.
     */
    boolean isWorking;
    private Context context;
    private OnResultListener adapterListener;
    private CustomerRepository customerStore;
    private DayPlanCustomerStatusDao dayPlanCustomerStatusDao;
    private DayPlannerDao dayPlanStore;
    private FormSpecDao formSpecDao;
    private TerritoryDao territoryDao;
    private FieldsDao customEntityValueStore;
    private CustomerTypeDao categoryStore;
    private CustomEntityDao customEntityDao;
    private CustomEntitySettings entityPropertyStore;
    private DayPlanCustomEntityStatusDao dayPlanCustomEntityStatusDao;
    /**
     * Null when no employee id is stored. In that case bindCustomerActions disables the lock
     * button and leaves the lock-state tag unset.
     */
    private Long employeeId;
    private SettingsCache preferences;
    /**
     * Loaded once from dayPlanId. The check-in handlers read its local customer and entity id
     * lists to decide whether an item in this plan is already checked in.
     */
    private DayPlanner dayPlan;
    private Long dayPlanId;
    /**
     * Holds the result of getCustomerTypes. Only its size is used, copied into customerCount so
     * that a category name is looked up only when types exist.
     */
    private final List<CustomerType> customerList;
    /**
     * Quoted template in which each line is one text row, "|" separates columns, and tags such as
     * <1> or <F…> are replaced per customer in bindCustomerRows.
     */
    private String layoutTemplate;
    /**
     * The entity being bound. bindViewHolder sets it just before calling bindEntity and
     * bindEntityRow, which read it instead of taking it as a parameter.
     */
    private CustomEntities currentCustomEntity;
    private int customerCount;
    /**
     * Any nonzero sort order hides the distance label, because distanceHidden is derived from it
     * in the constructor.
     */
    private long sortOrder;
    boolean removeBlankLines;
    private boolean distanceHidden;
    private Long customEntityTypeId;
    private boolean formVisible, workVisible, jobVisible;
    /**
     * Set in each CustomerViewHolder constructor from settings. The value 1 makes the holder and
     * bindViewHolder reorder the lock, summary and add buttons.
     */
    private int swapButtonOrder;
    /**
     * Starts false and is overwritten from settings in every CustomerViewHolder constructor, so
     * bind code reads the value stored by the most recently created holder.
     */
    private boolean customerSummaryEnabled = false;
    /**
     * Static, so all adapter instances share it. It holds the position of the row that matches the
     * stored check-in, set in the constructor and again whenever such a row is bound.
     */
    public static int checkedPosition;
    /**
     * Raw id list strings taken from the day plan at click time and scanned by containsId.
     */
    private String checkedCustomerIds = "";
    private String checkedEntityIds = "";
    /**
     * Ids read from settings with default 0, which the check-in handlers treat as "nothing checked
     * in"; each handler reloads the other kind's id before using it.
     */
    private Long checkInCustomerId = (long) 0;
    private Long checkInEntityId = (long) 0;

    public CheckInsAdapter(Context context, ArrayList<ListItem> itemsList, Long dayPlanId) {
        items = itemsList;
        checkedPosition = 0;
        this.context = context;
        adapterListener = this;
        this.dayPlanId = dayPlanId;
        dayPlanCustomerStatusDao = DayPlanCustomerStatusDao.getInstance(context);
        dayPlanCustomEntityStatusDao = DayPlanCustomEntityStatusDao.getInstance(context);
        dayPlanStore = DayPlannerDao.getInstance(context);
        // The day plan is read before any click handler runs, because the customer and entity
        // check-in handlers call its id-list getters without a null check.
        dayPlan = dayPlanStore.getById(this.dayPlanId);
        territoryDao = TerritoryDao.getInstance(context);
        categoryStore = CustomerTypeDao.getInstance(context);
        preferences = SettingsCache.getInstance(context);
        entityPropertyStore = CustomEntitySettings.getInstance(context);
        customerStore = CustomerRepository.getInstance(context);
        customEntitySpecDao = CustomEntitySpecDao.getInstance(context);
        customEntityDao = CustomEntityDao.getInstance(context);
        customEntityValueStore = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        customerList = categoryStore.getCustomerTypes();
        isWorking = preferences.getBoolean("working", false);
        employeeId = preferences.getLongOrNull("employeeId");
        // getLong with default 0 here, so the position loop below compares against 0 when nobody
        // is checked in.
        checkInCustomerId = preferences.getLong("checkInCustomer", 0);
        checkInEntityId = preferences.getLong("checkInCustomEntity", 0);

        layoutTemplate = preferences.getString("customerMobileLayout");
        // An empty setting, or one holding only two quote characters, falls back to a default.
        // Through getCustomerField it gives three rows: name (<1>), phone (<12>), and then street,
        // area, landmark, locality, city, state, country, pin code and coordinates.
        if (TextUtils.isEmpty(layoutTemplate) || layoutTemplate.equalsIgnoreCase("\"\"")) {
            layoutTemplate = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        removeBlankLines = preferences.getBoolean("removeBlankLines", true);
        incompleteCustomersInDayPlan = preferences.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = preferences.getBoolean("checkInToCompleteDayPlan", false);
        customerLockEnabled = preferences.getBoolean("enableCustomerLock", true);
        if (customerList == null)
            customerCount = 0;
        else
            customerCount = customerList.size();
        sortOrder = preferences.getLong("customerSortOrderForDayPlan", 0);
        // Any nonzero sort order means rows are not sorted by distance, so the distance label is
        // hidden; setDistanceHidden can change this later.
        if (sortOrder != 0) {
            distanceHidden = true;
        } else {
            distanceHidden = false;
        }
        layoutTemplate = preferences.getString("customerMobileLayout");
        if (TextUtils.isEmpty(layoutTemplate) || layoutTemplate.equalsIgnoreCase("\"\"")) {
            layoutTemplate = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        // Passed to getFieldWithDisplayValue in resolveTemplateValue whenever a template token
        // names a custom field.
        customEntityTypeId = formSpecDao.getLatestIdByPurpose(4);
        formVisible = preferences.getBoolean("formActivityVisibility", true);
        workVisible = preferences.getBoolean("workActivityVisibility", true);
        jobVisible = preferences.getBoolean("jobActivitiyVisibility", true);
        appContext = context;
        // Scans all items and keeps the last index whose id matches the stored check-in for that
        // item's kind. Customers are compared with checkInCustomer and entities with
        // checkInCustomEntity; with no match checkedPosition stays 0.
        for (int i = 0; i < itemsList.size(); i++) {
            ListItem item = items.get(i);
            boolean checkIn = item.getKind() == 1 ? AppUtils.areEqual(checkInCustomerId, item.getId()) : AppUtils.areEqual(checkInEntityId, item.getId());
            if (checkIn) {
                checkedPosition = i;
            }
        }
    }

    /**
     * Mutates the given params in place and returns the same object, so a call can be nested
     * inside setLayoutParams.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams layoutParams) {

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return layoutParams;
    }

    /**
     * Joins the non-empty address parts with ", ". The latitude gets a leading newline so the
     * coordinates start a second line. For example, street "Main St", city "Springfield", latitude
     * 18.5 and longitude 73.8 give "Main St, Springfield, \n18.5, 73.8".
     */
    private String buildCustomerAddress(Customer customer) {

        List<String> addressParts = new ArrayList<>();
        if (!TextUtils.isEmpty(customer.getStreet())) {
            addressParts.add(customer.getStreet());
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            addressParts.add(customer.getArea());
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            addressParts.add(customer.getLandmark());
        }
        if (!TextUtils.isEmpty(customer.getLocality())) {
            addressParts.add(customer.getLocality());
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            addressParts.add(customer.getCity());
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            addressParts.add(customer.getState());
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            addressParts.add(customer.getCountry());
        }
        if (!TextUtils.isEmpty(customer.getPinCode())) {
            addressParts.add(customer.getPinCode());
        }
        if (customer.getLatitude() != null) {
            addressParts.add("\n" + customer.getLatitude());
        }
        if (customer.getLongitude() != null) {
            addressParts.add("" + customer.getLongitude());
        }
        return TextUtils.join(", ", addressParts);
    }

    /**
     * Maps a bare template number to one customer attribute, fetching the customer again on every
     * call, so each token in a row costs one repository lookup. An empty token, a missing customer
     * or an unknown number all give "".
     */
    private String getCustomerField(String token, Long customerId) {

        if (!TextUtils.isEmpty(token)) {
            Customer customer = customerStore.getCustomer(customerId);
            if (customer != null) {
                switch (token) {
                    case "1":
                        return (customer.getName() == null) ? "" : customer.getName();
                    case "2":
                        return (customer.getCustomerNumber() == null) ? "" : customer.getCustomerNumber();
                    case "3":
                        return (customer.getDescription() == null) ? "" : customer.getDescription();
                    case "4":
                        // Only the longitude is tested for null; when it is present the value is
                        // printed as "latitude, longitude".
                        return (customer.getLongitude() == null)? "" : customer.getLatitude() + ", " + customer.getLongitude();
                    case "5":
                        return (customer.getStreet() == null) ? "" : customer.getStreet();
                    case "6":
                        return (customer.getArea() == null) ? "" : customer.getArea();
                    case "7":
                        return (customer.getLandmark() == null) ? "" : customer.getLandmark();
                    case "8":
                        return (customer.getPinCode() == null) ? "" : customer.getPinCode();
                    case "9":
                        return (customer.getCity() == null) ? "" : customer.getCity();
                    case "10":
                        return (customer.getState() == null) ? "" : customer.getState();
                    case "11":
                        return (customer.getCountry() == null) ? "" : customer.getCountry();
                    case "12":
                        return (customer.getPhone() == null) ? "" : customer.getPhone();
                    case "13":
                        return (customer.getEmail() == null) ? "" : customer.getEmail();
                    case "14":
                        return (customer.getWebsite() == null) ? "" : customer.getWebsite();
                    case "15":
                        return (customer.getContactName() == null) ? "" : customer.getContactName();
                    case "16":
                        return (customer.getContactPhone() == null) ? "" : customer.getContactPhone();
                    case "17":
                        return (customer.getContactEmail() == null) ? "" : customer.getContactEmail();
                    case "18":
                        return (customer.getContactDesignation() == null) ? "" : customer.getContactDesignation();
                    case "19":
                        return (customer.getSecondaryContactName() == null) ? "" : customer.getSecondaryContactName();
                    case "20":
                        return (customer.getSecondaryContactPhone() == null) ? "" : customer.getSecondaryContactPhone();
                    case "21":
                        return (customer.getSecondaryContactEmail() == null) ? "" : customer.getSecondaryContactEmail();
                    case "22":
                        return (customer.getLocality() == null) ? "" : customer.getLocality();
                    case "23":
                        Integer categoryId = customer.getCustomerTypeId();
                        // A null or 0 type id gives the literal "Uncategorized"; otherwise the
                        // name comes from CustomerTypeDao.
                        return (categoryId == null || categoryId == 0)?"Uncategorized":categoryStore.getNameById(categoryId);
                    case "24":
                        return (customer.getTerritoryId() == null) ? "" : territoryDao.getNameById(customer.getTerritoryId());
                }
            }
        }
        return "";

    }

    /**
     * Pairs each '<' with the first '>' after it, keeping the brackets. For example, "<5> <6>" gives
     * ["<5>", "<6>"]. It stops once no further '<' is found. It returns null, not an empty list,
     * when the text has no '<' at all, and bindCustomerRows treats null as "no tokens".
     */
    private ArrayList<String> extractTokens(String str) {

        if (str.contains("<")) {
            ArrayList<String> allMatches = new ArrayList<>();
            int myItemStartPosition = 0, myItemEndPosition = 0;
            boolean firsttime = true;
            do {
                // The first pass searches from index 0 and later passes from one past the previous
                // '<'. Each '<' is therefore visited once, even when a '<' has no closing '>' and
                // is skipped.
                myItemStartPosition = str.indexOf("<", myItemStartPosition + (firsttime ? 0 : 1));
                myItemEndPosition = str.indexOf(">", myItemStartPosition);
                if (myItemStartPosition > -1 && myItemEndPosition > -1) {
                    allMatches.add(str.substring(myItemStartPosition, myItemEndPosition + 1));
                }
                firsttime = false;
            } while (myItemStartPosition > -1);
            return allMatches;
        }
        return null;
    }

    /**
     * Builds the row views that the template needs, one horizontal LinearLayout per template line
     * and one equal-width TextView per "|" block. The raw block text is stored as the view tag and
     * its token list under item_selectors_id; bindCustomerRows finds these views again with the
     * same id formulas. Any exception is swallowed, and the rows container may then be missing
     * from the holder.
     */
    private void buildTemplateRows(LinearLayout rootLayout) {

        try {
            LinearLayout rowsParentLayout = new LinearLayout(context);
            rowsParentLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rowsParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowsParentLayout.setLayoutParams(rowsParentParams);
            rowsParentLayout.setId(R.id.rows_layout_id);
            // The template holds line breaks as the literal four characters backslash, r,
            // backslash, n. They are turned into real newlines so BufferedReader splits on them;
            // the default template gives three lines.
            String layoutString = layoutTemplate.replace("\\r\\n", "\n");

            BufferedReader lineReader = new BufferedReader(new StringReader(layoutString));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ArrayList<String> lines = new ArrayList<>();
            String line;
            int i = 0;
            while((line = lineReader.readLine()) != null)
            {
                lines.add(line.trim());
            }
            // Stored in the shared field before the loop, because bindCustomerRows later walks the
            // same number of rows in every holder.
            rowCount = (lines == null) ? 0 : lines.size();
            for (i = 0; i < rowCount; i++) {
                line = lines.get(i);
                // row and item ids are derived from fixed bases so they can be looked up again when binding
                int row_id = 2131297572 + i + 180;
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setId(row_id);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(applyMargins(linearLayoutParams));
                // Splits on a literal "|" (escaped for the regex). Giving the row a weight sum
                // equal to the block count and each TextView weight 1 gives equal widths; for
                // example "<2>|<3>" gives two half-width columns. The count is kept as the row tag
                // for binding.
                String[] blocks = line.split("\\|");
                int noOfCols = blocks.length;
                linearLayout.setWeightSum(blocks.length);
                linearLayout.setTag(noOfCols);
                for (int blockIndex = 0; blockIndex < noOfCols; blockIndex++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(10, 0, 12, 0);
                    String text = blocks[blockIndex];
                    if (!TextUtils.isEmpty(text)) {
                        // Removes all double quotes, including the pair that surrounds the whole
                        // template. In the default, the first line `"<1>` becomes `<1>` and the
                        // last block loses its closing quote.
                        text = text.replace("\"", "").trim();
                    }
                    TextView textView = new TextView(context);
                    // Rebuilt with the same formula when binding, so the row index and column
                    // index must reach the same values both times.
                    int itemId = 2131297083 + i + blockIndex;
                    textView.setId(itemId);
                    textView.setTag(text);
                    textView.setTag(R.id.item_selectors_id, extractTokens(text));
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    linearLayout.addView(textView, params);
                }
                rowsParentLayout.addView(linearLayout);
            }
            rootLayout.addView(rowsParentLayout);

        } catch (Exception e) {

        }
    }

    /**
     * Fills the template rows of one holder for one customer. For each column it replaces every
     * stored token in the raw text with its resolved value, using the local id for customer fields
     * and the server customer id for custom-field tokens. A row is hidden when removeBlankLines is
     * on and every column came out exactly empty. Then the distance label is set.
     */
    private void bindCustomerRows(Customer customer, CustomerViewHolder viewHolder) {

        LinearLayout rowsLayout = (LinearLayout) viewHolder.customerRootLayout.findViewById(R.id.rows_layout_id);
        Long cid = customer.getCustomerId();
        Long customerId = customer.getLocalId();
        for (int i = 0; i < rowCount; i++) {
            int viewVisibilityState = 0;
            int row_id = 2131297572 + i + 180;
            LinearLayout linearLayout = (LinearLayout) rowsLayout.findViewById(row_id);
            // The row tag holds the Integer column count stored by buildTemplateRows; the cast
            // unboxes it.
            int noCols = (int) linearLayout.getTag();
            boolean isFormField;
            for (int j = 0; j < noCols; j++) {
                TextView textView = (TextView) linearLayout.findViewById(2131297083 + i + j);
                String text = (String) textView.getTag();
                ArrayList<String> allMatches = (ArrayList<String>) textView.getTag(R.id.item_selectors_id);
                isFormField = false;
                if (allMatches != null && allMatches.size() > 0) {
                    for (String token : allMatches) {
                        String value = resolveTemplateValue(token, customerId, cid);
                        // One address-type token anywhere in a block turns the whole block into an
                        // address link below, even if the other tokens are not address fields.
                        if (isFieldFlag(token)) {
                            isFormField = true;
                        }
                        text = text.replace(token, value);
                    }
                }
                // remove blank items and lines
                if (TextUtils.isEmpty(text) && removeBlankLines) {
                    viewVisibilityState++;
                }
                if (textView != null) {
                    textView.setText(text);
                    if (isFormField) {
                        String address = buildCustomerAddress(customer);
                        String latitude = "";
                        if (customer.getLatitude() != null) {
                            latitude += customer.getLatitude();
                        }
                        String longitude = "";
                        if (customer.getLongitude() != null) {
                            longitude += customer.getLongitude();
                        }
                        Double lat = null, lng = null;
                        if (!TextUtils.isEmpty(latitude)) {
                            lat = Double.parseDouble(latitude);
                        }
                        if (!TextUtils.isEmpty(longitude)) {
                            lng = Double.parseDouble(longitude);
                        }
                        // The address link is attached when start-work is not required, or when it
                        // is required and work has started.
                        if ((startWorkMandatory && isWorking) || !startWorkMandatory) {
                            AppUtils.setAddressLink(context, textView, address, customer.getPhone(), lat, lng, !TextUtils.isEmpty(address));
                        }
                    }
                }
            }
            // A row is hidden only when the blank count equals its column count, that is, when
            // every column was blank.
            if (viewVisibilityState == noCols) {
                if (linearLayout != null)
                    linearLayout.setVisibility(View.GONE);
            } else {
                if (linearLayout != null)
                    linearLayout.setVisibility(View.VISIBLE);
            }
        }
        if (distanceHidden) {
            viewHolder.distanceText.setVisibility(View.GONE);
        } else {
            if (customer.getDistance() != null) {
                float distance = customer.getDistance();
                // Distance is held in metres and shown in kilometres to one decimal; for example
                // 2350 becomes "2.4 km".
                viewHolder.distanceText.setText(String.format("%.1f km", (distance / 1000)));
            }
            viewHolder.distanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the lock, summary, add and check-in buttons of a customer row. The local customer id
     * goes into each button's tag, so the listeners read the current row's id after the holder is
     * recycled. The lock button's lock_action tag holds a localized label, and the click handler
     * compares against the same strings to pick lock, unlock or refuse. The whole body runs inside
     * a try that swallows exceptions.
     */
    private void bindCustomerActions(final Customer customer, CustomerViewHolder viewHolder, Long customerId, final int position) {

        try {
            Boolean locked;
            viewHolder.lockLayout.setTag(customerId);
            viewHolder.summaryLayout.setTag(customerId);
            viewHolder.addLayout.setTag(customerId);
            viewHolder.checkInLayout.setTag(customerId);
            viewHolder.entityCardLayout.setTag(customerId);
                viewHolder.lockLayout.setEnabled(true);
                // Reset to false on every bind, so a recycled holder never keeps another
                // customer's "locked by someone else" flag; only the branch below sets it to true.
                viewHolder.addLayout.setTag(R.id.locked_by, false);

                locked = customer.getLocked();

                // Three lock states: locked by another employee (icon disabled, add refused),
                // locked by this employee (offers unlock), and unlocked (offers lock). With no
                // employee id the lock button is disabled outright.
                if (employeeId != null) {
                    if (locked != null && locked) {
                        Long lockedBy = customer.getLockedBy();

                        if (!AppUtils.areEqual(employeeId, lockedBy)) {
                            viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                            viewHolder.lockIcon.setImageResource(R.drawable.lock);
                            viewHolder.lockIcon.setEnabled(false);
                            viewHolder.lockLayout.setEnabled(true);
                            viewHolder.addLayout.setEnabled(true);
                            viewHolder.addLayout.setTag(R.id.locked_by, true);
                        } else {
                            viewHolder.lockIcon.setImageResource(R.drawable.lock);
                            viewHolder.lockIcon.setEnabled(true);
                            viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                    } else {
                        viewHolder.lockIcon.setImageResource(R.drawable.unlock);
                        viewHolder.lockIcon.setEnabled(true);
                        viewHolder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                    }
                } else {
                    viewHolder.lockLayout.setEnabled(false);
                }
            if (customerSummaryEnabled) {
                viewHolder.summaryLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.summaryLayout.setVisibility(View.GONE);
            }
                viewHolder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long customerId = (Long) v.getTag();
                        if (startWorkMandatory && !isWorking) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent customerSummaryIntent = new Intent(context, CustomerSummaryActivity.class);
                            customerSummaryIntent.putExtra("_id", customerId);
                            context.startActivity(customerSummaryIntent);
                        }
                    }
                });

                // Reads the row id and the current lock_action label from the tapped view. Another
                // employee's lock only shows a toast. Lock and unlock go through showLockDialog,
                // which flips the label tag after confirmation.
                viewHolder.lockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Long id = (Long) v.getTag();
                        String name = customerStore.getCustomerNameById(id);
                        ImageView ivIcon = (ImageView) v.findViewById(R.id.lockedStateBtn);
                        String action = (String) v.getTag(R.id.lock_action);
                        if (startWorkMandatory && !isWorking) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!action.equalsIgnoreCase(context.getString(R.string.un_lock))) {

                                if (action.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                                    Toast toast = Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT);
                                    toast.show();
                                } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                                    // The confirmation dialog is shown only when
                                    // hasReachedLockLimit returns true; when it returns false the
                                    // maximum-locks toast appears instead.
                                    if (customerStore.hasReachedLockLimit()) {
                                        showLockDialog(id, "Do you want to really lock " + name + "?", "Lock", action, ivIcon, v);
                                    } else {
                                        Toast toast = Toast.makeText(context, R.string.max_lock_in_customers_reached, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } else {
                                showLockDialog(id, "Do you want to really unlock " + name + "?", "Unlock", action, ivIcon, v);
                            }
                        }
                    }
                });


            boolean isJobEnabled = preferences.getBoolean("addJob", true);
            boolean isFormEnabled = preferences.getBoolean("addForm", true);
            // Hidden when all three activity types are invisible, or when both adding jobs and
            // adding forms are turned off in settings; otherwise shown.
            if ((!formVisible && !jobVisible && !workVisible) || (!isJobEnabled && !isFormEnabled)) {
                viewHolder.addLayout.setVisibility(View.GONE);
            } else {
                viewHolder.addLayout.setVisibility(View.VISIBLE);
            }

            // Refuses when the locked_by tag is true or work has not started; otherwise it opens
            // the customer options screen for this local id.
            viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Long id = (Long) v.getTag();
                    Boolean locked = (Boolean) v.getTag(R.id.locked_by);

                    if (locked != null && locked) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                    } else {
                        if (startWorkMandatory && !isWorking) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            openOptionsActivity(true, id, 0);
                        }
                    }
                }
            });

            // Compares against the stored checkInCustomer and, on a match, also records this
            // position in the static checkedPosition.
            if (AppUtils.areEqual(customerId, preferences.getLongOrNull("checkInCustomer"))) {
                viewHolder.checkInSwitch.setChecked(true);
                checkedPosition = position;
                viewHolder.checkInText.setText(R.string.check_out);
            } else {
                viewHolder.checkInSwitch.setChecked(false);
                viewHolder.checkInText.setText(R.string.check_in);
            }
            // The switch state decides the flow. When it is unchecked, being checked in elsewhere
            // leads to a "check out of X, check in to Y" dialog, and a day-plan entity still
            // checked in leads to an alert; otherwise a plain check-in dialog appears. When it is
            // checked, a check-out dialog appears. Each dialog gets its own request code, which is
            // passed straight to AppUtils, and the results come back through onResult.
            viewHolder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.checkinoutButton);
                    Long customerId = (Long) view.getTag();
                    // Reloaded from settings at click time, because the constructor value goes
                    // stale once an entity is checked in or out.
                    checkInEntityId = preferences.getLong("checkInCustomEntity", 0);
                    if (AppUtils.isCheckInReady(context)) {
                        Long checkedCustomerId = preferences.getLongOrNull("checkInCustomer");
                        Customer checkedCustomer = customerStore.getCustomer(preferences.getLong("checkInCustomer", 0));
                        if (AppUtils.canCheckIn(checkedCustomerId, context, null, customerId)) {
                            if (startWorkMandatory && !isWorking) {
                                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            } else {
                                if (!switchCompat.isChecked()) {
                                    if (checkedCustomerId != null && checkedCustomer != null) {
                                        if (!AppUtils.areEqual(checkedCustomerId, customerId)) {
                                            String name = checkedCustomer.getName();
                                            String message = context.getString(R.string.check_out_of) + " " + name + " " + context.getString(R.string.check_in_to) + " " + customerStore.getCustomer(customerId).getName();
                                            AppUtils.showCheckInDialog((Activity) context, adapterListener, message, customerId, null, 2200);
                                            return;
                                        }
                                    }
                                    // Entity check-in is blocked only when the checked-in entity
                                    // belongs to this day plan's entity list.
                                    checkedEntityIds = dayPlan.getLocalCustomEntityIds();
                                    if (checkInEntityId != 0 && containsId(checkedEntityIds, checkInEntityId)) {
                                        AppUtils.showAlert(context, "Please Check-out from '" + customEntityDao.getTitle(checkInEntityId) + "' then try to check-in");
                                    } else {
                                        String message = context.getString(R.string.check_in_dialog) + " " + customerStore.getCustomer(customerId).getName();
                                        AppUtils.showCheckInDialog((Activity) context, adapterListener, message, customerId, null, 1202);
                                    }
                                } else {
                                    String message = context.getString(R.string.check_out_dialog) + " " + customerStore.getCustomer(customerId).getName();
                                    AppUtils.showCheckOutDialog((Activity) context, adapterListener, message, customerId, null, 4200);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Splits the id list on every run of non-digits and compares each piece with the id's decimal
     * text. For example "12,305;7" with id 305 gives ["12","305","7"] and returns true; a leading
     * separator gives an empty first piece, which never matches.
     */
    private boolean containsId(String ids, Long id) {
        for (String part : ids.split("\\D+")) {
            if (part.equals("" + id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the customer dirty and saves it, so that the next sync sends it. A null or 0 id and a
     * customer that is not found are ignored.
     */
    private void markCustomerUpdated(Long id) {
        if (id != null && id != 0) {
            Customer customer = customerStore.getCustomer(id);
            if (customer != null) {
                customer.setDirty(true);
                customerStore.saveCustomer(customer, null);
            }
        }
    }

    /**
     * Adds a marker for a customer with coordinates to the map shared through CustomersActivity's
     * static fields. This happens only when the customers-fragment flag is off and loading the map
     * is on. markerCustomerIds maps marker id to local customer id and stops a customer from
     * getting a second marker. After more than five recent markers the oldest one and the first
     * title are removed. The camera is then refitted to every stored marker.
     */
    private void addCustomerMarker(Customer customer) {
        if (!preferences.getBoolean("isCustomersFragment", false)) {
            if (preferences.getBoolean("loadMap", false)) {
                String name = customer.getName();
                String distance = "";
                if (customer.getDistance() == null) {
                    distance = "(N/A)";
                } else {
                    // The marker title carries the distance in kilometres to one decimal, for
                    // example "(2.4 km)", or "(N/A)" when the distance is unknown.
                    distance = "(" + String.format("%.1f km", (customer.getDistance() / 1000)) + ")";
                }
                name = name + distance;
                Marker marker = null;
                LatLng latLng;
                Long id = customer.getLocalId();
                Double latitude = customer.getLatitude();
                Double longitude = customer.getLongitude();
                // A customer is skipped when either coordinate is null, when its latitude is 0, or
                // when a marker for its id already exists.
                if (latitude != null && longitude != null && latitude != 0 && longitude != null && !CustomersActivity.markerCustomerIds.containsValue(id)) {
                    latLng = new LatLng(latitude, longitude);
                    // Returns before adding anything, so the camera refit below is also skipped
                    // while no map is available.
                    if (CustomersActivity.googleMap == null) {
                        return;
                    }
                    final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);

                    final MarkerOptions markerOptions = new MarkerOptions().title(name).position(latLng).icon(bitmapDescriptor);
                    marker = CustomersActivity.googleMap.addMarker(markerOptions);

                    int count = CustomersActivity.markerTitles.size();
                    CustomersActivity.markerTitles.add(name);

                    // only keep the most recent markers on the map
                    if (count != CustomersActivity.markerTitles.size()) {
                        CustomersActivity.recentMarkers.add(marker);
                        CustomersActivity.recentMarkerCount++;
                    }
                    if (CustomersActivity.recentMarkerCount > 5) {
                        ArrayList<String> selList = new ArrayList<>(CustomersActivity.markerTitles);
                        if (CustomersActivity.recentMarkers.size() > 0) {
                            Marker oldMarker = CustomersActivity.recentMarkers.get(0);
                            oldMarker.remove();
                            CustomersActivity.recentMarkers.remove(0);
                            CustomersActivity.markers.remove(oldMarker);
                            CustomersActivity.markerCustomerIds.remove(oldMarker.getId());
                            String itemToRemove = selList.get(0);
                            CustomersActivity.markerTitles.remove(itemToRemove);
                            CustomersActivity.recentMarkerCount--;
                        }
                    }
                    CustomersActivity.markerCustomerIds.put(marker.getId(), id);
                    CustomersActivity.markers.add(marker);

                    // Set on the shared map for every added marker, so the listener from the
                    // latest call handles clicks on all markers. It opens the customer screen for
                    // the id mapped to the tapped marker.
                    CustomersActivity.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            Long customerId = CustomersActivity.markerCustomerIds.get(marker.getId());
                            if (customerId.longValue() != 0) {
                                Intent customerIntent = new Intent(context, CustomerActivity.class);
                                customerIntent.putExtra("_id", customerId);
                                if (appContext instanceof CustomersActivity) {
                                    customerIntent.putExtra("myParentActivity", "CustomersActivity");
                                }
                                context.startActivity(customerIntent);
                            }
                        }
                    });
                }
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (CustomersActivity.markers.size() != 0) {
                    for (Marker listedMarker : CustomersActivity.markers) {
                        builder.include(listedMarker.getPosition());
                    }
                    // Uses the overload with an explicit 25 by 25 pixel map size and 5 pixels of
                    // padding to fit the bounds of all stored markers.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 25, 25, 5);
                    CustomersActivity.googleMap.animateCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * Strips the angle brackets and reports whether the token names an address or coordinate field
     * (tokens 4 to 11 and 22). Any other token, including custom-field tokens, gives false; for
     * example "<9>" gives true and "<12>" gives false.
     */
    private boolean isFieldFlag(String text) {

        if (!TextUtils.isEmpty(text)) {
            text = text.substring(text.indexOf("<", 0) + 1, text.indexOf(">", 0));
            switch (text) {
                case "1":
                case "2":
                case "3":
                case "20":
                case "21":
                    return false;
                case "4":
                case "5":
                case "10":
                case "6":
                case "7":
                case "11":
                case "8":
                case "9":
                case "22":
                    return true;
            }
        }
        return false;
    }

    /**
     * Puts each comma-separated piece on its own line with a trailing newline, so "a,b" becomes
     * "a\nb\n". Empty input returns null, which bindEntity treats as "hide identifiers".
     */
    private String formatLines(String str) {

        if (TextUtils.isEmpty(str)) {
            return null;
        }

        String[] entries = str.split(",");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < entries.length; i++) {
            sb.append(entries[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    public CustomerViewHolder createCustomerViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_customer_entity_layout, parent, false);
        return new CustomerViewHolder(itemView);
    }

    /**
     * Takes a bracketed token and strips it to its inside text. Text containing 'F' names a custom
     * field, fetched by entityId and customEntityTypeId and shown by its display value. Any other
     * text is a customer attribute number, resolved by getCustomerField. A missing field or a null
     * display value gives "".
     */
    public String resolveTemplateValue(String token, Long customerId, Long entityId) {
        String returnValue = "";
        if (!TextUtils.isEmpty(token)) {
            token = token.substring(token.indexOf("<", 0) + 1, token.indexOf(">", 0));
            if (!token.contains("F")) {
                returnValue = getCustomerField(token, customerId);
            } else {
                FieldValue fieldValue = customEntityValueStore.getFieldWithDisplayValue(entityId, token, customEntityTypeId);
                if (fieldValue != null) {
                    if(fieldValue.getDisplayValue() == null){
                    returnValue = "";
                    }
                    else {
                        returnValue = fieldValue.getDisplayValue();
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Fills the entity section from currentCustomEntity, so bindViewHolder must set that field
     * first. A location of "lat,lng", such as "12.9,77.6", is parsed into a LatLng for the link.
     * setAddressLink is always called and gets null coordinates when nothing could be parsed.
     */
    private void bindEntity(CustomEntityDao customEntityDao, CustomerViewHolder viewHolder) {

        viewHolder.titleText.setVisibility(View.VISIBLE);
        viewHolder.titleText.setText(customEntityDao.getTitle(currentCustomEntity.getLocalId()));
        String formIdentifiers = formatLines(customEntityDao.getIdentifiers(currentCustomEntity.getLocalId()));
        if (!TextUtils.isEmpty(formIdentifiers)) {
            viewHolder.identifiersText.setVisibility(View.VISIBLE);
            viewHolder.identifiersText.setText(formIdentifiers);
        } else {
            viewHolder.identifiersText.setText("");
            viewHolder.identifiersText.setVisibility(View.GONE);
        }

        LatLng latLng = null;
        String location = customEntityDao.getLocation(currentCustomEntity.getLocalId());
        if (!TextUtils.isEmpty(location)) {
            String[] locationArray = location.split(",");
            Double lat = null, lon = null;
            if (!TextUtils.isEmpty(locationArray[0]) && !TextUtils.isEmpty(locationArray[1])) {
                lat = Double.parseDouble(locationArray[0]);
                lon = Double.parseDouble(locationArray[1]);
                latLng = AppUtils.toLatLng(lat, lon);
            }

            viewHolder.locationText.setVisibility(View.VISIBLE);
            viewHolder.locationText.setText(location);
        } else {
            viewHolder.locationText.setText("");
            viewHolder.locationText.setVisibility(View.GONE);
        }
        AppUtils.setAddressLink(context, viewHolder.locationText, null, null,
                (latLng == null) ? null : latLng.latitude,
                (latLng == null) ? null : latLng.longitude, false);

    }

    /**
     * Wires the add and check-in buttons of an entity row. The local entity id and the spec id are
     * stored as tags so that the listeners and CustomerViewHolder.onClick read the row's current
     * values. The body runs inside a try that swallows exceptions.
     */
    private void bindEntityRow(CustomerViewHolder viewHolder, Long entityId, final int position) {

        try {
                viewHolder.addLayout.setTag(R.id.custom_entity_local_id, entityId);
                viewHolder.checkInLayout.setTag(R.id.custom_entity_local_id, entityId);
                viewHolder.entityCardLayout.setTag(R.id.custom_entity_local_id, entityId);
                viewHolder.entityCardLayout.setTag(R.id.custom_entity_card, currentCustomEntity.getCustomEntitySpecId());
                viewHolder.addLayout.setTag(R.id.custom_entity_card, currentCustomEntity.getCustomEntitySpecId());

            if (employeeId != null) {
                viewHolder.addLayout.setEnabled(true);
            }

            boolean activityVisible = preferences.getBoolean("addForm", true);
            // Hidden when neither form nor work activities are visible, or when adding forms is
            // off. This path never makes the button visible again.
            if (!(formVisible || workVisible) || !activityVisible) {
                viewHolder.addLayout.setVisibility(View.GONE);
            }
            // Checks, in order, start-work, then the spec's enforceCustomEntityCheckIn property
            // (the entity must be the checked-in one), then opens the entity options screen with
            // the local id and spec id.
            viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long entityId = (Long) v.getTag(R.id.custom_entity_local_id);
                    Long cid = (Long) v.getTag(R.id.custom_entity_card);
                    HashMap<String, String> entityProperties = entityPropertyStore.getAllValues(cid);
                    enforceEntityCheckIn = entityProperties.containsKey("enforceCustomEntityCheckIn") ? Boolean.parseBoolean(entityProperties.get("enforceCustomEntityCheckIn")) : false;

                    if (startWorkMandatory && !isWorking) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else if (enforceEntityCheckIn && !AppUtils.areEqual(entityId, preferences.getLong("checkInCustomEntity", 0))) {
                        Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        openOptionsActivity(false, entityId, cid);
                    }
                }
            });
            if (AppUtils.areEqual(entityId, preferences.getLongOrNull("checkInCustomEntity"))) {
                viewHolder.checkInSwitch.setChecked(true);
                checkedPosition = position;
                viewHolder.checkInText.setText(R.string.check_out);
            } else {
                viewHolder.checkInSwitch.setChecked(false);
                viewHolder.checkInText.setText(R.string.check_in);
            }
            // Mirrors the customer check-in flow, without the canCheckIn test. A different
            // checked-in entity leads to a switch dialog, and a checked-in customer from this day
            // plan blocks check-in with an alert. Each dialog passes its own request code to
            // AppUtils.
            viewHolder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.checkinoutButton);
                    // Reloaded at click time because a customer check-in may have changed since
                    // the constructor ran.
                    checkInCustomerId = preferences.getLong("checkInCustomer", 0);
                    Long customEntityId = (Long) view.getTag(R.id.custom_entity_local_id);
                    if (AppUtils.isCheckInReady(context)) {
                        Long checkedEntityId = preferences.getLongOrNull("checkInCustomEntity");
                        CustomEntities entity = customEntityDao.getEntityById(preferences.getLong("checkInCustomEntity", 0));
                        if (startWorkMandatory && !isWorking) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!switchCompat.isChecked()) {
                                if (checkedEntityId != null && entity != null) {
                                    if (!AppUtils.areEqual(checkedEntityId, customEntityId)) {
                                        String name = customEntityDao.getTitle(entity.getLocalId());
                                        String message = context.getString(R.string.check_out_of) + " " + name + " " + context.getString(R.string.check_in_to) + " " + customEntityDao.getTitle(customEntityId);
                                        AppUtils.showCheckInDialog((Activity) context, adapterListener, message, customEntityId, null, 2003);
                                        return;
                                    }
                                }
                                checkedCustomerIds = dayPlan.getLocalCustomerIds();
                                if (checkInCustomerId != 0 && containsId(checkedCustomerIds, checkInCustomerId)) {
                                    AppUtils.showAlert(context, "Please Check-out from '" + customerStore.getCustomerName(checkInCustomerId) + "' then try to check-in");
                                } else {
                                    String message = context.getString(R.string.check_in_dialog) + " " + customEntityDao.getTitle(customEntityId);
                                    AppUtils.showCheckInDialog((Activity) context, adapterListener, message, customEntityId, null, 2001);
                                }
                            } else {
                                String message = context.getString(R.string.check_out_dialog) + " " + customEntityDao.getTitle(customEntityId);
                                AppUtils.showCheckOutDialog((Activity) context, adapterListener, message, customEntityId, null, 2002);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Binds one row by kind: kind 1 fills the customer section, and any other kind fills the
     * entity section. The completion checkbox listener is detached while its state is set and
     * attached again afterwards, so binding never fires onCheckedChanged.
     */
    public void bindViewHolder(final CustomerViewHolder viewHolder, final int i) {

        boolean isCustomer;
        final ListItem item = items.get(i);
        isCustomer = item.getKind() == 1;
        if (isCustomer) {

            // Weight sums match the number of action buttons shown: 4 with both lock and summary,
            // 3 with only one of them, and 2 with neither.
            if (customerLockEnabled && customerSummaryEnabled) {
                viewHolder.lockLayout.setVisibility(View.VISIBLE);
                viewHolder.actionHorizontalLayout.setWeightSum(4.0f);
            } else if (customerSummaryEnabled) {
                viewHolder.lockLayout.setVisibility(View.GONE);
                viewHolder.actionHorizontalLayout.setWeightSum(3.0f);
            } else if (!customerLockEnabled) {
                viewHolder.lockLayout.setVisibility(View.GONE);
                viewHolder.actionHorizontalLayout.setWeightSum(2.0f);
            } else {
                viewHolder.lockLayout.setVisibility(View.VISIBLE);
                viewHolder.actionHorizontalLayout.setWeightSum(3.0f);
            }
            // Each bringToFront moves a view to the end of its parent's children. These four calls
            // leave lock, add and summary as the last three, in that order, with any other sibling
            // ahead of them.
            if (swapButtonOrder == 1) {
                viewHolder.lockLayout.bringToFront();
                viewHolder.summaryLayout.bringToFront();
                viewHolder.addLayout.bringToFront();
                viewHolder.summaryLayout.bringToFront();
            }

            viewHolder.emptyView.setVisibility(View.GONE);
            Long customerId = item.getId();
            Customer customer = customerStore.getCustomer(customerId);
            // check if category is set or not
            if (customerCount > 0 && customer.getCustomerTypeId() != null) {
                // to display category name
                String name = categoryStore.getNameById(customer.getCustomerTypeId());

                if (!TextUtils.isEmpty(name)) {
                    // Names longer than 18 characters after trimming are cut to their first 15
                    // characters plus "...", so a 20-character name is shown as 18 characters.
                    if (name.trim().length() > 18) {
                        name = name.substring(0, 15) + "...";
                    }
                    viewHolder.typeText.setText(name);
                } else {
                    viewHolder.typeText.setText(context.getString(R.string.uncategorized));
                }
            } else {
                viewHolder.typeText.setText(context.getString(R.string.uncategorized));
            }
            // A null spec tag marks the card as a customer, so CustomerViewHolder.onClick calls
            // itemClickListener instead of entityClickListener.
            viewHolder.entityCardLayout.setTag(R.id.custom_entity_card, null);

            viewHolder.customerRootLayout.setVisibility(View.VISIBLE);
            viewHolder.entityRootLayout.setVisibility(View.GONE);
            bindCustomerRows(customer, viewHolder);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.completeCheckBox.setVisibility(View.VISIBLE);
            // The tags are set here so that later changes reach onCheckedChanged with this row's
            // id and kind, not the previous row's.
            viewHolder.completeCheckBox.setTag(R.id.customer_card, "" + customerId);
            viewHolder.completeCheckBox.setTag("" + customerId);
            // Detached before setChecked, because otherwise restoring a recycled row's state would
            // report a user change to customerCheckListener.
            viewHolder.completeCheckBox.setOnCheckedChangeListener(null);
            DayPlanCustomerStatus status = dayPlanCustomerStatusDao.getStatus(dayPlanId, customerId);
            // A completed row stays editable only when incomplete customers are allowed, since
            // unchecking is then permitted. An incomplete row can be checked by hand only when
            // completion does not require a check-in.
            if (status != null && status.getCompleted() != null && status.getCompleted()) {
                viewHolder.completeCheckBox.setChecked(true);
                if(incompleteCustomersInDayPlan){
                    viewHolder.completeCheckBox.setEnabled(true);
                }
                else {
                    viewHolder.completeCheckBox.setEnabled(false);
                }
            } else {
                viewHolder.completeCheckBox.setChecked(false);
                if(!checkInToCompleteDayPlan){
                viewHolder.completeCheckBox.setEnabled(true);}
                else {
                    viewHolder.completeCheckBox.setEnabled(false);
                }
            }
            viewHolder.completeCheckBox.setOnCheckedChangeListener(viewHolder);
            bindCustomerActions(customer, viewHolder, customerId, i);
            addCustomerMarker(customer);
        } else {
            // The item id goes through a string and is parsed back into the local entity id used
            // for status lookups and tags.
            String id_str = "" + item.getId();
            // Must be set before bindEntity and bindEntityRow, which read this field.
            currentCustomEntity = customEntityDao.getEntityById(item.getId());
            String name = customEntitySpecDao.getSpecById(currentCustomEntity.getCustomEntitySpecId()).getName();
            String cidstr = "" + currentCustomEntity.getCustomEntitySpecId();
            Long id = 0l;
            if (id_str != null) {
                id = Long.parseLong(id_str);
            }
            viewHolder.customerRootLayout.setVisibility(View.GONE);
            viewHolder.entityRootLayout.setVisibility(View.VISIBLE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.completeCheckBox.setVisibility(View.VISIBLE);
            // A null customer_card tag makes onCheckedChanged treat this checkbox as an entity and
            // call entityCheckListener.
            viewHolder.completeCheckBox.setTag(R.id.customer_card, null);
            viewHolder.completeCheckBox.setTag("" + id);

            if (!TextUtils.isEmpty(name)) {
                if (name.trim().length() > 18) {
                    name = name.substring(0, 15) + "...";
                }
                viewHolder.typeText.setText(name);
            }
            viewHolder.lockLayout.setVisibility(View.GONE);
            viewHolder.distanceText.setVisibility(View.GONE);
            viewHolder.summaryLayout.setVisibility(View.GONE);
            viewHolder.emptyView.setVisibility(View.VISIBLE);
            viewHolder.checkInLayout.setVisibility(View.VISIBLE);

            bindEntity(customEntityDao, viewHolder);
            viewHolder.completeCheckBox.setOnCheckedChangeListener(null);
            DayPlanCustomEntityStatus status = dayPlanCustomEntityStatusDao.getStatus(dayPlanId, id);
            if (status != null && status.getCompleted() != null && status.getCompleted()) {
                viewHolder.completeCheckBox.setChecked(true);
                if(incompleteCustomersInDayPlan){
                    viewHolder.completeCheckBox.setEnabled(true);
                }
                else {
                    viewHolder.completeCheckBox.setEnabled(false);
                }
            } else {
                viewHolder.completeCheckBox.setChecked(false);
                if(!checkInToCompleteDayPlan){
                    viewHolder.completeCheckBox.setEnabled(true);
                }
                else {
                    viewHolder.completeCheckBox.setEnabled(false);
                }
            }

            viewHolder.completeCheckBox.setOnCheckedChangeListener(viewHolder);
            bindEntityRow(viewHolder, id, i);
        }

    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setEntityCheckListener(EntityCheckListener entityCheckListener) {
        this.entityCheckListener = entityCheckListener;
    }

    public void setCustomerCheckListener(CustomerCheckListener customerCheckListener) {
        this.customerCheckListener = customerCheckListener;
    }

    public void setEntityClickListener(EntityClickListener entityClickListener) {
        this.entityClickListener = entityClickListener;
    }

    /**
     * Marks the customer dirty before the dialog is shown, so even a cancelled dialog leaves it
     * marked. The positive button compares action against the localized lock and unlock labels,
     * changes the repository lock for this employee, and updates the icon and the lock_action tag
     * so that the next tap offers the opposite action. It then triggers a sync.
     */
    public void showLockDialog(final Long id, String msg, String positiveText, final String action, final ImageView ivIcon, final View v) {
        markCustomerUpdated(id);
        new AlertDialog.Builder(context).setTitle("Confirmation")
                .setMessage("" + msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.trackEvent("actionClick", "CustomerLock", "From customers list", getClass()
                                .getSimpleName());
                        if (action.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerStore.lockCustomer(id, false,employeeId);
                            ivIcon.setImageResource(R.drawable.unlock);
                            v.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerStore.lockCustomer(id, true,employeeId);
                            ivIcon.setImageResource(R.drawable.lock);
                            v.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        AppUtils.triggerSync(EffortApplication.getInstance().getApplicationContext());
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Every argument is ignored. A full refresh lets each row re-read the stored check-in ids and
     * reset its switch, label and checkedPosition.
     */
    @Override
    public void onResult(String role, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean refresh, boolean fromBroadcaster, CurrentLocationCallback locationCallback) {

        notifyDataSetChanged();
    }

    /**
     * Changes only the flag; rows already bound keep their distance label until they are rebound,
     * for example after notifyDataSetChanged.
     */
    public void setDistanceHidden(boolean distanceHidden) {
        this.distanceHidden = distanceHidden;
    }

    /**
     * With isJob true, localId is a customer and cid is unused: the customer is marked dirty and
     * the customer options screen opens. With isJob false, the custom-entity options screen opens
     * with both the spec id and the local entity id.
     */
    public void openOptionsActivity(boolean isJob, long localId, long cid) {

        Intent optionsIntent;
        if (isJob) {
            markCustomerUpdated(localId);
            optionsIntent = new Intent(context, CustomerOptionsActivity.class);
            optionsIntent.setAction("fillforcustomers");
            optionsIntent.putExtra("localCustomerIdForJob", localId);
            optionsIntent.putExtra("myParentActivity", "CustomersActivity");
        } else {
            optionsIntent = new Intent(context, CustomEntityOptionsActivity.class);
            optionsIntent.setAction("fillforcustomentity");
            optionsIntent.putExtra("customEntitySpecId", cid);
            optionsIntent.putExtra("localCustomEntityId", localId);
        }
        context.startActivity(optionsIntent);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CustomerViewHolder instances.
        bindViewHolder((CustomerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCustomerViewHolder(parent, viewType);
    }

    /**
     * Gets the completion checkbox and its new checked state when a customer row is changed by the
     * user.
     */
    public interface CustomerCheckListener {

        public void onCustomerChecked(View entityCard, boolean checked);
    }

    /**
     * Gets the tapped entity card and its adapter position.
     */
    public interface EntityClickListener {

        public void onEntityClicked(View entityCard, int position);
    }

    /**
     * Gets the completion checkbox and its new checked state when an entity row is changed by the
     * user.
     */
    public interface EntityCheckListener {

        public void onEntityChecked(View entityCard, boolean checked);
    }

    /**
     * Gets the tapped customer card and its adapter position.
     */
    public interface ItemClickListener {
        public void onItemClicked(View customerCard, int position);
    }

    /**
     * One holder type serves both customers and entities, and bindViewHolder decides which section
     * is visible. Creating a holder also writes customerSummaryEnabled and swapButtonOrder into
     * the adapter from settings, and builds the template rows once. The holder is the click
     * listener for the card and the change listener for the completion checkbox.
     */
    class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public TextView titleText;
        public TextView identifiersText;
        public TextView locationText;
        public TextView lockText;
        public TextView checkInText;
        public CheckBox completeCheckBox;
        public TextView typeText;
        private final TextView distanceText;
        private final LinearLayout entityCardLayout;
        private View emptyView;
        private LinearLayout customerRootLayout;
        private LinearLayout entityRootLayout;
        private RelativeLayout sidebarLayout;
        private ImageButton viewButton;
        public ImageView lockIcon;
        private LinearLayout addLayout;
        private LinearLayout lockLayout;
        private LinearLayout summaryLayout;
        private LinearLayout checkInLayout;
        private SwitchCompat checkInSwitch;
        private LinearLayout actionHorizontalLayout;

        private LinearLayout actionLayout;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            customerRootLayout = (LinearLayout) itemView.findViewById(R.id.custRootLayout);
            entityRootLayout = (LinearLayout) itemView.findViewById(R.id.entityRootLayout);
            sidebarLayout = (RelativeLayout) itemView.findViewById(R.id.sidebar);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.actionLayout);
            entityCardLayout = (LinearLayout) itemView.findViewById(R.id.customer_entity_card);
            addLayout = (LinearLayout) itemView.findViewById(R.id.addLayout);
            lockLayout = (LinearLayout) itemView.findViewById(R.id.lockLayout);
            summaryLayout = (LinearLayout) itemView.findViewById(R.id.summaryLayout);
            actionHorizontalLayout = (LinearLayout) itemView.findViewById(R.id.actionHorizontalLayout);
            emptyView = itemView.findViewById(R.id.emptyView);
            customerSummaryEnabled = preferences.getBoolean("customerSummaryViewEnabled",false);
            swapButtonOrder = preferences.getInt("swapCheckInAndAddActivityButtonInCustomers", 0);
            if (customerLockEnabled && customerSummaryEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4.0f);
            } else if (customerSummaryEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3.0f);
            } else if (!customerLockEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2.0f);
            } else {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3.0f);
            }
            checkInLayout = (LinearLayout) itemView.findViewById(R.id.checkInLayout);
            checkInSwitch = (SwitchCompat) itemView.findViewById(R.id.checkinoutButton);
            if(swapButtonOrder == 1){
                lockLayout.bringToFront();
                summaryLayout.bringToFront();
                addLayout.bringToFront();
                summaryLayout.bringToFront();
            }
            distanceText = (TextView) itemView.findViewById(R.id.distanceTextView);
            // Rows are built once per holder from the adapter's template; later binds only change
            // their text and visibility.
            buildTemplateRows(customerRootLayout);
            this.titleText = (TextView) entityRootLayout.findViewById(R.id.entityTitle);
            this.identifiersText = (TextView) entityRootLayout.findViewById(R.id.formIdentifiers);
            this.locationText = (TextView) entityRootLayout.findViewById(R.id.entityLocation);
            this.lockText = (TextView) itemView.findViewById(R.id.lockCustomerTextView);
            this.checkInText = (TextView) itemView.findViewById(R.id.checkInCustEntityTextView);
            this.completeCheckBox = (CheckBox) itemView.findViewById(R.id.dayPlanComplete);
            this.typeText = (TextView) itemView.findViewById(R.id.customerTypeTextView);
            this.viewButton = (ImageButton) itemView.findViewById(R.id.viewCustomerButton);
            lockIcon = (ImageView) itemView.findViewById(R.id.lockedStateBtn);
            // Only an initial state; bindViewHolder sets the enabled state again on every bind
            // from the completion rules.
            if (startWorkMandatory && !isWorking) {
                completeCheckBox.setEnabled(false);
            } else {
                completeCheckBox.setEnabled(true);
            }
            completeCheckBox.setOnCheckedChangeListener(this);
            entityCardLayout.setOnClickListener(this);
        }

        /**
         * The customer_card tag picks customer or entity. With the default flags (incomplete
         * allowed, check-in not required), checking notifies the listener and then disables the
         * box. Checking when check-in is required, or unchecking when incomplete rows are not
         * allowed, disables the box without notifying. The box stays enabled after notifying only
         * when both flags are true.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Object tag = buttonView.getTag(R.id.customer_card);
            if (tag != null) {
                if (customerCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                    } else if (!isChecked && !incompleteCustomersInDayPlan) {
                        buttonView.setEnabled(false);
                    } else {
                        if (!checkInToCompleteDayPlan || !incompleteCustomersInDayPlan) {
                            buttonView.setEnabled(false);
                        }
                        customerCheckListener.onCustomerChecked(buttonView, isChecked);
                    }
                }
            } else {
                if (entityCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                    } else if (!isChecked && !incompleteCustomersInDayPlan) {
                        buttonView.setEnabled(false);
                    } else {
                        if (!checkInToCompleteDayPlan || !incompleteCustomersInDayPlan) {
                            buttonView.setEnabled(false);
                        }
                        entityCheckListener.onEntityChecked(buttonView, isChecked);
                    }
                }
            }
        }

        /**
         * A non-null spec tag (set only for entity rows) sends the tap to entityClickListener;
         * otherwise it goes to itemClickListener. Each is skipped when no listener has been set.
         */
        @Override
        public void onClick(View view) {

            Object tag = view.getTag(R.id.custom_entity_card);

            if (tag != null) {
                if (entityClickListener != null) {
                    entityClickListener.onEntityClicked(view, getAdapterPosition());
                }
            } else {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(view, getAdapterPosition());
                }
            }
        }
    }
}
