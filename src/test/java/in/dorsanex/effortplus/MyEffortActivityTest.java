/*
 * Tests the dashboard on a provisioned device. One test stores a pending check-in, form and start
 * of work, then reads the screen's visible texts. The other drives the start-work switch through
 * its location-capture and sign-in-form results and checks the single start record this produces.
 * Until.asyncTasksDone is called after launching and after each step, so queued AsyncTasks have
 * run before the screen or database is read.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyEffortActivityTest extends ProvisionedDevice {

    /** A check-in, a form and a start of work waiting for the sync: the dashboard counts each, names the customer, labels its cards. */
    @Test
    public void dashboardCountsEachPendingRecordAndNamesTheCheckedInCustomer() throws Exception {
        provision(KNOWN_DEVICE);
        // The check-in takes both ids, so the local id of the customer synced with remote id 502
        // is looked up.
        long lakeside = CustomerRepository.getInstance(context).getLocalIdByRemoteId(502L);
        // A bare throwaway Activity serves as the check-in's host; the dashboard is launched only
        // after all three records exist.
        AppUtils.performCheckIn(lakeside, 502L, null, Robolectric.buildActivity(Activity.class).setup().get(), false, null, null);
        saveDirtyForm();
        StartWorkStopWorkLocation start = new StartWorkStopWorkLocation();
        start.setStartWorkTime(new Date());
        // The dirty flag is what makes this start record count as waiting for sync.
        start.setDirty(true);
        StartWorkRepository.getInstance(context).save(start, null);

        MyEffortActivity dashboard = host.launch(MyEffortActivity.class, new Intent(context, MyEffortActivity.class));
        Until.asyncTasksDone();
        List<String> texts = DeviceHost.visibleTexts(dashboard);
        // The three dirty records give the "3 items" text, and the other strings must also appear
        // among the visible texts.
        for (String text : new String[]{"3 items pending for sync", "Checked in at Lakeside Traders. Check out when you leave.", "Mapped", "Yet to start"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }

    /** Signing in with a selfie and a sign-in form: one start record gets the selfie, the captured location and its cells. */
    @Test
    public void aSelfieSignInThroughTheSignInFormCompletesOneStartRecord() throws Exception {
        provision(KNOWN_DEVICE);
        settings().setString("captureImageAtStartWork", "true");
        settings().setString("signInActivitiyVisibility", "true");
        settings().setString("formOnSignInSignOut", "1");
        // These settings turn on a selfie at start of work and a sign-in form for spec 201.
        settings().setString("signInFormSpecUniqueId", "201");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyEffortActivity dashboard = host.launch(MyEffortActivity.class, new Intent(context, MyEffortActivity.class));
        Until.asyncTasksDone();
        // the switch opens the location capture (123); it returns a fix, a neighbouring cell and the selfie
        dashboard.onWorkButtonClick(dashboard.findViewById(R.id.startStopWorkSwitch));
        Until.asyncTasksDone();
        ArrayList<NeighboringCellInfo2> cells = new ArrayList<>();
        cells.add(new NeighboringCellInfo2());
        cells.get(0).setCellId(4021);
        Intent captured = new Intent().putExtra("location", new CheckInLocation()).putExtra("neighboring_cell_info_list", cells)
                .putExtra("mediaPath", "/sdcard/selfie.jpg").putExtra("mediaId", 77L);
        // The capture result is fed in by hand with the extras a capture would return; no capture
        // screen runs.
        dashboard.onActivityResult(123, Activity.RESULT_OK, captured);
        // then the sign-in form it opened is saved (1)
        dashboard.onActivityResult(1, Activity.RESULT_OK, new Intent());
        Until.asyncTasksDone();
        // A single row shows that the selfie result and the form result completed the same record
        // rather than each creating one.
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM start_work_stop_work_locations"));
        // startWorkForId in settings names that row, and its media id must be the 77 passed in the
        // capture result.
        assertEquals("77", Provisioned.text(context, "SELECT start_work_media_id FROM start_work_stop_work_locations WHERE _id = " + settings().getString("startWorkForId")));
        // Cell id 4021 from the capture's cell list must be stored in its own table.
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM neighboring_cell_infos WHERE cell_id = 4021"));
    }
}
