/*
 * Tests the manager's map of team locations against the stub server from ServerTestSupport. The
 * manager's phone is provisioned as employee 101 with a team of 102 and 103, and both employees
 * are saved locally so their names are known. Only 103 reports a position through trackFromPhone,
 * which posts to the server as the subordinate's own device would. EmployeesMapActivity must then
 * draw exactly one marker, carrying 103's name and coordinates.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;

import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EmployeesMapActivityTest extends ServerTestSupport {

    /** The subordinate's own phone reports a track to the server, as its SendTracksService does. */
    private void trackFromPhone(String employeeId, String deviceCode, double lat, double lng) throws Exception {
        CheckInLocation track = new CheckInLocation();
        track.setEmpId(Long.valueOf(employeeId));
        track.setFusedLatitude(lat);
        track.setFusedLongitude(lng);
        track.setFusedTime(new Date());
        byte[] body = new JSONObject().put("tracks", new JSONArray().put(track.toJson(context, 1, null))).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "service/track/" + employeeId + "?code=" + deviceCode).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // Closing the output stream finishes the request body before getResponseCode sends the
        // request and reads the status.
        try (OutputStream out = post.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, post.getResponseCode());
    }

    private void saveEmployee(long empId, String first, String last) {
        in.dorsanex.effortplus.model.Employee employee = new in.dorsanex.effortplus.model.Employee();
        employee.setEmpId(empId);
        employee.setFirstName(first);
        employee.setLastName(last);
        in.dorsanex.effortplus.dao.EmployeeRepository.getInstance(context).saveEmployee(employee);
    }

    @Test
    public void managerSeesSubordinatesLastKnownLocationsAsMarkers() throws Exception {
        // Giving employee 101 the device code "manager-phone" on the server makes the provisioning
        // below sign this device in as 101, which the next assertion checks.
        server.employee("101").put("deviceCode", "manager-phone");
        provision("manager-phone");
        assertEquals("101", settings().getString("employeeId"));
        // The team is set locally after provisioning, so the map looks up 102 and 103.
        settings().setString("employeeUnderId", "102,103");
        // Both employees are saved locally so a marker can be titled with a first and last name.
        saveEmployee(102L, "Ravi", "Kumar");
        saveEmployee(103L, "Meena", "Das");
        // Only 103 reports a track, so 102 has no last known location and gets no marker.
        trackFromPhone("103", "358240051111129", 12.9352, 77.6245);

        final EmployeesMapActivity map = host.launch(EmployeesMapActivity.class, new Intent(context, EmployeesMapActivity.class));
        // The wait lasts until markers exist and the map is no longer syncing, so a marker added
        // late would still be counted before the size check.
        Until.done("markers drawn", () -> !map.markers.isEmpty() && !map.syncing);
        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertEquals("Meena Das", marker.getTitle());
        // A tolerance of 1e-9 degrees requires the coordinates to come through with no visible
        // rounding.
        assertEquals(12.9352, marker.getPosition().latitude, 1e-9);
        assertEquals(77.6245, marker.getPosition().longitude, 1e-9);
    }
}
