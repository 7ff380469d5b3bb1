package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import java.util.HashMap;

/**
 * Home screen activity. Each icon's popup menu depends on the icon's type and item id, the saved
 * default action, the product code and the read-only state.
 */
public class HomeActivity extends ThemedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OnResultListener, ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable
        , Refreshable2{

    private SettingsCache preferences;
    private String formLabel, formLabel2;
    private String jobLabel;
    private String jobLabelPlural;
    private String workLabel;
    private String customerLabel;
    private String customerLabelPlural;
    Context context;
    /**
     * Extra parameters for menu actions, keyed by item id. Only key 24 (leaves) is read here, and
     * a missing key falls back to "".
     */
    private HashMap<Integer, String> actionParams;
    private String statusText;
    FormSpecDao attendanceStore;
    WorksDao fieldStore;
    WorkSpecDao dataStore;
    FormDao formSpecStore;
    EntitySpecDao customerStore2;
    AlertDialog alertDialog;

    /**
     * Puts the "msg" extra of a broadcast into the snackbar. The status bar is shown first if it
     * is hidden, so the text is never set on a snackbar that isn't shown.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!snackbar.isShown()) {
                        showSyncStatus(false);
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        // Empty or null messages leave the current snackbar text unchanged.
                        snackbar.setMessage("" + msg);

                    }

                }
            } catch (Exception ex) {

            }

        }

    }

    /**
     * Checks location on a background thread and then decides on the UI thread whether to show
     * sync progress or leave the screen.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... v) {

            // verify whether location is on or off
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            boolean syncRequired = AppUtils.isSyncRequired(getApplicationContext());
            // Sync progress is shown only when location is on and a sync is pending. In every
            // other case, including location off with a sync pending, the screen goes back.
            if (locationAvailable && syncRequired) {
                showSyncProgress(true);
            } else {
                goBack();
            }

        }
    }

    /**
     * Builds and shows the action menu for a home icon. The view's tag must be a
     * HomeScreenIconDto; any other tag type throws ClassCastException, and a null tag shows
     * nothing.
     */
    private void showPopupMenu(View view) {
        if (view.getTag() != null) {

            HomeScreenIconDto obj = (HomeScreenIconDto) view.getTag();
            // Stays 0 when the icon has no entity id. Id 0 matches none of the type-3 branches, so
            // an empty menu is shown.
            Long itemId = 0L;
            String entityId = obj.getItemId();


            PopupMenu popup = new PopupMenu(this, view, Gravity.RIGHT);


            String labelForFourthAction = obj.getLabel();

            // Product code 1 never offers "Add" for jobs or forms.
            int productCode = preferences.getInt("productCode", 0);

            // type 3: item chosen by its id; 4: work; 1: form
            if (obj.getType() == 3) {

                if (!TextUtils.isEmpty(entityId)) {
                    // A non-numeric entity id throws NumberFormatException here.
                    itemId = Long.parseLong(entityId);
                }
                if (itemId == 12L) {
                    // item id 12: jobs
                    if (!(preferences.hasSetting("job_default_action_key"))) {
                        preferences.setString("job_default_action_key", "viewJobs");
                    }

                    String menuString = preferences.getString("job_default_action_key");

                    if (preferences.getBoolean("addJob", true)) {
                        if (productCode != 1) {
                            if (!AppUtils.isReadOnly(getApplicationContext())) {
                                if ("addJob".equalsIgnoreCase(menuString)) {
                                    // Every entry uses group 65536 and order 0, so entries appear
                                    // in the order they are added.
                                    popup.getMenu().add(65536, R.id.add_job, 0, "Add " + jobLabel.toLowerCase() + " (default)");
                                } else {
                                    popup.getMenu().add(65536, R.id.add_job, 0, "Add " + jobLabel.toLowerCase());
                                }
                            }
                        }
                    }

                    if ("viewJobs".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View " + jobLabelPlural.toLowerCase() + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View " + jobLabelPlural.toLowerCase());
                    }

                    // Reset is offered only while a default is stored and the app is not
                    // read-only.
                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.job_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                } else if (itemId == 2L) {
                    // item id 2: customers
                    if (!(preferences.hasSetting("customer_default_action_key"))) {
                        preferences.setString("customer_default_action_key", "viewCustomer");
                    }

                    String menuString = preferences.getString("customer_default_action_key");

                    if (preferences.getBoolean("addCustomer", true)) {

                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addCustomer".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_customer, 0, "Add " + customerLabel.toLowerCase() + " (default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_customer, 0, "Add " + customerLabel.toLowerCase());
                            }

                        }
                    }

                    if ("viewCustomer".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View " + customerLabelPlural.toLowerCase() + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View " + customerLabelPlural.toLowerCase());
                    }

                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.customer_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                } else if (itemId == 24L) {
                    // item id 24: leaves

                    String label = "View " + "Leaves".toLowerCase();
                    if (!TextUtils.isEmpty(labelForFourthAction)) {
                        // A label from the icon is used as given, not lowercased, e.g. "View
                        // Holidays". Without it the text is "View leaves".
                        label = "View " + labelForFourthAction;
                    }
                    if (!(preferences.hasSetting("leave_default_action_key"))) {
                        preferences.setString("leave_default_action_key", "viewLeaves");
                    }

                    String menuString = preferences.getString("leave_default_action_key");

                    if (preferences.getBoolean("addLeave", true)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addLeave".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave ( default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave");
                            }
                        }
                    }

                    if ("viewLeaves".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label);
                    }

                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.leave_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }

                } else if (itemId == 34L) {
                    // Work icons must carry a Long tag under work_spec_id. A missing tag throws
                    // NullPointerException when it is unboxed.
                    long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                    // Work defaults are kept per spec, e.g. spec 7 uses
                    // "work_default_action_key_7".
                    if (!(preferences.hasSetting("work_default_action_key_" + workSpecId))) {
                        preferences.setString("work_default_action_key_" + workSpecId, "viewWork");
                    }

                    String menuString = preferences.getString("work_default_action_key_" + workSpecId, "");

                    // Adding work is governed by the same "addJob" setting as adding jobs.
                    if (preferences.getBoolean("addJob", true)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addWork".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel + " (default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel);
                            }
                        }
                    }
                    if ("viewWork".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel);
                    }
                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                }
            } else if (obj.getType() == 4) {

                // Same per-spec work menu as item id 34, for icons of type 4.
                long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                if (!(preferences.hasSetting("work_default_action_key_" + workSpecId))) {
                    preferences.setString("work_default_action_key_" + workSpecId, "viewWork");
                }

                String menuString = preferences.getString("work_default_action_key_" + workSpecId, "");

                if (preferences.getBoolean("addJob", true)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        if ("addWork".equalsIgnoreCase(menuString)) {
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel + " (default)");
                        } else {
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel);
                        }
                    }
                }
                if ("viewWork".equalsIgnoreCase(menuString)) {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel + " (default)");
                } else {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel);
                }
                if (!TextUtils.isEmpty(menuString)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            } else if (obj.getType() == 1) {
                // Form icons must carry a Long tag under form_spec_id. A missing tag throws
                // NullPointerException when it is unboxed.
                boolean allowAddForm = preferences.getBoolean("addForm", true);
                long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                if (!(preferences.hasSetting("form_default_action_key_" + formSpecId))) {
                    preferences.setString("form_default_action_key_" + formSpecId, "viewForm");
                }

                String menuString = preferences.getString("form_default_action_key_" + formSpecId, "");

                // "Add" is offered only for a form spec that exists in the store and is not
                // locked. The "View" entry is added regardless.
                FormSpec formSpec = attendanceStore.getById(formSpecId);

                if (allowAddForm && productCode != 1 && formSpec != null && !formSpec.isLocked()) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        if ("addForm".equalsIgnoreCase(menuString)) {
                            popup.getMenu().add(65536, R.id.add_form, 0, "Add " + formLabel.toLowerCase() + " (default)");
                        } else {
                            popup.getMenu().add(65536, R.id.add_form, 0, "Add " + formLabel.toLowerCase());
                        }
                    }
                }
                if ("viewForm".equalsIgnoreCase(menuString)) {
                    // The view entry uses formLabel2, while the add entry uses formLabel.
                    popup.getMenu().add(65536, R.id.view_form, 0, "View " + formLabel2.toLowerCase() + " (default)");
                } else {
                    popup.getMenu().add(65536, R.id.view_form, 0, "View " + formLabel2.toLowerCase());
                }

                if (!TextUtils.isEmpty(menuString)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.form_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            }
            // Showing the menu before attaching the listener is harmless. Both run on the UI
            // thread, so no item click is handled until this method returns.
            popup.show(); //showing popup menu

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // onclick of menu item
                    if (item.getItemId() != 0) {
                        if (item.getItemId() == R.id.add_job) {
                            addJob("From home popup");
                        } else if (item.getItemId() == R.id.view_job) {
                            viewJobs("From home popup");
                        } else if (item.getItemId() == R.id.add_leave) {
                            String param = "";
                            if (actionParams != null && actionParams.containsKey(24)) {
                                // Leave actions receive the parameter stored under item id 24, or
                                // "" when none is stored.
                                param = actionParams.get(24);
                            }
                            openAddLeave("From home popup", param);
                        } else if (item.getItemId() == R.id.view_leave) {
                            String param = "";
                            if (actionParams != null && actionParams.containsKey(24)) {
                                param = actionParams.get(24);
                            }
                            openLeavesList("From home popup", param);
                        } else if (item.getItemId() == R.id.leave_menu_reset) {
                            // Resetting writes "" rather than removing the key, so the next menu
                            // build does not seed the default again.
                            preferences.setString("leave_default_action_key", "");
                        } else if (item.getItemId() == R.id.job_menu_reset) {
                            preferences.setString("job_default_action_key", "");
                        } else if (item.getItemId() == R.id.add_customer) {
                            addCustomer("From home popup");
                        } else if (item.getItemId() == R.id.view_customer) {
                            viewCustomers("From home popup");
                        } else if (item.getItemId() == R.id.customer_menu_reset) {
                            preferences.setString("customer_default_action_key", "");
                        } else if (item.getItemId() == R.id.add_work) {
                            // The spec id is read from the view's tag at click time, not when the
                            // menu was built.
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            addWork(workSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.view_work) {
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            viewWork(workSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.work_menu_reset) {
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            preferences.setString("work_default_action_key_" + workSpecId, "");
                        } else if (item.getItemId() == R.id.add_form) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            openAddForm(formSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.view_form) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            viewForms(formSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.form_menu_reset) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            preferences.setString("form_default_action_key_" + formSpecId, "");
                        } else if (item.getItemId() == R.id.favourite_job){
                            // Favourites for the fixed items are saved with type 3 and the same
                            // item ids the menu branches use: 12 jobs, 24 leaves, 2 customers.
                            String entityId2 = "12" ;
                            saveActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_job){
                            String entityId2 = "12";
                            deleteActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.favourite_leave){
                            String entityId2 = "24" ;
                            saveActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_leave){
                            String entityId2 = "24";
                            deleteActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.favourite_customer){
                            String entityId2 = "2" ;
                            saveActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_customer){
                            String entityId2 = "2";
                            deleteActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.favourite_formspec){
                            // Form favourites use type 1 and the form spec id as the entity id.
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            String entityId2 = "" + formSpecId ;
                            saveActivityEntry(entityId2, 1) ;

                        } else if (item.getItemId() == R.id.unfavourite_formspec){
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            String entityId2 = "" + formSpecId;
                            deleteActivityEntry(entityId2, 1) ;

                        } else if (item.getItemId() == R.id.favourite_work){
                            // Work favourites use type 3 with the work spec id as the entity id.
                            long formSpecId = (Long) view.getTag(R.id.work_spec_id);
                            String entityId2 = "" + formSpecId ;
                            saveActivityEntry(entityId2, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_work){
                            long formSpecId = (Long) view.getTag(R.id.work_spec_id);
                            String entityId2 = "" + formSpecId;
                            deleteActivityEntry(entityId2, 3) ;

                        }

                    } else {

                        Toast.makeText(HomeActivity.this, "item id not available", Toast.LENGTH_SHORT).show();

                    }

                    // Returning true marks every click as handled, including the id-0 case.
                    return true;
                }

            });

        }


    }
}
