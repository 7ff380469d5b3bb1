package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CleanUpEventStore;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobFormMappingDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.NetworkStatusDao;
import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkActionVisibilityAssignmentDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkCheckInOutDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.MonthPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of service/sync: every entity changed on the device up to the moment the
 * builder was made, each as its toJson. The server answers with the stored records, which
 * JobAlarmDao saves back, clearing their dirty flags.
 */
public class SyncRequestBuilder {

    interface ToJson<T> {
        JSONObject apply(T item);
    }

    private final Context context;
    private final long startMillis = System.currentTimeMillis();
    /**
     * Rows changed up to the second before this one go up, and the answer is saved over rows
     * changed before this second (the stores' "<" guard): times are whole seconds, so each row
     * that went up takes its answer and one changed during the sync keeps its change for the next.
     */
    private final String cutoffTime = DateUtils2.formatDate(startMillis);

    public SyncRequestBuilder(Context context) {
        this.context = context;
    }

    public String getCutoffTime() {
        return cutoffTime;
    }

    public String buildRequestJson() throws JSONException {
        final Context c = context;
        final String t = DateUtils2.formatDate(startMillis - 1000);
        JSONObject request = identity();
        FormDao formDao = FormDao.getInstance(c);
        List<Form> forms = new ArrayList<>();
        for (List<Form> some : Arrays.asList(formDao.getNewFormsForSync(t, false), formDao.getModifiedFormsForSync(t, false))) {
            if (some != null) forms.addAll(some);
        }
        add(request, "forms", forms, f -> f.toJson(c));
        // each form's values and section values, naming their form as the form itself goes up
        for (Form f : forms) {
            add(request, "fields", FieldsDao.getInstance(c).getFieldsForFormDefault(f.getLocalId()), v -> ofForm(withEntity(c, withMedia(c, v)).toJson(), f));
            add(request, "sectionFields", SectionFieldDao.getInstance(c).getFieldsByForm(f.getLocalId()), v -> ofForm(withSectionEntity(c, withSectionMedia(c, v)).toJson(), f));
        }
        CustomerRepository customers = CustomerRepository.getInstance(c);
        add(request, "customers", customers.getUnsyncedCustomers(t), Customer::toJson);
        add(request, "customers", customers.getDirtyCustomers(t), Customer::toJson);
        add(request, "checkInCheckOutLocations", CheckInLocationStore.getInstance(c).getUnsynced(t), l -> l.toJson(c));
        add(request, "customEntityCheckInCheckOuts", CheckInOutLocationDao.getInstance(c).getPendingLocations(t), l -> l.toJson(c));
        add(request, "startWorkStopWorkLocations", StartWorkRepository.getInstance(c).listDirtyRecords(t), l -> l.toJson(c));
        add(request, "dayPlanners", DayPlannerDao.getInstance(c).getDirtyPlanners(t), p -> p.toJson(c));
        add(request, "assignedRoutes", AssignedRouteStore.getInstance(c).findDirtyForUpload(t), r -> r.toJson());
        MonthPlanDao monthPlans = MonthPlanDao.getInstance(c);
        List<MonthPlan> dirtyMonthPlans = monthPlans.getDirtyMonthPlans(t);
        add(request, "monthPlans", dirtyMonthPlans, p -> p.toJson());
        for (int i = 0; dirtyMonthPlans != null && i < dirtyMonthPlans.size(); i++) {
            add(request, "monthPlanDayWiseDetails", monthPlans.getDayDetailsByClientId(dirtyMonthPlans.get(i).getId()), d -> d.toJson(c));
        }
        add(request, "customEntities", CustomEntityDao.getInstance(c).getUnsyncedEntities(t), e -> e.toJson(c));
        add(request, "customEntities", CustomEntityDao.getInstance(c).getDirtyModifiedEntities(t), e -> e.toJson(c));
        add(request, "anniversaryEvents", AnniversaryStore.getInstance(c).getUnsyncedMatters(), a -> a.toJson(c));
        add(request, "jobFormMappings", JobFormMappingDao.getInstance(c).getUnsyncedMappings(t), m -> m.toJson(c));
        add(request, "jobs", JobsDao.getInstance(c).getUnsyncedJobs(t), j -> j.toJson());
        add(request, "jobs", JobsDao.getInstance(c).getDirtyJobs(t), j -> j.toJson());
        WorksDao worksDao = WorksDao.getInstance(c);
        add(request, "works", worksDao.getUnsyncedWorks(t), w -> w.toJson(c));
        add(request, "works", worksDao.getDirtyWorks(t), w -> w.toJson(c));
        add(request, "workStatus", WorkStatusDao.getInstance(c).getDirtyStatuses(t), s -> s.toJson(c));
        add(request, "workStatus", WorkStatusDao.getInstance(c).getDirtyFormStatuses(t), s -> s.toJson(c));
        WorkStatusHistoryStore histories = WorkStatusHistoryStore.getInstance(c);
        add(request, "workStatusHistories", histories.getUnsyncedWithForms(t), h -> h.toJson(c));
        add(request, "workStatusHistories", histories.getUnsyncedWithoutForms(t), h -> h.toJson(c));
        add(request, "workCheckInCheckOutLocations", WorkCheckInOutDao.getInstance(c).getDirtyLocations(t), l -> l.toJson(c));
        add(request, "workAttachmentFormMappings", WorkAttachmentFormMappingDao.getInstance(c).getDirtyAttachments(t), m -> m.toJson(c));
        add(request, "workActionVisibilityAssignments", WorkActionVisibilityAssignmentDao.getInstance(c).getUnsyncedAssignments(t), a -> a.toJson(c));
        add(request, "deviceEvents", DeviceEventStore.getInstance(c).getUnsyncedEvents(), e -> e.toJson(c));
        add(request, "printLogs", PrintLogDao.getInstance(c).findUnsyncedLogs(null), p -> p.toJson(c));
        add(request, "networkStatus", NetworkStatusDao.getInstance(c).getFinalized(), s -> s.toJson(c));
        add(request, "cleanUpEvents", CleanUpEventStore.getInstance(c).getUnsynced(), e -> e.toJson(c));
        add(request, "leaves", LeaveDao.getInstance(c).getUnsyncedLeaves(t), l -> l.toJson());
        add(request, "leaves", LeaveDao.getInstance(c).getDirtyLeaves(t), l -> l.toJson());
        ids(request, "acceptedInvitationIds", InvitationDao.getInstance(c).getDirtyAcceptedIds(t));
        ids(request, "deletedLeaveIds", LeaveDao.getInstance(c).getDeletedDirtyRemoteIds(t));
        ids(request, "deletedMessageIds", MessageDao.getInstance(c).getDirtyDeletedIds(t));
        return request.toString();
    }

    /** A fetch started from settings asks only for the data on the server, sending nothing. */
    public String buildSettingsFetchJson() throws JSONException {
        return identity().put("fetchFromCloud", true).toString();
    }

    private JSONObject identity() throws JSONException {
        SettingsCache settings = SettingsCache.getInstance(context);
        JSONObject json = new JSONObject();
        json.put("code", settings.getString("code"));
        json.put("effortToken", settings.getString("effortToken"));
        json.put("fcmRegistrationId", settings.getString("fcm_registration_id"));
        return json;
    }

    private static <T> void add(JSONObject request, String key, List<T> items, ToJson<T> toJson) throws JSONException {
        if (items == null || items.isEmpty()) {
            return;
        }
        JSONArray array = request.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            request.put(key, array);
        }
        for (T item : items) {
            JSONObject json = toJson.apply(item);
            if (json != null) {
                array.put(json);
            }
        }
    }

    /** A value names its form by the server's id, or by the local one (clientFormId) until the form has it. */
    private static JSONObject ofForm(JSONObject value, Form form) {
        AppUtils.putValue(value, form.getRemoteId() != null ? "remoteFormId" : "clientFormId",
                form.getRemoteId() != null ? form.getRemoteId() : form.getLocalId());
        return value;
    }

    /**
     * A picked customer (7), entity (14), employee (15), form (25), customers (30) or custom entity (32) goes up by the server's id, which the answer maps
     * back: a pick (or a draft) keeps only the local one in the field's row.
     */
    private static FieldValue withEntity(Context c, FieldValue v) {
        String remoteId = pickedRemoteId(c, v.getType(), v.getLocalValue());
        if (remoteId != null) v.setRemoteValue(remoteId);
        return v;
    }

    /** A section's picked field likewise: its row keeps the local id. */
    private static ChoiceItem withSectionEntity(Context c, ChoiceItem v) {
        String remoteId = pickedRemoteId(c, FieldSpecStore2.getInstance(c).getFieldType(v.getFieldSpecId()), v.getLocalValue());
        if (remoteId != null) v.setRemoteValue(remoteId);
        return v;
    }

    private static String pickedRemoteId(Context c, Integer type, String localValue) {
        return Arrays.asList(7, 14, 15, 25, 30, 32).contains(type) ? AppUtils.toParameterValue(c, type, localValue) : null;
    }

    /** A file field names its file by the media id the server gave it: form_files keeps it, the field's row does not. */
    private static FieldValue withMedia(Context c, FieldValue v) {
        MediaAttachment file = FieldSpec.isMediaType(v.getType()) ? FormFileDao.getInstance(c).getFormFileByFieldSpec(v.getFieldSpecId(), v.getLocalFormId()) : null;
        if (file != null && file.getMediaId() != null) v.setRemoteValue(String.valueOf(file.getMediaId()));
        return v;
    }

    /** A section's file field likewise: section_files keeps the media id of its instance's file. */
    private static ChoiceItem withSectionMedia(Context c, ChoiceItem v) {
        MediaAttachment file = SectionFileDao.getInstance(c).findByFieldSpecAndInstance(v.getFieldSpecId(), v.getLocalFormId(), v.getSectionInstanceId());
        if (file != null && file.getMediaId() != null) v.setRemoteValue(String.valueOf(file.getMediaId()));
        return v;
    }

    private static void ids(JSONObject request, String key, List<Long> ids) throws JSONException {
        if (ids != null && !ids.isEmpty()) {
            request.put(key, new JSONArray(ids));
        }
    }
}
