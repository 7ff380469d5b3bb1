/*
 * Binds each row of a check-in cursor to a card that shows the customer title, check-in and
 * check-out times, an optional date header, the sync-pending state and an activities link.
 * onCreateViewHolder goes through inflateViewHolder, and bindViewHolder casts the holder and hands
 * it to bindCheckIn, which reads the row by column index: 0 is the check-in id, 2 the check-in
 * time, 6 the check-out time and 14 the customer's local id. The date header appears only where a
 * row's check-in day differs from the row before it. isSameDayAsPrevious checks this by briefly
 * moving the same cursor that bindCheckIn is reading, so it must put the cursor back where it was.
 * The three date formats and both DAOs are fetched once in the constructor and reused for every
 * row.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckInsAdapter extends CursorRecyclerAdapter {
    private Context context;
    private CustomEntityDao customEntityStore;
    private CheckInOutLocationDao checkInStore;
    /**
     * Date-only, time-only and date-time formats from AppUtils, kept for the adapter's lifetime
     * rather than rebuilt on each bind.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat fullFormat;

    public CheckInsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        this.customEntityStore = CustomEntityDao.getInstance(context);
        this.checkInStore = CheckInOutLocationDao.getInstance(context);
        this.dateFormat = AppUtils.getDateFormat(context);
        this.timeFormat = AppUtils.getTimeFormat(context);
        this.fullFormat = AppUtils.getDateTimeFormat(context);
    }

    public CheckInsAdapter.CheckInViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkins, parent, false);
        CheckInsAdapter.CheckInViewHolder viewHolder = new CheckInsAdapter.CheckInViewHolder(view);
        return viewHolder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        CheckInsAdapter.CheckInViewHolder checkInViewHolder = (CheckInsAdapter.CheckInViewHolder)holder;
        bindCheckIn(checkInViewHolder, cursor);
    }

    public void bindCheckIn(CheckInViewHolder holder, Cursor cursor) {
        // Column 14 holds the customer's local id, which CustomEntityDao turns into the title
        // shown on the card.
        long customerLocalId = cursor.getLong(14);
        String title = customEntityStore.getTitle(customerLocalId);
        holder.customerNameTv.setText(title);
        // parseDate may return null; the time view is then blanked so a recycled holder does not
        // keep another row's time.
        Date checkInTime = DateUtils2.parseDate(cursor.getString(2));
        if(checkInTime != null) {
            holder.checkInTimeTv.setText(timeFormat.format(checkInTime));
        } else {
            holder.checkInTimeTv.setText("");
        }
        Date checkOutTime = DateUtils2.parseDate(cursor.getString(6));
        if(checkOutTime != null) {
            // The leading " - " makes the two time views read as one range: check-in, dash,
            // check-out.
            holder.checkOutTimeTv.setText(" - " + timeFormat.format(checkOutTime));
        } else {
            holder.checkOutTimeTv.setText(" ");
        }
        // When both times exist but fall on different days, the time-only text set above is
        // replaced with full date-times so an overnight visit is not shown as two bare times.
        if(checkInTime != null && checkOutTime != null) {
            if(!AppUtils.isSameDay(checkInTime, checkOutTime)) {
                holder.checkInTimeTv.setText(fullFormat.format(checkInTime));
                holder.checkOutTimeTv.setText(" - " + fullFormat.format(checkOutTime));
            }
        }
        // checkInTime is tested first, so isSameDayAsPrevious only runs for rows with a parsed
        // check-in time. Consecutive same-day rows share the header shown on the first of them.
        if (checkInTime == null || isSameDayAsPrevious(cursor)) {
            holder.dateTv.setVisibility(View.GONE);
        } else {
            StringBuffer dateStringBuffer = new StringBuffer();
            // Rows checked in today get a "Today, " prefix in front of the formatted date.
            if(DateUtils.isToday(checkInTime.getTime())){
                dateStringBuffer.append("Today, ");
            }
            StringBuffer stringBuffer = dateStringBuffer.append(new StringBuffer(dateFormat.format(checkInTime)));
            holder.dateTv.setText(stringBuffer.toString());
            holder.dateTv.setVisibility(View.VISIBLE);
        }
        // Only rows with unsynced data show the pending icon. The message names the first missing
        // piece, checked in this order: check-in, check-out, location. The label is hidden when
        // no piece is missing.
        if(checkInStore.isPendingById(cursor.getLong(0))) {
            holder.syncPendingIcon.setVisibility(View.VISIBLE);
            if(checkInStore.isCheckInPendingById(cursor.getLong(0))) {
                holder.customerCheckInTv.setVisibility(View.VISIBLE);
                holder.customerCheckInTv.setText("Check in time is missing ");
            } else if(checkInStore.isCheckOutPendingById(cursor.getLong(0))) {
                holder.customerCheckInTv.setVisibility(View.VISIBLE);
                holder.customerCheckInTv.setText("Check out time is missing ");
            }else if(checkInStore.isLocationPendingById(cursor.getLong(0))) {
                holder.customerCheckInTv.setVisibility(View.VISIBLE);
                holder.customerCheckInTv.setText("Waiting for the location to be captured");
            } else {
                holder.customerCheckInTv.setVisibility(View.GONE);
            }
        } else {
            holder.syncPendingIcon.setVisibility(View.GONE);
            holder.customerCheckInTv.setVisibility(View.GONE);
        }
        // Copied into a final local so the click listener keeps this row's id even after the
        // cursor moves on.
        final Long checkInId = cursor.getLong(0);
        holder.showActivitiesTv.setTextColor(context.getResources().getColor(R.color.dorsanex_primary_color));
        // Each bind sets a new listener, so a recycled holder opens the activities of the row it
        // now shows.
        holder.showActivitiesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, checkInId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Returns false for position 0 and below, so the first row always gets a header. Otherwise it
     * reads column 2 here, steps back one row, reads the same column, then moves back to the saved
     * position. Without that restore, bindCheckIn's later reads of column 0 for the pending checks
     * and the activities link would use the previous row's id.
     */
    public boolean isSameDayAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        if (position <= 0) {
            return false;
        } else {
            Date presentDate = DateUtils2.parseDate(cursor.getString(2));
            cursor.moveToPrevious();
            Date previousDate = DateUtils2.parseDate(cursor.getString(2));
            cursor.moveToPosition(position);
            return AppUtils.isSameDay(presentDate, previousDate);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckInsAdapter.CheckInViewHolder viewHolder = inflateViewHolder(parent, viewType);
        return viewHolder;
    }

    /**
     * Looks up each child view once per inflated card so binding does not search the layout again.
     */
    public class CheckInViewHolder extends RecyclerView.ViewHolder {
        private View cardView;
        private TextView dateTv;
        private TextView customerNameTv;
        private TextView checkInTimeTv;
        private TextView checkOutTimeTv;
        private ImageView syncPendingIcon;
        private TextView showActivitiesTv;
        private TextView customerCheckInTv;

        public CheckInViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view);
            this.dateTv = (TextView) view.findViewById(R.id.dateTextView);
            this.customerNameTv = (TextView) view.findViewById(R.id.customerNameTv);
            this.checkInTimeTv = (TextView) view.findViewById(R.id.checkInTimeTv);
            this.checkOutTimeTv = (TextView) view.findViewById(R.id.checkOutTimeTv);
            this.syncPendingIcon = (ImageView) view.findViewById(R.id.checkInSyncPending);
            this.showActivitiesTv = (TextView) view.findViewById(R.id.showActivitiesTv);
            this.customerCheckInTv = (TextView) view.findViewById(R.id.customerCheckIn);
        }
    }
}
