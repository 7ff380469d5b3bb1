/*
 * Launches every activity the manifest declares, in a device that has been provisioned and seeded,
 * and collects what goes wrong instead of stopping at the first failure. seed() stores a form
 * spec, syncs part of the company data and saves one approval. Together these give the screens
 * that read data something to show. callersExtras() supplies the intent extras that some screens
 * need in order to start. everyScreenInflates() grants the requested permissions, builds each
 * activity, and counts it as inflated if it has a content view or an options menu. Failures are
 * reported together, each with its root cause and the first app frame.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.ApprovalRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every screen the manifest declares opens, in a provisioned state, with its layouts inflated. */
@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

    /** Company data after a sync, and an approval of a filled form, as the screens' callers find them. */
    private static void seed(Context context) throws Exception {
        // Form spec 201 is also the formSpecId passed to the form and form search screens below,
        // so it must exist before they open.
        Provisioned.formSpec(context, 201, "Site Visit Report");
        JSONObject data = Provisioned.company();
        // as the server sends a work spec (the stand-in's company.json leaves globalSearch out) and the team's ids
        data.getJSONArray("workSpecs").getJSONObject(0).put("globalSearch", true);
        // employeeUnderId "102" matches the approval's createdBy below.
        Provisioned.sync(context, new JSONObject().put("settings", new JSONObject().put("employeeUnderId", "102"))
                .put("customers", data.getJSONArray("customers")).put("workSpecs", data.getJSONArray("workSpecs"))
                .put("works", data.getJSONArray("works")).put("routePlans", data.getJSONArray("routePlans"))
                .put("leaveStatus", data.getJSONArray("leaveStatus")));
        // The approval points at local form 1, the same localFormId given to
        // WorkFlowDetailsActivity, so that screen finds a record.
        ApprovalRecord approval = new ApprovalRecord();
        approval.setLocalFormId(1L);
        approval.setSubmittedByName("Ravi Kumar");
        approval.setCreatedBy("102");
        approval.setStageId(1L);
        approval.setStatus(1L);
        approval.setApprovalFlag(0);
        approval.setApproverType(1);
        approval.setApproverId(101L);
        approval.setApproverRank("Manager");
        WorkFlowStatusDao.getInstance(context).save(approval, null);
    }

    /**
     * Returns the _id of the first row of the table, or 0 when it is empty; try-with-resources
     * closes the cursor on both paths.
     */
    private static long firstId(Context context, String table) {
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT _id FROM " + table, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** The extras the callers of a screen pass, where it reads some. */
    private static Map<String, Intent> callersExtras(Context context) {
        // Keys are fully qualified class names, so they match ActivityInfo.name in the loop;
        // screens with no entry start with a bare intent.
        Map<String, Intent> extras = new HashMap<>();
        extras.put(WorkFlowDetailsActivity.class.getName(), new Intent().putExtra("localFormId", 1L)
                .putExtra("workflowName", "Site Visit Report").putExtra("stageName", "Manager"));
        extras.put(AdvancedFormActivity.class.getName(), new Intent().putExtra("formSpecId", 201L)
                .putExtra("mode", FormHost.FormMode.EDIT).putExtra("action_mode", FormHost.FormSource.NEW_FORM));
        extras.put(AdvancedFormsActivity.class.getName(), AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        extras.put(AdvancedListSearchActivity.class.getName(), new Intent().putExtra("entity_spec_id", 1L));
        extras.put(AdvancedWorkSearchActivity.class.getName(), new Intent().putExtra("work_spec_id", 401L));
        extras.put(FormsSearchResultsActivity.class.getName(), FormsSearchResultsActivity.createIntent(context,
                FormsSearchResultsActivity.SearchMode.VIEW, 1, 201L, new Date(0), new Date(), null, null, null));
        extras.put(LeavesActivity.class.getName(), new Intent().putExtra("title", "Leaves").putExtra("fromDashboard", true).putExtra("TAB", 1));
        // The route plan id is read when this map is built, after seed(), so it finds the synced
        // plans; an empty table would give 0.
        extras.put(MonthPlansActivity.class.getName(), new Intent().putExtra("routePlanId", firstId(context, "route_plans")));
        extras.put(LocationCaptureActivity.class.getName(), new Intent().putExtra("isLocationCheckMandatory", false)
                .putExtra("showDialog", true).putExtra("purpose", "work"));
        return extras;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenInflates() throws Exception {
        Context context = Provisioned.device();
        seed(context);
        Map<String, Intent> extras = callersExtras(context);
        // GET_ACTIVITIES fills app.activities and GET_PERMISSIONS fills requestedPermissions; both
        // are used below.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        // the user has allowed what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.requestedPermissions);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : app.activities) {
            try {
                // The intent is copied, so setClassName never changes the map's stored intent.
                Intent intent = extras.containsKey(info.name) ? new Intent(extras.get(info.name)) : new Intent();
                intent.setClassName(context, info.name);
                // setup() takes the activity through creation, start and resume, so views inflated
                // in any of those steps count.
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent)
                        .setup().get();
                Until.asyncTasksDone();
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // a screen without a layout of its own (printing behind a progress dialog) inflates at least its menu
                boolean inflated = content != null && content.getChildCount() > 0
                        || activity.onCreateOptionsMenu(new PopupMenu(activity, new View(activity)).getMenu());
                if (!inflated) failures.add(info.name + ": no content view");
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
                String at = "";
                for (StackTraceElement e : cause.getStackTrace()) {
                    // The first stack frame in the app's own package tells where in app code the
                    // failure happened; if there is none, nothing is appended.
                    if (e.getClassName().startsWith("in.dorsanex")) {
                        at = " at " + e;
                        break;
                    }
                }
                failures.add(info.name + ": " + cause + at);
            }
        }
        // Guards against an empty activity list, which would otherwise pass with no failures.
        assertTrue("no screens in the manifest", app.activities.length > 0);
        assertTrue(failures.size() + " of " + app.activities.length + " screens fail:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
