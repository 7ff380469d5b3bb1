package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The employee's jobs from the company's sync: the list, and a job opened from it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final DeviceHost host = new DeviceHost();

    @Test
    public void jobsListShowsTheAssignedJobsAndAJobOpens() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        // a job record carries its completion and rejection (the list reads them unguarded); company.json leaves them out
        for (int i = 0; i < data.getJSONArray("jobs").length(); i++) data.getJSONArray("jobs").getJSONObject(i).put("completed", false).put("rejected", false);
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", data.getJSONArray("jobs")));

        // as the home screen's jobs tile opens it (HomeActivity.viewJobs)
        Activity list = host.launch(JobsActivity.class, new Intent(context, JobsActivity.class));
        WorksTest.find(list, "Collect payment");
        WorksTest.clickUp(WorksTest.find(list, "Monthly stock check"));
        host.settle();
        Activity job = host.current();
        assertEquals(JobActivity.class, job.getClass());
        String texts = DeviceHost.visibleTexts(job).toString();
        assertTrue(texts, texts.contains("Monthly stock check") && texts.contains("Green Leaf Stores"));
    }
}
