/*
 * Turns the rows of a mixed agenda cursor into RecyclerView rows, each showing a title, a
 * formatted start time, a subtitle and a set of status icons. The cursor adapter base class asks
 * onCreateViewHolder for a holder per visible row, then bindViewHolder, which hands the holder and
 * the positioned cursor to bindItem. bindItem fills the text and clears state left over from a
 * recycled row. It then switches on the item type, strips a per-type offset from the row id and
 * loads the backing record through the DAO singletons fetched once in the constructor. Taps on a
 * row go to whatever OnItemClickListener is set on the adapter at that moment, or are dropped if
 * none is set.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.AssignedRoute;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds one agenda row per cursor row. Columns read here: 0 offset id, 1 item type, 2 title, 5
 * start and 6 end as strings for DateUtils2.parseDate. Types go by subtitle: 1 job, 2 holiday, 3
 * special working day, 4 leave, 5 route plan, 6 work, 7 day plan.
 */
public class AgendaAdapter extends CursorRecyclerAdapter {
    /**
     * Caches every child view of one inflated agenda row, so binding avoids repeated findViewById
     * calls. Only itemLayout gets a click listener, so taps elsewhere on the row reach the
     * listener only if they fall inside that layout.
     */
    public class AgendaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView timeView;
        public TextView subtitleView;
        private final ImageView indicatorView;
        private final ImageView typeView;
        private final ImageView typeImageView;
        private final LinearLayout itemLayout;
        private final ImageView checkInImageView;

        /**
         * The view ids are looked up in the row passed in, so this holder only works with rows
         * inflated from agenda_grid_item or a layout with the same ids.
         */
        public AgendaViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.agendaItem);
            typeView = (ImageView) itemView.findViewById(R.id.typeView);
            typeImageView = (ImageView) itemView.findViewById(R.id.typeImageView);
            indicatorView = (ImageView) itemView.findViewById(R.id.indicatorView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            timeView = (TextView) itemView.findViewById(R.id.time);
            checkInImageView = (ImageView) itemView.findViewById(R.id.workCheckInImageView);
            // The holder is its own click listener. Clicks are therefore resolved at tap time, not
            // at bind time, and the View passed on is the itemLayout that carries the
            // agenda_item_id tag.
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The listener is read from the adapter field on each tap, so one set after rows were
            // bound still receives their clicks. getAdapterPosition can be
            // RecyclerView.NO_POSITION while the row is being removed, and that value is passed
            // through unchanged.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    private Context context;
    private JobsDao jobStore;
    private AssignedRouteStore routePlanStore;
    private WorksDao workStore;
    private WorkStatusDao workStatusStore;
    /**
     * Both formats come from AppUtils for this context once, at construction. Rows bound later
     * keep these patterns even if the app's settings change while the adapter lives.
     */
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateTimeFormat;
    private DayPlannerDao dayPlanStore;
    private WorkActionInvitationDao workActionInvitationDao;
    private WorkActionAssignmentDao workActionAssignmentDao;
    /**
     * Public and shared by every holder. Null means taps are ignored rather than failing.
     */
    public OnItemClickListener listener;

    /**
     * Every store is obtained through getInstance once here and reused for each bound row, so
     * bindItem does no store setup on the scrolling path.
     */
    public AgendaAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        jobStore = JobsDao.getInstance(context);
        routePlanStore = AssignedRouteStore.getInstance(context);
        workStore = WorksDao.getInstance(context);
        workStatusStore = WorkStatusDao.getInstance(context);
        dateFormat = AppUtils.getDateFormat(context);
        dateTimeFormat = AppUtils.getDateTimeFormat(context);
        dayPlanStore = DayPlannerDao.getInstance(context);
        workActionInvitationDao = WorkActionInvitationDao.getInstance(context);
        workActionAssignmentDao=WorkActionAssignmentDao.getInstance(context);

    }

    /**
     * The viewType is ignored: every agenda type uses the same agenda_grid_item layout and differs
     * only in what bindItem puts into it. Inflating with attachToRoot false leaves attaching the
     * row to the RecyclerView.
     */
    public AgendaViewHolder createAgendaViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.agenda_grid_item, parent, false);
        return new AgendaViewHolder(v);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates AgendaViewHolder instances.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((AgendaViewHolder) holder, cursor);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Expects the cursor already moved to the row being bound. It reads the id, type, title and
     * dates, then sets every view the chosen type cares about. A type outside 1 to 7 keeps only
     * the title, time and the resets done before the switch.
     */
    public void bindItem(AgendaViewHolder holder, Cursor cursor) {

        int itemType = cursor.getInt(1);
        long itemId = cursor.getLong(0);
        // The raw cursor id, offset included, is stored on the clickable layout. A click handler
        // reading this tag gets the same id the cursor holds, not the store id computed in the
        // switch below.
        holder.itemLayout.setTag(R.id.agenda_item_id, itemId);
        holder.titleView.setText(cursor.getString(2));

        StringBuffer timeBuffer = new StringBuffer();
        // Both dates may come back null, for example when the column is empty. The start date only
        // drives the time text. The end date is read again only by the work and day plan cases,
        // for their overdue test.
        Date startDate = DateUtils2.parseDate(cursor.getString(5));
        Date endDate = DateUtils2.parseDate(cursor.getString(6));
        StringBuffer buffer;
        // Day and route plans span whole days, so only the date part is shown. A missing start
        // date gives an empty string here instead of skipping the append.
        if (itemType == 7 || itemType == 5) {
            //Start Date of Dayplan and Routeplan
            buffer = new StringBuffer(startDate != null ? dateFormat.format(startDate) : "");
            timeBuffer.append(buffer);
        } else {
            // Every other type shows date and time. With no parseable start date the time view
            // ends up empty.
            if (startDate != null) {
                buffer = new StringBuffer(dateTimeFormat.format(startDate));
                timeBuffer.append(buffer);
            }
        }

        holder.timeView.setText(timeBuffer.toString().trim());
        // Holders are recycled between rows of different types. Clearing the check-in marker and
        // the status badge here stops a work row's icons from showing on a later leave or holiday
        // row, since those cases never touch these views.
        holder.checkInImageView.setVisibility(View.GONE);
        holder.typeView.setVisibility(View.INVISIBLE);
        // item ids carry a per-type offset that is removed before the lookup
        switch (itemType) {
            case 1:

                holder.subtitleView.setText("Job");
                holder.typeView.setVisibility(View.INVISIBLE);
                // For example, a row id of 1000000000000042 loads job 42.
                Job job = jobStore.getJob(cursor.getLong(0) - 1000000000000000L);
                if (job != null) {
                    // A recurring parent id of null or 0 both mean a standalone job. Only a
                    // non-zero parent selects the recurring icon variants.
                    boolean recurring = job.getRecurringParentId() != null && !AppUtils.areEqual(job.getRecurringParentId(), 0L);
                    // Rejected wins over completed, and completed wins over the overdue test. A
                    // job flagged both rejected and completed shows the rejected icon.
                    if (job.isRejected() != null && job.isRejected()) {
                        if (recurring) {
                            holder.typeImageView.setImageResource(R.drawable.item_recurring_job_rejected);
                        } else {
                            holder.typeImageView.setImageResource(R.drawable.item_job_rejected);
                        }
                    } else if (job.isCompleted() != null && job.isCompleted()) {
                        if (recurring) {
                            holder.typeImageView.setImageResource(R.drawable.item_recurring_job_completed);
                        } else {
                            holder.typeImageView.setImageResource(R.drawable.item_job_completed);
                        }
                        holder.typeView.setVisibility(View.INVISIBLE);
                    } else {
                        boolean isOverDue = false;
                        Date date = new Date();
                        // Overdue means the current time is past the job's own end time from the
                        // store, not the end column of the cursor row.
                        if (date.after(job.getEndTime())) {
                            isOverDue = true;
                        }

                        if (isOverDue) {
                            if (recurring) {
                                holder.typeImageView.setImageResource(R.drawable.item_job_recurring);
                            } else {
                                holder.typeImageView.setImageResource(R.drawable.job_home);
                            }
                            holder.typeView.setImageResource(R.drawable.grid_over_due);
                            holder.typeView.setVisibility(View.VISIBLE);
                        } else {
                            if (recurring) {
                                holder.typeImageView.setImageResource(R.drawable.item_job_recurring);
                            } else {
                                holder.typeImageView.setImageResource(R.drawable.job_home);
                            }
                            holder.typeView.setVisibility(View.INVISIBLE);
                        }
                    }
                    // tint the indicator by priority: none or 0 red, 1 orange, 2 white
                    Integer priority = job.getPriority();
                    // A priority other than null, 0, 1 or 2 matches no branch. The drawable then
                    // keeps whatever tint it already had, which may come from the row this holder
                    // showed before.
                    if (priority == null || priority.intValue() == 0) {
                        Drawable drawable =holder.indicatorView.getDrawable();
                        ColorStateList colorStateList = holder.indicatorView.getResources().getColorStateList(R.color.red);
                        DrawableCompat.setTintList(DrawableCompat.wrap(drawable), colorStateList);

                    }
                    else if (priority.intValue() == 2) {
                        ColorStateList colorStateList = holder.indicatorView.getResources().getColorStateList(R.color.white);
                        DrawableCompat.setTintList(DrawableCompat.wrap(holder.indicatorView.getDrawable()), colorStateList);
                    } else if (priority.intValue() == 1) {
                        ColorStateList colorStateList = holder.indicatorView.getResources().getColorStateList(R.color.orange);
                        DrawableCompat.setTintList(DrawableCompat.wrap(holder.indicatorView.getDrawable()), colorStateList);
                    }

                    // The indicator is made visible only for jobs found in the store. Other cases
                    // hide it with GONE, and a missing job leaves it as the recycled row had it.
                    holder.indicatorView.setVisibility(View.VISIBLE);
                } else {
                    // When no job matches the stripped id the row still shows the plain job icon
                    // and the Job subtitle, with no badge or priority tint.
                    holder.typeImageView.setImageResource(R.drawable.job_home);
                }
                break;
            case 6:
                holder.indicatorView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.INVISIBLE);
                // A row id of 6000000000000007, for example, gives local work id 7. The work may
                // be missing from the store, so every later use of work is null-guarded.
                Long localWorkId = cursor.getLong(0) - 6000000000000000L;
                Work work = workStore.loadWork(localWorkId);
                boolean recurring = work != null && work.getRecurringParentId() != null && !AppUtils.areEqual(work.getRecurringParentId(), 0L);
                Long beenCheckedInWork = SettingsCache.getInstance(context).getLongOrNull("checkInWork");
                // Only the single work whose id is stored under the checkInWork setting gets the
                // check-in marker. The localWorkId != 0 test keeps a work id of 0 from matching.
                if (AppUtils.areEqual(localWorkId, beenCheckedInWork) && localWorkId != 0) {
                    holder.checkInImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkInImageView.setVisibility(View.GONE);
                }
                workActionInvitationDao.getPendingForWork(localWorkId.longValue());
                workActionInvitationDao.getAcceptedForWork(localWorkId.longValue());
                workActionInvitationDao.getRejectedForWork(localWorkId);
                // Both values stay null when the work is missing, which sends a missing work down
                // the plain Work branch below.
                Integer status = work != null ? work.getInvitationState() : null;
                Integer invitationAccepted = work != null ? work.getInvitationAccepted() : null;
                // work cannot be null here, because a non-null status only comes from a loaded
                // work. An accepted value of 1 picks the accepted icon and -1 the rejected icon.
                // Anything else, null included, shows the pending invitation icon, and the status
                // badge stays hidden.
                if ((status != null) && (status == 1) && (work.isInvitation() != null && work.isInvitation())) {
                    holder.subtitleView.setText("Invitation");
                    if (invitationAccepted != null && invitationAccepted == 1) {
                        holder.typeImageView.setImageResource(R.drawable.item_work_invitation_accepted);
                    } else if (invitationAccepted != null && invitationAccepted == -1) {
                        holder.typeImageView.setImageResource(R.drawable.item_work_invitation_rejected);
                    } else {
                        holder.typeImageView.setImageResource(R.drawable.item_work_invitation);
                    }
                } else {
                    holder.subtitleView.setText("Work");
                    // Holds the badge applied after the if/else, and is set only on the rejected
                    // and completed paths.
                    int job_status;
                    if (work != null && work.getRejected() != null && work.getRejected()) {
                        if (recurring) {
                            holder.typeImageView.setImageResource(R.drawable.item_recurring_work_rejected);
                        } else {
                            holder.typeImageView.setImageResource(R.drawable.item_work_reject);
                        }
                        job_status = R.drawable.grid_reject;
                    } else {
                        // The status store is asked even when the work is missing, but completion
                        // counts only when the work was also loaded.
                        boolean isComplete = workStatusStore.isCompleted(localWorkId);
                        if (work != null && isComplete) {
                            if (recurring) {
                                holder.typeImageView.setImageResource(R.drawable.item_recurring_work_completed);
                            } else {
                                holder.typeImageView.setImageResource(R.drawable.item_work_complete);
                            }
                            job_status = R.drawable.grid_completed;
                        } else {
                            boolean isOverDue = false;
                            Date date = new Date();
                            // Overdue here uses the cursor's end column, so a row without a
                            // parseable end date is never overdue.
                            if (endDate != null && date.after(endDate)) {
                                isOverDue = true;

                            }

                            if (isOverDue) {
                                if (recurring) {
                                    holder.typeImageView.setImageResource(R.drawable.item_work_recurring);
                                } else {
                                    holder.typeImageView.setImageResource(R.drawable.item_work);
                                }
                                holder.typeView.setImageResource(R.drawable.grid_over_due);
                                holder.typeView.setVisibility(View.VISIBLE);
                            } else {
                                // The false and true flags give two separate store queries for the
                                // same work. In-progress is checked first, so a work matching both
                                // shows the in-progress badge.
                                boolean inprogress = workStore.matchesEmployeeScope(localWorkId, false);
                                boolean yet_to_start = workStore.matchesEmployeeScope(localWorkId, true);

                                if (recurring) {
                                    holder.typeImageView.setImageResource(R.drawable.item_work_recurring);
                                    if (inprogress) {
                                        holder.typeView.setImageResource(R.drawable.grid_inprogress);
                                        holder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "In Progress");

                                    } else if (yet_to_start) {
                                        holder.typeView.setImageResource(R.drawable.grid_yet_to_start);
                                        holder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "Yet To Start");
                                    } else {
                                        Log.e("WorkTag", "InVisible");
                                        holder.typeView.setVisibility(View.INVISIBLE);
                                    }

                                } else {
                                    holder.typeImageView.setImageResource(R.drawable.item_work);
                                    if (inprogress) {
                                        holder.typeView.setImageResource(R.drawable.grid_inprogress);
                                        holder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "In Progress");
                                    } else if (yet_to_start) {
                                        holder.typeView.setImageResource(R.drawable.grid_yet_to_start);
                                        holder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "Yet To Start");
                                    } else {
                                        Log.e("WorkTag", "InVisible");
                                        holder.typeView.setVisibility(View.INVISIBLE);
                                    }

                                }
                            }
                            // Leaves the whole switch, so the badge lines after the if/else run
                            // only for rejected or completed works. The overdue and progress
                            // badges chosen above are not overwritten.
                            break;
                        }
                    }
                    // Reached only from the rejected or completed branches, where job_status holds
                    // the reject or completed badge.
                    holder.typeView.setImageResource(job_status);
                    holder.typeView.setVisibility(View.VISIBLE);
                }
                break;
            // Leave, holiday and special working day rows need no store lookup. They show a fixed
            // subtitle and icon, hide the indicator, and leave the badge invisible from the reset.
            case 4:
                holder.indicatorView.setVisibility(View.GONE);
                holder.subtitleView.setText("Leave");
                holder.typeImageView.setImageResource(R.drawable.leaves_home);
                break;
            case 2:
                holder.indicatorView.setVisibility(View.GONE);
                holder.subtitleView.setText("Holiday");
                holder.typeImageView.setImageResource(R.drawable.holidays_home);
                break;
            case 5:
                holder.indicatorView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.INVISIBLE);
                holder.subtitleView.setText("Route plan");
                // The route offset is 5000000000000000, so a row id of 5000000000000003 loads
                // route 3. A missing route falls through to the plain, non-overdue route icon.
                AssignedRoute route = routePlanStore.findById(cursor.getLong(0) - 5000000000000000L);
                boolean recurringRoute = route != null && route.getRecurringParentId() != null && !AppUtils.areEqual(route.getRecurringParentId(), 0L);
                if (route != null && route.isRejected() != null && route.isRejected()) {
                    if (recurringRoute) {
                        holder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_rejected);
                    } else {
                        holder.typeImageView.setImageResource(R.drawable.item_route_plan_rejected);
                    }
                } else if (route != null && route.getStatus() != null && route.getStatus() == 2) {
                    if (recurringRoute) {
                        holder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_completed);
                    } else {
                        holder.typeImageView.setImageResource(R.drawable.item_route_plan_completed);
                    }
                } else {
                    boolean isOverDue = false;
                    Date date = new Date();
                    // Uses the route's stored end date rather than the cursor's end column, and
                    // only when the route was found.
                    if (route != null && date.after(route.getEndDate())) {
                        isOverDue = true;
                    }

                    if (isOverDue) {
                        if (recurringRoute) {
                            holder.typeImageView.setImageResource(R.drawable.item_route_plan_recurring);
                        } else {
                            holder.typeImageView.setImageResource(R.drawable.item_route_plan);
                        }
                        holder.typeView.setImageResource(R.drawable.grid_over_due);
                        holder.typeView.setVisibility(View.VISIBLE);
                    } else {
                        if (recurringRoute) {
                            holder.typeImageView.setImageResource(R.drawable.item_route_plan_recurring);
                        } else {
                            holder.typeImageView.setImageResource(R.drawable.item_route_plan);
                        }
                        holder.typeView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            // Day plans have no store lookup. They are overdue only when the cursor's end date
            // parses and lies before now, and then they show the same overdue badge as works and
            // routes.
            case 7:
                holder.typeView.setVisibility(View.INVISIBLE);
                Date date = new Date();
                if (endDate != null && date.after(endDate)) {
                    holder.typeView.setImageResource(R.drawable.grid_over_due);
                    holder.typeView.setVisibility(View.VISIBLE);

                } else {
                    holder.typeView.setVisibility(View.INVISIBLE);
                }
                holder.indicatorView.setVisibility(View.GONE);
                holder.subtitleView.setText("Day plan");
                holder.typeImageView.setImageResource(R.drawable.dayplanner_home);

                break;

            // The indicator is hidden, as for every non-job type, so a recycled job row's priority
            // dot does not show here.
            case 3:
                holder.indicatorView.setVisibility(View.GONE);
                holder.subtitleView.setText("Special working day");
                holder.typeImageView.setImageResource(R.drawable.ic_agenda_swd);
                break;
        }
    }

    /**
     * Every view type goes to the same factory, which is why bindViewHolder can cast without
     * checking.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAgendaViewHolder(parent, viewType);
    }
}
