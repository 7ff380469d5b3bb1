/*
 * Supplies a fragment whose view is the inflated fragment_previous_customer_activities layout,
 * inflated without attaching it so the framework can add it to the container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class PreviousCustomerRouteActivitiesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_previous_customer_activities, container, false);
        return fragmentLayout;
    }
}
