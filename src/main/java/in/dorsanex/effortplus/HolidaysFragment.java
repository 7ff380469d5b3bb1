/*
 * Holidays screen whose content comes entirely from the fragment_holidays layout, inflated
 * unchanged with no data or behaviour of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HolidaysFragment extends Fragment {


    public HolidaysFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_holidays, container, false);
    }

}
