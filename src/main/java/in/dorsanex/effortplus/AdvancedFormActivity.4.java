package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StockFilterRepository;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.FormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.OfflineListConfigDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.AccessRule;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUp;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Screen for filling and saving a form. It builds the save options, prints through the configured
 * printer, and updates linked offline list amounts.
 */
public class AdvancedFormActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {
	public static StringBuilder logBuilder;
	public static int pendingCount;
	private SQLiteDatabase database;
	private FieldSpecStore2 fieldSpecIds;
	private Long localFormId;
	private DatabaseWrapper formController;
	private boolean isCompleted = false;
	private boolean createFollowUpJob;
	private boolean createFollowUpWork;
	private boolean isSubmitted = false;
	private boolean hasPendingEdit = false;
	private boolean hasChanges = false;
	private FormHost.FormSource actionMode;
	private boolean hasWorkflowAccess;
	private Integer jobStateId;
	private ArrayList<AutoFillSignOutFromSignInForm> lineItems = null;
	private boolean hasEditPermission;
	private String formName;
	private String jobLabel;
	private String workLabel;
	private boolean isInitialized = false;
	private FormSpecDao formSpecStore;
	private Long actionSpecId;
	private Long customerLocalId;
	//For OfflineListUpdate
	List<HashMap> formDataRows = new ArrayList<>();
	/**
	 * Previous target values for non-section offline list configs, in config order.
	 */
	List<Double> amounts = new ArrayList<>();
	public static String autoPopulatedDate;
	private ArrayList<Dialog> openDialogs;
	private boolean hasBaseline = false;
	private boolean flagged;
	private StockFilterRepository stockFilterRepository;
	private ConcurrentHashMap<Long, FieldSpec> activityCache;
	private FormDao formStore;
	private SettingsCache preferences;
	private String formKey;
	private long formSpecId;

	/**
	 * A {@link BroadcastReceiver} that receives download progress updates for a field
	 */
	public class DownloadProgressReceiver extends BroadcastReceiver {
		public final String tag = "DownloadProgReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// check if the broadcast message is a download progress update
			if (action.equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
				updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
			}
		}
	}

	/**
	 * True only when follow-up is enabled for this form spec, a follow-up spec exists, and that
	 * spec's date field holds a value from the server.
	 */
	private boolean isFormSubmitted() {
		FormSpecFollowUpDao followUpStore = FormSpecFollowUpDao.getInstance(getApplicationContext());
		if (!followUpStore.isEnabledByFormSpecId(formKey)) {
			return false;
		}
		WorkSpecFormSpecFollowUp spec = followUpStore.getByFormSpecId(formKey);
		if (spec == null) {
			return false;
		}
		FormItem dateField = FormItem.findByFieldUniqueId(database, spec.getDateFieldSpecUniqueId(), null);
		return dateField != null && dateField.hasRemoteValue();
	}

	private boolean hasFormRecord() {
		return findFormRecord() != null;
	}

	private AccessRule findFormRecord() {
		return WorkFlowSpecDao.getInstance(getApplicationContext()).getByRemoteId(formSpecId);
	}

	private boolean hasLocalFormRecord() {
		return findLocalFormRecord() != null;
	}

	private ApprovalRecord findLocalFormRecord() {
		// A form not yet saved locally has no workflow status record.
		if (localFormId == null) {
			return null;
		}
		return WorkFlowStatusDao.getInstance(getApplicationContext()).getByLocalFormId(localFormId);
	}

	/**
	 * Fills the mobile print template and hands the resulting bytes to the activity for the
	 * configured printer model. A toast is shown and nothing is printed when the template, printer
	 * name or printer model is empty.
	 */
	private void printForm() {
		String printContent = formSpecStore.getPrintTemplate(formSpecId);
		if (TextUtils.isEmpty(printContent)) {
			Toast.makeText(this, "Cannot print because mobile print template is empty. Please specify it in the web panel.", Toast.LENGTH_LONG).show();
			return;
		}
		String printerName = preferences.getString("printerName");
		String printerModel = preferences.getString("printerModel");
		if (TextUtils.isEmpty(printerName) || TextUtils.isEmpty(printerModel)) {
			Toast.makeText(this, "Please try again after choosing a printer and its model in the Settings screen.", Toast.LENGTH_LONG).show();
			return;
		}
		Form form = formStore.getFormForLocalId(localFormId);
		//
		// insert computed values
		//
		if (!TextUtils.isEmpty(form.getFilledByName())) {
			printContent = printContent.replace("<-100>", form.getFilledByName());
		} else {
			printContent = printContent.replace("<-100>", "");
		}
		if (!TextUtils.isEmpty(form.getModifiedByName())) {
			printContent = printContent.replace("<-101>", form.getModifiedByName());
		} else {
			printContent = printContent.replace("<-101>", "");
		}
		// Server creation time takes precedence over local time. When neither is set, the <-102>
		// token stays in the text.
		if (form.getCreationTime() != null) {
			printContent = printContent.replace("<-102>", AppUtils.getDateFormat(this).format(form.getCreationTime()));
		} else if (form.getLocalCreationTime() != null) {
			printContent = printContent.replace("<-102>", AppUtils.getDateFormat(this).format(form.getLocalCreationTime()));
		}
		// Server modification time takes precedence over local time. When neither is set, the
		// <-103> token stays in the text.
		if (form.getModificationTime() != null) {
			printContent = printContent.replace("<-103>", AppUtils.getDateFormat(this).format(form.getModificationTime()));
		} else if (form.getLocalModificationTime() != null) {
			printContent = printContent.replace("<-103>", AppUtils.getDateFormat(this).format(form.getLocalModificationTime()));
		}
		//
		// insert form values
		//
		List<FormItem> items = FormItem.findFieldAndGroupItems(database);
		for (FormItem item : items) {
			String selector = item.getSelector();
			// Items without a selector have no placeholder in the template.
			if (TextUtils.isEmpty(selector)) {
				continue;
			}
			String value = item.getDisplayValue();
			// A field with no display value prints as blank, so its selector does not remain in
			// the output.
			if (value == null) {
				value = "";
			} else if (item.getType() == 2 || item.getType() == 16) {
				value = "{number}," + value;
			}
			printContent = printContent.replace("<" + selector + ">", value);
		}
		// Each line is trimmed. Lines between <section> and </section> go to appendTemplateFields
		// as one block joined by newlines, and every other line is written on its own.
		BufferedReader in = new BufferedReader(new StringReader(printContent));
		ByteArrayOutputStream printContentStream = new ByteArrayOutputStream();
		try {
			boolean sectionStarted = false;
			StringBuffer sectionData = null;
			while (true) {
				String curLine = in.readLine();
				if (curLine == null) {
					break;
				}
				curLine = curLine.trim();
				if ("<section>".equals(curLine)) {
					sectionStarted = true;
					sectionData = new StringBuffer();
				} else if ("</section>".equals(curLine)) {
					sectionStarted = false;
					appendTemplateFields(sectionData.toString(), printContentStream);
				} else if (sectionStarted) {
					sectionData.append(curLine);
					sectionData.append("\n");
				} else {
					writePrinterLine(curLine, printContentStream);
				}
			}
		} catch (IOException ex) {
			Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG).show();
			return;
		}
		byte[] printContentInBytes = printContentStream.toByteArray();
		Intent intent = null;
		// Model names match without regard to case. An unsupported model shows a message and
		// starts nothing.
		if ("Evolute".equalsIgnoreCase(printerModel)) {
			intent = new Intent(this, EvolutePrintActivity.class);
			String title = formSpecStore.getTitleById(formSpecId);
			intent.putExtra("title", title);
			intent.putExtra("content", printContentInBytes);
			intent.putExtra("localFormId", localFormId);
		} else if ("Maesteros".equalsIgnoreCase(printerModel)) {
			intent = new Intent(this, MaesterosPrintActivity.class);
			String title = formSpecStore.getTitleById(formSpecId);
			intent.putExtra("title", title);
			intent.putExtra("content", printContentInBytes);
			intent.putExtra("localFormId", localFormId);
		} else {
			String errorMessage = TextUtils.isEmpty(printerModel)
					? "Please select printer and its model from Settings."
					: "The printer model '" + printerModel + " is not supported yet. Please contact technical support.";
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		startActivity(intent);
	}

	/**
	 * The flag is persisted only for a form that already exists in storage. The menu is rebuilt
	 * either way so that it shows the new state.
	 */
	private void toggleFlagged() {
		flagged = !flagged;
		if (!isUnsaved()) {
			formStore.setFavorite(localFormId, flagged);
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Builds the save dialog from the current form state. Each block below can override visibility
	 * set by an earlier block, so moving a block changes which buttons appear. With the
	 * confirmation preference off, the dialog is always shown. With it on, a plain save runs
	 * instead when no button ends up visible.
	 */
	private void showSaveOptionsDialog() {
		hasChanges = true;
		clearAll();
		boolean shouldShowDialog = preferences.getBoolean("showConfirmationDialogOnSave", false);
		final AlertDialog saveDialog = new AlertDialog.Builder(this).create();
		// Every key except the Back release is consumed, so other keys cannot act on the dialog
		// while it is open.
		saveDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					return false;
				}
				return true;
			}
		});
		ScrollView saveDialogBody = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_form, null);
		TextView dialogTitle = (TextView) saveDialogBody.findViewById(R.id.dialogTitle);
		// formName must be non-null here. jobLabel and workLabel must also be non-null whenever
		// their follow-up buttons are shown.
		dialogTitle.setText("Select action for " + formName.toLowerCase());
		final Button saveButton = (Button) saveDialogBody.findViewById(R.id.formSaveButton);
		final Button saveAndNewButton = (Button) saveDialogBody.findViewById(R.id.formSaveAndNewButton);
		final Button saveDraftButton = (Button) saveDialogBody.findViewById(R.id.formSaveDraftButton);
		final Button workflowButton = (Button) saveDialogBody.findViewById(R.id.formSaveWorkflowButton);

		final Button followUpJobButton = (Button) saveDialogBody.findViewById(R.id.formSaveFollowUpJobButton);
		final Button followUpWorkButton = (Button) saveDialogBody.findViewById(R.id.formSaveFollowUpWorkButton);
		final Button followUpJobWorkflowButton = (Button) saveDialogBody.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
		final Button followUpWorkWorkflowButton = (Button) saveDialogBody.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);

		final Button discardButton = (Button) saveDialogBody.findViewById(R.id.formDiscardButton);
		final Button saveAndPrintButton = (Button) saveDialogBody.findViewById(R.id.formSaveAndPrint);

		bindTextView(saveButton);
		bindTextView(saveDraftButton);
		bindTextView(workflowButton);
		bindTextView(followUpJobButton);
		bindTextView(followUpWorkButton);
		bindTextView(followUpJobWorkflowButton);
		bindTextView(followUpWorkWorkflowButton);

		bindTextView(discardButton);
		bindTextView(saveAndNewButton);
		bindTextView(saveAndPrintButton);

		// With the confirmation preference on, the dialog starts from a reduced set of buttons.
		// Later blocks may show some of them again.
		if (shouldShowDialog) {
			saveButton.setVisibility(View.GONE);
			saveAndNewButton.setVisibility(View.GONE);
			followUpJobButton.setVisibility(View.GONE);
			followUpJobWorkflowButton.setVisibility(View.GONE);
			discardButton.setVisibility(View.GONE);
			saveAndPrintButton.setVisibility(View.GONE);
		}
		Form info = null;
		if (localFormId != null) {
			info = formStore.getFormForLocalId(localFormId);
		}
		if (actionMode == FormHost.FormSource.FILL_SIGN_IN_FORM) {
			saveButton.setText("Sign-in");
			if (shouldShowDialog) {
				discardButton.setVisibility(View.GONE);
			}
		} else if (actionMode == FormHost.FormSource.FILL_SIGN_OUT_FORM) {
			saveButton.setText("Sign-out");
			if (shouldShowDialog) {
				discardButton.setVisibility(View.GONE);
			}
		} else {
			// A draft form offers saving it as a final form in place of a plain Save.
			if (info == null || info.getDraft() == null || !info.getDraft()) {
				saveButton.setText("Save");
			} else {
				saveButton.setVisibility(View.VISIBLE);
				saveButton.setText("Save as " + formName.toLowerCase());
			}
		}
		if (canSubmitForm() && !shouldShowDialog) {
			saveAndNewButton.setVisibility(View.VISIBLE);
			saveAndNewButton.setText("Save & new");
		} else {
			saveAndNewButton.setVisibility(View.GONE);
		}
		if (shouldShowSubmitButton() && !TextUtils.isEmpty(preferences.getString("printerName")) && !TextUtils.isEmpty(preferences.getString("printerModel"))) {
			saveAndPrintButton.setVisibility(View.VISIBLE);
			saveAndPrintButton.setText("Save & print");
		} else {
			saveAndPrintButton.setVisibility(View.GONE);
		}
		if (canSaveAsDraft()) {
			saveDraftButton.setVisibility(View.VISIBLE);
			saveDraftButton.setText("Save as draft");
			if (shouldShowDialog) {
				saveButton.setVisibility(View.VISIBLE);
				discardButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (shouldShowDialog) {
				discardButton.setVisibility(View.GONE);
			}
			saveDraftButton.setVisibility(View.GONE);
		}
		if (canCompleteForm()) {
			workflowButton.setText("Save & submit for approval");
			if (localFormId != null) {
				ApprovalRecord rule = WorkFlowStatusDao.getInstance(getApplicationContext()).getByLocalFormId(localFormId);
				if (rule != null && rule.getStatus() == -1) {
					workflowButton.setText("Update & submit for approval");
				}
				// Once the local workflow record is approved, plain Save replaces submitting for
				// approval.
				if (rule != null && rule.getApproved() == 1) {
					workflowButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.VISIBLE);
				} else {
					workflowButton.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.GONE);
				}
			} else {
				workflowButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.GONE);
			}
			if (shouldShowDialog) {
				discardButton.setVisibility(View.VISIBLE);
			}
		} else {
			workflowButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
		}
		// With the preference on, this pass decides Save's final visibility and overrides the
		// workflow block above.
		if (shouldShowDialog && !canCompleteForm() && isFormSubmitted()) {
			discardButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
		} else if (shouldShowDialog && canSaveAsDraft() && !canCompleteForm()) {
			saveButton.setVisibility(View.VISIBLE);
		} else if (shouldShowDialog) {
			saveButton.setVisibility(View.GONE);
		}
		if (hasLinkedRecord() && !canCompleteForm() && !shouldShowDialog) {
			followUpJobButton.setText("Save & create follow up " + jobLabel.toLowerCase());
			followUpJobButton.setVisibility(View.VISIBLE);
		} else {
			followUpJobButton.setVisibility(View.GONE);
		}
		// The follow-up buttons show Discard even when the preference hid it.
		if (isFormSubmitted() && !canCompleteForm()) {
			followUpWorkButton.setText("Save & create follow up " + workLabel.toLowerCase());
			followUpWorkButton.setVisibility(View.VISIBLE);
			discardButton.setVisibility(View.VISIBLE);
		} else {
			followUpWorkButton.setVisibility(View.GONE);
		}
		if (hasLinkedRecord() && canCompleteForm() && !shouldShowDialog) {
			followUpJobWorkflowButton.setText("Save, submit for approval & create follow up " + jobLabel.toLowerCase());
			followUpJobWorkflowButton.setVisibility(View.VISIBLE);
		} else {
			followUpJobWorkflowButton.setVisibility(View.GONE);
		}
		if (isFormSubmitted() && canCompleteForm()) {
			followUpWorkWorkflowButton.setText("Save, submit for approval & create follow up " + workLabel.toLowerCase());
			followUpWorkWorkflowButton.setVisibility(View.VISIBLE);
			discardButton.setVisibility(View.VISIBLE);
		} else {
			followUpWorkWorkflowButton.setVisibility(View.GONE);
		}
		discardButton.setText("Discard");
		saveDraftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				// Every handler first clears all mode flags so an earlier choice cannot carry into
				// this save. It then sets its own flag and refreshes the cache before saving. The
				// draft save leaves the log untouched.
				saveDialog.dismiss();
				resetSaveFlags();
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(true);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		saveAndNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				isSubmitted = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		workflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				isCompleted = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		followUpJobButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				createFollowUpJob = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		followUpWorkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				createFollowUpWork = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		followUpJobWorkflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				createFollowUpJob = true;
				isCompleted = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		followUpWorkWorkflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				createFollowUpWork = true;
				isCompleted = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		saveAndPrintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				resetSaveFlags();
				resetLog();
				// Save & print is signalled through hasPendingEdit.
				hasPendingEdit = true;
				formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
				saveForm(false);
			}
		});
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View saveDialogBodyShadow) {
				saveDialog.dismiss();
				showDeleteConfirmation();
			}
		});
		if (!shouldShowDialog || saveButton.getVisibility() == View.VISIBLE || saveDraftButton.getVisibility() == View.VISIBLE
				|| saveAndNewButton.getVisibility() == View.VISIBLE || followUpWorkWorkflowButton.getVisibility() == View.VISIBLE
				|| followUpWorkButton.getVisibility() == View.VISIBLE || discardButton.getVisibility() == View.VISIBLE
				|| saveAndPrintButton.getVisibility() == View.VISIBLE) {
			saveDialog.setView(saveDialogBody);
			saveDialog.setCanceledOnTouchOutside(false);
			saveDialog.show();
		} else {
			// No option is left to choose, so a plain save runs with all mode flags cleared.
			resetSaveFlags();
			formController = CacheManager.getInstance(getApplicationContext()).refreshCache();
			saveForm(false);
		}
	}

	/**
	 * Clears every save mode so that only the mode chosen next applies.
	 */
	private void resetSaveFlags() {
		isCompleted = false;
		isSubmitted = false;
		createFollowUpJob = false;
		createFollowUpWork = false;
		hasPendingEdit = false;
	}

	private void resetLoadingState() {
		onAfterSave(false);
	}

	private void updateItemAmounts() {
		OfflineListConfigDao updateConfigStore = OfflineListConfigDao.getInstance(getApplicationContext());
		List<OfflineListUpdateConfigDto> updateConfigs = updateConfigStore.findByFormSpecId(formKey);
		int i = 0;
		int j = 0;
		// A null config list and an empty one both leave every amount unchanged.
		if (updateConfigs != null) {
			if (updateConfigs.size() == 0) {
				return;
			}
			EntityFieldStore entityFieldStore = EntityFieldStore.getInstance(getApplicationContext());
			for (OfflineListUpdateConfigDto config : updateConfigs) {
				if (config.isInSection()) {
					Long sectionId = fieldSpecIds.findSectionIdByUniqueId(config.getSourceFieldUniqueId());
					int row = 0;
					for (FormItem item : FormItem.findBySectionSpecSorted(database, sectionId, false)) {
						FormItem sourceItem = FormItem.findByFieldUniqueId(database, config.getSourceFieldUniqueId(), item.getSectionInstanceId());
						FormItem targetItem = FormItem.findByFieldUniqueId(database, config.getTargetFieldUniqueId(), item.getSectionInstanceId());
						Double amountCurrDB = 0.0d;
						Double amountCurr = 0.0d;

						if (sourceItem != null && sourceItem.hasValue()) {
							if (targetItem.getNumberValue() != null) {
								// When a baseline exists and the form is not newly initialized,
								// only the change since the baseline is applied, unless the
								// operation is 3. For example, a stored 5 and a current 8 apply 3.
								// In every other case the whole current value is applied.
								if (hasBaseline && !isInitialized && config.getOperation() != 3) {
									// formDataRows holds one map per in-section config, in the
									// order findByFormSpecId returns them. Keys are row positions
									// as text, such as "0" and "1".
									String prevAmountCurr = formDataRows.get(i).get("" + row).toString();
									amountCurr = Double.parseDouble(targetItem.getNumberValue())
											- Double.parseDouble(prevAmountCurr);
								} else {
									amountCurr = Double.parseDouble(targetItem.getNumberValue());
								}
								AttachmentValue attachmentValue = entityFieldStore.loadField(
										Long.parseLong(sourceItem.getValue()), config.getEntityFieldSpecId());
								if (attachmentValue != null && attachmentValue.getValue() != null) {
									// The entity's stored amount counts as 0 when it has no value.
									amountCurrDB = Double.parseDouble(attachmentValue.getValue());
								}
								AppUtils.applyCalculation(amountCurrDB, amountCurr, attachmentValue, config,
										getApplicationContext());
							}
						}
						// The row counter advances for every section instance, even one that is
						// skipped, so it stays aligned with the keys in formDataRows.
						row++;
					}
					// i counts only in-section configs and j counts only the others, so each
					// indexes its own list.
					i++;
				} else {
					Double amountCurrDB = 0.0d;
					Double amountCurr = 0.0d;
					FormItem targetItem = FormItem.findByFieldUniqueId(database, config.getTargetFieldUniqueId(), null);
					FormItem sourceItem = FormItem.findByFieldUniqueId(database, config.getSourceFieldUniqueId(), null);
					// The source field holds the selected entity's id as text. A non-numeric value
					// makes Long.parseLong throw NumberFormatException.
					String selectedItemId = sourceItem.getValue();

					if (selectedItemId != null) {
						long source = Long.parseLong(selectedItemId);
						AttachmentValue attachmentValue = entityFieldStore.loadField(source, config.getEntityFieldSpecId());
						if (attachmentValue != null && attachmentValue.getValue() != null) {
							amountCurrDB = Double.parseDouble(attachmentValue.getValue());
						}

						if (targetItem != null && targetItem.getNumberValue() != null) {
							if (hasBaseline && !isInitialized && config.getOperation() != 3) {
								// amounts holds one previous value per non-section config, indexed
								// by j.
								amountCurr = Double.parseDouble(targetItem.getNumberValue()) - amounts.get(j).doubleValue();
							} else {
								amountCurr = Double.parseDouble(targetItem.getNumberValue());
							}
						}
						AppUtils.applyCalculation(amountCurrDB, amountCurr, attachmentValue, config,
								getApplicationContext());
					}
					// j advances even when nothing is selected, which keeps amounts aligned with
					// the config order.
					j++;
				}
			}
		}
	}

	/**
	 * Returns true when a capture screen was started; its result arrives with request code 1. The
	 * captureLocationInFormUpdate setting forces capture for every form. Without it, only
	 * initialized forms, action forms and new forms capture a location.
	 */
	private boolean captureLocationIfNeeded() {
		boolean showLocationFeature = SettingsCache.getInstance(getApplicationContext()).getBoolean("captureLocationInFormUpdate", false);
		if (showLocationFeature) {
			startLocationCapture();
			return true;
		}
		if (isInitialized || actionMode == FormHost.FormSource.FILL_ACTION_FORM || actionMode == FormHost.FormSource.NEW_FORM) {
			startLocationCapture();
			return true;
		}
		return false;
	}

	private void startLocationCapture() {
		Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
		Bundle bundle = new Bundle();
		// Location is optional here and no selfie is taken.
		bundle.putBoolean("isLocationCheckMandatory", false);
		bundle.putBoolean("showDialog", true);
		bundle.putBoolean("captureSelfie", false);
		bundle.putInt("currentAction", 5);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
}
