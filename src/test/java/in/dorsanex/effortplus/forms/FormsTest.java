/*
 * Drives the forms screens end to end on a provisioned device against the stub server. Each test
 * launches a screen, fills fields found by their label, saves through the save dialog, and gives
 * the location capture screen a location reading. It then runs the sync and compares what the
 * device database and the server's records hold. Each UI step is followed by host.settle so posted
 * work runs before the next look at the screen. The private helpers at the end find views by their
 * label and input tags, walk view trees for visible texts, and turn stored and server answers into
 * sorted strings.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AdvancedFormsActivity;
import in.dorsanex.effortplus.AdvancedFormsFragment;
import in.dorsanex.effortplus.AdvancedFormsFragment2;
import in.dorsanex.effortplus.AdvancedFormsFragment3;
import in.dorsanex.effortplus.AudioCaptureActivity;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.FetchFormActivity;
import in.dorsanex.effortplus.FormEvaluator;
import in.dorsanex.effortplus.FormItem;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.WorkFlowDetailsActivity;
import in.dorsanex.effortplus.SignatureCaptureActivity;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The form job on the forms screen: fill a synced spec, keep it as a draft, reopen and submit it; approvals. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest extends ProvisionedDevice {

    @Before
    public void device() throws Exception {
        // Before each test the device is provisioned as KNOWN_DEVICE, so the synced spec 201 and
        // the forms the tests pick from are in place.
        provisioned();
        provision(KNOWN_DEVICE);
    }

    /**
     * Follows one form from new to submitted: a save refused while a required field is empty, a
     * draft save, reopening from the Drafts tab, Edit and a final save, then two syncs. After each
     * step the stored answers must still equal the same string.
     */
    @Test
    public void aFormIsKeptAsDraftThenReopenedAndSubmitted() throws Exception {
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        // The floating button on the All tab opens a new form of the company's spec; host.settle
        // lets the started activity come up before host.current reads it.
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        assertEquals("Site Visit Report", form.getSupportActionBar().getTitle());

        type(form, "Unit price", "25.5");
        type(form, "Remarks", "Shelf restocked");
        input(form, "Visit date").performClick();
        host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 0 is stored as month 01 in the answers
        // string below.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Spinner outcome = (Spinner) input(form, "Outcome");
        // A touch goes to the spinner before setSelection, the order a user's pick would take.
        outcome.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        outcome.setSelection(indexOf(outcome, "Follow-up needed"));
        host.settle();
        // Quantity is required: the save is refused while it is empty
        save(form, R.id.formSaveButton);
        // lastSaved finding nothing shows the refused save wrote no form row that counts as saved.
        assertEquals(null, lastSaved());
        assertEquals("Please give valid input for the highlighted fields and try again.", ShadowToast.getTextOfLatestToast());

        type(form, "Quantity", "4");
        // Amount is the spec's formula F1*F2 over what was typed
        assertEquals("102", text(input(form, "Amount")));
        save(form, R.id.formSaveDraftButton);
        // the sync the save started leaves a draft on the device, still to be sent
        runSync();
        Form draft = lastSaved();
        assertEquals(201L, (long) draft.getFormSpecId());
        assertTrue(draft.getDraft() && draft.getDirty());
        // Keys are field spec ids in ascending order because answers() fills a TreeMap; 2016 holds
        // the chosen option's stored id, not its text.
        String answers = "{2011=4, 2012=25.5, 2013=102, 2014=Shelf restocked, 2015=2024-01-15, 2016=20162}";
        assertEquals(answers, answers(draft.getLocalId()));

        // the Drafts tab reopens it with its answers; Edit, then save it as a final form
        forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.DRAFTS, 0L));
        // card waits until the Drafts tab's loader shows the title, then taps the card view that
        // encloses it.
        card(forms, AdvancedFormsFragment3.class, "Site Visit Report").performClick();
        host.settle();
        AdvancedFormActivity reopened = (AdvancedFormActivity) host.current();
        // Until.asyncTasksDone lets the reopened form finish loading its stored values before its
        // visible texts are read.
        Until.asyncTasksDone();
        assertTrue(DeviceHost.visibleTexts(reopened).contains("Shelf restocked"));
        // view mode shows the picked option's text, looked up from its stored id
        assertTrue(DeviceHost.visibleTexts(reopened).contains("Follow-up needed"));
        // The RoboMenu is filled by the activity's own onCreateOptionsMenu, so the Edit item's
        // visibility is the one the screen itself sets.
        Menu menu = new RoboMenu(reopened);
        reopened.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.editForm).isVisible());
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.editForm));
        host.settle();
        save((AdvancedFormActivity) host.current(), R.id.formSaveButton);
        assertEquals(answers, answers(draft.getLocalId()));
        // no longer a draft, the sync the save started sends it: the server's id, nothing left to send
        runSync();
        Form submitted = FormDao.getInstance(context).getFormForLocalId(draft.getLocalId());
        assertFalse(submitted.getDraft() || submitted.getDirty());
        assertNotNull(submitted.getRemoteId());
        // its values went up with it, and the server's answer keeps it the employee's own
        assertEquals(answers, serverAnswers("forms/data/fields", submitted.getRemoteId(), "fieldSpecId"));
        assertEquals(102L, (long) submitted.getFilledById());
        // the next sync brings its values back from the server: still one value a field
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        assertEquals(answers, answers(draft.getLocalId()));

        // submitted: listed with the synced form under All, no longer under Drafts
        forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        // texts waits until the title shows, then every exact match in the tab's visible texts is
        // counted; 2 means both forms are listed.
        assertEquals(2, texts(forms, AdvancedFormsFragment.class, "Site Visit Report").stream().filter("Site Visit Report"::equals).count());
        assertTrue(texts(forms, AdvancedFormsFragment3.class, "No draft forms.").contains("No draft forms."));
    }

    /**
     * A phone field is verified through the one-time password screen before the form is saved, and
     * the viewed form must show the number.
     */
    @Test
    public void aVerifiedPhoneNumberIsShownWhenTheSavedFormIsViewed() throws Exception {
        AdvancedFormActivity form = newForm();
        type(form, "Contact phone", "9876543210");
        // the number is verified by the one-time password the server texts to it
        input(form, "Contact phone").findViewWithTag("verify_button").performClick();
        host.settle();
        Activity verify = host.current();
        Until.asyncTasksDone();
        // The newest outbox entry is the text sent to the number; element 1 is taken as its body,
        // and its last four characters are typed as the code.
        String sms = server.outbox().get(server.outbox().size() - 1)[1];
        ((EditText) verify.findViewById(R.id.otp_edit_text)).setText(sms.substring(sms.length() - 4));
        verify.findViewById(R.id.verify_button).performClick();
        Until.asyncTasksDone();
        host.settle();
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        // the saved form opens for viewing with the number
        Activity viewed = host.current();
        Until.asyncTasksDone();
        // The message argument prints every visible text when the assertion fails, which makes a
        // missing value easy to see.
        assertTrue(DeviceHost.visibleTexts(viewed).toString(), DeviceHost.visibleTexts(viewed).contains("9876543210"));
    }

    @Test
    public void aFormOfAnUnsyncedCustomEntityCheckInSendsNoCheckInIdYet() throws Exception {
        // the custom entity check-in the form was filled in has no server id yet
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO custom_entity_check_in_check_out_locations (check_in_time) VALUES ('2024-01-16 10:00:00')");
        Form form = new Form();
        // MAX(_id) is the row just inserted, which has no remote id yet, so the form points at a
        // check-in the server does not know.
        form.setCustomEntityCheckInId(Long.valueOf(Provisioned.text(context, "SELECT MAX(_id) FROM custom_entity_check_in_check_out_locations")));
        FormDao.getInstance(context).saveForm(form, false, null);
        // toJson leaves the customEntityCheckInId key out altogether instead of sending the local
        // id in its place.
        assertFalse(FormDao.getInstance(context).getFormForLocalId(form.getLocalId()).toJson(context).has("customEntityCheckInId"));
    }

    @Test
    public void saveAndPrintSavesTheFormAndEndsAtThePrinterLicence() throws Exception {
        // a chosen Evolute printer (the spec's print template came with the sync)
        settings().setString("printerName", "RP-80");
        settings().setString("printerModel", "Evolute");
        AdvancedFormActivity form = newForm();
        // The save-and-print button of the save dialog saves the form as final and then continues
        // to the printer screen.
        save(form, R.id.formSaveAndPrint);
        // a new form takes its location first
        locatedAt(12.9716, 77.5946);
        // getDraft false shows this button saved a final form, not a draft.
        assertFalse(lastSaved().getDraft());
        assertTrue("the printer screen's refused licence", ShadowToast.showedToast("Library Not Activated"));
        // the printer screen, started after the saved form's view, is the one on top
        assertTrue(String.valueOf(host.current()), host.current() instanceof in.dorsanex.effortplus.EvolutePrintActivity);
    }

    @Test
    public void aFormSavedBeforeAFixGetsItsLocationRowFilledInTheBackground() throws Exception {
        EffortApplication.googleApiClient = null;
        // the application's own local receivers, registered again as a process starts after the test support dropped them
        RuntimeEnvironment.getApplication().onCreate();
        // the device kept an hour-old fix
        for (String provider : new String[]{"fused", "gps", "network"}) {
            // Each provider's stored value is built from two coordinates, 6.0 and a time 3600000
            // ms, one hour, before now.
            settings().setString("last_" + provider + "_location", "19.0760,72.8777,6.0," + (System.currentTimeMillis() - 3600000L));
        }
        AdvancedFormActivity form = newForm();
        save(form, R.id.formSaveButton);
        // no fix within the capture screen's 15 seconds: the form is saved, its location still to come
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.settle();
        long formId = lastSaved().getLocalId();
        // Waits for the track service thread so the form's location row exists before it is read.
        joinThreads("TrackServiceThread");
        host.settle();
        // Boolean.TRUE.equals treats a null finalized flag as not finalized, so the assertion
        // holds whether the row reports false or null.
        assertFalse(Boolean.TRUE.equals(LocationsDao.getInstance(context).getLatestLocationForPurpose(4, formId).isFinalized()));

        // the device's next fixes fill it; one within 10 s of the request is held back
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            // Each round first idles 11 s, past the 10 s hold-back; reading times advance 11000 ms
            // a round, 0 then 11000, so the two readings differ in time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(12.9716);
            fix.setLongitude(77.5946);
            fix.setAccuracy(6f);
            fix.setTime(System.currentTimeMillis() + 11000L * i);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            host.settle();
        }
        CheckInLocation row = LocationsDao.getInstance(context).getLatestLocationForPurpose(4, formId);
        // A 1e-9 tolerance means the row must hold the simulated latitude itself, not an older
        // stored one.
        assertEquals(12.9716, row.toLocation().getLatitude(), 1e-9);
        assertTrue(row.isFinalized());
    }

    /**
     * Adds two Items rows to a draft, checks they are stored and shown when reopened, then that
     * the server gets them and a resync does not duplicate them.
     */
    @Test
    public void aSectionRowAddedToAFormIsStoredWithItsValues() throws Exception {
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        assertNotNull(findText(form.getWindow().getDecorView(), "Items", null));
        type(form, "Quantity", "4");
        type(form, "Unit price", "25.5");
        // Each add_button click appends one Items row; the first row's fields are the first found
        // by label, later rows are reached through typeLast.
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        type(form, "Item", "Bolts");
        type(form, "Count", "12");
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        typeLast(form, "Item", "Nuts");
        typeLast(form, "Count", "30");
        save(form, R.id.formSaveDraftButton);
        Form draft = lastSaved();
        // sectionAnswers joins instance:field=value with spaces, row 1 before row 2 and fields by
        // spec id within a row.
        String rows = "1:21011=Bolts 1:21012=12 2:21011=Nuts 2:21012=30";
        assertEquals(rows, sectionAnswers(draft.getLocalId()));

        // the draft reopens with its rows; Edit, then save it as a final form
        forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.DRAFTS, 0L));
        card(forms, AdvancedFormsFragment3.class, "Site Visit Report").performClick();
        host.settle();
        AdvancedFormActivity reopened = (AdvancedFormActivity) host.current();
        Until.asyncTasksDone();
        assertTrue(DeviceHost.visibleTexts(reopened).toString(), DeviceHost.visibleTexts(reopened).containsAll(Arrays.asList("Bolts", "12", "Nuts", "30")));
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.editForm));
        host.settle();
        save((AdvancedFormActivity) host.current(), R.id.formSaveButton);
        runSync();
        Form submitted = FormDao.getInstance(context).getFormForLocalId(draft.getLocalId());
        assertFalse(submitted.getDraft() || submitted.getDirty());
        assertEquals(rows, sectionAnswers(draft.getLocalId()));
        // the server holds the rows; values it sends again stay one a field (of a row) on the device
        assertEquals("{21011=Bolts|Nuts, 21012=12|30}", serverAnswers("forms/data/sectionFields", submitted.getRemoteId(), "fieldSpecId"));
        // Both change calls mark the form's section and page records so the next sync delivers
        // them to the device again.
        server.change("forms/data/sectionFields", "remoteFormId", "" + submitted.getRemoteId());
        server.change("forms/data/fields", "remoteFormId", "" + submitted.getRemoteId());
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        assertEquals(rows, sectionAnswers(draft.getLocalId()));
        // Only 2011, 2012 and 2013 are stored here: this form had just Quantity, Unit price and
        // the computed Amount filled.
        assertEquals("{2011=4, 2012=25.5, 2013=102}", answers(draft.getLocalId()));
    }

    /** A form's section values, instance:field=value in order. */
    private String sectionAnswers(long localFormId) {
        // The inner ORDER BY fixes the row order group_concat reads; with no section values the
        // result is null.
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT group_concat(section_instance_id || ':' || field_spec_id || '=' || remote_value, ' ')"
                + " FROM (SELECT * FROM section_fields WHERE local_form_id = ? ORDER BY section_instance_id, field_spec_id)", new String[]{"" + localFormId})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Form 301, synced from the server, opens through its workflow screen with its values, and its
     * spec's template makes Print form visible.
     */
    @Test
    public void theServersFormShowsItsValuesAndCanBePrinted() throws Exception {
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        // form 301 is my request pending approval: its workflow screen opens it
        ((TabLayout) forms.findViewById(R.id.tabs)).getTabAt(2).select();
        host.settle();
        card(forms, AdvancedFormsFragment2.class, "Site Visit Report").performClick();
        host.settle();
        DeviceHost.tap(host.current(), "View form");
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        Until.asyncTasksDone();
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).containsAll(Arrays.asList("4", "Shelf restocked")));
        Menu menu = new RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        // its spec's print template came with the sync
        assertTrue(menu.findItem(R.id.printForm).isVisible());
    }

    @Test
    public void anAudioFieldKeepsTheRecordingAsItsValue() throws Exception {
        // The sync answer adds field spec 2017 to spec 201 at display order 8, so the new form
        // opened next shows it.
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("fieldSpecId", 2017)
                .put("uniqueId", "2017").put("formSpecId", 201).put("fieldLabel", "Voice note").put("fieldSelector", "F7")
                .put("fieldType", 22).put("displayOrder", 8).put("pageId", 1).put("visible", 1).put("editable", 1))));
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        input(form, "Voice note").findViewWithTag("capture_button").performClick();
        host.settle();
        // the recorder covers the form, writes into the file the field named; stop hands it back
        AudioCaptureActivity recorder = (AudioCaptureActivity) host.current();
        // The same button is clicked twice: the first click starts the recording, the second stops
        // it.
        recorder.findViewById(R.id.audio_capture_button).performClick();
        recorder.findViewById(R.id.audio_capture_button).performClick();
        assertTrue(recorder.isFinishing());
        host.settle();
        // The play button appearing shows the form took back the recorded file.
        assertEquals(View.VISIBLE, input(form, "Voice note").findViewWithTag("play_button").getVisibility());
        save(form, R.id.formSaveDraftButton);
        // lastSaved finds the draft, as its query excludes only temporary forms and
        // server-numbered ones below 100000.
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT local_media_path FROM form_files WHERE field_spec_id = 2017 AND local_form_id = ?",
                new String[]{"" + lastSaved().getLocalId()})) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0), c.getString(0).endsWith(".amr") && new File(c.getString(0)).exists());
        }
    }

    @Test
    public void aDrawnSignatureIsSavedIntoItsField() throws Exception {
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("fieldSpecId", 2018)
                .put("uniqueId", "2018").put("formSpecId", 201).put("fieldLabel", "Customer signature").put("fieldSelector", "F8")
                .put("fieldType", 13).put("displayOrder", 9).put("pageId", 1).put("visible", 1).put("editable", 1))));
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        // sign opens the pad from the field, draws a stroke and saves, leaving the signature on
        // the form.
        sign(form, "Customer signature");
        type(form, "Quantity", "4");
        type(form, "Unit price", "25.5");
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT local_media_path FROM form_files WHERE field_spec_id = 2018 AND local_form_id = ?",
                new String[]{"" + formId})) {
            assertTrue(c.moveToFirst());
            // A non-empty .png file shows the stroke was written out, not only a path recorded.
            assertTrue(c.getString(0), c.getString(0).endsWith(".png") && new File(c.getString(0)).length() > 0);
        }
        // the sync sends the form, then the finalized file goes up: the server's media id is kept with it
        runSync();
        long mediaId;
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT file_edit_finalized, media_id FROM form_files WHERE local_form_id = ?", new String[]{"" + formId})) {
            assertTrue(c.moveToFirst());
            // file_edit_finalized is stored as the text true, and media_id is set once the upload
            // answer arrives.
            assertEquals("true", c.getString(0));
            assertFalse("uploaded", c.isNull(1));
            mediaId = c.getLong(1);
        }
        // leaving the form screens, the next sync sends the form again naming the file: the server's signature field holds its media id
        host.current().onBackPressed();
        host.settle();
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        String held = serverAnswers("forms/data/fields", FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId(), "fieldSpecId");
        // contains, not equals, since the page fields also hold Quantity, Unit price and Amount.
        assertTrue(held, held.contains("2018=" + mediaId));
        // reopened, it shows the signature; without its file on the device (as on a colleague's), it downloads it
        assertEquals(View.VISIBLE, input(opened(formId), "Customer signature").findViewWithTag("image_view").getVisibility());
        host.current().finish();
        // Clearing every local path in form_files makes the form look as if its file was never on
        // this device, so opening it offers a download.
        CacheManager.getInstance(context).getCacheAlternate().execSql("UPDATE form_files SET local_media_path = NULL");
        Activity open = opened(formId);
        input(open, "Customer signature").findViewWithTag("download_button").performClick();
        host.settle();
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT local_media_path FROM form_files WHERE local_form_id = ?", new String[]{"" + formId})) {
            assertTrue(c.moveToFirst());
            // String.valueOf keeps the failure message readable when the path is still null.
            assertTrue(String.valueOf(c.getString(0)), c.getString(0) != null && new File(c.getString(0)).length() > 0);
        }
        // the open form (no customer's) shows it once the download ends
        assertEquals(View.VISIBLE, input(open, "Customer signature").findViewWithTag("image_view").getVisibility());
    }

    /**
     * A form synced from the server whose signature lives only on the server is downloaded once
     * over a slowed file answer, and the open form shows it.
     */
    @Test
    public void aColleaguesFormFileOverASlowLinkIsAskedForOnceAndLands() throws Exception {
        // Asha's form 302 names a signature the server holds (media 900001), 400 KB: a slow link brings its first answer in some 2.5 s
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("fieldSpecId", 2018)
                .put("uniqueId", "2018").put("formSpecId", 201).put("fieldLabel", "Customer signature").put("fieldSelector", "F8")
                .put("fieldType", 13).put("displayOrder", 9).put("pageId", 1).put("visible", 1).put("editable", 1))));
        // A page record for form 302 naming media 900001 is added to the server's records; the two
        // change calls mark it and form 302 so the next sync delivers both.
        server.records("forms/data/fields").put(new JSONObject().put("fieldId", 3023).put("remoteFormId", 302).put("fieldSpecId", 2018).put("value", "900001").put("remoteValue", "900001"));
        server.change("forms/data/fields", "fieldId", "3023");
        server.change("forms/data/added", "formId", "302");
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        server.holdMedia(900001L, new byte[400 * 1024], "image/png", "sign.png");
        server.slowFiles(1);
        long formId = Long.parseLong(Provisioned.text(context, "SELECT _id FROM forms WHERE remote_id = 302"));
        Activity open = opened(formId);
        input(open, "Customer signature").findViewWithTag("download_button").performClick();
        host.settle();
        // asked for once, it lands and shows
        assertEquals(Arrays.asList(900001L), server.received("mediaGets"));
        // 400 * 1024 is 409600 bytes, so the whole file landed.
        assertEquals(400 * 1024, new File(Provisioned.text(context, "SELECT local_media_path FROM form_files WHERE media_id = 900001")).length());
        assertEquals(View.VISIBLE, input(open, "Customer signature").findViewWithTag("image_view").getVisibility());
    }

    @Test
    public void aSignatureInASectionRowGoesUpWithItsMediaIdAndShowsWhenReopened() throws Exception {
        // itemSignature adds the Items section's signature field before the new form is built.
        Provisioned.sync(context, itemSignature());
        // the camera is allowed already (a section field's own permission request is not answered to it)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdvancedFormActivity form = newForm();
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        type(form, "Item", "Box");
        sign(form, "Item signature");
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        // The first sync sends the form; after leaving the screens, a second sync sends it again
        // naming the row's uploaded file.
        runSync();
        host.current().onBackPressed();
        host.settle();
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        // the row's file went up, and the form's section field names its media id on the server
        long mediaId;
        // The form has one row, so section_instance_id 1 is its only file.
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT media_id FROM section_files WHERE local_form_id = ? AND section_instance_id = 1", new String[]{"" + formId})) {
            assertTrue(c.moveToFirst());
            assertFalse("uploaded", c.isNull(0));
            mediaId = c.getLong(0);
        }
        String held = serverAnswers("forms/data/sectionFields", FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId(), "fieldSpecId");
        assertTrue(held, held.contains("21013=" + mediaId));
        assertEquals(View.VISIBLE, input(opened(formId), "Item signature").findViewWithTag("image_view").getVisibility());
    }

    @Test
    public void deletingALaterRowsSignatureKeepsTheEarlierRowsFileOnTheDeviceAndServer() throws Exception {
        Provisioned.sync(context, itemSignature());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdvancedFormActivity form = newForm();
        // Two rows, Box then Crate, each filled and signed in its newest row through typeLast and
        // lastInput.
        for (String item : new String[]{"Box", "Crate"}) {
            form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
            host.settle();
            typeLast(form, "Item", item);
            sign(lastInput(form, "Item signature"));
        }
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        runSync();
        // Edit form, DELETE on Crate's signature, Save: Box keeps its file, and the next sync names it on the server
        opened(formId).onOptionsItemSelected(new RoboMenuItem(R.id.editForm));
        host.settle();
        AdvancedFormActivity edit = (AdvancedFormActivity) host.current();
        // lastInput picks the last row's field, which is Crate's signature.
        lastInput(edit, "Item signature").findViewWithTag("delete_button").performClick();
        host.settle();
        save(edit, R.id.formSaveButton);
        runSync();
        String mediaId = Provisioned.text(context, "SELECT group_concat(section_instance_id || ':' || media_id) FROM section_files WHERE local_form_id = " + formId);
        // group_concat over one row has no comma, so a value starting 1: with no comma means only
        // row 1, Box, still has a file.
        assertTrue(mediaId, mediaId != null && mediaId.startsWith("1:") && !mediaId.contains(","));
        String held = serverAnswers("forms/data/sectionFields", FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId(), "fieldSpecId");
        // Both rows' item values stay; 21013 names only row 1's media id, since Crate's signature
        // was deleted.
        assertEquals("{21011=Box|Crate, 21013=" + mediaId.substring(2) + "}", held);
    }

    @Test
    public void aColleaguesFormComesWithItsSectionRowsAndTheRowsSignature() throws Exception {
        // Asha's form 305 with an Items row: Bolt, signed (media 900002); in the sync answer
        Provisioned.sync(context, itemSignature().put("forms", colleaguesForm(305)));
        long formId = FormDao.getInstance(context).getFormForRemoteId(305L).getLocalId();
        Activity form = opened(formId);
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).contains("Bolt"));
        // the row's file, kept under its section instance, is offered for download; once it lands the open form shows it
        assertEquals(View.VISIBLE, input(form, "Item signature").findViewWithTag("download_button").getVisibility());
        server.holdMedia(900002L, new byte[1024], "image/png", "sign.png");
        input(form, "Item signature").findViewWithTag("download_button").performClick();
        host.settle();
        // The file is found by media id in section_files, where the row's file is kept; 1024 bytes
        // is the whole file.
        assertEquals(1024, new File(Provisioned.text(context, "SELECT local_media_path FROM section_files WHERE media_id = 900002")).length());
        assertEquals(View.VISIBLE, input(form, "Item signature").findViewWithTag("image_view").getVisibility());
        // Once downloaded, the download button is gone and the image is shown in its place.
        assertEquals(View.GONE, input(form, "Item signature").findViewWithTag("download_button").getVisibility());
        // form 306, fetched from the server when opened by its id
        JSONObject fetched = colleaguesForm(306).getJSONObject("data");
        // Form 306's added record and its two section records are placed in the server's records
        // so FetchFormActivity can fetch the form by id.
        server.records("forms/data/added").put(fetched.getJSONArray("added").get(0));
        for (int i = 0; i < 2; i++) server.records("forms/data/sectionFields").put(fetched.getJSONArray("sectionFields").get(i));
        host.launch(FetchFormActivity.class, FetchFormActivity.newIntent(context, 306L));
        Until.asyncTasksDone();
        host.settle();
        // After the fetch, FetchFormActivity hands over to the form screen, which is now on top.
        assertEquals(AdvancedFormActivity.class, host.current().getClass());
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).contains("Bolt"));
    }

    @Test
    public void aColleaguesFieldsNamingCustomersOfTheSameAnswerShowTheCustomers() throws Exception {
        // one answer brings the Site customer page field, the Items section's Row customer (type 7), customers 504 and 505
        // and Asha's 305 whose page field names 505 and whose row names 504
        JSONObject colleagues = colleaguesForm(305, "505", "504");
        // Both new customers copy the first provisioned customer and change only their ids and
        // names.
        JSONObject customer = Provisioned.company().getJSONArray("customers").getJSONObject(0);
        // spec is copied through toString for every field, so the put calls on one copy leave the
        // others untouched.
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("fieldType", 7).put("visible", 1).put("editable", 1);
        Provisioned.sync(context, new JSONObject()
                .put("fieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Site customer").put("fieldSelector", "F8").put("displayOrder", 9).put("pageId", 1)))
                .put("sectionFieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("sectionFieldSpecId", 21019).put("sectionSpecId", 2101)
                        .put("uniqueId", "21019").put("fieldLabel", "Row customer").put("fieldSelector", "S9").put("displayOrder", 9)))
                .put("customers", new JSONArray().put(new JSONObject(customer.toString()).put("id", 504).put("customerId", 504).put("name", "Harbour Foods"))
                        .put(new JSONObject(customer.toString()).put("id", 505).put("customerId", 505).put("name", "Quay Stores")))
                .put("forms", colleagues));
        Activity form = opened(FormDao.getInstance(context).getFormForRemoteId(305L).getLocalId());
        // Each name can only come from the customers delivered in the same sync answer as the
        // form.
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).containsAll(Arrays.asList("Harbour Foods", "Quay Stores")));
    }

    @Test
    public void aSectionRowsMachineGoesUpByItsServerIdAndStaysNamedAfterTheAnswer() throws Exception {
        itemMachine();
        AdvancedFormActivity form = newForm();
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        type(form, "Item", "Bolt");
        // the only machine is the row's pick already
        assertTrue(DeviceHost.visibleTexts(form).contains("SN-2002"));
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        runSync();
        // the server's row names the machine by its server id; after the answer the device's row keeps the local id
        String held = serverAnswers("forms/data/sectionFields", FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId(), "fieldSpecId");
        assertTrue(held, held.contains("21014=7103"));
        // local_value keeps 8103, the machine's local id, while the server got 7103; itemMachine
        // sets up both ids.
        assertEquals("8103", Provisioned.text(context, "SELECT local_value FROM section_fields WHERE field_spec_id = 21014 AND local_form_id = " + formId));
        Activity own = opened(formId);
        assertTrue(DeviceHost.visibleTexts(own).toString(), DeviceHost.visibleTexts(own).contains("SN-2002"));
        // a colleague's form whose row names the machine (by its server id) shows it
        JSONObject colleagues = colleaguesForm(305);
        // This extra row record names the machine by server id 7103, which the device must map to
        // its local entity to show SN-2002.
        colleagues.getJSONObject("data").getJSONArray("sectionFields").put(new JSONObject().put("remoteFormId", 305).put("sectionSpecId", 2101)
                .put("sectionInstanceId", 1).put("fieldSpecId", 21014).put("remoteValue", "7103"));
        Provisioned.sync(context, new JSONObject().put("forms", colleagues));
        Activity colleague = opened(FormDao.getInstance(context).getFormForRemoteId(305L).getLocalId());
        assertTrue(DeviceHost.visibleTexts(colleague).toString(), DeviceHost.visibleTexts(colleague).contains("SN-2002"));
        // one whose row names no machine is shown without one
        Provisioned.sync(context, new JSONObject().put("forms", colleaguesForm(306)));
        Activity none = opened(FormDao.getInstance(context).getFormForRemoteId(306L).getLocalId());
        // Form 306 has no machine record, so SN-2002 must not appear.
        assertFalse(DeviceHost.visibleTexts(none).toString(), DeviceHost.visibleTexts(none).contains("SN-2002"));
    }

    @Test
    public void customersAndEmployeesPickedInAFormGoUpByTheirServerIdsAndStayAfterTheAnswer() throws Exception {
        // page fields Site customer and Customers visited (a list), and the Items rows' Row customer and Engineer
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("fieldType", 7).put("visible", 1).put("editable", 1);
        Provisioned.sync(context, new JSONObject()
                .put("fieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Site customer").put("fieldSelector", "F8").put("displayOrder", 9).put("pageId", 1))
                        .put(new JSONObject(spec.toString()).put("fieldSpecId", 2044).put("uniqueId", "2044").put("fieldLabel", "Customers visited").put("fieldSelector", "F14").put("fieldType", 30).put("displayOrder", 10).put("pageId", 1)))
                .put("sectionFieldSpecs", new JSONArray()
                        .put(new JSONObject(spec.toString()).put("sectionFieldSpecId", 21019).put("sectionSpecId", 2101).put("uniqueId", "21019").put("fieldLabel", "Row customer").put("fieldSelector", "S9").put("displayOrder", 9))
                        .put(new JSONObject(spec.toString()).put("sectionFieldSpecId", 21020).put("sectionSpecId", 2101).put("uniqueId", "21020").put("fieldLabel", "Engineer").put("fieldSelector", "S10").put("fieldType", 15).put("displayOrder", 10))));
        AdvancedFormActivity form = newForm();
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        type(form, "Item", "Clamp");
        // (the row is shown above the page field)
        for (String[] pick : new String[][]{{"Pick a customer", "Hilltop Mart"}, {"Pick a customer", "Green Leaf Stores"}, {"Pick an employee", "Ravi Kumar"}, {"Pick customers", "Lakeside Traders"}}) {
            DeviceHost.tap(form, pick[0]);
            host.settle();
            DeviceHost.tap(host.current(), pick[1]);
            host.settle();
        }
        DeviceHost.tap(host.current(), "pickDoneButton");
        host.settle();
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        runSync();
        // the server holds them by their server ids; after the answer the reopened form still shows them
        long remoteId = FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId();
        String page = serverAnswers("forms/data/fields", remoteId, "fieldSpecId");
        // The server holds ids for the picks, not their names; the expected ids are those the
        // provisioned customers and employee have on the server.
        assertTrue(page, page.contains("2018=501") && page.contains("2044=502"));
        String held = serverAnswers("forms/data/sectionFields", remoteId, "fieldSpecId");
        assertTrue(held, held.contains("21019=503") && held.contains("21020=102"));
        Activity own = opened(formId);
        assertTrue(DeviceHost.visibleTexts(own).toString(), DeviceHost.visibleTexts(own).containsAll(Arrays.asList("Green Leaf Stores", "Hilltop Mart", "Ravi Kumar", "Lakeside Traders")));
    }

    @Test
    public void customEntitiesPickedOnThePageAndInARowGoUpByTheirServerIdsAndAreShownByTheirTitles() throws Exception {
        // page field Site entity and the Items rows' Row entity (type 32); one answer brings custom entities 901 (form 302,
        // Install display rack) and 902 (form 303, Install cold shelf) and Asha's 305 naming 902 on the page and 901 in its row
        JSONObject colleagues = colleaguesForm(305, "902", "901");
        // fieldTypeExtraCustomEntity 91 ties both fields to entity spec 91, the spec of the two
        // entities added below.
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("fieldType", 32).put("fieldTypeExtraCustomEntity", "91").put("visible", 1).put("editable", 1).put("displayOrder", 9);
        JSONObject entity = new JSONObject().put("customEntitySpecId", 91).put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00");
        Provisioned.sync(context, new JSONObject()
                .put("fieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Site entity").put("fieldSelector", "F8").put("pageId", 1)))
                .put("sectionFieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("sectionFieldSpecId", 21019).put("sectionSpecId", 2101).put("uniqueId", "21019").put("fieldLabel", "Row entity").put("fieldSelector", "S9")))
                .put("customEntities", new JSONArray().put(new JSONObject(entity.toString()).put("customEntityId", 901).put("formId", 302))
                        .put(new JSONObject(entity.toString()).put("customEntityId", 902).put("formId", 303)))
                .put("forms", colleagues));
        // The entity records carry no title, so the expected titles come through the forms 302 and
        // 303 the entities point at.
        List<String> titles = Arrays.asList("Install cold shelf", "Install display rack");
        Activity colleague = opened(FormDao.getInstance(context).getFormForRemoteId(305L).getLocalId());
        assertTrue(DeviceHost.visibleTexts(colleague).toString(), DeviceHost.visibleTexts(colleague).containsAll(titles));
        AdvancedFormActivity form = newForm();
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        type(form, "Item", "Washer");
        // (the row is shown above the page field)
        for (String pick : new String[]{"Remarks: Install display rack", "Remarks: Install cold shelf"}) {
            DeviceHost.tap(form, "Pick a custom entity");
            host.settle();
            DeviceHost.tap(host.current(), pick);
            host.settle();
        }
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).containsAll(titles));
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        runSync();
        // the server holds them by their server ids; after the answer the reopened form still shows them
        long remoteId = FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId();
        assertTrue(serverAnswers("forms/data/fields", remoteId, "fieldSpecId").contains("2018=902"));
        // The row field holds 901 and the page field 902, matching the picks made in that order.
        assertTrue(serverAnswers("forms/data/sectionFields", remoteId, "fieldSpecId").contains("21019=901"));
        Activity own = opened(formId);
        assertTrue(DeviceHost.visibleTexts(own).toString(), DeviceHost.visibleTexts(own).containsAll(titles));
    }

    @Test
    public void aFormPickedOnANewFormGoesUpByItsServerIdAndIsShownWhenReopened() throws Exception {
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("fieldSpecId", 2018).put("uniqueId", "2018")
                .put("formSpecId", 201).put("fieldLabel", "Related visit").put("fieldSelector", "F8").put("fieldType", 25).put("fieldTypeExtraForm", "201")
                .put("displayOrder", 9).put("pageId", 1).put("visible", 1).put("editable", 1))));
        AdvancedFormActivity form = newForm();
        // the picker lists the spec's forms; Ravi's 301 is picked and shown by its identifier
        DeviceHost.tap(form, "Pick Related visit");
        host.settle();
        DeviceHost.tap(host.current(), "Ravi Kumar");
        host.settle();
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).contains("Shelf restocked"));
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formId = lastSaved().getLocalId();
        runSync();
        // the server holds it by its server id, and the reopened form shows it
        assertTrue(serverAnswers("forms/data/fields", FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId(), "fieldSpecId").contains("2018=301"));
        assertTrue(DeviceHost.visibleTexts(opened(formId)).contains("Shelf restocked"));
    }

    @Test
    public void aLocationCanBeTypedOrPickedUnlessItsSpecAsksForPickingOnly() throws Exception {
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("fieldType", 18).put("pageId", 1).put("visible", 1).put("editable", 1);
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray()
                .put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Site location").put("fieldSelector", "F8").put("displayOrder", 9))
                .put(new JSONObject(spec.toString()).put("fieldSpecId", 2019).put("uniqueId", "2019").put("fieldLabel", "Gate location").put("fieldSelector", "F9").put("displayOrder", 10)
                        .put("locationPickCondition", 1))));
        AdvancedFormActivity form = newForm();
        for (String[] field : new String[][]{{"Site location", "true"}, {"Gate location", "false"}}) {
            // Two getParent calls climb from the label to the field's container, which holds the
            // phone_field and pick_button views.
            ViewGroup location = (ViewGroup) findText(form.getWindow().getDecorView(), field[0], "label").getParent().getParent();
            assertEquals(field[0], Boolean.parseBoolean(field[1]), location.findViewWithTag("phone_field").isEnabled());
            // The pick button stays enabled on both fields, whichever condition their spec sets.
            assertTrue(field[0], location.findViewWithTag("pick_button").isEnabled());
        }
    }

    @Test
    public void aPickedFormsEmployeeIsReadOnlyWhenTheirWholeIdIsAmongTheUsers() throws Exception {
        // page fields Inspector, Related visit (a Site Visit Report) and Visit inspector (its Inspector); Asha's 305 names Asha (101)
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("pageId", 1).put("barcodeField", false).put("visible", 1).put("editable", 1);
        JSONObject colleagues = colleaguesForm(305);
        colleagues.getJSONObject("data").put("fields", new JSONArray().put(new JSONObject().put("remoteFormId", 305).put("fieldSpecId", 2018).put("remoteValue", "101")));
        Provisioned.sync(context, new JSONObject().put("forms", colleagues).put("fieldSpecs", new JSONArray()
                .put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Inspector").put("fieldSelector", "F8").put("fieldType", 15).put("displayOrder", 9))
                .put(new JSONObject(spec.toString()).put("fieldSpecId", 2043).put("uniqueId", "2043").put("fieldLabel", "Related visit").put("fieldSelector", "F10").put("fieldType", 25).put("fieldTypeExtraForm", "201").put("displayOrder", 10))
                .put(new JSONObject(spec.toString()).put("fieldSpecId", 2045).put("uniqueId", "2045").put("fieldLabel", "Visit inspector").put("fieldSelector", "F11").put("fieldType", 1).put("computedField", true).put("formula", "F10_F8").put("displayOrder", 11))));
        AdvancedFormActivity form = newForm();
        FormItem related = FormItem.findBySelector(form.getDatabase(), "F10", null);
        // The Related visit item is set directly in the form's database to form 305's local id,
        // bypassing the picker.
        related.setLocalValue("" + FormDao.getInstance(context).getFormForRemoteId(305L).getLocalId());
        related.insert(form.getDatabase());
        FormItem inspector = FormItem.findBySelector(form.getDatabase(), "F11", null);
        // employeeUnderId is a comma list; with 101 in it the formula reads a value.
        SettingsCache.getInstance(context).setString("employeeUnderId", "101,102");
        assertNotNull(inspector.getFormulaValues(form).get("F10_F8"));
        // 101 is only part of 1010, so Asha is not among the user's employees
        SettingsCache.getInstance(context).setString("employeeUnderId", "1010,102");
        assertNull(inspector.getFormulaValues(form).get("F10_F8"));
        // nor does a formula take a field naming her
        FieldValue asha = new FieldValue();
        asha.setValue("" + EmployeeRepository.getInstance(context).getRowIdByEmpId(101L));
        ViewField field = new ViewField();
        field.setItVisibleByCriteria(true);
        field.setFieldSpecId(2018L);
        HashMap<String, Object> values = new HashMap<>();
        // applyFieldValue is given field F8 holding the employee's row id, with the list still
        // 1010,102 from above.
        FormEvaluator.applyFieldValue(field, FieldSpecStore.getInstance(context).getSpec(2018L), "F8", asha, values, context);
        assertFalse(values.containsKey("F8"));
    }

    @Test
    public void aCustomerAddedOnTheDeviceAndPickedInAFormIsOnTheServersFormAfterTheSyncs() throws Exception {
        JSONObject spec = new JSONObject().put("formSpecId", 201).put("fieldType", 7).put("visible", 1).put("editable", 1).put("displayOrder", 9);
        Provisioned.sync(context, new JSONObject()
                .put("fieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("fieldSpecId", 2018).put("uniqueId", "2018").put("fieldLabel", "Site customer").put("fieldSelector", "F8").put("pageId", 1)))
                .put("sectionFieldSpecs", new JSONArray().put(new JSONObject(spec.toString()).put("sectionFieldSpecId", 21019).put("sectionSpecId", 2101).put("uniqueId", "21019").put("fieldLabel", "Row customer").put("fieldSelector", "S9"))));
        // row is true, so an Items row is added first; the two tap pairs then pick the new
        // customer for the row's and the page's customer fields.
        long formId = newCustomerPickedAndSynced(null, true, "Pick a customer", "Sunrise Mart", "Pick a customer", "Sunrise Mart");
        // remote_id is read after the syncs, once the server has numbered the new customer.
        String customerId = Provisioned.text(context, "SELECT remote_id FROM customers WHERE name = 'Sunrise Mart'");
        long remoteId = FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId();
        assertTrue(serverAnswers("forms/data/fields", remoteId, "fieldSpecId").contains("2018=" + customerId));
        assertTrue(serverAnswers("forms/data/sectionFields", remoteId, "fieldSpecId").contains("21019=" + customerId));
        List<String> shown = DeviceHost.visibleTexts(opened(formId));
        // Exactly two: one for the page field and one for the row.
        assertEquals(shown.toString(), 2, shown.stream().filter("Sunrise Mart"::equals).count());
    }

    @Test
    public void aCustomerAddedOnTheDeviceAndPickedInACustomerListWaitsForItsServerId() throws Exception {
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 201).put("fieldSpecId", 2044).put("uniqueId", "2044")
                .put("fieldLabel", "Customers visited").put("fieldSelector", "F8").put("fieldType", 30).put("displayOrder", 9).put("pageId", 1).put("visible", 1).put("editable", 1))));
        // pickDoneButton closes the multi-pick list after the new customer is chosen.
        long formId = newCustomerPickedAndSynced(null, false, "Pick customers", "Sunrise Mart", "pickDoneButton");
        String customerId = Provisioned.text(context, "SELECT remote_id FROM customers WHERE name = 'Sunrise Mart'");
        long remoteId = FormDao.getInstance(context).getFormForLocalId(formId).getRemoteId();
        assertTrue(serverAnswers("forms/data/fields", remoteId, "fieldSpecId").contains("2044=" + customerId));
    }

    @Test
    public void anEditedFormNamingACustomerNotYetOnTheServerWaitsForItsServerId() throws Exception {
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 201).put("fieldSpecId", 2018).put("uniqueId", "2018")
                .put("fieldLabel", "Site customer").put("fieldSelector", "F8").put("fieldType", 7).put("displayOrder", 9).put("pageId", 1).put("visible", 1).put("editable", 1))));
        // Ravi's 301, on the server, is edited to name Sunrise Mart before the customer reaches the server
        newCustomerPickedAndSynced(FormDao.getInstance(context).getFormForRemoteId(301L).getLocalId(), false, "Pick a customer", "Sunrise Mart");
        String customerId = Provisioned.text(context, "SELECT remote_id FROM customers WHERE name = 'Sunrise Mart'");
        // Form 301 keeps its server id, so the server's own record for 301 is checked directly.
        assertTrue(serverAnswers("forms/data/fields", 301L, "fieldSpecId").contains("2018=" + customerId));
    }

    /** The customer form's list field (no formula) reloads the form from its record; the form has no suggested-hint field. */
    @Test
    public void aNewCustomersFormReloadingListFieldIsPicked() throws Exception {
        // Form spec 802 is written straight into form_specs so the sync below can attach field
        // 8021 and its option Gold to it.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT OR REPLACE INTO form_specs (_id, title, withdrawn, visible, purpose, is_system_defined) VALUES (802, 'Customer details', 'false', 1, 4, 1)", new Object[0]);
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 802).put("fieldSpecId", 8021).put("uniqueId", "8021")
                .put("fieldLabel", "Grade").put("fieldSelector", "F1").put("fieldType", 5).put("displayOrder", 1).put("pageId", 1).put("required", false).put("visible", 1).put("editable", 1)
                .put("visibleForCreation", true).put("skeletonFormFieldSpecId", 108)))
                .put("fieldValueSpecs", new JSONArray().put(new JSONObject().put("valueId", 80211).put("fieldSpecId", 8021).put("value", "Gold"))));
        Activity list = host.launch(in.dorsanex.effortplus.CustomersActivity.class, new Intent(context, in.dorsanex.effortplus.CustomersActivity.class));
        // The add customer menu item on the customers list opens the customer form.
        shadowOf(list).clickMenuItem(R.id.addCustomer);
        host.settle();
        // find gives the first Spinner inside the edit container, the Grade field.
        Spinner grade = (Spinner) find(host.current().findViewById(R.id.formFragmentEditContainer), Spinner.class);
        grade.setSelection(indexOf(grade, "Gold"));
        host.settle();
        assertEquals("Gold", String.valueOf(grade.getSelectedItem()));
    }

    @Test
    public void aFormWhoseRowsPickAFormNotYetOnTheServerAndOneThatIsWaitsForTheFirst() throws Exception {
        Provisioned.sync(context, new JSONObject().put("sectionFieldSpecs", new JSONArray().put(new JSONObject().put("sectionFieldSpecId", 21022).put("sectionSpecId", 2101)
                .put("uniqueId", "21022").put("formSpecId", 201).put("fieldLabel", "Ref visit").put("fieldSelector", "S12").put("fieldType", 25).put("fieldTypeExtraForm", "201")
                .put("displayOrder", 12).put("visible", 1).put("editable", 1))));
        // out of coverage: form A, then form B whose row 1 picks A and row 2 Ravi's 301 (on the server)
        String token = server.employee("102").getString("effortToken");
        server.stop();
        AdvancedFormActivity form = newForm();
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        long formA = lastSaved().getLocalId();
        runSync();
        form = newForm();
        for (long picked : new long[]{formA, FormDao.getInstance(context).getFormForRemoteId(301L).getLocalId()}) {
            form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
            host.settle();
            DeviceHost.tap(form, "Pick Ref visit");
            host.settle();
            // both are Ravi's: the picker's row of that form
            ListView list = (ListView) host.current().findViewById(android.R.id.list);
            // getItemIdAtPosition is compared with the form's local id, so only that form's row is
            // clicked.
            for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == picked) list.performItemClick(null, i, picked);
            host.settle();
        }
        save(form, R.id.formSaveButton);
        long formB = lastSaved().getLocalId();
        host.current().onBackPressed();
        runSync();
        // back in coverage, Sync: B goes up after A, with A's server id in row 1
        server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", token);
        in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        long remoteA = FormDao.getInstance(context).getFormForLocalId(formA).getRemoteId();
        // Row 1 names form A by its new server id and row 2 names 301, joined with | in record
        // order.
        assertEquals("{21022=" + remoteA + "|301}", serverAnswers("forms/data/sectionFields", FormDao.getInstance(context).getFormForLocalId(formB).getRemoteId(), "fieldSpecId"));
    }

    @Test
    public void aSavedFormPrintsItsRowsMachineAsShown() throws Exception {
        itemMachine();
        // The template prints the S4 value, the Item machine selector, so printing shows what the
        // row's machine resolves to.
        CacheManager.getInstance(context).getCacheAlternate().execSql("UPDATE form_specs SET print_template = ? WHERE unique_id = ?", new Object[]{"<section>\nMachine|<S4>\n</section>", "201"});
        settings().setString("printerName", "RP-80");
        settings().setString("printerModel", "Evolute");
        AdvancedFormActivity form = newForm();
        form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        save(form, R.id.formSaveButton);
        locatedAt(12.9716, 77.5946);
        // the reopened form shows the row's machine, and Print form prints it
        Activity own = opened(lastSaved().getLocalId());
        assertTrue(DeviceHost.visibleTexts(own).toString(), DeviceHost.visibleTexts(own).contains("SN-2002"));
        own.onOptionsItemSelected(new RoboMenuItem(R.id.printForm));
        host.settle();
        // The print screen gets the printed text as the content byte array of its intent.
        String printed = new String(host.current().getIntent().getByteArrayExtra("content"));
        assertTrue(printed, printed.contains("SN-2002"));
    }

    /** The Items section's Item machine (type 14 on machines); machine SN-2002 has local id 8103, server id 7103. */
    private void itemMachine() throws Exception {
        Provisioned.sync(context, new JSONObject().put("sectionFieldSpecs", new JSONArray().put(new JSONObject().put("sectionFieldSpecId", 21014)
                .put("sectionSpecId", 2101).put("uniqueId", "21014").put("formSpecId", 201).put("fieldLabel", "Item machine")
                .put("fieldSelector", "S4").put("fieldType", 14).put("fieldTypeExtra", "81").put("displayOrder", 4).put("barcodeField", false).put("visible", 1).put("editable", 1))));
        // Entity spec 81 matches the field's fieldTypeExtra, so SN-2002 is the only entity the
        // row's picker can offer.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entity_specs (_id, title, withdrawn) VALUES (?, ?, ?)", new Object[]{81, "Machines", "false"});
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entities (_id, remote_id, entity_spec_id, list_identifier, deleted) VALUES (?, ?, ?, ?, ?)",
                new Object[]{8103, 7103, 81, "SN-2002", "false"});
    }

    /** The section field spec Item signature (type 13) of the Items section, as a sync answer brings it. */
    private static JSONObject itemSignature() throws Exception {
        return new JSONObject().put("sectionFieldSpecs", new JSONArray().put(new JSONObject().put("sectionFieldSpecId", 21013)
                .put("sectionSpecId", 2101).put("uniqueId", "21013").put("formSpecId", 201).put("fieldLabel", "Item signature")
                .put("fieldSelector", "S3").put("fieldType", 13).put("displayOrder", 3).put("visible", 1).put("editable", 1)));
    }

    /** Asha's form of the company's spec with one Items row, Bolt, signed (media 900002), as the server sends it. */
    private static JSONObject colleaguesForm(long formId) throws Exception {
        // row holds the keys every section record shares; each record copies it through toString
        // before adding its own field and value.
        JSONObject row = new JSONObject().put("remoteFormId", formId).put("sectionSpecId", 2101).put("sectionInstanceId", 1);
        return new JSONObject().put("data", new JSONObject()
                .put("added", new JSONArray().put(new JSONObject().put("formId", formId).put("formSpecId", 201).put("filledBy", 101)
                        .put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00").put("deleted", false)))
                .put("sectionFields", new JSONArray().put(new JSONObject(row.toString()).put("fieldSpecId", 21011).put("remoteValue", "Bolt"))
                        .put(new JSONObject(row.toString()).put("fieldSpecId", 21013).put("remoteValue", "900002"))));
    }

    /** Asha's form whose page field 2018 names page and whose row's field 21019 names row, as the server sends it. */
    private static JSONObject colleaguesForm(long formId, String page, String row) throws Exception {
        JSONObject colleagues = colleaguesForm(formId);
        // Adds a third section record for 21019 and sets fields to one page record for 2018.
        colleagues.getJSONObject("data").getJSONArray("sectionFields").put(new JSONObject().put("remoteFormId", formId).put("sectionSpecId", 2101)
                .put("sectionInstanceId", 1).put("fieldSpecId", 21019).put("remoteValue", row));
        colleagues.getJSONObject("data").put("fields", new JSONArray().put(new JSONObject().put("remoteFormId", formId).put("fieldSpecId", 2018).put("remoteValue", page)));
        return colleagues;
    }

    /** Draws a stroke on the signature pad the field opens and saves it into the field. */
    private void sign(AdvancedFormActivity form, String label) {
        sign(input(form, label));
    }

    private void sign(View input) {
        input.findViewWithTag("capture_button").performClick();
        host.settle();
        SignatureCaptureActivity pad = (SignatureCaptureActivity) host.current();
        View drawing = ((ViewGroup) pad.findViewById(R.id.signatureHolder)).getChildAt(0);
        // The three events draw one line from (10,10) to (60,40) in the pad's first child view, so
        // the saved image is not blank.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        pad.findViewById(R.id.saveButton).performClick();
        host.settle();
        // isFinishing shows the save closed the pad; the second settle lets the form take the
        // result.
        assertTrue(pad.isFinishing());
        host.settle();
    }

    /** The saved form opened for viewing. */
    private Activity opened(long formId) throws Exception {
        // VIEW mode opens the saved form read-only; Until.asyncTasksDone lets its values load
        // before the caller reads its texts.
        host.launch(AdvancedFormActivity.class, AdvancedFormActivity.createFormIntent(context, formId, FormHost.FormMode.VIEW));
        Until.asyncTasksDone();
        return host.current();
    }

    @Test
    public void theDrawerOpensTheFormsScreenWhoseApprovalsTabListsTheWorkflowStatuses() throws Exception {
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        ListView drawer = (ListView) home.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Drawer items are Object arrays whose element 1 is the shown title; only the Forms
            // row is clicked.
            if ("Forms".equals(((Object[]) drawer.getItemAtPosition(i))[1])) drawer.performItemClick(null, i, i);
        }
        host.settle();
        Activity forms = host.current();
        assertEquals(AdvancedFormsActivity.class, forms.getClass());
        ((TabLayout) forms.findViewById(R.id.tabs)).getTabAt(2).select();
        host.settle();
        // the synced workflow status of form 301: my own request, pending at its first stage
        List<String> approvals = texts(forms, AdvancedFormsFragment2.class, "Site Visit Report");
        // subList(0, 7) checks the headers, the empty message, the three counts and the first card
        // title in on-screen order.
        assertEquals(Arrays.asList("Waiting for my approval", "No forms waiting for my approval",
                "Status of my requests", "1", "0", "0", "Site Visit Report"), approvals.subList(0, 7));
        // opening it shows its workflow stage
        card(forms, AdvancedFormsFragment2.class, "Site Visit Report").performClick();
        host.settle();
        assertEquals(WorkFlowDetailsActivity.class, host.current().getClass());
        List<String> shown = DeviceHost.visibleTexts(host.current());
        assertTrue(shown.toString(), shown.contains("Manager review(0)"));
        // the screen offers no action it does not carry out
        assertFalse(shown.toString(), shown.contains("Re submit") || shown.contains("Cancel"));
    }

    @Test
    public void theFormsScreenCleansUpTheFormsTheRulesMatchJoinedInTurnAndKeepsTheOthers() throws Exception {
        // the server adds a yes/no field Closed and rules cleaning up, at once, forms whose Closed is (yes and no) or no
        JSONObject rule = new JSONObject().put("formSpecUniqueId", "201").put("targetFieldExpression", "F7").put("targetFieldDataType", 4).put("cleanUpType", 1);
        // cleanUpFormsBasedOnHours 0 makes any sent form old enough at once; the three rules share
        // the target field F7 and differ in condition and conjunction.
        Provisioned.sync(context, new JSONObject().put("settings", new JSONObject().put("cleanUpFormsBasedOnHours", "0"))
                .put("fieldSpecs", new JSONArray().put(new JSONObject().put("fieldSpecId", 2017).put("uniqueId", "2017").put("formSpecId", 201)
                        .put("fieldLabel", "Closed").put("fieldSelector", "F7").put("fieldType", 4).put("displayOrder", 8).put("pageId", 1).put("visible", 1).put("editable", 1)))
                .put("formCleanUpRules", new JSONArray().put(new JSONObject(rule.toString()).put("condition", 19).put("conjunction", 1))
                        .put(new JSONObject(rule.toString()).put("condition", 20).put("conjunction", 1))
                        .put(new JSONObject(rule.toString()).put("condition", 20).put("conjunction", 2))));
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            AdvancedFormActivity form = newForm();
            Spinner closed = (Spinner) input(form, "Closed");
            closed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            closed.setSelection(indexOf(closed, i == 0 ? "Yes" : "No"));
            host.settle();
            save(form, R.id.formSaveButton);
            // Only the first new form is sent to the capture screen; the second save goes on
            // without it.
            if (i == 0) locatedAt(12.9716, 77.5946);
            ids[i] = lastSaved().getLocalId();
            runSync();
        }
        // a second on, both sent forms are past the clean-up age; opening the forms screen cleans up the closed-no one only
        Thread.sleep(1000);
        host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        Until.asyncTasksDone();
        assertNotNull(FormDao.getInstance(context).getFormForLocalId(ids[0]));
        // The form saved with Yes stays and the one with No is removed, matching the rules joined
        // in turn.
        assertNull(FormDao.getInstance(context).getFormForLocalId(ids[1]));
    }

    /** A new form of the company's spec from the forms screen, its required fields filled. */
    private AdvancedFormActivity newForm() {
        Activity forms = host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L));
        forms.findViewById(R.id.fab).performClick();
        host.settle();
        AdvancedFormActivity form = (AdvancedFormActivity) host.current();
        // Quantity and Unit price are the required fields the save would otherwise refuse.
        type(form, "Quantity", "4");
        type(form, "Unit price", "25.5");
        return form;
    }

    /** The capture screen the form opened gets the device's fix, and the form goes on with it. */
    private void locatedAt(double lat, double lng) {
        Activity capture = host.current();
        assertEquals(LocationCaptureActivity.class, capture.getClass());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the reading to LocationManager listeners; the assertion above has
        // already checked the capture screen is on top.
        shadowOf(manager).simulateLocation(fix);
        host.settle();
    }

    /**
     * Sunrise Mart, added on the device, is picked in a new form (or with Edit form in the saved form given; in a row, if
     * asked; the taps in turn) before it reaches the server; the sync the save starts carries the customer, the form waiting
     * for its server id; back on the forms screen (after an edit, with Sync), the next the form. The form's local id.
     */
    private long newCustomerPickedAndSynced(Long edited, boolean row, String... taps) throws Exception {
        // With a saved form given, it is opened and switched to edit mode, and that edit screen
        // becomes the form.
        if (edited != null) {
            opened(edited).onOptionsItemSelected(new RoboMenuItem(R.id.editForm));
            host.settle();
        }
        AdvancedFormActivity form = edited == null ? newForm() : (AdvancedFormActivity) host.current();
        Customer sunrise = new Customer();
        sunrise.setName("Sunrise Mart");
        sunrise.setDirty(true);
        // The customer is saved dirty with no remote id, so it is still waiting to be sent when it
        // is picked.
        CustomerRepository.getInstance(context).saveCustomer(sunrise, null);
        if (row) form.getWindow().getDecorView().findViewWithTag("add_button").performClick();
        host.settle();
        for (String tap : taps) {
            DeviceHost.tap(host.current(), tap);
            host.settle();
        }
        save(form, R.id.formSaveButton);
        // Only a new form is asked for a location; an edited one saves without the capture screen.
        if (edited == null) locatedAt(12.9716, 77.5946);
        long formId = edited == null ? lastSaved().getLocalId() : edited;
        runSync();
        host.current().onBackPressed();
        // After an edit the next sync is started here explicitly; for a new form runSync alone is
        // enough.
        if (edited != null) in.dorsanex.effortplus.AppUtils.startSync(context);
        runSync();
        return formId;
    }

    /** The form last saved on the device, whether or not the sync its screen started has sent it (new records are numbered from 100000). */
    private Form lastSaved() {
        // temporary = 'false' is compared as text; the remote_id condition leaves out provisioned
        // forms such as 301 but keeps forms the server numbered after they were sent; ORDER BY _id
        // DESC takes the newest row.
        try (Cursor c = CacheManager.getInstance(context).getCache()
                .rawQuery("SELECT _id FROM forms WHERE temporary = 'false' AND (remote_id IS NULL OR remote_id >= 100000) ORDER BY _id DESC LIMIT 1", null)) {
            return c.moveToFirst() ? FormDao.getInstance(context).getFormForLocalId(c.getLong(0)) : null;
        }
    }

    /** What the server holds at a path for a form: the key's value to the remote value. */
    private String serverAnswers(String path, long remoteFormId, String key) throws Exception {
        // TreeMap sorts by key so the string is stable; merge joins repeated keys with |, so two
        // records for 21011 give 21011=Bolts|Nuts.
        Map<Long, String> answers = new TreeMap<>();
        JSONArray records = server.records(path);
        for (int i = 0; i < records.length(); i++) {
            JSONObject o = records.getJSONObject(i);
            // optLong gives 0 when remoteFormId is missing, so such records never match a real
            // form id.
            if (o.optLong("remoteFormId") == remoteFormId) answers.merge(o.getLong(key), o.optString("remoteValue"), (a, b) -> a + "|" + b);
        }
        return answers.toString();
    }

    /** The stored answers of a form, field spec id to its value. */
    private String answers(long localFormId) {
        // A field stored twice shows as a|b, so a duplicate after a resync fails the equality
        // checks.
        Map<Long, String> answers = new TreeMap<>();
        try (Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT field_spec_id, remote_value FROM fields WHERE local_form_id = ?", new String[]{"" + localFormId})) {
            while (c.moveToNext()) answers.merge(c.getLong(0), c.getString(1), (a, b) -> a + "|" + b);
        }
        return answers.toString();
    }

    private void save(AdvancedFormActivity form, int button) {
        // The save menu item opens a dialog; the button id chooses among its options, such as a
        // final save, a draft or save and print.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.saveForm));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        host.settle();
    }

    private static Fragment fragment(Activity screen, Class<? extends Fragment> type) throws Exception {
        // Waits for async tasks before scanning the fragments, and fails with the class name when
        // none matches.
        Until.asyncTasksDone();
        for (Fragment f : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        collect(fragment.getView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not visible is skipped with its whole subtree, and empty TextViews add
        // nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** The texts of a tab once its list shows the given one (its loader answers off the main thread). */
    private static List<String> texts(Activity screen, Class<? extends Fragment> tab, String shown) throws Exception {
        Fragment f = fragment(screen, tab);
        // Until.done polls until the text appears, since the tab's loader fills its list off the
        // main thread.
        Until.done(shown, () -> texts(f).contains(shown));
        return texts(f);
    }

    /** The tappable card of a list tab showing that text. */
    private static View card(Activity screen, Class<? extends Fragment> tab, String text) throws Exception {
        texts(screen, tab, text);
        View v = findText(fragment(screen, tab).getView(), text, null);
        while (v.getId() != R.id.card_view) v = (View) v.getParent();
        return v;
    }

    private static int indexOf(Spinner spinner, String option) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares String.valueOf of each adapter item, so it works whatever type the adapter
            // holds.
            if (option.equals(String.valueOf(spinner.getAdapter().getItem(i)))) return i;
        }
        throw new AssertionError(option + " not offered");
    }

    private void type(Activity form, String label, String text) {
        EditText edit = (EditText) find(input(form, label), EditText.class);
        // Focus is taken before the text and cleared after it, so anything tied to leaving the
        // field runs, as when a user moves on.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        host.settle();
    }

    /** Types into the last field with that label (a section's newest row). */
    private void typeLast(Activity form, String label, String text) {
        EditText edit = (EditText) find(lastInput(form, label), EditText.class);
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        host.settle();
    }

    /** The input view of the last field with that label (a section's last row). */
    private static View lastInput(Activity form, String label) {
        List<TextView> labels = new ArrayList<>();
        collectLabels(form.getWindow().getDecorView(), label, labels);
        // Labels are collected in tree order, so the last is the newest row's; its grandparent is
        // the field container holding the view tagged input.
        return ((ViewGroup) labels.get(labels.size() - 1).getParent().getParent()).findViewWithTag("input");
    }

    private static void collectLabels(View v, String text, List<TextView> found) {
        // Only TextViews tagged label whose text equals the given one exactly are collected.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && "label".equals(v.getTag())) found.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLabels(((ViewGroup) v).getChildAt(i), text, found);
    }

    private static String text(View input) {
        return ((TextView) find(input, TextView.class)).getText().toString();
    }

    /** The input view of the field with that label. */
    private static View input(Activity form, String label) {
        // findText returns the first match in depth-first order, so for a section field this is
        // the first row's.
        TextView labelView = findText(form.getWindow().getDecorView(), label, "label");
        assertTrue(label + " not shown", labelView != null);
        ViewGroup field = (ViewGroup) labelView.getParent().getParent();
        return field.findViewWithTag("input");
    }

    private static View find(View v, Class<?> type) {
        // Depth-first: the view itself if it matches, else the first match among its descendants,
        // or null.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    private static TextView findText(View v, String text, String tag) {
        // contentEquals compares with the CharSequence as it is; a null tag matches any tag.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (tag == null || tag.equals(v.getTag()))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = findText(((ViewGroup) v).getChildAt(i), text, tag);
            if (f != null) return f;
        }
        return null;
    }
}
