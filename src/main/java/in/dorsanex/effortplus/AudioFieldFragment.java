/*
 * Provides an audio attachment field for a form as a row of capture, pick, play and delete buttons
 * whose visibility follows the item's value and the host's edit state. Capture first checks audio
 * permissions, then reserves a timestamped .amr path on the item, saves the item and starts
 * AudioCaptureActivity with that path as output. Pick reserves the same kind of path and opens a
 * system chooser for audio. Both use the item's view id as request code, and onActivityResult
 * either accepts a file already at the reserved path or copies the picked content there, then
 * saves and rebinds. onBound sends each button click to its action by view tag.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;

public class AudioFieldFragment extends MediaFieldBase {

    /**
     * Supplies the activity, database, edit state and view enabling used throughout this field.
     */
    private final FormHost host;
    private final FormItem item;

    public AudioFieldFragment(Context context, FormHost host, FormItem item) {
        super(context, host, item);
        this.host = host;
        this.item = item;
    }

    /**
     * The request code is the item's view id, so the permission result comes back to this field.
     * Capture resumes only if host.getUserName() reads "capture_button".
     */
    private void requestAudioPermission(String viewTag) {
        host.showMessage(viewTag);
        int currentVersion = Build.VERSION.SDK_INT;
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(host.getActivity(), permissions, item.getViewId());
    }

    private boolean importFromUri(Uri mediaUri) {
        if (mediaUri == null) return false;
        if (!"content".equals(mediaUri.getScheme())) return false;
        Cursor cursor = null;
        try {
            String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE};
            cursor = context.getContentResolver().query(mediaUri, columns, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(0);
            if (TextUtils.isEmpty(path)) return false;
            // The copy lands at the reserved path, which clearPendingFile then records as the
            // local value.
            AppUtils.copyFile(context, path, item.getProposedMediaPath());
            item.setMimeType(cursor.getString(1));
            clearPendingFile();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void startCapture() {
        // Requests permissions only when they are missing and the platform needs runtime grants;
        // otherwise it checks storage and starts recording.
        if (!AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context) && !AppUtils.permissionsNotRequired())
            requestAudioPermission("capture_button");
        else {
            if (!AppUtils.isStorageMounted(context, true))
                return;
            launchRecorder();
        }
    }

    private void launchRecorder() {
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        prepareOutputFile();
        File file = new File(item.getProposedMediaPath());
        Intent cameraIntent = new Intent(context, AudioCaptureActivity.class);
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", file);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        Activity activity = host.getActivity();
        int viewId = item.getViewId();
        // The request code is the view id, so the result is routed back to this field.
        activity.startActivityForResult(cameraIntent, viewId);
    }

    private void prepareOutputFile() {
        // A timestamp T gives <external storage>/<app name>/aud-T.amr, and the parent directory is
        // created if it is absent.
        String name = "aud-" + AppUtils.getTimestamp() + ".amr";
        String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/" + name;
        File file = new File(path);
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        item.setCaptured(true);
        item.setProposedMediaPath(path);
        // The item is saved with the reserved path before capture or pick begins, and
        // onActivityResult later reads that path back.
        item.insert(host.getDatabase());
    }

    private void launchPicker() {
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        // A path is reserved for picking too, because importFromUri copies the chosen audio to it.
        prepareOutputFile();
        Intent intentPickAudio = new Intent(Intent.ACTION_GET_CONTENT);
        intentPickAudio.setType("audio/*");
        Activity activity = host.getActivity();
        Intent chooserIntent = Intent.createChooser(intentPickAudio, "Pick audio from");
        int viewId = item.getViewId();
        activity.startActivityForResult(chooserIntent, viewId);
    }

    private void playAudio() {
        // Each failure here (no recorded value, a missing file, or no player app) shows a toast
        // instead of launching anything.
        if (item.isLocalValueEmpty()) {
            Toast.makeText(context, "Oops! There is no audio to listen.", Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(item.getLocalValue());
        if (!file.exists()) {
            Toast.makeText(context, "Oops! There is no audio at " + item.getLocalValue() + ".", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, item.getMimeType());

        // Checking resolveActivity first avoids ActivityNotFoundException when no app handles the
        // audio type.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Oops! No app found to listen to audios.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Succeeds when the recorder has written to the reserved path, and then takes the MIME type
     * from that path.
     */
    private boolean importExistingFile() {
        File file = new File(item.getProposedMediaPath());
        if (file.exists()) {
            item.setMimeType(FormItem.getMimeTypeForUrl(item.getProposedMediaPath()));
            clearPendingFile();
            return true;
        }
        return false;
    }

    /**
     * Commits the reserved path as the item's local value, clears any error and saves the item.
     */
    private void clearPendingFile() {
        item.setLocalValue(item.getProposedMediaPath());
        item.setError((String) null);
        item.insert(host.getDatabase());
    }

    @Override
    public View createView() {
        LinearLayout horizontalLayout = new LinearLayout(context);
        item.applyTags(horizontalLayout, "audio_field_layout");
        LinearLayout.LayoutParams params;

        // When the host is not loading, the buttons stack vertically at full width; otherwise they
        // share one horizontal row, each with weight 0.5.
        if (!host.isLoading()) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            horizontalLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5F);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        // These tags serve as lookup keys in bind and as dispatch keys in onBound.
        addActionButton(horizontalLayout, params, "capture_button", "CAPTURE");
        addActionButton(horizontalLayout, params, "pick_button", "PICK");
        addActionButton(horizontalLayout, params, "play_button", "PLAY");
        addActionButton(horizontalLayout, params, "delete_button", "DELETE");
        bind(horizontalLayout);
        return horizontalLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        // A file already at the reserved path takes precedence, and the returned URI is tried only
        // when no file is there.
        if (importExistingFile()) {
            bind(host.getItemView(item));
            return;
        }
        if (data == null) {
            Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
        } else if (importFromUri(data.getData()))
            bind(host.getItemView(item));
        else
            Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // An empty result array counts as denial.
        if (grantResults.length == 0) {
            Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
            return;
        }
        // A single denial stops the flow, so capture resumes only when every permission was
        // granted.
        for (int grantResult : grantResults)
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                return;
            }
        if ("capture_button".equalsIgnoreCase(host.getUserName()))
            startCapture();
    }

    @Override
    public void bind(View view) {
        super.bind(view);
        if (view == null) return;
        Button captureButton = (Button) view.findViewWithTag("capture_button");
        Button pickButton = (Button) view.findViewWithTag("pick_button");
        Button playButton = (Button) view.findViewWithTag("play_button");
        Button deleteButton = (Button) view.findViewWithTag("delete_button");
        // If there is still no local file and the play button reads "Download", the media path is
        // refreshed first.
        if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getTextValue(playButton)))
            refreshMediaPath();

        // With no value, capture and pick show only while the host has changes, and pick also
        // needs canPickFromGallery. With a value, play shows, labelled "Download" when no local
        // file exists, and delete shows only while the host has changes.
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
        host.setViewEnabled(captureButton, item.isEditable());
        host.setViewEnabled(pickButton, item.isEditable());
        // Play stays enabled even for non-editable items, so existing audio can still be heard or
        // downloaded.
        host.setViewEnabled(playButton, true);
        host.setViewEnabled(deleteButton, item.isEditable());
    }

    @Override
    public void onBound(View v) {
        super.onBound(v);
        String viewTag = (String) v.getTag();
        if ("capture_button".equalsIgnoreCase(viewTag))
            startCapture();
        else if ("pick_button".equalsIgnoreCase(viewTag))
            launchPicker();
        else if ("play_button".equalsIgnoreCase(viewTag)) {
            // The button's current label decides whether to play the local file or download it.
            if (!"Download".equalsIgnoreCase(getTextValue(v)))
                playAudio();
            else
                startDownload();
        } else if ("delete_button".equalsIgnoreCase(viewTag))
            deleteMediaFile();
        else if ("download_button".equalsIgnoreCase(viewTag))
            startDownload();
    }
}
