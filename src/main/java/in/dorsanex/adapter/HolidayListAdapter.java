/*
 * Binds holiday rows from a cursor into list items showing a formatted date, prefixed with "Today,
 * " when it falls on the current day, and an optional description; taps on an item are passed to
 * the public listener with the item's adapter position.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HolidayListAdapter extends CursorRecyclerAdapter {
    private final SimpleDateFormat dateFormat;
    private Context context;
    public OnItemClickListener listener;

    public class HolidayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView timeView;
	    public TextView titleView;
	    public TextView descriptionView;
        public LinearLayout holidayItem;

        public HolidayViewHolder(View itemView) {
            super(itemView);

	        timeView = (TextView) itemView.findViewById(R.id.timeTextView);
	        titleView = (TextView) itemView.findViewById(R.id.titleTextView);
	        descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
	        holidayItem = (LinearLayout) itemView.findViewById(R.id.holidaysItem);
            holidayItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored; the position is read at tap time, so it
            // matches the item's current place.
            if (listener != null) {
                int position = getAdapterPosition();
                listener.onItemClick(v, position);
            }
        }
    }

    public HolidayListAdapter(Context ctx, Cursor c) {
        super(ctx,c);
        dateFormat = AppUtils.getDateFormat(ctx);
        this.context = ctx;
    }

    public HolidayViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_holiday, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new HolidayViewHolder(view);
    }
	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindHoliday((HolidayViewHolder) holder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Reads column 3 as a date string parsed by DateUtils2 and column 2 as the description; the
     * cursor must already point at the row being bound.
     */
    public void bindHoliday(HolidayViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        String timestamp = cursor.getString(3);
        Date timeStamp = DateUtils2.parseDate(timestamp);
        StringBuffer timeLabel = new StringBuffer();
        // DateUtils.isToday checks against the device's current day, so a holiday today reads as
        // "Today, " followed by the formatted date.
        if (DateUtils.isToday(timeStamp.getTime())) {
	        timeLabel.append("Today, ");
        }
        StringBuffer dateTime = timeLabel.append(new StringBuffer(dateFormat.format(timeStamp)));
        holder.timeView.setText(dateTime.toString());
        holder.timeView.setVisibility(View.VISIBLE);

	    String description = cursor.getString(2);
	    holder.descriptionView.setText(description);
        // The description view is hidden when AppUtils.hasText rejects the text, so rows without a
        // description take no space.
        holder.descriptionView.setVisibility(AppUtils.hasText(description) ? View.VISIBLE: View.GONE);
    }
}
