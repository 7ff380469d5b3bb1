/*
 * Binds check-in records into cards that show the customer name, check-in and check-out times, a
 * day heading, sync status, and a link to that check-in's forms. Times show only the time of day,
 * but both switch to full date-time when check-in and check-out fall on different days. The day
 * heading appears only on the first row of a day, found by comparing with the previous row's
 * check-in time. When CheckInLocationStore reports an unsynced location for the row, a pending
 * icon appears along with a message for the first matching case: missing check-in, missing
 * check-out, or pending finalization.
 */
package in.dorsanex.adapter;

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

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedFormsActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.common.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckInAdapter extends CursorRecyclerAdapter {


    private Context context;
    private CustomerRepository customerManager;
    private CheckInLocationStore checkInManager;

    /**
     * Taken from AppUtils once, when the adapter is built.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dayFormat;

    public CheckInAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        customerManager = CustomerRepository.getInstance(context);
        checkInManager = CheckInLocationStore.getInstance(context);
        dayFormat = AppUtils.getDateFormat(context);
        timeFormat = AppUtils.getTimeFormat(context);
        dateTimeFormat = AppUtils.getDateTimeFormat(context);
    }

    /**
     * Inflates a check-ins row from the parent's context for onCreateViewHolder.
     */
    public CheckInViewHolder createCheckInViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkins, parent, false);
        return new CheckInViewHolder(v);
    }

    public class CheckInViewHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private TextView dateText;
        private TextView customerNameText;
        private TextView checkInTimeText;
        private TextView checkOutTimeText;
        private ImageView syncPendingIcon;
        private TextView showActivitiesText;
        private TextView customerCheckInText;

        public CheckInViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            customerNameText = (TextView) itemView.findViewById(R.id.customerNameTv);
            checkInTimeText = (TextView) itemView.findViewById(R.id.checkInTimeTv);
            checkOutTimeText = (TextView) itemView.findViewById(R.id.checkOutTimeTv);
            syncPendingIcon = (ImageView) itemView.findViewById(R.id.checkInSyncPending);
            showActivitiesText = (TextView) itemView.findViewById(R.id.showActivitiesTv);
            customerCheckInText = (TextView) itemView.findViewById(R.id.customerCheckIn);


        }

    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindCheckIn((CheckInViewHolder) holder, cursor);
    }

    /**
     * Cursor columns: 0 check-in id, 2 check-in time, 6 check-out time, 14 customer id.
     */
    public void bindCheckIn(final CheckInViewHolder holder, final Cursor cursor) {
        long customerId = cursor.getLong(14);
        final String customerName = customerManager.getCustomerNameById(customerId);
        holder.customerNameText.setText(customerName);

        // A null parse result shows an empty check-in time.
        Date checkInTime = DateUtils2.parseDate(cursor.getString(2));
        if (checkInTime != null) {
            holder.checkInTimeText.setText(timeFormat.format(checkInTime));
        } else {
            holder.checkInTimeText.setText("");
        }
        Date checkOutTime = DateUtils2.parseDate(cursor.getString(6));
        if (checkOutTime != null) {
            holder.checkOutTimeText.setText(" - " + timeFormat.format(checkOutTime));
        } else {
            // With no check-out, only a space follows the check-in time, with no dash.
            holder.checkOutTimeText.setText(" ");
        }
        // check-in and check-out on different days show the full date
        if (checkInTime != null && checkOutTime != null && !AppUtils.isSameDay(checkInTime, checkOutTime)) {
            // For example, check-in at 23:30 Monday and check-out at 00:15 Tuesday replace both
            // time-only texts set above with date-time text.
            holder.checkInTimeText.setText(dateTimeFormat.format(checkInTime));
            holder.checkOutTimeText.setText(" - " + dateTimeFormat.format(checkOutTime));
        }
        // The heading is removed for rows without a check-in time and for later rows of the same
        // day; the short-circuit means isSameDayAsPrevious runs only when checkInTime is non-null.
        if (checkInTime == null || isSameDayAsPrevious(cursor)) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            StringBuffer formattedDate = new StringBuffer();
            // Checked against the device's current day, giving text such as "Today, " followed by
            // the formatted date.
            if (DateUtils.isToday(checkInTime.getTime())) {
                formattedDate.append("Today, ");
            }
            StringBuffer date = formattedDate.append(new StringBuffer(dayFormat.format(checkInTime)));
            holder.dateText.setText(date.toString());
            holder.dateText.setVisibility(View.VISIBLE);
        }
        if (checkInManager.hasUnsyncedLocation(cursor.getLong(0))) {
            holder.syncPendingIcon.setVisibility(View.VISIBLE);
            // The order of these checks decides the message: a missing check-in wins over a
            // missing check-out, and both win over pending finalization.
            if (checkInManager.isPendingCheckIn(cursor.getLong(0))) {
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Check in time is missing ");
            } else if (checkInManager.isPendingCheckOut(cursor.getLong(0))) {
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Check out time is missing ");
            } else if (checkInManager.hasPendingFinalization(cursor.getLong(0))) {
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Waiting for the location to be captured");
            } else {
                holder.customerCheckInText.setVisibility(View.GONE);
            }
        } else {
            holder.syncPendingIcon.setVisibility(View.GONE);
            holder.customerCheckInText.setVisibility(View.GONE);

        }
        // Captured as final for the listener; a new listener is set on every bind, so a recycled
        // holder opens the current row's check-in.
        final Long checkInId = cursor.getLong(0);
        holder.showActivitiesText.setTextColor(context.getResources().getColor(R.color.dorsanex_primary_color));
        holder.showActivitiesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forms screen on its ALL tab for this check-in id.
                Intent intent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, checkInId);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Compares the parsed check-in times of this row and the previous row, then moves back to the
     * saved position so the caller's row is unchanged; row 0 returns false.
     */
    public boolean isSameDayAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        if (position <= 0) {
            return false;
        }
        Date date = DateUtils2.parseDate(cursor.getString(2));
        cursor.moveToPrevious();
        Date previousDate = DateUtils2.parseDate(cursor.getString(2));
        cursor.moveToPosition(position);
        return AppUtils.isSameDay(date, previousDate);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCheckInViewHolder(parent, viewType);
    }


}
