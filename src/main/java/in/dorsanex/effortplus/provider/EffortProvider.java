/*
 * Serves every read and write of the local database through one path-to-source map. table() turns
 * a URI's first segment into a table name, an aliased table, a join, a view or a parenthesised
 * subquery, and where() narrows the call to one row when an id segment follows. Reads go to
 * CacheManager's getCache and writes to getCacheAlternate, looked up again on each call. query
 * first rewrites the sort or selection for three URIs whose screens pass placeholder values, then
 * registers the cursor on its URI; insert, update and delete notify that URI after writing. The
 * nested classes hold constants only.
 */
package in.dorsanex.effortplus.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's content provider over the local database, and the contract its callers use: URIs,
 * projections (read by position, so their order is the readers' order), column names and ids,
 * permission sets and setting keys. content://AUTHORITY/&lt;path&gt;[/&lt;_id&gt;] reads or writes the
 * table or join that the path names; every write notifies the URI.
 */
public class EffortProvider extends ContentProvider {
    /**
     * Every URI below is built on this. A resolver reaches this provider only if the manifest
     * declares it with the same authority.
     */
    public static final String AUTHORITY = "in.dorsanex.effortaeoncredit.provider";
    /**
     * With no path segment, table() reads it as the settings table, so CONTENT_URI, which is this
     * same object, queries settings.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = AUTHORITY_URI;
    /**
     * uri() reads AUTHORITY_URI, so these fields must stay below it. Placed earlier in the class,
     * they would see null and fail during class initialization.
     */
    public static final Uri NEW_AUTHORITY_URI = uri("settings");
    /**
     * These are equal URIs on the settings table, so a write through any one of them notifies
     * cursors registered on the others.
     */
    public static final Uri PRIMARY_URI = uri("settings"), SECONDARY_URI = uri("settings");
    /**
     * workUri reaches the works table; the other two are settings again.
     */
    public static final Uri syncUri = uri("settings"), legacyUri = uri("settings"), workUri = uri("works");
    /**
     * Both name the locations table, so the table and view URIs read, and notify, the same rows.
     */
    public static final Uri LOCATION_TABLE_URI = uri("locations"), LOCATION_VIEW_URI = uri("locations");

    /**
     * Fine and coarse location together; START_WORK_PERMISSIONS is this very array.
     */
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Camera plus external storage write; AUDIO_PERMISSIONS pairs the same storage permission with
     * RECORD_AUDIO.
     */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The union of the location and camera sets plus READ_PHONE_STATE, five permissions in all.
     */
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS};
    /**
     * SEND_SMS together with READ_PHONE_STATE, where SMS_PERMISSIONS has SEND_SMS alone.
     */
    public static final String[] SMS_PERMISSIONS_EXTENDED = {Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE};
    /**
     * The same array object as LOCATION_PERMISSIONS, not a copy, so writing an element through
     * either one changes both.
     */
    public static final String[] START_WORK_PERMISSIONS = LOCATION_PERMISSIONS;

    /** Setting keys the receivers check before they act. */
    public static final String LAUNCHED_ONCE = "employeeId", CONFIGURATION_DOWNLOADED = "remoteSyncTime",
            SERVICE_SETTING = "serviceEnabled", TRACKING_SETTING = "trackingEnabled",
            THEFT_FEATURE = "simChangeAlertEnabled", WORK_MODULE = "workModuleEnabled";

    /** Tables whose columns LocationUpdateServiceForForm checks before it fixes their rows. */
    public static final String[] CompletedActivityColumns = {"_id", "client_form_id", "dirty"};
    /**
     * Three columns, separate from the nested CustomEntityColumns class's projection, which lists
     * twelve.
     */
    public static final String[] CustomEntityColumns = {"_id", "remote_id", "dirty"};

    /** Paths whose source is not the table of the same name. */
    private static final Map<String, String> SOURCES = new HashMap<>();

    static {
        // the anniversaries screen: customers' event days with the customer's name (no work reminders: work id NULL),
        // without the dates cleared with the date dialog's delete (day and month 0)
        SOURCES.put("anniversaries", "(SELECT a._id AS _id, NULL AS work_id, a.local_customer_id AS customer_id,"
                + " a.customer_remote_id AS customer_remote_id, a.entity_id AS entity_id, a.anniversary_day AS day,"
                + " a.anniversary_month AS month, a.anniversary_year AS year, c.name AS cust_name, NULL AS workSpec_name,"
                + " NULL AS remarks FROM anniversary_matters a LEFT JOIN customers c ON c.remote_id = a.customer_remote_id"
                + " WHERE a.anniversary_day <> 0 AND a.anniversary_month <> 0)");
        // RoutePlansFragment's list: assigned routes (type 1) then route plans (type 2), ids offset by type
        SOURCES.put("assigned_routes", "(SELECT 1000000000000000 + _id AS _id, 1 AS type, route_name, start_date, end_date,"
                + " completion_time, dirty, deleted, cached FROM assigned_routes UNION ALL SELECT 2000000000000000 + _id, 2,"
                + " name, NULL, NULL, NULL, NULL, deleted, NULL FROM route_plans)");
        // The path differs from the table name; a write through this path notifies check_ins, not
        // a URI named after the table.
        SOURCES.put("check_ins", "check_in_check_out_locations");
        // CustomerHistoriesActivity's list: the server's history entries of a customer, ids offset by type
        SOURCES.put("customer_histories", "(SELECT h.type * 1000000000000000 + h._id AS _id, h.type AS type, h.title AS title,"
                + " h.created_time AS created_time, NULL AS extra_info, h.start_time AS start_time, h.end_time AS end_time,"
                + " NULL AS sync_pending, c._id AS local_customer_id FROM customer_histories h JOIN customers c ON c.remote_id = h.customer_id)");
        // CustomerActivityAdapter's rows: completed activities (type 2, ids offset by 2000000000) named by their activity
        // spec, of an assigned route (local id) and a customer (server id, as the route history asks for it)
        SOURCES.put("customer_activities", "(SELECT 2000000000 + ca._id AS _id, s.name AS title, 2 AS type, ca.completion_time AS completion_time"
                + " FROM completed_activities ca LEFT JOIN activity_specs s ON s._id = ca.activity_id"
                + " WHERE ca.local_assigned_route_id = ? AND ca.local_customer_id IN (SELECT _id FROM customers WHERE remote_id = ?))");
        // Aliased as s1, so a selection or sort passed through FormSpecStore2.CONTENT_URI may
        // qualify columns as s1.column.
        SOURCES.put("form_specs_s1", "form_specs s1");
        // forms, form_specs and work_flow_status all have _id, so projections here must qualify
        // their columns, as FormsQuery.PROJECTION does. The inner join drops forms whose spec row
        // is missing. The LEFT OUTER JOIN keeps forms that have no status row, with NULL in the
        // status columns.
        SOURCES.put("forms_query", "forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
                + " LEFT OUTER JOIN work_flow_status ON forms._id = work_flow_status.local_form_id");
        // work_invitations reads the work_form_fields_view view; SQLite refuses writes to a view
        // unless it has INSTEAD OF triggers.
        SOURCES.put("work_invitations", "work_form_fields_view");
        // StartWorkSessions.CONTENT_URI reaches start_work_stop_work_locations through this entry.
        SOURCES.put("start_work_sessions", "start_work_stop_work_locations");
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(AUTHORITY_URI, path);
    }

    /**
     * Resolves the first path segment. No segment means settings, a SOURCES key gives its mapped
     * source, and any other path is taken as the table name itself, so a path naming no table
     * makes the database call throw.
     */
    private static String table(Uri uri) {
        // Only the first segment names the source; an id segment after it is left to where().
        String path = uri.getPathSegments().isEmpty() ? "settings" : uri.getPathSegments().get(0);
        return SOURCES.containsKey(path) ? SOURCES.get(path) : path;
    }

    /** content://.../path/_id narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        // A URI without an id segment leaves the caller's selection untouched, null included.
        if (uri.getPathSegments().size() < 2) return selection;
        // parseId reads the last segment as a long and throws NumberFormatException when it is not
        // a number; with more than two segments, the last one is still the id. On offset sources
        // _id is the shifted value, so assigned_routes/2000000000000005 reaches route plan 5.
        String byId = "_id = " + ContentUris.parseId(uri);
        // The parentheses keep an OR in the caller's selection from escaping the id test. Example:
        // dirty = 1 OR deleted = 1 on .../forms/7 becomes (dirty = 1 OR deleted = 1) AND _id = 7.
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    /**
     * Fetches the CacheManager singleton from the application context on every call, so onCreate
     * needs no database work.
     */
    private DatabaseWrapper db(boolean write) {
        CacheManager manager = CacheManager.getInstance(getContext().getApplicationContext());
        // write true picks getCacheAlternate and false picks getCache; query is the only caller
        // that passes false.
        return write ? manager.getCacheAlternate() : manager.getCache();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A sort order made only of digits is a tab id, not SQL, and is swapped for a real sort
        // before it reaches the database. Example: with isAscendingOrder false this gives type,
        // start_date DESC, which keeps assigned routes (type 1) ahead of route plans (type 2) and
        // reverses only the dates. The setting defaults to true when absent.
        if (AssignedRoutes.CONTENT_URI.equals(uri) && sortOrder != null && sortOrder.matches("\\d+")) {
            // RoutePlansActivity passes its tab id here; its sort menu keeps the order in isAscendingOrder
            sortOrder = "type, start_date" + (in.dorsanex.effortplus.dao.SettingsCache.getInstance(getContext()).getBoolean("isAscendingOrder", true) ? "" : " DESC");
        }
        // The customer_activities source holds two ? placeholders that come before any in the
        // selection, so selectionArgs must start with the local assigned route id and then the
        // customer's server id. Any sortOrder other than this sentinel is passed on as given.
        if (CustomerActivityContract.CONTENT_URI.equals(uri) && "ignoreActivities".equals(sortOrder)) {
            // the route history lists completed activities only (no activity specs), latest first
            sortOrder = "completion_time DESC";
        }
        // Only an all-digit selection is rewritten; a real SQL selection such as type = 2 passes
        // through with the caller's arguments.
        if (CustomerHistoriesColumns.CONTENT_URI.equals(uri) && selection != null && selection.matches("\\d+")) {
            // CustomerHistoriesActivity passes the local customer id as the selection
            selectionArgs = new String[]{selection};
            // Example: selection 42 becomes local_customer_id = ? with arguments {42}, replacing
            // any arguments the caller passed; local_customer_id is the customers._id that the
            // source joins in.
            selection = "local_customer_id = ?";
        }
        // The possibly rewritten selection and arguments go in with the source from table() and
        // the id test from where(), so .../customers/9 reads only row 9.
        Cursor cursor = db(false).query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // Registers the cursor on the query URI, and so on URIs below it, so a write through that
        // URI reaches its observers. A write on another path does not refresh it. For example, a
        // write on customers does not refresh a cursor over customer_histories, even though that
        // source joins customers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A URI with an id segment is a single item; otherwise it is a directory. The suffix is
        // table(uri), so .../forms gives vnd.android.cursor.dir/AUTHORITY.forms, while subquery
        // paths put their whole SELECT text into the type.
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The target comes from table(), so inserts work only on paths that resolve to a plain
        // table; subquery, join and view sources can only be queried.
        long id = db(true).insert(table(uri), null, values);
        // Observers are notified even when the insert failed.
        getContext().getContentResolver().notifyChange(uri, null);
        // A -1 id means the insert failed and yields null. Otherwise the new id is appended to the
        // given URI, so .../notes becomes .../notes/15.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // where() limits the delete to one row when the URI carries an id segment.
        int rows = db(true).delete(table(uri), where(uri, selection), selectionArgs);
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Uses the same narrowing as delete; values may name only columns the resolved table has.
        int rows = db(true).update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    public static class ActivitySpecColumns {
        /**
         * Ten columns; a reader by index finds form_spec_unique_id at 6 and
         * mandatory_customer_type_ids last at 9.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_id", "deleted", "customer_type_ids", "visible",
                "form_spec_unique_id", "mapped_to_employee_group", "visible_to_employee_group",
                "mandatory_customer_type_ids"};
    }

    public static class Anniversaries {
        /**
         * The source is a subquery, so only query works on this URI. Its rows come from
         * anniversary_matters, joined to customers by the customer's server id.
         */
        public static final Uri CONTENT_URI = uri("anniversaries");
    }

    /** In the order AnniversaryDateAdapter reads them: work id, customer id, remote id, event type, day, month, year. */
    public static class AnniversaryColumns {
        /**
         * The names match the aliases in the anniversaries source; _id comes last, at index 10,
         * after remarks.
         */
        public static final String[] ALL_COLUMNS = {
                "work_id", "customer_id", "customer_remote_id", "entity_id", "day", "month", "year",
                "cust_name", "workSpec_name", "remarks", "_id"};
    }

    /**
     * The underlying table; rows with anniversary_day or anniversary_month 0 stay here but are
     * hidden from Anniversaries.CONTENT_URI.
     */
    public static class AnniversaryMatters {
        /**
         * createdTime is a camelCase column name; TableRecord.column would map a createdTime field
         * to created_time, not to this column.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_customer_id", "customer_remote_id", "entity_id",
                "anniversary_day", "anniversary_month", "anniversary_year", "is_notified", "createdTime",
                "dirty"};
    }

    public static class ArticleColumns {
        /**
         * 21 columns; download_requested, transfer_percentage and file_size sit at 6 to 8.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "description", "media_id", "mime_type", "local_media_path",
                "download_requested", "transfer_percentage", "file_size", "created_by_name",
                "modified_by_name", "remote_creation_time", "remote_modification_time", "got_via_search",
                "file_type", "parent_path", "parent_id", "is_secured", "deleted", "local_creation_time",
                "local_modification_time"};
    }

    public static class AssignedRouteColumns {
        /**
         * The 21 columns of assigned_routes as stored, read with their raw _id. Through
         * AssignedRoutes.CONTENT_URI, only the seven of AssignedRoutes.ALL_COLUMNS plus deleted
         * and cached exist.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "android_event_id", "cached", "completion_time", "deleted", "dirty",
                "end_date", "local_added_customer_ids", "local_modification_time", "recurring_parent_id",
                "remote_cutomer_ids", "route_name", "route_plan_id", "start_date", "status", "tree_dirty", "duration",
                "min_customers_to_complete", "rejected", "rejected_time"};
    }

    public static class AssignedRoutes {
        /**
         * The combined source shifts ids so the two tables never collide: assigned route 7 reads
         * as 1000000000000007, and route plan 7 as 2000000000000007. Route plans have NULL dates,
         * completion and dirty. An id segment on this URI must carry the shifted value.
         */
        public static final Uri CONTENT_URI = uri("assigned_routes");
        /** In the order RoutePlansFragment reads them: id, type, title, start, end, completion, sync pending. */
        public static final String[] ALL_COLUMNS = {"_id", "type", "route_name", "start_date", "end_date", "completion_time", "dirty"};
    }

    public static class AutoFillSignOutForms {
        /**
         * Twelve columns; the sign-in form and field unique ids sit at 4 and 5, and the sign-out
         * ones at 6 and 7.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "company_id", "app_id", "sign_in_formspec_unique_id",
                "sign_in_field_spec_unique_id", "sign_out_formspec_unique_id",
                "sign_out_field_spec_unique_id", "created_by", "created_time", "modified_time",
                "can_edit_value"};
    }

    public static class ChatGroupEmployeeMappings {
        /**
         * Eight columns; client_group_id and group_id sit side by side at 2 and 3.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "client_group_id", "group_id", "employee_id", "status", "is_admin",
                "dirty"};
    }

    public static class ChatGroups {
        /**
         * Twelve columns, with dirty at index 10 and local_modified_time last at 11.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "name", "created_by", "modified_by", "created_time", "modified_time",
                "created_by_name", "modified_by_name", "status", "dirty", "local_modified_time"};
        /**
         * chat_groups has no SOURCES entry, so this URI reads and writes that table directly.
         */
        public static final Uri CONTENT_URI = uri("chat_groups");
    }

    /** check_in_check_out_locations, in CheckInCheckOutLocation.fillFromCursor's (and CheckInAdapter's) order. */
    public static class CheckInLocationColumns {
        /**
         * 28 columns. The first 25, up to customer_check_out_lon at index 24, are the same as
         * CustomEntityCheckInCheckOutColumns.PROJECTION, so code reading either one by index
         * agrees up to that point.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "check_in_time", "check_in_loction_id", "check_in_reason_id", "check_in_reason",
                "check_out_time", "check_out_location_id", "location_created_time", "location_modified_time",
                "server_creation_time", "dirty", "server_modified_time", "customer_id", "local_customer_id",
                "force_check_in", "check_out_reason_id", "check_out_reason", "check_out_before_min_time",
                "auto_check_out", "force_check_out", "customer_check_in_lat", "customer_check_in_lon",
                "customer_check_out_lat", "customer_check_out_lon", "check_out_without_mandatory_activities",
                "check_out_reason_for_without_performing_mandatory_activities", "auto_checkout_at_midnight"};
        /**
         * Writes through this URI notify check_ins, which is the URI the check-in lists register
         * on when they query it.
         */
        public static final Uri CONTENT_URI = uri("check_ins");
    }

    public static class CleanUpEventColumns {
        /**
         * Seven columns naming an event by its name, local id and server id, with deleted_at and
         * comment.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "event_name", "event_local_id", "event_remote_id", "deleted_at",
                "comment"};
    }

    public static class ColumnNames {
        public static final String CUSTOMER = "customer", EMPLOYEE = "employee", STATE = "state";
        /** skeleton field spec ids the server gives its standard fields */
        public static final Long FIRST_LOCKED_SPEC_ID = 101L, SECOND_LOCKED_SPEC_ID = 102L, THIRD_LOCKED_SPEC_ID = 103L,
                FOURTH_LOCKED_SPEC_ID = 104L, FIFTH_LOCKED_SPEC_ID = 105L, SIXTH_LOCKED_SPEC_ID = 106L, SEVENTH_LOCKED_SPEC_ID = 107L,
                RELOAD_SPEC_ID = 108L, employeeSkeletonFieldSpecId = 109L, linkedSkeletonFieldSpecId = 110L;
        /**
         * Consecutive values 111 to 120; summarySkeletonFieldSpecIds joins three of them.
         */
        public static final Long SKELETON_ID = 111L, SKELETON_CUSTOMER = 112L, SKELETON_ADDRESS_LINE_1 = 113L, SKELETON_ADDRESS_LINE_2 = 114L,
                SKELETON_CITY = 115L, SKELETON_DISTRICT = 116L, SKELETON_STATE = 117L, SKELETON_COUNTRY = 118L, SKELETON_PIN = 119L,
                SKELETON_PHONE = 120L;
        /**
         * String concatenation calls Long.toString, giving 112,120,115: customer, then phone, then
         * city, in that order.
         */
        public static final String summarySkeletonFieldSpecIds = SKELETON_CUSTOMER + "," + SKELETON_PHONE + "," + SKELETON_CITY;
    }

    public static class CustomEntityColumns {
        /**
         * Twelve columns; client_form_id and remote_form_id sit at 3 and 4, and dirty at 9.
         */
        public static final String[] projection = {
                "_id", "remote_id", "custom_entity_spec_id", "client_form_id", "remote_form_id",
                "local_creation_time", "local_modification_time", "remote_creation_time",
                "remote_modification_time", "dirty", "form_spec_id", "deleted"};
    }

    /** custom_entity_check_in_check_out_locations, in CustomEntityCheckInCheckOut.fillFromCursor's order. */
    public static class CustomEntityCheckInCheckOutColumns {
        /**
         * 26 columns. They are identical to CheckInLocationColumns through index 24, then
         * custom_entity_spec_id sits at 25, where the customer check-ins carry their
         * mandatory-activity and midnight columns.
         */
        public static final String[] PROJECTION = {
                "_id", "remote_id", "check_in_time", "check_in_loction_id", "check_in_reason_id", "check_in_reason",
                "check_out_time", "check_out_location_id", "location_created_time", "location_modified_time",
                "server_creation_time", "dirty", "server_modified_time", "customer_id", "local_customer_id",
                "force_check_in", "check_out_reason_id", "check_out_reason", "check_out_before_min_time",
                "auto_check_out", "force_check_out", "customer_check_in_lat", "customer_check_in_lon",
                "customer_check_out_lat", "customer_check_out_lon", "custom_entity_spec_id"};
    }

    public static class CustomerActivityContract {
        /**
         * A subquery source, so it can only be queried. Its ids are 2000000000 plus the completed
         * activity's _id, so row 15 becomes 2000000015. A query needs two selection arguments; see
         * query().
         */
        public static final Uri CONTENT_URI = uri("customer_activities");
        /**
         * Three columns; completion_time exists in the source for sorting but is not projected
         * here.
         */
        public static final String[] PROJECTION = {
                "_id", "title", "type"};
    }

    public static class CustomerColumns {
        /**
         * 46 columns, shared by reference with Customers.PROJECTION and both
         * MonthPlanCustomerRepository arrays, so changing an element changes all four. customerNo
         * at 42 is a camelCase column name.
         */
        public static final String[] projection = {
                "_id", "remote_id", "customer_type_id", "deleted", "dirty", "distance", "favorite", "in_use",
                "latitude", "local_creation_time", "local_form_id", "local_modification_time",
                "lock_modification_time", "locked", "locked_by", "longitude", "name", "pc_email",
                "pc_first_name", "pc_last_name", "pc_phone", "pc_title", "pin_code", "sc_email",
                "sc_first_name", "sc_last_name", "sc_phone", "sc_title", "sortorder", "tag_filter",
                "territory_id", "visited", "street", "area", "city", "state", "country", "landmark",
                "district", "phone", "parent", "parent_customer_id", "customerNo", "sync_pending", "entity_id",
                "remarks"};
        /**
         * 301 to 311 lie outside Long's boxing cache, so two of these compared with == can differ
         * even when they are equal in value; use equals.
         */
        public static final Long COL_CUST_NEW_SUGGESTED_HINNT = 301L, COL_CUST_NEW_PARENT = 302L, COL_CUST_NEW_ADDRESS_LINE = 303L,
                COL_CUST_NEW_STATE = 304L, COL_CUST_NEW_DISTRICT = 305L, COL_CUST_NEW_CITY = 306L, COL_CUST_NEW_POSTAL_CODE = 307L,
                COL_CUST_NEW_PHONE1 = 308L, COL_CUST_NEW_PHONE2 = 309L, COL_CUST_NEW_MOBILE = 310L, COL_CUST_NEW_ADDRESS_LOCATION = 311L;
    }

    public static class CustomerFieldsColumns {
        /**
         * Seven columns; validate_order at 5 and visibility_on_check_in_summary_field last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "field_label", "visible", "is_unique", "required", "validate_order",
                "visibility_on_check_in_summary_field"};
    }

    public static class CustomerFilterLabelsColumns {
        /**
         * Eleven columns; fieldSpecUniqueId and formSpecUniqueId at 9 and 10 keep camelCase
         * spelling as column names.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "company_id", "visible", "display_order", "created_time", "modified_time",
                "filter_label", "label_type", "filter_id", "fieldSpecUniqueId", "formSpecUniqueId"};
    }

    public static class CustomerFilteringCriteriasColumns {
        /**
         * Eight columns; value, type and condition lead at 1 to 3, and the spec and option ids
         * follow.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "value", "type", "condition", "form_spec_id", "field_spec_id",
                "reference_field_expression_id", "customer_field_option_id"};
    }

    public static class CustomerHistoriesColumns {
        /**
         * Two columns, id and type; type is also folded into _id by the source.
         */
        public static final String[] PROJECTION = {
                "_id", "type"};
        /**
         * Ids read from this source are type times 10^15 plus the row's _id, so type 3, row 42
         * gives 3000000000000042, and rows of different types never share an id.
         */
        public static final Uri CONTENT_URI = uri("customer_histories");
        /** In the order CustomerHistoriesActivity's adapter reads them. */
        public static final String[] ALL_COLUMNS = {
                "_id", "type", "title", "created_time", "extra_info", "start_time", "end_time", "sync_pending"};
    }

    public static class CustomerSortCriteriasColumns {
        /**
         * Ten columns; priority and order_type at 2 and 3, then the form field unique id and
         * expression.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "customer_sort_id", "priority", "order_type", "form_field_unique_id",
                "form_field_expression", "created_by", "modified_by", "created_time", "modified_time"};
    }

    public static class CustomerSortSpecsColumns {
        /**
         * Twelve columns; customer_sort_criteria comes last at 11, after auto_reset and period.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_unique_id", "is_default", "company_id", "created_by",
                "modified_by", "created_time", "modified_time", "auto_reset", "period",
                "customer_sort_criteria"};
    }

    public static class CustomerStatus {
        /**
         * Six columns; status and status_change_time close the list at 4 and 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "customer_id", "dirty", "local_assigned_route_id", "status", "status_change_time"};
    }

    public static class CustomerTypes {
        /**
         * Three columns; checked is at 2.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "checked"};
    }

    public static class Customers {
        /**
         * customers has no SOURCES entry. Writes here notify this URI but not the
         * customer_histories, customer_activities or anniversaries URIs, whose sources join
         * customers.
         */
        public static final Uri CONTENT_URI = uri("customers");
        /**
         * The same array as CustomerColumns.projection, not a copy.
         */
        public static final String[] PROJECTION = CustomerColumns.projection;
    }

    public static class DataSourceFormSpecs {
        /**
         * Eight columns; url and method_type at 4 and 5, and section_spec_id last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_unique_id", "response_content_type", "url", "method_type",
                "deleted", "section_spec_id"};
    }

    public static class DataSourceRequestHeaderColumns {
        /**
         * Same shape as DataSourceRequestParamsColumns; only the name and text columns at 2 and 3
         * differ.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_data_source_id", "header_name", "header_text", "is_list_item",
                "field_spec_unique_id", "entity_field_spec_id", "entity_spec_id", "is_static", "field_type"};
    }

    public static class DataSourceRequestParamsColumns {
        /**
         * Ten columns; param_name and param_text at 2 and 3, with the rest matching the header
         * list position by position.
         */
        public static final String[] projection = {
                "_id", "form_spec_data_source_id", "param_name", "param_text", "is_list_item",
                "field_spec_unique_id", "entity_field_spec_id", "entity_spec_id", "is_static", "field_type"};
    }

    public static class DataSourceResponseMappingColumns {
        /**
         * Six columns; response_field_key and value_path at 2 and 3, and field_type last.
         */
        public static final String[] projection = {
                "_id", "form_spec_data_source_id", "response_field_key", "value_path",
                "field_spec_unique_id", "field_type"};
    }

    public static class DayPlanCustomEntityStatusColumns {
        /**
         * Same layout as DayPlanCustomerStatusColumns, with local_custom_entity_id in place of
         * local_customer_id at index 2.
         */
        public static final String[] projection = {
                "_id", "local_dayplan_id", "local_custom_entity_id", "completed", "completed_time",
                "completed_status_modifiedtime"};
    }

    public static class DayPlanCustomerStatusColumns {
        /**
         * Six columns; completed and completed_time at 3 and 4.
         */
        public static final String[] projection = {
                "_id", "local_dayplan_id", "local_customer_id", "completed", "completed_time",
                "completed_status_modifiedtime"};
    }

    public static class DayPlanFilterColumns {
        /**
         * No _id here; day_plan_id comes first.
         */
        public static final String[] projection = {
                "day_plan_id", "filter_enabled", "filter_customers", "custom_entity_specs"};
    }

    public static class DayPlanPermissions {
        public static final Integer PERMISSION_ONLY_IN_PLAN = 1, PERMISSION_ONLY_NOT_IN_PLAN = 2, PERMISSION_ALLOW_IN_AND_NOT_IN_PLAN = 3;
        /**
         * Both defaults equal 3, the value that allows both in plan and not in plan.
         */
        public static final Integer EDIT_DAY_PLAN_DEFAULT = PERMISSION_ALLOW_IN_AND_NOT_IN_PLAN,
                DELETE_CUSTOMER_IN_DAY_PLAN_DEFAULT = PERMISSION_ALLOW_IN_AND_NOT_IN_PLAN;
    }

    public static class DayPlanners {
        /**
         * 13 columns; local_customer_ids at 7, the camelCase empId at 9, and
         * local_custom_entity_ids last at 12.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "date", "local_created_time", "local_modified_time",
                "remote_created_time", "remote_modified_time", "local_customer_ids", "deleted", "empId",
                "dirty", "android_event_id", "local_custom_entity_ids"};
    }

    public static class Defaults {
        public static final Boolean SHOW_STOP_WORK_DIALOG = Boolean.TRUE;
    }

    public static class DeviceEvents {
        /**
         * Five columns; event_data last at 4.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "event_type", "creation_time", "event_data"};
    }

    public static class EmployeeColumns {
        /**
         * Aliases of the employees URI and array. Employees is a separate nested class that loads
         * on first use, so its later place in the file does not matter.
         */
        public static final Uri URI = Employees.CONTENT_URI;
        public static final String[] PROJECTION = Employees.ALL_COLUMNS;
    }

    public static class EmployeeDao {
        /**
         * Another alias of the same employees URI and array.
         */
        public static final Uri CONTENT_URI = Employees.CONTENT_URI;
        public static final String[] PROJECTION = Employees.ALL_COLUMNS;
    }

    public static class EmployeeFilteringCriterias {
        /**
         * Four columns: id, option id, field spec and form spec.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "employee_field_option_id", "field_spec_id", "form_spec_id"};
    }

    public static class Employees {
        /**
         * 16 columns; media_id and media_path at 11 and 12, and transfer_percentage last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "emp_id", "emp_first_name", "emp_last_name", "emp_no", "company_id", "emp_isd_code",
                "emp_phone", "employee_mapped_group_ids", "local_form_id", "media_download_failure_count",
                "media_id", "media_path", "rank", "show_leave_quota", "transfer_percentage"};
        /**
         * The employees table, also reached as EmployeeColumns.URI and EmployeeDao.CONTENT_URI.
         */
        public static final Uri CONTENT_URI = uri("employees");
    }

    public static class EntityColumns {
        /**
         * Twelve columns; local_value at 9 and selected_tag at 10.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "customer_list_filter_checked", "deleted", "entity_spec_id", "favorite",
                "field_spec_id", "list_identifier", "local_creation_time", "local_value", "selected_tag",
                "visible"};
    }

    public static class EntityFieldSpecs {
        /**
         * Seven columns; label and required at 4 and 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "display_order", "entity_spec_id", "identifier", "label", "required", "type"};
    }

    public static class EntityFields {
        /**
         * Six columns; local_value and remote_value close the list at 4 and 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "entity_spec_id", "field_spec_id", "local_entity_id", "local_value", "remote_value"};
    }

    public static class EntitySectionFieldColumns {
        /**
         * No _id column; local_entity_id comes first.
         */
        public static final String[] ALL_COLUMNS = {
                "local_entity_id", "section_field_spec_id", "section_instance_id", "section_spec_id"};
    }

    public static class EntitySectionFieldSpecs {
        /**
         * Six columns; unique_id last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "display_order", "entity_spec_id", "required", "section_spec_id", "unique_id"};
    }

    public static class EntitySpecColumns {
        /**
         * Eight columns, alphabetical after _id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "is_system_defined", "mobile_layout_identifiers", "purpose", "remove_blank_lines",
                "skeleton_entity_spec_id", "title", "withdrawn"};
    }

    public static class FieldColumns {
        /**
         * Ten columns; local_value, remote_value and display_value at 7 to 9.
         */
        public static final String[] projection = {
                "_id", "field_spec_id", "field_spec_unique_id", "form_spec_id", "group_expression",
                "highlighted", "local_form_id", "local_value", "remote_value", "display_value"};
    }

    public static class FieldSpecColumns {
        /**
         * Boxed Longs: 121 to 125 fall inside the -128 to 127 cache, so == happens to match here,
         * while equals works at any value.
         */
        public static final Long skeletonFormFieldSpecId = 121L, skeletonFieldSpecId = 122L, EXIT_FIELD_SEQUENCE = 123L,
                PRIMARY_SKELETON_SPEC_ID = 124L, SECONDARY_SKELETON_SPEC_ID = 125L;
    }

    public static class FieldSpecProjection {
        /**
         * 55 columns. Indexes 0 to 18 line up with SectionFieldSpecs.ALL_COLUMNS except index 11,
         * which is page_id here and section_spec_id there. The two lists diverge after 18, though
         * both end with the same twelve columns, from update_form_as_processed to guid_field.
         */
        public static final String[] PROJECTION = {
                "_id", "form_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "page_id", "unique_id", "barcode",
                "visible", "editable", "min_value", "max_value", "default_field",
                "initial_form_field_spec_id", "skeleton_form_field_spec_id", "visible_for_client",
                "remote_field", "field_type_extra_form", "media_pick_from_gallery",
                "location_pick_condition", "validation_expr", "validation_error_msg", "image_size_enabled",
                "image_size", "visible_for_creation", "is_group_field_spec", "form_field_group_spec_id",
                "group_expression", "radioButton_condition", "radioButton_default_value",
                "enable_spinner_condition", "searchable_field", "server_modification_time",
                "textfield_multiline_value", "decimal_value_limit", "reminder_remarks_field",
                "reminder_config_enabled", "update_form_as_processed", "restrict_to_caps",
                "otp_validity_seconds", "otp_length", "read_only", "pick_different_customer",
                "custom_entity_type_extra", "simple_search", "pick_emps_from_groupids", "field_label_fontId",
                "field_value_fontId", "guid_field"};
    }

    public static class FieldSpecs {
        /**
         * Plain display strings, not column names.
         */
        public static final String FIX_WORKSTART_NAME = "Start Time", FIX_WORKEND_NAME = "End Time", LOCATION = "Location";
    }

    public static class FieldValidationColumns {
        /**
         * Twelve columns; value2 and reference_field_expression_id2 at 10 and 11 mirror value at 5
         * and reference_field_expression_id at 3.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "field_spec_id", "reference_field_expression_id", "is_section_field",
                "value", "condition", "validation_type", "validation_message", "conjunction", "value2",
                "reference_field_expression_id2"};
    }

    public static class FollowUpWorkFormFieldMappings {
        /**
         * Five columns; the work and form field unique ids at 2 and 3, and editable last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "work_spec_form_spec_follow_up_id", "work_field_spec_unique_id",
                "form_field_spec_unique_id", "editable"};
    }

    public static class FontSpecs {
        /**
         * Nine columns; the three style flags sit at 4 to 6.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "color", "size", "font_style_bold", "font_style_italic",
                "font_style_underLine", "remote_created_time", "remote_modified_time"};
    }

    public static class FormFieldColorCriteriaColumns {
        /**
         * Eight columns; background_color at 2 and target_field_expression last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "background_color", "condition", "dependency_type", "field_spec_id",
                "form_spec_id", "target_field_expression"};
    }

    public static class FormFieldGroupColumns {
        /**
         * Three columns: id, form spec and group title.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "group_title"};
    }

    public static class FormFiles {
        /**
         * 14 columns without section_instance_id. JOINED_FILE_COLUMNS and SECTION_FILE_COLUMNS
         * carry that column in a different order, so indexes do not carry over between them.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "field_spec_id", "field_spec_unique_id", "file_edit_finalized", "file_size",
                "local_creation_time", "local_form_id", "local_media_path", "media_download_failure_count",
                "media_id", "transfer_percentage", "upload_priority", "upload_requested", "download_requested"};
    }

    public static class FormFilteringCriterias {
        /**
         * Four columns; type last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "field_spec_id", "form_spec_id", "type"};
    }

    public static class FormFollowUpSpecStore2 {
        /**
         * Three columns; has_form_follow_up last.
         */
        public static final String[] PROJECTION = {
                "_id", "form_spec_unique_id", "has_form_follow_up"};
    }

    public static class FormSpecStore2 {
        /**
         * Eleven columns, alphabetical after _id, read through the aliased form_specs source.
         */
        public static final String[] PROJECTION = {
                "_id", "is_online_form", "is_system_defined", "print_template", "purpose",
                "server_modification_time", "title", "type", "unique_id", "visible", "withdrawn"};
        /**
         * Reads form_specs aliased as s1; the alias matters only to selections and sorts that
         * qualify their columns.
         */
        public static final Uri CONTENT_URI = uri("form_specs_s1");
    }

    public static class FormToWorkAutoFillFieldMappingSpecs {
        /**
         * Six columns; field_type at 4 and allow_null last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "work_field_spec_unique_id", "form_field_spec_unique_id",
                "field_type", "allow_null"};
    }

    public static class FormToWorkAutoFillSpecs {
        /**
         * Four columns; WorkFormAutoFillSpecs lists the same four in the same order.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "enable", "action_spec_id"};
    }

    public static class FormToWorkFilledLocationMappings {
        /**
         * local_Work_id keeps its capital W; SQLite matches column names without regard to case.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "local_Work_id", "work_local_form_id", "work_location_field_spec_unique_id",
                "work_action_local_form_id", "local_created_time", "local_work_history_id"};
    }

    public static class Forms {
        /**
         * 36 columns; dirty at 13, draft at 21, and customEntity_checkIn_Id last at 35.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "form_spec_id", "filled_by_id", "filled_by_name", "modified_by_id",
                "modified_by_name", "assigned_to_id", "assigned_to_name", "deleted", "status", "cached",
                "temporary", "dirty", "tree_dirty", "remote_creation_time", "remote_modification_time",
                "local_creation_time", "local_modification_time", "remote_location_id",
                "form_spec_unique_id", "draft", "validated", "form_identifier", "favorite",
                "cached_for_customer_id", "cancelled", "commited", "in_use", "server_modification_time",
                "media_commited", "checkin_id", "stock_status", "force_perform_activity", "form_processed",
                "customEntity_checkIn_Id"};
        /**
         * The forms table itself. Writes here notify forms, not forms_query, so they do not
         * refresh a FormsQuery cursor.
         */
        public static final Uri CONTENT_URI = uri("forms");
    }

    public static class FormsQuery {
        /**
         * The forms, form_specs and work_flow_status join from SOURCES, so this URI can only be
         * queried.
         */
        public static final Uri CONTENT_URI = uri("forms_query");
        /**
         * 15 qualified columns; work_flow_status.status at 13 and is_in_group at 14 are NULL for
         * forms that have no status row.
         */
        public static final String[] PROJECTION = {
                "forms._id", "forms.form_spec_id", "form_specs.title", "forms.form_identifier",
                "forms.remote_id", "forms.filled_by_name", "forms.remote_creation_time",
                "forms.remote_modification_time", "forms.local_modification_time", "forms.dirty",
                "forms.draft", "forms.checkin_id", "forms.form_spec_unique_id", "work_flow_status.status", "work_flow_status.is_in_group"};
    }

    public static class HomeScreenIconMedias {
        /**
         * Eleven columns; width and height last at 9 and 10.
         */
        public static final String[] BASE_PROJECTION = {
                "_id", "home_item_id", "media_id", "check_sum", "mime_type", "local_media_path",
                "download_requested", "transfer_percentage", "file_size", "width", "height"};
    }

    public static class HomeScreenIcons {
        /**
         * Nine columns; default_action last.
         */
        public static final String[] BASE_PROJECTION = {
                "_id", "item_id", "display_order", "type", "item_label", "visible", "app_id",
                "sub_menu_enabled", "default_action"};
    }

    public static class Invitations {
        /**
         * Nine columns, alphabetical after _id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "accepted", "dirty", "distance", "latitude", "local_creation_time",
                "local_modification_time", "longitude", "read"};
    }

    public static class InvitationsContract {
        /**
         * Reads the work_form_fields_view view through SOURCES.
         */
        public static final Uri CONTENT_URI = uri("work_invitations");
    }

    public static class JOINED_FILE_COLUMNS {
        /**
         * 15 columns, with section_instance_id at 6; SECTION_FILE_COLUMNS lists the same names in
         * the same order, as a separate array.
         */
        public static final String[] columns = {
                "_id", "field_spec_id", "field_spec_unique_id", "file_edit_finalized", "local_form_id",
                "media_id", "section_instance_id", "transfer_percentage", "media_download_failure_count", "local_media_path",
                "download_requested", "upload_priority", "upload_requested", "file_size", "local_creation_time"};
    }

    public static class JobColumns {
        /**
         * 38 columns, alphabetical after _id through tree_dirty at 23. Because of that split,
         * start_time and end_time sit at 21 and 9, while starts and ends sit at 29 and 30 in the
         * unsorted tail that begins with job_type_id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "android_event_id", "cached", "completed", "completion_time", "dirty",
                "distance", "employee_id", "end_time", "favorite", "job_state_id", "late_alert_dismissed",
                "latitude", "local_creation_time", "local_form_id", "local_modification_time", "longitude",
                "read", "recurring_parent_id", "rejected", "start_time", "temporary", "tree_dirty", "job_type_id",
                "title", "priority", "local_customer_id", "description", "starts", "ends", "form_spec_id", "recurring", "status",
                "checked_in", "check_in_time", "check_in_location_id", "checked_out"};
    }

    public static class JobFormAutoFillFieldMappingSpecs {
        /**
         * Six columns; job_field_id at 3 and editable last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "field_spec_unique_id", "job_field_id", "field_type", "editable"};
    }

    public static class JobFormAutoFillSpecs {
        /**
         * Same shape as WorkFormAutoFillSpecs, with state_id in place of action_spec_id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "enable", "state_id"};
    }

    public static class JobFormMappings {
        /**
         * The aliased copies of _id fill positions 5 to 12 and 14 to 17, as each alias's number
         * says. This keeps local_creation_time at index 13 and dirty at 18 for readers by index.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_job_id", "local_form_id", "local_parent_job_id",
                "_id AS unused_5", "_id AS unused_6", "_id AS unused_7", "_id AS unused_8",
                "_id AS unused_9", "_id AS unused_10", "_id AS unused_11", "_id AS unused_12",
                "local_creation_time", "_id AS unused_14", "_id AS unused_15", "_id AS unused_16",
                "_id AS unused_17", "dirty"};
    }

    public static class JobHistories {
        /**
         * Eight columns, alphabetical after remote_id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "dirty", "job_state_id", "local_creation_time", "local_form_id",
                "local_job_id", "temporary"};
    }

    public static class JobStageStatuses {
        /**
         * Eight columns, alphabetical after _id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "dirty", "done", "local_creation_time", "local_job_id", "local_modification_time",
                "state_id", "temporary"};
    }

    public static class JoinedFormFiles {
        /**
         * The same array object as FormFiles.ALL_COLUMNS, not the 15-column JOINED_FILE_COLUMNS.
         */
        public static final String[] ALL_COLUMNS = FormFiles.ALL_COLUMNS;
    }

    public static class LeaveColumns {
        /**
         * 14 columns, alphabetical after remote_id, shared as one array with PROJECTION below.
         */
        public static final String[] projection = {
                "_id", "remote_id", "deleted", "dirty", "emp_id", "end_time", "external_status",
                "from_half_day", "leave_type", "local_creation_time", "show_leave_quota", "start_time",
                "status", "to_half_day"};
        /**
         * leaves has no SOURCES entry, so it is read and written as is.
         */
        public static final Uri CONTENT_URI = uri("leaves");
        public static final String[] PROJECTION = projection;
    }

    public static class LeaveTypeColumns {
        public static final String[] PROJECTION = {
                "_id", "name"};
        /**
         * Reaches the leave_types table directly.
         */
        public static final Uri CONTENT_URI = uri("leave_types");
    }

    public static class ListFilterColumns {
        /**
         * Five columns; type last.
         */
        public static final String[] projection = {
                "_id", "field_spec_id", "form_spec_id", "list_field_spec_id", "type"};
    }

    public static class ListUris {
        /**
         * Reaches the entities table directly.
         */
        public static final Uri CONTENT_URI = uri("entities");
    }

    public static class LocationColumns {
        /**
         * 63 columns. Each provider's latitude and longitude pair sits at 8 and 9 for fused, 12
         * and 13 for gps, and 19 and 20 for network. The accuracy and time pairs follow at 55 to
         * 60 in gps, network, fused order.
         */
        public static final String[] PROJECTION = {
                "_id", "purpose", "for_id", "dirty", "emp_id", "emp_location_provider", "enhanced",
                "fused_finalized", "fused_latitude", "fused_longitude", "fused_on", "gps_finalized",
                "gps_latitude", "gps_longitude", "gps_on", "local_creation_time", "local_modification_time",
                "location_finalized", "network_finalized", "network_latitude", "network_longitude",
                "network_on", "sms_process_state", "address", "battery_level", "gps_provider_disabled",
                "network_provider_disabled", "cell_lookup_skipped", "gps_enabled", "location_services_enabled",
                "network_enabled", "airplane_mode", "capture_attempted", "capture_done", "cell_id",
                "fused_provider_disabled", "fused_provider_enabled", "fused_unavailable",
                "gps_provider_enabled", "gps_unavailable", "lac", "mcc", "mnc", "network_provider_enabled",
                "network_type", "network_unavailable", "psc", "reason_for_start_work", "requested",
                "signal_info", "track_interval_id", "mock_location_apps_present", "mock_location_enabled",
                "signal_strength", "wifi_enabled", "gps_accuracy", "gps_time", "network_accuracy",
                "network_time", "fused_accuracy", "fused_time", "all_providers_disabled",
                "mobile_data_enabled"};
    }

    public static class Messages {
        /**
         * Eight columns, alphabetical after _id; text last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "deleted", "dirty", "local_creation_time", "local_modification_time", "read",
                "remote_creation_time", "text"};
    }

    public static class MonthPlanCustomerRepository {
        /**
         * Another alias of the customers URI; both arrays below are CustomerColumns.projection
         * itself.
         */
        public static final Uri CONTENT_URI = uri("customers");
        public static final String[] COLS_ALL = CustomerColumns.projection;
        public static final String[] TABLE_COLS = CustomerColumns.projection;
    }

    public static class MonthPlanDayWiseDetails {
        /**
         * Ten columns; month_plan_id and month_plan_client_id at 2 and 3, and route_plan_id at 6.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "month_plan_id", "month_plan_client_id", "date", "type", "route_plan_id",
                "emp_id", "objective", "modified_time"};
    }

    public static class MonthPlans {
        /**
         * Six columns; month_and_year at 4.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "dirty", "modified_time", "month_and_year", "status"};
    }

    public static class MqttMessages {
        /**
         * 23 columns; payload at 4, status at 9 and dirty at 10. mtimeStamp is a camelCase column
         * name.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "type", "source", "destination", "payload", "qos", "retained", "duplicate",
                "mtimeStamp", "status", "dirty", "senderkey", "mime_type", "local_media_path",
                "transfer_percentage", "file_size", "acknoledge_needed", "source_name", "destination_name",
                "is_group_msg", "ack_key", "read", "created_time"};
        /**
         * The mqtt_messages table, read and written directly.
         */
        public static final Uri CONTENT_URI = uri("mqtt_messages");
    }

    public static class MqttStatus {
        /**
         * Three columns: _id, key and value.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "key", "value"};
        /**
         * Equal to the provider's other settings URIs, so writes through this one notify observers
         * registered on any of them.
         */
        public static final Uri CONTENT_URI = uri("settings");
        /** setting showCustomersMapped: all customers on the map, or only the mapped ones */
        public static final Long defaultMapping = 0L, noMapping = 1L;
        /**
         * ordinal() follows declaration order, so adding a constant anywhere but the end changes
         * the ordinals of those after it.
         */
        public enum MqttAction { CONNECTING, CONNECTED, SUBSCRIBING, SUBSCRIBE, PUBLISHING, PUBLISH, DISCONNECTED }
    }

    public static class NamedLocations {
        /**
         * Five columns; partial last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "dirty", "local_creation_time", "partial"};
    }

    public static class NeighboringCellInfos {
        /**
         * Eight columns. location_id is the column NeighboringCell reads into locationId; the
         * other cell columns have no field there, so read skips them.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "cell_id", "cell_lac", "cell_psc", "cell_rssi", "cell_mcc", "cell_mnc", "location_id"};
    }

    public static class NetworkStatuses {
        /**
         * Five columns: id, server id, start, end and finalized.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "start_time", "end_time", "finalized"};
    }

    public static class Notes {
        /**
         * 16 columns. Note.read fills only the fields with a matching column, so text, mimeType
         * and the other fields absent here keep their previous values.
         */
        public static final String[] PROJECTION = {
                "_id", "remote_id", "dirty", "download_requested", "file_edit_finalized", "file_size",
                "local_creation_time", "local_job_id", "local_media_path", "local_modification_time",
                "media_download_failure_count", "media_id", "note_type",
                "transfer_percentage", "upload_priority", "upload_requested"};
    }

    public static class OfflineListConfigColumns {
        /**
         * Seven columns; expression at 5 and list_field_in_section last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "list_field_spec_unique_id", "source_list_field_spec_id",
                "target_field_unique_id", "expression", "list_field_in_section"};
    }

    public static class PageSpecColumns {
        /**
         * Three columns: id, form spec and page id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "page_id"};
    }

    public static class PrintLogColumns {
        /**
         * Eight columns; printer_mac_address, printer_error_code and print_status at 3 to 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_form_id", "printer_mac_address", "printer_error_code",
                "print_status", "created_time", "created_by"};
    }

    public static class QuickLinkConfigParametersColumns {
        /**
         * Twelve columns; manual and manual_value close the list.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "quick_link_id", "parameter_name", "field_datatype", "field_type",
                "field_spec_unique_id", "required", "deleted", "send_external_values", "manual",
                "manual_value"};
    }

    public static class QuickLinkConfigurationsColumns {
        /**
         * 18 columns; quick_link_url at 5 and method at 7.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "quick_link_id", "company_id", "app_id", "quick_link_name", "quick_link_url",
                "media_id", "method", "request_body_type", "source_type", "source_id", "deleted",
                "created_by", "modified_by", "created_time", "modified_time", "allow_global_parameters",
                "customer_parameter_value"};
    }

    public static class QuickLinksCompressedMediaColumns {
        /**
         * 18 columns; mime_type, local_media_path, download_requested and transfer_percentage
         * close the list at 14 to 17.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "quick_links_compressed_media_id", "media_id", "app_id", "quick_link_id",
                "company_id", "image_height", "image_width", "image_checksum", "created_by", "modified_by",
                "created_time", "modified_time", "file_size", "mime_type", "local_media_path",
                "download_requested", "transfer_percentage"};
    }

    public static class RoutePlanColumns {
        /**
         * Eight columns; name and deleted are the route_plans columns the AssignedRoutes source
         * reads.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "customers", "deleted", "duration", "min_customers_to_complete",
                "created_time", "modified_time"};
    }

    public static class SECTION_FILE_COLUMNS {
        /**
         * The same names and order as JOINED_FILE_COLUMNS, but a separate array.
         */
        public static final String[] columns = {
                "_id", "field_spec_id", "field_spec_unique_id", "file_edit_finalized", "local_form_id",
                "media_id", "section_instance_id", "transfer_percentage", "media_download_failure_count", "local_media_path",
                "download_requested", "upload_priority", "upload_requested", "file_size", "local_creation_time"};
    }

    public static class SECTION_SPEC_COLUMNS {
        /**
         * 17 columns; min_entries and max_entries at 3 and 4, and visible and
         * server_modification_time last.
         */
        public static final String[] columns = {
                "_id", "title", "form_spec_id", "min_entries", "max_entries", "display_order", "page_id",
                "initial_form_section_spec_id", "skeleton_form_section_spec_id", "instance_numbering",
                "auto_create_section_instance", "auto_create_field_type_extra",
                "section_orientation_horizontal", "group_by_categories", "manual_selection", "visible",
                "server_modification_time"};
    }

    public static class SectionFieldSpecs {
        /**
         * 48 columns. They match FieldSpecProjection by index only through default_field at 18,
         * with section_spec_id at 11 instead of page_id, so section and form field readers cannot
         * share indexes past that point.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "section_spec_id", "unique_id", "barcode",
                "visible", "editable", "min_value", "max_value", "default_field",
                "initial_form_section_field_spec_id", "skeleton_form_section_field_spec_id", "remote_field",
                "field_type_extra_form", "media_pick_from_gallery", "location_pick_condition",
                "validation_expr", "validation_error_msg", "image_size_enabled", "image_size",
                "radioButton_condition", "radioButton_default_value", "enable_spinner_condition",
                "server_modification_time", "textfield_multiline_value", "decimal_value_limit",
                "values_filter", "update_form_as_processed", "restrict_to_caps", "otp_validity_seconds",
                "otp_length", "read_only", "pick_different_customer", "custom_entity_type_extra",
                "simple_search", "pick_emps_from_groupids", "field_label_fontId", "field_value_fontId",
                "guid_field"};
    }

    public static class SectionFields {
        /**
         * Seven columns; section_instance_id and section_spec_id last, at 5 and 6.
         */
        public static final String[] COLS = {
                "_id", "field_spec_id", "local_form_id", "local_value", "remote_value",
                "section_instance_id", "section_spec_id"};
    }

    public static class SectionSpecColumns {
        /**
         * Three columns: id, display order and entity spec.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "display_order", "entity_spec_id"};
    }

    public static class SimCardChangeMessages {
        /**
         * Four columns; sent_status last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "receiver_number", "message_body", "sent_status"};
    }

    public static class StartWorkColumns {
        /**
         * 19 columns, shared by reference with StartWorkSessions.PROJECTION. Positions 0 to 12
         * parallel CheckInLocationColumns, with start and stop work in place of check-in and
         * check-out. sign_in_form_id and sign_out_form_id close the list at 17 and 18.
         */
        public static final String[] columns = {
                "_id", "remote_id", "start_work_time", "start_work_loction_id", "start_work_reason_id",
                "start_work_reason", "stop_work_time", "stop_work_location_id", "location_created_time",
                "location_modified_time", "server_creation_time", "dirty", "server_modified_time",
                "auto_start_work", "auto_stop_work", "start_work_media_id", "local_media_path",
                "sign_in_form_id", "sign_out_form_id"};
    }

    public static class StartWorkSessions {
        /**
         * Reads start_work_stop_work_locations; writes through this URI notify
         * start_work_sessions.
         */
        public static final Uri CONTENT_URI = uri("start_work_sessions");
        public static final String[] PROJECTION = StartWorkColumns.columns;
    }

    public static class StockFilterColumns {
        /**
         * Nine columns; stock_form_enabled last.
         */
        public static final String[] columns = {
                "_id", "form_spec_unique_id", "form_spec_id", "stock_field_unique_id",
                "source_stock_list_field_spec_id", "target_field_unique_id", "condition",
                "stock_field_in_section", "stock_form_enabled"};
    }

    public static class Tags {
        /**
         * Seven columns; selected_tag last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "tag_name", "comapny_id", "is_list_item", "entity_spec_id", "entity_id",
                "selected_tag"};
    }

    public static class Territories {
        /**
         * Twelve columns; radius, latitude and longitude at 2 to 4, and coordinates at 10.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "radius", "latitude", "longitude", "created_by", "created_time",
                "modified_time", "deleted", "type", "coordinates", "checked"};
    }

    public static class TypeStateMappings {
        /**
         * TypeStateMapping.read fills typeId and stateId from these and leaves entityType as it
         * was; the model has no field for _id.
         */
        public static final String[] ALL_COLUMNS = {"_id", "type_id", "state_id"};
    }

    public static class VisibilityCriterias {
        /**
         * Five columns; form_spec_id last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "field_spec_id", "field_type", "form_spec_id"};
    }

    public static class WorkActionAssignments {
        /**
         * Eight columns, alphabetical after _id.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "assignment_id", "deleted", "dirty", "emp_id", "rejected", "work_action_spec_id",
                "work_id"};
    }

    public static class WorkActionInvitationTableHelper {
        /**
         * Ten columns; local_work_id at 6 and work_action_spec_id last.
         */
        public static final String[] PROJECTION = {
                "_id", "remote_id", "accepted", "active", "created_time", "dirty", "local_work_id",
                "modified_time", "rejected", "work_action_spec_id"};
    }

    public static class WorkActionSpecColumns {
        /**
         * 18 columns, alphabetical after _id through work_spec_id, then name and modified_time at
         * 16 and 17. WorkActionSpec.read fills id, localId, assignToWorkFieldEmp,
         * formSpecUniqueId, workSpecId, name and modifiedTime from them.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "action_assignment_enabled", "assign_to_previous_action_employee",
                "assign_to_work_field_emp", "assign_to_work_field_emp_expression", "can_reassign_action",
                "deleted", "end_state", "form_reuse", "form_spec_unique_id", "manual",
                "send_invitation_only_when_actionable", "server_modification_time", "start_state",
                "work_flow_applicable", "work_spec_id", "name", "modified_time"};
    }

    public static class WorkActionSpecEndConditionTableHelper {
        /**
         * WorkActionSpecEndCondition takes only id from these; it has no field for
         * work_action_spec_id.
         */
        public static final String[] PROJECTION = {
                "_id", "work_action_spec_id"};
    }

    public static class WorkActionSpecVisibilityConditionTableHelper {
        /**
         * WorkActionSpecVisibilityCondition reads id and workActionSpecId from these;
         * error_message has no field there and is skipped.
         */
        public static final String[] PROJECTION = {
                "_id", "error_message", "work_action_spec_id"};
    }

    public static class WorkActionVisibilityAssignmentColumns {
        /**
         * 15 columns; work_id and work_local_id at 4 and 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "work_spec_id", "work_action_spec_id", "work_id", "work_local_id",
                "deleted", "emp_id", "created_by", "modified_by", "created_time", "modified_time",
                "company_id", "server_created_time", "server_modified_time"};
    }

    public static class WorkAttachmentFormFields {
        /**
         * The same array as WorkAttachmentsFormMappings.ALL_COLUMNS, declared further down. Nested
         * classes load on first use, so their order in the file does not matter.
         */
        public static final String[] ALL_COLUMNS = WorkAttachmentsFormMappings.ALL_COLUMNS;
    }

    public static class WorkAttachmentsFormMappings {
        /**
         * Seven columns; follow_up_work last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "local_form_id", "dirty", "local_creation_time",
                "follow_up_work"};
    }

    public static class WorkCheckInCheckOutLocations {
        /**
         * 24 columns; the check-in location and time sit at 2 and 3, and the check-out ones at 6
         * and 7.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "work_check_in_location_id", "work_check_in_location_time",
                "work_check_in_reason_id", "work_check_in_reason", "work_check_out_location_id",
                "work_check_out_location_time", "local_created_time", "local_modified_time",
                "server_creation_time", "server_modified_time", "work_id", "dirty", "emp_id",
                "forced_work_check_in_check_out", "work_check_in_lat", "work_check_in_long",
                "work_check_out_lat", "work_check_out_long", "check_out_reason_id", "check_out_reason",
                "check_out_before_min_time", "auto_check_out"};
    }

    public static class WorkFieldsUniqueConfigurations {
        /**
         * Six columns; modifiedBY keeps its mixed case as a column name.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "work_spec_id", "field_unique_id", "unique_check_enabled", "modifiedBY",
                "remote_modification_time"};
    }

    public static class WorkFlowEntityMappings {
        /**
         * Five columns; mapping_entity_id and entity_type at 2 and 3, and checked last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "work_flow_id", "mapping_entity_id", "entity_type", "checked"};
    }

    public static class WorkFlowQuery {
        /**
         * Eleven columns of work_flow_histories; WorkFlowEntry.read fills id, localFormId, status
         * and remarks from them.
         */
        public static final String[] PROJECTION = {
                "_id", "remote_id", "local_form_id", "work_flow_id", "stage_id", "stage_name", "status",
                "remarks", "modified_by", "modified_by_name", "modified_time"};
        /**
         * The same table that WorkFlowEntry.table() names, read and written directly.
         */
        public static final Uri CONTENT_URI = uri("work_flow_histories");
    }

    public static class WorkFlowSpecs {
        /**
         * Only _id and deleted.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "deleted"};
    }

    public static class WorkFlowStages {
        /**
         * Six columns; stage_name at 2.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "work_flow_id", "stage_name", "created_time", "modified_time", "deleted"};
    }

    public static class WorkFlowStatuses {
        /**
         * 19 columns; stage_id through approver_id run from 10 to 14, and status_message is last
         * at 18.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "dirty", "duplicate", "is_in_group", "local_creation_time",
                "local_form_id", "status", "temporary", "submitted_by_name", "stage_id", "approval_flag",
                "approver_type", "approver_rank", "approver_id", "created_by", "current_stage_name", "current_status", "status_message"};
    }

    public static class WorkFormAutoFillFieldMappingSpecs {
        /**
         * Nine columns; source_type, source_spec_unique_id and source_spec_id close the list at 6
         * to 8.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "work_field_spec_unique_id", "form_field_spec_unique_id",
                "field_type", "ediatble", "source_type", "source_spec_unique_id", "source_spec_id"};
    }

    public static class WorkFormAutoFillSpecs {
        /**
         * The same four columns as FormToWorkAutoFillSpecs, in the same order.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "enable", "action_spec_id"};
    }

    public static class WorkSpecFieldLabels {
        /**
         * Twelve columns; label_name and custom_label_name at 2 and 3.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "item_id", "label_name", "custom_label_name", "display_order", "item_type",
                "visibility", "work_spec_id", "created_by", "modified_by", "created_time", "modified_time"};
    }

    public static class WorkSpecFormSpecFollowUps {
        /**
         * Five columns; enable last.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "work_form_spec_unique_id", "date_field_spec_unique_id",
                "enable"};
    }

    public static class WorkSpecs {
        /**
         * 29 columns; show_only_actionable is last at 28.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "description", "company_id", "form_spec_unique_id", "deleted", "created_by",
                "modified_by", "visible", "layout_template", "remove_blank_lines",
                "capture_rejection_reasons", "rejection_form_spec_unique_id", "work_sharing",
                "work_checkin_enabled", "allowing_work_owner_to_perform_actions", "enable_assign_actions",
                "server_modification_time", "can_reject_work", "visible_only_manager_works",
                "eligible_employeeids_work_sync", "global_search",
                "allowing_work_creator_to_perform_actions", "delete_on_end_time_complete",
                "clean_on_work_complete", "can_modify_work_when_same_unique_key_exists",
                "cleanUp_not_actionable_works", "restrict_hierarchy_to_perform_actions",
                "show_only_actionable"};
        /**
         * Not a shorter list: this is the same 29-column array as ALL_COLUMNS.
         */
        public static final String[] MINIMAL_COLUMNS = ALL_COLUMNS;
        /** skeleton field specs of a work's start and end time */
        public static final Long startSpecId = 201L, endSpecId = 202L;
    }

    public static class WorkStatusHistories {
        /**
         * 17 columns; action_spec_id, work_spec_id and local_form_id at 3 to 5.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "action_spec_id", "work_spec_id", "local_form_id",
                "completed", "completion_time", "dirty", "temporary", "created_by", "modified_by",
                "created_time", "local_created_time", "checkin_id", "force_perform_work", "work_checkin_id"};
    }

    public static class WorkStatuses {
        /**
         * 16 columns that share many names with WorkStatusHistories in a different order: for
         * example, local_form_id is at 3 here and at 5 there.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "local_form_id", "work_spec_id", "action_spec_id",
                "completed", "completion_time", "dirty", "temporary", "created_time", "modified_time",
                "local_created_time", "local_modified_time", "checkin_id", "force_perform_work"};
    }

    public static class WorkToFormFilledLocationMappings {
        /**
         * Seven columns; the destination and source location field ids at 2 and 3.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "local_work_id", "dest_location_field_spec_unique_id",
                "source_location_field_spec_unique_id", "dest_action_local_form_id", "local_created_time",
                "local_source_work_history_id"};
    }

    public static class WorkingHours {
        /**
         * Five columns; day_of_week at 1.
         */
        public static final String[] ALL_COLUMNS = {
                "_id", "day_of_week", "title", "start_time", "end_time"};
    }

    public static class Works {
        /**
         * 41 columns of the works table that workUri reaches; dirty at 13 and next_action_spec_ids
         * at 27.
         */
        public static final String[] PROJECTION = {
                "_id", "remote_id", "work_spec_id", "local_form_id", "parent_local_work_id",
                "parent_action_id", "created_by", "modified_by", "created_time", "modified_time",
                "local_created_time", "local_modified_time", "temporary", "dirty", "tree_dirty", "read",
                "cached", "is_actionable", "favorite", "recurring_parent_id", "rejected", "rejected_time",
                "assigned_to", "is_invitation", "invitation_state", "accepted", "previous_action_spec_id",
                "next_action_spec_ids", "android_event_id", "invitation_event_time", "deleted",
                "rejected_by", "rejected_form_id", "work_sharing", "work_sharing_emp_ids",
                "can_reject_invitation", "is_sub_task_work", "sub_task_parent_work_id",
                "sub_task_parent_work_local_id", "work_process_sub_task_spec_id",
                "work_fields_unique_configuration_id"};
        /**
         * The same 41-column array, not a reduced one.
         */
        public static final String[] SUMMARY_PROJECTION = PROJECTION;
    }

    public static class WorksColumns {
        /**
         * 201 and 202 match WorkSpecs.startSpecId and endSpecId in value; 203 has no counterpart
         * there.
         */
        public static final Long START_FIELD_ID = 201L, END_FIELD_ID = 202L, TYPE_FIELD_ID = 203L;
    }

    public static class WorksContract {
        /**
         * 20 columns: the same names as ALL_COLUMNS in a different order. A reader by index must
         * pair its indexes with the array it queried; for example, starts is at 7 here and at 11
         * there.
         */
        public static final String[] VIEW_PROJECTION = {
                "_id", "remote_id", "work_spec_id", "local_form_id", "name", "customer", "location",
                "starts", "ends", "display_time", "completed", "rejected", "is_invitation",
                "invitation_state", "invitation_accepted", "active_action_invitations",
                "accepted_action_invitations", "is_actionable_to_show_work_invitation", "created_time",
                "last_work_action_performed_time"};
        /** The view's columns where the invitations list reads them: 0 id, 1 form, 2 spec, 11 start, 13 end. */
        public static final String[] ALL_COLUMNS = {
                "_id", "local_form_id", "work_spec_id", "remote_id", "name", "customer", "location",
                "display_time", "completed", "rejected", "is_invitation", "starts", "invitation_state", "ends",
                "invitation_accepted", "active_action_invitations", "accepted_action_invitations",
                "is_actionable_to_show_work_invitation", "created_time", "last_work_action_performed_time"};
    }
}
