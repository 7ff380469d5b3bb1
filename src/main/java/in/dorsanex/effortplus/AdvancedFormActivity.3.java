package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.OfflineListConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.ResubmissionRecordDao;
import in.dorsanex.effortplus.dao.StockFilterRepository;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStageDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.AccessRule;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.CompanyInfo;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.Stage;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AdvancedFormActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {
	public static StringBuilder logBuilder;
	public static int pendingCount;
	public static int activeRequestCode;
	public static String autoPopulatedDate;

	private FormHost.FormAction actionMode;

	private ArrayList<Dialog> openDialogs;

	private SettingsCache preferences;
	private FormSpecDao formSpecStore;
	private FieldSpecDao fieldSpecIds;
	private FormDao formStore;
	private StockFilterRepository stockFilterRepo;

	private String formName;

	private Double numericValue;

	private CompanyInfo companyInfo;

	private Work currentWorkflow;

	private long lastSyncTime;

	private boolean createFollowUpJob;

	private boolean createFollowUpWork;

	private boolean fromListActivity;

	private Integer jobStateId;

	private boolean hasWorkflowAccess;

	private AlertDialog confirmDialog;

	HashMap<String, Double> numericValues;

	Menu optionsMenu;

	OnResultListener callbacks;

	private String formKey;

	private SQLiteDatabase database;
	private DatabaseConnection formController;

	private Long localFormId;

	private Long localCustomerId;

	private Long actionSpecId;

	private boolean dataChanged = false;

	private boolean hasLoadedDetails = false;

	private boolean canEdit = false;

	public boolean changed = false;

	List<HashMap> formDataRows = new ArrayList<>();
	List<Double> amounts = new ArrayList<>();

	private boolean actionPending = false;

	public class DownloadProgressReceiver extends BroadcastReceiver {
		public final String tag = "DownloadProgReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress is forwarded only for the download_progress action carrying a percentage
			// extra. A missing fieldSpecId reads as 0, the default of getLong.
			if ((intent.getAction().equalsIgnoreCase("download_progress"))
					&& intent.hasExtra("percentage")) {
				updateDownloadProgress(
						Long.valueOf(intent.getExtras().getLong("fieldSpecId")), intent
								.getExtras().getInt("percentage"));
			}
		}
	}

	/**
	 * Returns false for a null condition. A non-empty value argument takes precedence over the
	 * item's own value. When the item has a selected id, the lookup below replaces either of them.
	 */
	public static boolean matchesCondition(FormItem item, FieldRule condition, String value) {
		FieldValueSpecStore2 fieldValueSpecStore2 =
				FieldValueSpecStore2.getInstance(
						EffortApplication.getInstance());
		FieldValueSpecStore3 fieldValueSpecStore3 =
				FieldValueSpecStore3.getInstance(
						EffortApplication.getInstance());
		if (condition == null) {
			return false;
		}
		String conditionalValue = condition.getValue();
		String givenValue = null;
		if (!TextUtils.isEmpty(value)) {
			givenValue = value;
		} else {
			if (item != null) {
				givenValue = item.getValue();
			}
		}

		// lookup-based fields store ids; compare against their display values
		if (item != null && !TextUtils.isEmpty(item.getSelectedId())) {
			switch (item.getValueType()) {
				case 7:
					givenValue = "" + CustomerRepository.getInstance(EffortApplication.getInstance())
							.getDisplayValue(Long.valueOf(Long.parseLong(item.getSelectedId())));
					break;
				case 17:
					givenValue = TextUtils.join(", ", EntityStore.getInstance(EffortApplication.getInstance())
							.getDisplayValues(item.getSelectedId()));
					break;
				case 14:
					givenValue = "" + EntityStore.getInstance(EffortApplication.getInstance())
							.getDisplayValue(Long.valueOf(Long.parseLong(item.getSelectedId())));
					break;
				case 15:
					givenValue = "" + EmployeeRepository.getInstance(EffortApplication.getInstance())
							.getDisplayValue(Long.parseLong(item.getSelectedId()));
					break;
				default:
					break;
			}
		}

		// Despite its name, operator holds the condition's field type; the comparison code comes
		// from condition.getOperator().
		int operator = condition.getFieldType();
		int fieldType = item.getSourceType();
		// For these field types, codes 23 and 24 are decided on emptiness alone, before the empty
		// check below, so an empty value can still match here.
		if(((operator==5)||(operator==6)||(operator==7)||(operator==14)||(operator==15)||(operator==17))&&
				(condition.getOperator()==23||condition.getOperator()==24)){

			if(condition.getOperator()==23){
				return TextUtils.isEmpty(givenValue);
			}
			else if(condition.getOperator()==24){
				return !TextUtils.isEmpty(givenValue);
			}
		}
		// Every later branch needs both sides. An empty given or condition value never matches.
		if (TextUtils.isEmpty(givenValue) || TextUtils.isEmpty(conditionalValue)) {
			return false;
		}
		// convert to lower case
		givenValue = givenValue.toLowerCase(Locale.ENGLISH);
		conditionalValue = conditionalValue.toLowerCase(Locale.ENGLISH);

		boolean status = false;

		if ((operator == 1) || (operator == 8) || (operator == 9)
				|| (operator == 10)) {

			if (condition.getOperator() == 1) {
				status = givenValue.equalsIgnoreCase(conditionalValue);
			} else if (condition.getOperator() == 2) {
				status = givenValue.indexOf(conditionalValue) != -1;
			} else if (condition.getOperator() == 3) {
				status = givenValue.indexOf(conditionalValue) == -1;
			} else if (condition.getOperator() == 4) {
				status = givenValue.startsWith(conditionalValue);
			} else if (condition.getOperator() == 5) {
				status = givenValue.endsWith(conditionalValue);
			} else { // default
				return status = false;
			}

			if (status == false) {
				return status = false;
			} else {
				return status = true;
			}
		} else if ((operator == 2) || (operator == 16)) {

			// Both sides go through Double.parseDouble. Non-numeric text throws
			// NumberFormatException to the caller. Textual differences vanish once parsed: "1" and
			// "1.0" are equal under code 9.
			if (condition.getOperator() == 6) {
				status = Double.parseDouble(givenValue) < Double
						.parseDouble(conditionalValue);
			} else if (condition.getOperator() == 7) {
				status = Double.parseDouble(givenValue) >= Double
						.parseDouble(conditionalValue);
			} else if (condition.getOperator() == 8) {
				status = Double.parseDouble(givenValue) <= Double
						.parseDouble(conditionalValue);
			} else if (condition.getOperator() == 9) {
				status = Double.parseDouble(givenValue) == Double
						.parseDouble(conditionalValue);
			} else if (condition.getOperator() == 10) {
				status = Double.parseDouble(givenValue) != Double
						.parseDouble(conditionalValue);
			} else if (condition.getOperator() == 11) {
				status = Double.parseDouble(givenValue) > Double
						.parseDouble(conditionalValue);
			} else { // default
				return status = false;
			}

			if (status == false) {
				return status = false;
			} else {
				return status = true;
			}
		} else if ((operator == 3) || (operator == 11)) {

			// Both sides use the same parser: parseDate for field type 3, parseDateTime for 11.
			// Code 12 tests after, 13 before, 15 equal and 16 not equal.
			if ((condition.getOperator() == 12) || (condition.getOperator() == 13) || (condition.getOperator() == 15) || (condition.getOperator() == 16)) {
				Date date = null;
				Date conditionDate = null;
				if (operator == 3) {
					date = AppUtils.parseDate(givenValue);
					conditionDate = AppUtils.parseDate(conditionalValue);
				} else if (operator == 11) {
					date = AppUtils.parseDateTime(givenValue);
					conditionDate = AppUtils.parseDateTime(conditionalValue);
				}
				if (condition.getOperator() != 12) {
					if (condition.getOperator()==13){
						status = date.before(conditionDate);
					}else if(condition.getOperator() == 15) {
						status = date.equals(conditionDate);
					}else {
						if (condition.getOperator()!=16){
							return false;
						} else {
							status=!date.equals(conditionDate);
						}
					}
				} else {
					status = date.after(conditionDate);
				}
				return status;
			} else if (condition.getOperator() == 14) {
				Date dateTime = null;
				Date dateTime1 = null;
				Date dateTime2 = null;
				String[] combineValues;
				if (operator == 3) {
					dateTime = AppUtils.parseDate(givenValue);
					combineValues = conditionalValue.split(",");
					dateTime1 = AppUtils.parseDate(combineValues[0]);
					dateTime2 = AppUtils.parseDate(combineValues[1]);
				} else if (operator == 11) {
					dateTime = AppUtils.parseDateTime(givenValue);
					combineValues = conditionalValue.split(",");
					dateTime1 = AppUtils.parseDateTime(combineValues[0]);
					dateTime2 = AppUtils.parseDateTime(combineValues[1]);

				}
				if (dateTime.compareTo(dateTime1) < 0
						|| dateTime.compareTo(dateTime2) > 0) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		} else if ((operator == 5) || (operator == 6) || (operator == 7)
				|| (operator == 14) || (operator == 15) || (operator == 17) || (operator == 24)) {

			// Both sides are comma-separated lists. For field types 5 and 6 each piece is a
			// numeric id. It is resolved through FieldValueSpecStore2 when the source type is 1, 3
			// or 4, and through FieldValueSpecStore3 otherwise.
			String[] conditionalValueCombined = conditionalValue.split(",");
			ArrayList<String > conditionalValueList = new ArrayList<>();
			String[] givenValueCombined = givenValue.split(",");
			ArrayList<String > givenValueList = new ArrayList<>();
			for (int j = 0; j < conditionalValueCombined.length; j++) {
				if (operator == 5 || operator == 6) {
					conditionalValue = fieldType == 1||fieldType == 3||fieldType==4?
							fieldValueSpecStore2.getValueById(Long.valueOf(Long.parseLong(conditionalValueCombined[j].trim()))):
							fieldValueSpecStore3.getValueById(Long.parseLong(conditionalValueCombined[j].trim()));

				} else {
					conditionalValue = conditionalValueCombined[j];
				}
				conditionalValueList.add(conditionalValue);
			}
			for (int j = 0; j < givenValueCombined.length; j++) {
				if (operator == 5 || operator == 6) {
					givenValue = fieldType == 1||fieldType == 3||fieldType==4?
							fieldValueSpecStore2.getValueById(Long.valueOf(Long.parseLong(givenValueCombined[j].trim()))):
							fieldValueSpecStore3.getValueById(Long.parseLong(givenValueCombined[j].trim()));

				} else {
					givenValue = givenValueCombined[j];
				}
				givenValueList.add(givenValue);
			}
			// Counts every matching pair, trimmed and case-insensitive. Given "a, b" against
			// condition "b,c" yields count 1. Duplicates count once per pair.
			int count = 0;
			for (int j = 0; j < givenValueList.size(); j++) {
				for (int k = 0; k < conditionalValueList.size(); k++) {
					if (givenValueList.get(j).trim().equalsIgnoreCase(conditionalValueList.get(k).trim())) {
						count++;
					}
				}
			}
			// Code 21 matches when any piece matches and 22 when none does. Codes 23 and 24 only
			// get here for field type 24, because the other list types returned earlier.
			boolean anyOf = condition.getOperator() == 21 ? count > 0 : condition.getOperator() == 22 ? count == 0 : false;
			return condition.getOperator() == 23? count>0 : condition.getOperator() == 24? count==0 : anyOf;

		} else if (operator == 4) {
			// Only the literal text true or false matches, in any case.
			if (condition.getOperator() == 19) {
				status = givenValue.equalsIgnoreCase("True");
			} else if (condition.getOperator() == 20) {
				status = givenValue.equalsIgnoreCase("False");
			} else { // default
				return status = false;
			}
			return status;
		} else { // default
			return status = false;
		}
	}

	/**
	 * Returns false at the first field-based parameter whose form item is missing. Parameters
	 * appended before that point stay in the builder. A null parameter list appends nothing and
	 * succeeds.
	 */
	private boolean appendQueryParams(FormSpecDataSource dataSourceSpec,
	                                  Integer instanceSequence, Uri.Builder builder) {

		DataSourceRequestParamsDao dataSourceRequestParamsDao =
				DataSourceRequestParamsDao.getInstance(getApplicationContext());
		List<DataSourceRequestParam> dataSourceRequestParams =
				dataSourceRequestParamsDao.getRequestParamsByDataSource(dataSourceSpec.getId());
		if(dataSourceRequestParams==null){
			return true;
		}
		for(DataSourceRequestParam requestParam: dataSourceRequestParams) {
			String key = requestParam.getKey();
			String value;
			if(requestParam.isConstant()) {
				/* Constant.*/
				value = requestParam.getConstantValue();
				builder.appendQueryParameter(key, value);
			} else {
				/* Field based. */
				FormItem formItem = FormItem.find(database, requestParam.getFieldSpecId(), instanceSequence);
				// filter value id that stands for the logged-in employee's id
				Long employeeIdFilterValueId = -15L;
				// A missing item is tolerated only for the employee filter, whose value comes from
				// preferences instead.
				if(formItem == null && !TextUtils.equals("" + requestParam.getFilterValueId(), "" + employeeIdFilterValueId)) {
					return false;
				}
				if(TextUtils.equals("" + requestParam.getFilterValueId(), "" + employeeIdFilterValueId)) {
					value = preferences.getString("employeeId");
				}
				else {
					// Value types 11 and 3 send the displayed value. All other types send the
					// remote value.
					if (formItem.getValueType()==11||formItem.getValueType()==3){
						value = formItem.getValue();
					}
					else {
						value = formItem.getRemoteValue();
					}
				}

				builder.appendQueryParameter(key, value);
			}
		}
		return true;
	}

	/**
	 * Same contract as appendQueryParams, but with no employee substitution. Every field-based
	 * header needs its form item.
	 */
	private boolean fillBodyParams(FormSpecDataSource dataSourceSpec,
	                               Integer instanceSequence, okhttp3.Request.Builder body) {
		DataSourceHeaderDao dataSourceRequestHeaderDao =
				DataSourceHeaderDao.getInstance(getApplicationContext());
		List<DataSourceRequestHeader> dataSourceRequestHeaders =
				dataSourceRequestHeaderDao.findByDataSourceId(dataSourceSpec.getId());
		if(dataSourceRequestHeaders == null){
			return true;
		}
		for(DataSourceRequestHeader header: dataSourceRequestHeaders) {
			String key = header.getKey();
			String value;
			if(header.isConstant()) {
				/* Constant. */
				value = header.getConstantValue();
			} else {
				/* Field based. */
				FormItem formItem = FormItem.find(database,
						header.getFieldSpecId(), instanceSequence);
				if(formItem == null) {
					return false;
				}

				value = formItem.getRemoteValue();
			}
			body.addHeader(key, value);
		}
		return true;
	}


	private boolean saveForm(boolean silent) {
		// Forms with workflow access cannot be saved offline. The check runs before sync is
		// touched.
		if(hasWorkflowAccess) {
			if(!AppUtils.isNetworkAvailable(getApplicationContext())) {
				AppUtils.showNetworkRequiredMessage(this);
				return false;
			}
		}

		// Sync is stopped and disabled before the form is finished. Nothing in this method turns
		// allowSync back on.
		stopSyncService();
		SyncService.allowSync = false;

		// in case of a save, this will be enough to do...
		if(silent){
			finishForm(silent);
			Toast.makeText(this, formName + " saved successfully .",
					Toast.LENGTH_LONG).show();
			return true;
		}
		// go for a validation
		if(validateFields()) {
			// finishForm is called here only when captureLocationIfNeeded returns false.
			if(!captureLocationIfNeeded()) {
				finishForm(false);
			}
			return true;
		}
		else {
			//Handle submit button when invalid
			if(optionsMenu != null) {
				optionsMenu.findItem(R.id.saveForm).setEnabled(true);
			}
			// show() does not block. The method returns whatever changed held before the user
			// answers, and the Continue button finishes the form later.
			if(activeRequestCode == 0 && pendingCount > 0) {
				final AlertDialog dialog = new AlertDialog.Builder(
						AdvancedFormActivity.this.getContext())
						.setTitle("Warning !")
						.setMessage(logBuilder)

						.setPositiveButton("Continue",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
									                    int which) {
										dialog.dismiss();
										changed = true;

										finishForm(false);
									}
								})
						.setNegativeButton("cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
									                    int which) {
										dialog.dismiss();
										changed = false;
									}
								})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return changed;
			} else {
				if(!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
					Toast.makeText(AdvancedFormActivity.this, "Please give valid input " +
							"for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
				}
				preferences.setString("errorMessageForStockConfigurationDisplayed", "false");
				formController.showErrors();
				return false;
			}

		}
	}

	/**
	 * Returns true even when nothing is written: no local form, or no workflow rule for it.
	 */
	private boolean saveToWorkflow() {
		if(localFormId == null) {
			return true;
		}
		AccessRule workFlowSpecStatus = findFormRecord();
		if(workFlowSpecStatus == null) {
			return true;
		}
		Long workFlowSpecId = workFlowSpecStatus.getWorkflowSpecId();

		WorkFlowStageDao workFlowStageDao = WorkFlowStageDao
				.getInstance(getApplicationContext());
		ApprovalRecord workFlowInstanceDto = findLocalFormRecord();
		// Reuses the existing local record when there is one, so a resubmission overwrites it
		// rather than adding another.
		if(workFlowInstanceDto == null) {
			workFlowInstanceDto = new ApprovalRecord();
		}
		workFlowInstanceDto.setLocalFormId(localFormId);
		if(localFormId!=null) {
			workFlowInstanceDto.setFormId(formStore.getForm(localFormId).getRemoteId());
			workFlowInstanceDto.setFormSpecId(formStore.getForm(localFormId).getSpecId());
		}
		workFlowInstanceDto.setEmployeeId(preferences.getEmployeeId());
		workFlowInstanceDto.setEmployeeName(preferences.getEmployeeName());
		workFlowInstanceDto.setWorkflowSpecId(workFlowSpecId);
		Date now = new Date();
		workFlowInstanceDto.setCreatedTime(now);
		workFlowInstanceDto.setModifiedTime(now);
		// Instance, stage instance and revision start at 0, and the record is marked dirty.
		workFlowInstanceDto.setInstanceId(Long.valueOf(0));

		// local data
		Stage workFlowStage = workFlowStageDao
				.getFirstStage(workFlowSpecId.longValue());

		// fill it with the first stage
		workFlowInstanceDto.setStatus("Waiting");
		if(workFlowStage != null) {
			workFlowInstanceDto.setStageName(workFlowStage.getName());
			workFlowInstanceDto.setStageId(workFlowStage.getId());
		}
		workFlowInstanceDto.setWorkflowSpecId(workFlowSpecId);
		workFlowInstanceDto.setStageStartTime(now);
		workFlowInstanceDto.setStageModifiedTime(now);
		workFlowInstanceDto.setDirty(Boolean.valueOf(true));
		workFlowInstanceDto.setStageInstanceId(Long.valueOf(0));
		if(localFormId!=null) {
			workFlowInstanceDto.setSourceFormId(formStore.getForm(localFormId).getRemoteId());
		}
		workFlowInstanceDto.setRevision(Long.valueOf(0));
		ResubmissionRecordDao
				.getInstance(getApplicationContext())
				.save(workFlowInstanceDto, null);

		Toast.makeText(getApplicationContext(), "Saved to workflow",
				Toast.LENGTH_SHORT).show();

		return true;
	}

	private void showSubmitDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(AdvancedFormActivity.this)
				.setTitle("Submit for approval?")
				.setMessage(
						"Do you want to submit this " + formName.toLowerCase()
								+ " for approval process?")
				.setPositiveButton("Submit",
						new DialogInterface.OnClickListener() {

							// Both buttons reset the log and close the activity. The result of
							// saveToWorkflow is not checked.
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								resetLog();
								saveToWorkflow();
								finish();
							}
						}).setNegativeButton("Don't submit",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								resetLog();
								finish();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showWorkflowDetails() {
		ApprovalRecord workFlowInstanceDto = findLocalFormRecord();
		if(workFlowInstanceDto == null) {
			return;
		}
		Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
		intent.putExtra("localFormId", localFormId);
		intent.putExtra("workflowName", formSpecStore.getName(formStore.getFormSpecId(localFormId)));
		intent.putExtra("formIdentifier", "");
		intent.putExtra("stageName", workFlowInstanceDto.getCurrentStageName()
				+ "(" + workFlowInstanceDto.getCurrentStatus() + ")");
		startActivity(intent);
	}

	private void stopSyncService(){
		if(AppUtils.isServiceRunning(getApplicationContext())){
			Intent serviceStopIntent = new Intent(
					getApplicationContext(), SyncService.class);
			getApplicationContext().stopService(
					serviceStopIntent);
			preferences.setString("syncStartedAtMillis", "");
		}
	}

	private void showDeleteOptionsDialog(){

		final AlertDialog deleteDialog = new AlertDialog.Builder(AdvancedFormActivity.this).create();

		LinearLayout confirmOptionLayout = (LinearLayout) LayoutInflater.from(AdvancedFormActivity.this).inflate(R.layout.custome_dialog_buttons, null);

		TextView title = ((TextView)confirmOptionLayout.findViewById(R.id.dialogTitle));
		title.setText("Delete options");

		Button optionOne = (Button) confirmOptionLayout.findViewById(R.id.button1);
		Button optionTwo = (Button) confirmOptionLayout.findViewById(R.id.button2);
		applyButtonTextColor(optionOne);
		applyButtonTextColor(optionTwo);

		optionOne.setText(R.string.delete_draft);
		optionTwo.setText(R.string.discard_changes);

		TextView dialogNote = (TextView) confirmOptionLayout.findViewById(R.id.dialogNote);

		String heading = "<font color=\"red\">Note: </font>";
		String content = "<font color=\"black\">" + getString(R.string.note_delete_drafts) + "</font>";
		Spanned deleteNote = Html.fromHtml(heading + content);
		dialogNote.setText(deleteNote);

		optionOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dependent rows keyed by localFormId are removed before the form row itself. The
				// caller receives form_deleted=true with RESULT_OK.
				deleteDialog.dismiss();
				CompletedActivityDao.getInstance(getApplicationContext()).deleteByLocalFormId(localFormId,"Deleting because user is discarding");
				JobHistoryDao.getInstance(getApplicationContext()).deleteByLocalFormId(localFormId,"Deleting because user is discarding");
				WorkStatusHistoryStore.getInstance(getApplicationContext()).deleteByLocalFormId(localFormId, "user is discarding the work");
				WorkStatusDao.getInstance(getApplicationContext()).deleteByLocalFormId(localFormId);
				WorkAttachmentFormMappingDao.getInstance(getApplicationContext()).deleteByLocalFormId(localFormId,"Deleting because user is discarding the work");
				formStore.delete(localFormId, "Draft form deleted");

				Toast.makeText(getApplicationContext(), "Draft deleted.",
						Toast.LENGTH_LONG).show();
				Intent data = new Intent();
				data.putExtra("form_deleted", true);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		optionTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteDialog.dismiss();
				AppUtils.trackEvent("menuActionClick", "discard", "From form", getClass().getSimpleName());
				finish();
				setResult(RESULT_CANCELED);
			}
		});

		deleteDialog.setView(confirmOptionLayout);
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.show();
	}

	/**
	 * Exceptions while dismissing are swallowed. Clearing the field makes a second call a no-op.
	 */
	private void dismissProgressDialog() {
		try {
			if(confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		} catch (Exception exception) {
			// ignore dismissal of dialog
		}
	}

	/**
	 * For each multi-instance config, one map is added to formDataRows. It is keyed by instance
	 * position as a string.
	 */
	private void loadNumericValues() {
		OfflineListConfigDao offlineListConfigDao = OfflineListConfigDao
				.getInstance(getApplicationContext());
		List<OfflineListUpdateConfigDto> offlineListUpdateConfig = offlineListConfigDao
				.getConfigs(formKey);


		if(offlineListUpdateConfig!=null) {
			if (offlineListUpdateConfig.size()==0){
				return;
			}
			for (OfflineListUpdateConfigDto configDto : offlineListUpdateConfig) {
				if (configDto.isMultiInstance()) {
					Long fieldId = fieldSpecIds.getId(configDto.getFieldKey());
					List<FormItem> formItems = FormItem.findAll(database, fieldId, false);
					// Each multi-instance config replaces numericValues, so the field ends up
					// holding only the last one.
					numericValues = new HashMap<>();
					// The index advances even when a value is null. With three instances and the
					// middle one empty, the keys are "0" and "2".
					int i = 0;
					for (FormItem formItem : formItems) {
						FormItem formItem1 = FormItem.find(database, configDto.getTargetFieldSpecId(), formItem.getInstanceSequence());
						if(formItem1.getValue()!=null){
						numericValues.put(i + "", Double.parseDouble(formItem1.getValue()));
						}
						i++;
					}
					formDataRows.add(numericValues);
				} else {

					FormItem formItem =
							FormItem.find(database, configDto.getTargetFieldSpecId(), null);
					if (formItem != null) {
						if (formItem.getValue()!=null) {
							// numericValue is a field. A missing or empty target adds the last
							// parsed value to amounts, or null if none was parsed yet.
							numericValue = Double.parseDouble(formItem.getValue());
						}
					}

					amounts.add(numericValue);
				}
			}
		}
	}

	private void checkInAndProceed() {
		SettingsCache appPreferences = SettingsCache.getInstance(getApplicationContext());
		Long latestCheckInCustomerId = appPreferences.getLongOrNull("checkInCustomer");
		boolean enableProximityForActivities = appPreferences.getBoolean("enableProximityForActivities", false);
		boolean enforceCustomerCheckIn = appPreferences.getBoolean("enforceCustomerCheckIn", false);

		// With proximity enabled the check always runs. With only check-in enforced it runs only
		// when the last checked-in customer differs from this one. Otherwise the form reloads
		// directly.
		if(enableProximityForActivities || enforceCustomerCheckIn) {
			if (!enforceCustomerCheckIn || (!AppUtils.areEqual(latestCheckInCustomerId, localCustomerId) || enableProximityForActivities)) {
				// The proximity check replaces the reload here. Any continuation goes through
				// callbacks.
				AppUtils.checkProximity(this, localCustomerId, callbacks);
				return;
			}
		}
		reloadFromIntent();
	}

	/**
	 * Both this and isPendingApproval require isEditable2. They then split on whether a local
	 * workflow record exists, so at most one of them is true.
	 */
	private boolean canSubmitForApproval() {
		if(isEditable2()) {
			return !hasLocalFormRecord();
		} else {
			return false;
		}
	}

	private boolean isPendingApproval() {
		if(isEditable2()) {
			return hasLocalFormRecord();
		} else {
			return false;
		}
	}

	/**
	 * False when there are unsaved changes, no saved form, a transferred form, no form record, or
	 * no workflow rule for the form key. Also false in OPEN_WORKFLOW_FORM mode.
	 */
	private boolean isEditable2() {
		if(hasChanges()) {
			return false;
		}
		if(localFormId == null) {
			return false;
		}
		if(formStore.getForm(localFormId).isTransferred()) {
			return false;
		}
		if(!hasFormRecord()) {
			return false;
		}

		EmployeeRepository employeeRepo = EmployeeRepository
				.getInstance(getApplicationContext());

		Long employeeRankSpecId = employeeRepo.getRankSpecId(preferences.getEmployeeId().longValue());

		WorkFlowSpecDao workFlowSpecDao = WorkFlowSpecDao
				.getInstance(getApplicationContext());
		AccessRule workFlowSpecStatus = workFlowSpecDao
				.getByFormKey(formKey);

		if(workFlowSpecStatus == null) {
			return false;
		}

		// An employee with rank spec id 0 is blocked only when the rule restricts employees.
		if(AppUtils.areEqual(employeeRankSpecId, Long.valueOf(0))) {
			if(workFlowSpecStatus.isRestrictedForEmployees() == true) {
				return false;
			}
		}
		if(actionMode == FormHost.FormAction.OPEN_WORKFLOW_FORM) {
			return false;
		}
		return true;
	}

	/**
	 * Only the single follow-up returned by getFollowUp is checked, against its non-instance form
	 * item.
	 */
	private boolean hasLinkedRecord() {
		FormFollowUpSpecDao formFollowUpSpecDao =
				FormFollowUpSpecDao.getInstance(getApplicationContext());
		boolean hasFormFollowUps = formFollowUpSpecDao.hasFollowUps(formKey);
		if(hasFormFollowUps == false) {
			return false;
		}

		FollowUpJob followUp = formFollowUpSpecDao
				.getFollowUp(formKey);
		if(followUp == null) {
			return false;
		}

		FormItem formItem = FormItem.find(database, followUp.getFieldSpecId(), null);
		if(formItem!=null&&formItem.isLinkedItem()){
			return true;
		}else{
			return false;
		}
	}

}
