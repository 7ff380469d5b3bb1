/*
 * Selection field whose options are customer type names; it stores the chosen type's id as text
 * and maps a stored id back to its name through CustomerTypeDao.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.CustomerTypeDao;

import java.util.List;

public class OptionFieldView extends SelectInputHelper {

    public OptionFieldView(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    @Override
    protected String toStoredValue(String selected) {
        if (TextUtils.isEmpty(selected)) {
            return null;
        }
        // An empty selection stores null; otherwise the looked-up id is turned into a string by
        // concatenation.
        return ""+CustomerTypeDao.getInstance(context.getApplicationContext()).getIdByName(selected);
    }

    @Override
    public String getValue() {
        if (field.hasRemoteValue()) {
            // The stored value must parse as an int, or parseInt throws NumberFormatException.
            return CustomerTypeDao.getInstance(context.getApplicationContext()).getNameById(Integer.parseInt(field.getRemoteValue()));
        }
        return null;
    }

    @Override
    protected List<String> loadOptions() {
        return CustomerTypeDao.getInstance(context.getApplicationContext()).getNames();
    }
}
