/*
 * Binds each row of a start-work cursor into a card showing the start and stop times, a day header
 * and a pending-sync notice. Rows are read by column index: 0 is the row id passed to the
 * StartWorkRepository checks, 2 is the start time and 6 is the stop time, both parsed by
 * DateUtils2. The day header depends on the previous row, so isSameDayAsPrevious steps the shared
 * cursor back one row and returns it to the bound row before binding continues. Formats and
 * repositories are fetched once in the constructor and reused for every bind.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.StartWorkRepository;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartWorkAdapter extends CursorRecyclerAdapter {
    private CustomerRepository customerRepository;
    private StartWorkRepository workStateChecker;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat longDateFormat;
    private Context context;
    private SimpleDateFormat timeFormat;
    private CheckInLocationStore checkInLocationStore;

    public StartWorkAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        customerRepository = CustomerRepository.getInstance(context);
        workStateChecker = StartWorkRepository.getInstance(context);
        checkInLocationStore = CheckInLocationStore.getInstance(context);
        // Three formats come from AppUtils for this context: time for same-day shifts, date for
        // the day header, and date-time for shifts that span two days.
        timeFormat = AppUtils.getTimeFormat(context);
        dateFormat = AppUtils.getDateFormat(context);
        longDateFormat = AppUtils.getDateTimeFormat(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public StartWorkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_start_works, parent, false);
        return new StartWorkViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindStartWork((StartWorkViewHolder) holder, cursor);
    }

    public void bindStartWork(StartWorkViewHolder holder, Cursor cursor) {
        // The trailing " - " joins start and stop into one range on screen; an unparsable start
        // clears the text instead.
        Date startTime = DateUtils2.parseDate(cursor.getString(2));
        if (startTime != null) {
            holder.startWorkTimeText.setText(timeFormat.format(startTime) + " - ");
        } else {
            holder.startWorkTimeText.setText("");
        }
        Date stopTime = DateUtils2.parseDate(cursor.getString(6));
        holder.stopWorkTimeText.setText(stopTime != null ? timeFormat.format(stopTime)
                : " ");
        // Replaces the time-only text when both ends exist on different days. For example, a start
        // at 22:00 and a stop at 02:00 the next day are both shown with their full dates.
        if(startTime!=null && stopTime!=null && !AppUtils.isSameDay(startTime,stopTime)){
            holder.startWorkTimeText.setText(longDateFormat.format(startTime) + " - ");
            holder.stopWorkTimeText.setText(longDateFormat.format(stopTime));
        }
        // The header appears only on the first row of each day. The first cursor row always gets
        // one because isSameDayAsPrevious returns false at position 0, and rows without a start
        // time never get one.
        if (startTime == null || isSameDayAsPrevious(cursor)) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            StringBuffer dayTitle = new StringBuffer();
            if (DateUtils.isToday(startTime.getTime())) {
                dayTitle.append("Today, ");
            }
            dayTitle.append(new StringBuffer(dateFormat
                    .format(startTime)));
            holder.dateText.setText(dayTitle.toString());
            holder.dateText.setVisibility(View.VISIBLE);
        }

        String nowDate = in.dorsanex.common.DateUtils2.now();
        // The icon marks rows that need sync. The first matching check sets the notice, so a row
        // missing both its start and its stop reports only the missing start.
        if (workStateChecker.needsSync(nowDate, cursor.getLong(0))) {
            holder.syncPendingIcon.setVisibility(View.VISIBLE);
            if (workStateChecker.hasUnfinishedStart(cursor.getLong(0))) {
                holder.startWorkText.setVisibility(View.VISIBLE);
                holder.startWorkText.setText("Start work time is missing");
            } else if (workStateChecker.hasUnfinishedStop(cursor.getLong(0))) {
                holder.startWorkText.setVisibility(View.VISIBLE);
                holder.startWorkText.setText("Stop work time is missing");
            } else if (workStateChecker.canFinalize(cursor.getLong(0))) {
                holder.startWorkText.setVisibility(View.VISIBLE);
                holder.startWorkText.setText("Waiting for the location to be captured");
            } else {
                holder.startWorkText.setVisibility(View.GONE);
            }

        } else {
            holder.syncPendingIcon.setVisibility(View.GONE);
            holder.startWorkText.setVisibility(View.GONE);
        }
    }

    public class StartWorkViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView startWorkTimeText;
        private TextView stopWorkTimeText;
        private TextView dateText;
        private ImageView syncPendingIcon;
        private TextView startWorkText;

        public StartWorkViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            startWorkTimeText = (TextView) itemView.findViewById(R.id.startWorkTimeTv);
            stopWorkTimeText = (TextView) itemView.findViewById(R.id.stopWorkTimeTv);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            syncPendingIcon = (ImageView) itemView.findViewById(R.id.syncPending);
            startWorkText = (TextView) itemView.findViewById(R.id.startWork);
        }
    }

    /**
     * Compares this row's start time with the previous row's start time. The cursor position is
     * restored before returning because bindStartWork keeps reading the current row (column 0)
     * afterwards; leaving it moved would bind the sync state of the wrong row.
     */
    public boolean isSameDayAsPrevious(Cursor cursor) {
        int currentCursorPosition = cursor.getPosition();
        if (currentCursorPosition <= 0) {
            return false;
        }

        Date actualTimestamp = DateUtils2.parseDate(cursor.getString(2));
        cursor.moveToPrevious();
        Date previousTimestamp = DateUtils2.parseDate(cursor.getString(
                2));
        cursor.moveToPosition(currentCursorPosition);
        return AppUtils.isSameDay(actualTimestamp, previousTimestamp);
    }
}
