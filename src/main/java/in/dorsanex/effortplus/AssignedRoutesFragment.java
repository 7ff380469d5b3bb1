/*
 * Supplies the assigned routes screen as a fragment whose view is inflated from
 * fragment_assigned_routes, leaving the fragment manager to attach it to the container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class AssignedRoutesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_assigned_routes, container, false);
        return view;

    }
}
