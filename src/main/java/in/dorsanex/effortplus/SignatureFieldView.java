/*
 * Implements a form widget for a signature image in two layouts: an editable one with capture,
 * pick, view and delete buttons whose visibility bind sets from the item's value, and a read-only
 * one with an image and an optional download button. Capture and pick first save a timestamped
 * proposed path on the item, then start an activity using the item's view id as the request code.
 * When the result arrives, ImageTask moves or copies the image to that path, makes it the local
 * value and post-processes the file. With location capture on, a second round starts
 * LocationCaptureActivity, and LocationTask stamps the returned location onto the same file. Both
 * tasks finish on the UI thread by rebinding the view and calling saveValue.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;

/**
 * Signature widget.
 */

public class SignatureFieldView extends MediaFieldBase {

  /**
   * The same host and item given to MediaFieldBase; the item carries the proposed path, local and
   * remote values, MIME type and orientation that every step here reads and writes.
   */
  private final FormHost host;
  private final FormItem item;

  public SignatureFieldView(Context c, FormHost f, FormItem i) {
    super(c, f, i);
    host = f;
    item = i;
  }

  /**
   * {@inheritDoc}
   */

  @Override
  protected void onActivityResult(final int request, final int result, final Intent intent) {
    // Only successful results are handled; after a cancel, the captured flag and proposed path
    // saved before the launch stay in the database unchanged.
    if (result == Activity.RESULT_OK) {
      // With location capture on, results arrive in two rounds under the same request code: a
      // result without the location extra is treated as the image and processed, then the location
      // screen is started; its result returns here carrying the extra and goes to LocationTask.
      if (isLocationCaptureEnabled()) {
        // Location is already set.
        if (LocationCaptureActivity.hasLocationExtra(intent)) {
          new LocationTask(intent).execute();
        } else {
          // capture is passed as false so no proof watermark is drawn in this round; LocationTask
          // later draws the watermark with the location text.
          new ImageTask(intent, false).execute();
          Intent locationIntent = LocationCaptureActivity.createIntent(context);
          Bundle bundle = new Bundle();
          // Extras asking LocationCaptureActivity not to make the location check mandatory, to
          // show its dialog and to skip a selfie.
          bundle.putBoolean("isLocationCheckMandatory", false);
          bundle.putBoolean("showDialog", true);
          bundle.putBoolean("captureSelfie", false);
          locationIntent.putExtras(bundle);
          // Uses the same request code as the capture and pick launches, so the location result is
          // reported against this field too.
          host.getActivity().startActivityForResult(locationIntent, item.getViewId());
        }
      } else {
        // capture is true here, so saveSignatureImage adds the proof watermark without location
        // text.
        new ImageTask(intent, true).execute();
      }
    }
  }

  /**
   * Processes the activity result and adds the location stamp to the
   * optional watermark.
   */

  private class LocationTask extends AsyncTask<Void, String, Void> {
    private Intent intent;
    private ProgressDialog progressDialog;

    public LocationTask(Intent intent) {
      this.intent = intent;
      // The dialog is built on the current activity and is not cancelable, so it stays up until
      // onPostExecute dismisses it.
      progressDialog = new ProgressDialog(host.getActivity());
      progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setMessage("Processing image...");
      // Registered with the host as well as shown; onPostExecute removes it from both.
      host.showDialog(progressDialog);
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... args) {
      // doInBackground runs off the UI thread, so each failure toast is posted through
      // runOnUiThread; error code 1 means a null intent, 2 a missing location extra, and 3 an
      // extra that yields a null location.
      if (intent == null) {
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context, "Did not get location (error code 1).", Toast.LENGTH_LONG).show();
          }
        });
        return null;
      }

      if (!LocationCaptureActivity.hasLocationExtra(intent)) {
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context, "Did not get location (error code 2).", Toast.LENGTH_LONG).show();
          }
        });
        return null;
      }
      CheckInLocation location = LocationCaptureActivity.getLocationExtra(intent);
      if (location == null) {
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context, "Did not get location (error code 3).", Toast.LENGTH_LONG).show();
          }
        });
        return null;
      }
      location.setLocationType(11);
      // The image file is the local value set by the earlier ImageTask round through
      // clearSelection; the formatted location becomes the watermark text.
      String text = formatLocation(location.getLocation());
      final String fileName = item.getLocalValue();
      Bitmap bitmap = AppUtils.decodeBitmap(fileName, context);
      // The watermark is drawn only when the file decodes and location capture is still enabled;
      // every other case falls through to the toast below.
      if (bitmap != null && isLocationCaptureEnabled()) {
        // Passes the same file name with the location text and the orientation that ImageTask
        // stored on the item.
        AppUtils.addWatermark(
          bitmap, host.getApplicationContext(), fileName, true, text,
          4, item.getOrientationValue());
        return null;
      }
      host.getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(context, "Bitmap is null: " + fileName, Toast.LENGTH_SHORT).show();
        }

      });
      return null;
    }

    @Override
    protected void onPostExecute(Void x) {
      // Runs on the UI thread: the field's current view is rebound first so buttons and image
      // reflect the processed file, then the dialog is dismissed, then the value is saved.
      bind(host.getItemView(item));

      if (progressDialog.isShowing()) {
        // The dialog's context wraps the activity it was built on; it is dismissed only when that
        // activity is still the host's current one, so a dialog tied to an activity instance the
        // host no longer returns is left alone.
        Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
        if (host.getActivity() == context) {
          progressDialog.dismiss();
          host.dismissDialog(progressDialog);
        }
      }

      // Saving comes after all file work in doInBackground has finished.
      saveValue();
    }

    @Override
    protected void onProgressUpdate(String... msg) {
      progressDialog.setMessage(msg[0]);
    }
  }

  /**
   * Gets the image from the file system and process it.
   */

  private class ImageTask extends AsyncTask<Void, String, Void> {
    private Intent intent;
    private ProgressDialog progressDialog;
    /**
     * Whether saveSignatureImage draws the proof watermark; false when a later LocationTask will
     * draw it with location text.
     */
    private Boolean capture;

    public ImageTask(Intent intent, Boolean capture) {
      this.intent = intent;
      progressDialog = new ProgressDialog(host.getActivity());
      progressDialog.setCancelable(false);
      this.capture = capture;
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setMessage("Processing image...");
      host.showDialog(progressDialog);
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... args) {
      // Orientation is stored on the item first because both watermark calls read it back; it
      // defaults to portrait when the result has no orientation extra.
      applyOrientation(intent);

      // A file already at the proposed path wins, since the capture launch asks for output there;
      // only otherwise is the result's content URI copied to that path, which is the usual route
      // for a pick.
      if (restoreSavedFile()) {
        saveSignatureImage(capture);
        return null;
      }
      // With no intent there is nothing to copy; the toast names the path where a file was
      // expected.
      if (intent == null) {
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context,
              "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
          }
        });
        return null;
      }
      Uri uri = intent.getData();
      if (handleContentUri(uri)) {
        saveSignatureImage(capture);
        return null;
      }
      // Reached when the URI is null, not a content URI, has no file path, or the lookup or copy
      // throws.
      host.getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
        }
      });

      return null;
    }

    @Override
    protected void onPostExecute(Void x) {
      // Same closing sequence as LocationTask: rebind, dismiss the dialog if it belongs to the
      // current activity, then save.
      bind(host.getItemView(item));

      if (progressDialog.isShowing()) {
        Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
        if (host.getActivity() == context) {
          progressDialog.dismiss();
          host.dismissDialog(progressDialog);
        }
      }

      saveValue();
    }

    @Override
    protected void onProgressUpdate(String... msg) {
      progressDialog.setMessage(msg[0]);
    }
  }

  private void applyOrientation(Intent intent) {
    String orientation = "portrait";
    if (intent != null && intent.hasExtra("orientation")) {
      Bundle extras = intent.getExtras();
      // extras is non-null here because hasExtra just returned true.
      orientation = extras.getString("orientation");
    }
    item.setOrientation(orientation);
  }

  /**
   * Provides a download button if a file is not present locally.
   *
   * @param v   a button
   */

  private void updateDownloadButton(Button v) {
    // refreshMediaPath runs before the local value is read; the button is visible only while that
    // value is empty.
    if (v != null) {
      refreshMediaPath();
      v.setVisibility(item.isLocalValueEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Provides a view of the image if a file is present locally.
   *
   * @param v   an image view
   */

  private void showSignatureImage(ImageView v) {
    // With a local value the decoded bitmap is set and the view shown, even if decoding returned
    // null; without one the image is cleared and the view hidden.
    if (v != null) {
      refreshMediaPath();
      int visibility = View.GONE;
      if (item.hasLocalValue()) {
        Bitmap b = AppUtils.decodeBitmap(item.getLocalValue(), context);
        v.setImageBitmap(b);
        visibility = View.VISIBLE;
      } else {
        v.setImageBitmap(null);
      }
      v.setVisibility(visibility);
    }
  }



  /**
   * Compresses the file if the app is set to do that, adds a watermark if
   * requested and limits the file size if the field asks for it.
   */

  private void saveSignatureImage(Boolean capture) {

    // Nothing to process until clearSelection has set the local value. The steps run normalize,
    // optional compress, optional watermark, optional size limit, so the limit applies to the file
    // after every earlier rewrite.
    if (item.isLocalValueEmpty()) {
      return;
    }
    final String fileName = item.getLocalValue();
    AppUtils.normalizeImage(fileName, context);
    if (isCompressionEnabled()) {
      AppUtils.compressImage(fileName, context);
    }
    // When the proof watermark is on, a file that fails to decode stops processing here, so the
    // size limit is skipped as well.
    if (isProofWatermarkEnabled()) {
      Bitmap bitmap = AppUtils.decodeBitmap(fileName, host.getApplicationContext());
      if (bitmap == null) {
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(context, "Bitmap is null: " + fileName, Toast.LENGTH_SHORT).show();
          }

        });
        return;

      }
      if (capture) {
        AppUtils.addWatermark(
          bitmap, host.getApplicationContext(), fileName, false, null,
          4, item.getOrientationValue());
      }
    }
    if (Boolean.TRUE.equals(item.getFieldSpec(host).getImageSizeEnabled())) {
      // The spec's image size is scaled by 1024 before being passed, e.g. a value of 200 becomes a
      // limit of 204800.
      AppUtils.limitImageSize(context, fileName, item.getFieldSpec(host).getImageSize().intValue() * 1024);
    }
  }

  /**
   * Requests permissions to capture a signature.
   */
  private void requestPermissions(String userName) {
    // The tag passed here matters: onRequestPermissionsResult resumes capture only when
    // host.getUserName() equals "capture_button".
    host.showMessage(userName);
    String[] permissions;
    // READ_EXTERNAL_STORAGE exists only from API 16 (Jelly Bean), so older versions request camera
    // and write access alone.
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
    // The item's view id is the request code, as for the activity launches.
    ActivityCompat.requestPermissions(
      host.getActivity(), permissions, item.getViewId());
  }

  /**
   * Shows a dialog for consent.
   *
   * @param msg     consent message
   * @param action  appropriate action
   */
  private void showConsentDialog(final String msg, final String action) {
    // The consent text is HTML-unescaped and wrapped in a minimal html document before the WebView
    // loads it.
    String x = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(msg);
    String y = "<html><body>" + x + "</body></html>";
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog);
    dialog.setCancelable(true);
    //noinspection ConstantConditions
    Button accept = (Button) dialog.findViewById(R.id.buttonAccept);
    accept.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        dialog.dismiss();
        // Any action other than "CAPTURE" opens the picker; onBound passes only "CAPTURE" or
        // "PICK".
        if (action.equals("CAPTURE")) {
          captureSignature();
        } else {
          launchImagePicker();
        }
      }
    });
    //noinspection ConstantConditions
    Button decline = (Button) dialog.findViewById(R.id.buttonDecline);
    decline.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    WebView wb = (WebView) dialog.findViewById(R.id.wb_webview);
    wb.setScrollbarFadingEnabled(false);
    wb.setHorizontalScrollBarEnabled(false);
    wb.getSettings().setJavaScriptEnabled(true);
    wb.getSettings().setUserAgentString("AndroidWebView");
    wb.clearCache(true);
    wb.loadData(y, "text/html", "UTF-8");

    dialog.show();
  }

  /**
   * Resolves a content URI to a file path via the MediaStore DATA column, copies that file to the
   * proposed media path, takes the MIME type from the second column, and makes the copy the local
   * value. Returns false for a null or non-content URI, an empty path, or any exception such as a
   * null cursor or an empty result; the cursor is closed in every case.
   */
  private boolean handleContentUri(Uri uri) {
    if (uri == null) {
      return false;
    }
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      return false;
    }
    Cursor c = null;
    try {
      c = context.getContentResolver().query(
        uri, new String[] { MediaStore.Images.Media.DATA, "mime_type" }, null, null, null);
      c.moveToFirst();
      String path = c.getString(0);
      if (TextUtils.isEmpty(path)) {
        return false;
      }
      AppUtils.copyFile(context, path, item.getProposedMediaPath());

      // Get the MIME type.
      item.setMimeType(c.getString(1));
      clearSelection();
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Invoke signature capture activity.
   */
  private void captureSignature() {
    // The permission request is skipped when the camera permissions are held or AppUtils reports
    // they are not required; after a request, capture resumes from onRequestPermissionsResult.
    if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)
      && !AppUtils.permissionsNotRequired()) {
      requestPermissions("capture_button");
      return;
    }
    // Capture is abandoned when AppUtils reports external storage is not mounted.
    if (!AppUtils.isStorageMounted(context, true)) {
      return;
    }
    launchSignatureCapture();
  }

  private void launchSignatureCapture() {
    AppUtils.allowFileUriExposure(host.getApplicationContext());

    // The output path is a timestamped PNG in a folder named after the app at the external storage
    // root; the folder is created first so the capture activity can write there.
    File picturesDirectory = Environment.getExternalStorageDirectory();
    String fileName =
      picturesDirectory + "/" + context.getString(R.string.app_name) + "/sign-" + AppUtils.getTimestamp() + ".png";
    File addressImage = new File(fileName);
    File folderName = new File(addressImage.getParent());
    if (!folderName.exists()) {
      folderName.mkdirs();
    }
    Intent intent = new Intent(context, SignatureCaptureActivity.class);
    Uri imageUri;
    // From Android N a plain file URI passed to another component throws FileUriExposedException,
    // so a FileProvider content URI with read and write grants is used; older versions get the
    // file URI directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      imageUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", addressImage);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      imageUri = Uri.fromFile(addressImage);
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    // The captured flag and proposed path are written to the database before the launch, so
    // ImageTask finds them when the result returns.
    item.setCaptured(true);
    item.setProposedMediaPath(fileName);
    item.insert(host.getDatabase());
    host.getActivity().startActivityForResult(intent, item.getViewId());
  }

  /**
   * Invoke image picker.
   */

  private void launchImagePicker() {
    // Follows the same path scheme as capture, but sets captured to false; the picked content URI
    // is later copied to this path by handleContentUri.
    AppUtils.allowFileUriExposure(host.getApplicationContext());
    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
    getContentIntent.setType("image/*");

    File picturesDirectory = Environment.getExternalStorageDirectory();
    String fileName =
      picturesDirectory + "/" + context.getString(R.string.app_name) + "/sign-" + AppUtils.getTimestamp() + ".png";
    item.setCaptured(false);
    item.setProposedMediaPath(fileName);
    item.insert(host.getDatabase());

    File addressImage = new File(fileName);

    File folderName = new File(addressImage.getParent());
    if (!folderName.exists()) {
      folderName.mkdirs();
    }
    host.getActivity().startActivityForResult(
      Intent.createChooser(getContentIntent, "Pick signature from"), item.getViewId());
  }

  /**
   * Opens the image using suitable applications.
   */

  private void viewSignature() {
    // Opens the local file in an external viewer using the stored MIME type; a toast reports a
    // missing value, a missing file or no app able to open it.
    if (item.isLocalValueEmpty()) {
      Toast.makeText(context, "Oops! There is no signature to view.", Toast.LENGTH_LONG).show();
      return;
    }
    File imageFile = new File(item.getLocalValue());
    if (!imageFile.exists()) {
      Toast.makeText(context,
        "Oops! There is no signature at " + item.getLocalValue() + ".", Toast.LENGTH_LONG).show();
      return;
    }
    Intent i = new Intent();
    i.setAction(Intent.ACTION_VIEW);
    Uri imageUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      imageUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", imageFile);
      i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      imageUri = Uri.fromFile(imageFile);
    }
    i.setDataAndType(imageUri, item.getMimeType());
    // Checking resolveActivity first avoids ActivityNotFoundException from startActivity when no
    // app handles the type.
    if (i.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(i);
    } else  {
      Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Restores the camera file if it is present on the file system.
   */

  private boolean restoreSavedFile() {
    // Used for capture results; because no cursor is involved, the MIME type is derived from the
    // proposed path instead.
    if (new File(item.getProposedMediaPath()).exists()) {
      item.setMimeType(FormItem.getMimeTypeForUrl(item.getProposedMediaPath()));
      clearSelection();
      return true;
    }
    return false;
  }

  /**
   * Sets the local value to be same as the external camera file.
   */

  private void clearSelection() {
    // Makes the proposed path the local value, clears any validation error and persists the item,
    // so bind and saveSignatureImage now see a value.
    item.setLocalValue(item.getProposedMediaPath());
    item.setError(null);
    item.insert(host.getDatabase());
  }

  /**
   * Creates a view for the signature widget.
   */

  @Override
  public View createView() {
    // Editable layout: four tagged buttons whose visibility bind sets. While host.isLoading() they
    // sit in a row with zero width and weight 0.5; bind shows at most two at a time (capture and
    // pick, or view and delete), so each visible button takes half the row. Otherwise they stack
    // vertically at full width.
    if (host.hasChanges()) {
      LinearLayout layout = new LinearLayout(context);
      item.applyTags(layout, "signature_field_layout");
      LinearLayout.LayoutParams p;
      if (host.isLoading()) {
        p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5F);
        layout.setOrientation(LinearLayout.HORIZONTAL);
      } else {
        p = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
      }
      String text;
      text = "CAPTURE";
      // onBound dispatches clicks on these tags, and bind finds the buttons by them.
      addActionButton(layout, p, "capture_button", text);
      text = "PICK";
      addActionButton(layout, p, "pick_button", text);
      text = "VIEW";
      addActionButton(layout, p, "view_button", text);
      text = "DELETE";
      addActionButton(layout, p, "delete_button", text);
      bind(layout);
      return layout;
    }

    // Read-only layout: an image of the local file plus, when needed, a download button.
    LinearLayout layout = new LinearLayout(context);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    item.applyTags(layout, "signature_field_layout");
    layout.setOrientation(LinearLayout.VERTICAL);

    ImageView imageView = new ImageView(context);
    item.applyTags(imageView, "image_view");

    if (item.hasIndirectBackgroundColorCriteria()) {
      imageView.setPadding(8, 8, 8, 8);
    }

    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    imageView.setAdjustViewBounds(true);
    // Clicks go to the host; onBound handles the "image_view" tag by opening the viewer.
    imageView.setOnClickListener(host);
    layout.addView(imageView, p);

    // A download button is added only when the file exists remotely but not locally;
    // updateDownloadButton hides it once a local value appears.
    if (item.isLocalValueEmpty() && item.hasRemoteValue()) {
      Button downloadButton = new Button(context);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        downloadButton.setAllCaps(true);
      }
      host.bindTextView(downloadButton);
      downloadButton.setText("Download");
      item.applyTags(downloadButton, "download_button");
      downloadButton.setOnClickListener(host);
      applyTextStyleById(downloadButton, item.getFieldFontSpecId());
      layout.addView(downloadButton, p);
    }
    bind(layout);
    return layout;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // An empty results array, as happens when the request is interrupted, counts as denial, as
    // does any single denied permission.
    if (results.length == 0) {
      Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
      return;
    }
    for (int result : results) {
      if (result == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
        return;
      }
    }
    if ("capture_button".equalsIgnoreCase(host.getUserName())) {
      captureSignature();
    }
  }

  /**
   * Enables or disables buttons based on conditions.
   *
   * @param widget  view of the signature widget
   */

  @Override
  public void bind(View widget) {
    // super.bind runs even for a null widget; only the work below needs the view.
    super.bind(widget);
    if (widget == null) {
      return;
    }
    if (host.hasChanges()) {
      Button captureButton = (Button) widget.findViewWithTag("capture_button");
      Button pickButton = (Button) widget.findViewWithTag("pick_button");
      Button viewButton = (Button) widget.findViewWithTag("view_button");
      Button deleteButton = (Button) widget.findViewWithTag("delete_button");
      // While the view button still reads "Download" and there is no local file, the media path is
      // refreshed before visibility is decided.
      if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getTextValue(viewButton))) {
        refreshMediaPath();
      }

      // An empty value offers capture, plus pick when the item allows gallery picks. Any value,
      // local or remote, offers view (labelled "Download" when only remote) and delete.
      if (item.isValueEmpty()) {
        captureButton.setVisibility(View.VISIBLE);
        pickButton.setVisibility(item.canPickFromGallery() ? View.VISIBLE : View.GONE);
        viewButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
      } else {
        captureButton.setVisibility(View.GONE);
        pickButton.setVisibility(View.GONE);
        //noinspection ConstantConditions
        viewButton.setText(item.isLocalValueEmpty() ? "Download" : "VIEW");
        viewButton.setVisibility(View.VISIBLE);
        //noinspection ConstantConditions
        deleteButton.setVisibility(View.VISIBLE);
      }

      // Enabled state follows item.isEditable() and is applied after visibility, whichever buttons
      // are shown.
      host.setViewEnabled(captureButton, item.isEditable());
      host.setViewEnabled(pickButton, item.isEditable());
      // View is still accessible even if not editable.
      host.setViewEnabled(viewButton, true);
      host.setViewEnabled(deleteButton, item.isEditable());
    } else {
      // Read-only layout: refresh the image and download button found by their tags.
      showSignatureImage((ImageView) widget.findViewWithTag("image_view"));
      updateDownloadButton((Button) widget.findViewWithTag("download_button"));
    }
  }

  /**
   * Invokes suitable action based on the button that is pressed.
   *
   * @param widget  view of a button
   */

  @Override
  public void onBound(View widget) {
    // Dispatches on the clicked view's tag. When the field spec has a consent message, capture and
    // pick wait for the dialog's accept button. The view button's current label chooses between
    // opening the local file and downloading.
    super.onBound(widget);

    String tag = (String) widget.getTag();
    String consentMessageString = item.getFieldSpec(host).getConsentMessage();
    if ("capture_button".equalsIgnoreCase(tag)) {
      if (TextUtils.isEmpty(consentMessageString)) {
        captureSignature();
      } else {
        showConsentDialog(consentMessageString, "CAPTURE");
      }
    } else if ("pick_button".equalsIgnoreCase(tag)) {
      if (TextUtils.isEmpty(consentMessageString)) {
        launchImagePicker();
      } else {
        showConsentDialog(consentMessageString, "PICK");
      }
    } else if ("view_button".equalsIgnoreCase(tag)) {
       if (!"Download".equalsIgnoreCase(getTextValue(widget))) {
         viewSignature();
       } else {
         startDownload();
       }
    } else if ("delete_button".equalsIgnoreCase(tag)) {
      deleteMediaFile();
    } else if ("image_view".equalsIgnoreCase(tag)) {
      viewSignature();
    } else if ("download_button".equalsIgnoreCase(tag)) {
      startDownload();
    }
  }
}
