/*
 * Reads and writes rows of entity_section_fields, where each row holds one value for a field spec,
 * an entity and a section instance. Lookups read through CacheManager's getCache connection, and
 * the one-argument save writes through getCacheAlternate. Before writing, save fills in the local
 * entity id, the unique id and a local value resolved from the remote value, using other stores,
 * so the row it keeps is keyed and resolved locally. Writes try an insert first and fall back to
 * an update keyed on spec, local entity and section instance.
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
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EntitySectionFieldDao {
    /**
     * Shared instance; getInstance keeps the Context from its first call and ignores any Context
     * passed later.
     */
    private static EntitySectionFieldDao instance;
    private Context context;

    private EntitySectionFieldDao(Context context) {
        this.context = context;
    }

    public static synchronized EntitySectionFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntitySectionFieldDao(context);
        }
        return instance;
    }

    /**
     * Returns the first row matching the entity, spec and section instance, or null when none
     * matches. If the loaded field reports a spec id other than the one asked for, it is returned
     * only when SectionFieldSpecStore gives both specs the same field type, so a value is never
     * handed back under a spec of another type.
     */
    public SectionField findSectionField(long localEntityId, long sectionFieldSpecId, int sectionInstanceId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            SectionFieldSpecStore store = SectionFieldSpecStore.getInstance(context);
            store.getUniqueId(sectionFieldSpecId);
            c = db.query("entity_section_fields", EffortProvider.EntitySectionFieldColumns.ALL_COLUMNS, "local_entity_id = " + localEntityId + " AND " +
                    "section_field_spec_id = '" + sectionFieldSpecId + "' AND section_instance_id = " + sectionInstanceId, null, null, null, null);
            if(c.moveToNext()) {
                SectionField retVal = new SectionField();
                retVal.loadFromCursor(c, context, null);
                if(retVal.getFieldSpecId() != sectionFieldSpecId) {
                    int oldFieldType = store.getFieldType(retVal.getFieldSpecId());
                    int newFieldType = store.getFieldType(Long.valueOf(sectionFieldSpecId));
                    if(oldFieldType != newFieldType) {
                        return null;
                    }
                }
                return retVal;
            }
            return null;
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Collects the distinct section instance ids an entity has for one section spec, in ascending
     * order; an entity with no rows yields an empty list, not null.
     */
    public List<Integer> listSectionInstanceIds(long entityId, long sectionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Integer> retVal = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT DISTINCT section_instance_id FROM entity_section_fields WHERE local_entity_id = " + entityId + " AND section_spec_id = " + sectionSpecId + " ORDER BY section_instance_id", null);
            while(c.moveToNext()) {
                retVal.add(c.getInt(0));
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Synchronized on this instance, as is the two-argument overload, so saves from different
     * threads run one at a time.
     */
    public synchronized void save(SectionField sectionField) {
        save(sectionField, CacheManager.getInstance(context).getCacheAlternate());
    }

    /**
     * Changes the passed field before persisting it: ids and value are filled in only where they
     * are still empty, so values the caller set are kept. The lookups run on the given db as well.
     */
    public synchronized void save(SectionField sectionField, DatabaseWrapper db) {
        // Set local entity id based on remote entity id if necessary
        if(sectionField.getRemoteEntityId() != null && sectionField.getLocalEntityId() == null) {
            EntityStore entityStore = EntityStore.getInstance(context);
            // findLocalId's result is stored as it is; a null local id is written into the SQL
            // text of the fallback update below, where equality with null matches no row.
            Long localEntityId = entityStore.findLocalId(sectionField.getRemoteEntityId(), db);
            sectionField.setLocalEntityId(localEntityId);
        }

        SectionFieldSpecStore fieldSpecStore = SectionFieldSpecStore.getInstance(context);
        // Read the field type before the branches below.
        int fieldType = fieldSpecStore.getFieldType(sectionField.getFieldSpecId());

        // set unique id
        if (sectionField.getFieldSpecId() != null && TextUtils.isEmpty(sectionField.getUniqueId())) {
            // Only done when a spec id exists and no unique id was supplied.
            String uniqueId = fieldSpecStore.getUniqueIdWith(sectionField.getFieldSpecId(), db);
            sectionField.setUniqueId(uniqueId);
        }

        // Resolve the remote value into a local value depending on the field type
        if (TextUtils.isEmpty(sectionField.getValue()) && !TextUtils.isEmpty(sectionField.getRemoteValue())) {
            // Type 7 treats the remote value as a customer id; when no local customer matches, the
            // value becomes null. Here and for types 15 and 25, Long.parseLong throws
            // NumberFormatException on a non-numeric remote value, which ends the save before
            // anything is written.
            if (fieldType == 7) {
                CustomerRepository repository = CustomerRepository.getInstance(context);
                Long localId = repository.findLocalIdByRemoteId(Long.parseLong(sectionField.getRemoteValue()), db);
                sectionField.setValue(localId != null ? "" + localId.longValue() : null);
            } else if (fieldType == 14 || fieldType == 17) {
                // These two types copy the remote value unchanged as the local value.
                sectionField.setValue(sectionField.getRemoteValue());
            } else if (fieldType == 15) {
                EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
                // Example: remote value "42" whose employee row id is 7 gives the value "7"; an
                // unknown employee gives null.
                Long employeeLocalId = employeeRepository.lookupRowId(Long.parseLong(sectionField.getRemoteValue()), db);
                if (employeeLocalId != null) {
                    sectionField.setValue("" + employeeLocalId);
                } else {
                    sectionField.setValue(null);
                }
            } else if (fieldType == 25) {
                FormDao formDao = FormDao.getInstance(context);
                Long localId = formDao.getLocalIdByRemoteId(db, Long.parseLong(sectionField.getRemoteValue()));
                if (localId != null) {
                    sectionField.setValue("" + localId);
                } else {
                    sectionField.setValue(null);
                }

            } else if (fieldType == 19) {
                String remoteValue = sectionField.getRemoteValue();
                if (remoteValue != null) {
                    // The result of convertRemoteDateTime is stored. Any field type not handled
                    // above leaves the value empty.
                    sectionField.setValue(DateUtils2.convertRemoteDateTime(remoteValue));
                }
            }
        }

        ContentValues values = sectionField.toContentValues(null);
        // With CONFLICT_IGNORE, a clash with an existing row returns -1 instead of throwing.
        long insertedId = db.insertWithConflict("entity_section_fields", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The save is done when the insert created a row and the field had no id or got exactly
        // that row id. Otherwise the same values overwrite the row with the same spec, local
        // entity and section instance.
        if (insertedId != -1 && (sectionField.getId() == null || AppUtils.areEqual(sectionField.getId(), insertedId))) {
            return; // Successful
        }
        db.update("entity_section_fields", values, "section_field_spec_id = " + sectionField.getFieldSpecId() + " AND local_entity_id = " + sectionField.getLocalEntityId() + " AND section_instance_id = " + sectionField.getSectionInstanceId(), null);
    }
}
