/*
 * Fragment that only inflates the works display layout; StartWorksActivity finds it by id and
 * shows it, and the activity manages the list itself.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class StartWorksFragment extends Fragment {
    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public StartWorksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_works_display, container,
                false);
        return rootView;

    }
}
