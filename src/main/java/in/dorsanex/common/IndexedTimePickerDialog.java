/*
 * Wraps the platform time dialog with an integer index so a shared OnTimeSetListener can tell
 * pickers apart through getPickerIndex; 12- or 24-hour display follows the device setting. A
 * private Calendar copy tracks hour and minute as the user changes them.
 */
package in.dorsanex.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class IndexedTimePickerDialog extends TimePickerDialog {

    private int pickerIndex;
    private Calendar calendar;

    public IndexedTimePickerDialog(int pickerIndex, Context context,
                                   OnTimeSetListener callBack, Calendar cal) {
        super(
                context,
                callBack,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context));
        this.pickerIndex = pickerIndex;
        // Cloned so the caller's Calendar keeps its own hour and minute.
        this.calendar = (Calendar) cal.clone();
    }

    public int getPickerIndex() {
        return pickerIndex;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }

}
