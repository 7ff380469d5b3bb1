/*
 * Manages work_attachment_specs, the links from a work spec to the form specs attached to it. It
 * lists the current attachable form specs of a work spec, saves links with an insert or an update,
 * and deletes all links or the links of given work specs. Reads use getCache and writes use
 * getCacheAlternate, and the single instance keeps the first Context it was given.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.WorkAttachmentSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkAttachmentDao {

    private static WorkAttachmentDao instance;
    private Context context;

    private WorkAttachmentDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkAttachmentDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkAttachmentDao(context);
        }
        return instance;
    }


    /**
     * The LEFT JOIN keeps an fs row only when no form_specs row with the same unique_id has a
     * larger _id, so only the newest version of each attached spec is considered. If that version
     * is withdrawn or system-defined, the attachment is left out, and no older version takes its
     * place. Returns null when nothing qualifies.
     */
    public List<FormSpec> getAttachmentsByWorkSpecId(long id) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FormSpec> workAttachmentsList = null;
        Cursor cursor = null;
        try {
            // Latest non-withdrawn, non-system form spec per attachment of the given work spec
            cursor = db.rawQuery("SELECT * FROM form_specs fs join work_attachment_specs ws on fs.unique_id=ws.form_spec_unique_id "
                    + " LEFT JOIN form_specs fs2 ON ws.form_spec_unique_id = fs2.unique_id AND fs._id < fs2._id"
                    + " WHERE ( fs2._id IS NULL AND fs.withdrawn='false'"
                    + " AND (fs.is_system_defined != 1 OR fs.is_system_defined IS NULL))"
                    + " and ws.work_spec_id=" + id, null);

            if (cursor.getCount() > 0) {
                workAttachmentsList = new ArrayList<FormSpec>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormSpec formSpecDto = new FormSpec();
                formSpecDto.fillFromCursor(cursor);
                workAttachmentsList.add(formSpecDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAttachmentsList;
    }


    /**
     * Removes every attachment link, for all work specs.
     */
    public void deleteAll() {
        CacheManager.getInstance(context).getCacheAlternate().delete("work_attachment_specs", null, null);
    }

    public synchronized void save(WorkAttachmentSpec workAttachmentDto) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues attachmentsSpecContentValues = workAttachmentDto.toContentValues(null);
        long id = db.insertWithConflict("work_attachment_specs", null, attachmentsSpecContentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The insert is ignored on conflict, so update the existing row instead
        if (id == -1 || (workAttachmentDto.getLocalId() != null && !AppUtils.areEqual(workAttachmentDto.getLocalId(), id)))
            db.update("work_attachment_specs", attachmentsSpecContentValues, "_id = " + workAttachmentDto.getLocalId(), null);
    }

    /**
     * ids is placed into the IN list as given, so it must be comma-separated numbers. For example,
     * "3,7" removes the links of work specs 3 and 7.
     */
    public void deleteByWorkSpecIds(String ids) {
        CacheManager.getInstance(context).getCacheAlternate().delete("work_attachment_specs", "work_spec_id IN (" + ids + ")", null);
    }

}
