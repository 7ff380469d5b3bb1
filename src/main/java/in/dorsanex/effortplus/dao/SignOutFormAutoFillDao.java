/*
 * Holds the rules for filling a sign-out form from a sign-in form, in
 * autoFill_signOut_form_from_signIn_form. getSignOutForms lists the rules for one sign-out form
 * spec and app. save inserts or updates one rule by its local id, using exists to decide which,
 * and deleteAll empties the table.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class SignOutFormAutoFillDao {
    private Context context;
    private static SignOutFormAutoFillDao instance;

    private SignOutFormAutoFillDao(Context context){
        this.context = context;
    }

    public static synchronized SignOutFormAutoFillDao getInstance(Context context){
        if (instance == null){
            instance = new SignOutFormAutoFillDao(context);
        }
        return instance;
    }

    /**
     * Returns every rule whose sign-out form spec unique id matches and whose app_id equals appId,
     * or an empty list when none match. The unique id is bound, but appId is written into the
     * clause, so a null appId gives "app_id = null" and no rows.
     */
    public ArrayList<AutoFillSignOutFromSignInForm> getSignOutForms(String unique_id, Long appId){
        ArrayList<AutoFillSignOutFromSignInForm> autoFillForm = new ArrayList<>();
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = localDb.query("autoFill_signOut_form_from_signIn_form", EffortProvider.AutoFillSignOutForms.ALL_COLUMNS,
                    "sign_out_formspec_unique_id = ?" + " AND app_id = " + appId, new String[]{String.valueOf(unique_id)}, null, null, null);
            while (c.moveToNext()) {
                AutoFillSignOutFromSignInForm signOutFromSignInForm = new AutoFillSignOutFromSignInForm();
                signOutFromSignInForm.fillFromCursor(c);
                autoFillForm.add(signOutFromSignInForm);
            }


        } finally {
            if (c != null) {
                c.close();
            }
        }
        return autoFillForm;
    }

    public void deleteAll(){
        // Removes every rule in the table at once, through the getCache handle.
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        localDb.execSql("DELETE FROM autoFill_signOut_form_from_signIn_form");
    }

    public synchronized void save(AutoFillSignOutFromSignInForm autoFillSignOutForms){
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        // The null check comes first because exists takes a primitive long, and unboxing a null
        // local id would throw NullPointerException. After an insert, the new row id is written
        // back into the model, so a later save of the same object takes the update branch.
        if (autoFillSignOutForms.getLocalId() == null || !exists(autoFillSignOutForms.getLocalId())){
            long rowId = localDb.insert("autoFill_signOut_form_from_signIn_form", null, autoFillSignOutForms.toContentValues(null));
            autoFillSignOutForms.setLocalId(rowId);
        }else{
            localDb.update("autoFill_signOut_form_from_signIn_form", autoFillSignOutForms.toContentValues(null), "_id = " + autoFillSignOutForms.getLocalId(), null);
        }
    }
    public boolean exists(long formid){
        boolean existsInDb = false;
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = localDb.rawQuery("SELECT COUNT(_id) AS count" +
                    " FROM autoFill_signOut_form_from_signIn_form" +
                    " WHERE _id = " + formid, null);
            // A COUNT query without grouping always yields exactly one row, so that row is read
            // without checking what moveToNext returned. A count above zero means the id exists.
            c.moveToNext();
            if(c.getLong(0) > 0) {
                existsInDb = true;
            }else{
                existsInDb = false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return existsInDb;
    }
}
