/*
 * Shows a cursor of custom entity options as clickable list items, with column 0 as the option id
 * and column 1 as its name. The "formActivityVisibility" setting, read once at construction,
 * decides whether items and the "Activities" header on the first item are shown. Clicks on an item
 * are passed to the OptionClickListener with the holder's adapter position; the option id is kept
 * as a tag on the clicked layout.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.ThemedActivity;
import in.dorsanex.effortplus.dao.SettingsCache;

public class CustomEntityOptionsAdapter extends CursorRecyclerAdapter {

    private Context context;
    public OptionClickListener optionClickListener;
    private SettingsCache preferences;
    /**
     * Read once, so a changed setting takes effect only with a new adapter.
     */
    private final boolean showActivities;

    public CustomEntityOptionsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        preferences = SettingsCache.getInstance(context);
        showActivities = preferences.getBoolean("formActivityVisibility", true);
    }

    /**
     * True for every cursor row after the first.
     */
    private boolean isNotFirst(Cursor cursor){
        return cursor.getPosition() > 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public OptionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_custom_entity_options, parent, false);
        Log.i("TAG", "onBindViewHolder");

        return new OptionViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        OptionViewHolder optionViewHolder = (OptionViewHolder) viewHolder;
        bindOption(optionViewHolder, cursor);
    }

    public void setOptionClickListener(OptionClickListener optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    public interface OptionClickListener {
        public void onOptionClick(View view , int position);
    }


    public void bindOption(OptionViewHolder entityViewHolder, Cursor cursor) {
        cursor.getInt(2);
        String optionName = cursor.getString(1);
        long optionId = cursor.getLong(0);
        // Kept on the clicked layout so a listener can read the option id from the view it
        // receives.
        entityViewHolder.optionLayout.setTag(R.id.customentity_option_item_id, optionId);
        entityViewHolder.titleText.setText(optionName);
        entityViewHolder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
        entityViewHolder.optionLayout.setVisibility(showActivities ? View.VISIBLE : View.GONE);

        // Only the first item shows the section title
        if (isNotFirst(cursor)) {
            entityViewHolder.sectionTitle.setVisibility(View.GONE);
        } else {
            // Hidden first so the header stays hidden when activities are hidden, even on a
            // recycled view that showed it before.
            entityViewHolder.sectionTitle.setVisibility(View.GONE);
            if (showActivities){
                entityViewHolder.sectionTitle.setVisibility(View.VISIBLE);
                entityViewHolder.sectionTitle.setText("Activities");
            }
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        private final LinearLayout parentLayout;
        private final TextView sectionTitle;
        private final ImageView typeImage;
        private final ImageView nextImage;
        private final TextView titleText;
        private final LinearLayout optionLayout;

        /**
         * Casts the adapter's context to ThemedActivity to theme the header, so the adapter must
         * be created with such an activity.
         */
        public OptionViewHolder(View itemView) {
            super(itemView);

            sectionTitle = (TextView)itemView.findViewById(R.id.sectionTitle);
            ((ThemedActivity)context).setCustomTheme(sectionTitle);
            typeImage = (ImageView) itemView.findViewById(R.id.typeImageView);
            nextImage = (ImageView) itemView.findViewById(R.id.nextImageView);
            titleText = (TextView) itemView.findViewById(R.id.titleTextView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            optionLayout = (LinearLayout) itemView.findViewById(R.id.customEntityOptionLayout);
            optionLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(optionClickListener != null){
                // Nothing happens when no listener has been set.
                optionClickListener.onOptionClick(v, getAdapterPosition());
            }
        }
    }
}
