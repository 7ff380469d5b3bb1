/*
 * Persists the ordering rules of customer sort specifications in customer_sort_criterias. Each
 * rule is tied to a sort spec through customer_sort_id and ranked by priority. saveSortCriteria
 * first tries an insert that skips conflicts and only then falls back to updating the row named by
 * the object's local id, while deleteBySortId drops every rule of one sort spec. Reads return
 * rules as CustomerSortCriteria objects in priority order, or null when a sort spec has none.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerSortCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class CustomerSortCriteriaDao {
	
	private Context context;
	private static CustomerSortCriteriaDao instance;

	private CustomerSortCriteriaDao(Context context){
		this.context = context;
	}

	public static synchronized CustomerSortCriteriaDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerSortCriteriaDao(context);
		}
		return instance;
	}

	public synchronized void saveSortCriteria(CustomerSortCriteria sortCriteria){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		// Insert first; fall back to updating the existing row when the insert was ignored or got another id
		long id = cache.insertWithConflict("customer_sort_criterias", null, sortCriteria.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
		// The update runs when the insert was ignored (-1) or produced an id other than the local
		// id. For local id 4, an ignored insert means row 4 is updated if present, and an insert
		// returning 4 ends there. An insert returning 9 leaves the new row 9 and still updates row
		// 4. With a null local id, only the insert has any effect.
		if(id == -1 || (sortCriteria.getLocalId() != null && !AppUtils.areEqual(sortCriteria.getLocalId(), id)) ){
			if(sortCriteria.getLocalId() != null && exists(sortCriteria.getLocalId())){
				String selection = "_id = "+sortCriteria.getLocalId();
				cache.update("customer_sort_criterias", sortCriteria.toContentValues(null), selection, null);
			}
		}
	}

	public synchronized void deleteBySortId(Long customerSortId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		// customerSortId is concatenated, so a null id gives customer_sort_id = null and deletes
		// nothing.
		String deleteQuery = "DELETE FROM customer_sort_criterias WHERE customer_sort_id = " + customerSortId;
		database.execSql(deleteQuery);
	}

	public boolean exists(long id){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM customer_sort_criterias"
					+" WHERE _id = "+id, null);
			// With the move guarded, a cursor without rows falls through to the final return
			// false.
			if(cursor.moveToNext()){
				return cursor.getLong(0) > 0 ? true : false; 
			}   			
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}

	public ArrayList<CustomerSortCriteria> getCriteriasBySortId(Long customerSortId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		ArrayList<CustomerSortCriteria> criteriaList = null;
		try{
			cursor = database.query("customer_sort_criterias", EffortProvider.CustomerSortCriteriasColumns.ALL_COLUMNS, "customer_sort_id = "+customerSortId, 
					null, null, null, "priority");
			// Sized to the row count; the list stays null when the sort spec has no criteria.
			if(cursor.getCount() > 0)
				criteriaList = new ArrayList<CustomerSortCriteria>(cursor.getCount());

			while(cursor.moveToNext()){
				CustomerSortCriteria customerSortCriteria = new CustomerSortCriteria();
				customerSortCriteria.loadFromCursor(cursor);
				criteriaList.add(customerSortCriteria);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return criteriaList;
	}
}
