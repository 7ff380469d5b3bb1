/*
 * Applies a sync answer to the local database in one of two ways. processResponse parses a JSON
 * answer and stores its settings and app version. It then walks the sections map in registration
 * order, parsing each record and handing it to that section's saver; the null "forms" entry
 * instead hands the whole answer to ServerDataImporter at that point. For a downloaded database,
 * prepare must run first to open it, and processDownloadedData then copies its tables in one
 * transaction and removes the download. Both paths set cutoffTime before saving and end in finish,
 * which records the times the getters return.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.ZipExtractor;
import in.dorsanex.effortplus.dao.*;
import in.dorsanex.effortplus.model.*;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stores what a sync answer holds. A JSON answer is a map from a section name to its records;
 * each record is read by its model's fromJson and saved through its DAO. Records the device sent
 * come back with their server ids and are saved as synced. A downloaded SQLite answer holds
 * tables named as the local ones; its rows are copied over.
 */
public class JobAlarmDao {

    /**
     * Turns one JSON record into a model. Any exception reaches processResponse, which then gives
     * up on the whole answer.
     */
    interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    /**
     * Stores one parsed record. An exception here likewise ends processResponse with false.
     */
    interface Saver<T> {
        void save(T item) throws Exception;
    }

    /** Successful syncs applied in this process. */
    public static int syncCounter;

    /**
     * The application context, so this object does not hold on to an activity.
     */
    private final Context context;
    /**
     * Maps a section name to its saver in the order register() adds them. LinkedHashMap keeps that
     * order, which is the order processResponse saves sections in. The "forms" key maps to null as
     * a marker.
     */
    private final Map<String, Saver<JSONObject>> sections = new LinkedHashMap<>();
    /**
     * Set at the start of each processResponse or processDownloadedData call. The savers read this
     * field when they run, not when register() builds them, so they see the current sync's cutoff.
     */
    private String cutoffTime;
    /**
     * Both times stay null until a sync succeeds. localSyncTime comes from the device clock, and
     * remoteSyncTime is the server's syncTime.
     */
    private Date localSyncTime;
    private Date remoteSyncTime;
    /**
     * Stays "false" until an answer supplies its own value.
     */
    private String supportMultiLanguage = "false";
    /**
     * Open only between prepare and processDownloadedData, which closes it and sets it back to
     * null.
     */
    private SQLiteDatabase syncDatabase;

    public JobAlarmDao(Context context) {
        this.context = context.getApplicationContext();
        // Sections are registered once per instance, before any answer can be processed.
        register();
    }

    /**
     * Wraps a parser and a saver into one JSON saver under key. A later call with the same key
     * replaces the saver but keeps the key's first position in the map.
     */
    private <T> void on(String key, Parser<T> parser, Saver<T> saver) {
        sections.put(key, json -> {
            T item = parser.parse(json);
            // A null parse result means there is nothing to save. This is how the acknowledgement
            // sections skip records without a client id.
            if (item != null) {
                saver.save(item);
            }
        });
    }

    /** Specs before the records that refer to them. */
    private void register() {
        // c is the application context that all the parsers and DAOs below share.
        final Context c = context;
        on("workSpecs", o -> WorkSpec.fromJson(o, c), WorkSpecDao.getInstance(c)::save);
        on("formSpecs", o -> FormSpec.fromJson(o, c), FormSpecDao.getInstance(c)::save);
        on("pageSpecs", o -> {
            FormTab page = new FormTab();
            page.readJson(o);
            return page;
        }, PageSpecDao.getInstance(c)::save);
        on("fieldSpecs", o -> FieldSpec.fromJson(o, c), FieldSpecStore.getInstance(c)::save);
        on("fieldValueSpecs", o -> FieldValueSpec2.fromJson(o, c), FieldValueSpecStore2.getInstance(c)::save);
        on("sectionSpecs", o -> SectionSpec2.fromJson(o, c), SectionSpecDao2.getInstance(c)::save);
        on("sectionFieldSpecs", o -> SectionFieldSpec.fromJson(o, c), FieldSpecStore2.getInstance(c)::save);
        on("fieldValidations", o -> FieldValidationCriteria.fromJson(o, c), FieldValidationDao.getInstance(c)::save);
        on("formSpecVisibilities", o -> FormSpecVisibility.fromJson(o, c), FormSpecVisibilityDao.getInstance(c)::save);
        on("formsGroupings", o -> FormsGrouping.fromJson(o, c), FormsGroupingDao.getInstance(c)::save);
        on("formsGroupingSpecs", o -> FormsGroupingSpec.fromJson(o, c), FormsGroupingSpecDao.getInstance(c)::save);
        on("formCleanUpRules", o -> FormCleanUpRules.fromJson(o, c), FormCleanUpRuleDao.getInstance(c)::save);
        on("fontSpecs", o -> FontSpec.fromJson(o, c), FontSpecStore.getInstance(c)::save);
        on("dataSourceFormSpecs", o -> FormSpecDataSource.fromJson(o, c), DataSourceFormSpecDao.getInstance(c)::save);
        on("dataSourceRequestParams", o -> DataSourceRequestParam.fromJson(o, c), DataSourceRequestParamsDao.getInstance(c)::save);
        on("dataSourceRequestHeaders", o -> DataSourceRequestHeader.fromJson(o, c), DataSourceHeaderDao.getInstance(c)::save);
        on("dataSourceResponseMappings", o -> DataSourceResponseMapping.fromJson(o, c), DataSourceResponseMappingDao.getInstance(c)::save);
        on("activitySpecs", o -> ActivitySpec.fromJson(o, c), ActivitySpecDao.getInstance(c)::save);
        on("customerTypes", o -> CustomerType.fromJson(o, c), CustomerTypeDao.getInstance(c)::save);
        on("customerFieldConfigs", o -> CustomerFieldConfig.fromJson(o, c), CustomerFieldConfigDao.getInstance(c)::insert);
        on("customerFieldSpecs", o -> CustomerFieldConfig2.fromJson(o, c), CustomerFieldConfigDao2.getInstance(c)::saveField);
        on("customerFilterConditions", o -> CustomerFilterCondition.fromJson(o, c), CustomerFilteringCriteriaDao.getInstance(c)::saveCriteria);
        on("customerFilterLabels", o -> CustomerFilterLabels.fromJson(o, c), CustomerFilterLabelDao.getInstance(c)::saveLabel);
        on("customerSorts", o -> CustomerSort.fromJson(o, c), CustomerSortSpecDao.getInstance(c)::saveSortSpec);
        on("customerSortCriterias", o -> CustomerSortCriteria.fromJson(o, c), CustomerSortCriteriaDao.getInstance(c)::saveSortCriteria);
        on("customerHistories", o -> CustomerHistory.fromJson(o, c), CustomerHistoryDao.getInstance(c)::saveHistory);
        on("homeScreenIcons", o -> HomeScreenIconDto.fromJson(o, c), HomeScreenIconStore.getInstance(c)::save);
        on("homeScreenIconMedias", o -> HomeScreenIconMediasDto.fromJson(o, c), HomeScreenIconMediaStore.getInstance(c)::save);
        on("quickLinkConfigurations", o -> QuickLinkConfiguration.fromJson(o, c), QuickLinkConfigDao.getInstance(c)::saveConfiguration);
        on("quickLinkParameters", o -> QuickLinkConfigParameters.fromJson(o, c), QuickLinkParameterDao.getInstance(c)::save);
        on("quickLinkMedias", o -> QuickLinksCompressedMedia.fromJson(o, c), QuickLinkMediaDao.getInstance(c)::saveMedia);
        on("holidays", o -> Holiday.fromJson(o, c), HolidayStore.getInstance(c)::insert);
        on("workingHours", o -> WorkingHour.fromJson(o, c), WorkingHoursDao.getInstance(c)::insertWorkingHours);
        on("specialWorkingDays", o -> SpecialWorkingDay.fromJson(o, c), SpecialWorkingDayStore.getInstance(c)::insertWorkingDay);
        on("employees", o -> Employee.fromJson(o, c), EmployeeRepository.getInstance(c)::saveEmployee);
        on("chatGroups", o -> ChatGroup.fromJson(o, c), ChatGroupDao.getInstance(c)::save);
        on("groupEmployeeMappings", o -> GroupEmployeeMapping.fromJson(o, c), ChatGroupEmployeeDao.getInstance(c)::save);
        on("articles", o -> Article.fromJson(o, c), ArticleDao.getInstance(c)::save);
        on("leaveTypes", o -> LeaveType.fromJson(o, c), LeaveTypeDao.getInstance(c)::save);
        on("leaveQuotaMappings", o -> LeaveQuotaMapping.fromJson(o, c), LeaveRepository.getInstance(c)::saveQuotaMapping);
        on("stages", o -> Stage.fromJson(o, c), WorkFlowStageDao.getInstance(c)::save);
        on("workFlowFormSpecMappings", o -> WorkFlowFormSpecMapping.fromJson(o, c), WorkFlowEntityMappingDao.getInstance(c)::save);
        // custom entities before the forms whose fields name them (their own forms are linked in ServerDataImporter)
        on("customEntities", o -> CustomEntities.fromJson(o, c), e -> CustomEntityDao.getInstance(c).saveEntity(e, cutoffTime));
        // forms with their fields, customers, tags and anniversary events (ServerDataImporter): after
        // the specs a field's unique id and type come from, before the records naming a form
        sections.put("forms", null);
        on("workFlowStatus", o -> {
            ApprovalRecord status = new ApprovalRecord();
            status.readJson(o);
            return status;
        }, s -> WorkFlowStatusDao.getInstance(c).save(s, null));
        on("workFieldsUniqueConfigurations", o -> WorkFieldsUniqueConfiguration.fromJson(o, c), WorkFieldUniqueConfigurationDao.getInstance(c)::save);
        on("workFormAutoFillSpecs", o -> WorkFormAutoFillSpec.fromJson(o, c), FormAutoFillSpecDao.getInstance(c)::save);
        on("workFormAutoFillFieldMappingSpecs", o -> WorkFormAutoFillFieldMappingSpec.fromJson(o, c), WorkFormAutoFillFieldMappingDao.getInstance(c)::save);
        on("workNextActionSpecs", o -> WorkNextActionSpec.fromJson(o, c), NextActionSpecDao.getInstance(c)::save);
        on("workNextActionSpecConditions", o -> WorkNextActionSpecConditions.fromJson(o, c), NextActionSpecConditionDao.getInstance(c)::save);
        on("workNextWorkSpecs", o -> WorkNextWorkSpec.fromJson(o, c), NextWorkSpecDao.getInstance(c)::save);
        on("workReassignmentSpecs", o -> WorkReassignmentSpec.fromJson(o, c), ReassignmentConditionDao.getInstance(c)::save);
        on("workSharingMappings", o -> WorkSharingMapping.fromJson(o, c), SharingMappingDao.getInstance(c)::save);
        on("workSpecFieldLabels", o -> WorkSpecFieldLabel.fromJson(o, c), FieldLabelDao.getInstance(c)::save);
        on("workSpecFormSpecFollowUps", o -> WorkSpecFormSpecFollowUp.fromJson(o, c), FormSpecFollowUpDao.getInstance(c)::save);
        on("workToSubTaskAutoFillConfigurations", o -> WorkToSubTaskAutoFillConfiguration.fromJson(o, c), AutoFillConfigDao.getInstance(c)::saveAutoFillConfig);
        on("workActionVisibilityConfigurations", o -> WorkActionVisibilityConfigurations.fromJson(o, c), WorkActionVisibilityConfigurationDao.getInstance(c)::saveVisibilityConfiguration);
        on("hideAddSubTaskConfigurations", o -> HideAddSubTaskConfiguration.fromJson(o, c), HiddenSubTaskStore.getInstance(c)::save);
        on("followUpWorkFormFieldMappings", o -> FollowUpWorkFormFieldMappingDto.fromJson(o, c), FollowUpMappingStore.getInstance(c)::save);
        on("formToWorkAutoFillSpecs", o -> FormToWorkAutoFillSpec.fromJson(o, c), AutoFillDao.getInstance(c)::save);
        on("formToWorkAutoFillFieldMappingSpecs", o -> FormToWorkAutoFillFieldMappingSpec.fromJson(o, c), AutoFillFieldMappingDao.getInstance(c)::save);
        on("jobFormAutoFillSpecs", o -> JobFormAutoFillSpecDto.fromJson(o, c), JobFormAutoFillSpecDao.getInstance(c)::save);
        on("jobFormAutoFillFieldMappingSpecs", o -> JobFormAutoFillFieldMappingSpecDto.fromJson(o, c), JobFormAutoFillFieldMappingDao.getInstance(c)::save);
        on("autoFillSignOutFromSignInForms", o -> AutoFillSignOutFromSignInForm.fromJson(o, c), SignOutFormAutoFillDao.getInstance(c)::save);
        on("offlineListUpdateConfigs", o -> OfflineListUpdateConfigDto.fromJson(o, c), OfflineListConfigDao.getInstance(c)::save);
        on("stockFilters", o -> StockFilterDto.fromJson(o, c), StockFilterRepository.getInstance(c)::save);
        on("routePlans", o -> RoutePlan.fromJson(o, c), RoutePlanDao.getInstance(c)::saveRoutePlan);
        on("territories", o -> TerritoriesDto.fromJson(o, c), TerritoryDao.getInstance(c)::saveTerritory);
        // records, the device's own ones among them
        on("works", o -> Work.fromJson(o, c, false), w -> WorksDao.getInstance(c).save(w, cutoffTime, true));
        on("workStatus", o -> WorkStatusDto.fromJson(o, c), s -> WorkStatusDao.getInstance(c).save(s, cutoffTime));
        on("workStatusHistories", o -> WorkStatusHistoryDto.fromJson(o, c), WorkStatusHistoryStore.getInstance(c)::save);
        on("subTasks", o -> WorkSubTask.fromJson(o, c), SubTaskDao.getInstance(c)::saveSubTask);
        on("workCheckInCheckOutLocations", o -> WorkCheckInCheckOutLocationDto.fromJson(o, c), l -> WorkCheckInOutDao.getInstance(c).save(l, cutoffTime));
        on("workAttachmentFormMappings", o -> WorkAttachmentsFormMappingDto.fromJson(o, c), WorkAttachmentFormMappingDao.getInstance(c)::save);
        on("workActionVisibilityAssignments", o -> WorkActionVisibilityAssignments.fromJson(o, c), WorkActionVisibilityAssignmentDao.getInstance(c)::saveVisibilityAssignment);
        on("jobs", o -> Job.fromJson(o, c), j -> JobsDao.getInstance(c).saveJob(j, null));
        on("jobFormMappings", o -> JobFormMapping.fromJson(o, c), JobFormMappingDao.getInstance(c)::save);
        on("assignedRoutes", o -> AssignedRoute.fromJson(o, c, false), r -> AssignedRouteStore.getInstance(c).saveRoute(r, cutoffTime));
        on("dayPlanners", o -> DayPlanner.fromJson(o, c), p -> DayPlannerDao.getInstance(c).saveOrUpdate(p, cutoffTime));
        on("monthPlans", o -> {
            MonthPlan plan = new MonthPlan();
            plan.readJson(o);
            return plan;
        }, MonthPlanDao.getInstance(c)::saveSyncedMonthPlan);
        on("monthPlanDayWiseDetails", o -> {
            MonthPlanDayDetails day = MonthPlanDayDetails.fromJson(o, c);
            // The local id is taken from the record's "clientSideId" rather than from fromJson.
            day.setLocalId(AppUtils.getLong(o, "clientSideId"));
            return day;
        }, MonthPlanDayDao.getInstance(c)::save);
        on("checkInCheckOutLocations", o -> CheckInCheckOutLocation.fromJson(o, c), l -> CheckInLocationStore.getInstance(c).save(l, cutoffTime));
        on("customEntityCheckInCheckOuts", o -> CustomEntityCheckInCheckOut.fromJson(o, c), l -> CheckInOutLocationDao.getInstance(c).save(l, cutoffTime));
        on("startWorkStopWorkLocations", o -> StartWorkStopWorkLocation.fromJson(o, c), l -> StartWorkRepository.getInstance(c).save(l, cutoffTime));
        on("cleanUpEvents", o -> CleanUpEvent.fromJson(o, c), CleanUpEventStore.getInstance(c)::save);
        on("leaves", o -> {
            LeaveRecord leave = new LeaveRecord();
            leave.readJson(o);
            return leave;
        }, l -> LeaveDao.getInstance(c).saveLeave(l, cutoffTime));
        on("leaveStatus", o -> {
            ContentValues values = new ContentValues();
            // leaveStatus records use no model. Their id and name go straight into leave_status,
            // and a row that conflicts on a key is replaced.
            values.put("_id", o.getLong("id"));
            values.put("name", o.optString("name"));
            return values;
        }, v -> CacheManager.getInstance(c).getCacheAlternate().insertWithConflict("leave_status", null, v, SQLiteDatabase.CONFLICT_REPLACE));
        on("messages", o -> {
            ChatMessage message = new ChatMessage();
            message.readJson(o);
            // The server id is set from "id" after readJson has run.
            message.setId(o.getLong("id"));
            return message;
        }, m -> MessageDao.getInstance(c).saveMessage(m, cutoffTime));
        on("namedLocations", o -> {
            NamedLocation location = new NamedLocation();
            location.readJson(o);
            return location;
        }, l -> NamedLocationDao.getInstance(c).save(l, cutoffTime));
        // acknowledgements of what the device sent
        on("deviceEvents", o -> o.isNull("clientEventId") ? null : o.getLong("clientEventId"), id -> DeviceEventStore.getInstance(c).deleteEvent(id));
        // an acknowledged network status is done with: kept, it would go up again on every sync
        on("networkStatus", o -> o.isNull("clientSideId") ? null : o.getLong("clientSideId"), id -> NetworkStatusDao.getInstance(c).deleteById(id));
        // The parser returns the record itself, or null when clientPrintLogId is null, in which
        // case nothing is updated. The saver gives the local print log named by clientPrintLogId
        // the server's "id".
        on("printLogs", o -> o.isNull("clientPrintLogId") ? null : o, o -> PrintLogDao.getInstance(c).updateRemoteId(o.getLong("clientPrintLogId"), o.getLong("id")));
    }

    /**
     * False for an answer without "syncTime": an error answer (code, description), which the
     * caller reads as a SyncResponse. The answer is saved with the request builder's cutoff, the one
     * its rows were picked by (now, without one).
     */
    public boolean processResponse(String json, SyncRequestBuilder requestBuilder) {
        try {
            // nextValue accepts any JSON value. An array or a bare string fails the JSONObject
            // check and returns false, the same as an error answer.
            Object value = new JSONTokener(json).nextValue();
            if (!(value instanceof JSONObject) || ((JSONObject) value).isNull("syncTime")) {
                return false;
            }
            JSONObject answer = (JSONObject) value;
            // This must be set before the section loop, since the savers read cutoffTime when they
            // save.
            cutoffTime = requestBuilder != null ? requestBuilder.getCutoffTime() : DateUtils2.now();
            SettingsCache settings = SettingsCache.getInstance(context);
            JSONObject remoteSettings = answer.optJSONObject("settings");
            if (remoteSettings != null) {
                for (Iterator<String> keys = remoteSettings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every setting is stored as a string, and a JSON null becomes an empty
                    // string. For example, {"a": null, "b": 5} stores "" and "5".
                    settings.setString(key, remoteSettings.isNull(key) ? "" : remoteSettings.getString(key));
                }
            }
            JSONObject appVersion = answer.optJSONObject("appVersion");
            if (appVersion != null) {
                // The version code and URL come from the AppVersion model and the checksum
                // straight from the JSON. An absent checksum is stored as an empty string.
                AppVersion version = AppVersion.fromJson(appVersion);
                settings.setString("versionCode", version.getVersionCode());
                settings.setString("latestAPKUrl", version.getUrl());
                settings.setString("latestAPKChecksum", appVersion.optString("checksum"));
            }
            // Sections are saved in registration order. A section missing from the answer is
            // skipped, because optJSONArray returns null for it.
            for (Map.Entry<String, Saver<JSONObject>> section : sections.entrySet()) {
                // forms, their fields, customers, tags and anniversary events, where register() names them
                if (section.getValue() == null) {
                    // The importer gets the whole answer text and reads its own sections. If it
                    // fails, the sync ends with false and no section after "forms" is saved.
                    if (!new ServerDataImporter(context).importJson(json)) {
                        return false;
                    }
                    continue;
                }
                JSONArray records = answer.optJSONArray(section.getKey());
                // With "holidays": [a, b], the holidays saver runs for a and then b. A non-object
                // element makes getJSONObject throw, which ends processResponse with false.
                for (int i = 0; records != null && i < records.length(); i++) {
                    section.getValue().save(records.getJSONObject(i));
                }
            }
            // finish runs only after every section has been saved. An absent supportMultiLanguage
            // becomes "false".
            finish(answer.getString("syncTime"), answer.optString("supportMultiLanguage", "false"));
            return true;
        } catch (Exception e) {
            // Records saved before the failure are not undone here.
            EffortApplication.logError("JobAlarmDao", "Sync answer not stored: " + e);
            return false;
        }
    }

    private void finish(String syncTime, String multiLanguage) {
        // remoteSyncTime is the server's syncTime as DateFormatter parses it. localSyncTime is the
        // device clock at the same moment, so callers get both clocks for one sync.
        remoteSyncTime = DateFormatter.parseDate(syncTime);
        localSyncTime = new Date();
        supportMultiLanguage = multiLanguage;
        // The counter is static, so it counts across every instance in the process.
        syncCounter++;
    }

    /** Opens the downloaded sync database, unpacking its archive when only that is there. */
    public void prepare(Context context) {
        String path = AppUtils.getSyncDatabasePath(context);
        // The archive path plus ".zip" is unpacked into the sync data directory only when the
        // database file is not already there.
        if (!new File(path).exists()) {
            new ZipExtractor(AppUtils.getSyncArchivePath(context) + ".zip", AppUtils.getSyncDataDirectory(context) + "/").unzip();
        }
        // Checked again because unpacking may not produce the file. If the file is still missing,
        // syncDatabase stays null and processDownloadedData returns false.
        if (new File(path).exists()) {
            // Opened read-only, because the download is only copied from.
            syncDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    /**
     * Copies the rows of every table the downloaded database shares with the local one, over the
     * columns both have. Its "sync_info" table (key, value) gives syncTime and
     * supportMultiLanguage. Entity fields waiting for their entities then take their local ids. The
     * downloaded files are deleted afterwards.
     */
    public boolean processDownloadedData(Context context, SyncRequestBuilder requestBuilder) {
        if (syncDatabase == null) {
            // This early return comes before the try, so its finally does not run and any
            // downloaded files are left in place.
            return false;
        }
        cutoffTime = requestBuilder != null ? requestBuilder.getCutoffTime() : DateUtils2.now();
        DatabaseWrapper local = CacheManager.getInstance(context).getCacheAlternate();
        try {
            Map<String, String> info = new LinkedHashMap<>();
            // sqlite_master lists every table of the downloaded file, including SQLite's own
            // tables and android_metadata, which are filtered out below.
            Cursor tables = syncDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            // One transaction covers all table copies and the entity mapping, so an exception
            // partway leaves none of the copied rows in place.
            local.beginTransaction();
            try {
                while (tables.moveToNext()) {
                    String table = tables.getString(0);
                    if ("sync_info".equals(table)) {
                        // sync_info is read into info instead of being copied.
                        readInfo(info);
                    } else if (!table.startsWith("sqlite_") && !"android_metadata".equals(table)) {
                        copyTable(local, table);
                    }
                }
                // This runs inside the transaction after all the copies, so it sees every copied
                // row and is rolled back with them if it fails.
                FieldsDao.getInstance(context).mapEntityFields(local);
                local.setTransactionSuccessful();
            } finally {
                local.endTransaction();
                tables.close();
            }
            // The transaction has already committed by this point. A missing syncTime therefore
            // returns false with the rows kept and finish not called.
            if (info.get("syncTime") == null) {
                return false;
            }
            finish(info.get("syncTime"), info.containsKey("supportMultiLanguage") ? info.get("supportMultiLanguage") : "false");
            return true;
        } catch (Exception e) {
            EffortApplication.logError("JobAlarmDao", "Downloaded sync data not applied: " + e);
            return false;
        } finally {
            // This runs on every outcome once the try is entered. The database is closed and the
            // downloaded files removed, so a retry needs a fresh download and another prepare.
            syncDatabase.close();
            syncDatabase = null;
            AppUtils.deleteSyncData(context, AppUtils.getSyncDataDirectory(context));
        }
    }

    private void readInfo(Map<String, String> info) {
        // A later row with the same key overwrites an earlier one in the map.
        try (Cursor cursor = syncDatabase.rawQuery("SELECT key, value FROM sync_info", null)) {
            while (cursor.moveToNext()) {
                info.put(cursor.getString(0), cursor.getString(1));
            }
        }
    }

    private void copyTable(DatabaseWrapper local, String table) {
        Set<String> localColumns = new HashSet<>();
        try (Cursor columns = local.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (columns.moveToNext()) {
                localColumns.add(columns.getString(columns.getColumnIndex("name")));
            }
        }
        // No local columns means no local table, so the downloaded table is skipped.
        if (localColumns.isEmpty()) {
            return;
        }
        try (Cursor rows = syncDatabase.query(table, null, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    // Only columns both sides have are copied. For example, a downloaded row with
                    // (_id, name, extra) copied into a local table with (_id, name) writes only
                    // _id and name.
                    if (localColumns.contains(rows.getColumnName(i))) {
                        putValue(values, rows, i);
                    }
                }
                // CONFLICT_REPLACE removes any local row that conflicts on a key and inserts the
                // downloaded one, so rows already present are overwritten instead of failing.
                local.insertWithConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    private static void putValue(ContentValues values, Cursor rows, int i) {
        String column = rows.getColumnName(i);
        // The value keeps its SQLite storage type. The default branch covers text.
        switch (rows.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER: values.put(column, rows.getLong(i)); break;
            case Cursor.FIELD_TYPE_FLOAT: values.put(column, rows.getDouble(i)); break;
            case Cursor.FIELD_TYPE_BLOB: values.put(column, rows.getBlob(i)); break;
            case Cursor.FIELD_TYPE_NULL: values.putNull(column); break;
            default: values.put(column, rows.getString(i));
        }
    }

    /** Completes the request row buildSyncUrl stored under the syncRequestId. */
    public void saveResponseLog(Context context, String json, String syncRequestId) {
        // res_time is the moment the answer is logged, and status_code is fixed at "200".
        ContentValues values = new ContentValues();
        values.put("res_time", DateUtils2.now());
        values.put("status_code", "200");
        values.put("response", json);
        // syncRequestId must hold a decimal number, or Long.parseLong throws
        // NumberFormatException.
        SyncResponseRepository.getInstance(context).saveResponse(Long.parseLong(syncRequestId), values);
    }

    public void saveFailedResponseLog(Context context, String syncRequestId, String statusCode) {
        // Works like saveResponseLog but stores the caller's status code and no response body.
        ContentValues values = new ContentValues();
        values.put("res_time", DateUtils2.now());
        values.put("status_code", statusCode);
        SyncResponseRepository.getInstance(context).saveResponse(Long.parseLong(syncRequestId), values);
    }

    /**
     * Returns null until this instance completes its first successful sync.
     */
    public Date getLocalSyncTime() {
        return localSyncTime;
    }

    public Date getRemoteSyncTime() {
        return remoteSyncTime;
    }

    public String getSupportMultiLanguage() {
        return supportMultiLanguage;
    }
}
