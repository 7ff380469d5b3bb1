/*
 * Stores and reads the answers to repeating form sections in the section_fields table, one row per
 * field spec, form and section instance. Reads go through CacheManager.getCache() and writes
 * through getCacheAlternate(), while the migration-style passes work on a SQLiteDatabase handed in
 * by the caller. saveFieldWith is the central write path: it maps remote ids to local ones by
 * field type, moves media answers into SectionFileDao, and then inserts or updates the row.
 * Lookups return ChoiceItem objects filled by ChoiceItem.populate, and the stock helpers sum a
 * target field across the employee's open forms that share a stock value.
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
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.KeyValue;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; every DAO call goes through the one instance created by getInstance, and
 * the synchronized write methods lock on it.
 */
public class SectionFieldDao {

    /**
     * Context captured on first creation and reused for every later CacheManager and store lookup,
     * whatever context later callers pass.
     */
    private Context context;

    /**
     * Lazily created on the first getInstance call; it is never reset.
     */
    private static SectionFieldDao instance;

    private SectionFieldDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; only the first caller's
     * context is kept.
     */
    public static synchronized SectionFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldDao(context);
        }
        return instance;
    }

    /**
     * For every spec of type 14 used in section_fields, replaces each local_value with the
     * remote_id of the entities row whose _id equals it under the same spec. Returns the number of
     * distinct specs processed, not the number of rows changed.
     */
    public int resolveEntityReferences(SQLiteDatabase db) {
        String query = "SELECT DISTINCT f.field_spec_id FROM section_fields f JOIN " +
                "section_field_specs fs ON f.field_spec_id = fs._id AND fs.type = 14";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                long fieldSpecId = cursor.getLong(0);
                // A scalar subquery that finds no entity yields NULL, so a local value with no
                // matching entity row is set to NULL. The spec id appears twice so rows of other
                // specs are neither changed nor matched.
                String update = "UPDATE section_fields SET local_value = (SELECT remote_id FROM " +
                        "entities WHERE _id = local_value AND field_spec_id = " +
                        fieldSpecId + ") WHERE field_spec_id = " + fieldSpecId;
                db.execSQL(update);
            }
            // The cursor was fully iterated above, so getCount still reports the size of the
            // distinct spec set; for example, two type-14 specs return 2.
            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Finds a form's field by the spec's unique-id label rather than by spec id, so a row saved
     * under another spec with the same label can still be returned. No instance filter is applied,
     * so only the first row of whichever instance the query yields is considered; null when none
     * qualifies.
     */
    public ChoiceItem findFieldBySpec(long formId, long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ChoiceItem field;
        Cursor cursor = null;
        try {
            FieldSpecStore2 specStore = FieldSpecStore2.getInstance(context);
            // The label from FieldSpecStore2 is the value matched against field_spec_unique_id.
            String fieldSpecUniqueId = specStore.getLabelById(fieldSpecId);
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS, "local_form_id = " + formId +
                    " AND field_spec_unique_id = ?", new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            if (cursor.moveToNext()) {
                field = new ChoiceItem();
                field.populate(cursor, context, null);
                // An exact spec id match is returned without consulting field types.
                if (field.getFieldSpecId().longValue() == fieldSpecId) {
                    return field;
                }

                // A field stored under another spec with the same unique id counts only if its type matches
                int fieldType = specStore.getFieldType(field.getFieldSpecId());
                int ghostFieldType = specStore.getFieldType(fieldSpecId);
                if (fieldType == ghostFieldType) {
                    return field;
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the first field of a form whose unique id and section instance both match, or null
     * when no row exists; unlike findFieldBySpec it does no type check.
     */
    public ChoiceItem findFieldByUniqueId(long formId, String fieldSpecUniqueId, int instanceId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ChoiceItem field;
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS, "local_form_id = " + formId +
                    " AND field_spec_unique_id = ?" +
                    " AND section_instance_id = " + instanceId, new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            if (cursor.moveToNext()) {
                field = new ChoiceItem();
                field.populate(cursor, context, null);
                return field;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads the remote value of one field in one section instance as a number. A missing field or
     * empty remote value gives 0.0, and a non-numeric remote value makes Double.parseDouble throw
     * NumberFormatException.
     */
    public Double getNumericValue(Long localFormId, int instanceId, String fieldSpecUniqueId) {
        ChoiceItem fieldByUniqueId = findFieldByUniqueId(localFormId, fieldSpecUniqueId, instanceId);
        if (fieldByUniqueId != null && !TextUtils.isEmpty(fieldByUniqueId.getRemoteValue())) {
            return Double.parseDouble(fieldByUniqueId.getRemoteValue());
        } else {
            return 0.0;
        }
    }

    /**
     * Adds up the target field across every form instance returned by findFormInstances for this
     * stock value. For example, instances whose target remote values are "3" and "4.5" give 7.5;
     * with no instances the result is 0.0.
     */
    public Double sumFieldValues(Long localValue, StockFilterDto filterDto) {
        ArrayList<KeyValue> formInstances = findFormInstances(localValue, filterDto);
        Double sum = 0.0;
        for (KeyValue formInstance : formInstances) {
            sum += getNumericValue(formInstance.getKey(), formInstance.getValue(), filterDto.getTargetFieldUniqueId());
        }
        return sum;
    }

    // Sum all targets excluding the values of the current form
    public Double sumFieldValuesExcludingForm(Long formId, Long localValue, StockFilterDto filterDto) {
        // Same summation as sumFieldValues, but the instance list excludes every instance of
        // formId.
        ArrayList<KeyValue> formInstances = findOtherFormInstances(formId, localValue, filterDto);
        Double sum = 0.0;
        for (KeyValue formInstance : formInstances) {
            sum += getNumericValue(formInstance.getKey(), formInstance.getValue(), filterDto.getTargetFieldUniqueId());
        }
        return sum;
    }

    /**
     * Reads through the shared cache; callers that already hold a DatabaseWrapper can call
     * queryInstanceId directly.
     */
    public Integer findInstanceId(long formId, long specId, long localValue) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return queryInstanceId(db, formId, specId, localValue);
    }

    /**
     * Returns the section instance of the first row whose form, spec and local value all match, or
     * null when nothing matches. All three values are bound as text parameters.
     */
    public Integer queryInstanceId(DatabaseWrapper db, long formId, long specId, long localValue) {
        Integer instanceId = null;
        String query = "SELECT section_instance_id FROM section_fields" +
                " WHERE local_form_id = ? AND field_spec_id = ? AND local_value = ?";
        String[] params = {String.valueOf(formId), String.valueOf(specId), String.valueOf(localValue)};
        Cursor cursor = db.rawQuery(query, params);
        if (cursor.moveToNext()) {
            instanceId = cursor.getInt(0);
        }
        cursor.close();
        return instanceId;
    }

    /**
     * Collects the local values of type-25 fields flagged update_form_as_processed in both
     * section_fields and fields for one form, and returns them comma-joined. For example, values 5
     * and 9 give "5,9", and no rows give an empty string.
     */
    public String getProcessedFieldValues(Long localFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // UNION, not UNION ALL, so an id present in both tables, or repeated within one, appears
        // once.
        String query = "SELECT local_value FROM section_fields" +
                " JOIN section_field_specs ON section_fields.field_spec_id = section_field_specs._id" +
                " WHERE section_fields.local_form_id = " + localFormId +
                " AND section_field_specs.type = 25" +
                " AND section_fields.local_value IS NOT NULL AND update_form_as_processed = 1 UNION " +
                "SELECT local_value FROM fields" +
                " JOIN field_specs ON fields.field_spec_id = field_specs._id" +
                " WHERE fields.local_form_id = " + localFormId +
                " AND field_specs.type = 25" +
                " AND fields.local_value IS NOT NULL AND update_form_as_processed = 1";
        Cursor cursor = null;
        ArrayList<Long> processedIds = new ArrayList<>();
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                processedIds.add(cursor.getLong(0));
            }
            return TextUtils.join(",", processedIds);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * localFormIds is a comma-separated id list placed directly inside the IN clause, for example
     * "3,7". The result is null, not an empty list, when no rows match, so callers must check for
     * null.
     */
    public List<ChoiceItem> getFieldsForForms(String localFormIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<ChoiceItem> values = null;
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS,
                    "local_form_id IN (" + localFormIds + ")",
                    null, null, null, null);
            // The list is sized and created only when rows exist; with zero rows the loop below
            // never runs, and values stays null.
            if (cursor.getCount() > 0) {
                values = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ChoiceItem field = new ChoiceItem();
                field.populate(cursor, context, null);
                values.add(field);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Removes every section field of the form through the write cache, using deleteFormFields.
     */
    public synchronized void deleteByForm(long formId) {
        DatabaseWrapper dbWrapper = CacheManager.getInstance(context).getCacheAlternate();
        deleteFormFields(dbWrapper, formId);
    }

    /**
     * Removes the fields of one instance through the write cache. The spec id is compared with
     * field_spec_id in deleteFieldInstance.
     */
    public synchronized void deleteInstance(long formId, long specId, int instanceId) {
        DatabaseWrapper dbWrapper = CacheManager.getInstance(context).getCacheAlternate();
        deleteFieldInstance(dbWrapper, formId, specId, instanceId);
    }

    /**
     * Rewrites the local value of every section field of one spec with
     * EntityStore.formatEntityNames. All work, including populate, runs on the given
     * SQLiteDatabase, so it can take part in a transaction the caller holds.
     */
    public void reencodeFieldValues(long fieldSpecId, SQLiteDatabase db) {
        final EntityStore entityStore = EntityStore.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS, "field_spec_id = " + fieldSpecId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                ChoiceItem field = new ChoiceItem();
                // The db is passed to populate so the item is filled from the same database handle
                // that is being updated.
                field.populate(cursor, context, db);
                String localValue = field.getLocalValue();
                String formatted = entityStore.formatEntityNames(db, localValue);
                // The value is bound as text so quotes in it cannot break the statement
                String update = "UPDATE section_fields SET local_value = ? WHERE _id = " + field.getId();
                db.execSQL(update, new Object[]{String.valueOf(formatted)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves a single field through the write cache, using saveFieldWith.
     */
    public void saveField(ChoiceItem field) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper dbWrapper = cacheManager.getCacheAlternate();
        saveFieldWith(dbWrapper, field);
    }

    /**
     * Deletes every section_fields row of one local form; nothing else is filtered.
     */
    public synchronized void deleteFormFields(DatabaseWrapper db, long localFormId) {
        String where = "local_form_id = " + localFormId;
        db.delete("section_fields", where, (String[]) null);
    }

    /**
     * Deletes the given section instance and every higher-numbered instance of that section in the
     * form. For example, instanceId 2 removes instances 2, 3 and 4 and keeps 0 and 1.
     */
    public synchronized void deleteInstanceFields(DatabaseWrapper db, long formId, long specId, int instanceId) {
        String where = "local_form_id = ? AND section_spec_id = ? AND section_instance_id >= ?";
        String[] args = {String.valueOf(formId), String.valueOf(specId), String.valueOf(instanceId)};
        db.delete("section_fields", where, args);
    }

    /**
     * Normalizes one field before it is written: it fills a missing local form id and unique id,
     * converts the remote value to a local one according to the spec's field type, moves media
     * answers into SectionFileDao, then inserts the row or updates the existing one. The field
     * object is changed in place, so callers see the mapped values afterwards.
     */
    public synchronized void saveFieldWith(DatabaseWrapper db, ChoiceItem field) {
        // A local form id is looked up from the remote form id only when the local one is missing;
        // a field with neither keeps a null local form id.
        if (field.getRemoteFormId() != null) {
            if (field.getLocalFormId() == null) {
                FormDao forms = FormDao.getInstance(context);
                field.setLocalFormId(forms.getLocalIdFromRemoteId(field.getRemoteFormId()));
            }
        }

        FieldSpecStore2 specStore = FieldSpecStore2.getInstance(context);
        // The type is read once and then drives both the remote-to-local mapping and the media
        // handling below.
        int fieldType = specStore.getFieldType(field.getFieldSpecId());

        // A missing unique id is filled from the spec label, which is the value the unique-id
        // lookups in this class query by.
        if (field.getFieldSpecId() != null) {
            if (TextUtils.isEmpty(field.getFieldUniqueId())) {
                String fieldUniqueId = specStore.getLabelById(field.getFieldSpecId());
                field.setFieldUniqueId(fieldUniqueId);
            }
        }

        // Map the remote value to a local one; the remote value is cleared for types resolved this way
        if (TextUtils.isEmpty(field.getLocalValue()) && !TextUtils.isEmpty(field.getRemoteValue())) {
            // A single remote customer id is parsed as a long and replaced by the local customer
            // row id; a non-numeric value throws NumberFormatException.
            if (fieldType == 7) {
                Long remoteCustId = Long.parseLong(field.getRemoteValue());
                CustomerRepository repo = CustomerRepository.getInstance(context);
                long localCustId = repo.getLocalIdByRemoteId(remoteCustId);
                field.setLocalValue("" + localCustId);
                field.setRemoteValue(null);
            } else if (fieldType == 30) {
                String csv = field.getRemoteValue();
                CustomerRepository repo = CustomerRepository.getInstance(context);
                String localCsv = repo.getLocalIdsCsvForRemoteIds(csv);
                if (localCsv != null) {
                    field.setLocalValue("" + localCsv);
                } else {
                    field.setLocalValue(null);
                }
                field.setRemoteValue(null);
            } else if (fieldType == 25) {
                FormDao formDao = FormDao.getInstance(context);
                Long remoteId = Long.parseLong(field.getRemoteValue());
                Long localId = formDao.getLocalIdFromRemoteId(remoteId);
                if (localId != null) {
                    field.setLocalValue("" + localId);
                } else {
                    field.setLocalValue(null);
                }
                field.setRemoteValue(null);
            } else if (fieldType == 14) {
                field.setLocalValue(EntityStore.getInstance(context).toLocalIds(field.getRemoteValue()));
                // no entity on the device yet: the server id stays, mapped once the entities come (FieldsDao.mapEntityFields)
                if (field.getLocalValue() != null) field.setRemoteValue(null);
            } else if (fieldType == 15) {
                EmployeeRepository dao = EmployeeRepository.getInstance(context);
                Long remoteId = Long.parseLong(field.getRemoteValue());
                Long localId = dao.getRowIdByEmpId(remoteId);
                if (localId != null) {
                    field.setLocalValue("" + localId);
                } else {
                    field.setLocalValue(null);
                }
                field.setRemoteValue(null);
            } else if (fieldType == 17) {
                field.setLocalValue(field.getRemoteValue());
                field.setRemoteValue(null);
            } else if (fieldType == 32) {
                field.setLocalValue("" + CustomEntityDao.getInstance(context).getIdByRemoteId(Long.parseLong(field.getRemoteValue())));
                field.setRemoteValue(null);
            } else if (fieldType == 19) {
                String epoch = field.getRemoteValue();
                if (epoch != null) {
                    String iso = DateUtils2.convertRemoteDateTime(epoch);
                    field.setRemoteValue(iso);
                    field.setLocalValue(null);
                }
            } else if (fieldType == 6) {
                FieldValueSpecStore3 fvSpecStore = FieldValueSpecStore3.getInstance(context);
                field.setLocalValue(null);
                String remoteValue = field.getRemoteValue();
                String[] split = AppUtils.splitIds(remoteValue);
                ArrayList<Long> resolved = new ArrayList<>();
                // Each entry is either a known value id or a value to look up by field
                for (int i = 0; i < split.length; i++) {
                    Long id = AppUtils.parseLongOrNull(split[i]);
                    // An entry that parses as a long and exists in the value-spec store is kept as
                    // it is.
                    if (id != null && fvSpecStore.exists(id)) {
                        resolved.add(id);
                        continue;
                    }
                    // Any other entry is treated as a value text and looked up under this field's
                    // spec. For example, "12,Red" with 12 known and "Red" found as 40 gives
                    // "12,40", while entries that resolve to nothing are dropped.
                    Long idByValue = fvSpecStore.findIdByFieldAndValue(field.getFieldSpecId(), split[i]);
                    if (idByValue != null) {
                        resolved.add(idByValue);
                    }
                }
                // When no entry resolves, the remote value is set to null instead of an empty
                // string.
                if (resolved.size() > 0) {
                    remoteValue = TextUtils.join(",", resolved);
                    field.setRemoteValue(remoteValue);
                } else {
                    field.setRemoteValue(null);
                }
            }
        }

        // For these types the remote value is a media id that is stored in SectionFileDao, not in
        // section_fields; an empty remote value skips this block.
        if (fieldType == 12
                || fieldType == 13
                || fieldType == 22
                || fieldType == 27
                || fieldType == 33) {
            if (!TextUtils.isEmpty(field.getRemoteValue())) {
                SectionFileDao dao = SectionFileDao.getInstance(context);
                // Without a local form id the method returns here, so neither the file record nor
                // the section_fields row is written.
                if (field.getLocalFormId() == null) {
                    return;
                }
                AnswerRecord existing = dao.findByFieldSpecAndInstance(field.getFieldSpecId(),
                        field.getLocalFormId(), field.getSectionInstanceId());
                // The media id is parsed before the record is checked, so a non-numeric value
                // throws NumberFormatException before anything is saved.
                long mediaId = Long.parseLong(field.getRemoteValue());
                if (existing == null) {
                    existing = new AnswerRecord();
                    existing.setFieldSpecId(field.getFieldSpecId());
                    existing.setFormId(field.getLocalFormId());
                    existing.setSectionInstance(field.getSectionInstanceId());
                    existing.setMediaId(mediaId);
                    existing.setLocalPath(null);
                } else {
                    // A media id of -1 or the same id leaves the existing record unchanged. Only
                    // when -1 arrives over a positive stored media id is the form marked dirty.
                    if (mediaId == -1L || AppUtils.areEqual(existing.getMediaId(), mediaId)) {
                        if (mediaId == -1L && existing.getMediaId() != null
                                && existing.getMediaId() > 0L) {
                            FormDao forms = FormDao.getInstance(context);
                            forms.setDirty(field.getLocalFormId(), true);
                        }
                    } else {
                        // A new media id replaces the old one and clears the local path, because
                        // that path belonged to the previous media.
                        existing.setMediaId(mediaId);
                        existing.setLocalPath(null);
                    }
                }
                // The record is saved in every branch. The field's values are then cleared, so its
                // section_fields row stores no value for media types.
                dao.save(existing);
                field.setLocalValue(null);
                field.setRemoteValue(null);
            }
        }
        // The values are built after every mapping above, so they hold the normalized local and
        // remote values.
        ContentValues values = field.toContentValues(null);
        // Insert, and fall back to an update of the existing row when the insert is ignored
        long id = db.insertWithConflict("section_fields", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The method stops when a row was inserted and the field had no id or the same id. For
        // example, a field with no id whose insert returns 57 is done, while a return of -1 falls
        // through to the update.
        if (id != -1L && (field.getId() == null || AppUtils.areEqual(field.getId(), id))) {
            return;
        }
        // The update matches on spec, form and instance, so it also reaches a row whose _id
        // differs from field.getId().
        String where = "field_spec_id = " + field.getFieldSpecId() +
                " AND local_form_id = " + field.getLocalFormId() +
                " AND section_instance_id = " + field.getSectionInstanceId();
        db.update("section_fields", values, where, null);
    }

    /**
     * Renumbers a section instance by moving every field of that section in the form from
     * oldInstanceId to newInstanceId. Nothing prevents rows already at the new number from being
     * merged with these.
     */
    public void updateInstanceId(Integer oldInstanceId, Integer newInstanceId, Long sectionSpecId,
                                 Long localFormId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper dbWrapper = cacheManager.getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "section_instance_id", newInstanceId);
        String where = "section_instance_id = " + oldInstanceId +
                " AND section_spec_id = " + sectionSpecId +
                " AND local_form_id = " + localFormId;
        dbWrapper.update("section_fields", values, where, null);
    }

    /**
     * Runs reencodeFieldValues once for each distinct type-17 spec present in section_fields, all
     * on the given database, and returns how many specs were processed.
     */
    public int normalizeFieldValues(SQLiteDatabase db) {
        String query = "SELECT DISTINCT f.field_spec_id FROM section_fields f JOIN " +
                "section_field_specs fs ON f.field_spec_id = fs._id AND fs.type = 17";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                long specId = cursor.getLong(0);
                reencodeFieldValues(specId, db);
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Works like findFieldBySpec but is limited to one section instance. It accepts the first
     * matching row when its spec id equals specId, or when both specs have the same field type,
     * and returns null otherwise.
     */
    public ChoiceItem findFieldInstance(long formId, long specId, int instanceId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ChoiceItem field;
        Cursor cursor = null;
        try {
            FieldSpecStore2 specStore = FieldSpecStore2.getInstance(context);
            String fieldSpecUniqueId = specStore.getLabelById(specId);
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS, "local_form_id = " + formId +
                    " AND field_spec_unique_id = ?" +
                    " AND section_instance_id = " + instanceId, new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            if (cursor.moveToNext()) {
                field = new ChoiceItem();
                field.populate(cursor, context, null);
                // An exact spec id match is returned without consulting field types.
                if (field.getFieldSpecId().longValue() == specId) {
                    return field;
                }

                int fieldType = specStore.getFieldType(field.getFieldSpecId());
                int ghostFieldType = specStore.getFieldType(specId);
                if (fieldType == ghostFieldType) {
                    return field;
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Finds each form and section instance whose stock field holds localValue, in forms that also
     * have a non-null target field. Only forms with stock_status 0 that are not temporary and are
     * assigned to or filled by the current employee are included; the results pair the local form
     * id as key with the stock field's instance id as value.
     */
    public ArrayList<KeyValue> findFormInstances(Long localValue, StockFilterDto filterDto) {
        ArrayList<KeyValue> formInstances;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            formInstances = new ArrayList<>();
            SettingsCache settingsCache = SettingsCache.getInstance(context);
            Long empId = settingsCache.getEmployeeId();
            // f0 is the stock-field row and f1 the target-field row of the same form. The instance
            // id returned comes from f0, and getNumericValue later reads the target at that
            // instance.
            String query = "SELECT DISTINCT " +
                    " f0.local_form_id, f0.section_instance_id" +
                    " FROM section_fields f0" +
                    " JOIN section_fields f1 ON f0.local_form_id = f1.local_form_id" +
                    " JOIN forms ON  f1.local_form_id = forms._id" +
                    " WHERE f0.field_spec_unique_id = ?" +
                    " AND f1.field_spec_unique_id = ?" +
                    " AND f0.local_value = ?" +
                    " AND f1.remote_value IS NOT NULL" +
                    " AND  f0.local_form_id IS NOT NULL" +
                    " AND (forms.stock_status = 0)" +
                    " AND forms.temporary = 'false'" +
                    " AND (assigned_to_id = " + empId +
                    " OR filled_by_id = " + empId + ")";
            // The unique ids and the stock value are bound as text, while the employee id is
            // concatenated into the query.
            String[] params = {String.valueOf(filterDto.getStockFieldUniqueId()),
                    String.valueOf(filterDto.getTargetFieldUniqueId()), String.valueOf(localValue)};
            cursor = db.rawQuery(query, params);
            while (cursor.moveToNext()) {
                KeyValue keyValue = new KeyValue();
                keyValue.setKey(cursor.getLong(0));
                // Each key is a local form id and each value a section instance id, the pair that
                // getNumericValue expects.
                keyValue.setValue(cursor.getInt(1));
                formInstances.add(keyValue);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return formInstances;
    }

    /**
     * Same query as findFormInstances plus a condition that drops every row of localFormId, so
     * sumFieldValuesExcludingForm can leave out the form being edited.
     */
    public ArrayList<KeyValue> findOtherFormInstances(Long localFormId, Long localValue, StockFilterDto filterDto) {
        ArrayList<KeyValue> formInstances;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            formInstances = new ArrayList<>();
            SettingsCache settingsCache = SettingsCache.getInstance(context);
            Long empId = settingsCache.getEmployeeId();
            String query = "SELECT DISTINCT " +
                    " f0.local_form_id, f0.section_instance_id" +
                    " FROM section_fields f0" +
                    " JOIN section_fields f1 ON f0.local_form_id = f1.local_form_id" +
                    " JOIN forms ON  f1.local_form_id = forms._id" +
                    " WHERE f0.field_spec_unique_id = ?" +
                    " AND f1.field_spec_unique_id = ?" +
                    " AND f0.local_value = ?" +
                    " AND f1.remote_value IS NOT NULL" +
                    " AND  f0.local_form_id IS NOT NULL" +
                    " AND (forms.stock_status = 0)" +
                    " AND forms.temporary = 'false'" +
                    " AND  f0.local_form_id != " + localFormId +
                    " AND (assigned_to_id = " + empId +
                    " OR filled_by_id = " + empId + ")";
            String[] params = {String.valueOf(filterDto.getStockFieldUniqueId()),
                    String.valueOf(filterDto.getTargetFieldUniqueId()), String.valueOf(localValue)};
            cursor = db.rawQuery(query, params);
            while (cursor.moveToNext()) {
                KeyValue keyValue = new KeyValue();
                keyValue.setKey(cursor.getLong(0));
                keyValue.setValue(cursor.getInt(1));
                formInstances.add(keyValue);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return formInstances;
    }

    /**
     * Returns every section field of one form, or null when the form has none, as
     * getFieldsForForms does.
     */
    public List<ChoiceItem> getFieldsByForm(long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<ChoiceItem> values = null;
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS,
                    "local_form_id = " + formId, null, null, null, null);
            // values is created only when rows exist; with zero rows the loop is skipped and null
            // is returned.
            if (cursor.getCount() > 0) {
                values = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ChoiceItem field = new ChoiceItem();
                field.populate(cursor, context, null);
                values.add(field);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Lists the distinct instance numbers of one section in a form in ascending order. The list is
     * empty, not null, when the section has no rows.
     */
    public List<Integer> getInstanceIds(long formId, long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Integer> instanceIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT section_instance_id" +
                            " FROM section_fields" +
                            " WHERE local_form_id = " + formId +
                            " AND section_spec_id = " + specId +
                            " ORDER BY section_instance_id"
                    , null);
            while (cursor.moveToNext()) {
                instanceIds.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return instanceIds;
    }

    /**
     * Deletes exactly one instance of one field spec; the sectionSpecId argument is matched
     * against the field_spec_id column.
     */
    public synchronized void deleteFieldInstance(DatabaseWrapper db, long localFormId, long sectionSpecId, int instanceId) {
        String where = "local_form_id = " + localFormId +
                " AND field_spec_id = " + sectionSpecId +
                " AND section_instance_id = " + instanceId;
        db.delete("section_fields", where, (String[]) null);
    }

    /**
     * Returns every instance of one field spec in a form with bound parameters; the list is empty,
     * not null, when nothing matches.
     */
    public List<ChoiceItem> getFieldsBySpec(long formId, long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<ChoiceItem> values = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS,
                    "local_form_id = ? AND field_spec_id = ?",
                    new String[]{String.valueOf(formId), String.valueOf(specId)}, null, null, null);
            while (cursor.moveToNext()) {
                ChoiceItem next = new ChoiceItem();
                next.populate(cursor, context, null);
                values.add(next);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Returns the fields of one section instance, or null when that instance has no rows, so
     * callers must check for null.
     */
    public List<ChoiceItem> getFieldsBySpecInstance(long formId, long specId, int instanceId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<ChoiceItem> values = null;
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.SectionFields.COLS,
                    "local_form_id = " + formId +
                            " AND section_spec_id = " + specId +
                            " AND section_instance_id = " + instanceId,
                    null, null, null, null);
            // The list is allocated only for a non-empty cursor, which keeps the null result for
            // an empty instance.
            if (cursor.getCount() > 0) {
                values = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ChoiceItem next = new ChoiceItem();
                next.populate(cursor, context, null);
                values.add(next);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

}
