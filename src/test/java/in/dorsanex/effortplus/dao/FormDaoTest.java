/*
 * Exercises FormDao on a database reset before each test. A saved form reads back by its local id
 * with its remote id, spec unique id and filler name, and its remote id maps back to that local
 * id. The dirty flag can be cleared, and getLatestFormId answers null for a spec with no form.
 * saveForm writes the new local id into the Form it is given, and every later lookup uses that id.
 */
package in.dorsanex.effortplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.model.Form;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormDaoTest {
    private FormDao dao;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        dao = FormDao.getInstance(context);
    }

    @Test
    public void formRoundTripsAndMapsItsRemoteId() {
        Form form = new Form();
        form.setRemoteId(900L);
        form.setFormSpecId(3L);
        form.setFormSpecUniqueId("spec-3");
        form.setFilledByName("Asha");
        form.setTemporary(false);
        form.setDirty(true);
        // The test expects saveForm to return 1 for this single new form; the local id it writes
        // into the object is what every later lookup uses.
        assertEquals(1, dao.saveForm(form, false, null));
        assertNotNull(form.getLocalId());

        Form back = dao.getFormForLocalId(form.getLocalId());
        assertEquals(Long.valueOf(900L), back.getRemoteId());
        assertEquals("spec-3", back.getFormSpecUniqueId());
        assertEquals("Asha", back.getFilledByName());
        assertEquals(form.getLocalId(), dao.getLocalIdFromRemoteId(900L));
        assertTrue(back.getDirty());

        // The cleared flag is read through a fresh getFormForLocalId, because the earlier copy in
        // back still holds true.
        dao.setDirty(form.getLocalId(), false);
        assertFalse(dao.getFormForLocalId(form.getLocalId()).getDirty());
    }

    @Test
    public void aSpecWithNoFormHasNoLatestForm() {
        Form form = new Form();
        form.setFormSpecId(3L);
        form.setFormSpecUniqueId("spec-3");
        dao.saveForm(form, false, null);
        // spec 1 has no form yet: its id is no form's id
        assertNull(dao.getLatestFormId(1L));
        // The form saved under spec 3 is that spec's latest, so its local id comes back while spec
        // 1 gives null.
        assertEquals(form.getLocalId(), dao.getLatestFormId(3L));
    }
}
