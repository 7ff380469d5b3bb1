/*
 * Models one message that is kept in a local table and exchanged as JSON. toContentValues and
 * populateFromCursor move every field to and from a database row, while toJson exports only a
 * subset, under different key names. initOutgoing turns this object into an outgoing copy of a
 * template message for a given destination. It takes the sender's id from SettingsCache and looks
 * up the sender's name in EmployeeRepository. populateFromCursor relies on a fixed column order,
 * and it reads several flags as text and converts them back with Boolean.parseBoolean.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.SettingsCache;

public class MqttMessage2 implements Serializable {
    private Long localId;
    private String payload;
    private Integer type;
    private String source;
    private String destination;
    /**
     * qos, retained, duplicate, timeStamp, status and fileSize are primitives, so they are 0 until
     * set and are always written to the row, never as null.
     */
    private int qos;
    private int retained;
    private int duplicate;
    private long timeStamp;
    private int status;
    /**
     * dirty and acknowledgeNeeded stay null when their column is NULL, whereas groupMsg and read
     * become false.
     */
    private Boolean dirty;
    private Long senderKey;
    private String mimeType;
    private String localMediaPath;
    private Integer transferPercentage;
    private long fileSize;
    private Boolean acknowledgeNeeded;
    private String sourceName;
    private String destinationName;
    private Boolean groupMsg;
    private Long ackKey;
    private Boolean read;
    private Long createdTime;

    /**
     * Fills the map passed in, or a new one when it is null. _id is included only once localId is
     * known, so a message that was never stored gives a map without _id. Column names such as
     * mtimeStamp, senderkey and acknoledge_needed must match the table exactly as written here.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "payload", payload);
        AppUtils.putValue(values, "type", type);
        AppUtils.putValue(values, "source", source);
        AppUtils.putValue(values, "destination", destination);
        AppUtils.putValue(values, "qos", qos);
        AppUtils.putValue(values, "retained", retained);
        AppUtils.putValue(values, "duplicate", duplicate);
        AppUtils.putValue(values, "mtimeStamp", timeStamp);
        AppUtils.putValue(values, "status", status);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "senderkey", senderKey);
        AppUtils.putValue(values, "mime_type", mimeType);
        AppUtils.putValue(values, "local_media_path", localMediaPath);
        AppUtils.putValue(values, "transfer_percentage", transferPercentage);
        AppUtils.putValue(values, "file_size", fileSize);
        AppUtils.putValue(values, "acknoledge_needed", acknowledgeNeeded);
        AppUtils.putValue(values, "source_name", sourceName);
        AppUtils.putValue(values, "destination_name", destinationName);
        AppUtils.putValue(values, "is_group_msg", groupMsg);
        AppUtils.putValue(values, "ack_key", ackKey);
        AppUtils.putValue(values, "read", read);
        AppUtils.putValue(values, "created_time", createdTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the wire form with renamed keys: source is sent as sender, payload as message,
     * localId as key and acknowledgeNeeded as ack. destination, status, qos, retained and the
     * media fields are not included. Any exception discards the partly built object and null is
     * returned.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            AppUtils.putValue(json, "type", type);
            AppUtils.putValue(json, "sender", source);
            AppUtils.putValue(json, "message", payload);
            AppUtils.putValue(json, "key", localId);
            AppUtils.putValue(json, "ack", acknowledgeNeeded);
            AppUtils.putValue(json, "ack_key", ackKey);
            AppUtils.putValue(json, "sourceName", sourceName);
            AppUtils.putValue(json, "destinationName", destinationName);
            AppUtils.putValue(json, "timeStamp", timeStamp);
            AppUtils.putValue(json, "isGroupMsg", groupMsg);
            return json;
        } catch (Exception ignored) {
        }
        return null;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Column order: 0 _id, 1 type, 2 source, 3 destination, 4 payload, 5 qos, 6 retained, 7
     * duplicate, 8 timestamp, 9 status, 10 dirty, 11 sender key, 12 MIME type, 13 media path, 14
     * transfer percentage, 15 file size, 16 acknowledge needed, 17 source name, 18 destination
     * name, 19 group flag, 20 ack key, 21 read, 22 created time. NULL in columns 5 to 9 becomes 0.
     */
    public void populateFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        payload = cursor.getString(4);
        type = cursor.isNull(1) ? null : cursor.getInt(1);
        source = cursor.getString(2);
        destination = cursor.getString(3);
        qos = cursor.isNull(5) ? 0 : cursor.getInt(5);
        retained = cursor.isNull(6) ? 0 : cursor.getInt(6);
        duplicate = cursor.isNull(7) ? 0 : cursor.getInt(7);
        timeStamp = cursor.isNull(8) ? 0 : cursor.getLong(8);
        status = cursor.isNull(9) ? 0 : cursor.getInt(9);
        // Boolean columns are read as text. parseBoolean gives true only for the word true in any
        // letter case, so a stored 1 reads back as false.
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        senderKey = cursor.isNull(11) ? null : cursor.getLong(11);
        mimeType = cursor.getString(12);
        localMediaPath = cursor.getString(13);
        transferPercentage = cursor.getInt(14);
        fileSize = cursor.getLong(15);
        acknowledgeNeeded = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        sourceName = cursor.getString(17);
        destinationName = cursor.getString(18);
        // A NULL group flag reads as false rather than null, so callers can unbox it directly;
        // read is handled the same way.
        groupMsg = cursor.isNull(19) ? false : Boolean.parseBoolean(cursor.getString(19));
        ackKey = cursor.isNull(20) ? null : cursor.getLong(20);
        read = cursor.isNull(21) ? false : Boolean.parseBoolean(cursor.getString(21));
        createdTime = cursor.isNull(22) ? null : cursor.getLong(22);

    }

    /**
     * Copies payload, retained, qos, type, media path, MIME type and file size from the template,
     * and sets the sender, timestamps and delivery state afresh. Fields not assigned here, such as
     * localId, senderKey, ackKey, duplicate, transferPercentage and destinationName, keep whatever
     * this object already held. On a new instance they stay at their defaults.
     */
    public void initOutgoing(MqttMessage2 template, Long key, Boolean isGroupMsg, Context context) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        String empId = settingsCache.getString("employeeId");
        // The employeeId setting must hold a decimal number. A missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException before any field of this object is changed.
        String sourceName = employeeRepository.getEmployeeNameById(Long.valueOf(Long.parseLong(empId)));
        payload = template.getPayload();
        // The destination is the key as text: for example, key 42 gives "42", and a null key gives
        // the string "null".
        destination = "" + key;
        source = empId;
        retained = template.getRetained();
        qos = template.getQos();
        type = template.getType();
        // timeStamp and createdTime come from two separate clock reads, so they can differ
        // slightly.
        timeStamp = System.currentTimeMillis();
        // The outgoing message starts marked dirty, with status 0, read set to true and no
        // acknowledgement requested.
        dirty = true;
        this.sourceName = sourceName;
        status = 0;
        read = true;
        groupMsg = isGroupMsg;
        acknowledgeNeeded = false;
        localMediaPath = template.getLocalMediaPath();
        mimeType = template.getMimeType();
        fileSize = template.getFileSize();
        createdTime = System.currentTimeMillis();
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void setRetained(int retained) {
        this.retained = retained;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setAcknowledgeNeeded(Boolean acknowledgeNeeded) {
        this.acknowledgeNeeded = acknowledgeNeeded;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    public void setSenderKey(Long senderKey) {
        this.senderKey = senderKey;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getQos() {
        return qos;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setGroupMsg(Boolean groupMsg) {
        this.groupMsg = groupMsg;
    }

    public void setAckKey(Long ackKey) {
        this.ackKey = ackKey;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getRetained() {
        return retained;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public Integer getType() {
        return type;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public Long getSenderKey() {
        return senderKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Boolean getAcknowledgeNeeded() {
        return acknowledgeNeeded;
    }

    public String getSourceName() {
        return sourceName;
    }

    @Override
    public String toString() {
        return "MqttMessageDto [id=" + localId + ", type=" + type + ", source="
                + source + ", destination=" + destination + ", payLoad="
                + payload + ", qos=" + qos + ", retained=" + retained
                + ", duplicate=" + duplicate + ", timeStamp=" + timeStamp
                + ", status=" + status + ", dirty=" + dirty + ", senderkey="
                + senderKey + ", mimeType=" + mimeType + ", localMediaPath="
                + localMediaPath + ", transferPercentage=" + transferPercentage
                + ", fileSize=" + fileSize + ", acknowledgementNeeded="
                + acknowledgeNeeded + ", sourceName=" + sourceName + ", destinationName="
                + destinationName + ", isGroupMsg=" + groupMsg + ", ackKey=" + ackKey
                + ", read=" + read + ", createdTime=" + createdTime + "]";
    }
}
