/*
 * Wraps another RecyclerView adapter and inserts titled header rows into its list, translating
 * between the flat positions RecyclerView sees and the wrapped adapter's inner positions.
 * setSections stores each header under its flat position in a SparseArray, and toInnerPosition and
 * toFlatPosition count the headers before a position to convert it. Header rows use view type 0
 * and wrapped types are shifted up by one, so onCreateViewHolder can tell them apart. A data
 * observer forwards the wrapped adapter's changes, and the grid span lookup makes each header fill
 * a whole row.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView.Adapter wrappedAdapter;
    private SparseArray<Section> sections = new SparseArray<Section>();
    private int headerLayoutId;
    private int headerTextId;
    private LayoutInflater inflater;
    private final Context context;
    private RecyclerView recyclerView;
    /**
     * Cleared whenever the wrapped adapter reports no items, which makes getItemCount return 0 so
     * the headers disappear along with the items.
     */
    private boolean headerVisible = true;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view, int headerTitleId){
            super(view);
            titleView = (TextView)view.findViewById(headerTitleId);
        }
    }

    public static class Section {
        CharSequence title;
        int position;
        /**
         * Place of the header in the combined list: its inner position plus the number of headers
         * sorted before it.
         */
        int flatPosition;

        public Section(int position, CharSequence title){
            this.position = position;
            this.title = title;
        }
    }

    public SectionedAdapter(Context ctx, int headerLayoutId, int headerTitleId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter){
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTitleId;
        this.wrappedAdapter = baseAdapter;
        this.context = ctx;
        this.recyclerView = recyclerView;

        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged() {
                headerVisible = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                headerVisible = wrappedAdapter.getItemCount() > 0;
                for (int i = positionStart; i < positionStart + itemCount; i++)
                    SectionedAdapter.this.notifyItemChanged(toFlatPosition(i));
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                headerVisible = wrappedAdapter.getItemCount() > 0;
                // Inserts and removals shift the flat position of every later row, so the whole
                // list is refreshed instead of mapping the range.
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                headerVisible = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

        });

        // The RecyclerView must already have a GridLayoutManager set before construction, or this
        // cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * SparseArray keeps its keys sorted, so the loop counts headers at or before the given flat
     * position and subtracts them. With headers at inner 0 and 3 (flat 0 and 4), flat 5 passes
     * both and maps to inner 3; header positions give -1.
     */
    public int toInnerPosition(int flatPosition) {
        if (isHeaderPosition(flatPosition))
            return -1;
        int sectionsBefore = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).flatPosition > flatPosition)
                break;
            sectionsBefore--;
        }
        return flatPosition + sectionsBefore;
    }

    /**
     * Adds one for each header whose inner position is at or below the given one: with headers at
     * inner 0 and 3, inner 3 becomes 3 + 2 = 5.
     */
    private int toFlatPosition(int innerPosition) {
        int flat = innerPosition;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position > innerPosition)
                break;
            flat++;
        }
        return flat;
    }

    public void setSections(Section[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator() {
            public int comparePositions(Section o, Section o1) {
                return (o.position == o1.position ? 0 : (o.position < o1.position ? -1 : 1));
            }

			@Override
			public int compare(Object o, Object o1) {
				return comparePositions((Section) o, (Section) o1);
			}
        });

        int offset = 0;

        for (Section section : sections) {
            // offset counts the headers already placed, so sections at inner 0 and 3 get flat
            // positions 0 and 4.
            section.flatPosition = section.position + offset;
            this.sections.append(section.flatPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public boolean isHeaderPosition(int position) {

        return sections.get(position) != null;
    }

    @Override
    public int getItemCount() {
        if(headerVisible) {
            return wrappedAdapter.getItemCount() + sections.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index; other rows reuse the
        // wrapped adapter's id for their inner position.
        return isHeaderPosition(position)? Integer.MAX_VALUE - sections.indexOfKey(position) : wrappedAdapter.getItemId(toInnerPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : wrappedAdapter.getItemViewType(toInnerPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(isHeaderPosition(position)) {
            ((HeaderViewHolder)holder).titleView.setText(sections.get(position).title);
        }
        else {
            wrappedAdapter.onBindViewHolder(holder, toInnerPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if(type == 0) {
            View view = LayoutInflater.from(this.context).inflate(headerLayoutId, parent, false);
            return new HeaderViewHolder(view, headerTextId);
        }
        else {
            // The type is shifted back down by one, matching getItemViewType.
            return wrappedAdapter.onCreateViewHolder(parent, type -1);
        }
    }

}
