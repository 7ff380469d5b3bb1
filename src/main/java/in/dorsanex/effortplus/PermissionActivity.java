/*
 * Base activity that holds back its start-up until runtime permissions are granted. On creation it
 * checks every permission the subclass lists and calls onPermissionsGranted at once if all are
 * held; otherwise it requests only the missing ones. The answer arrives in
 * onRequestPermissionsResult, which rechecks the full list and calls either the granted or the
 * denied hook. A flag kept in the instance state stops a second request from being made when the
 * activity is recreated while one is still pending.
 */
package in.dorsanex.effortplus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public abstract class PermissionActivity extends AppCompatActivity {

    /**
     * True from the moment a request is issued until its result arrives, and restored from the
     * "inPermission" key after recreation.
     */
    private boolean requestingPermission = false;
    /**
     * The onCreate bundle, kept so that the granted hook still receives it when it is called later
     * from the result callback.
     */
    private Bundle savedState;

    protected abstract void onPermissionsGranted(Bundle savedInstanceState);

    protected abstract void onPermissionsDenied();

    protected abstract String[] getRequiredPermissions();

    private final static int REQUEST_CODE_PERMISSION = 61125;

    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission))
                return false;
        }
        return true;
    }

    private String[] getMissingPermissions(String[] permissions) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission))
                missingPermissions.add(permission);
        }

        String[] missing = new String[missingPermissions.size()];
        missingPermissions.toArray(missing);
        return missing;
    }

    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // After recreation during a pending request the flag comes back true, so onCreate waits
        // for the existing result instead of asking again.
        if (savedState != null)
            requestingPermission = savedState.getBoolean("inPermission", false);

        if (hasAllPermissions(getRequiredPermissions())) {
            onPermissionsGranted(savedInstanceState);
        } else {
            if (!requestingPermission) {
                requestingPermission = true;
                ActivityCompat.requestPermissions(this, getMissingPermissions(getRequiredPermissions()), REQUEST_CODE_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared before the hooks run, so a later onCreate can request again if the hook restarts
        // the activity.
        requestingPermission = false;
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Rechecks the whole required list instead of reading grantResults, so the outcome
                // is granted only if every permission is held now.
                if (hasAllPermissions(getRequiredPermissions())) {
                    onPermissionsGranted(savedState);
                } else {
                    onPermissionsDenied();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("inPermission", requestingPermission);
    }
}
