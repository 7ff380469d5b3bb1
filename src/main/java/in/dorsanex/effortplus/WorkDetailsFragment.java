/*
 * Inflates fragment_work_details without attaching it to the container and returns it as the
 * fragment's view; it has no other behaviour.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class WorkDetailsFragment extends Fragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_work_details, container, false);
		return root;
	}
}
