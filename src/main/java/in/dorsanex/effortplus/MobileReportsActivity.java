/*
 * Shows server-hosted report pages in a WebView and links them to native screens. onCreate builds
 * the page URL from the base URL plus employee id, code and token settings, or from a path chosen
 * by the intent action; onResume loads it unless a JavaScript bridge call has just cleared
 * reloadOnResume. The loading flag is set when navigation starts and cleared when a page finishes
 * or fails; each change calls supportInvalidateOptionsMenu, which shows either the progress bar or
 * the reload item. The page calls JsBridge to open report forms or the customer picker, and the
 * picked customer is sent back into the page through evaluateJavascript.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileReportsActivity extends ThemedActivity {

	private SettingsCache prefs;
	private CustomerRepository customerRepository;

	private WebView webView;
	private String url;
	/**
	 * True while a page is loading; onCreateOptionsMenu reads it to choose between the progress
	 * bar and the reload item.
	 */
	private boolean loading;
	private ProgressBar progressBar;
	private Toolbar toolbar;
	private DrawerFragment drawer;
	private Context context;
	private ProgressBar spinner;
	/**
	 * Local id of the customer last picked; set only in onActivityResult.
	 */
	private Long customerId;
	/**
	 * Cleared by each JsBridge method so that returning from the screen it opens does not reload
	 * the page and lose its state; onResume sets it back to true.
	 */
	private boolean reloadOnResume = true;
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void loadPage(final String url, final WebView webView) {
		try {
			WebSettings webSettings = webView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webSettings.setJavaScriptEnabled(true);
			// Each name gets its own JsBridge instance, so the page can call any bridge method
			// under any of the three names.
			webView.addJavascriptInterface(new JsBridge(), "CUSTOMER_PICKER");
			webView.addJavascriptInterface(new JsBridge(), "ADD_REPORT_FORM");
			webView.addJavascriptInterface(new JsBridge(), "EDIT_REPORT_FORM");

			// One dialog is created per loadPage call and reused for every load error reported on
			// this WebView.
			final AlertDialog adb = new AlertDialog.Builder(this).create();
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Progress runs from 0 to 100, matching the bar's setMax(100) in onCreate.
					updateProgress(progress);
					super.onProgressChanged(view, progress);
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// Clearing loading and rebuilding the menu hides the progress bar and shows
					// reload again.
					loading = false;
					progressBar.setProgress(0);
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// The default handler cancels the load; the preference flag is then stored as
					// "false".
					super.onReceivedSslError(view, handler, error);
					prefs.setString("loadHttpUrlIfAnyException", "false");
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// For error code -2 the WebView's own description is replaced with a generic
					// retry message.
					if (errorCode == -2)
						description = "There was an error trying to load this page. Please try again in sometime.";

					loading = false;
					progressBar.setProgress(0);
					supportInvalidateOptionsMenu();
					adb.setTitle("Error");
					adb.setMessage(description);
					adb.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// The dialog is shown only while the activity is not finishing, because a
					// dialog cannot be shown for an activity that is going away.
					if (!isFinishing()) {
						adb.show();
					}
				}

				// Non-web schemes, for example "tel:123", go to an ACTION_VIEW intent and return
				// true so the WebView does not try to load them; http and https links load in
				// place, with loading set first.
				public boolean shouldOverrideUrlLoading(WebView view, String mobileReportsUrl) {
					if (!mobileReportsUrl.startsWith("http:") && !mobileReportsUrl.startsWith("https:")) {
						Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mobileReportsUrl));
						startActivity(viewIntent);
						return true;
					}
					loading = true;
					supportInvalidateOptionsMenu();
					return false;
				}
			});
			webView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
			loading = false;
			progressBar.setProgress(0);
			supportInvalidateOptionsMenu();
		}
	}

	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
	}

	public boolean isFinishing() {
		return super.isFinishing();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		EffortApplication.setCurrentScreen(null);
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 1:
						// The default of 0 means no customer was returned, and the check below
						// skips that case.
						customerId = data.getLongExtra("localCustomerId", 0L);
						// evaluateJavascript needs API 19 (KitKat); the page URL tells the server
						// about this through customerPickerSupported.
						if (customerId != null && customerId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Long remoteCustomerId = customerRepository.getRemoteId(customerId);
							// The page uses the server's id, not the local one: local id 5 with
							// remote id 812 gives "setCustomerToSelectBox(812)".
							String js = "setCustomerToSelectBox(" + remoteCustomerId + ")";
							webView.evaluateJavascript(js, null);
						}
				}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (drawer != null) {
			if (drawer.isDrawerOpen()) {
				drawer.closeDrawer();
			}
			else {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawer.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_reports);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.context=this;
		spinner = (ProgressBar) findViewById(R.id.progress_spinner);
		spinner.setVisibility(View.GONE);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		EffortApplication.setCurrentScreen(null);
		prefs = SettingsCache.getInstance(getApplicationContext());
		customerRepository = CustomerRepository.getInstance(getApplicationContext());
		ActionBar actionBar = getSupportActionBar();
		AppUtils.styleActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		String title = "";
		try {
			// The title extra is optional; an empty or missing title falls back to the stored
			// plural label, or to "Reports".
			title = getIntent().getStringExtra("title");
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(title)) {
			title = prefs.getPlainText("label_mobile_reports_plural", "Reports");
		}
		actionBar.setTitle(title);
		actionBar.setSubtitle("(Works only online)");
		webView = (WebView) findViewById(R.id.reportsWebView);
		webView.clearCache(true);
		webView.clearView();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);
		String baseUrl = getString(R.string.server_base_url);
		// Default page, for example with employee 42:
		// "<base>service/mobile/reports/showAllReports/42?code=abc&customerPickerSupported=1&effortToken=tok".
		url = baseUrl + "service/mobile/reports/showAllReports";

		String employeeId = prefs.getString("employeeId", "");
		String code = prefs.getString("code", "");
		url = url + "/" + employeeId + "?code=" + code;
		url = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? (url + "&customerPickerSupported=1") : (url + "&customerPickerSupported=0");
		url = url + "&effortToken=" + prefs.getString("effortToken");
		// A connection check loads only the bare base URL, but a matching intent action below
		// still replaces it.
		if (getIntent().hasExtra("InternetConnectionCheck") && getIntent().getBooleanExtra("InternetConnectionCheck", false)) {
			url = baseUrl;
			actionBar.setTitle("Internet connection check");
		}
		String actionBarTitle = null;
		boolean actionMatched = true;
		// Each recognised action replaces the URL with its own path plus employee id; AppUtils
		// adds the auth parameters and resolves the final string.
		if ("action_manage_users".equalsIgnoreCase(getIntent().getAction())) {
			Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/mobile/ltf/fircu/manage/users/" + employeeId);
			AppUtils.addAuthParams(getApplicationContext(), uri, true);
			url = AppUtils.resolveUrl(uri.build().toString(), "");
			actionBarTitle = "Manage users";

		}else if ("action_user_registrations".equalsIgnoreCase(getIntent().getAction())) {
			Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/mobile/ltf/fircu/user/registrations/" + employeeId);
			AppUtils.addAuthParams(getApplicationContext(), uri, true);
			url = AppUtils.resolveUrl(uri.build().toString(), "");
			actionBarTitle = "User registrations";

		} else if ("action_work_invitations".equalsIgnoreCase(getIntent().getAction())) {
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/mobile/work/counts/" + employeeId);
            AppUtils.addAuthParams(getApplicationContext(), uri, true);
            url = AppUtils.resolveUrl(uri.build().toString(), "");
            actionBarTitle = "Work invitations";
		
		} else if ("action_dashboard".equalsIgnoreCase(getIntent().getAction())) {
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/ltf/csr/ceo/dashboard/" + employeeId);
            AppUtils.addAuthParams(getApplicationContext(), uri, true);
            url = AppUtils.resolveUrl(uri.build().toString(), "");
            actionBarTitle = "Dashboard";
		
		} else if ("action_csr_ceo_dashboard".equalsIgnoreCase(getIntent().getAction())) {
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/ltf/csr/ceo/dashboard/" + employeeId);
            AppUtils.addAuthParams(getApplicationContext(), uri, true);
            url = AppUtils.resolveUrl(uri.build().toString(), "");
            actionBarTitle = "Dashboard";
		
		} else if ("action_csr_finance_dashboard".equalsIgnoreCase(getIntent().getAction())) {
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/ltf/csr/finance/dashboard/" + employeeId);
            AppUtils.addAuthParams(getApplicationContext(), uri, true);
            url = AppUtils.resolveUrl(uri.build().toString(), "");
            actionBarTitle = "Dashboard";
		
		} else if ("action_csr_project_dashboard".equalsIgnoreCase(getIntent().getAction())) {
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/ltf/csr/project/dashboard/" + employeeId);
            AppUtils.addAuthParams(getApplicationContext(), uri, true);
            url = AppUtils.resolveUrl(uri.build().toString(), "");
            actionBarTitle = "Dashboard";
		} else if ("action_monthly_time_sheet".equalsIgnoreCase(getIntent().getAction())) {
			// The extra keys are "assignedEmpid" and "EndTime", spelled exactly as written here.
			long assignedEmpId = getIntent().getLongExtra("assignedEmpid", 0);
			String startTime = getIntent().getStringExtra("startTime");
			String endTime = getIntent().getStringExtra("EndTime");
			if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
				Toast.makeText(context, "Start time and end time of the work is not given", Toast.LENGTH_SHORT).show();
				finish();
			}
			else if (TextUtils.isEmpty(startTime)) {
				Toast.makeText(context, "Start time of the work is not given", Toast.LENGTH_SHORT).show();
				finish();
			}
			else if (TextUtils.isEmpty(endTime)) {
				Toast.makeText(context, "End time of the work is not given", Toast.LENGTH_SHORT).show();
				finish();
			}
			url = baseUrl + "service/mobile/timeSheet/monthly?empId=" + assignedEmpId + "&from=" + startTime + "&to=" + endTime + "&myEmpId=" + prefs.getEmployeeId
					().toString();
			// With no assigned employee (0), a per-employee monthly report path is used instead,
			// and the given times are dropped.
			if (assignedEmpId == 0) {
				url = baseUrl + "service/report/timeSheetMonthly/" + prefs.getEmployeeId().toString() + "/" + "1";
			}
			actionBarTitle = "Monthly time sheet report";
		
		} else if ("action_quick_link".equalsIgnoreCase(getIntent().getAction())) {
			url = getIntent().getStringExtra("quickLinkUrl");
			actionBarTitle = getIntent().getStringExtra("itemTitle");
		
		} else {
			actionMatched = false;
		}
		// The title is replaced only when an action matched, so plain report pages keep the title
		// chosen above.
		if (actionMatched) {
			actionBar.setTitle(actionBarTitle);
		}
		drawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		drawer.setUp(R.drawable.ic_drawer_reports, title, null, null);
		// Starting in the loading state means the first menu shows the progress bar and hides
		// reload until the first page finishes.
		loading = true;
		progressBar.setProgress(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobile_reports, menu);
		// Visibility changes are posted with a 500 ms delay on the main thread rather than applied
		// at once during menu creation.
		if (loading){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
			}, 500);
			menu.findItem(R.id.reload).setVisible(false);
		}
		else {
			new Handler().postDelayed(new Runnable() {
				public void run(){
				    progressBar.setVisibility(ProgressBar.GONE);
				}
			}, 500);
			menu.findItem(R.id.reload).setVisible(true);
		}
		// Reload stays hidden on the user management pages, whatever the loading state.
		if( "action_manage_users".equalsIgnoreCase(getIntent().getAction()) ||
      "action_user_registrations".equalsIgnoreCase(getIntent().getAction())) {
			menu.findItem(R.id.reload).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance to handle a menu item.
		if (drawer.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.reload:
			// Setting loading before reload and then rebuilding the menu hides reload until
			// onPageFinished clears the flag.
			loading = true;
			if (webView != null) {
				webView.reload();
			}
			supportInvalidateOptionsMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawer.syncState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EffortApplication.activityResumed();
		// Caches are refreshed on every resume, even when the page is not reloaded.
		AppUtils.refreshOnResume(context);
        AppUtils.refreshCustomersCache(context);
		// Example: getCustomer clears the flag and opens the picker; when it returns,
		// onActivityResult runs before onResume, which skips the reload so the page keeps its form
		// and gets the customer by script; the next resume reloads again.
		if(reloadOnResume){
			loadPage(url, webView);
		}
		reloadOnResume=true;
	}


	/**
	 * Methods the page calls through the registered names; Android runs them on a WebView
	 * background thread, not the UI thread.
	 */
	public class JsBridge {

        @JavascriptInterface
        public void addReportForm(String formDetail) throws JSONException {
			reloadOnResume=false;
            FormDao formDao = FormDao.getInstance(context);
            JSONObject jsonObject = new JSONObject(formDetail);
            String dateValue = "";
            String formSpecUniqueId = "";
            try {
                formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");
                dateValue = AppUtils.getString(jsonObject, "dateValue");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // The server sends the form spec's unique id, which is mapped to the local spec id
            // before opening a new form.
            Long formSpecId = formDao.getFormSpecIdByUniqueId(formSpecUniqueId);

            Intent intent;
            if (prefs.usesNewFormEngine()) {
                intent = AdvancedFormActivity.createNewReportFormIntent(MobileReportsActivity.this, formSpecId.longValue(), dateValue);
            } else {
                intent = AdvancedFormActivity.createNewReportFormIntent(MobileReportsActivity.this, formSpecId.longValue(), dateValue);
            }
            startActivity(intent);

        }

		@JavascriptInterface
		public void addReportForm(String formSpecUniqueId, String dateValue) {
			reloadOnResume=false;
			FormDao formDao = FormDao.getInstance(context);
			Long formSpecId = formDao.getFormSpecIdByUniqueId(formSpecUniqueId);
			Intent intent;
			if (prefs.usesNewFormEngine()) {
				intent = AdvancedFormActivity.createNewReportFormIntent(MobileReportsActivity.this, formSpecId.longValue(), dateValue);
			} else {
				intent = AdvancedFormActivity.createNewReportFormIntent(MobileReportsActivity.this, formSpecId.longValue(), dateValue);
			}
			startActivity(intent);
		}

		@JavascriptInterface
		public void editReportForm(String formId) {
			reloadOnResume=false;
			FormDao formDao = FormDao.getInstance(context);
			// The page passes the server's form id as text; it must parse as a long, and it is
			// mapped to the local row if one exists.
			Long localId = formDao.getLocalIdFromRemoteId(Long.parseLong(formId));
			Intent intent;
			if (localId == null) {
				// A form not stored locally can only be fetched online; offline, the user gets a
				// toast instead.
				if (!AppUtils.isNetworkAvailable(context)) {
					Toast.makeText(getApplicationContext(), "Form doesn't exists", Toast.LENGTH_SHORT).show();
				} else {
					// Opens the fetch screen for the server id, with its mode flag set to true.
					intent = FetchFormActivity.newIntentWithMode(context, Long.parseLong(formId), true);
					startActivity(intent);
				}
			}else{
				if (prefs.usesNewFormEngine())
					intent = AdvancedFormActivity.createFormIntent(MobileReportsActivity.this, localId.longValue(), FormHost.FormMode.EDIT);
				else {
					intent = AdvancedFormActivity.createFormIntent(MobileReportsActivity.this, localId.longValue(), FormHost.FormMode.EDIT);
				}
				startActivity(intent);
			}
		}

		@JavascriptInterface
		public void getCustomer() {
			reloadOnResume=false;
			Intent intent = new Intent(MobileReportsActivity.this, CustomersActivity.class);
			intent.setAction("pickFromReports");
			// Request code 1 sends the picked customer to onActivityResult, which passes it to the
			// page.
			startActivityForResult(intent, 1);
		}
	}
}
