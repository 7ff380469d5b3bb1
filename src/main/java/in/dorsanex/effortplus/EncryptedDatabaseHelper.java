/*
 * A single lazily built SQLCipher open helper whose database name comes from a string resource and
 * whose version comes from AppUtils. Each open unlocks the database with AppUtils' encryption key
 * and switches on foreign-key enforcement. Schema creation and upgrades are wrapped in a
 * DatabaseWrapper and handed to DatabaseMigrator. release() drops the instance so the next
 * getInstance builds a new one.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortaeoncredit.R;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedDatabaseHelper extends SQLiteOpenHelper
{
    private static EncryptedDatabaseHelper instance;

    private Context context;

    private EncryptedDatabaseHelper(Context ctx)
    {
        super(ctx, "" + ctx.getString(R.string.encrypted_db_name), null, AppUtils.getDatabaseVersion(ctx));
        context = ctx;
        // SQLCipher needs its native libraries loaded before any database is opened.
        SQLiteDatabase.loadLibs(context);
    }

    public static EncryptedDatabaseHelper getInstance(Context ctx)
    {
        // Only the first caller's context is kept; contexts passed in later calls are ignored
        // until release().
        if (instance == null) {
            instance = new EncryptedDatabaseHelper(ctx);
        }
        return instance;
    }

    /** Drops the helper; the next getInstance builds a new one. */
    public static void release()
    {
        instance = null;
    }

    public SQLiteDatabase openReadable()
    {
        SQLiteDatabase rawDb = super.getReadableDatabase(AppUtils.getEncryptionKey(context));
        // SQLite keeps foreign-key enforcement per connection, so it is switched on for every
        // returned handle.
        rawDb.execSQL("PRAGMA foreign_keys = ON");
        return rawDb;
    }

    public SQLiteDatabase openWritable()
    {
        SQLiteDatabase rawDb = super.getWritableDatabase(AppUtils.getEncryptionKey(context));
        rawDb.execSQL("PRAGMA foreign_keys = ON");
        return rawDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        DatabaseWrapper wrapper = new DatabaseWrapper();
        wrapper.setCipherDatabase(db);
        new DatabaseMigrator(context).onCreate(wrapper);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        DatabaseWrapper wrapper = new DatabaseWrapper();
        wrapper.setCipherDatabase(db);
        new DatabaseMigrator(context).onUpgrade(wrapper, oldVersion, newVersion);
    }
}
