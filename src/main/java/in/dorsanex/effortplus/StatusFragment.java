/*
 * Renders the work status into one TextView. onCreateView inflates the layout, keeps the view and
 * refreshes once. refreshStatus reads the working flag from SettingsCache and, when it is set,
 * takes the start time from the latest started record.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;

/**
 * The working-day status line of the home, agenda and dashboard screens: signed in since when, or
 * signed out. Hosts call refreshStatus after a start or stop of work.
 */
public class StatusFragment extends Fragment {
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        statusView = (TextView) view.findViewById(R.id.workStatusTextView);
        refreshStatus();
        return view;
    }

    public void refreshStatus() {
        // Returns early when called before the view exists or once the fragment has no activity,
        // so an early or late host call does nothing.
        if (statusView == null || getActivity() == null) {
            return;
        }
        SettingsCache settings = SettingsCache.getInstance(getActivity().getApplicationContext());
        if (settings.getBoolean("working", false)) {
            StartWorkStopWorkLocation started = StartWorkRepository.getInstance(getActivity().getApplicationContext()).findLatestStarted();
            // Falls back to a plain "Working" when no started record or start time is found.
            statusView.setText(started != null && started.getStartWorkTime() != null
                    ? "Working since " + AppUtils.getDateTimeFormat(getActivity()).format(started.getStartWorkTime())
                    : "Working");
        } else {
            statusView.setText("Not working");
        }
    }
}
