/*
 * Wraps the platform date dialog so each instance carries an integer index, letting one shared
 * OnDateSetListener tell several pickers apart through getPickerIndex. It also keeps a private
 * copy of the starting Calendar and updates its year, month and day as the user moves the picker.
 */
package in.dorsanex.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class IndexedDatePickerDialog extends DatePickerDialog {

    private int pickerIndex;
    private Calendar calendar;

    public IndexedDatePickerDialog(int pickerIndex, Context context,
                                   OnDateSetListener callBack, Calendar cal) {
        super(
                context,
                callBack,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        this.pickerIndex = pickerIndex;
        // Cloned so later date changes never alter the caller's Calendar.
        this.calendar = (Calendar) cal.clone();
    }

    public int getPickerIndex() {
        return pickerIndex;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
    }

}
