package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldFormFieldValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener,
		TabLayout.OnTabSelectedListener,
		ActivityCompat.OnRequestPermissionsResultCallback,
		View.OnClickListener, View.OnFocusChangeListener {
	FormDao formRepository;
	private FieldsDao formEntryDao;
	private WorkFlowStatusDao cleanRepository;
	private WorkSpecDao workSpecDao;
	private SectionFieldDao formFieldDao;
	private FieldSpecStore fieldRepository;
	private FieldSpecStore2 codeRepository;
	private EntityStore entityRepository;
	private CustomerRepository customerRepository;
	AlertDialog alertDialog;
	boolean busy = false;
	boolean autoSave = true;

	private ArrayList<ViewField> currentFields;
	
	private SimpleDateFormat dateFormat2;

	private boolean searchActive;
	
	private boolean cameraCaptureInProgress;
	
	private long localFormId;
	private long workLocalFormId;

	LinearLayout.LayoutParams fieldLayoutParams;
	LinearLayout.LayoutParams labelLayoutParams;
	private ViewField pendingField;

	private ArrayList<JobFormAutoFillFieldMappingSpecDto> checklistChoices = null;
	private ArrayList<WorkFormAutoFillFieldMappingSpec> allowedOptions = null;

	private Job stageJob;
	Context context2;
	private Integer viewAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;
	private Integer pickAction = 4;
	private Context context;

	private enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,
		FromExpandCollapseIndividual, FromExpandCollapseAll
	}
	public enum SaveTiming {
		AfterSaveButtonClick, BeforeSaveButtonClick
	}

	class SearchTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Text changes recompute dependent values, except while a camera capture is in
			// progress.
			if (!cameraCaptureInProgress) {
				syncDependentValues(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	void colorField(ViewField viewField) {
		View f = viewField.getView();
		
		if (f != null) {
			if (f instanceof android.widget.EditText) {
				
				
				EditText editText = (EditText) f;
				editText.setTextColor(viewField.getColor());
			} else if (f instanceof android.widget.Button) {

				Button button = (Button) f;
				button.setTextColor(getPrimaryColor());
				
			} else if (f instanceof android.widget.Spinner) {
				
				Spinner spinner = (Spinner) f;
				
				// A spinner has no selected view while nothing is selected.
				if (spinner.getSelectedView() !=null) {
					TextView textView = (TextView) spinner.getSelectedView();
					textView.setTextColor(viewField.getColor());
				}
			} else if (f instanceof android.widget.LinearLayout) {
				Button viewButton, deleteButton, captureButton, pickButton;
				
				// Types 12 and 13 use the four buttons built by addImageControls. findViewById
				// returns null when one is absent, so these calls fail on a layout without them.
				if (viewField.getType().intValue() == 12 || viewField.getType().intValue() == 13) {
					viewButton = (Button) viewField.getLayout().findViewById(
							R.id.view_button);
					deleteButton = (Button) viewField.getLayout()
							.findViewById(R.id.delete_button);
					captureButton = (Button) viewField.getLayout().findViewById(
							R.id.capture_button);
					pickButton = (Button) viewField.getLayout().findViewById(
							R.id.pick_button);
					viewButton.setTextColor(getPrimaryColor());
					deleteButton.setTextColor(getPrimaryColor());
					captureButton.setTextColor(getPrimaryColor());
					pickButton.setTextColor(getPrimaryColor());
				} else if(viewField.getType().intValue() == 18){
					EditText edittext= (EditText) viewField.getLayout().findViewById(R.id.pick_location_edittext);
					Button pickLocationButton=(Button) viewField.getLayout().findViewById(R.id.pick_location_button);
					edittext.setTextColor(viewField.getColor());
					pickLocationButton.setTextColor(getPrimaryColor());
				}
				else if (viewField.getType().intValue() == 17) {
					View subView = viewField.getSubView();
					// A type 17 field gets its button only once subView has been set, so there is
					// nothing to color before then.
					if (subView == null) {
						return;
					}
					Button button = (Button) subView;
					button.setTextColor(getPrimaryColor());
				}
			}
		}
	}
	void setFieldValue(ViewField viewField, int spinnerType) {
		JobFormAutoFillFieldMappingSpecDto checklistChoiceSearch2 = null;
		// There is no break, so when several mappings share the tag, the last match wins. The
		// lookup in loadLookupValue stops at the first match instead.
		for (JobFormAutoFillFieldMappingSpecDto checklistChoiceSearch : checklistChoices) {
			String tag;
			// spinnerType 1 resolves the tag through fieldRepository. Any other value resolves it
			// through codeRepository.
			if (spinnerType == 1) {
				tag = fieldRepository.getFieldTag(viewField
						.getFieldSpecId());
			} else {
				tag = codeRepository.getFieldTag(viewField
						.getFieldSpecId());
			}
			
			if (tag.equalsIgnoreCase(checklistChoiceSearch.getFieldTag())) {
				checklistChoiceSearch2 = checklistChoiceSearch;
			}
		}
		
		if (checklistChoiceSearch2 != null) {
			String value = null;
			Long id;
			Date date;
			
			// Types 7 and 14 store an id with setValueId. The other handled types store display
			// text with setValue.
			if (viewField.getType().intValue() == 7) {
				 id = (Long) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				if (id == null) {
					return;
				}
					
				value = id.toString();
				
				viewField.setValueId(value);
			} else if (viewField.getType().intValue() == 1) {
				// Custom fields have ids above LAST_STANDARD_FIELD_ID and are read only when
				// stageJob and its custom fields exist. Standard ids fall through to the start/end
				// time, customer and default branches.
				if (checklistChoiceSearch2.getJobFieldId().intValue() > AppUtils.LAST_STANDARD_FIELD_ID && stageJob != null && stageJob.getCustomFields() != null) {
					FieldSpec attribute = fieldRepository.getFieldSpec(Long.valueOf(checklistChoiceSearch2.getJobFieldId().intValue()));
					if (attribute.getType().intValue() == 14) {
						String value2 = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
						if (value2 == null) {
							return;
						}
						// A type 14 attribute holds an entity id as a string, shown here by its
						// entity name. A non-numeric string makes parseLong throw.
						value = entityRepository.getEntityName(Long.parseLong(value2));
					} else if (attribute.getType().intValue() == 4) {
						String value2 = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
						// A boolean attribute is shown as Yes/No. Any other stored value clears
						// the field and returns.
						if ("true".equals(value2)) {
							value = "Yes";
						} else if ("false".equals(value2)) {
							value = "No";
						} else {
							value = null;
							viewField.setValue(value);
							return;
						}
					} else {
						value = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
					}
				} else if (checklistChoiceSearch2.getJobFieldId().intValue() == AppUtils.START_TIME_FIELD_ID || checklistChoiceSearch2.getJobFieldId().intValue() == AppUtils.END_TIME_FIELD_ID) {
					
					date = (Date) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
					value = AppUtils.formatDateTime(date);
					
				} else if (checklistChoiceSearch2.getJobFieldId().intValue() == AppUtils.CUSTOMER_FIELD_ID) {
					
					Long roleId = (Long) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
					
					if (roleId == null) {
						return;
					}
					
					// The stored customer id is replaced by the customer name. A missing id leaves
					// the field untouched.
					value = customerRepository.getCustomerName(roleId.longValue());
					
				} else {
					value = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				}
				
				viewField.setValue(value);
			} else if (viewField.getType().intValue() == 9) {
				value = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				viewField.setValue(value);
			} else if (viewField.getType().intValue() == 3) {
				
				date = (Date) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				// The time is stripped so that a date field shows the day only.
				value = AppUtils.formatDate(AppUtils.stripTime(date));
				
				viewField.setValue(value);
			} else if (viewField.getType().intValue() == 11) {
				
				// Only hour and minute are carried over to a time of day, so the date part of the
				// job value is dropped before formatting with dateFormat2.
				date = (Date) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				Date date1 = AppUtils.buildTime(hours, minutes);
				value = dateFormat2.format(date1);
				
				viewField.setValue(value);				
			} else if (viewField.getType().intValue() == 14) {
				value = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				
				viewField.setValueId(value);
			} else if (viewField.getType().intValue() == 4) {
				value = (String) AppUtils.getJobFieldValue(context2, stageJob, checklistChoiceSearch2.getJobFieldId().intValue());
				
				viewField.setValue(value);
			}
			
		}
	}
	void setPickDateButton(ViewField viewField, int attributeType, String value) {
		Button button = (Button) viewField.getView();
		
		// An empty value shows the placeholder text instead of a blank button.
		if (TextUtils.isEmpty(value)) {
			button.setText(R.string.pick_date);
		} else {
			button.setText(value);
		}
		// A null editable or readOnly flag counts as editable. The button is disabled when
		// editable is 0, readOnly is 1, or attributeType is 2.
		if ( (viewField.getEditable() != null && viewField.getEditable() == 0)
  			  || attributeType == 2 || (viewField.getReadOnly() != null && viewField.getReadOnly() == 1)) {
  			button.setEnabled(false);
  		} else {
  			button.setEnabled(true);
  		}
		
		
		colorField(viewField);
	}
	
	void addImageControls(final ViewField viewField, LinearLayout l0) {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(android.widget.LinearLayout.VERTICAL);
		LinearLayout l1 = new LinearLayout(this);
		l1.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		final Button fullScreenButton = new Button(this);
		fullScreenButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                .getDrawable(R.drawable.ic_action_full_screen), null, null, null);
		fullScreenButton.setText(R.string.view_image_or_signature_form);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewField.setSubViewId(viewAction);
				viewField.setSubView(fullScreenButton);
				// Every sub-button records itself as the pending field and subView, with an action
				// code in subViewId, so later handling knows which control acted.
				pendingField = viewField;
				focusActiveField();
				markPendingField(viewField);

				MediaAttachment file = viewField.getFile();
				
				// An attachment without a local path opens nothing.
				if (!TextUtils.isEmpty(file.getLocalPath())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
				    File file2 = new File(file.getLocalPath());
				    Uri uri;
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				        uri = FileProvider.getUriForFile(
				        		AdvancedWorkSearchActivity.this, "in.dorsanex.effortaeoncredit.fileprovider", file2);
				        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    } else {
				        uri = Uri.fromFile(file2);
				    }
				    intent.setDataAndType(uri, file.getMimeType());
				    startActivity(intent);
				}
			}
		});
		// These ids let colorField find the buttons again for types 12 and 13.
		fullScreenButton.setId(R.id.view_button);
		l1.addView(fullScreenButton, createWeightedLayoutParams());
		final Button deleteButton = new Button(this);
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                .getDrawable(R.drawable.ic_action_discard), null, null, null);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewField.setSubViewId(deleteAction);
				viewField.setSubView(deleteButton);
				pendingField = viewField;
				MediaAttachment file = viewField.getFile();
				String filePath = file.getLocalPath();
				
				// The path and media id are cleared before populateForm, so the refreshed form
				// shows the field as empty.
				file.setLocalPath((String)null);
				file.setMediaId((Long)null);
				populateForm(true, false, RefreshSource.FromNormal, false);
				if (!TextUtils.isEmpty(filePath)) {
					// Only files inside the app media directory that no other entry references are
					// deleted from disk. Files outside that directory are left in place.
					if (filePath.startsWith(AppUtils.getMediaDirectory())) {
						if (!isNameReferenced(filePath)) {
							boolean isDeleted = (new File(filePath)).delete();
							if (isDeleted) {
								Toast.makeText(
										AdvancedWorkSearchActivity.this,
										"Deleted " + filePath, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										AdvancedWorkSearchActivity.this,
										"Could not delete " + filePath,
										Toast.LENGTH_LONG).show();
							}
						} else {
							// When the file is still referenced, it is kept and the field is not
							// marked pending again.
							return;
						}
					}
				}
				
				markPendingField(viewField);
			}
		});
		deleteButton.setId(R.id.delete_button);
		l1.addView(deleteButton, createWeightedLayoutParams());
		l1.setId(R.id.edit_controls_layout);
		l.addView(l1, labelLayoutParams);
		LinearLayout l2 = new LinearLayout(this);
		l2.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		final Button captureButton = new Button(this);
		captureButton.setBackgroundResource(0);
		captureButton.setTextColor(getPrimaryColor());
		captureButton.setText(R.string.capture_image_or_signature_form);
		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While this flag is set, SearchTextWatcher skips syncDependentValues.
				cameraCaptureInProgress = true;
				viewField.setSubViewId(captureAction);
				viewField.setSubView(captureButton);
				pendingField = viewField;
				markPendingField(viewField);

				captureImage(12);
				
			}
		});

		captureButton.setId(R.id.capture_button);
		l2.addView(captureButton, createWeightedLayoutParams());
		final Button pickButton = new Button(this);
		pickButton.setBackgroundResource(0);
		pickButton.setTextColor(getPrimaryColor());
		pickButton.setText(R.string.pick_image_or_signature_form);
		pickButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewField.setSubViewId(pickAction);
				viewField.setSubView(pickButton);
				pendingField = viewField;
				markPendingField(viewField);

				pickImage(3);
				
			}
		});
		l2.addView(pickButton, createWeightedLayoutParams());
		l.addView(l2, labelLayoutParams);
		pickButton.setId(R.id.pick_button);
		l0.addView(l, labelLayoutParams);
		viewField.setView(l);
		viewField.setViewMode(getPrimaryColor());
	}

	void recordResubmission(String comment) {
		// Status 2 with syncStatus 0 and the dirty flag queues the record for upload. It is saved
		// before startSync so the sync can see it, and the screen closes afterwards.
		ApprovalRecord workFlowStatus = formRepository.getByLocalFormId(Long.valueOf(localFormId));
		workFlowStatus.setStatus(2L);
		workFlowStatus.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
		workFlowStatus.setSyncStatus(0L);
		workFlowStatus.setDirty(true);
		workFlowStatus.setComment(comment);
		formRepository.save(workFlowStatus, (String) null);
		AppUtils.startSync(getApplicationContext());
		finish();
	}

	// Returns the next active field after the given one, stepping into and out of section instances.
	ViewField findNextField(ViewField currentField) {
		if (!(currentField instanceof SectionViewField)) {
			for (int i = 0; i < currentFields.size(); i++) {
				if (currentFields.get(i).getUniqueId() == null) {
					continue;
				}
				if (currentFields.get(i).getUniqueId().equals(currentField.getUniqueId())) {
					if ((i + 1) < currentFields.size()) {
						// A plain next field is returned directly. A section header is never
						// returned from here; the walk goes into the first field of its first
						// instance instead.
						if (!(currentFields.get(i + 1) instanceof SectionViewField)) {
							if (isFieldActive(currentFields.get(i + 1))) {
								return currentFields.get(i + 1);
							} else {
								return findNextField(currentFields.get(i + 1));
							}
						} else {
							SectionViewField sectionViewField2 = (SectionViewField) currentFields.get(i + 1);
							if (sectionViewField2.getSectionFields().size() > 0) {
								Iterator<Integer> rit = sectionViewField2.getSectionFields().keySet().iterator();
								if (rit.hasNext()) {
									int key = rit.next();
									if (isFieldActive((ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0))) {
										return (ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0);
									} else {
										return findNextField((ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0));
									}
									
								}
							} else {
								// A section with no instances is passed over by recursing from its
								// header.
								return findNextField(currentFields.get(i + 1));
							}
						}
						
					}
				}
			}
		} else {

			// A field inside a section instance carries a uniqueId. A section header that has none
			// is handled by the top-level lookup in the final branch.
			if (currentField instanceof SectionViewField) {
				if (currentField.getUniqueId() != null) {
					SectionViewField sectionViewField1 = (SectionViewField) currentField;
					SectionViewField parent = null;
					int k;
					// The loop leaves k at the parent's position in currentFields. k is later used
					// to step past the whole section once its last instance is finished.
					for (k = 0; k < currentFields.size(); k++) {
						if (!(currentFields.get(k) instanceof SectionViewField)) {
							continue;
						}
						SectionViewField compareAgainst = (SectionViewField) currentFields
								.get(k);
						if (compareAgainst.getSectionSpecId() == null) {
							continue;
						}

						if (compareAgainst.getSectionSpecId().equals(sectionViewField1.getSectionSpecId())) {
							parent = compareAgainst;
							break;
						}
					}
					// This assumes a parent with the same sectionSpecId exists in currentFields.
					// Without one, parent stays null and this line throws.
					List<SectionViewField> children = (List) parent.getSectionFields()
							.get(sectionViewField1.getSectionIndex());
					if (children != null && children.size() > 0) {
						int j;
						for (j = 0; j < children.size(); j++) {
							if (children.get(j).getUniqueId() == null) {
								continue;
							}
							if (children.get(j).getUniqueId().equals(currentField.getUniqueId())) {
								if ((j + 1) < children.size()) {
									if (children.get(j + 1) instanceof SectionViewField) {
										if (isFieldActive(children.get(j + 1))) {
											return children.get(j + 1);
										} else {
											return findNextField(children.get(j + 1));
										}
									}
								} else {
									// At the last child of an instance, the next instance is
									// found. firstSectionKey becomes the key that follows the
									// current index in iteration order, and lastSectionKey the
									// largest key. Example: keys 0, 1, 2 with current index 1 give
									// firstSectionKey 2 and lastSectionKey 2.
									boolean next = false;
									int firstSectionKey = -1;
									int lastSectionKey = 0;
									for (Integer key : parent.getSectionFields()
											.keySet()) {
										if (next) {
											firstSectionKey = key;
											next = false;
										}
										if (AppUtils.areEqual(sectionViewField1.getSectionIndex(), key)) {
											next = true;
										}
										if (key > lastSectionKey) {
											lastSectionKey = key;
										}
									}
									// Only the instance with the highest key moves on to the field
									// after the section. Every lower index continues into the
									// following instance.
									if (sectionViewField1.getSectionIndex() < lastSectionKey) {
										List<SectionViewField> children2 = (List) parent.getSectionFields().get(firstSectionKey);
										if (children2 != null && children2.size() > 0) {
											if (isFieldActive(children2.get(0))) {
												return children2.get(0);
											} else {
												return findNextField(children2.get(0));
											}
										}
									} else {
										if ((k + 1) < currentFields.size()) {
											if (!(currentFields.get(k + 1) instanceof SectionViewField)) {
												if (isFieldActive(currentFields.get(k + 1))) {
													return currentFields.get(k + 1);
												} else {
													return findNextField(currentFields.get(k + 1));
												}
											} else {
												SectionViewField sectionViewField2 = (SectionViewField) currentFields
														.get(k + 1);
												if (sectionViewField2.getSectionFields()
														.size() > 0) {
													Iterator<Integer> rit = sectionViewField2.getSectionFields().keySet().iterator();
													if (rit.hasNext()) {
														int key = rit.next();
														if (isFieldActive((ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0))) {
															return (ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0);
														} else {
															return findNextField((ViewField) ((List) sectionViewField2.getSectionFields().get(key)).get(0));
														}
														
													}
												} else {
													return findNextField(currentFields.get(k + 1));
												}
											}
											
										}

									}
								}

							}

						}
					}
				} else {
					// A header without a uniqueId is located by equals rather than by id.
					int i;
					for (i = 0; i < currentFields.size(); i++) {
						if (currentFields.get(i).equals(currentField)) {
							if ((i + 1) < currentFields.size()) {
								if (isFieldActive(currentFields.get(i + 1))) {
									return currentFields.get(i + 1);
								} else {
									return findNextField(currentFields.get(i + 1));
								}
								
								
							}
						}
					}
				}
			}
			
		}
		return null;
	}
	void loadLookupValue(ViewField viewField, int spinnerType) {
		WorkFormAutoFillFieldMappingSpec checklistChoiceSearch2 = null;

		String tag;
		
		for (WorkFormAutoFillFieldMappingSpec checklistChoiceSearch : allowedOptions) {
			tag = viewField.getMappingTag();
			
			// A field without a mapping tag never matches. The first mapping with the same tag is
			// used.
			if (tag != null && tag.equalsIgnoreCase(checklistChoiceSearch.getFieldTag())) {
				checklistChoiceSearch2 = checklistChoiceSearch;
				break;
			}
		}
		
		if (checklistChoiceSearch2 != null) {
			Long formSpecId = workSpecDao.getFormSpecId(Long.valueOf(workLocalFormId));
			Long fieldSpecId = fieldRepository.findFieldSpecId(checklistChoiceSearch2.getWorkFieldId(), formSpecId);
			// The work field is looked up first among top-level field specs and then among section
			// field specs. A workLocalFormId of 0 means there is no work form, so nothing is
			// copied.
			if (fieldSpecId != null) {
				FieldValue formEntry = null;
				if (workLocalFormId != 0) {
					if (fieldSpecId != null) {
						formEntry = formEntryDao.getFieldValue(Long.valueOf(workLocalFormId),
								fieldSpecId);
						if (formEntry != null) {
							copyFromSearchResult(viewField, formEntry, null);
						}
					}
				}
			} else {
				Long fieldSpecId2 = codeRepository.findFieldSpecId(checklistChoiceSearch2.getWorkFieldId(), formSpecId);
				SectionFieldFormFieldValue formFieldEntry = null;
				if (workLocalFormId != 0) {
					if (fieldSpecId2 != null) {
						formFieldEntry = formFieldDao.getSectionFieldValue(workLocalFormId,
								fieldSpecId2.longValue());
						if (formFieldEntry != null) {
							copyFromSearchResult(viewField, null, formFieldEntry);
						}
					}
				}
			}
			
		}
	}
	void setPickTimeButton(ViewField viewField, int attributeType, String value) {
		Button button = (Button) viewField.getView();
		
		if (TextUtils.isEmpty(value)) {
			button.setText(R.string.pick_time);
		} else {
			button.setText(value);
		}
		// Same enabling rule as setPickDateButton.
		if ( (viewField.getEditable() != null && viewField.getEditable() == 0)
  			  || attributeType == 2 || (viewField.getReadOnly() != null && viewField.getReadOnly() == 1)) {
  			button.setEnabled(false);
  		} else {
  			button.setEnabled(true);
  		}
		
		colorField(viewField);
	}
}
