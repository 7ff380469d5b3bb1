/*
 * Binds customer activity rows from a cursor into list items that show either a primary entry or a
 * secondary entry for a completed activity, chosen per row by the cursor's third column. The first
 * column holds a combined id from which a server activity id is recovered by subtracting an offset
 * for each kind, and the second column is the title. For secondary rows the completed activity
 * record, its form's remote creation time and the form status are fetched through the DAO
 * singletons created in the constructor. The view holder themes its views through the hosting
 * ThemedActivity and reports taps on the route item to the public listener with the adapter
 * position.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.ThemedActivity;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.model.ActivityRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomerActivityAdapter extends CursorRecyclerAdapter {
    private final SimpleDateFormat dateFormat;
    /**
     * Also used by the view holder, which casts it to ThemedActivity, so the adapter must be built
     * with such an activity as its context.
     */
    private Context context;
    /**
     * Set directly by callers; when it is null, taps on the route item are ignored.
     */
    public OnItemClickListener listener;
    private AssignedRouteStore assignedRouteStore;
    private CompletedActivityDao activityRepo;
    private ActivitySpecDao activitySpecDao;
    private FormDao formDao;

    public class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout routeItem;
        public TextView titleView;
        public TextView countView;

        public TextView secondaryTitleView;
        public TextView secondaryTimeView;
        public TextView timeView;
        public ImageView imageView;
        public LinearLayout primaryItem;
        public LinearLayout secondaryItem;
        public ActivityViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.customerActivityTitle);
            timeView = (TextView) itemView.findViewById(R.id.timeSubTextView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            primaryItem = (LinearLayout) itemView.findViewById(R.id.activityItem1);
            secondaryItem = (LinearLayout) itemView.findViewById(R.id.activityItem2);
            primaryItem = (LinearLayout) itemView.findViewById(R.id.activityItem1);
            secondaryItem = (LinearLayout) itemView.findViewById(R.id.activityItem2);

            ((ThemedActivity) context).applyTextColor(titleView);
            ((ThemedActivity) context).applyTextColor(timeView);

            // Both item backgrounds must be LayerDrawables holding GradientDrawable layers with
            // these ids, or the casts fail; the secondary border is themed with true and the
            // primary border with false.
            LayerDrawable bg = (LayerDrawable) secondaryItem.getBackground();
            GradientDrawable border = (GradientDrawable) bg.findDrawableByLayerId(R.id.rout_plan_completed_activity_button_border);
            ((ThemedActivity) context).applyStrokeColor(border, true);

            LayerDrawable bgPRimary = (LayerDrawable) primaryItem.getBackground();
            GradientDrawable borderPrimary = (GradientDrawable) bgPRimary.findDrawableByLayerId(R.id.customer_activity_button_border);
            ((ThemedActivity) context).applyStrokeColor(borderPrimary, false);

            ((ThemedActivity) context).tintIconColor(imageView);

            /**
             * Route Activity
             */
            secondaryTitleView = (TextView) itemView.findViewById(R.id.customerActivityTitle1);
            secondaryTimeView = (TextView) itemView.findViewById(R.id.timeSubTextView1);
            countView = (TextView) itemView.findViewById(R.id.countActivities);
            routeItem = (LinearLayout) itemView.findViewById(R.id.routeActivityItem);
            // Only the route item gets this listener; the primary and secondary items are not made
            // clickable here.
            routeItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at tap time, so it reflects the item's current place after
                // any inserts or removals.
                int position = getAdapterPosition();
                listener.onItemClick(v, position);
            }
        }
    }

    /**
     * The DAO singletons and the date format are fetched once here and reused for every bound row.
     */
    public CustomerActivityAdapter(Context ctx, Cursor c) {
        super(ctx,c);
        assignedRouteStore = AssignedRouteStore.getInstance(ctx);
        activityRepo = CompletedActivityDao.getInstance(ctx);
        activitySpecDao = ActivitySpecDao.getInstance(ctx);
        formDao = FormDao.getInstance(ctx);
        dateFormat = AppUtils.getDateFormat(ctx);
        this.context = ctx;
    }

    public ActivityViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_activity, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new ActivityViewHolder(view);
    }
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindActivity((ActivityViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Reads columns 0 (combined id), 1 (title) and 2 (kind) from the cursor, which must already be
     * moved to the row being bound.
     */
    public void bindActivity(ActivityViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");

        int viewType = cursor.getInt(2);
        Long serverActivityId;
	    Long activityRecordId = cursor.getLong(0);
	    String title = cursor.getString(1);
        // Kind 1 shows the primary item and hides the secondary one; any other value takes the
        // secondary branch. For example a combined id of 1000000042 with kind 1 gives server id
        // 42, and 2000000042 with kind 2 also gives 42.
        if(viewType ==1) {
            serverActivityId = activityRecordId - 1000000000L;
	        holder.titleView.setText(title);
            holder.primaryItem.setVisibility(View.VISIBLE);
            holder.secondaryItem.setVisibility(View.GONE);
        } else {
            serverActivityId = activityRecordId - 2000000000L;
            ActivityRecord r = activityRepo.findById(serverActivityId);
            holder.secondaryTitleView.setText(title);
            // Without an activity record or a form id, the time and status views are cleared.
            if(r != null && r.getFormId() !=null) {
                Long formrecordid = r.getFormId();
                // The form's remote creation time comes back as a string, is parsed by DateUtils2
                // and is re-rendered with the app's date format.
                String timestamp = formDao.getRemoteCreationTimeString(formrecordid);
                Date timeStamp = DateUtils2.parseDate(timestamp);
                StringBuffer dateTime = new StringBuffer(dateFormat.format(timeStamp));
                holder.secondaryTimeView.setText(dateTime);

                String status = formDao.getStatus(formrecordid.longValue());
                // A null or empty status is shown as an empty string.
                holder.countView.setText(TextUtils.isEmpty(status) ? "" : status);
            } else {
                holder.secondaryTimeView.setText("");
                holder.countView.setText("");
            }
            holder.primaryItem.setVisibility(View.GONE);
            holder.secondaryItem.setVisibility(View.VISIBLE);
        }

        // All three items carry the same server id under the activity_item_id key, so a click
        // handler can read it from whichever view was tapped.
        holder.secondaryItem.setTag(R.id.activity_item_id, serverActivityId);
        holder.primaryItem.setTag(R.id.activity_item_id, serverActivityId);
        holder.routeItem.setTag(R.id.activity_item_id, serverActivityId);
    }

}
