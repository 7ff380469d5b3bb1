/*
 * Shows the advanced customer search screen using one of two layouts: a floating variant when the
 * cached setting allows it and the device runs API 11 or newer, and the plain layout otherwise.
 */
package in.dorsanex.effortplus;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

public class AdvancedCustomerSearchFragment extends Fragment {
    SettingsCache settings;

    public AdvancedCustomerSearchFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = SettingsCache.getInstance(getActivity());
        boolean showFloatingEditText = settings.getBoolean("showFloatingEditText", true);
        // The setting defaults to true, so with no stored value on API 11 or newer the floating
        // layout is used; on API 10 or below the plain layout is used whatever the setting says.
        int layout = (Build.VERSION.SDK_INT >= 11 && showFloatingEditText)
                ? R.layout.fragment_advanced_customer_search_float
                : R.layout.fragment_advanced_customer_search;
        View rootView = inflater.inflate(layout, container, false);
        return rootView;
    }
}
