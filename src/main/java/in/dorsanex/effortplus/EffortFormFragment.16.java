package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.TerritoryMappingStore;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
							TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

	/**
	 * Sentinel meaning no id.
	 */
	static public Long NO_ID = -1L;

	Context appContext;
	private Context context;
	private FormFieldColorDependencyDao fieldRepo;
	private ArrayList<ViewField> allEfforts;
	private ArrayList<ViewField> fields;
	private boolean editMode;
	private String currentKey;
	private FormFileDao mediaStore;
	private boolean dirty;
	private boolean awaitingResult;
	private boolean autoRefreshOnLocation;
	private TerritoryMappingStore territoryMappingStore;
	private LocationsDao locationsDao;
	private RefreshThread downloadThread;
	HashMap<String, FilterResult> cachedFilteringResults;
	CustomEntitySpecDao accountStore;
	AlertDialog dialog;
	LinearLayout.LayoutParams fieldLayoutParams;

	// track the view field for which capture is active (to update image)
	private ViewField activeField;
	/**
	 * Codes stored as the field's sub-view id to record which control was used last: play 1,
	 * delete 2, capture 3, pick 4.
	 */
	private Integer playAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;
	private Integer pickAction = 4;
	int spinnerCount = 0;
	int rowIndex = 0;
	private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();
	private Long currentEmployeeId = 0L;

	private enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	/**
	 * Builds audio controls for one field: a row with view or download and delete, and a row with
	 * capture and pick. The outer layout becomes the field's view and the capture button its
	 * default sub-view.
	 */
	void addImageControls2(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		// setAllCaps exists only from API 14, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		// A background resource of 0 removes the button background, so it draws as flat text.
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				// activeField must be assigned before focusActiveField runs.
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaFolder(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						// A null queued flag counts as not queued, so the first tap queues the
						// download. Any later tap flips the flag, so a second tap un-queues it and
						// the label goes back to download. startFileTransfer still runs either
						// way.
						media.setQueued(media.isQueued() == null ? true : !media.isQueued());
						viewButton.setText(media.isQueued() ? context.getResources().getString(R.string.download_in_queue) : context.getResources().getString(R.string.download));

						// Persisted before the transfer starts, so the stored queued flag matches
						// the one shown on the button.
						mediaStore.persistMedia(media);

						// Registered by id so DownloadReceiver can find this instance and fill in
						// its path when the file arrives.
						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.play_button);

		lvOverlay.addView(viewButton, buildWeightedParams2());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				// The path is read before it is cleared, because the file is deleted only after
				// the form has been re-rendered without it.
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true,false,RefreshSource.FromNormal);
				// Only files under the app media directory are removed from disk, so a file picked
				// from elsewhere on the device is left alone.
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					// When isKeyInUse reports the path, the file stays on disk even though this
					// field has already let go of it.
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildWeightedParams2());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		final LinearLayout lvAudio = new LinearLayout(context);
		lvAudio.setOrientation(LinearLayout.HORIZONTAL);

		final Button audioCaptureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			audioCaptureButton.setAllCaps(true);
		}

		audioCaptureButton.setBackgroundResource(0);
		audioCaptureButton.setText(R.string.capture_audio_form);
		audioCaptureButton.setBackgroundResource(0);

		audioCaptureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Capturing marks the form as changed, while the pick handlers do not set this
				// flag.
				dirty = true;
				effort.setSubViewId(captureAction);
				effort.setSubView(audioCaptureButton);
				activeField = effort;
				captureAudio(22);
			}
		});
		//set id
		audioCaptureButton.setId(R.id.capture_button);
		lvAudio.addView(audioCaptureButton,buildWeightedParams2());


		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_audio_form);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickAudio(16);
			}
		});

		lvAudio.addView(pickButton,buildWeightedParams2());
		lvAV.addView(lvAudio,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(audioCaptureButton);
	}

	/**
	 * Same layout as the audio controls, with video capture and pick. The capture button is the
	 * default sub-view.
	 */
	void addVideoControls(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		viewButton.setBackgroundResource(0);
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {

					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaFolder(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						media.setQueued(media.isQueued() == null ? true : !media.isQueued());
						viewButton.setText(media.isQueued() ? context.getResources().getString(R.string.download_in_queue) : context.getResources().getString(R.string.download));

						mediaStore.persistMedia(media);

						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.play_button);

		lvOverlay.addView(viewButton, buildWeightedParams2());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildWeightedParams2());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		// video feature
		final LinearLayout lvVideo = new LinearLayout(context);
		lvVideo.setOrientation(LinearLayout.HORIZONTAL);

		final Button videoCaptureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			videoCaptureButton.setAllCaps(true);
		}
		videoCaptureButton.setText(R.string.capture_video_form);
		videoCaptureButton.setBackgroundResource(0);
		videoCaptureButton.setBackgroundResource(0);

		videoCaptureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dirty = true;
				effort.setSubViewId(captureAction);
				effort.setSubView(videoCaptureButton);
				activeField = effort;
				captureVideo(27);
			}
		});
		//set id
		videoCaptureButton.setId(R.id.capture_button);
		lvVideo.addView(videoCaptureButton,buildWeightedParams2());


		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setText(R.string.pick_video_form);
		pickButton.setBackgroundResource(0);
		pickButton.setBackgroundResource(0);

		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickVideo(17);
			}
		});

		lvVideo.addView(pickButton,buildWeightedParams2());
		lvAV.addView(lvVideo,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(videoCaptureButton);
	}

	/**
	 * Document controls have no capture row, so the pick button is the default sub-view.
	 * deleteButton is created first because the view handler hides it while a download is queued.
	 */
	void addDocumentControls(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaFolder(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						// a download already queued stays queued
						if (media.isQueued() == null) {
							media.setQueued(true);
						} else if (media.isQueued() != null && !media.isQueued()) {
							media.setQueued(!media.isQueued());
						}
						// While queued, the label shows the stored progress when there is one (a
						// progress of 40 reads "40% downloaded..") and the delete button is
						// hidden. Unlike the audio and video handlers, a queued document is never
						// un-queued here.
						if (media.isQueued()) {
							viewButton.setText(media.getProgress() != null ? media.getProgress() + "% downloaded.." : context.getResources().getString(R.string.download_in_queue));
							deleteButton.setVisibility(View.GONE);
						} else {
							viewButton.setText(context.getResources().getString(R.string.download));
						}

						mediaStore.persistMedia(media);

						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.view_button);
		// In edit mode with no download thread, the view button starts labelled as a download.
		if (editMode && downloadThread == null) {
			viewButton.setText(context.getResources().getString(R.string.download));
		}

		lvOverlay.addView(viewButton, buildWeightedParams2());

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildWeightedParams2());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		final LinearLayout lvPick = new LinearLayout(context);
		lvPick.setOrientation(LinearLayout.HORIZONTAL);

		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_audio_form);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickDocument(21);
			}
		});

		lvPick.addView(pickButton,buildWeightedParams2());
		lvAV.addView(lvPick,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(pickButton);
	}

	/**
	 * Preallocates the saved file to the size limit off the main thread, then on the main thread
	 * marks the attachment as a JPEG image at that path and re-renders.
	 */
	private class ImageSaveTask extends AsyncTask<Void, Void, Void> {

		String path;
		ViewField effort;
		Integer sizeLimit;

		ImageSaveTask(String path, ViewField effort) {
			this.path = path;
			this.effort = effort;
			// sizeLimit is set only when the size flag is true and the size is positive. Otherwise
			// it stays null and no preallocation happens.
			if (effort.getImageSizeEnabled() != null && effort.getImageSizeEnabled()
					&& effort.getImageSize() != null && effort.getImageSize().intValue() > 0) {
				// The limit is configured in KB and stored in bytes, so 200 becomes 204800. A
				// product above Integer.MAX_VALUE wraps negative, and doInBackground then skips
				// preallocation.
				this.sizeLimit = effort.getImageSize() * 1024;
			}
		}

		protected Void doInBackground(Void... voids) {
			if (sizeLimit != null && sizeLimit > 0) {
				AppUtils.preallocateFile(context, path, sizeLimit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			MediaAttachment media = effort.getFile();
			media.setImage(true);
			media.setMimeType("image/jpeg");
			media.setPath(path);
			media.setRemoteId(null);
			// The size is taken after doInBackground, so it reflects the file as left by
			// preallocateFile.
			media.setSize(new File(path).length());

			// A field with neither a view nor a layout is rendered with renderForm(false, true).
			// One already on screen is rendered with renderForm(true, false).
			if (effort != null && effort.getView() == null && effort.getLayout() == null) {
				renderForm(false, true, RefreshSource.FromNormal);
			} else {
				renderForm(true, false, RefreshSource.FromNormal);
			}
		}

	}

	/**
	 * Like ImageSaveTask, but it keeps the attachment's existing path and type.
	 */
	private class CompressTask extends AsyncTask<Void, Void, Void> {

		String path;
		ViewField effort;
		Integer sizeLimit;

		CompressTask(String path, ViewField effort) {
			this.path = path;
			this.effort = effort;
			if (effort.getImageSizeEnabled() != null && effort.getImageSizeEnabled()
					&& effort.getImageSize() != null && effort.getImageSize().intValue() > 0) {
				this.sizeLimit = effort.getImageSize() * 1024;
			}
		}

		protected Void doInBackground(Void... voids) {
			if (sizeLimit != null && sizeLimit > 0) {
				AppUtils.preallocateFile(context, path, sizeLimit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			MediaAttachment media = effort.getFile();
			// The path and MIME type are kept as they were. The size is read again after
			// preallocation, and the remote id is cleared so the attachment no longer points at a
			// server copy.
			media.setSize(new File(media.getPath()).length());
			media.setRemoteId(null);
			if (effort != null && effort.getView() == null && effort.getLayout() == null) {
				renderForm(false, true, RefreshSource.FromNormal);
			} else {
				renderForm(true, false, RefreshSource.FromNormal);
			}
		}

	}


	void addLabel(ViewField ef, LinearLayout vf) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setText(ef.getLabel());
		LinearLayout v = new LinearLayout(context);
		v.setOrientation(LinearLayout.HORIZONTAL);
		v.addView(tv, buildWeightedParams());
		// The hosting context must be a ThemedActivity, or this cast throws. The row background
		// and the field colour both use its primary colour.
		v.setBackgroundColor(((ThemedActivity) context).getPrimaryColor());
		vf.addView(v, buildFullWeightParams());
		ef.setView(v);
		ef.setColor(((ThemedActivity) context).getPrimaryColor());
	}

	/**
	 * Does nothing on any text change.
	 */
	class EmptyTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	class EffortStartComparator implements Comparator<Object> {

		public int compare(Object arg0, Object arg1) {
			// Every element compared must be a ViewField, or the cast throws.
			return compareByTime((ViewField) arg0, (ViewField) arg1);
		}

		public int compareByTime(ViewField ef0, ViewField ef1) {
			long millis0 = ef0.getValueTimestamp();
			long millis1 = ef1.getValueTimestamp();
			// Compared explicitly rather than by subtracting, so large timestamp gaps cannot
			// overflow an int result.
			return millis0 > millis1 ? 1 : (millis0 < millis1 ? -1 : 0);
		}

	}

	public class DownloadReceiver extends BroadcastReceiver {

		public final String logTag;

		public DownloadReceiver() {
			logTag = "DownloadReceiverInEditMode";
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts whose action is not "download" (any case) are ignored, and so are all
			// broadcasts outside edit mode.
			if (!intent.getAction().equalsIgnoreCase("download") || !editMode) {
				return;
			}

			if (intent.hasExtra("localId")) {
				// The 0L default is never used, since the extra was checked just above.
				Long localId = intent.getLongExtra("localId", 0L);
				// Only attachments registered by a download tap in this fragment are updated.
				// Broadcasts for any other id are dropped.
				MediaAttachment media = attachmentsById.get(localId);
				if (media == null) {
					return;
				}

				// The finished download's path and MIME type are read back from the store, not
				// from the broadcast.
				MediaAttachment storedMedia = mediaStore.getFormFileById(localId);
				media.setPath(storedMedia.getPath());
				media.setMimeType(storedMedia.getMimeType());

				renderForm(true, false, RefreshSource.FromNormal);
			}
		}
	}

}
