/*
 * Fragment whose only behaviour is inflating the customer-histories layout; the view is returned
 * without being attached to the container, as onCreateView requires.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class CustomerHistoryFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_customer_histories, container, false);
		return view;
	}
}
