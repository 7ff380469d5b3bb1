package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row, the row's _id as the stable item id.
 * Subclasses bind a row in bindViewHolder with the cursor already moved to it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    private Cursor cursor;
    private boolean dataValid;
    private int rowIdColumn;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return dataValid && cursor != null && cursor.moveToPosition(position) && rowIdColumn >= 0 ? cursor.getLong(rowIdColumn) : RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindViewHolder(holder, cursor);
    }

    /** Replaces the cursor and closes the old one. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }

    /** Replaces the cursor and returns the old one, not closed; null when it is the same cursor. */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        if (old != null) {
            old.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
            rowIdColumn = cursor.getColumnIndex("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return old;
    }
}
