/*
 * An image form field that captures a photo with the camera or picks one from the gallery,
 * post-processes it and stores its path on the shared field object. When form.hasChanges() is true
 * it shows capture, pick, view and delete buttons; otherwise it shows a thumbnail plus a Download
 * button while only a remote value exists. Capture and pick save a proposed path to the database,
 * then launch an activity whose request code is the field's view id. onActivityResult then runs
 * PickImageTask to import and process the file, and when location capture is enabled it runs a
 * second round trip whose result LocationImageTask stamps onto the image. Each task rebinds the
 * view and saves the value when it finishes.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;

/**
 * The inherited field, form and context are shared by the click handlers and both background
 * tasks. The camera, the gallery picker, the location screen and the permission request all use
 * field.getViewId() as their request code.
 */
public class ImageField extends MediaFieldBase {

    public ImageField(Context context, FormHost host, FormItem item) {
        super(context, host, item);
    }

    /**
     * The orientation comes from the result intent's "orientation" extra. It falls back to
     * "portrait" when the intent is null or lacks that extra. It is stored on the field so that
     * later watermarking can read it through getOrientationValue().
     */
    private void applyOrientation(Intent data) {
        String orientation;
        if (data == null || !data.hasExtra("orientation")) {
            orientation = "portrait";
        } else {
            Bundle bundle = data.getExtras();
            orientation = bundle.getString("orientation");
        }

        this.field.setOrientation(orientation);
    }

    /**
     * A null button, meaning the view has no download_button tag, is ignored. The media path is
     * refreshed first so that the button stays visible only while no local file path is known.
     */
    private void updateButtonVisibility(Button button) {
        if (button == null) return;

        refreshMediaPath();
        button.setVisibility(this.field.isLocalValueEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The thumbnail is loaded from the local path. When there is no local value the bitmap is
     * cleared as well as hidden, so a reused view never keeps an old image.
     */
    private void updatePreview(ImageView imageView) {
        if (imageView == null) return;

        refreshMediaPath();
        int visibility;
        if (this.field.hasLocalValue()) {
            imageView.setImageBitmap(AppUtils.loadThumbnail(this.field.getLocalValue(), this.context));
            visibility = View.VISIBLE;
        } else {
            imageView.setImageBitmap(null);
            visibility = View.GONE;
        }

        imageView.setVisibility(visibility);
    }

    /**
     * The steps run in a fixed order: normalize, optional compression, optional watermark, then
     * the optional size limit, all on the file at the local path. This runs on the AsyncTask
     * background thread, so the toast is posted through runOnUiThread. A failed decode returns
     * before the size limit is applied. isCapture is true whenever onActivityResult found location
     * capture disabled, whether the image came from the camera or the picker.
     */
    private void processCapturedImage(Boolean isCapture) {
        if (this.field.isLocalValueEmpty()) return;

        final String path = this.field.getLocalValue();
        AppUtils.normalizeImage(path, this.context);
        if (isCompressionEnabled()) {
            AppUtils.compressImage(path, this.context);
        }
        if (isProofWatermarkEnabled()) {
            Bitmap bitmap = AppUtils.decodeBitmap(path, this.form.getApplicationContext());
            if (bitmap == null) {
                this.form.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Bitmap is null: "+path, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            if (isCapture && !isLocationCaptureEnabled()) {
                AppUtils.addWatermark(bitmap, this.form.getApplicationContext(), path, false, null, 1, this.field.getOrientationValue());
            }
        }
        if (this.field.getFieldSpec(this.form).hasImageSize()) {
            // The spec size is multiplied by 1024 before it is passed, so a spec size of 200
            // becomes a limit of 204800.
            AppUtils.limitImageSize(this.context, path, this.field.getFieldSpec(this.form).getImageSize() * 1024);
        }
    }

    /**
     * READ_EXTERNAL_STORAGE only exists from API 16 (JELLY_BEAN), so older devices are asked for
     * camera and write access only. The grant result returns through onRequestPermissionsResult
     * under this field's view id.
     */
    private void requestPermissions(String buttonTag) {
        this.form.showMessage(buttonTag);
        String[] permissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        ActivityCompat.requestPermissions(this.form.getActivity(), permissions, this.field.getViewId());
    }

    private boolean importFromUri(Uri uri) {
        if (uri == null) return false;

        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;

        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, new String[] {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE
            }, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(0);
            if ("".equals(path) || path == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Document URIs carry the media id after the colon; resolve the file path through MediaStore
                    String documentId = DocumentsContract.getDocumentId(uri);
                    String id = documentId.split(":")[1];
                    String[] column = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    String selector = MediaStore.Images.Media._ID + "=?";
                    // The first cursor is closed before the variable is reassigned, because
                    // finally only closes whichever cursor the variable holds last.
                    cursor.close();
                    cursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, selector, new String[]{id}, null);
                    String imagePath = "";
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(columnIndex);
                    }
                    if (!TextUtils.isEmpty(imagePath)) {
                        AppUtils.copyFile(this.context, imagePath, this.field.getProposedMediaPath());
                        this.field.setMimeType(cursor.getString(1));
                        finishImport();
                        return true;
                    }
                }
                return false;
            }
            // Common case: DATA gave a usable file path, so it is copied directly.
            AppUtils.copyFile(this.context, cursor.getString(0), this.field.getProposedMediaPath());
            this.field.setMimeType(cursor.getString(1));
            finishImport();
        } catch (Exception exception) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Permissions are requested unless they are already held or not required. After a grant,
     * onRequestPermissionsResult calls this method again. If storage is not mounted, the camera is
     * not launched.
     */
    private void captureImage() {
        if (!AppUtils.hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, this.context) && !AppUtils.permissionsNotRequired()) {
            requestPermissions("capture_button");
            return;
        }

        if (AppUtils.isStorageMounted(this.context, true)) {
            launchCamera();
        }
    }

    private void launchCamera() {
        AppUtils.prepareMediaDirectory(this.context.getApplicationContext());
        String path = Environment.getExternalStorageDirectory() + "/" + this.context.getString(R.string.app_name) + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File file = new File(path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // The parent directory is created so that the camera app can write the EXTRA_OUTPUT file
        // there.
        File parent = new File(file.getParent());
        if(!parent.exists()) {
            parent.mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        this.field.setCaptured(true);
        this.field.setProposedMediaPath(path);
        this.field.insert(this.form.getDatabase());
        this.form.getActivity().startActivityForResult(intent, this.field.getViewId());
    }

    /**
     * This uses the same path scheme as the camera, but the file is not created here. The picker
     * returns a content URI in the result data, and importFromUri copies that image to the
     * proposed path. captured is set to false.
     */
    private void pickImage() {
        AppUtils.prepareMediaDirectory(this.form.getApplicationContext());
        String path = Environment.getExternalStorageDirectory() + "/" + this.context.getString(R.string.app_name) + "/" +"img-" + AppUtils.getTimestamp() + ".jpg";
        this.field.setCaptured(false);
        this.field.setProposedMediaPath(path);
        this.field.insert(this.form.getDatabase());
        File file = new File(path);
        File parent = new File(file.getParent());
        if(!parent.exists()) {
            parent.mkdirs();
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.form.getActivity().startActivityForResult(Intent.createChooser(intent, "Pick image from"), this.field.getViewId());
    }

    /**
     * The local file is opened in an external viewer using the field's MIME type, with a
     * FileProvider URI from Android N. The resolveActivity check avoids starting an intent that no
     * app can handle. Every failure case ends in a single long toast.
     */
    private void viewImage() {
        String message;
        if (this.field.isLocalValueEmpty()) {
            message = "Oops! There is no image to view.";
        } else {
            File imageFile = new File(this.field.getLocalValue());
            if (imageFile.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri fileUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this.context, "in.dorsanex.effortaeoncredit.fileprovider", imageFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    fileUri = Uri.fromFile(imageFile);
                }
                intent.setDataAndType(fileUri, this.field.getMimeType());
                if (intent.resolveActivity(this.context.getPackageManager()) != null) {
                    this.context.startActivity(intent);
                    return;
                } else {
                    message = "Oops! No app found to view images.";
                }
            } else {
                message = "Oops! There is no image at " + this.field.getLocalValue() + ".";
            }
        }
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * After a camera result the photo is already at the proposed path, because EXTRA_OUTPUT
     * pointed there, so it is imported without a URI and its MIME type is derived from the path.
     * After a pick the file does not exist yet, so this returns false.
     */
    private boolean importExistingFile() {
        if (new File(this.field.getProposedMediaPath()).exists()) {
            this.field.setMimeType(FormItem.getMimeTypeForUrl(this.field.getProposedMediaPath()));
            finishImport();
            return true;
        }
        return false;
    }

    /**
     * The proposed path becomes the local value, any error is cleared and the field is persisted.
     * Both import paths end here.
     */
    private void finishImport() {
        this.field.setLocalValue(this.field.getProposedMediaPath());
        this.field.setError((String)null);
        this.field.insert(this.form.getDatabase());
    }

    /**
     * This is a raw AsyncTask. onPreExecute shows a non-cancelable dialog, the background step
     * imports and processes the image, and onPostExecute rebinds the view, dismisses the dialog
     * and saves the value.
     */
    private class PickImageTask extends AsyncTask {
        private Intent intent;
        private ProgressDialog dialog;
        private Boolean isCapture;

        public PickImageTask(Intent intent, Boolean isCapture) {
            this.intent = intent;
            this.dialog = new ProgressDialog(form.getActivity());
            this.dialog.setCancelable(false);
            this.isCapture = isCapture;
        }

        /**
         * The steps run in this order: read the orientation, try the file already at the proposed
         * path (camera case), report a null intent, then try importing from the intent's URI
         * (picker case). If that also fails, a toast asks the user to pick from another source.
         * Toasts are posted to the UI thread because this runs in the background.
         */
        protected Void processPickedImage(Void... params) {
            applyOrientation(this.intent);
            if (importExistingFile()) {
                processCapturedImage(this.isCapture);
            } else if (this.intent == null) {
                form.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No file found at "+field.getProposedMediaPath(), Toast.LENGTH_LONG).show();
                    }
                });
            } else if (importFromUri(this.intent.getData())) {
                processCapturedImage(this.isCapture);
            } else {
                form.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        /**
         * The dialog's themed context is unwrapped to its base context. The dialog is dismissed
         * only when that base context is still the form's current activity, so a dialog created
         * for a different activity instance is left alone.
         */
        protected void finishPickTask(Void result) {
            bind(form.getItemView(field));
            if (this.dialog.isShowing()) {
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (form.getActivity() == context) {
                    this.dialog.dismiss();
                    form.dismissDialog(this.dialog);
                }
            }
            saveValue();
        }

        protected void setProgressMessage(String... values) {
            this.dialog.setMessage(values[0]);
        }

        /**
         * The cast works because execute(new Void[0]) on a raw AsyncTask passes that Void[] array
         * itself as the varargs array, and AsyncTask hands the same array to doInBackground.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return processPickedImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishPickTask((Void) o);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Processing image...");
            form.showDialog(this.dialog);
            this.dialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            setProgressMessage((String[])values);
        }
    }

    /**
     * This stamps a location from LocationCaptureActivity onto an image that PickImageTask has
     * already imported. Error codes 1, 2 and 3 tell apart a null intent, a missing location extra
     * and a location extra that parses to null.
     */
    private class LocationImageTask extends AsyncTask {
        private Intent intent;
        private ProgressDialog dialog;

        public LocationImageTask(Intent intent) {
            this.intent = intent;
            this.dialog = new ProgressDialog(form.getActivity());
            this.dialog.setCancelable(false);
        }

        protected Void processLocation(Void... params) {
            AppCompatActivity activity;
            Runnable runnable;
            if (this.intent == null) {
                activity = form.getActivity();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Did not get location (error code 1).", Toast.LENGTH_LONG).show();
                    }
                };
            } else if (!LocationCaptureActivity.hasLocationExtra(this.intent)) {
                activity = form.getActivity();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Did not get location (error code 2).", Toast.LENGTH_LONG).show();
                    }
                };
            } else {
                CheckInLocation checkInLocation = LocationCaptureActivity.getLocationExtra(this.intent);
                if (checkInLocation == null) {
                    activity = form.getActivity();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Did not get location (error code 3).", Toast.LENGTH_LONG).show();
                        }
                    };
                } else {
                    checkInLocation.setLocationType(11);
                    String loc = MediaFieldBase.formatLocation(checkInLocation.getLocation());

                    // When the in-memory field has no local path, the shared field is replaced
                    // with the row reloaded by view id, which finishImport has saved. This
                    // reassignment affects the whole ImageField, not just this task.
                    if (TextUtils.isEmpty(field.getLocalValue())) {
                        field = FormItem.findByViewId(form.getDatabase(), field.getViewId());
                    }
                    final String path = field.getLocalValue();
                    Bitmap bitmap = AppUtils.decodeBitmap(path, context);
                    // A failed decode and disabled location capture both lead to the same "Bitmap
                    // is null" toast with the path. The location watermark is drawn only when both
                    // checks pass.
                    if (bitmap == null || !isLocationCaptureEnabled()) {
                        activity = form.getActivity();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Bitmap is null: " + path, Toast.LENGTH_SHORT).show();
                            }
                        };
                    } else {
                        // The location watermark is drawn with the formatted location text and the
                        // stored orientation. The early return skips the toast posting below.
                        AppUtils.addWatermark(bitmap, form.getApplicationContext(), path, true, loc, 1, field.getOrientationValue());
                        return null;
                    }
                }
            }
            // Every non-watermark branch above only chooses a toast, and this line posts it on the
            // UI thread.
            activity.runOnUiThread(runnable);
            return null;
        }

        protected void finishLocationTask(Void result) {
            bind(form.getItemView(field));
            if (this.dialog.isShowing()) {
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (form.getActivity() == context) {
                    this.dialog.dismiss();
                    form.dismissDialog(this.dialog);
                }
            }
            saveValue();
        }

        protected void setProgressMessage(String... values) {
            this.dialog.setMessage(values[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return processLocation((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishLocationTask((Void) o);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Processing image...");
            form.showDialog(this.dialog);
            this.dialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            setProgressMessage((String[])values);
        }
    }

    /**
     * The tags set here are the ones bind and onBound look up, so a tag must be renamed in all
     * three methods together. In the hasChanges branch, bind decides which of the four buttons are
     * visible. In the other branch, the Download button exists only when there is a remote value
     * and no local file.
     */
    @Override
    public View createView() {
        if (this.form.hasChanges()) {
            LinearLayout layout = new LinearLayout(this.context);
            this.field.applyTags(layout, "image_field_layout");
            LayoutParams params;
            if (this.form.isLoading()) {
                // When form.isLoading() is true, buttons get zero width and weight 0.5 in a
                // horizontal row. bind usually leaves two of them visible, capture and pick or
                // view and delete, so each visible button takes half the row.
                params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }
            addActionButton(layout, params, "capture_button", "CAPTURE");
            addActionButton(layout, params, "pick_button", "PICK");
            addActionButton(layout, params, "view_button", "VIEW");
            addActionButton(layout, params, "delete_button", "DELETE");
            bind(layout);
            return layout;
        } else {
            LinearLayout layout = new LinearLayout(this.context);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.field.applyTags(layout, "image_field_layout");
            layout.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(this.context);
            this.field.applyTags(imageView, "image_view");

            if (this.field.hasIndirectBackgroundColorCriteria()) {
                imageView.setPadding(8,8, 8,8);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setOnClickListener(this.form);
            layout.addView(imageView, params);
            if (this.field.isLocalValueEmpty() && this.field.hasRemoteValue()) {
                Button button = new Button(this.context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    button.setAllCaps(true);
                }
                this.form.bindTextView(button);
                button.setText("Download");
                this.field.applyTags(button, "download_button");
                button.setOnClickListener(this.form);
                applyTextStyleById(button, this.field.getFieldFontSpecId());
                layout.addView(button, params);
            }
            bind(layout);
            return layout;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled or failed result from the camera, the picker or
        // the location screen is ignored. All three use this field's view id as the request code.
        if (resultCode == Activity.RESULT_OK) {
            // There are three branches. With location capture disabled, a single import runs with
            // isCapture true. With location capture enabled, the first result (camera or picker)
            // has no location extra: the image is imported with isCapture false and the location
            // screen is started under the same request code. When that screen returns with a
            // location extra, LocationImageTask stamps the location. Tasks started with execute()
            // run one after another on AsyncTask's serial executor from API 11, so the import's
            // background work comes before the stamping.
            if (!isLocationCaptureEnabled()) {
                new PickImageTask(data, true).execute(new Void[0]);
            } else if (LocationCaptureActivity.hasLocationExtra(data)) {
                new LocationImageTask(data).execute(new Void[0]);
            } else {
                // Import the image first, then ask for the location to stamp onto it
                new PickImageTask(data,  false).execute(new Void[0]);
                Intent intent = LocationCaptureActivity.createIntent(this.context);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLocationCheckMandatory", false);
                bundle.putBoolean("showDialog", true);
                bundle.putBoolean("captureSelfie", false);
                intent.putExtras(bundle);
                this.form.getActivity().startActivityForResult(intent, this.field.getViewId());
            }
        }
    }

    /**
     * Any single denial stops the flow with a toast. An empty result array also stops it, with a
     * different toast. After a full grant, capture is retried only when form.getUserName() equals
     * "capture_button", ignoring case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String message;
        if (grantResults.length != 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    message = "App needs the requested permissions to continue.";
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if ("capture_button".equalsIgnoreCase(this.form.getUserName())) {
                captureImage();
            }
        } else {
            message = "Permissions denied. Cannot continue.";
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super.bind runs before the null check. The buttons are cast from tag lookups, so the
     * hasChanges branch expects the four-button layout built by createView.
     */
    @Override
    public void bind(View view) {
        super.bind(view);
        if (view == null) return;

        if (this.form.hasChanges()) {
            Button captureButton = (Button) view.findViewWithTag("capture_button");
            Button pickButton = (Button) view.findViewWithTag("pick_button");
            Button viewButton = (Button) view.findViewWithTag("view_button");
            Button deleteButton = (Button) view.findViewWithTag("delete_button");
            // The media path is refreshed before isValueEmpty and isLocalValueEmpty are read
            // below. This happens only while the view button still reads Download, meaning the
            // file was not local at the last bind.
            if ((this.field.isLocalValueEmpty()) && ("Download".equalsIgnoreCase(getTextValue(viewButton)))) {
                refreshMediaPath();
            }
            // With no value, capture is shown, and pick is shown only when picking from the
            // gallery is allowed. With a value, view and delete are shown. The view button is
            // labelled Download when the value is not local, and onBound reads that label back to
            // decide the action.
            if (this.field.isValueEmpty()) {
                captureButton.setVisibility(View.VISIBLE);
                int i = pickButton.VISIBLE;
                if (!this.field.canPickFromGallery()) {
                    i = pickButton.GONE;
                }
                pickButton.setVisibility(i);
                viewButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                captureButton.setVisibility(View.GONE);
                pickButton.setVisibility(View.GONE);
                viewButton.setText(this.field.isLocalValueEmpty() ? "Download" : "VIEW");
                viewButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
            this.form.setViewEnabled(captureButton, this.field.isEditable());
            this.form.setViewEnabled(pickButton, this.field.isEditable());
            // The view button stays enabled even when the field is not editable, so a read-only
            // image can still be viewed or downloaded.
            this.form.setViewEnabled(viewButton, true);
            this.form.setViewEnabled(deleteButton, this.field.isEditable());
        } else {
            updatePreview((ImageView) view.findViewWithTag("image_view"));

            updateButtonVisibility((Button) view.findViewWithTag("download_button"));
        }
    }

    /**
     * Clicks are dispatched by view tag, ignoring case. For view_button the current label chooses
     * between downloading and viewing, so the text set in bind also acts as state.
     */
    @Override
    public void onBound(View view) {
        super.onBound(view);
        String tag = (String) view.getTag();

        if ("capture_button".equalsIgnoreCase(tag)) {
            captureImage();
        } else if ("pick_button".equalsIgnoreCase(tag)) {
            pickImage();
        } else if ("view_button".equalsIgnoreCase(tag)) {
            if ("Download".equalsIgnoreCase(getTextValue(view))) {
                startDownload();
            } else {
                viewImage();
            }
        } else if ("image_view".equalsIgnoreCase(tag)) {
            viewImage();
        } else if ("delete_button".equalsIgnoreCase(tag)) {
            deleteMediaFile();
        } else if ("download_button".equalsIgnoreCase(tag)) {
            startDownload();
        }
    }
}
