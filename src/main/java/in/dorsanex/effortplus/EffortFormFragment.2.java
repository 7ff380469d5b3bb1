package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class EffortFormFragment extends Fragment implements
DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener,
    CheckInSession
{

	Context appContext;
	private Context context;
	private long formId;
	private boolean editMode;
	CustomEntitySpecDao accountStore;
	private EntityFieldStore answerFilter;
	private FormFileDao mediaStore;
	private ArrayList<ViewField> fields;
	private EmployeeRepository calculationRepository;
	private LocationsDao locationsDao;
	private CustomerRepository customerStore;
	private FormDao effortStore;
	private long currentEffortId;
	private FieldsDao activityStore;
	private SectionFileDao dropdownRepository;
	private FieldSpecStore columnRepo;
	private FieldValueSpecStore2 blobStore;
	private FieldValueSpecStore3 attachmentFileStore;
	private FieldSpecStore2 contactStore;
	private boolean hasDependencies;
	private WorksDao effortDao;
	private FormSpecDao formIdMapper;
	private ListFilterDao dataStore;
	public static Long NO_ID = -1L;
	private String emptyText = "";
	private boolean allowEditing;
	private ArrayList<String> errorMessages;
	private long recordId;
	private Long dependentId;
	private long parentId2;
	private boolean dataLoaded;
	private SharingMappingDao choiceStore ;
	private TextView pendingWorkField;
	private TextView pendingSyncView;
	private String effortName;
	AlertDialog dialog;
	private boolean stateFlag;
	/**
	 * Compared against the action passed to showHtmlDialog.
	 */
	private Integer captureAction = 3;
	/**
	 * Passed to populateTagList whenever dependent lists are refreshed.
	 */
	private int dependencyMode = -1;



    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

	/**
	 * Scans every instance of a section. Type 7 children hold a customer id and type 25 children
	 * hold a form local id in their local value. If that record still needs upload, the sync
	 * status view is replaced by the pending-work message. Null local values are skipped, and
	 * non-numeric ones throw NumberFormatException.
	 */
	private void showPendingStatus(SectionViewField sectionField) {
		SectionViewField child;
		int key;
		for (Integer instanceKey : sectionField.getInstanceFieldsMap().keySet()) {
			key = instanceKey;
			for (int i = 0; i < sectionField.getInstanceFieldsMap().get(key).size(); ++i) {
				if ((child = (SectionViewField)sectionField.getInstanceFieldsMap().get(key).get(i)).getType() == 7) {
					if (child.getLocalValue() == null) continue;
					Long customerId = Long.parseLong(child.getLocalValue());
					Long customerFormId = this.customerStore.getCustomer(customerId).getCustomerFormId();
					this.pendingWorkField = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkField);
					this.pendingSyncView = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkSync);
					// The swap happens only while the sync view is visible. Once it is set to
					// GONE, later pending dependencies skip, so the first one found supplies the
					// message.
					if (customerId == null || !this.effortStore.needsUpload(customerFormId) || this.pendingSyncView.getVisibility() != 0) continue;
					this.pendingSyncView.setVisibility(8);
					this.pendingWorkField.setVisibility(0);
					this.pendingWorkField.setText("");
					this.pendingWorkField.setText((CharSequence)". Form cannot be synced as form belonged to customer is not yet synced ");
					continue;
				}
				if (child.getType() != 25) continue;
				if (child.getLocalValue() == null) continue;
				Long dependentFormId = Long.parseLong(child.getLocalValue());
				this.pendingWorkField = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkField);
				this.pendingSyncView = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkSync);
				if (dependentFormId == null || !this.effortStore.needsUpload(dependentFormId) || this.pendingSyncView.getVisibility() != 0) continue;
				this.pendingSyncView.setVisibility(8);
				this.pendingWorkField.setVisibility(0);
				this.pendingWorkField.setText("");
				this.pendingWorkField.setText((CharSequence)". Dependant form has not yet synced");
			}
		}
	}

	/**
	 * Re-filters every type 17 field listed for this field's form spec and selector against a new
	 * parent value. A parentValue of 0 clears their selection. If the filter returns no spec ids,
	 * nothing changes.
	 */
	private void refreshDependentFields(ViewField viewField, long parentValue) {
		this.dataStore = ListFilterDao.getInstance(this.context);
		List<Long> specIds = this.dataStore.getFieldSpecIds(String.valueOf(viewField.getFormSpecId()), viewField.getSelector());
		if (specIds != null) {
			Iterator<Long> iterator = specIds.iterator();
			while (iterator.hasNext()) {
				Long specId = iterator.next();
				int n = 0;
				for (ViewField f : this.fields) {
					if (f.getFieldSpecId().equals(specId) && f.getType() == 17) {
						if (parentValue == 0L) {
							this.fields.get(n).setLocalValue((String)null);
							this.populateTagList(f, 1, null, 1, this.dependencyMode);
						}
						Long listSpecId = this.dataStore.getListFieldSpecId(f.getFieldSpecId(), f.getFormSpecId());
						// When parentValue is 0 the value was just cleared above, so this block is
						// skipped and the list is repopulated only once.
						if (f.getLocalValue() != null) {
							ArrayList<String> kept = new ArrayList<String>();
							// Keeps only the comma-separated values that still exist under the new
							// parent. For example, "4,9,12" with only 9 under the parent becomes
							// "9", and if none survive the value becomes null.
							for (String value : TextUtils.split(this.fields.get(n).getLocalValue(), ",")) {
								if (!this.answerFilter.hasEntityWithValue(value, listSpecId.longValue(), parentValue)) continue;
								kept.add(value);
							}
							if (kept.size() > 0) {
								this.fields.get(n).setLocalValue(TextUtils.join(",", kept));
							} else {
								this.fields.get(n).setLocalValue((String)null);
							}
							this.populateTagList(f, 1, null, 1, this.dependencyMode);
						}
					}
					// n must advance for every field, matching or not, so that fields.get(n) stays
					// the same element as f.
					++n;
				}
			}
		} else return;
	}

	/**
	 * Copies a value into viewField, converting by the source and target field types. fieldValue
	 * is used when present, otherwise choiceItem. When both are null nothing happens.
	 */
	private void copyDependentValue(ViewField viewField, FieldValue fieldValue, ChoiceItem choiceItem) {
		if (fieldValue != null) {
			FieldSpec fieldSpec = this.columnRepo.getSpec(fieldValue.getSpecId());
			FieldSpec targetSpec = this.columnRepo.getSpec(viewField.getFieldSpecId());
			// If the target is not found in columnRepo, it is looked up as a section field spec
			// below, and the same type rules apply.
			if (targetSpec != null) {
				if (fieldSpec.getType() == 5 && targetSpec.getType() == 5) {
					if (TextUtils.isEmpty((CharSequence)fieldValue.getLocalValue())) return;
					Long valueId = Long.parseLong(fieldValue.getLocalValue());
					String sourceText = this.blobStore.getValueById(valueId);
					List<String> stringList = this.blobStore.loadValuesForSpec(targetSpec.getFieldSpecId());
					if (sourceText == null) return;
					if (stringList == null) return;
					if (stringList.size() <= 0) return;
					// Options are matched by text, ignoring case, and the matched option's id is
					// stored. If several options match, the last one wins. If the source text or
					// the options are missing, nothing is copied.
					for (String option : stringList) {
						if (!sourceText.equalsIgnoreCase(option)) continue;
						Long matchedId = this.blobStore.findId(targetSpec.getFieldSpecId(), option);
						viewField.setRemoteValue(matchedId == null ? null : matchedId + "");
					}
					return;
				}
				if (fieldSpec.getType() == 17 && targetSpec.getType() == 17) {
					// List fields copy only when both specs carry the same typeExtra.
					if (!fieldSpec.getTypeExtra().equals(targetSpec.getTypeExtra())) return;
					// In every branch the source's local value becomes the view's remote value,
					// and the source's remote value becomes the view's local value.
					viewField.setLocalValue(fieldValue.getRemoteValue());
					viewField.setRemoteValue(fieldValue.getLocalValue());
					return;
				}
				// Types 22, 12, 27, 13 and 33 are excluded here because their value lives in a
				// file row, which is copied further down.
				if (targetSpec.getType() == fieldSpec.getType() && targetSpec.getType() != 22 && targetSpec.getType() != 12 && targetSpec.getType() != 27 && targetSpec.getType() != 13 && targetSpec.getType() != 33) {
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				// Types 2 and 16 accept each other's values. Type 9 accepts only type 2.
				if (targetSpec.getType() == 2 || targetSpec.getType() == 16) {
					if (fieldSpec.getType() != 2 && fieldSpec.getType() != 16) return;
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				if (targetSpec.getType() == 9) {
					if (fieldSpec.getType() != 2) return;
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				if (targetSpec.getType() != 1) {
					// Only a file-type source can fill a file-type target. Any other pairing
					// copies nothing.
					if (targetSpec.getType() != 22 && targetSpec.getType() != 12 && targetSpec.getType() != 27 && targetSpec.getType() != 13 && targetSpec.getType() != 33 || fieldSpec.getType() != 22 && fieldSpec.getType() != 12 && fieldSpec.getType() != 27 && fieldSpec.getType() != 13 && fieldSpec.getType() != 33) return;
					MediaAttachment mediaAttachment = new MediaAttachment();
					MediaAttachment mediaAttachment2 = this.mediaStore.getFormFileByFieldSpec(fieldValue.getFieldSpecId(), fieldValue.getFormId());
					if (mediaAttachment2 == null) return;
					mediaAttachment.setMediaId(mediaAttachment2.getMediaId());
					mediaAttachment.setPath(mediaAttachment2.getPath());
					mediaAttachment.setFieldSpecId(viewField.getFieldSpecId());
					mediaAttachment.setFormId(viewField.getLocalFormId());
					mediaAttachment.setRecordId(mediaAttachment2.getRecordId());
					mediaAttachment.setRemoteId(mediaAttachment2.getRemoteId());
					mediaAttachment.setUploadStatus(mediaAttachment2.getUploadStatus());
					mediaAttachment.setFieldSpecUniqueId(viewField.getFieldSpecUniqueId());
					mediaAttachment.setFormId(mediaAttachment2.getFormId());
					mediaAttachment.setMediaId(mediaAttachment2.getMediaKey());
					mediaAttachment.setMediaId(mediaAttachment2.getMediaRef());
					mediaAttachment.setRecordId(mediaAttachment2.getAnswerRecordId());
					mediaAttachment.setPath(mediaAttachment2.getLocalPath());
					this.mediaStore.updateMediaInfo(mediaAttachment);
					return;
				}
				// Reached only when the target type is 1. A type 19 source is parsed and shown in
				// the app date format. Other sources are rendered through formatFieldValue, using
				// a temporary field that carries the source type.
				if (fieldValue.getLocalValue() != null && fieldSpec.getType() == 19) {
					Date date = DateUtils2.parseDate(fieldValue.getLocalValue());
					viewField.setRemoteValue(AppUtils.getDateFormat(this.context).format(date));
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				ViewField viewField2 = new ViewField();
				viewField2.setRemoteValue(fieldValue.getLocalValue());
				viewField2.setLocalValue(fieldValue.getRemoteValue());
				viewField2.setType(fieldSpec.getType());
				viewField2.setFieldSpecId(fieldSpec.getFieldSpecId());
				String formatted = this.formatFieldValue(viewField2);
				viewField.setRemoteValue(formatted);
				return;
			}
			SectionFieldSpec sectionFieldSpec = this.contactStore.getById(viewField.getFieldSpecId());
			if (sectionFieldSpec == null) return;
			if (fieldSpec.getType() == 5 && sectionFieldSpec.getType() == 5) {
				if (TextUtils.isEmpty((CharSequence)fieldValue.getLocalValue())) return;
				Long valueId = Long.parseLong(fieldValue.getLocalValue());
				String value = this.blobStore.getValueById(valueId);
				List<String> stringList = this.attachmentFileStore.getValues(sectionFieldSpec.getFieldSpecId());
				if (value == null) return;
				if (stringList == null) return;
				if (stringList.size() <= 0) return;
				for (String option : stringList) {
					if (!value.equalsIgnoreCase(option)) continue;
					Long matchedId = this.attachmentFileStore.findIdByFieldAndValue(sectionFieldSpec.getFieldSpecId(), option);
					viewField.setRemoteValue(matchedId == null ? null : matchedId + "");
				}
				return;
			}
			if (sectionFieldSpec.getType() == fieldSpec.getType() && sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33) {
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() == 2 || sectionFieldSpec.getType() == 16) {
				if (fieldSpec.getType() != 2 && fieldSpec.getType() != 16) return;
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() == 9) {
				if (fieldSpec.getType() != 2) return;
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() != 1) {
				if (sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33 || fieldSpec.getType() != 22 && fieldSpec.getType() != 12 && fieldSpec.getType() != 27 && fieldSpec.getType() != 13 && fieldSpec.getType() != 33) return;
				SectionViewField sectionViewField = (SectionViewField)viewField;
				AnswerRecord answerRecord = new AnswerRecord();
				MediaAttachment mediaAttachment = this.mediaStore.getFormFileByFieldSpec(fieldValue.getFieldSpecId(), fieldValue.getFormId());
				if (mediaAttachment == null) return;
				answerRecord.setMediaId(mediaAttachment.getMediaId());
				answerRecord.setPath(mediaAttachment.getPath());
				answerRecord.setFieldSpecId(sectionViewField.getFieldSpecId());
				answerRecord.setFormId(sectionViewField.getLocalFormId());
				answerRecord.setRecordId(mediaAttachment.getRecordId());
				answerRecord.setRemoteId(mediaAttachment.getRemoteId());
				answerRecord.setUploadStatus(mediaAttachment.getUploadStatus());
				answerRecord.setFieldSpecUniqueId(sectionViewField.getFieldSpecUniqueId());
				answerRecord.setFormId(mediaAttachment.getFormId());
				answerRecord.setMediaId(mediaAttachment.getMediaKey());
				answerRecord.setMediaId(mediaAttachment.getMediaRef());
				answerRecord.setRecordId(mediaAttachment.getAnswerRecordId());
				answerRecord.setPath(mediaAttachment.getLocalPath());
				answerRecord.setPath(sectionViewField.getInstanceNumber());
				this.dropdownRepository.save(answerRecord);
				return;
			}
			if (fieldValue.getLocalValue() != null && fieldSpec.getType() == 19) {
				Date date = DateUtils2.parseDate(fieldValue.getLocalValue());
				viewField.setRemoteValue(AppUtils.getDateFormat(this.context).format(date));
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			ViewField viewField3 = new ViewField();
			viewField3.setRemoteValue(fieldValue.getLocalValue());
			viewField3.setLocalValue(fieldValue.getRemoteValue());
			viewField3.setType(fieldSpec.getType());
			viewField3.setFieldSpecId(fieldSpec.getFieldSpecId());
			String formatted = this.formatFieldValue(viewField3);
			viewField.setRemoteValue(formatted);
			return;
		} else {
			// With no fieldValue, a choice item supplies the value. Its value goes to the remote
			// side and its label to the local side.
			if (choiceItem == null) {
				return;
			}
			SectionFieldSpec sectionFieldSpec = this.contactStore.getById(choiceItem.getFieldSpecId());
			SectionFieldSpec sectionFieldSpec2 = this.contactStore.getById(viewField.getFieldSpecId());
			if (sectionFieldSpec2.getType() == sectionFieldSpec.getType() && sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33) {
				viewField.setRemoteValue(choiceItem.getValue());
				viewField.setLocalValue(choiceItem.getLabel());
				return;
			}
			if (sectionFieldSpec.getType() == 2 || sectionFieldSpec.getType() == 16) {
				if (sectionFieldSpec2.getType() != 2 && sectionFieldSpec2.getType() != 16) return;
				viewField.setRemoteValue(choiceItem.getValue());
				viewField.setLocalValue(choiceItem.getLabel());
				return;
			}
			// A type 1 source is formatted using the target's type and spec id.
			if (sectionFieldSpec.getType() == 1) {
				ViewField viewField4 = new ViewField();
				viewField4.setRemoteValue(choiceItem.getValue());
				viewField4.setLocalValue(choiceItem.getLabel());
				viewField4.setType(sectionFieldSpec2.getType());
				viewField4.setFieldSpecId(sectionFieldSpec2.getFieldSpecId());
				String formatted = this.formatFieldValue(viewField4);
				viewField.setRemoteValue(formatted);
				return;
			}
			if (sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33 || sectionFieldSpec2.getType() != 22 && sectionFieldSpec2.getType() != 12 && sectionFieldSpec2.getType() != 27 && sectionFieldSpec2.getType() != 13 && sectionFieldSpec2.getType() != 33) return;
			SectionViewField sectionViewField = (SectionViewField)viewField;
			AnswerRecord answerRecord = new AnswerRecord();
			MediaAttachment mediaAttachment = this.mediaStore.getFormFileByFieldSpec(choiceItem.getRecordId(), choiceItem.getFormId());
			if (mediaAttachment == null) return;
			answerRecord.setMediaId(mediaAttachment.getMediaId());
			answerRecord.setPath(mediaAttachment.getPath());
			answerRecord.setFieldSpecId(sectionViewField.getFieldSpecId());
			answerRecord.setFormId(sectionViewField.getLocalFormId());
			answerRecord.setRecordId(mediaAttachment.getRecordId());
			answerRecord.setRemoteId(mediaAttachment.getRemoteId());
			answerRecord.setUploadStatus(mediaAttachment.getUploadStatus());
			answerRecord.setFieldSpecUniqueId(sectionViewField.getFieldSpecUniqueId());
			answerRecord.setFormId(mediaAttachment.getFormId());
			answerRecord.setMediaId(mediaAttachment.getMediaKey());
			answerRecord.setMediaId(mediaAttachment.getMediaRef());
			answerRecord.setRecordId(mediaAttachment.getAnswerRecordId());
			answerRecord.setPath(mediaAttachment.getLocalPath());
			answerRecord.setPath(sectionViewField.getInstanceNumber());
			this.dropdownRepository.save(answerRecord);
			return;
		}
	}

	/**
	 * Wraps the converted message in a minimal HTML page and shows it in a dialog without a title.
	 * Decline only dismisses.
	 */
	private void showHtmlDialog(String message, final Integer action) {
		String htmlStr = "<html><body>" + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(message) + "</body></html>";
		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		((Button) dialog.findViewById(R.id.buttonAccept)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				// Only captureAction (3) captures a signature. Any other action picks an image.
				if (action == EffortFormFragment.this.captureAction) {
					EffortFormFragment.this.captureSignature(13);
				} else {
					EffortFormFragment.this.pickSignatureImage(4);
				}
			}
		});
		((Button) dialog.findViewById(R.id.buttonDecline)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		WebView webView = (WebView)dialog.findViewById(R.id.wb_webview);
		webView.setScrollbarFadingEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("AndroidWebView");
		webView.clearCache(true);
		webView.loadData(htmlStr, "text/html", "UTF-8");
		dialog.show();
	}

	/**
	 * Non-cancelable dialog whose positive button opens a market search for the ZXing barcode
	 * scanner package. Cancel only dismisses.
	 */
	private void showMarketDownloadDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder((Context)this.context);
		builder.setTitle((CharSequence)title);
		builder.setMessage((CharSequence)message).setCancelable(false).setPositiveButton((CharSequence)"Download Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String)"market://search?q=pname:com.google.zxing.client.android"));
				EffortFormFragment.this.startActivity(intent);
			}
		}).setNegativeButton((CharSequence)"Cancel", new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Reports whether a field differs from its earlier copy. Types 7, 32, 15, 14, 17 and 30
	 * compare local values. Types 12 and 13 compare attached files. All others compare remote
	 * values. TextUtils.equals treats two nulls as equal.
	 */
	private boolean hasFieldChanged(ViewField viewField, ViewField viewField2) {
		boolean changed = true;
		if (viewField2.getType() != 7 && viewField2.getType() != 32 && viewField2.getType() != 15 && viewField2.getType() != 14 && viewField2.getType() != 17 && viewField2.getType() != 30) {
			if (viewField2.getType() != 12 && viewField2.getType() != 13) {
				if (TextUtils.equals((CharSequence)viewField2.getRemoteValue(), (CharSequence)viewField.getRemoteValue())) return false;
				return changed;
			}
			// Both fields must carry a file for types 12 and 13.
			MediaAttachment mediaAttachment = viewField.getFile();
			MediaAttachment mediaAttachment2 = viewField2.getFile();
			// A path on either side decides the result. Only when both paths are empty are media
			// ids compared.
			if (!TextUtils.isEmpty((CharSequence)mediaAttachment.getPath()) || !TextUtils.isEmpty((CharSequence)mediaAttachment2.getPath())) {
				if (!TextUtils.equals((CharSequence)mediaAttachment.getPath(), (CharSequence)mediaAttachment2.getPath())) return changed;
				return false;
			}
			if (AppUtils.areEqual(mediaAttachment.getMediaId(), mediaAttachment2.getMediaId())) return false;
			return changed;
		}
		if (TextUtils.equals((CharSequence)viewField2.getLocalValue(), (CharSequence)viewField.getLocalValue())) return false;
		return changed;
	}

	/**
	 * True when any entry is numerically at least value. For example, ["3", "10"] with 5 gives
	 * true, because 5 <= 10. A null or empty list or a null value gives false, and a non-numeric
	 * entry throws NumberFormatException.
	 */
	public static boolean hasValueAtLeast(List<String> list, Long value) {
		if (list == null) return false;
		if (list.size() <= 0) return false;
		if (value == null) {
			return false;
		}
		int size = list.size();
		int i = 0;
		while (i < size) {
			if ((long)value.longValue() <= Long.parseLong(list.get(i))) return true;
			++i;
		}
		return false;
	}

	/**
	 * Validates unless skipValidation is set, then saves the form row and rewrites all of its
	 * field values and files. Returns the form's local id, or -1 when validation fails or the
	 * edited form no longer exists locally.
	 */
	private long saveForm(DatabaseWrapper databaseWrapper, boolean temporary, boolean skipValidation) {
		this.resetState();
		if (!skipValidation) {
			for (ViewField viewField : this.fields) {
				// The first Invalid field aborts with -1 before anything is written.
				if (this.validateField(viewField, true, true) != EffortApplication.ValidationResult.Invalid) continue;
				return -1L;
			}
		}
		Form form = this.parentId2 != 0L ? this.effortStore.getFormForLocalId(this.parentId2) : new Form();
		if (form == null) {
			Toast.makeText((Context)this.context, (CharSequence)(this.effortName + " cannot be saved, as it no longer exists locally."), (int)1).show();
			return -1L;
		}
		form.setFormSpecId(this.recordId);
		form.setDirty(false);
		form.setCached(false);
		form.setDraft(false);
		// A form already flagged temporary keeps its creation time as its modification time. Any
		// other form gets the current time.
		form.setModificationTime(form != null && form.getTemporary() != null && form.getTemporary() != false ? form.getCreationTime() : new Date());
		this.effortStore.saveForm(form, false, null);
		// The first save assigns the local id that every field value and file below is keyed to.
		this.parentId2 = form.getLocalId();
		// All stored values for the form are deleted before the rewrite below. A field that is
		// hidden by criteria, and so not saved again, is dropped from the form.
		this.activityStore.deleteFieldsForFormWith(databaseWrapper, this.parentId2);
		for (ViewField viewField : this.fields) {
			FieldValue fieldValue;
			MediaAttachment attachment;
			fieldValue = new FieldValue();
			fieldValue.setFieldSpecId(viewField.getFieldSpecId());
			fieldValue.setFormId(viewField.getFormSpecId());
			fieldValue.setRecordId(this.parentId2);
			fieldValue.setLocalValue(viewField.getLocalValue());
			fieldValue.setRemoteValue(viewField.getRemoteValue());
			// Saving a customer field marks that customer as in use.
			if (viewField.getType() == 7 && !TextUtils.isEmpty((CharSequence)viewField.getLocalValue())) {
				Long customerId = Long.parseLong(viewField.getLocalValue());
				this.customerStore.setInUseById(databaseWrapper,customerId,true);
			}
			if (viewField.getType() == 12 || viewField.getType() == 22 || viewField.getType() == 27 || viewField.getType() == 13 || viewField.getType() == 33) {
				attachment = viewField.getFile();
				// A file is kept only if it has a path or a media id and the field is visible.
				// Otherwise any stored file for the field is deleted.
				if (attachment != null && (!TextUtils.isEmpty((CharSequence)attachment.getPath()) || attachment.getMediaId() != null) && viewField.isItVisibleByCriteria()) {
					viewField.getFile().setFormId(this.parentId2);
					this.mediaStore.saveFormFile(databaseWrapper, viewField.getFile());
				} else {
					this.mediaStore.deleteFormFileByFieldAndMedia(databaseWrapper, viewField.getFieldSpecId(), viewField.getLocalFormId(), false);
				}
			}
			if (!viewField.isItVisibleByCriteria()) continue;
			this.activityStore.saveFieldValue(databaseWrapper, fieldValue);
		}
		// The form is saved twice more: once through the wrapper with dirty, assignee and
		// temporary set, then again with a fresh modification time.
		form.setDirty(true);
		form.setAssignedToId(this.activityStore.findLinkedIdForFormDefault(this.parentId2));
		form.setTemporary(temporary);
		this.effortStore.saveFormToDatabase(databaseWrapper, form, false, null);
		form.setModificationTime(new Date());
		this.effortStore.saveForm(form, false, null);
		this.applyEmployeeDefaults(form);
		return this.parentId2;
	}

	/**
	 * Returns the first field whose selector equals the given one, or null. A null selector
	 * matches a field with a null selector.
	 */
	private ViewField findFieldByTag(String selector) {
		Iterator<ViewField> iterator = this.fields.iterator();
		while (iterator.hasNext()) {
			ViewField viewField = iterator.next();
			if (!TextUtils.equals((CharSequence)selector, (CharSequence)viewField.getSelector())) continue;
			return viewField;
		}
		return null;
	}

	/**
	 * A currentFormLocalId of 0 leaves currentEffortId as it was. A null specId skips all loading.
	 */
	private void loadForm(Long specId, Long localId, boolean edit, boolean loaded, boolean editable, long currentFormLocalId, Long dependentId) {
        this.editMode = edit;
        this.dataLoaded = loaded;
        this.allowEditing = editable;
        this.dependentId = dependentId;

        this.formId = currentFormLocalId;
        if(currentFormLocalId != 0){
            this.currentEffortId = this.effortStore.getFormSpecIdForLocal(this.formId);
        }
		if (specId != null) {
            this.recordId = specId;
            this.parentId2 = localId;
			if (this.parentId2 != 0L) {
				// Outside edit mode, a saved form's own spec id replaces the given one unless it
				// is 0.
				if (!this.editMode) {
					long specIdForLocal = this.effortStore.getFormSpecIdForLocal(this.parentId2);
					this.recordId = specIdForLocal != 0 ? specIdForLocal : this.recordId;
				}
			}
			// Edit mode switches to the latest version of the spec when one exists.
			if (this.editMode) {
				Long latestVersionId;
				if ((latestVersionId = this.formIdMapper.findLatestVersionId(this.recordId)) != null) {
                    this.recordId = latestVersionId;
				}
			}
			this.hasDependencies = this.effortDao.isSharedWork(dependentId);
			if (this.hasDependencies) {
				String sharingEmpIds = this.effortDao.getSharingEmpIds(dependentId);
				// When no sharing ids are stored, they are fetched from choiceStore and written
				// back, but only if the fetch is non-empty.
				if (TextUtils.isEmpty((CharSequence)sharingEmpIds) && !TextUtils.isEmpty((CharSequence)(sharingEmpIds = this.choiceStore.getRemoteEmployeeIds(dependentId)))) {
					this.effortDao.setWorkSharingEmpIds(dependentId, sharingEmpIds);
				}
				if (!TextUtils.isEmpty((CharSequence)sharingEmpIds)) {
					String[] ids = sharingEmpIds.split(",");
					if (ids != null) {
						// Each shared employee id becomes its own entry, and emptyText receives
						// their first names.
						this.errorMessages = new ArrayList<String>();
						String[] idsCopy = ids;
						int count = idsCopy.length;
						int i = 0;
						while (i < count) {
							String id = idsCopy[i];
							this.errorMessages.add(id);
							++i;
						}
					}
					this.emptyText = this.calculationRepository.getFirstNames(sharingEmpIds);
				}
			}
			this.showDialog(this.context.getString(R.string.loading));
			try {
				// get() waits for the task to finish. Interruption and task failure are ignored,
				// so loading just ends with whatever state the task reached.
				new LoadDataTask().execute(new Void[0]).get();
			}
			catch (InterruptedException interruptedException) {}
			catch (ExecutionException executionException) {}
		}
	}

}
