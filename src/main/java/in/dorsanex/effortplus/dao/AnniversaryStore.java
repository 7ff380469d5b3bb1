/*
 * Reads and writes the anniversary_matters table of the local cache, where each row ties a
 * customer (by local or remote id) to an entity id with a day, month and year. Customer lookups
 * use the remote customer id when one is given and fall back to the local one. save, update and
 * updateNotified write through getCacheAlternate, while deleteForCustomer and all reads use
 * getCache. Notification support works in steps: getPendingNotifications counts today's unnotified
 * rows and updateNotified marks them. buildReminderQuery only returns SQL text for a caller to
 * run.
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
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AnniversaryStore {
	private Context context;
	/**
	 * Shared instance, created lazily by getInstance; it keeps the context from the first call,
	 * and contexts passed on later calls are ignored.
	 */
	private static AnniversaryStore instance;

	/**
	 * The constructor is public, so callers can also create instances separate from the shared
	 * one.
	 */
	public AnniversaryStore(Context context) {
		this.context = context;
	}
	
	public static synchronized AnniversaryStore getInstance(Context context) {
		if(instance == null) {
			instance = new AnniversaryStore(context);
		}
		return instance;
	}
	
	/**
	 * Returns anniversaryId back when a row with that entity id exists for the customer, and null
	 * otherwise, so it acts as an existence check. The remote customer id is used when it is
	 * non-null and non-zero; otherwise the local id is matched, so a remote id of 0 counts as no
	 * remote id.
	 */
	public Long findEntityId(Long customerLocalId, Long customerRemoteId, Long anniversaryId) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		Long entityId = null;
		try{
			String query = "";
			if(customerRemoteId != null && customerRemoteId != 0){
				query = "SELECT anniversary_matters.entity_id FROM anniversary_matters " +
						"WHERE anniversary_matters.customer_remote_id = " +customerRemoteId+" AND anniversary_matters.entity_id = "+anniversaryId;
				
			} else {
				query = "SELECT anniversary_matters.entity_id FROM anniversary_matters " +
						"WHERE anniversary_matters.local_customer_id = " +customerLocalId+" AND anniversary_matters.entity_id = "+anniversaryId;
				
			}
			
			
			cursor = database.rawQuery(query, null);
			// Only the first matching row is read; duplicate rows for the same customer and entity
			// would give the same value anyway.
			if(cursor.moveToNext()){
				entityId = cursor.getLong(0);
				
			}
			
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return entityId;
	}
	
	/**
	 * Collects rows never synced (no remote_id) or changed since (dirty stored as the text
	 * 'true'). Returns null, not an empty list, when nothing matches; the loop does not run in
	 * that case, so the unset list is never touched.
	 */
	public ArrayList<AnniversaryDto> getUnsyncedMatters(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		ArrayList<AnniversaryDto> matters = null;
		try {
			cursor = database.query("anniversary_matters", EffortProvider.AnniversaryMatters.ALL_COLUMNS, "remote_id IS NULL  OR dirty = 'true' ", null, null, null, null);
			if(cursor.getCount() > 0){
				matters = new ArrayList<AnniversaryDto>(cursor.getCount());
			}
			while(cursor.moveToNext()){
				AnniversaryDto matter = new AnniversaryDto();
				matter.fillFromCursor(cursor);
				matters.add(matter);
			}
			
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return matters;
	}
	
	/**
	 * Returns the customer's anniversaries with day, month, year and entity id set, leaving out
	 * rows whose day or month is 0. Unlike findEntityId, any non-null remote id, including 0,
	 * selects the remote branch. Returns an empty list, never null, when nothing matches.
	 */
	public ArrayList<AnniversaryDto> getMattersForCustomer(Long customerLocalId, Long customerRemoteId){
		ArrayList<AnniversaryDto> matters = new ArrayList<AnniversaryDto>();
		Cursor cursor = null;
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		
		try{
			String query = null;
			if(customerRemoteId == null){
				query ="SELECT anniversary_matters.anniversary_day,anniversary_matters.anniversary_month,anniversary_matters.anniversary_year,anniversary_matters.entity_id"+
					" FROM anniversary_matters"+
					" WHERE anniversary_matters.local_customer_id = "+customerLocalId+
					" AND anniversary_matters.anniversary_day <> 0 "+
					" AND anniversary_matters.anniversary_month <> 0 ";
			} else{
				query ="SELECT anniversary_matters.anniversary_day,anniversary_matters.anniversary_month,anniversary_matters.anniversary_year,anniversary_matters.entity_id"+
					" FROM anniversary_matters"+
					" WHERE anniversary_matters.customer_remote_id = "+customerRemoteId+
					" AND anniversary_matters.anniversary_day <> 0 "+
					" AND anniversary_matters.anniversary_month <> 0 ";
			}
			cursor = database.rawQuery(query, null);
			while(cursor.moveToNext()){
				AnniversaryDto anniversaryDto = new AnniversaryDto();
				// Columns are read as strings and parsed, so a NULL year or entity id makes
				// parseInt or parseLong throw NumberFormatException.
				anniversaryDto.setDay(Integer.parseInt(cursor.getString(0)));
				anniversaryDto.setMonth(Integer.parseInt(cursor.getString(1)));
				anniversaryDto.setYear(Integer.parseInt(cursor.getString(2)));
				anniversaryDto.setEntityId(Long.parseLong(cursor.getString(3)));
				matters.add(anniversaryDto);
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return matters;
	}
	
	
	/**
	 * Inserts the row and ignores a conflict. A real id (not -1) is stored back into the DTO when
	 * the DTO had no client-side id or already had that same id. Otherwise, if the DTO's
	 * client-side id names an existing row, that row is overwritten; if neither holds, nothing is
	 * written. Example: a DTO with client-side id 5 whose insert is ignored returns -1, exists(5)
	 * is true, and row 5 is updated. synchronized keeps two saves on one instance from
	 * interleaving.
	 */
	public synchronized void save(AnniversaryDto anniversaryDto, String createdBy) {
		DatabaseWrapper  database = CacheManager.getInstance(context).getCacheAlternate();
		long id = database.insertWithConflict("anniversary_matters", null, anniversaryDto.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
		if(id != -1 && (anniversaryDto.getClientSideId() == null || AppUtils.areEqual(anniversaryDto.getClientSideId(), id))) {
			anniversaryDto.setClientSideId(id);
		} else if(anniversaryDto.getClientSideId() != null && exists(anniversaryDto.getClientSideId())) {
			// The row already exists under this id, so overwrite it
			database.update("anniversary_matters", anniversaryDto.toContentValues(null), "_id = "+anniversaryDto.getClientSideId(), null );
		}
	}
	
	/**
	 * Sets day, month, year and dirty on rows matching entity_id and the customer. The customer is
	 * chosen as in findEntityId: the remote id when it is non-null and non-zero, otherwise the
	 * local id.
	 */
	public void update(AnniversaryDto anniversaryDto, String crearedid, Long local_customer_id, Long remote_customer_id, Long entity_id){
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		values.put("anniversary_day", anniversaryDto.getDay());
		values.put("anniversary_year", anniversaryDto.getYear());
		values.put("anniversary_month", anniversaryDto.getMonth());
		AppUtils.putValue(values, "dirty", anniversaryDto.getDirty());
		String where = ""; 
		if(remote_customer_id == null || remote_customer_id == 0){
			where = "local_customer_id = "+local_customer_id+" AND entity_id = "+entity_id;
		} else{
			where = "customer_remote_id = "+remote_customer_id+" AND entity_id = "+entity_id;
		}
		database.update("anniversary_matters", values, where, null);
		
	}
	
	/**
	 * Removes every anniversary row of the remote customer; rows known only by local customer id
	 * stay.
	 */
	public void deleteForCustomer(Long customerRemoteId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		String query = "DELETE FROM anniversary_matters"+
				" WHERE anniversary_matters.customer_remote_id = "+customerRemoteId;
		database.execSql(query);
	}
	
	/**
	 * Sets is_notified from the DTO only on the entity's rows dated today by day and month, the
	 * same rows getPendingNotifications counts. Calendar.MONTH is zero-based, hence the +1, which
	 * gives 3 in March.
	 */
	public void updateNotified(Long entityId, AnniversaryDto anniDto){
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		Calendar c = Calendar.getInstance();
		int anniversaryMonth = c.get(Calendar.MONTH) + 1;
		int anniversaryDay = c.get(Calendar.DAY_OF_MONTH);
		ContentValues values = new ContentValues();
		AppUtils.putValue(values, "is_notified", anniDto.isNotified());
		String where = "entity_id = "+entityId+" AND "+
				"anniversary_day = "+anniversaryDay+" AND "+
				"anniversary_month = "+anniversaryMonth;
		database.update("anniversary_matters", values, where, null);
	}
	
	/**
	 * COUNT always yields exactly one row, so the cursor is read without checking moveToNext; the
	 * result is true when a row with this _id exists.
	 */
	public boolean exists(long clientSideId) {
		Cursor cursor = null;
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		try {
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM anniversary_matters WHERE _id = " + clientSideId, null);
			cursor.moveToNext();
			long count = cursor.getLong(0);
			return count > 0;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Counts today's unnotified anniversary rows per entity and keys the result by the entity's
	 * list_identifier, each with a one-entry map of entity id to count. Example: two such rows for
	 * entity 4 with list_identifier 'X' give {X={4=2}}. If two entities share a list_identifier,
	 * the later row replaces the earlier one in the outer map. Rows whose is_notified is NULL do
	 * not equal 'false' and are not counted.
	 */
	public HashMap<String, HashMap<Long, Integer>> getPendingNotifications(){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		HashMap<String, HashMap<Long, Integer>> customerReminderMap = new HashMap<String, HashMap<Long, Integer>>();
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int anniversaryMonth = c.get(Calendar.MONTH) + 1;
		int anniversaryDay = c.get(Calendar.DAY_OF_MONTH);
		String query = "SELECT COUNT(anniversary_matters.entity_id), entities.list_identifier,"+
				"anniversary_matters.entity_id"+
				" FROM anniversary_matters"+
				" JOIN entities ON anniversary_matters.entity_id = entities._id"+
						" AND anniversary_matters.anniversary_month = "+anniversaryMonth+
						" AND anniversary_matters.anniversary_day = "+anniversaryDay+
						" AND anniversary_matters.is_notified = 'false'"+
				" GROUP BY anniversary_matters.entity_id";
		
		try{
			cursor = database.rawQuery(query, null);
			while(cursor.moveToNext()){
				Integer entityCount = cursor.getInt(0);
				String listIdentifier = cursor.getString(1);
				Long entityId = cursor.getLong(2);
				HashMap<Long, Integer> map = new HashMap<Long, Integer>();
				map.put(entityId, entityCount);
				customerReminderMap.put(listIdentifier, map);
			}
			
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return customerReminderMap;
	}
	
	/**
	 * Builds, but does not run, a UNION query for the reminder list. The first part takes customer
	 * anniversaries from seven days before to seven days after today. The second part takes
	 * form-field values that fall in a range taken from DateUtils2. Both parts yield the same ten
	 * columns, with NULL filling what a part lacks. When getMappedCustomerIds returns ids,
	 * anniversaries are limited to customers_view rows with those _id values; otherwise any
	 * customer in customers_view passes.
	 */
	public String buildReminderQuery(){
		
		SettingsCache settings = SettingsCache.getInstance(context);
		String currentDate = DateUtils2.getRangeStart(7);
		String currentDateMonthFirst = DateUtils2.getRangeEnd(7);
		settings.getBoolean("mapCustomerToEmp", false);
		String employeeIds = AppUtils.getMappedCustomerIds(context);
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int anniversaryMonth = c.get(Calendar.MONTH) + 1;
		int anniversaryDay = c.get(Calendar.DAY_OF_MONTH);
		// Day and month one week back and one week ahead bound the window; Calendar arithmetic
		// rolls over month and year ends.
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DATE, -7);
		int dateWithinweek = weekAgo.get(Calendar.DAY_OF_MONTH);
		int monthWithinWeek = weekAgo.get(Calendar.MONTH) + 1;
		Calendar weekAhead = Calendar.getInstance();
		weekAhead.add(Calendar.DATE, 7);
		int dateWithin7Days = weekAhead.get(Calendar.DAY_OF_MONTH);
		int monthWithin7Days = weekAhead.get(Calendar.MONTH) + 1;
		String query ="";
		// The days from a week ago to a week ahead span two months
		if(dateWithinweek > dateWithin7Days){
			// The week-ago month exceeds today's month only across a year end, e.g. on 2 January
			// it is 12 against 1; both branches build the same anniversary clause.
			if(monthWithinWeek > anniversaryMonth){
				// The earlier month matches days from the week-ago day up to 31, which fits any
				// month length, and the later month matches days 1 up to the week-ahead day.
				query = " SELECT "+
						"_id AS _id, "+
						"local_customer_id AS customerId, "+
						"customer_remote_id AS remoteId, "+
						"entity_id AS anniversaryTypeId, "+
						"anniversary_day AS day, "+
						"anniversary_month AS month, "+
						"anniversary_year AS year, "+
						"( SELECT customers.name FROM customers" 
						+" WHERE customers.remote_id = customer_remote_id) AS cust_name, "
						+"NULL AS workSpec_name, NULL AS remarks"+
				" FROM anniversary_matters"+
				" WHERE anniversary_matters.customer_remote_id IN" +"(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +" AND anniversary_matters.entity_id " +
						"IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')"+
					" AND (anniversary_month="+monthWithinWeek+" AND "+
					"anniversary_day BETWEEN "+dateWithinweek+" AND 31"+" OR anniversary_month="+
							monthWithin7Days+" AND anniversary_day BETWEEN "+1+" AND "+dateWithin7Days+")";

				if(!TextUtils.isEmpty(employeeIds)){
					query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( "+employeeIds+" ))";
				} else {
					query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view )";
				}
				query += " UNION ";
			} else{
				query = " SELECT "+
						"_id AS _id, "+
						"local_customer_id AS customerId, "+
						"customer_remote_id AS remoteId, "+
						"entity_id AS anniversaryTypeId, "+
						"anniversary_day AS day, "+
						"anniversary_month AS month, "+
						"anniversary_year AS year, "+
						"( SELECT customers.name FROM customers" 
						+" WHERE customers.remote_id = customer_remote_id) AS cust_name, "
						+"NULL AS workSpec_name, NULL AS remarks"+
				" FROM anniversary_matters"+
				" WHERE anniversary_matters.customer_remote_id IN" +"(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +" AND anniversary_matters.entity_id " +
						"IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')"+
					" AND (anniversary_month="+monthWithinWeek+" AND "+
					"anniversary_day BETWEEN "+dateWithinweek+" AND 31"+" OR anniversary_month="+
							monthWithin7Days+" AND anniversary_day BETWEEN "+1+" AND "+dateWithin7Days+")";
				
				if(!TextUtils.isEmpty(employeeIds)){
					query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( "+employeeIds+" ))";
				} else {
					query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view ) ";
				}
				query += " UNION ";
			}
		} else { 
			// Single-month case: today's month, with days from the week-ago day to the week-ahead
			// day. Customers here are not filtered on deleted = 'false' as they are in the
			// wrapping case.
			query = " SELECT "+
					"_id AS _id, "+
					"local_customer_id AS customerId, "+
					"customer_remote_id AS remoteId, "+
					"entity_id AS anniversaryTypeId, "+
					"anniversary_day AS day, "+
					"anniversary_month AS month, "+
					"anniversary_year AS year, "+
					"( SELECT customers.name FROM customers" 
					+" WHERE customers.remote_id = customer_remote_id) AS cust_name, "
					+"NULL AS workSpec_name, NULL AS remarks"+
					" FROM anniversary_matters"+
					" WHERE anniversary_matters.customer_remote_id IN" +"(SELECT customers.remote_id FROM customers)" +" AND anniversary_matters.entity_id " +
							"IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')"+
						" AND anniversary_month="+anniversaryMonth+" AND "+
						"anniversary_day BETWEEN "+dateWithinweek+" AND "+dateWithin7Days;
			
			if(!TextUtils.isEmpty(employeeIds)){
				query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( "+employeeIds+" )) ";
			} else{
				query += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view) ";
			}
			// The form-field select appended next reuses the column names: customerId carries the
			// field spec id, month carries the field's remote_value, and remarks is the value of
			// the same form's field whose spec selector equals the reminder spec's
			// reminder_remarks_field. remote_value is compared as text between the two range
			// strings, so the order follows string order.
			query += " UNION ";
		}
		// Form fields with reminders enabled whose date falls in the range
		query += "SELECT fields . local_form_id AS _id, fields.field_spec_id AS customerId, "+
				"NULL AS remoteId, "+
				"NULL AS anniversaryTypeId, "+
				"NULL AS day, "+
				"fields.remote_value AS month, "+
				"NULL AS year, "+
				"NULL AS cust_name, "+
				"(SELECT work_specs.name FROM work_specs JOIN works ON works.work_spec_id = work_specs._id"+
					" WHERE works.local_form_id = fields.local_form_id) AS workSpec_name, "+
				"(SELECT ff.remote_value FROM fields ff"+
				" JOIN field_specs fs1 ON fs1. _id = ff. field_spec_id"+
					" JOIN field_specs fs2 ON fs2. _id = fields.field_spec_id"+
				" WHERE ff. local_form_id = fields.local_form_id AND fs2.  reminder_remarks_field"+
					" = fs1. selector ) AS remarks"+ 
				" FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id"+
					" AND field_specs.reminder_config_enabled = 1  WHERE remote_value"+
				" BETWEEN '"+currentDate+"' "+"AND '"+currentDateMonthFirst+"'" +" ORDER BY anniversary_month , anniversary_day ASC ";
		System.out.println("Query = "+query);
		return query;
		
		
	}
		
	

}
