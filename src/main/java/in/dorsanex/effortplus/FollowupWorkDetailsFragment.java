/*
 * Inflates the follow-up work details layout without attaching it to the container, and keeps no
 * state of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class FollowupWorkDetailsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View followupWorkDetailsFragmentView = inflater.inflate(R.layout.fragment_followup_work_details, container, false);
        return followupWorkDetailsFragmentView;
    }
}
