/*
 * Inflates the normal job view layout and keeps a reference to its pending job text view.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

public class ViewJobFragment extends Fragment {
    /**
     * Null until onCreateView runs; after that it points at the text view from the latest
     * inflation.
     */
    TextView pendingJobView;

    public ViewJobFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_normal_job_view, container, false);
        // Looked up in the freshly inflated view, since the fragment's own view is not set until
        // this method returns.
        pendingJobView  = (TextView) view.findViewById(R.id.pendingJobTextView);
        return view;
    }

}
