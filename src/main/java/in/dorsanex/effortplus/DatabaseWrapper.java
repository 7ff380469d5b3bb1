/*
 * Gives callers one database API over either a SQLCipher database or a plain Android SQLite
 * database. The encrypted flag, fixed at construction, decides which of the two handles each
 * operation goes to. A wrapper is either opened by its context constructor through the matching
 * helper, or built with an explicit flag and filled by a setter, as DatabaseFactory does. Each
 * forwarding method calls the same-named operation on the active handle and returns its result
 * unchanged.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public final class DatabaseWrapper {
    /**
     * Selects the backend. The handle for the selected side must be set before any other method is
     * called, or the call dereferences null.
     */
    private boolean encrypted;
    private EncryptedDatabaseHelper cipherManager;
    private SQLiteDatabase cipherDatabase;
    private DatabaseHelper2 helper;
    private android.database.sqlite.SQLiteDatabase plainDatabase;
    private boolean readOnly;

    /**
     * Only reads the encryption setting; no handle is opened, so a setter must supply one.
     */
    public DatabaseWrapper() {
        this.encrypted = AppUtils.isEncryptionEnabled();
    }

    /**
     * Opens a handle through the helper that matches AppUtils.isEncryptionEnabled(), read-only or
     * writable according to readOnly; the other side's fields stay null.
     */
    public DatabaseWrapper(Context context, boolean readOnly) {
        this.encrypted = AppUtils.isEncryptionEnabled();
        this.readOnly = readOnly;
        if (encrypted) {
            cipherManager = EncryptedDatabaseHelper.getInstance(context);
            cipherDatabase = this.readOnly ? cipherManager.openReadable() : cipherManager.openWritable();
        } else {
            helper = DatabaseHelper2.getInstance(context);
            plainDatabase = this.readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
        }
    }


    /**
     * Lets the caller choose the backend directly, apart from AppUtils, and then attach the
     * matching database with setCipherDatabase or setPlainDatabase.
     */
    public DatabaseWrapper(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (encrypted) {
            return cipherDatabase.update(table, values, whereClause, whereArgs);
        } else {
            return plainDatabase.update(table, values, whereClause, whereArgs);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        if (encrypted) {
            return cipherDatabase.delete(table, whereClause, whereArgs);
        } else {
            return plainDatabase.delete(table, whereClause, whereArgs);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        if (encrypted) {
            return cipherDatabase.insert(table, nullColumnHack, values);
        } else {
            return plainDatabase.insert(table, nullColumnHack, values);
        }
    }

    public long insertWithConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        if (encrypted) {
            return cipherDatabase.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } else {
            return plainDatabase.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (encrypted) {
            return cipherDatabase.rawQuery(sql, selectionArgs);
        } else {
            return plainDatabase.rawQuery(sql, selectionArgs);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        if (encrypted) {
            return cipherDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } else {
            return plainDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (encrypted) {
            return cipherDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return plainDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    /**
     * Exposes the raw handle for code such as QueryBuilderWrapper that needs the backend object
     * itself; it may be null when the wrapper is encrypted.
     */
    public android.database.sqlite.SQLiteDatabase getPlainDatabase() {
        return plainDatabase;
    }

    public void setPlainDatabase(android.database.sqlite.SQLiteDatabase plainDatabase) {
        this.plainDatabase = plainDatabase;
    }

    public void execSql(String sql) {
        if (encrypted) {
            cipherDatabase.execSQL(sql);
        } else {
            plainDatabase.execSQL(sql);
        }
    }

    public void execSql(String sql, Object[] bindArgs) {
        if (encrypted) {
            cipherDatabase.execSQL(sql, bindArgs);
        } else {
            plainDatabase.execSQL(sql, bindArgs);
        }
    }

    public void setCipherDatabase(SQLiteDatabase cipherDatabase) {
        this.cipherDatabase = cipherDatabase;
    }

    public SQLiteDatabase getCipherDatabase() {
        return cipherDatabase;
    }

    /**
     * Transactions follow the usual begin, mark successful, end sequence on the active handle;
     * ending without marking success rolls the work back.
     */
    public void beginTransaction() {
        if (encrypted) {
            cipherDatabase.beginTransaction();
        } else {
            plainDatabase.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (encrypted) {
            cipherDatabase.setTransactionSuccessful();
        } else {
            plainDatabase.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (encrypted) {
            cipherDatabase.endTransaction();
        } else {
            plainDatabase.endTransaction();
        }
    }

    public String getPath() {
        if (encrypted) {
            return cipherDatabase.getPath();
        } else {
            return plainDatabase.getPath();
        }
    }

    /**
     * Closes only the active handle. Helpers are not released here; DatabaseFactory.closeDatabase
     * does that afterwards.
     */
    public void close() {
        if (encrypted) {
            cipherDatabase.close();
        } else {
            plainDatabase.close();
        }
    }

    public boolean inTransaction() {
        if (encrypted) {
            return cipherDatabase.inTransaction();
        } else {
            return plainDatabase.inTransaction();
        }
    }
}
