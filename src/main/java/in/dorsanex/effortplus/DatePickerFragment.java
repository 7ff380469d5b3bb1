/*
 * Shows a system date picker dialog seeded from the "initialDate" argument and passes the chosen
 * date on to the hosting activity, which must implement DatePickerDialog.OnDateSetListener.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date initialDate = (Date) getArguments().getSerializable("initialDate");
        final Calendar c = Calendar.getInstance();
        c.setTime(initialDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker view takes the id from the "viewId" argument so the activity can tell which
        // form field the date belongs to; month stays zero-based as in Calendar.
        view.setId(getArguments().getInt("viewId"));
        // Send the event to the host activity
        ((DatePickerDialog.OnDateSetListener) getActivity())
                .onDateSet(view, year, month, day);
    }
}
