/*
 * A fragment that only inflates fragment_checkins without attaching it to the container; the
 * hosting activity finds it by id and shows it.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class CheckInsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkins, container, false);
        return view;
    }
}
