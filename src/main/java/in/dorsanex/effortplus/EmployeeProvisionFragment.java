/*
 * Inflates the provisioning layout for this fragment, choosing the ltf variant only when the fixed
 * literal equals "ltf_fi_rc" and the default layout otherwise; attachToRoot is false because the
 * fragment manager attaches the returned view.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class EmployeeProvisionFragment extends Fragment {
    public EmployeeProvisionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View loginLayout;
        if ("aeon_credit".equals("ltf_fi_rc")) {
            loginLayout = inflater.inflate(R.layout.fragment_employee_provision_ltf, container, false);
        } else {
            loginLayout = inflater.inflate(R.layout.fragment_employee_provision, container, false);
        }
        return loginLayout;
    }
}
