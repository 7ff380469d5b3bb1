/*
 * Opens the app's SQLite database as a process-wide singleton and turns on foreign key enforcement
 * each time a handle is returned. It hands creation and schema upgrades to DatabaseMigrator
 * through a DatabaseWrapper around the raw database. The database name comes from a string
 * resource and the version from AppUtils.getDatabaseVersion.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.dorsanex.effortaeoncredit.R;

public class DatabaseHelper2 extends SQLiteOpenHelper {

    private static DatabaseHelper2 instance;

    private Context context;


    private DatabaseHelper2(Context context) {

        super(context, "" +context.getString(R.string.db_name), null, AppUtils.getDatabaseVersion(context));

        this.context = context;
    }


    /**
     * The first call fixes the context and so the database name and version; later calls return
     * the same helper whatever context they pass.
     */
    public static DatabaseHelper2 getInstance(Context context) {

        if (instance == null) instance = new DatabaseHelper2(context);

        return instance;
    }


    @Override
    public SQLiteDatabase getReadableDatabase() {

        SQLiteDatabase db = super.getReadableDatabase();

        // Enforce foreign keys
        db.execSQL("PRAGMA foreign_keys = ON");

        return db;
    }


    @Override
    public SQLiteDatabase getWritableDatabase() {

        SQLiteDatabase db = super.getWritableDatabase();

        // Enforce foreign keys
        db.execSQL("PRAGMA foreign_keys = ON");

        return db;
    }


    @Override
    public void onCreate(SQLiteDatabase database) {

        // A new migrator is built for each callback, and the wrapper lets it work on the plain
        // SQLiteDatabase the framework passes in.
        DatabaseCallback callback = new DatabaseMigrator(context);

        DatabaseWrapper databaseWrapper = new DatabaseWrapper();
        databaseWrapper.setPlainDatabase(database);

        callback.onCreate(databaseWrapper);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The framework passes the stored and the current version numbers, and the migrator
        // decides which steps run between them.
        DatabaseCallback callbacl = new DatabaseMigrator(context);

        DatabaseWrapper databaseWrapper = new DatabaseWrapper();
        databaseWrapper.setPlainDatabase(db);

        callbacl.onUpgrade(databaseWrapper, oldVersion, newVersion);
    }
}
