package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ActionEntryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.a.CheckInSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EffortFormFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnFocusChangeListener, CheckInSession {

    private static final String TAG = "FormFragment";

    /**
     * Request codes must stay distinct so onActivityResult can tell which picker returned.
     */
    private static final int REQUEST_FILE_PICK = 3;
    private static final int FORMS_ACTIVITY = 31;

    private static final int REQUEST_IMAGE_CAPTURE = 12;

    private static final String PICK_MULTI_CUSTOMERS = "pick_multi_customers";
    private static final int PICK_MULTI_CUSTOMERS_ACTIVITY = 34;

    /**
     * -1 marks the absence of an id.
     */
    static public Long NO_ID = -1L;
    EmployeeRepository empStore;
    private ActionEntryDao effortStore;
    private Work formStore;
    private CustomerRepository customerStore;
    private FormDao customEntityStore;
    private FormSpecDao formIdMapper;

    private ArrayList<ViewField> fields;
    private ViewField activeField;
    private boolean isPickingLocation;
    private long entityId;
    private long formId;
    /**
     * Focus action codes 1 to 4 mark which media button held focus, so it can be refocused after a
     * rebuild.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    int spinnerCount =0;
    private Context context;
    AlertDialog dialog;
    HashMap<String, FilterResult> cachedFilteringResults;
    LinearLayout.LayoutParams itemLayoutParams, fieldLayoutParams;
    private FormFileDao mediaStore;
    private SettingsCache appSettings;
    /**
     * Attachments whose download was requested, keyed by attachment id.
     */
    private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();

    private long parentId2;
    Context appContext;
    private Long currentEmployeeId = 0L;
    private Long defaultIdB = 0L;

    /**
     * All three callbacks do nothing, so a subclass can override only the one it needs.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Tells a refresh what triggered it.
     */
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Shows each selected customer with an "X" to remove it, above a button that opens
     * CustomersActivity. The local value looks like "[12, 34]". The brackets are stripped and it
     * is split and trimmed to "12" and "34", and each entry must parse as a long or Long.parseLong
     * throws.
     */
    void addCustomerPicker(final ViewField viewField, LinearLayout mainContainer, final int multiple, int entityArrayPos) {

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        final Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        String localValuesStr = viewField.getLocalValue();

        if(!TextUtils.isEmpty(localValuesStr)){
            localValuesStr = localValuesStr.replace("[","");
            localValuesStr = localValuesStr.replace("]","");
            localValuesStr = localValuesStr.trim();
            String[] localValues = localValuesStr.split(",");

            if(localValues != null && localValues.length > 0 ){

                for(int i = 0; i< localValues.length;i++){
                    localValues[i] = localValues[i].trim();

                    //---- holder view
                    final LinearLayout  holderView = new LinearLayout(context);
                    holderView.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;

                    TextView  valueView = new TextView(context);
                    valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    valueView.setPadding(0,10,0,5);
                    valueView.setText(customerStore.getCustomerName(Long.parseLong(localValues[i])));
                    holderView.addView(valueView, layoutParams);

                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams3.leftMargin = 6;
                    layoutParams3.rightMargin = 0;
                    layoutParams3.topMargin = 0;
                    layoutParams3.bottomMargin = 0;
                    TextView deleteItem = new TextView(context);
                    deleteItem.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    deleteItem.setPadding(0,10,0,5);
                    deleteItem.setText(" X ");
                    deleteItem.setTag(R.id.delete_list_item,localValues[i]);
                    deleteItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The id comes from the view's tag, not from the loop variable, so
                            // each "X" removes its own customer.
                            String tagId = (String) view.getTag(R.id.delete_list_item);
                            String currentValue = viewField.getLocalValue();
                            if (!TextUtils.isEmpty(currentValue)) {
                                if (!TextUtils.isEmpty(tagId)) {
                                    String[] updatedValues = currentValue.split(",");
                                    viewField.setLocalValue(AppUtils.removeItem(updatedValues, tagId));
                                }
                            }
                            // Marking the field active lets focus return to it after the deferred
                            // refresh rebuilds the list.
                            activeField = viewField;
                            refreshLater(RefreshSource.FromNormal);

                        }
                    });
                    holderView.addView(deleteItem,layoutParams3);

                    container.addView(holderView, itemLayoutParams);
                    AppUtils.applyLayoutStyle(context,container);

                }
                // The grey background is applied only when at least one customer is listed.
                container.setBackgroundColor(context.getResources().getColor(R.color.light_grey));

            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                String[] idsArray = null;
                // Local ids take priority. Remote ids are used only when no local value exists.
                if(!TextUtils.isEmpty(viewField.getLocalValue())){
                    String localIds = viewField.getLocalValue();
                    if(!TextUtils.isEmpty(localIds)){
                        localIds = localIds.replaceAll(" ","");
                        idsArray = localIds.split(",");
                    }
                }else if(!TextUtils.isEmpty(viewField.getRemoteValue())){
                    String remoteIds = viewField.getRemoteValue();
                    if(!TextUtils.isEmpty(remoteIds)){
                        remoteIds.replace(" ","");
                        idsArray = remoteIds.split(",");
                        for(int i=0;i<idsArray.length;i++){
                            idsArray[i] = idsArray[i].trim();
                            // Each remote id is replaced by its local id when the customer is
                            // known locally, and unknown ids are passed through unchanged.
                            Long localId = customerStore.getLocalId(Long.valueOf(Long.parseLong(idsArray[i])));
                            if(localId != null){
                                idsArray[i] = ""+localId;
                            }
                        }
                    }
                }

                ArrayList<FilterCriteria> filteringCriterias = new ArrayList<FilterCriteria>();
                // Filter criteria are sent only for multiple == 1; otherwise the picker gets an
                // empty list.
                if (multiple == 1) {
                    filteringCriterias = resolveCuValues(viewField, 1);
                }
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.putExtra("ids", idsArray);
                intent.putExtra("filteringCriterias", filteringCriterias);

                // The action puts CustomersActivity in multi-pick mode, and the result arrives
                // under PICK_MULTI_CUSTOMERS_ACTIVITY.
                intent.setAction(PICK_MULTI_CUSTOMERS);
                startActivityForResult(intent, PICK_MULTI_CUSTOMERS_ACTIVITY);

            }
        });
        // The container is added before the button, so the selected list sits above it. The field
        // keeps the container as its view and the button as its sub-view.
        mainContainer.addView(container, fieldLayoutParams);
        mainContainer.addView(button, fieldLayoutParams);
        viewField.setView(container);
        viewField.setSubView(button);

        String label = viewField.getLabel();
        button.setText("Click to pick " + label);
    }

    /**
     * Collects the current value of every variable in this field's formula and reports whether the
     * formula needs recomputing. With no variables the computed value is the remote value, or ""
     * when that is empty, and the result is always true.
     */
    boolean updateFormulaValues(final ViewField viewField) {
        String formula = viewField.getFormula();

        HashMap<String, String> values = new HashMap<>();
        String valueStr = "";
        Set<String> dependantFields = parseExpressionVariables(formula);
        if (dependantFields != null) {
            for (String valueKey : dependantFields) {
                // Only the part before the first underscore names the source field, while the map
                // keeps the full variable name. For example, "price_x" reads the field tagged
                // "price" and is stored under "price_x".
                String[] splittedValues = TextUtils.split(valueKey, "_");
                String key = splittedValues[0];
                ViewField fieldA = findFieldByTag(key);
                if (fieldA != null) {
                    // Types 14, 7, 32, 15, 17 and 30 always read the local value. Other editable
                    // types read the remote value. Non-editable fields of other types get no entry
                    // in the map at all.
                    if (isEditableType(fieldA)){
                        if (fieldA.getType().intValue() == 14 || fieldA.getType().intValue() == 7
                                || fieldA.getType().intValue() == 32 || fieldA.getType().intValue() == 15
                                || fieldA.getType().intValue() == 17 || fieldA.getType().intValue() == 30) {
                            valueStr = fieldA.getLocalValue();

                        } else {
                            valueStr = fieldA.getRemoteValue();

                        }
                    }
                    else{
                        if (fieldA.getType().intValue() == 14 || fieldA.getType().intValue() == 7
                                || fieldA.getType().intValue() == 32 || fieldA.getType().intValue() == 15
                                || fieldA.getType().intValue() == 17 || fieldA.getType().intValue() == 30) {
                            valueStr = fieldA.getLocalValue();
                        }else{
                            continue;
                        }
                    }

                    values.put(valueKey, valueStr);

                }
            }
        } else {
            viewField.setComputedValue(!TextUtils.isEmpty(viewField.getRemoteValue())? viewField.getRemoteValue(): "");
            return  true;

        }

        // Returns false only when the variable values match the last calculation and the field
        // already holds a local or remote value; any change stores the new values and returns
        // true, so the caller recomputes.
        if (AppUtils.areEqual(viewField.getFormulaValues(), values)) {
            // previously calculated once and no change in its variables since then
            if (viewField.getRemoteValue() != null || viewField.getLocalValue() != null) {
                return false;
            }
        } else {
            viewField.setFormulaValues(values);
            return true;
        }
        return  true;
    }

    /**
     * Returns the first field after this one that is ready to submit, recursing past fields that
     * are not. It gives null at the end of the list, at a section, or when called on a section.
     * Fields are matched by unique id, not by reference.
     */
    ViewField findNextField(ViewField viewField){
        if (!(viewField instanceof SectionViewField)) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getUniqueId().equals(viewField.getUniqueId())){
                    if((i+1) < fields.size() && !(fields.get(i+1) instanceof SectionViewField)){
                        if(isReadyToSubmit(fields.get(i+1))){
                            return fields.get(i+1);
                        }else{
                            return findNextField(fields.get(i+1));
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Long getSessionId() {
        return getEntityCount(false,false);
    }

    /**
     * Edit controls stay hidden while the attachment has neither a local path nor a media id.
     * Delete is disabled when the field is not editable, the column is locked, in mode 2, or not
     * updatable. Capture and pick are disabled when it is not editable, in mode 2, or read-only.
     */
    void updateAudioControls(ViewField viewField, int viewByIdInSequence) {
        LinearLayout parentView = (LinearLayout) viewField.getView();
        MediaAttachment mediaAttachment = viewField.getMediaAttachment();

        LinearLayout editControlsLayout = (LinearLayout) parentView.findViewById(R.id.edit_controls_layout);
        Button playButton = (Button) parentView.findViewById(R.id.play_button);
        Button deleteButton = (Button) parentView.findViewById(R.id.delete_button);
        final Button captureButton = (Button) parentView.findViewById(R.id.capture_button);
        final Button pickButton = (Button) parentView.findViewById(R.id.pick_button);

        if (mediaAttachment == null || (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() == null)) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(mediaAttachment.getLocalPath())){
                if (!new File(mediaAttachment.getLocalPath()).exists()) {
                    // A local path whose file is gone is cleared on the attachment itself, so
                    // later checks treat it as remote-only and offer a download.
                    mediaAttachment.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }  else {
                    playButton.setText(context.getResources().getString(R.string.play_audio_form));
                }
            }else if(TextUtils.isEmpty(mediaAttachment.getLocalPath())&& mediaAttachment.getMediaId()!=null){
                playButton.setText(context.getResources().getString(R.string.download));
                if(mediaAttachment.getDownloadRequested()!=null && mediaAttachment.getDownloadRequested()){
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || isLockedColumn(viewField) || viewByIdInSequence == 2
                    ||(viewField.getUpdatable()!=null && viewField.getUpdatable().intValue()==0) ) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }
        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() == 1) ) {

            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A field value of 1 forces gallery pick on and 0 forces it off. Null falls back to
            // the "pickFromGallary" setting, which defaults to true.
            if ((viewField.getAllowGalleryPick() != null && viewField.getAllowGalleryPick().intValue() == 1) || ((viewField.getAllowGalleryPick() == null || viewField.getAllowGalleryPick().intValue() != 0) && appSettings.getBoolean("pickFromGallary", true))) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        playButton.setTextColor(viewField.getTextColor());
        deleteButton.setTextColor(viewField.getTextColor());
        captureButton.setTextColor(viewField.getTextColor());
        pickButton.setTextColor(viewField.getTextColor());

        // Views are rebuilt on refresh, so the active field's sub-view is pointed at the new
        // button matching its focus action before focus is restored.
        if (activeField != null
                && viewField.equals(activeField)
                && activeField.getSubView() != null
                && activeField.getFocusAction() != null) {

            if (activeField.getFocusAction() == playAction) {
                activeField.setSubView(playButton);
                viewField.setSubView(playButton);
            } else if (activeField.getFocusAction() == deleteAction) {
                activeField.setSubView(deleteButton);
                viewField.setSubView(deleteButton);
            } else if (activeField.getFocusAction() == captureAction) {
                activeField.setSubView(captureButton);
                viewField.setSubView(captureButton);
            } else if (activeField.getFocusAction() == pickAction) {
                activeField.setSubView(pickButton);
                viewField.setSubView(pickButton);
            }
            focusActiveField();
        }
    }

    /**
     * Refreshes a form-pick button and drops a stale selection that no longer satisfies the
     * field's filter criteria. The button is disabled when the field is not editable, in mode 2,
     * read-only or not updatable.
     */
    void updatePickFormButton(final ViewField viewField, int viewByIdInSequence, String text) {

        Button button = (Button) viewField.getView();
        ArrayList<FilterCriteria> filteringCriterias = new ArrayList<FilterCriteria>();

        filteringCriterias = resolveBoValues(viewField, 1,null);

        String selectionClause = customEntityStore.buildSelection(filteringCriterias, null);
        List<String> formShortIds = customEntityStore.getShortIds(selectionClause);

        if(filteringCriterias != null){
            // Whether one or several short ids match, the picked value survives only when it
            // appears among the ids the current criteria allow. Otherwise both local and remote
            // values are cleared and the placeholder text is shown.
            if(formShortIds != null && formShortIds.size() <=1 && formShortIds.size()>=1){
                if(formShortIds == null || formShortIds.size() != 1 || (AppUtils.indexOf(formShortIds, viewField.getLocalValue()) != -1)){

                }else{
                    text = "";
                    viewField.setLocalValue(null);
                    viewField.setRemoteValue(null);
                }
            }else{
                if((AppUtils.indexOf(formShortIds, viewField.getLocalValue()) != -1)){
                }else{
                    text = "";
                    viewField.setLocalValue(null);
                    viewField.setRemoteValue(null);
                }
            }
        }

        if (TextUtils.isEmpty(text)) {
            // The placeholder uses the configured singular form label in lower case, defaulting to
            // "Form".
            button.setText("Pick a " + appSettings.getPlainText("label_form_singular",
                    "Form").toLowerCase());
        }else{
            button.setText(text);
        }

        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() ==1)||(viewField.getUpdatable()!=null && viewField.getUpdatable().intValue()==0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Filter criteria and the form spec's local id are resolved at click time, so the picker
     * reflects the form's values at that moment. The result returns under FORMS_ACTIVITY.
     */
    void addFormPickButton(final ViewField viewField, LinearLayout mainContainer) {

        final Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                Long schemaId = formIdMapper.getLocalId(viewField.getFormSpecUniqueId());
                ArrayList<FilterCriteria> filteringCriterias = resolveBoValues(viewField, 1, null);
                Intent intent = FormsActivity.createIntent(context,
                        schemaId, FormsActivity.FormsMode.PICK, parentId2, null, null, filteringCriterias);
                startActivityForResult(intent, FORMS_ACTIVITY);
            }
        });
        mainContainer.addView(button, fieldLayoutParams);

        viewField.setView(button);
        AppUtils.attachButton(mainContainer,button,appContext);
    }

    @Override
    public void end() {
        pause();
    }

    /**
     * Same flow as the audio controls, except delete is disabled for read-only fields rather than
     * for locked columns or non-updatable fields.
     */
    void updateVideoControls(ViewField viewField, int viewByIdInSequence) {
        LinearLayout parentView = (LinearLayout) viewField.getView();
        MediaAttachment mediaAttachment = viewField.getMediaAttachment();
        LinearLayout editControlsLayout = (LinearLayout) parentView.findViewById(R.id.edit_controls_layout);
        Button playButton = (Button) parentView.findViewById(R.id.play_button);
        Button deleteButton = (Button) parentView.findViewById(R.id.delete_button);
        final Button captureButton = (Button) parentView.findViewById(R.id.capture_button);
        final Button pickButton = (Button) parentView.findViewById(R.id.pick_button);

        if (mediaAttachment == null || (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() == null)) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(mediaAttachment.getLocalPath())){
                if (!new File(mediaAttachment.getLocalPath()).exists()) {
                    mediaAttachment.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }  else {
                    playButton.setText(context.getResources().getString(R.string.play_video_form));
                }
            }else if(TextUtils.isEmpty(mediaAttachment.getLocalPath())&& mediaAttachment.getMediaId()!=null){
                playButton.setText(context.getResources().getString(R.string.download));
                if(mediaAttachment.getDownloadRequested()!=null && mediaAttachment.getDownloadRequested()){
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2
                    ||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }
        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2
                ||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() ==1) ) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            if ((viewField.getAllowGalleryPick() != null && viewField.getAllowGalleryPick().intValue() == 1) || ((viewField.getAllowGalleryPick() == null || viewField.getAllowGalleryPick().intValue() != 0) && appSettings.getBoolean("pickFromGallary", true))) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        playButton.setTextColor(viewField.getTextColor());
        deleteButton.setTextColor(viewField.getTextColor());
        captureButton.setTextColor(viewField.getTextColor());
        pickButton.setTextColor(viewField.getTextColor());

        if (activeField != null
                && viewField.equals(activeField)
                && activeField.getSubView() != null
                && activeField.getFocusAction() != null) {
            if (activeField.getFocusAction() == playAction) {
                activeField.setSubView(playButton);
                viewField.setSubView(playButton);
            } else if (activeField.getFocusAction() == deleteAction) {
                activeField.setSubView(deleteButton);
                viewField.setSubView(deleteButton);
            } else if (activeField.getFocusAction() == captureAction) {
                activeField.setSubView(captureButton);
                viewField.setSubView(captureButton);
            } else if (activeField.getFocusAction() == pickAction) {
                activeField.setSubView(pickButton);
                viewField.setSubView(pickButton);
            }
            focusActiveField();
        }
    }

    /**
     * The button is enabled only when the field is not disabled, is editable, is not a locked
     * column, is not in mode 2 and is updatable. A null flag counts as allowed.
     */
    void updateDatePickButton(ViewField viewField, int viewByIdInSequence, String text) {
        Button button = (Button) viewField.getView();
        if (TextUtils.isEmpty(text)) {
            button.setText(R.string.pick_date);
        } else{
            button.setText(text);
        }

        if ((viewField.getDisabled() == null ? true: !viewField.getDisabled()) && (viewField.getEditable() == null || viewField.getEditable().intValue() != 0) && !isLockedColumn(viewField)
                && viewByIdInSequence != 2 && (viewField.getUpdatable()==null || viewField.getUpdatable().intValue()!= 0) ) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(viewField.getTextColor());
    }

    /**
     * Builds a view/delete row and a capture/pick row. The ids set here let the update methods
     * find these buttons with findViewById, and the capture button is the default focus target.
     */
    void addImageControls(final ViewField viewField, LinearLayout mainContainer) {

        LinearLayout imageOuterContainer = new LinearLayout(context);
        imageOuterContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout imageControlslayout = new LinearLayout(context);
        imageControlslayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button viewButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setEnabled(true);
        viewField.getMediaAttachment();
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewField.setFocusAction(playAction);
                viewField.setSubView(viewButton);
                activeField = viewField;
                focusActiveField();
                MediaAttachment mediaAttachment = viewField.getMediaAttachment();
                if (!TextUtils.isEmpty(mediaAttachment.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(mediaAttachment.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mediaAttachment.getMimeType());
                    // Checking for a handler first avoids ActivityNotFoundException when no app
                    // can view this MIME type.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                    }
                } else {
                    if (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() != null) {
                        AppUtils.ensureMediaDirectory(appContext);
                        AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                        if (mediaAttachment.getMediaId() != null) {
                            mediaAttachment.setLocalPath(null);
                            // Each tap toggles the download request, and a null flag counts as not
                            // yet requested, so the first tap sets it to true. The button text
                            // follows the new flag.
                            mediaAttachment.setDownloadRequested((mediaAttachment.getDownloadRequested() == null) ? Boolean.valueOf(true) : !mediaAttachment.getDownloadRequested());
                            viewButton.setText((mediaAttachment.getDownloadRequested() != null && mediaAttachment.getDownloadRequested()) ?
                                    context.getResources().getString(R.string.downloading_image) : context.getResources().getString(R.string.download_image));
                            mediaStore.update(mediaAttachment);
                            // The attachment is registered only once per id, so repeated taps keep
                            // the first instance in the map.
                            if (!attachmentsById.containsKey(mediaAttachment.getId())) {
                                attachmentsById.put(mediaAttachment.getId(), mediaAttachment);
                            }
                            startFileTransfer();
                        }
                    }
                }
            }
        });
        viewButton.setId(R.id.view_button);
        imageControlslayout.addView(viewButton, buttonLayoutParams());

        Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                MediaAttachment mediaAttachment = viewField.getMediaAttachment();
                String path = mediaAttachment.getLocalPath();
                // Both the path and the media id are cleared before re-rendering, so the rebuilt
                // controls treat the field as empty and hide view and delete. The file itself is
                // removed afterwards, and only when it lies inside the media directory.
                mediaAttachment.setLocalPath(null);
                mediaAttachment.setMediaId(null);
                renderForm(true, false, RefreshSource.FromNormal);
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectory())) {
                    // keep the file while another field still uses it
                    if (isKeyInUse(path))
                        return;
                    File file = new File(path);
                    Toast toast =
                            file.delete() ?
                                    Toast.makeText(context, "Deleted " + path, Toast.LENGTH_SHORT) :
                                    Toast.makeText(context, "Could not delete " + path, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        imageControlslayout.addView(deleteButton, buttonLayoutParams());
        imageControlslayout.setId(R.id.edit_controls_layout);

        imageOuterContainer.addView(imageControlslayout, fieldLayoutParams);

        LinearLayout newMediaControlsLayout = new LinearLayout(context);
        newMediaControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                captureImage(REQUEST_IMAGE_CAPTURE);
            }
        });
        captureButton.setId(R.id.capture_button);
        newMediaControlsLayout.addView(captureButton, buttonLayoutParams());
        final Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_image);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                pickImage(REQUEST_FILE_PICK);
            }
        });
        newMediaControlsLayout.addView(pickButton, buttonLayoutParams());

        imageOuterContainer.addView(newMediaControlsLayout, fieldLayoutParams);
        pickButton.setId(R.id.pick_button);

        mainContainer.addView(imageOuterContainer, fieldLayoutParams);
        viewField.setView(imageOuterContainer);
        viewField.setDefaultSubView(captureButton);
    }

}
