package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import in.dorsanex.common.TipManager;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.FieldChangeListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;

public class HomeActivity extends ThemedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, ApiClientCallbacks,
        FieldChangeListener, StringCallback, Refreshable, Refreshable2, ActivityCallback {

    TableRow tableRow = null;

    WorksDao fieldStore;
    FormDao formSpecStore;
    private CollapsingToolbarLayout collapsingToolbar;
    private LinearLayout layoutOne;

    private String defaultWorkLabel, defaultCustomerLabel;
    private SettingsCache preferences;

    EntitySpecDao customerStore2;
    Context context;


    EmployeeRepository employeeRepository;
    CustomerRepository customerRepository;

    Location lastLocation;
    private String title;

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!snackbar.isShown()) {
                        showSyncStatus(Boolean.valueOf(false));
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        snackbar.setText("" + msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The availability check runs on the background thread. The enabled check waits for
            // onPostExecute.
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            boolean isLocationEnabled = AppUtils.isLocationEnabled(HomeActivity.this.getApplicationContext());

            // Sync progress is shown only when both location checks pass. Any other result leaves
            // the screen through goBack().
            if (locationAvailable && isLocationEnabled) {
                showSyncProgress(Boolean.valueOf(true));
                return;
            }
            goBack();
        }
    }

    private class HomeItemsLoadTask extends AsyncTask<Void, Void, Void> {
        boolean formsEnabled;
        int loadCount;
        int activityCount = 0;
        boolean hasNotes;
        boolean canAddForm;
        private boolean canViewLeave;

        @Override
        protected void onPreExecute() {
            // The layout stays hidden from the start of the load.
            layoutOne.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }


    private class NavigationTask extends AsyncTask<Void, Void, Void> {
        String employeeName;
        Long employeeId;
        String employeeFullName;

        public NavigationTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            defaultCustomerLabel = preferences.getString("appTitle");
            employeeName = preferences.getString("employeeName");
            employeeId = preferences.getLong("employeeId", 0L);
            // Runs even when no id is stored, so the lookup can receive 0L.
            employeeFullName = employeeRepository.getEmployeeNameById(employeeId);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            getSupportActionBar().setTitle(defaultCustomerLabel);

            if (employeeName != null) {
                // The repository's full name wins over the stored name. An empty or null full name
                // falls back to the stored one.
                defaultWorkLabel = !TextUtils.isEmpty(employeeFullName) ? employeeFullName : employeeName;
                getSupportActionBar().setSubtitle(defaultWorkLabel);
            }


            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

            // defaultWorkLabel is set only when employeeName was stored. Otherwise the collapsing
            // title falls back to the "appTitle" value. A label left from an earlier run is kept.
            if (defaultWorkLabel != null) {
                collapsingToolbar.setTitle(defaultWorkLabel);
            } else {
                collapsingToolbar.setTitle(defaultCustomerLabel);
            }
        }
    }

    // Shows the checkout tip for the customer the user is currently checked in at.
    private class CheckoutTipTask extends AsyncTask<Void, Void, Void> {
        Customer customer = null;
        boolean showCheckoutOption;
        long checkInCustomerId;

        public CheckoutTipTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            showCheckoutOption = preferences.getBoolean("showCheckoutOptionOnAgendaHome", true);
            // 0L is returned when nothing is stored. The lookup below still runs with that id, and
            // the null check later covers a missing customer.
            checkInCustomerId = preferences.getLong("checkInCustomer", 0L);
            customer = customerRepository.getCustomer(Long.valueOf(checkInCustomerId));
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            LinearLayout tipContainer = (LinearLayout) findViewById(R.id.tipContainer);
            // The container is cleared on every run, so a tip from an earlier run disappears when
            // these conditions no longer hold.
            tipContainer.removeAllViews();
            // The tip needs all three: the option on (default true), a stored check-in id other
            // than 0L, which stands for no check-in, and a customer found for that id.
            if (showCheckoutOption && checkInCustomerId != 0L && customer != null) {
                TipManager.getInstance().showTip(context, customer.getName(), "1", R.id.tipContainer, HomeActivity.this, true);
            }
        }
    }

}
