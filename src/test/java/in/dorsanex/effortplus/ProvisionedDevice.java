package in.dorsanex.effortplus;

import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.json.JSONObject;

/** A device the stand-in server knows, holding what a finished provisioning stores, for screen tests. */
public abstract class ProvisionedDevice extends ServerTestSupport {

    protected void provisioned() throws Exception {
        settings().setString("code", KNOWN_DEVICE);
        settings().setString("employeeId", "102");
        settings().setString("employeeName", "Ravi Kumar");
        settings().setString("employeeNum", "E102");
        // the token the server handed out at provisioning, on both sides
        String token = java.util.UUID.randomUUID().toString();
        server.employee("102").put("effortToken", token);
        settings().setString("effortToken", token);
    }

    /** A built-in home tile (type 3) as the sync stores it from the server's home screen icons. */
    protected void homeTile(long id, int itemId, String label, boolean visible) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("itemId", "" + itemId).put("displayOrder", (int) id)
                .put("itemType", 3).put("itemLabel", label).put("visibility", visible).put("appId", 1);
        HomeScreenIconStore.getInstance(context).save(HomeScreenIconDto.fromJson(json, context));
    }
}
