/*
 * Runs a dashboard screen: DashboardTask loads counts from local stores and settings in the
 * background, then fills summaries, tappable counts, metric cards and a card grid whose taps open
 * filtered lists. It also drives a start/stop work switch: a tap runs StartWorkTask, which opens
 * location capture as request 123, and onActivityResult then picks a dialog, a sign-in or sign-out
 * form (requests 1 and 2), a reason request, or a save through beginWork, startWork or stopWork.
 * Those saves link the location to a start/stop record and run WorkToggleTask to flip "working".
 * Fields and the keys "working" and "startWorkForId" carry state between callbacks.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TipManager;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusRepository;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for the switch, location-settings results, client callbacks, string
 * tokens from start-work requests and tip closing, so dialogs and helper calls elsewhere are
 * handed this activity and their results land in the methods below.
 */
public class MyEffortActivity extends ThemedActivity
		implements CompoundButton.OnCheckedChangeListener, OnResultListener, ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Refreshable2 {

	/**
	 * Static and public, so one client is shared across instances. The activity that built it
	 * releases it when destroyed.
	 */
	public static GoogleApiClient googleApiClient;
	private CollapsingToolbarLayout collapsingToolbar;
	private TextView employeeNameView;
	private ImageView employeeImageView;
	/**
	 * Settings store read both on the main thread and inside the background tasks; keys such as
	 * "working", "startWorkForId" and "checkInCustomer" are how separate callbacks learn the
	 * current work and customer state.
	 */
	private SettingsCache preferences;
	private EmployeeRepository employeeRepository;
	private AssignedRouteStore assignedRouteStore;
	private CustomerStatusRepository customerStatusRepository;
	private JobsDao jobsDao;
	private InvitationDao invitationDao;
	private WorkSpecDao workSpecDao;
	private WorksDao worksDao;
	private LeaveDao leaveDao;
	private CustomerRepository customerRepository;
	private WorkingHoursDao workingHoursDao;
	private WorkFlowStatusDao workFlowStatusDao;
	private OnResultListener resultListener;
	private CheckInLocationStore checkInLocationStore;
	private StartWorkRepository startWorkRepository;
	private HomeScreenIconStore homeScreenIconStore;
	/**
	 * Reused by DashboardTask for three lookups in a row (ids 50, 18 and 38), so after a load it
	 * holds the last icon fetched, not the invitations icon.
	 */
	private HomeScreenIconDto iconDto;
	private ProgressDialog progressDialog;
	private Snackbar snackbar;
	private TextView snackbarText;
	private FormDao formDao;
	private DayPlannerDao dayPlannerDao;
	/**
	 * Filled in the DashboardTask background step and passed straight to WorkMetrics2 to build
	 * workMetrics.
	 */
	List<WorkSpec> workSpecs;
	/**
	 * Set only when today has a planner: pending is the planner's customer count minus those
	 * counted as completed.
	 */
	private int dayPlanPendingCount;
	private int dayPlanCompletedCount;
	/**
	 * Counts for the approval rows; the two workflow values are written by loadWorkflowCounts and
	 * the two leave values by DashboardTask.
	 */
	private int leaveApprovalsCount;
	private int workFlowApprovalsCount;
	private int myLeaveApprovalsCount;
	private int myWorkFlowApprovalsCount;
	private LinearLayout pendingTracksLayout;
	private LinearLayout draftsLayout;
	private TextView plannedFutureCountView;
	private TextView todayPlannedCountView;
	private TextView mappedCountView;
	private TextView completedTodayCountView;
	private TextView pastThirtyDaysCountView;
	private TextView neitherVisitedCountView;
	private LinearLayout customerActivitiesLayout;
	private LinearLayout routePlansLayout;
	private CardView waitingApprovalCard;
	private CardView routePlanCard;
	private LinearLayout invitationLayout;
	private TextView invitationCountView;
	private TextView routePlanTitleView;
	private TextView routePlansCountView;
	private TextView rpCompletedCountView;
	private TextView rpInProgressCountView;
	private TextView rpYetToStartCountView;
	private TextView customersTitleView;
	private DayPlanCustomerStatusDao dayPlanCustomerStatusDao;
	private String employeeImagePath;
	private Employee employee;
	private DrawerLayout drawerLayout;
	private DrawerFragment drawerFragment;
	private StatusFragment statusFragment;
	private TableRow tableRow = null;
	private String jobsLabel;
	private String customersLabel;
	private String formsLabel;
	private String jobSingularLabel;
	private String workSingularLabel;
	private SimpleDateFormat dateTimeFormat;
	/**
	 * Midnight on the first day of the current month, rebuilt on each dashboard load and read
	 * afterwards only for the month name.
	 */
	private Calendar monthStart;
	private int invitationCount;
	private int workInvitationCount;
	private int jobPendingCount;
	private int jobCompletedCount;
	private int jobRejectedCount;
	private int jobInProgressCount;
	private int workPendingCount;
	private int workCompletedCount;
	private int workRejectedCount;
	private int workInProgressCount;
	private int routePlanPendingCount;
	private int routePlanCompletedCount;
	/**
	 * One entry per visible actionable work spec, each drawn as an Activity card and a Funnel
	 * card.
	 */
	List<WorkMetrics2> workMetrics;
	private TextView startStopLabel;
	private TextView startWorkTimeView;
	private StringCallback stringCallback;
	/**
	 * The entries of the add menu in the order shown, so the dialog's clicked index maps straight
	 * back to the chosen action; rebuilt each time the menu opens.
	 */
	private Object[] actionItems;
	/**
	 * Today's and yesterday's check-in and sign-in counts, computed from day start and end strings
	 * in the background and shown as tappable values.
	 */
	private int checkedInToday;
	private int checkedInYesterday;
	private int startWorksToday;
	private int startWorksYesterday;
	private ProgressBar progressSpinner;
	private SimpleDateFormat timeFormat;
	private DayPlanner dayPlanner;
	private String monthName;
	private String startWorkLabel;
	private String stopWorkLabel;
	/**
	 * Read from "captureImageAtStartWork" on each switch tap; it decides whether case 123 prepares
	 * a record with selfie media and whether case 1 completes that record or makes a new one.
	 */
	private boolean captureSelfie;
	private boolean signInVisible;
	/**
	 * Value 1 is the only one that sends the user to a sign-in or sign-out form in
	 * onActivityResult; StartWorkTask treats any non-zero value as a form being set.
	 */
	private int formOnSignInSignOut;
	private String signInFormUniqueId;
	/**
	 * Active form spec id for the configured sign-in spec unique id, or null when none is found,
	 * in which case the form step is skipped.
	 */
	private Long signInFormId;
	private boolean signOutVisible;
	private String signOutFormUniqueId;
	private Long signOutFormId;
	/**
	 * Local id of the first form filled for the sign-in spec, looked up after the form returns and
	 * linked to the start record.
	 */
	private Long signInFormLocalId;
	private Long signOutFormLocalId;
	private LinearLayout worksMetricsLayout;
	private LinearLayout workCardsLayout;
	private int checkedInCount;
	private int submittedFormCount;
	private TextView myLeaveApprovalsValueView;
	private TextView myWorkFlowApprovalsValueView;
	private TextView leaveApprovalsValueView;
	private TextView workFlowApprovalsValueView;
	private TextView checkedInText;
	private TextView submittedFormsText;
	private TextView workingHoursFromText;
	private TextView startedWorkText;
	private TextView workingHoursEndsText;
	private TextView nextJobText;
	private Job nextJob;
	private Job nextWork;
	private TextView todaysCheckinsLabel;
	private TextView yesterdaysCheckinsLabel;
	private TextView todaysStartWorksLabel;
	private TextView yesterdaysStartWorksLabel;
	private TextView todaysCheckinsValue;
	private TextView yesterdaysCheckinsValue;
	private TextView todaysStartWorksValue;
	private TextView yesterdaysStartWorksValue;
	private LinearLayout startStopWorkLayout;
	private SwitchCompat startStopWorkSwitch;
	private boolean showStartStopLabel;
	private boolean startStopEnabled;
	/**
	 * Loaded only when routes are visible; its four counts fill the route-plan row.
	 */
	RoutePlanMetrics routePlanMetrics;
	/**
	 * Value 2 makes openDayPlanner open the month planner; any other value opens the day-plan
	 * calendar. Read once in onCreate with default 1.
	 */
	private int dailyPlanType;
	private Button syncPendingTracksButton;
	private Button syncPendingItemsButton;
	private Button draftFormsButton;
	private Button pendingWorkInvitationsButton;
	private Button pendingJobInvitationsButton;
	private Button nearByCustomersButton;
	private View syncPendingTracksLine;
	private View syncPendingItemsLine;
	private View pendingWorkInvitationsLine;
	private View pendingJobInvitationsLine;
	private View nearByCustomersLine;
	private View draftFormItemsLine;
	/**
	 * High-accuracy request built once in clear2 and fed to the location-settings check in
	 * onConnected.
	 */
	LocationRequest locationRequest;
	LocationsDao locationsDao;
	/**
	 * When non-null on the selfie path, a location sample tagged with the new record id is
	 * recorded and the value is handed to the start-work request.
	 */
	Location lastLocation;
	/**
	 * Location returned by the capture screen for request 123; kept in a field so that case 1 and
	 * case 2 can still attach it after a sign-in or sign-out form has been filled.
	 */
	CheckInLocation checkInLocation;
	FormSpecDao formSpecDao;
	/**
	 * Snapshot of "working" taken at the switch tap; case 123 reads this snapshot, not the
	 * setting, to choose between stopping and starting.
	 */
	boolean working;
	/**
	 * Green, yellow and red borders indexed by column in addMetricCard, so the first, second and
	 * third value of each card get them in that order.
	 */
	Drawable[] borderDrawables;
	/**
	 * Filled only when day plans are visible; while it is null the today-planned and
	 * completed-today views are neither updated nor made tappable.
	 */
	Map<String, Integer> summaryCounts;
	/**
	 * The custom confirm dialog, kept in a field so its own button listeners can dismiss it.
	 */
	AlertDialog dialog;
	/**
	 * Counts loaded in the background that decide whether each pending-items button and its
	 * divider line are shown.
	 */
	int pendingWorkInvitationCount;
	int pendingJobInvitationCount;
	int pendingSyncCount;
	int pendingTrackCount;
	int draftCount;
	boolean showInvitations;
	private Toolbar toolbar;
	private Context context;
	List<HomeScreenIconDto> homeScreenIcons = new ArrayList<>();
	/**
	 * Registered for the sync-process broadcast in onResume and unregistered in onPause, so sync
	 * messages reach the snackbar only while the screen is in front.
	 */
	private SyncStatusReceiver syncReceiver = new SyncStatusReceiver();
	/**
	 * Media id of the sign-in selfie from the capture result; 0 means no media, and startWork then
	 * leaves the record's media id as it was.
	 */
	Long mediaId = 0L;
	/**
	 * Becomes true once a selfie is captured; the non-selfie reason path checks it to pass along
	 * mediaId and the image path.
	 */
	boolean mediaCaptured = false;
	/**
	 * Neighbouring cell records returned with the captured location, later stored with the saved
	 * location's id; cast to ArrayList when passed on.
	 */
	List<NeighboringCellInfo2> neighboringCells = new ArrayList<>();
	/**
	 * Comma-joined mapped ids left after removing the upcoming day-plan ids and the last-month
	 * form ids; sent as the filter when that count is tapped.
	 */
	private String unmappedCustomerIds = "";
	/**
	 * Comma-joined ids from AppUtils; an empty string leaves the mapped count at 0 and skips all
	 * the set arithmetic.
	 */
	private String mappedCustomerIds = "";

	/**
	 * Builds one value cell of a metric card: bold white centred text over a coloured border,
	 * carrying the sort key as its plain tag and the work spec id under a keyed tag. A tap opens
	 * the works list for that spec sorted by the cell's key, e.g. the Overdue cell opens it with
	 * "WORK_OVERDUE".
	 */
	private TextView createMetricView(String data, String sort, Drawable background, final WorkMetrics2 workMetrics2)
	{
		TextView textView = new TextView(context);
		// Zero width with weight 1 lets the row's weight sum of 3 split the width, so each of the
		// three cells gets one third.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);

		int padding = getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);
		int margin = getResources().getDimensionPixelSize(R.dimen.favorite_right_margin);
		params.setMargins(margin,0,margin,0);
		textView.setPadding(padding,padding,padding,padding);
		textView.setGravity(Gravity.CENTER);

		textView.setTextAppearance(context,android.R.style.TextAppearance_Small);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(getResources().getColor(R.color.white_color));
		textView.setLayoutParams(params);
		textView.setSingleLine();
		textView.setText(data);
		// Plain tag and keyed tag are stored separately, so the click reads the sort back with
		// getTag() while the spec id stays under R.id.work_spec_id.
		textView.setTag(sort);
		textView.setTag(R.id.work_spec_id,workMetrics2.getWorkSpecId());
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWorks(workMetrics2.getWorkSpecId(),v.getTag().toString());
			}
		});
		textView.setBackgroundDrawable(background);
		return textView;
	}


	/**
	 * Opens the works list from the dashboard with a sort key and spec id; SINGLE_TOP reuses the
	 * list if it is already on top instead of stacking another copy.
	 */
	private void openWorks(long workSpecId,String sort)
	{
		Intent intent = new Intent(context,WorksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fromDashBoard",true);
		intent.putExtra("sort",sort);
		intent.putExtra("_id",workSpecId);
		startActivity(intent);

	}

	/**
	 * Adds one card to cardLayout with a title, a row of three labels and a row of three tappable
	 * values. With isWork true, a spec titled "Visits" with 4 today, 2 incomplete and 1 overdue
	 * becomes "Visits : Activity" over "4", "2" and "1", sorted by WORK_TODAY, WORK_INCOMPLETE and
	 * WORK_OVERDUE; with false it shows assigned, touched and not touched as a funnel.
	 */
	private void addMetricCard(LinearLayout cardLayout,WorkMetrics2 metrics,boolean isWork)
	{
		CardView cardView = new CardView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.8f);
		int margin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
		int padding = getResources().getDimensionPixelSize(R.dimen.section_padding_top);
		params.setMargins(margin,margin,margin,margin);
		params.weight = 0.8f;
		cardView.setLayoutParams(params);
		cardView.setPadding(0,padding,0,padding);

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		int bottomPadding = getResources().getDimensionPixelSize(R.dimen.favorite_bottom_margin);
		linearLayout.setPadding(0,0,0,bottomPadding);
		linearLayout.setLayoutParams(contentParams);


		TextView title = new TextView(context);

		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(titleParams);
		int titlePadding = getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);

		title.setPadding(titlePadding,titlePadding,titlePadding,titlePadding);
		title.setGravity(Gravity.CENTER);

		title.setTextColor(getResources().getColor(R.color.dorsanex_primary_text));
		title.setTypeface(null, Typeface.BOLD);
		if(isWork) {
			title.setText(metrics.getWorkSpecTitle() + " : Activity");
		}
		else
		{
			title.setText(metrics.getWorkSpecTitle() + " : Funnel");
		}
		linearLayout.addView(title);

		LinearLayout headerLayout = new LinearLayout(context);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerParams.setMargins(0,0,0,bottomPadding);
		// A weight sum of 3 matches the three labels, each created with weight 1.
		headerLayout.setWeightSum(3);
		headerLayout.setLayoutParams(headerParams);

		String[] titles;
		String[] sorts;
		if(isWork) {
			titles = new String[]{"Today", "Incomplete", "Overdue"};
			sorts = new String[]{"WORK_TODAY", "WORK_INCOMPLETE", "WORK_OVERDUE"};
		}
		else
		{
			titles = new String[]{"Assigned", "Touched", "Not touched"};
			sorts = new String[]{"LEAD_ASSIGNED", "LEAD_TOUCHED", "LEAD_UNTOUCHED"};
		}
		// titles, sorts, values and borderDrawables are read with the same index, so each array
		// must hold at least as many entries as values, three here.
		for(int i=0;i<titles.length;i++)
		{
			headerLayout.addView(createLabel(titles[i]));
		}
		linearLayout.addView(headerLayout);




		LinearLayout valuesLayout = new LinearLayout(context);
		LinearLayout.LayoutParams valuesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		valuesLayout.setOrientation(LinearLayout.HORIZONTAL);
		valuesLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		valuesLayout.setWeightSum(3);
		valuesLayout.setLayoutParams(valuesParams);

		String[] values;
		if(isWork) {
			values = new String[]{"" + metrics.getTodayAssigned(), "" + metrics.getInComplete(), "" + metrics.getOverdue()};
		}
		else
		{
			values = new String[]{"" + metrics.getAssigned(), "" + metrics.getTouched(), "" + metrics.getNotTouched()};
		}

		// Each value cell gets the sort key and border of its column; the click handler is bound
		// to this card's metrics object.
		for (int i = 0; i < values.length; i++) {
			valuesLayout.addView(createMetricView(values[i],sorts[i],borderDrawables[i],metrics));
		}


		linearLayout.addView(valuesLayout);
		cardView.addView(linearLayout);
		cardLayout.addView(cardView);
	}

	/**
	 * Asks before signing in while keeping the switch off. Sign in with a captured location calls
	 * beginWork with the checkInLocation field, which callers fill in case 123; without one it
	 * runs StartWorkTask again for a new capture. Cancel leaves the switch off.
	 */
	private void confirmStartWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> neighboringCells) {
		setStartStopSwitch(false);
		final String msg = getString(R.string.start_work_dialog);
		final AlertDialog alertDialog = new AlertDialog.Builder(MyEffortActivity.this)
				.setTitle("Confirmation")
				.setMessage(msg)
				.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkInLocation == null) {
							new StartWorkTask().execute();
						} else {
							beginWork(MyEffortActivity.this.checkInLocation, neighboringCells, null);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setStartStopSwitch(false);
					}
				})
				.show();
		// Touches outside the dialog do not close it, so the switch stays as set until one of the
		// buttons is chosen.
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Asks before signing out while showing the switch on. Sign out turns it off and calls
	 * stopWork with the given location and cells and no sign-out form id; Cancel keeps it on.
	 */
	private void confirmStopWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> neighboringCells, Long signOutFormLocalId) {
		setStartStopSwitch(true);
		final AlertDialog alertDialog = new AlertDialog.Builder(MyEffortActivity.this)
				.setTitle("Confirmation")
				.setMessage(getString(R.string.stop_work_dialog))
				.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setStartStopSwitch(false);
						stopWork(checkInLocation, neighboringCells, null);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setStartStopSwitch(true);
					}
				})
				.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Completes the start record prepared in case 123 (a new one if it is gone) with selfie media,
	 * then points "startWorkForId" at it so stopWork closes the same record. The record must be
	 * saved before getLocalId is read for the preference and the location.
	 */
	private void startWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> neighboringCells, Long mediaId, String imagePath, Long formId) {
		// When the lookup finds nothing, for example because the key is missing and reads as 0, a
		// fresh record is made instead.
		StartWorkStopWorkLocation startWork = startWorkRepository.findById(preferences.getLong("startWorkForId", 0L));
		if (startWork == null) {
			startWork = new StartWorkStopWorkLocation();
		}
		startWork.setDirty(true);

		startWork.setStartWorkTime(new Date());
		// A media id of 0 means no selfie was stored, so the record keeps whatever media id it
		// had.
		if (mediaId != 0L) {
			startWork.setStartWorkMediaId(mediaId);
		}
		startWork.setLocalMediaPath(imagePath);

		startWork.setSignInFormId(formId);

		startWorkRepository.save(startWork, null);
		// Stored as text and read back elsewhere with getLong; this pointer is how stopWork and
		// cases 3 and 4 find the record.
		preferences.setString("startWorkForId", startWork.getLocalId() + "");
		if (checkInLocation != null) {
			// 50 is the type each start path gives its location and 60 the type stopWork and case
			// 4 give; the work id ties the location to the record.
			checkInLocation.setLocationType(50);
			checkInLocation.setWorkId(startWork.getLocalId());
			locationsDao.saveLocation(checkInLocation);
			Long checkInLocationId = checkInLocation.getLocalId();

			if (neighboringCells != null) {
				NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
				for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCells) {
					// If the location got no local id on save, the cells are still inserted but
					// keep whatever location id they carried.
					if (checkInLocationId != null) {
						neighboringCellInfo2.setLocationId(checkInLocationId);
					}
					neighboringCellDao.insert(neighboringCellInfo2);
				}
			}
		}
		// Flips the "working" setting and updates tracking and the switch once the record is
		// stored.
		new WorkToggleTask().execute();
		// Triggers a sync with this activity named as its source.
		AppUtils.triggerSync(getApplicationContext(), "MyEffortActivity", true);

	}

	/**
	 * Moves the switch and its label to onOff without firing onCheckedChanged; it does nothing
	 * until both views exist.
	 */
	private void setStartStopSwitch(Boolean onOff) {
		if (startStopWorkSwitch == null) {
			return;
		}
		if (startStopLabel == null) {
			return;
		}
		// Without detaching first, setChecked would call onCheckedChanged, which runs
		// onWorkButtonClick and starts a new capture.
		startStopWorkSwitch.setOnCheckedChangeListener(null);
		startStopWorkSwitch.setChecked(onOff);
		startStopLabel.setText(onOff ? stopWorkLabel : startWorkLabel);
		startStopWorkSwitch.setOnCheckedChangeListener(MyEffortActivity.this);
	}
	/**
	 * Opens the route plans list from the dashboard with status passed as "id"; the dashboard taps
	 * pass 0 for the total, in-progress and yet-to-start counts and 3 for completed.
	 */
	private void openRoutePlans(String title, int status) {
		Intent intent = new Intent(this.context, RoutePlansActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("fromDashboard", true);
		intent.putExtra("id", status);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Opens the check-in list, for yesterday when isYesterday is true and for today otherwise.
	 */
	private void openCheckIns(boolean isYesterday) {
		Intent intent = new Intent(this, CheckInsActivity.class);
		intent.putExtra("showYesterdayCheckInsExtra", isYesterday);
		startActivity(intent);
	}

	/**
	 * Shown instead of a direct capture when the user is on approved or pending leave and not
	 * working. With startedAtAnyTime true, Yes shows the switch on and runs StartWorkTask; with
	 * false it sends a start-work request carrying the token "performStartWorkUpdate" that
	 * onString handles. No leaves the switch off.
	 */
	private void showStartWorkDialog(final boolean startedAtAnyTime, String firstMessagePart) {
		setStartStopSwitch(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(MyEffortActivity.this).setTitle("Confirmation").setMessage(firstMessagePart)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (startedAtAnyTime) {
							setStartStopSwitch(true);
							new StartWorkTask().execute();
						} else {
							AppUtils.requestStartWork(MyEffortActivity.this, stringCallback, "performStartWorkUpdate", null, null, 0L, null);
						}

					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setStartStopSwitch(false);
					}
				});
		AlertDialog alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Closes the record pointed to by "startWorkForId" with a stop time and, when given, the
	 * sign-out form id; if that record cannot be found, a new one holding only the stop time is
	 * saved. It then links the stop location, toggles working and applies the auto checkout
	 * settings.
	 */
	private final void stopWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> neighboringCells, Long signOutFormLocalId) {
		StartWorkStopWorkLocation startWork = null;
		Long startWorkId = preferences.getLong("startWorkForId", 0L);

		startWork = startWorkRepository.findById(startWorkId);

		if (startWork == null) {
			startWork = new StartWorkStopWorkLocation();
		}
		startWork.setDirty(true);
		startWork.setStopWorkTime(new Date());
		if (signOutFormLocalId != null) {
			startWork.setSignOutFormId(signOutFormLocalId);
		}
		// Saved before the location is linked, so getLocalId is set when it is used as the work
		// id.
		startWorkRepository.save(startWork, null);

		if (checkInLocation != null) {
			// Type 60 marks the location saved with a stop, the same type case 4 uses.
			checkInLocation.setLocationType(60);
			checkInLocation.setWorkId(startWork.getLocalId());
			locationsDao.saveLocation(checkInLocation);
			Long checkInLocationId = checkInLocation.getLocalId();

			if (neighboringCells != null) {
				NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
				for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCells) {
					if (checkInLocationId != null) {
						neighboringCellInfo2.setLocationId(checkInLocationId);
					}
					neighboringCellDao.insert(neighboringCellInfo2);
				}
			}
		}
		new WorkToggleTask().execute();

		// Check out customer if option enabled
		if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
			// Customer checkout gets the stop location only when both the mandatory location check
			// and the checkout proximity check are on; e.g. proximity on but location check off
			// passes null instead.
			boolean locationCheck = preferences.getBoolean("locationMandatoryCheck", false);
			boolean proximityCheckEnabled = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
			if (locationCheck && proximityCheckEnabled) {
				AppUtils.checkOutCustomer(getApplicationContext(), checkInLocation, false, false);

			} else {
				AppUtils.checkOutCustomer(getApplicationContext(), null, false,false);
			}

			// Reloads the checked-in customer tip after the checkout call.
			new TipLoadTask().execute();
		}

		// Check out work if option enabled
		if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
			// Work checkout runs independently of the customer checkout above, with a null
			// location.
			AppUtils.checkOutFromWork(getApplicationContext(), null, false, false);
		}
	}

	/**
	 * Opens the sync progress screen with request 1111 when the status dialog setting is on or
	 * when called for app exit; otherwise it does nothing.
	 */
	private void openSyncProgress(Boolean fromExit) {
		if (preferences.getBoolean("showSyncStatusDialog", false) || fromExit) {
			Intent syncIntent = new Intent(MyEffortActivity.this, SyncProgressActivity.class);
			syncIntent.putExtra("isReportDebugInfo", 0);
			syncIntent.putExtra("fromAppExit", fromExit);
			startActivityForResult(syncIntent, 1111);
		}
	}

	/**
	 * Opens the sign-in history, for yesterday when isYesterday is true and for today otherwise.
	 */
	private void openStartWorks(boolean isYesterday) {
		Intent intent = new Intent(this, StartWorksActivity.class);
		intent.putExtra("showYesterdaySignInsExtra", isYesterday);
		startActivity(intent);
	}

	/**
	 * Unlike startWork, always creates a new record, stamped with the current time and with the
	 * sign-in form id when one is given; it then stores the pointer, links the location as type
	 * 50, toggles working and triggers a sync.
	 */
	private final void beginWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> neighboringCells, Long startWorkFormId) {
		StartWorkStopWorkLocation startWork = null;
		startWork = new StartWorkStopWorkLocation();

		startWork.setDirty(true);

		startWork.setStartWorkTime(new Date());
		if (startWorkFormId != null) {
			startWork.setSignInFormId(startWorkFormId);
		}
		startWorkRepository.save(startWork, null);
		// Points stopWork and cases 3 and 4 at the record just made.
		preferences.setString("startWorkForId", startWork.getLocalId() + "");
		if (checkInLocation != null) {
			checkInLocation.setLocationType(50);
			checkInLocation.setWorkId(startWork.getLocalId());
			locationsDao.saveLocation(checkInLocation);
			Long checkInLocationId = checkInLocation.getLocalId();
			if (neighboringCells != null) {
				NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
				for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCells) {
					if (checkInLocationId != null) {
						neighboringCellInfo2.setLocationId(checkInLocationId);
					}
					neighboringCellDao.insert(neighboringCellInfo2);
				}
			}
		}
		new WorkToggleTask().execute();
		AppUtils.triggerSync(getApplicationContext(), "MyEffortActivity", true);
	}

	/**
	 * Drops any shown snackbar, then builds a grey indefinite one that appears only while a sync
	 * runs. With true and the status dialog setting on it stops after the dismissal, since the
	 * sync progress screen is shown instead; the sync menu item passes true and onResume passes
	 * false.
	 */
	private void showSyncSnackbar(Boolean fromResume) {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
		if (fromResume && preferences.getBoolean("showSyncStatusDialog", false)) {
			return;
		}
		snackbar = Snackbar
				.make(drawerLayout, "Sync status ", Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.sync, null);
		View sbView = snackbar.getView();
		snackbarText = (TextView) sbView.findViewById(R.id.snackbar_text);
		snackbar.setActionTextColor(Color.RED);
		sbView.setBackgroundColor(Color.DKGRAY);
		snackbarText.setTextColor(Color.WHITE);
		// Built whatever the state, but shown only if a sync is in progress; SyncStatusReceiver
		// later updates its text.
		if (AppUtils.isSyncInProgress(context)) {
			snackbar.show();
		} else {
			if (snackbar != null)
				snackbar.dismiss();
		}
	}

	/**
	 * Opens form selection or the work list, chosen by comparing flag with the forms and works
	 * strings. When "startWorkMandatoryForActivities" is on and "working" is off it only shows a
	 * toast; e.g. a tap on Form before signing in gives the start-work message.
	 */
	private void openFormsOrWorks(String flag) {
		boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		boolean workingFlag = preferences.getBoolean("working", false);
		if (startWorkMandatory) {
			if (workingFlag) {
				if (flag.equalsIgnoreCase(getString(R.string.forms))) {
					FormSpecsActivity.launchFormSelection(this);
				} else if (flag.equalsIgnoreCase(getString(R.string.works))) {
					AppUtils.openWorkList(this);
				}
			} else {
				Toast.makeText(context, getResources().getString(R.string.start_work_msg),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (flag.equalsIgnoreCase(getString(R.string.forms))) {
				FormSpecsActivity.launchFormSelection(this);
			} else if (flag.equalsIgnoreCase(getString(R.string.works))) {
				AppUtils.openWorkList(this);
			}
		}
	}

	/**
	 * Column label for the header row, weighted 1 so three labels share the width equally.
	 */
	private TextView createLabel(String label) {
		TextView labell = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		labell.setGravity(Gravity.CENTER);
		labell.setLayoutParams(params);
		labell.setText(label);
		return labell;
	}

	/**
	 * The floating button opens the add menu built from the current home screen icons.
	 */
	private void setupFab() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddMenu();
			}
		});
	}

	/**
	 * Turns actionItems into their labels in the same order, or returns null when there are none.
	 */
	private String[] getMenuItemNames() {
		String[] items = null;
		if (actionItems != null && actionItems.length > 0) {
			items = new String[actionItems.length];
			for (int i = 0; i < actionItems.length; i++) {
				items[i] = ((HomeScreenIconDto) actionItems[i]).getLabel();
			}
		}
		return items;
	}

	/**
	 * Decodes and rounds the profile image off the main thread.
	 */
	private void loadProfileImage() {
		ImageLoadTask task = new ImageLoadTask();
		task.execute();
	}

	private List<String> getNextJobDetails() {
		Job nextJob = this.nextJob != null ? this.nextJob : nextWork;
		if (nextJob == null) {
			return null;
		}

		List<String> addressLines = new ArrayList<String>();
		if (!TextUtils.isEmpty(nextJob.getAddressLine1())) {
			addressLines.add(nextJob.getAddressLine1());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine2())) {
			addressLines.add(nextJob.getAddressLine2());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine3())) {
			addressLines.add(nextJob.getAddressLine3());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine4())) {
			addressLines.add(nextJob.getAddressLine4());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine5())) {
			addressLines.add(nextJob.getAddressLine5());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine6())) {
			addressLines.add(nextJob.getAddressLine6());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLine7())) {
			addressLines.add(nextJob.getAddressLine7());
		}

		return addressLines;
	}

	/**
	 * Opens the latest plan for today, looked up by the date string AppUtils.formatDate gives, or
	 * shows a toast when there is none.
	 */
	private void openTodayDayPlan() {
		String todayDate = AppUtils.formatDate(new Date());
		if (dayPlannerDao.existsOnDate(todayDate)) {
			Long dayPlanId = dayPlannerDao.getLatestIdByDate(todayDate);
			Intent intent = new Intent(this, MonthPlansActivity.class);
			intent.putExtra("_id", dayPlanId);
			intent.putExtra("fromDashBoard", true);
			intent.putExtra("customerFilter",true);
			startActivity(intent);
		} else {
			Toast.makeText(this, "Dayplan not exists for today!", Toast.LENGTH_SHORT).show();

		}
	}


	/**
	 * Counts forms whose workflow status is 0 or 2, split by is_in_group, and stores the two
	 * totals in fields. The query groups by group flag and status; e.g. rows (1,0,3), (1,2,2),
	 * (1,1,5) and (0,2,4) give 5 for workFlowApprovalsCount and 4 for myWorkFlowApprovalsCount,
	 * the status-1 row being left out. Called from DashboardTask's background step.
	 */
	private void loadWorkflowCounts() {
		String filter = "";

		String sql = "SELECT work_flow_status.is_in_group, work_flow_status.status, COUNT(forms._id) " + "FROM forms " + "JOIN form_specs ON forms.form_spec_id = form_specs._id " + "LEFT OUTER JOIN work_flow_entity_mappings ON form_specs.unique_id = work_flow_entity_mappings.mapping_entity_id " + "LEFT OUTER JOIN work_flow_specs ON work_flow_entity_mappings.work_flow_id = work_flow_specs._id " + "LEFT OUTER JOIN work_flow_status ON forms._id = work_flow_status.local_form_id "
				+ "WHERE is_system_defined = 0 AND form_specs.is_online_form = 'false' AND forms.temporary = 'false' AND forms.draft = 'false' AND work_flow_status.status IS NOT NULL" + ((TextUtils.isEmpty(filter)) ? "" : " AND forms.form_identifier LIKE ?") + ((TextUtils.isEmpty("")) ? "" : " AND form_spec_unique_id IN ()") + " GROUP BY " + "work_flow_status.is_in_group" + ", " + "work_flow_status.status";
		DatabaseWrapper conn = CacheManager.getInstance(context).getCache();
		// Null selection args match a query with no placeholders; with a filter the single LIKE
		// argument would wrap it as %filter%.
		String[] formIds = TextUtils.isEmpty(filter) ? null : new String[]{"%" + filter + "%"};
		Cursor cursor = null;
		int workFlowApprovalsCount = 0;
		int myWorkFlowApprovalsCount = 0;
		try {
			cursor = conn.rawQuery(sql, formIds);
			while (cursor.moveToNext()) {

				// Rows with a null group flag or status are skipped before the status is read.
				if (!cursor.isNull(0) && !cursor.isNull(1)) {
					long status = cursor.getLong(1);
					// Only new (0) and submitted (2) statuses are counted as pending
					if (cursor.getLong(0) == 1L) {
						if (status == 0L || status == 2L) {
							workFlowApprovalsCount = workFlowApprovalsCount + cursor.getInt(2);
						}
					} else {
						if (status == 0L || status == 2L) {
							myWorkFlowApprovalsCount = myWorkFlowApprovalsCount + cursor.getInt(2);
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The fields are set only after the cursor is closed, so a reader sees either the old
		// totals or the finished ones, never a running sum.
		this.workFlowApprovalsCount = workFlowApprovalsCount;
		this.myWorkFlowApprovalsCount = myWorkFlowApprovalsCount;
	}

	/**
	 * Creates the non-cancelable dialog once and reuses it; DashboardTask dismisses it and nulls
	 * the field, so the next load builds a new one.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setCancelable(false);
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Prepares a high-accuracy request once, then connects the shared client, building it with
	 * this activity as listener if none exists. If the client is already connected the call only
	 * disconnects it and returns, so successive calls alternate between connecting and
	 * disconnecting. A successful connect leads to onConnected and the settings check.
	 */
	@Override
	public void clear2() {
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}

		if (googleApiClient != null) {
			Log.d("google",googleApiClient.isConnected()+"");
			if (googleApiClient.isConnected()) {
				googleApiClient.disconnect();
				return;
			}
		} else {
			googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		googleApiClient.connect();
	}

	/**
	 * Suspension is ignored; nothing here reconnects.
	 */
	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Starts intent only when sign-in is not required for activities or the user is working;
	 * otherwise shows the start-work toast.
	 */
	protected void startActivityIfAllowed(Intent intent) {
		boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		boolean workingFlag = preferences.getBoolean("working", false);
		if (!startWorkMandatory || workingFlag) {
			startActivity(intent);
		} else {
			Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks device settings against locationRequest, with setAlwaysShow so the prompt can be
	 * shown; the answer arrives in onResult(Result).
	 */
	@Override
	public void onConnected(Bundle bundle) {
		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(MyEffortActivity.googleApiClient, builder.build()).setResultCallback(this);
	}

	/**
	 * Connection failures are ignored, so the settings check simply does not happen.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Handles only RESOLUTION_REQUIRED: if location is still off it starts the system resolution
	 * prompt with request code 456. onActivityResult has no case for 456, so that result only
	 * passes through super. A failed send is ignored.
	 */
	@Override
	public void onResult(Result result) {
		final Status status = result.getStatus();

		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try {
					if (!AppUtils.isLocationEnabled(this, false))
						status.startResolutionForResult(this, 456);
				} catch (IntentSender.SendIntentException e) {
				}
				break;
		}
	}

	/**
	 * Continues a pending check-in or check-out for the customer stored in "checkInCustomer" (0
	 * when none); null options do nothing.
	 */
	@Override
	public void onFieldChanged(CheckInOutContinueOptionsDto optionsDto, String longText, boolean checkOut) {
		if (optionsDto != null) {
			Long clientId = preferences.getLong("checkInCustomer", 0L);
			AppUtils.continueCheckInOut(this, clientId, optionsDto, checkOut);
		}
	}


	/**
	 * Receives tokens from start-work requests: "performStartWorkUpdate" runs WorkToggleTask to
	 * flip working, and "cancel" reloads the saved state so the switch returns to it. Other tokens
	 * are ignored.
	 */
	@Override
	public void onString(String result) {
		switch (result) {
			case "performStartWorkUpdate":
				new WorkToggleTask().execute();
				break;

			case "cancel":
				new WorkStateTask().execute();
				break;

		}
	}


	/**
	 * Acts only in customer check-in mode: without a selfie or customer start, an add-activity
	 * action with options continues the check-in for the saved customer; a selfie request opens
	 * the capture screen with request 1001. Outside check-in mode it only reloads the tip.
	 */
	@Override
	public void onResult(String actionName, CheckInOutContinueOptionsDto optionsDto, boolean customerStart, boolean takeSelfie, final CurrentLocationCallback locationCallback) {

		if (CustomersActivity.checkInMode) {
			if (!takeSelfie && !customerStart && "performActionAddActivity".equalsIgnoreCase(actionName) && optionsDto != null) {
				Long clientID = preferences.getLong("checkInCustomer", 0L);
				AppUtils.continueCheckInOut(context, clientID, optionsDto, false);
				return;
			}

			if (takeSelfie) {
				Intent captureAtCustomerIntent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
				captureAtCustomerIntent.putExtra("object", locationCallback);
				startActivityForResult(captureAtCustomerIntent, 1001);
			}
		} else {
			new TipLoadTask().execute();
		}
	}

	/**
	 * Shows a two-button dialog with msg as its title. The positive button stores "false" for
	 * "showCheckoutOptionOnAgendaHome" and reloads tips; TipLoadTask reads that key, so no
	 * checkout tip shows afterwards.
	 */
	@SuppressLint("InflateParams")
	public void showConfirmDialog(String msg, String buttonName) {
		dialog = new AlertDialog.Builder(MyEffortActivity.this).create();

		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout content = (LinearLayout) inflater.inflate(R.layout.custom_dialog_for_checkin, null);

		TextView dialogTitle = (TextView) content.findViewById(R.id.dialogTitle);
		Button negativeBtn = (Button) content.findViewById(R.id.negativeButton);
		Button possitiveBtn = (Button) content.findViewById(R.id.possitveButton);
		applyButtonTextColor(possitiveBtn);
		applyButtonTextColor(negativeBtn);
		dialogTitle.setText(msg);
		possitiveBtn.setText(buttonName);
		negativeBtn.setText("Cancel");
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		possitiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved as text; TipLoadTask reads the same key with getBoolean.
				preferences.setString("showCheckoutOptionOnAgendaHome", "false");
				new TipLoadTask().execute();
				dialog.dismiss();
			}
		});
		dialog.setView(content);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Closing a tip asks whether to turn the checkout tip off for good.
	 */
	@Override
	public void onTipClosed() {
		showConfirmDialog("Checkout option will not enable any more on home/agenda screen." + " To enable go to settings and enable.", "Ok");
	}

	/**
	 * Inflates one summary card and fills it by type: 1 invitations, 2 jobs, 3 works, 4 route
	 * plans, 5 day planner. Only the rows a type fills are made visible and coloured; any other
	 * type returns the card as inflated. The counts are fields set by the last DashboardTask run.
	 */
	View createSummaryCard(int type) {
		View content = getLayoutInflater().inflate(R.layout.custom_my_effort_card, null);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM");
		// Keeps the first three letters of the full month name, e.g. "September" becomes "Sep".
		String monthName = dateFormat.format(c.getTime()).substring(0, 3);
		TextView labelText = (TextView) content.findViewById(R.id.labelTextView);
		TextView label1Text = (TextView) content.findViewById(R.id.label1TextView);
		TextView label2Text = (TextView) content.findViewById(R.id.label2TextView);
		TextView label3Text = (TextView) content.findViewById(R.id.label3TextView);
		TextView label4Text = (TextView) content.findViewById(R.id.label4TextView);
		TextView val1Text = (TextView) content.findViewById(R.id.val1TextView);
		TextView val2Text = (TextView) content.findViewById(R.id.val2TextView);
		TextView val3Text = (TextView) content.findViewById(R.id.val3TextView);
		TextView val4Text = (TextView) content.findViewById(R.id.val4TextView);
		LinearLayout linear1 = (LinearLayout) content.findViewById(R.id.linearlayout1);
		LinearLayout linear2 = (LinearLayout) content.findViewById(R.id.linearlayout2);
		LinearLayout linear3 = (LinearLayout) content.findViewById(R.id.linearlayout3);
		LinearLayout linear4 = (LinearLayout) content.findViewById(R.id.linearlayout4);
		if (type == 1) {
			labelText.setText("Pending invitations");
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			label1Text.setText(jobsLabel);
			label2Text.setText("Works");
			val1Text.setText(invitationCount + "");
			val2Text.setText(workInvitationCount + "");
			val1Text.setTextColor(getResources().getColor(R.color.orange));
			val2Text.setTextColor(getResources().getColor(R.color.orange));
		} else if (type == 2) {
			labelText.setText(jobsLabel);
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			linear3.setVisibility(View.VISIBLE);
			linear4.setVisibility(View.VISIBLE);
			label1Text.setText("Pending");
			label2Text.setText("Completed in " + monthName);
			label3Text.setText("Inprogress");
			label4Text.setText("Rejected");
			val1Text.setText(jobPendingCount + "");
			val2Text.setText(jobCompletedCount + "");
			val3Text.setText(jobInProgressCount + "");
			val4Text.setText(jobRejectedCount + "");
			val1Text.setTextColor(getResources().getColor(R.color.orange));
			val2Text.setTextColor(getResources().getColor(R.color.completed_color));
			val3Text.setTextColor(getResources().getColor(R.color.blue));
			val4Text.setTextColor(getResources().getColor(R.color.red));
		} else if (type == 3) {
			labelText.setText("Works(last 6 days info till now)");
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			linear3.setVisibility(View.VISIBLE);
			linear4.setVisibility(View.VISIBLE);
			label1Text.setText("Pending");
			label2Text.setText("Completed");
			label3Text.setText("Inprogress");
			label4Text.setText("Rejected");
			val1Text.setText(workPendingCount + "");
			val2Text.setText(workCompletedCount + "");
			val3Text.setText(workInProgressCount + "");
			val4Text.setText(workRejectedCount + "");
			val1Text.setTextColor(getResources().getColor(R.color.orange));
			val2Text.setTextColor(getResources().getColor(R.color.completed_color));
			val3Text.setTextColor(getResources().getColor(R.color.blue));
			val4Text.setTextColor(getResources().getColor(R.color.red));
		} else if (type == 4) {
			labelText.setText("Route plans");
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			label1Text.setText(customersLabel + " pending");
			label2Text.setText(customersLabel + " completed");
			val1Text.setText(routePlanPendingCount + "");
			val2Text.setText(routePlanCompletedCount + "");
			val1Text.setTextColor(getResources().getColor(R.color.orange));
			val2Text.setTextColor(getResources().getColor(R.color.completed_color));
		} else if (type == 5) {
			labelText.setText("Day planner");
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			label1Text.setText(customersLabel + " pending");
			label2Text.setText(customersLabel + " completed");
			val1Text.setText(dayPlanPendingCount + "");
			val2Text.setText(dayPlanCompletedCount + "");
			val1Text.setTextColor(getResources().getColor(R.color.orange));
			val2Text.setTextColor(getResources().getColor(R.color.completed_color));
		}
		return content;
	}


	/**
	 * Builds the add menu from visible home screen icons of type 3, whose item id names one
	 * action: 2 customer, 10 form, 12 job, 34 work, 24 leave, 38 day plan. Each action also needs
	 * its permission setting; e.g. item id "12" with "addJob" off adds nothing. Entries follow the
	 * icon order, and a click opens the matching screen.
	 */
	public void showAddMenu() {


		boolean showLeave = preferences.getBoolean("addLeave", true);
		boolean showJob = preferences.getBoolean("addJob", true);
		boolean showCustomer = preferences.getBoolean("addCustomer", true);
		boolean showForm = preferences.getBoolean("addForm", true);
		boolean showDayPlans = preferences.getBoolean("label_day_plans_visibility", true);
		List<HomeScreenIconDto> selectedItems = new ArrayList<>();

		if (homeScreenIcons != null && homeScreenIcons.size() > 0) {
			for (HomeScreenIconDto item : homeScreenIcons) {
				if (item != null) {

					if (item.getType() != null && item.getType() == 3) {
						if (item.getVisible() && item.getItemId() != null) {
							String views = item.getItemId();
							if (!TextUtils.isEmpty(views)) {
								// A non-numeric item id makes parseInt throw
								// NumberFormatException.
								int v = Integer.parseInt(views);
								if (showCustomer) {
									HomeScreenIconDto customerIcon = new HomeScreenIconDto();
									customerIcon.setLabel(preferences.getPlainText("label_customer_singular", "Customer"));
									customerIcon.setType(2);
									if (v == 2) {
										selectedItems.add(customerIcon);
									}
								}
								if (showForm) {
									HomeScreenIconDto formIcon = new HomeScreenIconDto();
									formIcon.setLabel(preferences.getPlainText("label_form_singular", "Form"));
									formIcon.setType(10);
									if (v == 10) {
										selectedItems.add(formIcon);
									}
								}
								if (showJob) {
									HomeScreenIconDto jobIcon = new HomeScreenIconDto();
									jobIcon.setLabel(preferences.getPlainText("label_job_singular", "Job"));
									jobIcon.setType(12);
									if (v == 12) {
										selectedItems.add(jobIcon);
									}
									// The work entry depends on "addJob" too, not on a separate
									// setting.
									HomeScreenIconDto workIcon = new HomeScreenIconDto();
									workIcon.setLabel(workSingularLabel);
									workIcon.setType(34);
									if (v == 34) {
										selectedItems.add(workIcon);
									}
								}
								if (showLeave) {
									HomeScreenIconDto leaveIcon = new HomeScreenIconDto();
									leaveIcon.setLabel("Apply for leave");
									leaveIcon.setType(24);
									if (v == 24) {
										selectedItems.add(leaveIcon);
									}
								}
								if (showDayPlans) {
									HomeScreenIconDto dayPlanIcon = new HomeScreenIconDto();
									dayPlanIcon.setLabel(preferences.getPlainText("label_day_plan_singular", "DayPlan"));
									dayPlanIcon.setType(38);
									if (v == 38) {
										selectedItems.add(dayPlanIcon);
									}
								}
							}
						}
					}
				}
			}
		}
		// Stored so the click handler can map the dialog index back to its entry; the names list
		// is built from it in the same order.
		actionItems = selectedItems.toArray();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("").setItems(getMenuItemNames(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				HomeScreenIconDto iconDto = (HomeScreenIconDto) actionItems[which];
				if (iconDto != null) {
					if (iconDto.getType() == 12) {
						AppUtils.trackEvent("actionClick", "addJob", "From fab", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, JobActivity.class);
						intent.putExtra("_id", 0L);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Job and customer starts go through the sign-in gate; leave and day plan
						// open directly, and forms and works use openFormsOrWorks.
						startActivityIfAllowed(intent);
					} else if (iconDto.getType() == 34) {
						openFormsOrWorks(getString(R.string.works));
					} else if (iconDto.getType() == 24) {
						AppUtils.trackEvent("actionClick", "addLeave", "From fab", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, LeaveActivity.class);
						intent.putExtra("_id", 0L);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (iconDto.getType() == 2) {
						openAddCustomer("From fab");
					} else if (iconDto.getType() == 10) {
						AppUtils.trackEvent("actionClick", "formSpecs", "From fab", getClass().getSimpleName());
						openFormsOrWorks(getString(R.string.forms));
					} else if (iconDto.getType() == 38) {
						AppUtils.trackEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
						openDayPlanner();
					}
				}
				dialog.dismiss();
			}

		});
		builder.create().show();
	}


	/**
	 * Tracks the action with toSource as its origin, then opens a blank customer form through the
	 * sign-in gate.
	 */
	protected void openAddCustomer(String toSource) {
		AppUtils.trackEvent("actionClick", "addCustomer", toSource, MyEffortActivity.this.getClass().getSimpleName());
		Intent intent = new Intent(MyEffortActivity.this, CustomerActivity.class);
		intent.putExtra("_id", 0L);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIfAllowed(intent);
	}

	/**
	 * Picks the month planner when dailyPlanType is 2 and the day-plan calendar otherwise.
	 */
	public void openDayPlanner() {
		AppUtils.trackEvent("actionClick", "dayplan", "From home icon", MyEffortActivity.this.getClass().getSimpleName());
		Intent intent = null;
		if (dailyPlanType == 2) {
			intent = new Intent(MyEffortActivity.this, MonthPlanner.class);
		} else {
			intent = new Intent(MyEffortActivity.this, DayPlansCalendarActivity.class);

		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Rebuilds the menu, the status fragment and all dashboard counts, and hides any sync
	 * snackbar.
	 */
	@Override
	public void  refresh() {
		this.supportInvalidateOptionsMenu();
		if (statusFragment != null) {
			statusFragment.refreshStatus();
		}
		new DashboardTask().execute();
		if (snackbar != null) {
			snackbar.dismiss();
		}
	}

	/**
	 * Loads the sign-in form settings; signInFormId is null when no active spec matches the unique
	 * id, which turns the form step off in case 1 and case 123.
	 */
	public void loadSignInSettings() {
		signInVisible = preferences.getBoolean("signInActivitiyVisibility", false);
		formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
		signInFormUniqueId = preferences.getString("signInFormSpecUniqueId", "");
		signInFormId = formSpecDao.findActiveIdByUniqueId(signInFormUniqueId);
	}

	/**
	 * Same as loadSignInSettings for sign-out; it also rewrites formOnSignInSignOut, which both
	 * share.
	 */
	public void loadSignOutSettings() {
		signOutVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
		formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
		signOutFormUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
		signOutFormId = formSpecDao.findActiveIdByUniqueId(signOutFormUniqueId);
	}

	/**
	 * Refreshes the sync state and returns true only when the network is available and automatic
	 * sync is on.
	 */
	public boolean isSyncReady() {
		AppUtils.refreshSyncState(getApplicationContext());
		if (AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isAutoSyncEnabled(getApplicationContext(), false)) {
			AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService");
			return true;
		}
		return false;
	}

	/**
	 * Any result other than OK is dropped, so a cancelled capture or form leaves the switch as
	 * onWorkButtonClick restored it. forceCheckout starts true and is cleared only in case 4.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		boolean forceCheckout = true;
		switch (requestCode) {
			case 4200: {
				// Customer check-in: the captured location, cells and force flag go to
				// performCheckIn, with this activity receiving the result.
				CheckInLocation customerLocation = LocationCaptureActivity.getLocationExtra(data);
				ArrayList<NeighboringCellInfo2> cells = LocationCaptureActivity.getNeighboringCellsExtra(data);
				boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
				AppUtils.performCheckIn(LocationCaptureActivity.getLocalCustomerIdExtra(data).longValue(), null, resultListener, MyEffortActivity.this, forceCheckIn, customerLocation, cells);
				return;
			}

			case 5004: {
				// Opens a forced customer form for the captured customer id, with the currently
				// checked-in customer, which may be null.
				Long customerId = preferences.getLongOrNull("checkInCustomer");
				startActivity(AdvancedFormActivity.forcedFormIntent(this, data.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0L),
						FormHost.FormSource.FILL_CUSTOMER_FORM, customerId, null, false));
				return;
			}

			// Start work
			case 1:
				// This is the result of the sign-in form. The first form of the active sign-in
				// spec is linked to the record. With a selfie, the record prepared in case 123 is
				// completed with the captured media; otherwise beginWork creates the record.
				loadSignInSettings();
				// The first form of the sign-in spec is linked only when a form is required and
				// the spec is active.
				if (signInVisible && formOnSignInSignOut == 1 && signInFormId != null) {
					signInFormLocalId = formDao.getFirstFormId(signInFormId);
				}
				// mediaId and employeeImagePath still hold the values stored in case 123 when the
				// selfie was taken.
				if (captureSelfie) {
					startWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, mediaId, employeeImagePath, signInFormLocalId);
					return;
				}
				beginWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, signInFormLocalId);
				return;

			// Stop work
			case 2:
				// Like case 1 for sign-out: the first form of the active sign-out spec is linked
				// to the closing record.
				loadSignOutSettings();
				if (signOutVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
					signOutFormLocalId = formDao.getFirstFormId(signOutFormId);
				}
				stopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, signOutFormLocalId);
				return;

			case 3: {
				// Saves a sign-in location for the current record without touching the record
				// itself; a missing location leaves nothing to save.
				final CheckInLocation checkInLocationStartWork = LocationCaptureActivity.getLocationExtra(data);
				if (checkInLocationStartWork != null) {
					checkInLocationStartWork.setLocationType(50);
					checkInLocationStartWork.setWorkId(preferences.getLong("startWorkForId", 0L));
					LocationsDao.getInstance(getApplicationContext()).saveLocation(checkInLocationStartWork);
					// The cells take the local id the location received on save.
					final long checkInLocationId = checkInLocationStartWork.getLocalId();
					ArrayList<NeighboringCellInfo2> cells = LocationCaptureActivity.getNeighboringCellsExtra(data);
					if (cells != null) {
						NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
						for (NeighboringCellInfo2 neighboringCellInfo2 : cells) {
							neighboringCellInfo2.setLocationId(checkInLocationId);
							neighboringCellDao.insert(neighboringCellInfo2);
						}
					}
				}
				break;
			}

			case 4: {
				// Saves a sign-out location for the current record, then may check the customer
				// out.
				final CheckInLocation checkInLocationStopWork = LocationCaptureActivity.getLocationExtra(data);
				if (checkInLocationStopWork != null) {
					checkInLocationStopWork.setLocationType(60);
					checkInLocationStopWork.setWorkId(preferences.getLong("startWorkForId", 0L));
					LocationsDao.getInstance(getApplicationContext()).saveLocation(checkInLocationStopWork);
					final long checkInLocationId = checkInLocationStopWork.getLocalId();
					ArrayList<NeighboringCellInfo2> cells = LocationCaptureActivity.getNeighboringCellsExtra(data);
					if (cells != null) {
						NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
						for (NeighboringCellInfo2 neighboringCellInfo2 : cells) {
							neighboringCellInfo2.setLocationId(checkInLocationId);
							neighboringCellDao.insert(neighboringCellInfo2);
						}
					}

					// Check if customer check out required
					Long clientId = preferences.getLongOrNull("checkInCustomer");
					// Checkout happens only when auto checkout on stop is on and a customer is
					// checked in. With proximity on and the stop point outside the customer radius
					// it returns without checkout unless forced checkout is set, which keeps
					// forceCheckout true; inside the radius, or with proximity off, checkout runs
					// with forceCheckout false.
					if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && clientId != null) {
						if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
							Location l = checkInLocationStopWork.getLocation();
							if (!AppUtils.isWithinCustomerRadius(context, l, clientId)) {
								if (!preferences.getBoolean("forceCustomerCheckOut", false)) {
									return;
								}
							} else {
								forceCheckout = false;
							}
						} else {
							forceCheckout = false;
						}
						AppUtils.checkOutCustomer(getApplicationContext(), null, false,forceCheckout);
						return;
					}
				}
				break;
			}

			case 123: {
				// Stores the capture result in fields so later form results in cases 1 and 2 can
				// use it; no location means nothing else happens.
				checkInLocation = LocationCaptureActivity.getLocationExtra(data);
				neighboringCells = LocationCaptureActivity.getNeighboringCellsExtra(data);

				// Value 1 means a reason must be given before sign-in, which sends the flow to
				// requestStartWork.
				int startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
				if (checkInLocation != null) {
					// Uses the working snapshot from the tap: true means this capture is for a
					// sign-out.
					if (working) {
						setStartStopSwitch(true);
						loadSignOutSettings();
						// A dialog or form step applies when the stop dialog setting is on or a
						// sign-out form is required; if neither the form nor the confirmation
						// applies, the stop is saved at once.
						if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.Defaults.SHOW_STOP_WORK_DIALOG.booleanValue()) || (signOutVisible && formOnSignInSignOut == 1)) {
							// With an active sign-out form, the form opens as request 2 and case 2
							// saves the stop when it returns OK.
							if (signOutVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
								Intent intent = preferences.usesNewFormEngine() ? AdvancedFormActivity.formActionIntent(context, signOutFormId.longValue(), FormHost.FormSource.FILL_SIGN_OUT_FORM) : AdvancedFormActivity.formActionIntent(context, signOutFormId, FormHost.FormSource.FILL_SIGN_OUT_FORM);
								startActivityForResult(intent, 2);
								return;
							}
							// When available locations may be used the user confirms first;
							// otherwise the flow falls through to stopWork without confirmation.
							if (AppUtils.shouldUseAvailableLocations(preferences)) {
								confirmStopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);
								return;
							}
						}
						stopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);
						return;
					}
					// From here on the capture is for a sign-in.
					loadSignInSettings();
					Intent formIntent;
					// On the selfie path the record is saved empty first. That gives it a local id
					// for "startWorkForId" and for the work id of both locations. Its fields are
					// filled afterwards and saved again on the direct path below or in case 1.
					if (captureSelfie) {
						// The selfie's path and media id come with the capture result and are kept
						// for case 1.
						mediaCaptured = true;
						employeeImagePath = data.getStringExtra("mediaPath");
						mediaId = data.getLongExtra("mediaId", 0L);
						// Saved empty so it gets a local id before anything refers to it.
						StartWorkStopWorkLocation startWork = new StartWorkStopWorkLocation();
						startWorkRepository.save(startWork, null);
						preferences.setString("startWorkForId", startWork.getLocalId() + "");
						if (lastLocation != null) {
							// When a last location is known, a sample of type 50 tied to the new
							// record is recorded as well.
							AppUtils.recordLocationSample(this.context.getApplicationContext(), lastLocation, false, 50, null, startWork.getLocalId());
						}
						// The captured location is linked now, before the record's fields are
						// filled.
						checkInLocation.setLocationType(50);
						checkInLocation.setWorkId(startWork.getLocalId());
						locationsDao.saveLocation(checkInLocation);
						if (mediaId.longValue() != 0L) {
							startWork.setStartWorkMediaId(mediaId);
						}
						startWork.setDirty(true);

						startWork.setStartWorkTime(new Date());

						startWork.setLocalMediaPath(employeeImagePath);
						// With no reason and no sign-in form, the record is finished here and
						// saved again; e.g. reason 0 and form setting 0 end the flow with no
						// dialog at all.
						if (startWorkReasonRequired != 1 && (!signInVisible || formOnSignInSignOut != 1)) {
							startWorkRepository.save(startWork, null);
							// Refreshes the sync state; its result does not change the flow.
							isSyncReady();
							new WorkToggleTask().execute();
							return;
						}
						// Reached with a required reason or a required form; if the form cannot be
						// opened, because it is not required or its spec is not active,
						// requestStartWork gets the prepared record's id and the selfie details
						// instead.
						if (!signInVisible || formOnSignInSignOut != 1 || signInFormId == null) {
							AppUtils.requestStartWork(context, stringCallback, "performStartWorkUpdate", lastLocation, startWork.getLocalId(), mediaId, employeeImagePath, checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
							return;
						}
						// Otherwise the sign-in form opens, and case 1 completes the prepared
						// record when it returns.
						formIntent = preferences.usesNewFormEngine() ? AdvancedFormActivity.formActionIntent(context, signInFormId.longValue(), FormHost.FormSource.FILL_SIGN_IN_FORM) : AdvancedFormActivity.formActionIntent(context, signInFormId, FormHost.FormSource.FILL_SIGN_IN_FORM);
					} else {
						// Without a selfie and without a usable sign-in form the order is: reason
						// request if required, confirmation if available locations are allowed,
						// else an immediate beginWork.
						if (!signInVisible || formOnSignInSignOut != 1 || signInFormId == null) {
							if (startWorkReasonRequired == 1) {
								// mediaCaptured can still be true from an earlier selfie capture
								// in this activity, in which case those stored media details are
								// sent.
								if (mediaCaptured) {
									AppUtils.requestStartWork(this, stringCallback, "performStartWorkUpdate", null, null, mediaId, employeeImagePath, checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
								} else {
									AppUtils.requestStartWork(this, stringCallback, "performStartWorkUpdate", null, null, 0L, null, checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
								}
								return;
							}
							if (AppUtils.shouldUseAvailableLocations(preferences)) {
								confirmStartWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
								return;
							}
							beginWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);
							return;
						}
						// The switch shows on while the sign-in form is open; beginWork in case 1
						// makes the record.
						setStartStopSwitch(true);
						formIntent = preferences.usesNewFormEngine() ? AdvancedFormActivity.formActionIntent(context, signInFormId.longValue(), FormHost.FormSource.FILL_SIGN_IN_FORM) : AdvancedFormActivity.formActionIntent(context, signInFormId, FormHost.FormSource.FILL_SIGN_IN_FORM);
					}
					// Request 1 brings the filled form back to case 1.
					startActivityForResult(formIntent, 1);
				}
				break;
			}
		}

	}

	/**
	 * Only the start/stop switch is handled; setStartStopSwitch detaches this listener so its own
	 * changes do not reach here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		if (view.getId() == R.id.startStopWorkSwitch) {
			onWorkButtonClick(view);
		}
	}

	/**
	 * Wires the stores, views and listeners, shows the last sign-in time when working, hides the
	 * status fragment, and starts the first dashboard load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_effort);
		applyBackground((RelativeLayout) findViewById(R.id.banner),
				(ImageView) findViewById(R.id.banner_image));

		// context, resultListener and stringCallback all point to this activity and are passed to
		// helpers that call back.
		context = MyEffortActivity.this;
		resultListener = MyEffortActivity.this;
		stringCallback = MyEffortActivity.this;
		preferences = SettingsCache.getInstance(getApplicationContext());
		employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
		assignedRouteStore = AssignedRouteStore.getInstance(getApplicationContext());
		customerStatusRepository = CustomerStatusRepository.getInstance(getApplicationContext());
		jobsDao = JobsDao.getInstance(getApplicationContext());
		invitationDao = InvitationDao.getInstance(getApplicationContext());
		workSpecDao = WorkSpecDao.getInstance(getApplicationContext());
		worksDao = WorksDao.getInstance(getApplicationContext());
		leaveDao = LeaveDao.getInstance(getApplicationContext());
		workingHoursDao = WorkingHoursDao.getInstance(getApplicationContext());
		workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
		checkInLocationStore = CheckInLocationStore.getInstance(getApplicationContext());
		startWorkRepository = StartWorkRepository.getInstance(getApplicationContext());
		formSpecDao = FormSpecDao.getInstance(getApplicationContext());
		formDao = FormDao.getInstance(getApplicationContext());
		customerRepository = CustomerRepository.getInstance(getApplicationContext());
		dayPlannerDao = DayPlannerDao.getInstance(getApplicationContext());
		dayPlanCustomerStatusDao = DayPlanCustomerStatusDao.getInstance(getApplicationContext());
		locationsDao = LocationsDao.getInstance(getApplicationContext());
		homeScreenIconStore = HomeScreenIconStore.getInstance(getApplicationContext());
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		String title = "";
		try {
			// The intent may carry a toolbar title; a missing one keeps the default, and failures
			// here are ignored.
			title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				getSupportActionBar().setTitle(title);
			}
		} catch (Exception e) {

		}
		String employeeName = preferences.getString("employeeName");
		Long employeeId = preferences.getLong("employeeId", 0L);
		// The name from the employee record wins over the stored "employeeName" when present.
		String employeeFullName = employeeRepository.getEmployeeNameById(employeeId);
		employee = employeeRepository.getEmployeeByEmpId(employeeId);
		if (!TextUtils.isEmpty(employeeName) || !TextUtils.isEmpty(employeeFullName)) {

			if (!TextUtils.isEmpty(employeeFullName)) {
				employeeFullName.length();
				employeeName = employeeFullName;

			} else {
				employeeName.length();
			}
		}


		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);

		startWorkLabel = getString(R.string.startWorkStopWorkText);
		stopWorkLabel = getString(R.string.stopWorkText);

		startStopWorkLayout = (LinearLayout) findViewById(R.id.startStopWorkLayout);
		startStopWorkSwitch = (SwitchCompat) findViewById(R.id.startStopWorkSwitch);
		startStopLabel = (TextView) findViewById(R.id.startStopWorkLabel);
		startWorkTimeView = (TextView) findViewById(R.id.startWorkTimeTv);

		employeeNameView = (TextView) findViewById(R.id.employeeNameTextView);
		employeeImageView = (ImageView) findViewById(R.id.empImageView);

		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		dateTimeFormat = AppUtils.getDateTimeFormat(getApplicationContext());

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		final String mTitle = title;
		final String empName = employeeName;
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		// Tracks collapsing: at full collapse (scrollRange plus offset is 0, e.g. range 300 and
		// offset -300) the title is only the intent title; the first offset after that shows the
		// title followed by the employee name.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean isShow = true;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The range is read once, on the first callback, and reused.
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				if (scrollRange + verticalOffset == 0) {
					collapsingToolbar.setTitle(mTitle);
					isShow = true;
				} else if (isShow) {
					collapsingToolbar.setTitle(mTitle + "        " + empName);
					isShow = false;
				}
			}
		});
		startWorkTimeView = (TextView) findViewById(R.id.startWorkTimeTv);

		syncPendingItemsButton = (Button) findViewById(R.id.syncPendingItems);
		draftFormsButton = (Button) findViewById(R.id.draftsFormItems);
		nearByCustomersButton = (Button) findViewById(R.id.nearByCustomersWorks);
		nearByCustomersLine = findViewById(R.id.nearByCustomersWorksLine);
		pendingTracksLayout = (LinearLayout) findViewById(R.id.pendingTracksLayout);
		draftsLayout = (LinearLayout) findViewById(R.id.draftsLayout);
		syncPendingTracksButton = (Button) findViewById(R.id.syncPendingTracks);
		syncPendingTracksLine = findViewById(R.id.syncPendingTracksLine);
		draftFormItemsLine = findViewById(R.id.draftFormItemsLine);
		customersTitleView = (TextView) findViewById(R.id.customersTitle);
		plannedFutureCountView = (TextView) findViewById(R.id.plannedFutureCustomerCount);
		todayPlannedCountView = (TextView) findViewById(R.id.todayPlannedCustomersCount);
		mappedCountView = (TextView) findViewById(R.id.mapped_count);
		completedTodayCountView = (TextView) findViewById(R.id.competedTodayDpCount);
		pastThirtyDaysCountView = (TextView) findViewById(R.id.pastThirtyDaysVisitedCustomersCount);
		neitherVisitedCountView = (TextView) findViewById(R.id.niethterVisitedNorPlannedCount);
		customerActivitiesLayout = (LinearLayout) findViewById(R.id.customerActivities);
		routePlansLayout = (LinearLayout) findViewById(R.id.routePlansLayout);
		routePlanCard = (CardView) findViewById(R.id.routePlanCard);
		waitingApprovalCard = (CardView) findViewById(R.id.waitingApprovalCard);
		invitationLayout = (LinearLayout) findViewById(R.id.invitationLayout);
		invitationCountView = (TextView) findViewById(R.id.invitation_count);
		routePlanTitleView = (TextView) findViewById(R.id.routePlanTitle);
		routePlansCountView = (TextView) findViewById(R.id.route_plans_count);
		rpCompletedCountView = (TextView) findViewById(R.id.rp_completed_count);
		rpInProgressCountView = (TextView) findViewById(R.id.rp_ip_count);
		rpYetToStartCountView = (TextView) findViewById(R.id.rp_yts_count);
		worksMetricsLayout = (LinearLayout) findViewById(R.id.works_metrics);
		workCardsLayout = (LinearLayout) findViewById(R.id.workCardsListLayout);
		myLeaveApprovalsValueView = (TextView) findViewById(R.id.myleaveApprovalsValueTV);
		myWorkFlowApprovalsValueView = (TextView) findViewById(R.id.myworkFlowApprovalsValueTV);
		leaveApprovalsValueView = (TextView) findViewById(R.id.leaveApprovalsValueTV);
		workFlowApprovalsValueView = (TextView) findViewById(R.id.workFlowApprovalsValueTV);
		checkedInText = (TextView) findViewById(R.id.checkedInTextView);
		submittedFormsText = (TextView) findViewById(R.id.submittedForms);
		nextJobText = (TextView) findViewById(R.id.nextJobTextView);
		workingHoursFromText = (TextView) findViewById(R.id.workingHoursFromTextView);
		startedWorkText = (TextView) findViewById(R.id.startedYourWork);
		workingHoursEndsText = (TextView) findViewById(R.id.workingHoursEndsIn);
		todaysCheckinsLabel = (TextView) findViewById(R.id.todaysCheckinsTextView);
		yesterdaysCheckinsLabel = (TextView) findViewById(R.id.yesterdaysCheckinsTextView);
		todaysStartWorksLabel = (TextView) findViewById(R.id.todaysStartWorksTextView);
		yesterdaysStartWorksLabel = (TextView) findViewById(R.id.yesterdaysStartWorksTextView);
		todaysCheckinsValue = (TextView) findViewById(R.id.todaysCheckinsValueTV);
		yesterdaysCheckinsValue = (TextView) findViewById(R.id.yesterdaysCheckinsValueTV);
		todaysStartWorksValue = (TextView) findViewById(R.id.todaysStartWorksValueTV);
		yesterdaysStartWorksValue = (TextView) findViewById(R.id.yesterdaysStartWorksValueTV);
		employeeImagePath = employeeRepository.getMediaPath(employeeId);
		showStartStopLabel = preferences.getBoolean("label_startstop_visibility", true);
		startStopEnabled = preferences.getBoolean("startStopWork", true);
		// When working, shows today's latest start time; if there is none the view keeps its
		// layout visibility.
		if (preferences.getBoolean("working", false)) {
			StartWorkStopWorkLocation startWork = startWorkRepository.findLatestStartedToday();
			if (startWork != null && startWork.getStartWorkTime() != null) {
				String modifiedDate = AppUtils.getTimeFormat(getApplicationContext()).format(startWork.getStartWorkTime());
				startWorkTimeView.setText(Html.fromHtml("Started at: " + modifiedDate));
				startWorkTimeView.setVisibility(View.VISIBLE);
			}
		} else {
			startWorkTimeView.setVisibility(View.GONE);
		}

		// Order matters: addMetricCard gives column 0 green, column 1 yellow and column 2 red.
		borderDrawables = new Drawable[]{getResources().getDrawable(R.drawable.border_green), getResources().getDrawable(R.drawable.border_yellow), getResources().getDrawable(R.drawable.border_red)};
		syncPendingTracksLine = findViewById(R.id.syncPendingTracksLine);
		syncPendingItemsLine = findViewById(R.id.syncPendingItemsLine);
		pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
		pendingJobInvitationsLine = findViewById(R.id.pendingJobInvitationsLine);


		new TipLoadTask().execute();
		syncPendingItemsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// REORDER_TO_FRONT brings an existing pending-tasks screen forward instead of
				// starting another.
				Intent notificationIntent = new Intent(context, PendingTasksActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(notificationIntent);
			}
		});
		draftFormsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent notificationIntent = new Intent(context, DraftFormsActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(notificationIntent);
			}
		});
		syncPendingTracksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent notificationIntent = new Intent(context, PendingTasksActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Same screen as the pending-items button, opened on its tracks view.
				notificationIntent.putExtra("pendingTracks",true);
				startActivity(notificationIntent);
			}
		});
		pendingWorkInvitationsButton = (Button) findViewById(R.id.pendingWorkInvitations);
		pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent notificationIntent = new Intent(context, WorkAndActionInvitationsActivity.class);
				startActivity(notificationIntent);
			}
		});
		pendingJobInvitationsButton = (Button) findViewById(R.id.pendingJobInvitations);
		pendingJobInvitationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent notificationIntent = new Intent(context, JobsActivity.class);
				notificationIntent.setAction("pendingInvitations");
				startActivity(notificationIntent);
			}
		});

		employeeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the profile image in a viewer only when a path and the employee record
				// exist; the MIME type comes from the employee record.
				if (!TextUtils.isEmpty(employeeImagePath) && employee != null) {
					Intent mediaIntent = new Intent();
					mediaIntent.setAction(android.content.Intent.ACTION_VIEW);
					File mediaFile = new File(employeeImagePath);
					Uri mediaUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						mediaUri = FileProvider.getUriForFile(MyEffortActivity.this, "in.dorsanex.effortaeoncredit.fileprovider", mediaFile);
						mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						mediaUri = Uri.fromFile(mediaFile);

					}

					mediaIntent.setDataAndType(mediaUri, employee.getMimeType());
					startActivity(mediaIntent);
				}
			}
		});


		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		drawerFragment.setUp(R.drawable.ic_drawer_my_effort, "My EFFORT", null, this);
		statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The status fragment starts hidden.
		transaction.hide(statusFragment);
		transaction.commit();
		CoordinatorLayout coordinateLayout = (CoordinatorLayout) findViewById(R.id.coordinateLayout);
		// Returning true consumes touches that reach the root layout itself.
		coordinateLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		setupFab();
		// Read once here; openDayPlanner uses it.
		dailyPlanType = preferences.getInt("dailyPlanType", 1);
		new DashboardTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_effort, menu);
		// The sync icon and spinner are set after the pending count loads off the main thread.
		new MenuSyncTask(menu).execute();
		return true;
	}

	/**
	 * Dismisses the progress dialog; only the instance registered with the shared client releases
	 * it and clears the static field.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Drawer toggle clicks are handled by the drawer fragment first.
		if (drawerFragment.onOptionsItemSelected(item)) {
			return true;
		}

		if (id == R.id.sync) {
			// A tap on sync also reloads the dashboard, even without a network.
			new DashboardTask().execute();
			// Sync if connected
			boolean connected = AppUtils.isNetworkAvailable(context);
			// Without a network only a toast is shown.
			if (!connected) {
				Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				return true;
			}

			// Check settings and sync
			boolean autoUpload = AppUtils.isAutoSyncEnabled(getApplicationContext());
			// With automatic sync on the progress screen may open; otherwise the user is prompted
			// about sync settings.
			if (autoUpload) {
				openSyncProgress(false);
			} else {
				AppUtils.promptSyncSettings(getApplicationContext());
			}
			showSyncSnackbar(true);
			this.supportInvalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops receiving sync messages; unregistering a receiver that was never registered throws
	 * IllegalArgumentException, which is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Reloads the tip each time the screen returns.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		new TipLoadTask().execute();
	}

	/**
	 * Reloads all dashboard counts when coming back from another screen; onCreate covers the first
	 * load.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		new DashboardTask().execute();
	}

	/**
	 * Registers for sync broadcasts, restores the switch from the saved state, updates widgets and
	 * notifications, and shows the sync snackbar if a sync is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
		AppUtils.onActivityResumed(this);
		EffortApplication.activityResumed();
		new WorkStateTask().execute();
		AppUtils.updateWidgets(context);
		AppUtils.startBackgroundServices(context);
		showSyncSnackbar(false);
		this.supportInvalidateOptionsMenu();
		AppUtils.refreshNotifications(context);
	}

	/**
	 * Entry for a switch tap. It reads the selfie setting and the current "working" value, and
	 * only when location is on and check-in is allowed does it restore the switch to that value
	 * and continue: a user on approved or pending leave who is not working gets the leave dialog,
	 * anyone else goes to StartWorkTask and location capture.
	 */
	public void onWorkButtonClick(View view) {
		captureSelfie = preferences.getBoolean("captureImageAtStartWork", false);
		AppUtils.trackEvent("actionClick", "stopwork and startwork", "From home icon", this.getClass().getSimpleName());
		boolean finalLeaveState = leaveDao.isOnApprovedLeaveToday();
		boolean finalPendingLeaveState = leaveDao.isOnPendingLeaveToday();
		working = preferences.getBoolean("working", false);
		if (AppUtils.isLocationEnabled(getApplicationContext()) && !AppUtils.isCheckInDisabled(getApplicationContext())) {
			// Restore the switch until the action is confirmed
			setStartStopSwitch(working ? true : false);

			// Show start work dialog if leave found
			if ((finalPendingLeaveState || finalLeaveState) && !working) {
				// A pending leave takes the applied-leave message even when an approved leave also
				// exists.
				showStartWorkDialog(true, this.getString(finalPendingLeaveState ? R.string.start_work_dialog_applied_leave : R.string.start_work_dialog_on_leave));
				return;
			}
			new StartWorkTask().execute();
		}
	}

	/**
	 * Counts pending items off the main thread, then sets the sync icon to the pending or the
	 * refresh drawable. During a sync the item is hidden and the spinner shown; otherwise the item
	 * shows unless the drawer is open, and any snackbar is dismissed.
	 */
	private class MenuSyncTask extends AsyncTask<Void, Void, Void> {
		Menu menu;
		int pendingCount;

		public MenuSyncTask(Menu menu) {
			this.menu = menu;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			pendingCount = AppUtils.countPendingItems(getApplicationContext(), false);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (pendingCount > 0) {
				menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
			} else {
				menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
			}
			if (AppUtils.isSyncInProgress(getApplicationContext())) {
				menu.findItem(R.id.sync).setVisible(false);
				progressSpinner.setVisibility(View.VISIBLE);
			} else {
				menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
				progressSpinner.setVisibility(View.GONE);
				if (snackbar != null) {
					snackbar.dismiss();
				}
			}
		}
	}

	/**
	 * Shows sync progress text from the "msg" extra in the snackbar, building it if it is not
	 * shown; any exception, e.g. when no snackbar exists yet, is ignored.
	 */
	class SyncStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.hasExtra("msg")) {
					String msg = intent.getStringExtra("msg");
					if (!snackbar.isShown()) {
						showSyncSnackbar(false);
					}
					if (!TextUtils.isEmpty(msg)) {
						snackbar.setText("" + msg);
					}

				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the checked-in customer off the main thread and shows its tip only when the checkout
	 * tip setting is on, a customer id is stored and the customer exists.
	 */
	private class TipLoadTask extends AsyncTask<Void, Void, Void> {
		boolean refreshState;
		long cid;
		Customer customer = null;


		@Override
		protected Void doInBackground(Void... voids) {
			refreshState = preferences.getBoolean("showCheckoutOptionOnAgendaHome", true);
			cid = preferences.getLong("checkInCustomer", 0L);
			customer = customerRepository.getCustomer(Long.valueOf(cid));
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			LinearLayout viewGroup = (LinearLayout) findViewById(R.id.tipContainer);
			// Clears the container first so repeated loads do not stack tips.
			viewGroup.removeAllViews();
			if (refreshState && cid != 0 && customer != null) {

				TipManager tipManager = TipManager.getInstance();
				tipManager.showTip(context, customer.getTipLabel(), "1", R.id.tipContainer, MyEffortActivity.this, true);
			}
		}

	}

	/**
	 * Reads sign-in and sign-out settings off the main thread, then builds the capture screen's
	 * extras and starts it as request 123, whose result goes to onActivityResult.
	 */
	private class StartWorkTask extends AsyncTask<Void, Void, Void> {
		int trackingType;
		int formOnSignInSignOut;
		String requiredAccuracy;
		String signOutFormUniqueId;
		String signInFormUniqueId;
		boolean locationCheckMandatory;
		boolean useAvailableLocations;
		int startWorkReasonRequired;
		int locServSignInOut;
		int proximityRadius;
		Employee employee;
		Long signOutFormId;
		Long signInFormId;

		@Override
		protected Void doInBackground(Void... voids) {
			trackingType = preferences.getInt("empTrackTypeId", 2);
			// The same key is read as a string here and as an int below; both default to 1.
			requiredAccuracy = preferences.getString("locServSignInOut", "1");
			locationCheckMandatory = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
			startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
			locServSignInOut = preferences.getInt("locServSignInOut", Integer.parseInt("1"));
			proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
			employee = employeeRepository.getEmployeeByEmpId(Long.valueOf(preferences.getLong("employeeId", 0L)));
			signOutFormUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
			signOutFormId = formSpecDao.findActiveIdByUniqueId(signOutFormUniqueId);
			signInFormUniqueId = preferences.getString("signInFormSpecUniqueId", "");
			signInFormId = formSpecDao.findActiveIdByUniqueId(signInFormUniqueId);
			formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
			useAvailableLocations = AppUtils.shouldUseAvailableLocations(preferences);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			List<LatLng> latLngList = new ArrayList<>();
			// With the work location check on, an employee without coordinates stops the flow with
			// a toast; coordinates of 0 are left out, so the list stays empty.
			if (locationCheckMandatory) {
				if (employee == null || employee.getLatitude() == null || employee.getLongitude() == null) {
					Toast.makeText(getApplicationContext(), "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
					// Resets the switch to the working snapshot, since no capture will start.
					startStopWorkSwitch.setChecked(working);
					return;
				}
				Double lattitute = employee.getLatitude();
				Double longitude = employee.getLongitude();
				if (lattitute.doubleValue() != 0.0 && longitude.doubleValue() != 0.0) {
					LatLng latLng = new LatLng(lattitute.doubleValue(), longitude.doubleValue());
					latLngList.add(latLng);
				}
			}

			Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
			Bundle bundle = new Bundle();
			bundle.putInt("trackingType", trackingType);
			bundle.putString("key_reqLocAccuracy", requiredAccuracy);
			bundle.putBoolean("useAvailableLocations", useAvailableLocations);
			bundle.putBoolean("isLocationCheckMandatory", locationCheckMandatory);
			bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (working ? "sign out" : "sign in"));
			bundle.putBoolean("signInOrSignOut", working);
			// When locServSignInOut is not 1, a dialog is requested for a sign-out with an active
			// form, or for a sign-in needing a form or a reason; e.g. value 2, not working, no
			// form and reason 0 puts no "showDialog" at all. When it is 1 the dialog is always
			// requested.
			if (locServSignInOut != 1) {

				if (working) {
					if (formOnSignInSignOut == 0 || signOutFormId == null) {
						bundle.putBoolean("showDialog", false);
					} else {
						bundle.putBoolean("showDialog", true);
					}
				} else if ((formOnSignInSignOut != 0 && signInFormId != null) || startWorkReasonRequired != 0) {
					bundle.putBoolean("showDialog", true);
				}
			} else {
				bundle.putBoolean("showDialog", locServSignInOut == 1);
			}

			// No selfie is taken for a sign-out that has a form or may use available locations;
			// otherwise the selfie setting read at the tap applies.
			if ((formOnSignInSignOut != 0 && signOutFormId != null && working) || (working && AppUtils.shouldUseAvailableLocations(preferences))) {
				bundle.putBoolean("captureSelfie", false);

			} else {
				bundle.putBoolean("captureSelfie", captureSelfie);

			}
			bundle.putSerializable("LAT_LNG", (Serializable) latLngList);
			bundle.putBoolean("checkOutInCheckInLocation", false);
			bundle.putBoolean("forceCheckIn", false);
			bundle.putInt("proximityRadius", proximityRadius);
			// 2 for sign-out and 1 for sign-in, chosen from the working snapshot.
			bundle.putInt("currentAction", working ? 2 : 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 123);
		}
	}

	/**
	 * Reads "working", today's latest sign-in and today's count off the main thread, then sets the
	 * switch, its label and the "Signed in at" line with the switch listener detached, and updates
	 * widgets.
	 */
	private class WorkStateTask extends AsyncTask<Void, Void, Void> {
		boolean working;
		StartWorkStopWorkLocation latestWork;

		@Override
		protected Void doInBackground(Void... voids) {
			working = preferences.getBoolean("working", false);
			latestWork = startWorkRepository.findLatestStartedToday();
			String startDate = DateUtils2.formatDayStart(0);
			String endDate = DateUtils2.formatDayEnd(0);
			startWorksToday = startWorkRepository.countWorkedBetween(startDate, endDate);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (startStopWorkSwitch != null) {
				startStopWorkSwitch.setOnCheckedChangeListener(null);
				startStopWorkSwitch.setChecked(working);
				if (working) {
					startStopLabel.setText(stopWorkLabel);
					int signOutPolicy = preferences.getInt("signOutCondition", 1);
					String startTime = null;
					if (latestWork != null && latestWork.getStartWorkTime() != null) {
						// Both branches format the time the same way.
						if (DateUtils.isToday(latestWork.getStartWorkTime().getTime())) {
							startTime = "" + AppUtils.getTimeFormat(getApplicationContext()).format(latestWork.getStartWorkTime());
						} else {
							startTime = AppUtils.getTimeFormat(getApplicationContext()).format(latestWork.getStartWorkTime());
						}
						startWorkTimeView.setText(Html.fromHtml("Signed in at: " + startTime));
						startWorkTimeView.setVisibility(View.VISIBLE);
					} else if (signOutPolicy == 1 && latestWork == null) {
						StartWorkStopWorkLocation latestStartedAny = startWorkRepository.findLatestStarted();
						if (latestStartedAny != null && latestStartedAny.getStartWorkTime() != null) {
							startTime = AppUtils.getTimeFormat(getApplicationContext()).format(latestStartedAny.getStartWorkTime());
							startWorkTimeView.setText(Html.fromHtml("Signed in at: " + startTime));
							startWorkTimeView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					startStopLabel.setText(startWorkLabel);
					startWorkTimeView.setVisibility(View.GONE);
				}
				startStopWorkSwitch.setOnCheckedChangeListener(MyEffortActivity.this);
			}
			if (todaysStartWorksValue != null) {
				todaysStartWorksValue.setText(String.valueOf(startWorksToday));
			}
			AppUtils.updateWidgets(getApplicationContext());
		}
	}

	/**
	 * Flips "working" and reacts to the new state: schedules auto checkout at today's end time and
	 * starts tracking when now working, stops tracking otherwise, and refreshes the switch and
	 * status fragment. If the sync state changed in between, alarms are rescheduled and tracking
	 * restarted.
	 */
	private class WorkToggleTask extends AsyncTask<Void, Void, Void> {
		boolean wasWorking;
		boolean syncBefore;
		boolean syncAfter;
		boolean working;
		WorkingHour workingHour;

		@Override
		protected Void doInBackground(Void... voids) {
			// The current value is read in the background and the flip is posted to the main
			// thread.
			wasWorking = preferences.getBoolean("working", false);
			syncBefore = AppUtils.isSyncInProgress(getApplicationContext());
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					// Stored as text; other places read it with getBoolean.
					preferences.setString("working", wasWorking ? "false" : "true");
					AppUtils.refreshSyncState(getApplicationContext());
				}
			};
			// Posted before doInBackground returns, so it is queued on the main thread ahead of
			// onPostExecute, and the WorkStateTask started there reads the new value.
			mainHandler.post(myRunnable);
			// the value the posted flip writes; the setting may not hold it yet
			working = !wasWorking;
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_WEEK);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the summary for
			// today's weekday gives the end time used for auto checkout.
			workingHour = WorkingHoursDao.getInstance(getApplicationContext()).getWorkingHoursSummary(day);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			syncAfter = AppUtils.isSyncInProgress(getApplicationContext());
			// A sync that started or ended during the toggle triggers the reschedule and the
			// tracking restart.
			if (syncBefore != syncAfter) {
				EffortApplication.rescheduleAlarms();
				EffortApplication.restartLocationTracking();
			}
			new WorkStateTask().execute();
			if (working) {
				// Schedule employee checkout
				if (workingHour != null && workingHour.getEndTime() != null) {
					// Only a known end time schedules the checkout.
					AppUtils.scheduleAutoCheckout(getApplicationContext(), workingHour.getEndTime().getTime());
				}

				// Start location tracking
				AppUtils.startLocationTracking(getApplicationContext());
			} else {
				AppUtils.stopLocationTracking(getApplicationContext());
			}
			if (statusFragment != null) {
				statusFragment.refreshStatus();
			}
		}
	}

	/**
	 * Loads every dashboard count off the main thread and draws them in onPostExecute, with the
	 * progress dialog shown until then. It runs on create, on restart, from refresh and from the
	 * sync menu item.
	 */
	private class DashboardTask extends AsyncTask<Void, Void, Void> {
		private boolean dayPlansVisible;
		private boolean chatVisible;
		private boolean myEffortVisible;
		private int viewMode;
		private boolean addCustomer;
		private boolean modifyCustomer;
		private boolean viewCustomer;
		private boolean viewMap;
		private boolean manageNamedLocations;
		private String employeeIdString;
		private boolean addJob;
		private boolean viewJob;
		private boolean modifyJob;
		private boolean addJobInvitation;
		private boolean viewJobInvitation;
		private boolean modifyJobInvitation;
		private boolean viewRoute;
		private boolean addLeave;
		private boolean viewLeave;
		private boolean modifyLeave;
		private boolean deleteLeave;
		private boolean canAddJob;
		private boolean canViewJob;
		private boolean canModifyJob;
		private boolean invitationsVisible;
		private String invitationsTitle;
		/**
		 * Customer id sets used for the customer counts; the ids are strings and must equal the
		 * split mapped ids exactly for removeAll to drop them.
		 */
		Set<String> allDayPlanCustomerIds;
		private String routePlansTitle;
		private String dayPlanTitle;
		private int mappedCount;
		Set<String> recentCustomerIds;
		Set<String> unmappedIds;
		Set<String> todayFormCustomerIds;
		Set<String> visitedTodayIds;
		Set<String> pastThirtyDayIds;
		Set<String> visitedCustomerIds;
		/**
		 * recentVisitCount comes from a different query than recentCustomerIds, so the shown
		 * past-thirty-days value and the size of the tapped list need not match.
		 */
		int recentVisitCount;
		int dayPlanCount;
		int unmappedCount;
		private boolean agendaVisible;
		private boolean routeVisible;
		private boolean workflowVisible;
		private boolean jobVisible;
		private boolean formVisible;
		private boolean messageVisible;
		private boolean namedLocationVisible;
		private boolean knowledgeBaseVisible;
		private boolean leaveVisible;
		private boolean holidayVisible;
		private boolean settingVisible;
		private boolean customerVisible;
		private boolean helpVisible;
		private boolean jobVisibleAgain;
		private boolean reportsVisible;

		@Override
		protected Void doInBackground(Void... voids) {
			// Reset to the current month start on every load.
			monthStart = Calendar.getInstance();
			monthStart.set(Calendar.DAY_OF_MONTH, 1);
			monthStart.set(Calendar.HOUR_OF_DAY, 0);
			monthStart.set(Calendar.MINUTE, 0);
			monthStart.set(Calendar.SECOND, 0);
			monthStart.set(Calendar.MILLISECOND, 0);

			pendingWorkInvitationCount = worksDao.countPendingInvitations();
			pendingJobInvitationCount = invitationDao.count();
			pendingSyncCount = AppUtils.countPendingItems(getApplicationContext(), false);
			pendingTrackCount = AppUtils.countPendingTracks(getApplicationContext());
			draftCount = formDao.countDraftForms();

			// Each lookup overwrites iconDto; empty labels fall back to fixed titles.
			iconDto = homeScreenIconStore.getIconById(50L);
			invitationsVisible = iconDto.getVisible();
			invitationsTitle = iconDto.getLabel();
			if (TextUtils.isEmpty(invitationsTitle)) {
				invitationsTitle = "Invitations";
			}
			iconDto = homeScreenIconStore.getIconById(18L);
			routePlansTitle = iconDto.getLabel();
			if (TextUtils.isEmpty(routePlansTitle)) {
				routePlansTitle = "Route plans";
			}
			iconDto = homeScreenIconStore.getIconById(38L);
			dayPlanTitle = iconDto.getLabel();
			if (TextUtils.isEmpty(dayPlanTitle)) {
				dayPlanTitle = "Day planner";
			}

			// Load pending approvals count
			loadWorkflowCounts();

			agendaVisible = preferences.getBoolean("label_agenda_visibility", true);
			routeVisible = preferences.getBoolean("label_route_visibility", true);
			workflowVisible = preferences.getBoolean("label_workflow_visibility", true);
			customerVisible = preferences.getBoolean("label_customer_visibility", true);
			jobVisible = preferences.getBoolean("label_job_visibility", true);
			formVisible = preferences.getBoolean("label_form_visibility", true);
			messageVisible = preferences.getBoolean("label_message_visibility", true);
			namedLocationVisible = preferences.getBoolean("label_namedLocation_visibility", true);
			knowledgeBaseVisible = preferences.getBoolean("label_knowledgeBase_visibility", true);
			leaveVisible = preferences.getBoolean("label_leave_visibility", true);
			holidayVisible = preferences.getBoolean("label_holiday_visibility", true);
			settingVisible = preferences.getBoolean("label_setting_visibility", true);
			helpVisible = preferences.getBoolean("label_help_visibility", true);
			jobVisibleAgain = preferences.getBoolean("label_job_visibility", true);
			reportsVisible = preferences.getBoolean("label_reports_visibility", true);
			dayPlansVisible = preferences.getBoolean("label_day_plans_visibility", true);
			chatVisible = preferences.getBoolean("label_chat_messages_visibility", true);
			myEffortVisible = preferences.getBoolean("label_my_effort_visibility", true);

			// Load home screen icons
			homeScreenIcons = homeScreenIconStore.getIcons(true);

			addCustomer = preferences.getBoolean("addCustomer", true);
			viewCustomer = preferences.getBoolean("viewCustomer", true);
			modifyCustomer = preferences.getBoolean("modifyCustomer", true);
			viewMap = preferences.getBoolean("viewMap", true);
			manageNamedLocations = preferences.getBoolean("manageNamedLocations", true);
			employeeIdString = preferences.getString("employeeId");

			addJob = preferences.getBoolean("addJob", true);
			viewJob = preferences.getBoolean("viewJob", true);
			modifyJob = preferences.getBoolean("modifyJob", true);
			addJobInvitation = preferences.getBoolean("addJobInvitation", true);
			viewJobInvitation = preferences.getBoolean("viewJobInvitation", true);
			modifyJobInvitation = preferences.getBoolean("modifyJobInvitation", true);

			viewRoute = preferences.getBoolean("viewRoute", true);
			addLeave = preferences.getBoolean("addLeave", true);
			viewLeave = preferences.getBoolean("viewLeave", true);
			modifyLeave = preferences.getBoolean("modifyLeave", true);
			deleteLeave = preferences.getBoolean("deleteLeave", true);
			canAddJob = preferences.getBoolean("addJob", true);
			canViewJob = preferences.getBoolean("viewJob", true);
			canModifyJob = preferences.getBoolean("modifyJob", true);

			jobsLabel = preferences.getPlainText("label_job_plural", "Jobs");
			customersLabel = preferences.getPlainText("label_customer_plural", "Customers");
			formsLabel = preferences.getPlainText("label_form_plural", "Forms");
			jobSingularLabel = preferences.getPlainText("label_job_singular", "Job");
			workSingularLabel = preferences.getPlainText("label_work_singular", "Work");

			invitationCount = invitationDao.count();
			workInvitationCount = worksDao.countInvitations();
			if (!TextUtils.isEmpty(employeeIdString)) {
				// Job and work counts load only when a stored employee id exists; otherwise the
				// previous values remain.
				jobPendingCount = jobsDao.countOverdueForEmployee(Long.valueOf(Long.parseLong(employeeIdString)));
				jobCompletedCount = jobsDao.countCompletedForEmployee(Long.valueOf(Long.parseLong(employeeIdString)));
				jobRejectedCount = jobsDao.countRejectedForEmployee(Long.valueOf(Long.parseLong(employeeIdString)));
				jobInProgressCount = jobsDao.countCurrentlyActive(Long.valueOf(Long.parseLong(employeeIdString)));
				workPendingCount = worksDao.countOverdue(Long.valueOf(Long.parseLong(employeeIdString)));
				workCompletedCount = worksDao.countCompletedByAssignee(Long.valueOf(Long.parseLong(employeeIdString)));
				workRejectedCount = worksDao.countRejected(Long.valueOf(Long.parseLong(employeeIdString)));
				workInProgressCount = worksDao.countActiveFormFields(Long.valueOf(Long.parseLong(employeeIdString)));
			}
			myLeaveApprovalsCount = leaveDao.countOwnPendingLeaves();
			leaveApprovalsCount = leaveDao.countOtherEmployeeLeaves();
			checkedInCount = checkInLocationStore.countThisMonth();
			submittedFormCount = formDao.countRecentForms();
			nextJob = jobsDao.getNextUpcomingJob(true);
			nextWork = worksDao.getNextUpcomingWork();
			dayPlanner = dayPlannerDao.getTodayPlanner();
			if (dayPlanner != null) {
				// Pending is total minus completed, e.g. 8 customers with 5 completed gives 3;
				// without a planner for today the old values stay.
				dayPlanCompletedCount = dayPlanCustomerStatusDao.countCompletedCustomers(dayPlanner.getLocalId());
				int dayPlanCustomerCount = dayPlannerDao.countCustomers(dayPlanner.getLocalId().longValue());
				dayPlanPendingCount = dayPlanCustomerCount - dayPlanCompletedCount;
			}

			ArrayList<Integer> routePlans = assignedRouteStore.getCountsSummary();
			// At least two entries are needed: index 0 is completed and index 1 pending.
			if (routePlans != null && routePlans.size() > 1) {
				routePlanCompletedCount = routePlans.get(0).intValue();
				routePlanPendingCount = routePlans.get(1).intValue();
			}

			// Offset 0 gives today's bounds and offset 1 yesterday's.
			String todayStartDate = DateUtils2.formatDayStart(0);
			String todayEndDate = DateUtils2.formatDayEnd(0);
			String yesStartDate = DateUtils2.formatDayStart(1);
			String yesEndDate = DateUtils2.formatDayEnd(1);


			mappedCustomerIds = AppUtils.getMappedCustomerIds(getApplicationContext());


			allDayPlanCustomerIds = new HashSet<>();
			recentCustomerIds = new HashSet<>();
			todayFormCustomerIds = new HashSet<>();
			visitedCustomerIds = new HashSet<>();
			visitedTodayIds = new HashSet<>();
			pastThirtyDayIds = new HashSet<>();
			unmappedIds = new HashSet<>();
			allDayPlanCustomerIds = dayPlannerDao.getUpcomingCustomerIds();
			dayPlanCount = allDayPlanCustomerIds.size();


			// Example: mapped "1,2,3,4,5", upcoming plan ids {2} and last-month form ids {3,4}
			// leave {1,5}, so mappedCount is 5 and unmappedCount 2.
			if (TextUtils.isEmpty(mappedCustomerIds)) {
				mappedCount = 0;
			} else {
				String[] customerIdsMapped = mappedCustomerIds.split(",");
				List<String> remainingIds = new LinkedList<>(Arrays.asList(customerIdsMapped));
				mappedCount = customerIdsMapped.length;
				String formIds = customerRepository.getFormIdsForCustomers(mappedCustomerIds);
				recentCustomerIds = customerRepository.getLastMonthFormCustomerIds(formIds);
				recentVisitCount = customerRepository.countRecentFormEntries(formIds);
				todayFormCustomerIds = customerRepository.getTodayFormCustomerIds(formIds);
				visitedCustomerIds.addAll(todayFormCustomerIds);
				remainingIds.removeAll(allDayPlanCustomerIds);
				remainingIds.removeAll(recentCustomerIds);
				unmappedIds.addAll(remainingIds);
				unmappedCount = remainingIds.size();
				unmappedCustomerIds = TextUtils.join(",", unmappedIds);
			}
			// Visited today is the union of customers with a form today and customers checked in
			// today.
			visitedTodayIds = checkInLocationStore.getTodayCustomerIds();
			visitedCustomerIds.addAll(visitedTodayIds);
			checkedInToday = checkInLocationStore.countCheckedInBetween(todayStartDate, todayEndDate);
			checkedInYesterday = checkInLocationStore.countCheckedInBetween(yesStartDate, yesEndDate);
			startWorksToday = startWorkRepository.countWorkedBetween(todayStartDate, todayEndDate);
			startWorksYesterday = startWorkRepository.countWorkedBetween(yesStartDate, yesEndDate);
			// Read a second time; the same queries already ran above.
			checkedInCount = checkInLocationStore.countThisMonth();
			submittedFormCount = formDao.countRecentForms();
			workSpecs = workSpecDao.getActionableVisible();
			// Builds one metrics entry per spec for the work cards.
			workMetrics = WorkMetrics2.loadForForms(getApplicationContext(), workSpecs, 7);
			// viewMode is compared against 1 and 2 in each visibility check of this task.
			if (viewRoute && routeVisible && viewMode != 1 && viewMode != 2) {
				routePlanMetrics = RoutePlanMetrics.load(getApplicationContext());
			}

			// The today summary map is loaded only when day plans are visible; otherwise
			// summaryCounts keeps its last value.
			if (dayPlansVisible) {
				summaryCounts = dayPlannerDao.getTodaySummary();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// The tip reloads on every dashboard draw.
			new TipLoadTask().execute();

			// Check pending tracks, drafts, invitations
			if (pendingSyncCount > 0) {
				// The track-count check further down sets this layout again, so its final
				// visibility follows pendingTrackCount.
				pendingTracksLayout.setVisibility(View.VISIBLE);
				syncPendingItemsButton.setVisibility(View.VISIBLE);
				syncPendingItemsLine.setVisibility(View.VISIBLE);

				// Singular text for exactly one item, plural otherwise; the draft and invitation
				// buttons follow the same pattern.
				if (pendingSyncCount == 1) {
					syncPendingItemsButton.setText(pendingSyncCount + " item pending for sync");
				} else {
					syncPendingItemsButton.setText(pendingSyncCount + " items pending for sync");
				}
			} else {
				syncPendingItemsButton.setVisibility(View.GONE);
				syncPendingItemsLine.setVisibility(View.GONE);
			}

			showInvitations = preferences.getBoolean("showInvitationsEnabled", true);
			if (draftCount > 0) {
				draftsLayout.setVisibility(View.VISIBLE);
				draftFormsButton.setVisibility(View.VISIBLE);
				draftFormItemsLine.setVisibility(View.VISIBLE);
				if (draftCount == 1) {
					draftFormsButton.setText(draftCount + " item is saved in draft");
				} else {
					draftFormsButton.setText(draftCount + " items are saved in draft");
				}

			} else {
				draftsLayout.setVisibility(View.GONE);
			}
			// Pending tracks show only from 10 upward; e.g. 9 hides the layout.
			if (pendingTrackCount >= 10) {
				pendingTracksLayout.setVisibility(View.VISIBLE);
				syncPendingTracksButton.setText(pendingTrackCount + " Tracks are pending for sync");
			} else {
				pendingTracksLayout.setVisibility(View.GONE);
			}
			if (pendingWorkInvitationCount > 0) {
				pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
				pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
				if (pendingWorkInvitationCount == 1) {
					pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workSingularLabel + " Invitation");
				} else {
					pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workSingularLabel + " Invitations");
				}
			} else {
				pendingWorkInvitationsButton.setVisibility(View.GONE);
				pendingWorkInvitationsLine.setVisibility(View.GONE);
			}
			if (pendingJobInvitationCount > 0) {
				pendingJobInvitationsButton.setVisibility(View.VISIBLE);
				pendingJobInvitationsLine.setVisibility(View.VISIBLE);
				if (pendingJobInvitationCount == 1) {
					pendingJobInvitationsButton.setText(pendingJobInvitationCount + " pending " + jobSingularLabel + " Invitation");
				} else {
					pendingJobInvitationsButton.setText(pendingJobInvitationCount + " pending " + jobSingularLabel + " Invitations");
				}
			} else {
				pendingJobInvitationsButton.setVisibility(View.GONE);
				pendingJobInvitationsLine.setVisibility(View.GONE);
			}
			// Customers
			if (dayPlansVisible) {
				customerActivitiesLayout.setVisibility(View.VISIBLE);
			} else {
				customerActivitiesLayout.setVisibility(View.GONE);
			}
			if (workMetrics != null) {
				// Each spec gets one outer card holding its Activity card and Funnel card, rebuilt
				// from scratch on each load.
				workCardsLayout.removeAllViews();
				for (int j = 0; j < workMetrics.size(); j++) {
					WorkMetrics2 metrics = workMetrics.get(j);

					CardView cardView = new CardView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int margin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
					int sideMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
					int padding = context.getResources().getDimensionPixelSize(R.dimen.section_padding_top);
					params.setMargins(sideMargin, margin, sideMargin, margin);
					cardView.setPadding(0, padding, 0, padding);

					LinearLayout linearLayout = new LinearLayout(context);
					LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					linearLayout.setWeightSum(1);

					addMetricCard(linearLayout, metrics,true);
					addMetricCard(linearLayout, metrics,false);

					cardView.addView(linearLayout, contentParams);
					workCardsLayout.addView(cardView, params);
				}
			}
			loadProfileImage();

			customersTitleView.setText(customersLabel);
			mappedCountView.setText("" + mappedCount);
			// Tapping the mapped count opens customers filtered to the mapped ids; a count of 0
			// shows a toast.
			mappedCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mappedCount > 0) {
						Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("isFromHome",true);
						intent.putExtra("showFilter", true);
						intent.putExtra("ShowCustomerIds", mappedCustomerIds);
						startActivity(intent);
					} else {
						Toast.makeText(MyEffortActivity.this, "There are no Mapped Customers", Toast.LENGTH_SHORT).show();

					}

				}
			});
			if (summaryCounts != null) {
				Integer allDayPlanCustomersCount = 0;
				Integer visitedCustomersCount = 0;
				// Missing or null entries leave the planned count at 0.
				if (summaryCounts.containsKey("allDayPlanCustomersCount") && summaryCounts.get("allDayPlanCustomersCount") != null) {
					allDayPlanCustomersCount = summaryCounts.get("allDayPlanCustomersCount");
				}
				if (summaryCounts.containsKey("allDayPlanCustomersCount") && summaryCounts.get("allDayPlanCustomersCount") != null) {
					visitedCustomersCount = summaryCounts.get("visitedCustomersCount");
				}
				todayPlannedCountView.setText("" + allDayPlanCustomersCount);
				// The completed-today value is the size of the visited set built in the
				// background, not a value from the map.
				completedTodayCountView.setText("" + visitedCustomerIds.size());

				// Taps open the latest plan for today, or the list of customers visited today.
				todayPlannedCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openTodayDayPlan();

					}
				});
				completedTodayCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (visitedCustomerIds.size() > 0) {
							Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("isFromDashboard", true);
							intent.putExtra("ShowCustomerIds", TextUtils.join(",", visitedCustomerIds));
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							Toast.makeText(MyEffortActivity.this, "You haven't visited any Customer !", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			plannedFutureCountView.setText("" + dayPlanCount);
			// Opens the day plan calendar titled with the day-plan icon label.
			plannedFutureCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyEffortActivity.this, DayPlansCalendarActivity.class);
					intent.putExtra("title", dayPlanTitle);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);

				}
			});


			pastThirtyDaysCountView.setText("" + recentVisitCount);
			// The shown value is recentVisitCount, while the tap lists recentCustomerIds; both
			// come from the mapped customers' form ids.
			pastThirtyDaysCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("isFromDashboard", true);
					intent.putExtra("ShowCustomerIds", TextUtils.join(",", recentCustomerIds));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});


			neitherVisitedCountView.setText("" + unmappedCount);
			neitherVisitedCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("isFromDashboard", true);
					intent.putExtra("ShowCustomerIds", unmappedCustomerIds);
					startActivity(intent);
				}
			});
			// Route plans
			if (viewRoute && routeVisible && viewMode != 1 && viewMode != 2) {
				// Each count opens the route plans list; completed passes status 3 and the others
				// 0.
				routePlansLayout.setVisibility(View.VISIBLE);
				routePlanTitleView.setText(routePlansTitle);
				if (routePlanMetrics != null) {
					routePlansCountView.setText("" + routePlanMetrics.getAvailableRoutePlans());
					rpCompletedCountView.setText("" + routePlanMetrics.getCompleted());
					rpInProgressCountView.setText("" + routePlanMetrics.getInProgress());
					rpYetToStartCountView.setText("" + routePlanMetrics.getYetToStart());

					routePlansCountView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansTitle, 0);
						}
					});

					rpCompletedCountView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansTitle, 3);
						}
					});
					rpInProgressCountView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansTitle, 0);
						}
					});
					rpYetToStartCountView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansTitle, 0);
						}
					});
				}
			} else {
				routePlansLayout.setVisibility(View.GONE);
			}
			// Invitations
			Integer pendingInvitations = worksDao.countPendingInvitations();

			// The invitations count comes from a query run here on the main thread.
			if (invitationsVisible) {
				invitationLayout.setVisibility(View.VISIBLE);
				invitationCountView.setText("" + pendingInvitations);
				invitationCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MyEffortActivity.this, WorkAndActionInvitationsActivity.class);
						intent.putExtra("title", invitationsTitle);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});

			} else {
				invitationLayout.setVisibility(View.GONE);
			}

			// Old cards are removed before the grid is rebuilt.
			TableLayout tablelayout = (TableLayout) findViewById(R.id.tableLayout);
			if (tablelayout != null) {
				tablelayout.removeAllViews();
			}
			List<View> cards = new ArrayList<>();
			// Cards are added in order: invitations, jobs, works, route plans, day planner, each
			// only when permitted and with some non-zero count, except the day planner card, which
			// needs only a planner for today.
			if ((addJobInvitation || viewJobInvitation || modifyJobInvitation) && viewMode != 1) {
				if (invitationCount > 0 || workInvitationCount > 0) {
					cards.add(createSummaryCard(1));
				}
			}

			if ((addJob || viewJob || modifyJob) && jobVisible && viewMode != 1) {
				if (jobPendingCount > 0 || jobCompletedCount > 0 || jobRejectedCount > 0 || jobInProgressCount > 0) {
					cards.add(createSummaryCard(2));
				}
				if (workPendingCount > 0 || workCompletedCount > 0 || workRejectedCount > 0 || workInProgressCount > 0) {
					cards.add(createSummaryCard(3));
				}
			}
			if (viewRoute && routeVisible && viewMode != 1 && viewMode != 2) {
				if (routePlanCompletedCount > 0 || routePlanPendingCount > 0) {
					cards.add(createSummaryCard(4));
				}
			}
			if (dayPlansVisible && viewMode != 1 && dayPlanner != null) {
				cards.add(createSummaryCard(5));

			}
			// Lays the cards in a grid of 2 columns in portrait and 3 in landscape, each cell a
			// share of the screen width; e.g. 5 cards in portrait give rows of 2, 2 and 1.
			int n = cards.size();
			int orientation = getResources().getConfiguration().orientation;
			int portraitColumns = 2;
			int landscapeColumns = 3;
			int columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeColumns : portraitColumns;
			String colorHex = getPrimaryColorText();

			int margin = getResources().getDimensionPixelSize(R.dimen.home_image_margin);
			TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1f);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1f);
			DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
			TableRow.LayoutParams params = new TableRow.LayoutParams(displayMetrics.widthPixels / columns, TableRow.LayoutParams.MATCH_PARENT);
			params.leftMargin = margin;
			params.rightMargin = margin;
			params.topMargin = margin;
			params.bottomMargin = margin;
			TableRow tableRow = null;
			for (int i = 0; i < n; i++) {
				// A new row starts at every multiple of columns, so tableRow is set before its
				// first use.
				if (i % columns == 0) {
					tableRow = new TableRow(MyEffortActivity.this);
					tablelayout.addView(tableRow, rowParams);
				}
				tableRow.addView(cards.get(i), params);
			}
			leaveApprovalsValueView.setText("" + leaveApprovalsCount);
			workFlowApprovalsValueView.setText("" + workFlowApprovalsCount);
			myLeaveApprovalsValueView.setText("" + myLeaveApprovalsCount);
			myWorkFlowApprovalsValueView.setText("" + myWorkFlowApprovalsCount);

			// The month name for the check-in line comes from monthStart, cut to three letters.
			monthName = new SimpleDateFormat("MMMM").format(monthStart.getTime());
			String shortMonthName = monthName.substring(0, 3);

			checkedInText.setText(Html.fromHtml("You have checked in for <font color='" + colorHex + "'>" + checkedInCount + "</font> " +
					customersLabel + " in " + shortMonthName + " till now "));


			submittedFormsText.setText(Html.fromHtml("You have submitted <font color='" + colorHex + "'>" + submittedFormCount + "</font> " + formsLabel + " since yesterday"));

			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			WorkingHour workingHour = WorkingHoursDao.getInstance(getApplicationContext()).getWorkingHoursSummary(day);
			// The working hours text needs a start time; without one both lines say there are
			// none.
			if (workingHour != null && workingHour.getStartTime() != null) {
				workingHoursFromText.setText(Html.fromHtml("Your working hours are from <font color='" + colorHex + "'>" + timeFormat.format(workingHour.getStartTime()) + "</font> to <font color='" + colorHex + "'>"
						+ timeFormat.format(workingHour.getEndTime()) + "</font>"));
				Date now = Calendar.getInstance().getTime();
				// Before the end time the line says the hours end, after it that they finished.
				if (now.before(workingHour.getEndTime())) {
					workingHoursEndsText.setText(Html.fromHtml("Your working hours end in <font color='" + colorHex + "'>" + AppUtils.formatShortTime(workingHour.getEndTime()) + "</font>"));
				} else {
					workingHoursEndsText.setText(Html.fromHtml("Your working hours finished <font color='" + colorHex + "'>" + AppUtils.formatShortTime(workingHour.getEndTime()) + "</font>"));
				}
			} else {
				workingHoursFromText.setText("You dont have working hours");
				workingHoursEndsText.setText("You dont have working hours");
			}

			boolean isStarted = preferences.getBoolean("working", false);
			// The listener is detached while the switch is set from the saved state and reattached
			// below after the labels are updated.
			if (startStopWorkSwitch != null) {
				startStopWorkSwitch.setOnCheckedChangeListener(null);
				startStopWorkSwitch.setChecked(isStarted);
			}
			if (isStarted) {
				StartWorkStopWorkLocation startWork = startWorkRepository.findLatestStartedToday();
				if (startWork != null && startWork.getStartWorkTime() != null) {
					Date date = startWork.getStartWorkTime();
					String modifiedDate;
					// Today's times show as "Today, " plus the time; other days show date and
					// time.
					if (DateUtils.isToday(date.getTime())) {
						String today = "Today, ";
						modifiedDate = today + timeFormat.format(date);
					} else {
						modifiedDate = dateTimeFormat.format(date);
					}
					startedWorkText.setText(Html.fromHtml("You have started your work <font color='" + colorHex + "'>" + modifiedDate + "</font>"));
				} else {
					startedWorkText.setText(Html.fromHtml("You have started your work"));
				}
				startStopLabel.setText(stopWorkLabel);
				int signOutPolicy = preferences.getInt("signOutCondition", 1);
				String startTime = null;
				if (startWork != null && startWork.getStartWorkTime() != null) {
					if (DateUtils.isToday(startWork.getStartWorkTime().getTime())) {
						startTime = "" + AppUtils.getTimeFormat(context).format(startWork.getStartWorkTime());
					} else {
						startTime = AppUtils.getTimeFormat(getApplicationContext()).format(startWork.getStartWorkTime());
					}
					startWorkTimeView.setText(Html.fromHtml("Signed in at: " + startTime));
					startWorkTimeView.setVisibility(View.VISIBLE);
				} else if (signOutPolicy == 1 && startWork == null) {
					StartWorkStopWorkLocation latestStartedAny = startWorkRepository.findLatestStarted();
					if (latestStartedAny != null && latestStartedAny.getStartWorkTime() != null) {
						startTime = AppUtils.getTimeFormat(getApplicationContext()).format(latestStartedAny.getStartWorkTime());
						startWorkTimeView.setText(Html.fromHtml("Signed in at: " + startTime));
						startWorkTimeView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				startStopLabel.setText(startWorkLabel);

				startWorkTimeView.setVisibility(View.GONE);

				// When not working the line shows the latest stop time, or that work has not
				// started.
				StartWorkStopWorkLocation startWork = startWorkRepository.findLatestStopped();
				if (startWork != null && startWork.getStopWorkTime() != null) {
					Date date = startWork.getStopWorkTime();
					String modifiedDate;
					if (DateUtils.isToday(date.getTime())) {
						String today = "Today, ";
						modifiedDate = today + timeFormat.format(date);
					} else {
						modifiedDate = dateTimeFormat.format(date);
					}
					startedWorkText.setText(Html.fromHtml("You have stopped your work <font color='" + colorHex + "'>" + modifiedDate + "</font>"));
				} else {
					startedWorkText.setText(Html.fromHtml("You have not started your work"));

				}
			}

			if (startStopWorkSwitch != null) {
				startStopWorkSwitch.setOnCheckedChangeListener(MyEffortActivity.this);
			}
			// Show only the earlier of the next job and the next work
			if (nextJob != null && nextWork != null) {
				Date jobDate = nextJob.getStartTime();
				Date workDate = nextWork.getStartTime();
				// When either start time is missing both items remain and the job is shown.
				if (jobDate != null && workDate != null) {
					if (jobDate.after(workDate)) {
						nextJob = null;
					} else {
						nextWork = null;
					}
				}
			}
			if (nextJob != null) {
				nextJobText.setVisibility(View.VISIBLE);
				// The customer name part is added only when the customer id is non-zero.
				String customerText = nextJob.getCustomerId() != null && nextJob.getCustomerId().longValue() != 0L
						? " with " + customerRepository.getCustomerNameById(nextJob.getCustomerId().longValue()) : "";
				String date = dateTimeFormat.format(nextJob.getStartTime());
				List<String> addressLines = getNextJobDetails();
				String locationText = addressLines != null && addressLines.size() > 0 ? " at " + TextUtils.join(", ", addressLines) : "";
				String msg = "Your next <font color='" + colorHex + "'>" + jobSingularLabel + " " + nextJob.getTitle() + "</font>" + customerText
						+ " on " + date + locationText;
				nextJobText.setText(Html.fromHtml(msg));
				// The tag carries the local id read back in the click.
				nextJobText.setTag(nextJob.getLocalId());
				nextJobText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Long jobId = (Long) view.getTag();
						AppUtils.trackEvent("actionClick", "myEFFORT", "From MyEFFORT", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, JobActivity.class);
						intent.putExtra("_id", jobId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
			} else if (nextWork == null) {
				nextJobText.setVisibility(View.GONE);
			} else {
				nextJobText.setVisibility(View.VISIBLE);
				String customerText = nextWork.getCustomerId() != null && nextWork.getCustomerId().longValue() != 0L
						? " with " + customerRepository.getCustomerNameById(nextWork.getCustomerId().longValue()) : "";
				String date = dateTimeFormat.format(nextWork.getStartTime());
				List<String> addressLines = getNextJobDetails();
				String locationText = addressLines != null && addressLines.size() > 0 ? " at " + TextUtils.join(", ", addressLines) : "";
				String msg = "Your next <font color='" + colorHex + "'>" + workSingularLabel + " " + nextWork.getTitle() + "</font>" + customerText
						+ " on " + date + locationText;

				nextJobText.setText(Html.fromHtml(msg));
				nextJobText.setTag(nextWork.getLocalId());
				nextJobText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Long workId = (Long) view.getTag();
						AppUtils.trackEvent("actionClick", "myEFFORT", "From MyEFFORT", getClass().getSimpleName());
						// The work spec id is looked up at click time from the work id.
						Long workSpecId = worksDao.getWorkSpecIdOf(workId);
						Intent intent = new Intent(MyEffortActivity.this, WorkActivity.class);
						intent.putExtra("editMode", false);
						intent.putExtra("workSpecId", workSpecId);
						intent.putExtra("_id", workId);
						startActivity(intent);
					}
				});
			}


			// Check in/out
			todaysCheckinsValue.setText(String.valueOf(checkedInToday));
			yesterdaysCheckinsValue.setText(String.valueOf(checkedInYesterday));

			// Start/stop
			todaysStartWorksValue.setText(String.valueOf(startWorksToday));
			yesterdaysStartWorksValue.setText(String.valueOf(startWorksYesterday));

			todaysCheckinsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openCheckIns(false);
				}
			});

			yesterdaysCheckinsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openCheckIns(true);
				}
			});

			todaysStartWorksValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openStartWorks(false);
				}
			});

			yesterdaysStartWorksValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openStartWorks(true);
				}
			});

			// The switch row shows only when check-in is allowed and both the label and start/stop
			// settings are on; WorkStateTask then sets its state.
			if (!AppUtils.isCheckInDisabled(getApplicationContext()) && showStartStopLabel && startStopEnabled) {
				// Start work layout
				startStopWorkLayout.setVisibility(View.VISIBLE);
				new WorkStateTask().execute();
			} else {
				startStopWorkLayout.setVisibility(View.GONE);
			}

			leaveApprovalsValueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyEffortActivity.this, LeavesActivity.class);
					intent.putExtra("title", "Leaves");
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			workFlowApprovalsValueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both workflow counts open the approvals tab of the forms screen.
					Intent intent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.APPROVALS, Long.valueOf(0L));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			myLeaveApprovalsValueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyEffortActivity.this, LeavesActivity.class);
					intent.putExtra("title", "Leaves");
					intent.putExtra("fromDashboard", true);
					// Own leaves open on tab 1 of the leaves screen; other employees' leaves open
					// on the default tab.
					intent.putExtra("TAB", 1);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			myWorkFlowApprovalsValueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.APPROVALS, Long.valueOf(0L));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});

			// Nulling the field lets the next load create a new dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog shows before the background step starts.
			showProgressDialog();
		}
	}

	/**
	 * Decodes the profile image off the main thread and rounds it to a circle; without a path the
	 * result is null and the view is cleared.
	 */
	class ImageLoadTask extends AsyncTask<String, Void, RoundedBitmapDrawable> {

		@Override
		protected RoundedBitmapDrawable doInBackground(String... strings) {
			if (!TextUtils.isEmpty(employeeImagePath)) {
				Bitmap profileImage = AppUtils.decodeBitmap(employeeImagePath, getApplicationContext());
				RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), profileImage);
				drawable.setCircular(true);
				return drawable;
			} else {
				return null;
			}
		}


		@Override
		protected void onPostExecute(RoundedBitmapDrawable drawable) {
			super.onPostExecute(drawable);
			employeeImageView.setImageDrawable(drawable);

		}
	}


}
