/*
 * Holds version details read from a JSON object (version name, download url, change log and
 * version code) and exposes them through getters and a debug string.
 */
package in.dorsanex.effortplus.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {

    private String version;
    private String url;

    private String changeLog;
    private Date modifiedTime;
    private String versionCode;


    /**
     * Every key is read with getString, so a missing key throws JSONException. modifiedTime is
     * never filled here and prints as null in toString.
     */
    public static AppVersion fromJson(JSONObject json) throws JSONException {
        AppVersion appVersion = new AppVersion();
        appVersion.version = json.getString("version");
        appVersion.url = json.getString("url");
        appVersion.changeLog = json.getString("changeLog");
        appVersion.versionCode = json.getString("versionCode");
        return appVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }


    public String getChangeLog() {
        return changeLog;
    }

    public String getVersionCode() {
        return versionCode;
    }

    @Override
    public String toString() {
        return "AppVersion [version=" + version + ", url=" + url
                + ", changeLog=" + changeLog + ", modifiedTime="
                + modifiedTime + "versionCode = " + versionCode + "]";
    }

}
