/*
 * Inflates the forms layout without attaching it to the container. The fragment keeps no state and
 * adds no behaviour of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class FormsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View formsFragmentView = inflater.inflate(R.layout.fragment_forms, container, false);
		return formsFragmentView;
	}

}
