/*
 * Parses one JSON object and writes its parts into the local stores in a fixed order: forms,
 * custom entity links, customers, field values of the imported forms, section fields, customer
 * tags, tags and anniversary events. Store singletons are fetched once in the constructor. The
 * imported forms and field values collect in the instance lists so later steps can check field
 * values against the forms just imported. A JSON or parse failure ends the import with false and
 * leaves whatever was already saved in place.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FieldValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads one JSON object holding forms, form fields, section fields, customers, tags and anniversary events into
 * the local stores.
 */
public class ServerDataImporter {
    public static final String TAG = "p";
    /**
     * Hold the forms and field values parsed by importJson; hasMatchingForm checks each field
     * value against these forms.
     */
    List<Form> forms = new ArrayList<>();
    List<FieldValue> formFields = new ArrayList<>();
    private CustomerRepository customerStore;
    private FormDao formStore;
    private CustomerTagRepository customerTagStore;
    private TagDao tagStore;
    private FieldsDao fieldStore;
    private Context context;
    private AnniversaryStore anniversaryStore;

    public ServerDataImporter(Context context) {
        this.context = context;
        customerStore = CustomerRepository.getInstance(context);
        formStore = FormDao.getInstance(context);
        customerTagStore = CustomerTagRepository.getInstance(context);
        tagStore = TagDao.getInstance(context);
        fieldStore = FieldsDao.getInstance(context);
        anniversaryStore = AnniversaryStore.getInstance(context);
    }

    /**
     * True when some form's remote id equals the field value's remote form id by
     * AppUtils.areEqual; a null or empty list, or a null field value, gives false.
     */
    private boolean hasMatchingForm(List<Form> forms, FieldValue formField) {

        if(forms == null) return false;

        if(forms.size() <= 0) return  false;

        for(Form form: forms) {
            if(formField != null) {
                if(AppUtils.areEqual(formField.getRemoteFormId(), form.getRemoteId())) return true;
            }
        }

        return false;
    }
    /**
     * Returns false when the text is not a JSON object or a step throws JSONException or
     * ParseException; steps that finished before the failure stay saved.
     */
    public boolean importJson(final String warmData) {
        try {
            Object value = new JSONTokener(warmData).nextValue();

            // A top-level array or literal is rejected before any store is touched.
            if(!(value instanceof JSONObject)) return false;

            JSONObject json = (JSONObject) value;

            JSONArray jsonForms = AppUtils.getJsonArray(json, "forms/data/added");
            AppUtils.importForms(jsonForms, forms, context, false, formStore);
            for (Form form : forms) {
                // Forms without a cached flag are marked cached before saving.
                if(form.getCached() == null) form.setCached(true);
                formStore.saveForm(form, false, null);
                // the form went up with its location fixes (purpose 4)
                if (form.getLocalId() != null && !Boolean.TRUE.equals(form.getDirty())) {
                    LocationsDao.getInstance(context).setDirtyByPurpose(4, form.getLocalId(), false);
                }
            }
            // the answer's custom entities are stored before the forms (JobAlarmDao): those of these forms are linked now
            CustomEntityDao.getInstance(context).fillClientFormIds();

            // customers before the fields and rows that name them (FieldsDao, SectionFieldDao)
            JSONArray jsonCustomers = AppUtils.getJsonArray(json, "customers");
            AppUtils.importCustomers(jsonCustomers, customerStore, context, true, false,
                    customerTagStore, true, null, anniversaryStore);

            JSONArray jsonFormFields = AppUtils.getJsonArray(json, "forms/data/fields");
            AppUtils.importFieldValues(jsonFormFields, formFields, context);
            // Only field values whose form was part of this import are saved; the rest are
            // dropped.
            for(FieldValue formField: formFields) {
                if(hasMatchingForm(forms, formField))
                    fieldStore.saveField(formField);
            }

            // Section field values are matched against the same imported forms.
            AppUtils.importSectionFieldValues(AppUtils.getJsonArray(json, "forms/data/sectionFields"), forms, context);

            JSONArray jsonTags = AppUtils.getJsonArray(json, "customerTags");
            AppUtils.importCustomerTags(jsonTags, context, customerTagStore);

            JSONArray jsonCustTags = AppUtils.getJsonArray(json, "tags");
            AppUtils.importTags(jsonCustTags, context, tagStore);

            JSONArray jsonCustAnniversaryEvents = AppUtils.getJsonArray(json, "anniversaryEvents");
            AppUtils.importAnniversaryEvents(jsonCustAnniversaryEvents, context, anniversaryStore);
        } catch (JSONException | ParseException e) {
            return false;
        }
        return true;
    }
}
