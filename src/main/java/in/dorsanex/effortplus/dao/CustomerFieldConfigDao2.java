/*
 * Reads and writes the cached customer_fields_configurations table, turning each row into a
 * CustomerFieldConfig2 through fromCursor and each saved object into column values through
 * toContentValues. Queries go through CacheManager's getCache handle, while the insert and the
 * bulk delete use getCacheAlternate. One shared instance serves all callers and keeps the Context
 * from the first getInstance call. The list queries differ on no rows: getAllFields,
 * getFieldsByCustomerType and getSummaryFields return an empty list, but getRequiredFields and
 * getUniqueFields return null, so callers must handle both.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerFieldConfigDao2 {
	
	/**
	 * Created lazily on the first getInstance call and kept for the rest of the process.
	 */
	private static CustomerFieldConfigDao2 instance;
	private Context context;

	private CustomerFieldConfigDao2(Context context){
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the Context passed on
	 * later calls is ignored and the first one is kept.
	 */
	public static synchronized CustomerFieldConfigDao2 getInstance(Context context){
		if(instance == null){
			instance = new CustomerFieldConfigDao2(context);
		}
		return instance;
	}

	/**
	 * Returns every configured field, hidden ones included, ordered by _id.
	 */
	public List<CustomerFieldConfig2> getAllFields(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFieldConfig2> customerFieldsConfigurationsList = new ArrayList<>();
		try{
			cursor = database.query("customer_fields_configurations", EffortProvider.CustomerFieldsColumns.ALL_COLUMNS, null, null, null, null, "_id");
			// A non-empty result only swaps in a fresh list, so the empty list created above is
			// what comes back when the table has no rows.
			if(cursor.getCount() > 0)
				customerFieldsConfigurationsList = new ArrayList<CustomerFieldConfig2>();

			while(cursor.moveToNext()){
				CustomerFieldConfig2 customerFieldsConfiguration = new CustomerFieldConfig2();
				customerFieldsConfiguration.fromCursor(cursor);
				customerFieldsConfigurationsList.add(customerFieldsConfiguration);
			}
		}finally{
			// Closing in finally releases the cursor even when the query or fromCursor throws.
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFieldsConfigurationsList;
	}

	/**
	 * Returns the visible fields that customer_type_wise_check_in_configurations links to the
	 * given customer type, and SELECT * hands fromCursor the columns of both tables in each row.
	 * For customerTypeId 7 the clause reads customer_type_id = 7; a null id is concatenated as the
	 * text null, so the comparison matches no row and the list comes back empty.
	 */
	public List<CustomerFieldConfig2> getFieldsByCustomerType(Long customerTypeId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFieldConfig2> customerFieldsConfigurationsList = new ArrayList<>();
		try{
			cursor = database.rawQuery("SELECT * FROM customer_fields_configurations JOIN customer_type_wise_check_in_configurations ON customer_fields_configurations._id = " +
					"customer_type_wise_check_in_configurations.customer_field_id WHERE customer_type_wise_check_in_configurations.customer_type_id = "
					+ customerTypeId + " AND customer_fields_configurations.visible = 1", null);
			if(cursor.getCount() > 0)
				customerFieldsConfigurationsList = new ArrayList<CustomerFieldConfig2>();

			while(cursor.moveToNext()){
				CustomerFieldConfig2 customerFieldsConfiguration = new CustomerFieldConfig2();
				customerFieldsConfiguration.fromCursor(cursor);
				customerFieldsConfigurationsList.add(customerFieldsConfiguration);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFieldsConfigurationsList;
	}

	/**
	 * Always inserts and never checks for an existing row, and the row id returned by insert is
	 * dropped.
	 */
	public synchronized void saveField(CustomerFieldConfig2 customerFieldConfig){
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		cache.insert("customer_fields_configurations", null, customerFieldConfig.toContentValues(null));
	}

	/**
	 * Required fields, ordered by validate_order; returns null rather than an empty list when no
	 * field is required.
	 */
	public List<CustomerFieldConfig2> getRequiredFields(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFieldConfig2> customerFieldsConfigurationsList = null;
		try{
			String selection = "required = 1";
			cursor = database.query("customer_fields_configurations", EffortProvider.CustomerFieldsColumns.ALL_COLUMNS, selection, null, null, null, "validate_order");
			if(cursor.getCount() > 0)
				customerFieldsConfigurationsList = new ArrayList<CustomerFieldConfig2>();

			while(cursor.moveToNext()){
				CustomerFieldConfig2 customerFieldsConfiguration = new CustomerFieldConfig2();
				customerFieldsConfiguration.fromCursor(cursor);
				customerFieldsConfigurationsList.add(customerFieldsConfiguration);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFieldsConfigurationsList;
	}

	/**
	 * Fields flagged is_unique, ordered by _id, or null when none are flagged.
	 */
	public List<CustomerFieldConfig2> getUniqueFields(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFieldConfig2> customerFieldsConfigurationsList = null;
		try{
			String selection = "is_unique = 1";
			cursor = database.query("customer_fields_configurations", EffortProvider.CustomerFieldsColumns.ALL_COLUMNS, selection, null, null, null, "_id");
			if(cursor.getCount() > 0)
				customerFieldsConfigurationsList = new ArrayList<CustomerFieldConfig2>();

			while(cursor.moveToNext()){
				CustomerFieldConfig2 customerFieldsConfiguration = new CustomerFieldConfig2();
				customerFieldsConfiguration.fromCursor(cursor);
				customerFieldsConfigurationsList.add(customerFieldsConfiguration);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFieldsConfigurationsList;
	}

	/**
	 * A null where-clause removes every field configuration row.
	 */
	public synchronized void deleteAll(){
		CacheManager.getInstance(context).getCacheAlternate().delete("customer_fields_configurations", null, null);
	}

	/**
	 * True when at least one field is flagged for the check-in summary, whether it is visible or
	 * not; getSummaryFields, by contrast, also requires visible = 1.
	 */
	public boolean hasVisibleSummaryField(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		boolean summaryFieldExists = false;
		try{
			String selection = "visibility_on_check_in_summary_field = 1";
			cursor = database.query("customer_fields_configurations", new String[]{"visibility_on_check_in_summary_field"}, selection, null, null, null, null);
			// Only zero versus non-zero matters here, so any row reached by the loop makes the
			// result true.
			int rowCount = 0;
			while(cursor.moveToNext()){
				rowCount++;
			}
			if(rowCount > 0)
				summaryFieldExists = true;
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return summaryFieldExists;
	}

	/**
	 * Fields that are both flagged for the check-in summary and visible, in whatever order the
	 * database yields since there is no ORDER BY; an empty list when none match.
	 */
	public List<CustomerFieldConfig2> getSummaryFields(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<CustomerFieldConfig2> customerFieldsConfigurationsList = new ArrayList<>();
		try{
			cursor = database.rawQuery("SELECT * FROM customer_fields_configurations WHERE visibility_on_check_in_summary_field = 1 "+
					"AND visible = 1 " , null);
			if(cursor.getCount() > 0)
				customerFieldsConfigurationsList = new ArrayList<CustomerFieldConfig2>();

			while(cursor.moveToNext()){
				CustomerFieldConfig2 customerFieldsConfiguration = new CustomerFieldConfig2();
				customerFieldsConfiguration.fromCursor(cursor);
				customerFieldsConfigurationsList.add(customerFieldsConfiguration);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerFieldsConfigurationsList;
	}
}
