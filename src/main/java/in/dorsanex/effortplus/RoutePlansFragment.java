/*
 * Shows one list of the worker's assigned routes and the route plans they may take on, lets them
 * turn a plan into an assigned route for today or a later day, and pulls older assigned routes
 * from the server on request. onRoutePlansLoaded takes the loaded cursor and swaps it into
 * RoutePlansAdapter, which tells the two row kinds apart by a type column and an offset on the row
 * id. Tapping a plan row opens showAssignDialog. Its positive button, or its future-date path
 * through onDateSet, ends in createRoutePlan, which saves a local route. The load-more button
 * starts RoutePlanFetchTask, which stores fetched routes off the UI thread and then has the host
 * activity restart its loader so the list re-reads storage.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerStatusRepository;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AssignedRoute;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.adapter.CursorRecyclerAdapter;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A fragment listing assigned routes and the route plans that can be assigned.
 */
public class RoutePlansFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Package-visible list that holds both row kinds; it is hidden in favour of emptyView whenever
     * the cursor has no rows.
     */
    RecyclerView recyclerView;

    /**
     * Application context of the host, set in onAttach and onCreateView and cleared in onDetach;
     * the fetch task and the store lookups use it, so it is null once the fragment is detached.
     */
    private Context context;
    /**
     * Host cast to RoutePlansActivity and null after onDetach. onRoutePlansLoaded and the fetch
     * task check it for null before touching the UI.
     */
    private RoutePlansActivity activity;
    private RoutePlansAdapter adapter;
    private TextView emptyView;
    /**
     * Text shown in emptyView; it is only ever set through newInstance.
     */
    private String emptyMessage;
    /**
     * Disabled while a fetch runs and re-enabled in onPostExecute, so at most one
     * RoutePlanFetchTask is started from it at a time.
     */
    private Button loadMoreButton;
    private AssignedRouteStore assignedRouteStore;
    private CustomerStatusRepository customerStatusRepository;
    private SettingsCache preferences;
    private SimpleDateFormat dateFormat;
    /**
     * Together with startWorkMandatory, read once from preferences in onCreateView; row clicks use
     * these copies, so a change made elsewhere only applies after the view is created again.
     */
    private boolean working;
    private boolean startWorkMandatory;
    private RoutePlanDao routePlanDao;
    /**
     * Set by the future-date button and cleared in onDateSet, which ignores any pick while this is
     * false.
     */
    boolean selectingFutureDate;
    private IndexedDatePickerDialog datePickerDialog;
    /**
     * Plan id captured when the future-date picker opens and consumed by onDateSet.
     */
    private Long selectedRouteId;
    /**
     * Last assign dialog shown, kept so the future-date button can close it once the picker is up.
     */
    AlertDialog confirmDialog = null;
    /**
     * Page size sent with each fetch: reset to 0 in onCreateView and raised by 10 in buildFetchUrl
     * before every request, so successive fetches ask for 10, 20, then 30 routes.
     */
    private int routePageSize ;

    /**
     * Id of the last assigned route saved by the most recent fetch that returned any; written in
     * onPostExecute.
     */
    private Long lastRouteId;
    /**
     * Mandatory constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RoutePlansFragment() {
    }

    /**
     * The message goes straight into the field rather than into an arguments Bundle, so an
     * instance made through the empty constructor has a null emptyMessage.
     */
    public static RoutePlansFragment newInstance(String emptyMessage) {
        RoutePlansFragment fragment = new RoutePlansFragment();
        fragment.emptyMessage = emptyMessage;
        return fragment;
    }

    private void setLoadMoreLabel() {
        loadMoreButton.setText("Fetch more routes from cloud");

    }


    /**
     * Turns a stored route plan into a new assigned route and saves it locally. A null calendar
     * bases the dates on the current day (the assign dialog path); a non-null one bases them on
     * the picked day (onDateSet). The route is marked dirty, read, not rejected and non-recurring
     * with id 0, and copies name, duration, minimum customers and customer ids from the plan,
     * which must exist for planId.
     */
    private void createRoutePlan(Long routePlanId, Calendar calendar) {
        RoutePlan routePlan = routePlanDao.getRoutePlan(routePlanId);
        AssignedRoute route = new AssignedRoute();
        route.setRoutePlanId(routePlanId);
        route.setDirty(true);
        route.setMinCustomersToComplete(routePlan.getMinCustomersToComplete());
        route.setUnread(false);
        route.setRejected(false);
        long duration = routePlan.getDuration();
        route.setDuration(duration);
        route.setRouteName(routePlan.getRouteName());
        route.setRecurringRouteId((long) 0);
        String currentDate;
        String nextDate;



        // The start uses offset 0 and the end uses offset -(duration - 1) against the same base.
        // For duration 3, i is 2 and the offsets are 0 and -2; a one-day plan gives i = 0, so
        // start and end format to the same day.
        int i = (int) duration - 1;
        if (calendar == null) {
             currentDate = DateUtils2.formatDayStart(0);
             nextDate = DateUtils2.formatDayStart(-i);
        } else {
            currentDate = DateUtils2.formatDayStart(calendar, 0);
            nextDate = DateUtils2.formatDayStart(calendar, -i);
        }

        route.setEndDate(DateUtils2.parseDate(nextDate));
        route.setStartDate(DateUtils2.parseDate(currentDate));
        route.setCustomerIds(routePlan.getRouteCustomers());
        // Both callers run on the UI thread, so the toast can be shown directly after the save.
        assignedRouteStore.saveRoute(route, null);
        Toast.makeText(getActivity(), "Successfully created.", Toast.LENGTH_LONG).show();

    }

    /**
     * Shows exactly one of emptyView and the list; the message text is set again on every call so
     * it follows emptyMessage.
     */
    private void updateEmptyState(boolean isEmpty, int numItems) {
        emptyView.setText(emptyMessage);
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a fresh params object on each call from the margin dimension resources, so a caller
     * can set gravity on it without affecting other views.
     */
    private LinearLayout.LayoutParams createItemLayoutParams() {
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        leftParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        leftParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        leftParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return leftParams;
    }
    /**
     * Builds the older-routes URL from the server base URL, a path with the employee id from
     * preferences, the AppUtils auth parameters, and then before and pageSize. Each call first
     * raises routePageSize by 10, so building the URL is itself what grows the page. It runs on
     * the fetch task's worker thread and shares that field with onCreateView.
     */
    private String buildFetchUrl(String before) {

        String serverBaseUrl = getString(R.string.server_base_url);
        Uri.Builder uriBuilder = Uri.parse(serverBaseUrl).buildUpon();
        String employeeId;
        routePageSize +=10;
        employeeId = preferences.getString("employeeId");
        uriBuilder.appendEncodedPath("service/assignedRoute/before/" + employeeId);
        AppUtils.addAuthParams(context, uriBuilder, true);
        uriBuilder.appendQueryParameter("before", before);
        uriBuilder.appendQueryParameter("pageSize", routePageSize+"");
        return uriBuilder.build().toString();
    }



    /**
     * Shows a loaded cursor and passes position on to updateEmptyState. A detached fragment
     * ignores the call, and the load-more button is made visible before the adapter is checked.
     */
    public void onRoutePlansLoaded(Cursor data, int position) {

        if (activity == null) {
            return;
        }
        loadMoreButton.setVisibility(View.VISIBLE);
        if (adapter == null) {
            return;
         }
        // The empty state treats a null cursor the same as one with zero rows.
        adapter.swapCursor(data);
        updateEmptyState(data == null || data.getCount() == 0, position);
    }

    /**
     * Asks the user to confirm assigning a plan. Mode 1 hides the future-date button and words the
     * message for today, mode 2 shows the button and words it for the future, and any other mode
     * hides it and leaves the message empty.
     */
    public void showAssignDialog(Long planId) {
        RoutePlan routePlan =  routePlanDao.getRoutePlan(planId);
        Button futureButton = new Button(activity);

        futureButton.setText("Select Future Date");
        // Stores the plan for onDateSet and opens a date picker seeded with the current Calendar,
        // with this fragment as its listener, then closes the confirm dialog; the route itself is
        // only created later in onDateSet.
        futureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectingFutureDate = true;
                selectedRouteId = planId;

                Calendar calendar = Calendar.getInstance();
                datePickerDialog = new IndexedDatePickerDialog(0, activity,
                        RoutePlansFragment.this, calendar);
                datePickerDialog.show();
                adapter.notifyDataSetChanged();

                if (confirmDialog != null && confirmDialog.isShowing()){
                    confirmDialog.dismiss();
                }

            }
        });

        LinearLayout.LayoutParams leftParams = createItemLayoutParams();
        leftParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(futureButton, leftParams);

        String buttonText = "";

        if(activity.getAssignMode() == 1) {
            buttonLayout.setVisibility(View.GONE);
            futureButton.setVisibility(View.GONE);
            buttonText = "Assign " + routePlan.getRouteName() +" route plan for today with duration: "+ routePlanDao.getDurationLabel(planId);
        }
        else if(activity.getAssignMode() == 2) {
            buttonLayout.setVisibility(View.VISIBLE);
            futureButton.setVisibility(View.VISIBLE);
            buttonText = "Assign " + routePlan.getRouteName() +" route plan for future with duration: "+ routePlanDao.getDurationLabel(planId);
        }
        else{
            buttonLayout.setVisibility(View.GONE);
            futureButton.setVisibility(View.GONE);

        }

        // addRoute defaults to false, so a missing preference also counts as no permission, and
        // only a toast appears.
        boolean addAssignRoute = preferences.getBoolean("addRoute", false);
        if(!addAssignRoute){
            Toast.makeText(getActivity(), "You don't have Route Plan add permission", Toast.LENGTH_SHORT).show();
            return;
        }

        // The positive button always creates the route with a null calendar, so it is based on the
        // current day whatever the assign mode; a later date is only reached through the layout's
        // button and onDateSet.
        confirmDialog = new AlertDialog.Builder(activity)
                .setTitle("Confirmation")
                .setMessage(""+buttonText)
                .setView(buttonLayout)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.assign),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {



                        if(planId != null) {
                            createRoutePlan(planId, null);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The cast throws ClassCastException if the host is not a RoutePlansActivity; the application
     * context is stored rather than the activity itself.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (RoutePlansActivity) activity;
        this.context = this.activity.getApplicationContext();
    }

    /**
     * Fetches the stores and preferences again, resets the page size to 0 and snapshots the work
     * flags, then inflates a list whose adapter starts with no cursor, so rows appear only after
     * onRoutePlansLoaded. In SalesLite mode the load-more button starts disabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.activity = ((RoutePlansActivity) getActivity());
        this.context = activity.getApplicationContext();
        assignedRouteStore = AssignedRouteStore.getInstance(context);
        routePlanDao = RoutePlanDao.getInstance(context);
        preferences = SettingsCache.getInstance(context);
        customerStatusRepository = CustomerStatusRepository.getInstance(context);
        routePageSize = 0;

        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities",
                false);
        working = preferences.getBoolean("working", false);
        dateFormat = AppUtils.getDateFormat(context);

        View view = inflater.inflate(R.layout.fragment_route_plans, container, false);
        loadMoreButton = (Button) view.findViewById(R.id.loadMoreButton);
        ((ThemedActivity) getActivity()).applyButtonTextColor(loadMoreButton);
        boolean isSalesLite = AppUtils.isSalesLite(context);
        if (isSalesLite) {
            loadMoreButton.setEnabled(false);
        }
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.routeplansRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RoutePlansAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        setLoadMoreLabel();
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadMoreButtonClick(view);
            }
        });

        return view;
    }

    /**
     * Callback from the picker opened by the future-date button; the selectingFutureDate guard
     * makes other picks do nothing, and the flag is cleared after every handled pick, accepted or
     * refused.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        if (selectingFutureDate) {

            // clear() before set() leaves the picked day at midnight with no leftover time fields,
            // so the comparison below is against the start of that day.
            Calendar pickedDay = Calendar.getInstance();
            pickedDay.clear();
            pickedDay.set(year, monthOfYear, dayOfMonth);
            Calendar today = Calendar.getInstance();

            today.set(Calendar.HOUR, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.MILLISECOND, 0);

            // today keeps today's date with some time fields zeroed, but its seconds are left
            // as they are. It is therefore always later than midnight today, and only dates after
            // today pass this check.
            if (today.after(pickedDay)) {
                Toast.makeText(activity, "Please select future date only", Toast.LENGTH_LONG).show();
            } else {
                // Picking tomorrow gives pickedDay at tomorrow 00:00, which today is not after, so
                // the plan is assigned starting on that day.
                createRoutePlan(selectedRouteId, pickedDay);
            }
            selectingFutureDate = false;
        }
    }

    /**
     * Clearing these lets late callbacks notice the detach: onRoutePlansLoaded, the fetch task's
     * toasts and onPostExecute all return or skip when activity is null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        this.context = null;
    }


    /**
     * Starts a fetch of routes before the current date. It shows the activity's progress, disables
     * the button until onPostExecute, and runs the task with the formatted date as its only
     * parameter.
     */
    public void onLoadMoreButtonClick(View v) {
        activity.showProgress();
        Date dateObject = in.dorsanex.common.DateUtils2.currentDate();
        String before = DateFormatter.format(dateObject);
        loadMoreButton.setEnabled(false);
        RoutePlanFetchTask routePlanFetch = new RoutePlanFetchTask();
        routePlanFetch.execute(before);
    }

    /**
     * Downloads assigned and completed routes on a worker thread, saves them to local storage and
     * returns the id of the last assigned route saved, or null; onPostExecute uses that result to
     * decide whether the list is reloaded.
     */
    private class RoutePlanFetchTask extends AsyncTask<String, Integer, Long> {
        protected Long doInBackground(String... params) {
            String json;
            JSONArray assignedArray, completedArray;
            int assignedLength, completedLength;
            JSONObject object;
            Long latestRouteId = null;
            List<AssignedRoute> routes = new ArrayList<AssignedRoute>();
            List<AssignedRoute> completedRoutes = new ArrayList<AssignedRoute>();
            preferences = SettingsCache.getInstance(context);

            try {

                // buildFetchUrl grows routePageSize here even when the request later fails. The
                // URL is stored in ApiResponseStore before the null check, so a null URL is
                // recorded as well, and the task then ends with null and no toast.
                String url = AppUtils.resolveUrl(buildFetchUrl(params[0]), "");
                ApiResponseStore responseStore = ApiResponseStore.getInstance(context);
                responseStore.saveResponse("fetch_previous_routes_url", url);
                if (url == null) {
                    return null;
                }

                OkHttpClient httpClient = AppUtils.getHttpClient(context);
                Request request = new Request.Builder().url(url).build();

                // The call runs synchronously, which is allowed on the worker thread. The raw body
                // is stored before parsing, so it is kept even when it turns out not to be a JSON
                // object.
                json = httpClient.newCall(request).execute().body().string();
                responseStore.saveResponse("fetch_previousroutes_response_json", json);
                // Any top-level value other than an object, such as an array or a string, is
                // reported as unexpected. Toasts go through runOnUiThread because a Toast must be
                // shown from the UI thread.
                Object jsonObject = (new JSONTokener(json).nextValue());
                if (!(jsonObject instanceof JSONObject)) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                    return null;
                }
                object = (JSONObject) jsonObject;
                assignedArray = AppUtils.getJsonArray(object, "assignedRoutes");
                completedArray = AppUtils.getJsonArray(object, "completedAssignedActivities");
                // A missing array counts as length 0, so either list may be absent without failing
                // the fetch.
                assignedLength = (assignedArray != null) ? assignedArray.length() : 0;
                completedLength = (completedArray != null) ? completedArray.length() : 0;
                assignedRouteStore = AssignedRouteStore.getInstance(context);
                // An empty assigned list only triggers a toast; completed routes in the same
                // response are still parsed and saved.
                if (assignedLength <= 0) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "There are no more old assigned routes on the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
                AssignedRoute route;
                for (int i = 0; i < assignedLength; i++) {
                    // The last argument of fromJson tells the source list apart (false for
                    // assigned, true for completed); entries it returns as null are dropped
                    // without error.
                    route = AssignedRoute.fromJson(assignedArray.getJSONObject(i), context, false);
                    if (route != null) {
                        routes.add(route);
                    }
                }
                for (int i = 0; i < completedLength; i++) {
                    route = AssignedRoute.fromJson(completedArray.getJSONObject(i), context, true);
                    if (route != null) {
                        completedRoutes.add(route);
                    }
                }
                for (AssignedRoute assignedRoute : routes) {

                    if (assignedRoute.getUnread() == null) {
                        // routes without a read flag are stored as unread
                        assignedRoute.setUnread(true);
                    }
                    assignedRouteStore.saveRoute(assignedRoute, null);
                }
                for (AssignedRoute assignedRoute : completedRoutes) {

                    if (assignedRoute.getUnread() == null) {
                        // routes without a read flag are stored as unread
                        assignedRoute.setUnread(true);
                    }
                    assignedRouteStore.saveCompletedRoute(assignedRoute, null);
                }
                // Only assigned routes decide the result. With three saved routes, the id of the
                // third is returned; a response with completed routes only returns null, so the
                // list is not reloaded for it.
                if (routes.size() > 0) {

                    latestRouteId = routes.get(routes.size() - 1).getId();
                }
                return latestRouteId;
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                // network failure: reported by the toast below
            } catch (JSONException | ParseException e) {
                // Failures while reading the arrays or building routes show the same toast as a
                // non-object response.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }
            // Reached only from the IOException branch; every other path has already returned.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * Runs on the UI thread. Loader 0 is restarted, with the activity as its callbacks, only
         * when the fetch saved at least one assigned route. Progress is hidden and the button
         * re-enabled in every case except when the fragment is already detached.
         */
        protected void onPostExecute(final Long latestRouteId) {
            super.onPostExecute(latestRouteId);
            if (activity == null) {
                return;
            }
            if (latestRouteId != null) {
                activity.getSupportLoaderManager().restartLoader(0, null, activity);
                lastRouteId = latestRouteId;
            }
            activity.hideProgress();
            loadMoreButton.setEnabled(true);
        }
    }

    /**
     * Binds the combined cursor. Each row is either an assigned route (type 1 in column 1) or a
     * route plan (any other type), with a per-type offset on the id in column 0. Columns 2 to 6
     * hold the title, start date, end date, completion value and sync-pending flag; the last five
     * are read only for assigned routes.
     */
    private class RoutePlansAdapter extends CursorRecyclerAdapter {

        /**
         * Date-time format set up in the constructor; the row time ranges use the fragment's
         * date-only dateFormat instead.
         */
        private final SimpleDateFormat dateFormat;
        private Context context;

        public RoutePlansAdapter(Context context, Cursor c) {
            super(context, c);
            dateFormat = AppUtils.getDateTimeFormat(context);
            this.context = context;
        }

        public AdapterView.OnItemClickListener onItemClickListener;

        /**
         * Holds the views of one list_item_route_plan row. The container click listener installed
         * here is replaced by the one set in bindRoutePlanItem each time the row is bound.
         */
        public class RoutePlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final LinearLayout container;
            public TextView titleView;
            public TextView extraInfoView;
            public TextView timeView;
            public ImageView syncView;
            public ImageView nextView;
            public ImageView typeView;
            public TextView customerCountView;
            public TextView headingView;

            public RoutePlanViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.list_item_route_plan);
                titleView = (TextView) itemView.findViewById(R.id.titleTextView);
                extraInfoView = (TextView) itemView.findViewById(R.id.extraInfoTextView);
                timeView = (TextView) itemView.findViewById(R.id.timeTextView);
                syncView = (ImageView) itemView.findViewById(R.id.syncImageView);
                nextView = (ImageView) itemView.findViewById(R.id.nextImageView);
                typeView = (ImageView) itemView.findViewById(R.id.typeImageView);
                customerCountView = (TextView) itemView.findViewById(R.id.customerCountTextView);
                headingView = (TextView) itemView.findViewById(R.id.heading_text_view);
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                AdapterView.OnItemClickListener itemClickListener = onItemClickListener;
            }
        }

        public RoutePlanViewHolder createRoutePlanViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_route_plan, parent, false);
            RoutePlanViewHolder viewHolder = new RoutePlanViewHolder(view);
            return viewHolder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRoutePlanViewHolder(parent, viewType);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            bindRoutePlanItem((RoutePlanViewHolder) viewHolder, cursor);
        }


        /**
         * Fills one row from the cursor's current position. It strips the id offset and decides
         * the heading. For an assigned route it then sets counts, colours, icons and dates; for a
         * plan it sets counts and duration. Finally it installs the click handler.
         */
        public void bindRoutePlanItem(RoutePlanViewHolder holder, Cursor cursor) {

            Date date;
            final long routeIdForClick;
            String syncPendingString;
            final Long id;
            final Integer type = cursor.getInt(1);
            final long routeId;

            // Row ids are offset by type: assigned routes (1) and route plans (2)
            if(type == 1) {
                // A type-1 row id of 1000000000000042 gives route 42, and a type-2 id of
                // 2000000000000007 gives plan 7; the l suffix keeps the constants long.
                routeId = cursor.getLong(0) - 1000000000000000l;
            } else {
                routeId = cursor.getLong(0) - 2000000000000000l;
            }
            if (cursor == null) {
                return;
            }

            // Show a heading where the row type changes
            int curPos = cursor.getPosition();

            // The first row gets a heading only when it is a plan, so a list that starts with
            // assigned routes shows none above them.
            if(curPos == 0) {
                if(type == 2){
                    holder.headingView.setVisibility(View.VISIBLE);
                } else {
                    holder.headingView.setVisibility(View.GONE);
                }
            }
            else {
                // Peeks at the previous row's type and then moves back, because every read below
                // uses the cursor's current position; without moving back, the row would be filled
                // from its neighbour.
                if (cursor.moveToPosition(curPos - 1)) {
                    if (Integer.valueOf(cursor.getInt(1)) != type)
                        holder.headingView.setVisibility(View.VISIBLE);
                    else {
                        holder.headingView.setVisibility(View.GONE);
                    }
                    cursor.moveToPosition(curPos);

                }
            }

            holder.container.setTag(R.id.route_item_id, routeId);
            date = new Date();
            holder.titleView.setText(cursor.getString(2));
            String completedAtAssignedRecord = cursor.getString(5);
            id = routeId;
            holder.titleView.setTextColor(getResources().getColor(R.color.black));
            if(type == 1) {
                // Progress is the repository's active count for this route over the number of
                // customer ids plus item ids stored on the route. With customer ids 11,12,13, item
                // ids 5 and one active, the row shows (1/4). A route missing from the store has a
                // total of 0.
                int customersCompleted = customerStatusRepository.countActiveByRoute(id);
                AssignedRoute assignedRoute = assignedRouteStore.findById(id);
                String[] customerIds = null;
                String[] itemIds = null;
                int totalCustomers = 0;
                String customerIdsString = assignedRoute != null ? assignedRoute.getCustomerIds() : null;
                String itemIdsString = assignedRoute != null ? assignedRoute.getItemIds() : null;
                if (customerIdsString != null) {
                    customerIds = customerIdsString.split(",");
                }
                if (itemIdsString != null) {
                    itemIds = itemIdsString.split(",");
                }
                if (itemIds != null) totalCustomers += itemIds.length;
                if (customerIds != null) totalCustomers += customerIds.length;
                holder.customerCountView.setText("(" + customersCompleted + "/" + totalCustomers + ")");
                // Completed routes (non-empty column 5) take completed_color. Otherwise a passed
                // end date turns the title red, and any active customer turns it blue, overriding
                // red. An open route with no progress and a future end date stays black.
                if (!TextUtils.isEmpty(completedAtAssignedRecord)) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.completed_color));
                } else {

                    if (date.after(DateUtils2.parseDate(cursor.getString(4)))) {
                        holder.titleView.setTextColor(Color.RED);
                    }
                    if (customersCompleted > 0) {
                        holder.titleView.setTextColor(getResources().getColor(R.color.blue));
                    }
                }
                syncPendingString = cursor.getString(6);
                if (assignedRoute != null) {
                    // A recurring id of null or 0 means a one-off route, which is what
                    // createRoutePlan stores.
                    final boolean isRecurring = assignedRoute.getRecurringRouteId() != null && !AppUtils.areEqual(assignedRoute.getRecurringRouteId(), 0L);
                    // Icon priority is rejected, then completed, then overdue, then normal, each
                    // with a recurring and a one-off variant. Completed here needs only a non-null
                    // column 5, while the title colour above needs a non-empty one.
                    if (assignedRoute != null && assignedRoute.isRejected()) {
                        if (isRecurring) {
                            holder.typeView.setImageResource(R.drawable.item_recurring_route_plan_rejected);
                        } else {
                            holder.typeView.setImageResource(R.drawable.item_route_plan_rejected);
                        }
                    } else if (completedAtAssignedRecord != null) {
                        if (isRecurring) {
                            holder.typeView.setImageResource(R.drawable.item_recurring_route_plan_completed);
                        } else {
                            holder.typeView.setImageResource(R.drawable.item_route_plan_completed);
                        }
                    } else if (new Date().after(DateUtils2.parseDate(cursor.getString(4)))) {
                        if (isRecurring) {
                            holder.typeView.setImageResource(R.drawable.item_recurring_route_plan_overdue);
                        } else {
                            holder.typeView.setImageResource(R.drawable.item_route_plan_overdue);
                        }
                    } else {
                        if (isRecurring) {
                            holder.typeView.setImageResource(R.drawable.item_route_plan_recurring);
                        } else {
                            holder.typeView.setImageResource(R.drawable.route_plans_home);
                        }
                    }
                }

                // Start and end from columns 3 and 4 are shown with the fragment's date-only
                // format as start - end.
                Date fromDate = DateUtils2.parseDate(cursor.getString(3));
                Date toDate = DateUtils2.parseDate(cursor.getString(4));
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(RoutePlansFragment.this.dateFormat.format(fromDate) + " - "
                        + RoutePlansFragment.this.dateFormat.format(toDate));


                holder.typeView.setVisibility(View.VISIBLE);


                // The pending-sync icon shows only when column 6 is exactly the string true.
                if ("true".equals(syncPendingString)) {
                    holder.syncView.setImageResource(R.drawable.ic_sync_pending);
                    holder.syncView.setVisibility(View.VISIBLE);
                } else {
                    holder.syncView.setVisibility(View.GONE);
                }

                holder.typeView.setVisibility(View.VISIBLE);

            } else {
                // Same value as routeId. A plan row takes its customer count and duration text
                // from RoutePlanDao rather than from the cursor, and hides the type and sync
                // icons.
                final Long planId = (cursor.getLong(0) - 2000000000000000l);

                String customers = routePlanDao.getCustomerCountLabel(planId);
                holder.customerCountView.setText(customers);
                String duration = routePlanDao.getDurationLabel(planId);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText("Duration: " + duration);
                holder.typeView.setVisibility(View.GONE);

                holder.syncView.setVisibility(View.GONE);


            }

            routeIdForClick = routeId;

            // Each bind installs a new listener that captures this row's type and id, so a
            // recycled holder never keeps the previous row's target.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String category = "actionClick";
                    String action = "routeplan";
                    String label = "From routeplans";
                    AppUtils.trackEvent(category, action, label,getClass().getSimpleName());


                    if (type == 1) {

                        // The route is looked up again at click time, so a route that has left the
                        // store since binding makes the click do nothing.
                        AssignedRoute assignedRoute = assignedRouteStore.findById(routeIdForClick);
                        if (assignedRoute == null){
                                return;
                        }
                        // Opening an unread route marks it read and saves it before the detail
                        // screen starts.
                        Boolean isUnRead = assignedRoute.getUnread();
                        if (isUnRead != null && isUnRead) {
                            assignedRoute.setUnread(false);
                            assignedRouteStore.saveRoute(assignedRoute, null);
                        }
                        // The first and last branches do the same thing. The detail screen opens
                        // with the route id under BaseColumns._ID unless starting work is
                        // mandatory and work has not started, in which case only a toast is shown.
                        if (startWorkMandatory && working) {

                            Intent intent = new Intent(RoutePlansAdapter.this.context, RoutePlanDetailActivity.class);
                            intent.putExtra(BaseColumns._ID, routeIdForClick);
                            startActivity(intent);
                        } else if (startWorkMandatory && !working) {
                            Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(RoutePlansAdapter.this.context, RoutePlanDetailActivity.class);
                            intent.putExtra(BaseColumns._ID, routeIdForClick);
                            startActivity(intent);
                        }
                }
                else {
                    // Plan rows follow the same start-work rule before the assign dialog opens.
                    if (startWorkMandatory && !working) {
                        Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    showAssignDialog(routeIdForClick);
                }

                }
            });
        }
    }
}
