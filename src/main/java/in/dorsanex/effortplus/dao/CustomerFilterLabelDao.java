/*
 * Stores and reads customer filter labels in customer_filter_labels, mapping rows through
 * loadFromCursor and toContentValues on CustomerFilterLabels. saveLabel picks update or insert by
 * asking exists about the label's local id, and after an insert it writes the new row id back onto
 * the object so that a later save updates that same row. Reads come back ordered by display_order,
 * and an empty table yields null.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerFilterLabels;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerFilterLabelDao {
	
	private Context context;
	private static CustomerFilterLabelDao instance;

	private CustomerFilterLabelDao(Context context){
		this.context = context;
	}

	/**
	 * The first Context wins; later calls return the same instance.
	 */
	public static synchronized CustomerFilterLabelDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerFilterLabelDao(context);
		}
		return instance;
	}

	/**
	 * Clears every label through the getCache handle rather than the getCacheAlternate handle that
	 * saveLabel writes through.
	 */
	public void deleteAll(){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		String deleteQuery = "DELETE FROM customer_filter_labels";
		cache.execSql(deleteQuery);
	}

	public synchronized void saveLabel(CustomerFilterLabels customerFilterLabel){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		// A null local id, or one with no matching row, takes the insert path; for example, local
		// id 12 with a row whose _id is 12 updates that row.
		if(customerFilterLabel.getLocalId() != null && exists(customerFilterLabel.getLocalId())){
			String selection = "_id = "+customerFilterLabel.getLocalId();
			cache.update("customer_filter_labels", customerFilterLabel.toContentValues(null), selection, null);
		}else{
			long rowId = cache.insert("customer_filter_labels", null, customerFilterLabel.toContentValues(null));
			customerFilterLabel.setLocalId(rowId);
		}
	}

	public boolean exists(long id){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM customer_filter_labels"
					+" WHERE _id = "+id, null);
			// COUNT yields exactly one row even when nothing matches, so a single unchecked move
			// is enough and the value is 0 when no row has that id.
			cursor.moveToNext();
			return cursor.getLong(0) > 0 ? true : false;   			
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}

	public List<CustomerFilterLabels> getAllLabels(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFilterLabels> labelList = new ArrayList<CustomerFilterLabels>();
		try{ 
			cursor = database.query("customer_filter_labels", EffortProvider.CustomerFilterLabelsColumns.ALL_COLUMNS, null, null, null, null, "display_order");
			while(cursor.moveToNext()){
				CustomerFilterLabels customerFilterLabel = new CustomerFilterLabels();
				customerFilterLabel.loadFromCursor(cursor);
				labelList.add(customerFilterLabel);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}

		// Callers get null, not an empty list, when there are no labels.
		if(labelList.size() != 0)
			return labelList;
		else 
			return null;
	}
}
