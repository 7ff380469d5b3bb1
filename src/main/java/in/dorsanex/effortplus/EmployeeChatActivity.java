/*
 * Shows one chat conversation, either with a single employee or with a group, as a list of
 * messages read from the local message store, and lets the user send text and attach images.
 * Messages are written locally through MqttMessagesDao; a sync or connect task is then started,
 * and a CursorLoader over EffortProvider.MqttMessages feeds a SimpleCursorAdapter whose
 * ChatViewBinder draws each row. While the activity is resumed, a local broadcast receiver
 * restarts the loader when messages arrive or an image upload or download changes state. The
 * `loading` flag, the static uploading and downloading messages, the selection map and
 * `checkedPosition` are shared by the receiver, the loader callbacks and the row binder. Whether a
 * direct chat may send is decided by the `employeeCanChatWith` setting.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.MqttMessage2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.messaging.mqtt.MqttConnectTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Loader id 0 is the only loader used; every refresh in this class is a `restartLoader(0, ...)`
 * that reruns `onCreateLoader` with the current conversation and chat type.
 */
public class EmployeeChatActivity extends ThemedActivity implements ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, Refreshable {

    /**
     * Compared case-insensitively with the launching intent's action to tell a group chat from a
     * direct chat.
     */
    public static String CHAT_TYPE_GROUP = "group";
    static int sequence;
    /**
     * -1 means no row is checked, so each finished load scrolls to the last message; while rows
     * are selected it holds the last toggled position, and the list is not scrolled.
     */
    protected int checkedPosition = -1;
    private ListView listView;
    private SimpleCursorAdapter adapter;
    /**
     * Remote id of the group, or employee id of the other person; read from the intent extra `_id`
     * or from saved state.
     */
    private Long conversationId;
    private MqttMessagesDao mqttMessagesDao;
    private SettingsCache preferences;
    /**
     * Target file path set by `captureImage` or `pickImage` and read back in `onActivityResult`,
     * so it must be set before the picker or camera result arrives.
     */
    private String imagePath;
    private Context context;
    private Long currentEmployeeId;
    /**
     * Row id to checked state for the multi-select action mode; the binder highlights rows whose
     * value is true, and a false value counts as unselected.
     */
    private HashMap<Long, Boolean> selectedItems;
    /**
     * Static, so one pending upload and one pending download are tracked for all instances; the
     * binder shows a progress bar only on the row whose local id matches.
     */
    private static MqttMessage2 uploadingMessage, downloadingMessage;
    private EmployeeRepository employeeManager;
    private String chatType;
    /**
     * True from `onCreateLoader` until `onCursorLoaded`; while set, the broadcast receiver drops
     * incoming events.
     */
    public boolean loading;
    EditText messageEditText;
    Button sendButton;
    ChatGroupDao groupManager;
    /**
     * Registered in `onResume` and unregistered in `onPause`, so broadcasts are handled only while
     * the chat is in the foreground.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();

    private Toolbar toolbar;

    /**
     * Turns local broadcasts with action "test" into list refreshes, and records upload and
     * download progress for the binder.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            // Events that arrive during a load are ignored rather than queued; the running load is
            // relied on to pick up the stored state.
            if (loading)
                return;

            if (intent.getAction().equalsIgnoreCase("test")) {
                int type = intent.getIntExtra("type", 0);

                if (type == 0) { // Text Message

                    // A text event with an empty message does not trigger a refresh.
                    if (TextUtils.isEmpty(intent.getStringExtra("message"))) {
                        return;
                    }

                } else if (type == 1) { // Media message
                    // Upload status 1 stores the message so its row shows a progress bar, and
                    // status 3 clears it; each restarts the loader at once, and other status
                    // values change nothing here.
                    if (intent.hasExtra("uploadStatus")) {
                        MqttMessage2 uploading = (MqttMessage2) intent.getSerializableExtra("uploadMessage");
                        Integer uploadStatus = intent.getIntExtra("uploadStatus", 0);

                        if (AppUtils.areEqual(uploadStatus, Integer.valueOf(1))) {
                            uploadingMessage = uploading;
                            getSupportLoaderManager().restartLoader(0, null, EmployeeChatActivity.this);

                        } else if (AppUtils.areEqual(uploadStatus, Integer.valueOf(3))) {
                            uploadingMessage = null;
                            getSupportLoaderManager().restartLoader(0, null, EmployeeChatActivity.this);
                        }
                    }

                    // If a download status is present, only value 4 records the downloading
                    // message; any other value ends handling with no refresh, even after an upload
                    // branch above already restarted the loader.
                    if (intent.hasExtra("downloadStatus")) {
                        MqttMessage2 downloading = (MqttMessage2) intent.getSerializableExtra("downloadMessage");
                        Integer downloadStatus = intent.getIntExtra("downloadStatus", 0);

                        if (AppUtils.areEqual(downloadStatus, Integer.valueOf(4))) {
                            downloadingMessage = downloading;

                        } else {
                            return;
                        }
                    }
                } else {
                    // Types other than 0 and 1 are ignored.
                    return;
                }

                // Reached for a non-empty text event and for a media event that did not return
                // early, so an upload event is followed by a second restart here.
                getSupportLoaderManager().restartLoader(0, null, EmployeeChatActivity.this);
            }
        }
    }

    /**
     * Binds rows by hand for the three mapped columns: a date header, the message bubble, and the
     * selection background of the root layout.
     */
    @SuppressLint("InlinedApi")
    class ChatViewBinder implements SimpleCursorAdapter.ViewBinder {
        private final String binderName = "CustomersActivity.MyViewBinder";

        /**
         * Returns false for the first row, so the first message always shows a header. Otherwise
         * it compares this row's created time (column 22) with the previous row's.
         */
        public boolean isSameDayAsPrevious(Cursor cursor) {
            int currentPosition = cursor.getPosition();
            if (currentPosition <= 0) {
                return false;
            }

            Long createdTime = cursor.getLong(22);

            cursor.moveToPrevious();
            Long previousCreatedTime = cursor.getLong(22);

            // Moves the cursor back to its own row, because the adapter keeps binding the
            // remaining columns from the same cursor position.
            cursor.moveToPosition(currentPosition);

            return AppUtils.isSameDay(createdTime, previousCreatedTime);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            if (columnIndex == 0) { // date header

                // The header is hidden when the previous row falls on the same day, which groups
                // messages under one date because the loader sorts by created_time ascending.
                Long createdTime = cursor.getLong(22);
                String dateHeader = AppUtils.formatDateHeader(new Date(createdTime));

                TextView dateTextView = (TextView) view;

                if (isSameDayAsPrevious(cursor)) {
                    dateTextView.setVisibility(View.GONE);

                } else {
                    dateTextView.setVisibility(View.VISIBLE);
                    dateTextView.setText(dateHeader);
                }

                return true;

            } else if (columnIndex == 4) { // message body

                // Column 8 is the message timestamp and column 22 the created time; a message
                // created and stamped on the same day shows only a short time, and if the two
                // differ by a day the full date is shown instead.
                Long timestamp = cursor.getLong(8);
                Long createdTime = cursor.getLong(22);

                String time;
                if (AppUtils.isSameDay(timestamp, createdTime)) {
                    time = AppUtils.formatShortTime(new Date(timestamp));

                } else {
                    time = AppUtils.formatDate(new Date(timestamp));
                }

                LinearLayout messageLayout = (LinearLayout) view.findViewById(R.id.messageLayout);
                LinearLayout messageLinearLayout = (LinearLayout) view.findViewById(R.id.messageLinearLayout);
                RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.imageLayout);

                // Column 1 selects the layout: 0 shows the text bubble, 1 the image block; for any
                // other value the bubble is left as last bound.
                Integer type = cursor.getInt(1);
                String sourceName = cursor.getString(17);
                Long sourceId = cursor.getLong(2);

                // Because list rows are recycled, each branch sets both visibilities, margins and
                // gravity explicitly rather than relying on a fresh view.
                if (type == 0) { // Text message

                    imageLayout.setVisibility(View.GONE);
                    messageLinearLayout.setVisibility(View.VISIBLE);

                    TextView empNameTextView = (TextView) messageLinearLayout.findViewById(R.id.nameView);
                    TextView messageTextView = (TextView) messageLinearLayout.findViewById(R.id.messageview);
                    messageTextView.setAutoLinkMask(1);

                    ImageView typeImageView = (ImageView) messageLinearLayout.findViewById(R.id.typeImageView);
                    TextView timeTextView = (TextView) messageLinearLayout.findViewById(R.id.timeview);

                    // Column 4 holds the text payload.
                    messageTextView.setText(cursor.getString(4));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    // A message whose source differs from the logged-in employee is drawn on the
                    // left, with a 50px right margin and the receive background, and it shows no
                    // status icon.
                    if (!AppUtils.areEqual(currentEmployeeId, sourceId)) { // msg from other, left aligned on screen

                        typeImageView.setVisibility(View.GONE);

                        layoutParams.setMargins(0, 0, 50, 0);
                        layoutParams.gravity = Gravity.START;
                        messageTextView.setGravity(Gravity.START);

                        messageLayout.setLayoutParams(layoutParams);
                        messageLayout.setGravity(Gravity.START);

                        messageLinearLayout.setBackgroundResource(R.drawable.textrecievebackground);

                        // The sender name is only shown in group chats, taken from column 17.
                        if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {

                            empNameTextView.setText(sourceName);
                            empNameTextView.setVisibility(View.VISIBLE);
                        }

                        empNameTextView.setGravity(Gravity.START);

                    } else { // msg from self, right aligned on screen

                        layoutParams.setMargins(50, 0, 0, 0);
                        layoutParams.gravity = Gravity.END;
                        messageTextView.setGravity(Gravity.START);

                        messageLayout.setLayoutParams(layoutParams);
                        messageLayout.setGravity(Gravity.END);

                        messageLinearLayout.setBackgroundResource(R.drawable.textsendbackground);

                        messageTextView.setVisibility(View.VISIBLE);

                        if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {

                            empNameTextView.setText(sourceName);
                            empNameTextView.setVisibility(View.VISIBLE);
                        }

                        empNameTextView.setGravity(Gravity.START);

                        // Column 9 is the delivery status: 1 shows the sent icon, 3 the delivered
                        // icon, and any other value hides the icon.
                        Integer status = cursor.getInt(9);

                        if (status == 1) {
                            typeImageView.setVisibility(View.VISIBLE);
                            typeImageView.setImageResource(R.drawable.ic_status_sent);

                        } else if (status == 3) {
                            typeImageView.setVisibility(View.VISIBLE);
                            typeImageView.setImageResource(R.drawable.ic_status_delivered);

                        } else {
                            typeImageView.setVisibility(View.GONE);
                            typeImageView.setImageResource(R.drawable.ic_status_sending);
                        }

                        if (status == 3) {
                            typeImageView.setVisibility(View.VISIBLE);
                            typeImageView.setImageResource(R.drawable.ic_status_delivered);
                        }
                    }

                    // The time text aligns with the bubble: start for others' messages, end for
                    // the user's own.
                    if (timestamp != null) {

                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        int gravity;

                        if (!AppUtils.areEqual(currentEmployeeId, sourceId)) { // left aligned
                            layoutParams2.setMargins(0, 0, 50, 0);
                            gravity = Gravity.START;

                        } else { // right aligned
                            layoutParams2.setMargins(50, 0, 0, 0);
                            gravity = Gravity.END;
                        }

                        layoutParams2.gravity = gravity;
                        timeTextView.setGravity(gravity);
                        timeTextView.setText(time);
                    }

                } else if (type == 1) { // Image message

                    imageLayout.setVisibility(View.VISIBLE);
                    messageLinearLayout.setVisibility(View.GONE);

                    // The name view is looked up in the outer message layout, not in the text
                    // bubble used above.
                    TextView empNameTextView = (TextView) messageLayout.findViewById(R.id.empNameView);
                    ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.progressBar);
                    ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
                    ImageView imageTypeImageView = (ImageView) imageLayout.findViewById(R.id.imageTypeImageView);
                    TextView imageTimeTextView = (TextView) imageLayout.findViewById(R.id.imageTimeview);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    // The user's own image is drawn on the right; when a local file exists its
                    // thumbnail is loaded, and a small MqttMessage2 with only the path and MIME
                    // type is stored as the view tag for the click handler.
                    if (AppUtils.areEqual(currentEmployeeId, sourceId)) { // msg from self, right aligned on screen

                        layoutParams.setMargins(50, 0, 0, 0);
                        layoutParams.gravity = Gravity.END;

                        messageLayout.setGravity(Gravity.END);
                        messageLayout.setLayoutParams(layoutParams);
                        messageLayout.setGravity(Gravity.END);

                        if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {

                            empNameTextView.setText(sourceName);
                            empNameTextView.setVisibility(View.VISIBLE);
                        }

                        String localMediaPath = cursor.getString(13);
                        String mimeType = cursor.getString(12);

                        if (!TextUtils.isEmpty(localMediaPath)) {
                            imageView.setImageBitmap(AppUtils.loadThumbnail(localMediaPath, getApplicationContext()));

                            MqttMessage2 tempMessage = new MqttMessage2();
                            tempMessage.setLocalMediaPath(localMediaPath);
                            tempMessage.setMimeType(mimeType);
                            imageView.setTag(tempMessage);
                        } else {
                            // A null tag makes the click handler below do nothing, so an image
                            // without a local file cannot be opened.
                            imageView.setTag(null);
                        }

                        // For the user's own image, status 1 or 3 shows its icon and hides the
                        // progress bar; any other status shows the bar only while this row's local
                        // id (column 0) equals the upload in progress.
                        Integer status = cursor.getInt(9);

                        if (status == 1) {

                            imageTypeImageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            imageTypeImageView.setImageResource(R.drawable.ic_status_sent);

                        } else if (status == 3) {

                            imageTypeImageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            imageTypeImageView.setImageResource(R.drawable.ic_status_delivered);

                        } else {
                            imageTypeImageView.setVisibility(View.GONE);
                            imageTypeImageView.setImageResource(R.drawable.ic_status_sending);

                            Long messageId = cursor.getLong(0);
                            if (uploadingMessage != null && AppUtils.areEqual(uploadingMessage.getLocalId(), messageId)) {

                                progressBar.setVisibility(View.VISIBLE);

                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                    } else {

                        imageTypeImageView.setVisibility(View.GONE);

                        layoutParams.setMargins(0, 0, 50, 0);
                        layoutParams.gravity = Gravity.START;

                        messageLayout.setGravity(Gravity.START);
                        messageLayout.setLayoutParams(layoutParams);
                        messageLayout.setGravity(Gravity.START);

                        progressBar.setVisibility(View.GONE);
                        imageTypeImageView.setVisibility(View.GONE);

                        if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {

                            empNameTextView.setText(sourceName);
                            empNameTextView.setVisibility(View.VISIBLE);
                        }

                        String localMediaPath = cursor.getString(13);
                        String mimeType = cursor.getString(12);

                        if (!TextUtils.isEmpty(localMediaPath)) {

                            imageView.setImageBitmap(AppUtils.loadThumbnail(localMediaPath, getApplicationContext()));
                            progressBar.setVisibility(View.GONE);

                            MqttMessage2 tempMessage = new MqttMessage2();
                            tempMessage.setLocalMediaPath(localMediaPath);
                            tempMessage.setMimeType(mimeType);
                            imageView.setTag(tempMessage);

                        } else {
                            imageView.setImageResource(R.drawable.chat_default);
                            imageView.setTag(null);

                            Long id = cursor.getLong(0);
                            if (downloadingMessage != null && AppUtils.areEqual(downloadingMessage.getLocalId(), id)) {

                                progressBar.setVisibility(View.VISIBLE);

                            } else
                                progressBar.setVisibility(View.GONE);
                        }
                    }

                    if (timestamp != null) {

                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        int gravity;

                        if (!AppUtils.areEqual(currentEmployeeId, sourceId)) { // left aligned
                            layoutParams2.setMargins(0, 0, 50, 0);
                            gravity = Gravity.START;

                        } else { // right aligned
                            layoutParams2.setMargins(50, 0, 0, 0);
                            gravity = Gravity.END;
                        }

                        layoutParams2.gravity = gravity;
                        imageTimeTextView.setGravity(gravity);
                        imageTimeTextView.setText(time);
                    }

                    // Opens the image in an external viewer, using the path and MIME type kept in
                    // the view tag.
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (view.getTag() == null || !(view.getTag() instanceof MqttMessage2))
                                return;

                            MqttMessage2 messageNew = (MqttMessage2) view.getTag();

                            Intent in = new Intent();
                            Uri tempUri;

                            in.setAction(android.content.Intent.ACTION_VIEW);

                            File mediaFile = new File(messageNew.getLocalMediaPath());
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                tempUri = FileProvider.getUriForFile(EmployeeChatActivity.this, "in.dorsanex.effortaeoncredit.fileprovider", mediaFile);
                                int FLAG_GRANT_READ_URI_PERMISSION = 0x00000001;
                                int FLAG_GRANT_WRITE_URI_PERMISSION = 0x00000002;
                                in.addFlags(FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION);

                            } else {
                                tempUri = Uri.fromFile(mediaFile);
                            }

                            in.setDataAndType(tempUri, messageNew.getMimeType());

                            // The viewer is started only if some activity can handle the intent,
                            // so a device with no matching app does nothing instead of throwing.
                            if (in.resolveActivity(getPackageManager()) != null) {
                                startActivity(in);
                            }
                        }
                    });
                }

                return true;

            } else if (columnIndex == 20) { // selection highlight

                LinearLayout layout = (LinearLayout) view;
                if (selectedItems.containsKey(cursor.getLong(0)) && selectedItems.get(cursor.getLong(0))) {
                    layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
                } else {
                    layout.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Asks for camera permissions first with request code 2; `onRequestPermissionsResult` calls
     * this method again with code 2 once they are granted.
     */
    private void captureImage(int requestCode) {

        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, this)) {
            ActivityCompat.requestPermissions(this, EffortProvider.CAMERA_PERMISSIONS, 2);
            return;
        }

        // Stops silently when `AppUtils.prepareMediaDirectory` returns false.
        if (!AppUtils.prepareMediaDirectory(this, true))
            return;

        // The chosen path is kept in `imagePath` because the camera writes to it, and
        // `onActivityResult` reads the picture from the same field.
        imagePath = Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppFolderName() + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File imageFile = new File(imagePath);

        Uri tempUri;
        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempUri = FileProvider.getUriForFile(this, "in.dorsanex.effortaeoncredit" + ".fileprovider", imageFile);
            int FLAG_GRANT_READ_URI_PERMISSION = 0x00000001;
            int FLAG_GRANT_WRITE_URI_PERMISSION = 0x00000002;
            in.addFlags(FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION);

        } else {
            tempUri = Uri.fromFile(imageFile);
        }

        // Creates the target folder before the camera app tries to write into it.
        File file = new File(imageFile.getParent());
        if (!file.exists()) {
            file.mkdirs();
        }

        in.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        startActivityForResult(in, requestCode);
    }

    /**
     * Saves an outgoing text message locally with status 0 and the dirty flag set; sending is left
     * to the connect task the send button starts next. The `employeeId` setting must hold a
     * numeric id, or `Long.valueOf` throws.
     */
    private void sendMessage(String message) {
        String sourceId = preferences.getString("employeeId");
        String sourceName = employeeManager.getEmployeeNameById(Long.valueOf(sourceId));

        MqttMessage2 mqttMessage2 = new MqttMessage2();
        mqttMessage2.setPayload(message);
        mqttMessage2.setDestination(conversationId + "");
        mqttMessage2.setSource(sourceId);
        mqttMessage2.setRetained(1);
        mqttMessage2.setQos(0);
        mqttMessage2.setType(0);
        mqttMessage2.setTimeStamp(System.currentTimeMillis());
        mqttMessage2.setDirty(true);
        mqttMessage2.setSourceName(sourceName);
        mqttMessage2.setStatus(0);
        mqttMessage2.setTimeStamp(System.currentTimeMillis());
        mqttMessage2.setRead(true);
        mqttMessage2.setCreatedTime(System.currentTimeMillis());
        // The group flag comes from the intent action, the same value `chatType` holds.
        mqttMessage2.setGroupMsg(CHAT_TYPE_GROUP.equalsIgnoreCase(getIntent().getAction()));
        mqttMessage2.setAcknowledgeNeeded(false);
        // The local id is read after saving, used as the message's ack key, and written back to
        // the stored row as well.
        mqttMessagesDao.save(mqttMessage2);
        mqttMessage2.setAckKey(mqttMessage2.getLocalId());
        mqttMessagesDao.updateAckKey(mqttMessage2.getLocalId(), mqttMessage2.getLocalId());
    }

    /**
     * Opens a chooser for any image source with request code 1; `imagePath` is only used when
     * `compressMedias` is on, as the place where the compressed copy is written.
     */
    private void pickImage() {

        Intent in = new Intent();

        // Show only images, no videos or anything else
        in.setType("image/*");
        in.setAction(Intent.ACTION_GET_CONTENT);

        String name = getString(R.string.app_name);

        // This path uses the app name string as the folder, while `captureImage` uses
        // `AppUtils.getAppFolderName()`.
        imagePath = Environment.getExternalStorageDirectory() + "/" + name + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File imageFile = new File(imagePath);

        File file = new File(imageFile.getParent());
        if (!file.exists()) {
            file.mkdirs();
        }

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(in, "Pick image from"), 1);
    }

    /**
     * Called for every finished load; the old cursor is swapped out, and with no active selection
     * the list jumps to the newest message at the bottom.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        adapter.swapCursor(cursor);

        if (checkedPosition == -1)
            listView.setSelection(listView.getCount() - 1);

        // Clears the flag so the broadcast receiver reacts to events again.
        loading = false;
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, data);

        // When true, picked images are recompressed to JPEG at `imagePath` before being attached.
        boolean compressMedias = preferences.getBoolean("compressMedias", false);

        // A cancelled or failed pick or capture creates no message.
        if (resultCode == Activity.RESULT_OK) {

            MqttMessage2 mqttMessage2;
            File mediaFile;

            switch (requestCode) {
                case 1: // Pick chat image

                    // A pick result without a URI is dropped silently.
                    if (data == null || data.getData() == null)
                        return;

                    // Builds an image message with no payload; the file path and MIME type are
                    // filled in below from the picked item.
                    mqttMessage2 = new MqttMessage2();
                    mqttMessage2.setType(1);
                    mqttMessage2.setPayload(null);

                    String sourceId = preferences.getString("employeeId");
                    mqttMessage2.setDestination(conversationId + "");
                    mqttMessage2.setSource(sourceId);
                    mqttMessage2.setRetained(1);
                    mqttMessage2.setQos(0);
                    mqttMessage2.setTimeStamp(System.currentTimeMillis());
                    mqttMessage2.setDirty(true);
                    mqttMessage2.setStatus(0);
                    sourceId = preferences.getString("employeeId");
                    String sourceName = employeeManager.getEmployeeNameById(Long.valueOf(sourceId));
                    mqttMessage2.setSourceName(sourceName);
                    mqttMessage2.setGroupMsg(CHAT_TYPE_GROUP.equalsIgnoreCase(getIntent().getAction()));
                    mqttMessage2.setAcknowledgeNeeded(false);

                    Uri result = data.getData();
                    // A content URI is resolved through MediaStore to a file path (DATA) and MIME
                    // type; if no row or no path is returned, the user is told and nothing is
                    // saved.
                    if (result != null && "content".equals(result.getScheme())) {
                        Cursor cursor = getContentResolver().query(result, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE}, null,
                                null, null);

                        if (cursor == null || !cursor.moveToFirst() || TextUtils.isEmpty(cursor.getString(0))) {
                            Toast.makeText(
                                    this,
                                    "Could not get the local media path. Please pick another image, or use another image source.",
                                    Toast.LENGTH_LONG).show();

                            if (cursor != null)
                                cursor.close();
                            return;
                        }

                        // With compression on, the message points at the compressed JPEG and the
                        // new file is handed to `AppUtils.scanMedia`; otherwise it points at the
                        // original file with the MIME type MediaStore reported.
                        if (compressMedias) {
                            AppUtils.compressImage(this, cursor.getString(0), imagePath);
                            mqttMessage2.setLocalMediaPath(imagePath);
                            mqttMessage2.setMimeType("image/jpeg");
                            AppUtils.scanMedia(imagePath, this);

                        } else {
                            mqttMessage2.setLocalMediaPath(cursor.getString(0));
                            mqttMessage2.setMimeType(cursor.getString(1));
                        }

                        cursor.close();

                    } else if (result != null && "file".equals(result.getScheme())) {

                        if (compressMedias) {
                            AppUtils.compressImage(this, result.getPath(), imagePath);
                            mqttMessage2.setLocalMediaPath(imagePath);
                            mqttMessage2.setMimeType("image/jpeg");
                            AppUtils.scanMedia(imagePath, this);

                        } else {
                            mqttMessage2.setMimeType(data.getType());
                            mqttMessage2.setLocalMediaPath(result.getPath());
                        }

                    } else {
                        Toast.makeText(this, "The item you picked is not a valid image. Please pick another image.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Rejects anything whose MIME type is missing or does not start with "image/",
                    // e.g. "video/mp4".
                    if (mqttMessage2.getMimeType() == null || !mqttMessage2.getMimeType().startsWith("image/")) {
                        Toast.makeText(this, "The item you picked is not an image. Please pick an image.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    mediaFile = new File(mqttMessage2.getLocalMediaPath());

                    break;

                // The camera wrote to `imagePath` chosen in `captureImage`, so the message always
                // points there as a JPEG.
                case 2: // Capture chat image

                    mqttMessage2 = new MqttMessage2();
                    mqttMessage2.setType(1);
                    mqttMessage2.setPayload(null);

                    sourceId = preferences.getString("employeeId");
                    mqttMessage2.setDestination(conversationId + "");
                    mqttMessage2.setSource(sourceId);
                    mqttMessage2.setRetained(1);
                    mqttMessage2.setQos(0);
                    mqttMessage2.setTimeStamp(System.currentTimeMillis());
                    mqttMessage2.setDirty(true);
                    mqttMessage2.setStatus(0);
                    sourceId = preferences.getString("employeeId");
                    sourceName = employeeManager.getEmployeeNameById(Long.valueOf(sourceId));
                    mqttMessage2.setSourceName(sourceName);
                    mqttMessage2.setGroupMsg(CHAT_TYPE_GROUP.equalsIgnoreCase(getIntent().getAction()));

                    mqttMessage2.setAcknowledgeNeeded(false);
                    AppUtils.scanMedia(imagePath, this);

                    if (compressMedias) {
                        AppUtils.scanMedia(imagePath, this);
                    }

                    mqttMessage2.setLocalMediaPath(imagePath);
                    mqttMessage2.setMimeType("image/jpeg");
                    mediaFile = new File(mqttMessage2.getLocalMediaPath());

                    break;

                default:
                    return;
            }

            // Shared tail for both cases: records the file size, saves the message, copies its
            // local id into the ack key as in `sendMessage`, and schedules a sync that sends it.
            mqttMessage2.setFileSize(mediaFile.length());
            mqttMessage2.setRead(true);
            mqttMessage2.setCreatedTime(System.currentTimeMillis());
            mqttMessagesDao.save(mqttMessage2);
            mqttMessage2.setAckKey(mqttMessage2.getLocalId());
            mqttMessagesDao.updateAckKey(mqttMessage2.getLocalId(), mqttMessage2.getLocalId());

            AppUtils.scheduleSync(getApplicationContext());
        }
    }

    /**
     * Marks the conversation read on leaving; the third argument of `markRead` is true only for
     * group chats.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (conversationId != null && conversationId != 0) {

            if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {
                mqttMessagesDao.markRead(conversationId, true, true);

            } else {
                mqttMessagesDao.markRead(conversationId, true, false);
            }
        }

        // When opened from a notification, the conversation list is started with CLEAR_TOP and the
        // tab it was on, because otherwise there may be no list screen to return to.
        if (getIntent().getBooleanExtra("launchedFromNotification", false)) {

            Intent intent = new Intent(EmployeeChatActivity.this, EmployeesChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("activeTab", getIntent().getIntExtra("activeTab", 0));
            startActivity(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup order matters: the DAOs and preferences are obtained before the conversation is
        // read, and the adapter exists before `initLoader` starts the first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_chat);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        checkedPosition = -1;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());

        preferences = SettingsCache.getInstance(getApplicationContext());
        employeeManager = EmployeeRepository.getInstance(getApplicationContext());
        groupManager = ChatGroupDao.getInstance(getApplicationContext());

        messageEditText = (EditText) findViewById(R.id.messagetext);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppUtils.setupEditText(messageEditText, getApplicationContext());

        sendButton = (Button) findViewById(R.id.send);

        applyButtonTextColor(sendButton);

        listView = (ListView) findViewById(android.R.id.list);

        // Null when no employee id is stored; the binder then treats every message as sent by
        // someone else.
        currentEmployeeId = preferences.getLongOrNull("employeeId");

        LayoutInflater layoutInflaterCurr = getLayoutInflater();
        View actionBarViewCurr = layoutInflaterCurr.inflate(R.layout.group_actionbar_layout, null);
        final TextView actionbarTitle = (TextView) actionBarViewCurr.findViewById(R.id.actionbarTitle);
        final TextView actionbartSubTitle = (TextView) actionBarViewCurr.findViewById(R.id.actionbarSubTitle);
       // Tapping the custom action bar view opens the member list for this conversation id; the
       // view is only installed for group chats.
       actionBarViewCurr.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
             Intent intent = new Intent(EmployeeChatActivity.this, GroupMembersActivity.class);
             intent.putExtra("topic", conversationId);
             startActivity(intent);
          }
       });

        Intent intent = getIntent();
        chatType = intent.getAction();
        // After recreation the id comes from saved state, because `onSaveInstanceState` stores it
        // under "localEmployeeId"; a missing extra yields 0, which skips the title setup.
        conversationId = savedInstanceState == null ? intent.getLongExtra("_id", 0) : savedInstanceState.getLong("localEmployeeId");

        if (conversationId != null && conversationId != 0) {

            // A group gets a custom title view with its name and a member hint, while a direct
            // chat uses the plain title with the employee's name; both mark the conversation read
            // at once.
            if (CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {
                String groupName = groupManager.getNameByRemoteId(conversationId);
                actionBar.setCustomView(actionBarViewCurr);
                actionbartSubTitle.setText("Click to see members");
                actionbarTitle.setText(groupName);
                mqttMessagesDao.markRead(conversationId, true, true);

            } else {
                String name = employeeManager.getEmployeeNameById(conversationId);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(name);
                mqttMessagesDao.markRead(conversationId, true, false);
            }
        }

        selectedItems = new HashMap<>();

        // Each of the three columns is bound to a row view that ChatViewBinder fills by hand.
        String[] from = new String[]{"payload", "_id", "ack_key"};
        int[] to = new int[]{R.id.messageLayout, R.id.dateTextView, R.id.messageLayoutRoot};

        adapter = new SimpleCursorAdapter(this, R.layout.list_item_mqtt_chat, null, from, to, 2);
        adapter.setViewBinder(new ChatViewBinder());
        listView.setAdapter(adapter);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        // Long-press selection mode; the only action handled is forwarding the checked messages.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.forward:
                        // Only ids whose state is true are collected, e.g. {5=true, 7=false,
                        // 9=true} yields "5,9", which is passed to the conversation list in
                        // forward mode.
                        List<Long> selected = new ArrayList<>();
                        for (Long aLong : selectedItems.keySet()) {
                            if (selectedItems.get(aLong))
                                selected.add(aLong);
                        }

                        String ids = TextUtils.join(",", selected);

                        Intent intent = new Intent(getApplicationContext(), EmployeesChatActivity.class);
                        intent.setAction(EmployeesChatActivity.forwardExtra);
                        intent.putExtra(EmployeesChatActivity.forwardIdsExtra, ids);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        // Clears the selection before ending the action mode, so the next load
                        // scrolls to the bottom again.
                        selectedItems.clear();
                        checkedPosition = -1;

                        mode.finish();
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.activity_chat_selected_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Clearing here also covers dismissal without forwarding, so highlights vanish on
                // the next load.
                selectedItems.clear();
                checkedPosition = -1;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // In a direct chat with an employee not listed in `employeeCanChatWith`, the
                // change is not recorded, so nothing is highlighted or forwarded.
                if (!CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {
                    String chatWith = preferences.getString("employeeCanChatWith");
                    if (TextUtils.isEmpty(chatWith) || !chatWith.contains(conversationId.toString()))
                        return;
                }

                mode.setTitle(listView.getCheckedItemCount() + " Selected");
                selectedItems.put(id, checked);
                // Restarting the loader makes every row rebind, which redraws the selection
                // highlight.
                getSupportLoaderManager().restartLoader(0, null, EmployeeChatActivity.this);

                checkedPosition = position;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu was not changed.
                return false;
            }
        });

        getSupportLoaderManager().initLoader(0, null, this);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String message = messageEditText.getText().toString();

                // Messages that are empty or only whitespace are ignored.
                if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message.trim())) {

                    messageEditText.setText("");
                    sendMessage(message);

                    // Starts a connect task so the newly saved message can go out, then reloads
                    // the list to show it at the bottom.
                    MqttConnectTask mqttConnect = new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(), false);
                    mqttConnect.execute();

                    getSupportLoaderManager().restartLoader(0, null, EmployeeChatActivity.this);
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        });

        // Direct chats can only send when the other employee's id appears in
        // `employeeCanChatWith`; group chats are never disabled here.
        if (!CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {
            String chatWith = preferences.getString("employeeCanChatWith");
            if (!TextUtils.isEmpty(chatWith) && chatWith.contains(conversationId.toString())) {
                sendButton.setEnabled(true);
            } else sendButton.setEnabled(false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Set before the query is built so broadcasts that arrive during the load are dropped.
        loading = true;

        String myId = preferences.getString("employeeId");
        String selection;

        // A group chat matches any message sent from or to the group id; a direct chat matches
        // messages in either direction between the current employee and the other person. Ids are
        // stored as text, hence the quotes.
        if (CHAT_TYPE_GROUP.equals(chatType)) {
            selection = "(source = '" + conversationId + "' OR destination = '" + conversationId + "')";
        } else {
            selection = "(source = '" + myId + "' AND destination = '" + conversationId + "') OR (source = '" + conversationId + "' AND destination = '" + myId + "')";
        }

        // Sorting by created_time ascending puts the newest message last, which the scroll to the
        // last row relies on.
        return new CursorLoader(getApplicationContext(), EffortProvider.MqttMessages.CONTENT_URI, EffortProvider.MqttMessages.ALL_COLUMNS, selection, null, "created_time ASC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chat, menu);

        // The chat menu group, which holds the image pick and capture items handled in
        // `onOptionsItemSelected`, uses the same permission rule as the send button.
        if (!CHAT_TYPE_GROUP.equalsIgnoreCase(chatType)) {
            String chatWith = preferences.getString("employeeCanChatWith");

            if (!TextUtils.isEmpty(chatWith) && chatWith.contains(conversationId.toString())) {
                menu.setGroupEnabled(R.id.chatItems, true);
            } else menu.setGroupEnabled(R.id.chatItems, false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // With no cursor the count is 0, so the selection call asks for position -1.
        adapter.swapCursor(null);
        listView.setSelection(listView.getCount() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.pickChatImage:
                pickImage();
                return true;

            case R.id.captureChatImage:
                // Request code 2 routes the camera result to the capture case in
                // `onActivityResult`.
                captureImage(2);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Reports the chat as hidden and stops reacting to message broadcasts until the next
        // resume.
        EffortApplication.activityPaused(this);
        EffortApplication.setChatVisible(false);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each result is first passed to `AppUtils.handlePermissionsResult`; then code 2 retries
        // the camera capture that asked for the permissions, or tells the user they are needed.
        AppUtils.handlePermissionsResult(context, permissions, grantResults);

        switch (requestCode) {

            case 2: // Capture chat image

                if (AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext())) {

                    captureImage(2);

                } else {
                    Toast.makeText(this, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                }

                break;

            default:
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads on every resume so messages stored while the chat was hidden appear; the
        // broadcast receiver below only covers changes made while it is visible.
        getSupportLoaderManager().restartLoader(0, null, this);

        EffortApplication.activityResumed();
        EffortApplication.setChatVisible(true);
        AppUtils.refreshNotifications(context);

        // Listens only for the "test" action that MessageReceiver checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("test");

        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Restored in `onCreate` under the same key; `conversationId` is never null after
        // `onCreate`, since the intent read defaults to 0.
        outState.putLong("localEmployeeId", conversationId);
    }

    @Override
    protected void onStop() {

        super.onStop();
    }


}
