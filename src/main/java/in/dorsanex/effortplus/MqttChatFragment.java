/*
 * Shows a list inside the fragment_mqtt layout instead of ListFragment's default view; that layout
 * needs a list with the android list id for ListFragment to find it.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class MqttChatFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mqtt, container, false);
    }

}
