/*
 * Stores and queries customer filtering criteria in customer_filtering_criterias, mapping rows to
 * CustomerFilterCondition through loadFromCursor and back through toContentValues. Criteria are
 * fetched either by form spec together with a reference expression id, or by field spec id.
 * saveCriteria updates or inserts depending on whether the object's local id already has a row,
 * and records the new row id on the object after an insert.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerFilteringCriteriaDao {
	
	private Context context;
	private static CustomerFilteringCriteriaDao instance;

	private CustomerFilteringCriteriaDao(Context context){
		this.context = context;
	}

	public static synchronized CustomerFilteringCriteriaDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerFilteringCriteriaDao(context);
		}
		return instance;
	}

	/**
	 * Returns all criteria for one form spec and reference field expression, unordered, as an
	 * empty list when none match. formSpecId is spliced into the text, so a null one gives
	 * form_spec_id = null, which matches nothing. The expression id is bound as an argument, and
	 * String.valueOf turns a null expression id into the string "null".
	 */
	public List<CustomerFilterCondition> getCriteriasByFormAndExpression(String referenceFieldExpressionId, Long formSpecId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFilterCondition> criteriaList = new ArrayList<CustomerFilterCondition>();
		try{
			String selection = "form_spec_id = "
					+formSpecId + " AND reference_field_expression_id = ?";
			String[] selectionArgs = new String[]{String.valueOf(referenceFieldExpressionId)};
			cursor = database.query("customer_filtering_criterias", EffortProvider.CustomerFilteringCriteriasColumns.ALL_COLUMNS, selection, selectionArgs, null, null, null);
			while(cursor.moveToNext()){
				CustomerFilterCondition customerFilterCondition = new CustomerFilterCondition();
				customerFilterCondition.loadFromCursor(cursor);
				criteriaList.add(customerFilterCondition);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return criteriaList;
	}

	/**
	 * Updates when a row with the object's local id already exists; otherwise inserts and sets the
	 * local id to the new row id, so repeated saves of the same object reach the same row.
	 */
	public synchronized void saveCriteria(CustomerFilterCondition criteria){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		if(criteria.getLocalId() != null && exists(criteria.getLocalId())){
			String selection = "_id = "+criteria.getLocalId();
			cache.update("customer_filtering_criterias", criteria.toContentValues(null), selection, null);
		}else{
			long rowId = cache.insert("customer_filtering_criterias", null, criteria.toContentValues(null));
			criteria.setLocalId(rowId);
		}
	}

	public boolean exists(long id){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM customer_filtering_criterias"
					+" WHERE _id = "+id, null);
			cursor.moveToNext();
			// COUNT returns a single row even when nothing matches, so the unchecked move before
			// getLong is always valid.
			return cursor.getLong(0) > 0 ? true : false;   			
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Looks up the criterion of one field spec, limited to rows whose customer_field_option_id
	 * equals NUMBER_TYPE. Each matching row is loaded in turn and overwrites the previous object,
	 * so with several matches the last row in cursor order is returned, and with none the result
	 * is null.
	 */
	public CustomerFilterCondition getCriteriaByFieldSpec(long fieldSpecId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		CustomerFilterCondition customerFilterCondition = null;
		final int NUMBER_TYPE = 6;
		try{
			String selection = "field_spec_id = "+fieldSpecId + " AND customer_field_option_id = "+ NUMBER_TYPE;
			cursor = database.query("customer_filtering_criterias", EffortProvider.CustomerFilteringCriteriasColumns.ALL_COLUMNS, selection, null, null, null, null);
			while(cursor.moveToNext()){
				customerFilterCondition = new CustomerFilterCondition();
				customerFilterCondition.loadFromCursor(cursor);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFilterCondition;
	}
}
