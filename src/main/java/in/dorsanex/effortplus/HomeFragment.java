/*
 * Home screen fragment that only inflates the fragment_home layout and adds no state or behaviour
 * of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

/**
 * A fragment containing a simple view.
 */
public class HomeFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
