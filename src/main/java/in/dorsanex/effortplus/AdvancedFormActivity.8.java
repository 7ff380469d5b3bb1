package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.CompanyInfo;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldCacheEntry;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.MediaAttachment;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one form in view or edit mode. It handles the date, time, spinner, focus and permission
 * callbacks for its fields by looking each field up by its id.
 */
public class AdvancedFormActivity extends ThemedActivity
		implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {

	public static StringBuilder logBuilder;
	public static int counter;
	public static String message;

	private LinearLayout formContainer;
	private ArrayList<Dialog> dialogs;
	private DownloadReceiver downloadReceiver;
	private SettingsCache preferences;
	private FormDao formStore;
	private SectionSpecDao sectionDao;
	private WorkFlowStatusDao workflowStatusDao;
	private String workLabel;
	private String jobLabel;
	private boolean markedAsFavorite;
	private Double numericValue;
	private CompanyInfo companyInfo;
	private long lastSyncTime;
	private boolean flagged;
	private Integer displayType;
	private Customer customer;
	private Long referenceId;
	private boolean hasEditPermission;
	private boolean hasWorkflowAccess;
	private boolean touchedByUser;
	private ConcurrentHashMap<Long, FieldCacheEntry> fieldCache;
	Menu optionsMenu;
	OnResultListener resultListener;
	private String formKey;
	private SQLiteDatabase database;
	private FormController formController;
	private Long localFormId;
	private Long entitySpecId;
	private Long localCustomerId;
	private Context appContext;
	private Long actionSpecId;
	private Long actionSpecId2;
	private boolean allowEdit;
	private boolean viewOnly;
	private FormHost.FormMode formMode;
	private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
	private boolean hasPendingEdit = false;
	private boolean hasBaseline = false;
	private boolean hasChanges = false;
	private boolean hasLoadedDetails = false;
	public boolean changed = false;
	List<Double> numberList = new ArrayList<Double>();
	private boolean canEdit = false;
	HashMap<Long, ProgressBar> progressBars = new HashMap<Long, ProgressBar>();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		getMenuInflater().inflate(R.menu.form, menu);
		menu.findItem(R.id.saveForm).setVisible(formMode == FormHost.FormMode.EDIT);
		menu.findItem(R.id.discardForm).setVisible(formMode == FormHost.FormMode.EDIT);
		menu.findItem(R.id.editForm).setVisible(canEditForm());
		menu.findItem(R.id.refresh).setVisible(false);
		menu.findItem(R.id.saveWorkflow).setVisible(canSaveWorkflow());
		menu.findItem(R.id.viewWorkflowStatus).setVisible(canViewWorkflowStatus());
		menu.findItem(R.id.favorite).setVisible(true);
		MenuItem favoriteItem = menu.findItem(R.id.favorite);
		if (markedAsFavorite) {
			favoriteItem.setIcon(R.drawable.ic_favorite);
			favoriteItem.setTitle("Unfavorite");
		} else {
			favoriteItem.setIcon(R.drawable.ic_un_favaorite);
			favoriteItem.setTitle("Favorite");
		}
		menu.findItem(R.id.printForm).setVisible(canPrintForm());
		// This comes after the per-item rules above, so the setting overrides them for these six
		// items.
		if (AppUtils.isFormActionsHidden(getApplicationContext())) {
			menu.findItem(R.id.editForm).setVisible(false);
			menu.findItem(R.id.printForm).setVisible(false);
			menu.findItem(R.id.saveForm).setVisible(false);
			menu.findItem(R.id.discardForm).setVisible(false);
			menu.findItem(R.id.saveWorkflow).setVisible(false);
			menu.findItem(R.id.favorite).setVisible(false);
		}
		Form form = formStore.getFormForLocalId(localFormId);
		Long employeeId = preferences.getLongOrNull("employeeId");
		// This is false when the form is missing or has no owner id, which keeps the owner rule
		// below from showing Edit.
		boolean isOwner = form != null && form.getOwnerId() != null && form.getOwnerId().equals(employeeId);
		// the owner may edit the form when the workflow or a permission allows it
		if (!viewOnly && isOwner && canEdit
				&& (workflowStatusDao.allowsEdit(localFormId.longValue()) || hasEditPermission || hasWorkflowAccess)) {
			// This runs after the hidden-actions block, so for the owner it can show Edit again
			// even when form actions are hidden.
			menu.findItem(R.id.editForm).setVisible(true);
		}
		return true;
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
		// The picker's id is the field id, which is how the field is found.
		int id = picker.getId();
		FormField field = FormField.findById(database, id);
		// 3: date field, 19: date-time field
		if (field.getType().intValue() == 3) {
			field.setValue(DateFormatter.format(year, month, dayOfMonth));
			field.setDisplayValue(DateFormatter.formatForDisplay(getApplicationContext(), year, month, dayOfMonth));
		} else if (field.getType().intValue() == 19) {
			// For a date-time field only the date part is replaced. The time already in the value
			// is kept, and no display value is set here.
			field.setValue(DateTimeView.combineDate(field.getValue(), year, month, dayOfMonth));
		}
		// The field is saved before its view is rebuilt, so the refreshed display shows the new
		// value.
		field.save(database);
		FieldViewFactory.create(this, this, formContainer, field).refreshDisplay();
		onFieldChanged(field);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialogs != null) {
			for (Dialog dialog : dialogs) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Values are read only when a field loses focus.
		if (hasFocus) {
			return;
		}
		handleFocusLost();
		Integer tag = (Integer) view.getTag(R.id.tag_view_id);
		if (tag == null) {
			return;
		}
		FormField field = FormField.findById(database, tag.intValue());
		if (field == null) {
			return;
		}
		FieldView fieldView = FieldViewFactory.create(this, this, formContainer, field);
		if (fieldView.handlesView(view)) {
			ValidationOptions options = new ValidationOptions();
			options.setShowErrors(true);
			options.setCheckRequired(true);
			// The copy is taken before reading from the view, so onFieldChanged fires only when
			// the value actually differs.
			FormField previous = field.copy();
			fieldView.readValueFromView();
			fieldView.validate(options);
			if (!FormField.hasSameValue(previous, field)) {
				onFieldChanged(field);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
		// a selection that was not made by the user only updates the shown text
		if (!touchedByUser) {
			Integer tag = (Integer) view.getTag(R.id.tag_view_id);
			if (tag != null) {
				FormField field = FormField.findById(database, tag.intValue());
				if (field != null) {
					SelectionHelper helper = SelectionHelperFactory.create(this, this, field);
					if (helper != null) {
						helper.setSelectedText((TextView) view.getChildAt(0), field.getSelectedValue());
					}
				}
			}
			return;
		}
		// A user selection reads the value from the spinner and reports the change. touchedByUser
		// stays true until the next onResume.
		Integer tag = (Integer) view.getTag(R.id.tag_view_id);
		if (tag != null) {
			FormField field = FormField.findById(database, tag.intValue());
			SelectionHelperFactory.create(this, this, field).readSelection(view);
			onFieldChanged(field);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> view) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.discardForm:
				discardForm();
				break;
			case R.id.editForm:
				if (getIntent().hasExtra("is_from_view_activities")
						&& getIntent().getBooleanExtra("is_from_view_activities", false)) {
					editFromViewActivities();
					break;
				}
				AppUtils.trackEvent("menuActionClick", "editForm", "From form", getClass().getSimpleName());
				switchToEditMode();
				break;
			case R.id.favorite:
				AppUtils.trackEvent("menuActionClick", "Favourite", "From form", "AdvancedFormActivity");
				toggleFavorite();
				break;
			case R.id.printForm:
				AppUtils.trackEvent("menuActionClick", "print", "From form", getClass().getSimpleName());
				printForm();
				break;
			case R.id.saveForm:
				AppUtils.trackEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
				// The item is disabled before saving, so a second tap cannot start another save.
				item.setEnabled(false);
				saveForm();
				break;
			case R.id.saveWorkflow:
				AppUtils.trackEvent("menuActionClick", "saveWorkFlow", "From form", getClass().getSimpleName());
				saveWorkflow();
				break;
			case R.id.viewWorkflowStatus:
				AppUtils.trackEvent("menuActionClick", "viewFlowStatusFlow", "From form", getClass().getSimpleName());
				viewWorkflowStatus();
				SyncService.refreshRequired = true;
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both receivers are registered in onResume and unregistered here. Broadcasts reach them
		// only between those two calls.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(downloadProgressReceiver);
		dismissProgressDialog();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (hasBaseline && !hasPendingEdit && isEditMode()) {
			resumeEditing();
		}
	}

	public void onRejectWorkflowButtonClick(View view) {
		submitWorkflowAction(-1L, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.handlePermissionsResult(this, permissions, grantResults);
		for (FormField field : FormField.findAll(database, (Integer) null)) {
			// The request code is a field id, so the result goes only to that field's view.
			if (field.getId() == requestCode) {
				FieldViewFactory.create(this, this, formContainer, field)
						.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	public void onResubmitWorkflowButtonClick(View view) {
		submitWorkflowAction(2L, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.currentTimeMillis();
		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction("download_progress");
		LocalBroadcastManager.getInstance(appContext).registerReceiver(downloadProgressReceiver, progressFilter);
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction("download");
		LocalBroadcastManager.getInstance(appContext).registerReceiver(downloadReceiver, downloadFilter);
		// This is reset on every resume, so selections made while the screen is rebuilt are not
		// taken as user input.
		touchedByUser = false;
		// The form is refreshed on resume only after details have loaded and when hasChanges is
		// false. hasChanges is then cleared for the next resume.
		if (!hasChanges && hasLoadedDetails) {
			clear2();
		}
		hasChanges = false;
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (isEditMode()) {
			// Field values are committed first so the bundle holds what is on screen. View mode
			// saves only the favorite flag.
			commitFieldValues();
			FormField.saveState(getApplicationContext(), database, bundle);
		}
		bundle.putBoolean("marked_as_favorite", markedAsFavorite);
	}

	@Override
	public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
		int id = picker.getId();
		FormField field = FormField.findById(database, id);
		// 11: time field, 19: date-time field
		if (field.getType().intValue() == 11) {
			field.setValue(TimeFormatter.format(hourOfDay, minute));
			field.setDisplayValue(TimeFormatter.formatForDisplay(getApplicationContext(), hourOfDay, minute));
		} else if (field.getType().intValue() == 19) {
			// For a date-time field only the time part is replaced. The date already in the value
			// is kept.
			field.setValue(DateTimeView.combineTime(field.getValue(), hourOfDay, minute));
		}
		field.save(database);
		FieldViewFactory.create(this, this, formContainer, field).refreshDisplay();
		onFieldChanged(field);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// This marks later spinner selections as user-made, so onItemSelected stores them instead
		// of only redrawing the text.
		touchedByUser = true;
		// Taking focus on touch makes the field that had focus lose it, so that field's value is
		// read and validated in onFocusChange.
		if (view != null && view instanceof Spinner) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
		// Returning false lets the view still handle the touch itself.
		return false;
	}

	@Override
	public Long getActionSpecId() {
		return actionSpecId;
	}

	@Override
	public Long getEntitySpecId() {
		return entitySpecId;
	}

	@Override
	public String getFormKey() {
		return formKey;
	}

	@Override
	public int getDisplayType() {
		// This unboxes displayType, so it must be set before the first call.
		return displayType;
	}

	@Override
	public Customer getCustomer() {
		return customer;
	}

	@Override
	public Long getActionSpecId2() {
		return actionSpecId2;
	}

	@Override
	public Drawable getDividerDrawable() {
		return getResources().getDrawable(R.drawable.divider);
	}

	@Override
	public Drawable getExpandDrawable() {
		return getResources().getDrawable(R.drawable.ic_navigation_expand_inverse);
	}

	@Override
	public Drawable getCollapseDrawable() {
		return getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse);
	}

	@Override
	public Drawable getRemoveDrawable() {
		return getResources().getDrawable(R.drawable.ic_content_remove_inverse);
	}

	@Override
	public Drawable getRefreshDrawable() {
		return getResources().getDrawable(R.drawable.ic_action_refresh);
	}

	// === Inner classes ===

	private class FormDetailsTask extends AsyncTask<String, Void, Long> {
		boolean hasStarted = false;
		boolean succeeded = true;
		Bundle savedState;

		public FormDetailsTask(Bundle savedState) {
			this.savedState = savedState;
		}

		/**
		 * The URL is the server base plus "service/form/details/<employeeId>/<formId>" and the
		 * auth parameters. For example, employee 42 and form 1001 give
		 * ".../service/form/details/42/1001". appendEncodedPath adds the segment without escaping
		 * it.
		 */
		private String buildDetailsUrl(long formId) {
			Uri.Builder builder = Uri.parse(getString(R.string.server_base_url))
					.buildUpon()
					.appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + formId);
			AppUtils.addAuthParams(getApplicationContext(), builder, true);
			return builder.build().toString();
		}

		@Override
		protected Long doInBackground(String... params) {
			// A second doInBackground call on the same instance returns at once.
			if (hasStarted) {
				return null;
			}
			hasStarted = true;
			try {
				FormDao dao = FormDao.getInstance(getApplicationContext());
				if (localFormId == null || localFormId == 0) {
					return null;
				}
				Form form = dao.getFormForLocalId(localFormId);
				// Details are fetched only when the cached flag is exactly true. A null or zero
				// local id, a missing form, a missing remote id, or a flag of false or null all
				// skip the request.
				if (form == null || form.getRemoteId() == null || form.getCached() != null && !form.getCached()) {
					return null;
				}
				if (form.getCached() == null) {
					return null;
				}
				String url = AppUtils.nullToDefault(buildDetailsUrl(form.getRemoteId().longValue()), "");
				ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
				responseStore.saveResponse("form_details_url", url);
				String requestJson = AppUtils.buildRequestJson(getApplicationContext());
				okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
				okhttp3.RequestBody body = okhttp3.RequestBody.create(WorkActivity.jsonMediaType, requestJson);
				okhttp3.Request req = new okhttp3.Request.Builder().post(body).url(url).build();
				responseStore.saveResponse("form_details_request_json", requestJson);
				String respStr = httpClient.newCall(req).execute().body().string();
				responseStore.saveResponse("form_details_response_json", respStr);
				Object json = new JSONTokener(respStr).nextValue();
				// Only codes 7000 and 7001 stop here. Any other code, or a response without one,
				// goes on to the parser.
				if ((json instanceof JSONObject) && (((JSONObject) json).has("code") && !((JSONObject) json).isNull("code"))) {
					int code = ((JSONObject) json).getInt("code");
					String msg = "";
					if (code == 7000) {
						msg = "Form not found. Please give valid form Id.";
					} else if (code == 7001) {
						msg = "Form not accessible.";
					}
					if (!TextUtils.isEmpty(msg)) {
						final String finalMsg = msg;
						// doInBackground runs off the main thread, so the toast is posted to the
						// UI thread.
						AdvancedFormActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), finalMsg, Toast.LENGTH_LONG).show();
							}
						});
						succeeded = false;
						return null;
					}
				}
				FormListParser parser = new FormListParser(getApplicationContext());
				parser.parse(respStr, false);
				// The flag is cleared only after the response has been parsed. A failed fetch
				// leaves it set, so the next run of this task requests again.
				dao.setCached(localFormId.longValue(), false);
			} catch (MalformedURLException e) {
				succeeded = false;
				return null;
			} catch (IOException e) {
				succeeded = false;
				AdvancedFormActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
					}
				});
				return null;
			} catch (JSONException e) {
				succeeded = false;
				return null;
			}
			// The result is always null and onPostExecute ignores it, so the form is built whether
			// or not the fetch succeeded.
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			setUpForm(savedState);
			// This is set before clear2, so onResume may refresh the form from now on.
			hasLoadedDetails = true;
			clear2();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.loading));
		}
	}

	public class DownloadProgressReceiver extends BroadcastReceiver {
		public final String tag = "DownloadProgReceiver";

		public DownloadProgressReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a percentage are ignored. A missing fieldSpecId reads as 0.
			if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
				AdvancedFormActivity.this.updateDownloadProgress(Long.valueOf(intent.getExtras().getLong("fieldSpecId")), intent.getExtras().getInt("percentage"));
			}
		}
	}

	public class DownloadReceiver extends BroadcastReceiver {
		public final String downloadLogTag = "DownloadReceiver";

		public DownloadReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			FormFileDao formFileDao = FormFileDao.getInstance(getApplicationContext());
			SectionFileDao sectionFileDao = SectionFileDao.getInstance(getApplicationContext());
			if (intent.getAction().equalsIgnoreCase("download")) {
				if (intent.hasExtra("percentage")) {
					AdvancedFormActivity.this.updateDownloadProgress(Long.valueOf(intent.getExtras().getLong("fieldSpecId")), intent.getExtras().getInt("percentage"));
					// The progress bar entry is dropped once its last update has been applied.
					if (AdvancedFormActivity.this.progressBars.containsKey(intent.getExtras().getLong("fieldSpecId"))) {
						AdvancedFormActivity.this.progressBars.remove(Long.valueOf(intent.getExtras().getLong("fieldSpecId")));
					}
				}
				if (intent.hasExtra("localId")) {
					Long localId = intent.getLongExtra("localId", 0L);
					MediaAttachment formAttachment = formFileDao.getFormFileById(localId.longValue());
					// The file is looked up first among form files, then among section files. If
					// neither belongs to this form the broadcast is ignored; otherwise the form is
					// redrawn.
					if (formAttachment == null || !AppUtils.areEqual(formAttachment.getFormId(), AdvancedFormActivity.this.localFormId)) {
						AnswerRecord sectionFile = sectionFileDao.findById(localId.longValue());
						if (sectionFile == null || !AppUtils.areEqual(sectionFile.getFormId(), AdvancedFormActivity.this.localFormId)) {
							return;
						}
					}
					AdvancedFormActivity.this.clear2();
				}
			}
		}
	}

	private class RemoteFieldsTask extends AsyncTask<Void, Void, String> {
		private FormSpecDataSource remoteFieldSpec;
		private Integer fieldSpecId;
		private okhttp3.Request requestBody;
		private ProgressDialog progressDialog;

		public RemoteFieldsTask(FormSpecDataSource remoteFieldSpec, Integer fieldSpecId, okhttp3.Request requestBody) {
			this.remoteFieldSpec = remoteFieldSpec;
			this.fieldSpecId = fieldSpecId;
			this.requestBody = requestBody;
			this.progressDialog = new ProgressDialog(AdvancedFormActivity.this);
			// The user cannot dismiss this dialog; onPostExecute closes it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getContext());
			try {
				return httpClient.newCall(requestBody).execute().body().string();
			} catch (IOException e) {
				AppUtils.showToast((Activity) AdvancedFormActivity.this, (CharSequence) "Could not fetch remote fields. Please check your network connection.", Toast.LENGTH_LONG);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response means the request failed, so parsing is skipped.
			if (response != null) {
				JSONTokener tokener = new JSONTokener(response);
				Object json = null;
				try {
					json = tokener.nextValue();
				} catch (JSONException e) {
					Toast.makeText(AdvancedFormActivity.this, "Received unexpected response from remote data source. Please try again or contact support.", Toast.LENGTH_LONG).show();
				}
				// A parse failure leaves json null, so after the toast above neither branch runs.
				if (json instanceof JSONObject) {
					applyRemoteData(remoteFieldSpec, fieldSpecId, (JSONObject) json);
				} else if (json != null) {
					Toast.makeText(AdvancedFormActivity.this, "Remote data source did not return JSON object. Please try again or contact support.", Toast.LENGTH_LONG).show();
				}
			}
			// The dialog is closed whatever the outcome.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				AdvancedFormActivity.this.dismissDialog(progressDialog);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Fetching remote fields...");
			AdvancedFormActivity.this.showDialog(progressDialog);
			progressDialog.show();
		}
	}
}
