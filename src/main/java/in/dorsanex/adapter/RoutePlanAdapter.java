/*
 * Binds route plan rows into list items that show the route name and an info button, tagging each
 * row's layout with its route plan id. Clicks on the route layout are passed with the adapter
 * position to an optional OnItemClickListener set through setOnItemClickListener.
 */
package in.dorsanex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.RoutePlanDao;

import java.text.SimpleDateFormat;

public class RoutePlanAdapter extends CursorRecyclerAdapter {

    private Context context;
    /**
     * Assigned on the adapter each time a holder is created, not in the constructor.
     */
    public AssignedRouteStore assignedRouteStore;
    public RoutePlanDao routePlanDao;
    /**
     * Taken from AppUtils once, at construction.
     */
    private final SimpleDateFormat dateFormat;

    public RoutePlanAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.dateFormat = AppUtils.getDateFormat(context);
        this.context = context;
        routePlanDao = RoutePlanDao.getInstance(context);
    }

    public class RoutePlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final LinearLayout routePlanLayout;
        public TextView routeNameText;
        private final ImageButton alternateActionButton;

        public RoutePlanViewHolder(View itemView) {
            super(itemView);
            routePlanLayout = (LinearLayout) itemView.findViewById(R.id.routePlanLayout);
            routeNameText = (TextView) itemView.findViewById(R.id.routeNameTextView);
            alternateActionButton = (ImageButton) itemView.findViewById(R.id.alternateActionButton);
            assignedRouteStore = AssignedRouteStore.getInstance(context);

            // Only the inner route layout listens for row clicks; the action button gets its own
            // listener in bindRoutePlan.
            routePlanLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is optional, and the position comes from getAdapterPosition at click
            // time.
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Inflates a row from the parent's context for onCreateViewHolder.
     */
    public RoutePlanViewHolder createRoutePlanViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_route_plan, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new RoutePlanViewHolder(v);
    }



    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindRoutePlan((RoutePlanViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRoutePlanViewHolder(parent, viewType);
    }

    /**
     * Left null until setOnItemClickListener is called; clicks are then ignored.
     */
    public RoutePlanAdapter.OnItemClickListener clickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final RoutePlanAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bindRoutePlan(final RoutePlanViewHolder holder, Cursor cursor) {
        // Column 0 is read as an int and widened to long; column 1 holds the route name.
        final long routePlanId = cursor.getInt(0);
        if (cursor == null) {
            return;
        }
        // The id is stored under a key on the clicked layout, because the listener itself receives
        // only a position.
        holder.routePlanLayout.setTag(R.id.route_plan_id, routePlanId);
        holder.alternateActionButton.setImageResource(R.drawable.ic_action_about);
        holder.routeNameText.setText(cursor.getString(1));
        // A new listener is set on every bind, so a recycled holder's button holds the current
        // row's id.
        holder.alternateActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long selectedRouteId = routePlanId;
            }
        });
    }

}
