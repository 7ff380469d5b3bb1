package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.ViewField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AdvancedCustomerSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,LoaderManager.LoaderCallbacks,
        View.OnClickListener,View.OnFocusChangeListener{
    private boolean filterOnFocusLoss;
    private boolean filterOnFocusGain;
    /**
     * Marker stored as a field's sub-view id when the map picker button last had focus. It is
     * compared with viewAction so the same control can be refocused after the views are rebuilt.
     */
    private Integer pickAction = 4;
    LinearLayout.LayoutParams layoutParams,blocklayoutParams;
    Context context;
    private Context activityContext;
    private boolean editMode;
    private EntityFieldSpecStore entityPermissions;
    private HashMap<String, Double> doubleValues = new HashMap<>();
    private SimpleDateFormat dateFormat;
    private CustomerTypeDao customerTypeDao;
    private IndexedDatePickerDialog datePickerDialog;
    private IndexedTimePickerDialog timePickerDialog;
    private EntityStore entityStore;
    private EmployeeRepository employeeRepository;
    private ViewField focusedField;
    private View currentView;
    private SettingsCache settingsCache;
    private CustomerRepository customerRepository;
    /**
     * Marker stored as a field's sub-view id when the text or time part of a field last had focus.
     * It must stay different from pickAction.
     */
    private Integer viewAction = 1;
    AlertDialog mydialog;
    boolean fetching = false;
    int countB = 0;
    boolean autoSave=true;
    long lastUpdateTime = 0L;

    /**
     * Tells refreshViews what triggered a rebuild. Results from other activities always pass
     * FromOnActivityResult.
     */
    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,
        FromExpandCollapseIndividual, FromExpandCollapseAll,
    }

    public enum SaveTiming{
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    /**
     * Builds one button for a time-only field and registers it as the field's view. The listener
     * is attached only when other fields depend on this one, so independent fields never trigger
     * filtering on focus changes.
     */
    void addTimeButton(final ViewField field, LinearLayout layout) {
        Button timeButton = new Button(AdvancedCustomerSearchActivity.this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // focusedField must be set before the dialog opens, because the time-set callback
                // writes into whichever field is focused at that moment.
                focusedField = field;
                onFieldCleared(field);
                Calendar c = Calendar.getInstance();
                c.setTime(currentTimeOfDay());

                // The picker starts at the current time of day, unless the field holds a value. In
                // that case it starts at the stored time, e.g. "09:30" gives hour 9 (chars 0-1)
                // and minute 30 (chars 3-4).
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    // stored as "HH:mm"
                    String time24 = field.getRemoteValue();
                    c.setTime(AppUtils.buildTime(Integer.parseInt(time24.substring(0, 2)), Integer.parseInt(time24.substring(3,5))));
                }
                timePickerDialog = new IndexedTimePickerDialog(0,activityContext, (TimePickerDialog.OnTimeSetListener) activityContext, c);
                timePickerDialog.show();
            }
        });

        if (filterOnFocusLoss && field.isFilteringOfOtherFieldsDependsOnThis()
                || filterOnFocusGain && field.isVisibilityOfOtherFieldsDependsOnThis()) {
            timeButton.setOnFocusChangeListener((View.OnFocusChangeListener) activityContext);
        }

        layout.addView(timeButton, blocklayoutParams);
        field.setView(timeButton);
        AppUtils.decorateField(layout,timeButton,context);
    }

    /**
     * A null label shows as "Pick <label>(s)". The button is disabled when the field is not
     * editable (0), the view mode is 2, or the field is read-only (1). Null editable or read-only
     * flags count as allowed.
     */
    void updatePickerButton(ViewField field, int viewMode, String text) {
        Button pickerButton;
        pickerButton = (Button) field.getView();
        if (TextUtils.isEmpty(text)) {
            text = "Pick " + field.getLabel() + "(s)";
        }
        pickerButton.setText(text);
        if ((field.getEditable() != null && field.getEditable() == 0)
                || viewMode == 2
                || (field.getReadOnly() != null && field.getReadOnly()==1)) {
            pickerButton.setEnabled(false);
        } else {
            pickerButton.setEnabled(true);
        }

        applyTextColor(field);
    }
    /**
     * Puts the date and time buttons side by side in one horizontal row of equal weight. The row,
     * not either button, becomes the field's view.
     */
    void addDateAndTimeButtons(final ViewField field, LinearLayout layout) {
        Button dateButton = new Button(AdvancedCustomerSearchActivity.this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dateButton.setAllCaps(true);
        }
        dateButton.setBackgroundResource(0);
        dateButton.setTextColor(getPrimaryColor());

        Button timeButton = new Button(AdvancedCustomerSearchActivity.this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());

        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedField = field;
                onFieldCleared(field);
                Calendar c = Calendar.getInstance();

                // A stored value that cannot be parsed does not block the picker. It falls back to
                // today's date.
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    try {
                        c.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                    } catch (ParseException ex) {
                        c.setTime(new Date());
                    }
                }
                datePickerDialog = new IndexedDatePickerDialog(0, AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this, c);
                datePickerDialog.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedField = field;
                onFieldCleared(field);
                Calendar c = Calendar.getInstance();
                c.setTime(currentTimeOfDay());

                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    c.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                }

                timePickerDialog = new IndexedTimePickerDialog(0,AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this, c);
                timePickerDialog.show();
            }
        });

        LinearLayout ll = new LinearLayout(AdvancedCustomerSearchActivity.this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ll.addView(dateButton, createWeightParams());
        ll.addView(timeButton, createWeightParams());
        layout.addView(ll, blocklayoutParams);

        // An existing sub-view is kept, so a focus target remembered before a rebuild is not
        // overwritten here. Otherwise the time button becomes the default target.
        if (field.getSubView() == null) {
            field.setSubViewId(viewAction);
            field.setSubView(timeButton);
        }
        field.setView(ll);
    }

    /**
     * Refreshes a location field built by addLocationField. It looks up both children by id, so
     * those ids must match the ones set there.
     */
    void updateLocationField(ViewField field, int viewMode, String text) {
        LinearLayout layout = (LinearLayout) field.getView();

        EditText editText;
        editText = (EditText) layout.findViewById(R.id.pick_location_edittext);

        editText.setHint(field.getRequired() ? "Required" : "Optional");
        editText.setText(text);

        Button pickerButton;
        pickerButton = (Button) layout.findViewById(R.id.pick_location_button);

        if ((field.getEditable() != null && field.getEditable() == 0)
                || viewMode == 2
                || (field.getReadOnly() != null && field.getReadOnly()==1)) {
            editText.setEnabled(false);
            pickerButton.setEnabled(false);
        } else {
            editText.setEnabled(true);
            pickerButton.setEnabled(true);
        }

        applyTextColor(field);
        editText.setTextColor(field.getColor());

        // The rebuilt layout holds new widgets, so the focused field's remembered sub-view is
        // re-pointed to the new edit text or picker button, chosen by its sub-view id, before
        // focus is restored.
        if (focusedField != null && field.equals(focusedField) && focusedField.getSubView()!=null && focusedField.getSubViewId()!=null) {
            if (focusedField.getSubViewId() == viewAction) {
                focusedField.setSubView(editText);
                field.setSubView(editText);
            } else if (focusedField.getSubViewId() == pickAction) {
                focusedField.setSubView(pickerButton);
                field.setSubView(pickerButton);
            }
            focusCurrentField();
        }
    }

    void addSpinnerField(final ViewField field, LinearLayout layout) {
        Spinner spinner = new Spinner(AdvancedCustomerSearchActivity.this);

        layout.addView(spinner, blocklayoutParams);

        field.setView(spinner);

        bindSpinner(spinner, field);
        AppUtils.decorateField(layout,spinner,context);
    }
    /**
     * Computed fields are treated as read-only alongside the editable, view-mode and read-only
     * checks. A null computed flag means not computed.
     */
    void updateTextField(ViewField field, int viewMode, String text) {
        EditText editText;
        Boolean readOnly = field.getComputed() == null ? false : field.getComputed();

        editText = (EditText) field.getView();
        editText.setText(text);

        if ((field.getEditable() != null && field.getEditable() == 0)
                || viewMode == 2
                || readOnly
                || (field.getReadOnly() !=null && field.getReadOnly()==1)) {
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }

        editText.setTextColor(field.getColor());
    }

    void addSpinnerSelection(final ViewField field, LinearLayout layout) {
        Spinner spinner = new Spinner(AdvancedCustomerSearchActivity.this);
        layout.addView(spinner, blocklayoutParams);
        field.setView(spinner);
        bindSpinner(spinner, field);
        AppUtils.decorateField(layout,spinner,context);
    }
    void addSpinnerChoice(final ViewField field, LinearLayout layout) {
        Spinner spinner = new Spinner(AdvancedCustomerSearchActivity.this);
        layout.addView(spinner, blocklayoutParams);
        field.setView(spinner);
        bindSpinner(spinner, field);
        AppUtils.decorateField(layout, spinner, context);
    }
    void addSpinnerOptions(ViewField field, LinearLayout layout) {
        Spinner spinner = new Spinner(AdvancedCustomerSearchActivity.this);
        layout.addView(spinner, blocklayoutParams);
        field.setView(spinner);
        bindSpinner(spinner, field);
        AppUtils.decorateField(layout, spinner, context);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds a vertical pair: the text box at child 0 and the map button at child 1.
     * onActivityResult (request 7) relies on the edit text being child 0.
     */
    void addLocationField(final ViewField field, LinearLayout layout) {
        final EditText editText = new EditText(AdvancedCustomerSearchActivity.this);
        editText.setId(R.id.pick_location_edittext);

        final Button locationButton = new Button(AdvancedCustomerSearchActivity.this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            locationButton.setAllCaps(true);
        }
        locationButton.setBackgroundResource(0);
        locationButton.setTextColor(getPrimaryColor());
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        locationButton.setId(R.id.pick_location_button);
        locationButton.setText(R.string.pick_a_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording pickAction here makes updateLocationField restore focus to the button,
                // not the text box, after the result arrives.
                field.setSubViewId(pickAction);
                field.setSubView(locationButton);
                focusedField = field;
                onFieldCleared(field);

                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, LocationPickerFromMapActivity.class);
                try {
                    // stored as "latitude,longitude"
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                        if (field.getRemoteValue().indexOf(",") != -1) {
                            String[] l =  field.getRemoteValue().split(",");
                            intent.putExtra("latitude", Double.parseDouble(l[0]));
                            intent.putExtra("longitude", Double.parseDouble(l[1]));
                        }
                    }
                    // Request code 7 is handled by the location case in onActivityResult.
                    startActivityForResult(intent, 7);
                } catch (NumberFormatException ex) {
                }
            }
        });

        LinearLayout ll = new LinearLayout(AdvancedCustomerSearchActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(editText, blocklayoutParams);
        ll.addView(locationButton, blocklayoutParams);
        layout.addView(ll, blocklayoutParams);

        if (filterOnFocusLoss && field.isFilteringOfOtherFieldsDependsOnThis()
                || filterOnFocusGain && field.isVisibilityOfOtherFieldsDependsOnThis()) {
            editText.setOnFocusChangeListener(this);
        }

        if (field.getSubView() == null) {
            field.setSubViewId(viewAction);
            field.setSubView(editText);
        }
        field.setView(ll);

        // The tag lets the shared focus listener find which field the edit text belongs to.
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        AppUtils.decorateField(layout,editText,context);
    }
    /**
     * Builds a text input wrapped in a TextInputLayout. The EditText itself, not the wrapper, is
     * stored as the field's view.
     */
    void addTextField(final ViewField field, LinearLayout layout) {
        EditText editText;
        Boolean readOnly = field.getComputed() == null ? false : field.getComputed();

        TextInputLayout textInputLayout = new TextInputLayout(this);
        editText = new EditText(AdvancedCustomerSearchActivity.this);

        CharSequence hintText = "";

        // In edit mode the hint is the bold label followed by units, e.g. label "Weight" with
        // units "kg" gives "Weight(kg)".
        if (editMode) {
            String units = Utils.getUnits(field);
            units = TextUtils.isEmpty(units) ? "" : "(" + units + ")";

            hintText = Html.fromHtml("<b>"
                    + field.getLabel()
                    + ((!editMode || field.getRequired()) ? "" : "")
                    + units
                    + "</b>");
        } else {
            hintText = field.getLabel() + ((!editMode || field.getRequired()) ? "" : "");
        }

        editText.setHint(hintText);
        // A computed field is disabled, and its label hint is replaced.
        if (readOnly) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }

        int type = field.getType();

        // Types 2 and 16 accept signed decimals. Only editable ones get the watcher that
        // recomputes values on every change. Types with no branch keep the default input type.
        if (type == 2 || type == 16) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            if (!readOnly) {
                editText.addTextChangedListener(new FieldTextWatcher());
            }
        } else if (type == 8) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type == 9) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (type == 10) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        } else if (type == 28) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        textInputLayout.addView(editText, blocklayoutParams);

        layout.addView(textInputLayout, blocklayoutParams);

        field.setView(editText);

        editText.setTag(field);
        editText.setOnFocusChangeListener(AdvancedCustomerSearchActivity.this);

        textInputLayout.setId(R.id.label_for_view);
        AppUtils.decorateField(layout, textInputLayout, context);
        AppUtils.styleEditText(editText, getApplicationContext());

        bindTextEditor(editText, field);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending request is cleared before the result code is checked, so it is cleared even
        // when the picker was cancelled.
        EffortApplication.setCurrentScreen((String) null);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }
        long localId;
        switch (requestCode) {
            case 7:
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");

                // Stored in the same "latitude,longitude" form that addLocationField parses when
                // reopening the map.
                focusedField.setRemoteValue(latitude+","+longitude);
                if (focusedField.getView() instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) focusedField.getView();
                    View view = ll.getChildAt(0);
                    if (view instanceof EditText) {
                        ((EditText) view).setText(latitude+","+longitude);
                        refreshFieldValue(focusedField);
                        if ((filterOnFocusLoss && focusedField.isFilteringOfOtherFieldsDependsOnThis())
                                || (filterOnFocusGain && focusedField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshViews(RefreshSource.FromOnActivityResult);
                        }
                    }
                }
                break;
            case 5:
                localId = data.getLongExtra("localEntityId", 0);

                // An id of 0 means nothing was picked, so the field's local and remote values are
                // both cleared.
                if (localId != 0) {
                    focusedField.setLocalValue(localId + "");

                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText(entityStore.getListIdentifier(localId));

                        refreshFieldValue(focusedField);
                        EntityRecord entity = entityStore.getEntity(Long.valueOf(localId));
                        // Besides dependency flags, picking an entity whose spec has visible
                        // fields also forces a rebuild, so those fields appear.
                        boolean isFieldsVisible = entityPermissions.hasVisibleFields(entity.getEntitySpecId());
                        if ((filterOnFocusLoss && focusedField.isFilteringOfOtherFieldsDependsOnThis())
                                || (filterOnFocusGain && focusedField.isVisibilityOfOtherFieldsDependsOnThis()) || (isFieldsVisible)) {
                            refreshViews(RefreshSource.FromOnActivityResult);
                        }
                    }
                    loadAttachments(focusedField);
                } else {
                    focusedField.setLocalValue(null);
                    focusedField.setRemoteValue(null);
                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText("Pick " + focusedField.getLabel());
                    }

                    refreshFieldValue(focusedField);
                }
                break;

            case 11:
                localId = data.getLongExtra("localEmployeeId", 0);

                // Same pattern as the entity case. A non-zero id is stored as the local value, and
                // the button shows the employee's full name.
                if (localId != 0) {
                    focusedField.setLocalValue(localId + "");

                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText(employeeRepository.getFullNameByRowId(localId));

                        refreshFieldValue(focusedField);
                        if ((filterOnFocusLoss && focusedField.isFilteringOfOtherFieldsDependsOnThis())
                                || (filterOnFocusGain && focusedField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshViews(RefreshSource.FromOnActivityResult);
                        }
                    }
                } else {
                    focusedField.setLocalValue(null);
                    focusedField.setRemoteValue(null);
                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText("Pick a Employee");
                        refreshFieldValue(focusedField);
                    }
                }
                break;

            case 1:
                localId = data.getLongExtra("localCustomerId", 0);

                // The button shows the customer name. When cleared, the prompt uses the configured
                // singular customer label in lower case.
                if (localId != 0) {
                    focusedField.setLocalValue(localId + "");

                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText(customerRepository.getCustomerNameById(localId));

                        refreshFieldValue(focusedField);
                        if ((filterOnFocusLoss && focusedField.isFilteringOfOtherFieldsDependsOnThis())
                                || (filterOnFocusGain && focusedField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshViews(RefreshSource.FromOnActivityResult);
                        }
                    }
                } else {
                    focusedField.setLocalValue(null);
                    focusedField.setRemoteValue(null);
                    if (focusedField.getView() instanceof Button) {
                        ((Button) focusedField.getView()).setText("Pick a " + settingsCache.getPlainText("label_customer_singular", "Customer").toLowerCase());
                    }

                    refreshFieldValue(focusedField);
                }
                break;

            // Passes the returned form id back to this activity's caller and closes this screen.
            case 31:
                long localFormId = data.getLongExtra("localFormId", 0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("localFormId", localFormId);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;

            case 9:
                ArrayList<String> paths = data.getStringArrayListExtra("localEntityIds");
                ArrayList<String> localIds = new ArrayList<String>();
                // Selected ids are joined with ", ", e.g. ["3","7"] gives "3, 7". A null or empty
                // list clears the field and still rebuilds the views.
                if (paths != null && paths.size() > 0) {
                    for (int i = 0; i < paths.size(); i++) {
                        localIds.add(paths.get(i));
                    }

                    focusedField.setLocalValue(TextUtils.join(", ", localIds));
                    if (focusedField.getView() instanceof LinearLayout) {
                        refreshFieldValue(focusedField);
                        refreshViews(RefreshSource.FromOnActivityResult);
                    }

                    loadAttachments(focusedField);
                } else {
                    focusedField.setLocalValue(null);
                    focusedField.setRemoteValue(null);
                    refreshFieldValue(focusedField);
                    refreshViews(RefreshSource.FromOnActivityResult);

                }
                break;


        }

    }




    /**
     * Recomputes the value map on every keystroke in numeric fields. It is skipped while
     * capturePending is set.
     */
    class FieldTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!capturePending)
                    fillValueMap(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
