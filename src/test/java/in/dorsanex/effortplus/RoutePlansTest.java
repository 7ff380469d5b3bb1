package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The employee's assigned route plans: the list, and a plan opened with its customers. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlansTest {
    private final DeviceHost host = new DeviceHost();

    @Test
    public void aRoutePlanOpensWithItsCustomers() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers"))
                .put("routePlans", data.getJSONArray("routePlans")).put("assignedRoutes", data.getJSONArray("assignedRoutes")));

        // as the home screen's route plans tile opens it (HomeActivity.openRoutePlans)
        Activity list = host.launch(RoutePlansActivity.class, new Intent(context, RoutePlansActivity.class).putExtra("title", "Route Plans"));
        WorksTest.clickUp(WorksTest.find(list, "Central loop"));
        host.settle();
        Activity plan = host.current();
        assertEquals(RoutePlanDetailActivity.class, plan.getClass());
        WorksTest.find(plan, "Green Leaf Stores");
        WorksTest.find(plan, "Lakeside Traders");
    }
}
