/*
 * Input helper for fields with no widget: createView returns null, so the inherited bind and
 * handleChange return at once.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.view.View;

public class EmptyInputHelper extends InputHelper {

    public EmptyInputHelper(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    @Override
    public View createView() {
        return null;
    }

}
