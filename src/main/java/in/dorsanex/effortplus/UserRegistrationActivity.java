/*
 * Shows a server-hosted registration form in a WebView and lets that page ask the app for a
 * customer. onCreate builds the authenticated form URL but does not load it; onResume loads it
 * through loadPage, which sets up JavaScript, progress, error and link handling on the WebView.
 * When the page calls CUSTOMER_PICKER.getCustomer, CustomersActivity opens for a result, and
 * onActivityResult sends the picked customer's remote id back into the page by script. The shared
 * isLoading flag drives the options menu: while it is true the reload item is hidden and the
 * progress bar is shown, and supportInvalidateOptionsMenu is called wherever the flag changes.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsCache;

public class UserRegistrationActivity extends ThemedActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * True from a navigation or reload until onPageFinished or onReceivedError; it is read only
     * when the options menu is rebuilt.
     */
    private boolean isLoading;
    /**
     * Full form URL, computed once in onCreate and reused by every onResume load.
     */
    private String reportsUrl;
    private SettingsCache preferences;
    private CustomerRepository customerRepository;
    private Toolbar toolbar;
    private ProgressBar spinner;
    private Context context;
    /**
     * Starts true so the first onResume loads the page; it is cleared only for the duration of a
     * customer pick.
     */
    private boolean reloadOnResume = true;
    private Long customerId;

    public class CustomerPickerBridge {
    @JavascriptInterface
    public void getCustomer() {
        // Cleared before the picker opens so the onResume after the result skips loadPage. Android
        // delivers onActivityResult before onResume, so a reload there would wipe the form and the
        // selection just pushed into it.
        reloadOnResume = false;
        Intent i = new Intent(UserRegistrationActivity.this, CustomersActivity.class);
        i.setAction("pickFromReports");
        // Request code 1 is the case onActivityResult matches to handle the picked customer.
        startActivityForResult(i, 1);
    }
}
    //For Picking customer
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 1:
                    // A missing extra yields the default 0, which the next check rejects; the
                    // primitive result is boxed, so it is never null here.
                    customerId = data.getLongExtra("localCustomerId", 0L);
                    // evaluateJavascript exists only from KitKat, so older devices skip sending
                    // the selection to the page.
                    if(customerId != null && customerId > 0 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        Long customerRemoteId = customerRepository.getRemoteId(customerId);
                        // Sends the server-side id, not the local one; for example, a remote id of
                        // 3045 runs setCustomerToSelectBox(3045) in the page.
                        webView.evaluateJavascript("setCustomerToSelectBox("+customerRemoteId+")", null);
                    }
                    break;
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void loadPage(final String url, final WebView webView) {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            // Each loadPage call, and so each normal onResume, registers the bridge again and
            // replaces both clients below on the same WebView.
            webView.addJavascriptInterface(new CustomerPickerBridge(), "CUSTOMER_PICKER");

            // One dialog is created per load and reused by every error during it, so repeated
            // errors rewrite its text instead of stacking dialogs.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    updateProgress(progress);
                    super.onProgressChanged(view, progress);
                }

            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    isLoading = false;
                    progressBar.setProgress(0);
                    // Rebuilds the menu so onCreateOptionsMenu sees isLoading false, shows reload
                    // and hides the progress bar.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // super runs first, so the default WebViewClient handling, which cancels the
                    // load, applies before the preference is written.
                    super.onReceivedSslError(view, handler, error);
                    preferences.setString("loadHttpUrlIfAnyException", "false");

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    String errorMessage = description;
                    // A failed DNS lookup gets a generic retry message; any other error shows the
                    // description the WebView supplied.
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        errorMessage = "There was an error trying to load this page. Please try again in sometime.";
                    }
                    isLoading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();

                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Schemes other than http and https, such as tel: or mailto:, go to whatever
                    // app handles ACTION_VIEW. Returning true keeps the WebView from loading them,
                    // and a missing handler is ignored.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    }
                    // The WebView loads web links in place (false), and the menu is rebuilt first
                    // to show the loading state.
                    isLoading = true;
                    supportInvalidateOptionsMenu();
                    return false;
                }
            });
            webView.loadUrl(url);
        } catch (Exception e) {

        }
    }

    /**
     * Called from onProgressChanged with values from 0 to 100, matching the max set in onCreate.
     */
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        context = this;
        spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        spinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen(null);
        preferences = SettingsCache.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());

        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(preferences.getPlainText("label_mobile_reports_plural", "Reports"));

        webView = (WebView) findViewById(R.id.reportsWebView);
        // Clearing the cache means each creation of the activity fetches the form fresh.
        webView.clearCache(true);
        webView.clearView();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);

        String serverBaseUrl = getString(R.string.server_base_url);

        Uri.Builder builder = Uri.parse(serverBaseUrl).buildUpon();
        // The path is added as already encoded onto the configured base URL. Auth parameters are
        // then added before the string is built and passed through resolveUrl.
        builder.appendEncodedPath("service/mobile/ltf/user/registration");

        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        reportsUrl = builder.build().toString();
        reportsUrl = AppUtils.resolveUrl(reportsUrl, "");
        actionBar.setTitle("Registration form");
        // Marks the page as loading so the first menu build hides reload while onResume does the
        // first load.
        isLoading = true;
        progressBar.setProgress(0);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_registration, menu);
        // Both branches post the progress bar visibility change 500 ms later rather than applying
        // it at once.
        if (isLoading) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);

            MenuItem reloadMenuItem = menu.findItem(R.id.reload);
            reloadMenuItem.setVisible(false);
            return true;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
        menu.findItem(R.id.reload).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            Intent intent = new Intent(this, SplashActivity.class);
            // SINGLE_TOP reuses a SplashActivity already on top instead of stacking another; this
            // activity then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();

        } else if (id == R.id.reload) {
            // Setting isLoading before invalidating makes the rebuilt menu hide reload until
            // onPageFinished or onReceivedError clears the flag.
            isLoading = true;
            if (webView != null) {
                webView.reload();
            }
            supportInvalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(context);
        AppUtils.checkOnResume(context);
        // Loads the page on every resume except the one right after a customer pick, then re-arms
        // the flag for the next resume.
        if(reloadOnResume ) {
            loadPage(reportsUrl, webView);
        }
        reloadOnResume = true;
    }

}
