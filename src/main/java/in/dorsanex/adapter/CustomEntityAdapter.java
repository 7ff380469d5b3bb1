/*
 * Binds a cursor of custom entities into RecyclerView cards, shown either as a fixed title,
 * identifiers and location layout or as a grid of text views built from a row template whose
 * "<...>" selectors are filled in per entity. Each view holder builds the template layout once,
 * keeping each item's text and selectors in view tags, and bindRow reads them back on every bind.
 * bindActions wires the add and check-in controls and stores the entity and spec ids as view tags,
 * so click handlers act on the row currently shown. Check-in and check-out dialogs report back
 * through onResult, which redraws the list. The mode decides whether actions, a day-planner
 * checkbox or neither is shown.
 */
package in.dorsanex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomEntitiesActivity;
import in.dorsanex.effortplus.CustomEntityOptionsActivity;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySettings;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomEntities;
import in.dorsanex.effortplus.model.FieldValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Setter;

/**
 * Implements OnResultListener so it can pass itself to the check-in and check-out dialogs and
 * refresh when they finish.
 */
public class CustomEntityAdapter extends CursorRecyclerAdapter implements OnResultListener{

    private View currentView;
    private Context context;
    private String mode;
    private CustomEntityDao customEntityStore;
    private CustomEntitySettings reportStore;
    private CheckInLocationStore checkInLocationStore;
    private LocationsDao locationsDao;
    private FormDao formDao;
    private FieldsDao fieldsDao;
    private FormSpecDao formSpecDao;
    /**
     * When this is null the add control is never enabled here.
     */
    private Long employeeId;
    private boolean allowSelection;
    @Setter
    private boolean customerSorted;
    /**
     * A nonzero value means a day-plan sort order is set, and customerSorted starts true.
     */
    private long sortOrder;
    private Long defaultFormId;
    /**
     * enforceCheckIn is reassigned on each bind from that row's spec settings. The add-click
     * handler reads the clicked row's spec settings when clicked.
     */
    boolean workStarted, startWorkRequired, removeBlankLines, enforceCheckIn;
    /**
     * Read once at construction; when both are false the add control is hidden on every row.
     */
    private boolean formVisible, workVisible;
    private SettingsCache preferences;
    /**
     * Always this adapter, so dialog results come back to onResult.
     */
    private OnResultListener changeListener;
    public ItemClickListener listener;
    private String rowTemplate;
    /**
     * Number of template lines, set by buildFormRows and used by bindRow to find each row layout;
     * every holder shares it because they all build from the same template.
     */
    private int rowCount;

    /**
     * Settings are read once here, so a later change to "working" or the visibility flags is not
     * seen until a new adapter is made.
     */
    public CustomEntityAdapter(Context context, Cursor cursor, String mode, String rowTemplate,boolean workStarted, boolean allowSelection) {
        super(context, cursor);
        this.context = context;
        this.mode = mode;
        this.changeListener = this;
        preferences = SettingsCache.getInstance(context);
        customEntityStore = CustomEntityDao.getInstance(context);
        checkInLocationStore = CheckInLocationStore.getInstance(context);
        locationsDao = LocationsDao.getInstance(context);
        formDao = FormDao.getInstance(context);
        fieldsDao = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        reportStore = CustomEntitySettings.getInstance(context);

        this.allowSelection = allowSelection;
        startWorkRequired = preferences.getBoolean("startWorkMandatoryForActivities", false);
        this.workStarted = preferences.getBoolean("working", false);
        removeBlankLines = preferences.getBoolean("removeBlankLines", true);
        employeeId = preferences.getLongOrNull("employeeId");
        this.rowTemplate = rowTemplate;
        defaultFormId = formSpecDao.getLatestIdByPurpose(4);
        sortOrder = preferences.getLong("customerSortOrderForDayPlan", 0L);
        // For example, a stored order of 0 gives customerSorted = false, and any other value gives
        // true.
        customerSorted = sortOrder != 0;
        formVisible = preferences.getBoolean("formActivityVisibility", true);
        workVisible = preferences.getBoolean("workActivityVisibility", true);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        CustomEntityViewHolder customEntityViewHolder = (CustomEntityViewHolder) viewHolder;
        bindEntity(customEntityViewHolder, cursor);
    }

    /**
     * Tags the clicked views with the entity id so the shared click handlers read the id of the
     * row that is shown now, not one captured when the listener was made.
     */
    private void bindActions(final Cursor cursor, CustomEntityViewHolder customEntityViewHolder, Long entityId) {
        try {
            customEntityViewHolder.addLayout.setTag(R.id.custom_entity_local_id, entityId);
            customEntityViewHolder.checkInLayout.setTag(R.id.custom_entity_local_id, entityId);
            customEntityViewHolder.cardLayout.setTag(R.id.custom_entity_local_id, entityId);
            if (employeeId != null) {
                customEntityViewHolder.addLayout.setEnabled(true);
            }
            boolean addFormAllowed = preferences.getBoolean("addForm", true);
            // Parsed as (!formVisible && !workVisible) || !addFormAllowed; the control is only
            // hidden here, never made visible again.
            if(!formVisible && !workVisible || !addFormAllowed){
                customEntityViewHolder.addLayout.setVisibility(View.GONE);
            }

            customEntityViewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long localEntityId = (Long) view.getTag(R.id.custom_entity_local_id);
                    // The spec id tag is set by bindEntity before it calls this method.
                    Long customEntitySpecId = (Long) view.getTag(R.id.custom_entity_spec_id);
                    if(startWorkRequired && !workStarted){
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only specs whose settings enforce check-in require the stored checked-in
                    // entity id to equal this row's id; with no stored id the default 0 is
                    // compared.
                    if(isCheckInEnforced(customEntitySpecId) && !AppUtils.areEqual(localEntityId, preferences.getLong("checkInCustomEntity", 0L))){
                        Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openOptions(localEntityId, customEntitySpecId);
                }
            });

            // The switch is on only for the one entity whose id is stored as
            // "checkInCustomEntity".
            if(AppUtils.areEqual(entityId, preferences.getLongOrNull("checkInCustomEntity"))){
                customEntityViewHolder.checkInSwitch.setChecked(true);
            }else {
                customEntityViewHolder.checkInSwitch.setChecked(false);
            }
            customEntityViewHolder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.checkinoutButton);
                    String message;
                    Long localEntityId = (Long) view.getTag(R.id.custom_entity_local_id);

                    // When location is off the click does nothing and shows no message.
                    if(AppUtils.isLocationEnabled(context)) {

                        Long checkedInEntityId = preferences.getLongOrNull("checkInCustomEntity");
                        CustomEntities checkedInEntity = customEntityStore.getEntityById(preferences.getLong("checkInCustomEntity", 0L));

                        if (startWorkRequired && !workStarted) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // An unchecked switch means this row is not the checked-in one; a checked
                        // switch leads to the check-out dialog.
                        if(!switchCompat.isChecked()) {
                            // A plain check-in dialog (2001) is shown when no id is stored, the
                            // stored id matches no entity, or it is this entity; otherwise the
                            // dialog (2003) offers to check out of the other entity and into this
                            // one.
                            if (checkedInEntityId == null || checkedInEntity == null || AppUtils.areEqual(checkedInEntityId, localEntityId)) {

                                message = context.getString(R.string.check_in_dialog) + " " + customEntityStore.getTitle(localEntityId);
                                AppUtils.showCheckInDialog((Activity) context, changeListener, message, localEntityId, null, 2001);
                            } else {
                                String currentEntityName = customEntityStore.getTitle(checkedInEntity.getLocalId());
                                message = context.getString(R.string.check_out_of) + " " + currentEntityName + " " + context.getString(R.string.check_in_to) + " " + customEntityStore.getTitle(localEntityId);
                                AppUtils.showCheckInDialog((Activity) context, changeListener, message, localEntityId, null, 2003);
                            }
                        } else{
                            message = context.getString(R.string.check_out_dialog) + " " + customEntityStore.getTitle(localEntityId);
                            AppUtils.showCheckOutDialog((Activity) context, changeListener, message, localEntityId, null, 2002);
                        }
                    }
                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Returns false when the key is missing; Boolean.parseBoolean gives true only for "true" in
     * any letter case.
     */
    private boolean isCheckInEnforced(Long specId) {
        HashMap<String, String> settings = reportStore.getAllValues(specId);
        return settings.containsKey("enforceCustomEntityCheckIn") ? Boolean.parseBoolean(settings.get("enforceCustomEntityCheckIn")) : false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Inflates the row layout without attaching it; the holder then builds the template rows for
     * that view.
     */
    public CustomEntityViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_custom_entities, parent, false);
        return new CustomEntityViewHolder(itemView);
    }

    /**
     * Holds the views of one card; when a row template is set it also owns the dynamic text views
     * that bindRow fills.
     */
    public class CustomEntityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView entityTitle;
        public TextView formIdentifiers;
        public TextView entityLocation;
        private LinearLayout rootLayout;
        private LinearLayout staticLayout;
        private final TextView distanceText;
        private final TextView distanceText1;
        private LinearLayout actionLayout;
        private final LinearLayout cardLayout;
        private LinearLayout addLayout;
        private LinearLayout actionHorizontalLayout;
        private LinearLayout checkInLayout;
        private CheckBox selectCheckBox;
        private SwitchCompat checkInSwitch;


        // In constructor we will find all above view components
        public CustomEntityViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
            staticLayout = (LinearLayout) itemView.findViewById(R.id.staticLayout);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.actionLayout);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.custom_entity_card);
            addLayout = (LinearLayout) itemView.findViewById(R.id.addLayout);
            actionHorizontalLayout = (LinearLayout) itemView.findViewById(R.id.actionHorizontalLayout);
            checkInLayout = (LinearLayout) itemView.findViewById(R.id.checkInLayout);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.selectCustomEntity);
            checkInSwitch = (SwitchCompat) itemView.findViewById(R.id.checkinoutButton);
            distanceText = (TextView) itemView.findViewById(R.id.distanceTextView);
            distanceText1 = (TextView) itemView.findViewById(R.id.distance1TextView);

            entityTitle = (TextView) staticLayout.findViewById(R.id.entityTitle);
            formIdentifiers = (TextView) staticLayout.findViewById(R.id.formIdentifiers);
            entityLocation = (TextView) staticLayout.findViewById(R.id.entityLocation);

            // Decided once per holder: an empty or CRLF-only template uses the fixed layout,
            // anything else uses the built rows and the second distance view.
            if(TextUtils.isEmpty(rowTemplate) || rowTemplate.equalsIgnoreCase("\r\n") || rowTemplate == null){
                rootLayout.setVisibility(View.GONE);
                staticLayout.setVisibility(View.VISIBLE);
                distanceText.setVisibility(View.VISIBLE);
                distanceText1.setVisibility(View.GONE);
            }else {
                rootLayout.setVisibility(View.VISIBLE);
                staticLayout.setVisibility(View.GONE);
                distanceText1.setVisibility(View.VISIBLE);
                distanceText.setVisibility(View.GONE);
                buildFormRows(rootLayout);
            }
            // Only the card area forwards clicks to the ItemClickListener.
            cardLayout.setOnClickListener(this);


        }

        /**
         * Sets all four margins from dimension resources on the given params and returns the same
         * object.
         */
        private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {

            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
            return params;
        }


        // Collects every "<...>" selector of a row item, or null when it has none
        private ArrayList<String> extractSelectors(String row) {
            if(row.contains("<")){
            ArrayList<String> itemSelectors = null;
            int startIndex = -1, stopIndex = -1;
            int iteration = 0;
            itemSelectors = new ArrayList<>();
            // Each "<" is paired with the first ">" after it. For example, "Name: <F1> <F2>" gives
            // ["<F1>", "<F2>"]. A "<" with no ">" gives an empty list, not null.
            while (true) {
                iteration = iteration + 1;
                // The first pass searches from 0; later passes search from one past the last "<",
                // so each "<" is visited once.
                startIndex = row.indexOf("<", startIndex + (iteration == 1 ? 0 : 1));
                stopIndex = row.indexOf(">", startIndex);

                if (startIndex > -1 && stopIndex > -1) {
                    String localBracket = row.substring(startIndex, stopIndex + 1);
                    itemSelectors.add(localBracket);
                }

                // The loop ends only once no further "<" is found.
                if (startIndex <= -1)
                    break;

            }
          return itemSelectors;
            }
            return null;
        }

        // Builds one horizontal row per template line, with one text view per "|"-separated item
        private void buildFormRows(LinearLayout rootLayout) {
            try {

                LinearLayout rowsLayout = new LinearLayout(context);
                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rowsLayout.setId(R.id.rows_layout_id);

                // Turns the literal four characters backslash-r-backslash-n into real line breaks;
                // for example the text A|B\r\nC becomes two lines, "A|B" and "C".
                String rowTemplate = CustomEntityAdapter.this.rowTemplate.replace("\\r\\n", "\n");




                // readLine splits on \n, \r or \r\n, so a template with real line breaks also
                // works.
                BufferedReader reader = new BufferedReader(new StringReader(rowTemplate));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ArrayList<String> arrRows = new ArrayList<>();


                String line;
                while ((line = reader.readLine()) != null) {
                    arrRows.add(line.trim());
                }

                rowCount = arrRows == null ? 0 : arrRows.size();
                for (int index = 0; index < rowCount; index++) {
                    String row = arrRows.get(index);
                    LinearLayout rowLayout = new LinearLayout(context);
                    // bindRow finds each row with this same formula, so the two must stay in step.
                    rowLayout.setId(R.id.row_layout_start + index + 180);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setLayoutParams(applyMargins(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));
                    // Java's split drops trailing empty strings, so "A||" gives one item while
                    // "|A" gives two, the first empty.
                    String[] rowItems = row.split("\\|");
                    int nItems = rowItems.length;
                    // The weight sum equals the item count and each item has weight 1, so the
                    // items share the row width equally.
                    rowLayout.setWeightSum(rowItems.length);
                    // The item count is stored as a tag because bindRow needs it to find each text
                    // view.
                    rowLayout.setTag(rowItems.length);

                    for (int textIndex = 0; textIndex < nItems; textIndex++) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(1, 1, 12, 0);

                        String strItem = rowItems[textIndex];
                        if(!TextUtils.isEmpty(strItem))
                        strItem = strItem.replace("\"", "").trim();

                        TextView textView = new TextView(context);
                        // Ids can repeat across rows (row 0 item 1 and row 1 item 0 both add 1),
                        // but bindRow searches inside each row layout, so each lookup stays within
                        // its own row.
                        textView.setId(R.id.text_view_start + index + textIndex);
                        // The plain tag keeps the template text and the keyed tag its selector
                        // list; bindRow builds the shown text from both on every bind.
                        textView.setTag(strItem);
                        textView.setTag(R.id.item_selectors_id, extractSelectors(strItem));
                        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        rowLayout.addView(textView, layoutParams);
                    }

                    rowsLayout.addView(rowLayout);
                }


                rootLayout.addView(rowsLayout);



            } catch (Exception ex) {

            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the holder's current adapter position, not the one it had when it was
                // bound.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Reads the text between the first "<" and first ">" of the token. Contents containing "-200"
     * resolve to the remote value of the spec's unique field, and a token containing "F" resolves
     * to that field's display value, so "<F12>" looks up "F12". Every other case, and an empty
     * token, gives "".
     */
    public String resolveToken(String token, Long localEntityId, Long customFormSpecId) {
        String bracketContents = null;
        String value = "";
        if(!TextUtils.isEmpty(token)) {
            int start = token.indexOf("<", 0) + 1;
            int stop = token.indexOf(">", 0);
            bracketContents = token.substring(start, stop);
        }else {
            return value;
        }

        if(bracketContents.contains("-200")){
            String customFormUniqueField = customEntityStore.getFieldUniqueId(customFormSpecId);

            if(customFormUniqueField != null && !customFormUniqueField.isEmpty()) {
                value = FieldsDao.getInstance(context).getRemoteValueByType(1, localEntityId, customFormUniqueField);
                if(value == null) value = "";
                // When the spec has no unique field the method falls through and returns "".
                return value;
            }
        }else if(token.contains("F")){
            FieldValue fieldValue = fieldsDao.getFieldWithDisplayValue(localEntityId, bracketContents, customFormSpecId);
            if (fieldValue != null) {
                value = fieldValue.getValue();
                if(value == null) return "";
            }
            else return "";
            return value;
        }
        return value;
    }

    public interface ItemClickListener {
        public void onItemClick(View view , int position);
    }


    public void setItemClickListener(ItemClickListener listener){
         this.listener = listener;
    }

    /**
     * Starts the options screen for the entity with the "fillforcustomentity" action; the Long tag
     * values are unboxed into these long parameters.
     */
    public void openOptions(long localEntityId, long customEntitySpecId){
        Intent intent = new Intent(context, CustomEntityOptionsActivity.class);
        intent.setAction("fillforcustomentity");
        intent.putExtra("customEntitySpecId", customEntitySpecId);
        intent.putExtra("localCustomEntityId", localEntityId);
        context.startActivity(intent);
    }

    /**
     * Reads column 0 as the entity id (0 when null) and column 2 as the spec id, which must parse
     * as a number. It binds the row text, then shows actions, a selection checkbox or neither,
     * depending on mode.
     */
    public void bindEntity(final CustomEntityViewHolder customEntityViewHolder, Cursor cursor) {
        String entityIdString = cursor.getString(0);
        String customFormSpecId = cursor.getString(2);
        Long entityId = (entityIdString != null ? Long.parseLong(entityIdString) : 0L);
        HashMap<String, String> customEntitySettings = reportStore.getAllValues(Long.parseLong(customFormSpecId));
        // Reassigned from this row's spec settings on each bind.
        enforceCheckIn = customEntitySettings.containsKey("enforceCustomEntityCheckIn") ? Boolean.parseBoolean(customEntitySettings.get("enforceCustomEntityCheckIn")) : false;
        bindRow(cursor, customEntityViewHolder);

        // Set before bindActions so the add handler can read the spec id from the view.
        customEntityViewHolder.addLayout.setTag(R.id.custom_entity_spec_id, Long.parseLong(customFormSpecId));
        customEntityViewHolder.actionLayout.setVisibility(View.VISIBLE);
        bindActions(cursor, customEntityViewHolder, entityId);
        customEntityViewHolder.selectCheckBox.setTag(entityId + "");
        // Both pick modes hide every action and the distance text, and leave the card for choosing
        // only.
        if (mode != null && (mode.equals("pick") || "pickFromReports".equals(mode))) {
            customEntityViewHolder.checkInLayout.setVisibility(View.GONE);
            customEntityViewHolder.addLayout.setVisibility(View.GONE);
            customEntityViewHolder.actionHorizontalLayout.setVisibility(View.GONE);
            customEntityViewHolder.actionLayout.setVisibility(View.GONE);
            customEntityViewHolder.distanceText.setVisibility(View.GONE);
        } else if (mode != null && mode.equals("pick_for_day_planner")) {
            customEntityViewHolder.selectCheckBox.setVisibility(View.VISIBLE);
           // Checked state lives in a static map keyed by entity id text, so it outlasts view
           // recycling; a missing entry counts as unchecked.
           Boolean isChecked =  CustomEntitiesActivity.checkedItems.get(entityId + "");

           if(isChecked == null)
               isChecked = false;
            customEntityViewHolder.selectCheckBox.setChecked(isChecked);

            // The listener reads the id from the tag set above, so a listener left from an earlier
            // bind still writes under the current row's id.
            customEntityViewHolder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    CustomEntitiesActivity.checkedItems.put(((String) compoundButton.getTag()).trim(), b);
                }
            });

            // An already checked item is locked when selection is not allowed, so it cannot be
            // unchecked; unchecked items stay enabled.
            if(isChecked) {
                if(allowSelection)
                    customEntityViewHolder.selectCheckBox.setEnabled(true);
                else
                    customEntityViewHolder.selectCheckBox.setEnabled(false);
            } else {
                customEntityViewHolder.selectCheckBox.setEnabled(true);
            }

        } else {
            customEntityViewHolder.actionLayout.setVisibility(View.VISIBLE);
            bindActions(cursor, customEntityViewHolder, entityId);
        }

        this.currentView = customEntityViewHolder.itemView;
    }

    /**
     * The fixed layout uses column 3 as the title, column 1 as the form id for the summary and
     * column 4 as "lat,lng". The template layout replaces each item's selectors with resolved
     * values.
     */
    private void bindRow(Cursor cursor, final CustomEntityViewHolder customEntityViewHolder) {
        Long formSpecId;
        Long entityId;
        if(rowTemplate == null || rowTemplate.equalsIgnoreCase("\r\n") || rowTemplate.isEmpty()){
            customEntityViewHolder.entityTitle.setText(cursor.getString(3));
            String identifier = formDao.getFormSummary(Long.parseLong(cursor.getString(1)));
            if(TextUtils.isEmpty(identifier))
                identifier = "";
            String identifierValue = "";
            if(identifier.isEmpty()){
                customEntityViewHolder.formIdentifiers.setText(identifier);
            }else {
                // Newlines become colons, so odd indexes hold the values; for example
                // "Name:A\nCode:7" splits into [Name, A, Code, 7] and shows "A\n7\n".
                String[] split = identifier.replaceAll("\n", ":").split(":");

                // Keeps only the values of the "label:value" pairs
                for (int i = 0; i < split.length; i++) {
                    if (i % 2 != 0) {
                        identifierValue = identifierValue + split[i] + "\n";
                    }
                }
                customEntityViewHolder.formIdentifiers.setText(identifierValue);
            }
            String location = cursor.getString(4);
            Double latitude = null, longitude = null;

            LatLng latLng = null;
            String[] split = null;

            // Coordinates are parsed only when the text splits into at least two non-empty parts;
            // otherwise the link is given null coordinates.
            if(!TextUtils.isEmpty(location)  && (split = location.split(",")).length > 1 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])){
                latitude = Double.parseDouble(split[0]);
                longitude = Double.parseDouble(split[1]);
                latLng = AppUtils.toLatLng(latitude, longitude);
            }


            customEntityViewHolder.entityLocation.setText(location);
            AppUtils.setAddressLink(context, customEntityViewHolder.entityLocation, null, null, (latLng != null ? latLng.latitude : null), (latLng != null ? latLng.longitude : null), false);
        }else {

                LinearLayout rowsLayout = (LinearLayout) customEntityViewHolder.rootLayout.findViewById(R.id.rows_layout_id);
                // In this branch column 1 is read as the local id passed to the field lookups.
                entityId = cursor.getLong(1);
                formSpecId = FormDao.getInstance(context).getFormSpecIdForLocal(entityId);
            for (int index = 0; index < rowCount; index++) {
                LinearLayout rowLayout = (LinearLayout) rowsLayout.findViewById(R.id.row_layout_start + index + 180);
                int nItems = (Integer) rowLayout.getTag();
                boolean isRowEmpty = true;

                for (int textIndex = 0; textIndex < nItems; textIndex++) {
                    TextView textView = (TextView) rowLayout.findViewById(R.id.text_view_start + index + textIndex);
                    boolean isLatLngContains = false;
                    String textToDisplay = (String) textView.getTag();
                    ArrayList<String> itemSelectors = (ArrayList<String>) textView.getTag(R.id.item_selectors_id);

                    if (itemSelectors != null  && itemSelectors.size() > 0) {
                        for (String selector : itemSelectors) {
                            // Each resolved value replaces every occurrence of that selector text
                            // in the item.
                            String itemValue = resolveToken(selector, entityId, formSpecId);
                            // Marks the item for an address link when any of its selectors names a
                            // location field of the spec.
                            if (matchesSelector(formSpecId, selector)) {
                                isLatLngContains = true;
                            }
                            if (itemValue != null) {
                                textToDisplay = textToDisplay.replace(selector, itemValue);
                            }
                        }
                    }

                    // A row is hidden only when blank lines are removed and all of its items are empty
                    if (!TextUtils.isEmpty(textToDisplay) || !removeBlankLines) {
                       isRowEmpty = false;
                    }
                    if(textView != null) {
                        textView.setText(textToDisplay);
                        if(isLatLngContains && !TextUtils.isEmpty(textToDisplay)) {
                            String location = joinLabels(cursor);
                        if (!location.isEmpty()) {
                            String[] split = TextUtils.split(location, ",");
                            Double latitude = null;
                            Double longitude = null;

                            if (!TextUtils.isEmpty(split[0]))
                                latitude = Double.parseDouble(split[0]);
                            if (!TextUtils.isEmpty(split[1]))
                                longitude = Double.parseDouble(split[1]);

                            // Same as !startWorkRequired || workStarted.
                            if ((startWorkRequired && workStarted) || !startWorkRequired) {
                                // Parsed as mode == null || (not "pick" and not
                                // "pickFromReports"), so the link is never set in either pick
                                // mode.
                                if (mode == null || (mode != null && !mode.equals("pick")) && !"pickFromReports".equals(mode)) {
                                    AppUtils.setAddressLink(context, textView, location, "", latitude, longitude, false);
                                }
                            }
                        }
                    }
                }
                }

                // Visibility is set both ways because a recycled row may have been hidden by an
                // earlier entity.
                if (isRowEmpty) {
                    if (rowLayout != null)
                        rowLayout.setVisibility(View.GONE);
                } else {
                    if (rowLayout != null)
                        rowLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns column 4 as is, or "" when that column is null.
     */
    private String joinLabels(Cursor cursor) {

        List<String> labels = new ArrayList<>();

        if (!cursor.isNull(4) )
            labels.add(cursor.getString(4));
        return TextUtils.join(", ", labels);
    }

    /**
     * Uses the text between the first "<" and first ">" as the field key; an empty token returns
     * false.
     */
    private boolean matchesSelector(long formSpecId, String selectedToken) {
        boolean isLatlngSelector = false;
        if (!TextUtils.isEmpty(selectedToken)) {
            int start = selectedToken.indexOf("<", 0) + 1;
            int stop = selectedToken.indexOf(">", 0);
            String bracketContents = selectedToken.substring(start, stop);
            isLatlngSelector = FieldSpecStore.getInstance(context).hasLocationSelector(formSpecId, bracketContents);

        }
        return isLatlngSelector;
    }

    /**
     * Redraws every row so the check-in switches follow the new checked-in entity.
     */
    @Override
    public void onResult(String mode, CheckInOutContinueOptionsDto options, boolean directoryMode, boolean locationDeviationFound, CurrentLocationCallback callback) {
        this.notifyDataSetChanged();
    }




}
