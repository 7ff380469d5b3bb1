package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeConfigRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener,ActivityCompat.OnRequestPermissionsResultCallback,View.OnFocusChangeListener,CheckInSession {

	public static Long NO_ID = -1L;

	private ArrayList<ViewField> fields;

	private ArrayList<ViewField> allEfforts;

	private boolean editMode;

	private long parentId;

	private boolean dirty;

	private long parentId2;

	private FormFileDao mediaStore;

	private FormDao effortStore;

	private CustomEntitySpecDao customEntitySpecDao;

	private CustomerRepository customerRepository;

	LocationsDao locationsDao;

	HashMap<String, FilterResult> filterResults;

	Context appContext;

	private ViewField activeField;

	/**
	 * Action codes matched against the field's focused action in bindEditControls and passed to
	 * showHtmlDialog.
	 */
	private Integer playAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;
	private Integer pickAction = 4;

	LinearLayout.LayoutParams fieldLayoutParams;

	AlertDialog dialog;

    private IndexedDatePickerDialog commonCache;
    private IndexedTimePickerDialog commonSettings;

	private boolean autoRefresh;

	int spinnerCount = 0;
	int rowIndex = 0;

	private Context context;

	private boolean autoRefreshOnLocation;
	private boolean autoRefreshOnLocationAll;
	private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();
    private boolean focusOnPhotoFields;

	/**
	 * Implements all three callbacks as no-ops, so a subclass overrides only the ones it needs.
	 */
	class EmptyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void afterTextChanged(Editable s) {}
	}

    private ArrayList<ViewField> pendingFields = new ArrayList<>();
    private Long currentEmployeeId = 0L;
    private EntityStore choiceResolver;
    private EntityFieldSpecStore choiceRepo;

    private CustomerTypeConfigRepository groupRepo;

    /**
     * True only when a value is stored and the field is visible, editable, included, validated,
     * confirmed and not read-only.
     */
    boolean isReadyToSubmit(ViewField ef) {

        if (ef.getStoredValue() == null){
            return  false;
        }else{
            if (ef.getVisible() == 0 || ef.getEditable() == 0 || !ef.isIncluded() || !ef.isValidated() || !ef.isConfirmed() || ef.isReadOnly()){
                return false;
            }
        }
        return true;
    }

    /**
     * Fields whose visibility order is 0 are never queued. Re-sorting after each add keeps
     * pendingFields ascending by visibility order, and Collections.sort is stable, so equal orders
     * keep insertion order.
     */
    public void addToSortedList(ViewField ef) {
        Long visibilityOrder = groupRepo.getVisibilityOrderByFormField(ef.getUniqueId(),currentEmployeeId);
        if (visibilityOrder != 0){
            ef.setVisibilityOrder(visibilityOrder);
            pendingFields.add(ef);
            Collections.sort(pendingFields,new EffortStartComparator());
        }
    }

    /**
     * Acts only on a "download" action (case-insensitive) while in edit mode, and only for
     * attachments registered in attachmentsById. It copies the stored path and MIME type into the
     * in-memory attachment, then re-renders.
     */
    public class DownloadReceiver extends BroadcastReceiver {
		public final String logTag = "DownloadReceiverInEditMode";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("download") && editMode ) {
				if (intent.hasExtra("localId")) {
					// The default of 0 is never used, because the extra's presence is checked just
					// above.
					Long localId = intent.getLongExtra("localId", 0);
					MediaAttachment attachment = attachmentsById.get(localId);
					if (attachment == null) {
						return;
					}
					MediaAttachment updatedAttachment = mediaStore.getFormFileById(localId);
					attachment.setFilePath(updatedAttachment.getFilePath());
					attachment.setMimeType(updatedAttachment.getMimeType());
					renderForm(true, false, RefreshSource.FromNormal);
				}
			}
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

	void bindEditControls(ViewField ef, int editable) {

		LinearLayout row = (LinearLayout) ef.getView();
		MediaAttachment mi = mediaStore.getFormFileByFieldSpec(ef.getFormId(),
				ef.getFieldSpecId());
		final ViewField field = ef;

		/*
		 * Edit controls row
		 */
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.edit_controls_layout);

		Button viewButton = (Button) row.findViewById(R.id.view_button);
		Button deleteButton = (Button) row.findViewById(R.id.delete_button);
		Button pickButton = (Button) row.findViewById(R.id.pick_button);


		// Edit controls are shown only when the attachment has a local path or a remote URL.
		if (mi != null && (!TextUtils.isEmpty(mi.getFilePath()) || mi.getRemoteUrl() != null)) {

			layout.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(mi.getFilePath())) {
					/*
					 * Check if file exists
					 */
					if (new File(mi.getFilePath()).exists()) {
						viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
					} else {
						// A recorded path whose file no longer exists is cleared in memory, so the
						// button offers a download instead. The cleared path is not saved here.
						mi.setFilePath(null);
						viewButton.setText(context.getResources().getString(R.string.download));

					}
				} else if (TextUtils.isEmpty(mi.getFilePath()) && mi.getRemoteUrl() != null) {
					viewButton.setText(context.getResources().getString(R.string.download));

					if (mi.isDownloading() != null && mi.isDownloading()) {
						// A progress of 40 shows "40% downloaded..". A null progress means the
						// download is still queued, and delete is hidden while downloading.
						String progress = mi.getDownloadProgress() != null ? mi.getDownloadProgress() + "% downloaded.." :
								context.getResources().getString(R.string.download_in_queue);
						viewButton.setText(progress);
						deleteButton.setVisibility(View.GONE);
					}
				}

			viewButton.setEnabled(true);
			// Delete is disabled when the field is hidden, in a locked column, editable is 2, or
			// updatable is 0.
			if ((field.getVisible() != null && field.getVisible() == 0)
					|| isLockedColumn(field) || editable == 2 ||(field.getUpdatable() != null && field.getUpdatable() == 0)) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(true);
			}

			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}

		// The pick button follows the field's own locked flag rather than isLockedColumn.
		if ((field.getVisible() != null && field.getVisible() == 0)
				|| editable == 2 || (field.getLocked() != null && field.getLocked() == 1)) {
			pickButton.setEnabled(false);
		} else {
			pickButton.setEnabled(true);

			// Visibility is changed only when the field is pickable. Otherwise the button keeps
			// its current visibility.
			if (field.getPickable() != null && field.getPickable() == 1) {
				pickButton.setEnabled(true);
				pickButton.setVisibility(View.VISIBLE);
			}
		}

		viewButton.setTextColor(field.getTextColor());
		deleteButton.setTextColor(field.getTextColor());
		pickButton.setTextColor(field.getTextColor());


		// Re-points the active field's focused sub-view at this row's button for the stored
		// action, so focusActiveField targets the freshly bound view.
		if (this.activeField != null && field.equals(this.activeField)
				&& this.activeField.getFocusedSubView() != null && this.activeField.getFocusedAction() != null) {
			if (this.activeField.getFocusedAction() == playAction) {
				this.activeField.setFocusedSubView(viewButton);
				field.setFocusedSubView(viewButton);
			} else if (this.activeField.getFocusedAction() == deleteAction) {
				this.activeField.setFocusedSubView(deleteButton);
				field.setFocusedSubView(deleteButton);
			} else if (this.activeField.getFocusedAction() == pickAction) {
				this.activeField.setFocusedSubView(pickButton);
				field.setFocusedSubView(pickButton);
			}
			focusActiveField();
		}

	}

            void bindPickerButton(ViewField ef, int editable, String value) {
                final ViewField field = ef;
                Button b = (Button) ef.getView();

                if (TextUtils.isEmpty(value)) {
                    value = context.getString(R.string.pick_time);
                    b.setText(value);
                } else {
                    b.setText(value);
                }

                // A null read-only flag counts as editable.
                boolean readonly = ef.isReadOnly() == null ? false : ef.isReadOnly();
                if (readonly || (ef.getVisible() != null && ef.getVisible() == 0) || editable == 2 || isLockedColumn(field) || (field.getUpdatable() != null && field.getUpdatable() == 0)) {
                    b.setEnabled(false);
                } else {
                    b.setEnabled(true);
                }

                b.setTextColor(field.getTextColor());
	}

	void bindPickListButton(ViewField fi, int editable, String value) {
		Button b = (Button) fi.getView();

		if (TextUtils.isEmpty(value)) {

			// A label "Color" with no value shows "Pick Color(s)".
			b.setText("Pick " + fi.getLabel() + "(s)");
		} else {
			b.setText(value);
		}

		boolean readonly = fi.isReadOnly() == null ? false : fi.isReadOnly();

		if (readonly || (fi.getVisible() != null && fi.getVisible() == 0) || editable == 2 || isLockedColumn(fi) || (fi.getUpdatable() != null &&
                fi.getUpdatable() == 0)) {
			b.setEnabled(false);

		} else {
			b.setEnabled(true);

		}

	}

	void addDatePickerButton(final ViewField field, LinearLayout viewGroup) {
		Button dateButton = new Button(context);
		// setAllCaps exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dateButton.setAllCaps(true);
		}
		// Removes the default button background, and decorateFieldButton styles the button after
		// it is added.
		dateButton.setBackgroundResource(0);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				Calendar calendar = Calendar.getInstance();
				if (!TextUtils.isEmpty(field.getValue())) {
					calendar.setTime(AppUtils.toDate(field.getValue()));
				}
				// Only one date or time dialog is kept open: both are dismissed before a new one
				// is shown.
				if (commonSettings != null) {
					commonSettings.dismiss();
				}
				if (commonCache != null) {
					commonCache.dismiss();
				}
				commonCache = new IndexedDatePickerDialog(0, context, EffortFormFragment.this, calendar);
				commonCache.show();
			}
		});

		// The focus listener is attached only when an enabled auto-refresh mode applies and other
		// fields depend on this one in that way.
		if ((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())
				|| (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())) {
			dateButton.setOnFocusChangeListener(this);
		}
		viewGroup.addView(dateButton, fieldLayoutParams);
		field.setView(dateButton);
		AppUtils.decorateFieldButton(viewGroup, dateButton, appContext);
	}

	void addTimePickerButton(final ViewField field, LinearLayout viewGroup) {
		Button timeButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);

		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				Calendar calendar = Calendar.getInstance();
				// With no stored value the dialog opens at the current time.
				calendar.setTime(currentTime());
				if (!TextUtils.isEmpty(field.getValue())) {
					// value is stored as HH:mm
					String time = field.getValue();
					// A stored value "09:45" gives hour 9 and minute 45. The substrings assume
					// two-digit hour and minute fields separated by one character.
					calendar.setTime(AppUtils.buildTime(Integer.parseInt(time.substring(0, 2)),
							Integer.parseInt(time.substring(3, 5))));
				}
				if (commonSettings != null) {
					commonSettings.dismiss();
				}
				if (commonCache != null) {
					commonCache.dismiss();
				}
				commonSettings = new IndexedTimePickerDialog(0, context, EffortFormFragment.this, calendar);
				commonSettings.show();
			}
		});

		if ((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())
				|| (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())) {
			timeButton.setOnFocusChangeListener(this);
		}
		viewGroup.addView(timeButton, fieldLayoutParams);
		field.setView(timeButton);
		AppUtils.decorateFieldButton(viewGroup, timeButton, appContext);
	}

	/**
	 * True as soon as compareByTimeOf matches the entries at the same index in allEfforts and
	 * fields. allEfforts must hold at least as many entries as fields.
	 */
	@Override
	public boolean isActive() {
		int index = 0;
		int size = this.fields.size();
		while (index < size) {
			ViewField mine = fields.get(index);
			if (compareByTimeOf(allEfforts.get(index), mine)) {
				return true;
			}
			index++;
		}

		return false;
	}

	/**
	 * Treated as paused when there is no parent id, the form is not found, or its draft flag is
	 * null. Otherwise the draft flag decides.
	 */
	@Override
	public boolean isPaused() {
		if (this.parentId2 <= 0) {
			return true;
		}
		Form effort = effortStore.getFormForLocalId(parentId2);
		if (effort == null) {
			return true;
		}
		if (effort.isDraft() != null) {
			return effort.isDraft();
		} else {
			return true;
		}
	}

	/**
	 * Saves only when hosted by CustomEntityActivity. A field that is invalid with validation type
	 * 2 adds a numbered warning, and any other invalid result returns without saving or warning.
	 */
	@Override
	public void pause() {
		if (context instanceof CustomEntityActivity) {

            resetState();
            StringBuilder warning = new StringBuilder();
			// Starts at 1 so warnings are numbered from "1.". Any value above 1 means at least one
			// warning, which blocks the save.
			int errorCount = 1;
			for (ViewField vf : fields) {
                EffortApplication.ValidationResult validationResult = validateField(vf, true,true);
				if (validationResult == EffortApplication.ValidationResult.Invalid) {
                    if (vf.getValidationType() != null && vf.getValidationType() == 2) {
                            if (!TextUtils.isEmpty(vf.getValidationMessage())) {
                                // A message "Value required" becomes the line "1.Value required".
                                warning.append(errorCount + "." + vf.getValidationMessage() + "\n");
                                errorCount++;

                            }
                    }else{
                        return;
                    }
				}
			}
			if(errorCount>1){
                this.showWarning(warning, 0, 3, false);
                return;
            }
			CustomEntityActivity effortActivity = ((CustomEntityActivity)context);
			effortActivity.save();
		}
	}

	void addSignatureControls(final ViewField field,
			LinearLayout viewGroup) {

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		//	Layout for play/view button and delete button
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}
		viewButton.setBackgroundResource(0);

		viewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				MediaAttachment mi = field.getFile();
				if (!TextUtils.isEmpty(mi.getFilePath())) {

					Intent myintent = new Intent();
					myintent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(mi.getFilePath());
					Uri uri = null;
					if ( Build.VERSION.SDK_INT >= 24)
					{
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider", file);
						myintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else
						uri = Uri.fromFile(file);

					myintent.setDataAndType(uri, mi.getMimeType());
					startActivity(myintent);

				} else if (TextUtils.isEmpty(mi.getFilePath()) && mi.getRemoteUrl() != null) {

					AppUtils.prepareDirectory(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (mi.getRemoteUrl() != null) {
						mi.setFilePath(null);
						// A null downloading flag counts as not downloading, so the first tap
						// queues the download and a second tap toggles it back.
						mi.setDownloading(mi.isDownloading() == null ? true : !mi.isDownloading());

						viewButton.setText(mi.isDownloading() ? context.getResources().getString(R.string.download_in_queue) :
								context.getResources().getString(R.string.download));

						mediaStore.saveMediaInfo(mi);

						// Registering the attachment lets DownloadReceiver find it by local id
						// when the download broadcast arrives.
						if (!attachmentsById.containsKey(mi.getId())) {
							attachmentsById.put(mi.getId(), mi);
						}

						startFileTransfer();
					}

				}
			}
		});

		viewButton.setId(R.id.view_button);
		layout.addView(viewButton, buildWeightedParams2());

		Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);

		deleteButton.setText(R.string.delete_signature);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				MediaAttachment mi = field.getFile();
				// The path and remote id are cleared and the form re-rendered before any disk
				// work. The file is then deleted only if it lies under the media directory and
				// isKeyInUse reports no other user of it.
				String key = mi.getFilePath();
				mi.setFilePath(null);
				mi.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(key) && key.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(key)) {
						return;
					}

					File toDelete = new File(key);
						Toast t = null;
					t = toDelete.delete() ? Toast.makeText(context, "Deleted " + key, Toast.LENGTH_SHORT) :
                            Toast.makeText(context, "Could not delete " + key, Toast.LENGTH_LONG);
					t.show();

				}

			}
		});
		deleteButton.setId(R.id.delete_button);
		layout.addView(deleteButton, buildWeightedParams2());
		layout.setId(R.id.edit_controls_layout);
		ll.addView(layout, fieldLayoutParams);

		//	Then add capture, pick buttons
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);

		Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);

		captureButton.setText(R.string.capture_signature);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				String csv = field.getFormula();

				boolean hasFormula = !TextUtils.isEmpty(csv );
				if (hasFormula) {
					// A formula replaces direct capture with the HTML dialog, tagged with the
					// capture action.
					showHtmlDialog(csv, captureAction);
				}else {
					captureSignature(13);
				}
			}
		});

		captureButton.setId(R.id.capture_button);
		layout2.addView(captureButton, buildWeightedParams2());

		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);

		pickButton.setText(R.string.pick_signature);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				activeField = field;
                String csv = field.getFormula();

				/*
				 * If this signature view has a formula, override.
				 */
				boolean hasFormula = !TextUtils.isEmpty(csv );
				if (hasFormula) {
					// A formula likewise replaces picking, tagged with the pick action.
					showHtmlDialog(csv, pickAction);
				} else {
					pickSignatureImage(4);
				}

			}
		});

		pickButton.setId(R.id.pick_button);

        layout2.addView(pickButton, buildWeightedParams2());
        ll.addView(layout2, fieldLayoutParams);
        viewGroup.addView(ll, fieldLayoutParams);
        field.setView(ll);
        // focusActiveField uses the capture button when no focused sub-view is set.
        field.setDefaultSubView(captureButton);

	}

	/**
	 * For the listed types, focus goes to the focused sub-view, or else to the default sub-view. A
	 * focused Button is then made not focusable in touch mode, so a later tap clicks it instead of
	 * only taking focus.
	 */
	void focusActiveField() {
		if (this.activeField != null && this.activeField.getView() != null) {
			// these field types take focus on one of their sub views
			if (this.activeField.getType().intValue() == 12
                    || this.activeField.getType().intValue() == 13
                    || this.activeField.getType().intValue() == 27
                    || this.activeField.getType().intValue() == 22
                    || this.activeField.getType().intValue() == 18
                    || this.activeField.getType().intValue() == 19) {
				if (this.activeField.getFocusedSubView() != null) {
					this.activeField.getFocusedSubView().setFocusable(true);
					this.activeField.getFocusedSubView().setFocusableInTouchMode(true);
					if (!this.activeField.getFocusedSubView().hasFocus()) {
						this.activeField.getFocusedSubView().requestFocus();
						this.activeField.getFocusedSubView().requestFocusFromTouch();
					}
					if (this.activeField.getFocusedSubView() instanceof Button) {
						this.activeField.getFocusedSubView().setFocusableInTouchMode(false);
					}
				} else if ((this.activeField.getDefaultSubView() != null)) {
					this.activeField.getDefaultSubView().setFocusable(true);
					this.activeField.getDefaultSubView().setFocusableInTouchMode(true);
					if (!this.activeField.getDefaultSubView().hasFocus()) {
						this.activeField.getDefaultSubView().requestFocus();
						this.activeField.getDefaultSubView().requestFocusFromTouch();
					}
					if (this.activeField.getDefaultSubView() instanceof Button) {
						this.activeField.getDefaultSubView().setFocusableInTouchMode(false);
					}
				}
			} else {
				this.activeField.getView().setFocusable(true);
				this.activeField.getView().setFocusableInTouchMode(true);
				if (!this.activeField.getView().hasFocus()) {
					this.activeField.getView().requestFocus();
					this.activeField.getView().requestFocusFromTouch();
				}
				if (this.activeField.getView() instanceof Button) {
					this.activeField.getView().setFocusableInTouchMode(false);
				}

			}
		}


	}

	void bindTextField(ViewField ef, int editable, String value) {
		boolean readonly = ef.isReadOnly() == null ? false : ef.isReadOnly();

		TextInputLayout til = (TextInputLayout) ef.getInputLayout();
		// The field description appears only in edit mode, in parentheses. For example, "Amount",
		// mandatory and editable, with description "numeric" gives "Amount*(numeric)".
		String fieldLabel = editMode ? AppUtils.describeField(ef) : "";

		fieldLabel = TextUtils.isEmpty(fieldLabel) ? "" : "(" + fieldLabel + ")";

		String label = ef.getLabel() + ((editMode && ef.isMandatory() && !readonly) ? "*" : "") + fieldLabel;
		// Outside edit mode the hint is the bare label.
		if (!editMode) {
			label = ef.getLabel() + ((editMode && ef.isMandatory() && !readonly) ? "*" : "");
		}

		til.setHint(label);
		EditText et = (EditText) ef.getView();
		et.setText(value);

		if ((ef.getVisible() != null && ef.getVisible() == 0)
                || isLockedColumn(ef) || editable == 2 || readonly || (ef.getUpdatable() != null && ef.getUpdatable() == 0)) {
			et.setEnabled(false);
			// A focused sub-view follows the text field's enabled state.
			if (ef.getFocusedSubView() != null) {
				ef.getFocusedSubView().setEnabled(false);
			}
		} else {
			et.setEnabled(true);
			if (ef.getFocusedSubView() != null) {
				ef.getFocusedSubView().setEnabled(true);
			}
		}
		et.setTextColor(ef.getTextColor());

	}

	void bindDateTimeButtons(ViewField ef, int editable, String value) {
		LinearLayout ll = (LinearLayout) ef.getView();
		final ViewField field = ef;
		final Button lastSet = (Button) ll.findViewById(R.id.pick_date_button);
		Button t = (Button) ll.findViewById(R.id.pick_time_buton);

		if (TextUtils.isEmpty(value)) {
			lastSet.setText(context.getString(R.string.pick_date_text));
			t.setText(context.getString(R.string.pick_time_text));
		} else {
			// The stored value is parsed once and shown in the app's date format on one button and
			// its time format on the other.
			Date d = DateUtils2.parseDate(value);
			SimpleDateFormat date = AppUtils.getDateTimeFormat(appContext);
			SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);

			lastSet.setText(date.format(d));
			t.setText(timeFormat.format(d));
		}


		boolean readOlnly = field.isReadOnly() == null ? false : field.isReadOnly();
		if (readOlnly || (field.getVisible() != null && field.getVisible() == 0) || isLockedColumn(field) ||
                editable == 2 || (field.getUpdatable() != null && field.getUpdatable() == 0)) {
			t.setEnabled(false);
			lastSet.setEnabled(false);
		} else {
			t.setEnabled(true);
			lastSet.setEnabled(true);
		}
		t.setTextColor(field.getTextColor());

	}

    /**
     * Orders by ascending visibility order. Explicit comparison avoids the overflow that
     * subtracting two longs could cause.
     */
    class EffortStartComparator implements Comparator {

        public int compareByTime(ViewField pf, ViewField cf) {
            long t1 = pf.getVisibilityOrder();
            long t2 = cf.getVisibilityOrder();
            if (t1 > t2) {
                return 1;
            } else if (t1 < t2) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTime((ViewField) o1, (ViewField) o2);
        }
    }
}
