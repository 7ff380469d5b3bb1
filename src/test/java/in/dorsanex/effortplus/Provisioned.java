package in.dorsanex.effortplus;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

/**
 * A device after a finished provisioning: the employee's identity in SettingsCache as SyncService
 * stores it, and data of the stand-in server's company (stubs/server company.json) stored through
 * the app's own sync-answer handling (JobAlarmDao). Form specs, which come only in the downloaded
 * sync database, are copied in as rows the way JobAlarmDao.processDownloadedData copies them.
 */
public final class Provisioned {
    private Provisioned() {
    }

    /** Fresh stores and the settings of employee 102 (Ravi Kumar, managed by 101). */
    public static Context device() throws Exception {
        for (String name : singletons()) {
            Class<?> cls = Class.forName(name);
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // a new device has no database yet, whatever an earlier test's handles left on disk
        context.deleteDatabase(context.getString(in.dorsanex.effortaeoncredit.R.string.db_name));
        SettingsCache settings = SettingsCache.getInstance(context);
        settings.setString("code", "358240051111110");
        settings.setString("employeeId", "102");
        settings.setString("employeeName", "Ravi Kumar");
        settings.setString("employeeRank", "Field Executive");
        settings.setString("employeeNum", "E102");
        settings.setString("effortToken", "token-102");
        return context;
    }

    private static java.util.List<String> singletons() {
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add("in.dorsanex.effortplus.CacheManager");
        names.add("in.dorsanex.effortplus.DatabaseHelper2");
        names.add("in.dorsanex.effortplus.EncryptedDatabaseHelper");
        File dao = new File("target/classes/in/dorsanex/effortplus/dao");
        for (String f : dao.exists() ? dao.list() : new String[0]) {
            if (f.endsWith(".class") && !f.contains("$")) names.add("in.dorsanex.effortplus.dao." + f.replace(".class", ""));
        }
        return names;
    }

    /** The first column of the query's first row, or null. */
    public static String text(Context context, String sql) {
        try (android.database.Cursor c = CacheManager.getInstance(context).getCache().rawQuery(sql, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** The company's data section of the stand-in server. */
    public static JSONObject company() throws Exception {
        return new JSONObject(new String(StubServer.class.getResourceAsStream("company.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONObject("data");
    }

    /** Stores a sync answer holding the given sections, as SyncService does with the server's answer. */
    public static void sync(Context context, JSONObject sections) throws Exception {
        sections.put("syncTime", "2024-01-16T00:00:00Z");
        assertTrue("sync answer stored", new JobAlarmDao(context).processResponse(sections.toString(), null));
    }

    /**
     * The company's form spec with its field specs (formSpecId is the row id and unique id; field
     * ids formSpecId*10+1..4), Remarks (F4) being the identifier that names a filled form. The app
     * reads visible/editable as numbers (FieldSpec.fromJson) and text as type 1 (5 is a value
     * list); company.json holds booleans and 5, so they are given as the app reads them.
     */
    public static void formSpec(Context context, long formSpecId, String title) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_id", formSpecId);
        values.put("unique_id", String.valueOf(formSpecId));
        values.put("title", title);
        values.put("name", title);
        values.put("withdrawn", "false");
        values.put("visible", 1);
        values.put("purpose", -1);
        CacheManager.getInstance(context).getCacheAlternate().insert("form_specs", null, values);
        JSONArray fields = new JSONArray();
        JSONArray all = company().getJSONArray("fieldSpecs");
        for (int i = 0; i < all.length(); i++) {
            fields.put(new JSONObject(all.getJSONObject(i).toString()).put("formSpecId", formSpecId)
                    .put("fieldSpecId", formSpecId * 10 + i + 1).put("identifier", i == 3).put("visible", 1).put("editable", 1));
            if (i == 3) fields.getJSONObject(i).put("fieldType", 1);
        }
        sync(context, new JSONObject().put("fieldSpecs", fields));
    }
}
