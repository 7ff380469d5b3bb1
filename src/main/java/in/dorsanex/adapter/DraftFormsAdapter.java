/*
 * Binds rows of a draft-forms cursor into a RecyclerView list that is grouped by an integer type
 * in column 1. Column 0 holds the local key, column 2 the form name, and column 3 an identifier
 * whose meaning depends on the type. A row shows a section header only when its type differs from
 * the row before it, so the query must order rows by type for each group to get exactly one
 * header. Expanded or collapsed state is kept per type in expandedStates. Tapping a header's
 * toggle flips that type's entry, tells the host through OnExpandToggleListener, and rebinds every
 * row.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.ThemedActivity;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.LinkedHashMap;

public class DraftFormsAdapter extends CursorRecyclerAdapter {
    private SettingsCache settingsCache;
    private Context context;
    /**
     * Receives taps on a row's option layout from DraftFormsViewHolder.onClick; while it is null,
     * taps do nothing.
     */
    public OnDraftItemClickListener listener;
    /**
     * Resolves the customer name shown on type 2 rows, keyed by the identifier column parsed as a
     * long.
     */
    private CustomerRepository customerRepository;
    /**
     * Supplies the title shown on type 3 rows, keyed the same way as customers.
     */
    private CustomEntityDao customEntityRepository;
    /**
     * Maps each row type to "true" while its group is expanded and "false" while collapsed. It
     * lives on the adapter, not the holder, so state survives view recycling and applies to every
     * row of a type at once.
     */
    LinkedHashMap<Long,String> expandedStates= new LinkedHashMap<Long, String>();


    /**
     * The context must also implement ThemedActivity, which the view holder casts to, and
     * OnExpandToggleListener, which the toggle click casts to; otherwise those casts throw
     * ClassCastException.
     */
    public DraftFormsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        settingsCache = SettingsCache.getInstance(context);
        customerRepository = CustomerRepository.getInstance(context);
        customEntityRepository = CustomEntityDao.getInstance(context);
    }

    /**
     * Compares the type column of the current row with the row before it, then moves the cursor
     * back to where it started, so later column reads in bindDraftItem still see this row.
     * Position 0 always starts a new group. Example: types 1, 1, 4 give false, true, false.
     */
    private boolean isSameAsPreviousGroup(Cursor cursor) {
        int currentPos = cursor.getPosition();
        if (currentPos <= 0) {
            return false;
        }
        int typeForCurrentPos = cursor.getInt(1);
        cursor.moveToPrevious();
        int typeForPrevPos = cursor.getInt(1);
        cursor.moveToPosition(currentPos);
        return typeForCurrentPos == typeForPrevPos;
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
     */
    public DraftFormsViewHolder createDraftFormsViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drafts_forms, parent, false);
        return new DraftFormsViewHolder(view);
    }

    /**
     * bindDraftItem reads columns without moving the cursor, so it needs the cursor already
     * positioned on this row. The cast holds because onCreateViewHolder only creates
     * DraftFormsViewHolder.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        DraftFormsViewHolder draftFormsViewHolder = (DraftFormsViewHolder) holder;
        bindDraftItem(draftFormsViewHolder, cursor);
    }

    public void setItemClickListener(OnDraftItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the row body first, then the section header, then the toggle listener. Holders are
     * recycled, so each branch sets the visibility of the views it shows or hides rather than
     * relying on the layout defaults.
     */
    public void bindDraftItem(final DraftFormsAdapter.DraftFormsViewHolder holder, Cursor cursor) {
        final int type = cursor.getInt(1);
        String formName = cursor.getString(2);
        long localPk = cursor.getLong(0);
        String formIdentifier = cursor.getString(3);

        // Puts the draft's local key on the option layout, so code handling the tapped view can
        // tell which draft it was.
        holder.optionLayout.setTag(R.id.draft_form_item_id, localPk);
        holder.titleText.setText(formName);
        holder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
        holder.optionLayout.setVisibility(View.VISIBLE);

        // Seeds every group as expanded only while the map is empty, which means on the first
        // bind; later binds keep toggled values.
        if(expandedStates.size()==0){
            expandedStates.put(1L,"true");
            expandedStates.put(4L,"true");
            expandedStates.put(2L,"true");
            expandedStates.put(3L,"true");
        }

        // Type 1 and type 4 rows show the identifier as text, type 2 resolves it as a customer
        // local id, and type 3 resolves it as a custom entity id. Any other type skips the switch,
        // leaving details as the holder last had them.
        switch (type) {
            case 1:
                // Shows details only when this type's state is "true". The lookup relies on the
                // type being one of the keys seeded above.
                if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                    holder.typeImage.setVisibility(View.VISIBLE);
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeImage.setImageResource(R.drawable.ic_work);
                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // A null or empty identifier hides the identifier line instead of showing a
                    // bare label.
                    if (TextUtils.isEmpty(formIdentifier)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("form identifier: " + formIdentifier);
                    }
                }else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    AppUtils.getDateFormat(context);

                    holder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // For this type, the identifier column is a customer local id; it is stored on
                    // the option layout next to the draft key.
                    holder.optionLayout.setTag(R.id.draft_form_customer_local_id, Long.valueOf(formIdentifier));
                    String custname = customerRepository.getCustomerName(Long.valueOf(formIdentifier));
                    // An empty or missing customer name hides the line.
                    if (TextUtils.isEmpty(custname)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("cust name: " + custname);
                    }
                }else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 3:
                if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    AppUtils.getDateFormat(context);

                    holder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // Here the identifier is a custom entity local id, tagged under the same key
                    // as customer ids.
                    holder.optionLayout.setTag(R.id.draft_form_customer_local_id, Long.valueOf(formIdentifier));
                    String cusentitynamelocalid = customEntityRepository.getTitle(Long.valueOf(formIdentifier));
                    if (TextUtils.isEmpty(cusentitynamelocalid)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("customEntity: " + cusentitynamelocalid);
                    }
                }else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 4:
                if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                    holder.nextImage.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);

                    // Type 4 gets the draft icon instead of the form icon that was set before the
                    // switch.
                    holder.typeImage.setImageResource(R.drawable.ic_draft);
                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);

                    if (TextUtils.isEmpty(formIdentifier)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("form identifier: " + formIdentifier);
                    }
                }else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
        }

        /**
         * Hide section title view if same as previous
         */
        if (isSameAsPreviousGroup(cursor)) {
            // Rows after the first in a group hide both the header and its toggle, so only one
            // toggle per group is tappable.
            holder.sectionTitle.setVisibility(View.GONE);
            holder.collapseExpandImage.setVisibility(View.GONE);
        } else if (type == 1) {
            // The first row of the type 1 group shows the header and stores its own position on
            // the toggle as an Integer, which the click handler later passes to onExpandToggled.
            holder.sectionTitle.setVisibility(View.VISIBLE);
            holder.collapseExpandImage.setVisibility(View.VISIBLE);
            holder.sectionTitle.setText("Work action forms");
            holder.collapseExpandImage.setTag(cursor.getPosition());

            // The icon follows the stored state: the expand icon while open, the collapse icon
            // while closed.
            if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
            }else{
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);
            }
        } else if (type == 4) {
            holder.sectionTitle.setVisibility(View.VISIBLE);
            holder.collapseExpandImage.setVisibility(View.VISIBLE);
            holder.sectionTitle.setText("Forms");
            holder.collapseExpandImage.setTag(cursor.getPosition());

            if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
            }else{
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);
            }
        }else if (type == 2) {
            holder.sectionTitle.setVisibility(View.VISIBLE);
            holder.collapseExpandImage.setVisibility(View.VISIBLE);
            holder.sectionTitle.setText("Activity forms");
            holder.collapseExpandImage.setTag(cursor.getPosition());

            if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
            }else{
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);
            }
        }else if (type == 3) {
            holder.sectionTitle.setVisibility(View.VISIBLE);
            holder.collapseExpandImage.setVisibility(View.VISIBLE);
            holder.sectionTitle.setText("Custom entity activity forms");
            holder.collapseExpandImage.setTag(cursor.getPosition());

            if(expandedStates!=null && expandedStates.size()>0 && expandedStates.get((long) type).equals("true")) {
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);
            }else{
                holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);
            }
        }

        // Reports the position stored at bind to the host before changing anything. It then
        // decides the new state from whether this row's details are on screen: a visible group
        // collapses and a hidden one expands. notifyDataSetChanged rebinds every row, so all rows
        // of the type pick up the new state.
        holder.collapseExpandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnExpandToggleListener) context).onExpandToggled((Integer) holder.collapseExpandImage.getTag());

                // isShown is true only while detailsLayout and all its ancestors are visible and
                // attached to a window.
                if (holder.detailsLayout.isShown()) {
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setTag(type);

                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);

                    // Bind checks compare against "true", so this "false" makes every row of the
                    // type render collapsed.
                    expandedStates.put((long) type, "false");
                } else {
                    holder.collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);

                    expandedStates.put((long) type, "true");
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * There is only one row layout, so viewType is passed along but not used.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDraftFormsViewHolder(parent, viewType);
    }

    public interface OnDraftItemClickListener {

        public void onItemClick(View view, int position);
    }
    /**
     * Implemented by the constructor's context; it receives the header row's adapter position as
     * it was when the row was bound.
     */
    public interface OnExpandToggleListener {
        public void onExpandToggled(int position);
    }
    /**
     * Inner, not static, so it can read the adapter's context and listener. It applies the host's
     * custom theme to the header title and toggle icon when created.
     */
    public class DraftFormsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView sectionTitle;
        private final LinearLayout optionLayout;
        private final TextView titleText;
        private final TextView formIdentifierText;
        private final ImageView nextImage;
        private final ImageView typeImage;
        private final LinearLayout parentLayout;
        private final ImageView collapseExpandImage;
        private LinearLayout detailsLayout;

        public DraftFormsViewHolder(View view) {
            super(view);
            sectionTitle = (TextView) view.findViewById(R.id.sectionTitle);
            ((ThemedActivity) context).setCustomTheme(sectionTitle);
            typeImage = (ImageView) view.findViewById(R.id.typeImageView);
            nextImage = (ImageView) view.findViewById(R.id.nextImageView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            formIdentifierText = (TextView) view.findViewById(R.id.formIdentifierTextView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            optionLayout = (LinearLayout) view.findViewById(R.id.draftFormsOptionLayout);
            collapseExpandImage = (ImageView) view.findViewById(R.id.collapseExpandWorkdetailsImg);
            ((ThemedActivity) context).setCustomTheme(collapseExpandImage);

            // Only the option layout forwards taps to the listener; the toggle gets its own
            // listener in each bind.
            optionLayout.setOnClickListener(this);
            detailsLayout = (LinearLayout) view.findViewById(R.id.details);
        }

        /**
         * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
         * or data is pending layout; the value is passed through as is.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
