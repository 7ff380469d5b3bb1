package in.dorsanex.effortplus;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeGroupStore;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldOption;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.FieldRule;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, in.dorsanex.effortplus.a.CheckInSession {
    /**
     * Sentinel id value of -1.
     */
    public static Long NO_ID = -1L;
    Context appContext;
    private Context context;
    AlertDialog dialog;
    private View headerView;
    private View footerView;
    private boolean awaitingResult;
    /**
     * True only while renderForm is running.
     */
    private boolean dirty;
    private boolean approved;
    int spinnerCount = 0;
    int rowIndex = 0;
    private ViewField lastField;
    private ViewField activeField;
    private Button refreshButton;
    private ArrayList<ViewField> fields;
    LinearLayout.LayoutParams fieldLayoutParams;
    View rootView;
    private long parentId;
    private boolean editMode;
    private boolean allowEditing;
    private boolean editable;
    private ArrayList<ViewField> pendingFields = new ArrayList<>();
    private ArrayList<ViewField> changedFields = new ArrayList<>();
    private boolean dataLoaded;
    private long currentStart;
    private in.dorsanex.effortplus.dao.CustomerTypeConfigRepository groupRepo;
    private LocationsDao locationsDao;
    private FormDao effortStore;
    private FieldsDao activityStore;
    private FormSpecDao formIdMapper;
    private FieldSpecStore columnRepo;
    private FormFieldColorDependencyDao fieldRepo;
    private FormFileDao mediaStore;
    private EmployeeRepository calculationRepository;
    SettingsDao settingsDao;
    private TextView pendingWorkField;
    private TextView pendingSyncView;
    private long parentId2;
    private long recordId;
    private boolean fromCustomEntity;
    private Long fromLocalId;
    private Integer currentPage = 1;
    /**
     * Passed as -1 to the pick-list, tag and customer-picker controls.
     */
    private int dependentFieldId = -1;
    HashMap<String,FilterResult> cachedFilteringResults;
    /**
     * Set from customerLocalId in recordDetails. A value of 0 means none, which selects direct
     * layout instead of the queued path.
     */
    private Long currentEmployeeId=0L;
    /**
     * Set from visitForLocalId in recordDetails. A value of 0 stops renderFields from running.
     */
    private Long defaultIdB=0L;

    /**
     * Orders fields by ascending value timestamp. Explicit comparisons are used instead of
     * subtracting the two longs, which could overflow when narrowed to int.
     */
    class EffortStartComparator implements Comparator{
        public int compareByTime(ViewField start, ViewField end) {
            long startTime=start.getValueTimestamp();
            long endTime=end.getValueTimestamp();
            if (startTime > endTime) {
                return 1;
            } else if (startTime < endTime) {
                return -1;
            } else {
                return 0;
            }
        }
        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator, so any element that is not a ViewField throws ClassCastException.
            return compareByTime((ViewField) o1, (ViewField) o2);
        }
    }

    /**
     * A TextWatcher that does nothing. Subclasses override only the callbacks they need.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * For type 15 fields the formula has the form "<key>_<selector>". For example, "A_B" reads the
     * employee row id stored under "A" and the column with selector "B" on that employee's form.
     * The formula must contain an underscore, or index 1 of the split is out of range.
     */
    public void fillMappedValue(ViewField field, HashMap<String, Object> customEntityHashMap) {
        if (field.getType() == 15
                && !customEntityHashMap.containsKey(field.getFormula())&&!TextUtils.isEmpty(field.getFormula())) {
            Long empId;
            Object referenceField = customEntityHashMap.get(field.getFormula().split("_")[0]);
            // The referenced map value must be the decimal text of an employee row id. Other text
            // throws NumberFormatException.
            if (customEntityHashMap.containsKey(field.getFormula().split("_")[0]) && referenceField != null) {
                Employee refEmp = calculationRepository.getEmployeeByRowId(Long.parseLong(referenceField.toString()));
                String empIdGids = EmployeeGroupStore
                        .getInstance(context).getEmployeeIds(field.getEmpGroupIdsForWorkFields());
                Long entityId = refEmp.getLocalFormId();
                // A null or 0 local form id means the employee has no linked form, and nothing is
                // mapped.
                if (entityId != null && entityId != 0L) {
                    Long formSpecId= effortStore.getFormSpecIdForLocal(entityId);
                    if(formSpecId!=null) {
                        String columnKey = field.getFormula().split("_")[1];
                        FieldSpec col = columnRepo
                                .findEditableBySelector(formSpecId, columnKey);
                        if (col != null) {
                            FieldValue value = activityStore
                                    .getFieldForFormBySpecDefault(entityId, col.getFieldSpecId());
                            if (value != null && value.getValue() != null) {
                                empId = Long.parseLong(value.getValue());
                                Employee employee = calculationRepository
                                        .getEmployeeByRowId(empId);
                                // The value is stored under the full formula only when the
                                // employee's id text occurs in the group's employee-id string.
                                // Otherwise the map is left unchanged.
                                if (empIdGids.contains(employee.getEmpId().toString()))
                                    customEntityHashMap.put(field.getFormula(), value.getValue());
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Called when the form is opened from a custom entity. dataLoaded and fromCustomEntity are set
     * before any id check, so they stay set even when id is null and nothing is loaded.
     */
    @Override
    public void recordLocation(Long id, Long parentId,boolean editMode,Long fromLocalId) {
        this.editMode = editMode;
        this.fromLocalId=fromLocalId;
        this.fromCustomEntity=true;
        dataLoaded=true;
        if (id != null) {
            this.recordId = id;
            this.parentId2 = parentId;
            // Outside edit mode with a parent record, the parent's form spec id replaces the id. A
            // result of 0 keeps the caller's id.
            if (this.parentId2 != 0L && !this.editMode) {
                long parentLocalId = effortStore.getFormSpecIdForLocal(this.parentId2);
                this.recordId = parentLocalId == 0 ? id : parentLocalId;
            }
            if (this.editMode) {
                Long effortId = formIdMapper.findLatestVersionId(this.recordId);
                if (effortId != null)
                    this.recordId = effortId;
            }
            showDialog(this.context.getString(R.string.loading));
            LoadDataTask loadDataTask = new LoadDataTask();
            try {
                // get() blocks the calling thread until the load finishes. Interruption and task
                // failure are both swallowed, so the caller cannot tell a failed load from a good
                // one.
                loadDataTask.execute().get();
            } catch (InterruptedException subSpecId) {
            } catch (ExecutionException subSpecId) {
            }
        }
    }

    /**
     * Arguments reach recordStatus by position: remoteId becomes the record id, isScheduleTask
     * becomes editMode, isExpense sets dataLoaded and editable, and createNew becomes approved.
     * The last argument is always false.
     */
    @Override
    public void recordDetails(Long remoteId, Long localId, boolean isExpense,boolean createNew,final Long customerLocalId, final Long visitForLocalId, boolean isScheduleTask) {
        this.currentEmployeeId=customerLocalId;
        this.defaultIdB=visitForLocalId;
        recordStatus(remoteId,localId,isScheduleTask,isExpense,createNew,false);
    }

    /**
     * Forwards with createNew always false.
     */
    @Override
    public void recordFlags(Long localId, Long remoteId, boolean effort, boolean clearDraft, boolean approved) {
        recordStatus(localId, remoteId, effort, clearDraft,approved,false);
    }

    @Override
    public void recordTimed(Long localId, Long remoteId, boolean effort, boolean clearDraft, boolean approved, long microseconds, Long ownerId) {
        loadForm(localId, remoteId, effort, clearDraft, approved, microseconds, ownerId);
    }

    /**
     * The check-in id is stored before loading so it is available while the form loads.
     */
    @Override
    public void recordTimedRange(Long localId, Long remoteId, boolean effort, boolean clearDraft, boolean approved, long microseconds, Long ownerId, long customerCheckInId) {
        this.currentStart=customerCheckInId;
        loadForm(localId, remoteId, effort, clearDraft, approved, microseconds, ownerId);
    }

    /**
     * clearDraft drives both dataLoaded and editable. approved is stored for later rendering
     * decisions.
     */
    @Override
    public void recordStatus(Long idValue, Long idValueB, boolean effort, boolean clearDraft, boolean approved, boolean createNew) {
        this.editMode = effort;
        this.approved = approved;
        this.dataLoaded = clearDraft;
        this.editable = clearDraft;
        if (idValue != null) {
            this.recordId = idValue;
            this.parentId2 = idValueB;
            // parentId is taken from the caller's id before recordId is redirected to the parent's
            // form spec, so it tracks the latest version of the original record.
            this.parentId = formIdMapper.findLatestVersionId(this.recordId);
            if (this.parentId2 != 0L && !this.editMode) {
                long parentLocalId = effortStore.getFormSpecIdForLocal(this.parentId2);
                this.recordId = parentLocalId == 0 ? this.recordId : parentLocalId;
            }
            Long effortId = formIdMapper.findLatestVersionId(this.recordId);
            // Here the latest version replaces the record id only when it is positive. The
            // custom-entity path above accepts any non-null id.
            if (effortId != null && effortId > 0L)
                this.recordId = effortId;
            showDialog(this.context.getString(R.string.loading));
            LoadDataTask loadDataTask = new LoadDataTask(createNew);
            try {
                loadDataTask.execute().get();
            } catch (InterruptedException subSpecId) {
            } catch (ExecutionException subSpecId) {
            }
        }
    }

    /**
     * The loading indicator is hidden first so the warning is not covered by it. Continue with
     * param 1 confirms the save with result. Param 3 saves through CustomEntityActivity, so the
     * context must be that activity. Any other param only dismisses.
     */
    public void showWarning(StringBuilder missingFields, final int result, final int param,boolean isSaveWarning) {
        LoadingIndicator.getInstance(appContext).hide();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Warning !")
                .setMessage(missingFields)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (param == 1)
                            confirmSave(result);
                        else if (param == 3)
                            ((CustomEntityActivity) context).save();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Touching outside the dialog cannot dismiss it, so the user must choose Continue or
        // cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Copies the background colour of each dependent field's target field onto the dependent
     * field. allFields selects the edit views (getView), and false selects the read-only views
     * (getViewMode). Because the target view carries over between iterations, a field whose target
     * is not found takes the colour of the previous target found.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void syncBackgroundColors(boolean allFields) {
        // keeps the last found parent view when a field's parent is missing
        View value = null;
        for (ViewField field : fields) {
            if (field.isFormFieldsColorDependsOnOtherFields()) {

                ViewField parentField = findFieldByTag(fieldRepo.getTargetFieldExpression(field.getFieldSpecId()));
                View viewItem;

                if (allFields) {
                    viewItem = field.getView();
                    value = parentField == null ? value : parentField.getView();
                } else {
                    viewItem = field.getViewMode();
                    value = parentField == null ? value : parentField.getViewMode();
                }

                if (value != null) {
                    Drawable background = value.getBackground();
                    // Only ColorDrawable backgrounds have a readable colour, and getColor needs
                    // API 11, which is why the method carries TargetApi HONEYCOMB.
                    if (background instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        int color = ((ColorDrawable) background).getColor();
                        if (viewItem != null)
                            viewItem.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * Builds or refreshes the field views in formLinearLayout. recheckRequired reuses each field's
     * existing layout and only rebinds values. ruleChanged clears the layout and, in edit mode,
     * recomputes formula values first. dirty stays true for the whole pass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderForm(boolean recheckRequired, boolean ruleChanged,RefreshSource source) {
        dirty=true;
        spinnerCount=0;
        rowIndex=0;
        // Both lists are rebuilt on every pass, so entries from an earlier render never carry
        // over.
        pendingFields.clear();
        changedFields.clear();
        if(editMode) {
            if(ruleChanged) {
                for (ViewField field : fields) {
                    if (field.isVisibleForCreation())
                        updateFormulaValues(field);
                }
            }
            resetState();
            if (editMode) {
                if(allowEditing||editable||fromCustomEntity)
                    refreshButton.setVisibility(View.VISIBLE);
            } else {
                refreshButton.setVisibility(View.GONE);
            }
        }
        LinearLayout parentLayout = (LinearLayout) rootView
                .findViewById(R.id.formLinearLayout);
        if(ruleChanged)
            parentLayout.removeAllViews();
        // Fields are laid out directly only when defaultIdB is set and either no employee id is
        // given or that id has no visible configs.
        if(defaultIdB!=0&&(currentEmployeeId==0||(currentEmployeeId!=0&&!groupRepo.hasVisibleConfigs(currentEmployeeId))))
            renderFields(parentLayout);
        for (final ViewField field : fields) {
           if(field.getVisible()) {
               // A label view id of 0 forces the field enabled. A null or non-zero error view id
               // lets the field render.
               if (field.getLabelView()!=null&&field.getLabelView() == 0)
                   field.setItEnabledByCriteria(true);
               if (field.getErrorView() == null || field.getErrorView() != 0) {
                   String fieldValue = null;
                   boolean sectionField = false;
                   if (field instanceof SectionViewField) {
                       sectionField = true;
                   } else {
                       fieldValue = formatFieldValue(field);
                   }
                   if (editMode) {
                       // In edit mode, fields hidden at creation are skipped while the form is a
                       // draft or temporary, or either flag is null. They are still marked visible
                       // by criteria.
                       if(!field.getVisibleForCreation()){
                           Form form=effortStore.getFormForLocalId(parentId2);
                           if(form.getDraft()==null||(form.getDraft()||form.getTemporary()==null||form.getTemporary())){
                               field.setItVisibleByCriteria(true);
                               continue;
                           }
                       }
                       if (!sectionField) {
                           // The first criterion that yields a colour wins. If none matches, the
                           // background is cleared to 0 (transparent). Codes come without the
                           // leading '#', so "FF0000" is parsed as "#FF0000".
                           if (field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getRemoteValue())) {
                               String color = null;
                               for (FieldOption myCriteria : field.getFormFieldsColorDependencyCriterias()){
                                   color = AppUtils.resolveColorCode(field, myCriteria, fields, true, appContext);
                                   View view = field.getView();
                                   if (view != null && color != null) {
                                       view.setBackgroundColor(Color.parseColor('#' + color));
                                   } else if (view != null && color == null) {
                                       view.setBackgroundColor(0);
                                   }
                                   if (color != null)
                                       break;
                               }
                               field.setBackgroundColor(color);
                           }

                           List<FieldRule> rules;
                           if (field.isVisibilityDependsOnOtherFields()) {
                               rules = field.getVisibilityCriterias();
                           } else {
                               rules = null;
                           }

                           LinearLayout layoutView;
                           // A recheck reuses the layout already attached to the parent. A first
                           // build makes a fresh vertical layout.
                           if (recheckRequired) {
                               layoutView = (LinearLayout) field.getLayout();
                           } else {
                               layoutView = new LinearLayout(context);
                               layoutView.setOrientation(LinearLayout.VERTICAL);
                           }
                           field.setLayout(layoutView);

                           // On a first build (recheckRequired false) every visible field is
                           // processed. On a recheck only fields whose state can change are
                           // revisited: those with a required override, visibility or form-filter
                           // dependencies, remote field 1, type 14 with filtering, and types 12,
                           // 22, 27, 25, 13, 33 or 17 when they are the active field. Types 7, 15,
                           // 30 and 32 are revisited on every pass.
                           if (!recheckRequired || (((field.getRequiredOverride()==null?false:field.getRequiredOverride())) || field.isVisibilityDependsOnOtherFields() || field.isFormFilteringDependsOnOtherFields() || field.getRemoteField() != null && field.getRemoteField() == 1 || field.getType() == 14 && field.isFilteringDependsOnOtherFields() || ((field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 25 || field.getType() == 13 || field.getType() == 33 || field.getType() == 17) && activeField != null && activeField.equals(field))) || (field.getType() == 7 || field.getType() == 15 || field.getType() == 30 || field.getType() == 32)) {
                               int fieldStatus;
                               if (field.isVisibilityDependsOnOtherFields()&&rules != null && !rules.isEmpty()) {
                                   // OR rules start from false, AND rules from true
                                   boolean labelStatus;
                                   if (rules.get(0).getOperator() == 0) {
                                       labelStatus = false;
                                   } else {
                                       labelStatus = true;
                                   }

                                   for (FieldRule rule : rules) {
                                       ViewField parentField = findFieldByTag(rule.getTargetIdentifier());
                                       String boundKey = null;
                                       // This target identifier takes its value from the customer
                                       // type id of the hosting CustomerActivity, so the context
                                       // must be that activity whenever such a rule exists.
                                       if(rule.getTargetIdentifier().equals("SDCF23")){
                                           Customer customerObj = ((CustomerActivity) context).getCustomer();
                                           if (customerObj != null) {
                                               Integer customerId = customerObj.getTypeId();
                                               if (customerId != null) {
                                                   boundKey = String.valueOf(customerId.intValue());
                                               }
                                           }
                                       }
                                       // A rule is skipped when its target field is absent and no
                                       // bound key was found, or when it is a required rule whose
                                       // target is hidden by criteria. Only a rule of type 21 with
                                       // no bound key forces the result to false instead of being
                                       // skipped.
                                       if ((parentField == null && (TextUtils.isEmpty(boundKey)))||(rule.isRequiredRule()&&!parentField.isItVisibleByCriteria())) {
                                           if (!TextUtils.isEmpty(boundKey) || rule.getRuleType() != 21)
                                               continue;
                                           labelStatus = false;
                                           continue;
                                       }
                                       boolean matched=AppUtils.evaluateRule(parentField,rule,boundKey);
                                       if (rule.getOperator() == 0) {
                                           if (labelStatus || matched) {
                                               labelStatus = true;
                                           } else {
                                               labelStatus = false;
                                           }
                                       } else {
                                           if ((labelStatus) && (matched)) {
                                               labelStatus = true;
                                           } else {
                                               labelStatus = false;
                                           }
                                       }
                                   }

                                   // A true result applies the first rule's action type, and a
                                   // false result leaves status 0 (visible and enabled). Status 1
                                   // clears and hides the field, status 2 disables it, and action
                                   // type 3 makes required follow the result.
                                   if (labelStatus) {
                                       fieldStatus = rules.get(0).getActionType();
                                   } else {
                                       fieldStatus = 0;
                                   }
                                   int checkType = 0;
                                   if (rules != null && rules.size() > 0 && rules.get(0).getActionType() != null)
                                       checkType = rules.get(0).getActionType();
                                   if (fieldStatus == 1) {
                                       // Both values and all attachment metadata are cleared, so a
                                       // field hidden by a rule keeps no value or file.
                                       field.setRemoteValue((String) null);
                                       field.setLocalValue((String) null);
                                       MediaAttachment attachment = field.getFile();
                                       if (attachment != null) {
                                           attachment.setFilePath((String) null);
                                           attachment.setMimeType((String) null);
                                           attachment.setMediaId((Long) null);
                                           attachment.setDescription(null);
                                       }
                                       // An empty value makes the bind call below show nothing for
                                       // the hidden field.
                                       fieldValue = "";
                                       field.setLocalValue((String) null);
                                       field.setRemoteValue((String) null);
                                       layoutView.setVisibility(View.GONE);
                                       field.setItVisibleByCriteria(false);
                                   } else {
                                       layoutView.setVisibility(View.VISIBLE);
                                       field.setItVisibleByCriteria(true);
                                   }
                                   if (fieldStatus == 2) {
                                       field.setItEnabledByCriteria(false);
                                   } else {
                                       field.setItEnabledByCriteria(true);
                                   }
                                   if (checkType == 3)
                                       field.setRequired(labelStatus);

                               } else {
                                   // Without rules, the field is always visible and enabled with
                                   // status 0.
                                   field.setItVisibleByCriteria(true);
                                   field.setItEnabledByCriteria(true);
                                   layoutView.setVisibility(View.VISIBLE);
                                   fieldStatus = 0;
                               }
                               field.setFieldVisibility(fieldStatus);

                               if (!recheckRequired) {
                                   if (field.getType() != 10
                                           && field.getType() != 9 && field.getType() != 1 && field.getType() != 2 && field.getType() != 16 && field.getType() != 8 && field.getType() != 18 && field.getType() != 28 && field.getType() != 29) {
                                       createLabelView(context, field, layoutView, true);
                                   }
                               } else {
                                   // On a recheck only the label text is refreshed. An asterisk
                                   // marks required fields without an override. For example, a
                                   // required "Name" becomes "<b>Name*</b>".
                                   if (field.getLabelView2() != null && field.getType() != 29) {
                                       boolean requiredOverride=false;
                                       if(field.getRequiredOverride()!=null)
                                           requiredOverride = field.getRequiredOverride();
                                       if (field.getLabelView2() instanceof TextView)
                                           ((TextView) field.getLabelView2()).setText(Html.fromHtml("<b>"+field.getLabel() + (field.getRequired() && !requiredOverride ? "*" : "")+"</b>"));
                                       else if (field.getLabelView2() instanceof TextInputLayout)
                                           ((TextInputLayout) field.getLabelView2()).setHint(Html.fromHtml("<b>"+field.getLabel() + (field.getRequired() && !requiredOverride ? "*" : "")+"</b>"));
                                   }
                               }
                               // Controls are created only on the first build. The bind call runs
                               // on every pass, so values and enabled state follow the current
                               // status.
                               switch (field.getType()) {
                                   case 3:
                                       if (!recheckRequired)
                                           addDatePickerControls(field, layoutView);
                                       updateDatePickButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 4:
                                       if (!recheckRequired)
                                           addLookupSpinner(field, layoutView);
                                       bindYesNoField(field, fieldStatus, fieldValue, false);
                                       break;
                                   case 5:
                                       if (!recheckRequired)
                                           addStatusSpinner(field, layoutView);
                                       bindSpinnerField(field, fieldStatus, fieldValue, 1);
                                       break;
                                   case 6:
                                       if (!recheckRequired)
                                           addMultiChoiceButton(field, layoutView, 1);
                                       bindPickListButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 7:
                                       if (!recheckRequired)
                                           addCustomerPickButton(field, layoutView);
                                       updateCustomerButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 11:
                                       if (!recheckRequired)
                                           addTimePickerControls(field, layoutView);
                                       bindPickerButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 12:
                                       if (!recheckRequired)
                                           addImageControls(field, layoutView);
                                       updateImageControls(field, fieldStatus);
                                       break;
                                   case 13:
                                       if (!recheckRequired)
                                           addSignatureControls(field, layoutView);
                                       updateSignatureControls(field, fieldStatus);
                                       break;
                                   case 14:
                                       if (!recheckRequired)
                                           addEntityPickButton(field, layoutView, 1, dependentFieldId);
                                       bindPickListField(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 15:
                                       if (!recheckRequired)
                                           addEmployeePickButton(field, layoutView);
                                       bindButtonField(field, fieldStatus, fieldValue);
                                       break;
                                   case 17:
                                       if (!recheckRequired)
                                           addPickerButton(field, layoutView, 1, dependentFieldId);
                                       populateTagList(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 18:
                                       if (!recheckRequired)
                                           addLocationPicker(field, layoutView);
                                       updateLocationField(field, fieldStatus, fieldValue, false);
                                       break;
                                   case 19:
                                       if (!recheckRequired)
                                           addDateTimeButtons(field, layoutView);
                                       bindDateTimeButtons(field, fieldStatus, fieldValue);
                                       break;
                                   case 20:
                                       if (!recheckRequired)
                                           addRuleSpinner(field, layoutView);
                                       updateCountrySpinner(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 22:
                                       if (!recheckRequired)
                                           addImageControls2(field, layoutView);
                                       updateAudioControls(field, fieldStatus);
                                       break;
                                   case 24:
                                       if (!recheckRequired)
                                           addDropdown(field, layoutView);
                                       bindCustomerTypeField(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 25:
                                       if (!recheckRequired)
                                           addFormPickButton(field, layoutView);
                                       updatePickFormButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 27:
                                       if (!recheckRequired)
                                           addVideoControls(field, layoutView);
                                       updateVideoControls(field, fieldStatus);
                                       break;
                                   case 28:
                                       // Type 28 is never required and gets no controls, but its
                                       // empty layout is still attached below.
                                       field.setRequired(Boolean.valueOf(false));
                                       break;
                                   case 29:
                                       if (!recheckRequired)
                                           addLabel(field, layoutView);
                                       break;
                                   case 30:
                                       if (!recheckRequired)
                                           addCustomerPicker(field, layoutView, 1, dependentFieldId);
                                       refreshEntityList(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 31:
                                       if (!recheckRequired)
                                           addTypeSpinner(field, layoutView);
                                       updateTerritorySpinner(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 32:
                                       if (!recheckRequired)
                                           addCustomEntityButton(field, layoutView);
                                       updatePickButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 33:
                                       if (!recheckRequired)
                                           addFileControls(field, layoutView);
                                       updateFileControls(field, fieldStatus);
                                       break;
                                   default:
                                       if (!recheckRequired)
                                           addTextField(field, layoutView);
                                       bindTextField(field, fieldStatus, fieldValue);
                                       break;
                               }
                               // Decoration and attaching happen once. A recheck works on the
                               // layout already in the parent.
                               if (!recheckRequired)
                                   AppUtils.decorateFieldView(context.getApplicationContext(), field, layoutView);
                               if (!recheckRequired)
                                   parentLayout.addView(layoutView);
                               // The colour is applied again after the controls are built, so it
                               // lands on the views created in this pass.
                               if (!recheckRequired && field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getRemoteValue())) {
                                   String color = null;
                                   for (FieldOption myCriteria : field.getFormFieldsColorDependencyCriterias()){
                                       color = AppUtils.resolveColorCode(field, myCriteria, fields, true, appContext);
                                       View view = field.getView();
                                       if (view != null && color != null) {
                                           view.setBackgroundColor(Color.parseColor('#' + color));
                                       } else if (view != null && color == null) {
                                           view.setBackgroundColor(0);
                                       }
                                       if (color != null)
                                           break;
                                   }
                                   field.setBackgroundColor(color);
                               }
                           }
                       }
                   } else {
                       // Read-only mode. Media fields are skipped when there is no stored file
                       // name and the media id is null or -1. Other fields are skipped when their
                       // value is empty, except type 29.
                       MediaAttachment attachment = null;
                       updatePendingStatus(field);
                       if (!sectionField) {
                           if (field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 13 || field.getType() == 33) {
                               attachment = mediaStore.getFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());
                               if (attachment == null || (TextUtils.isEmpty(attachment.getFileName()) && (attachment.getMediaId() == null || attachment.getMediaId() == -1)))
                                   continue;
                           } else if (TextUtils.isEmpty(fieldValue) && field.getType() != 29) {
                               continue;
                           }
                           // When the employee id has visible configs, fields are queued instead
                           // of added, and the loop below adds them after loadFormFields.
                           if(currentEmployeeId!=0&&groupRepo.hasVisibleConfigs(currentEmployeeId)){
                               addToSortedList(field);
                           }else{
                               addFieldView(field,parentLayout,attachment, fieldValue);
                           }
                       }
                   }
                   // This continue bypasses the call below, so setItVisibleByCriteria(true) at the
                   // bottom of the loop runs only for invisible fields and for fields whose error
                   // view is 0.
                   continue;
               }
           }
           field.setItVisibleByCriteria(true);
        }
        // The attachment is reset after each queued field, so a media file is never passed on to
        // the next non-media field.
        MediaAttachment attachment=null;
        if(currentEmployeeId!=0){
            loadFormFields();
            for(ViewField field:pendingFields){
                String fieldValue=null;
                if (!(field instanceof SectionViewField))
                    fieldValue = formatFieldValue(field);
                if (field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 13 || field.getType() == 33) {
                    attachment = mediaStore.getFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());
                    if (attachment == null || (TextUtils.isEmpty(attachment.getFileName()) && (attachment.getMediaId() == null || attachment.getMediaId() == -1))) {
                    } else {
                        addFieldView(field, parentLayout, attachment, fieldValue);
                    }
                } else
                    addFieldView(field, parentLayout, attachment, fieldValue);
                attachment=null;
            }
        }
        // Cleared only after every view is bound. Code that checks dirty sees true while the form
        // is mid-render.
        dirty=false;
        if(editMode) {
            resetState();
            // The footer handler reruns for the last field only when it is not yet ready to
            // submit.
            if(footerView!=null&&lastField!=null&&lastField.getSelector()!=null) {
                if(!isReadyToSubmit(lastField))
                onFieldFocused(footerView, lastField);
            }
        }
        pendingWorkField = (TextView) ((Activity)context)
                .findViewById(R.id.pendingWorkField);
        pendingSyncView = (TextView) ((Activity)context)
                .findViewById(R.id.pendingWorkSync);
        // In read-only mode, for a dirty record with the sync banner showing, the banner is
        // replaced by a waiting message when there is no location of purpose 4 or that location is
        // not finalized.
        if(pendingSyncView!=null&&pendingSyncView.getVisibility()==View.VISIBLE&&!editMode&&(effortStore.isDirty(parentId2))){
            in.dorsanex.effortplus.model.CheckInLocation location=locationsDao.getLatestLocationForPurpose(4,parentId2);
            if(location==null||(location!=null&&location.isFinalized()!=null&&!location.isFinalized())){
                if(pendingSyncView.getVisibility()==View.VISIBLE){
                    pendingSyncView.setVisibility(View.GONE);
                    pendingWorkField.setVisibility(View.VISIBLE);
                    pendingWorkField.setText("");
                    pendingWorkField.setText(".Waiting for the location to be captured");}
            }
        }
        // Read-only views are synced only outside edit mode. The edit views are always synced.
        if(!editMode)
            syncBackgroundColors(false);
        syncBackgroundColors(true);
    }
}
