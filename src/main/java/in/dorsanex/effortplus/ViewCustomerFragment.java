/*
 * Supplies the customer view screen by inflating fragment_customer_view, with no state of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class ViewCustomerFragment extends Fragment{
    public ViewCustomerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned unattached; the fragment manager places it into container.
        View view = inflater.inflate(R.layout.fragment_customer_view, container, false);
        return  view;
    }
}
