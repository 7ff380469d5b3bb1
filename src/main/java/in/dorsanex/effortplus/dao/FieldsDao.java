/*
 * Reads, writes and converts form field values in the local "fields" table, where each row ties a
 * value to a local form id and a field spec and holds a remote_value (as sent by the server) and a
 * local_value (ids resolved to device rows). saveFieldValue writes a whole value: it turns server
 * ids into device ids by field type, moves file-type values into form file records, then inserts
 * or updates the row. getDisplayValue turns a stored value into user-facing text by type.
 * applyFieldValueUpdate and propagateFieldValues copy a value from one form's field into another
 * form's field, converting between types and, for employee fields, reassigning the target form's
 * work. Lookups close their cursor in finally, and methods that take a DatabaseWrapper or
 * SQLiteDatabase work on the caller's database while the others fetch one from CacheManager.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormToWorkFilledLocationMapping;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Process-wide singleton; every store and DAO it uses is itself fetched through getInstance with
 * the held context on each call, so no other state is kept between calls.
 */
public class FieldsDao {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static FieldsDao instance;

    /**
     * The context given to the first getInstance call; later calls with another context still
     * receive this instance and this context.
     */
    private Context context;

    private FieldsDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized FieldsDao getInstance(Context context) {
        if (instance == null) {
            instance = new FieldsDao(context);
        }
        return instance;
    }

    /**
     * Same lookup as findLinkedIdForForm, run on the alternate cache.
     */
    public Long findLinkedIdForFormDefault(Long formLocalId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        return findLinkedIdForForm(cache, formLocalId);
    }

    /**
     * Resolves the employee chosen in a form in three hops: form spec id from the local form id,
     * then the form's field spec cloned from the employee skeleton spec, then that field's stored
     * value. Returns null when the form has no such value or its local value is empty; a
     * non-numeric local value throws NumberFormatException.
     */
    public Long findLinkedIdForForm(DatabaseWrapper cache, Long formLocalId) {
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);

        Long employeeSpecId = formDao.getFormSpecIdByLocalId(cache, formLocalId);
        Long employeeFieldSpecId = fieldSpecStore.queryIdByFormAndSkeleton(cache, employeeSpecId,
                EffortProvider.ColumnNames.employeeSkeletonFieldSpecId);
        FieldValue employeeFieldValue = getFieldForFormBySpec(
                cache, formLocalId, employeeFieldSpecId);
        // local_value holds the employee's device row id, as saveFieldValue stores for type 15, so
        // it is mapped back to an employee id here.
        if (employeeFieldValue != null && !TextUtils.isEmpty(employeeFieldValue.getLocalValue())) {
            return employeeRepository.getEmpIdByRowId(cache, Long.parseLong(employeeFieldValue.getLocalValue()));
        }

        return null;
    }

    /**
     * Returns the local form ids of forms with any field whose local value is the _id of an entity
     * that is not deleted, has customer_list_filter_checked = 'true' and whose entity spec is not
     * withdrawn. DISTINCT keeps each form once; forms 4 and 9 give "4,9", and no match gives an
     * empty string.
     */
    public String getCustomerListFormIds() {
        DatabaseWrapper fieldValuesDatabase = CacheManager.getInstance(context).getCache();
        ArrayList<String> formIds = new ArrayList<>();
        Cursor fieldValuesCursor = null;
        try {
            fieldValuesCursor = fieldValuesDatabase.rawQuery("SELECT DISTINCT fields.local_form_id FROM fields JOIN entities ON fields.local_value = entities._id JOIN entity_specs ON entities.entity_spec_id = entity_specs._id WHERE ( entity_specs.withdrawn IS NULL OR entity_specs.withdrawn ='false') AND entities.deleted = 'false' AND entities.customer_list_filter_checked = 'true'",
                    null);
            while (fieldValuesCursor.moveToNext()) {
                formIds.add(fieldValuesCursor.getString(0));
            }
            return TextUtils.join(",", formIds);
        } finally {
            if (fieldValuesCursor != null) {
                fieldValuesCursor.close();
            }
        }
    }

    /**
     * Same as getFieldsBySpecsFromCursor on the default cache.
     */
    public HashMap<String, FieldValue> getFieldsBySpecs(long formId,
                                                        List<FieldSpec> fieldSpecs) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        return getFieldsBySpecsFromCursor(cache, formId, fieldSpecs);
    }

    /**
     * Loads the given form's values for the listed specs, keyed by spec unique id so callers can
     * pick each spec directly; a spec with no stored row simply has no key.
     */
    public HashMap<String, FieldValue> getFieldsBySpecsFromCursor(DatabaseWrapper cache, long formId,
                                                                  List<FieldSpec> fieldSpecs) {
        HashMap<String, FieldValue> fieldValues = new HashMap<String, FieldValue>();
        // Builds the quoted IN list: specs with unique ids a and b give 'a','b', and the comma is
        // written only between entries, never after the last one.
        StringBuffer specs = new StringBuffer();
        for(int i = 0; i < fieldSpecs.size(); i++) {
            specs.append("'"+fieldSpecs.get(i).getUniqueId()+"'");
            if (i < fieldSpecs.size() - 1) {
                specs.append(",");
            }
        }
        Cursor fieldValuesCursor = null;
        try {
            fieldValuesCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + formId + " AND field_spec_unique_id IN (" + specs.toString() + ")", null,
                    null, null, null);
            while (fieldValuesCursor.moveToNext()) {
                FieldValue field = new FieldValue();
                field.fillFromCursor(fieldValuesCursor, context, null);
                // If two rows share a unique id, the later one read from the cursor replaces the
                // earlier one in the map.
                fieldValues.put(field.getFieldSpecUniqueId(), field);
            }
        }
        finally {
            if (fieldValuesCursor != null) {
                fieldValuesCursor.close();
            }
        }
        return fieldValues;
    }

    /**
     * formsids is spliced into the IN clause as is, so it must already be a comma-separated id
     * list such as the string getCustomerListFormIds returns. The result is null, not an empty
     * list, when no row matches.
     */
    public List<FieldValue> getFieldsByFormIds(String formsids) {
        List<FieldValue> fieldValues = null;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor fieldValuesCursor = null;
        try {
            fieldValuesCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection, "local_form_id IN (" + formsids + ")", null,
                    null, null, null);
            // The list is created only when there are rows, which is also the only case in which
            // the loop below adds to it.
            if (fieldValuesCursor.getCount() > 0) {
                fieldValues = new ArrayList<FieldValue>(fieldValuesCursor.getCount());
            }
            while (fieldValuesCursor.moveToNext()) {
                FieldValue field = new FieldValue();
                field.fillFromCursor(fieldValuesCursor, context, null);
                fieldValues.add(field);
            }
        }
        finally {
            if (fieldValuesCursor != null) {
                fieldValuesCursor.close();
            }
        }
        return fieldValues;
    }

    /**
     * Returns local form ids whose field with this unique id contains suggestion as a substring
     * (LIKE %suggestion%). Plain types compare the stored remote value; reference types use a
     * subquery that fetches the text of the referenced row, so the search matches the name rather
     * than the stored id. A form is listed once per matching row.
     */
    public List<Long> findFormIdsByFieldSearch(String uniqueId, int fieldSpecType, String suggestion) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> formIds = new ArrayList<Long>();
        try {
            String whereClause = "field_spec_unique_id =  '" + uniqueId + "'";
            // Types 1, 2, 8, 9, 10, 16, 20 and every unlisted type compare remote_value directly;
            // those explicit cases produce the same clause as default.
            switch (fieldSpecType) {
                case 1:
                case 2:
                case 8:
                case 9:
                case 10:
                case 16:
                case 20:
                    whereClause += " AND remote_value LIKE ?";
                    break;
                //dropdown field
                case 5:
                    // Dropdown and territory values keep the referenced id in remote_value, while
                    // the customer, entity, employee and custom entity lookups below read
                    // local_value, which saveFieldValue fills with device row ids.
                    whereClause += " AND (SELECT value FROM field_value_specs WHERE _id = remote_value) LIKE ?";
                    break;
                //customer list field
                case 7:
                    whereClause += " AND (SELECT name FROM customers WHERE _id = local_value) LIKE ?";
                    break;
                //Entity list field
                case 14:
                    whereClause += " AND (SELECT list_identifier FROM entities WHERE _id = local_value) LIKE ?";
                    break;
                //employee list field
                case 15:
                    // Only the employee's first name is searched, so a last name typed by the user
                    // finds nothing.
                    whereClause += " AND (SELECT emp_first_name FROM employees WHERE _id = local_value) LIKE ?";
                    break;
                //territory
                case 31:
                    whereClause += " AND (SELECT name FROM territories WHERE _id = remote_value) LIKE ?";
                    break;
                //custom entity field
                case 32:
                    whereClause += " AND (SELECT title FROM custom_entity_fields_view WHERE _id = local_value) LIKE ?";
                    break;
                default:
                    whereClause += " AND remote_value LIKE ?";
                    break;
            }
            cursor = database.query("fields", new String[]{"local_form_id"},
                    whereClause, new String[]{"%" + suggestion + "%"}, null, null, null);
            while(cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Same as getReminderFormIds on the default cache.
     */
    public ArrayList<Long> getReminderFormIdsDefault(Long formId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        return getReminderFormIds(cache, formId);
    }

    /**
     * Returns fields._id values: the ids of this form's field rows whose spec has
     * reminder_config_enabled = 1, in query order, or an empty list when there are none.
     */
    public ArrayList<Long> getReminderFormIds(DatabaseWrapper cache, Long formId) {
        ArrayList<Long> formIds = new ArrayList<Long>();
        String query = "SELECT fields . _id FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id WHERE "
                + formId + " = fields . local_form_id AND field_specs.reminder_config_enabled = 1 ";
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, null);
            while(cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Same query as getReminderFormIds narrowed to one spec id, so only rows of that spec can be
     * returned; runs on the default cache.
     */
    public ArrayList<Long> getReminderFieldIds(Long formId, long specId) {
        ArrayList<Long> formIds = new ArrayList<Long>();
        String query = "SELECT fields . _id FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id WHERE "
                + formId + " = fields . local_form_id AND field_specs.reminder_config_enabled = 1 AND field_specs._id = "
                + specId;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, null);
            while(cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Finds the remarks text for a reminder field: fs2 is the given field's spec, and the query
     * picks the field in the same form whose spec's selector equals fs2.reminder_remarks_field.
     * Returns that field's remote_value from the first row, or null when nothing matches.
     */
    public String getReminderRemarks(FieldValue fieldValue) {
        String query = "SELECT fields . remote_value FROM fields JOIN field_specs fs1  ON  fs1._id = field_spec_id JOIN field_specs fs2  ON  fs2._id = '"
                + fieldValue.getFieldSpecId() + "' WHERE fields . local_form_id = " + fieldValue.getLocalFormId()
                + " AND  fs2.reminder_remarks_field =  fs1.selector";
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same join as getReminderRemarks, but also reads the remarks field's label. Only the first
     * matching row goes into the map, and with no match the method returns null rather than an
     * empty map.
     */
    public LinkedHashMap<String, String> getReminderRemarkMap(FieldValue fieldValue) {
        LinkedHashMap<String, String> remarkMap = new LinkedHashMap<String, String>();
        String query = "SELECT fs1. label,fields . remote_value FROM fields JOIN field_specs fs1  ON  fs1._id = field_spec_id JOIN field_specs fs2  ON  fs2._id = '"
                + fieldValue.getFieldSpecId() + "' WHERE fields . local_form_id = " + fieldValue.getLocalFormId()
                + " AND  fs2.reminder_remarks_field =  fs1.selector";
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            remarkMap.put(cursor.getString(0), cursor.getString(1));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remarkMap;
    }

    /**
     * Finds stock forms tied to one form: f0 and f1 are two fields of the same form, f0 being the
     * stock field whose local_value equals firstFormLocalId and f1 the target field, which must
     * hold a remote value. Forms must have stock_status 0, temporary 'false', and be assigned to
     * or filled by the current employee from SettingsCache.
     */
    public ArrayList<Long> getMatchingFormIds(Long firstFormLocalId, StockFilterDto filter) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<Long> matchingFormIds = null;
        try {
            matchingFormIds = new ArrayList<Long>();
            Long employeeId = SettingsCache.getInstance(context).getEmployeeId();

            // The employee id is concatenated as text; a null id becomes the word null, and since
            // "= null" is never true in SQL no form would match.
            String queryString = "SELECT DISTINCT  f0.local_form_id FROM fields f0 JOIN fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id WHERE f0.field_spec_unique_id = '"
                    + filter.getStockFieldUniqueId() + "' AND f1.field_spec_unique_id = '" + filter.getTargetFieldUniqueId()
                    + "' AND f0.local_value = '" + firstFormLocalId
                    + "' AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND forms.temporary = 'false' AND (assigned_to_id = "
                    + employeeId + " OR filled_by_id = " + employeeId + ")";
            cursor = database.rawQuery(queryString, null);

            while (cursor.moveToNext()) {
                matchingFormIds.add(cursor.getLong(0));
            }
        }
        finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return matchingFormIds;
    }

    /**
     * Same filter as getMatchingFormIds with the stock field matched against firstFieldLocalValue,
     * plus f0.local_form_id != currentFormLocalId so that sumFieldValuesExcluding does not add the
     * current form's own stored value.
     */
    public ArrayList<Long> getMatchingFormIdsExcluding(Long currentFormLocalId,  Long firstFieldLocalValue, StockFilterDto filter) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<Long> matchingFormIds = null;

        try {
            matchingFormIds = new ArrayList<Long>();
            Long employeeId = SettingsCache.getInstance(context).getEmployeeId();

            String queryString = "SELECT DISTINCT  f0.local_form_id FROM fields f0 JOIN fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id WHERE f0.field_spec_unique_id = '"
                    + filter.getStockFieldUniqueId() + "' AND f1.field_spec_unique_id = '" + filter.getTargetFieldUniqueId()
                    + "' AND f0.local_value = '" + firstFieldLocalValue
                    + "' AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND forms.temporary = 'false' AND  f0.local_form_id != "
                    + currentFormLocalId + " AND (assigned_to_id = " + employeeId + " OR filled_by_id = " + employeeId + ")";

            cursor = database.rawQuery(queryString, null);

            while (cursor.moveToNext()) {
                matchingFormIds.add(cursor.getLong(0));
            }
        }
        finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return matchingFormIds;
    }

    /**
     * Reads a field's remote value as a number; a missing row or empty value counts as 0.0, e.g.
     * "12.5" gives 12.5 and "" gives 0.0. A non-numeric value throws NumberFormatException to the
     * caller.
     */
    public Double getNumericFieldValue(Long localFormId, String fieldSpecUniqueId) {
        FieldValue fieldValue = getFieldBySpecUniqueId(localFormId.longValue(), fieldSpecUniqueId);
        if (fieldValue != null && !TextUtils.isEmpty(fieldValue.getRemoteValue())) {
            return Double.parseDouble(fieldValue.getRemoteValue());
        }
        return 0.0d;
    }

    /**
     * Adds up the target field over every form getMatchingFormIds returns; two matched forms
     * holding 4 and 2.5 give 6.5, and no match gives 0.0.
     */
    public Double sumFieldValues(Long localFormId, StockFilterDto filter) {
        ArrayList<Long> matchingFormIds = getMatchingFormIds(localFormId, filter);
        Double fieldValuesSum = 0.0d;
        for (Long matchedLocalFormId : matchingFormIds) {
            fieldValuesSum += getNumericFieldValue(matchedLocalFormId, filter.getTargetFieldUniqueId());
        }
        return fieldValuesSum;
    }

    /**
     * Same sum over getMatchingFormIdsExcluding, so the current form's target value stays out of
     * the total.
     */
    public Double sumFieldValuesExcluding(Long currentFormLocalId, Long planLocalValue, StockFilterDto stockFilterDto) {
        ArrayList<Long> matchingFormIds = getMatchingFormIdsExcluding(currentFormLocalId, planLocalValue, stockFilterDto);
        Double actualStock = 0.0d;
        for (Long matchedLocalFormId : matchingFormIds) {
            actualStock += getNumericFieldValue(matchedLocalFormId, stockFilterDto.getTargetFieldUniqueId());
        }
        return actualStock;
    }

    /**
     * Converts a stored value into the text shown to the user. The value's type is first
     * overwritten from the spec store, so whatever type the caller set is not used. Reference
     * types read local_value and look up the named row; the others read remote_value. Any parse or
     * lookup failure caught below yields an empty string instead of an exception.
     */
    public String getDisplayValue(FieldValue fieldValue, Context context) {
        FormDao formDao = FormDao.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);

        fieldValue.setType(fieldSpecStore.getType(fieldValue.getFieldSpecId()));

        try {
            // Types 7, 25, 15 and 14 hold one device row id in local_value (customer, form,
            // employee, entity) and return that row's name; with an empty local value they fall
            // through to the later branches and usually end at the raw remote value.
            if (fieldValue.getType() == 7 && !TextUtils.isEmpty(fieldValue.getLocalValue())) {
                return customerRepository.getCustomerNameById(Long.parseLong(fieldValue.getLocalValue()));
            } else if (fieldValue.getType() == 25 && !TextUtils.isEmpty(fieldValue.getLocalValue())) {
                return formDao.getFormDisplayName(Long.parseLong(fieldValue.getLocalValue()));
            } else if (fieldValue.getType() == 15 && !TextUtils.isEmpty(fieldValue.getLocalValue())) {
                return employeeRepository.getFullNameByRowId(Long.parseLong(fieldValue.getLocalValue()));
            } else if (fieldValue.getType() == 14 && !TextUtils.isEmpty(fieldValue.getLocalValue())) {
                return entityStore.getListIdentifier(Long.parseLong(fieldValue.getLocalValue()));
            } else if (fieldValue.getType() == 17) {
                String allList = fieldValue.getLocalValue();
                String displayValues = null;
                if (!TextUtils.isEmpty(allList)) {
                    String[] dataList = allList.split(",");
                    ArrayList<String> dataNameList = new ArrayList<String>();
                    for (int j = 0; j < dataList.length; j++) {
                        dataList[j] = dataList[j].trim();
                        dataNameList.add(entityStore.getListIdentifier(Long.parseLong(dataList[j])));
                    }
                    displayValues = TextUtils.join(", ", dataNameList);
                }
                return displayValues;
            } else if (fieldValue.getType() == 12 || fieldValue.getType() == 13) {
                if (!TextUtils.isEmpty(fieldValue.getLocalValue())) {
                    return fieldValue.getLocalValue();
                } else {
                    return fieldValue.getRemoteValue();
                }
            } else if (!TextUtils.isEmpty(fieldValue.getRemoteValue())) {
                switch (fieldValue.getType()) {
                    case 11:
                        String hrRemoteValue = fieldValue.getRemoteValue();
                        // Type 11 expects hours at positions 0-1 and minutes at 3-4: "09:30" gives
                        // hour 9 and minute 30, re-formatted in the device's time format; a string
                        // shorter than five characters throws and the method returns "".
                        int hour = Integer.parseInt(hrRemoteValue.substring(0, 2));
                        int minute = Integer.parseInt(hrRemoteValue.substring(3, 5));
                        return AppUtils.getTimeFormat(context).format(AppUtils.buildTime(hour, minute));
                    case 19:
                        // Type 19 is parsed as a date-time and type 3 below as a date, each
                        // re-formatted in the device's own format.
                        Date date = DateUtils2.parseDate(fieldValue.getRemoteValue());
                        return AppUtils.getDateTimeFormat(context).format(date);
                    case 24:
                        // The remote value is a numeric customer type id whose name is returned.
                        return customerTypeDao.getNameById(Integer.parseInt(fieldValue.getRemoteValue()));
                    case 28:
                        return fieldValue.getRemoteValue();
                    case 3:
                        return AppUtils.getDateFormat(context).format(AppUtils.parseDate(fieldValue.getRemoteValue()));
                    case 4:
                        // Boolean.parseBoolean treats anything other than "true" (ignoring case)
                        // as false, so unknown text shows as "No".
                        if (Boolean.parseBoolean(fieldValue.getRemoteValue())) {
                            return "Yes";
                        } else {
                            return "No";
                        }
                    case 5:
                        //value is an id to field_value_specs
                        return fieldValueSpecStore.getValueById(Long.parseLong(fieldValue.getRemoteValue()));
                    case 6:
                        //value is a comma separated list of ids to field_value_specs
                        String displayValues = "";
                        String remoteValue = fieldValue.getRemoteValue();
                        if (!TextUtils.isEmpty(remoteValue)) {
                            // E.g. "3, 5" is split, each id trimmed and looked up, and the two
                            // option texts are joined by ", ".
                            String[] dataList = remoteValue.split(",");
                            ArrayList<String> dataNameList = new ArrayList<String>();
                            for (int j = 0; j < dataList.length; j++) {
                                dataList[j] = dataList[j].trim();
                                dataNameList.add(fieldValueSpecStore.getValueById(Long.parseLong(dataList[j])));
                            }
                            displayValues = TextUtils.join(", ", dataNameList);
                            return displayValues;
                        }
                        return displayValues;
                    default:
                        return fieldValue.getRemoteValue();
                }
            } else {
                return fieldValue.getRemoteValue();
            }
        } catch(NumberFormatException e) {
            return "";
        }
        catch(IndexOutOfBoundsException e) {
            return "";
        }
        catch(RuntimeException e) {
            return "";
        }
    }

    /**
     * Same as getFieldsForForm on the default cache.
     */
    public List<FieldValue> getFieldsForFormDefault(long formId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        return getFieldsForForm(cache, formId);
    }

    /**
     * Returns the form's rows in cursor order, or null when the form has none, which is why
     * refreshFieldsForForm checks for null before looping.
     */
    public List<FieldValue> getFieldsForForm(DatabaseWrapper cache, long formId) {
        Cursor fieldValuesCursor = null;
        List<FieldValue> fieldValues = null;
        try {
            fieldValuesCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection, "local_form_id = " + formId, null,
                    null, null, null);
            if (fieldValuesCursor.getCount() > 0) {
                fieldValues = new ArrayList<FieldValue>(fieldValuesCursor.getCount());
            }
            while (fieldValuesCursor.moveToNext()) {
                FieldValue field = new FieldValue();
                field.fillFromCursor(fieldValuesCursor, context, null);
                fieldValues.add(field);
            }
        }
        finally {
            if (fieldValuesCursor != null) {
                fieldValuesCursor.close();
            }
        }
        return fieldValues;
    }

    /**
     * Returns this form's values whose spec type is 7 or 9, joining field_specs to filter by type;
     * the list is empty, not null, when none match.
     */
    public List<FieldValue> getFieldsForTypes7And9(long formId) {
        Cursor fieldValuesCursor = null;
        List<FieldValue> fieldValues = new ArrayList<FieldValue>();

        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();

        try {
            String query;
            fieldValuesCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + formId + " AND field_spec_id",
                    null,
                    null,
                    null,
                    null);
            fieldValuesCursor.close();
            query = "SELECT * FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id WHERE fields.local_form_id = "
                    + formId + " AND field_specs.type IN (7, 9)";
            fieldValuesCursor = cache.rawQuery(query, null);
            while (fieldValuesCursor.moveToNext()) {
                FieldValue field = new FieldValue();
                field.fillFromCursor(fieldValuesCursor, context, null);
                fieldValues.add(field);
            }
        }
        finally {
            if (fieldValuesCursor != null) {
                fieldValuesCursor.close();
            }
        }
        return fieldValues;
    }

    /**
     * Returns up to three local form ids, newest forms.remote_creation_time first, whose field
     * with this unique id contains value in its remote value, joined with commas such as
     * "17,12,5". Returns null rather than an empty string when nothing matches.
     */
    public String findFormIdsByFieldValue(String uniqueId, String value) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> formIds = new ArrayList<Long>();
        try {
            cursor = cache.rawQuery("SELECT fields.local_form_id FROM fields JOIN forms ON fields.local_form_id = forms._id WHERE fields.field_spec_unique_id = '"
                    + uniqueId + "' AND fields.remote_value LIKE ? ORDER BY forms.remote_creation_time DESC LIMIT 3",
                    new String[]{"%" + value + "%"});
            while(cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String idsVal = null;
        if (formIds.size() > 0) {
            idsVal = TextUtils.join(",", formIds);
        }
        return idsVal;
    }

    /**
     * True when the spec store finds a spec with this unique id under the id passed as
     * fieldSpecId, which refreshFieldsForForm fills with its sourceFormFieldId; a null or 0 result
     * means no such spec.
     */
    public boolean hasFieldValue(DatabaseWrapper cache, Long fieldSpecId, String fieldSpecUniqueId) {
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        Long localId = fieldSpecStore.queryIdByUniqueIdAndForm(cache, fieldSpecUniqueId, fieldSpecId);
        if (localId != null && localId != 0) {
            return true;
        }
        return false;
    }

    /**
     * Re-points a form's stored values at the specs found under sourceFormFieldId, matched by spec
     * unique id. Rows whose unique id exists there are deleted and saved again under the new spec
     * id; rows with no counterpart are deleted. Null or 0 form ids do nothing, and an exception
     * ends the pass quietly with earlier rows already rewritten.
     */
    public void refreshFieldsForForm(DatabaseWrapper cache, Long formLocalId, Long sourceFormFieldId) {
        if (formLocalId == null) {
            return;
        }
        try {
            if (formLocalId == 0) {
                return;
            }
            FormSpecDao.getInstance(context);
            FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
            FormDao formDao = FormDao.getInstance(context);
            FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);

            formDao.getFormSpecIdByLocalId(cache, formLocalId);
            Long fieldSpecId; Long oldFieldSpecId; String remoteValue; int type;

            // All rows are read into memory first, so the deletes and saves in the loop don't
            // disturb the list being walked.
            List<FieldValue> fieldValues = getFieldsForForm(cache, formLocalId.longValue());
            if (fieldValues != null) {
                for (FieldValue fieldValue : fieldValues) {
                    //field id of target
                    if(hasFieldValue(cache, sourceFormFieldId, fieldValue.getFieldSpecUniqueId())) {
                        fieldSpecId = fieldSpecStore.queryIdByUniqueIdAndForm(cache, fieldValue.getFieldSpecUniqueId(), sourceFormFieldId);
                        if (fieldSpecId != null) {
                            oldFieldSpecId = fieldValue.getFieldSpecId();
                            fieldValue.setFieldSpecId(fieldSpecId);
                            fieldValue.setLocalFormId(formLocalId);
                            fieldValue.setId(sourceFormFieldId);
                            type = fieldSpecStore.queryTypeById(cache, fieldSpecId);
                            // Dropdown values are option ids belonging to one spec, so when the
                            // spec changes the old id is turned back into its text and matched
                            // case-insensitively against the new spec's options; old option 12
                            // reading "Open" takes the id of the new option "open". Without a
                            // match the old id stays.
                            if (type == 5 && !AppUtils.areEqual(oldFieldSpecId, fieldSpecId)
                                    && !TextUtils.isEmpty(fieldValue.getRemoteValue())) {
                                //using old field value id, get old field value
                                remoteValue = fieldValueSpecStore.getValue(cache, Long.parseLong(fieldValue.getRemoteValue()));
                                //get all values for new field id
                                List<String> values = fieldValueSpecStore.getValuesForSpec(cache, fieldSpecId.longValue());
                                if (remoteValue != null && values != null && values.size() > 0) {
                                    for (String value : values) {
                                        //if old value matches any new field value
                                        if (remoteValue.equalsIgnoreCase(value)) {
                                            //get its field value id
                                            Long newId = fieldValueSpecStore.findIdIn(cache, fieldSpecId.longValue(), value);
                                            // If several options match the same text, the last one
                                            // read wins.
                                            fieldValue.setRemoteValue(newId == null? null : ""+newId);
                                        }
                                    }
                                }
                            }
                            // The old row is deleted by unique id before saving, so the value ends
                            // up stored under the new spec id instead of next to the old row.
                            deleteFieldBySpecUniqueIdWith(cache, formLocalId, fieldValue.getFieldSpecUniqueId());
                            saveFieldValue(cache, fieldValue);
                        }
                    }
                    else {
                        // No spec with this unique id under the new form spec, so the value is
                        // dropped.
                        deleteFieldBySpecUniqueIdWith(cache, formLocalId, fieldValue.getFieldSpecUniqueId());
                    }
                }
            }

        }
        catch(Exception e) {
        }
    }

    /**
     * Returns the local_value of the form's field cloned from the linked skeleton spec, parsed as
     * a Long; null for a null form id, a missing field or an empty local value.
     */
    public Long findLinkedRemoteId(Long localFormId) {
        if(localFormId == null) {
            return null;
        }
        FormDao formDao = FormDao.getInstance(context);

        FieldValue linkedFieldValue = getFieldForFormBySpecDefault(localFormId,
                FieldSpecStore.getInstance(context).getIdByFormAndSkeleton(formDao.getFormSpecIdForLocal(localFormId),
                        EffortProvider.ColumnNames.linkedSkeletonFieldSpecId));
        if (linkedFieldValue != null && !TextUtils.isEmpty(linkedFieldValue.getLocalValue())) {
            return Long.parseLong(linkedFieldValue.getLocalValue());
        }
        return null;
    }

    /**
     * Returns the raw remote_value, not formatted text, of the form's field whose spec was cloned
     * from the skeleton id passed as fieldSpecId; null for a null form id, a missing field or an
     * empty value.
     */
    public String getFieldDisplayValue(DatabaseWrapper cache, Long localFormId, Long fieldSpecId) {
        if(localFormId == null) {
            return null;
        }
        String value = null;
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);

        FieldValue fieldValue = getFieldForFormBySpec(cache, localFormId, fieldSpecStore
                .queryIdByFormAndSkeleton(cache, formDao.getFormSpecIdByLocalId(cache, localFormId),
                        fieldSpecId));
        if (fieldValue != null && !TextUtils.isEmpty(fieldValue.getRemoteValue())) {
            value = fieldValue.getRemoteValue();
        }
        return value;
    }

    /**
     * Saves through the alternate cache; saveFieldValue holds the conversion and the write.
     */
    public void saveField(FieldValue field) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        saveFieldValue(cache, field);
    }

    /**
     * Normalises a field value and writes it, in order: fill the local form id from the remote
     * form id, read the spec type and fill a missing unique id, convert server ids in remote_value
     * into device ids in local_value, move file values into a form file record, then insert or
     * update the row. It changes the FieldValue passed in, and is synchronized on the singleton so
     * concurrent saves can't interleave their insert and update.
     */
    public synchronized void saveFieldValue(DatabaseWrapper cache, FieldValue field) {
        if (field.getRemoteFormId() != null && field.getLocalFormId() == null) {
            FormDao formDao = FormDao.getInstance(context);
            field.setLocalFormId(formDao.getLocalIdFromRemoteId(field.getRemoteFormId()));
        }
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        // The type comes from the spec id alone and drives both the conversion block and the file
        // block below.
        int type = fieldSpecStore.getType(field.getFieldSpecId());
        if(field.getFieldSpecId() != null && TextUtils.isEmpty(field.getFieldSpecUniqueId())) {
            field.setFieldSpecUniqueId(fieldSpecStore.getSpecText(field.getFieldSpecId()));
        }
        // Conversion runs only for values carrying a remote value and no local one; values that
        // already hold a local value are stored as given.
        if (TextUtils.isEmpty(field.getLocalValue()) && !TextUtils.isEmpty(field.getRemoteValue())) {
            // the remote value is cleared once it has been converted into a local value
            boolean clearRemoteValue = true;
            // Customer, form and employee types hold one server id; it is replaced by the matching
            // device row id, or by null when that row isn't on the device yet, and remote_value is
            // then cleared. A non-numeric remote value throws NumberFormatException.
            if (type == 7) {
                CustomerRepository customerRepository = CustomerRepository.getInstance(context);
                Long localId = customerRepository.getLocalIdByRemoteId(Long.parseLong(field.getRemoteValue()));
                if (localId != null) {
                    field.setLocalValue(""+localId);
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 30) {
                CustomerRepository customerRepository = CustomerRepository.getInstance(context);
                String remoteValue = field.getRemoteValue();
                String localIds = customerRepository.getLocalIdsCsvForRemoteIds(remoteValue);
                if (localIds != null) {
                    field.setLocalValue(""+localIds);
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 25) {
                FormDao formDao = FormDao.getInstance(context);
                Long localId = formDao.getLocalIdFromRemoteId(Long.parseLong(field.getRemoteValue()));
                if (localId != null) {
                    field.setLocalValue(""+localId);
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 14) {
                String remoteValue = field.getRemoteValue();
                if (!TextUtils.isEmpty(remoteValue)) {
                    field.setLocalValue(EntityStore.getInstance(context).toLocalIds(remoteValue));
                    // no entity on the device yet: the server id stays, mapped once the entities come (mapEntityFields)
                    clearRemoteValue = field.getLocalValue() != null;
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 15) {
                EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
                Long localId = employeeRepository.getRowIdByEmpId(Long.parseLong(field.getRemoteValue()));
                if (localId != null) {
                    field.setLocalValue(""+localId);
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 17) {
                // Type 17 text is copied into local_value unchanged and remote_value is cleared.
                String remoteValue = field.getRemoteValue();
                if (!TextUtils.isEmpty(remoteValue)) {
                    field.setLocalValue(""+remoteValue);
                } else {
                    field.setLocalValue(null);
                }
            } else if (type == 19) {
                // Type 19 keeps its date-time in remote_value after DateUtils2 converts it, and
                // type 28 keeps its text as is; local_value stays null for both and remote_value
                // is not cleared.
                String remoteDateStr = field.getRemoteValue();
                if (remoteDateStr != null) {
                    field.setRemoteValue(DateUtils2.convertRemoteDateTime(remoteDateStr));
                    field.setLocalValue(null);
                }
                clearRemoteValue = false;
            } else if(type == 28) {
                String remoteDateTimeStr = field.getRemoteValue();
                if (remoteDateTimeStr != null) {
                    field.setRemoteValue(remoteDateTimeStr);
                    field.setLocalValue(null);
                }
                clearRemoteValue = false;
            }
            else if (type == 6) {
                // Type 6 keeps option ids in remote_value. Each entry is kept if it is a known
                // option id, or else looked up as option text for this spec: "7,Red" with option 7
                // existing and "Red" being option 9 becomes "7,9". Entries matching neither are
                // dropped; if none match, remote_value is cleared and local_value stays null.
                FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
                field.setLocalValue(null);
                String[] remoteValues = AppUtils.splitIds(field.getRemoteValue());
                ArrayList<Long> idList = new ArrayList<Long>();
                Long value;
                for (int i = 0; i < remoteValues.length; i++) {
                    value = AppUtils.parseLongOrNull(remoteValues[i]);
                    // The assignment inside the condition runs the text lookup only when the entry
                    // isn't a known numeric id, and its result is the value added.
                    if ((value != null && fieldValueSpecStore.exists(value)) ||
                            (value = fieldValueSpecStore.findId(field.getFieldSpecId(),
                                    remoteValues[i])) != null) {
                        idList.add(value);
                    }
                }
                if (idList.size() > 0) {
                    field.setRemoteValue(TextUtils.join(",", idList));
                    clearRemoteValue = false;
                }
            } else if(type == 32) {
                CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
                Long customEntityLocalId = customEntityDao.getIdByRemoteId(Long.parseLong(field.getRemoteValue()));
                if(!TextUtils.isEmpty(""+customEntityLocalId)) {
                    field.setLocalValue(""+customEntityLocalId);
                } else {
                    field.setLocalValue(null);
                }
            } else {
                // Any other type keeps its remote value and gets no local value from this step.
                clearRemoteValue = false;
            }
            if (clearRemoteValue) {
                field.setRemoteValue(null);
            }
        }

        // Types 12, 13, 22, 27 and 33 are file fields: remote_value holds a media id that is
        // recorded in the form file table by spec and form, and the fields row is then written
        // with both values cleared. Without a local form id the method returns and nothing at all
        // is written.
        if ((type == 12 || type == 13 || type == 22 || type == 27 || type == 33)
                && !TextUtils.isEmpty(field.getRemoteValue())) {
            FormFileDao formFileDao = FormFileDao.getInstance(context);
            if (field.getLocalFormId() == null) {
                return;
            }
            MediaAttachment formFile = formFileDao.getFormFileByFieldSpec(field.getFieldSpecId(),
                    field.getLocalFormId());
            // Must be numeric; a non-numeric value throws NumberFormatException before anything is
            // saved.
            long remoteFieldValueId = Long.parseLong(field.getRemoteValue());
            //file is not available
            if (formFile == null) {
                formFile = new MediaAttachment();
                formFile.setFieldSpecId(field.getFieldSpecId());
                formFile.setLocalFormId(field.getLocalFormId());
                formFile.setMediaId(remoteFieldValueId);
                formFile.setMediaPath(null);
            }
            else if (remoteFieldValueId == -1 || AppUtils.areEqual(formFile.getMediaId(),
                    remoteFieldValueId)) {
                // A -1 media id, or the same id as stored, keeps the stored attachment; when -1
                // arrives for an attachment whose media id is positive, the form is also marked
                // dirty.
                if (remoteFieldValueId == -1 && formFile.getMediaId() != null
                        && formFile.getMediaId() > 0) {
                    FormDao formDao = FormDao.getInstance(context);
                    formDao.setDirty(field.getLocalFormId(), true);
                }
            }
            //or there is a change in available file
            else {
                formFile.setMediaId(remoteFieldValueId);
                formFile.setMediaPath(null);
            }
            formFileDao.saveFormFile(formFile);
            field.setLocalValue(null);
            field.setRemoteValue(null);
        }

        // Insert first, ignoring conflicts. When the insert returns -1, or an id other than the
        // value's own non-null id, the same values are also written by update to every row with
        // this field_spec_id and local_form_id.
        ContentValues contentValues = field.toContentValues(null);
        long id = cache.insertWithConflict("fields", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || (field.getId() != null && !AppUtils.areEqual(field.getId(), id))) {

            cache.update("fields",
                    contentValues,
                    "field_spec_id = " + field.getFieldSpecId() + " AND local_form_id = " + field.getLocalFormId(),
                    null);
        }
    }

    /**
     * Removes every field row of the form through the alternate cache.
     */
    public synchronized void deleteFieldsForForm(long formLocalId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        deleteFieldsForFormWith(cache, formLocalId);
    }

    /**
     * Deletes by local form id only; form file records are left as they are.
     */
    public synchronized void deleteFieldsForFormWith(DatabaseWrapper cache, long formLocalId) {
        cache.delete("fields", "local_form_id = " + formLocalId,
                (String[]) null);
    }

    /**
     * Deletes the form's rows for one spec id, through the alternate cache.
     */
    public synchronized void deleteFieldForFormAndSpec(
            Long localFormId, Long fieldSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        deleteFieldForFormAndSpecWith(cache, localFormId, fieldSpecId);
    }

    public synchronized void deleteFieldForFormAndSpecWith(DatabaseWrapper cache,
                                                           Long localFormId, Long fieldSpecId) {
        cache.delete("fields", "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId,
                (String[]) null);
    }

    /**
     * Deletes by unique id rather than spec id, so a row still pointing at another spec with the
     * same unique id goes too; applyFieldValueUpdate uses this to clear an unfilled target.
     */
    public synchronized void deleteFieldBySpecUniqueId(Long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        deleteFieldBySpecUniqueIdWith(cache, localFormId, fieldSpecUniqueId);
    }

    public synchronized void deleteFieldBySpecUniqueIdWith(DatabaseWrapper cache,
                                                           Long localFormId, String fieldSpecUniqueId) {
        cache.delete("fields", "local_form_id = " + localFormId +
                        " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'",
                (String[]) null);
    }

    /**
     * Returns the form's first row with this spec unique id, or null when there is none.
     */
    public FieldValue findFieldBySpecUniqueId(Long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();

        Cursor fieldValueCursor = null;
        try {
            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'", null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Resolves the unique id through the spec store (unique id plus form spec to a spec id, then
     * back to its text) before querying, then fills displayValue from getDisplayValue. Returns
     * null when no row matches.
     */
    public FieldValue getFieldWithDisplayValue(Long localFormId, String fieldSpecUniqueId, Long formSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();

        Cursor fieldValueCursor = null;
        try {
            String uniqueId = FieldSpecStore.getInstance(context).getSpecText(FieldSpecStore.getInstance(context).getIdByUniqueIdAndForm(fieldSpecUniqueId, formSpecId));
            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = '" + uniqueId + "'", null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                fieldValue.setDisplayValue(getDisplayValue(fieldValue, context));
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Looks the row up by the spec's unique id rather than its id, so a row saved under another
     * spec with the same unique id is found as well; such a row is returned only when its spec
     * type equals the requested spec's type, otherwise null.
     */
    public FieldValue getFieldForFormBySpec(DatabaseWrapper cache,
                                            Long localFormId, Long fieldSpecId) {
        Cursor fieldValueCursor = null;
        try {
            FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
            String fieldSpecUniqueId = fieldSpecStore.getSpecText(fieldSpecId);

            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'", null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                if (fieldValue.getFieldSpecId() != fieldSpecId
                        && fieldSpecStore.getType(fieldValue.getFieldSpecId())
                            != fieldSpecStore.getType(fieldSpecId)) {
                    return null;
                }
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Same as getFieldForFormBySpec on the default cache.
     */
    public FieldValue getFieldForFormBySpecDefault(Long localFormId, Long fieldSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        return getFieldForFormBySpec(cache, localFormId, fieldSpecId);
    }

    /**
     * Copies one field's value into another form's field, converting by the pair of types, then
     * saves the target through saveField. Both values must already have their types set, which
     * applyFieldValueUpdate does before each call.
     */
    private void propagateFieldValues(FieldValueSpecStore2 fieldValueSpecStore,
                                      FieldValue sourceFieldValue, FieldValue targetFieldValue,
                                      Long sourceFormId, Long targetFormId) {
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        FormFileDao formFileDao = FormFileDao.getInstance(context);
        WorksDao worksDao = WorksDao.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        int sourceFieldType = sourceFieldValue.getType();
        int targetFieldType = targetFieldValue.getType();
        String remoteValue;
        boolean isRequired = fieldSpecStore.isRequiredById(targetFieldValue.getFieldSpecId());
        // Two dropdowns each own their option ids, so the source option's text is read and the
        // target option with the same text, ignoring case, supplies the new id; no match leaves
        // the target's remote value as it was.
        if ((sourceFieldType == 5) && (targetFieldType == 5)) {
            //dropdown values are ids to field_value_specs, match them by their string value
            if (!TextUtils.isEmpty(sourceFieldValue.getRemoteValue())) {
                remoteValue = fieldValueSpecStore.getValueById(Long
                        .parseLong(sourceFieldValue.getRemoteValue()));
                List<String> targetFieldValues = fieldValueSpecStore
                        .loadValuesForSpec(targetFieldValue.getFieldSpecId());
                if (remoteValue != null && targetFieldValues != null
                        && targetFieldValues.size() > 0) {
                    for (String value : targetFieldValues) {
                        if (remoteValue.equalsIgnoreCase(value)) {
                            Long fieldSpecValueId = fieldValueSpecStore.findId(
                                    targetFieldValue.getFieldSpecId(), value);
                            targetFieldValue.setRemoteValue(fieldSpecValueId == null ? null
                                    : String.valueOf(fieldSpecValueId));
                        }
                    }
                }
            }
        }
        else {
            // Same type on both sides, other than file types: the remote value is copied here and
            // the local value below, with extra work handling for employee fields.
            if ((sourceFieldType == targetFieldType) && (sourceFieldType != 22) && (sourceFieldType != 12) && (sourceFieldType != 27) && (sourceFieldType != 13) && (sourceFieldType != 33)) {
                targetFieldValue.setRemoteValue(sourceFieldValue.getRemoteValue());
                // Employee field: when the source local value is set, it is copied and the target
                // form's work is loaded. If the target spec was cloned from a skeleton spec, the
                // work is reassigned to the employee behind that row id and saved dirty, and every
                // action spec of its work spec gets an assignment for that employee (or the
                // settings employee when none), reusing the latest existing assignment. Otherwise
                // the work is only saved dirty.
                if (targetFieldType == 15) {
                    Work work = worksDao.getWorkByLocalFormId(targetFormId.longValue());
                    if (!TextUtils.isEmpty(sourceFieldValue.getLocalValue())) {
                        targetFieldValue.setLocalValue(sourceFieldValue.getLocalValue());
                        FieldSpec fieldSpec = fieldSpecStore
                                .getSpec(targetFieldValue.getFieldSpecId());
                        if (fieldSpec != null && fieldSpec.getSkeletonFormFieldSpecId() != null) {
                            work.setAssignedTo(employeeRepository
                                    .getEmpIdForRowId(Long.parseLong(sourceFieldValue.getLocalValue())));
                            work.setDirty(true);
                            worksDao.save(work, null, false);
                            List<WorkActionSpec> specs = workActionSpecDao.getSpecsByWorkSpec(work.getWorkSpecId());
                            if (specs != null && specs.size() > 0) {
                                Long employeeId = work.getAssignedTo() != null ? work.getAssignedTo() : settingsCache.getLongOrNull("employeeId");
                                Assignee assignee;
                                for(WorkActionSpec spec : specs) {
                                    assignee = workActionAssignmentDao.findLatestAssignmentForWork(spec.getId(), work.getLocalId(), work.getRemoteId());
                                    if(assignee == null) {
                                        assignee = new Assignee();
                                    }
                                    assignee.setEmployeeId(employeeId);
                                    assignee.setLocalWorkId(work.getLocalId());
                                    assignee.setWorkSpecId(work.getWorkSpecId());
                                    assignee.setActionSpecId(spec.getId());
                                    assignee.setDeleted(false);
                                    assignee.setRequired(spec.getRequired()?true:false);
                                    workActionAssignmentDao.saveAssignment(assignee, null);
                                }
                            }
                        } else if(fieldSpec != null) {
                            work.setDirty(true);
                            worksDao.save(work, null, false);
                        }
                    }
                }
                else {
                    targetFieldValue.setLocalValue(sourceFieldValue.getLocalValue());
                }
            } else if ((sourceFieldType == 2 || sourceFieldType == 16)
                    && (targetFieldType == 2 || targetFieldType == 16 || targetFieldType == 1)) {
                remoteValue = sourceFieldValue.getRemoteValue();
                targetFieldValue.setRemoteValue(remoteValue);
                targetFieldValue.setLocalValue(sourceFieldValue.getLocalValue());
            } else if (targetFieldType == 9) {
                if (sourceFieldType == 2) {
                    remoteValue = sourceFieldValue.getRemoteValue();
                    targetFieldValue.setRemoteValue(remoteValue);
                    targetFieldValue.setLocalValue(sourceFieldValue.getLocalValue());
                }
            } else if (targetFieldType == 1) {
                if (sourceFieldValue != null) {
                    if(sourceFieldType == 19) {
                        SimpleDateFormat format = AppUtils.getDateTimeFormat(context);
                        String remoteDateStr = format.format(DateUtils2.parseDate(sourceFieldValue.getRemoteValue()));
                        targetFieldValue.setRemoteValue(remoteDateStr);
                        targetFieldValue.setLocalValue(sourceFieldValue.getLocalValue());
                    } else {
                        targetFieldValue.setRemoteValue(getDisplayValue(sourceFieldValue, context));
                    }
                }
            } else if ((sourceFieldType == 22
                    || sourceFieldType == 12
                    || sourceFieldType == 27
                    || sourceFieldType == 13 || sourceFieldType == 33)
                    && (targetFieldType == 22
                    || targetFieldType == 12
                    || targetFieldType == 27
                    || targetFieldType == 13 || targetFieldType == 33)
                    ) {
                // File type to file type: the source's attachment record, found by unique id and
                // source form, is copied into a new record for the target spec and form and saved.
                MediaAttachment formFile = new MediaAttachment();
                MediaAttachment sourceFormFile = formFileDao.getFormFileByUniqueId(sourceFieldValue.getFieldSpecUniqueId(),
                        sourceFieldValue.getLocalFormId());
                if (sourceFormFile != null) {
                    formFile.setMediaId(sourceFormFile.getMediaId());
                    formFile.setMediaPath(sourceFormFile.getMediaPath());
                    formFile.setFieldSpecId(targetFieldValue.getFieldSpecId());
                    formFile.setLocalFormId(targetFieldValue.getLocalFormId());
                    formFile.setLocalWorkId(sourceFormFile.getLocalWorkId());
                    formFile.setFormFileId(sourceFormFile.getFormFileId());
                    formFile.setCreatedTime(sourceFormFile.getCreatedTime());
                    formFile.setFieldSpecUniqueId(targetFieldValue.getFieldSpecUniqueId());
                    formFile.setFieldSpecUniqueId(sourceFormFile.getFieldSpecUniqueId());
                    formFile.setMediaId(sourceFormFile.getRemoteMediaId());
                    formFile.setMediaId(sourceFormFile.getLocalMediaId());
                    formFile.setLocalWorkId(sourceFormFile.getWorkId());
                    formFile.setMediaPath(sourceFormFile.getThumbnailPath());
                    formFileDao.saveFormFile(formFile);
                }
            }
        }
        // The target is saved unless its spec is required and it ended up with no value; file
        // types are saved regardless, since their data sits in the attachment record.
        if (!isRequired || !TextUtils.isEmpty(targetFieldValue.getRemoteValue())
                || !TextUtils.isEmpty(targetFieldValue.getLocalValue())
                || targetFieldValue.getType() == 22 || targetFieldValue.getType() == 12
                || targetFieldValue.getType() == 27 || targetFieldValue.getType() == 13 || targetFieldValue.getType() == 33) {
            saveField(targetFieldValue);
        }
    }

    /**
     * Copies one field into another form's field. sourceFieldId is a spec unique id or a sentinel:
     * "-1" creator, "-2" created time, "-4" created date, "-5" created time of day, "-3" filled
     * location, all read from the work status history given by currentWorkHistoryId. Returns false
     * when the location mapping is skipped or a required target would stay empty, true otherwise.
     */
    public boolean applyFieldValueUpdate(String sourceFieldId,
                                         String targetFieldId, Long sourceFormId, Long targetFormId,
                                         Long currentWorkLocalId, Long currentWorkHistoryId,
                                         boolean addAsUnfilledField) {
        FormSpecDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        WorkStatusHistoryStore workStatusHistoryStore = WorkStatusHistoryStore
                .getInstance(context);
        FilledLocationMappingDao filledLocationMappingDao = FilledLocationMappingDao
                .getInstance(context);

        SettingsCache settings = SettingsCache.getInstance(context);

        formDao.getFormSpecIdForLocal(sourceFormId);
        Long targetFormSpecId = formDao.getFormSpecIdForLocal(targetFormId);

        // Both rows are read before branching, so targetFieldValue is the existing row when
        // present and each sentinel branch either edits it or builds a new value.
        FieldValue sourceFieldValue = getFieldBySpecUniqueId(sourceFormId.longValue(), sourceFieldId);
        FieldValue targetFieldValue = getFieldBySpecUniqueId(targetFormId.longValue(), targetFieldId);
        //if source value is creator
        String createdBy;
        String createdTime;
        if ("-1".equalsIgnoreCase(sourceFieldId)) {
            if (targetFieldValue != null) {
                Long createdByEmpId = workStatusHistoryStore
                        .getCreatorId(currentWorkHistoryId);
                // An employee target takes the creator's id as local_value ("" when unknown); any
                // other target gets the creator's full name as remote_value, left unchanged when
                // the creator is unknown.
                if (targetFieldValue.getType() == 15) {
                    if (createdByEmpId == null || createdByEmpId == 0) {
                        targetFieldValue.setLocalValue("");
                    } else {
                        targetFieldValue.setLocalValue(""+createdByEmpId);
                    }
                } else {
                    if (createdByEmpId == null || createdByEmpId == 0) {
                        createdByEmpId = null;
                    }
                    if (createdByEmpId != null) {
                        createdBy = employeeRepository.getEmployeeFullName(createdByEmpId);
                        targetFieldValue.setRemoteValue(createdBy);
                    }
                }
            }
            else {
                // No target row yet: a new value is built for the target spec in the target form,
                // and the creator id goes into local_value whatever the field type.
                targetFieldValue = new FieldValue();
                targetFieldValue.setLocalFormId(targetFormId);
                targetFieldValue.setFieldSpecId(fieldSpecStore.findIdByUniqueIdAndForm(
                        targetFieldId, targetFormSpecId));
                targetFieldValue.setId(targetFormSpecId);
                targetFieldValue.setFieldSpecUniqueId(targetFieldId);
                targetFieldValue.setType(fieldSpecStore.getType(targetFieldValue.getFieldSpecId()));
                Long createdByEmpId = workStatusHistoryStore.getCreatorId(currentWorkHistoryId);
                if (createdByEmpId == null || createdByEmpId == 0) {
                    targetFieldValue.setLocalValue("");
                }
                else {
                    targetFieldValue.setLocalValue(""+createdByEmpId);
                }
            }
        }
        //if source value is created time
        else if ("-2".equalsIgnoreCase(sourceFieldId)) {
            if (targetFieldValue != null) {
                // The history's created time is stored as text unchanged; an empty one leaves the
                // target's remote value as it was.
                createdTime = workStatusHistoryStore.getCreatedTime(currentWorkHistoryId);
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
            }
            else {
                targetFieldValue = new FieldValue();
                targetFieldValue.setLocalFormId(targetFormId);
                createdTime = workStatusHistoryStore.getCreatedTime(currentWorkHistoryId);
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
                targetFieldValue.setFieldSpecId(fieldSpecStore.findIdByUniqueIdAndForm(
                        targetFieldId, targetFormSpecId));
                targetFieldValue.setId(targetFormSpecId);
                targetFieldValue.setType(fieldSpecStore.getType(targetFieldValue
                        .getFieldSpecId()));
                targetFieldValue.setFieldSpecUniqueId(targetFieldId);
            }
        }
        //created date
        else if ("-4".equalsIgnoreCase(sourceFieldId)) {
            // Created date: the history time is parsed and cut to yyyy-MM-dd in the device's
            // default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            if (targetFieldValue != null) {
                createdTime = df.format(DateUtils2.parseDate(
                        workStatusHistoryStore.getCreatedTime(currentWorkHistoryId)));
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
            }
            else {
                targetFieldValue = new FieldValue();
                targetFieldValue.setLocalFormId(targetFormId);
                createdTime = df.format(DateUtils2.parseDate(
                        workStatusHistoryStore.getCreatedTime(currentWorkHistoryId)));
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
                targetFieldValue.setFieldSpecId(fieldSpecStore.findIdByUniqueIdAndForm(
                        targetFieldId, targetFormSpecId));
                targetFieldValue.setId(targetFormSpecId);
                targetFieldValue.setType(fieldSpecStore.getType(targetFieldValue
                        .getFieldSpecId()));
                targetFieldValue.setFieldSpecUniqueId(targetFieldId);
            }
        }
        //created time of day
        else if ("-5".equalsIgnoreCase(sourceFieldId)) {
            // HH:mm keeps only the 24-hour time of day, so a creation at 2:05 pm gives "14:05".
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            if (targetFieldValue != null) {
                createdTime = df.format(DateUtils2.parseDate(
                        workStatusHistoryStore.getCreatedTime(currentWorkHistoryId)));
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
            }
            else {
                targetFieldValue = new FieldValue();
                targetFieldValue.setLocalFormId(targetFormId);
                createdTime = df.format(DateUtils2.parseDate(
                        workStatusHistoryStore.getCreatedTime(currentWorkHistoryId)));
                if (!TextUtils.isEmpty(createdTime)) {
                    targetFieldValue.setRemoteValue(createdTime);
                }
                targetFieldValue.setFieldSpecId(fieldSpecStore.findIdByUniqueIdAndForm(
                        targetFieldId, targetFormSpecId));
                targetFieldValue.setId(targetFormSpecId);
                targetFieldValue.setType(fieldSpecStore.getType(targetFieldValue
                        .getFieldSpecId()));
                targetFieldValue.setFieldSpecUniqueId(targetFieldId);
            }
        }
        //filled location: stored as a mapping instead of a field value
        else if("-3".equalsIgnoreCase(sourceFieldId)) {
            // The location mapping is written only when the empTrackTypeId setting, 2 when unset,
            // is not 3; it links the work, the source form, the target form, the target field's
            // unique id and the history entry, stamped with the current time. The fields table
            // isn't touched in this branch.
            int workTypeId = settings.getInt("empTrackTypeId", 2);
            if(workTypeId != 3) {
                FormToWorkFilledLocationMapping formToWorkFilledLocationMapping = new FormToWorkFilledLocationMapping();
                formToWorkFilledLocationMapping.setLocalWorkId(currentWorkLocalId);
                formToWorkFilledLocationMapping.setCreatedDate(new Date());
                formToWorkFilledLocationMapping.setWorkActionLocalFormId(sourceFormId);
                formToWorkFilledLocationMapping.setWorkLocalFormId(targetFormId);
                formToWorkFilledLocationMapping.setWorkLocationFieldSpecUniqueId(targetFieldId);
                formToWorkFilledLocationMapping.setLocalWorkHistoryId(currentWorkHistoryId);
                filledLocationMappingDao.save(formToWorkFilledLocationMapping);
                return true;
            }
            else {
                return false;
            }
        }

        // Ordinary unique ids: the source field's value is propagated, and when the target form
        // has no row yet a new value is built for the target spec first.
        if (!"-1".equalsIgnoreCase(sourceFieldId) && !"-2".equalsIgnoreCase(sourceFieldId)
                && !"-4".equalsIgnoreCase(sourceFieldId) && !"-5".equalsIgnoreCase(sourceFieldId)
                && !"-3".equalsIgnoreCase(sourceFieldId)) {
            if (sourceFieldValue != null) {
                sourceFieldValue.setType(fieldSpecStore.getType(sourceFieldValue.getFieldSpecId()));
                if (targetFieldValue != null) {
                    targetFieldValue.setType(fieldSpecStore.getType(targetFieldValue
                            .getFieldSpecId()));
                    propagateFieldValues(fieldValueSpecStore, sourceFieldValue, targetFieldValue,
                            sourceFormId, targetFormId);
                    return true;
                }
                FieldValue newTargetFieldValue = new FieldValue();
                newTargetFieldValue.setLocalFormId(targetFormId);
                newTargetFieldValue.setFieldSpecId(fieldSpecStore.findIdByUniqueIdAndForm(
                        targetFieldId, targetFormSpecId));
                newTargetFieldValue.setId(targetFormSpecId);
                newTargetFieldValue.setFieldSpecUniqueId(targetFieldId);
                newTargetFieldValue.setType(fieldSpecStore.getType(newTargetFieldValue.getFieldSpecId()));
                propagateFieldValues(fieldValueSpecStore, sourceFieldValue, newTargetFieldValue,
                        sourceFormId, targetFormId);
                return true;
            }
            //if the field is missing in the source form, remove it from the target unless it is required
            Long fieldSpecId = fieldSpecStore
                    .getIdByUniqueId(targetFieldId);
            boolean isRequired = fieldSpecId != null ? fieldSpecStore.isRequiredById(fieldSpecId) : false;
            // Deletion also needs addAsUnfilledField; it drops the target row and, when a target
            // value existed, its file record. The method returns true either way.
            if (addAsUnfilledField && !isRequired) {
                FormFileDao formFileDao = FormFileDao.getInstance(context);
                deleteFieldBySpecUniqueId(targetFormId, targetFieldId);
                if(targetFieldValue != null && targetFieldValue.getFieldSpecId() != null) {
                    formFileDao.deleteFormFileByField(targetFieldValue.getFieldSpecId().longValue(), targetFormId.longValue(), false);
                }
            }
            return true;
        }
        // The sentinel branches end here: the target is saved when its spec isn't required, or
        // when it holds a value; a required target left empty returns false without saving.
        if (targetFieldValue != null) {
            if (!fieldSpecStore.isRequiredById(targetFieldValue.getFieldSpecId())) {
                saveField(targetFieldValue);
                return true;
            }
            if (!TextUtils.isEmpty(targetFieldValue.getRemoteValue())
                    || !TextUtils.isEmpty(targetFieldValue.getLocalValue())) {
                saveField(targetFieldValue);
                return true;
            }
        }
        return false;
    }

    /** Entity fields and section rows saved before their entities were on the device (the server id kept as remote_value) take the entities' local ids. */
    public void mapEntityFields(DatabaseWrapper db) {
        mapEntityFields(db, "fields", "field_specs");
        mapEntityFields(db, "section_fields", "section_field_specs");
    }

    /**
     * Rows are updated one at a time by _id while the cursor stays open; a row whose ids still
     * have no device match is skipped and keeps its remote value for a later pass. The conversion
     * is EntityStore.toLocalIds, the same one saveFieldValue uses for type 14.
     */
    private void mapEntityFields(DatabaseWrapper db, String table, String specs) {
        Cursor cursor = db.rawQuery("SELECT f._id, f.remote_value FROM " + table + " f JOIN " + specs + " fs ON f.field_spec_id = fs._id AND fs.type = 14"
                + " WHERE f.local_value IS NULL AND f.remote_value IS NOT NULL", null);
        try {
            while (cursor.moveToNext()) {
                String localIds = EntityStore.getInstance(context).toLocalIds(cursor.getString(1));
                if (localIds == null) continue;
                ContentValues values = new ContentValues();
                values.put("local_value", localIds);
                values.putNull("remote_value");
                db.update(table, values, "_id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * For each type 14 spec that has stored values, rewrites local_value through a subquery that
     * reads the remote_id of the entity whose _id equals the old local value; a row with no
     * matching entity becomes NULL. Runs on the raw SQLiteDatabase given by the caller.
     */
    public int updateEntityReferences(SQLiteDatabase database) {
        Cursor fieldsCursor = null;
        try {
            fieldsCursor = database.rawQuery("SELECT DISTINCT f.field_spec_id FROM fields f JOIN field_specs fs ON f.field_spec_id = fs._id AND fs.type = 14", null);
            while (fieldsCursor.moveToNext()) {
                database.execSQL("UPDATE fields SET local_value = (SELECT remote_id FROM entities WHERE _id = local_value AND field_spec_id = " + fieldsCursor.getLong(0) + ") WHERE field_spec_id = ?", new Object[]{fieldsCursor.getLong(0)});
            }
            // getCount is read after the loop while the cursor is still open, so the number of
            // distinct specs processed is returned, not the number of rows changed.
            return fieldsCursor.getCount();
        }
        finally {
            if(fieldsCursor != null)
                fieldsCursor.close();
        }
    }

    /**
     * For each type 17 spec with stored values, updateLocalValuesForSpec rewrites its rows; the
     * return value is the number of specs processed.
     */
    public int refreshFormFieldValues(SQLiteDatabase database) {
        Cursor fieldsCursor = null;
        try {
            fieldsCursor = database.rawQuery("SELECT DISTINCT f.field_spec_id FROM fields f JOIN field_specs fs ON f.field_spec_id = fs._id AND fs.type = 17", null);
            while (fieldsCursor.moveToNext()) {
                updateLocalValuesForSpec(fieldsCursor.getLong(0), database);
            }
            return fieldsCursor.getCount();
        }
        finally {
            if(fieldsCursor != null)
                fieldsCursor.close();
        }
    }

    /**
     * Returns the form's first row for this spec id, or null when there is none.
     */
    public FieldValue getFieldByFormAndSpecId(long localFormId,
                                              long fieldSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor fieldValueCursor = null;
        try {
            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId, null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Matches the unique id only, so the row can belong to any spec carrying that id;
     * applyFieldValueUpdate and getNumericFieldValue read through here, and null means no row.
     */
    public FieldValue getFieldBySpecUniqueId(long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor fieldValueCursor = null;
        try {
            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'", null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the row with this _id, or null when it doesn't exist.
     */
    public FieldValue getFieldById(long fieldId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor fieldValueCursor = null;
        try {
            fieldValueCursor = cache.query("fields",
                    EffortProvider.FieldColumns.projection,
                    "_id = " + fieldId, null,
                    null, null, null);
            if (fieldValueCursor.moveToNext()) {
                FieldValue fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, null);
                return fieldValue;
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
        return null;
    }

    /**
     * Rewrites local_value of every row of this spec with the text EntityStore.formatEntityNames
     * builds from the current local value, on the raw database given by the caller, which is also
     * passed to fillFromCursor.
     */
    public void updateLocalValuesForSpec(long fieldSpecId, SQLiteDatabase database) {
        EntityStore entityStore = EntityStore.getInstance(context);
        Cursor fieldValueCursor = null;
        String localValue;
        FieldValue fieldValue;
        try {
            fieldValueCursor =
                    database.query("fields",
                            EffortProvider.FieldColumns.projection,
                            "field_spec_id = " + fieldSpecId, null, null, null, null);
            while (fieldValueCursor.moveToNext()) {
                fieldValue = new FieldValue();
                fieldValue.fillFromCursor(fieldValueCursor, context, database);
                localValue = entityStore.formatEntityNames(database, fieldValue.getLocalValue());
                database.execSQL("UPDATE fields SET local_value = ? WHERE _id = ?",
                        new Object[]{localValue, fieldValue.getId()});
            }
        }
        finally {
            if (fieldValueCursor != null) {
                fieldValueCursor.close();
            }
        }
    }

    /**
     * Sets local_value of the form's employee field: the type 15 field whose spec was cloned from
     * the employee skeleton spec. The form is marked dirty only when exactly one row changed, so a
     * form with no such field stays clean; failures are logged, not thrown.
     */
    public void updateEmployeeLocalValue(long formLocalId, String localValue) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        try {
            ContentValues values = new ContentValues();
            values.put("local_value", localValue);
            // The subquery is a scalar one, so SQLite uses only its first row and at most one row
            // can be updated.
            if (cache.update("fields", values,
                    "_id =  (select distinct fie._id from fields fie join forms f on f._id = fie.local_form_id join field_specs fs on fie.field_spec_id = fs._id  where fie.local_form_id = "
                    + formLocalId + " AND fs.skeleton_form_field_spec_id = " + EffortProvider.ColumnNames.employeeSkeletonFieldSpecId + " AND fs.type = 15)",
                    null) == 1) {
                FormDao.getInstance(context).setDirty(Long.valueOf(formLocalId), true);
            }
        } catch (Exception e) {
            Log.w("FieldsDao", "exception while updating employee local value");
        }
    }

    /**
     * Marks dirty the form that LinkedFormDao returns for this id.
     */
    public void markLinkedFormDirty(Long id) {
        LinkedFormDao linkedFormDao = LinkedFormDao.getInstance(context);
        FormDao.getInstance(context).setDirty(linkedFormDao.getLinkedFormId(id), true);
    }

    /** The form's customer field as a local customer id; null when the form has none. */
    public Long getCustomerId(Long localFormId) {
        String value = getCustomerLocalValue(localFormId);
        return TextUtils.isEmpty(value) ? null : Long.valueOf(value);
    }

    /**
     * Reads local_value of the form's customer field, a type 7 field cloned from a skeleton spec;
     * returns "" when there is none, which getCustomerId turns into null. With several such
     * fields, the first row's value is returned.
     */
    public String getCustomerLocalValue(Long localFormId) {
        String query = "SELECT fields . local_value FROM fields WHERE local_form_id = " + localFormId
                + " AND field_spec_id IN(SELECT _id FROM field_specs WHERE type  = 7 AND skeleton_form_field_spec_id IS NOT NULL)";
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return "";
            }
            return cursor.getString(0);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps label to remote_value for the form's fields cloned from the summary skeleton specs, in
     * ascending type order kept by the LinkedHashMap; two fields with the same label keep the
     * first one's position but the later one's value.
     */
    public LinkedHashMap<String, String> getSummaryFieldMap(Long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT fs.label,remote_value FROM fields f JOIN field_specs fs ON f.field_spec_id = fs. _id WHERE f. local_form_id = "
                    + localFormId + " AND fs. skeleton_form_field_spec_id IN(" + EffortProvider.ColumnNames.summarySkeletonFieldSpecIds
                    + ") ORDER BY fs.type ASC ", null);
            while (cursor.moveToNext()) {
                fieldMap.put(cursor.getString(0), cursor.getString(1));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldMap;
    }

    /**
     * Returns local_value of the form's field with this unique id, only when its spec has the
     * given type; null otherwise.
     */
    public String getLocalValueByType(Integer type, Long localFormId, String fieldSpecUniqueId) {

        String query = "SELECT f. local_value FROM fields f JOIN field_specs fs  ON  f.field_spec_id = fs._id WHERE fs.type = "
                + type + " AND f.local_form_id = " + localFormId + " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'";
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as getLocalValueByType, returning remote_value instead.
     */
    public String getRemoteValueByType(Integer type, Long localFormId, String fieldSpecUniqueId) {

        String query = "SELECT f. remote_value FROM fields f JOIN field_specs fs  ON  f.field_spec_id = fs._id WHERE fs.type = "
                + type + " AND f.local_form_id = " + localFormId + " AND field_spec_unique_id = '" + fieldSpecUniqueId + "'";
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

}
