package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingTasksActivityTest extends ServerTestSupport {

    private void saveDirtyForm() {
        Form form = new Form();
        form.setFormSpecId(201L);
        form.setTemporary(false);
        form.setDraft(false);
        form.setDirty(true);
        FormDao.getInstance(context).saveForm(form, false, null);
    }

    private PendingTasksActivity open() throws Exception {
        PendingTasksActivity screen = host.launch(PendingTasksActivity.class, new Intent(context, PendingTasksActivity.class));
        Until.asyncTasksDone();
        return screen;
    }

    @Test
    public void countsUnsyncedFormsPerSpecUntilSynced() throws Exception {
        provision(KNOWN_DEVICE);
        saveDirtyForm();
        saveDirtyForm();
        PendingTasksActivity screen = open();
        ViewGroup items = screen.findViewById(R.id.itemLayout);
        assertEquals(1, items.getChildCount());
        assertEquals("Site Visit Report", ((TextView) items.getChildAt(0).findViewById(R.id.textEntityType)).getText().toString());
        assertEquals("2", ((TextView) items.getChildAt(0).findViewById(R.id.textPendingEntity)).getText().toString());
        // tapping the row's text opens the spec's forms
        WorksTest.clickUp(items.getChildAt(0).findViewById(R.id.textEntityType));
        assertEquals(FormsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        AppUtils.startSync(context);
        runSync();
        screen = open();
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.itemLayout)).getChildCount());
        assertTrue(DeviceHost.visibleTexts(screen).toString(), screen.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
    }
}
