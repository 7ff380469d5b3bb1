/*
 * Reads, deletes and saves rows of follow_up_work_form_field_mappngs, each tied to a follow-up by
 * work_spec_form_spec_follow_up_id. getMappings finds the mappings of the enabled follow-up for a
 * form spec unique id. deleteForFollowUp clears one follow-up's mappings, and save inserts or
 * overwrites one mapping; both write through getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FollowUpWorkFormFieldMappingDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FollowUpMappingStore {

	private Context context;
	private static FollowUpMappingStore instance;
	
	private FollowUpMappingStore(Context context) {
		this.context = context;
	}
	
	public static synchronized FollowUpMappingStore getInstance(Context context) {
		if(instance == null) {
			instance = new FollowUpMappingStore(context);
		}
		return instance;
	}
	
	/**
	 * Selects the columns in ALL_COLUMNS order for the mappings of the enabled follow-up with this
	 * form spec unique id. The = subquery yields a single id, which in SQLite is the first
	 * matching row if several follow-ups qualify. Returns null when there are no mappings.
	 */
	public ArrayList<FollowUpWorkFormFieldMappingDto> getMappings(String workSpecUniqueId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		ArrayList<FollowUpWorkFormFieldMappingDto> mappingList = null;
		String project = "";
		for(int i=0; i<EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS.length; i++) {
			// Joins column names with ', ' and no trailing separator, e.g. three columns give 'c1,
			// c2, c3'.
			project += EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS[i] + (i == EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS.length - 1 ? "" : ", ");
		}
		try{
			String query = "SELECT "+project+""+
					" FROM follow_up_work_form_field_mappngs WHERE work_spec_form_spec_follow_up_id =" +
					" (SELECT _id FROM work_spec_form_spec_follow_ups WHERE form_spec_unique_id"+
					" = ? AND enable = 'true'"+")";
			cursor = database.rawQuery(query, new String[]{String.valueOf(workSpecUniqueId)});
			if(cursor.getCount() > 0){
				mappingList = new ArrayList<FollowUpWorkFormFieldMappingDto>(cursor.getCount());
			}
			while(cursor.moveToNext()){
				FollowUpWorkFormFieldMappingDto mapping = new FollowUpWorkFormFieldMappingDto();
				mapping.loadFromCursor(cursor);
				mappingList.add(mapping);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return mappingList;
	}
	
	public void deleteForFollowUp(long followUpId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		database.delete("follow_up_work_form_field_mappngs", "work_spec_form_spec_follow_up_id = "+followUpId, null);
	}
	
	/**
	 * Inserts and ignores a conflict. The row with _id equal to the mapping id is updated when the
	 * insert returns -1, or when a non-null mapping id differs from the new id. A successful
	 * insert with a null mapping id ends the save there.
	 */
	public synchronized void save(FollowUpWorkFormFieldMappingDto followUpWorkFormFieldMappingDto) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = followUpWorkFormFieldMappingDto.toContentValues(null);
		long id = database.insertWithConflict("follow_up_work_form_field_mappngs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if(id == -1 || (followUpWorkFormFieldMappingDto.getWorkFormFieldMapId() != null && !AppUtils.areEqual(followUpWorkFormFieldMappingDto.getWorkFormFieldMapId(), id))) {
			database.update("follow_up_work_form_field_mappngs", values, "_id = "+followUpWorkFormFieldMappingDto.getWorkFormFieldMapId(), null);
		}
	}
	
}
