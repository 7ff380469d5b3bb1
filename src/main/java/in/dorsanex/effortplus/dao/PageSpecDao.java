/*
 * Stores the tabs of a form spec in page_specs as FormTab models, through one shared instance.
 * save inserts or overwrites one tab, deleteByFormSpecId clears all tabs of a spec, and
 * findByFormSpecId reads them back numbered from 0. Writes use getCacheAlternate() under the
 * instance lock, and reads use getCache().
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class PageSpecDao {

    private static PageSpecDao instance;
    private Context context;

    private PageSpecDao(Context context) {
        this.context = context;
    }

    public static synchronized PageSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new PageSpecDao(context);
        }
        return instance;
    }

    public synchronized void deleteByFormSpecId(long formSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        cache.delete("page_specs", "form_spec_id = " + formSpecId, null);
    }

    /**
     * On an ignored insert or a mismatched id, the update matches both _id and form_spec_id. A tab
     * id that is stored under another spec is therefore left alone.
     */
    public synchronized void save(FormTab pageSpec) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = pageSpec.toContentValues(null);
        long id = cache.insertWithConflict("page_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || pageSpec.getId() != null && !AppUtils.areEqual(pageSpec.getId(), id)) {
            cache.update("page_specs", contentValues, "_id = " + pageSpec.getId() + " AND "
                    + "form_spec_id = " + pageSpec.getFormSpecId(), null);
        }
    }

    /**
     * Grouping by page_id collapses rows that share a page into one, and SQLite picks which of
     * them supplies the other columns. An unknown spec gives an empty list, not null.
     */
    public List<FormTab> findByFormSpecId(long formSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<FormTab> models = new ArrayList<FormTab>();
        Cursor cursor = null;
        try {
            cursor = cache.query("page_specs", EffortProvider.PageSpecColumns.ALL_COLUMNS, "form_spec_id = "
                    + formSpecId, null, "page_id", null, "page_id");
            // positions follow the page_id order
            int position = 0;
            while (cursor.moveToNext()) {
                FormTab model = new FormTab();
                model.loadFromCursor(cursor);
                model.setPosition(position);
                models.add(model);
                position++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return models;
    }
}
