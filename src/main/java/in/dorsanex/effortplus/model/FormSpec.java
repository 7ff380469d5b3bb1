package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormSpec extends TableRecord {
    @Override
    protected String table() {
        return "form_specs";
    }

    private Long id;
    private Long localId;
    private Integer pendingCount;
    private Date serverModificationTime;
    private String title;
    private Long uniqueId;
    private Boolean locked;
    private Boolean readOnly;
    private Boolean visible;
    private Boolean withdrawn;
    /** The mobile print template: text with <selector> placeholders for the form's values. */
    private String printTemplate;
    /** 1 for the company's built-in specs; the queries compare is_system_defined with 0/1. */
    private Integer isSystemDefined = 0;
    /** Online forms are listed only once committed; the queries compare is_online_form with 'true'/'false'. */
    private Boolean isOnlineForm = false;

    /** A spec of a sync answer; its server id "formSpecId" is the local id, as the field specs refer to it. */
    public static FormSpec fromJson(JSONObject json, Context context) {
        FormSpec spec = new FormSpec();
        spec.readJson(json);
        spec.id = spec.localId = AppUtils.getLong(json, "formSpecId");
        return spec;
    }

    public boolean isLocked() { return isTrue(locked); }
    public boolean isReadOnly() { return isTrue(readOnly); }
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
