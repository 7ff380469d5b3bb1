package in.dorsanex.effortplus;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyEffortActivityTest extends ProvisionedDevice {

    /** A check-in, a form and a start of work waiting for the sync: the dashboard counts each, names the customer, labels its cards. */
    @Test
    public void dashboardCountsEachPendingRecordAndNamesTheCheckedInCustomer() throws Exception {
        provision(KNOWN_DEVICE);
        long lakeside = CustomerRepository.getInstance(context).getLocalIdByRemoteId(502L);
        AppUtils.performCheckIn(lakeside, 502L, null, Robolectric.buildActivity(Activity.class).setup().get(), false, null, null);
        saveDirtyForm();
        StartWorkStopWorkLocation start = new StartWorkStopWorkLocation();
        start.setStartWorkTime(new Date());
        start.setDirty(true);
        StartWorkRepository.getInstance(context).save(start, null);

        MyEffortActivity dashboard = host.launch(MyEffortActivity.class, new Intent(context, MyEffortActivity.class));
        Until.asyncTasksDone();
        List<String> texts = DeviceHost.visibleTexts(dashboard);
        for (String text : new String[]{"3 items pending for sync", "Checked in at Lakeside Traders. Check out when you leave.", "Mapped", "Yet to start"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }
}
