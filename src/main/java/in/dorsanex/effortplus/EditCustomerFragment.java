package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

/**
 * The edit pane of CustomerActivity, shown in place of ViewCustomerFragment; it carries the toolbar
 * CustomerActivity takes as its action bar while editing.
 */
public class EditCustomerFragment extends Fragment {
    public EditCustomerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_edit, container, false);
    }
}
