/*
 * Manages customer sort specifications in customer_sort_specs: lookup of one spec by id, lists of
 * all names and ids, the default spec's id, and an insert-or-update save. Rows map to CustomerSort
 * through loadFromCursor and toContentValues. saveSortSpec follows the same insert-first pattern
 * as the sort criteria saver, but with its condition inverted into an early return. The name and
 * id lists come back null, not empty, when the table has no rows, and no read sets an ORDER BY, so
 * their order is whatever the database yields.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerSortSpecDao {
	
	private static CustomerSortSpecDao instance;
	private Context context;

	private CustomerSortSpecDao(Context context){
		this.context = context;
	}

	public static synchronized CustomerSortSpecDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerSortSpecDao(context);
		}
		return instance;
	}

	/**
	 * Returns null from inside the try when no row has the id, and the finally still closes the
	 * cursor; a null customerSortId becomes _id = null and finds nothing.
	 */
	public CustomerSort getSortSpecById(Long customerSortId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		CustomerSort customerSort = null;
		try{
			cursor = database.query("customer_sort_specs", EffortProvider.CustomerSortSpecsColumns.ALL_COLUMNS, "_id = "+customerSortId, null, null, null, null);
			if(cursor.moveToNext()){
				customerSort = new CustomerSort();
				customerSort.loadFromCursor(cursor);
			}else{
				return null;
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerSort;
	}

	/**
	 * One name per row; the result is null when the table is empty.
	 */
	public List<String> getSortSpecNames(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<String> sortSpecNameList = null;
		try{
			cursor = database.query("customer_sort_specs", new String[]{"name"}, null, null, null, null, null);
			if(cursor.getCount() > 0)
				sortSpecNameList = new ArrayList<String>();

			while(cursor.moveToNext()){
				sortSpecNameList.add(cursor.getString(0));
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return sortSpecNameList;
	}
	
	public synchronized void saveSortSpec(CustomerSort customerSort){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		// Insert first; fall back to updating the existing row when the insert was ignored or got another id
		long id = cache.insertWithConflict("customer_sort_specs", null, customerSort.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
		// Stops when the insert succeeded and either no local id was set or the new row got
		// exactly that id. Otherwise, take local id 3: when the insert is ignored (-1) or returns
		// 8, row 3 is updated if it exists, and in the case of 8 the inserted row stays as well.
		if(id != -1 && (customerSort.getLocalId() == null || AppUtils.areEqual(customerSort.getLocalId(), id)) )
			return;

		if(customerSort.getLocalId() != null && exists(customerSort.getLocalId())){
			String selection = "_id = "+customerSort.getLocalId();
			cache.update("customer_sort_specs", customerSort.toContentValues(null), selection, null);
		}
	}

	public boolean exists(long id){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM customer_sort_specs"
					+" WHERE _id = "+id, null);
			cursor.moveToNext();
			// COUNT always gives one row, so the unchecked move leaves the cursor on a readable
			// row.
			return cursor.getLong(0) > 0 ? true : false;   			
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Ids are read with getInt and collected as Integer, whereas the other methods here handle ids
	 * as long or Long.
	 */
	public List<Integer> getSortSpecIds(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<Integer> sortSpecs = null;
		try{
			cursor = database.query("customer_sort_specs", new String[]{"_id"}, null, null, null, null, null);
			if(cursor.getCount() > 0)
				sortSpecs = new ArrayList<Integer>();

			while(cursor.moveToNext()){
				sortSpecs.add(cursor.getInt(0));
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return sortSpecs;
	}

	public Long getDefaultSortSpecId(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			// is_default is compared with the text 'true'. Only the first matching row's id is
			// returned, and which row that is stays unspecified when several match, since no ORDER
			// BY is given; the result is null when none match.
			cursor = database.query("customer_sort_specs", new String[] {"_id"} , "is_default = 'true'", null, null, null, null);
			if(cursor.moveToNext()){
				return cursor.getLong(0);
			}else{
				return null;
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
}
