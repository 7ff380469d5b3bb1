/*
 * Defines the contract that a form screen fulfils for its item helpers. The implementation is a
 * single object that listens for date, time, click, focus, touch, spinner-selection and
 * radio-group events, and it also exposes the form's database, identifiers, icons, dialogs and
 * per-item operations. ItemHelper keeps the host passed to its constructor and hands it to
 * FormItem for visibility and lock checks. ItemHelperFactory asks the host for its database when
 * an item must be resolved through another item's view id.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because the interface extends all seven listener interfaces, an implementation can be passed
 * directly as the listener for any widget a helper builds. Events from every field then arrive at
 * the same host object.
 */
public interface FormHost extends DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    void addItem(FormItem item);
    /**
     * The host is passed in as a separate parameter, so an implementation may bind the entry
     * against a host other than the one receiving the call.
     */
    void bindEntry(FieldSpec entry, FormItem item, FormHost hostController);

    void bindTextView(TextView view);
    void saveForm();

    boolean isLoading();

    void setEntryValue(long itemId, FieldSpec entry);
    void applyOption(long itemId, SectionFieldSpec option);

    Long getFormId();

    void applyRecord(long itemId, SectionSpec2 sectionRecord);

    void hideItem(FormItem item);
    void removeItem(FormItem item);

    SectionFieldSpec loadOption(long optionKey);
    FieldSpec loadEntry(long path);

    void clearAll();

    int getFormType();

    void putValue(long key, String name, Object value);

    long getRecordKey(SectionSpec2 record);

    long getRecordId(SectionSpec2 section);

    void renderPages();

    /**
     * Takes the same long key and String name pair that putValue takes.
     */
    Object getFieldValue(long parentKey, String dataField);
    void showDialog(Dialog dialog);
    void dismissDialog(Dialog dialog);
    void showMessage(String message);
    void setViewEnabled(View view, boolean isEnabled);
    SectionSpec2 findRecord(long recordKey);
    void submit();
    View getRootView();

    Drawable getSuccessIcon();
    Drawable getErrorIcon();
    Drawable getWarningIcon();
    Drawable getHighlightIcon();
    Drawable getDefaultIcon();

    Drawable getCheckedIcon();
    Drawable getUncheckedIcon();



    boolean validate(String dataField);

    void refreshItem(FormItem item);

    boolean isSubmitting();

    Context getContext();

    Context getApplicationContext();

    boolean hasChanges();

    SQLiteDatabase getDatabase();
    String getUserName();
    Long getCustomerId();
    Long getActivityId();
    Long getStageId();
    Long getJobId();
    Long getEntityId();
    AppCompatActivity getActivity();
    boolean isEditable();
    String getFormName();
    Job getSettings();

    View buildItemView(FormItem mainItem);

    boolean isReadOnly();
    View getItemView(FormItem item);

    ArrayList<FilterCriteria> getOptions(FormItem item);

    long getFormSpecId();
    String getFormSpecUniqueId();
    /** The saved form whose values a new form starts from (the "reuse_local_form_id" extra). */
    Long getSourceFormId();
    Long getWorkSpecId();
    Long getJobTypeId();
    Long getPresentFormId();

    public enum FormSource {
        NEW_FORM,
        OPEN_FORM,
        FILL_ACTION_FORM,
        OPEN_ACTION_FORM,
        OPEN_CUSTOMER_HISTORY_FORM,
        OPEN_WORKFLOW_FORM,
        FILL_SIGN_IN_FORM,
        FILL_SIGN_OUT_FORM,
        FILL_WORK_ATTACHMENT_FORM,
        FILL_CUSTOMER_FORM,
        FILL_ACTIVITY_FORM,
        FILL_JOB_STAGE,
        FILL_WORK_REJECTION_FORM,
        FILL_WORK_ACTION_REJECTION_FORM,
        FILL_CUSTOM_ENTITY_FORM,
        EDIT_FORM,
        FILL_FORM_FOR_ENTITIES
    }

    public enum FormMode {
        EDIT,
        VIEW
    }

    /**
     * Being Serializable lets these four permission flags travel through Java serialization. Each
     * flag is false until it is set.
     */
    class FieldFlags implements Serializable {
        public boolean allowView;
        public boolean allowCreate;
        public boolean allowDelete;
        public boolean allowEdit;
    }
}
