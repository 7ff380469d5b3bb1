/*
 * A form field for attaching a video, built as a row of capture, pick, play and delete buttons
 * whose visibility bind sets from the item's value state. Clicks reach onBound, which routes on
 * the clicked view's tag to capture, pick, playback, download or delete. Capture and pick both
 * first store a new proposed file path on the item and save it, then start an activity with the
 * item's view id as request code. onActivityResult copies the returned content into that proposed
 * path and rebinds. Missing runtime permissions are requested with the same view id, and
 * onRequestPermissionsResult restarts capture once every permission is granted.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;

public class VideoField extends MediaFieldBase {
    private final FormHost host;
    private final FormItem item;

    public VideoField(Context anchor, FormHost loader, FormItem item) {
        super(anchor, loader, item);
        host = loader;
        this.item = item;
    }

    /**
     * Remembers which button asked for the permissions and requests camera and storage
     * permissions at runtime.
     */
    private void requestMediaPermissions(String pressedButton) {
        host.showMessage(pressedButton);
        String[] permissions;
        // READ_EXTERNAL_STORAGE is only requested from API 16 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        // The item's view id is the request code here, the same code the capture and pick intents
        // use.
        ActivityCompat.requestPermissions(host.getActivity(),
                permissions, item.getViewId());
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, copies that file
     * to the proposed media path, stores that path and the MIME type on the item, clears its error
     * and saves it. It returns false for a null URI, a non-content scheme, an empty path or any
     * exception, including an empty result whose getString throws.
     */
    private boolean handleContentUri(Uri uri) {
        if (uri == null) return false;
        if (!"content".equals(uri.getScheme())) return false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.MIME_TYPE}, null, null, null);

            cursor.moveToFirst();

            String path = cursor.getString(0);
            if (TextUtils.isEmpty(path)) return false;
            AppUtils.copyFile(context, path,
                    item.getProposedMediaPath());
            // The local value points at the copy rather than the source file, so playback later
            // reads the copied file.
            item.setLocalValue(item.getProposedMediaPath());
            item.setMimeType(cursor.getString(1));
            item.setError((String) null);
            item.insert(host.getDatabase());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every return path, including the early false for an empty path.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Permissions are requested only when some are missing and AppUtils.permissionsNotRequired()
     * is false. In that case the method returns, and capture resumes from
     * onRequestPermissionsResult. An unmounted storage check ends the method with no message.
     */
    private void startCapture() {
        if (!AppUtils.hasPermissions(
                EffortProvider.REQUIRED_PERMISSIONS, context) && !AppUtils.permissionsNotRequired()) {
            requestMediaPermissions("capture_button");
            return;
        }
        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        launchCamera();
    }

    /**
     * Builds the target as <external storage>/<app name>/vid-<timestamp>.3gp and creates the
     * parent directory if needed. The item is marked captured, gets the path, and is saved before
     * any external activity starts. Picking also goes through here, so a picked video is marked
     * captured too.
     */
    private void prepareVideoFile() {
        String videoPath = Environment.getExternalStorageDirectory()
                + "/" + context.getString(R.string.app_name)
                + "/vid-" + AppUtils.getTimestamp() + ".3gp";
        /**
         * make sure the destination directory exists
         */
        File path = new File(videoPath);
        File dir = new File(path.getParent());
        if (!dir.exists()) dir.mkdirs();
        item.setCaptured(true);
        item.setProposedMediaPath(videoPath);
        item.insert(host.getDatabase());
    }

    private void launchCamera() {
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        prepareVideoFile();
        /**
         * set up the intent to capture the video
         */
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The result's data URI is what onActivityResult copies into the proposed path prepared
        // above.
        host.getActivity().startActivityForResult(intent, item.getViewId());
    }

    private void pickVideo() {
        AppUtils.allowFileUriExposure(host.getApplicationContext());
        prepareVideoFile();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        host.getActivity().startActivityForResult(
                Intent.createChooser(intent, "Pick video from"), item.getViewId());
    }

    /**
     * Shows a toast when there is no local value or the file is missing. Otherwise it opens the
     * file in an external viewer with the item's MIME type.
     */
    private void playVideo() {
        String errorMsg;
        if (item.isLocalValueEmpty()) {
            errorMsg = "Oops! There is no video to view.";
        } else {
            File file = new File(item.getLocalValue());
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri;
                // Below API 24 a plain file URI is passed. From API 24 on, a FileProvider content
                // URI with grant flags is used, because passing file URIs to other apps throws
                // FileUriExposedException there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = FileProvider.getUriForFile(context,
                            "in.dorsanex.effortaeoncredit.fileprovider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                intent.setDataAndType(uri, item.getMimeType());
                // Checking for a handling activity first avoids an ActivityNotFoundException and
                // shows a toast instead.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    errorMsg = "Oops! No app found to view videos.";
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                }
                // Returning here keeps the shared toast at the end for the no-value and
                // missing-file cases only.
                return;
            } else {
                errorMsg = "Oops! There is no video at "
                        + item.getLocalValue() + ".";

            }
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public View createView() {
        LinearLayout container = new LinearLayout(context);
        item.applyTags(container, "video_field_layout");
        LinearLayout.LayoutParams params;
        // While the host is loading, each button gets weight 0.5 in a horizontal row, so two
        // visible buttons each take half the width. Otherwise the buttons stack vertically at full
        // width.
        if (host.isLoading()) {
            params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
            container.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setOrientation(LinearLayout.VERTICAL);
        }
        addActionButton(container, params, "capture_button", "CAPTURE");
        addActionButton(container, params, "pick_button", "PICK");
        addActionButton(container, params, "play_button", "PLAY");
        addActionButton(container, params, "delete_button", "DELETE");
        // Binding right away applies the initial button visibility before the view is returned.
        bind(container);
        return container;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. The proposed path stays recorded on the item,
        // but no local value is set.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                Toast.makeText(context, "No file found at " + item
                        .getProposedMediaPath(), Toast.LENGTH_LONG).show();
            } else if (handleContentUri(data.getData())) {
                /**
                 * We successfully copied stuff into our local file, update UI
                 */
                bind(host.getItemView(item));
            } else {
                Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty results array, as for an interrupted request, is treated as a denial.
        if (grantResults.length == 0 ) {
            Toast.makeText(context,
                    "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
        } else {
            for (int r : grantResults) {
                // A single denied permission stops the loop, so capture runs only when every
                // permission is granted.
                if (r == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context,
                            "App needs the requested permissions to continue."
                            , Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Capture restarts only when host.getUserName() equals "capture_button", ignoring
            // case.
            if ("capture_button".equalsIgnoreCase(host.getUserName())) {
                startCapture();
            }
        }
    }

    @Override
    public void bind(View view) {
        super.bind(view);
        if (view == null) return;
        Button captureButton = (Button) view.findViewWithTag("capture_button");
        Button pickButton = (Button) view.findViewWithTag("pick_button");
        Button playButton = (Button) view.findViewWithTag("play_button");
        Button deleteButton = (Button) view.findViewWithTag("delete_button");
        // A play button labelled Download with still no local copy triggers refreshMediaPath
        // before the visibility is recomputed.
        if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getTextValue(playButton))) {
            refreshMediaPath();
        }
        // With no value, capture and pick appear only while the host has changes, and pick also
        // needs canPickFromGallery. With a value, play is always visible and reads Download until
        // a local copy exists, and delete needs host changes.
        if (item.isValueEmpty()) {
            if (host.hasChanges()) {
                captureButton.setVisibility(View.VISIBLE);
                pickButton.setVisibility(item.canPickFromGallery() ? View.VISIBLE : View.GONE);
            } else {
                captureButton.setVisibility(View.GONE);
                pickButton.setVisibility(View.GONE);
            }
            playButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            captureButton.setVisibility(View.GONE);
            pickButton.setVisibility(View.GONE);
            playButton.setText(item.isLocalValueEmpty() ? "Download" : "PLAY");
            playButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(host.hasChanges() ? View.VISIBLE : View.GONE);
        }
        // The enabled state is set apart from visibility. Play stays enabled even for non-editable
        // items, so existing videos can always be viewed or downloaded.
        host.setViewEnabled(captureButton, item.isEditable());
        host.setViewEnabled(pickButton, item.isEditable());
        host.setViewEnabled(playButton, true);
        host.setViewEnabled(deleteButton, item.isEditable());
    }

    @Override
    public void onBound(View view) {
        super.onBound(view);
        // The clicked view's tag selects the action. A play button labelled Download downloads
        // instead of playing.
        String buttonId = (String) view.getTag();
        if ("capture_button".equalsIgnoreCase(buttonId)) {
            startCapture();
        } else if ("pick_button".equalsIgnoreCase(buttonId)) {
            pickVideo();
        } else if ("play_button".equalsIgnoreCase(buttonId)) {
            if ("Download".equalsIgnoreCase(getTextValue(view))) {
                startDownload();
            } else {
                playVideo();
            }
        } else if ("delete_button".equalsIgnoreCase(buttonId)) {
            deleteMediaFile();
        } else if ("download_button".equalsIgnoreCase(buttonId)) {
            startDownload();
        }
    }
}
