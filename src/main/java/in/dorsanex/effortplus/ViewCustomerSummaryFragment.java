/*
 * Supplies the customer summary screen by inflating its layout and nothing more.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class ViewCustomerSummaryFragment extends Fragment {
    public ViewCustomerSummaryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_customer_summary_view, container, false);

        return  view;
    }
}
