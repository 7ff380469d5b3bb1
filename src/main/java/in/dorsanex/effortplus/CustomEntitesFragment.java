/*
 * Inflates fragment_custom_entities as this fragment's view, passing false so the fragment
 * manager, not the inflater, attaches it to the container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class CustomEntitesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_entities, container, false);
        return view;
    }
}
