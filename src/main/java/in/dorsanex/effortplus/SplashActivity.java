/*
 * Decides the first screen once PermissionActivity reports the required permissions granted. A
 * stored employeeId with no auth_required extra leads to the splash work path: register the
 * redirect receiver, then enqueue SplashService. Otherwise ProvisionActivity opens, with
 * fromAuthReq when auth was requested, and the splash closes. Denied permissions just close the
 * screen.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * Launcher. Once the runtime permissions are granted it sends an unprovisioned device (no stored
 * employeeId) or an auth request to ProvisionActivity; otherwise it runs SplashService and waits
 * for its ACTION_SPLASH_DONE, on which SplashRedirectReceiver opens HomeActivity.
 */
public class SplashActivity extends PermissionActivity {

    public static final String ACTION_ELM_LICENSE_ENABLED = "in.dorsanex.effortplus.ACTION_ELM_LICENSE_ENABLED";
    public static final String ACTION_ELM_LICENSE_FAILED = "in.dorsanex.effortplus.ACTION_ELM_LICENSE_FAILED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected String[] getRequiredPermissions() {
        // The permission set comes from EffortProvider and is what the base class checks before
        // calling onPermissionsGranted.
        return EffortProvider.REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsGranted(Bundle savedInstanceState) {
        boolean authRequired = getIntent().getBooleanExtra("auth_required", false);
        String employeeId = SettingsCache.getInstance(getApplicationContext()).getString("employeeId");
        // auth_required takes precedence even when an employeeId is stored.
        if (authRequired || TextUtils.isEmpty(employeeId)) {
            Intent provision = new Intent(this, ProvisionActivity.class);
            if (authRequired) {
                provision.putExtra("fromAuthReq", true);
            }
            startActivity(provision);
            finish();
            return;
        }
        // The receiver is registered before the service is enqueued, so its done broadcast can't
        // arrive before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(new SplashRedirectReceiver(this),
                new IntentFilter("in.dorsanex.effortplus.ACTION_SPLASH_DONE"));
        SplashService.enqueue(this, new Intent(this, SplashService.class));
    }

    @Override
    protected void onPermissionsDenied() {
        finish();
    }
}
