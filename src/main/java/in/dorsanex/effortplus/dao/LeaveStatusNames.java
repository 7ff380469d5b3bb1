/*
 * Maps leave status ids to their names, read once from the leave_status table on first use and
 * then served from memory. getStatusName loads the map lazily. Changes to the table after that
 * first load are not seen by this instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class LeaveStatusNames {

    private static LeaveStatusNames instance;
    private Context context;
    private volatile SparseArray<String> statusNames;

    private LeaveStatusNames(Context context) {
        this.context = context;
    }

    public static LeaveStatusNames getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveStatusNames(context);
        }
        return instance;
    }

    /**
     * The map is built fully in a local variable and assigned only after the loop. The volatile
     * field is therefore either null or complete, never half filled.
     */
    private synchronized void loadStatusNames() {
        SparseArray<String> names = new SparseArray<>();
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(
                    "leave_status",
                    new String[] { "_id", "name" },
                    null,
                    null,
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                names.append(cursor.getInt(0), cursor.getString(1));
            }
            statusNames = names;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getStatusName(int statusId) {
        if (statusNames == null) {
            loadStatusNames();
        }
        // Returns null for a status id that has no row in leave_status.
        return statusNames.get(statusId);
    }
}
