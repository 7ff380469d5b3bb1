/*
 * Turns cursor rows into cards that show either a work reminder or a customer's yearly event. For
 * each row, bindAnniversary first asks FieldsDao for reminder fields of the row's work and
 * customer. If there are any, the card shows the work spec name, remark text, reminder date and
 * time, and completion status, and it is tagged with the work id. Otherwise it resolves a local
 * customer id and shows the name, event label and date, plus a day count from today to this year's
 * occurrence. On a click, the card tag and the holder's isWorkCard flag decide whether the
 * customer screen or the work screen opens.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.common.DateUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnniversaryDateAdapter extends CursorRecyclerAdapter {

    /**
     * Used for resources and for starting activities from clicks.
     */
    private Context context;
    /**
     * Kept from construction; binding reads the cursor passed to bindAnniversary instead.
     */
    private Cursor cursor;
    /**
     * Each bind of a customer card appends that customer's local id, so binding the same row again
     * adds it again.
     */
    ArrayList<Long> dateIds = new ArrayList<>();
    /**
     * currentMonth is 1-based to match the cursor's month column; all three values are taken once
     * when the adapter is built.
     */
    int currentMonth;
    int currentYear;
    int currentDay;
    Calendar today;
    /**
     * Indexed by month minus one, so the cursor's month must be 1 to 12 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    String[] monthNames = new String[]{"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
    public WorksDao worksDao;
    public FieldsDao fieldsDao;
    public CustomerRepository customerManager;
    public EntityStore entityStore;
    public WorkSpecDao workSpecDao;

    public class AnniversaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public TextView nameText;
        public TextView eventText;
        public TextView dateText;
        public ImageView customerImage;
        public TextView intervalText;
        public TextView workStatusText;
        /**
         * Set on every bind; onClick reads it to know whether the tag holds a work id.
         */
        public boolean isWorkCard;

        public AnniversaryViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nameTxt);
            eventText = (TextView) itemView.findViewById(R.id.eventTxt);
            intervalText = (TextView) itemView.findViewById(R.id.interval);
            dateText = (TextView) itemView.findViewById(R.id.dateTxt);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            customerImage = (ImageView) itemView.findViewById(R.id.view_customer);
            workStatusText = (TextView) itemView.findViewById(R.id.workStatusText);

            // The whole item view receives clicks; onClick then reads that view's tag.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is set during binding to a customer remote id or a work id. The holder
            // records which kind it holds, so a work tag is never looked up as a customer.
            if (v != null && v.getTag() != null) {

                // the tag holds either a customer id or a work id
                Customer customer = isWorkCard ? null : customerManager.getCustomerByRemoteId(((long) v.getTag()));
                // The remote-to-local lookup runs for either kind of tag, but its result is used
                // only when a customer was found.
                Long securityId = customerManager.getLocalIdByRemoteId((Long) v.getTag());
                if (customer != null) {
                    Intent intent = new Intent(context, CustomerActivity.class);
                    // CustomerActivity receives the local id under "_id", not the remote id held
                    // in the tag.
                    intent.putExtra("_id", securityId);
                    context.startActivity(intent);
                } else {
                    // Reached for work cards and also when no customer matches the remote id, so
                    // the tag is then tried as a work id.
                    Work work = worksDao.getWork(((long) v.getTag()));
                    if (work != null) {

                        Long workSpecId = work.getWorkSpecId();
                        Intent intent = new Intent(context, WorkActivity.class);
                        // The work screen opens read-only, with the spec id and the work's local
                        // id.
                        intent.putExtra("editMode", false);
                        intent.putExtra("workSpecId", workSpecId);
                        intent.putExtra("_id", work.getLocalId());
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    public AnniversaryViewHolder createAnniversaryViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.anniversary_date_list, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new AnniversaryViewHolder(v);
    }

    /**
     * Fetches the DAO singletons once and records today's date for the interval and highlight
     * checks in bindAnniversary.
     */
    public AnniversaryDateAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        this.cursor = cursor;
        today = Calendar.getInstance();
        currentYear = today.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so March gives 2 and is stored as 3.
        currentMonth = today.get(Calendar.MONTH) + 1;
        currentDay = today.get(Calendar.DAY_OF_MONTH);
        worksDao = WorksDao.getInstance(context);
        customerManager = CustomerRepository.getInstance(context);
        fieldsDao = FieldsDao.getInstance(context);
        entityStore = EntityStore.getInstance(context);
        workSpecDao = WorkSpecDao.getInstance(context);

    }

    Calendar calendar = Calendar.getInstance();

    /**
     * Cursor columns: 0 work id, 1 customer local id, 2 customer remote id, 3 event list entry id,
     * 4 day, 5 month (1-based), 6 year, where 0 or -1 means no year.
     */
    public void bindAnniversary(AnniversaryViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        Long customerId = null;
        Long customerRemoteId = cursor.getLong(2);
        Long workId = cursor.getLong(0);

        ArrayList<Date> reminderDateList = new ArrayList<>();
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
        SimpleDateFormat timeFormat = AppUtils.getTimeFormat(context);

        Long customerReminderId = 0l;

        Long customerReminder = cursor.getLong(1);
        customerId = customerReminder;

        // A non-empty list makes this a work reminder card; the same list is fetched again for the
        // loop below.
        if (!fieldsDao.getReminderFieldIds(workId, customerId).isEmpty()) {


            ArrayList<Long> fieldsIdsList = fieldsDao.getReminderFieldIds(workId, customerId);
            if (fieldsIdsList != null) {
                // Each reminder field writes to the same views, so the card ends up showing the
                // last field's values.
                for (Long fid : fieldsIdsList) {
                    FieldValue fieldValue = fieldsDao.getFieldById(fid);
                    fieldsDao.getReminderRemarks(fieldValue);
                    holder.nameText.setText(WorkSpecDao.getInstance(context).getName(worksDao.getWorkSpecIdOf(workId)));
                    LinkedHashMap<String, String> fieldMap = FieldsDao.getInstance(context).getReminderRemarkMap(fieldValue);
                    if (fieldMap != null) {
                        holder.eventText.setVisibility(View.VISIBLE);
                        // Each entry overwrites the text, so only the last pair shows; a map {A=1,
                        // B=2} displays "B: 2".
                        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            holder.eventText.setText(key + ": " + value);
                        }
                    }

                    // The stored value is parsed with DateUtils2 and then shown in the app's date
                    // and time formats.
                    Date remDate = DateUtils2.parseDate(fieldValue.getValue());
                    holder.dateText.setText("Reminder: " + dateFormat.format(remDate) + " " + timeFormat.format(remDate));
                    holder.intervalText.setVisibility(View.GONE);

                    // The card is highlighted when the reminder falls on the device's current day.
                    if (DateUtils.isToday(remDate.getTime())) {
                        holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.dorsanex_seperator_calendar_item));
                    } else {
                        holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_color));
                    }

                    // getWork is dereferenced directly, so a work must exist for the row's work
                    // id.
                    if (worksDao.getWork(workId).getCompleted()) {
                        holder.workStatusText.setVisibility(View.VISIBLE);
                        holder.workStatusText.setText("Completed");
                        holder.workStatusText.setTextColor(context.getResources().getColor(R.color.completed_color));
                    } else {
                        holder.workStatusText.setVisibility(View.GONE);
                    }

                    // The tag is the work id that onClick passes to worksDao.getWork.
                    holder.cardView.setTag(workId);
                    holder.isWorkCard = true;


                }

            }
        } else {


            // A local id of 0 counts as missing, so the id is resolved from the remote id instead.
            if (customerId == null || customerId == 0) {
                customerId = customerManager.getLocalIdByRemoteId(customerRemoteId);
            }
            if (customerId != null) {
                holder.eventText.setVisibility(View.VISIBLE);
                dateIds.add(customerId);
                // Column 3 is an entry id that entityStore turns into the event's label.
                long eventDateId = cursor.getLong(3);
                String customerName = customerManager.getCustomerName(customerId);
                String durationName = entityStore.getListIdentifier(eventDateId);
                int eventDate = cursor.getInt(4);
                int eventMonth = cursor.getInt(5);
                int creatingYear = cursor.getInt(6);

                Long remindervalue = cursor.getLong(3);
                holder.nameText.setText(customerName);
                holder.eventText.setText(durationName);
                holder.workStatusText.setVisibility(View.GONE);

               
                // For example, day 5, month 3 and year 1990 give "5 March 1990", while year 0
                // gives "5 March".
                if (creatingYear != 0 && creatingYear != -1)
                    holder.dateText.setText(eventDate + " " + monthNames[eventMonth - 1] + " " + creatingYear);
                else
                    holder.dateText.setText(eventDate + " " + monthNames[eventMonth - 1]);

                // the event falls on the same day and month in the current year
                String eventCalendarDateString = eventDate + " " + eventMonth + " " + currentYear;

                try {

                    // SimpleDateFormat is lenient by default, so "5 3 2024" parses, and 29 Feb in
                    // a non-leap year rolls over to 1 March.
                    Date eventDateTime = new SimpleDateFormat("dd MM yyyy").parse(eventCalendarDateString);
                    // Today is rebuilt the same way, so both dates are midnight in the default
                    // time zone.
                    String currentDateString = currentDay + " " + currentMonth + " " + currentYear;
                    Date currentDateTime = new SimpleDateFormat("dd MM yyyy").parse(currentDateString);

                    // For example, an event on 10 June with today 7 June gives 3, so the card
                    // shows "3 days left..".
                    Long difference_In_Time = eventDateTime.getTime() - currentDateTime.getTime();
                    // Both dates are parsed at midnight, so the difference is rounded to whole
                    // days to allow for a daylight-saving shift.
                    long difference_In_Years = Math.round(difference_In_Time / (double) TimeUnit.DAYS.toMillis(1));
                    // Events already past this year count backwards; an event on 1 June with today
                    // 7 June gives -6, shown as "6 days ago..".
                    if (difference_In_Years < 0) {
                        holder.intervalText.setVisibility(View.VISIBLE);
                        holder.intervalText.setText(Math.abs(difference_In_Years) + " days ago..");
                    } else if (difference_In_Years <= 0) {
                        holder.intervalText.setVisibility(View.VISIBLE);
                        holder.intervalText.setText(" Today..");
                    } else {
                        holder.intervalText.setVisibility(View.VISIBLE);
                        holder.intervalText.setText(Math.abs(difference_In_Years) + " days left..");
                    }
                } catch (ParseException e) {
                }

                // Only day and month are compared, so the year shown on the card does not matter
                // here.
                if (eventDate == currentDay && eventMonth == currentMonth) {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.dorsanex_seperator_calendar_item));
                } else {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                }

                // The tag holds the remote id, because onClick looks customers up by remote id.
                holder.cardView.setTag(customerManager.getRemoteId(customerId));
                holder.isWorkCard = false;
            } else {
                holder.nameText.setText("");
                holder.eventText.setText("");
                holder.dateText.setText("");
                holder.intervalText.setVisibility(View.GONE);
                holder.workStatusText.setVisibility(View.GONE);
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                holder.cardView.setTag(null);
            }

        }

    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // RecyclerView's bind hook forwards each holder and cursor row to bindAnniversary.
        bindAnniversary((AnniversaryViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAnniversaryViewHolder(parent, viewType);
    }
}
