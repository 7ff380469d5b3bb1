/*
 * Stores a custom entity row with local id 7101 and spec id 71. It then binds a field of type 32,
 * whose value and type extra name that row and spec, onto a TextView. Clicking the value must open
 * CustomEntityActivity showing #7101.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.widget.TextView;

import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.ViewField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A custom entity field shown in a filled form is a link: tapping its value opens that custom entity. */
@RunWith(RobolectricTestRunner.class)
public class CustomEntityLinkTest {
    private final DeviceHost host = new DeviceHost();

    @Test
    public void tappingACustomEntityValueOpensTheEntity() throws Exception {
        Context context = Provisioned.device();
        ContentValues shop = new ContentValues();
        shop.put("_id", 7101);
        shop.put("custom_entity_spec_id", 71);
        // The insert must report a positive row id, so the entity exists before the link is
        // tapped.
        assertTrue(CacheManager.getInstance(context).getCacheAlternate().insert("custom_entity", null, shop) > 0);
        ViewField field = new ViewField();
        field.setType(32);
        field.setLocalValue("7101");
        field.setCustomEntityTypeExtra("71");
        // the screen the filled form is shown on
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        TextView value = new TextView(screen);
        // Only the second TextView, the one holding the value, is clicked.
        EffortFormFragment.bindFieldLink(screen, field, new TextView(screen), value);
        value.performClick();
        host.settle();
        Activity entity = host.current();
        assertEquals(CustomEntityActivity.class, entity.getClass());
        assertTrue(DeviceHost.visibleTexts(entity).toString(), DeviceHost.visibleTexts(entity).contains("#7101"));
    }
}
