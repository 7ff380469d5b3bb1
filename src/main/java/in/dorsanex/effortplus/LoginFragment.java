/*
 * Supplies the login fragment's view by inflating fragment_login, and may hide its launcher image.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.dorsanex.effortaeoncredit.R;

public class LoginFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        if("aeon_credit".equals("ltf_fi_rc")||("aeon_credit".equals("siemens"))||"aeon_credit".equals("siemensUAT")) {
            ((ImageView)view.findViewById(R.id.launcherImage)).setVisibility(View.GONE);
        }
        return view;
    }

}
