/*
 * Supplies the agenda screen as a fragment whose view is the fragment_agenda layout, inflated
 * unattached so the fragment manager can place it itself.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class AgendaFragment extends Fragment {

    public AgendaFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);


        return rootView;
    }

}
