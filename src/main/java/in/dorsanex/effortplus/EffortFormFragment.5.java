package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ColumnConfigurationStore;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityTypeStore2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeConfigRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FormFieldValueStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormFilterDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.PolicyGroupDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.TerritoryMappingStore;
import in.dorsanex.effortplus.dao.ValidationDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkFieldUniqueConfigurationDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.ColumnConfiguration1;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldOption;
import in.dorsanex.effortplus.model.FieldSpec1;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormFieldValue;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Fragment that builds, fills and formats the fields of one form. Date, time, permission and focus
 * callbacks come to it directly.
 */
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
	TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback,
	View.OnFocusChangeListener, CheckInSession {

	class EmptyTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}
	}

	private enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	public static Long NO_ID = -1L;

	private long currentStart;
	private boolean editable;
	private boolean dataLoaded;
	private boolean awaitingResult;
	private boolean dirty;
	private long linkCustomerId;
	private long currentEmployeeId;
	private Work work;
	private WorksDao worksDao;
	private VisibilityCriteriaDao visibilityCriteriaDao;
	private String currentAction;
	private ArrayList<ViewField> allEfforts;
	private ArrayList<ViewField> fields;
	private Context context;
	private SettingsCache appSettings;
	private PolicyGroupDao groupStore;
	private CustomerRepository customerStore;
	private FieldsDao activityStore;
	private FormDao effortStore;
	private FormFieldValueStore effortRepository;
	private FieldSpecStore columnRepo;

	Context appContext;

	private CustomEntityTypeStore2 customEntityStore;
	private ColumnConfigurationStore columnConfigurationStore;
	private boolean hasCustomEntityConfig;
	private boolean hasListFilters;
	private boolean hasColumnConfigurations;

	private Handler uiHandler;

	private ListFilterDao dataStore;
	private ValidationDao validationDao;
	private CustomerTypeDao customerTypeLookup;
	private TerritoryDao territoryDao;
	private FormFilterDao formFilterDao;
	private FieldValueSpecStore2 fieldValueSpecStore;
	private EntityStore choiceResolver;
	private TerritoryMappingStore conditionChecker;
	private EntityFieldStore answerFilter;
	private CustomEntityDao accountRepository;
	private SimpleDateFormat dateFormat;
	private FormFileDao mediaStore;
	private EmployeeRepository employeeRepository;
	private boolean hasFormFilters;
	private boolean resetPendingState;
	private boolean hasUniqueFields;
	private WorkFieldUniqueConfigurationDao uniqueConfigurationDao;
	private CustomerTypeConfigRepository groupRepo;

	HashMap<String, FilterResult> cachedFilteringResults;

	FormFieldColorDependencyDao fieldRepo;
	ArrayList<WorkToSubTaskAutoFillConfiguration> autoFillConfigurations;
	ArrayList<FieldMapping> fieldMappings;

	AlertDialog dialog;

	LinearLayout.LayoutParams fieldLayoutParams;

	private boolean groupVisibilityEnabled;
	private View headerView;
	private boolean hasFlag;
	private boolean editMode;

	private long formId;
	private long formSpecId;
	private long groupId;

	private boolean effortModeActive = false;
	private Integer playAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;

	int rowIndex = 0;
	int columnIndex = 0;

	private Long defaultCustomerId = 0L;
	private Long currentWorkId = 0L;
	private HashMap<String, ViewField> effortByLocalId = new HashMap<>();
	private Long parentFormId = 0L;

	/**
	 * Turns a field's stored value into display text. Lookup-backed types parse the local value as
	 * a row id, and multi-select types turn a comma list into names joined with ", ". Any
	 * NumberFormatException, IndexOutOfBoundsException or other RuntimeException yields "". Types
	 * handled nowhere below return the plain value.
	 */
	public String formatFieldValue(ViewField column) {
		try {
			if (column.getType().intValue() == 7) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					String a = customerStore.getCustomerNameById(Long.parseLong(column.getLocalValue()));
					return a;
				}
			} else if (column.getType().intValue() == 32) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					String a = accountRepository.getTitle(Long.valueOf(Long.parseLong(column.getLocalValue())));
					return a;
				}
			} else if (column.getType().intValue() == 15) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					String a = employeeRepository.getFullNameByRowId(Long.parseLong(column.getLocalValue()));
					return a;
				}
			} else if (column.getType().intValue() == 25) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					String a = effortStore.getFormDisplayName(Long.parseLong(column.getLocalValue()));
					return a;
				}
			} else if (column.getType().intValue() == 14) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					String a = choiceResolver.getListIdentifier(Long.parseLong(column.getLocalValue()));
					return a;
				}
			} else if (column.getType().intValue() == 17) {
				String delimitedIds = column.getLocalValue();
				String criteria = null;
				if (!TextUtils.isEmpty(delimitedIds)) {
					// Each id is trimmed before parsing, so "3, 8" and "3,8" give the same result.
					String[] choices = delimitedIds.split(",");
					ArrayList<String> criteriaFound = new ArrayList<>();
					for (int i = 0; i < choices.length; i++) {
						String trim = choices[i].trim();
						choices[i] = trim;
						String id = choiceResolver.getListIdentifier(Long.parseLong(trim));
						criteriaFound.add(id);
					}
					criteria = TextUtils.join(", ", criteriaFound);
				}

				return criteria;
			} else if (column.getType().intValue() == 28) {
				return column.getValue();
			} else if (column.getType().intValue() == 12 || column.getType().intValue() == 13) {
				// Types 12 and 13 prefer the local value and fall back to the plain value when it
				// is empty.
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return column.getLocalValue();
				} else {
					return column.getValue();
				}
			} else if (!TextUtils.isEmpty(column.getValue())) {

				if (column.getType().intValue() == 11) {
					// value is stored as HH:mm
					String time = column.getValue();
					// Parsing is by position: "09:45" gives hour 9 and minute 45. A value shorter
					// than five characters throws StringIndexOutOfBoundsException, which the catch
					// below turns into "".
					int val1 = Integer.parseInt(time.substring(0, 2));
					int val2 = Integer.parseInt(time.substring(3, 5));
					return AppUtils.getTimeFormat(context).format(
						AppUtils.buildTime(val1, val2));
				} else if (column.getType().intValue() == 24) {
					int id = Integer.parseInt(column.getValue());
					return customerTypeLookup.getNameById(id);
				}
				switch (column.getType()) {
					case 3: {
						return AppUtils.getDateFormat(context).format(AppUtils.parseDate(column.getValue()));
					}
					case 4: {
						if (Boolean.parseBoolean(column.getValue())) {
							return "Yes";
						}
						return "No";
					}
					case 5:
						return fieldValueSpecStore.getValueById(Long.valueOf(Long.parseLong(column.getValue())));
					case 6: {

						String delimitedIds = column.getValue();
						String criteria = null;
						if (!TextUtils.isEmpty(delimitedIds)) {
							String[] choices = delimitedIds.split(",");
							ArrayList<String> criteriaFound = new ArrayList<>();
							for (int i = 0; i < choices.length; i++) {
								String trim = choices[i].trim();
								choices[i] = trim;
								String id = fieldValueSpecStore.getValueById(Long.valueOf(Long.parseLong(trim)));
								criteriaFound.add(id);
							}
							criteria = TextUtils.join(", ", criteriaFound);
						}

						return criteria;
					}
					case 31: {
						return territoryDao.getNameById(Long.valueOf(Long.parseLong(column.getValue())));
					}
				case 30: {
					// Unlike case 6, this reads the local value, yet it is reached only when the
					// plain value is also non-empty, because of the check at 240.
					String delimitedIds = column.getLocalValue();
					String criteria = null;
					if (!TextUtils.isEmpty(delimitedIds)) {
						String[] choices = delimitedIds.split(",");
						ArrayList<String> criteriaFound = new ArrayList<>();
						for (int i = 0; i < choices.length; i++) {
							String trim = choices[i].trim();
							choices[i] = trim;
							String id = customerStore.getCustomerNameById(Long.parseLong(trim));
							criteriaFound.add(id);
						}
						criteria = TextUtils.join(", ", criteriaFound);
					}

					return criteria;
				}
				}

			}

		} catch (NumberFormatException e) {
			return "";
		} catch (IndexOutOfBoundsException e) {
			return "";
		} catch (RuntimeException e) {
			return "";
		}
		return column.getValue();
	}

	/**
	 * Fills each filter criterion for the given field with the current value of its source field,
	 * read from this form. Sources that are not found, or that have an empty local value, leave
	 * the value null. Returns null when the DAO has no criteria.
	 */
	protected ArrayList<FilterCriteria> resolveFilterCriteria(ViewField column, int dataId,
																						 Integer childEntityDataId) {
		resetState();

		ArrayList<FilterCriteria> effortFieldCriterias =
			formFilterDao.getFilterCriteria(formSpecId,
				column.getFieldId().longValue(),
				dataId);
		if (effortFieldCriterias != null) {
			for (FilterCriteria effortFieldCriteria : effortFieldCriterias) {

				if (!TextUtils.isEmpty(effortFieldCriteria.getSourceField())) {

					ViewField effortColumn = findFieldByTag(effortFieldCriteria.getSourceField());

					String criteria = null;

					if (effortColumn != null) {
						switch (effortColumn.getType()) {
							case 3:
							case 11:
							case 4:
								criteria = effortColumn.getValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customerStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 14:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = choiceResolver.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 15:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = employeeRepository.getEmpIdOfRowId(
										Long.parseLong(effortColumn.getLocalValue())) + "";
								}
								break;
							case 32:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = accountRepository.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 25: {
								// form references pick the remote id, anything else the display value
								FieldSpec1 effortField = columnRepo.findByUniqueId(
									effortFieldCriteria.getTargetFieldUniqueId());
								// The source spec is looked up in both FieldSpecStore and
								// FieldSpecStore2. A match of type 25 in either one is enough.
								FieldSpec1 activityField =
									FieldSpecStore.getInstance(context).getSpec(effortFieldCriteria.getSourceFieldUniqueId());
								SectionFieldSpec sectionField =
									FieldSpecStore2.getInstance(context).findByUniqueId(effortFieldCriteria.getSourceFieldUniqueId());
								if (!TextUtils.isEmpty(effortColumn.getLocalValue()) &&
									effortField.getType().intValue() == 25 &&
									((activityField != null
										&&
										activityField.getType().intValue() == 25) || (sectionField != null &&
										sectionField.getType().intValue() == 25))) {
									criteria = effortStore.getRemoteIdForLocal(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
									break;
								}
							}
							// Case 25 has no break after its block, so a form field that fails the
							// checks above falls through to here and is sent as formatted display
							// text.
							default:
								criteria = formatFieldValue(effortColumn);
								break;
						}
					}
					effortFieldCriteria.setValue(criteria);
				}
			}
		}
		return effortFieldCriterias;
	}

	@SuppressLint("UseSparseArrays")
	public ArrayList<ViewField> buildEffortList(List<FieldSpec1> columns, boolean isLogged) {
		ArrayList<ViewField> efforts = new ArrayList<ViewField>(columns.size());
		boolean hasVisibleConfigs = groupRepo.hasVisibleConfigs(parentFormId.longValue());

		for (FieldSpec1 column : columns) {
			ViewField effort = new ViewField();

			effort.setUniqueId(column.getUniqueId());

			effort.setFieldId(column.getFieldId());

			effort.setFormId(Long.valueOf(formId));

			effort.setType(column.getType());
			effort.setName(column.getName());
			effort.setRequired(column.getRequired());
			effort.setMinValue(column.getMinValue());
			effort.setMaxValue(column.getMaxValue());
			effort.setFormSpecId(column.getFormSpecId());
			effort.setEditable(column.getEditable());
			effort.setMinLength(column.getMinLength());
			effort.setMaxLength(column.getMaxLength());
			effort.setDisplayOrder(column.getDisplayOrder());
			effort.setSectionId(column.getSectionId());
			effort.setValidationExpression(column.getValidationExpression());
			effort.setValidationMessage(column.getValidationMessage());
			effort.setListId(column.getListId());
			effort.setCustomerTypeId(column.getCustomerTypeId());
			effort.setComputed(column.getComputed());

			effort.setTextColor(context.getResources().getColor(in.dorsanex.effortaeoncredit.R.color.black));

			effort.setFormula(column.getFormula());

			effort.setBarcode(column.getBarcode());

			effort.setIdentifier(column.getIdentifier());
			effort.setSerialNumber(column.getSerialNumber());
			effort.setTransformation(column.getTransformation());
			effort.setTransformationFormat(column.getTransformationFormat());
			effort.setBlobUrl(column.getBlobUrl());
			effort.setBlobName(column.getBlobName());
			effort.setDisplayMask(column.getDisplayMask());
			effort.setChildEntityTypeId(column.getChildEntityTypeId());
			effort.setEntityTypeName(column.getEntityTypeName());
			effort.setHint(column.getHint());
			effort.setChangeState(Integer.valueOf(0));
			effort.setPrefilled(column.getPrefilled());

			effort.setGroupName(column.getGroupName());
			effort.setHidden(column.getHidden());
			effort.setVisible(column.getVisible());

			// hide fields the current group may not see
			if (groupVisibilityEnabled && effortModeActive) {
				boolean hasVisibleGroupDependency = visibilityCriteriaDao.isVisibleForGroup(
					effort.getVisibilityGroupIds(), Long.valueOf(this.groupId));
				// Because && binds tighter than ||, a field is hidden when it is not group
				// restricted, or when there are no visible configs for the parent form and no
				// group dependency matches groupId.
				if (!effort.isGroupRestricted() || !hasVisibleConfigs && !hasVisibleGroupDependency) {
					effort.setVisible(Boolean.valueOf(false));
				}
			}

			effort.setUniqueDisplay(Boolean.valueOf(columnRepo.isUniqueDisplay(column.getUniqueId(), column.getFormSpecId())));

			FormFieldValue column1 = effortRepository.getFieldValue(Long.valueOf(formId), column.getFieldId());
			if (column1 != null) {
				if (hasColumnConfigurations) {
					effort.setColumnConfigurations(columnConfigurationStore.getColumnConfigurations(effort.getFieldId().longValue()));
					effort.setColumnValues(columnConfigurationStore.getColumnValues(effort));
					// Column configurations are loaded here and again at 599 for every field, so
					// the later load is what the field keeps.
					effort.setColumnSummary(columnConfigurationStore.getColumnSummary(effort.getFieldId().longValue()));

					if (effort.hasColumnMappings()) {

						effort.setColumnMappings(columnConfigurationStore.getColumnMappings(effort, 1));

					}
					if (effort.hasColumnDependencies()) {
						effort.setColumnDependencies(columnConfigurationStore.getColumnDependencies(effort.getFieldId().longValue()));
					}
				}

				effort.setLocalValue(column1.getLocalValue());
				effort.setValue(column1.getValue());
				effort.setValueId(column1.getId());
				List<FieldOption> options = effort.getOptions();

				// stop at the first option that resolves a value
				if (options != null && !isLogged) {
					for (FieldOption option : options) {

						// Each option is tried in order. The last result is stored even when it is
						// null, and the loop stops at the first non-null result. Logged entries
						// skip this resolution.
						String formatFieldValue = AppUtils.resolveOptionValue(effort, column1.getValue(), option, allEfforts, true, this.appContext);
						effort.setOptionValue(formatFieldValue);
						if (formatFieldValue != null) {
							break;
						}
					}
				}

			} else {

				if (effort.getType().intValue() == 7
					&& "fillforcustomers".equals(((Activity) context).getIntent().getAction())
					&& ((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
					Long id = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
					if (id != null) {
						effort.setLocalValue(id.toString());
						effort.setValueState(Integer.valueOf(0));
					}
				}

				if (effort.getType().intValue() == 15 && AppUtils.areEqual(effort.getColumnName(), EffortProvider.ColumnNames.EMPLOYEE)) {
					effort.setLocalValue("" + employeeRepository.getRowIdByEmpId(appSettings.getLongOrNull("employeeId")));
					// A non-zero currentEmployeeId replaces the row id of the employee stored in
					// settings.
					if (currentEmployeeId != 0L) {
						effort.setLocalValue(String.valueOf(currentEmployeeId));
					}
				}

				// Field mappings run before property mappings and defaults, so later steps can
				// overwrite what they set.
				if (fieldMappings != null && matchEmployee(effort) && editable) {
					fillFromFieldMapping(effort);
				}

				if (autoFillConfigurations != null && editable) {
					fillFromPropertyMapping(effort);
				}

				// plain defaults without expression variables are taken as the value
				if (!TextUtils.isEmpty(effort.getDefaultValue())
					&& (effort.isDefaultOnCreate() != null && effort.isDefaultOnCreate()
						|| effort.isDefaultAlways() != null && effort.isDefaultAlways())
					&& parseExpressionVariables(effort.getDefaultValue()) == null) {
					effort.setValue(effort.getDefaultValue());
				}

			}

			if (column.getType().intValue() == 12
				|| column.getType().intValue() == 22
				|| column.getType().intValue() == 27
				|| column.getType().intValue() == 13
				|| column.getType().intValue() == 33) {

				MediaAttachment attachment = mediaStore.findAttachment(effort.getFieldId().longValue(), effort.getFormId().longValue());

				if (attachment == null) {
					// Every media-type field always gets an attachment object. When none is
					// stored, an unsaved one is made carrying only the form and field ids.
					attachment = new MediaAttachment();
					attachment.setFormId(Long.valueOf(formId));
					attachment.setFieldId(column.getFieldId());
				}

				if (!TextUtils.isEmpty(attachment.getFilePath())) {
					File photoFile = new File(attachment.getFilePath());
					// The message is built before the existence check so that the posted runnable
					// can capture it as a final local.
					final String message = "File is missing at path " + attachment.getFilePath() + " for "
						+ effort.getLabel();
					if (!photoFile.exists()) {
						uiHandler.post(new Thread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(EffortFormFragment.this.context, message, Toast.LENGTH_LONG).show();

							}
						}));
						// Clearing the path makes the attachment look empty rather than pointing
						// at a file that is gone. The toast is posted to uiHandler, not shown
						// directly.
						attachment.setFilePath((String) null);
					}
				}

				effort.setMediaAttachment(attachment);
			}

			if (editable && effort.getType().intValue() == 3
				&& (effort.isDefaultAlways() && "today".equals(effort.getDefaultValue())
					|| effort.isDefaultOnCreate() && "today".equals(effort.getDefaultValue()))) {
				effort.setValue(AppUtils.getTodayDate());

			} else if (editable && effort.getType().intValue() == 11
				&& (effort.isDefaultAlways() && "now".equals(effort.getDefaultValue())
					|| effort.isDefaultOnCreate() && "now".equals(effort.getDefaultValue()))) {

				Date dt = new Date();
				// This writes the 24-hour "HH:mm" form that formatFieldValue reads back by
				// character position, e.g. 14:05 becomes "14:05".
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String currTime = sdf.format(dt);
				effort.setValue(currTime);

			} else if (editable && effort.getType().intValue() == 19
				&& (effort.isDefaultAlways() && "now".equalsIgnoreCase(effort.getDefaultValue())
					|| effort.isDefaultOnCreate() && "now".equalsIgnoreCase(effort.getDefaultValue()))
				&& effort.getValue() == null) {
				effort.setValue(DateUtils2.now());

			}

			if (hasCustomEntityConfig) {
				effort.setCustomEntityConfigurations(customEntityStore.getConfigurations(effort, 1));

				if (effort.hasCustomEntityValue()) {
					effort.setCustomEntityValue(customEntityStore.getValue(effort, 1));
				}

				effort.setCustomEntityIds(customEntityStore.getIds(formSpecId, effort.getUniqueKey()));

			}

			if (hasColumnConfigurations) {
				effort.setColumnConfigurations(columnConfigurationStore.getColumnConfigurations(effort.getFieldId().longValue()));
				effort.setColumnValues(columnConfigurationStore.getColumnValues(effort));
				effort.setColumnSummary(columnConfigurationStore.getColumnSummary(effort.getFieldId().longValue()));
				if (effort.hasColumnMappings()) {
					effort.setColumnMappings(columnConfigurationStore.getColumnMappings(effort, 1));
				}
				if (effort.hasColumnDependencies()) {
					effort.setColumnDependencies(columnConfigurationStore.getColumnDependencies(effort.getFieldId().longValue()));
				}
			}

			if (hasListFilters) {
				effort.setListFilters(dataStore.getFilters(effort, 1));
				effort.setListFilterSourceIds(dataStore.getSourceIds(formSpecId, effort.getUniqueKey()));
			}
			if (hasFormFilters) {
				effort.setFormFilters(formFilterDao.getFilters(effort, 1));
				effort.setFormFilterSourceIds(formFilterDao.getSourceIds(formSpecId, effort.getUniqueKey()));
			}

			// The loaded and ready flags are set before the validations are attached.
			effort.setLoaded(true);
			effort.setReady(true);

			effort.setValidations(validationDao.getValidations(effort, false));

			// pending state fields start at 0
			if (resetPendingState && editable && effort.getColumnName() != null
				&& effort.getColumnName().equals(EffortProvider.ColumnNames.STATE)) {
				effort.setState(Integer.valueOf(0));
			}
			if (editable && hasUniqueFields
				&& (column.getType().intValue() == 1
					|| column.getType().intValue() == 3
					|| column.getType().intValue() == 14)
				&& uniqueConfigurationDao.isUniqueConfigured(column.getIdentifier())) {
				// Only fields of types 1, 3 and 14 that have a unique configuration are tracked. A
				// second field with the same identifier replaces the first in the map.
				effortByLocalId.put(column.getIdentifier(), effort);
			}

			efforts.add(effort);
		}
		return efforts;
	}

	/**
	 * Same as resolveFilterCriteria, but for list filters. Choice sources are sent as remote ids
	 * when the target attribute is type 14; otherwise they go as display text.
	 */
	protected List<ColumnConfiguration1> resolveListFilterCriteria(ViewField column, int dataId) {
		resetState();
		List<ColumnConfiguration1> effortFieldCriterias =
			dataStore.getFilterCriteria(formSpecId, column.getFieldId().longValue(),
				dataId);
		if (effortFieldCriterias != null) {
			for (ColumnConfiguration1 effortFieldCriteria : effortFieldCriterias) {

				if (!TextUtils.isEmpty(effortFieldCriteria.getSourceField())) {

					ViewField effortColumn = findFieldByTag(effortFieldCriteria.getSourceField());

					String criteria = null;

					if (effortColumn != null) {
						switch (effortColumn.getType()) {

							case 3:
							case 4:
							case 11:
								criteria = effortColumn.getValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customerStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;

							case 14:
							case 17: {

								Attribute attributeSpec =
									EntityFieldSpecStore.getInstance(appContext).getSpec(effortFieldCriteria.getAttributeUniqueId());
								FieldSpec1 activityField =
									FieldSpecStore.getInstance(appContext).getSpec(effortFieldCriteria.getSourceFieldUniqueId());
								SectionFieldSpec sectionField =
									FieldSpecStore2.getInstance(appContext).findByUniqueId(effortFieldCriteria.getSourceFieldUniqueId());

								// a single choice target keeps the remote choice id
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())
									&& attributeSpec.getType().intValue() == 14
									&&
									((activityField != null
										&&
										activityField.getType().intValue() == 14) || (sectionField != null &&
										sectionField.getType().intValue() == 14))) {
									criteria = choiceResolver.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
									break;
								}

								if (!TextUtils.isEmpty(effortColumn.getLocalValue())
									&& attributeSpec.getType().intValue() == 14
									&&
									((activityField != null
										&&
										activityField.getType().intValue() == 17) || (sectionField != null &&
										sectionField.getType().intValue() == 17))) {

									// A multi-select source is sent as remote ids joined with ","
									// and no spaces. For example, local "4, 9" with remote ids 104
									// and 109 gives "104,109".
									String[] choiceIds = effortColumn.getLocalValue().split(",");
									List<String> remoteids = new ArrayList<>();
									for (int i = 0; i < choiceIds.length; i++) {
										remoteids.add("" + choiceResolver.getRemoteId(
											Long.valueOf(Long.parseLong(choiceIds[i].trim()))));
									}

									StringBuilder idsdelimited = new StringBuilder();
									for (int i = 0; i < remoteids.size(); i++) {
										idsdelimited.append(remoteids.get(i));
										if (i != remoteids.size() - 1) {
											idsdelimited.append(",");
										}
									}

									criteria = idsdelimited.toString();
									break;
								}

								criteria = formatFieldValue(effortColumn);
								break;

							}

							case 15:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = employeeRepository.getEmpIdOfRowId(
										Long.parseLong(effortColumn.getLocalValue())) + "";
								}
								break;

							case 30:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = employeeRepository.getEmpIdOfRowId(
										Long.parseLong(effortColumn.getLocalValue())) + "";
								}
								break;

							case 32:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = accountRepository.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;

							default:
								criteria = formatFieldValue(effortColumn);
								break;
						}
					} else if (!TextUtils.isEmpty(effortFieldCriteria.getSourceField())
						&& effortFieldCriteria.getSourceField().equalsIgnoreCase("-15")) {
						criteria = appSettings.getString("employeeId");
					}
					effortFieldCriteria.setValue(criteria);
				}

			}
		}
		return effortFieldCriterias;
	}

	/**
	 * Parses the text as a formula and returns the variables it refers to. buildEffortList treats
	 * a null result as plain text that contains no expression.
	 */
	Set<String> parseExpressionVariables(String value) {
		ANTLRInputStream antlrInputStream = new ANTLRInputStream(value);
		ExprLexer expressionLexer = new ExprLexer(antlrInputStream);
		CommonTokenStream commonTokenStream = new CommonTokenStream(expressionLexer);
		FormulaParser.ExpressionContext tree = new FormulaParser(commonTokenStream).expression();
		return (Set) new VariableCollector().visit(tree);
	}

	/**
	 * Orders fields by ascending start time. Objects that are not ViewFields throw
	 * ClassCastException.
	 */
	class EffortStartComparator implements Comparator {
		public int compareByTime(ViewField lhs, ViewField rhs) {

			long start1 = lhs.getStartTime();
			long start2 = rhs.getStartTime();
			if (start1 > start2) {
				return 1;
			} else if (start1 < start2) {
				return -1;
			} else {
				return 0;
			}

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByTime((ViewField) lhs, (ViewField) rhs);
		}
	}

}
