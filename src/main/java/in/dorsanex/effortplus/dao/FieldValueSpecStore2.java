/*
 * Looks up and stores the allowed values of field specs in field_value_specs, where each row has
 * an _id and belongs to a spec through field_spec_id. Reads use getCache or a DatabaseWrapper
 * passed in by the caller, and save writes through getCacheAlternate. findId, getValueById and
 * loadValuesForSpec only pass getCache on to the matching methods that take a database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.FieldValueSpec2;

import java.util.ArrayList;
import java.util.List;

public class FieldValueSpecStore2 {

    private Context context;
    /**
     * Shared instance, created lazily by getInstance; it keeps the context from the first call.
     */
    private static FieldValueSpecStore2 instance;

    private FieldValueSpecStore2(Context context) {
        this.context = context;
    }

    public static synchronized FieldValueSpecStore2 getInstance(Context context) {
        if(instance == null) {
            instance = new FieldValueSpecStore2(context);
        }
        return instance;
    }

    public Long findId(long fieldSpecId, String fieldValue) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        return findIdIn(database, fieldSpecId, fieldValue);
    }

    /**
     * Returns the _id of the first row for the spec holding exactly this value, or null. A null or
     * empty value is bound as '', so it matches rows stored with an empty value; both arguments
     * are bound, so quotes in the value need no escaping.
     */
    public Long findIdIn(DatabaseWrapper database, long fieldSpecId, String fieldValue) {
        Cursor cursor = null;
        try {
            cursor = database.query("field_value_specs", new String[] { "_id" }, "field_spec_id = ? AND value = ?", new String[]{"" + fieldSpecId, TextUtils.isEmpty(fieldValue) ? "" : fieldValue}, null, null, null);
            Long id = null;
            if(cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            return id;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the value text for the id, or null when no row has it.
     */
    public String getValue(DatabaseWrapper database, Long fieldValueId) {
        Cursor cursor = null;
        try {
            cursor = database.query("field_value_specs", new String[] { "value" }, "_id = " + fieldValueId, null, null, null, null);
            String value = null;
            if(cursor.moveToNext()) {
                value = cursor.getString(0);
            }
            return value;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    public String getValueById(Long clientId){
        return getValue(CacheManager.getInstance(context).getCache(), clientId);
    }

    /**
     * Returns the ids of rows with this value under any spec carrying the given unique_id, joined
     * by commas (e.g. '12,15'), or an empty string when none match.
     */
    public String findIdsByUniqueId(String fieldValue, String uniqueId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> idsList = new ArrayList<Long>();
        try{
            String query = "SELECT _id FROM field_value_specs WHERE field_spec_id IN (SELECT _id FROM field_specs WHERE unique_id = ?) AND " +
                    "value = ?";
            cursor = database.rawQuery(query, new String[]{String.valueOf(uniqueId), fieldValue});
            while(cursor.moveToNext()){
                idsList.add(cursor.getLong(0));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return TextUtils.join(",", idsList);
    }
    /**
     * Returns null, not an empty list, when the spec has no values; the loop does not run in that
     * case.
     */
    public List<String> getValuesForSpec(DatabaseWrapper database, long fieldSpecId) {
        Cursor cursor = null;
        try {
            cursor = database.query("field_value_specs", new String[] { "value" }, "field_spec_id = " + fieldSpecId, null, null, null, null);
            List<String> list = null;
            if(cursor.getCount() > 0) {
                list = new ArrayList<String>(cursor.getCount());
            }
            while(cursor.moveToNext()) {
                String value = cursor.getString(0);
                list.add(value);
            }
            return list;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts and ignores a conflict. When the insert returns -1, or returns an id other than
     * getValueId, the row whose _id equals getValueId is updated with the same values. Example: if
     * the insert for value id 7 is ignored, the -1 result leads to the row with _id 7 being
     * overwritten.
     */
    public synchronized void save(FieldValueSpec2 fieldValueSpec) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = fieldValueSpec.toContentValues(null);
        long id = database.insertWithConflict("field_value_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(id == -1 || !AppUtils.areEqual(fieldValueSpec.getValueId(), id)) {
            database.update("field_value_specs", values, "_id = " + fieldValueSpec.getValueId(), null);
        }
    }

    /**
     * COUNT always yields one row, so the cursor is read without checking moveToNext.
     */
    public boolean exists(long clientSideId) {
        Cursor cursor = null;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM field_value_specs WHERE _id = " + clientSideId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the spec id that owns the value row, or null when no row has this id.
     */
    public Long getFieldSpecId(Long clientId){
    	DatabaseWrapper database = CacheManager.getInstance(context).getCache();
    	Cursor cursor = null;
    	try{
    		cursor = database.query("field_value_specs", new String[]{"field_spec_id"}, "_id = ?", new String[]{""+clientId}, null, null, null);
    		if(cursor.moveToNext()){
    			return cursor.getLong(0);
    		}
    	}finally{
    		if(cursor != null){
    			cursor.close();
    		}
    	}
    	return null;
    }
    public List<String> loadValuesForSpec(long clientFieldSpecId){
        return getValuesForSpec(CacheManager.getInstance(context).getCache(), clientFieldSpecId);
    }
}
