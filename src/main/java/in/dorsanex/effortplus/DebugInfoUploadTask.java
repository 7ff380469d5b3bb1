/*
 * Copies the file at the cache's path into the app's private uploads folder and zips that copy
 * into the backup directory. It then uploads the zip as a single-part file, with an optional
 * comment, to the server's media upload endpoint. The work is done in the static uploadDebugInfo,
 * which doInBackground calls. Progress and completion are sent as local broadcasts through static
 * helpers that BackupUploadTask also uses, and messages are toasts posted to the main looper. When
 * the task ends, onPostExecute calls the optional CompletionListener.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.AppFilesInfoDao;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DebugInfoUploadTask extends AsyncTask<String, String, Long> {
    Context context;
    final okhttp3.MediaType octetStreamType = okhttp3.MediaType.parse("application/octet-stream");
    SettingsCache settings;
    Handler handler = new Handler();
    String tag = "EFFORT_SQLITE";
    private ApiResponseStore logger;
    String comment;
    public CompletionListener listener;

    /**
     * Saves the comment and a snapshot of the time zone in settings at construction; the comment
     * is also sent as a query parameter at upload time.
     */
    public DebugInfoUploadTask(Context context, String comment) {
        this.context = context;
        this.settings = SettingsCache.getInstance(this.context);
        this.comment = comment;

        logger = ApiResponseStore.getInstance(this.context);
        tag = tag;
        Calendar rightNow = Calendar.getInstance();

        settings.setString("debug_info_comment", comment);
        settings.setString("time_zone", rightNow.getTimeZone().toString());
        settings.setString("time_zone_display_name", rightNow.getTimeZone().getDisplayName());
        settings.setString("time_zone_id", rightNow.getTimeZone().getID());
        settings.setString("time_zone_offset", rightNow.getTimeZone().getOffset(rightNow.getTimeInMillis()) + "");
        settings.setString("time_zone_rawoffset", rightNow.getTimeZone().getRawOffset() + "");
        settings.setString("time_zone_dstsavings", rightNow.getTimeZone().getDSTSavings() + "");
        settings.setString("time_zone_timeinmillis", System.currentTimeMillis() + "");
        settings.setString("time_zone_date", new Date().toString());
    }

    /**
     * Returns 0L when storage is short or the server rejects the upload, and null on every other
     * path, including success. The user learns the outcome through toasts and broadcasts instead.
     */
    public static Long uploadDebugInfo(final Context context, String comment) {
        sendUploadProgress(context, 0);
        SettingsCache settings = SettingsCache.getInstance(context);
        final ApiResponseStore logger = ApiResponseStore.getInstance(context);
        final okhttp3.MediaType octetStreamType = okhttp3.MediaType.parse("application/octet-stream");

        AppUtils.storePath(context, AppUtils.getBackupDirectory());
        final String employeeId = settings.getString("employeeId");
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon().appendEncodedPath("media/file/upload/part/" + employeeId);
        AppUtils.addAuthParams(context, builder, true);
        // The comment parameter is appended only when it is non-empty.
        if (!TextUtils.isEmpty(comment)) builder.appendQueryParameter("debugInfoComment", comment);

        String sourceFile = CacheManager.getInstance(context).getCache().getPath();

        File sourceFileObject = new File(sourceFile);
        long freeStorage = sourceFileObject.getFreeSpace();
        long dbSize = sourceFileObject.length();
        String dirToBCopied = sourceFileObject.getParentFile().getPath();
        // Old file records are cleared first, then the database directory and the cache file's
        // folder are recorded.
        AppFilesInfoDao.getInstance(context).deleteAll();

        AppUtils.recordFilesInfo(AppUtils.getDatabasePath(), context);
        AppUtils.recordFilesInfo(sourceFileObject.getParent(), context);

        AppUtils.recordFilesInfo(sourceFileObject.getParent(), context);

        // Requires free space of at least twice the cache file's size: a 40 MB file needs 80 MB
        // free. This check runs after the file records are written.
        if (freeStorage < dbSize * 2) {
            sendUploadCompleted(context);
            showToast(context, "Device has low memory. Please free some memory.");
            return 0L;
        }

        // The copy goes into the app's private uploads directory as EFFORT.sqlite, and that
        // directory is stored as a path before the copy is made.
        File uploadsDir = EffortApplication.getInstance().getApplicationContext().getDir("uploads", Context.MODE_PRIVATE);
        AppUtils.storePath(context, uploadsDir.getAbsolutePath());
        String backupDirName = "EFFORT_SQLITE";

        File file = new File(uploadsDir, "EFFORT.sqlite");
        String copyPath = file.getAbsolutePath();
        AppUtils.copyFile(context, sourceFile, copyPath);

        // The zip name comes from the fixed folder name, so every run targets the same
        // EFFORT_SQLITE.zip path in the backup directory.
        String zipName = AppUtils.getBackupDirectory() + backupDirName + ".zip";
        String backupFilePath = null;
        boolean backupCreated = true;
        if (!TextUtils.isEmpty(copyPath)) {
            backupFilePath = zipName;
            backupCreated = false;
            try {
                backupCreated = AppUtils.zipFile(copyPath, backupFilePath);
            } catch (Exception e) {
                logger.saveResponse("BACKUP Exception", e.toString());
            }
            // A zip failure, whether returned as false or thrown and logged, sends the completion
            // broadcast and ends with null.
            if (!backupCreated) {
                sendUploadCompleted(context);
                showToast(context, "Not created back up, please free some space and try again.");
                return null;
            }
        }

        File backupZip = new File(backupFilePath);

        // The file goes as one part, so its checksum serves as both the part checksum and the
        // final checksum.
        final String partChecksum = AppUtils.computeChecksum(backupFilePath);
        builder.appendQueryParameter("fileName", backupZip.getName())
                .appendQueryParameter("contentType", "application/octet-stream")
                .appendQueryParameter("partChecksum", partChecksum)
                .appendQueryParameter("finalChecksum", partChecksum)
                .appendQueryParameter("fileId", "1")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String urlStr = AppUtils.resolveUrl(builder.build().toString(), "");
        Long mediaId = null;
        final okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(context);

        File uploadZip = new File(backupFilePath);
        BackgroundFileTransferService.ProgressRequestBody body = new BackgroundFileTransferService.ProgressRequestBody(okhttp3.RequestBody.create(octetStreamType, uploadZip), new BackgroundFileTransferService.ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long uploaded, long total) {
                // Example: 300 of 1,200 bytes sent gives (300 × 100) / 1200 = 25, computed in long
                // before the cast.
                int percentage = (int) ((uploaded * 100) / total);
                sendUploadProgress(context, percentage);
            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder().post(body).url(urlStr).build();
        okhttp3.Response response = null;
        try {
            response = httpClient.newCall(request).execute();


            final String responseType = response.body().contentType().toString();
            response.body().contentLength();
            final String content = response.body().string();

            // On HTTP 200, uploaded files are cleared on the calling thread, only when a mediaId
            // was parsed, and the method returns null either way.
            if (response.code() == 200) {
                mediaId = parseMediaId(content);
                if (mediaId != null) {
                    showToast(context, "Reported successfully.");
                    AppUtils.clearUploadedFiles(context);
                }
                AppUtils.storePath(context, uploadsDir.getAbsolutePath());

                return null;
            }
            // A JSON object error body adds its description field, any other JSON value adds
            // Unknown reason, and an empty body adds nothing.
            String errorDescription = "";
            if (!TextUtils.isEmpty(content)) {
                JSONTokener tokener = new JSONTokener(content);
                Object object = tokener.nextValue();
                if (object instanceof JSONObject) {
                    JSONObject rootObject = (JSONObject) object;
                    errorDescription = ": " + AppUtils.getString(rootObject, "description");
                } else {
                    errorDescription = ": Unknown reason";
                }
            }

            final String errorMessage = "File uploading failed" + errorDescription;
            showToast(context, errorMessage);
            return 0L;
        } catch (MalformedURLException ex) {
            // Malformed URLs are logged and toasted, network IOExceptions are only toasted, and
            // anything else, including JSON errors in an error body, is logged and toasted.
            logger.saveResponse("UPLOAD Exception", ex.toString());
            showToast(context, "Failed to upload. Please try again later");
        } catch (IOException ex) {
            showToast(context, "Failed to upload due to network error. Please try again later");
        } catch (Exception ex) {
            logger.saveResponse("UPLOAD Exception", ex.toString());
            showToast(context, "Failed to upload. Please try again later");
        } finally {
            // Runs on every exit from the try, including the returns: the response is closed if
            // one arrived, and completion is broadcast.
            if (response != null) response.close();
            sendUploadCompleted(context);
        }
        return null;
    }

    /**
     * Returns null when parsing raises JSONException, for example on malformed text or a missing
     * or non-numeric mediaId.
     */
    private static Long parseMediaId(String content) {
        JSONTokener tokener = new JSONTokener(content);
        try {
            JSONObject object = (JSONObject) tokener.nextValue();
            return object.getLong("mediaId");
        } catch (JSONException ex) {
        }
        return null;
    }

    public static void sendUploadCompleted(Context context) {
        // Sent through LocalBroadcastManager, so only receivers inside this app get it. Its flag
        // extra is true on every call, so receivers learn that the upload ended but not whether it
        // succeeded.
        Intent completeIntent = new Intent("in.dorsanex.effortplus.DEBUG_INFO_SENT");
        completeIntent.putExtra("debugInfoSentSuccessfully", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);
    }

    public static void sendUploadProgress(Context context, int percent) {
        Intent completeIntent = new Intent("debugInfoUploadingProgress");
        // Values of 100 or more are clamped to 100, so 130 is sent as 100; smaller values pass
        // unchanged.
        if (percent < 100) {
            completeIntent.putExtra("percentageOfDataUploadedToServer", percent);
        } else {
            completeIntent.putExtra("percentageOfDataUploadedToServer", 100);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);
    }

    private static void showToast(final Context context, final String message) {
        // Posts to the main looper so that callers on a worker thread, such as uploadDebugInfo,
        // can show toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected Long doInBackground(String... paths) {
        // The result of uploadDebugInfo is dropped; this always returns null, and onPostExecute
        // still notifies the listener.
        uploadDebugInfo(context, comment);
        return null;
    }

    /**
     * Called from onPostExecute on the main thread; it notifies the listener if one was set.
     */
    protected void onUploadFinished(Long mediaId) {
        super.onPostExecute(mediaId);

        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    protected void onPostExecute(Long aLong) {
        onUploadFinished(aLong);
    }
}
