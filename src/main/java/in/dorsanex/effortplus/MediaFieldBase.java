/*
 * Shared base for media form fields. It finds the stored attachment record for the field, a
 * form-level file when the field is sectionless or a section file keyed by section instance, and
 * keeps the field's local path and mime type in line with it. It also adds action buttons whose
 * clicks go to the form, requests downloads, deletes the local file and reads capture settings.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.MediaAttachment;

import java.io.File;
import java.util.Locale;

public abstract class MediaFieldBase extends InputHelper {
	protected FormFileDao formFileDao;
	protected SectionFileDao sectionFileDao;
	
	public MediaFieldBase(Context context, FormHost form, FormItem field) {
		super(context, form, field);
		formFileDao = FormFileDao.getInstance(form.getApplicationContext());
		sectionFileDao = SectionFileDao.getInstance(form.getApplicationContext());
	}
	
	/**
	 * Gives "N/A" for a null location, otherwise latitude and longitude to five decimals with US
	 * formatting, e.g. "12.97160,77.59456".
	 */
	static String formatLocation(Location location) {
		String locationStr = "N/A";
		if (location != null && Double.valueOf(location.getLatitude()) != null) {		
			locationStr = String.format(Locale.US, "%.5f,%.5f", Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
		}
		return locationStr;
	}
	
	/**
	 * The tag lets the form's click handling tell the buttons apart; the style comes from the
	 * field's font spec.
	 */
	protected void addActionButton(LinearLayout layout, LinearLayout.LayoutParams layoutParams, String tag, String label) {
		Button button = new Button(context);
		form.bindTextView(button);
		button.setText(label);
		field.applyTags(button, tag);
		button.setOnClickListener(form);
		applyTextStyleById(button, field.getFieldFontSpecId());
		layout.addView(button, layoutParams);
	}

	/**
	 * A record with no media id is left alone. Otherwise the local path is cleared, the record is
	 * flagged for download, and it is saved to the matching store.
	 */
	protected void startDownload() {
		MediaAttachment mediaItem = loadMediaItem();
		if (mediaItem == null || mediaItem.getMediaId() == null) {
			return;
		}
		mediaItem.setLocalPath(null);
		mediaItem.setDownloadRequested(true);
		if (field.isSectionless()) {
			formFileDao.saveFormFile(mediaItem);
		} else {
			// Section-level records are saved through the section store, which takes an
			// AnswerRecord.
			sectionFileDao.save((AnswerRecord)mediaItem);
		}
		form.isEditable();
		Toast.makeText(context, "The download has been initiated. The screen will automatically refresh when the download is complete.", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Both lookups unbox the field spec id and the form id, so neither may be null here.
	 */
	protected MediaAttachment loadMediaItem() {
		if (field.isSectionless()) {
			return this.formFileDao.getFormFileByFieldSpec(field.getFieldSpecId().longValue(), form.getFormId().longValue());
		}
		return this.sectionFileDao.findByFieldSpecAndInstance(field.getFieldSpecId().longValue(),
			form.getFormId().longValue(), field.getSectionInstanceId().intValue());
	}
	
	/**
	 * The field is cleared, saved and rebound before the file is touched, so it ends up empty even
	 * when the file is kept or cannot be deleted. When form.validate returns true for the path,
	 * the file is kept.
	 */
	protected void deleteMediaFile() {
		String filePath = field.getLocalValue();
		field.setLocalValue(null);
		field.setRemoteValue(null);
		field.insert(form.getDatabase());
		bind(form.getItemView(field));
		// only files inside the app's media directory are deleted
		if (TextUtils.isEmpty(filePath) == false &&
				filePath.startsWith(AppUtils.getMediaDirectory())) {
			if (form.validate(filePath)) {
				Toast.makeText(this.context, "Media is not deleted since it is in use.", Toast.LENGTH_SHORT).show();
			} else {
				if (new File(filePath).delete()) {
					Toast.makeText(this.context, "Deleted " , Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this.context, "Could not delete ", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	protected boolean isLocationCaptureEnabled() {
		SettingsCache settings = SettingsCache.getInstance(form.getApplicationContext());
		boolean captureLocationForMedia = settings.getBoolean(
				"captureLocationInFormMedia", false);
		return captureLocationForMedia;
	}

	protected boolean isCompressionEnabled() {
		SettingsCache settings = SettingsCache.getInstance(form.getApplicationContext()); 
		boolean compressImages = settings.getBoolean("compressMedias", false);
		return compressImages;
	}

	/**
	 * True unless all three proof settings are stored as false, since each defaults to true.
	 */
	protected boolean isProofWatermarkEnabled() {
		SettingsCache settings = SettingsCache.getInstance(form.getApplicationContext());
		boolean watermarkProof = settings.getBoolean(
				"employeenameoncapturedproof", true);
		watermarkProof = watermarkProof || settings.getBoolean("timestamponcapturedproof", true);
		watermarkProof = watermarkProof || settings.getBoolean("locationoncapturedproof", true);
		return watermarkProof;
	}

	protected void refreshMediaPath() {
		// Only forms with a local id (the one loadMediaItem looks up by) refresh the path.
		if (form.getFormId() == null) {
			return;
		}
		MediaAttachment mediaItem = loadMediaItem();
		if (mediaItem == null) {
			return;
		}
		String mediaPath = mediaItem.getLocalPath();
		// An empty path leaves the field unchanged; a path whose file is gone clears both the
		// local value and the mime type.
		if (!TextUtils.isEmpty(mediaPath)) {
			if (new File(mediaPath).exists()) {
				field.setMimeType(mediaItem.getMimeType());
			} else {
				field.setMimeType(null);
				mediaPath = null;
			}
			field.setLocalValue(mediaPath);
			field.insert(form.getDatabase());
		}
	}
}
