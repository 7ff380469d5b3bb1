/*
 * Renders a form field for attaching a document as a row of pick, download/view and delete
 * buttons, and handles the pick flow. createView builds the buttons and calls bind, which sets
 * their visibility and labels from the FormItem's value and local value. A tap reaches onBound,
 * which dispatches on the button tag and, for the middle button, on its current label.
 * pickDocument opens a chooser, and the result comes back through onActivityResult to
 * acceptPickedUri. That method checks the scheme and size, stores the path and MIME type on the
 * item and inserts it, after which bind refreshes the row.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;

import java.io.File;

public class DocumentField extends MediaFieldBase {
    // Cleared when the picked file exceeds the size limit; that case shows its own message.
    private boolean sizeOk = true;

    /**
     * Host form: supplies the loading and changes flags, the database, the activity that starts
     * the chooser and the item's current view.
     */
    private final FormHost parent;
    /**
     * Form entry being edited: holds the value, local file path, MIME type and field spec that the
     * size check reads.
     */
    private final FormItem item;

    public DocumentField(Context context, FormHost parent, FormItem item) {
        super(context, parent, item);
        this.parent = parent;
        this.item = item;
    }

    @Override
    public View createView() {
        LinearLayout layout = new LinearLayout(context);
        item.applyTags(layout, "docuemnt_field_layout");

        int singleWeight;
        LinearLayout.LayoutParams mainParams;
        // While the host is loading, the three buttons share one horizontal row, each with zero
        // width and weight 0.5, so they split the width equally; otherwise they stack vertically
        // at full width. singleWeight holds a size constant, WRAP_CONTENT or MATCH_PARENT, not a
        // weight.
        if (parent.isLoading()) {
            singleWeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            mainParams = new LinearLayout.LayoutParams(0, singleWeight, (float) 0.5);
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            singleWeight = ViewGroup.LayoutParams.MATCH_PARENT;
            mainParams = new LinearLayout.LayoutParams(singleWeight, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
        }

        // bind and onBound find and dispatch the buttons by these tags, so the tags must stay in
        // step with them; both methods also read back the Download label.
        addActionButton(layout, mainParams, "pick_button", "PICK");
        addActionButton(layout, mainParams, "download_button", "Download");
        addActionButton(layout, mainParams, "delete_button", "DELETE");
        // bind runs before the return so the new row starts with the right buttons for the item's
        // current value.
        bind(layout);
        return layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored without a message; requestCode is not checked, so
        // any OK result delivered here is treated as a document pick.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The message shows the proposed media path already held by the item, because nothing was
        // picked.
        if (data == null) {
            Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reset for each result so that an earlier oversize pick cannot hide the generic failure
        // message below.
        sizeOk = true;
        Uri uri = data.getData();

        // On success the host's current view for this item is rebound, so pick gives way to VIEW
        // and delete. After a size failure acceptPickedUri has already shown its own message, so
        // only other failures get the string-resource message.
        if (acceptPickedUri(uri)) {
            bind(parent.getItemView(item));
        } else if (sizeOk) {
            Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only shows messages; requestCode and permissions are not read. An empty result array
        // shows the denial text, any denied entry shows the needs-permissions text, and all
        // granted shows nothing and does not restart the pick.
        String message = "Permissions denied. Cannot continue.";
        if (grantResults.length != 0) {
            message = "App needs the requested permissions to continue.";
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Returns true only after the path, MIME type and size are read, the size fits the limit, and
     * the item is updated and inserted. A null URI, a scheme other than content or file, an empty
     * path, an oversize file and any exception all return false.
     */
    private boolean acceptPickedUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();

        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            return false;
        }

        String filePath = "";
        String mimeType = "";
        long length = 0;

        Cursor cursor = null;

        try {
            // For content URIs the provider's DATA, MIME_TYPE and SIZE columns are read from the
            // first row. A null cursor, an empty cursor or a non-numeric size throws and lands in
            // the catch below, which returns false with sizeOk still true.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String[] querySpec = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};
                ContentResolver resolver = context.getContentResolver();

                cursor = resolver.query(uri, querySpec, null, null, null);
                cursor.moveToFirst();
                // Resolve the path ourselves when the data column is empty.
                if (cursor.getString(0) == null || cursor.getString(0).isEmpty()) {
                    filePath = AppUtils.getFilePath(context, uri);
                } else {
                    filePath = cursor.getString(0);
                }
                mimeType = cursor.getString(1);
                length = Long.parseLong(cursor.getString(2));
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filePath = AppUtils.getFilePath(context, uri);
                File pickedFile = new File(uri.getPath());
                length = pickedFile.length();
                mimeType = AppUtils.getMimeType(Uri.fromFile(pickedFile).toString());
            }

            if (TextUtils.isEmpty(filePath)) {
                return false;
            }
            // Limit from the field spec in KB, otherwise 10 MB.
            long maxSize = item.getFieldSpec(parent).getImageSizeEnabled() ? (item.getFieldSpec(parent).getImageSize() * 1024) : 10485760L;
            // A file of exactly the limit passes. With an image size of 2048 KB the limit is 2048
            // * 1024 = 2,097,152 bytes; without the spec flag, 10485760 is 10 * 1024 * 1024.
            if (length <= maxSize) {
                item.setProposedMediaPath(filePath);
                // The local value is copied from the path just set, so bind then treats the file
                // as present locally and labels the button VIEW.
                item.setLocalValue(item.getProposedMediaPath());
                item.setMimeType(mimeType);
                item.setError(null);
                item.insert(parent.getDatabase());
            } else {
                Toast.makeText(context, "File size is more than acceptable size limit.", Toast.LENGTH_LONG).show();
                sizeOk = false;
                return false;
            }

            return true;
        } catch (Exception ex) {
            // Returns false without a message here, so onActivityResult shows the string-resource
            // message instead.
            return false;
        } finally {
            // Only the content branch opens a cursor, and it is closed on every exit, including
            // the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void bind(View view) {
        // super.bind runs before the null check, so the base class also receives a null view.
        super.bind(view);

        if (view == null) {
            return;
        }

        Button pickButton = (Button) view.findViewWithTag("pick_button");
        Button downloadButton = (Button) view.findViewWithTag("download_button");
        Button deleteButton = (Button) view.findViewWithTag("delete_button");

        // With no local file and the button still labelled Download, refreshMediaPath runs before
        // the checks below read the item again.
        if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getTextValue(downloadButton))) {
            refreshMediaPath();
        }

        // No value: only the pick button can show, and only while the host reports changes;
        // download and delete stay hidden.
        if (item.isValueEmpty()) {
            if (parent.hasChanges()) {
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setVisibility(View.GONE);
            }
            downloadButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            // With a value, the middle button reads Download when no local file is recorded and
            // VIEW otherwise; onBound uses this label to decide what a tap does.
            pickButton.setVisibility(View.GONE);
            if (item.isLocalValueEmpty()) {
                downloadButton.setText("Download");
            } else {
                String filePath = item.getLocalValue();
                File file = new File(filePath);
                String fileName = file.getName();
                downloadButton.setText("VIEW");

                LinearLayout linearLayout = (LinearLayout) downloadButton.getParent();
                try {
                    // For items of type 33 that have a local file, the view whose id is
                    // getViewId() + getType() is removed from the button's parent; a failure there
                    // is only printed.
                    if (item.getType() != null && item.getType() == 33) {
                        View progressBar = linearLayout.findViewById(item.getViewId() + item.getType());
                        linearLayout.removeView(progressBar);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            downloadButton.setVisibility(View.VISIBLE);
            // Delete, like pick, appears only while the host reports changes.
            deleteButton.setVisibility(parent.hasChanges() ? View.VISIBLE : View.GONE);
        }

        // Download is always enabled, so a non-editable item can still be fetched or viewed; pick
        // and delete follow isEditable.
        parent.setViewEnabled(pickButton, item.isEditable());
        parent.setViewEnabled(downloadButton, true);
        parent.setViewEnabled(deleteButton, item.isEditable());
    }

    @Override
    public void onBound(View view) {
        super.onBound(view);

        String tag = (String) view.getTag();
        if ("pick_button".equalsIgnoreCase(tag)) {
            pickDocument();
        } else if ("delete_button".equalsIgnoreCase(tag)) {
            deleteMediaFile();
        } else if ("download_button".equalsIgnoreCase(tag)) {
            // findViewWithTag matches the view itself when its own tag equals the argument, so
            // this is the tapped button; its label, set by bind, chooses between downloading and
            // viewing.
            Button downloadButton = (Button) view.findViewWithTag("download_button");
            if (downloadButton.getText().toString().equalsIgnoreCase("Download")) {
                startDownload();
            } else if (downloadButton.getText().toString().equalsIgnoreCase("VIEW")) {
                viewDocument();
            }
        }
    }

    private void viewDocument() {
        // The checks run in order, first for no local path and then for no file at that path, and
        // each has its own message.
        if (item.isLocalValueEmpty()) {
            Toast.makeText(context, "Oops! There is no document to view.", Toast.LENGTH_LONG).show();
            return;
        }

        File file = new File(item.getLocalValue());
        if (!file.exists()) {
            Toast.makeText(context, "Oops! There is no document at " + item.getLocalValue() + ".", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri fileUri = Uri.fromFile(file);
        // Android 7.0 and later forbid handing file URIs to other apps, so on those versions the
        // file is shared through FileProvider with temporary read and write grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The MIME type stored by acceptPickedUri decides which apps can open the file.
        intent.setDataAndType(fileUri, item.getMimeType());
        // resolveActivity guards startActivity, which would throw if no app handles this type.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void pickDocument() {
        // The media directory is prepared on the host's application context before the chooser
        // opens.
        AppUtils.prepareMediaDirectory(parent.getApplicationContext());

        String[] documentMimeTypes = new String[]{
                "application/msword",   //.doc
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", //.docx
                "application/vnd.ms-powerpoint", //ppt
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", //pptx
                "application/vnd.ms-excel", //xls
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", //xlsx
                "text/plain", //txt
                ".ppa", //ppa
                ".pps", //pps
                "application/pdf", //pdf
                "application/vnd.oasis.opendocument.spreadsheet",//ods
                "application/vnd.oasis.opendocument.presentation"//odp
        };

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String combinedTypes = "*/*";
            if (documentMimeTypes.length == 1) {
                combinedTypes = documentMimeTypes[0];
            }
            intent.setType(combinedTypes);
            if (documentMimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, documentMimeTypes);
            }
        } else {
            // Older versions take the types joined by bars with the trailing bar cut off, so two
            // types a and b become a|b.
            String allTypes = "";
            for (String mimeType : documentMimeTypes) {
                allTypes += mimeType + "|";
            }
            allTypes = allTypes.substring(0, allTypes.length() - 1);
            intent.setType(allTypes);
        }

        // The item's view id is the request code, and the chooser title is fixed English text.
        parent.getActivity().startActivityForResult(Intent.createChooser(intent, "Pick document from"), item.getViewId());
    }
}
