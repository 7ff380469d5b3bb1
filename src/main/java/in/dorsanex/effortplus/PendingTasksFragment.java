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
public class PendingTasksFragment extends Fragment {


    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public.
     */
    public PendingTasksFragment() {
        // Required empty public constructor
    }


    /**
     * The container attaches the view itself, so it is not attached here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pending_tasks, container, false);
    }

}
