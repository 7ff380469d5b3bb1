/*
 * Moves media between the device and the server as background work: it downloads pending files for
 * home-screen icons, quick-link attachments, notes, form media, section answers, articles,
 * employee pictures and MQTT messages, and it uploads locally captured files. onHandleWork loads
 * the DAO singletons into fields and then runs the logo and banner downloads and every process
 * loop in a fixed order, repeating until all of them succeed and no form work is pending. Each
 * process loop takes one record at a time from its DAO, hands it to the matching download or
 * upload method, and rechecks network and storage between records. Most downloads stream to disk
 * in 64 KB chunks and write progress back to the record. Uploads send one single-part POST wrapped
 * in ProgressRequestBody and store the mediaId the server returns.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaStore;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.QuickLinkMediaDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.HomeScreenIconMediasDto;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.MqttMessage2;
import in.dorsanex.effortplus.model.Note;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.messaging.mqtt.MqttManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs under JobIntentService, so onHandleWork is called on a worker thread and may block on
 * network calls. Every private helper relies on the DAO fields, and those are assigned only at the
 * start of onHandleWork, so no helper may be called before that method has run.
 */
public class BackgroundFileTransferService extends JobIntentService {

    /**
     * Used for form-level dirty flags, the online-form check and the pending-work checks that
     * decide when loops stop early.
     */
    private FormDao formDao;
    /**
     * Holds the form media records that processMediaDownloads and processMediaUploads fetch and
     * update.
     */
    private FormFileDao formFileDao;
    private SectionFileDao sectionStore;
    private NoteDao noteStore;
    /**
     * Supplies the employee id placed in every media URL, the upload network preference and the
     * logo and banner settings.
     */
    private SettingsCache preferenceStore;
    /**
     * Stores request URLs and raw server responses under fixed keys, so a failed transfer can be
     * inspected later.
     */
    private ApiResponseStore diagnosticLogger;

    /**
     * Every upload body is labelled image/jpeg whatever the file holds; the record's real MIME
     * type travels separately in the contentType query parameter.
     */
    final okhttp3.MediaType jpegMediaType = okhttp3.MediaType.parse("image/jpeg");
    private ArticleDao articleStore;
    private HomeScreenIconMediaStore homeScreenIconMediaStore;
    private QuickLinkConfigDao quickLinkConfigDao;
    /**
     * Held for the same MQTT records that processMqttUploads also reads through its own
     * MqttMessagesDao.getInstance call.
     */
    private MqttMessagesDao mqttStore;

    private EmployeeRepository employeeImageStore;
    private StartWorkRepository startWorkStore;
    private HomeScreenIconStore homeScreenIconStore;
    private QuickLinkMediaDao quickLinkMediaDao;

    /**
     * Reads the mediaId the server assigns after an upload. For a body such as {"mediaId": 42} it
     * returns 42; a missing key or malformed JSON raises JSONException, and the method returns
     * null, which every upload method treats as a failed upload.
     */
    private Long parseMediaId(String responseBody) {
        JSONTokener tokener = new JSONTokener(responseBody);
        try {
            // The first JSON value in the body is expected to be an object; the cast depends on
            // that.
            JSONObject json = (JSONObject) tokener.nextValue();
            return json.getLong("mediaId");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Cuts a server-supplied file name down to its last path element, so the name cannot place the
     * file outside the media folder. "dir/photo.jpg" gives "photo.jpg", and "../x" gives "x". An
     * empty result, ".", ".." or null input gives null, and the caller then falls back to a path
     * built from the media id.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * Builds the authenticated media URL for a stored media id. It is used by the banner
     * downloads, whose settings hold a media id rather than a full URL.
     */
    private String buildMediaUrl(int mediaId) {
        String empId = preferenceStore.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // The path segment is added encoded as is: media/get/{mediaId}/{employeeId}. Every
        // download helper in this class builds the same path.
        builder.appendEncodedPath("media/get" + "/" + mediaId + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        return builder.build().toString();
    }
    /**
     * Job id 1002 identifies this service's work to JobIntentService. All work for this class must
     * use the same id, so keep the value fixed.
     */
    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, BackgroundFileTransferService.class, 1002, intent);
    }

    /**
     * Sends a local MEDIA_UPLOAD_ERROR broadcast carrying the message under "error", for screens
     * that show upload failures.
     */
    private void broadcastUploadError(String msg, boolean onlineForm) {
        Intent intent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
        intent.putExtra("error", msg);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    /**
     * Downloads form media one record at a time until the DAO has no pending record. It returns
     * true only if every attempt succeeded. It stops with false as soon as the network or storage
     * goes away, leaving the remaining records for the next pass of onHandleWork.
     */
    private boolean processMediaDownloads() {
        boolean success = true;
        do {
            MediaAttachment m = formFileDao.getFirstPendingDownload();

            if (m == null) {
                return success;
            }

            // downloadMediaFile returns true both for a finished file and for a download the user
            // withdrew mid-transfer, so only network or stream errors reach the failure branch.
            boolean downloaded = downloadMediaFile(m);
            if (!downloaded) {
                success = false;
                // The failure is counted against both the local id and the media id before the
                // next query runs, so the DAO can take repeated failures into account when it
                // picks the next record.
                formFileDao.incrementDownloadFailureCount(m.getLocalId(), m.getMediaId());
            } else {
                // A "download" broadcast with percentage 100 tells listeners for this local id and
                // field that the file is complete.
                Intent intent = new Intent();
                intent.setAction("download");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            // Checked after each record rather than before it, so at least one attempt is made
            // once the loop has found a record.
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Downloads an employee's picture and stores its local path, size and MIME type on the
     * Employee record. Unlike the other downloaders, it treats any status other than 200 as a
     * failure before it reads the body. It returns false on an HTTP or IO failure.
     */
    private boolean downloadEmployeeImage(Employee employee) {
        // Listeners learn that a picture transfer has begun before any network work starts.
        Intent intent = new Intent("in.dorsanex.effortplus.emp_image_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + employee.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        // resolveUrl is given the built URL and an empty second argument; its result is the
        // address actually requested.
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(okhttp3.HttpUrl.parse(resolvedUrl)).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            // The response is closed here because its body is never read on this path, which frees
            // the connection.
            if (response.code() != 200) {
                response.close();
                return false;
            }
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            // Built from the response's Content-Type, for example image/png; the subtype ("png")
            // also chooses the file extension below.
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // The file is named from the employee's media id and the content subtype. A later
            // download of the same media therefore writes to the same path.
            path = AppUtils.buildMediaFilePath(employee.getMediaId(), mediaType.subtype());
            File file = new File(path);
            // Missing parent folders are created first; otherwise opening the FileOutputStream
            // would fail with an IOException.
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            // Reads and writes in 64 KB chunks, so memory use stays flat whatever the file size.
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                // During the first second no progress is stored. After that, transferStartTime is
                // never reset, so every later chunk reloads the employee and writes a new
                // percentage.
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // The record is reloaded from the store before progress is written, so the update
                // starts from the stored row and not the copy passed in.
                employee = employeeImageStore.getEmployeeByEmpId(employee.getEmpId());
                // Worked example: after 3,000,000 of 4,000,000 bytes, 3,000,000 × 100 / 4,000,000
                // = 75.0, stored as 75.
                double percent = (double) totalRead * 100 / fileSize;
                employee.setTransferPercentage((int) percent);
                employeeImageStore.updateTransferPercentage(employee);
            }
            // Clearing the percentage to null marks the transfer as finished; saveEmployee then
            // stores the path, size and MIME type together.
            employee.setLocalMediaPath(path);
            employee.setFileSize(fileSize);
            employee.setMimeType(mimeType);
            employee.setTransferPercentage(null);
            employeeImageStore.saveEmployee(employee);
            return true;
        } catch (IOException e) {
            employee.setTransferPercentage(null);
            employee.setLocalMediaPath(null);
            employeeImageStore.saveEmployee(employee);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
            // Runs after every outcome, once both streams are closed.
            System.gc();
        }
    }
    /**
     * Downloads one form media file and stores where it landed. While it runs, it keeps re-reading
     * the record so the user can withdraw the request. It sends download_progress broadcasts keyed
     * by local id and field spec id for screens showing the field. It returns true when the file
     * completes or the request is withdrawn, and false on an IO error.
     */
    private boolean downloadMediaFile(MediaAttachment m) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + m.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        // The resolved URL is saved under media_download_form_url for later inspection.
        diagnosticLogger.saveResponse("media_download_form_url", resolvedUrl);
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // A Content-FileName header, when the server sends one, chooses the stored file name
            // after being reduced to its last path element.
            String fileName = lastPathSegment(response.header("Content-FileName"));
            if (fileName != null && !fileName.isEmpty()) {
                path = AppUtils.buildFilePathFromName(fileName);
            } else {
                // Without a usable header name, the file is named from the media id and the
                // content subtype, as the other downloaders do.
                path = AppUtils.buildMediaFilePath(m.getMediaId(), mediaType.subtype());
            }
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                // As in the employee download, bookkeeping starts only after the first second, and
                // after that it happens on every chunk.
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Reloading the record is how a withdrawal is noticed. If the stored
                // downloadRequested flag is null or false, the loop breaks and the remaining bytes
                // are not read.
                m = formFileDao.getFormFileById(m.getLocalId());
                if (m.getDownloadRequested() == null || !m.getDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                // Worked example: after 655,360 of 1,000,000 bytes, the percentage is 65.536,
                // truncated to 65, stored and then broadcast.
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                m.setTransferPercentage(percentage);
                formFileDao.updateMediaInfo(m);
                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", percentage);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            // When the request was withdrawn, only the in-memory record loses its path, and the
            // method still returns true. The caller therefore treats it as handled and sends its
            // 100% "download" broadcast.
            if (fileRemoved) {
                m.setLocalMediaPath(null);
            } else {
                // This final progress broadcast carries the percentage last set on the record. If
                // the transfer finished within the first second, that is whatever the record held
                // on entry.
                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", m.getTransferPercentage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                m.setLocalMediaPath(path);
                m.setFileSize(fileSize);
                m.setMimeType(mimeType);
                // downloadRequested and transferPercentage are cleared together with setting the
                // path. saveFormFile then stores the finished state in one write.
                m.setDownloadRequested(null);
                m.setTransferPercentage(null);
                formFileDao.saveFormFile(m);
            }
            return true;
        } catch (IOException e) {
            m.setTransferPercentage(null);
            m.setLocalMediaPath(null);
            formFileDao.saveFormFile(m);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Uploads one form media file and records the server's mediaId. It returns true when there is
     * nothing to send: no local path, or a file that is gone, in which case the path is cleared.
     * It returns false when the server gives no mediaId or the call fails; in both cases the media
     * id is cleared and the owning form is marked dirty.
     */
    private boolean uploadMediaFile(final MediaAttachment m, boolean progressVisible, boolean formUploadPending) {
        // An empty path means the record carries no local file, and it counts as done.
        if (TextUtils.isEmpty(m.getLocalMediaPath())) {
            return true;
        }

        File file = new File(m.getLocalMediaPath());
        // A path pointing at a deleted file is cleared and saved, so the record is not picked for
        // upload again with the same missing file.
        if (!file.exists()) {
            m.setLocalMediaPath(null);
            formFileDao.saveFormFile(m);
            return true;
        }

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // Upload endpoint is media/upload/part/{employeeId}. Each upload here is sent as one part.
        builder.appendEncodedPath("media/upload/part" + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        file = new File(m.getLocalMediaPath());
        // The whole-file checksum is sent as both partChecksum and finalChecksum, because the
        // single part is the whole file; partNo and totalPart are both 1.
        String checksum = AppUtils.computeChecksum(m.getLocalMediaPath());
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", m.getMimeType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", m.getLocalId() + "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_upload_form_url", resolvedUrl);
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        // The body streams straight from the file. The MIME type on the body is always the fixed
        // JPEG type from the field.
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(jpegMediaType, file);
        // The listener runs on this worker thread while OkHttp writes the body. It updates the
        // shared record m, which is why m is final.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                // Integer division happens before the conversion to double. Example: 8,192 bytes
                // of 20,000 gives 819,200 / 20,000 = 40 (long arithmetic), then 40.0 and 40.
                double percent = (double) (bytesWritten * 100 / contentLength);
                int percentage = (int) percent;
                // Capped at 100 in case more bytes are counted than the reported length.
                percentage = percentage > 100 ? 100 : percentage;
                m.setTransferPercentage(percentage);
                formFileDao.updateMediaInfo(m);
            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(progressRequestBody)
                .url(resolvedUrl)
                .build();
        try {
            // The body is read fully as a string before the status check, so it can be logged
            // whatever the status.
            okhttp3.Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            diagnosticLogger.saveResponse("media_upload_form_response_json", responseBody);

            Long mediaId = null;
            // Only a 200 response is parsed. Any other status leaves mediaId null and leads to the
            // failure branch.
            if (response.code() == 200) {
                mediaId = parseMediaId(responseBody);
            }

            if (mediaId == null) {
                m.setTransferPercentage(null);
                m.setMediaId(null);
                // The form is marked dirty on both failure and success, so its next sync reflects
                // whatever mediaId the file now has.
                formDao.setDirty(m.getFormId(), true);
                formFileDao.saveFormFile(m);
                return false;
            }
            m.setTransferPercentage(null);
            m.setMediaId(mediaId);
            formDao.setDirty(m.getFormId(), true);
            formFileDao.saveFormFile(m);
            // Sync is started only for forms that are not online. For online forms,
            // processMediaUploads sends MEDIA_UPLOAD_START and MEDIA_UPLOAD_DONE broadcasts
            // instead.
            if (!formUploadPending) {
                EffortApplication.log("sync_log: ", "SyncService calling from BFTS. uploadformFile");
                AppUtils.triggerSync(getApplicationContext());
            }
        } catch (IOException e) {
            m.setMediaId(null);
            m.setTransferPercentage(null);
            formDao.setDirty(m.getFormId(), true);
            formFileDao.saveFormFile(m);
            return false;
        } catch(IllegalStateException e){
            m.setMediaId(null);
            m.setTransferPercentage(null);
            formDao.setDirty(m.getFormId(), true);
            formFileDao.saveFormFile(m);
            return false;
        }finally {
            System.gc();
        }
        return true;
    }
    /**
     * Downloads a home-screen icon image for one DTO record. It follows the same stream, progress
     * and withdrawal pattern as downloadMediaFile but sends no broadcasts. It returns false only
     * on IO errors.
     */
    private boolean downloadImage(HomeScreenIconMediasDto m) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + m.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // The path comes from the media id and the full MIME type, for example image/png,
            // rather than just the subtype.
            path = AppUtils.buildDownloadPath(m.getMediaId(), mimeType, getApplicationContext());
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Reloaded by home item id. A cleared downloadRequested flag stops the download
                // without saving a path.
                m = homeScreenIconMediaStore.getByHomeItemId(m.getHomeItemId());
                if (m.getDownloadRequested() == null || !m.getDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                m.setTransferPercentage(percentage);
                homeScreenIconMediaStore.updateTransferPercentage(m);
            }
            // A withdrawn download is not saved, and the method still returns true.
            if (fileRemoved) {
                m.setLocalMediaPath(null);
            } else {
                m.setLocalMediaPath(path);
                m.setFileSize(fileSize);
                m.setMimeType(mimeType);
                m.setDownloadRequested(null);
                m.setTransferPercentage(null);
                homeScreenIconMediaStore.save(m);
            }
            return true;
        } catch (IOException e) {
            m.setTransferPercentage(null);
            m.setLocalMediaPath(null);
            homeScreenIconMediaStore.save(m);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Downloads the file behind an MQTT message. The message's payload holds the server media id
     * as text and is used both in the URL and, parsed as a long, in the file name. Unlike the
     * other download loops, this one does not re-read the record, so it cannot be withdrawn
     * mid-transfer.
     */
    private boolean downloadMqttFile(MqttMessage2 m) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // The payload string is placed directly into the URL path as the media id.
        builder.appendEncodedPath("media/get" + "/" + m.getPayload() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // A payload that is not a decimal number makes Long.parseLong throw
            // NumberFormatException. That exception is not an IOException, so it escapes this
            // method.
            path = AppUtils.buildMediaFilePath(Long.parseLong(m.getPayload()), mediaType.subtype());
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Progress is written to the in-memory message after the first second and stored
                // with updateMedia, not save.
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                m.setTransferPercentage(percentage);
                mqttStore.updateMedia(m);
            }
            // On completion, path, size and MIME type are stored and the percentage is cleared
            // with a full save.
            m.setLocalMediaPath(path);
            m.setFileSize(fileSize);
            m.setMimeType(mimeType);
            m.setTransferPercentage(null);
            mqttStore.save(m);
            return true;
        } catch (IOException e) {
            m.setTransferPercentage(null);
            m.setLocalMediaPath(null);
            mqttStore.save(m);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Uploads an MQTT message's local file and, on success, replaces the payload with the new
     * mediaId as text and sets dirty to true. The second parameter is passed through to the
     * progress listener's getFirstPendingUpload call. Returns true when there is no file to send,
     * so processMqttUploads still publishes such messages.
     */
    private boolean uploadMqttFile(final MqttMessage2 m, final boolean formUploadPending) {
        if (TextUtils.isEmpty(m.getLocalMediaPath())) {
            return true;
        }

        File file = new File(m.getLocalMediaPath());
        if (!file.exists()) {
            m.setLocalMediaPath(null);
            mqttStore.save(m);
            return true;
        }

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // Same single-part upload endpoint and query layout as the form media upload.
        builder.appendEncodedPath("media/upload/part" + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        file = new File(m.getLocalMediaPath());
        String checksum = AppUtils.computeChecksum(m.getLocalMediaPath());
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", m.getMimeType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", m.getLocalId() + "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        // This upload and uploadNoteFile both log under the media_upload_note keys.
        diagnosticLogger.saveResponse("media_upload_note_url", resolvedUrl);
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(jpegMediaType, file);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                // Same long-division percentage as the form upload. Example: 5,000 of 10,000 bytes
                // gives 50.
                double percent = (double) (bytesWritten * 100 / contentLength);
                int percentage = (int) percent;
                percentage = percentage > 100 ? 100 : percentage;
                m.setTransferPercentage(percentage);
                mqttStore.updateMedia(m);
                formFileDao.getFirstPendingUpload(formUploadPending);
            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(progressRequestBody)
                .url(resolvedUrl)
                .build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            diagnosticLogger.saveResponse("media_upload_note_response_json", responseBody);
            Long mediaId = null;
            if (response.code() == 200 ) {
                mediaId = parseMediaId(responseBody);
            }

            // With no mediaId, the payload and dirty flag are both set to null, and the change is
            // written through updateMedia.
            if (mediaId == null) {
                m.setTransferPercentage(null);
                m.setPayload(null);
                m.setDirty(null);
                mqttStore.updateMedia(m);
                return false;
            }
            // Success stores the new mediaId in the payload; processMqttUploads then publishes the
            // message, which at that point carries this id.
            m.setTransferPercentage(null);
            m.setPayload(mediaId + "");
            m.setDirty(true);
            mqttStore.updateMedia(m);
            // Every successful MQTT upload starts a sync, whatever the second parameter is.
            EffortApplication.log("sync_log: ", "SyncService calling from BFTS. uploadMqttFile");
            AppUtils.triggerSync(getApplicationContext());
        } catch (IOException e) {
            m.setPayload(null);
            m.setTransferPercentage(null);
            m.setDirty(false);
            mqttStore.save(m);
            return false;
        } catch(IllegalStateException e){
            m.setPayload(null);
            m.setTransferPercentage(null);
            m.setDirty(false);
            mqttStore.save(m);
            return false;
        }finally {
            System.gc();
        }
        return true;
    }

    /**
     * Downloads a note's attachment and stores its local path, size and MIME type. It re-reads the
     * note each progress step so a cleared downloadRequested flag can stop the transfer. It
     * returns false only on IO errors.
     */
    private boolean downloadNoteFile(Note note) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + note.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_download_note_url", resolvedUrl);
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // Named from the note's media id and the content subtype, the same scheme as the
            // employee and form fallbacks.
            path = AppUtils.buildMediaFilePath(note.getMediaId(), mediaType.subtype());
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Notes expose the flag through isDownloadRequested; null or false stops the
                // download.
                note = noteStore.getNote(note.getLocalId());
                if (note.isDownloadRequested() == null || !note.isDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                note.setTransferPercentage(percentage);
                noteStore.updateTransferStatus(note);
            }
            // A withdrawn note download keeps no path in memory, is not saved, and still returns
            // true.
            if (fileRemoved) {
                note.setLocalMediaPath(null);
            } else {
                note.setLocalMediaPath(path);
                note.setFileSize(fileSize);
                note.setMimeType(mimeType);
                note.setDownloadRequested(null);
                note.setTransferPercentage(null);
                noteStore.save(note, null);
            }
            return true;
        } catch (IOException e) {
            note.setTransferPercentage(null);
            note.setLocalMediaPath(null);
            noteStore.save(note, null);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Uploads a note's attachment and stores the returned mediaId with dirty set to true, then
     * starts a sync. The second parameter only feeds the progress listener's getFirstPendingUpload
     * call. Returns false, with mediaId cleared, on a missing mediaId or a failed call.
     */
    private boolean uploadNoteFile(final Note note, final boolean formUploadPending) {
        // The note_upload_started broadcast goes out even when there turns out to be no file to
        // send.
        Intent intent = new Intent("in.dorsanex.effortplus.note_upload_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        if (TextUtils.isEmpty(note.getLocalMediaPath())) {
            return true;
        }

        File file = new File(note.getLocalMediaPath());
        if (!file.exists()) {
            note.setLocalMediaPath(null);
            noteStore.save(note, null);
            return true;
        }

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/upload/part" + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        file = new File(note.getLocalMediaPath());
        String checksum = AppUtils.computeChecksum(note.getLocalMediaPath());
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", note.getMimeType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", note.getLocalId() + "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_upload_note_url", resolvedUrl);
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        // As with the other uploads, the body is labelled image/jpeg and the note's own MIME type
        // goes in the query string.
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(jpegMediaType, file);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                // Example: 30,000 of 120,000 bytes gives 3,000,000 / 120,000 = 25.
                double percent = (double) (bytesWritten * 100 / contentLength);
                int percentage = (int) percent;
                percentage = percentage > 100 ? 100 : percentage;
                note.setTransferPercentage(percentage);
                noteStore.updateTransferStatus(note);
                formFileDao.getFirstPendingUpload(formUploadPending);

            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(progressRequestBody)
                .url(resolvedUrl)
                .build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            diagnosticLogger.saveResponse("media_upload_note_response_json", responseBody);
            Long mediaId = null;
            if (response.code() == 200 ) {
                mediaId = parseMediaId(responseBody);
            }

            // A server failure sets dirty to null and writes only through updateTransferStatus;
            // the IO-failure branch below sets dirty to false and does a full save.
            if (mediaId == null) {
                note.setTransferPercentage(null);
                note.setMediaId(null);
                note.setDirty(null);
                noteStore.updateTransferStatus(note);
                return false;
            }
            // Success keeps the mediaId on the note and marks it dirty, so the following sync
            // sends the note with its media reference.
            note.setTransferPercentage(null);
            note.setMediaId(mediaId);
            note.setDirty(true);
            noteStore.updateTransferStatus(note);
            EffortApplication.log("sync_log: ", "SyncService calling from BFTS. uploadNoteFile");
            AppUtils.triggerSync(getApplicationContext());
        } catch (IOException e) {
            note.setMediaId(null);
            note.setTransferPercentage(null);
            note.setDirty(false);
            noteStore.save(note, null);
            return false;
        } catch(IllegalStateException e){
            note.setMediaId(null);
            note.setTransferPercentage(null);
            note.setDirty(false);
            noteStore.save(note, null);
            return false;
        }finally {
            System.gc();
        }
        return true;
    }
    /**
     * Downloads a quick-link attachment. Progress and withdrawal checks go through the record
     * re-read by quick link id; the file path comes from the media id and full MIME type. Returns
     * false only on IO errors.
     */
    private boolean downloadAttachment(QuickLinksCompressedMedia m) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + m.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // buildAttachmentPath takes the full MIME type, as the icon download does, rather than
            // the subtype.
            path = AppUtils.buildAttachmentPath(m.getMediaId(), mimeType, getApplicationContext());
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Re-read by quick link id. If the stored downloadRequested flag is null or false,
                // the download stops without saving.
                m = quickLinkMediaDao.getMediaByQuickLinkId(m.getQuickLinkId());
                if (m.getDownloadRequested() == null || !m.getDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                m.setTransferPercentage(percentage);
                quickLinkMediaDao.updateTransferPercentage(m);
            }
            // A withdrawn attachment download is not saved, and the method still returns true.
            if (fileRemoved) {
                m.setLocalMediaPath(null);
            } else {
                m.setLocalMediaPath(path);
                m.setFileSize(fileSize);
                m.setMimeType(mimeType);
                m.setDownloadRequested(null);
                m.setTransferPercentage(null);
                quickLinkMediaDao.saveMedia(m);
            }
            return true;
        } catch (IOException e) {
            m.setTransferPercentage(null);
            m.setLocalMediaPath(null);
            quickLinkMediaDao.saveMedia(m);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Section-answer counterpart of processMediaDownloads: same loop, failure counting and 100%
     * "download" broadcast, but against the section file store.
     */
    private boolean processSectionDownloads() {
        boolean success = true;
        do {
            AnswerRecord m = sectionStore.getFirstPendingDownload();

            if (m == null) {
                return success;
            }

            boolean downloaded = downloadSection(m);
            if (!downloaded) {
                success = false;
                // Counts the failure against both the local id and the media id before the store
                // is queried again.
                sectionStore.incrementDownloadFailure(m.getLocalId(), m.getMediaId());
            } else {
                Intent intent = new Intent();
                intent.setAction("download");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Downloads the file for a section answer. It mirrors downloadMediaFile, including the
     * Content-FileName naming, the withdrawal check and the download_progress broadcasts, but
     * reads and writes through the section file store.
     */
    private boolean downloadSection(AnswerRecord m) {
        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + m.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_download_section_url", resolvedUrl);
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // Same header handling as in downloadMediaFile: only the last path element of the
            // server name is used.
            String fileName = lastPathSegment(response.header("Content-FileName"));
            if (fileName != null && !fileName.isEmpty()) {
                path = AppUtils.buildFilePathFromName(fileName);
            } else {
                path = AppUtils.buildMediaFilePath(m.getMediaId(), mediaType.subtype());
            }
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Re-read by local id from the section store; a cleared request stops the
                // transfer.
                m = sectionStore.findById(m.getLocalId());
                if (m.getDownloadRequested() == null || !m.getDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                double percent = (double) totalRead * 100 / fileSize;
                int percentage = (int) percent;
                m.setTransferPercentage(percentage);
                sectionStore.updateTransferProgress((MediaAttachment) m);
                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", percentage);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            // A withdrawn section download is not saved, and the method still returns true.
            if (fileRemoved) {
                m.setLocalMediaPath(null);
            } else {
                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", m.getLocalId());
                intent.putExtra("fieldSpecId", m.getFieldSpecId());
                intent.putExtra("percentage", m.getTransferPercentage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                m.setLocalMediaPath(path);
                m.setFileSize(fileSize);
                m.setMimeType(mimeType);
                m.setDownloadRequested(null);
                m.setTransferPercentage(null);
                sectionStore.save(m);
            }
            return true;
        } catch (IOException e) {
            m.setTransferPercentage(null);
            m.setLocalMediaPath(null);
            sectionStore.save(m);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Uploads a section answer's file. The parameters are declared in the order
     * (formUploadPending, progressVisible), but processSectionUploads passes (canUpload,
     * online-form flag). The third parameter, which decides whether to start a sync, therefore
     * receives the online-form flag. As with form media, the owning form is marked dirty on every
     * outcome that reaches the server call.
     */
    private boolean uploadSectionFile(final AnswerRecord m, boolean formUploadPending, boolean progressVisible) {
        if (TextUtils.isEmpty(m.getLocalMediaPath())) {
            return true;
        }

        File file = new File(m.getLocalMediaPath());
        if (!file.exists()) {
            m.setLocalMediaPath(null);
            sectionStore.save(m);
            return true;
        }

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/upload/part" + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        file = new File(m.getLocalMediaPath());
        String checksum = AppUtils.computeChecksum(m.getLocalMediaPath());
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", m.getMimeType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", m.getLocalId() + "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_upload_section_url", resolvedUrl);
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        // The file body is labelled image/jpeg like every other upload in this class.
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(jpegMediaType, file);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                double percent = (double) (bytesWritten * 100 / contentLength);
                int percentage = (int) percent;
                percentage = percentage > 100 ? 100 : percentage;
                m.setTransferPercentage(percentage);
                sectionStore.updateTransferProgress((MediaAttachment) m);
            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(progressRequestBody)
                .url(resolvedUrl)
                .build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            diagnosticLogger.saveResponse("media_upload_section_response_json", responseBody);

            Long mediaId = null;
            if (response.code() == 200) {
                mediaId = parseMediaId(responseBody);
            }

            // No mediaId: the percentage and media id are cleared, the form is marked dirty, and
            // the record is saved.
            if (mediaId == null) {
                m.setTransferPercentage(null);
                m.setMediaId(null);
                formDao.setDirty(m.getFormId(), true);
                sectionStore.save(m);
                return false;
            }
            m.setTransferPercentage(null);
            m.setMediaId(mediaId);
            formDao.setDirty(m.getFormId(), true);
            sectionStore.save(m);
            // Because of how processSectionUploads passes its arguments, this starts a sync only
            // for forms that are not online, matching uploadMediaFile.
            if (!progressVisible) {
                EffortApplication.log("sync_log: ", "SyncService calling from BFTS. uploadSectionFile");
                AppUtils.triggerSync(getApplicationContext());
            }
        } catch (IOException e) {
            m.setMediaId(null);
            m.setTransferPercentage(null);
            formDao.setDirty(m.getFormId(), true);
            sectionStore.save(m);
            return false;
        } catch(IllegalStateException e){
            m.setMediaId(null);
            m.setTransferPercentage(null);
            formDao.setDirty(m.getFormId(), true);
            sectionStore.save(m);
            return false;
        }finally {
            System.gc();
        }
        return true;
    }

    /**
     * Uploads the photo attached to a start-work or stop-work location record. On success it
     * stores the mediaId as the start-work media id, stamps the server-modified time with the
     * device clock, and marks the record dirty. It starts no sync. An IOException or a missing
     * mediaId clears the media id and returns false.
     */
    private boolean uploadFormFile(StartWorkStopWorkLocation startLoc, boolean formUploadPending) {
        if (TextUtils.isEmpty(startLoc.getLocalMediaPath())) {
            return true;
        }

        File file = new File(startLoc.getLocalMediaPath());
        if (!file.exists()) {
            startLoc.setLocalMediaPath(null);
            startWorkStore.save(startLoc, null);
            return true;
        }

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/upload/part" + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        file = new File(startLoc.getLocalMediaPath());
        String checksum = AppUtils.computeChecksum(startLoc.getLocalMediaPath());
        // Unlike the other uploads, no record id and no content type are sent: contentType is
        // given null and fileId an empty string.
        builder.appendQueryParameter("fileName", file.getName())
                .appendQueryParameter("contentType", null)
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        diagnosticLogger.saveResponse("media_upload_form_url", resolvedUrl);
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(jpegMediaType, file);
        // Progress is not stored anywhere for these uploads.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                // Progress is computed but not reported for these uploads
                double percent = (double) (bytesWritten * 100 / contentLength);
            }
        });
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(progressRequestBody)
                .url(resolvedUrl)
                .build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            diagnosticLogger.saveResponse("media_upload_form_response_json", responseBody);
            Long mediaId = null;
            if (response.code() == 200) {
                mediaId = parseMediaId(responseBody);
            }

            // Without a mediaId, the record keeps its file path but has no start-work media id.
            if (mediaId == null) {
                startLoc.setStartWorkMediaId(null);
                startWorkStore.save(startLoc, null);
                return false;
            }
            // The modified time is taken from the device clock at the moment the server response
            // is handled.
            Date serverModifiedDate = new Date();
            startLoc.setStartWorkMediaId(mediaId);
            startLoc.setServerModifiedTime(serverModifiedDate);
            startLoc.setDirty(true);
            startWorkStore.save(startLoc, null);
            return true;
        } catch (IOException e) {
            startLoc.setStartWorkMediaId(null);
            startWorkStore.save(startLoc, null);
            return false;
        } catch(IllegalStateException e){
        }finally {
            System.gc();
        }
        // Reached only after an IllegalStateException; in that case the record is left unchanged.
        return false;
    }


    /**
     * Downloads an article's file. It refuses any status other than 200 up front, as the employee
     * download does. The storage path depends on whether the article is secured. Re-reads the
     * article for withdrawal checks and returns false on a bad status or IO error.
     */
    private boolean downloadArticle(Article article) {
        // Sent before the request so an article screen can show that a transfer is under way.
        Intent intent = new Intent("in.dorsanex.effortplus.article_download_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        String empId = preferenceStore.getString("employeeId");

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("media/get" + "/" + article.getMediaId() + "/" + empId);
        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        String resolvedUrl = AppUtils.resolveUrl(builder.build().toString(), "");
        InputStream is = null;
        OutputStream os = null;
        String path = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(resolvedUrl).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            // A non-200 response is closed unread and counted as a failure by
            // processArticleDownloads.
            if (response.code() != 200) {
                response.close();
                return false;
            }
            is = response.body().byteStream();
            final okhttp3.MediaType mediaType = response.body().contentType();
            final String mimeType = mediaType.type() + "/" + mediaType.subtype();
            final long fileSize = response.body().contentLength();
            // isSecured is passed to the path builder, so secured and unsecured articles may be
            // stored in different places.
            path = AppUtils.buildArticlePath(article.getMediaId(), mediaType.subtype(), getApplicationContext(), article.isSecured());
            File file = new File(path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(path);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            int totalRead = 0;
            long transferStartTime = System.currentTimeMillis();
            boolean fileRemoved = false;
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
                totalRead += bytesRead;
                if (System.currentTimeMillis() - transferStartTime <= 1000) {
                    continue;
                }
                // Re-read by article id. If the stored downloadRequested flag is null or false,
                // the transfer stops and nothing is saved.
                article = articleStore.findById(article.getArticleId());
                if (article.getDownloadRequested() == null || !article.getDownloadRequested()) {
                    fileRemoved = true;
                    break;
                }
                double percent = (double) totalRead * 100 / fileSize;
                article.setTransferPercentage((int) percent);
                articleStore.updateTransferPercentage(article);
            }
            // A withdrawn article download still returns true, so it is not counted as a failure.
            if (fileRemoved) {
                article.setLocalMediaPath(null);
            } else {
                article.setLocalMediaPath(path);
                article.setFileSize(fileSize);
                article.setMimeType(mimeType);
                article.setDownloadRequested(null);
                article.setTransferPercentage(null);
                articleStore.save(article);
            }
            return true;
        } catch (IOException e) {
            article.setTransferPercentage(null);
            article.setLocalMediaPath(null);
            articleStore.save(article);
            if (path != null)
                (new File(path)).delete();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
            System.gc();
        }
    }
    /**
     * Plain download of a full URL to a given path, used for the logo and banners. It records no
     * progress and updates no record. It returns false, after deleting the target file, when the
     * call or stream fails.
     */
    private boolean downloadFile(String url, String filePath) {
        // The URL passes through resolveUrl before it is logged under file_download_url and
        // requested.
        String resolvedUrl = AppUtils.resolveUrl(url, "");
        diagnosticLogger.saveResponse("file_download_url", resolvedUrl);
        InputStream is = null;
        OutputStream os = null;
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request request = new okhttp3.Request.Builder().url(okhttp3.HttpUrl.parse(resolvedUrl)).build();
        try {
            okhttp3.Response response = httpClient.newCall(request).execute();
            is = response.body().byteStream();
            response.body().contentType().toString();
            response.body().contentLength();
            File file = new File(filePath);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(filePath);
            final byte dataBytes[] = new byte[64 * 1024];
            int bytesRead;
            // The whole body is copied in 64 KB chunks until end of stream; there are no progress
            // or withdrawal checks.
            while ((bytesRead = is.read(dataBytes, 0, dataBytes.length)) != -1) {
                os.write(dataBytes, 0, bytesRead);
            }
            return true;
        } catch (IOException e) {
            if (filePath != null) {
                (new File(filePath)).delete();
            }
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {}
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {}
            }
            System.gc();
        }
    }
    /**
     * Downloads articles one at a time until none is pending. It returns false if any failed or if
     * network or storage went away.
     */
    private boolean processArticleDownloads() {
        boolean success = true;
        do {
            Article article = articleStore.getNextPendingDownload();
            if (article == null) {
                return success;
            }
            boolean downloaded = downloadArticle(article);
            if (!downloaded) {
                success = false;
                // Failures are counted by article id and media id before the next query.
                articleStore.incrementDownloadFailures(article.getArticleId(), article.getMediaId());
            }
            // the article screen shows the row as it now is
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.article_download_done"));
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Downloads home-screen icon images one at a time; it has the same loop and stop conditions as
     * the other download loops but sends no broadcasts.
     */
    private boolean processImageDownloads() {
        boolean success = true;
        do {
            HomeScreenIconMediasDto img = homeScreenIconMediaStore.getFirstPendingDownload();
            if (img == null) {
                return success;
            }
            boolean downloaded = downloadImage(img);
            if (!downloaded) {
                success = false;
                // The failure is counted by the DTO's id and media id.
                homeScreenIconMediaStore.incrementFailureCount(img.getId(), img.getMediaId());
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Uploads MQTT message files and publishes each uploaded message. It stops early, returning
     * the success so far, when form work is pending. It returns false when Wi-Fi drops in
     * Wi-Fi-only mode or when network or storage disappears.
     */
    private boolean processMqttUploads() {
        String uploadVia = preferenceStore.getString("uploadVia");
        // uploadVia "wifi" means Wi-Fi only and "any" means any network. Any other value,
        // including none, makes canUpload false.
        boolean isUploadViaWifiOnly = "wifi".equals(uploadVia);
        boolean isWifiConnected = AppUtils.isWifiConnected(getApplicationContext());
        // Example: with uploadVia "wifi" and Wi-Fi off, canUpload is false; with "any" it is true
        // whatever the connection. The flag goes to the DAO query that picks the next message.
        boolean canUpload = ((isUploadViaWifiOnly  && isWifiConnected) || "any".equals(uploadVia));
        MqttMessagesDao mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
        boolean success = true;
        do {
            MqttMessage2 m = mqttMessagesDao.getFirstMessage(canUpload);
            if (m == null) {
                return success;
            }

            // Pending form work takes precedence: the loop gives way and reports the success so
            // far without touching this message.
            if (formDao.hasPendingWork()) {
                return success;
            }
            boolean isWifiConnectedNow = AppUtils.isWifiConnected(getApplicationContext());
            // Only a Wi-Fi-only run that began on Wi-Fi is stopped by losing Wi-Fi. A run that
            // began without Wi-Fi is not affected by this check.
            if (isUploadViaWifiOnly  && isWifiConnected && !isWifiConnectedNow) {
                return false;
            }

            // The "test" broadcast with uploadStatus 1 marks the start of this message's upload;
            // status 3 below marks its end, whatever the outcome.
            Intent startIntent = new Intent("test");
            startIntent.putExtra("type",1);
            startIntent.putExtra("uploadMessage",m);
            startIntent.putExtra("uploadStatus",1);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

            // canUpload is passed as uploadMqttFile's second argument.
            boolean uploaded = uploadMqttFile(m, canUpload);
            if (uploaded) {
                // Publishing happens only after uploadMqttFile returns true. That includes
                // messages with no local file, which return true without any request.
                MqttManager.getInstance(getApplicationContext()).publishMessage(m, m.getDestination(), getApplicationContext());
            }
            Intent intent = new Intent("test");
            intent.putExtra("type",1);
            intent.putExtra("uploadMessage",m);
            intent.putExtra("uploadStatus",3);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            if (!uploaded) {
                success = false;
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Downloads MQTT message files one at a time and sends "test" broadcasts: one with
     * downloadStatus 4 before each attempt and a bare one after each success.
     */
    private boolean processMqttDownloads() {
        boolean success = true;
        do {
            MqttMessage2 m = mqttStore.getFirstDownloadable();
            if (m == null) {
                return success;
            }

            Intent startIntent = new Intent("test");
            startIntent.putExtra("type",1);
            startIntent.putExtra("downloadMessage",m);
            startIntent.putExtra("downloadStatus",4);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

            // downloadMqttFile stores the path on success. On failure, the attempt is counted
            // against the local id and the payload.
            boolean downloaded = downloadMqttFile(m);
            if (downloaded) {
                Intent intent = new Intent("test");
                intent.putExtra("type",1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            if (!downloaded) {
                success = false;
                mqttStore.incrementDownloadFailure(m.getLocalId(), m.getPayload());
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }

    /**
     * Downloads employee pictures one at a time until none is pending, counting failures per
     * employee id.
     */
    private boolean processEmployeeImageDownloads() {
        boolean success = true;
        do {
            // The store supplies the next employee whose picture still needs fetching; null ends
            // the loop.
            Employee m = employeeImageStore.getFirstPendingMediaEmployee();
            if (m == null) {
                return success;
            }

            boolean downloaded = downloadEmployeeImage(m);
            if (!downloaded) {
                success = false;
                employeeImageStore.incrementMediaFailureCount(m.getEmpId());
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }


    /**
     * Uploads the photos of start-work and stop-work records until findFirst returns none. Unlike
     * the other loops, it runs the network and storage checks once more after the queue is empty,
     * so a drop during the last upload still yields false.
     */
    private boolean processFormUploads() {
        String uploadVia = preferenceStore.getString("uploadVia");
        boolean isUploadViaWifiOnly = "wifi".equals(uploadVia);
        boolean isWifiConnected = AppUtils.isWifiConnected(getApplicationContext());
        boolean success = true;
        boolean canUpload = ((isUploadViaWifiOnly  && isWifiConnected) || "any".equals(uploadVia));

        while (true) {
            // canUpload is handed to findFirst, which chooses the next record under the network
            // preference.
            StartWorkStopWorkLocation startLoc = startWorkStore.findFirst(canUpload);

            if (startLoc == null) {
                break;
            }
            AppUtils.isWifiConnected(getApplicationContext());

            // A failed upload does not stop the loop; it only makes the final result false.
            boolean uploaded = uploadFormFile(startLoc, canUpload);
            if (!uploaded) {
                success = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        }

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            return false;
        }
        if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
            return false;
        }
        return success;
    }
    /**
     * Downloads quick-link attachments one at a time; failures are counted by local id and media
     * id.
     */
    private boolean processAttachmentDownloads() {
        boolean success = true;
        do {
            QuickLinksCompressedMedia m = quickLinkMediaDao.getNextPendingDownload();
            if (m == null) {
                return success;
            }
            boolean downloaded = downloadAttachment(m);
            if (!downloaded) {
                success = false;
                quickLinkMediaDao.incrementDownloadFailureCount(m.getLocalId(), m.getMediaId());
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Downloads note attachments one at a time; failures are counted by local id and media id.
     */
    private boolean processNoteDownloads() {
        boolean success = true;
        do {
            Note note = noteStore.getNextPendingDownload();
            if (note == null) {
                return success;
            }
            boolean downloaded = downloadNoteFile(note);
            if (!downloaded) {
                success = false;
                noteStore.incrementDownloadFailureCount(note.getLocalId(), note.getMediaId());
            }
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Uploads finalized notes one at a time under the same network preference as the other
     * uploads. It yields to pending form work, and it stops on a Wi-Fi drop in Wi-Fi-only mode or
     * on network or storage loss.
     */
    private boolean processNoteUploads() {
        String uploadVia = preferenceStore.getString("uploadVia");
        boolean isUploadViaWifiOnly = "wifi".equals(uploadVia);
        boolean isWifiConnected = AppUtils.isWifiConnected(getApplicationContext());
        boolean success = true;
        boolean canUpload = ((isUploadViaWifiOnly  && isWifiConnected) || "any".equals(uploadVia));
        FormDao formDao = FormDao.getInstance(getApplicationContext());
        do {
            // canUpload selects which finalized note the store returns next.
            Note note = noteStore.getNextFinalizedUpload(canUpload);

            if (note == null) {
                return success;
            }

            // The check is made before every note, so notes wait while form work is pending; the
            // loop ends with the success so far.
            if (formDao.hasPendingWork()) {
                return success;
            }
            boolean isWifiConnectedNow = AppUtils.isWifiConnected(getApplicationContext());
            if (isUploadViaWifiOnly  && isWifiConnected && !isWifiConnectedNow) {
                return false;
            }

            boolean uploaded = uploadNoteFile(note, canUpload);
            if (!uploaded) {
                success = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                return false;
            }
        } while (true);
    }
    /**
     * Uploads form media one at a time. For online forms it sends MEDIA_UPLOAD_START and
     * MEDIA_UPLOAD_DONE broadcasts around each file. Failures, a Wi-Fi drop in Wi-Fi-only mode,
     * lost network or unmounted storage each send a MEDIA_UPLOAD_ERROR broadcast. Media with no
     * recorded size wait while the form DAO reports hasPendingDkWork.
     */
    private boolean processMediaUploads() {
        String uploadVia = preferenceStore.getString("uploadVia");
        boolean isUploadViaWifiOnly = "wifi".equals(uploadVia);
        boolean isWifiConnected = AppUtils.isWifiConnected(getApplicationContext());
        boolean canUpload = ((isUploadViaWifiOnly  && isWifiConnected) || "any".equals(uploadVia));
        boolean success = true;
        do {
            MediaAttachment m = formFileDao.getFirstPendingUpload(canUpload);
            if (m == null) {
                return success;
            }
            // Whether the owning form is online decides both the start and done broadcasts and,
            // inside uploadMediaFile, whether a sync is started.
            boolean formUploadPending = formDao.isOnlineForm(m.getFormId());

            // A record without a file size gives way when hasPendingDkWork is true. The loop then
            // returns the success so far without uploading it.
            if (m != null && m.getFileSize()==null) {
                boolean uploadPending = formDao.hasPendingDkWork();
                if (uploadPending) {
                    return success;
                }
            }

            // Same Wi-Fi-only rule as the other upload loops. Here the stop is also reported
            // through an error broadcast.
            boolean isWifiConnectedNow = AppUtils.isWifiConnected(getApplicationContext());
            if (isUploadViaWifiOnly  && isWifiConnected && !isWifiConnectedNow) {
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg,formUploadPending);
                return false;
            }

            if (formUploadPending) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_START"));
            }

            // canUpload fills uploadMediaFile's progressVisible parameter; the online-form flag
            // fills formUploadPending.
            boolean uploaded = uploadMediaFile(m, canUpload, formUploadPending);
            if (!uploaded) {
                success = false;
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg,formUploadPending);
            } else {
                if (formUploadPending) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE"));
                }
            }

            // Each exit caused by lost connectivity or storage sends its own error message before
            // returning false.
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg,formUploadPending);
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                String errorMsg = "SD card not mounted";
                broadcastUploadError(errorMsg,formUploadPending);
                return false;
            }
        } while (true);
    }
    /**
     * Section-answer counterpart of processMediaUploads, with the same broadcasts and stop rules.
     * Records with no size wait on hasDirtyOnlineFormPending instead of hasPendingDkWork.
     */
    private boolean processSectionUploads() {
        String uploadVia = preferenceStore.getString("uploadVia");
        boolean isUploadViaWifiOnly = "wifi".equals(uploadVia);
        boolean isWifiConnected = AppUtils.isWifiConnected(getApplicationContext());
        boolean canUpload = ((isUploadViaWifiOnly  && isWifiConnected) || "any".equals(uploadVia));
        boolean success = true;
        do {
            AnswerRecord m = sectionStore.getFirstPendingUpload(canUpload);

            if (m == null) {
                return success;
            }

            boolean formUploadPending = formDao.isOnlineForm(m.getFormId());
            // The waiting check here asks whether a dirty online form is pending.
            if (m != null && m.getFileSize()==null) {
                boolean uploadPending = formDao.hasDirtyOnlineFormPending();
                if (uploadPending) {
                    return success;
                }
            }

            boolean isWifiConnectedNow = AppUtils.isWifiConnected(getApplicationContext());
            if (isUploadViaWifiOnly && isWifiConnected && !isWifiConnectedNow) {
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg, formUploadPending);
                return false;
            }

            if (formUploadPending) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_START"));
            }
            // The arguments fill uploadSectionFile's (formUploadPending, progressVisible)
            // parameters with canUpload and the online-form flag.
            boolean uploaded = uploadSectionFile(m, canUpload, formUploadPending);
            if (!uploaded) {
                success = false;
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg, formUploadPending);
            } else {
                if (formUploadPending) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE"));
                }

            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                String errorMsg = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMsg, formUploadPending);
                return false;
            }
            if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                String errorMsg = "SD card not mounted";
                broadcastUploadError(errorMsg, formUploadPending);
                return false;
            }
        } while (true);
    }
    /**
     * Entry point for each queued job. It first loads every DAO singleton into the fields the
     * helpers use, then repeats full passes of the logo, banners and all transfer loops until one
     * pass finishes with everything done. Any throwable ends the job after being logged.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // These assignments must come before any helper runs, since every helper reads these
            // fields.
            formDao = FormDao.getInstance(getApplicationContext());
            formFileDao = FormFileDao.getInstance(getApplicationContext());
            sectionStore = SectionFileDao.getInstance(getApplicationContext());
            noteStore = NoteDao.getInstance(getApplicationContext());
            preferenceStore = SettingsCache.getInstance(getApplicationContext());
            diagnosticLogger = ApiResponseStore.getInstance(getApplicationContext());
            articleStore = ArticleDao.getInstance(getApplicationContext());
            homeScreenIconMediaStore = HomeScreenIconMediaStore.getInstance(getApplicationContext());
            quickLinkConfigDao = QuickLinkConfigDao.getInstance(getApplicationContext());
            mqttStore = MqttMessagesDao.getInstance(getApplicationContext());
            employeeImageStore = EmployeeRepository.getInstance(getApplicationContext());
            startWorkStore = StartWorkRepository.getInstance(getApplicationContext());
            homeScreenIconStore = HomeScreenIconStore.getInstance(getApplicationContext());
            quickLinkMediaDao = QuickLinkMediaDao.getInstance(getApplicationContext());
            // Each pass starts by checking connectivity and storage. Returning here leaves pending
            // work for a later job.
            do {
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    return;
                }
                if (!AppUtils.isStorageMounted(getApplicationContext(), false)) {
                    return;
                }

                String logoUrl = preferenceStore.getString("appLogoUrl");
                int logoDownloadFailureCount = preferenceStore.getInt("logoDownloadFailureCount", 0);
                // The logo is tried at most five times in all; the failure count is raised on each
                // failed attempt and checked against 5.
                if (!TextUtils.isEmpty(logoUrl) && logoDownloadFailureCount < 5) {
                    String logoPath = AppUtils.getLogoPath();
                    // The logo setting holds a full URL, so the 144×144 size request is appended
                    // as a literal query string.
                    boolean downloaded = downloadFile(logoUrl + "?width=144&height=144", logoPath);
                    if (downloaded) {
                        // Emptying the URL setting after success means the logo is not fetched
                        // again on later passes.
                        preferenceStore.setString("appLogoUrl", "");
                    } else {
                        String logoDownloadFailureCountStr = String.valueOf(logoDownloadFailureCount + 1);
                        preferenceStore.setString("logoDownloadFailureCount", logoDownloadFailureCountStr);
                    }
                }

                String bannerUrl = preferenceStore.getString("appBannerUrl");
                int bannerDownloadFailureCount = preferenceStore.getInt("bannerDownloadFailureCount", 0);
                if (!TextUtils.isEmpty(bannerUrl) && bannerDownloadFailureCount < 5) {
                    String bannerPath = AppUtils.getBannerImagePath();
                    // The banner setting holds a numeric media id, which Integer.parseInt turns
                    // into a number for buildMediaUrl; a non-numeric value throws and ends the job
                    // through the catch below.
                    bannerUrl= buildMediaUrl(Integer.parseInt(bannerUrl)) ;
                    // Width 1080 and height 812 are added as query parameters to the authenticated
                    // media URL.
                    boolean downloaded = downloadFile(Uri.parse(bannerUrl).buildUpon().appendQueryParameter("width", "1080").appendQueryParameter("height", "812").build().toString(), bannerPath);
                    if (downloaded) {
                        preferenceStore.setString("appBannerUrl", "");
                    } else {
                        String bannerDownloadFailureCountStr = String.valueOf(bannerDownloadFailureCount + 1);
                        preferenceStore.setString("bannerDownloadFailureCount", bannerDownloadFailureCountStr);
                    }
                }
                String drawerBannerlogoUrl = preferenceStore.getString("appDrawerBannerUrl");
                int drawerBannerlogoDownloadFailureCount = preferenceStore.getInt("drawerBannerlogoDownloadFailureCount", 0);
                // Same pattern as the banner: up to five attempts, a media id in the setting, and
                // a 1080×525 size request.
                if (!TextUtils.isEmpty(drawerBannerlogoUrl) && drawerBannerlogoDownloadFailureCount < 5) {
                    String drawerBannerlogoUrlPath = AppUtils.getDrawerImagePath();
                    drawerBannerlogoUrl= buildMediaUrl(Integer.parseInt(drawerBannerlogoUrl)) ;
                    boolean downloaded = downloadFile(Uri.parse(drawerBannerlogoUrl).buildUpon().appendQueryParameter("width", "1080").appendQueryParameter("height", "525").build().toString(), drawerBannerlogoUrlPath);
                    if (downloaded) {
                        preferenceStore.setString("appDrawerBannerUrl", "");
                    } else {
                        String drawerBannerlogoDownloadFailureCountStr = String.valueOf(drawerBannerlogoDownloadFailureCount + 1);
                        preferenceStore.setString("drawerBannerlogoDownloadFailureCount", drawerBannerlogoDownloadFailureCountStr);
                    }
                }
                // Icon and attachment results are not used; their failures do not force another
                // pass.
                processImageDownloads();
                processAttachmentDownloads();

                // Each download loop runs before the matching upload loop, so within a pass a
                // record type's downloads finish before its uploads start.
                boolean noteDownloadComplete = processNoteDownloads();
                boolean noteUploadsDone = processNoteUploads();

                boolean downloadComplete = processMediaDownloads();
                boolean pendingUploadsDone = processMediaUploads();

                boolean sectionDownloadComplete = processSectionDownloads();
                boolean sectionUploadDone = processSectionUploads();

                boolean articleDownloadsDone = processArticleDownloads();

                boolean imageDownloadsDone = processEmployeeImageDownloads();

                boolean mqttUploadsDone = processMqttUploads();
                boolean mqttDownloadDone = processMqttDownloads();
                boolean dirtyFormUploadsDone = processFormUploads();

                // A further pass runs if any tracked loop reported failure or if the form DAO
                // still has pending work; each new pass rechecks network and storage first.
                if (!noteDownloadComplete || !noteUploadsDone || !downloadComplete || !pendingUploadsDone || !sectionDownloadComplete || !sectionUploadDone
                        || !articleDownloadsDone || formDao.hasPendingWork() || !mqttDownloadDone  || !mqttUploadsDone || !imageDownloadsDone || !dirtyFormUploadsDone) {
                    continue;
                }
                EffortApplication.log("sync_log: ", "SyncService calling from BFTS. doWakefulIntentService");
                // Only jobs started with syncAllMediasFirst send UPLOADING_FILES_DONE. The
                // one-second sleep holds the job open briefly after the broadcast.
                if (intent != null && intent.getBooleanExtra("syncAllMediasFirst", false)) {
                    Intent responseIntent = new Intent("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
                    responseIntent.putExtra("msg", "File uploads done...");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(responseIntent);
                    Thread.sleep(1000);
                }
                return;
            } while (true);
        } catch (Throwable t) {
            // Any throwable from a helper, including runtime exceptions and InterruptedException
            // from the sleep, ends the job here after this log line.
            EffortApplication.log("BFTS", "Caught throwable in thread: " + t.toString());
        }
    }
    /** Request body wrapper that reports the number of bytes written to a listener. */
    public static class ProgressRequestBody extends okhttp3.RequestBody {
        /**
         * Created anew on each writeTo call, so every write of the body starts counting from zero.
         */
        protected CountingSink countingSink;
        protected okhttp3.RequestBody requestBody;
        protected ProgressListener listener;

        /**
         * Wraps an existing body without copying it; the listener is called from CountingSink as
         * bytes pass through.
         */
        public ProgressRequestBody(okhttp3.RequestBody requestBody,
                                   ProgressListener listener) {
            this.requestBody = requestBody;
            this.listener = listener;
        }

        @Override
        public okhttp3.MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            // Bytes from the wrapped body go first into a buffer, then through CountingSink, and
            // finally into OkHttp's sink.
            countingSink = new CountingSink(sink);
            okio.BufferedSink bufferedSink = okio.Okio.buffer(countingSink);

            // The wrapped body writes into the buffered sink, so it is never written directly to
            // OkHttp's sink.
            requestBody.writeTo(bufferedSink);

            // Flushing pushes the last buffered bytes through CountingSink. Without it they could
            // stay in the buffer, unsent and uncounted.
            bufferedSink.flush();
        }

        /**
         * Delegates to the wrapped body, so the reported length is the file's length for file
         * bodies.
         */
        @Override
        public long contentLength() {
            try {
                return requestBody.contentLength();
            } catch (IOException e) {
                // An IOException while asking for the length is reported as 0.
                return 0;
            }
        }

        /**
         * Receives the running byte count and the total length after each chunk that reaches the
         * network sink.
         */
        public interface ProgressListener {
            void onProgress(long bytesWritten, long contentLength);
        }

        /**
         * Counts bytes on their way to the delegate sink and reports the running total to the
         * outer body's listener.
         */
        protected final class CountingSink extends okio.ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(okio.Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(okio.Buffer source, long byteCount) throws IOException {
                // The delegate write happens first, so the count only includes bytes that were
                // actually handed on.
                super.write(source, byteCount);

                // The running total grows by each chunk. Example: chunks of 8,192 and 4,000 bytes
                // give totals of 8,192 and then 12,192.
                bytesWritten += byteCount;
                // contentLength is fetched again for every call, so the listener always gets the
                // wrapped body's current value.
                listener.onProgress(bytesWritten, ProgressRequestBody.this.contentLength());
            }
        }
    }
}
