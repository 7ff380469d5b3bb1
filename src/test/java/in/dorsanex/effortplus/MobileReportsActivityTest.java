/*
 * Checks that the reports screen, opened for employee 102, loads the report page URL built from
 * the stored employee id, device code and token, and registers three JavaScript bridges on its
 * WebView. It then checks that calling the customer-picker bridge starts the customer list for a
 * result.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MobileReportsActivityTest {

    @Test
    public void loadsTheEmployeesReportPageWithItsBridges() throws Exception {
        FreshDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        SettingsCache settings = SettingsCache.getInstance(context);
        settings.setString("employeeId", "102");
        settings.setString("code", "358240051111110");
        settings.setString("effortToken", "tok-102");
        MobileReportsActivity reports = new DeviceHost().launch(MobileReportsActivity.class, new Intent(context, MobileReportsActivity.class));

        ShadowWebView web = shadowOf((WebView) reports.findViewById(R.id.reportsWebView));
        // The expected URL is the configured base URL, then the path ending in employee id 102,
        // then a query of code, customerPickerSupported=1 and token in that order; any change of
        // order or value breaks this exact string match.
        assertEquals(context.getString(R.string.server_base_url)
                + "service/mobile/reports/showAllReports/102?code=358240051111110&customerPickerSupported=1&effortToken=tok-102", web.getLastLoadedUrl());
        for (String bridge : new String[]{"CUSTOMER_PICKER", "ADD_REPORT_FORM", "EDIT_REPORT_FORM"}) {
            assertNotNull(bridge, web.getJavascriptInterface(bridge));
        }

        ((MobileReportsActivity.JsBridge) web.getJavascriptInterface("CUSTOMER_PICKER")).getCustomer();
        // The shadow hands back the next activity started for a result; if getCustomer started
        // none, this is null and the checks below fail.
        ShadowActivity.IntentForResult picker = shadowOf(reports).getNextStartedActivityForResult();
        assertEquals(CustomersActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("pickFromReports", picker.intent.getAction());
        // Component, action and request code are all fixed here, so changing any of them in the
        // activity breaks this test.
        assertEquals(1, picker.requestCode);
    }
}
