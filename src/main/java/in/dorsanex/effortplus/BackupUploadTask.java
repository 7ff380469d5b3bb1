/*
 * Builds a named backup zip through AppUtils.createBackupZip from the database directory and the
 * folder holding the cache file. Unless running in backup-only mode, it then uploads that zip as a
 * single-part file to the server's media upload endpoint. doInBackground checks free space,
 * records file listings and builds the zip. It then either tells the user where the zip was stored
 * or posts it through OkHttp with a body that reports progress. Progress and completion go out as
 * local broadcasts through DebugInfoUploadTask's static helpers, and user messages are toasts
 * posted through a Handler. When the task ends, onPostExecute calls the optional
 * CompletionListener.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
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

public class BackupUploadTask extends AsyncTask<String, String, Long> {
    Context context;
    /**
     * Media type for the raw zip bytes in the request body; the same string is also sent as the
     * contentType query parameter.
     */
    final okhttp3.MediaType octetStreamType = okhttp3.MediaType.parse("application/octet-stream");
    SettingsCache settings;
    /**
     * Created with the looper of the thread that constructs the task, so every toast below runs on
     * that thread rather than on the background thread.
     */
    Handler handler = new Handler();
    private ApiResponseStore logger;
    String backupName;
    /**
     * When true the zip is only written to storage: nothing is uploaded and no progress or
     * completion broadcasts are sent.
     */
    private boolean backupOnly;
    /**
     * Set only when the zip step runs; the upload reads the archive from this path.
     */
    private String backupFilePath;
    /**
     * Minimum free space, in whole megabytes of 1024 × 1024 bytes, that the backup directory's
     * volume must have before zipping starts.
     */
    private long minFreeMb = 300;

    public BackupUploadTask(Context context, String backupName, boolean backupOnly) {
        this.context = context;
        this.settings = SettingsCache.getInstance(this.context);

        logger = ApiResponseStore.getInstance(this.context);
        this.backupName = backupName;
        this.backupOnly = backupOnly;
        // Stores a snapshot of the device's time zone and clock in settings when the task is
        // constructed, not when it runs. The offset includes any daylight saving in effect at this
        // instant, while the raw offset excludes it.
        Calendar rightNow = Calendar.getInstance();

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
     * Reads mediaId from a JSON object response and returns null when parsing raises
     * JSONException, for example when the text is malformed or mediaId is missing or not a number.
     */
    private Long parseMediaId(String content) {
        JSONTokener tokener = new JSONTokener(content);
        try {
            JSONObject object = (JSONObject) tokener.nextValue();
            return object.getLong("mediaId");
        } catch (JSONException ex) {
        }
        return null;
    }

    @Override
    protected Long doInBackground(String... paths) {
        // Starts the progress display at 0, only in upload mode.
        if (!backupOnly) {
            DebugInfoUploadTask.sendUploadProgress(context, 0);
        }
        AppUtils.storePath(context, AppUtils.getBackupDirectory());
        final String employeeId = settings.getString("employeeId");
        // The upload URL is the server base URL plus a path ending in the stored employee id; auth
        // parameters are then appended to the same builder.
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon().appendEncodedPath("media/file/upload/part/" + employeeId);
        AppUtils.addAuthParams(context, builder, true);
        final String sourceFile = CacheManager.getInstance(context).getCache().getPath();

        final File sourceFileObject = new File(sourceFile);

        long dbSize = sourceFileObject.length();
        // The first guard compares the free space on the cache file's volume with that file's own
        // size, and on failure returns 0L, while the later guards return null.
        if (sourceFileObject.getFreeSpace() < dbSize) {
            if (!backupOnly) {
                DebugInfoUploadTask.sendUploadCompleted(context);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, "Device has low memory. Please free some memory.", Toast.LENGTH_LONG).show();
                }
            });

            return 0L;
        }


        AppUtils.createDirectory(AppUtils.getBackupDirectory());
        File downloadPath = new File(AppUtils.getBackupDirectory());
        // Integer division truncates to whole megabytes: 314,572,800 bytes free gives 300 and
        // passes, while one byte less gives 299 and aborts.
        long usableFreeSpaceMb = (downloadPath.getFreeSpace() / (1024 * 1024));
        if (usableFreeSpaceMb < minFreeMb) {
            if (!backupOnly) {
                DebugInfoUploadTask.sendUploadCompleted(context);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, "Device needs minimum " + minFreeMb + " MB free space, Please free some space and try again.", Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        // Earlier file records are cleared before both directory listings are recorded, so the
        // table describes only this run.
        AppFilesInfoDao.getInstance(context).deleteAll();
        String dirToBackup = AppUtils.getDatabasePath();

        AppUtils.recordFilesInfo(dirToBackup, context);
        AppUtils.recordFilesInfo(sourceFileObject.getParent(), context);

        // The zip is built only when a database path is known. An exception from zipping is logged
        // and treated the same as a false result.
        if (!TextUtils.isEmpty(dirToBackup)) {
            backupFilePath = AppUtils.getBackupDirectory() + backupName + ".zip";
            boolean backupCreated = false;
            try {
                backupCreated = AppUtils.createBackupZip(backupFilePath, dirToBackup,sourceFileObject.getParentFile());
            } catch (Exception e) {
                logger.saveResponse("BACKUP Exception", e.toString());
            }
            if (!backupCreated) {
                if (!backupOnly) {
                    DebugInfoUploadTask.sendUploadCompleted(context);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BackupUploadTask.this.context, "Not created back up, please free some space and try again.", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        // Backup-only mode stops here and tells the user where the archive sits under the media
        // directory; the upload below does not run.
        if (backupOnly) {
            final String message = AppUtils.getMediaDirectory() + "/backup/" + backupName + ".zip";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, "The backup file is stored in storage/" + message +
                            ".\nPlease send the backup in a email\nsupport@vendor.example.", Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        final File file = new File(backupFilePath);

        // The whole zip goes as one part (fileId 1, part 1 of 1), so its checksum serves as both
        // the part checksum and the final checksum.
        final String partChecksum = AppUtils.computeChecksum(backupFilePath);
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", "application/octet-stream")
                .appendQueryParameter("partChecksum", partChecksum)
                .appendQueryParameter("finalChecksum", partChecksum)
                .appendQueryParameter("fileId", "1")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String urlStr = AppUtils.resolveUrl(builder.build().toString(), "");
        Long mediaId = null;
        final okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(context);
        BackgroundFileTransferService.ProgressRequestBody body = new BackgroundFileTransferService.ProgressRequestBody(okhttp3.RequestBody.create(octetStreamType, file), new BackgroundFileTransferService.ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long uploaded, long total) {
                // Example: 512 of 2,048 bytes sent gives (512 × 100) / 2048 = 25; the
                // multiplication is done in long before the cast to int.
                int percentage = (int) ((uploaded * 100) / total);
                DebugInfoUploadTask.sendUploadProgress(BackupUploadTask.this.context, percentage);
            }
        });

        okhttp3.Request request = new okhttp3.Request.Builder().post(body).url(urlStr).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();

            final String responseType = response.body().contentType().toString();
            response.body().contentLength();
            final String content = response.body().string();

            // Only HTTP 200 counts as success. The method then returns null whether or not a
            // mediaId was parsed, and uploaded files are cleared on the handler thread only when
            // one was.
            if (response.code() == 200) {
                mediaId = parseMediaId(content);
                if (mediaId != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BackupUploadTask.this.context, "Reported successfully.", Toast.LENGTH_LONG).show();
                            AppUtils.clearUploadedFiles(BackupUploadTask.this.context);
                        }
                    });
                }
                AppUtils.storePath(context, AppUtils.getBackupDirectory());

                return null;
            }
            // For other status codes, a JSON object body adds its description field to the toast,
            // any other JSON value gives Unknown reason, and an empty body adds nothing.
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
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
            return 0L;
        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
            // Network failures get a toast but are not logged. Any other exception, including a
            // JSON error while reading an error body, is logged and then shown as a toast.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, "Failed to upload due to network error. Please try again later", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            logger.saveResponse("BACKUP Upload Exception", ex.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BackupUploadTask.this.context, "File uploading failed", Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Runs after the returns inside the try as well as after the catches, so in upload
            // mode the completion broadcast is sent once the request has been attempted; the early
            // returns above send it themselves.
            if (!backupOnly) {
                DebugInfoUploadTask.sendUploadCompleted(context);
            }
        }
        return null;
    }

    /**
     * The value from doInBackground, 0L or null, is passed up but not inspected; the listener is
     * called with no arguments on every finish.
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

    /**
     * Optional; assign it before execute so it is in place when onPostExecute runs on the main
     * thread.
     */
    public CompletionListener listener;
}
