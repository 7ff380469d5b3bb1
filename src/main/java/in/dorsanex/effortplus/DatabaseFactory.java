/*
 * Opens and closes a DatabaseWrapper whose backend ZipExtractor.isSecure() chooses: a readable
 * encrypted database from EncryptedDatabaseHelper, or a plain one from EffortDatabaseHelper.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.ZipExtractor;

public class DatabaseFactory {
    public static DatabaseWrapper openDatabase(Context context) {
        DatabaseWrapper dbWrapper;
        if (ZipExtractor.isSecure()) {
            net.sqlcipher.database.SQLiteDatabase database = EncryptedDatabaseHelper.getInstance(context).openReadable();
            dbWrapper = new DatabaseWrapper(true);
            dbWrapper.setCipherDatabase(database);
        } else {
            android.database.sqlite.SQLiteDatabase database = EffortDatabaseHelper.getDatabase(context);
            dbWrapper = new DatabaseWrapper(false);
            dbWrapper.setPlainDatabase(database);
        }
        return dbWrapper;
    }

    /**
     * Checks isSecure() again to pick which helper to release or reset, so it should get a wrapper
     * that was opened while the same setting held.
     */
    public static void closeDatabase(DatabaseWrapper dbWrapper) {
        dbWrapper.close();
        if (ZipExtractor.isSecure()) {
            EncryptedDatabaseHelper.release();
        } else {
            EffortDatabaseHelper.resetDatabase();
        }
    }
}
