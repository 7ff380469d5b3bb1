package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeActivity extends ThemedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener,
        OnResultListener, ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Refreshable2 {

    boolean mediaCaptured = false;
    /**
     * This holds the media id from the "mediaId" result extra, not a time; 0 means no media.
     */
    Long lastSignedInTime = 0L;
    String mediaPath = null;
    /**
     * Neighbouring cells for the pending start or stop, shared between request codes 123, 1 and 2.
     */
    List<NeighboringCellInfo2> locations = new ArrayList<>();
    CheckInLocation currentWork;
    Location lastLocation;
    AlertDialog alertDialog;
    Context context;
    boolean workStarted;
    WorkSpecDao dataStore;
    private boolean signInFormEnabled;
    private boolean signOutFormEnabled;

    /**
     * This is used as the sign-in form spec id. When it is null, no sign-in form can be opened.
     */
    private Long lastSyncTime;
    private DrawerFragment drawerFragment;
    JobsDao chStore;
    private boolean captureImageAtStartWork;
    private Long signOutFormSpecId;
    private Long signInFormId;
    private Long signOutFormId;
    // 1 when the sign-in / sign-out forms are to be filled
    private int formFillMode;
    FormDao formSpecStore;
    private SettingsCache preferences;
    private StringCallback actionCallback;
    private OnResultListener actionListener;
    LocationsDao contentStore;
    WorksDao fieldStore;
    FormSpecDao attendanceStore;
    MqttMessagesDao customEntityStore;
    private StartWorkRepository dayStore;
    EntitySpecDao entitySpecStore;
    /**
     * Decides on back press whether to show sync progress or leave. The location check runs off
     * the main thread and the network check runs back on it.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {}

        @Override
        protected Void doInBackground(Void... voids) {
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            // Sync progress shows only when both location and network are available; otherwise the
            // activity goes back without syncing.
            if (locationAvailable && networkAvailable) {
                showSyncProgress(true);
            } else {
                goBack();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 456 is handled whatever the result code. It has no case in the switch below, so
        // nothing more runs for it.
        if (requestCode == 456) {
            if (resultCode == RESULT_OK) {
                // On success, the pending check-out for the stored customer runs once and the flag
                // is reset. The flag is written as the string "false" but read with getBoolean.
                if (preferences.getBoolean("enableLocForCheckOut", false)) {
                    AppUtils.checkOutCustomer(preferences.getLongOrNull("checkInCustomer"), context, null, null);
                    preferences.setString("enableLocForCheckOut", "false");
                }
            } else {
                Intent i = new Intent("actionLocationCancel");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
        // Every other request code is acted on only when the child returned RESULT_OK. A cancelled
        // form or capture leaves state unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    loadSignInSettings();

                    // lastSyncTime serves as the sign-in form spec id, the same value case 123
                    // passes to the form intent. The id returned for it is sent with the start.
                    if (this.signInFormEnabled && this.formFillMode == 1 && this.lastSyncTime != null) {
                        Long mandatoryFormId = this.formSpecStore.getFirstFormId(lastSyncTime);
                        this.signInFormId = mandatoryFormId;
                    }

                    // This mirrors the capture branch of case 123: the media path and media id go
                    // along only when image capture at start is configured.
                    if (this.captureImageAtStartWork) {
                        startWorkWithDetails(currentWork, (ArrayList) locations, lastSignedInTime, mediaPath, signInFormId);
                    } else {
                        startWorkWithoutMedia(currentWork, (ArrayList) locations, signInFormId);
                    }
                    break;
                }
                case 2: {
                    loadSignOutSettings();
                    if (this.signOutFormEnabled && this.formFillMode == 1 && this.signOutFormSpecId != null) {
                        Long mandatoryFormId1 = this.formSpecStore.getFirstFormId(signOutFormSpecId);
                        this.signOutFormId = mandatoryFormId1;
                    }
                    // This is the same call the stop branch of case 123 makes when no form is
                    // needed. When the form is not mandatory, signOutFormId keeps its last value.
                    startWork(currentWork, (ArrayList) locations, signOutFormId);
                    break;
                }
                case 3: {
                    CheckInLocation currentWork1 = LocationCaptureActivity.getCapturedLocation(data);
                    if (currentWork1 != null) {
                        currentWork1.setPurpose(50);
                        // Without a "startWorkForId" preference the location is tagged with 0.
                        currentWork1.setStartWorkId(preferences.getLong("startWorkForId", 0L));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(currentWork1);

                        // The cells are linked by the id read after saveLocation, so the save has
                        // to come before this read.
                        long id = currentWork1.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCells(data);
                        if (neighboringCellInfoList != null) {
                            NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                            for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCellInfoList) {
                                neighboringCellInfo2.setLocationId(id);
                                neighboringCellDao.insert(neighboringCellInfo2);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    CheckInLocation checkInLocation = LocationCaptureActivity.getCapturedLocation(data);
                    if (checkInLocation != null) {
                        // This location is saved with purpose 60, unlike the 50 used in case 3 and
                        // for the start-work location.
                        checkInLocation.setPurpose(60);
                        checkInLocation.setStartWorkId(preferences.getLong("startWorkForId", 0L));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(checkInLocation);

                        long id = checkInLocation.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCells(data);
                        if (neighboringCellInfoList != null) {
                            NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                            for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCellInfoList) {
                                neighboringCellInfo2.setLocationId(id);
                                neighboringCellDao.insert(neighboringCellInfo2);
                            }
                        }

                        Long customerId = preferences.getLongOrNull("checkInCustomer");
                        // Automatic customer check-out runs only when the setting is on and a
                        // customer is still checked in.
                        if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                            boolean forcePerform = false;
                            if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
                                Location currentCheckInOutLocation = checkInLocation.getLocation();
                                boolean success = AppUtils.isNearCustomer(context, currentCheckInOutLocation, customerId);
                                // When the employee is not near the customer, the check-out is
                                // skipped by leaving the switch. With forceCustomerCheckOut on, it
                                // runs flagged as forced instead.
                                if (!success) {
                                    if (!preferences.getBoolean("forceCustomerCheckOut", false)) {
                                        break;
                                    }
                                    forcePerform = true;
                                }
                            }
                            AppUtils.autoCheckOutCustomer(getApplicationContext(), null, false, forcePerform);
                        }
                    }
                    break;
                }

                case 5004: {
                    Long customerId = preferences.getLongOrNull("checkInCustomer");
                    Intent intent = AdvancedFormActivity.createIntentForCustomer(this, data.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0L), FormHost.FormAction.FILL_CUSTOMER_FORM, customerId, null, false);
                    startActivity(intent);
                    break;
                }
                case 4200: {
                    CheckInLocation finalCurrentWork = LocationCaptureActivity.getCapturedLocation(data);
                    ArrayList<NeighboringCellInfo2> finalLocations = LocationCaptureActivity.getNeighboringCells(data);
                    // Check-in is forced only when the capture result says so; the default is not
                    // forced.
                    boolean force = data.getBooleanExtra("forceCheckIn", false);
                    long saleCheckInId = LocationCaptureActivity.getSaleCheckInId(data);
                    AppUtils.performCheckIn(saleCheckInId, null, this.actionListener, this, force, finalCurrentWork, finalLocations);
                    break;
                }
                case 1111: {
                    // The app closes only when the child explicitly reports an exit; any other
                    // return stays on this screen.
                    if (data != null && data.getBooleanExtra("fromAppExit", false)) {
                        goBack();
                    }
                    break;
                }
                case 1001: {
                    if (data != null) {
                        CurrentLocationCallback successCallback = (CurrentLocationCallback) data
                                .getSerializableExtra("object");
                        Location currentLocation = data.getParcelableExtra("location");
                        if (successCallback != null) {
                            // The static check-in flag picks the path. In check-in mode the action
                            // continues only after verifyCheckIn returns true, for a customer id
                            // that defaults to 0.
                            if (CustomersActivity.checkInMode) {
                                Long id = preferences.getLong("checkInCustomer", 0L);
                                CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = successCallback.getContinueOptions();
                                boolean success = AppUtils.verifyCheckIn(" to perform this activity.",
                                        context, id, this.actionListener, "performActionAddActivity", checkInOutContinueOptionsDto, currentLocation, successCallback, this);
                                if (success) {
                                    AppUtils.continueCheckInAction(context, id, checkInOutContinueOptionsDto, false);
                                }
                            } else {
                                AppUtils.performLocationAction(this, this.actionListener, successCallback.getContinueOptions(),
                                        successCallback.getActionName(), successCallback.getEntityId(),
                                        currentLocation, successCallback, false, false);
                            }
                        } else {
                            String str = "No. Callback object is Null, " + successCallback;
                            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Location captured for starting or stopping work
                case 123: {
                    currentWork = LocationCaptureActivity.getCapturedLocation(data);
                    // The cell list is read from the intent that started this activity, not from
                    // the result data, and it replaces the field before the null check below.
                    locations = (ArrayList) getIntent().
                            getSerializableExtra("neighboring_cell_info_list");
                    int startWorkReasonRequired = preferences
                            .getInt("startWorkReasonRequired", 0);
                    // A result without a captured location stops here, but currentWork and
                    // locations have already been overwritten.
                    if (currentWork == null) break;

                    if (this.workStarted) {
                        updateToggle(true);
                        loadSignOutSettings();

                        // The stop prompt shows when the preference asks for it or the sign-out
                        // form is mandatory. A mandatory form with a spec id wins over
                        // confirmation, and its result comes back as request 2.
                        if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.Defaults.SHOW_STOP_WORK_DIALOG.booleanValue()) || (signOutFormEnabled && formFillMode == 1)) {
                            if (signOutFormEnabled && formFillMode == 1 && signOutFormSpecId != null) {
                                Intent fillForm;
                                if (!preferences.usesNewFormEngine()) {
                                    fillForm = FormActivity.createIntent(context, signOutFormSpecId, false);
                                } else {
                                    fillForm = AdvancedFormActivity.createIntent(context, signOutFormSpecId, FormHost.FormAction.FILL_SIGN_OUT_FORM);
                                }
                                startActivityForResult(fillForm, 2);
                                break;
                            }
                            if (AppUtils.isWorkConfirmationRequired(
                                    preferences)) {
                                confirmStopWork(currentWork, (ArrayList) locations, null);
                                break;
                            }
                        }
                        // This is reached when no form or confirmation is needed, including when
                        // the stop dialog is on but neither applies.
                        startWork(currentWork, (ArrayList) locations, null);
                        break;
                    } else {
                        loadSignInSettings();
                        if (captureImageAtStartWork) {
                            mediaCaptured = true;
                            mediaPath = data.getStringExtra("mediaPath");
                            lastSignedInTime = data.getLongExtra("mediaId", 0L);

                            StartWorkStopWorkLocation dayDetails = new StartWorkStopWorkLocation();
                            // The record is saved before it is filled so its id exists for the
                            // "startWorkForId" preference and for tagging both locations.
                            dayStore.save(dayDetails, null);
                            preferences.setString("startWorkForId", "" + dayDetails.getId());
                            if (lastLocation != null) {
                                AppUtils.saveWorkLocation(context.getApplicationContext(), lastLocation, false, 50, null, dayDetails.getId());
                            }
                            currentWork.setPurpose(50);
                            currentWork.setStartWorkId(dayDetails.getId());

                            contentStore.saveLocation(currentWork);

                            // lastSignedInTime holds the media id from the "mediaId" extra. A
                            // value of 0 means none was returned, so the record keeps no media id.
                            if (lastSignedInTime != 0) {
                                dayDetails.setMediaId(lastSignedInTime);
                            }
                            dayDetails.setStartWork(true);
                            dayDetails.setTime(new Date());
                            dayDetails.setMediaPath(mediaPath);

                            // A startWorkReasonRequired of 1 asks for a reason. Only when neither
                            // a reason nor a mandatory sign-in form is needed is the record saved
                            // again and work started right away.
                            if (startWorkReasonRequired != 1 && !(this.signInFormEnabled && this.formFillMode == 1)) {
                                dayStore.save(dayDetails, null);
                                isNetworkAvailable();
                                new StartWorkTask().execute();
                            } else {
                                // A reason dialog is used unless a mandatory sign-in form with a
                                // spec id exists. In that case the form takes the place of the
                                // reason, and the result returns as request 1.
                                if (!this.signInFormEnabled || this.formFillMode != 1 || this.lastSyncTime == null) {
                                    AppUtils.showWorkReasonDialog(context, actionCallback, "performStartWorkUpdate", lastLocation, dayDetails.getId(), lastSignedInTime, mediaPath, currentWork, (ArrayList) locations);
                                    break;
                                }
                                Intent fillFirstForm;
                                if (!preferences.usesNewFormEngine()) {
                                    fillFirstForm = FormActivity.createIntent(context, this.lastSyncTime, true);
                                } else {
                                    fillFirstForm = AdvancedFormActivity.createIntent(context, this.lastSyncTime, FormHost.FormAction.FILL_SIGN_IN_FORM);
                                }
                                startActivityForResult(fillFirstForm, 1);
                                break;
                            }
                        } else {
                            if (!this.signInFormEnabled || this.formFillMode != 1 || lastSyncTime == null) {
                                if (startWorkReasonRequired == 1) {
                                    StringCallback stringCallback = actionCallback;
                                    Long longOne = 0L;
                                    String str = null;
                                    // Media values are passed only if a capture happened earlier
                                    // in this activity; otherwise 0 and null are sent.
                                    if (mediaCaptured) {
                                        longOne = lastSignedInTime;
                                        str = mediaPath;
                                    }
                                    AppUtils.showWorkReasonDialog(this, stringCallback, "performStartWorkUpdate", null, null, longOne, str, currentWork, (ArrayList) locations);
                                } else if (AppUtils.isWorkConfirmationRequired(preferences)) {
                                    confirmStartWork(currentWork, (ArrayList) locations);
                                } else {
                                    startWorkWithoutMedia(currentWork, (ArrayList) locations, null);
                                }
                                break;
                            }
                            // The toggle is set before the sign-in form opens; work itself starts
                            // when request 1 returns.
                            updateToggle(true);

                            Intent fillFirstForm;
                            if (!preferences.usesNewFormEngine()) {
                                fillFirstForm = FormActivity.createIntent(context, lastSyncTime, true);
                            } else {
                                fillFirstForm = AdvancedFormActivity.createIntent(context, lastSyncTime, FormHost.FormAction.FILL_SIGN_IN_FORM);
                            }
                            this.startActivityForResult(fillFirstForm, 1);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any failure while showing the message is dropped, so one broadcast cannot crash the
            // activity.
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if(!snackbar.isShown()) {
                        showSyncStatus(false);
                    }

                    // An empty or missing text shows nothing, but the status update above may
                    // already have run.
                    if (!TextUtils.isEmpty(msg)) {
                        snackbar.setText("" + msg);
                    }
                }
            } catch (Exception e) {

            }

        }

    }

    public void onAgendaButtonClick(View v) {
        AppUtils.trackEvent("actionClick", "agenda",
                "From home icon", getClass().getSimpleName());
        final Intent agendaIntent = new Intent(this, AgendaActivity.class);
        agendaIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(agendaIntent);
    }

    @Override
    public void onBackPressed() {
        // The exit sync check is on by default when the preference was never set.
        if (preferences.getBoolean("showAppExitSyncDialog", true)) {
            new SyncCheckTask().execute();
        } else {
            goBack();
        }
    }

    public void onCalendarButtonClick(View v) {
        AppUtils.trackEvent("actionClick", "calendar",
                "From home icon", getClass().getSimpleName());
        final Intent calendarIntent = new Intent(this, CalendarActivity.class);
        // The tile's tag becomes the title, so every tile routed here needs a non-null tag.
        calendarIntent.putExtra("title", v.getTag().toString());
        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(calendarIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the switch either way goes to the same handler as the start-work tile;
        // isChecked is not read.
        switch (buttonView.getId()) {
            case R.id.startStopWorkSwitch:
                onWorkButtonClick(buttonView);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tiles use their drawable resource id as the view id, so each id must be unique among the
        // tiles. Several drawables share one handler.
        switch (v.getId()) {
            case R.drawable.dayplanner_home:
                openDayPlans(v.getTag().toString());
                break;
            case R.drawable.calender_home:
                onCalendarButtonClick(v);
                break;
            case R.drawable.event_reminder:
                openCustomersAnniversary(v);
                break;
            case R.drawable.todo_home:
                onAgendaButtonClick(v);
                break;
            case R.drawable.start_work_home:
                onWorkButtonClick(v);
                break;
            case R.drawable.mobile_reports_home:
                onReportsButtonClick(v);
                break;
            case R.drawable.locate_employess_home:
                openLocateMap(v);
                break;
            case R.drawable.csr_ceo_mobile_reports_home:
            case R.drawable.csr_projects_mobile_reports_home:
            case R.drawable.csr_finance_mobile_reports_home:
                openCsrDashboard(v);
                break;
            case R.drawable.kb_home:
                onKnowledgeBaseButtonClick(v);
                break;
            case R.drawable.leaves_home:
                openLeaveAction(v, v.getTag().toString());
                break;
            case R.id.itemMenu:
                showPopupMenu(v);
                break;
            case R.drawable.work_invitations_home:
                openWorkInvitations(v);
                break;
            case R.drawable.job_home:
                onJobsButtonClick(v);
                break;
            case R.drawable.customers_home:
                onCustomersButtonClick(v);
                break;
            case R.drawable.locations_home:
                onLocationsButtonClick(v);
                break;
            case R.drawable.employee_chat_home:
                onEmployeesChatButtonClick(v);
                break;
            case R.drawable.form_home:
                onFormsButtonClick(v);
                break;
            case R.drawable.my_effort_home:
            case R.drawable.go_mmt:
                onMyEffortButtonClick(v);
                break;
            case R.drawable.messages_home:
                onMessagesButtonClick(v);
                break;
            case R.drawable.home_work_inviation_select:
                onInvitationsButtonClick(v);
                break;
            case R.drawable.travel_history_home:
                onTravelHistoryButtonClick(v);
                break;
            case R.drawable.work_flow_home:
                openApprovals(v);
                break;
            case R.drawable.holidays_home:
                onHolidaysButtonClick(v);
                break;
            case R.drawable.settings_home:
                onSettingsButtonClick(v);
                break;
            case R.drawable.help_home:
                onHelpButtonClick(v);
                break;
            case R.drawable.route_plans_home:
                openRoutePlans(v);
                break;
            case R.drawable.manage_users_home:
                openManageUsers(v);
                break;
            case R.drawable.user_registrations_home:
                openUserRegistrations(v);
                break;
            case R.drawable.dashboard_home:
                openDashboard(v);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer fragment may not exist yet, so it gets the change only when set.
        if (drawerFragment != null) {
            drawerFragment.onConfigurationChanged(newConfig);
        }
    }

}
