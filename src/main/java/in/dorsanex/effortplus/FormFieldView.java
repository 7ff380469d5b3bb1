/*
 * Turns one FormItem into a labelled row in a form and keeps that row, the item's stored answer
 * and its validation state in step. createView builds the label group and asks a helper from
 * InputHelperFactory for the input view. refresh, setup, onViewAdded and the activity and
 * permission callbacks hand input work to that same kind of helper. canHandle runs a fixed chain
 * of checks; each failing check writes its error into the item and stores it through field.insert,
 * and reportValidation then shows the result. bindValue writes or deletes the item's value row
 * and, for media types, its file row.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldValidationDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FontSpecStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The form item is passed to the superclass and also kept in field, which every method below reads
 * and writes.
 */
public class FormFieldView extends ItemHelper {
    /**
     * The item this row renders, validates and saves; the checks also leave their error text and
     * error action on it.
     */
    private final FormItem field;

    public FormFieldView(Context context, FormHost formHost, LinearLayout layout, FormItem formItem) {
        super(context, formHost, layout, formItem);
        field = formItem;
    }

    /**
     * Chooses between writing and clearing the stored answer. A non-empty, dirty value is saved as
     * a value row, and media types also get a file row. In every other case (empty, or not dirty)
     * the value row is deleted, and for media types the file row as well. Section specs unbox
     * elementId in the helpers, so they need a non-null elementId.
     */
    @Override
    protected void bindValue(DatabaseWrapper wrapper, long dataId, Integer elementId) {
        if(!field.isValueEmpty() && field.isDirty()) {
            saveAnswerEntry(wrapper, dataId, elementId);
            if(field.isMediaType()) {
                saveNewAnswer(wrapper, dataId, elementId);
            }
        } else {
            saveAnswer(wrapper, dataId, elementId);
            if(field.isMediaType()) {
                updateAnswer(wrapper, dataId, elementId);
            }
        }
    }

    /**
     * Returns whether the field passes validation. A hidden field, or one that is neither editable
     * nor computed, passes at once without any check. The checks run in a fixed order and the
     * first failure stops the chain. Each failing check has already set the error text and stored
     * the item, so reportValidation only has to show it.
     */
    @Override
    protected boolean canHandle(BooleanFlags receiver) {
        if(!field.isVisible(host)) {
            return true;
        }
        if(!(field.isEditable() || field.getFieldSpec(host).isComputed())) {
            return true;
        }
        if(!checkRequired(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkNumber(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkMinMaxLength(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkRange(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkPattern(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkOtpPending(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkEmail(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkGeoLocation(receiver)) {
            reportValidation(receiver);
            return false;
        }
        if(!checkFieldValidations(receiver)) {
            reportValidation(receiver);
            return false;
        }

        // On success the error is cleared and stored before reporting, so a message left from an
        // earlier failed run is wiped and flag two redraws the label with no error mark.
        field.setError((String)null);
        field.insert(host.getDatabase());
        reportValidation(receiver);
        return true;
    }

    /**
     * Returns null, so no row is drawn, when the host has no changes and the field's empty value
     * is not meant to be shown. Otherwise it returns a row holding the label group and, when the
     * helper supplies one, an input view.
     */
    @Override
    public View createView() {
        if(!host.hasChanges() && field.isValueEmpty() && !field.isShownWhenEmpty()) {
            return null;
        }
        LinearLayout formLayout = new LinearLayout(context);
        formLayout.setId(field.getViewId());
        field.applyTags(formLayout, "field_layout");
        LinearLayout.LayoutParams inputLayoutParams;
        LinearLayout.LayoutParams labelLayoutParams;
        // The label group is also given inputLayoutParams below in an unlocked section. While
        // loading, label and input therefore stack at full width; otherwise each takes half the
        // row (weight 0.5 against 0.5). In a locked section the label group wraps its content and
        // the input, with weight 1, fills the rest.
        if(!field.isSectionLocked(host)) {
            if(host.isLoading()) {
                inputLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                formLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                inputLayoutParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0.5f
                );
                formLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            // Inside the label group the label itself has weight 1, so it fills whatever width the
            // optional refresh button leaves.
            labelLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
            );
        } else {
            inputLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
            );
            formLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        View label = createLabel();
        label.setLayoutParams(labelLayoutParams);
        field.applyTags(label, "label");
        // Clicks go to the host; onViewAdded branches on the same "label" and "refresh_button"
        // tags set here.
        label.setOnClickListener(host);
        labelLayout.addView(label);
        if(!field.isSectionLocked(host)) {
            labelLayout.setLayoutParams(inputLayoutParams);
        } else {
            labelLayout.setLayoutParams(labelLayoutParams);
        }
        // The button appears only when the host has changes and the field is remote or computed;
        // these are the two cases the "refresh_button" branch of onViewAdded handles.
        if(host.hasChanges() && (field.isRemoteField() || field.getFieldSpec(host).isComputed())) {
            ImageButton button = new ImageButton(context);
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            button.setPadding(0, 0, 0, 0);
            button.setImageDrawable(host.getHighlightIcon());
            // Colour 0 is fully transparent, so only the icon shows.
            button.setBackgroundColor(0);
            button.setOnClickListener(host);
            field.applyTags(button, "refresh_button");
            labelLayout.addView(button);
        }
        formLayout.addView(labelLayout);
        View element = createInputView();
        // The helper may return no input view. The row then holds only the label group, and later
        // lookups by the "input" tag find nothing.
        if(element != null) {
            element.setLayoutParams(inputLayoutParams);
            field.applyTags(element, "input");
            formLayout.addView(element);
        }
        return formLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result handling is left to a helper obtained from InputHelperFactory for this field;
        // every delegating method here makes the same factory call.
        InputHelperFactory.create(context, host, field).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        InputHelperFactory.create(context, host, field).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebinds the input through the helper, then shows or hides the whole row by the field's
     * visibility. Does nothing when the row is not in the view tree.
     */
    @Override
    protected void refresh() {
        View formField = findView();
        if(formField == null) {
            return;
        }
        InputHelperFactory.create(context, host, field).bind(findInputField());
        // GONE rather than INVISIBLE, so a hidden field takes no space in the form.
        int formFieldVisibility = (field.isVisible(host) ? View.VISIBLE : View.GONE);
        formField.setVisibility(formFieldVisibility);
    }

    /**
     * Branches on the view's tag, which must be a String or null. The literal is the receiver of
     * equalsIgnoreCase, so a null tag is safe to test and falls to the helper's onBound. The label
     * branch toasts any stored error and moves focus to the input.
     */
    @Override
    protected void onViewAdded(View view) {
        String tag = (String)view.getTag();
        if("label".equalsIgnoreCase(tag)) {
            if(!TextUtils.isEmpty(field.getError())) {
                Toast.makeText(context, field.getError(), Toast.LENGTH_LONG).show();
            }
            View inputElement = findInputField();
            if(inputElement != null) {
                inputElement.requestFocus();
            }
        } else if("refresh_button".equalsIgnoreCase(tag)) {
            // A remote field is simply rebound. A computed field instead makes the host refresh
            // every item that findFieldItems reads from the database, not only this one.
            if(field.isRemoteField()) {
                refresh();
            } else if(field.getFieldSpec(host).isComputed()) {
                List<FormItem> items = FormItem.findFieldItems(host.getDatabase());
                for(FormItem item : items) {
                    host.refreshItem(item);
                }
            }
            if(!TextUtils.isEmpty(field.getError())) {
                Toast.makeText(context, field.getError(), Toast.LENGTH_LONG).show();
            }
        } else {
            InputHelperFactory.create(context, host, field).onBound(view);
        }
    }

    /**
     * Like refresh, but a visible field asks the helper to handle a change on its input instead of
     * rebinding. A hidden field is only set GONE, and the helper is not called.
     */
    @Override
    protected void setup() {
        View formField = findView();
        if(formField == null) {
            return;
        }
        int formFieldVisibility = View.GONE;
        if(field.isVisible(host)) {
            formFieldVisibility = View.VISIBLE;
            InputHelperFactory.create(context, host, field).handleChange(findInputField());
        }
        formField.setVisibility(formFieldVisibility);
    }

    /**
     * Only the label gets the error mark. createLabel builds a TextView, so the last branch of
     * showError applies; a missing row gives null, which fails every instanceof test and changes
     * nothing.
     */
    protected void showErrors() {
        View label = findFieldLabel();
        showError(label);
    }

    /**
     * A null error clears the mark that setError shows. EditText is tested before TextView because
     * it is a subclass, though both branches make the same call. A Spinner shows the error on its
     * currently selected item view, and views of any other type are left untouched.
     */
    protected void showError(View inputElement) {
        TextView label;
        if(inputElement instanceof EditText) {
            ((EditText)inputElement).setError(field.getError());
        } else if(inputElement instanceof Spinner) {
            label = (TextView) ((Spinner)inputElement).getSelectedView();
            label.setError(field.getError());
        } else if(inputElement instanceof TextView) {
            label = (TextView)inputElement;
            label.setError(field.getError());
        }
    }

    /**
     * Each record is filled in two steps: a base step for which spec it belongs to, then a details
     * step for which saved form and which value. The save methods always call the base step first.
     */
    private void fillAnswerBase(FieldValue fieldValue) {
        fieldValue.setType(field.getType().intValue());
        fieldValue.setFormSpecId(field.getFieldSpec(host).getFormSpecId());
        fieldValue.setFieldSpecId(field.getFieldSpecId());
    }

    /**
     * All three forms of the value (local, display and remote) are copied into the row.
     */
    private void fillAnswerDetails(FieldValue value, long dataId) {
        value.setLocalFormId(dataId);
        value.setLocalValue(field.getLocalValue());
        value.setDisplayValue(field.getDisplayValue());
        value.setRemoteValue(field.getRemoteValue());
    }

    /**
     * Used for media fields outside sections, whose rows are keyed by the spec id and the spec's
     * unique id.
     */
    private void fillPhotoBase(MediaAttachment attachment) {
        attachment.setFieldSpecId(field.getFieldSpecId());
        attachment.setFieldSpecUniqueId(field.getFieldSpec(host).getUniqueId());
    }

    /**
     * The local path is always copied. File details are filled only when the field has a local
     * value: the size is read from that file on disk (File.length gives 0 when the file does not
     * exist), and the creation time is set to now.
     */
    private void fillPhotoDetails(MediaAttachment attachment, long dataId) {
        attachment.setLocalFormId(dataId);
        attachment.setLocalMediaPath(field.getLocalValue());
        if(field.hasLocalValue()) {
            attachment.setFileName(field.getFileName());
            attachment.setLocalCopy(field.isCaptured());
            attachment.setLocalMedia(true);
            attachment.setFileSize(new File(field.getLocalValue()).length());
            attachment.setMimeType(field.getMimeType());
            attachment.setLocalCreationTime(new Date());
            attachment.setLocalMedia(true);
        }
        // A media field's remote value holds its numeric media id. Long.parseLong throws
        // NumberFormatException on anything else.
        if(field.hasRemoteValue()) {
            attachment.setMediaId(Long.parseLong(field.getRemoteValue()));
        }
    }

    /**
     * Value rows for section fields also carry the section spec id, which non-section FieldValue
     * rows do not.
     */
    private void fillRecordBase(ChoiceItem item) {
        item.setSectionSpecId(field.getSectionSpecId());
        item.setFormSpecId(field.getFieldSpec(host).getFormSpecId());
        item.setFieldSpecId(field.getFieldSpecId());
    }

    /**
     * elementId is stored as the section instance id, next to the form id from dataId.
     */
    private void fillRecordDetails(ChoiceItem item, long dataId, int elementId) {
        item.setLocalFormId(Long.valueOf(dataId));
        item.setLocalValue(field.getLocalValue());
        item.setRemoteValue(field.getRemoteValue());
        item.setDisplayValue(field.getDisplayValue());
        item.setSectionInstanceId(Integer.valueOf(elementId));
    }

    private void fillImageBase(AnswerRecord record) {
        record.setFieldSpecId(field.getFieldSpecId());
        record.setFieldSpecUniqueId(field.getFieldSpec(host).getUniqueId());
    }

    /**
     * Same as fillPhotoDetails, but for section files, with the section instance added. The remote
     * value must again be a numeric id, or parseLong throws.
     */
    private void fillImageDetails(AnswerRecord record, long dataId, int elementId) {
        record.setFormId(dataId);
        record.setLocalPath(field.getLocalValue());
        record.setSectionInstance(elementId);
        if(field.hasLocalValue()) {
            record.setFileName(field.getFileName());
            record.setLocalCopy(field.isCaptured());
            record.setLocalMedia(true);
            record.setFileSize(new File(field.getLocalValue()).length());
            record.setMimeType(field.getMimeType());
            record.setLocalCreationTime(new Date());
            record.setLocalMedia(true);
        }
        if(field.hasRemoteValue()) {
            record.setMediaId(Long.parseLong(field.getRemoteValue()));
        }
    }

    /**
     * Despite its name, this deletes the value row: section specs by form, spec and section
     * instance, other specs by form and spec. bindValue reaches it whenever the value is empty or
     * not dirty.
     */
    private void saveAnswer(DatabaseWrapper formWrapper, long dataId, Integer elementId) {
        if (field.getFieldSpec(host) instanceof SectionFieldSpec) {
            SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(host.getApplicationContext());
            sectionFieldDao.deleteFieldInstance(formWrapper, dataId, field.getFieldSpecId().longValue(), elementId.intValue());
        } else {
            FieldsDao fieldsDao = FieldsDao.getInstance(host.getApplicationContext());
            fieldsDao.deleteFieldForFormAndSpecWith(formWrapper, dataId, field.getFieldSpecId());
        }
    }

    /**
     * Writes a file row. Section specs use an AnswerRecord saved through SectionFileDao; other
     * specs use a MediaAttachment saved through FormFileDao. The current time is set as the
     * timestamp only when the host is read-only.
     */
    private void saveNewAnswer(DatabaseWrapper formWrapper, long dataId, Integer elementId) {
        if (field.getFieldSpec(host) instanceof SectionFieldSpec) {
            AnswerRecord record = new AnswerRecord();
            fillImageBase(record);
            fillImageDetails(record, dataId, elementId);
            if(host.isReadOnly()) {
                record.setTimestamp(System.currentTimeMillis());
            }
            SectionFileDao dao = SectionFileDao.getInstance(host.getApplicationContext());
            dao.save(record);
        } else {
            MediaAttachment attachment = new MediaAttachment();
            fillPhotoBase(attachment);
            fillPhotoDetails(attachment, dataId);
            if(host.isReadOnly()) {
                attachment.setTimestamp(System.currentTimeMillis());
            }
            FormFileDao dao = FormFileDao.getInstance(host.getApplicationContext());
            dao.saveFormFile(attachment);
        }
    }

    /**
     * Deletes the file row for this field and form. Section specs also match on the section
     * instance, and both calls pass false as their last argument.
     */
    private void updateAnswer(DatabaseWrapper formWrapper, long dataId, Integer elementId) {
        if (field.getFieldSpec(host) instanceof SectionFieldSpec) {
            SectionFileDao dao = SectionFileDao.getInstance(host.getApplicationContext());
            dao.deleteFieldFileWith(formWrapper, field.getFieldSpecId().longValue(), dataId, elementId.intValue(), false);
        } else {
            FormFileDao dao = FormFileDao.getInstance(host.getApplicationContext());
            dao.deleteFormFileByFieldAndMedia(formWrapper, field.getFieldSpecId().longValue(), dataId, false);
        }
    }

    /**
     * Writes the value row, through SectionFieldDao for section specs and FieldsDao for others. In
     * both branches, field types 7 and 30 also pass the local value to
     * CustomerRepository.setInUseByIds with true.
     */
    private void saveAnswerEntry(DatabaseWrapper formWrapper, long dataId, Integer elementId) {
        if (field.getFieldSpec(host) instanceof SectionFieldSpec) {
            ChoiceItem choiceItem = new ChoiceItem();
            fillRecordBase(choiceItem);
            fillRecordDetails(choiceItem, dataId, elementId.intValue());
            SectionFieldDao dao = SectionFieldDao.getInstance(host.getApplicationContext());
            dao.saveFieldWith(formWrapper, choiceItem);
            if (field.getType().intValue() == 7 || field.getType().intValue() == 30) {
                CustomerRepository cr = CustomerRepository.getInstance(host.getApplicationContext());
                cr.setInUseByIds(formWrapper, field.getLocalValue(), true);
            }
        } else {
            FieldValue value = new FieldValue();
            fillAnswerBase(value);
            fillAnswerDetails(value, dataId);
            FieldsDao dao = FieldsDao.getInstance(host.getApplicationContext());
            dao.saveFieldValue(formWrapper, value);
            if (field.getType().intValue() == 7 || field.getType().intValue() == 30) {
                CustomerRepository cr = CustomerRepository.getInstance(host.getApplicationContext());
                cr.setInUseByIds(formWrapper, field.getLocalValue(), true);
            }
        }
    }

    /**
     * findInputView calls findViewWithTag directly, so the row returned by findView must not be
     * null here. refresh and setup check for that before calling.
     */
    private View findInputField() {
        View view = findView();
        return findInputView(view);
    }

    private View findInputView(View view) {
        return view.findViewWithTag("input");
    }

    /**
     * Returns null when the row is not in the view tree, because findLabelView checks for it.
     */
    private View findFieldLabel() {
        View view = findView();
        return findLabelView(view);
    }

    private View findLabelView(View view) {
        if(view == null) {
            return null;
        }
        return view.findViewWithTag("label");
    }

    /**
     * Both arms of the hasChanges test give the same result: the spec's label in an unlocked
     * section, and no text in a locked one.
     */
    private View createLabel() {
        TextView label = new TextView(context);
        if(host.hasChanges()) {
            if(!field.isSectionLocked(host)) {
                label.setText(field.getFieldSpec(host).getLabel());
            } else {
                label.setText(null);
            }
        } else if(!field.isSectionLocked(host)) {
            label.setText(field.getFieldSpec(host).getLabel());
        } else {
            label.setText(null);
        }
        applyTextStyle(label);
        return label;
    }

    private View createInputView() {
        return InputHelperFactory.create(context, host, field).createView();
    }

    /**
     * Applies the field's font spec, if any, to the label. Each property is applied only when set,
     * so a missing size, colour 0, style 0 or a null underline keeps the view's default. Size
     * codes "l", "m" and "s" map to the platform's large, medium and small text appearances, and
     * any other code is ignored.
     */
    private void applyTextStyle(TextView textView) {
        Long styleId = field.getFieldFontSpecId();
        if(styleId == null) {
            return;
        }
        FontSpecStore fontSpecStore = FontSpecStore.getInstance(context.getApplicationContext());
        FontSpec fontSpec = fontSpecStore.load(styleId);
        if(fontSpec == null) {
            return;
        }
        String size = fontSpec.getFontSize();
        if(!TextUtils.isEmpty(size)) {
            switch (size) {
                case "l": {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    break;
                }
                case "m": {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    break;
                }
                case "s": {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    break;
                }
            }
        }
        // The appearance is applied before the colour because a text appearance can carry its own
        // colour; the spec's colour then overrides it. Colour 0 counts as unset, so fully
        // transparent text cannot be requested this way.
        int color = fontSpec.getColor();
        if(color != 0) {
            textView.setTextColor(color);
        }
        int decoration = fontSpec.getFontStyle();
        if(decoration != 0) {
            // The spec's style bits replace the current style but keep the current typeface
            // family.
            textView.setTypeface(textView.getTypeface(), decoration);
        }
        Boolean underline = fontSpec.getUnderLine();
        if(underline != null && underline) {
            // OR-ing keeps the paint flags already set and only adds underlining.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Flag two redraws the error mark on the label. Flag one shows a toast, but only when the
     * field has an error whose action is not 2; only checkFieldValidations sets the action.
     */
    private void reportValidation(BooleanFlags receiver) {
        if(receiver.getFlagTwo()) {
            showErrors();
        }
        if(receiver.getFlagOne() && field.hasError() && field.getErrorAction() != 2) {
            String message = field.getError();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fails only for a mandatory, empty, non-computed field. For a label "Amount" the stored
     * message is "Amount is required but not supplied.". This check, the max branch of checkRange
     * and non-2 validation types in checkFieldValidations are the only places that increment the
     * shared activeRequestCode counter.
     */
    private boolean checkRequired(BooleanFlags receiver) {
        if(!field.isMandatory() || !field.isValueEmpty() || field.getFieldSpec(host).isComputed()) {
            return true;
        }
        String message = field.getFieldSpec(host).getLabel() + " is required but not supplied.";
        field.setError(message);
        field.insert(host.getDatabase());
        AdvancedFormActivity.activeRequestCode++;
        return false;
    }

    /**
     * Types 2 and 16 must parse as a double. The check runs before checkRange and
     * checkFieldValidations, whose own parseDouble calls on the display value have no try and rely
     * on this passing first.
     */
    private boolean checkNumber(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type == 2 || type == 16) {
            if(!isNumeric(field.getDisplayValue())) {
                String message = field.getFieldSpec(host).getLabel() + " must be a number.";
                field.setError(message);
                field.insert(host.getDatabase());
                return false;
            }
        }
        return true;
    }

    /**
     * For types 1 and 9, the spec's min and max values act as character-count limits on the
     * display value, and both ends are allowed. With min 3 and max 10, "ab" fails with "cannot be
     * shorter than 3 characters.", "abc" passes, and an 11-character text fails.
     */
    private boolean checkMinMaxLength(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type == 1 || type == 9) {
            Long min = field.getFieldSpec(host).getMinValue();
            if(min != null) {
                if(field.getDisplayValue().length() < min) {
                    String message = field.getFieldSpec(host).getLabel() + " cannot be shorter than " + min + " characters.";
                    field.setError(message);
                    field.insert(host.getDatabase());
                    return false;
                }
            }
            Long max = field.getFieldSpec(host).getMaxValue();
            if(max != null) {
                if(field.getDisplayValue().length() > max) {
                    String err = field.getFieldSpec(host).getLabel() + " cannot be longer than " + max + " characters.";
                    field.setError(err);
                    field.insert(host.getDatabase());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For types 2 and 16, the same min and max act as numeric bounds, compared as doubles, and
     * both ends are allowed. With min 0 and max 100, 100 passes and 100.5 fails. Only the max
     * failure increments activeRequestCode.
     */
    private boolean checkRange(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type == 2 || type == 16) {
            Double value = Double.parseDouble(field.getDisplayValue());
            Long min = field.getFieldSpec(host).getMinValue();
            if(min != null) {
                if(value < min) {
                    String err = field.getFieldSpec(host).getLabel() + " cannot be less than " + min + ".";
                    field.setError(err);
                    field.insert(host.getDatabase());
                    return false;
                }
            }
            Long max = field.getFieldSpec(host).getMaxValue();
            if(max != null) {
                if(value > max) {
                    String err = field.getFieldSpec(host).getLabel() + " cannot be greater than " + max + ".";
                    field.setError(err);
                    field.insert(host.getDatabase());
                    AdvancedFormActivity.activeRequestCode++;
                    return false;
                }
            }
        }
        return  true;
    }

    /**
     * Runs for a non-empty value, or for a computed field even when it is empty, in which case the
     * empty string is matched. An empty expression passes. Pattern.matches needs the whole text to
     * match, so an expression such as "[0-9]{4}" rejects "12345".
     */
    private boolean checkPattern(BooleanFlags receiver) {
        if(field.isValueEmpty() && !field.getFieldSpec(host).isComputed()) {
            return true;
        }
        if(!field.isValueEmpty() || field.getFieldSpec(host).isComputed()) {
            String pattern = field.getFieldSpec(host).getValidationExpr();
            if(TextUtils.isEmpty(pattern)) {
                return true;
            }
            if(Pattern.matches(pattern, field.isValueEmpty() ? "" : field.getDisplayValue())) {
                return true;
            }
        }
        // Reached only on a mismatch: past the first test, the second test's condition is always
        // true, so falling through means the pattern did not match. The spec's own message is
        // stored as the error.
        String message = field.getFieldSpec(host).getValidationErrorMsg();
        field.setError(message);
        field.insert(host.getDatabase());
        return false;
    }

    /**
     * Holds back only a non-empty type 9 field whose spec has a non-zero OTP length, and only
     * until isPhoneNumberVerified returns true. A null or 0 length needs no verification.
     */
    private boolean checkOtpPending(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type != 9) {
            return true;
        }
        Integer otpMode = field.getFieldSpec(host).getOtpLength();
        if(otpMode != null) {
            if(otpMode.intValue() == 0) {
                return true;
            } else {
                if(field.isPhoneNumberVerified()) {
                    return true;
                } else {
                    String message = "OTP verification of " + field.getFieldSpec(host).getLabel() + " is still pending.";
                    field.setError(message);
                    field.insert(host.getDatabase());
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    private boolean checkEmail(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type != 8) {
            return true;
        }
        if(Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
                field.getDisplayValue())) {
            return true;
        }
        String message = field.getFieldSpec(host).getLabel() + " has invalid email address.";
        field.setError(message);
        field.insert(host.getDatabase());
        return false;
    }

    /**
     * For type 18, the display value is split on commas, each piece is trimmed and the pieces are
     * rejoined with commas. The result must be two signed decimals with 1–2 and 1–3 integer
     * digits. " 12.5 , 77.25" becomes "12.5,77.25" and passes, while "123.4,5" fails. split drops
     * trailing empty pieces, so "1,2," becomes "1,2" and passes.
     */
    private boolean checkGeoLocation(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        if(type != 18) {
            return true;
        }
        String[] tokens = field.getDisplayValue().split(",");
        String newText = "";
        for(int i = 0; tokens != null && i < tokens.length; i++) {
            newText += tokens[i].trim() + "" + (i == tokens.length-1 ? "" : ",");
        }
        if(Pattern.compile("^([-+]?\\d{1,2}([.]\\d+)?),\\s*([-+]?\\d{1,3}([.]\\d+)?)$").matcher(newText).matches()) {
            return true;
        }
        String message = field.getFieldSpec(host).getLabel() + " has invalid email address.";
        field.setError(message);
        field.insert(host.getDatabase());
        return false;
    }

    /**
     * Compares the field's number with the criterion's fixed value or, when that is empty, with
     * the value of the field found by the reference selector in the same section instance. A
     * missing or empty reference, a value that does not parse, or a condition code outside 0–5
     * returns true. Codes 0–5 are ==, !=, >, <, >= and <=.
     */
    private boolean checkNumericRule(FormItem source, FieldValidationCriteria criteria) {
        // No try here, because the only caller passes this field, and canHandle has already run
        // checkNumber on it for types 2 and 16.
        double sourceValue = Double.parseDouble(source.getDisplayValue());
        double criteriaValue = 0.0;
        boolean isNumber;
        if(TextUtils.isEmpty(criteria.getValue())) {
            FormItem referrerField= FormItem.findBySelector(host.getDatabase(), criteria.getReferenceFieldExpressionId(), source.getSectionInstanceId());
            if(referrerField == null) {
                return true;
            }
            if(referrerField.isValueEmpty()) {
                return true;
            }
            try {
                criteriaValue = Double.parseDouble(referrerField.getDisplayValue());
                isNumber = true;
            } catch(Throwable e) {
                isNumber = false;
            }
        } else {
            try {
                criteriaValue = Double.parseDouble(criteria.getValue());
                isNumber = true;
            } catch(Throwable e) {
                isNumber = false;
            }
        }
        if(!isNumber) {
            return true;
        }
        switch (criteria.getCondition()) {
            case 0: {
                return sourceValue == criteriaValue;
            }
            case 1: {
                return sourceValue != criteriaValue;
            }
            case 2: {
                return sourceValue > criteriaValue;
            }
            case 3: {
                return sourceValue < criteriaValue;
            }
            case 4: {
                return sourceValue >= criteriaValue;
            }
            case 5: {
                return sourceValue <= criteriaValue;
            }
        }
        return true;
    }

    /**
     * Type 11 uses AppUtils.parseDate, type 3 AppUtils.parseTime, and type 19 one of two parsers
     * picked by isApi. checkDateRule passes true for criterion values and false for text from form
     * fields. Any other type gives null.
     */
    private Date parseDate(String value, int type, boolean isApi) {
        Date date = null;
        switch (type) {
            case 11: {
                date = AppUtils.parseDate(value);
                break;
            }
            case 3: {
                date = AppUtils.parseTime(value);
                break;
            }
            case 19: {
                date = isApi ? in.dorsanex.common.DateFormatter.parseDate(value) : DateUtils2.parseDate(value);
                break;
            }
        }
        return date;
    }

    // criteriaDate2 is only used by the "between" operator (14)
    private boolean compareDates(int criteria, Date sourceDate, Date criteriaDate1, Date criteriaDate2) {
        switch (criteria) {
            case 12: {
                return sourceDate.compareTo(criteriaDate1) > 0;
            }
            case 13: {
                return sourceDate.compareTo(criteriaDate1) < 0;
            }
            case 14: {
                return sourceDate.compareTo(criteriaDate1) >= 0 && sourceDate.compareTo(criteriaDate2) <= 0;
            }
            case 15: {
                return sourceDate.compareTo(criteriaDate1) == 0;
            }
            case 16: {
                return sourceDate.compareTo(criteriaDate1) != 0;
            }
            case 25: {
                return sourceDate.compareTo(criteriaDate1) <= 0;
            }
            case 26: {
                return sourceDate.compareTo(criteriaDate1) >= 0;
            }
        }
        return true;
    }

    /**
     * Builds the source date from this field and a criterion date from the fixed value or the
     * referenced field, then compares them with compareDates. Four fixed spec ids return false at
     * once. For four other ids, the linked field's text, a space and this field's text are parsed
     * together as type 19; if the linked field is missing or has no value, the rule returns true.
     */
    private boolean checkDateRule(FormItem source, FieldValidationCriteria criteria) {
        FormItem dateField;
        String date;
        if(TextUtils.equals(source.getFieldSpecUniqueId(), "8b75e679-f214-4a41-9437-540fbb301197")) {
            return false;
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "4227cfce-b532-4328-8f49-46b44f85fc52")) {
            return false;
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "cbd8dcb9-2cb8-421d-87bc-f4ba3d022bab")) {
            return false;
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "b48b6ef1-3c65-4052-aebe-8eb0597b0f46")) {
            return false;
        // these fields take their date part from a linked field
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "17f1061a-179b-4c5d-8b7e-d6202bf97eb4")) {
            dateField = FormItem.findByFieldUniqueId(host.getDatabase(), "8b75e679-f214-4a41-9437-540fbb301197", null);
            if(dateField == null || !dateField.hasValue()) {
                return true;
            }
            date = dateField.getDisplayValue();
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "ef509926-64c6-44c5-9051-9027a661cf12")) {
            dateField = FormItem.findByFieldUniqueId(host.getDatabase(), "4227cfce-b532-4328-8f49-46b44f85fc52", null);
            if(dateField == null || !dateField.hasValue()) {
                return true;
            }
            date = dateField.getDisplayValue();
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "db27d506-4e17-4cf4-816b-c54af4104e7f")) {
            dateField = FormItem.findByFieldUniqueId(host.getDatabase(), "cbd8dcb9-2cb8-421d-87bc-f4ba3d022bab", null);
            if(dateField == null || !dateField.hasValue()) {
                return true;
            }
            date = dateField.getDisplayValue();
        } else if(TextUtils.equals(source.getFieldSpecUniqueId(), "8eb72759-ce6b-4ebe-818c-f84e2a0d422c")) {
            dateField = FormItem.findByFieldUniqueId(host.getDatabase(), "b48b6ef1-3c65-4052-aebe-8eb0597b0f46", null);
            if(dateField == null || !dateField.hasValue()) {
                return true;
            }
            date = dateField.getDisplayValue();
        } else {
            date = null;
        }
        Date referrerDate;
        if(TextUtils.isEmpty(date)) {
            // Without a linked date part, the field's own text is parsed by its own type.
            referrerDate = parseDate(source.getDisplayValue(), source.getType().intValue(), false);
        } else {
            referrerDate = parseDate(date + " " + source.getDisplayValue(), 19, false);
        }
        Date criteriaDate = null;
        String newDate = null;
        if(TextUtils.isEmpty(criteria.getValue())) {
            FormItem referrerField= FormItem.findBySelector(host.getDatabase(), criteria.getReferenceFieldExpressionId(), source.getSectionInstanceId());
            if(referrerField == null) {
                return true;
            }
            if(referrerField.isValueEmpty()) {
                return true;
            }
            FormItem tmpField = null;
            // The referenced side uses the same pairing with four fixed ids of its own. When no id
            // matches, newDate stays null and the referenced text is parsed by the referenced
            // field's type.
            if(TextUtils.equals(referrerField.getFieldSpecUniqueId(), "7af44151-df86-4c10-93bd-d68f356464e8")) {
                tmpField = FormItem.findByFieldUniqueId(host.getDatabase(), "0fa5e01d-8849-4335-8dd6-0f2a2f7a6c47", null);
                if(tmpField == null || !tmpField.hasValue()) {
                    return true;
                }
                newDate = tmpField.getDisplayValue();
            } else if(TextUtils.equals(referrerField.getFieldSpecUniqueId(), "943ac121-4ba0-40ab-8616-9601d461f7b8")) {
                tmpField = FormItem.findByFieldUniqueId(host.getDatabase(), "f6a2eaf3-bb65-40df-ade2-b489c0fff5ee", null);
                if(tmpField == null || !tmpField.hasValue()) {
                    return true;
                }
                newDate = tmpField.getDisplayValue();
            } else if(TextUtils.equals(referrerField.getFieldSpecUniqueId(), "9860df11-57dd-42b9-a48b-80c3591190c9")) {
                tmpField = FormItem.findByFieldUniqueId(host.getDatabase(), "c8d94bcc-86f0-43ca-a5c3-ba77064ad125", null);
                if(tmpField == null || !tmpField.hasValue()) {
                    return true;
                }
                newDate = tmpField.getDisplayValue();
            } else if(TextUtils.equals(referrerField.getFieldSpecUniqueId(), "e80ad426-1852-4aa1-a380-743f31454f08")) {
                tmpField = FormItem.findByFieldUniqueId(host.getDatabase(), "dc61763a-b4e1-4f70-ad51-a7b5f7ad3d77", null);
                if(tmpField == null || !tmpField.hasValue()) {
                    return true;
                }
                newDate = tmpField.getDisplayValue();
            }
            if(TextUtils.isEmpty(newDate)) {
                criteriaDate = parseDate(referrerField.getDisplayValue(), referrerField.getType().intValue(), false);
            } else {
                criteriaDate = parseDate(newDate + " " + referrerField.getDisplayValue(), 19, false);
            }
        } else {
            // A fixed criterion value is parsed by the source field's type with the isApi parser.
            criteriaDate = parseDate(criteria.getValue(), source.getType().intValue(), true);
        }
        // A criterion date that cannot be produced makes the rule pass instead of failing.
        if(criteriaDate == null) {
            return true;
        }
        Date criteriaDate2 = null;
        // Only code 14 needs a second bound. It is looked up like the first, but without the
        // linked-field pairing.
        if(criteria.getCondition().intValue() == 14) {
            if(TextUtils.isEmpty(criteria.getValue2())) {
                FormItem referrerField= FormItem.findBySelector(host.getDatabase(), criteria.getReferenceFieldExpressionId2(), source.getSectionInstanceId());
                if(referrerField == null) {
                    return true;
                }
                if(referrerField.isValueEmpty()) {
                    return true;
                }
                criteriaDate2 = parseDate(referrerField.getDisplayValue(), referrerField.getType().intValue(), false);
            } else {
                criteriaDate2 = parseDate(criteria.getValue2(), source.getType().intValue(), true);
            }
            if(criteriaDate2 == null) {
                return true;
            }
        }
        return compareDates(criteria.getCondition().intValue(), referrerDate, criteriaDate, criteriaDate2);
    }

    /**
     * Loads the criteria stored for this form spec and field spec, and applies them only to types
     * 2, 3, 11, 16 and 19. The first criterion's conjunction, message and validation type govern
     * the whole list.
     */
    private boolean checkFieldValidations(BooleanFlags receiver) {
        if(field.isValueEmpty()) {
            return true;
        }
        Integer type = field.getType();
        switch (type) {
            case 2:
            case 3:
            case 11:
            case 16:
            case 19: {
                FieldValidationDao dao = FieldValidationDao.getInstance(host.getApplicationContext());
                List<FieldValidationCriteria> criterias = dao.listCriteriasForSpecs(host.getFormSpecId(), field.getFieldSpecId().longValue());
                if (criterias.isEmpty()) {
                    return true;
                }
                // condition 0 combines the criteria with OR, anything else with AND
                int condition = criterias.get(0).getConjunction();
                // The start values are the identities: false for OR and true for AND. If three
                // rules give true, true and false, AND ends false and OR ends true.
                boolean result = condition == 0 ? false : true;
                for (FieldValidationCriteria criteria : criterias) {
                    // This default is always overwritten, because the switch lets through only
                    // types that one of the two branches below handles.
                    boolean canCheck = condition == 0 ? false : true;
                    if (field.getType() == 2 || field.getType() == 16) {
                        canCheck = checkNumericRule(field, criteria);
                    } else if (field.getType() == 3 || field.getType() == 19 || field.getType() == 11) {
                        canCheck = checkDateRule(field, criteria);
                    }
                    result = condition == 0 ? (result || canCheck) : (result && canCheck);
                }
                // A combined result of true is what raises the error here. An empty message falls
                // back to a text built from the field's label.
                if (result) {
                    String message = null;
                    message = criterias.get(0).getValidationMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = "Field validation specified for " + field.getFieldSpec(host).getLabel() + " failed";
                    }
                    field.setError(message);
                    field.setErrorAction(criterias.get(0).getValidationType().intValue());
                    // Validation type 2 appends the message to the shared log builder, increments
                    // pendingCount and then clears the error, so the check still fails but no
                    // error text is kept. Any other type keeps the error and increments
                    // activeRequestCode.
                    if (criterias.get(0).getValidationType().intValue() == 2) {
                        AdvancedFormActivity.logBuilder.append(" *  " + message + "\n");
                        AdvancedFormActivity.pendingCount++;
                        field.setError((String) null);
                    } else {
                        AdvancedFormActivity.activeRequestCode++;
                    }
                    field.insert(host.getDatabase());
                    return false;
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Accepts whatever Double.parseDouble accepts, including "1e3", "NaN" and text with
     * surrounding whitespace. A null input counts as not numeric, because parseDouble throws on
     * it.
     */
    private boolean isNumeric(String input) {
        boolean value = true;
        try {
            Double.parseDouble(input);
        } catch(Throwable e) {
            value = false;
        }
        return value;
    }
}
