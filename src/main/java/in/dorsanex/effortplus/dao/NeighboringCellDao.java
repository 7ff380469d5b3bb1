/*
 * Stores neighboring-cell records in neighboring_cell_infos, each tied to a location through
 * location_id, and reads or deletes them per location. One shared instance keeps the first Context
 * it is given; reads go through getCache and writes through getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class NeighboringCellDao {
    private static NeighboringCellDao instance;
    private Context context;

    public static synchronized NeighboringCellDao getInstance(Context context){
        if(instance==null){
            instance = new NeighboringCellDao(context);
        }
        return instance;
    }

    private NeighboringCellDao(Context context){
        this.context = context;
    }

    /**
     * Deletes every cell record for the given location id; nothing is removed when none match.
     */
    public synchronized void deleteByLocationId(long localId){
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("neighboring_cell_infos", "location_id = " + localId, (String[])null);
    }

    public synchronized void insert(NeighboringCellInfo2 neighboringCellInfo){
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        insertWithDatabase(database, neighboringCellInfo);
    }

    /**
     * Lets a caller insert through a DatabaseWrapper it already holds instead of fetching one, and
     * writes the id returned by the insert back onto the object.
     */
    public synchronized void insertWithDatabase(DatabaseWrapper database, NeighboringCellInfo2 neighboringCellInfo){
        long localId = database.insert("neighboring_cell_infos", null, neighboringCellInfo.toContentValues(null));
        neighboringCellInfo.setLocalId(localId);
    }

    /**
     * Returns the location's cell records in cursor order, or null rather than an empty list when
     * it has none.
     */
    public List<NeighboringCellInfo2> getByLocationId(long localId){
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<NeighboringCellInfo2> infoList = null;
        try{
            cursor = database.query("neighboring_cell_infos", EffortProvider.NeighboringCellInfos.ALL_COLUMNS,
                    "location_id = " + localId , null, null,
                    null, null);
            if(cursor.getCount() > 0){
                infoList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()){
                NeighboringCellInfo2 neighboringCellInfo = new NeighboringCellInfo2();
                neighboringCellInfo.populateFromCursor(cursor);
                infoList.add(neighboringCellInfo);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return infoList;
    }
}
