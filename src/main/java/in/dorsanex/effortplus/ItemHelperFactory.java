/*
 * Chooses the ItemHelper subclass from a FormItem's numeric type and builds it with the caller's
 * context, host and container.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

public class ItemHelperFactory {

    public static ItemHelper create(Context context, FormHost hostController,
                                    LinearLayout container, FormItem item) {

        switch (item.getItemType()) {
            case 2:
                return new SectionRenderer(context, hostController, container, item);
            case 1:
            case 4:
            case 7:
                return new FormFieldView(context, hostController, container, item);
            case 3:
                return new GroupField(context, hostController, container, item);
            case 5:
            case 6:
                // Types 5 and 6 are not rendered from the item itself. The FormItem whose view id
                // equals this item's getFormItemViewId is loaded from the host's database and
                // rendered as a section.
                SQLiteDatabase db = hostController.getDatabase();
                FormItem formItem = FormItem.findByViewId(db, item.getFormItemViewId());
                return new SectionRenderer(context, hostController, container, formItem);
            default:
                // Any other type fails at once; for example, type 8 throws "Item helper for type 8
                // is not available."
                throw new RuntimeException("Item helper for type " +
                        item.getItemType() + " is not available.");
        }
    }
}
