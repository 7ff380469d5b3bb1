/*
 * Stores and reads rows of the forms table in the local cache database, and builds the SQL that
 * picks forms for sync, filtering and clean-up. Reads go through CacheManager.getCache() and
 * writes through getCacheAlternate(); many methods also take a DatabaseWrapper so a caller can run
 * them on a connection it already holds. Saving inserts first and falls back to a guarded update
 * by local id, then by remote id. The sync selectors pick unsent or dirty forms whose referenced
 * forms, customers and location are ready, in batches ordered by creation time, and the delete
 * paths strip dependent rows through the other DAOs before removing the form row. Filter criteria
 * become subqueries of matching form ids, which isAbsentFromQuery then tests for a single form;
 * flags are stored as the text true or false, which is why the queries compare them with quoted
 * strings.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseHelper2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CleanUpEvent;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormDao {
    /**
     * The single shared instance, created on the first getInstance call and kept for the life of
     * the process.
     */
    private static FormDao instance;
    /**
     * The context from the first getInstance call; every lookup of other DAOs, settings and the
     * cache made here goes through it.
     */
    private Context context;

    private FormDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances. A context passed
     * after the first call is ignored, because the existing instance is returned unchanged.
     */
    public static synchronized FormDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormDao(context);
        }
        return instance;
    }

    /**
     * Saves on the alternate cache connection, which the write methods here use; the overload
     * below decides between insert and update.
     */
    public int saveForm(Form form, boolean deleteExisting, String cutoffTime) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCacheAlternate();
        return saveForm(database, form, deleteExisting, cutoffTime);
    }

    /**
     * Inserts the form, or when the insert is ignored, updates the existing row by local id, else
     * by remote id. It returns 1 for an insert or when no row matched, and the updated row count
     * otherwise. The cutoff and, with deleteExisting, the server modification time become extra
     * WHERE terms, so a row changed locally after the cutoff, or one already holding a newer
     * server time, is left alone and the call returns 0. Synchronized so the insert and the
     * follow-up update of one save do not interleave with another save on this instance.
     */
    public synchronized int saveForm(DatabaseWrapper database, Form form, boolean deleteExisting, String cutoffTime) {
        String where = "";
        // Example: cutoff X gives where = AND local_modification_time < 'X', which is appended to
        // the _id or remote_id match of the update below. The cutoff is compared as text, so it
        // must use the stored date format.
        if (!TextUtils.isEmpty(cutoffTime)) {
            where = " AND local_modification_time < '" + cutoffTime + "'";
        }

        // Fills in the spec unique id from the spec table when only the numeric spec id is known,
        // so the stored row carries both.
        if (null != form.getFormSpecId() && (TextUtils.isEmpty(form.getFormSpecUniqueId()))) {
            FormSpecDao specStore = FormSpecDao.getInstance(context);
            String formSpecUniqueId = specStore.getUniqueIdById(form.getFormSpecId());
            form.setFormSpecUniqueId(formSpecUniqueId);
        }
        // Both local times start at now for the insert. The update paths below replace the
        // creation time with the stored one, so an edit never moves it.
        Date now = new Date();
        form.setLocalCreationTime(now);
        form.setLocalModificationTime(now);
        // A temporary form takes its creation time as its modification time.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        }
        // With CONFLICT_IGNORE the insert returns -1 instead of throwing when the row clashes with
        // an existing one, which sends control to the update paths below.
        long localId = database.insertWithConflict("forms", null, form.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The insert counts only if the form had no local id or the new row got the id it already
        // carried; otherwise the existing row is updated instead.
        if (localId != -1 && (null == form.getLocalId() || AppUtils.areEqual(form.getLocalId(), localId))) {
            form.setLocalId(localId);
            return 1;
        }
        // Existing row by local id. With deleteExisting, the update is also limited to rows whose
        // stored server_modification_time is NULL or older than the form's; without it, the local
        // modification time is reset to now.
        if (null != form.getLocalId() && formExists(form.getLocalId())) {
            if (deleteExisting) {
                form.setLocalModificationTime(form.getLocalModificationTime() == null ? form.getModificationTime() : form.getLocalModificationTime());
                // Example: a server time that formats to S adds AND ((server_modification_time IS
                // NOT NULL AND server_modification_time < 'S') OR server_modification_time IS
                // NULL), so a stored row with a time equal to or later than S is not overwritten.
                // If formatDate returns an empty string, no term is added.
                if (form.getServerModificationTime() != null) {
                    String serverModTime = DateUtils2.formatDate(form.getServerModificationTime());
                    where += TextUtils.isEmpty(serverModTime) ? "" : " AND  ((server_modification_time IS NOT NULL AND server_modification_time < '" + serverModTime + "' ) OR server_modification_time IS NULL)";
                }
            } else {
                form.setLocalModificationTime(new Date());
            }
            // Restores the creation time stored on the row, replacing the now set above.
            form.setLocalCreationTime(getLocalCreationTime(form.getLocalId()));
            // Returns the number of rows updated, which is 0 when the cutoff or server-time term
            // excluded the row.
            return database.update("forms", form.toContentValues(null), "_id = " + form.getLocalId() + where, null);
        }
        // Existing row by remote id. This path is reached when the form has no local id or its
        // local id is not in the table, and the same deleteExisting rule applies.
        if (null != form.getRemoteId() && hasRemoteId(form.getRemoteId())) {
            if (deleteExisting) {
                form.setLocalModificationTime(form.getLocalModificationTime() == null ? form.getModificationTime() : form.getLocalModificationTime());
                if (form.getServerModificationTime() != null) {
                    String serverModTime = DateUtils2.formatDate(form.getServerModificationTime());
                    where += TextUtils.isEmpty(serverModTime) ? "" : " AND  ((server_modification_time IS NOT NULL AND server_modification_time < '" + serverModTime + "' ) OR server_modification_time IS NULL)";
                }
            } else {
                form.setLocalModificationTime(new Date());
            }

            // The creation time comes from the stored row. The form's own creation and
            // modification times are filled only when missing, creation first, so modification can
            // fall back to it.
            form.setLocalCreationTime(getCreationTimeByRemoteId(form.getRemoteId()));
            if (form.getCreationTime() == null) {
                form.setCreationTime(form.getLocalCreationTime());
            }
            if (form.getModificationTime() == null) {
                form.setModificationTime(form.getCreationTime());
            }
            ContentValues cv = form.toContentValues(null);
            // The form object takes its local id from the stored row, so the caller holds the id
            // after saving.
            form.setLocalId(getLocalIdFromRemoteId(form.getRemoteId()));
            // Matches on remote_id rather than _id, since on this path the form carries no usable
            // local id.
            return database.update("forms", cv, "remote_id = " + form.getRemoteId() + where, null);
        }
        // Reached when the insert was ignored and neither the local nor the remote id matches a
        // row; nothing is written and 1 is returned.
        return 1;
    }

    /**
     * Reads through the read cache connection; returns null when no row has this id.
     */
    public Form getFormForLocalId(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        return getFormByLocalId(database, formId);
    }

    /**
     * Fills a Form from the first matching row, or returns null when there is none. The cursor is
     * closed in finally even if fillFromCursor throws.
     */
    public Form getFormByLocalId(DatabaseWrapper database, Long formId) {
        Form form = null;
        Cursor cursor = null;
        try {
            cursor = database.query("forms", EffortProvider.Forms.ALL_COLUMNS,
                    "_id = " + formId, null, null, null, null);
            if (cursor.moveToNext()) {
                form = new Form();
                form.fillFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return form;
    }

    /**
     * Returns null when no row has this remote id or its _id is NULL.
     */
    public Long getLocalIdByRemoteId(DatabaseWrapper database, Long remoteFormId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM forms WHERE remote_id = " + remoteFormId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Falls back to the helper's readable database when db is null. Returns null when the row is
     * missing or its remote_id is NULL.
     */
    public Long getRemoteIdWithDatabase(Long formId, SQLiteDatabase db) {
        if (db == null) {
            DatabaseHelper2 databaseHelper = DatabaseHelper2.getInstance(context);
            db = databaseHelper.getReadableDatabase();
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM forms WHERE _id = " + formId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Same lookup as getRemoteIdWithDatabase, run on a DatabaseWrapper the caller supplies.
     */
    public Long getRemoteIdWithQuery(Long formId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM forms WHERE _id = " + formId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Builds a text label from the form's identifier fields, with one line of the form Label:
     * value per identifier spec. Stored ids are resolved to names through the other stores, and
     * booleans and dates are formatted for display. With isIdentifierNeeded it returns only the
     * formatted value of the last row read instead of the label. Example: identifier fields Work
     * Name = Pump and Status = Open give Work Name: Pump, a newline, then Status: Open; with
     * changeWorkToTask the first line reads Task Name: Pump.
     */
    public String getFormLabel(Long id, boolean isIdentifierNeeded, boolean changeWorkToTask) {
        String formattedValue = "";
        String label = "";
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
        CacheManager cacheManager = CacheManager.getInstance(context);

        DatabaseWrapper database = cacheManager.getCache();
        // GROUP BY field_specs._id leaves one row per identifier spec of this form. local_value is
        // preferred, and remote_value is used when local_value is NULL.
        Cursor cursorCheckInOut = database.rawQuery("select fields.local_value,fields.remote_value,field_specs.type,field_specs.label" +
                " from fields join field_specs ON field_specs._id = fields.field_spec_id and field_specs.identifier = 'true' where local_form_id = '" + id + "' group by field_specs._id", null);
        while (cursorCheckInOut.moveToNext()) {
            formattedValue = cursorCheckInOut.getString(0);

            if (formattedValue == null) {
                formattedValue = cursorCheckInOut.getString(1);
            }
            String labelName = cursorCheckInOut.getString(3);
            // Only the label Work Name, in any case, is renamed, and only when changeWorkToTask is
            // set.
            if (labelName.equalsIgnoreCase("Work Name") && changeWorkToTask) {
                labelName = "Task Name";
            }
            // Converting to respective data types.
            int type = cursorCheckInOut.getInt(2);
            // Each branch replaces a stored id with the name held by the store matching the spec
            // type. Values of these types must be numeric ids, since they are parsed before the
            // lookup.
            if (type == 7 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = customerRepository.getCustomerNameById(Long.parseLong(formattedValue));
            } else if (type == 32 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = customEntityDao.getTitle(Long.parseLong(formattedValue));
            } else if (type == 25 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = formDao.getFormDisplayName(Long.parseLong(formattedValue));
            } else if (type == 24 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = customerTypeDao.getNameById(Integer.parseInt(formattedValue));
            } else if (type == 15 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = employeeRepository.getEmployeeFullName(Long.parseLong(formattedValue));
            } else if (type == 14 && !TextUtils.isEmpty(formattedValue)) {
                //Value list
                formattedValue = entityStore.getListIdentifier(Long.parseLong(formattedValue));
            } else if (type == 17 && !TextUtils.isEmpty(formattedValue)) {
                //Value list with multiple selection
                String[] localIds = formattedValue.split(",");
                // Multi-selection values are comma-separated ids; each is trimmed and resolved. An
                // entry whose parse or lookup throws is skipped, so 3, x, 5 gives the identifiers
                // of 3 and 5 joined by a comma and a space.
                ArrayList<String> identifierList = new ArrayList<>();
                for (int k = 0; k < localIds.length; k++) {
                    localIds[k] = localIds[k].trim();
                    try {
                        identifierList.add(entityStore.getListIdentifier(Long.parseLong(localIds[k])));
                    } catch (Exception e) {
                        continue;
                    }
                }
                formattedValue = TextUtils.join(", ", identifierList);
            } else if (type == 6 && !TextUtils.isEmpty(formattedValue) && !TextUtils.isEmpty(formattedValue)) {
                // Same comma-separated handling, with each id resolved to its field value spec
                // text.
                String[] localIds = formattedValue.split(",");
                ArrayList<String> identifierList = new ArrayList<>();
                for (int k = 0; k < localIds.length; k++) {
                    localIds[k] = localIds[k].trim();
                    identifierList.add(fieldValueSpecStore.getValueById(Long.parseLong(localIds[k])));
                }
                formattedValue = TextUtils.join(", ", identifierList);
            }

            // This second pass formats by type. Type 4 text becomes Yes or No, types 3 and 19 are
            // parsed and re-formatted with the date or date-time format from AppUtils, and a type
            // 5 id becomes its value text.
            SimpleDateFormat dateTimeFormat = AppUtils.getDateTimeFormat(context);
            if (!TextUtils.isEmpty(formattedValue)) {
                switch (cursorCheckInOut.getInt(2)) {
                    case 4:
                        formattedValue = Boolean.parseBoolean(formattedValue) ? "Yes" : "No";
                        break;
                    case 3:
                        formattedValue = dateFormat.format(AppUtils.parseDate(formattedValue));
                        break;
                    case 5:
                        formattedValue = fieldValueSpecStore.getValueById(Long.parseLong(formattedValue));
                        break;
                    case 19:
                        formattedValue = dateTimeFormat.format(DateUtils2.parseDate(formattedValue));
                        break;
                }
            }

            // Empty values are skipped. The first non-empty value starts the label and later ones
            // are appended after a newline, so the label never begins with a newline.
            if (TextUtils.isEmpty(label) || TextUtils.isEmpty(formattedValue)) {
                if (TextUtils.isEmpty(formattedValue)) {
                    continue;
                }
                label = label + labelName + ": " + formattedValue;
            } else {
                label = label + "\n" + labelName + ": " + formattedValue;
            }
        }
        if (cursorCheckInOut != null) {
            cursorCheckInOut.close();
        }

        // formattedValue still holds the last row's value here. That value may be empty, and it is
        // the initial empty string when no rows came back.
        if (isIdentifierNeeded) {
            return formattedValue;
        }
        return label;
    }

    /**
     * Builds a subquery that selects the ids of forms whose form_processed flag matches each
     * criterion with spec unique id 1FP, or returns an empty string when no criterion has it.
     * Every criterion adds its two LEFT JOINs, but only 1FP criteria add a WHERE term, and the
     * terms are ANDed. Example: one criterion with spec id 12, source type 1, operator 0 and value
     * yes gives SELECT f0._id FROM forms f0 LEFT JOIN field_specs fs0 ON f0.form_spec_unique_id =
     * fs0.field_type_extra_form LEFT JOIN section_field_specs ss0 ON ... WHERE (fs0._id = 12 AND
     * UPPER(f0.form_processed) = UPPER('true')).
     */
    public String buildFormProcessedFilter(List<FilterCriteria> filterCriteriaList) {

        StringBuilder joinConditions = new StringBuilder();
        StringBuilder finalConditionString = new StringBuilder();

        finalConditionString.append("");

        String whereCondition;
        if (filterCriteriaList != null && filterCriteriaList.size() > 0) {
            ArrayList<String> whereConditionArray = new ArrayList<String>();
            for (int i = 0; i < filterCriteriaList.size(); i++) {
                FilterCriteria filterCriteria = filterCriteriaList.get(i);
                whereCondition = "";
                // The aliases carry the criterion index, so each criterion joins its own copies of
                // the spec tables.
                String tableAlias = "fs" + i;
                String sectionTableAlias = "ss" + i;

                if (0 == i) {
                    joinConditions.append("forms f0 LEFT JOIN field_specs ");
                } else {
                    joinConditions.append(" LEFT JOIN field_specs ");
                }
                joinConditions.append(tableAlias + " ON f0.form_spec_unique_id = " + tableAlias + ".field_type_extra_form"
                        + " LEFT JOIN section_field_specs " + sectionTableAlias + " ON f0.form_spec_unique_id = " + sectionTableAlias + ".field_type_extra_form");
                if ("1FP".equals(filterCriteria.getSpecUniqueId())) {

                    whereCondition += "(";
                    // Source type 1 points the spec-id check at field_specs; any other source type
                    // points it at section_field_specs.
                    whereCondition += (filterCriteria.getSourceType() == 1 ? tableAlias : sectionTableAlias) + ".";
                    whereCondition += "_id = " + filterCriteria.getSpecId();
                    whereCondition += " AND ";
                    whereCondition += "UPPER(f0.form_processed)";

                    if (filterCriteria.getOperator() == 0) {
                        whereCondition += " = ";
                    } else if (filterCriteria.getOperator() == 1) {
                        whereCondition += " != ";
                    }

                    whereCondition += "UPPER(";

                    // true, yes and 1 map to 'true', and false, no and 0 map to 'false', matching
                    // the stored text flags. Any other value is escaped and compared as given, and
                    // an empty value is compared with ''. UPPER on both sides makes the comparison
                    // ignore case.
                    if (!TextUtils.isEmpty(filterCriteria.getValue())) {
                        if ("true".equals(filterCriteria.getValue()) || "yes".equals(filterCriteria.getValue()) || String.valueOf(1).equals(filterCriteria.getValue())) {
                            whereCondition += "'true'";
                        } else if ("false".equals(filterCriteria.getValue()) || "no".equals(filterCriteria.getValue()) || String.valueOf(0).equals(filterCriteria.getValue())) {
                            whereCondition += "'false'";
                        } else {
                            whereCondition += "'" + escapeSqlLiteral(filterCriteria.getValue()) + "'";
                        }
                    } else {
                        whereCondition += "''";
                    }
                    whereCondition += "))";

                    if (!TextUtils.isEmpty(whereCondition)) {
                        whereConditionArray.add(whereCondition);
                    }
                }
            }
            // No SELECT is produced unless at least one 1FP term exists, even though the joins
            // were built.
            if (!whereConditionArray.isEmpty()) {
                finalConditionString.append(" SELECT f0._id FROM ");
                finalConditionString.append(joinConditions);
                finalConditionString.append(" WHERE ");
                finalConditionString.append(TextUtils.join(" AND ", whereConditionArray));
            }
        }
        return finalConditionString.toString();
    }

    /**
     * Builds a subquery selecting local_form_id for forms whose field values meet every criterion,
     * then ANDs in the 1FP form-processed filter from buildFormProcessedFilter. Returns an empty
     * string when neither produces a term. Criteria whose value is empty, or cannot be mapped to a
     * local id, add no term. isAbsentFromQuery recognises the field-based shape by its FROM fields
     * e0.
     */
    public String buildFieldQuery(List<FilterCriteria> filterCriteriaList, String timeStamp) {

        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);

        StringBuilder joinConditions = new StringBuilder();
        StringBuilder finalConditionString = new StringBuilder();
        String alias, whereCondition;
        if (filterCriteriaList != null && filterCriteriaList.size() > 0) {
            ArrayList<String> whereConditionArray = new ArrayList<String>();
            for (int i = 0; i < filterCriteriaList.size(); i++) {
                FilterCriteria filterCriteria = filterCriteriaList.get(i);
                whereCondition = "";
                alias = "e" + i;
                String specUniqueId = filterCriteria.getSpecUniqueId();
                // The first criterion opens the FROM clause with fields e0, and later ones join on
                // e0's local_form_id, so all terms must hold for fields of one form.
                if (0 == i) {
                    joinConditions.append("fields " + alias);
                } else {
                    joinConditions.append(" JOIN fields " + alias + " ON " + alias + ".local_form_id = e0.local_form_id");
                }
                joinConditions.append(" ");
                if (!"1FP".equals(specUniqueId)) {

                    // The spec's field type decides how the value is compared. Id-based types map
                    // the criterion value to the id stored in local_value, date types compare
                    // remote_value with ordering operators, and the rest compare remote_value as
                    // upper-cased text.
                    int fieldType = fieldSpecStore.getTypeByUniqueId(specUniqueId);
                    if (fieldType == 7) {
                        if (!TextUtils.isEmpty(filterCriteria.getValue())) {
                            Long fkCustomerId;
                            try {
                                // The criterion holds a remote customer id, which is mapped to the
                                // local customer id stored in local_value. A value that is not a
                                // number, or that has no local customer, adds no term.
                                fkCustomerId = customerRepository.getLocalIdByRemoteId(Long.parseLong(filterCriteria.getValue()));
                            } catch (NumberFormatException ex) {
                                fkCustomerId = null;
                            }
                            if (fkCustomerId != null) {
                                whereCondition += "(";
                                whereCondition += alias + ".";
                                whereCondition += "field_spec_unique_id = '" + escapeSqlLiteral(specUniqueId) + "'";
                                whereCondition += " AND ";
                                whereCondition += alias + ".";
                                whereCondition += "local_value";

                                if (filterCriteria.getOperator() == 0) {
                                    whereCondition += " = ";
                                } else if (filterCriteria.getOperator() == 1) {
                                    whereCondition += " != ";
                                }
                                whereCondition += "'";
                                whereCondition += fkCustomerId;
                                whereCondition += "')";
                            }
                        }
                    } else if (fieldType == 15) {
                        if (!TextUtils.isEmpty(filterCriteria.getValue())) {
                            Long fkEmployeeId = null;
                            try {
                                // Same mapping for an employee value, through the employee row id;
                                // a non-numeric value or a missing employee adds no term.
                                fkEmployeeId = employeeRepository.getRowIdByEmpId(Long.parseLong(filterCriteria.getValue()));
                            } catch (NumberFormatException ex) {
                            }
                            if (fkEmployeeId != null) {
                                whereCondition += "(";
                                whereCondition += alias + ".";
                                whereCondition += "field_spec_unique_id = '" + escapeSqlLiteral(specUniqueId) + "'";
                                whereCondition += " AND ";
                                whereCondition += alias + ".";
                                whereCondition += "local_value";

                                if (filterCriteria.getOperator() == 0) {
                                    whereCondition += " = ";
                                } else if (filterCriteria.getOperator() == 1) {
                                    whereCondition += " != ";
                                }
                                whereCondition += "'";
                                whereCondition += fkEmployeeId;
                                whereCondition += "')";
                            }
                        }
                    } else if (fieldType == 14) {
                        if (!TextUtils.isEmpty(filterCriteria.getValue())) {
                            Long fkListId = null;
                            try {
                                // For type 14, local_value is compared with what
                                // entityStore.getRemoteId returns for the criterion value. A
                                // non-numeric value or a null result adds no term.
                                fkListId = entityStore.getRemoteId(Long.parseLong(filterCriteria.getValue()));
                            } catch (NumberFormatException ex) {
                            }
                            if (fkListId != null) {
                                whereCondition += "(";
                                whereCondition += alias + ".";
                                whereCondition += "field_spec_unique_id = '" + escapeSqlLiteral(specUniqueId) + "'";
                                whereCondition += " AND ";
                                whereCondition += alias + ".";
                                whereCondition += "local_value";

                                if (filterCriteria.getOperator() == 0) {
                                    whereCondition += " = ";
                                } else if (filterCriteria.getOperator() == 1) {
                                    whereCondition += " != ";
                                }
                                whereCondition += "'";
                                whereCondition += fkListId;
                                whereCondition += "')";
                            }
                        }
                    } else if (fieldType == 19 || fieldType == 3) {
                        if (!TextUtils.isEmpty(filterCriteria.getValue())) {
                            whereCondition += "(";
                            whereCondition += alias + ".";
                            whereCondition += "field_spec_unique_id = '" + escapeSqlLiteral(specUniqueId) + "'";
                            whereCondition += " AND ";
                            whereCondition += alias + ".";
                            whereCondition += "remote_value";

                            // Date and date-time operators: 12 gives >, 13 gives <, 15 gives =, 16
                            // gives !=, 25 gives <= and 26 gives >=. The comparison on
                            // remote_value is textual, so both sides must share one layout for the
                            // ordering to hold.
                            if (filterCriteria.getOperator() == 12) {
                                whereCondition += " > ";
                            } else if (filterCriteria.getOperator() == 13) {
                                whereCondition += " < ";
                            } else if (filterCriteria.getOperator() == 16) {
                                whereCondition += " != ";
                            } else if (filterCriteria.getOperator() == 15) {
                                whereCondition += " = ";
                            } else if (filterCriteria.getOperator() == 26) {
                                whereCondition += " >= ";
                            } else if (filterCriteria.getOperator() == 25) {
                                whereCondition += " <= ";
                            }
                            whereCondition += "'";
                            // A type 19 value without a format is read as yyyy-MM-dd HH:mm:ss in
                            // the US locale and rewritten with DateUtils2.formatDate. A value that
                            // does not parse throws a RuntimeException that carries the text. Type
                            // 3 values, and type 19 values with a format, are written as given
                            // after escaping.
                            if (fieldType == 19 && TextUtils.isEmpty(filterCriteria.getFormat())) {
                                try {
                                    SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    Date date = fromFormat.parse(filterCriteria.getValue());
                                    whereCondition += DateUtils2.formatDate(date);
                                } catch (ParseException e) {
                                    throw new RuntimeException("Failed to parse '" + filterCriteria.getValue()
                                            + "' as Date: " + e.toString(), e);
                                }
                            } else {
                                whereCondition += escapeSqlLiteral(filterCriteria.getValue());
                            }
                            whereCondition += "')";
                        }
                    } else if (!"1FP".equals(specUniqueId)) {
                        // General case: UPPER(e<i>.remote_value) is compared with UPPER('value'),
                        // so text matches ignore case. Operator 0 gives = and operator 1 gives !=.
                        whereCondition += "(";

                        whereCondition += alias + ".";
                        whereCondition += "field_spec_unique_id = '" + escapeSqlLiteral(specUniqueId) + "'";
                        whereCondition += " AND UPPER(";
                        // For type 5, remote_value holds a field value spec id, so both sides
                        // become the value text of a spec row. The left side uses the stored id,
                        // and the right side uses the id findId returns for this spec and the
                        // criterion text; neither side is quoted then.
                        if (fieldType == 5) {
                            whereCondition += "(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs._id = ";
                        }

                        whereCondition += alias + ".";
                        whereCondition += "remote_value" + ")";
                        if (fieldType == 5) {
                            whereCondition += ")";
                        }

                        if (filterCriteria.getOperator() == 0) {
                            whereCondition += " = ";
                        } else if (filterCriteria.getOperator() == 1) {
                            whereCondition += " != ";
                        }

                        whereCondition += "UPPER(";

                        if (fieldType != 5) {
                            whereCondition += "'";
                        }

                        if (fieldType == 5) {
                            whereCondition += "(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs._id = "
                                    + fieldValueSpecStore.findId(fieldSpecStore.getIdByUniqueId(specUniqueId).longValue(), filterCriteria.getValue()) + ")";
                        } else if (fieldType == 4) {
                            // Type 4 maps yes and no, in any case, to true and false inside the
                            // quotes, matching the stored text flags. Example: value Yes gives
                            // UPPER('true').
                            if (filterCriteria.getValue() != null && filterCriteria.getValue().equalsIgnoreCase("yes")) {
                                whereCondition += "true";
                            } else if (filterCriteria.getValue() != null && filterCriteria.getValue().equalsIgnoreCase("no")) {
                                whereCondition += "false";
                            } else {
                                whereCondition += escapeSqlLiteral(filterCriteria.getValue());
                            }
                        } else {
                            whereCondition += escapeSqlLiteral(filterCriteria.getValue());
                        }

                        if (fieldType != 5) {
                            whereCondition += "'";
                        }
                        whereCondition += "))";
                    }
                    // A criterion that produced no term still added its join above, but it adds
                    // nothing to the WHERE list.
                    if (!TextUtils.isEmpty(whereCondition)) {
                        whereConditionArray.add(whereCondition);
                    }
                }
            }
            // Example: one text criterion on spec X1 with operator 0 and value abc gives SELECT
            // e0.local_form_id FROM fields e0  WHERE (e0.field_spec_unique_id = 'X1' AND
            // UPPER(e0.remote_value) = UPPER('abc')).
            if (!whereConditionArray.isEmpty()) {
                finalConditionString.append("SELECT e0.local_form_id FROM ");
                finalConditionString.append(joinConditions);
                finalConditionString.append(" WHERE ");
                finalConditionString.append(TextUtils.join(" AND ", whereConditionArray));
            }
        }
        // When field terms exist, the form-processed subquery is ANDed in as e0.local_form_id IN
        // (...). With no field terms it becomes the whole result on its own, shaped as SELECT
        // f0._id.
        String formProcessedFilter = formDao.buildFormProcessedFilter(filterCriteriaList);
        if (!TextUtils.isEmpty(formProcessedFilter)) {
            finalConditionString.append(!TextUtils.isEmpty(finalConditionString.toString()) ? " AND e0.local_form_id IN (" + formProcessedFilter + ")" : formProcessedFilter);
        }
        return finalConditionString.toString();
    }

    /**
     * Doubles every single quote so the value stays inside a quoted SQL literal: O'Brien becomes
     * O''Brien. Null is returned as null, and string concatenation then writes it as the text
     * null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the local form ids whose fields match every given field value, with one SELECT per
     * value. A non-empty local value is compared unquoted with =. Type 5 remote values are matched
     * with IN over the given list, type 19 search values are matched with LIKE after T becomes a
     * space and Z is dropped, and any other search value is matched with LIKE '%value%'. Example:
     * the type 19 search value 10T09Z becomes remote_value LIKE '%10 09%'. With a null or empty
     * list the condition stays empty, and the empty string is what rawQuery receives.
     */
    public ArrayList<Long> findFormIdsByFields(ArrayList<FieldValue> fieldValues) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        String condition = "";
        if (null != fieldValues && fieldValues.size() > 0) {
            for (int i = 0; i < fieldValues.size(); i++) {
                FieldValue fieldValue = fieldValues.get(i);

                String localFormFieldCondition;
                if (!TextUtils.isEmpty(fieldValue.getLocalValue())) {
                    localFormFieldCondition = "local_value = " + fieldValue.getLocalValue() + " AND ";
                } else if (fieldValue.getFieldType() == 5 && !TextUtils.isEmpty(fieldValue.getRemoteValue())) {
                    localFormFieldCondition = "remote_value IN (" + fieldValue.getRemoteValue() + ") AND ";
                } else if (fieldValue.getFieldType() == 19 && !TextUtils.isEmpty(fieldValue.getSearchValue())) {
                    String value = fieldValue.getSearchValue().replace("T", " ").replace("Z", "").replace("'", "''");
                    localFormFieldCondition = "remote_value LIKE '%" + value + "%' AND ";
                } else {
                    String value = fieldValue.getSearchValue();
                    // A null search value stays null and is therefore written into the pattern as
                    // the text null.
                    localFormFieldCondition = "remote_value LIKE '%" + (value == null ? null : value.replace("'", "''")) + "%' AND ";
                }
                String fieldCondition = localFormFieldCondition + "field_spec_unique_id = '" + fieldValue.getSpecUniqueId() + "'";

                // Each further field narrows the result down with INTERSECT
                condition = (TextUtils.isEmpty(condition) ? "" : condition + " INTERSECT ")
                        + "SELECT local_form_id FROM fields WHERE " + fieldCondition;
            }
        }

        Cursor cursor = null;
        ArrayList<Long> localFormIds = new ArrayList<>();
        try {
            cursor = database.rawQuery(condition, null);
            while (cursor.moveToNext()) {
                localFormIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localFormIds;
    }

    /**
     * Holds a form back while a customer (7, or in a list 30) or a form (25) it names, on its page or in any row, is not
     * yet on the server (c.t, c.l: the types that name it alone or in a list): it would go up without its server id, and the
     * answer would empty the device's value.
     */
    private static final String UNSENT_PICK_HOLD = " AND NOT EXISTS (SELECT 1 FROM (SELECT _id, ? AS t, ? AS l FROM customers WHERE remote_id IS NULL UNION ALL SELECT _id, ?, ? FROM forms p WHERE p.remote_id IS NULL) c"
            + " WHERE EXISTS (SELECT 1 FROM fields v JOIN field_specs s ON s._id = v.field_spec_id WHERE v.local_form_id = forms._id AND s.type IN (c.t, c.l) AND ',' || REPLACE(v.local_value, ' ', '') || ',' LIKE '%,' || c._id || ',%'"
            + " UNION ALL SELECT 1 FROM section_fields v JOIN section_field_specs s ON s._id = v.field_spec_id WHERE v.local_form_id = forms._id AND s.type IN (c.t, c.l) AND ',' || REPLACE(v.local_value, ' ', '') || ',' LIKE '%,' || c._id || ',%'))";
    /**
     * These values are bound in order to the four placeholders of UNSENT_PICK_HOLD: the customers
     * branch gets t = 7 and l = 30, and the unsent-forms branch gets 25 for both. They must stay
     * the only placeholders in the selection they are joined into, or the values shift. The LIKE
     * test wraps the stored list in commas so only whole ids match: local_value 3, 15 becomes
     * ,3,15,, which matches id 15 through %,15,% but not id 5.
     */
    private static final String[] UNSENT_PICK_HOLD_ARGS = {"7", "30", "25", "25"};

    /**
     * Returns up to one batch of forms never sent to the server, oldest first, or null when there
     * are none, so callers must check for null rather than an empty list. A form qualifies when it
     * is not temporary and not a draft, and was created by the cutoff. Its location must have been
     * created by the cutoff and be finalized, or be absent. No form or customer it names may still
     * lack a remote id. With underDkProxy only forms of online specs are considered, otherwise
     * only forms of other specs, and cancelled forms are excluded either way. Under the proxy the
     * call returns null while there is no dirty online form, or while the first one found still
     * has files without media ids.
     */
    public List<Form> getNewFormsForSync(String cutoffTime, boolean underDkProxy) {

        List<Form> toReturn = null;

        Cursor cursor = null;
        if (underDkProxy) {
            Long firstDirtyOnlineForm = getDirtyOnlineFormId();
            if (firstDirtyOnlineForm == null) {
                return null;
            } else {
                if (hasPendingDkWorkFor(firstDirtyOnlineForm)) {
                    return null;
                }
            }
        }
        try {
            // The cutoff is compared as text with the stored creation times, so it must use the
            // stored date format.
            cursor = queryForms("forms.remote_id IS NULL AND forms.temporary = 'false' AND (forms.draft = 'false' OR forms.draft IS NULL) AND forms.local_creation_time <= '"
                            + cutoffTime + "' AND (locations.local_creation_time <= '" + cutoffTime
                            + "' OR locations.local_creation_time IS NULL ) AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)"
                            + " AND ((fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL) OR fields.local_value IS NULL)"
                            + " AND ((section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL) OR section_fields.local_value IS NULL) "
                            + UNSENT_PICK_HOLD + buildOnlineFilter(underDkProxy), UNSENT_PICK_HOLD_ARGS,
                    "forms.local_creation_time");
            // The list is created only when rows exist, so an empty result comes back as null.
            if (cursor.getCount() > 0) {
                toReturn = new ArrayList<Form>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Form form = new Form();
                form.fillFromCursor(cursor, context);
                toReturn.add(form);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * Same selection as getNewFormsForSync, but for forms already on the server and marked dirty,
     * tested against local modification time instead of creation time and still ordered by
     * creation time. Returns null when none qualify.
     */
    public List<Form> getModifiedFormsForSync(String cutoffTime, boolean underDkProxy) {
        List<Form> toReturn = null;
        Cursor cursor = null;
        if (underDkProxy) {
            Long firstDirtyOnlineForm = getDirtyOnlineFormId();
            if (firstDirtyOnlineForm == null) {
                return null;
            } else {
                if (hasPendingDkWorkFor(firstDirtyOnlineForm)) {
                    return null;
                }
            }
        }
        try {
            cursor = queryForms("forms.remote_id IS NOT NULL AND forms.dirty = 'true' AND (forms.draft = 'false' OR forms.draft IS NULL) AND forms.local_modification_time <= '"
                            + cutoffTime + "' AND (locations.local_modification_time <= '" + cutoffTime
                            + "' OR locations.local_modification_time IS NULL ) AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)"
                            + " AND ((fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL) OR fields.local_value IS NULL)"
                            + " AND ((section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL) OR section_fields.local_value IS NULL) "
                            + UNSENT_PICK_HOLD + buildOnlineFilter(underDkProxy), UNSENT_PICK_HOLD_ARGS,
                    "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                toReturn = new ArrayList<Form>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Form form = new Form();
                form.fillFromCursor(cursor, context);
                toReturn.add(form);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return toReturn;
    }

    /**
     * Builds the trailing filter on spec kind and cancellation. true gives AND
     * form_specs.is_online_form = 'true' AND (forms.cancelled IS NULL OR forms.cancelled =
     * 'false'); false also admits specs whose flag is NULL. The boolean is written by string
     * concatenation, which produces the same true or false text the columns store.
     */
    private String buildOnlineFilter(boolean isOnlineForm) {
        String docketKhataFilter;
        if (isOnlineForm) {
            docketKhataFilter = " AND form_specs.is_online_form = '" + isOnlineForm + "' AND (";
        } else {
            docketKhataFilter = " AND (form_specs.is_online_form = '" + isOnlineForm
                    + "' OR form_specs.is_online_form IS NULL) AND (";
        }
        return docketKhataFilter + "forms.cancelled IS NULL OR forms.cancelled = 'false')";
    }

    /**
     * Returns the ids of modified forms picked by the same rules as getModifiedFormsForSync, but
     * without the unsent customer and form hold, so this list can include forms that method leaves
     * out. Returns null when none qualify. Column 0 of the projection is read, and a NULL there is
     * added as null.
     */
    public List<Long> getModifiedFormIds(String syncStartTime, boolean underDkProxy) {

        List<Long> ids = null;
        Cursor cursor = null;
        if (underDkProxy) {
            Long firstDirtyOnlineForm = getDirtyOnlineFormId();
            if (firstDirtyOnlineForm == null) {
                return null;
            } else {
                if (hasPendingDkWorkFor(firstDirtyOnlineForm)) {
                    return null;
                }
            }
        }
        String docketKhataFilter = buildOnlineFilter(underDkProxy);

        try {
            cursor = queryForms("forms.remote_id IS NOT NULL AND forms.dirty = 'true' AND (forms.draft = 'false' OR forms.draft IS NULL) AND forms.local_modification_time<='"
                            + syncStartTime + "' AND (locations.local_modification_time <='" + syncStartTime
                            + "' OR locations.local_modification_time IS NULL ) AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)"
                            + " AND ((fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL) OR fields.local_value IS NULL)"
                            + " AND ((section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL) OR section_fields.local_value IS NULL) "
                            + docketKhataFilter, null,
                    "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                ids = new ArrayList<Long>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Long id = null;
                if (!cursor.isNull(0)) {
                    id = cursor.getLong(0);
                }
                ids.add(id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * New-form counterpart of getModifiedFormIds: the selection of getNewFormsForSync without the
     * unsent customer and form hold. Returns null when none qualify.
     */
    public List<Long> getNewFormIds(String syncStartTime, boolean underDkProxy) {
        List<Long> ids = null;
        Cursor cursor = null;
        if (underDkProxy) {
            Long firstDirtyOnlineForm = getDirtyOnlineFormId();

            if (firstDirtyOnlineForm == null) {
                return null;
            } else {
                if (hasPendingDkWorkFor(firstDirtyOnlineForm)) {
                    return null;
                }
            }
        }
        String docketKhataFilter = buildOnlineFilter(underDkProxy);
        try {
            cursor = queryForms("forms.remote_id IS NULL AND forms.temporary = 'false' AND (forms.draft = 'false' OR forms.draft IS NULL) AND forms.local_creation_time<='"
                            + syncStartTime + "' AND (locations.local_creation_time<='" + syncStartTime
                            + "' OR locations.local_creation_time IS NULL ) AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)"
                            + " AND ((fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL) OR fields.local_value IS NULL)"
                            + " AND ((section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL) OR section_fields.local_value IS NULL) "
                            + docketKhataFilter, null,
                    "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                ids = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Long id = null;
                if (!cursor.isNull(0)) {
                    id = cursor.getLong(0);
                }
                ids.add(id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Runs a DISTINCT query over forms joined to their spec, the spec's type 25 field and section
     * field specs, those fields' values, the forms the values point to (f1 and f2), and the
     * location with purpose 4, returning only forms columns. One form can yield several joined
     * rows, one per referenced field, and DISTINCT over the forms columns folds them back into
     * one. Columns are prefixed with forms. because the joined tables share names such as _id and
     * local_creation_time. The limit caps how many forms one call returns.
     */
    private Cursor queryForms(String selection, String[] selectionArgs, String orderBy) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        QueryBuilderWrapper qb = new QueryBuilderWrapper();
        // The batch size is picked by the build flavor
        String limit = "sample_client".equalsIgnoreCase("agile") ? "5" : "10";
        qb.setTables("forms LEFT JOIN form_specs ON forms.form_spec_id = form_specs._id"
                + " LEFT JOIN field_specs ON field_specs.form_spec_id = form_specs._id AND field_specs.type = 25"
                + " LEFT JOIN section_field_specs ON section_field_specs.form_spec_id = form_specs._id AND section_field_specs.type = 25"
                + " LEFT JOIN fields ON fields.local_form_id = forms._id AND fields.field_spec_id = field_specs._id"
                + " LEFT JOIN section_fields ON section_fields.local_form_id = forms._id AND section_fields.field_spec_id = section_field_specs._id"
                + " LEFT JOIN forms f1 ON fields.local_value = f1._id"
                + " LEFT JOIN forms f2 ON section_fields.local_value = f2._id"
                + " LEFT JOIN locations ON forms._id = locations.for_id AND locations.purpose = 4");
        String[] columns = new String[EffortProvider.Forms.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.Forms.ALL_COLUMNS.length; i++) {
            columns[i] = "forms." + EffortProvider.Forms.ALL_COLUMNS[i];
        }
        qb.setDistinct(true);
        return qb.query(database, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Deletes with the reference check on, so a form that LinkedFormDao still links is kept.
     */
    public synchronized void deleteForm(long id, String details) {
        deleteFormRecord(id, true, details);
    }

    /**
     * Deletes the form with its dependent rows. When checkReferences is set, a
     * form that is still referenced is left in place.
     */
    public synchronized void deleteFormRecord(long id, boolean checkReferences, String details) {
        // The linked-form check runs first, so a form that is kept loses none of its dependent
        // rows.
        if (checkReferences && LinkedFormDao.getInstance(context).getLinkedFormId(id) != null) {
            return;
        }
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        // The remote id is read before the row is deleted, so the clean-up event can still record
        // it.
        Long remoteId = getRemoteIdForLocal(Long.valueOf(id));
        // Fields, form files, section fields, section files and locations are removed before the
        // form row itself.
        FieldsDao.getInstance(context).deleteFieldsForForm(id);
        FormFileDao.getInstance(context).deleteFormFileForForm(id);
        SectionFieldDao.getInstance(context).deleteByForm(id);
        SectionFileDao.getInstance(context).deleteByFormId(id);
        LocationsDao.getInstance(context).deleteByFormId(id);
        deleteReferencedForm(id);
        // A clean-up event is stored only when a row was actually removed and details are given,
        // so calls with null or empty details leave no record.
        if (transactionDatabase.delete("forms", "_id = ?", new String[]{"" + id}) > 0 && !TextUtils.isEmpty(details)) {
            CleanUpEventStore cleanUpEventDao = CleanUpEventStore.getInstance(context);
            CleanUpEvent cleanUpEvent = new CleanUpEvent();
            cleanUpEvent.setEventName("Form Deletion");
            cleanUpEvent.setEventLocalId(Long.valueOf(id));
            cleanUpEvent.setEventRemoteId(remoteId);
            cleanUpEvent.setComment(details);
            cleanUpEventDao.save(cleanUpEvent);
        }
    }

    /**
     * Changing the spec id also stamps local_modification_time with now, so the time-based
     * selections treat the row as just changed.
     */
    public synchronized void setFormSpecId(DatabaseWrapper database, Long id, Long formSpecId) {
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "form_spec_id", formSpecId);
        AppUtils.putValue(cv, "local_modification_time", new Date());
        database.update("forms", cv, "_id = " + id, null);
    }

    /**
     * Stores the flag as the text true or false and stamps local_modification_time. The sync
     * selections require local_modification_time <= cutoff, so a form marked dirty after a sync's
     * cutoff waits for a later sync.
     */
    public synchronized void setDirtyWithDatabase(DatabaseWrapper database, Long id, boolean isDirty) {
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "dirty", String.valueOf(isDirty));
        AppUtils.putValue(cv, "local_modification_time", new Date());
        database.update("forms", cv, "_id = " + id, null);
    }

    public synchronized void setDirty(Long id, boolean isDirty) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        setDirtyWithDatabase(cacheManager.getCacheAlternate(), id, isDirty);
    }

    /**
     * Also stamps the modification time. deleteUnusedForms spares favorite forms unless they are
     * cancelled.
     */
    public synchronized void setFavorite(Long id, boolean isFavorite) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "favorite", String.valueOf(isFavorite));
        AppUtils.putValue(cv, "local_modification_time", new Date());
        transactionDatabase.update("forms", cv, "_id = " + id, null);
    }

    /**
     * COUNT always yields one row, so the result of moveToNext need not be checked.
     */
    public boolean formExists(long id) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM forms WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the form was never sent (no remote_id) or is marked dirty; false when the row is
     * missing.
     */
    public boolean needsUpload(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;

        try {
            String query = "SELECT COUNT(_id) FROM forms WHERE _id = " + formId
                    + " AND (remote_id IS NULL OR dirty = 'true')";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count > 0;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when the check-in has at least as many non-draft forms of the visible specs as there
     * are visible spec ids, or when no spec is visible. Forms are counted, not distinct specs:
     * with specs 4,9 visible, two forms of spec 4 also count as complete. The database comes from
     * this.context, and the context argument only feeds getFormSpecIds.
     */
    public boolean isCheckinComplete(Long checkinId, Context context) {
        CacheManager cacheManager = CacheManager.getInstance(this.context);
        DatabaseWrapper database = cacheManager.getCache();

        ActivitySpecDao activitySpecDao = ActivitySpecDao.getInstance(this.context);
        String visibleFormSpecIds = activitySpecDao.getFormSpecIds(context);
        if (visibleFormSpecIds.isEmpty()) {
            return true;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(*) FROM forms WHERE checkin_id = " + checkinId
                    + " AND (draft != 'true' OR draft IS NULL) AND form_spec_id IN (" + visibleFormSpecIds + ")";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                int count = cursor.getInt(0);
                String[] strArray = TextUtils.split(visibleFormSpecIds, ",");
                if (strArray != null && strArray.length <= count) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when an unsent, non-temporary, non-draft, non-cancelled form marked dirty was last
     * modified at or before the cutoff.
     */
    public boolean hasDirtyFormsBefore(String cutoffTime) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM forms WHERE remote_id IS NULL AND temporary = 'false'"
                    + " AND dirty = 'true' AND (draft = 'false' OR draft IS NULL) AND local_modification_time <='" + cutoffTime
                    + "' AND (cancelled = 'false' OR cancelled IS NULL)", null);

            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends a test for one form to a query from buildFieldQuery or buildFormProcessedFilter, and
     * returns true when the result has no row, meaning the form fails the filter. A field-based
     * query is narrowed on e0.local_form_id and a processed-only one on f0._id; AND or WHERE is
     * chosen by whether the query already contains WHERE. Example: SELECT f0._id FROM forms f0 ...
     * WHERE (...) for form 5 gets AND f0._id = 5 appended.
     */
    public boolean isAbsentFromQuery(String formConditions, long clientFormId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            String query = formConditions;
            if (query.contains("FROM fields e0")) {
                // Upper-casing finds WHERE in any case, and the surrounding spaces keep it from
                // matching inside other words.
                if (query.toUpperCase().contains(" WHERE ")) {
                    query += " AND e0.local_form_id = " + clientFormId;
                } else {
                    query += " WHERE e0.local_form_id = " + clientFormId;
                }
            } else {
                if (query.toUpperCase().contains(" WHERE ")) {
                    query += " AND f0._id = " + clientFormId;
                } else {
                    query += " WHERE f0._id = " + clientFormId;
                }
            }
            cursor = database.rawQuery(query, null);
            return cursor.getCount() == 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every temporary form through deleteForm with no details, so no clean-up event is
     * written and linked forms are kept. The count returned is the number of forms selected,
     * including any that deleteForm kept.
     */
    public synchronized int deleteTemporaryForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        Cursor cursor = transactionDatabase.query("forms", new String[]{"_id"}, "temporary = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), null);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes cached forms not held open (in_use false or unset), writing a clean-up event for
     * each; the count is the number of forms selected.
     */
    public synchronized int deleteCachedForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        Cursor cursor = transactionDatabase.query("forms", new String[]{"_id"},
                "cached = 'true' AND (in_use = 'false' OR in_use IS NULL)", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), "deleteCachedForms: Deleting cached forms.");
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes the temporary forms that job_histories records for this job; the count is the number
     * of rows selected.
     */
    public synchronized int deleteTemporaryJobForms(long jobId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        Cursor cursor = transactionDatabase.rawQuery("SELECT forms._id FROM forms WHERE forms._id IN (SELECT job_histories.local_form_id FROM job_histories"
                + " WHERE job_histories.local_job_id = " + jobId + " AND temporary = 'true')", null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), "deleting Temporary Job Forms");
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Sets the temporary flag on every form the job's history rows point to, and returns how many
     * were selected.
     */
    public synchronized int setTemporaryForJobForms(long jobId, boolean isTemporary) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        Cursor cursor = transactionDatabase.rawQuery("SELECT forms._id FROM forms WHERE forms._id IN (SELECT job_histories.local_form_id FROM job_histories"
                + " WHERE job_histories.local_job_id = " + jobId + ")", null);
        while (cursor.moveToNext()) {
            setTemporary(cursor.getLong(0), isTemporary);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Removes only the forms row, leaving fields, files and locations in place and writing no
     * clean-up event; deleteForm removes the dependent rows too.
     */
    public synchronized void deleteFormById(DatabaseWrapper database, long id) {
        database.delete("forms", "_id = ?", new String[]{"" + id});
    }

    /**
     * Fills a Form from the first row with this remote id; returns null when there is none.
     */
    public Form getFormByRemoteId(DatabaseWrapper database, long remoteFormId) {
        Cursor cursor = null;
        Form form = null;

        try {
            cursor = database.query("forms", EffortProvider.Forms.ALL_COLUMNS,
                    "remote_id = " + remoteFormId, null, null, null, null);
            if (cursor.moveToNext()) {
                form = new Form();
                form.fillFromCursor(cursor, context);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return form;
    }

    public Form getFormForRemoteId(long remoteFormId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        return getFormByRemoteId(database, remoteFormId);
    }

    /**
     * Returns null when no row has this remote id.
     */
    public Long getLocalIdFromRemoteId(Long remoteFormId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        return getLocalIdByRemoteId(database, remoteFormId);
    }

    /**
     * Joins the form's identifier field values into one line, separated by a comma and a space,
     * resolving ids to names and formatting booleans and dates as getFormLabel does, but without
     * labels. The LEFT JOINs return a row per identifier spec even when the form has no value for
     * it, and those null values are skipped. Unlike getFormLabel, employee values go through
     * getFullNameByRowId, type 30 lists of customer ids are resolved, and type 32 is not. Example:
     * the values Acme, empty and true (type 4) give Acme, Yes.
     */
    public String buildFormFieldSummary(DatabaseWrapper database, long formId) {
        String summary = "";
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        FieldValueSpecStore2 fieldValueSpecStore = FieldValueSpecStore2.getInstance(context);
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
        QueryBuilderWrapper qb = new QueryBuilderWrapper();

        Cursor cursorCheck;

        qb.setTables("forms LEFT JOIN field_specs ON forms.form_spec_id = field_specs.form_spec_id AND field_specs.identifier = 'true'"
                + " LEFT JOIN fields ON field_specs._id = fields.field_spec_id AND forms._id = local_form_id");

        String selection = "forms._id = " + formId;

        cursorCheck = qb.query(database, new String[]{"fields.local_value", "fields.remote_value", "field_specs.type"},
                selection, null, null, null, null);

        while (cursorCheck.moveToNext()) {
            String formattedValue = cursorCheck.getString(0);

            if (formattedValue == null) {
                formattedValue = cursorCheck.getString(1);
            }
            //Converting to respective data types.
            int type = cursorCheck.getInt(2);
            if (type == 7 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = customerRepository.getCustomerNameById(Long.parseLong(formattedValue));
            } else if (type == 25 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = formDao.getFormDisplayName(Long.parseLong(formattedValue));
            } else if (type == 24 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = customerTypeDao.getNameById(Integer.parseInt(formattedValue));
            } else if (type == 15 && !TextUtils.isEmpty(formattedValue)) {
                formattedValue = employeeRepository.getFullNameByRowId(Long.parseLong(formattedValue));
            } else if (type == 14 && !TextUtils.isEmpty(formattedValue)) {
                //Value list
                formattedValue = entityStore.getListIdentifier(Long.parseLong(formattedValue));
            } else if (type == 17 && !TextUtils.isEmpty(formattedValue)) {
                //Value list with multiple selection
                String[] localIds = formattedValue.split(",");
                // Each trimmed id is resolved in order, and the identifiers are joined with a
                // comma and a space.
                ArrayList<String> identifierList = new ArrayList<>();
                for (int i = 0; i < localIds.length; i++) {
                    localIds[i] = localIds[i].trim();
                    identifierList.add(entityStore.getListIdentifier(Long.parseLong(localIds[i])));
                }
                formattedValue = TextUtils.join(", ", identifierList);
            } else if (type == 30 && !TextUtils.isEmpty(formattedValue)) {
                // Type 30 holds comma-separated customer ids, and each one is resolved to a
                // customer name.
                String[] localIds = formattedValue.split(",");
                ArrayList<String> identifierList = new ArrayList<>();
                for (int i = 0; i < localIds.length; i++) {
                    localIds[i] = localIds[i].trim();
                    identifierList.add(customerRepository.getCustomerNameById(Long.parseLong(localIds[i])));
                }
                formattedValue = TextUtils.join(", ", identifierList);
            } else if (type == 6 && !TextUtils.isEmpty(formattedValue) && !TextUtils.isEmpty(formattedValue)) {
                String[] localIds = formattedValue.split(",");
                ArrayList<String> identifierList = new ArrayList<>();
                for (int i = 0; i < localIds.length; i++) {
                    localIds[i] = localIds[i].trim();
                    identifierList.add(fieldValueSpecStore.getValueById(Long.parseLong(localIds[i])));
                }
                formattedValue = TextUtils.join(", ", identifierList);
            }

            if (!TextUtils.isEmpty(formattedValue)) {
                switch (cursorCheck.getInt(2)) {
                    case 4:
                        formattedValue = Boolean.parseBoolean(formattedValue) ? "Yes" : "No";
                        break;
                    case 3:
                        formattedValue = dateFormat.format(AppUtils.parseDate(formattedValue));
                        break;
                    case 5:
                        formattedValue = fieldValueSpecStore.getValueById(Long.parseLong(formattedValue));
                        break;
                    case 19:
                        formattedValue = AppUtils.getDateTimeFormat(context).format(DateUtils2.parseDate(formattedValue));
                        break;
                }
            }
            // Empty values are skipped, and the rest are joined with a comma and a space.
            if (TextUtils.isEmpty(summary) || TextUtils.isEmpty(formattedValue)) {
                if (TextUtils.isEmpty(formattedValue)) {
                    continue;
                }
                summary = summary + formattedValue;
            } else {
                summary = summary + ", " + formattedValue;
            }
        }
        if (cursorCheck != null) {
            cursorCheck.close();
        }
        return summary;
    }

    public String getFormFieldSummary(long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        return buildFormFieldSummary(cacheManager.getCache(), formId);
    }

    /**
     * Runs a caller-built query and returns the first column of each row as text. Returns null for
     * an empty query and an empty list when no row matches.
     */
    public List<String> queryStrings(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        List<String> values = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Deletes forms that nothing else points to, and returns how many were selected. A form
     * qualifies when no activity, job, work, status history, customer, employee, custom entity or
     * workflow row, and no type 25 field or section field, holds its id. It must also be either
     * cancelled, or not dirty, not tree dirty, not a favorite and last changed before the window
     * set by cleanUpFormsBasedOnHours (48 hours by default). Its stock_status must not be 0, and
     * its id must not be in excludedFormIds, a comma-separated list.
     */
    public synchronized int deleteUnusedForms(String details, String excludedFormIds) {
        DatabaseWrapper transactionDatabase = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = transactionDatabase.rawQuery("SELECT forms._id FROM forms WHERE ("
                + "forms._id NOT IN (SELECT completed_activities.client_form_id FROM completed_activities WHERE completed_activities.client_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT job_histories.local_form_id FROM job_histories WHERE job_histories.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT job_form_mappings.local_form_id FROM job_form_mappings WHERE job_form_mappings.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT works.local_form_id FROM works WHERE works.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT works.rejected_form_id FROM works WHERE works.rejected_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT fields.local_value FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id AND field_specs.type = 25 WHERE fields.local_value IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT section_fields.local_value FROM section_fields JOIN section_field_specs ON section_fields.field_spec_id = section_field_specs._id AND section_field_specs.type = 25 WHERE section_fields.local_value IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT work_status_histories.local_form_id FROM work_status_histories WHERE work_status_histories.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT jobs.local_form_id FROM jobs WHERE jobs.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT customers.local_form_id FROM customers WHERE customers.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT employees.local_form_id FROM employees WHERE employees.local_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT custom_entity.client_form_id FROM custom_entity WHERE custom_entity.client_form_id IS NOT NULL)"
                + " AND forms._id NOT IN (SELECT work_flow_status.local_form_id FROM work_flow_status WHERE work_flow_status.local_form_id IS NOT NULL))"
                + " AND (forms.dirty = 'false' AND forms.tree_dirty = 'false' AND forms.local_modification_time < '"
                + AppUtils.getTimeBeforeHours(SettingsCache.getInstance(context).getInt("cleanUpFormsBasedOnHours", 48))
                + "' AND (forms.favorite = 'false' OR forms.favorite IS NULL) OR forms.cancelled = 'true')"
                + " AND (stock_status!=0 OR stock_status IS NULL) AND forms._id NOT IN (" + excludedFormIds + ")", null);

        // Each selected id goes through deleteForm, so linked forms are still kept and the count
        // can exceed the rows actually removed.
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), details);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the unsent forms (no remote_id) that a custom entity row points to, filled from a
     * SELECT * over both tables. Returns null when there are none.
     */
    public List<Form> getCustomEntityForms() {

        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        List<Form> forms = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM forms JOIN custom_entity ON forms._id = custom_entity.client_form_id"
                    + " WHERE forms.remote_id IS NULL ", null);

            if (cursor.getCount() > 0) {
                forms = new ArrayList<Form>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Form form = new Form();
                form.fillFromCursor(cursor, context);
                forms.add(form);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return forms;
    }

    /**
     * Returns the stored local creation time of the row with this remote id, parsed by DateUtils2;
     * null when no row matches.
     */
    public Date getCreationTimeByRemoteId(Long remoteId) {

        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM forms WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                return DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the label with every identifier spec on its own line, without the Work Name rename.
     */
    public String getFormSummary(Long id) {
        return getFormLabel(id, false, false);
    }

    /**
     * Returns the stored remote_creation_time text for a local id; null when the row is missing.
     */
    public String getCreationTimeString(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_creation_time FROM forms WHERE _id = " + formId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * If the mode is 1, it returns true if atleast one form fillup is present.
     * If the mode is 2, it returns true if at least as many forms are filled
     * as there are visible form specs.
     */
    public boolean canCheckOut(Long checkinId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        // The mode comes from the avoidCheckOutOnActivityCndn setting, with 1 as the default. Any
        // other mode makes the method return false unless no spec is visible. Example: with
        // visible specs 3,8,11, mode 2 needs three or more counted forms, while mode 1 needs just
        // one.
        int mode = SettingsCache.getInstance(context).getInt("avoidCheckOutOnActivityCndn", 1);
        MappedActivityDao mappedActivityDao = MappedActivityDao.getInstance(context);
        String visibleFormSpecIds = mappedActivityDao.getVisibleFormSpecIds();
        if (visibleFormSpecIds.isEmpty()) {
            return true;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(*) FROM forms WHERE checkin_id = " + checkinId
                    + " AND (draft != 'true' OR draft IS NULL) AND form_spec_id IN (" + visibleFormSpecIds + ")";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                String[] strArray = TextUtils.split(visibleFormSpecIds, ",");
                if (mode == 2 && strArray != null && strArray.length <= cursor.getInt(0)) {
                    return true;
                }
                if (mode == 1 && cursor.getInt(0) != 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isDirty(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        boolean isDirty = false;
        try {
            // Parses the stored text, so any value other than true (in any case), a NULL or a
            // missing row gives false.
            cursor = database.rawQuery("SELECT dirty FROM forms WHERE _id = " + formId, null);

            if (cursor.moveToNext()) {

                if (!cursor.isNull(0)) {
                    isDirty = Boolean.parseBoolean(cursor.getString(0));
                }
            }

        } catch (Exception e) {
            // treated as not dirty
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isDirty;
    }

    /**
     * ids is a comma-separated list written straight into IN (...); the modification time is
     * stamped as in setDirty.
     */
    public synchronized void setDirtyByIds(String ids, boolean setDirty) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "dirty", Boolean.valueOf(setDirty));
        AppUtils.putValue(cv, "local_modification_time", new Date());
        database.update("forms", cv, "_id IN (" + ids + ")", null);
    }

    /**
     * Unlike the dirty setters, this flag setter leaves local_modification_time untouched, so the
     * time-based sync selection is not affected. hasOpenSession reads this flag, and
     * deleteCachedForms spares forms that have it set.
     */
    public synchronized void setInUse(long id, boolean inUse) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("in_use", String.valueOf(inUse));
        transactionDatabase.update("forms", cv, "_id = " + id, null);
    }

    /**
     * Cached forms become candidates for deleteCachedForms once they are no longer in use.
     */
    public synchronized void setCached(long id, boolean cached) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("cached", String.valueOf(cached));
        transactionDatabase.update("forms", cv, "_id = " + id, null);
    }

    /**
     * Committed and cancelled are always set opposite: committing sets cancelled to false, and
     * un-committing sets it to true.
     */
    public synchronized void setCommitted(long id, boolean committed) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("commited", "" + committed);
        cv.put("cancelled", committed ? "false" : "true");
        transactionDatabase.update("forms", cv, "_id = " + id, null);
    }

    /**
     * LIMIT 1 over a descending _id order returns the highest _id among forms of this spec; null
     * when the spec has no forms.
     */
    public Long getLatestFormId(Long formSpecId) {
        Long latestFormId = null;
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        Cursor cursor = null;

        try {
            cursor = database.query("forms", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null,
                    "_id DESC ", "1");

            if (cursor.moveToNext()) {
                latestFormId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestFormId;
    }

    public Long getFirstFormId(Long formSpecId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Long firstFormId = null;

        Cursor cursor = null;

        try {
            cursor = database.query("forms", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null, "_id DESC");

            if (cursor.moveToNext()) {
                firstFormId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return firstFormId;
    }

    /** The status of the form with this remote id, as stored; null without one. */
    public String getStatus(long remoteId) {
        // The remote id is bound as an argument rather than written into the SQL.
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT status FROM forms WHERE remote_id = ?", new String[]{"" + remoteId});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the stored remote_creation_time text for the row with this remote id; null when
     * there is none.
     */
    public String getRemoteCreationTimeString(Long remoteId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_creation_time FROM forms WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns 0 for a null unique id, an unknown one, or one whose spec is withdrawn; only specs
     * with withdrawn = 'false' are matched.
     */
    public long getFormSpecIdByUniqueId(String uniqueId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;

        if (uniqueId == null) {
            return 0;
        }
        try {
            cursor = database.query("form_specs", new String[]{"_id"},
                    "unique_id = '" + uniqueId + "' AND withdrawn = 'false'",
                    null, null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns null when the form row is missing.
     */
    public String getFormSpecUniqueId(long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.query("forms", new String[]{"form_spec_unique_id"},
                    "_id = " + formId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds a display name from the server or local id and the form identifier, joined by a dash.
     * getLong reads a NULL remote_id as 0, so 0 means the form has not been sent. The remote id is
     * shown when present; a form without one shows its local id only while marked dirty, and
     * otherwise just its identifier. Example: remote id 120 and identifier INV give 120-INV; no
     * remote id, dirty and local id 7 give 7-INV; no remote id and not dirty give INV. Returns an
     * empty string when no row matches.
     */
    public String getFormDisplayName(long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        String combinedString = "";
        Cursor cursor = null;
        try {
            cursor = database.query("forms", new String[]{"_id", "remote_id", "form_identifier"},
                    "_id = " + formId, null, null, null, null);
            if (cursor.moveToNext()) {
                Long localId = cursor.getLong(0);
                Long remoteId = cursor.getLong(1);
                String formIdentifier = cursor.getString(2);
                if (remoteId != null && remoteId != 0 || !isDirty(Long.valueOf(formId))) {
                    combinedString = (remoteId != null && remoteId != 0 ? remoteId + "" : "") +
                            (remoteId != null && remoteId != 0 && !TextUtils.isEmpty(formIdentifier) ?
                                    "-" : "") + (TextUtils.isEmpty(formIdentifier) ? "" : formIdentifier);
                } else
                    combinedString = (localId != null && localId != 0 ? localId + "" : "") +
                            (localId != null && localId != 0 && !TextUtils.isEmpty(formIdentifier) ?
                                    "-" : "") + (TextUtils.isEmpty(formIdentifier) ? "" : formIdentifier);

                return combinedString;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return combinedString;
    }

    /**
     * COUNT(remote_id) always returns one row; true when at least one form has this remote id.
     */
    public boolean hasRemoteId(long fkId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT COUNT(remote_id) AS count FROM forms WHERE remote_id = " + fkId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 for a null id, a missing row, or a NULL form_spec_id, which getLong reads as 0.
     */
    public long getFormSpecIdByLocalId(DatabaseWrapper database, Long localId) {
        if (localId == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("forms", new String[]{"form_spec_id"},
                    "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public long getFormSpecIdForLocal(Long localId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        return getFormSpecIdByLocalId(database, localId);
    }

    /**
     * Sets the temporary flag without stamping the modification time. Temporary forms are excluded
     * from new-form sync and removed by deleteTemporaryForms.
     */
    public synchronized void setTemporary(long id, boolean temp) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("temporary", String.valueOf(temp));
        transactionDatabase.update("forms", cv, "_id = " + id, null);
    }

    /**
     * Returns 0 when no row has this remote id.
     */
    public long getFormSpecIdByRemoteId(long remoteId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();

        Cursor cursor = null;

        try {
            cursor = database.query("forms", new String[]{"form_spec_id"},
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Parses the stored local_creation_time with DateUtils2; null when the row is missing.
     * saveForm uses this to keep the original creation time on update.
     */
    public Date getLocalCreationTime(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM forms WHERE _id = " + formId, null);

            if (cursor.moveToNext()) {
                String local = cursor.getString(0);
                return DateUtils2.parseDate(local);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the row is missing or has not been sent.
     */
    public Long getRemoteIdForLocal(Long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_id FROM forms WHERE _id = " + formId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Picks the modified-ids query when this form has a remote id and the new-ids query otherwise,
     * both with underDkProxy on and the current time as cutoff, then returns whether that query
     * yields any id. The answer is about whether any form of that kind is ready, not only this
     * one.
     */
    public boolean hasSyncableForms(long formId) {
        List<Long> currSyncForms;
        if (getRemoteIdForLocal(Long.valueOf(formId)) != null) {
            currSyncForms = getModifiedFormIds(DateUtils2.now(), true);
        } else {
            currSyncForms = getNewFormIds(DateUtils2.now(), true);
        }
        return null != currSyncForms && currSyncForms.size() > 0;
    }

    /**
     * Marks forms with unsynced data or unsynced files as tree dirty and
     * clears the flag on all other forms.
     */
    public synchronized void updateTreeDirty() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        // The collected ids are forms with no remote_id or marked dirty, plus forms that own a
        // form file or section file with a local path but no media id yet. UNION removes repeated
        // ids.
        Cursor cursor = transactionDatabase.rawQuery("SELECT forms._id FROM forms LEFT JOIN locations ON forms._id = locations.for_id AND locations.purpose = 4"
                + " WHERE forms.remote_id IS NULL OR forms.dirty = 'true' OR (forms.remote_id IS NULL AND locations.location_finalized = 'false')"
                + " UNION SELECT local_form_id FROM form_files WHERE local_media_path IS NOT NULL AND media_id IS NULL"
                + " UNION SELECT local_form_id FROM section_files WHERE local_media_path IS NOT NULL AND media_id IS NULL", null);
        String resetQuery;
        if (cursor.getCount() > 0) {
            List<Long> ids = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            String joinedIds = TextUtils.join(",", ids);
            // The reset uses NOT IN over the same id list, so the two statements touch disjoint
            // rows; with no id at all, every form is reset.
            String markQuery = "UPDATE forms SET tree_dirty = 'true'  WHERE _id IN (" + joinedIds + ")";
            resetQuery = "UPDATE forms SET tree_dirty = 'false'  WHERE _id NOT IN (" + joinedIds + ")";
            transactionDatabase.execSql(markQuery);
        } else {
            resetQuery = "UPDATE forms SET tree_dirty = 'false'";
        }
        transactionDatabase.execSql(resetQuery);
        cursor.close();
    }

    /**
     * Deletes forms of online specs that were never committed or are cancelled, each through
     * deleteForm with a reason, so a clean-up event is stored for each one removed.
     */
    public void deleteUncommittedOnlineForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper transactionDatabase = cacheManager.getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = transactionDatabase.rawQuery("SELECT DISTINCT f._id FROM forms f JOIN form_specs fs ON fs._id = f.form_spec_id"
                    + " WHERE fs.is_online_form = 'true' AND ((f.commited = 'false' OR f.commited IS NULL) OR f.cancelled = 'true')", null);
            while (cursor.moveToNext()) {
                deleteForm(cursor.getLong(0), "deleting Uncommited Online Forms");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getRemoteCreationTimeByLocalId(Long formId) {

        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_creation_time FROM forms WHERE _id = " + formId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the visible, non-system specs (is_system_defined = 0, visible true) that have
     * non-draft, non-temporary forms marked dirty or tree dirty, each with its pending count set
     * by countDirtyForms. Specs the spec store cannot find are skipped, and each spec found costs
     * one extra count query.
     */
    public ArrayList<FormSpec> getDirtyFormSpecs() {

        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        ArrayList<FormSpec> formSpecList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT Distinct(form_spec_id) FROM forms WHERE temporary = 'false' AND (dirty = 'true' OR tree_dirty = 'true')"
                    + " AND (draft='false' OR draft IS NULL ) AND form_spec_id IN ("
                    + "SELECT Distinct (_id) from  form_specs where (is_system_defined = 0 and visible = 'true')"
                    + ")", null);
            while (cursor.moveToNext()) {
                Long formSpecId = cursor.getLong(0);
                FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
                if (formSpecId != null) {
                    FormSpec formSpec = formSpecDao.getById(formSpecId.longValue());
                    if (formSpec != null) {
                        formSpec.setPendingCount(countDirtyForms(formSpec.getId()));
                        formSpecList.add(formSpec);
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecList;
    }

    /**
     * Counts forms with the same flags as getDirtyFormSpecs, for one spec; 0 when the query yields
     * no row.
     */
    public int countDirtyForms(Long formSpecId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM forms WHERE temporary = 'false' AND (dirty = 'true' OR tree_dirty = 'true')"
                    + " AND (forms.draft='false' OR forms.draft IS NULL) AND form_spec_id = " + formSpecId, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * formIds is a comma-separated id list. The forms are then marked dirty through setDirtyByIds,
     * which also stamps their modification time, so the dirty-based sync queries select them
     * again.
     */
    public void setFormProcessed(String formIds, boolean isFormProcessed) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCacheAlternate();
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "form_processed", "" + isFormProcessed);
        database.update("forms", cv, "_id IN (" + formIds + ")", null);
        FormDao.getInstance(context).setDirtyByIds(formIds, true);
    }

    /**
     * Returns the id of the first dirty, non-cancelled form of an online spec that the query
     * yields. No order is requested, so which one comes first is left to SQLite. Errors give null,
     * the same as no such form.
     */
    public Long getDirtyOnlineFormId() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT f._id FROM forms f JOIN form_specs fs ON fs._id = f.form_spec_id"
                            + " WHERE fs.is_online_form = 'true' AND (f.cancelled = 'false' OR f.cancelled IS NULL) AND f.dirty = 'true'",
                    null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Like getDirtyOnlineFormId, but it also excludes temporary forms; errors count as no forms.
     */
    public boolean hasDirtyOnlineForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(f._id) AS count FROM forms f JOIN form_specs fs ON fs._id = f.form_spec_id"
                    + " WHERE fs.is_online_form = 'true' AND (f.cancelled = 'false' OR f.cancelled IS NULL)"
                    + " AND f.dirty = 'true' AND f.temporary = 'false'", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            // treated as no dirty online forms
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /** True while a form is held open for editing (in_use, see setInUse). */
    public boolean hasOpenSession() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) FROM forms WHERE in_use = ?", new String[]{"true"});
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks only form files; hasPendingWork also checks section files.
     */
    public boolean hasDirtyOnlineFormPending() {
        Long dirtyOnlineFormId = getDirtyOnlineFormId();
        if (dirtyOnlineFormId == null) return false;

        FormFileDao formFileDao = FormFileDao.getInstance(context);
        return formFileDao.hasFormFilesWithoutMedia(dirtyOnlineFormId);
    }

    /**
     * Reads the spec's is_online_form flag for a non-cancelled form. Returns false for a cancelled
     * or missing form, a NULL flag, or an error.
     */
    public boolean isOnlineForm(long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        boolean toReturn = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT is_online_form FROM form_specs WHERE _id = ( SELECT form_spec_id FROM forms WHERE _id = "
                    + formId + " AND ( cancelled = 'false' OR cancelled IS NULL ))", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                toReturn = Boolean.parseBoolean(cursor.getString(0));
            }
        } catch (Exception e) {
            // treated as not online
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * Checks only the section files of the first dirty online form.
     */
    public boolean hasPendingDkWork() {
        Long dirtyOnlineFormId = getDirtyOnlineFormId();
        if (dirtyOnlineFormId == null) return false;
        SectionFileDao sectionFileDao = SectionFileDao.getInstance(context);
        return sectionFileDao.hasMissingMediaIds(dirtyOnlineFormId);
    }

    /**
     * True when the first dirty online form has a form file or a section file without a media id;
     * false when there is no dirty online form.
     */
    public boolean hasPendingWork() {
        Long dirtyOnlineFormId = getDirtyOnlineFormId();
        if (dirtyOnlineFormId == null) return false;
        FormFileDao formFileDao = FormFileDao.getInstance(context);
        SectionFileDao sectionFileDao = SectionFileDao.getInstance(context);
        return formFileDao.hasFormFilesWithoutMedia(dirtyOnlineFormId) || sectionFileDao.hasMissingMediaIds(dirtyOnlineFormId);
    }

    /**
     * Same file check for a given form. The sync selectors call it on the first dirty online form
     * and return null while it is true.
     */
    public boolean hasPendingDkWorkFor(Long dirtyOnlineFormId) {
        FormFileDao formFileDao = FormFileDao.getInstance(context);
        SectionFileDao sectionFileDao = SectionFileDao.getInstance(context);
        return formFileDao.hasFormFilesWithoutMedia(dirtyOnlineFormId) || sectionFileDao.hasMissingMediaIds(dirtyOnlineFormId);
    }

    /**
     * Counts non-temporary drafts not marked deleted; 0 when the count is NULL.
     */
    public int countDraftForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) as count FROM forms WHERE temporary = 'false' AND draft = 'true'"
                    + " AND  (deleted != 'true' OR deleted IS NULL)", null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Counts non-temporary, non-deleted forms of user-defined specs that the current employee
     * filled and that changed on the server within the clean-up window (cleanUpFormsBasedOnHours,
     * 48 hours by default). Returns 0 without an employeeId setting or when it is 0. The WHERE
     * test on form_specs drops forms whose spec row is missing, despite the LEFT JOIN.
     */
    public int countRecentForms() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        SettingsCache settings = SettingsCache.getInstance(context);
        Long currentUserId = settings.getLongOrNull("employeeId");
        if (currentUserId == null) {
            return 0;
        } else if (currentUserId == 0) {
            return 0;
        }
        String cutoff = AppUtils.getTimeBeforeHours(settings.getInt("cleanUpFormsBasedOnHours", 48));
        String query = "SELECT COUNT(*) FROM forms LEFT JOIN form_specs ON forms.form_spec_id = form_specs._id"
                + " WHERE forms.temporary = 'false' AND forms.deleted = 'false' AND form_specs.is_system_defined = 0"
                + " AND forms.filled_by_id = " + currentUserId + " AND  remote_modification_time >= '" + cutoff + "'";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Walks the reference graph level by level: first the forms whose fields hold this id, then
     * the forms whose fields hold those, until a level is empty. All ids found are returned as a
     * comma-separated string. Nothing removes repeats, so a form reached by two paths is listed
     * twice. Example: form 5 is referenced by 8 and 9, and 9 by 12, giving 8,9,12.
     */
    public String getAllDescendantIds(Long localFormId) {
        ArrayList<Long> descendants = new ArrayList<>();
        ArrayList<Long> parents = getParentFormIds(localFormId);
        descendants.addAll(parents);

        while (parents != null && parents.size() > 0) {

            ArrayList<Long> children = new ArrayList<Long>();

            for (Long parent : parents) {
                ArrayList<Long> grandChild = getParentFormIds(parent);
                if (grandChild != null && grandChild.size() > 0) {
                    children.addAll(grandChild);
                }
            }
            descendants.addAll(children);
            parents = children;
        }
        return TextUtils.join(",", descendants);
    }

    /**
     * Returns the forms with a field or section field whose local_value equals this id exactly, so
     * a multi-value list such as 5,6 does not match 5. UNION drops duplicate ids.
     */
    public ArrayList<Long> getParentFormIds(Long localFormId) {
        ArrayList<Long> toReturn = new ArrayList<>();
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_form_id FROM fields WHERE local_value = '" + localFormId + "'"
                            + " UNION SELECT local_form_id FROM section_fields WHERE local_value = '" + localFormId + "'",
                    null);

            while (cursor.moveToNext()) {
                toReturn.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return toReturn;
    }

    /**
     * Returns one comma-separated string of the spec ids that have a custom entity field.
     * group_concat always yields a row, holding NULL when no field matches, so the result is then
     * null. An id repeats when its spec has several such fields.
     */
    public String getCustomEntityFormSpecIds() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper database = cacheManager.getCache();
        String customEntityFormSpecIds = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT group_concat(form_spec_id) as mapped_ids  FROM field_specs WHERE custom_entity_type_extra IS NOT NULL ", null);
            if (cursor.moveToNext()) {
                customEntityFormSpecIds = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customEntityFormSpecIds;
    }

    /**
     * Runs the referenced-form delete on the read cache connection.
     */
    public synchronized void deleteReferencedForm(long formId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        deleteReferencedForms(cacheManager.getCache(), formId);
    }

    /**
     * Deletes the form only if a form field or section field refers to it.
     */
    public synchronized void deleteReferencedForms(DatabaseWrapper transactionDatabase, long formId) {
        // Both halves of the UNION select formId itself, once through a type 25 field and once
        // through a type 25 section field. At most this one row is removed, and nothing happens
        // when no field points at it.
        transactionDatabase.delete("forms", "forms . _id IN ( SELECT forms._id FROM forms WHERE forms . _id = " + formId
                + " AND forms . _id IN (SELECT fields.local_value FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id"
                + " AND field_specs.type = 25 WHERE fields.local_value IS NOT NULL )"
                + "  UNION  SELECT forms._id FROM forms WHERE forms . _id = " + formId
                + " AND forms . _id IN (SELECT section_fields.local_value FROM section_fields JOIN section_field_specs"
                + " ON section_fields.field_spec_id = section_field_specs._id AND section_field_specs.type = 25"
                + " WHERE section_fields.local_value IS NOT NULL )) ", (String[]) null);
    }
}
