/*
 * Keeps customer history entries in customer_histories, where a row is identified by its _id
 * together with its type. saveHistory asks exists about both values, then either updates the row
 * matching both or inserts a new one; unlike the other savers, it does not write the inserted row
 * id back to the object. getIdByType finds a customer's entry of a given type, and deleteAll
 * clears the table and returns the delete call's result.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerHistory;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CustomerHistoryDao {

	private static CustomerHistoryDao instance;
	private Context context;

	private CustomerHistoryDao(Context context){
		this.context = context;
	}

	public static synchronized CustomerHistoryDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerHistoryDao(context);
		}
		return instance;
	}

	public int deleteAll(){
		return CacheManager.getInstance(context).getCacheAlternate().delete("customer_histories", null, null);
	}

	/**
	 * Returns the lowest _id of the given type among the customer's (server id) entries, since rows
	 * are ordered by _id with a limit of 1. The result is null when no row has that type.
	 */
	public Long getIdByType(int type, Long customerId){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			// type is spliced into the SQL while customerId is bound as text, so a null customerId
			// is sent as the string null.
			cursor = cache.query("customer_histories", new String[]{"_id"}, "type = "+type+" AND customer_id = ?", new String[]{String.valueOf(customerId)}, null, null, "_id", "1");
			if(cursor.moveToNext()){
				return cursor.getLong(0);
			}else {
				return null;
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	public synchronized void saveHistory(CustomerHistory customerHistory){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		// The update path needs exists to find a row carrying both the id and the type; a match on
		// the id alone sends the object to insert.
		if(customerHistory.getHistoryId() != null && exists(customerHistory.getHistoryId(), customerHistory.getHistoryType())){
			String selection = "_id = "+customerHistory.getHistoryId()+" AND "+
					"type = "+customerHistory.getHistoryType();
			cache.update("customer_histories", customerHistory.toContentValues(null), selection, null);
		}else{
			cache.insert("customer_histories", null, customerHistory.toContentValues(null));
		}
	}

	public boolean exists(long id, long historyType){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			cursor = database.query("customer_histories", EffortProvider.CustomerHistoriesColumns.PROJECTION, "_id = "+id
					+" AND type = "+historyType, null, null, null, null);
			// Any positive row count means the id and type pair is present.
			int rowCount = cursor.getCount();
			if(rowCount > 0)
				return true;
			else
				return false;
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
}
