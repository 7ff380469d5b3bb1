package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    Context context2;
    WorkFlowStatusDao formRepository;
    AlertDialog alertDialog;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;
    SaveTiming saveTiming;
    boolean captureLocationInUpdate;
    // Starts true and is only ever set to false, in validateFields.
    boolean allowEmptyValues = true;
    private ArrayList<ViewField> fieldList;
    private ArrayList<ViewField> currentFields;
    private Context context;
    private FormDao workflowRepository;
    private FieldSpecStore attributeRepository;
    private FieldValueSpecStore2 fieldTypeStore;
    private SectionFieldDao sectionFieldDao;
    private FieldValueSpecStore3 fieldValueStore;
    private EntityStore entityRepository;
    private JobHistoryDao draftDeleter;
    private FormFileDao attachmentDeleter;
    private SectionFileDao attachmentStore2;
    private long formSpecId;
    private CustomerRepository customerRepository;
    private EmployeeRepository departmentLookup;
    private CustomerTypeDao customerTypeStore;
    private boolean editMode;
    private long localFormId;
    private boolean globalSearch;
    boolean busy = false;

    private void finishWithSearchCriteria() {
        // Both calls must run before the loop below, which reads currentFields.
        populateForm(true, false, RefreshSource.FromNormal, false);
        syncDependentValues(false);
        StringBuilder stringBuilder = new StringBuilder();
        List<FieldValue> fields = new ArrayList<>();
        for (ViewField field : currentFields) {
            // Only fields that pass the visibility criteria and have a local or remote value
            // become search criteria.
            if (field.isItVisibleByCriteria() && (!TextUtils.isEmpty(field.getRemoteValue()) || !TextUtils.isEmpty(field.getLocalValue()))) {
                FieldValue fieldValue = new FieldValue();
                final int type = field.getType();
                fieldValue.setFieldSpecId(field.getFieldSpecId());
                fieldValue.setFormSpecId(field.getFormSpecId());
                fieldValue.setLocalFormId(localFormId);
                fieldValue.setLocalValue(field.getLocalValue());
                fieldValue.setRemoteValue(field.getRemoteValue());
                fieldValue.setFieldSpecUniqueId(field.getFieldSpecUniqueId());
                fieldValue.setType(field.getType());

                // A non-empty local value takes precedence over the remote one. For types 7, 14
                // and 15 it must be a numeric local row id, because parseLong here is not caught.
                // Any other type with a local value is still added to the search fields but adds
                // nothing to the summary text.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    if (type == 7) {
                        String customerName;
                        CustomerRepository customerRepository = CustomerRepository.getInstance(context2);
                        // The local row id is mapped to its remote id. If the lookup returns null,
                        // the remote value copied from the field is kept.
                        Long customerRemoteId = customerRepository.getRemoteId(Long.valueOf(Long.parseLong(field.getLocalValue())));
                        if(customerRemoteId!=null)
                        fieldValue.setRemoteValue("" + customerRemoteId);
                        customerName = customerRepository.getCustomerNameById(Long.parseLong(field.getLocalValue()));
                        stringBuilder.append(field.getLabel()).append(": ").append(customerName).append("; ");
                    } else if (type == 14) {
                        EntityStore entityStore = EntityStore.getInstance(context2);
                        Long remoteValueAsString =entityStore.getRemoteId(Long.parseLong(field.getLocalValue()));
                        if(remoteValueAsString!=null)
                        fieldValue.setRemoteValue(remoteValueAsString.toString());
                        final String listIdentifier = entityStore.getListIdentifier(Long.parseLong(field.getLocalValue()));
                        stringBuilder.append(field.getLabel()).append(": ").append(listIdentifier).append("; ");
                    } else if(type==15){
                        EmployeeRepository employeeRepository=EmployeeRepository.getInstance(context2);
                        Long employeeId=employeeRepository.getEmpIdOfRowId(Long.parseLong(field.getLocalValue()));
                        if(employeeId!=null)
                        fieldValue.setRemoteValue(employeeId.toString());
                        String  userName=employeeRepository.getFullNameByRowId(Long.parseLong(field.getLocalValue()));
                        stringBuilder.append(field.getLabel()).append(": ").append(userName).append("; ");
                    }
                } else if(field.getType()==24 && !TextUtils.isEmpty(field.getRemoteValue())){
                    final String listIdentifier = customerTypeStore.getNameById(Integer.parseInt(field.getRemoteValue()));
                    stringBuilder.append(field.getLabel()).append(": ").append(listIdentifier).append("; ");
                }else if (field.getType() == 5 && !TextUtils.isEmpty(field.getRemoteValue())) {
                    final String valueById = fieldTypeStore.getValueById(Long.parseLong(field.getRemoteValue()));
                    stringBuilder.append(field.getLabel()).append(": ").append(valueById).append("; ");
                    // The display value holds whatever findIdsByUniqueId returns for the option
                    // text and this field's unique id.
                    fieldValue.setDisplayValue(fieldTypeStore.findIdsByUniqueId(valueById,field.getFieldSpecUniqueId()));
                } else if (field.getType() == 4 && !TextUtils.isEmpty(field.getRemoteValue())) {
                    String yesOrNo = Boolean.parseBoolean(field.getRemoteValue()) ? "Yes" : "No";
                    stringBuilder.append(field.getLabel()).append(": ").append(yesOrNo).append("; ");
                } else if (field.getType() == 19 && !TextUtils.isEmpty(field.getRemoteValue())) {
                    Date date = DateUtils2.parseDate(field.getRemoteValue());
                    String dateTimeString = AppUtils.getDateTimeFormat(getApplicationContext()).format(date);
                    stringBuilder.append(field.getLabel()).append(": ").append(dateTimeString).append("; ");
                    // the remote value is sent without its last ':'-separated part
                    String[] splitDateTime = field.getRemoteValue().split(":");
                    // Rebuilds the value from every ':'-separated part but the last. For example,
                    // "a:b:c" becomes "a:b", and a value with no ':' becomes an empty string.
                    String sayrijas="";
                    if(splitDateTime!=null) {
                        for(int i=0;i<splitDateTime.length;i++){
                            if(i!=splitDateTime.length-1)
                            sayrijas=sayrijas+(TextUtils.isEmpty(sayrijas)?"":":")+splitDateTime[i];
                        }
                    }
                    fieldValue.setRemoteValue(sayrijas);
                } else {
                    stringBuilder.append(field.getLabel()).append(": ").append(field.getRemoteValue()).append("; ");
                }
                fields.add(fieldValue);
            }

        }
        // This check runs after the loop and before the empty check, so with no searchable fields
        // the user sees this message even if values were entered.
        if (!attributeRepository.hasSearchableFields(formSpecId)) {
            Toast.makeText(getApplicationContext(), "No searchable fields available", Toast.LENGTH_LONG).show();
            return;
        }
        // The list is never null here, so an empty list is the only case that stops the search.
        if(fields!=null&&fields.size()<=0){
            Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("fields", (Serializable) fields);
        Intent i = new Intent();
        i.putExtra("fields", (Serializable) fields);
        // The same key is written twice and this later put wins, so the result holds a Bundle
        // under "fields", which in turn holds the list under its own "fields" key.
        i.putExtra("fields", bundle);
        i.putExtra("searchCriteria", stringBuilder.toString());
        i.putExtra("formSpecId", formSpecId);
        i.putExtra("globalSearchEnabled", globalSearch);
        setResult(RESULT_OK, i);
        finish();
    }

    // For file fields of type 12 or 13, this removes records whose file path no longer exists on
    // disk and that have no media id. The activity always finishes afterwards, even when nothing
    // is deleted.
    private void deleteMissingAttachments() {
        for (ViewField field : fieldList) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                for (int instanceIndex : sectionViewField.getInstanceFieldsMap().keySet()) {
                    List<SectionViewField> instanceFields = sectionViewField.getInstanceFieldsMap().get(instanceIndex);
                    for (SectionViewField fieldInInstance : instanceFields) {
                        if (fieldInInstance.getType() == 12 || fieldInInstance.getType() == 13) {
                            AnswerRecord answerFile = (AnswerRecord) fieldInInstance.getFile();
                            if (answerFile != null && !TextUtils.isEmpty(answerFile.getFilePath())) {
                                File file = new File(answerFile.getFilePath());
                                if (!file.exists()) {
                                    // The null check must come first. Comparing a null media id
                                    // with -1 would throw when it is unboxed. Files with a real
                                    // media id are kept even when the local copy is gone.
                                    if (answerFile.getMediaId() == null || answerFile.getMediaId() == -1) {
                                        // Section fields are removed per instance, so the instance
                                        // index picks which copy of the field loses its record.
                                        attachmentStore2.deleteFieldFile(fieldInInstance.getFieldSpecId(), fieldInInstance.getLocalFormId(), instanceIndex, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (field.getType() == 12 || field.getType() == 13) {
                MediaAttachment file = field.getFile();
                if (file != null && !TextUtils.isEmpty(file.getFilePath())) {
                    File file1 = new File(file.getFilePath());
                    if (!file1.exists()) {
                        if (file.getMediaId() == null || file.getMediaId() == -1) {
                            attachmentDeleter.deleteFormFileByField(field.getFieldSpecId(), field.getLocalFormId(), false);
                        }
                    }
                }
            }
        }
        finish();

    }

    // Only a stored form marked as a draft gets the delete options. A missing form, or one with a
    // null or false draft flag, goes straight to attachment cleanup and finish.
    private void confirmDiscardOrFinish() {
        Form form = workflowRepository.getFormForLocalId(localFormId);
        if (form != null) {
            boolean draft = form.getDraft() != null && form.getDraft();
            if (draft) {
                showDeleteOptionsDialog();
            } else {
                deleteMissingAttachments();
            }
        } else {
            deleteMissingAttachments();
        }
    }

    private void showDeleteOptionsDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custome_dialog_buttons, null);

        TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        dialogTitle.setText("Delete options");
        Button deleteDraftButton = (Button)view.findViewById(R.id.button1);
        Button discardChangesButton = (Button) view.findViewById(R.id.button2);
        applyButtonTextColor(deleteDraftButton);
        applyButtonTextColor(discardChangesButton);
        deleteDraftButton.setText(R.string.delete_draft);
        discardChangesButton.setText(R.string.discard_changes);
        TextView textView = (TextView) view.findViewById(R.id.dialogNote);
        textView.setText(Html.fromHtml("<font color=\"red\">Note: </font>" +
                "<font color=\"black\">" +
                getString(R.string.note_delete_drafts)+"</font>"));
        deleteDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the activity finishes. This keeps its window from
                // outliving the activity.
                alertDialog.dismiss();
                // Dependent records are removed before the form row itself, each with a reason
                // string.
                CompletedActivityDao
                        .getInstance(getApplicationContext())
                        .deleteByClientFormId(localFormId, "Deleting because user is discarding");
                draftDeleter.deleteByFormId(localFormId, "Deleting because user is discarding");
                WorkStatusHistoryStore
                        .getInstance(getApplicationContext())
                        .deleteByForm(localFormId, "user is discarding the work");

                WorkStatusDao workStatusRepository = WorkStatusDao.getInstance(getApplicationContext());
                workStatusRepository.clearRemoteId(localFormId);

                WorkAttachmentFormMappingDao attachmentFormMapping= WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
                attachmentFormMapping.deleteByFormId(localFormId,"Deleting because user is discarding the work");

                workflowRepository.deleteForm(localFormId, "Draft Form deleted");
                Toast.makeText(getApplicationContext(), "Draft deleted.", Toast.LENGTH_LONG).show();
                // A result is set only for the two fill actions. Any other caller gets no result
                // from the delete.
                if ("fill".equals(getIntent().getAction())
                        || "fillFormForWorkAttachMent".equals(getIntent().getAction())) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("deleted", true);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
            }
        });
        discardChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                deleteMissingAttachments();
            }
        });
        alertDialog.setView(view);
        // Touching outside does not dismiss the dialog, so a touch outside cannot skip the choice
        // between the two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick,
    }
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll,
    }

    // Keeps only hour and minute. clear() resets every other field, so seconds and milliseconds
    // are zero and the day is the calendar's cleared default. For example, a clock reading of
    // 14:37:52 gives 14:37:00.000.
    private static Date currentHourMinute() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    // Any exception from dismiss is swallowed. Nulling the field makes repeated calls do nothing.
    private void dismissConfirmDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {

        }
    }


    // Every field, including each field in every section instance, is validated and coloured; one
    // invalid field does not stop the loop. Any invalid result sets allowEmptyValues to false, and
    // nothing here sets it back to true.
    private void validateFields() {
        final boolean afterSave = saveTiming == SaveTiming.AfterSaveButtonClick;
        for (ViewField field : currentFields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                Map<Integer, List<SectionViewField>> instanceFieldsMap = sectionViewField.getInstanceFieldsMap();
                for (int instanceIndex : instanceFieldsMap.keySet()) {
                    List<SectionViewField> instanceFields = instanceFieldsMap.get(instanceIndex);
                    for (SectionViewField fieldInInstance : instanceFields) {
                        EffortApplication.ValidationResult validationResult = validateField(fieldInInstance, false, afterSave);
                        if (validationResult == EffortApplication.ValidationResult.Invalid) {
                            allowEmptyValues = false;
                        }
                        applyValidationColor(validationResult, fieldInInstance);
                    }
                }
            } else {
                final EffortApplication.ValidationResult validationResult = validateField(field, false, afterSave);
                if (validationResult == EffortApplication.ValidationResult.Invalid) {
                    allowEmptyValues = false;
                }
                applyValidationColor(validationResult, field);
            }
        }
    }

    // In edit mode the label is built as HTML and made bold, so markup in the label text is
    // interpreted. A null label shows as "null" in both modes.
    public TextView addLabelView(Context context, ViewField field, LinearLayout to, boolean updateView) {
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        TextView text = new TextView(context);
        text.setTextAppearance(context, android.R.style.TextAppearance_Small);
        final Boolean highlighted = field.isHighlighted();
        if (highlighted != null) {
            boolean isHighlighted = highlighted;
        }
        final CharSequence labelText;
        // the required flag is read but does not change the label text
        if (editMode) {
            String label = "<b>" + field.getLabel();
            if (updateView) {
                // With updateView set, a null required flag throws here.
                field.getRequired().booleanValue();
            }
            labelText = Html.fromHtml(label + "</b>");
        } else {
            String label = field.getLabel() + "";
            if (updateView) {
                field.getRequired().booleanValue();
            }
            labelText = label;
        }
        text.setText(labelText);
        text.setId(R.id.label_for_view);
        text.setTextColor(field.getColor());
        to.addView(text, labelParams);
        return text;
    }

    // The view's tag must be a ViewField or null; any other tag fails the cast. The field returned
    // is looked up by selector and section instance, so it may not be the same object as the tag.
    ViewField getFieldFromView(View view) {
        final ViewField curField = (ViewField) view.getTag();
        if (curField == null) {
            return null;
        }
        Integer instanceIndex = null;
        if (curField instanceof SectionViewField) {
            instanceIndex = ((SectionViewField) curField).getSectionInstanceId();
        }
        return findFieldByLabel(curField.getSelector(), instanceIndex);
    }


    // Only a malformed number yields null. A null argument makes parseDouble throw
    // NullPointerException, which is not caught.
    public Double parseDoubleOrNull(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Returns the text shown for a field's value. It returns null when there is no value, and an
    // empty string when parsing or a lookup throws a runtime exception.
    public String formatFieldValue(ViewField field) {
        String val;
        try {
            if (field.getType() == 7 && !TextUtils.isEmpty(field.getLocalValue())) {
                val = customerRepository.getCustomerNameById(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 25 && !TextUtils.isEmpty(field.getLocalValue())) {
                val = workflowRepository.getFormFieldSummary(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 15 && !TextUtils.isEmpty(field.getLocalValue())) {
                val = departmentLookup.getFullNameByRowId(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 14 && !TextUtils.isEmpty(field.getLocalValue())) {
                val = entityRepository.getListIdentifier(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 25 && !TextUtils.isEmpty(field.getLocalValue())) {
                val = workflowRepository.getFormFieldSummary(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 17) {
                String localValue = field.getLocalValue();
                if (!TextUtils.isEmpty(localValue)) {
                    // The local value is a comma-separated list of local ids. For example, "3, 8"
                    // is trimmed to ids 3 and 8, and their identifiers are joined with ", ".
                    String[] strings = localValue.split(",");
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i< strings.length; i++) {
                        strings[i] = strings[i].trim();
                        String name = entityRepository.getListIdentifier(Long.parseLong(strings[i]));
                        names.add(name);
                    }
                    val = TextUtils.join(", ", names);
                } else {
                    val = null;
                }
            } else if (field.getType() == 28) {
                val = field.getRemoteValue();
            } else if (field.getType() == 12 || field.getType() == 13) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    val = field.getLocalValue();
                } else {
                    val = field.getRemoteValue();
                }
            } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                switch (field.getType()) {
                    case 11: {
                        String timeString = field.getRemoteValue();
                        // Expects the hour at positions 0 to 1 and the minute at positions 3 to 4.
                        // For example, "09:45" gives hour 9 and minute 45. A shorter value throws
                        // IndexOutOfBoundsException, and the method returns "".
                        int hour = Integer.parseInt(timeString.substring(0, 2));
                        int min = Integer.parseInt(timeString.substring(3, 5));
                        final Date time = AppUtils.buildTime(hour, min);
                        DateFormat timeFormat = AppUtils.getTimeFormat(this);
                        val = timeFormat.format(time);
                        break;
                    }
                   case 24:
                        val=customerTypeStore.getNameById(Integer.parseInt(field.getRemoteValue()));
                        break;
                    case 3:
                        DateFormat dateFormat = AppUtils.getDateFormat((Context) this);
                        Date localDate = AppUtils.parseDate(field.getRemoteValue());
                        val = dateFormat.format(localDate);
                        break;
                    case 4: {
                        String yesOrNo = Boolean.parseBoolean(field.getRemoteValue()) ? "Yes" : "No";
                        val = yesOrNo;
                        break;
                    }
                    case 5:
                        // Section fields resolve option ids through fieldValueStore, and all other
                        // fields through fieldTypeStore. Type 6 does the same below for each
                        // comma-separated id.
                        if (field instanceof SectionViewField) {
                            val =fieldValueStore.getValue(Long.parseLong(field.getRemoteValue()));
                        } else {
                            val = fieldTypeStore.getValueById(Long.parseLong(field.getRemoteValue()));
                        }
                        break;
                    case 6:
                        if (field instanceof SectionViewField) {
                            String remoteValue = field.getRemoteValue();
                            if (!TextUtils.isEmpty(remoteValue)) {
                                String[] strings = remoteValue.split(",");
                                List<String> fieldValues = new ArrayList<>();
                                for (int i = 0; i < strings.length; i++) {
                                    strings[i] = strings[i].trim();
                                    String name = fieldValueStore.getValue(Long.parseLong(strings[i]));
                                    fieldValues.add(name);
                                }
                                val = TextUtils.join(", ", fieldValues);
                            } else {
                                val = null;
                            }
                        } else {
                            String remoteValue = field.getRemoteValue();
                            if (!TextUtils.isEmpty(remoteValue)) {
                                String[] strings = remoteValue.split(",");
                                List<String> fieldValues = new ArrayList<>();
                                for (int i = 0; i < strings.length; i++) {
                                    strings[i] = strings[i].trim();
                                    String name = fieldTypeStore.getValueById(Long.parseLong(strings[i]));
                                    fieldValues.add(name);
                                }
                                val = TextUtils.join(", ", fieldValues);
                            } else {
                                val = null;
                            }
                        }
                        break;
                    default:
                        val = field.getRemoteValue();
                        break;
                }
            } else {
                val = field.getRemoteValue();
            }
            return val;
        } catch (NumberFormatException e) {
            return "";
        } catch (IndexOutOfBoundsException e) {
            return "";
        } catch (RuntimeException e) {
            return "";
        }
    }


}
