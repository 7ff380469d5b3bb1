/*
 * Binds cursor rows into a calendar agenda: each row gets a title, an icon chosen by the type code
 * in column 1, and date and day headings. The headings appear only on the first row of a date,
 * found by comparing with the previous row. The separator bar appears only after the last row of a
 * date, found by comparing with the next row. Both checks work only when rows of the same date are
 * next to each other in the cursor. Clicks pass the item view and adapter position to a listener
 * set through setOnItemClickListener.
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
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.common.DateUtils2;

import java.util.Date;

public class CalendarAdapter extends CursorRecyclerAdapter {


    private Context context;
    /**
     * Assigned when each holder is created, not in the adapter constructor.
     */
    private WorksDao worksDao;
    private AssignedRouteStore routePlanManager;
    private CompletedActivityDao completedActivityDao;
    private ActivitySpecDao activitySpecDao;
    private FormDao formDao;

    public CalendarAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        routePlanManager = AssignedRouteStore.getInstance(context);
        completedActivityDao = CompletedActivityDao.getInstance(context);
        activitySpecDao = ActivitySpecDao.getInstance(context);
        formDao = FormDao.getInstance(context);
        this.context = context;

    }

    /**
     * Inflates the row from the parent's context for onCreateViewHolder.
     */
    public CalendarViewHolder createCalendarViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_calendar, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new CalendarViewHolder(v);
    }


    public class CalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView dateView;
        private final TextView dayView;
        private TextView titleView;
        private LinearLayout container;
        private View separatorBar;
        private ImageView typeImage;

        public CalendarViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.dateView);
            dayView = (TextView) itemView.findViewById(R.id.dayView);
            titleView = (TextView) itemView.findViewById(R.id.titleTV);
            // The item view itself is the container, so the layout's root must be a LinearLayout.
            container = (LinearLayout) itemView;
            separatorBar = itemView.findViewById(R.id.seperatorBar);
            typeImage = (ImageView) itemView.findViewById(R.id.typeImageView);
            container.setOnClickListener(this);
            // Set when a holder is created. onCreateViewHolder always runs before any bind, so
            // binding can use worksDao.
            worksDao = WorksDao.getInstance(context);

        }

        @Override
        public void onClick(View v) {
            // The listener is optional; getAdapterPosition can return RecyclerView.NO_POSITION
            // (-1) if the item was removed before layout.
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindCalendarItem((CalendarViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCalendarViewHolder(parent, viewType);
    }

    /**
     * Left null until setOnItemClickListener is called; clicks are then ignored.
     */
    public OnItemClickListener clickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Cursor columns: 0 activity id, 1 type code, 2 title, 5 date string.
     */
    public void bindCalendarItem(final CalendarViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        String title = cursor.getString(2);
        holder.titleView.setText(title);
        final long activityId = cursor.getLong(0);
        // The id is stored under a key, so a click listener can read it back from the clicked
        // container.
        holder.container.setTag(R.id.activity_item_id, activityId);
        final int leaveData = cursor.getInt(1);
        // Codes 1 to 5 and 7 map to fixed icons, 6 loads a work, and any other code leaves the
        // image unchanged.
        switch (leaveData) {
            case 1:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_jobs);
                break;
            case 2:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_holidays);
                break;
            case 3:
                holder.typeImage.setImageResource(R.drawable.ic_agenda_swd);
                break;
            case 7:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_planner);
                break;
            case 4:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_leaves);
                break;
            case 5:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_completed_route);
                break;
            case 6:
                // work items carry their work id offset by a fixed value
                Work work = worksDao.loadWork(activityId - 6000000000000000L);
                // For example, activity id 6000000000000042 loads work 42; if no work is found,
                // the icon is left as it was.
                if (work != null) {
                    // Only an invitation state of exactly 1 picks the invitation icon; null or
                    // other values show the work icon.
                    if (work.getInvitationState() != null && work.getInvitationState() == 1) {
                        holder.typeImage.setImageResource(R.drawable.ic_inivtation);
                    } else {
                        holder.typeImage.setImageResource(R.drawable.ic_work);
                    }
                }
                break;
            default:
                break;
        }
        // The bar is hidden while the next row has the same date, so it shows only at the end of a
        // date group.
        if (hasSameDateAsNext(cursor)) {
            holder.separatorBar.setVisibility(View.INVISIBLE);
        } else {
            holder.separatorBar.setVisibility(View.VISIBLE);
        }
        if (hasSameDateAsPrevious(cursor)) {
            // INVISIBLE keeps the views' space, unlike GONE, so rows in a group line up under the
            // first one.
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.dayView.setVisibility(View.INVISIBLE);

        } else {
            // Read again from column 5 after the helper calls, which is why those helpers must
            // return the cursor to this row.
            Date date = DateUtils2.parseDate(cursor.getString(5));
            StringBuffer formattedDate = new StringBuffer().append(
                    AppUtils.formatDate(date));
            holder.dateView.setText(formattedDate.toString());
            holder.dayView.setText(AppUtils.formatDay(date));
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dayView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Moves to the previous row and back to the saved position, so the caller's row is unchanged;
     * row 0 has no previous row and returns false.
     */
    public boolean hasSameDateAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        if (position <= 0) {
            return false;
        }
        String date = cursor.getString(5);
        cursor.moveToPrevious();
        String previousDate = cursor.getString(5);
        cursor.moveToPosition(position);
        return AppUtils.isSameDay(date, previousDate);
    }

    public boolean hasSameDateAsNext(Cursor cursor) {
        int position = cursor.getPosition();
        // The last row has no next row; with 5 rows, position 4 returns false.
        if (position >= cursor.getCount() - 1) {
            return false;
        }
        String date = cursor.getString(5);
        cursor.moveToNext();
        String nextDate = cursor.getString(5);
        cursor.moveToPosition(position);
        return AppUtils.isSameDay(date, nextDate);
    }


}
