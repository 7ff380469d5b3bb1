package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.LocationsActivity;
import in.dorsanex.effortplus.MessagesActivity;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.Form;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest extends ServerTestSupport {

    @Test
    public void dirtyFormIsUploadedAndMarkedSynced() throws Exception {
        provision(KNOWN_DEVICE);
        assertEquals("102", settings().getString("employeeId"));
        assertNotNull("settings of the first sync", settings().getString("remoteSyncTime"));
        assertEquals("300000", settings().getString("trackFrequency"));
        int before = server.records("forms/data/added").length();

        Long localId = saveDirtyForm().getLocalId();

        AppUtils.startSync(context);
        runSync();

        JSONArray stored = server.records("forms/data/added");
        assertEquals(before + 1, stored.length());
        assertEquals(201L, stored.getJSONObject(stored.length() - 1).getLong("formSpecId"));
        Form synced = FormDao.getInstance(context).getFormForLocalId(localId);
        assertEquals(stored.getJSONObject(stored.length() - 1).getLong("formId"), (long) synced.getRemoteId());
        assertFalse(Boolean.TRUE.equals(synced.getDirty()));
        assertEquals(null, lastCode("in.dorsanex.effortplus.SYNC_DONE"));
    }

    /** Two starts while a sync runs (a save and a screen's resume) send a new form once. */
    @Test
    public void aFormSavedWhileTwoSyncsStartGoesUpOnce() throws Exception {
        provision(KNOWN_DEVICE);
        int before = server.records("forms/data/added").length();
        saveDirtyForm();
        AppUtils.startSync(context);
        AppUtils.startSync(context);
        runSync();
        assertEquals(before + 1, server.records("forms/data/added").length());
    }

    /** The server's messages and named locations are stored by the sync and listed on their screens. */
    @Test
    public void messagesAndNamedLocationsOfTheServerAreListed() throws Exception {
        provision(KNOWN_DEVICE);
        Activity messages = host.launch(MessagesActivity.class, new Intent(context, MessagesActivity.class));
        assertTrue(DeviceHost.visibleTexts(messages).toString(), DeviceHost.visibleTexts(messages).contains("Team meeting at 5 pm"));
        Activity locations = host.launch(LocationsActivity.class, new Intent(context, LocationsActivity.class));
        assertTrue(DeviceHost.visibleTexts(locations).toString(), DeviceHost.visibleTexts(locations).contains("Synced"));
    }
}
