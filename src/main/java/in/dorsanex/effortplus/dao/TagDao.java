/*
 * Reads and writes the local tags table: non-list-item tags, names for a set of ids, upserts, a
 * per-tag selected flag, deletes and the tag bound to an entity. Flag columns such as is_list_item
 * and selected_tag hold the text 'true' or 'false', so queries compare against those strings and
 * writes store String.valueOf of a boolean. getTagNamesForEntity asks CustomerTagRepository for a
 * customer's tag ids and passes them on to getTagNamesByIds as one comma-joined string. Writes are
 * synchronized and use the alternate cache handle, while reads use the regular one.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class TagDao {
    private static TagDao instance;
    private Context context;

    private TagDao(final Context context) {
        this.context = context;
    }


    /**
     * Lazy singleton that keeps the Context from the first call.
     */
    public static synchronized TagDao getInstance(final Context context) {
        if (instance == null) {
            instance = new TagDao(context);
        }
        return instance;
    }

    /**
     * Returns tags whose is_list_item is the text 'false', sorted by name without regard to case.
     * The result is null rather than empty when no row matches, because the list is created only
     * when the count is positive.
     */
    public List<TagDto> getTags() {
        Cursor cursor = null;
        List<TagDto> tags = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("tags", EffortProvider.Tags.ALL_COLUMNS, "is_list_item = 'false'", null, null, null, "UPPER(tag_name) ASC");
            if (cursor.getCount() > 0) {
                tags = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                TagDto tag = new TagDto();
                tag.readCursor(cursor);
                tags.add(tag);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * ids is pasted into the SQL, so it must be a comma-separated list of numeric ids; for example
     * "3,7" gives _id IN (3,7). Names are sorted by tag_name as stored, without the UPPER used in
     * getTags, and the result is null when nothing matches.
     */
    public List<String> getTagNamesByIds(String ids) {
        Cursor cursor = null;
        ArrayList<String> tagNames = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("tags", new String[]{"tag_name"}, "_id IN (" + ids + ")", null, null, null, "tag_name");
            if (cursor.getCount() > 0) {
                tagNames = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                tagNames.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagNames;
    }



    public synchronized void saveTag(TagDto tagDto) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues ct = tagDto.toContentValues(null);
        // The check below treats a result of -1 as a skipped insert, and any other value as the id
        // the new row received.
        long id = database.insertWithConflict("tags", null, ct, SQLiteDatabase.CONFLICT_IGNORE);
        // Row already present (insert ignored or stored under another id): update it instead
        if (id == -1 || tagDto.getTagId() != null && !AppUtils.areEqual(tagDto.getTagId(), id)) {
            // && binds tighter than ||, so this runs when the insert was skipped, or when a
            // non-null tag id differs from the returned row id; for example, tag 5 stored as row 9
            // causes an update of _id = 5.
            database.update("tags", ct, "_id = " + tagDto.getTagId(), null);
        }
    }

    /**
     * Writes the text 'true' or 'false', which is the form isSelected parses back.
     */
    public synchronized void setSelected(Long tagId, boolean isChecked) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        contentValues.put("selected_tag", String.valueOf(isChecked));
        database.update("tags", contentValues, "_id = " + tagId , null);
    }

    /**
     * Boolean.parseBoolean gives true only for the text "true" (in any case), so a null column and
     * a missing row both come back as false.
     */
    public Boolean isSelected(Long tagId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("tags", new String[]{"selected_tag"}, "_id = " + tagId, null, null, null, null);
            if (cursor.moveToNext()) {
                return Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns null when the repository has no tag id list for the entity; otherwise a list such as
     * [4, 9] becomes "4,9" for the IN clause.
     */
    public List<String> getTagNamesForEntity(final Long entityId) {
        List<String> tagNames = null;
        CustomerTagRepository tagManager = CustomerTagRepository.getInstance(context);
        List<Long> tagIds = tagManager.getTagIdsForCustomer(entityId);
        if (tagIds != null) {
            tagNames = getTagNamesByIds(TextUtils.join(",", tagIds));
        }
        return tagNames;
    }

    public synchronized void deleteTag(final Long tagId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("tags", "_id = " + tagId, (String[]) null);
    }

    /**
     * If several rows share the entity id, each pass of the loop replaces tagDto, so the last row
     * in cursor order wins; the result is null when no row matches.
     */
    public TagDto getTagForEntity(Long entityId) {
        TagDto tagDto = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("tags", EffortProvider.Tags.ALL_COLUMNS, "entity_id = " + entityId, null, null, null, null);
            while (cursor.moveToNext()) {
                tagDto = new TagDto();
                tagDto.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagDto;
     }


}
