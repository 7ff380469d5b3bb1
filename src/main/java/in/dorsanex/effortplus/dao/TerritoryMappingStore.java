/*
 * Keeps employee-to-territory rows in employee_territory_mapping. filterEmployeesByTerritory
 * narrows or trims a comma-separated employee list against these rows, depending on an input type.
 * saveTerritoryMapping updates or inserts parsed mapping records, and the remaining methods answer
 * existence and lookup questions. Reads use getCache and writes use getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormListParser;

import java.util.ArrayList;
import java.util.List;

public class TerritoryMappingStore {


    private static TerritoryMappingStore INSTANCE = null;
    private Context context;

    private TerritoryMappingStore(final Context context) {
        this.context = context;
    }

    public static synchronized TerritoryMappingStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TerritoryMappingStore(context);
        }
        return INSTANCE;
    }

    /**
     * Each part is parsed with Long.valueOf before the query runs, so a null list or a part with
     * spaces or no digits throws. The raw text then goes into the IN clause. Only rows whose
     * deleted value is the text 'false' count. Example: with "1,2,3" and only 2 mapped, type 0
     * gives "2" and any other type gives "1,3".
     */
    public String filterEmployeesByTerritory(String user_employee_list, final long territory_id, final int employee_input_type) {

        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<Long> user_employee_id_list = new ArrayList<Long>();
        String[] employee_IDs = user_employee_list.split(",");
        for (String id : employee_IDs) {
            user_employee_id_list.add(Long.valueOf(id));
        }

        String result_employee_ids = "" ;
        List<Long> empIdList = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT emp_id FROM employee_territory_mapping WHERE emp_id IN (" + user_employee_list + ")" + " AND territory_id = " + territory_id + " AND deleted = " + "'false'" , null);

            while (cursor.moveToNext()) {
                empIdList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With no mapped ids found, "" is returned for type 0 and all listed ids otherwise.
        if(empIdList.size()>0 || employee_input_type != 0){
            if (employee_input_type == 0) {
                result_employee_ids = TextUtils.join(",", empIdList);
            }else{
                // removeAll compares the Long values with equals and drops every mapped id,
                // duplicates included.
                user_employee_id_list.removeAll(empIdList);
                result_employee_ids = TextUtils.join(",", user_employee_id_list);
            }}

        return result_employee_ids;

    }

    /**
     * Updates only when the parser has a local id and a row exists whose territories_mapping_id
     * equals its remote id. That update targets the row by local _id. A set local id therefore
     * needs a non-null remote id. Otherwise it inserts and stores the new row id as the local id.
     */
    public synchronized void saveTerritoryMapping(FormListParser formListParser) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        if (formListParser.getLocalId() != null) {
            if (mappingIdExists(formListParser.getRemoteId().intValue())) {
                database.update(
                        "employee_territory_mapping", formListParser.toContentValues(null),
                        "_id = " + formListParser.getLocalId(), null);
                return;
            }
        }
        formListParser.setLocalId(database.insert("employee_territory_mapping",
                null, formListParser.toContentValues(null)));
        return;
    }

    /**
     * COUNT yields one row whether or not anything matches, so the unchecked moveToNext is enough.
     */
    public boolean mappingIdExists(final long territory_mapping_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT COUNT(territories_mapping_id) AS count FROM "
                            + "employee_territory_mapping WHERE "
                            + "territories_mapping_id = " + territory_mapping_id, null);

            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts mapping rows for the employee and territory. Unlike filterEmployeesByTerritory, it
     * ignores the deleted column.
     */
    public boolean hasEmployeeInTerritory(final long emp_id, final int territory_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT COUNT(_id) AS count FROM "
                            + "employee_territory_mapping WHERE "
                            + "emp_id = " + emp_id + " AND "
                            + "territory_id = " + territory_id, null);

            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the territory_id from the first row for the employee, or 0 when there is none. An
     * employee mapped to several territories gets whichever row the query yields first.
     */
    public int getTerritoryId(final long emp_id) {

        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {

            cursor =
                    database.rawQuery("SELECT territory_id FROM "
                            + "employee_territory_mapping WHERE "
                            + "emp_id = " + emp_id, null);

            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
