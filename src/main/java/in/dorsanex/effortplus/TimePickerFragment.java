/*
 * Dialog fragment that shows a 24-hour time picker and passes the chosen time to its activity. Its
 * arguments must carry initialTime as a Date and viewId as an int.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment
  implements TimePickerDialog.OnTimeSetListener {
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date initialTime = (Date) getArguments().getSerializable("initialTime");
        Calendar c = Calendar.getInstance();
        c.setTime(initialTime);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this,
        		hour, minute, true);
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picker takes the viewId argument as its id, so the activity, which must implement
        // OnTimeSetListener, can tell which field the time belongs to.
        view.setId(getArguments().getInt("viewId"));
        TimePickerDialog.OnTimeSetListener f = (TimePickerDialog.OnTimeSetListener) getActivity();
        f.onTimeSet(view, hourOfDay, minute);
    }
}
