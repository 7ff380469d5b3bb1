/*
 * Binds employee rows from a cursor into a RecyclerView, showing columns 2 and 3 joined by a space
 * as the name and using column 0 as the row id. Each row's info button opens EmployeeActivity for
 * that id, and tapping the row reports its position to an OnEmployeeClickListener. When
 * multi-select is on, each row's checkbox reads and writes its checked state in the shared
 * EmployeesActivity.checkedEmployees map, keyed by column 1 as a string. That keeps selections
 * intact while views are recycled.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EmployeeActivity;
import in.dorsanex.effortplus.EmployeesActivity;

public class EmployeeListAdapter extends CursorRecyclerAdapter {
    private Context context;
    /**
     * Fixed at construction; when it is false, every row hides its checkbox.
     */
    private boolean multiSelectEnabled;
    public OnEmployeeClickListener itemClickListener;
    public EmployeeListAdapter(Context context, Cursor cursor, boolean multiSelectEnabled) {
        super(context, cursor);
        this.context = context;
        this.multiSelectEnabled = multiSelectEnabled;
    }
    public EmployeeViewHolder createEmployeeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_employee, parent, false);
        Log.i("TAG","onBindViewHolder");
        return new EmployeeViewHolder(view);
    }
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        EmployeeViewHolder employeeViewHolder = (EmployeeViewHolder) holder;
        bindEmployee(employeeViewHolder, cursor);
    }
    public void setItemClickListener(OnEmployeeClickListener listener) {
        this.itemClickListener = listener;
    }
    public void bindEmployee(EmployeeListAdapter.EmployeeViewHolder holder, Cursor cursor) {
        // String concatenation renders a null first or last name as the text "null".
        String name = cursor.getString(2) + " " + cursor.getString(3);
        Long id = cursor.getLong(0);
        holder.employeeNameText.setText(name);
        // Both the row and the info button carry the id under employee_item_id, so their click
        // handlers can read it from the view.
        holder.employeesLayout.setTag(R.id.employee_item_id, id);
        holder.alternateActionButton.setTag(R.id.employee_item_id, id);
        holder.alternateActionButton.setImageResource(R.drawable.ic_action_about);
        holder.alternateActionButton.setVisibility(View.VISIBLE);
        if (multiSelectEnabled) {
            // Column 1, turned into a string, keys the shared selection map; the checkbox tag
            // carries the same key to the listener.
            long contactId = cursor.getLong(1);
            holder.multiSelectCheckBox.setTag(contactId + "");
            Boolean checkState = EmployeesActivity.checkedEmployees.get(contactId + "");
            // An absent map entry counts as unchecked. setChecked runs before the new listener is
            // attached, so a recycled box's previous listener fires. Because the tag was already
            // replaced, that listener rewrites this row's own key with the value just read, which
            // is false where the entry was absent.
            holder.multiSelectCheckBox.setChecked(checkState != null && checkState);
            holder.multiSelectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EmployeesActivity.checkedEmployees.put((String) buttonView.getTag(), isChecked);
                }
            });
        } else {
            // Since multiSelectEnabled is fixed per adapter, every holder takes this same branch
            // and the box never needs to be shown again.
            holder.multiSelectCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEmployeeViewHolder(parent, viewType);
    }

    public interface OnEmployeeClickListener {

        public void onItemClick(View view, int position);
    }
    public class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView contactNameText;
        private final TextView employeeNameText;
        private final TextView customerTypeText;
        private final ImageButton alternateActionButton;
        private final LinearLayout employeesLayout;
        private final CheckBox multiSelectCheckBox;

        public EmployeeViewHolder(View view) {
            super(view);
            contactNameText = (TextView) view.findViewById(R.id.contactNameTextView);
            employeeNameText = (TextView) view.findViewById(R.id.employeeNameTextView);
            customerTypeText = (TextView) view.findViewById(R.id.customerTypeTextView);
            alternateActionButton = (ImageButton) view.findViewById(R.id.alternateActionButton);
            employeesLayout = (LinearLayout)view.findViewById(R.id.employeesLayout);
            multiSelectCheckBox = (CheckBox) view.findViewById(R.id.multiSelectCheckBox);

            // The info button bypasses the row click listener and opens EmployeeActivity directly
            // with the id tagged at bind.
            alternateActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent("actionClick", "viewEmployee", "From employees", getClass().getSimpleName());
                    Intent intent = new Intent(context, EmployeeActivity.class);
                    intent.putExtra("_id", (Long)v.getTag(R.id.employee_item_id));
                    context.startActivity(intent);
                }
            });
            employeesLayout.setOnClickListener(this);
        }

        /**
         * Row taps go to itemClickListener with the current adapter position; while no listener is
         * set, they do nothing.
         */
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
