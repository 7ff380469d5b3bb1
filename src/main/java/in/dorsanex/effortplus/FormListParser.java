package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stores the forms of a server answer ("forms": {"data": {"added", "fields", "sectionFields"}}, as ServerDataImporter
 * reads them) and keeps the stored forms, each with its local id. cached marks forms fetched only
 * for a search, which the forms screen cleans up later.
 */
public class FormListParser {
    private final Context context;
    private final List<Form> forms = new ArrayList<>();

    public FormListParser(Context context) {
        this.context = context;
    }

    public void parse(String json, boolean cached) throws JSONException {
        forms.clear();
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONObject)) return;
        JSONObject answer = (JSONObject) value;
        FormDao formDao = FormDao.getInstance(context);
        try {
            AppUtils.importForms(AppUtils.getJsonArray(answer, "forms/data/added"), forms, context, cached, formDao);
        } catch (ParseException e) {
            throw new JSONException("Bad date in forms: " + e.getMessage());
        }
        for (Form form : forms) {
            form.setCached(cached);
            formDao.saveForm(form, false, null);
        }
        List<FieldValue> fields = new ArrayList<>();
        AppUtils.importFieldValues(AppUtils.getJsonArray(answer, "forms/data/fields"), fields, context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        for (FieldValue field : fields) {
            for (Form form : forms) {
                if (AppUtils.areEqual(field.getRemoteFormId(), form.getRemoteId())) {
                    fieldsDao.saveField(field);
                    break;
                }
            }
        }
        AppUtils.importSectionFieldValues(AppUtils.getJsonArray(answer, "forms/data/sectionFields"), forms, context);
    }

    public List<Form> getForms() {
        return forms;
    }
}
