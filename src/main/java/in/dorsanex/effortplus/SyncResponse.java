package in.dorsanex.effortplus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of service/init (provisioning, login, OTP activation), and the error part of a sync
 * answer: the employee's identity on success, a code and description (4018, 4019, 4020, 4028,
 * 4090, 5020 …) otherwise.
 */
public class SyncResponse {
    private String employeeId;
    private String employeeName;
    private String employeeRank;
    private String employeeNumber;
    private String effortToken;
    private String code;
    private String description;
    private String smsc;

    public static SyncResponse parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        SyncResponse r = new SyncResponse();
        r.employeeId = text(o, "employeeId");
        r.employeeName = text(o, "employeeName");
        r.employeeRank = text(o, "employeeRank");
        r.employeeNumber = text(o, "employeeNumber");
        r.effortToken = text(o, "effortToken");
        r.code = text(o, "code");
        r.description = text(o, "description");
        r.smsc = text(o, "smsc");
        return r;
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    public String getEmployeeId() { return employeeId; }
    public String getEmployeeName() { return employeeName; }
    public String getEmployeeRank() { return employeeRank; }
    public String getEmployeeNumber() { return employeeNumber; }
    public String getEffortToken() { return effortToken; }
    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getSmsc() { return smsc; }
}
