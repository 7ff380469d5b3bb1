/*
 * Wraps either a SQLCipher or a plain Android SQLiteQueryBuilder, chosen once from
 * AppUtils.isEncryptionEnabled() when the object is created. Only the chosen builder is
 * constructed, and each method forwards to it. The query methods take the matching raw handle from
 * a DatabaseWrapper, so that wrapper must have been built for the same backend. Set the tables,
 * and distinct if needed, before querying.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteQueryBuilder;

public class QueryBuilderWrapper {
    /**
     * The field initializer runs before the constructor body, so the flag is ready when the
     * constructor picks the builder.
     */
    private boolean useCipher = AppUtils.isEncryptionEnabled();
    private SQLiteQueryBuilder cipherBuilder;
    private android.database.sqlite.SQLiteQueryBuilder plainBuilder;

    public QueryBuilderWrapper() {
        if (useCipher) {
            cipherBuilder = new SQLiteQueryBuilder();
        } else {
            plainBuilder = new android.database.sqlite.SQLiteQueryBuilder();
        }
    }

    public Cursor query(DatabaseWrapper db, String[] projection, String where, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        if (useCipher) {
            return cipherBuilder.query(db.getCipherDatabase(), projection, where, selectionArgs, groupBy, having, sortOrder);
        } else {
            return plainBuilder.query(db.getPlainDatabase(), projection, where, selectionArgs, groupBy, having, sortOrder);
        }
    }

    public Cursor query(DatabaseWrapper db, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        if (useCipher) {
            return cipherBuilder.query(db.getCipherDatabase(), projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
        } else {
            return plainBuilder.query(db.getPlainDatabase(), projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
        }
    }

    public void setTables(String tables) {
        if (useCipher) {
            cipherBuilder.setTables(tables);
        } else {
            plainBuilder.setTables(tables);
        }
    }

    public void setDistinct(boolean distinct) {
        if(useCipher) {
            cipherBuilder.setDistinct(distinct);
        } else {
            plainBuilder.setDistinct(distinct);
        }
    }
}
