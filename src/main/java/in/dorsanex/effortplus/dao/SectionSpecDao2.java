/*
 * Reads and writes rows of the section_specs table and turns cursor rows into SectionSpec2
 * objects. Reads use CacheManager's getCache and writes use getCacheAlternate. save inserts a
 * spec, and when a row with that id already exists it overwrites the row only if the stored copy
 * has no server modification time or an older one. The two orientation methods set the
 * section_orientation_horizontal flag, one for a single spec and the other for a set worked out
 * from the section field specs.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class SectionSpecDao2 {
	private Context context;
	private static SectionSpecDao2 instance = null;


	private SectionSpecDao2(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept and later ones are ignored. The null check is
	 * synchronized.
	 */
	public static synchronized SectionSpecDao2 getInstance(Context context) {
		if (instance == null) {
			instance = new SectionSpecDao2(context);
		}
		return instance;
	}

	public SectionSpec2 findById(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		SectionSpec2 sectionSpec = null;
		Cursor cursor = null;
		try {
			cursor = database.query("section_specs", EffortProvider.SECTION_SPEC_COLUMNS.columns,
					"_id" + " = " + id,
					null, null, null, null);
			// Returns null when no row has this id.
			if (cursor.moveToNext()) {
				sectionSpec = new SectionSpec2();
				sectionSpec.readFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sectionSpec;
	}


	public synchronized void setHorizontalOrientation(long sectionSpecId, boolean status) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		// The flag is stored as the text 'true' or 'false'.
		values.put("section_orientation_horizontal", String.valueOf(status));
		database.update("section_specs", values,
				"_id" + " = " + sectionSpecId, null);
	}

    public synchronized void save(SectionSpec2 sectionSpec) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = sectionSpec.toContentValues(null);
        long id = database.insertWithConflict("section_specs", null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // A result of -1, or an id other than the spec's own, means the spec was not freshly
        // inserted under its id, so the conditional update below is tried.
        if (id == -1 || !AppUtils.areEqual(sectionSpec.getId(), id)) {
            String whereClause = "";
            // Without a server modification time no extra condition is added, and the update
            // overwrites the row regardless of its age.
            if (sectionSpec.getServerModificationTime() != null) {
                String formattedDate = DateUtils2
                        .formatDate(sectionSpec
                                .getServerModificationTime());
                // only overwrite rows that are older than the incoming spec
                if (!TextUtils.isEmpty(formattedDate)) {
                    // The times are compared as formatted text, so the stored values must share
                    // the DateUtils2 format for this ordering to hold.
                    whereClause = " AND  (("
                            + "server_modification_time"
                            + " IS NOT NULL AND "
                            + "server_modification_time" + " < '"
                            + formattedDate + "' ) OR "
                            + "server_modification_time"
                            + " IS NULL)";
                }
            }

            database.update("section_specs", contentValues,
                    "_id" + " = " + sectionSpec.getId() + whereClause, null);

        }
    }

    public synchronized void setOrientationForAll(Boolean status) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		// Sets the flag on every section spec that has more than one field with a type outside the
		// listed set; all other specs keep their value. A null status is written as the text
		// 'null'.
		String sql = "update section_specs set " +
				"section_orientation_horizontal" +"='"+status+ "' where _id IN(\n" +
				"select distinct sfs.section_spec_id from section_field_specs sfs where 1<(select count(*) from section_field_specs" +
				" where section_spec_id = sfs.section_spec_id and type NOT IN (1,8, 2, 16, 9, 10,  14, 7, 25, 15)" +
				"))";
		database.execSql(sql,null);
	}


	public List<SectionSpec2> getByFormId(long formSpecId) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		// Unlike the list methods of SectionFileDao, this returns an empty list when nothing
		// matches, and the specs come sorted by display_order.
		List<SectionSpec2> sectionSpecs = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.query("section_specs", EffortProvider.SECTION_SPEC_COLUMNS.columns,
					"form_spec_id" + " = " + formSpecId,
					null, null, null, "display_order");
			while (cursor.moveToNext()) {
				SectionSpec2 sectionSpec = new SectionSpec2();
				sectionSpec.readFromCursor(cursor);
				sectionSpecs.add(sectionSpec);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sectionSpecs;
	}

}
