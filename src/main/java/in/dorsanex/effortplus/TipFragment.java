package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.common.TipManager;
import in.dorsanex.effortaeoncredit.R;

/**
 * The check-out tip TipManager puts on the home and agenda screens: names the checked-in customer
 * (argument "tiplabeltext"). Closing it asks the host, through menuListener, to turn the tip off.
 */
public class TipFragment extends Fragment {
    public Refreshable2 menuListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tipTextView)).setText(args == null ? null
                : "Checked in at " + args.getString("tiplabeltext") + ". Check out when you leave.");
        View close = view.findViewById(R.id.tipCloseButton);
        close.setVisibility(args != null && args.getBoolean(TipManager.canShowAddsKey) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onTipClosed();
                }
            }
        });
        return view;
    }
}
