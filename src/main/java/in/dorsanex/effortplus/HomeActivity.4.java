package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.FieldChangeListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.FavouriteMapping;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends ThemedActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ApiClientCallbacks,
        StringCallback, FieldChangeListener, Refreshable, RefreshListener, CheckInActionListener {

    /**
     * Static, so it is shared by every instance. It lets toggleLocationClient connect, makes
     * onConnected run the settings check instead of requesting updates, and is cleared at the end
     * of onConnected.
     */
    public static boolean isRunning;
    /**
     * Static and built only once, with the first instance that builds it as its callback target.
     * Later instances reuse that client and its callbacks.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * The same request is used for the settings check and for requestLocationUpdates, so the
     * settings the check resolves are the ones the updates need.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(10000L)         // 10 seconds, in milliseconds
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private int calendarViewMode;
    private Object[] cachedRows;
    private SettingsCache preferences;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    private String statusText;
    private String workLabel;
    Context context;
    private boolean signInActivityVisible;
    private int formOnSignInSignOut;
    private String signInFormSpecUniqueId;
    private Long signInFormSpecId;
    private FavouriteMappingDao activityStore;
    private Snackbar snackbar;
    FormSpecDao formSpecStore;
    private boolean signOutActivityVisible;
    private String signOutFormSpecUniqueId;
    private Long signOutFormSpecId;
    MqttMessagesDao messagesStore;
    FormDao formStore;
    WorkSpecDao workSpecStore;
    WorksDao worksStore;
    JobsDao jobsStore;
    EntitySpecDao entitySpecStore;
    AlertDialog alertDialog;
    public Location currentLocation;
    List<HomeScreenIconDto> addOptions = new ArrayList<>();

    @Override
    public void refreshHome() {
        supportInvalidateOptionsMenu();
        if (statusFragment != null)
            statusFragment.refreshStatus();
        DrawerFragment fragment = drawerFragment;
        new HomeItemsLoadTask().execute();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    protected void addCustomer(String from) {
        AppUtils.trackEvent("actionClick", "addCustomer", from, getClass().getSimpleName());
        Intent i = new Intent(this, CustomerActivity.class);
        i.putExtra("_id", 0l);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIfWorkStarted(i);
    }

    @Override
    public void showCheckoutOptionDialog() {
        showCheckInDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");

    }

    /**
     * Blocks the launch with a toast only when start-work is mandatory and the user is not
     * working. Both settings default to false, so the launch goes ahead when neither is stored.
     */
    protected void launchIfWorkStarted(Intent intent) {
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean working = preferences.getBoolean("working", false);
        if (startWorkMandatory && !working) {
            Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(intent);
    }

    protected void openCustomEntity(long customEntitySpecId) {
        AppUtils.trackEvent("actionClick", "addCustomEntity", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, CustomEntitiesActivity.class);
        intent.putExtra("customEntitySpecId", customEntitySpecId);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIfWorkStarted(intent);
    }


    protected void viewForm(long formSpecId, String from) {
        AppUtils.trackEvent("actionClick", "viewform", from, getClass().getSimpleName());
        Intent intent = FormsActivity.newIntent(this, formSpecId, FormsActivity.FormsMode.VIEW, null, null, getIntent().getExtras(), null);
        launchIfWorkStarted(intent);
    }

    /**
     * Starts directly, not through launchIfWorkStarted, so works can be viewed before work is
     * started.
     */
    protected void viewWork(long fieldId, String from) {
        AppUtils.trackEvent("actionClick", "viewWork", from, getClass().getSimpleName());
        Intent intent = new Intent(context, WorksActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("_id", fieldId);
        startActivity(intent);
    }

    /**
     * Starts directly, without the start-work check.
     */
    protected void viewCustomers(String from) {
        AppUtils.trackEvent("actionClick", "viewCustomer", from, getClass().getSimpleName());
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isFromHome", true);
        startActivity(intent);
    }

    public void openDayPlans(String title) {
        AppUtils.trackEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
        Intent intent;
        // calendar view mode 2 opens the month planner
        if (calendarViewMode == 2) {
            intent = new Intent(this, MonthPlanner.class);
        } else {
            intent = new Intent(this, DayPlansCalendarActivity.class);
        }
        intent.putExtra("title", title);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void addWork(long workSpecId, String from) {
        AppUtils.trackEvent("actionClick", "addWork", from, getClass().getSimpleName());
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("_id", 0l);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("editMode", true);
        launchIfWorkStarted(intent);
    }

    /**
     * type must not be null, because comparing it with 1 unboxes it. For type 1 the item id must
     * be a numeric form spec id, which is swapped for that spec's unique id. A non-numeric id
     * throws NumberFormatException. Other types are stored as given.
     */
    protected void saveActivityEntry(String itemId, Integer type) {
        if (type == 1) {
            itemId = formSpecStore.getUniqueIdById(Long.parseLong(itemId));
        }

        FavouriteMapping favouriteMapping = new FavouriteMapping();
        favouriteMapping.setItemType(type);
        favouriteMapping.setShowMode(1);
        favouriteMapping.setItemUniqueId(itemId);
        activityStore.save(favouriteMapping);
        // Reloads the home items so the new favourite appears.
        new HomeItemsLoadTask().execute();
    }

    /**
     * Uses the same type 1 conversion as saveActivityEntry, so removal matches the unique id that
     * was stored.
     */
    protected void deleteActivityEntry(String itemId, Integer type) {
        if (type == 1) {
            itemId = formSpecStore.getUniqueIdById(Long.parseLong(itemId));
        }

        activityStore.removeByItemId(itemId);
        new HomeItemsLoadTask().execute();
    }

    protected void openAddForm(long formSpecId, String from) {
        // Online form specs need a network connection. When offline, only the toast is shown and
        // nothing is launched.
        if (formSpecStore.isOnline(formSpecId) && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "This is an online form, you can fill this form only when you connected to network.", Toast.LENGTH_LONG).show();
        } else {
            AppUtils.trackEvent("actionClick", "addForm", from, getClass().getSimpleName());
            Intent intent;
            if (preferences.usesNewFormEngine()) {
                intent = AdvancedFormActivity.newFormIntent(this, formSpecId);
            } else {
                intent = new Intent(this, FormActivity.class);
                Bundle extras = new Bundle();
                // With the "fillforcustomers" action, the old form engine gets this screen's
                // action and extras, with form_spec_id and _id written over them.
                if ("fillforcustomers".equals(getIntent().getAction())) {
                    intent.setAction("fillforcustomers");
                    extras = getIntent().getExtras();
                }
                extras.putLong("form_spec_id", formSpecId);
                extras.putLong("_id", 0);
                intent.putExtras(extras);
            }
            launchIfWorkStarted(intent);
        }
    }

    public void openLeaveAction(View view, String from) {
        // The stored default action is used only when it exists and is not ignored. "viewLeaves",
        // a missing setting or an ignored setting open the list. "addLeave" opens the add screen.
        // Any other value opens the action dialog with 24, the same type the add options use for
        // leave.
        boolean hasDefaultAction = preferences.hasSetting("leave_default_action_key");
        if (!AppUtils.isLeaveDefaultActionIgnored(getApplicationContext()) && hasDefaultAction) {
            String action = preferences.getString("leave_default_action_key", "");
            if (!action.equalsIgnoreCase("viewLeaves")) {
                if (action.equalsIgnoreCase("addLeave")) {
                    openAddLeave("From home icon", from);
                } else {
                    showActionDialog("leave_action", 24l);
                }
            } else {
                openLeavesList("From home icon", from);
            }
        } else {
            openLeavesList("From home icon", from);
        }

    }

    /**
     * Calls the superclass handler directly, so any onBackPressed override in this class is
     * skipped.
     */
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * The location check runs off the main thread. The network check runs in onPostExecute on the
     * main thread. Sync progress is shown only when both are available; otherwise the screen goes
     * back.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            boolean networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            if (locationAvailable && networkAvailable) {
                showSyncProgress(true);
            } else {
                goBack();
            }
        }
    }


    @SuppressLint("InflateParams")
    View createHomeItem(int drawableId, String labelText, boolean labelVisiblity, String imageFilePath, boolean menuItem) {
        View v;
        if (menuItem) {
            v = getLayoutInflater().inflate(R.layout.favourite_home_item, null);
        } else {
            v = getLayoutInflater().inflate(R.layout.custom_button, null);
        }
        if (labelVisiblity) {
            v.setOnClickListener(this);
        }
        v.setId(drawableId);
        TextView label = (TextView) v.findViewById(R.id.labelTextView);
        ImageView favview = (ImageView) v.findViewById(R.id.img);
        label.setText(labelText);
        if (AppUtils.fileExists(imageFilePath)) {

            Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
            if (bitmap != null) {
                favview.setImageBitmap(bitmap);
                favview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                favview.setAdjustViewBounds(true);
                return v;
            }
        }
        favview.setImageResource(drawableId);
        return v;
    }

    /**
     * Refreshes the network state first so the check uses current connectivity. The result is true
     * only when connected and sync is allowed.
     */
    public boolean isNetworkAvailable() {
        AppUtils.refreshSyncState(getApplicationContext());
        boolean connected = AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isAutoSyncEnabled(getApplicationContext(), false);
        if (connected) {
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return connected;
            }
        }
        return connected;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Holds the latest fix. It stays null until the first update arrives.
        currentLocation = location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // While isRunning is set, only the settings check runs and no updates are requested here.
        if (isRunning) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks for the settings dialog to be shown without a "never" choice.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(
                            googleApiClient,
                            builder.build()
                    );
            // The outcome arrives in onResult.
            result.setResultCallback(this);

        } else {
            // Updates are requested only when the client is connected and location permissions are
            // granted. Otherwise currentLocation keeps its last value.
            if (googleApiClient != null && googleApiClient.isConnected() && AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
        // Clearing the flag means a later onConnected skips the settings check and requests
        // updates directly. toggleLocationClient also does nothing until isRunning is set again.
        isRunning = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void toggleLocationClient() {
        // Does nothing unless isRunning is set. A connected client is disconnected and the method
        // returns. A newly built or disconnected client is connected.
        if (isRunning) {
            if (googleApiClient != null) {

                Log.d("google", googleApiClient.isConnected() + "");
                if (googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                    return;
                }
            } else {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(Result result) {
        final Status status = result.getStatus();
        // Only these two codes are handled. Any other status is dropped without action.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can
                // initialize location requests here.
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // The resolution dialog is shown at most while AppUtils reports it has not
                    // been shown. 456 is the request code handed back to onActivityResult.
                    if (!AppUtils.isLocationSettingsDialogShown(this, false)) {
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult(
                                this,
                                456);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;

        }
    }

    @Override
    public void onFieldChanged(CheckInOutContinueOptionsDto checkinoutcontinueOptionsDto, String fieldname, boolean currentLocationNotRequired) {
        if (checkinoutcontinueOptionsDto != null) {
            // Options that are null are ignored. The stored check-in customer id is used, or 0
            // when none is stored.
            AppUtils.continueCheckInOut(this, preferences.getLong("checkInCustomer", 0L), checkinoutcontinueOptionsDto, currentLocationNotRequired);
        }
    }

    @Override
    public void onString(String id) {
        new HomeItemsLoadTask().execute();
        switch (id) {
            case "performStartWorkUpdate":
                new StartWorkTask().execute();
                break;
            case "cancel":
                new TaskLoader().execute();
                break;

        }
    }

    /**
     * formOnSignInSignOut is shared with loadSignOutSettings and read from the same key. An unset
     * unique id is looked up as an empty string.
     */
    public void loadSignInSettings() {
        signInActivityVisible = preferences.getBoolean("signInActivitiyVisibility", false);
        formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
        signInFormSpecUniqueId = preferences.getString("signInFormSpecUniqueId", "");
        signInFormSpecId = formSpecStore.findActiveIdByUniqueId(signInFormSpecUniqueId);
    }

    public void loadSignOutSettings() {
        signOutActivityVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
        formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
        signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
        signOutFormSpecId = formSpecStore.findActiveIdByUniqueId(signOutFormSpecUniqueId);
    }

    @Override
    public void onCheckInOptionResult(String methodName, CheckInOutContinueOptionsDto checkinoutcontinueOptionsDto, boolean currentLocationNotRequired, boolean dialogNotRequired, CurrentLocationCallback callback) {
        // In check-in mode, check-in continues directly only for "performActionAddActivity" with
        // non-null options when neither flag is set. When dialogNotRequired is set, location
        // capture opens with request code 1001. In any other check-in case nothing happens.
        // Outside check-in mode the checkout tip task runs.
        if (CustomersActivity.checkInMode) {
            if (!dialogNotRequired && !currentLocationNotRequired && "performActionAddActivity".equalsIgnoreCase(methodName) && checkinoutcontinueOptionsDto != null) {
                Long id = preferences.getLong("checkInCustomer", 0L);
                AppUtils.continueCheckInOut(context, id, checkinoutcontinueOptionsDto, false);
            } else if (dialogNotRequired) {
                Intent intent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                // This putExtra compiles only if CurrentLocationCallback is Serializable or
                // Parcelable.
                intent.putExtra("object", callback);
                startActivityForResult(intent, 1001);
            }
        } else {
            new CheckoutTipTask().execute();
        }
    }

    @SuppressLint("InflateParams")
    public void showCheckInDialog(String dialogtitle, String possitive) {
        alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout alert_layout = (LinearLayout) inflater.inflate(R.layout.custom_dialog_for_checkin, null);
        TextView title = (TextView) alert_layout.findViewById(R.id.dialogTitle);
        Button negativeButton = (Button) alert_layout.findViewById(R.id.negativeButton);
        Button possitiveButton = (Button) alert_layout.findViewById(R.id.possitveButton);
        openLocateMap(possitiveButton);
        openLocateMap(negativeButton);
        title.setText(dialogtitle);
        possitiveButton.setText(possitive);
        negativeButton.setText("Cancel");
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        possitiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored as the string "false", not as a boolean.
                preferences.setString("showCheckoutOptionOnAgendaHome", "false");
                new CheckoutTipTask().execute();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(alert_layout);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception raised while reading the broadcast or updating the snackbar is
            // swallowed.
            try {
                if (intent.hasExtra("msg")) {
                    String message = intent.getStringExtra("msg");
                    if (!snackbar.isShown()) {
                        showSyncStatus(false);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        snackbar.setText("" + message);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each type 3 entry in addOptions adds at most one row, in addOptions order. A row is added
     * only when its feature flag is on, and every flag defaults to true. A duplicate option id
     * gives a duplicate row. An unknown id adds nothing. A non-numeric item id throws
     * NumberFormatException.
     */
    public void showAddOptionsDialog() {
        boolean leaveapplyEnabled = preferences.getBoolean("addLeave", true);
        boolean work = preferences.getBoolean("addJob", true);
        boolean customer = preferences.getBoolean("addCustomer", true);
        boolean form = preferences.getBoolean("addForm", true);
        boolean visibleDp = preferences.getBoolean("label_day_plans_visibility", true);

        ArrayList<HomeScreenIconDto> list = new ArrayList<HomeScreenIconDto>();

        if (addOptions != null && addOptions.size() > 0) {
            for (HomeScreenIconDto option : addOptions) {
                // type 3 marks an add option; its item id holds the option type
                if (option != null
                        && option.getType() != null
                        && option.getType() == 3
                        && option.getVisible()
                        && option.getItemId() != null) {
                    String itemId = option.getItemId();
                    if (!TextUtils.isEmpty(itemId)) {
                        int optionid = Integer.parseInt(itemId);
                        if (customer) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_customer_singular", "Customer"));
                            homeScreenIconDto.setType(2);
                            if (optionid == 2) {
                                list.add(homeScreenIconDto);
                            }
                        }
                        if (form) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_form_singular", "Form"));
                            homeScreenIconDto.setType(10);
                            if (optionid == 10) {
                                list.add(homeScreenIconDto);
                            }
                        }

                        // Both 12 and 34 are gated by the addJob flag. 34 is labelled with
                        // workLabel.
                        if (work) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_job_singular", "Job"));
                            homeScreenIconDto.setType(12);
                            if (optionid == 12) {
                                list.add(homeScreenIconDto);
                            }
                            HomeScreenIconDto data = new HomeScreenIconDto();
                            data.setLabel(workLabel);
                            data.setType(34);
                            if (optionid == 34) {
                                list.add(data);
                            }
                        }

                        if (leaveapplyEnabled) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel("Apply for leave");
                            homeScreenIconDto.setType(24);
                            if (optionid == 24) {
                                list.add(homeScreenIconDto);
                            }

                        }
                        if (visibleDp) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_day_plan_singular", "DayPlan"));
                            homeScreenIconDto.setType(38);
                            if (optionid == 38) {
                                list.add(homeScreenIconDto);
                            }

                        }

                    }
                }
            }

        }
        // The click handler indexes cachedRows by the clicked position, so getItemNames must list
        // the same entries in the same order.
        cachedRows = list.toArray();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setItems(getItemNames(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeScreenIconDto item = (HomeScreenIconDto) cachedRows[which];
                        if (item != null) {
                            // Jobs and customers go through the start-work check. Leave and day
                            // plans start directly. Types 34 and 10 go to openFormsOrWorks.
                            if (item.getType() == 12) {
                                AppUtils.trackEvent("actionClick", "addJob", "From fab", HomeActivity.this.getClass().getSimpleName());
                                Intent intent = new Intent(HomeActivity.this, JobActivity.class);
                                intent.putExtra("_id", 0l);
                                intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
                                launchIfWorkStarted(intent);
                            } else if (item.getType() == 34) {
                                openFormsOrWorks(HomeActivity.this.getString(R.string.works));
                            } else if (item.getType() == 24) {
                                AppUtils.trackEvent("actionClick", "addLeave", "From fab", HomeActivity.this.getClass().getSimpleName());
                                Intent intent = new Intent(HomeActivity.this, LeaveActivity.class);
                                intent.putExtra("_id", 0l);
                                intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else if (item.getType() == 2) {
                                addCustomer("From fab");
                            } else if (item.getType() == 10) {
                                AppUtils.trackEvent("actionClick", "formSpecs", "From fab", HomeActivity.this.getClass().getSimpleName());
                                openFormsOrWorks(HomeActivity.this.getString(R.string.forms));

                            } else if (item.getType() == 38) {
                                AppUtils.trackEvent("actionClick", "dayplan", "From fab", HomeActivity.this.getClass().getSimpleName());
                                openDayPlans(HomeActivity.this.getString(R.string.dayPlans));
                            }
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
