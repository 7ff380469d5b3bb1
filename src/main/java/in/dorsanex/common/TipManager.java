/*
 * Shows a tip fragment in a given container of a FragmentActivity, but only when the settings
 * cache holds a "checkInCustomer" value and "canShowTip" isn't turned off. One lazily created
 * shared instance builds the fragment, passes title, ad flag and an id through a Bundle, and
 * commits one transaction per call.
 */
package in.dorsanex.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import in.dorsanex.effortplus.Refreshable2;
import in.dorsanex.effortplus.TipFragment;
import in.dorsanex.effortplus.dao.SettingsCache;

public class TipManager {

    public static String canShowAddsKey = "canShowAdds";
    private static TipManager instance;
    SettingsCache dataStore;
    String tipLabelTextKey = "tiplabeltext";

    public static TipManager getInstance() {
        if (instance == null) {
            instance = new TipManager();
        }
        return instance;
    }


    public void showTip(Context ctx, String title, String appName, int containerId, Refreshable2 menu, boolean canShowAdds) {

        // ctx must be a FragmentActivity; a failed cast or any other exception is caught and
        // dropped, so the call then shows nothing.
        try {
            dataStore = SettingsCache.getInstance(ctx);
            TipFragment tipFrag = new TipFragment();
            tipFrag.menuListener = menu;
            Bundle args = new Bundle();
            args.putString(tipLabelTextKey, "" + title);
            args.putBoolean(canShowAddsKey, canShowAdds);

            // The id joins this class's name with appName, e.g. "in.dorsanex.common.TipManager"
            // followed by "Sales".
            args.putString("tipId", ((Object) this).getClass().getName()+appName);

            FragmentManager fm = ((FragmentActivity) ctx)
                    .getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // A missing "checkInCustomer" entry, or "canShowTip" set to false (it defaults to
            // true), takes the hide branch; arguments are attached only when the tip is shown.
            if (dataStore.getLongOrNull("checkInCustomer") == null || !dataStore.getBoolean("canShowTip",true)) {
                ft.hide(tipFrag);
            } else {
                tipFrag.setArguments(args);
                ft.replace(containerId, tipFrag);
                ft.show(tipFrag);
            }
            ft.commit();
        } catch (Exception e) {

        }

    }
}
