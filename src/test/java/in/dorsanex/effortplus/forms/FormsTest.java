package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AdvancedFormsActivity;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.model.Form;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

/** A form of the synced spec opened from the forms screen, filled, refused while a required field is empty, kept as a draft. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest extends ProvisionedDevice {

    @After
    public void spinnerDefault() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void fillAndSaveDraft() throws Exception {
        // on a device a spinner reports a selection only when it changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        provisioned();
        provision(KNOWN_DEVICE);
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        assertEquals("Site Visit Report", form.getSupportActionBar().getTitle());

        type(form, "Unit price", "25.5");
        type(form, "Remarks", "Shelf restocked");
        Spinner outcome = (Spinner) input(form, "Outcome");
        outcome.setSelection(indexOf(outcome, "Follow-up needed"));
        host.settle();
        // Quantity is required: the save is refused while it is empty
        save(form, R.id.formSaveButton);
        assertEquals(null, lastSaved());
        assertEquals("Please give valid input for the highlighted fields and try again.", ShadowToast.getTextOfLatestToast());

        type(form, "Quantity", "4");
        save(form, R.id.formSaveDraftButton);
        Form draft = lastSaved();
        assertEquals(201L, (long) draft.getFormSpecId());
        assertTrue(draft.getDraft());
        assertTrue(Boolean.TRUE.equals(draft.getDirty()));
    }

    private Form lastSaved() {
        try (android.database.Cursor c = in.dorsanex.effortplus.CacheManager.getInstance(context).getCache()
                .rawQuery("SELECT _id FROM forms WHERE temporary = 'false' ORDER BY _id DESC LIMIT 1", null)) {
            return c.moveToFirst() ? FormDao.getInstance(context).getFormForLocalId(c.getLong(0)) : null;
        }
    }

    private void save(AdvancedFormActivity form, Integer button) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.saveForm));
        host.settle();
        if (button != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            host.settle();
        }
    }

    private static int indexOf(Spinner spinner, String option) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(spinner.getAdapter().getItem(i)))) return i;
        }
        throw new AssertionError(option + " not offered");
    }

    private void type(Activity form, String label, String text) {
        View input = input(form, label);
        EditText edit = (EditText) (input instanceof EditText ? input : find(input, EditText.class));
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        host.settle();
    }

    /** The input view of the field with that label. */
    private static View input(Activity form, String label) {
        TextView labelView = findText(form.getWindow().getDecorView(), label);
        assertTrue(label + " not shown", labelView != null);
        ViewGroup field = (ViewGroup) labelView.getParent().getParent();
        return field.findViewWithTag("input");
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && "label".equals(v.getTag())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
