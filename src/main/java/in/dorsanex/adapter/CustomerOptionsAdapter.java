/*
 * Shows a cursor of customer-related rows in a RecyclerView. Column 1 picks what each row is: a
 * form, a draft, a job type, a work spec or a work detail. A section header appears only on the
 * first row of each type, and for work details on the first row of each work-spec group. The
 * expand button records open or closed state in expandedStates, tells the hosting context, and
 * rebinds every row so each row follows that state. Work-detail rows build their text from the
 * work spec's layout template and the form's summary, start and end fields. Their call and map
 * buttons open a dial dialog built in contactsByLabel, or the work location map.
 */
package in.dorsanex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EmployeesMapActivity;
import in.dorsanex.effortplus.ThemedActivity;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkItemSummary;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each row is read by bindOption through bindViewHolder. Column 0 is an item id with a per-type
 * offset, column 1 is the row type and column 2 is the key text.
 */
public class CustomerOptionsAdapter extends
        CursorRecyclerAdapter {

    /**
     * Used for DAO lookups, dialogs and starting activities. It is cast to ThemedActivity in the
     * holder and to ExpandListener on expand clicks, so the hosting context must be both.
     */
    private Context context;
    /**
     * Read once in the constructor for the job label and the visibility flags, and again on each
     * call click for the customer label.
     */
    private SettingsCache preferences;
    /**
     * Gives draft modification times (type 2) and form spec ids for the forms behind works (type
     * 5).
     */
    private FormDao formDao;
    /**
     * Gives customer names for the work-spec group headers; the call button uses its own lookup of
     * the same repository.
     */
    private CustomerRepository customerStore;
    /**
     * Gives work-spec names for the type-5 group headers.
     */
    private WorkSpecDao workSpecDao;
    /**
     * It maps work ids to form ids, loads works and reads their
     * locations.
     */
    private WorksDao worksDao;
    /**
     * Read for a form's field values and display values.
     */
    private FieldsDao fieldsDao;
    /**
     * Read for field spec ids and labels by form spec.
     */
    private FieldSpecStore fieldSpecStore;


    /**
     * When false, hides the option row of type 4 and type 5 rows and the type-4 section header.
     */
    private final boolean workActivityVisible;
    /**
     * When false, hides type-3 option rows and their section header.
     */
    private final boolean jobActivityVisible;
    /**
     * When false, hides type-1 and type-2 option rows and the type-1 header; the draft header is
     * still shown.
     */
    private final boolean formActivityVisible;

    /**
     * Static, so one value is shared by every adapter instance; it is set as the view id of each
     * number layout in the dial dialog.
     */
    static int nextLayoutId = 0;
    /**
     * Invoked by the holder's onClick with the adapter position; while null, option clicks do
     * nothing.
     */
    public ItemClickListener itemClickListener;
    /**
     * Holds the layout template of the most recently bound work-detail row. It is reset to "" when
     * the template is empty, a bare pair of quotes, or a lone CRLF.
     */
    private String cachedText;
    /**
     * Count of trimmed template lines from the most recently bound work-detail row.
     */
    private int lineCount;
    /**
     * Singular job label from settings, default "Job", shown in the type-3 header as "<label>
     * types".
     */
    private String jobLabel;

    /**
     * Dial-dialog entries keyed by phone text, cleared at the start of each call click. A phone
     * that is added twice merges its captions into one entry, and insertion order sets the dialog
     * order.
     */
    LinkedHashMap<String, WorkItemSummary> contactsByLabel = new LinkedHashMap<String, WorkItemSummary>();
    /**
     * Expanded state as "true"/"false" strings. Keys 1 to 5 are section row types. Type-5 groups
     * are keyed by the negated column 2 value (the work spec id), so a group never shares a
     * section's key, and a missing group key counts as expanded.
     */
    LinkedHashMap<Long, String> expandedStates = new LinkedHashMap<Long, String>();





    /**
     * Fetches the DAO singletons and reads the label and the three visibility flags once. Settings
     * changed after construction are not seen by this adapter.
     */
    public CustomerOptionsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;

        preferences = SettingsCache.getInstance(context);
        formDao = FormDao.getInstance(context);
        customerStore = CustomerRepository
                .getInstance(context);
        workSpecDao = WorkSpecDao.getInstance(context);
        worksDao = WorksDao.getInstance(context);
        fieldsDao = FieldsDao.getInstance(context);
        fieldSpecStore = FieldSpecStore.getInstance(context);


        // Falls back to "Job" when the setting is absent.
        jobLabel = preferences.getPlainText(
                "label_job_singular",
                "Job");

        // Each visibility flag defaults to true, so every section shows unless a setting turns it
        // off.
        jobActivityVisible = preferences.getBoolean(
                "jobActivitiyVisibility", true);
        workActivityVisible = preferences.getBoolean(
                "workActivityVisibility", true);
        formActivityVisible = preferences.getBoolean(
                "formActivityVisibility", true);

    }






    /**
     * Adds a caption under an employee's phone, but only for a non-null id that is among the
     * current subordinate ids and only for an employee with a phone. The key is the country code
     * followed by the phone when a code exists. For example, code "+1" and phone "5550100" give
     * the key "+15550100". The entry's parent is set to the employee.
     */
    private void addEntryForEmployee(Long employeeId, String caption) {
        Employee emp;
        if (employeeId == null) {
            return;
        }
        // Anyone not in the subordinate set is skipped silently, so such a person never appears in
        // the dialog.
        if (EmployeeRepository.getInstance(context).getSubordinateIds().contains(
                employeeId) ) {
            emp = EmployeeRepository.getInstance(context).getEmployeeByEmpId(employeeId);
        } else {
            return;
        }
        if (emp != null) {
            if (emp.getPhone() == null) {
                return;
            }
            // The lookup key is built the same way as the put below, so the same employee in
            // several roles reuses one entry.
            WorkItemSummary wis = contactsByLabel.get(emp.getCountryCode() != null ? emp.getCountryCode() + emp.getPhone() : emp.getPhone());
            if (wis == null) {
                wis = new WorkItemSummary();
                wis.setParent(emp);
                if (emp.getCountryCode() != null) {
                    contactsByLabel.put(emp.getCountryCode() + emp.getPhone(), wis);
                } else {
                    contactsByLabel.put(emp.getPhone(), wis);
                }
            }
            // Each role adds its own caption, so an owner who also created the work gets both
            // "Owner" and "Creator" lines.
            wis.getDetails().add(caption);
        }
    }

    /**
     * Adds a caption under a raw phone text. A null or empty phone is skipped, and unlike employee
     * entries no parent is set.
     */
    private void addEntryForLabel(String label, String caption) {
        if(TextUtils.isEmpty(label)){
            return;
        }

        WorkItemSummary wis = contactsByLabel.get(label);
        if (wis == null) {
            wis = new WorkItemSummary();
            contactsByLabel.put(label, wis);
        }

        wis.getDetails().add(caption);
    }

    /**
     * Compares the row type of the current row with the previous row and then restores the
     * position. Later reads such as getPosition for the expand tag therefore still see the current
     * row. Position 0 returns false, so the first row always qualifies for a header.
     */
    private boolean isSameTypeAsPrevious(Cursor cursor) {
        int pos = cursor.getPosition();
        if (pos <= 0) {
            return false;
        }
        int currType = cursor.getInt(1);
        cursor.moveToPrevious();
        int prevType = cursor.getInt(1);
        cursor.moveToPosition(pos);

        return (currType == prevType);
    }

    /**
     * Same peek-and-restore as above, but on column 2 read as an int, which for type-5 rows is the
     * work-spec id. For example, column 2 values 12, 12, 15 give group headers on the first and
     * third rows only, so rows of one spec must be adjacent.
     */
    private boolean isSameGroupAsPrevious(Cursor cursor) {
        int pos = cursor.getPosition();
        if (pos <= 0) {
            return false;
        }
        int currType = cursor.getInt(2);
        cursor.moveToPrevious();
        int prevType = cursor.getInt(2);
        cursor.moveToPosition(pos);
        return (currType == prevType);
    }


    /**
     * Holds the views of list_item_customer_options. Only the option layout is wired here, to
     * itemClickListener; the call, map and expand buttons get fresh listeners on every bind in
     * bindOption.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final String key = "";
        private final TextView sectionTitleView;
        private final ImageView typeImage;
        private final ImageView nextImage;
        private final TextView titleText;
        private final LinearLayout parentLayout;
        private final TextView draftTimeText;
        private final LinearLayout optionLayout;
        private final ImageView callButton;
        private final ImageView mapButton;
        private final ImageView expandButton;
        private final View divider;
        private LinearLayout detailsLayout;


        public OptionViewHolder(View view) {
            super(view);

            // The section title and the expand icon are themed through the hosting activity, which
            // must be a ThemedActivity.
            sectionTitleView = (TextView) view.findViewById(R.id.sectionTitle);
            ((ThemedActivity) context).setCustomTheme(sectionTitleView);
            typeImage = (ImageView) view.findViewById(R.id.typeImageView);
            nextImage = (ImageView) view.findViewById(R.id.nextImageView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            draftTimeText = (TextView) view.findViewById(R.id.draftTimeTextView);
            optionLayout = (LinearLayout) view.findViewById(R.id.customerOptionLayout);
            // Only the option layout forwards clicks; taps elsewhere in the row do not reach
            // itemClickListener.
            optionLayout.setOnClickListener(this);
            callButton = (ImageView) view.findViewById(R.id.call);
            mapButton = (ImageView) view.findViewById(R.id.map);

            expandButton = (ImageView) view.findViewById(R.id.collapseExpandWorkdetailsImg);
            ((ThemedActivity) context).setCustomTheme(expandButton);
            // The visibility of this layout is what collapse toggles and what the expand click
            // tests through isShown.
            detailsLayout = (LinearLayout) view.findViewById(R.id.details);
            divider = view.findViewById(R.id.line);

        }

        @Override
        public void onClick(View v) {

            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the holder's position
                // is not yet known, and that value is passed on as is.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }
    /**
     * Receives the clicked option view and its adapter position; the item id can be read from the
     * view's customer_option_item_id tag.
     */
    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * The second parameter receives the view type; every type inflates the same layout and gets
     * the same holder.
     */
    public OptionViewHolder createOptionViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false because the RecyclerView attaches the view itself.
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_options, parent, false);
        Log.i("TAG", "onBindViewHolder");
        OptionViewHolder viewHolder = new OptionViewHolder(contactView);
        return viewHolder;
    }

    /**
     * All row types share one view type, so any holder can be recycled for any row and bindOption
     * must reset the visibility of each view it uses.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionViewHolder(parent, viewType);
    }

    /**
     * bindOption reads the cursor at its current position, so the cursor passed in must already be
     * on this holder's row.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
        bindOption(optionViewHolder, cursor);
    }



    /**
     * Replaces any earlier listener; passing null turns option clicks off.
     */
    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }


    /**
     * Implemented by the hosting context. It receives the adapter position stored in the expand
     * button's tag when a header's expand button is clicked.
     */
    public interface ExpandListener {
        public void onExpandClicked(int position);
    }

    // Row types in column 1: 1 forms, 2 drafts, 3 job types, 4 work specs, 5 work details.
    // Draft ids are offset by 2000000000000000 and work ids by 5000000000000000 in column 0.
    public void bindOption(final OptionViewHolder holder, final Cursor cursor) {
        // Type 1 to 5 picks the branch below; any other value leaves a recycled view's earlier
        // state as it was.
        final int type = cursor.getInt(1);
        // Shown as the title. Type-5 rows parse it as a long work-spec id, and a non-numeric value
        // there throws NumberFormatException.
        final String key = cursor.getString(2);
        // Offset id. For example, 5000000000000007 is work 7 and 2000000000000042 is draft local
        // form 42.
        final long itemId = cursor.getLong(0);
        // Lets click handlers recover the row's item id from the option view.
        holder.optionLayout.setTag(R.id.customer_option_item_id, itemId);
        // Type-5 rows overwrite this title with their built description.
        holder.titleText.setText(key);
        // all sections start expanded
        if (expandedStates.size() == 0) {
            // Seeding runs only while the map is empty, and entries are never removed, so it
            // happens once. Group keys are not seeded; an absent group key counts as expanded.
            expandedStates.put(1L, "true");
            expandedStates.put(2L, "true");
            expandedStates.put(3L, "true");
            expandedStates.put(4L, "true");
            expandedStates.put(5L, "true");
        }
        switch (type) {
            case 1:
                // For types 1 to 5 this get always finds the seeded or toggled string. Collapsed
                // rows hide only the details and the divider, while the header logic below still
                // runs.
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeImage.setVisibility(View.VISIBLE);
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.callButton.setVisibility(View.GONE);
                    holder.mapButton.setVisibility(View.GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
                    // The form flag hides the whole option row, not only the details.
                    holder.optionLayout.setVisibility(formActivityVisible ? View.VISIBLE : View.GONE);
                    holder.draftTimeText.setVisibility(View.GONE);
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.draftTimeText.setVisibility(View.VISIBLE);
                    holder.typeImage.setVisibility(View.VISIBLE);
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.callButton.setVisibility(View.GONE);
                    holder.mapButton.setVisibility(View.GONE);
                    SimpleDateFormat formatter = AppUtils.getDateTimeFormat(context);
                    // Strips the draft offset to get the local form id, then formats its local
                    // modification time with the app's date-time format, for example "Draft on "
                    // followed by the formatted date.
                    Date date = formDao.getFormForLocalId(Long.valueOf(itemId - 2000000000000000L)).getLocalModificationTime();
                    holder.draftTimeText.setText("Draft on " + formatter.format(date));
                    holder.typeImage.setImageResource(R.drawable.ic_draft);
                    holder.optionLayout.setVisibility(formActivityVisible ? View.VISIBLE : View.GONE);
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeImage.setVisibility(View.VISIBLE);
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.callButton.setVisibility(View.GONE);
                    holder.mapButton.setVisibility(View.GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_drawer_jobs);
                    // The job flag controls the type-3 option row.
                    holder.optionLayout.setVisibility(jobActivityVisible ? View.VISIBLE : View.GONE);
                    holder.draftTimeText.setVisibility(View.GONE);
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 4:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeImage.setVisibility(View.VISIBLE);
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.callButton.setVisibility(View.GONE);
                    holder.mapButton.setVisibility(View.GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_work);
                    // The work flag controls the type-4 option row.
                    holder.optionLayout.setVisibility(workActivityVisible ? View.VISIBLE : View.GONE);
                    holder.draftTimeText.setVisibility(View.GONE);
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);

                } else {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 5:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    // A group's key is the negated spec id, so spec 12 is stored under -12 and
                    // cannot clash with section keys 1 to 5. A null value means the group was
                    // never toggled and is shown expanded.
                    if (expandedStates.get(-Long.valueOf(key)) == null || expandedStates.get(-Long.valueOf(key)).equals("true")) {
                        // Only work-detail rows show the divider and the call and map buttons, and
                        // they hide the type icons.
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.detailsLayout.setVisibility(View.VISIBLE);
                        holder.draftTimeText.setVisibility(View.GONE);
                        holder.typeImage.setVisibility(View.GONE);
                        holder.nextImage.setVisibility(View.GONE);
                        holder.callButton.setVisibility(View.VISIBLE);
                        holder.mapButton.setVisibility(View.VISIBLE);
                        SimpleDateFormat formatterDate = AppUtils.getDateFormat(context);
                        SimpleDateFormat formatterTime = AppUtils.getTimeFormat(context);
                        // Strips the work offset to get the work id, then finds its form id and
                        // that form's spec id; both feed the field lookups below.
                        Long formId = worksDao.getFormId(itemId - 5000000000000000L);
                        Long formSpecId = formDao.getFormSpecIdForLocal(formId);
                        // The work spec is looked up by the row's key, so the template comes from
                        // the group's spec.
                        cachedText = WorkSpecDao.getInstance(context).getById(Long.valueOf(key)).getLayoutTemplate();
                        if (TextUtils.isEmpty(cachedText) || cachedText.equalsIgnoreCase("\"\"") || cachedText.equalsIgnoreCase("\r\n")) {
                            cachedText = "";
                        }
                        // Turns stored literal backslash-r-backslash-n pairs into real newlines so
                        // the reader below splits the template into lines.
                        String normalizedText = cachedText.replace("\\r\\n", "\n");
                        BufferedReader bufReader = new BufferedReader(new StringReader(normalizedText));
                        final ByteArrayOutputStream cachedTextStream = new ByteArrayOutputStream();
                        ArrayList<String> cachedTextLines = new ArrayList<>();
                        String line = null;
                        try {
                            // Each template line is trimmed. A StringReader does not perform I/O,
                            // but readLine still declares the IOException that is caught here.
                            while ((line = bufReader.readLine()) != null) {
                                cachedTextLines.add(line.trim());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        lineCount = cachedTextLines == null ? 0 : cachedTextLines.size();
                        String labels = "";
                        if (cachedTextLines != null && cachedTextLines.size() > 0) {
                            for (String string : cachedTextLines) {
                                // Each line is resolved to a display value for this form. Empty
                                // results are dropped and the rest are joined with newlines. For
                                // example, values "A", "" and "C" give "A\nC\n".
                                String value = AppUtils.getFieldDisplayValue(context, string, null, formId, formSpecId);
                                if (!value.isEmpty()) labels += value + "\n";
                            }
                        }
                        // Summary fields become "label: value" lines in the map's iteration order.
                        LinkedHashMap<String, String> items = fieldsDao.getSummaryFieldMap(formId);
                        String description = "";
                        // Finds the form spec's fixed work-start and work-end field specs and
                        // their captions, then reads this form's stored values for both.
                        Long startSpecId = fieldSpecStore.findFieldSpecId(formSpecId, EffortProvider.FieldSpecs.FIX_WORKSTART_NAME);
                        String startCaption = fieldSpecStore.getLabelByIdAndForm(startSpecId, formSpecId);
                        Long endSpecId = fieldSpecStore.findFieldSpecId(formSpecId, EffortProvider.FieldSpecs.FIX_WORKEND_NAME);
                        String endCaption = fieldSpecStore.getLabelByIdAndForm(endSpecId, formSpecId);
                        FieldValue startValue = fieldsDao.getFieldForFormBySpecDefault(formId, startSpecId);
                        FieldValue endValue = fieldsDao.getFieldForFormBySpecDefault(formId, endSpecId);
                        String startTime = "";
                        String endTime = "";
                        for (Map.Entry<String, String> entry : items.entrySet()) {
                            description += entry.getKey() + ": " + entry.getValue() + "\n";
                        }
                        if (startValue != null && startValue.getValue() != null) {
                            // Parses the stored start value and shows it as "Caption:date time"
                            // using the user's separate date and time formats. The end value is
                            // built the same way below.
                            Date startTimeDate = DateUtils2.parseDate(startValue.getValue());
                            startTime = startCaption + ":" + formatterDate.format(startTimeDate) + " " + formatterTime.format(startTimeDate) + "\n";

                        }
                        if (endValue != null && endValue.getValue() != null) {
                            Date endTimeDate = DateUtils2.parseDate(endValue.getValue());

                            endTime = endCaption + ":" + formatterDate.format(endTimeDate) + " " + formatterTime.format(endTimeDate) + "\n";

                        }

                        // Final text order: summary fields, template lines, start line, end line.
                        holder.titleText.setText(description + labels + startTime + endTime);
                        holder.optionLayout.setVisibility(workActivityVisible ? View.VISIBLE : View.GONE);
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.divider.setVisibility(View.GONE);
                        holder.detailsLayout.setVisibility(View.GONE);
                    }

                } else {
                    holder.divider.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
        }
        // Rows other than type 5 show a header only on the first row of their type. For example,
        // row types 1, 1, 2 put headers on the first and third rows. Type 5 falls to the group
        // check further down.
        if (isSameTypeAsPrevious(cursor) && type != 5) {
            holder.sectionTitleView.setVisibility(View.GONE);
            holder.expandButton.setVisibility(View.GONE);
        } else {
            if (type == 1) {
                if (formActivityVisible) {
                    holder.sectionTitleView.setVisibility(View.VISIBLE);
                    holder.expandButton.setVisibility(View.VISIBLE);
                    holder.sectionTitleView.setText("Activities");
                    // The position stored here is what the expand click passes to ExpandListener.
                    holder.expandButton.setTag(cursor.getPosition());
                    // The icon reflects the section state: expand_inverse when open,
                    // collapse_inverse when closed.
                    if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                } else {
                    holder.sectionTitleView.setVisibility(View.GONE);
                    holder.expandButton.setVisibility(View.GONE);
                }
            } else if (type == 3) {
                if (jobActivityVisible) {
                    holder.sectionTitleView.setVisibility(View.VISIBLE);
                    holder.expandButton.setVisibility(View.VISIBLE);
                    holder.sectionTitleView.setText(jobLabel + " types");
                    holder.expandButton.setTag(cursor.getPosition());
                    if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                } else {
                    holder.sectionTitleView.setVisibility(View.GONE);
                    holder.expandButton.setVisibility(View.GONE);
                }
            } else if (type == 4) {
                if (workActivityVisible) {
                    holder.sectionTitleView.setVisibility(View.VISIBLE);
                    holder.expandButton.setVisibility(View.VISIBLE);
                    holder.expandButton.setTag(cursor.getPosition());
                    holder.sectionTitleView.setText("Work specs");
                    if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                } else {
                    holder.sectionTitleView.setVisibility(View.GONE);
                    holder.expandButton.setVisibility(View.GONE);
                }
            } else if (type == 2) {
                // The draft header ignores formActivityVisible, unlike the type-1 header.
                holder.sectionTitleView.setVisibility(View.VISIBLE);
                holder.expandButton.setVisibility(View.VISIBLE);
                holder.sectionTitleView.setText("Draft items");
                holder.expandButton.setTag(cursor.getPosition());
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            } else if (type == 5) {
                // Within work details, only the first row of each spec run gets a header. Its icon
                // follows the group key, not the type-5 section key.
                if (isSameGroupAsPrevious(cursor)) {
                    holder.sectionTitleView.setVisibility(View.GONE);
                    holder.expandButton.setVisibility(View.GONE);
                } else {
                    holder.sectionTitleView.setVisibility(View.VISIBLE);
                    holder.expandButton.setVisibility(View.VISIBLE);
                    if (expandedStates != null && expandedStates.size() > 0 && (expandedStates.get(-Long.valueOf(key)) == null || expandedStates.get(-Long.valueOf(key)).equals("true"))) {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                    // The header names the customer linked to this work's form, giving "Assigned
                    // <spec name> works with <customer name>".
                    Long formId = worksDao.getFormId(itemId - 5000000000000000L);
                    FieldsDao fieldsDao = FieldsDao.getInstance(context);
                    Long tempId = fieldsDao.getCustomerId(formId);
                    String customerName = customerStore.getCustomerName(Long.valueOf(tempId));

                    holder.expandButton.setTag(cursor.getPosition());
                    holder.sectionTitleView.setText("Assigned "+ workSpecDao.getName(Long.valueOf(key)) + " works with "+ customerName);
                }

            }
        }

        // Set on every bind for every type, but the button is only made visible on type-5 rows,
        // whose item id carries the work offset.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no work is found for the id, the click does nothing.
                Work work = worksDao.loadWork(Long.valueOf(itemId - 5000000000000000L));
                if (work == null) {
                } else {
                    // Clearing first makes the dialog list only this work's contacts.
                    contactsByLabel.clear();
                    FieldsDao fieldsDao = FieldsDao.getInstance(context);
                    FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
                    CustomerRepository customerStore = CustomerRepository.getInstance(context);

                    for (FieldValue fieldValue : fieldsDao.getFieldsForFormDefault(work.getLocalFormId().longValue())
                            ) {
                        // Field type 7 is a customer field and type 9 a phone field; other field
                        // types add nothing.
                        FieldSpec fieldSpec = fieldSpecStore.getSpec(fieldValue.getFieldSpecId());

                        // customer field
                        if (fieldSpec.getType().intValue() == 7) {

                            // The customer field's remote value is parsed as a customer id; an
                            // empty value skips that field.
                            if (!TextUtils.isEmpty(fieldValue.getRemoteValue())) {
                                Customer customer = customerStore
                                        .getCustomer(Long.valueOf(Long.parseLong(fieldValue.getRemoteValue())));
                                // The caption uses the settings label, default "Customer", for
                                // example "Customer - <name>", followed by the primary and
                                // secondary contact phones.
                                String cName_1 = preferences.getPlainText("label_customer_singular", "Customer");
                                addEntryForLabel(customer.getPhone(), cName_1+" - " + customer.getName());
                                addEntryForLabel(customer.getPrimaryContactPhone(), "Primary" + " - " + customer.getPrimaryContactName());
                                addEntryForLabel(customer.getSecondaryContactPhone(), "Secondary" + " - " + customer.getSecondaryContactName());
                            }

                        }

                        // phone number field
                        if (fieldSpec.getType().intValue() == 9) {


                            // The field's own value is the phone and its label is the caption.
                            addEntryForLabel(fieldValue.getValue(), fieldSpec.getLabel());

                        }


                    }
                    // Employee entries come after field entries, in the order owner, creator,
                    // action performers, then active assignees.
                    addEntryForEmployee(work.getAssignedTo(), "Owner");

                    addEntryForEmployee(work.getCreatedBy(), "Creator");

                    WorkStatusHistoryStore workStatusHistoryStore = WorkStatusHistoryStore.getInstance(context);
                    WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);

                    // Each history entry credits its creator with "Performed <action name>".
                    for (WorkStatusHistoryDto workStatusHistoryDto : workStatusHistoryStore.getAllByWork(itemId - 5000000000000000L)) {
                        WorkActionSpec workActionSpec = workActionSpecDao.getWorkActionSpec(workStatusHistoryDto.getActionSpecId());
                        addEntryForEmployee(workStatusHistoryDto.getCreatedBy(),
                                "Performed " + workActionSpec.getName());
                    }

                    WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao
                            .getInstance(context);
                    // Each active assignment adds its employee with "Assignee of <action name>".
                    for (Assignee constAssign :
                            workActionAssignmentDao.findActiveByWork(itemId - 5000000000000000L)) {
                        WorkActionSpec workActionSpec = workActionSpecDao.getWorkActionSpec(constAssign.getWorkActionSpecId());
                        addEntryForEmployee(constAssign.getEmployeeId(), "Assignee of " + workActionSpec.getName());
                    }
                    Map<String, WorkItemSummary> phoneNums = contactsByLabel;
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    final ScrollView scroll = new ScrollView(context);
                    final LinearLayout layout = new LinearLayout(context);
                    layout.setPadding(40, 40, 40, 40);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // One row per distinct phone: an icon, the entry's summary from buildSummary,
                    // and the number underlined in the primary colour.
                    for (final Map.Entry<String, WorkItemSummary> entry : phoneNums.entrySet()) {
                        LinearLayout dialerLayout = new LinearLayout(context);
                        LinearLayout iconLayout = new LinearLayout(context);
                        LinearLayout numberLayout = new LinearLayout(context);
                        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        TextView textView = new TextView(context);
                        TextView numText = new TextView(context);
                        ImageView image = new ImageView(context);
                        textView.setPadding(20, 0, 20, 0);
                        numText.setPadding(20, 0, 20, 0);
                        dialerLayout.setPadding(0, 10, 0, 40);
                        image.setImageResource(R.drawable.ic_work_dialog_phone);
                        iconLayout.addView(image);
                        iconLayout.setGravity(Gravity.CENTER);
                        iconLayout.setGravity(Gravity.CENTER_VERTICAL);
                        textView.setText(entry.getValue().buildSummary());
                        numText.setText(Html.fromHtml("<u>" + entry.getKey() + "</u>"));
                        numText.setTextColor(ContextCompat.getColor(context, R.color.dark_primary_indigo));
                        numText.setSingleLine();
                        numberLayout.setOrientation(LinearLayout.VERTICAL);
                        dialerLayout.setOrientation(LinearLayout.HORIZONTAL);


                        numberLayout.addView(textView);
                        numberLayout.addView(numText);
                        dialerLayout.addView(iconLayout);
                        dialerLayout.addView(numberLayout);
                        numberLayout.setId(nextLayoutId);
                        // Tapping a number opens the dialer with a tel: URI; ACTION_DIAL fills the
                        // number in without placing the call.
                        numberLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri number = Uri.parse("tel:" + entry.getKey());
                                Intent intent = new Intent(Intent.ACTION_DIAL, number);
                                context.startActivity(intent);
                            }
                        });


                        layout.addView(dialerLayout);

                    }
                    scroll.addView(layout);
                    // The dialog is scrollable and titled "Dial", and Cancel closes it.
                    alertDialog.setTitle("Dial");
                    alertDialog.setView(scroll);
                    alertDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    alertDialog.show();
                }

            }
        });


        // Reads the work's stored location. A null value or one without a comma asks before
        // opening the map. Otherwise the map opens only when splitting on commas gives exactly two
        // parts: "12.9,77.6" opens it, while "1,2,3" returns silently.
        holder.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorksDao locationHelper = WorksDao.getInstance(context);
                String currentLocation = locationHelper.getLocation(itemId - 5000000000000000L);
                if (currentLocation == null || currentLocation.indexOf(",") == -1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = EmployeesMapActivity.getWorkLocationIntent(context,
                                    itemId - 5000000000000000L);
                            context.startActivity(intent);
                        }
                    });
                    alertDialog.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setMessage("Work location is not resolved, do you still want to launch Map").setTitle("Alert !");
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // Called after show, so taps outside the alert no longer dismiss it.
                    alert.setCanceledOnTouchOutside(false);
                } else {
                    String[] locationParts = currentLocation.split(",");
                    if (locationParts == null || locationParts.length != 2
                            || locationParts[0] == null || locationParts[1] == null) {
                        return;
                    }
                    Intent intent = EmployeesMapActivity.getWorkLocationIntent(context,
                            itemId - 5000000000000000L);
                    context.startActivity(intent);
                }
            }
        });
        // Notifies the hosting context first, then flips the state based on the details
        // visibility. The state is stored under the type key for sections or the negated spec key
        // for type-5 groups.
        holder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpandListener) context).onExpandClicked((int) holder.expandButton.getTag());
                // isShown is true only when the details layout and all its ancestors are visible.
                if (holder.detailsLayout.isShown()) {
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.sectionTitleView.setVisibility(View.VISIBLE);
                    // The type is tagged on the details layout only when collapsing.
                    holder.detailsLayout.setTag(type);
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    if (type != 5) {
                        expandedStates.put((long) type, "false");
                    } else {
                        expandedStates.put(-Long.valueOf(key), "false");
                    }
                } else {
                    holder.expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    if (type != 5) {
                        expandedStates.put((long) type, "true");
                    } else {
                        expandedStates.put(-Long.valueOf(key), "true");
                    }
                }
                // Rebinding every row makes all rows of the section or group take the new state,
                // not just this holder.
                notifyDataSetChanged();
            }
        });
    }
}
