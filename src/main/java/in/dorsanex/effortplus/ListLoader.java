/*
 * Supplies the country names held by CountryStore as the options of a select-type form field,
 * reaching the store through the application context.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.CountryStore;

import java.util.List;

public class ListLoader extends SelectInputHelper {

    public ListLoader(Context context, FormHost viewContext, FormItem
            formItem) {
        super(context, viewContext, formItem);
    }

    @Override
    protected List<String> loadOptions() {
        return CountryStore.getInstance(context.getApplicationContext()).getCountryNames();
    }
}
