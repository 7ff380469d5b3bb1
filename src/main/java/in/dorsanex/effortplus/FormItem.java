/*
 * Models one row of the local form_items table, which holds a form's items told apart by
 * item_type, and builds and queries those rows. Static finders filter by item_type and turn rows
 * into objects through loadFromCursor, which reads by position in columns, while insert writes
 * back with SQLite replace keyed by view_id. Sections are built top down: an item_type 5 group
 * row, item_type 6 instance rows, then item_type 7 field rows filled from saved forms, auto-fill
 * mappings or defaults. Formula values flow from getFormulaValues through putValuesForKey and
 * putValue into resolveValueByType. A FormHost supplies the database, context and shared caches.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeGroupStore;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.ReassignmentGroupDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SectionSpecDao2;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.CustomEntities;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldOption;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.GroupSpec;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Only the fields named in columns reach the table through toContentValues; priority, errorAction,
 * fieldsUsedInFormula and the cached fieldSpec, sectionSpec, groupSpec and pageSpec objects live
 * only in memory and are lost when an item is reloaded.
 */
public class FormItem {

    /**
     * The order of this array is binding: loadFromCursor reads each value by its index here, so
     * display_order is index 19 and pick_emps_from_groups index 49, whatever order createTable
     * uses. A new column has to be added here, in toContentValues, in loadFromCursor and in
     * createTable together.
     */
    private static final String[] columns = new String[]{"view_id", "form_item_view_id", "section_group_view_id",
            "instance_view_id", "item_type", "field_spec_id", "section_spec_id",
            "group_spec_id", "page_spec_id", "local_value", "remote_value", "display_value",
            "proposed_media_path", "mime_type", "orientation", "is_captured", "page_id", "section_group_ids",
            "section_instance_id", "display_order", "is_expanded", "is_editable_through_spec", "is_visible_through_spec", "is_mandatory_through_spec",
            "has_dependency_criteria", "dependency_type", "is_visible_through_dependency", "is_editable_through_dependency", "is_mandatory_through_dependency",
            "selector", "type", "can_pick_from_gallery", "is_phone_number_verified",
            "has_direct_background_color_criteria", "has_indirect_background_color_criteria", "background_color_selector", "background_color",
            "value_when_background_color_was_evaluated", "is_remote_field", "affects_remote_fields", "field_spec_unique_id", "is_read_only", "is_auto_create_entity_field", "error", "dirty",
            "target_field_expression_1", "target_field_expression_2", "label_font_spec_id", "field_font_spec_id", "pick_emps_from_groups"};
    /**
     * Read and written only through getPriority and setPriority; it is not in columns, so a
     * reloaded item starts at 0 again.
     */
    private int priority;
    /**
     * Primary key of the row; null until insert sets it from the row id that replace returns, so
     * getViewId must not be called on an item that was never inserted or loaded.
     */
    private Integer viewId;
    /**
     * View id of the item_type 2 row of this item's section, found by findViewIdBySectionSpec when
     * section rows are built; 0 when that row is missing.
     */
    private Integer formItemViewId;
    /**
     * View id of the item_type 5 group row that an instance or its fields belong to;
     * deleteBySectionGroupViewId removes every row carrying it.
     */
    private Integer sectionGroupViewId;
    /**
     * View id of the item_type 6 instance row that an item_type 7 field sits in;
     * deleteByInstanceViewId removes fields by it.
     */
    private Integer instanceViewId;
    /**
     * Kind of row that every finder filters on; applyTags throws for values outside 0 to 7.
     */
    private int itemType;
    /**
     * Id into FieldSpecStore for items outside a section and into FieldSpecStore2 for items inside
     * one; getFieldSpec chooses the store by whether sectionSpecId is null.
     */
    private Long fieldSpecId;
    private String fieldSpecUniqueId;
    /**
     * Lazily filled by getFieldSpec; parseValue reads this field directly instead of calling
     * getFieldSpec.
     */
    private FieldSpec fieldSpec;
    private Long sectionSpecId;
    /**
     * Overwritten from the host on every getSectionSpec call; it is never read first as a cache.
     */
    private SectionSpec2 sectionSpec;
    private Long groupSpecId;
    private GroupSpec groupSpec;
    private Long pageSpecId;
    private FormTab pageSpec;
    /**
     * Picker types keep a row id here and media types a file path that existed when it was
     * applied; parseValue turns a picker's local value into a Long.
     */
    private String localValue;
    /**
     * Typed text for most field types and the media id as text for media types.
     */
    private String remoteValue;
    /**
     * Text shown for the value; unlike setLocalValue and setRemoteValue, setDisplayValue does not
     * mark the item dirty.
     */
    private String displayValue;
    private String proposedMediaPath;
    private String mimeType;
    private String orientation;
    private boolean captured;
    private int pageId;
    /**
     * Group key text shared by an item_type 5 row and the instance and field rows under it;
     * createItemsForGroups matches it against the group id column of the groups_<sectionSpecId>
     * table.
     */
    private String sectionGroupIds;
    /**
     * Instance number within a section; addFormItem gives a new instance one more than the
     * section's highest stored number, and section selectors are resolved per instance with it.
     */
    private Integer sectionInstanceId;
    private boolean expanded = true;
    private boolean editableThroughSpec = true;
    private boolean visibleThroughSpec = true;
    private boolean mandatoryThroughSpec = true;
    private boolean hasDependencyCriteria = false;
    /**
     * Dependency type of the first criterion found by loadDependencies; left as it was when no
     * criterion is found.
     */
    private Integer dependencyType;
    private boolean visibleThroughDependency = true;
    private boolean editableThroughDependency = true;
    private boolean mandatoryThroughDependency = false;
    /**
     * Name that formulas and color rules use for this item; findBySelector treats a selector
     * starting with S or s as a section field, which needs an instance number to resolve.
     */
    private String selector;
    private Integer type;
    private boolean canPickFromGallery = false;
    private boolean phoneNumberVerified = false;
    /**
     * A direct rule keeps the two target expressions that supply its limits, while an indirect
     * rule keeps backgroundColorSelector, the selector under which updateBackgroundColor recolors
     * this item.
     */
    private boolean hasDirectBackgroundColorCriteria = false;
    private boolean hasIndirectBackgroundColorCriteria = false;
    private String backgroundColorSelector;
    private String backgroundColor;
    /**
     * Copy of remoteValue taken by resolveBackgroundColor; hasChangedFromEvaluation compares the
     * current value against it.
     */
    private String valueWhenBackgroundColorWasEvaluated;
    /**
     * A remote field is never editable, whatever its spec and dependency flags say; see
     * isEditable.
     */
    private boolean remoteField = false;
    private boolean affectsRemoteFields = false;
    /**
     * Sort key for most finders; createTable declares it NOT NULL, and as a primitive it is always
     * written.
     */
    private int displayOrder;
    /**
     * Validation message; the count queries treat any non-NULL value as an error, while hasError
     * also treats an empty string as no error.
     */
    private String error;
    /** Action of the failed validation criterion; 2 only logs the message. Not stored. */
    private int errorAction;
    private boolean readOnly = false;
    /**
     * Set on the section field that picks the group's entity; isVisible hides such a field unless
     * its section is locked.
     */
    private boolean autoCreateEntityField = false;
    /**
     * Set by setLocalValue, setRemoteValue, applyValue and applyResolvedValue; cleared only
     * through setDirty or by reloading a row stored with false.
     */
    private boolean dirty = false;
    private String targetFieldExpression1, targetFieldExpression2;
    /**
     * Variable names of the spec formula, parsed once by getFormulaFields and kept for the life of
     * this object.
     */
    private Set<String> fieldsUsedInFormula;
    private Long labelFontSpecId;
    private Long fieldFontSpecId;
    /**
     * Copied from the section field spec in createSectionFieldItem.
     */
    private String pickEmpsFromGroups;

    /**
     * Returns the view id of the item_type 5 group row for a section and group key, or 0 when
     * there is none; with several matches the first row read wins.
     */
    public static int findViewIdBySectionAndGroupIds(SQLiteDatabase database, long sectionId, String groupIds) {
        StringBuilder sb = new StringBuilder("SELECT view_id FROM form_items");
        sb.append(" WHERE item_type = 5");
        sb.append(" AND section_spec_id = " + sectionId);
        sb.append(" AND section_group_ids = ?");
        Cursor cursor = database.rawQuery(sb.toString(), new String[]{String.valueOf(groupIds)});
        int viewId = 0;
        if (cursor.moveToNext()) {
            viewId = cursor.getInt(0);
        }
        cursor.close();
        return viewId;
    }

    /**
     * Counts distinct group ids in the section's groups_<id> table, whose id column name comes
     * from the spec; 0 for an empty table.
     */
    public static int countGroupValues(SQLiteDatabase database, SectionSpec2 spec) {
        StringBuilder groupSql = new StringBuilder();
        groupSql.append("SELECT COUNT(DISTINCT ");
        groupSql.append(spec.getGroupIdColumn());
        groupSql.append(") FROM ");
        groupSql.append("groups_");
        groupSql.append(spec.getId());

        Cursor cursor = database.rawQuery(groupSql.toString(), null);
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Loads the single row with this primary key, or returns null.
     */
    public static FormItem findByViewId(SQLiteDatabase database, int viewId) {
        Cursor cursor = database.query("form_items", columns, "view_id = " + viewId,
                null, null, null, "display_order");
        FormItem item = null;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * For a selector such as s12, which upper-cased starts with S, only item_type 7 rows of the
     * given instance match; any other selector, such as F3, matches item_type 1 or 4 rows and
     * ignores instance. With several matches the loop keeps the last one in display order, and an
     * empty selector returns null at once.
     */
    public static FormItem findBySelector(SQLiteDatabase db, String selector, Integer instance) {
        if (TextUtils.isEmpty(selector)) {
            return null;
        }
        Cursor cursor;
        if (selector.toUpperCase().startsWith("S")) {  // it's a section field
            cursor = db.query("form_items", columns,
                    "item_type = ? AND selector = ? AND section_instance_id = ?",
                    new String[]{String.valueOf(7), selector, String.valueOf(instance)}, null, null, "display_order");
        } else {
            cursor = db.query("form_items", columns, "item_type IN (1, 4) AND selector = ?",
                    new String[]{selector}, null, null, "display_order");
        }
        FormItem item = null;
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * First row in display order with this field spec id, of any item type; a null id builds the
     * clause field_spec_id = null, which matches nothing.
     */
    public static FormItem findByFieldSpecId(Long fieldId, SQLiteDatabase db) {
        Cursor cursor = db.query("form_items", columns, "field_spec_id = " + fieldId, null, null, null, "display_order");
        FormItem item = null;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Same last-row rule as findBySelector, keyed by field_spec_unique_id: a null instance selects
     * item_type 1 or 4 rows, a given instance the item_type 7 row of that instance.
     */
    public static FormItem findByFieldUniqueId(SQLiteDatabase database, String fieldUniqueId, Integer instance) {
        String where;
        String[] values;
        String[] keys;
        if (instance == null) {
            where = "item_type IN (1, 4) AND field_spec_unique_id = ?";
            keys = FormItem.columns;
            values = new String[]{fieldUniqueId};
        } else {
            where = "item_type = ? AND field_spec_unique_id = ? AND section_instance_id = ?";
            keys = FormItem.columns;
            values = new String[]{String.valueOf(7), fieldUniqueId, String.valueOf(instance)};
        }
        Cursor cursor = database.query("form_items", keys, where, values, null, null, "display_order");
        FormItem item = null;
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Wraps a mapped text as a FieldValue of the target type: picker types take it as local value,
     * such as a row id, all other types as remote value.
     */
    private FieldValue buildValueForType(FormHost host, int type, String value) {
        WorksDao worksDao = WorksDao.getInstance(host.getApplicationContext());
        EmployeeRepository.getInstance(host.getApplicationContext());

        worksDao.getCreator(host.getActivityId());
        FieldValue fieldValue = new FieldValue();
        if (FieldSpec.isPickerType(type)) {
            fieldValue.setLocalValue(value);
        } else {
            fieldValue.setRemoteValue(value);
        }
        fieldValue.setType(type);
        return fieldValue;

    }

    /**
     * Turns stored text into a formula operand: a numeric type with remote 12.5 gives Double 12.5,
     * and a picker type with local 42 gives Long 42, unless this item's cached spec is type 17,
     * which keeps the text. Other types return non-empty remote text. Null when both values are
     * empty or a non-picker type has only a local value; unparsable numbers throw
     * NumberFormatException. The fieldSpec field is read directly, and every path here starts in
     * putValue, which loads it first.
     */
    private Object parseValue(int type, String localValue, String remoteValue) {
        if (TextUtils.isEmpty(localValue) && TextUtils.isEmpty(remoteValue)) {
            return null;
        }
        Object value;
        if (FieldSpec.isNumericType(type) && !TextUtils.isEmpty(remoteValue)) {
            value = Double.parseDouble(remoteValue);
        } else if (FieldSpec.isPickerType(type) && !TextUtils.isEmpty(localValue)) {
            if (fieldSpec.getType().intValue() == 17) {
                value = localValue;
            } else {
                long fileId = Long.parseLong(localValue);
                value = fileId;
            }
        } else if (!TextUtils.isEmpty(remoteValue)) {
            value = remoteValue;
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Follows a picked id into the record it points at and reads the field named by selector
     * there: type 14 reads entity records, 15 employees, 25 a stored form, 7 customers and 32
     * custom entities. Any other type gives null, and putValue then stores the key with a null
     * value.
     */
    private Object resolveValueByType(FormHost host, int type, long activityId, String selector) {
        Object obj;
        switch (type) {
            case 14:
                obj = resolveFieldValue(host, activityId, selector);
                break;
            case 15:
                obj = resolveEntityValue(host, activityId, selector);
                break;
            case 25:
                obj = resolveUserValue(host, activityId, selector);
                break;
            case 7:
                obj = resolveSectionValue(host, activityId, selector);
                break;
            case 32:
                obj = resolveMasterValue(host, activityId, selector);
                break;
            default:
                obj = null;
                break;
        }
        return obj;
    }

    /**
     * Reads a field of a stored form: formId is a local form id, the spec is found by selector
     * within that form's spec, and the stored value by the spec's unique id. Null when the form,
     * the spec or the value is missing.
     */
    private Object resolveUserValue(FormHost host, long formId, String selector) {
        FormDao fDao = FormDao.getInstance(host.getApplicationContext());
        Form masterRecord = fDao.getFormForLocalId(Long.valueOf(formId));
        if (masterRecord == null) {
            return null;
        }
        FieldSpecStore specStore = FieldSpecStore.getInstance(host.getApplicationContext());
        FieldSpec fieldSpec = specStore.getBySelector(masterRecord.getFormSpecId(), selector);
        if (fieldSpec == null) {
            return null;
        }

        FieldsDao fieldsDao = FieldsDao.getInstance(host.getApplicationContext());
        FieldValue value = fieldsDao.getFieldBySpecUniqueId(formId,
                fieldSpec.getUniqueId());
        if (value == null) {
            return null;
        }

        Object obj = null;

        // For a type 15 field the value is an employee row id, resolved only when its employee id
        // appears in one of three id lists: the employees of the groups set on this item's own
        // spec, the reassignment group ids, or the employeeUnderId setting. Otherwise the result
        // stays null.
        if (fieldSpec.getType().intValue() == 15) {
            EmployeeRepository employees = EmployeeRepository.getInstance(host.getApplicationContext());
            SettingsCache settings = SettingsCache.getInstance(host.getApplicationContext());
            String underIds = settings.getString("employeeUnderId");
            EmployeeGroupStore groupStore = EmployeeGroupStore.getInstance(host.getApplicationContext());
            ReassignmentGroupDao groupDao = ReassignmentGroupDao.getInstance(host.getApplicationContext());
            String reassignIdsFromGroup = groupDao.getGroupIdsString();

            Long employeeId = 0L;
            if (value.getLocalValue() != null) {
                employeeId = employees.getEmpIdOfRowId(Long.parseLong(value.getLocalValue()));
            }
            FieldSpec itemFieldSpec = getFieldSpec(host);
            // With no pick-from groups on the spec this list is empty, so only the other two lists
            // can match.
            String sb = !TextUtils.isEmpty(itemFieldSpec.getPickEmpFromGroupIds()) ? groupStore.getEmployeeIds(itemFieldSpec.getPickEmpFromGroupIds()) : "";

            // only employees the user may see are resolved
            if (AppUtils.indexOf(AppUtils.splitIds(sb), employeeId) != -1 || AppUtils.indexOf(AppUtils.splitIds(reassignIdsFromGroup), employeeId) != -1 || AppUtils.indexOf(AppUtils.splitIds(underIds), employeeId) != -1) {
                obj = parseValue(fieldSpec.getType().intValue(), value.getLocalValue(), value.getRemoteValue());
            }
        } else {
            obj = parseValue(fieldSpec.getType().intValue(), value.getLocalValue(), value.getRemoteValue());
        }
        return obj;

    }

    /**
     * Reads a field of an entity record, using the host as a cache keyed by instance and selector.
     * A cached null counts as a miss, so a missing value is looked up again on every call. On a
     * miss the entity is loaded, its attribute found by entity spec and selector, and the stored
     * value parsed with the attribute's type.
     */
    private Object resolveFieldValue(FormHost host, long instance, String selector) {
        Object cached = host.getFieldValue(instance, selector);
        if (cached != null) {
            return cached;
        }
        EntityStore entities = EntityStore.getInstance(host.getApplicationContext());
        EntityRecord entity = entities.getEntity(Long.valueOf(instance));
        if (entity == null) {
            return null;
        }
        // look-up entity field spec
        EntityFieldSpecStore specStore = EntityFieldSpecStore.getInstance(host.getApplicationContext());
        Attribute field = specStore.findBySelector(entity.getEntitySpecId().longValue(), selector);
        if (field == null) {
            return null;
        }
        // entity field
        EntityFieldStore fieldStore = EntityFieldStore.getInstance(host.getApplicationContext());
        AttachmentValue value = fieldStore.loadField(instance, field.getId().longValue());
        if (value == null) {
            return null;
        }
        Object result = parseValue(field.getType().intValue(), value.getLocalValue(), value.getRemoteValue());
        // The cache is filled only after a full lookup; the early null returns above store
        // nothing.
        host.putValue(instance, selector, result);
        return result;
    }

    /**
     * Treats instance as an employee id. A selector like E12 reads employee field 12 through
     * AppUtils.getEmployeeFieldValue; any other selector is read from the form linked to the
     * employee, giving null when the employee has no such form.
     */
    private Object resolveEntityValue(FormHost host, long instance, String selector) {
        EmployeeRepository employees = EmployeeRepository.getInstance(host.getApplicationContext());
        FormDao fDao = FormDao.getInstance(host.getApplicationContext());
        Employee emp = employees.getEmployeeByEmpId(Long.valueOf(instance));
        if (emp == null) {
            return null;
        }
        Object value;
        if (selector.startsWith("E")) {
            // Integer.parseInt throws NumberFormatException when the text after E is not a number.
            int fieldId = Integer.parseInt(selector.substring(1));
            value = AppUtils.getEmployeeFieldValue(fieldId, emp);
        } else {
            Long masterIdObj = emp.getLocalFormId();
            if (masterIdObj != null) {
                value = resolveUserValue(host, masterIdObj.longValue(), selector);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Reads the field from the form linked to a custom entity record; null when the record or its
     * client form id is missing.
     */
    private Object resolveMasterValue(FormHost host, long instance, String selector) {
        CustomEntityDao entityDao = CustomEntityDao.getInstance(host.getApplicationContext());

        CustomEntities entity = entityDao.getEntityById(instance);
        if (entity == null) {
            return null;
        }
        Object val;
        Long masterIdObj = entity.getClientFormId();
        if (masterIdObj != null) {
            val = resolveUserValue(host, masterIdObj.longValue(), selector);
        } else {
            val = null;
        }
        return val;
    }

    /**
     * A selector like C4 reads customer field 4 through AppUtils.getCustomerFieldValue; other
     * selectors read the customer's linked form, giving null when it has none.
     */
    private Object resolveSectionValue(FormHost host, long instance, String selector) {
        CustomerRepository crs = CustomerRepository.getInstance(host.getApplicationContext());
        Customer customer = crs.getCustomer(Long.valueOf(instance));
        if (customer == null) {
            return null;
        }
        Object value;
        if (selector.startsWith("C")) {
            int fieldId = Integer.parseInt(selector.substring(1));
            value = AppUtils.getCustomerFieldValue(fieldId, customer, crs);
        } else {
            Long masterIdObj = customer.getFormId();
            if (masterIdObj != null) {
                value = resolveUserValue(host, masterIdObj.longValue(), selector);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Builds the text for the referenced item field as seen from formItem. Types 3, 4, 11 and 19
     * show their remote text, and unlisted types their display value. Types 7, 14, 15, 17 and 25
     * need a local id and otherwise give null: 7 shows the customer name, 15 the employee id of
     * that row, and 25 the form display name only when both the reference spec and formItem are
     * type 25. Types 14 and 17 depend on formItem's type. A field with a null type throws on
     * unboxing.
     */
    public static String buildDisplayText(FormHost foundHost, FormItem formItem, FormItem field, String fieldSpecUniqueId, Long entityFieldSpecId) {
        if (field == null) {
            return null;
        }
        switch (field.getType()) {
            case 3:
            case 4:
            case 11:
            case 19:
                return field.getRemoteValue();
            case 7:
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    CustomerRepository repository = CustomerRepository.getInstance(foundHost.getApplicationContext());
                    return String.valueOf(repository.getCustomerName(Long.valueOf(Long.parseLong(field.getLocalValue()))));
                }
                break;
            case 14:
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    // With formItem type 25 the entity's list identifier is shown; with 14 or 17
                    // the entity field spec decides; any other formItem type ends in null.
                    if (formItem.getType().intValue() == 25) {
                        EntityStore entities = EntityStore.getInstance(foundHost.getApplicationContext());
                        return String.valueOf(entities.getListIdentifier(Long.valueOf(Long.parseLong(field.getLocalValue()))));
                    }
                    if (formItem.getType().intValue() != 14 && formItem.getType().intValue() != 17) {
                        break;
                    }
                    EntityFieldSpecStore entityFieldSpecStore = EntityFieldSpecStore.getInstance(foundHost.getApplicationContext());
                    Attribute specField = entityFieldSpecStore.getSpec(entityFieldSpecId);
                    // When the entity field spec is neither 14 nor 17 the stored display value is
                    // used; otherwise the list identifier is looked up from the id.
                    if (specField.getType().intValue() != 14 && specField.getType().intValue() != 17) {
                        return field.getDisplayValue();
                    }
                    EntityStore entities = EntityStore.getInstance(foundHost.getApplicationContext());
                    return String.valueOf(entities.getListIdentifier(Long.valueOf(Long.parseLong(field.getLocalValue()))));
                }
                break;
            case 15:
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    EmployeeRepository repository = EmployeeRepository.getInstance(foundHost.getApplicationContext());
                    return String.valueOf(repository.getEmpIdOfRowId(Long.parseLong(field.getLocalValue())));
                }
                break;
            case 17:
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    // Same choices as type 14, but the entity name is looked up by the local value
                    // text instead of the list identifier.
                    if (formItem.getType().intValue() == 25) {
                        EntityStore entities = EntityStore.getInstance(foundHost.getApplicationContext());
                        return entities.getEntityName(field.getLocalValue());
                    }
                    if (formItem.getType().intValue() != 14 && formItem.getType().intValue() != 17) {
                        break;
                    }
                    EntityFieldSpecStore entityFieldSpecStore = EntityFieldSpecStore.getInstance(foundHost.getApplicationContext());
                    Attribute specField = entityFieldSpecStore.getSpec(entityFieldSpecId);
                    if (specField.getType().intValue() != 14 && specField.getType().intValue() != 17) {
                        return field.getDisplayValue();
                    }
                    EntityStore entities = EntityStore.getInstance(foundHost.getApplicationContext());
                    return entities.getEntityName(field.getLocalValue());
                }
                break;
            case 25: {
                FieldSpec referenceSpec = FieldSpecStore.getInstance(foundHost.getApplicationContext()).findByUniqueId(fieldSpecUniqueId);
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    // Every other combination in this branch returns null.
                    if (referenceSpec.getType().intValue() == 25 && formItem.getType().intValue() == 25) {
                        FormDao subFormService = FormDao.getInstance(foundHost.getApplicationContext());
                        return String.valueOf(subFormService.getFormDisplayName(Long.valueOf(Long.parseLong(field.getLocalValue()))));
                    }
                    field.getDisplayValue();
                    return null;
                }
                break;
            }
            default:
                return field.getDisplayValue();
        }
        return null;

    }

    /**
     * Local value of the first item_type 1, 3 or 2 row with this selector, ordered by display
     * order then item type; the empty string when nothing matches, null when the matching row has
     * no local value.
     */
    public static String getLocalValueBySelector(FormHost host, String selector) {
        String value = "";
        Cursor cursor = host.getDatabase().query("form_items", new String[]{"local_value"},
                "item_type IN (1, 3, 2)  AND selector = ?",
                new String[]{String.valueOf(selector)}, null, null, "display_order, item_type");

        if (cursor.moveToNext()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;

    }

    /**
     * Items of field type type, across item types 1, 4 and 7, whose local value equals position
     * exactly as text.
     */
    public static List<FormItem> findByTypeAndLocalValue(SQLiteDatabase database, int type, String position) {
        Cursor cursor = database.query("form_items", FormItem.columns, "item_type IN (1,4,7) AND type = ? AND local_value = ?",
                new String[]{String.valueOf(type), position}, null, null, "display_order");
        List<FormItem> formItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem formItem = new FormItem();
            formItem.loadFromCursor(cursor);
            formItems.add(formItem);
        }
        cursor.close();
        return formItems;
    }

    /**
     * Item_type 4 rows of one group spec, in display order.
     */
    public static List<FormItem> findByGroupSpecId(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("form_items", FormItem.columns, "item_type = 4 AND group_spec_id = " + id,
                null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Item_type 7 fields of one section instance; the item_type 6 instance row itself is not
     * returned.
     */
    public static List<FormItem> findBySectionSpecAndInstance(SQLiteDatabase database, long sectionSpecId, int instanceId) {
        Cursor cursor = database.query("form_items", FormItem.columns, "item_type = 7 AND section_spec_id = " + sectionSpecId +
                " AND section_instance_id = " + instanceId, null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Item_type 6 instance rows of a section, ordered by display value ignoring case when sort is
     * true, or by instance number when false; putValuesForKey calls it with false.
     */
    public static List<FormItem> findBySectionSpecSorted(SQLiteDatabase database, long id, boolean sort) {
        String sortString = sort ? "UPPER(" + "display_value" + ")" : "section_instance_id";
        Cursor cursor = database.query("form_items", FormItem.columns,
                "item_type = 6 AND section_spec_id = " + id, null, null,
                null, sortString);
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Item_type 1, 3 and 2 rows of one page, or of all pages when pageId is null, with item type
     * breaking ties in display order.
     */
    public static List<FormItem> findByPage(SQLiteDatabase database, Integer pageId) {
        String where = "item_type IN(1, 3, 2)" + (pageId == null ? "" : " AND page_id = " + pageId);
        Cursor cursor = database.query("form_items", FormItem.columns, where,
                null, null, null, "display_order, item_type");
        List<FormItem> list = new ArrayList<>();
        FormItem item;
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Items whose color inputs include selector, either as the selector of an indirect rule or as
     * either limit expression of a direct rule.
     */
    public static List<FormItem> findByBackgroundSelectorOrTarget(SQLiteDatabase database, String selector) {
        String statement = "item_type IN (1,4,7) AND (background_color_selector = ? OR target_field_expression_1 =? OR target_field_expression_2 =?)";
        Cursor cursor = database.query("form_items", FormItem.columns, statement, new String[]{selector, selector, selector}, null, null, "display_order");
        List<FormItem> list = new ArrayList<>();
        FormItem item;
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Column 0 of queryGroupColumn, the group name expression.
     */
    public static List<String> getGroupValues(FormHost host, SectionSpec2 spec) {
        return queryGroupColumn(host, spec, 0);
    }

    /**
     * Returns one column of the group records that pass the picker filter and have no item_type 5
     * row yet. Index 0 is the display expression, 1 the group ids. The dummy item stands for the
     * section's type 14 picker on the group entity, so EntityPickField.queryEntityIds applies that picker's filter.
     * The placeholder list always starts with one "?" bound to "0", so placeholders and arguments
     * stay equal in number. Two handled groups give "?, ?, ?" with three arguments.
     */
    private static List<String> queryGroupColumn(FormHost host, SectionSpec2 spec, int index) {
        FormItem dummy = new FormItem();
        dummy.setSectionSpecId(spec.getId());
        // findIdByTypeAndExtra must find the section's type 14 picker, since its result is
        // unboxed.
        dummy.setFieldSpecId(Long.valueOf(FieldSpecStore2.getInstance(host.getApplicationContext())
                .findIdByTypeAndExtra(spec.getId().longValue(), 14, spec.getAutoCreateFieldTypeExtra()).longValue()));
        dummy.setType(Integer.valueOf(14));
        List<?> groups = EntityPickField.queryEntityIds(host, dummy);
        List<FormItem> handledSectionGroups = findFieldAndGroupItems(host.getDatabase(), spec.getId().longValue());
        // group ids that already have a section group item are excluded
        StringBuilder loadedGroupIds = new StringBuilder("?");
        List<String> args = new ArrayList<>();
        args.add("0");
        for (FormItem f : handledSectionGroups) {
            loadedGroupIds.append(", ?");
            args.add(String.valueOf(f.getSectionGroupIds()));
        }
        List<String> values = new ArrayList<>();
        StringBuilder excluded = new StringBuilder();
        excluded.append("SELECT DISTINCT ");
        excluded.append(spec.getGroupNameColumn());
        excluded.append(", (");
        excluded.append(spec.getGroupIdColumn());
        excluded.append(") AS section_group_ids");
        excluded.append(" FROM groups_");
        excluded.append(spec.getId());
        excluded.append(" WHERE section_group_ids NOT IN (");
        excluded.append(loadedGroupIds);
        excluded.append(") AND _id IN (");
        // The entity ids that passed the picker filter are written into the IN list as text rather
        // than bound.
        excluded.append(TextUtils.join(",", groups));
        excluded.append(")");

        Cursor cursor = host.getDatabase().rawQuery(excluded.toString(), args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    /**
     * Snapshots every form_items row, in display order, as JSON through AppUtils.storeText and
     * puts only the returned id into the bundle under form_items, so the bundle carries one long
     * instead of the rows; restoreFromBundle reverses it.
     */
    public static void saveToBundle(Context context, SQLiteDatabase database, Bundle bundle) {
        Cursor cursor = database.query("form_items", columns, null, null, null, null, "display_order");
        ArrayList<ContentValues> list = new ArrayList<>();
        ContentValues values;
        while (cursor.moveToNext()) {
            values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            list.add(values);
        }
        cursor.close();
        Gson gson = new Gson();
        long jsonId = AppUtils.storeText(context, gson.toJson(list));
        bundle.putLong("form_items", jsonId);
    }

    /**
     * Appends a new instance to a section. Its number is one above the highest section_instance_id
     * of any row in the section, so with instances 1 to 3 stored the new one is 4, and with none
     * it is 1. The display value is that number, or the group entity's list identifier when both
     * entitySpecId and groupId are given. The item_type 6 row is inserted before its fields so
     * they can copy its view id as instanceViewId.
     */
    public static void addFormItem(FormHost h, long sectionSpecId, Long entitySpecId, Long groupId, String sectionGroupIds, Integer sectionGroupViewId, Long fieldSpecId) {
        int order = getMaxSectionInstance(h.getDatabase(), sectionSpecId);
        order++;
        String displayValue;
        if (entitySpecId == null || groupId == null) {
            displayValue = String.valueOf(order);
        } else {
            EntityStore entities = EntityStore.getInstance(h.getApplicationContext());
            displayValue = entities.getListIdentifier(groupId.longValue());
        }
        FormItem formItem = new FormItem();
        formItem.setItemType(6);
        // The group entity id kept here is what hasSectionLocalValue looks for.
        if (groupId != null) formItem.setLocalValue(String.valueOf(groupId));
        formItem.setDisplayValue(displayValue);
        formItem.setSectionSpecId(Long.valueOf(sectionSpecId));
        formItem.setSectionInstanceId(Integer.valueOf(order));
        formItem.setFormItemViewId(Integer.valueOf(findViewIdBySectionSpec(h.getDatabase(), sectionSpecId)));
        formItem.setSectionGroupIds(sectionGroupIds);
        formItem.setSectionGroupViewId(sectionGroupViewId);
        formItem.setExpanded(true);
        formItem.insert(h.getDatabase());

        createSectionFieldItems(h, formItem, entitySpecId, groupId, sectionGroupIds, sectionGroupViewId, fieldSpecId);
    }

    /**
     * Adds one instance per group record whose group id column equals the group row's key. When
     * host.hasChanges() is true only records with deleted 'false' are used; when it is false a
     * record is skipped unless the saved form already holds an instance for it.
     */
    public static void createItemsForGroups(FormHost host, FormItem groupTab, long entitySpecId, long fieldSpecId) {
        String deletedValue;
        if (host.hasChanges()) {
            deletedValue = " AND deleted = 'false'";
        } else {
            deletedValue = "";
        }
        // The table name and column come from the section spec, while the key itself is bound as
        // an argument.
        String statement = "SELECT _id FROM groups_" + groupTab.getSectionSpecId() + " WHERE " + groupTab.getSectionSpec(host).getGroupIdColumn() + " = ?" + deletedValue;
        Cursor cursor = host.getDatabase().rawQuery(statement, new String[]{String.valueOf(groupTab.getSectionGroupIds())});
        long groupId;
        while (cursor.moveToNext()) {
            groupId = cursor.getLong(0);
            if (!host.hasChanges() && SectionFieldDao.getInstance(host.getApplicationContext())
                    .findInstanceId(host.getFormId().longValue(), fieldSpecId, groupId) == null) {
                continue;
            }
            addFormItem(host, groupTab.getSectionSpecId().longValue(), Long.valueOf(entitySpecId), Long.valueOf(groupId),
                    groupTab.getSectionGroupIds(), Integer.valueOf(groupTab.getViewId()), Long.valueOf(fieldSpecId));
        }
        cursor.close();
    }

    /**
     * Builds and inserts the item_type 7 row for one section field in one instance. Spec flags are
     * copied first, then dependencies, then values from several sources, where a later step
     * overwrites what an earlier one set: applyCalculatedValue and applyRemoteRule when
     * host.hasChanges() is true, a formula default, the group's entity for the picker that created
     * the instance, and failing that a value stored for this instance, the host's customer, or the
     * source form's value. GUID handling, color criteria and insert come last.
     */
    private static void createSectionFieldItem(FormHost host, FormItem sectionItem, SectionFieldSpec field, Long entitySpecId, Long groupId, String groupIds, Integer sectionGroupViewId, Long fieldSpecId) {
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(host.getApplicationContext());
        FormItem item = new FormItem();
        item.setItemType(7);
        item.setSectionSpecId(sectionItem.getSectionSpecId());
        item.setFieldSpecId(field.getFieldSpecId());
        item.setFieldSpecUniqueId(field.getUniqueId());
        item.setType(field.getType());
        host.addItem(item);
        item.setSelector(field.getSelector());
        item.setRemoteFieldFlag(field.isRemoteField());
        host.removeItem(item);
        item.setReadOnly(field.isReadOnly());
        item.setMandatoryThroughSpec(field.isRequired());
        item.setDisplayOrder(field.getDisplayOrder().intValue());
        item.setVisibleThroughSpec(field.isVisible());
        item.setEditableThroughSpec(field.isEditable());
        item.setSectionInstanceId(sectionItem.getSectionInstanceId());
        item.setFormItemViewId(sectionItem.getFormItemViewId());
        item.setInstanceViewId(Integer.valueOf(sectionItem.getViewId()));
        item.setSectionGroupIds(groupIds);
        item.setSectionGroupViewId(sectionGroupViewId);
        // loadDependencies unboxes fieldSpecId, so the spec id has to be set above first.
        item.loadDependencies(host, field.getFormSpecId().longValue());
        if (host.hasChanges() && host.getSettings() != null) {
            item.applyCalculatedValue(host, host.getSettings(), field.getType().intValue());
        }
        if (host.hasChanges() && host.getWorkSpecId() != null && host.getActivityId() != null) {
            item.applyRemoteRule(host);
        }
        // For types 4 and 5 with a formula other than -1, the formula text becomes the remote
        // value, but only when the host has no form id or the form holds no value for this field
        // in this instance.
        if (host.hasChanges() && (item.getType().intValue() == 4 || item.getType().intValue() == 5)
                && !TextUtils.isEmpty(field.getFormula())
                && !TextUtils.equals("-1", field.getFormula())
                && (host.getFormId() == null || sectionFieldDao.findFieldByUniqueId(host.getFormId().longValue(), field.getUniqueId(),
                item.getSectionInstanceId().intValue()) == null)) {
            item.setRemoteValue(field.getFormula());
        }
        // the field that picks the group's entity gets the group's entity as value
        boolean valueSet = false;
        // This matches only when this spec is the picker that created the instance and its type
        // extra names the same entity spec, compared as text ignoring case; the auto-create flag
        // is set even when host.hasChanges() is false.
        if (entitySpecId != null && groupId != null && AppUtils.areEqual(field.getFieldSpecId(), fieldSpecId)
                && String.valueOf(entitySpecId).equalsIgnoreCase(field.getTypeExtra())) {
            if (host.hasChanges()) {
                EntityStore entities = EntityStore.getInstance(host.getApplicationContext());
                item.setLocalValue(String.valueOf(groupId));
                item.setDisplayValue(entities.getListIdentifier(groupId.longValue()));
                valueSet = true;
            }
            item.setAutoCreateEntityField(true);
        }
        // Without the entity value, a stored value is applied: from the current form when it has
        // an id, using the instance its group maps to or this instance's number; without a form
        // id, the host's customer for a type 7 field or the matching value of the source form,
        // both only when host.hasChanges() is true.
        if (!valueSet) {
            Integer instance;
            if (host.getFormId() != null) {
                if (entitySpecId != null && groupId != null) {
                    instance = sectionFieldDao.findInstanceId(host.getFormId().longValue(), fieldSpecId.longValue(), groupId.longValue());
                } else {
                    instance = sectionItem.getSectionInstanceId();
                }
                if (instance != null) {
                    item.applyResolvedValue(host, sectionFieldDao.findFieldByUniqueId(host.getFormId().longValue(), field.getUniqueId(), instance.intValue()));
                }
            } else if (host.hasChanges() && field.getType().intValue() == 7 && !field.isPickDifferentCustomer() && host.getCustomerId() != null) {
                item.setLocalValue(String.valueOf(host.getCustomerId()));
                // With no host settings a prefilled customer cannot be changed.
                if (host.getSettings() == null) {
                    item.setEditableThroughSpec(false);
                }
            } else if (host.hasChanges() && host.getSourceFormId() != null) {
                if (entitySpecId != null && groupId != null) {
                    instance = sectionFieldDao.findInstanceId(host.getSourceFormId().longValue(), fieldSpecId.longValue(), groupId.longValue());
                } else {
                    instance = sectionItem.getSectionInstanceId();
                }
                if (instance != null) {
                    item.applyResolvedValue(host, sectionFieldDao.findFieldByUniqueId(host.getSourceFormId().longValue(), field.getUniqueId(), instance.intValue()));
                }
            }
        }
        // A type 1 GUID field keeps the value stored for its instance when one exists and
        // otherwise gets a fresh random UUID; either way it is not editable.
        if (field.getType().intValue() == 1 && field.isGuidField()) {
            Integer instance;
            if (entitySpecId != null && groupId != null) {
                instance = host.getFormId() == null ? null : sectionFieldDao.findInstanceId(host.getFormId().longValue(), fieldSpecId.longValue(), groupId.longValue());
            } else {
                instance = sectionItem.getSectionInstanceId();
            }
            if (host.getFormId() != null && instance != null) {
                item.applyResolvedValue(host, sectionFieldDao.findFieldByUniqueId(host.getFormId().longValue(), field.getUniqueId(), instance.intValue()));
            } else {
                item.setRemoteValue(UUID.randomUUID().toString());
            }
            item.setEditableThroughSpec(false);
        }
        host.bindEntry(field, item, host);
        // Color criteria run after every value step, since a direct rule evaluates the current
        // remote value at once; insert comes last so the stored row holds all of it.
        item.loadBackgroundColorCriteria(host, field.getFormSpecId().longValue());
        item.setLabelFontSpecId(field.getLabelFontId());
        item.setFieldFontSpecId(field.getFieldFontId());
        item.setPickEmpsFromGroups(field.getPickEmpFromGroupIds());
        item.insert(host.getDatabase());
    }

    /**
     * Creates one field row per section field spec of the host's form spec, in the order
     * loadForSection returns them.
     */
    private static void createSectionFieldItems(FormHost host, FormItem sectionItem, Long entitySpecId, Long groupId, String groupIds, Integer sectionGroupViewId, Long fieldSpecId) {
        FieldSpecStore2 fieldSpecStore2 = FieldSpecStore2.getInstance(host.getApplicationContext());
        List<SectionFieldSpec> options = fieldSpecStore2.loadForSection(host.getFormSpecId(), sectionItem.getSectionSpecId().longValue(), false);
        for (SectionFieldSpec field : options) {
            createSectionFieldItem(host, sectionItem, field, entitySpecId, groupId, groupIds, sectionGroupViewId, fieldSpecId);
        }
    }

    /**
     * Inserts the item_type 5 group row and then its instances; the insert comes first because
     * createItemsForGroups passes the new row's view id down as sectionGroupViewId.
     */
    public static void createSectionGroupItem(FormHost host, SectionSpec2 sectionSpec, String displayValue, String groupIds, long entitySpecId, long fieldSpecId) {
        FormItem item = new FormItem();
        item.setItemType(5);
        item.setDisplayValue(displayValue);
        item.setSectionGroupIds(groupIds);
        item.setSectionSpecId(sectionSpec.getId());
        item.setFormItemViewId(Integer.valueOf(findViewIdBySectionSpec(host.getDatabase(), sectionSpec.getId().longValue())));
        item.setExpanded(true);
        item.setDirty(false);
        item.insert(host.getDatabase());
        createItemsForGroups(host, item, entitySpecId, fieldSpecId);
    }

    /**
     * Writes a color to every item that follows backgroundColorSelector as an indirect rule and to
     * that selector's own item. For a section selector such as S3 with sectionId 2 only instance
     * 2's row changes; other selectors update every row with that selector.
     */
    public static void updateBackgroundColor(FormHost host, String backgroundColorSelector, String backgroundColor, Integer sectionId) {
        SQLiteDatabase database = host.getDatabase();
        database.execSQL("UPDATE form_items SET background_color = ? WHERE background_color_selector = ?", new String[]{backgroundColor, backgroundColorSelector});

        if (backgroundColorSelector.toUpperCase().startsWith("S")) {
            database.execSQL("UPDATE form_items SET background_color = ? WHERE selector = ? AND section_instance_id = ?", new String[]{backgroundColor, backgroundColorSelector, String.valueOf(sectionId)});
        } else {
            database.execSQL("UPDATE form_items SET background_color = ? WHERE selector = ?", new String[]{backgroundColor, backgroundColorSelector});
        }
    }

    /**
     * Adds formula values for one variable code. A code such as S5_C2 splits into key S5 and
     * sub-selector C2, and text after a second underscore is dropped. A code starting with
     * upper-case S is a section field, so one value is put per item_type 6 instance of its
     * section, under keys such as S5_C2[1] and S5_C2[2]; other codes give a single value.
     */
    private void putValuesForKey(FormHost host, HashMap<String, Object> values, String code) {
        System.currentTimeMillis();
        String key;
        String underscoreCheckers;
        if (code.contains("_")) {
            String[] splits = code.split("_");
            key = splits[0];
            underscoreCheckers = splits[1];
        } else {
            key = code;
            underscoreCheckers = null;
        }

        if (code.startsWith("S")) {
            System.currentTimeMillis();
            FieldSpecStore2 specStore = FieldSpecStore2.getInstance(host.getApplicationContext());
            long specId = specStore.loadBySelector(host.getFormSpecId(), key).getSectionSpecId();
            // Instances come from the item_type 6 rows, so a section with no instance yet adds
            // nothing for this code.
            List<FormItem> secFields = findBySectionSpecSorted(host.getDatabase(), specId, false);
            for (FormItem field : secFields) {
                System.currentTimeMillis();
                putValue(host, values, key, underscoreCheckers, field.getSectionInstanceId());
            }
        } else {
            putValue(host, values, key, underscoreCheckers, null);
        }

    }

    /**
     * Puts one variable into values under key, then _brackets when given, then [instance] for
     * section fields. For spec type 3 the key today, and for 11 and 19 the key now, in any case,
     * take the current value from DatePickerView, TimeField or DateTimeView. Otherwise the item
     * named by key is found; a picked id gives the id itself or, with a sub-selector, the linked
     * record's field, and other values go through parseValue. E1009 without a matching item
     * resolves against SettingsCache's employee id; any other unknown key adds nothing.
     */
    private void putValue(FormHost host, HashMap<String, Object> values, String key, String brackets, Integer instance) {
        Object value;
        FieldSpec spec = getFieldSpec(host);
        EmployeeRepository employees = EmployeeRepository.getInstance(host.getApplicationContext());
        SettingsCache settings = SettingsCache.getInstance(host.getApplicationContext());

        String normalKey;
        if (instance == null) {
            normalKey = key + (brackets == null ? "" : "_" + brackets);
        } else {
            normalKey = key + (brackets == null ? "" : "_" + brackets) + "[" + instance + "]";
        }

        if (spec.getType().intValue() == 3) {
            if ("today".equalsIgnoreCase(key)) {
                Object _val = DatePickerView.formatToday(spec);
                values.put(normalKey, _val);
                return;
            }
        } else if (spec.getType().intValue() == 11) {
            if ("now".equalsIgnoreCase(key)) {
                Object _val = TimeField.formatNowTime(spec);
                values.put(normalKey, _val);
                return;
            }
        } else if (spec.getType().intValue() == 19) {
            if ("now".equalsIgnoreCase(key)) {
                Object _val = DateTimeView.formatNow(spec);
                values.put(normalKey, _val);
                return;
            }
        }

        FormItem item = findBySelector(host.getDatabase(), key, instance);
        if (item != null) {
            int baseType = item.getType();
            // Local 42 with no sub-selector puts Long 42; with sub-selector C4 it puts field C4 of
            // the record 42 points to. When this item's own spec is type 17 the branch is skipped
            // and parseValue handles the value.
            if (item.hasLocalValue() && item.isPickerType()) {
                if (spec.getType().intValue() != 17) {
                    long itemId = Long.parseLong(item.getLocalValue());
                    if (TextUtils.isEmpty(brackets)) {
                        value = Long.valueOf(itemId);
                    } else {
                        value = resolveValueByType(host, baseType, itemId, brackets);
                    }
                    values.put(normalKey, value);
                    return;
                }
            }
            value = parseValue(baseType, item.getLocalValue(), item.getRemoteValue());
        } else if (key.equalsIgnoreCase("E1009")) {
            value = resolveValueByType(host, 15, employees.getRowIdByEmpId(settings.getEmployeeId()).longValue(), brackets);
        } else {
            return;
        }
        values.put(normalKey, value);
    }

    /**
     * Sets the values from a stored media record: the local value is its path only while that file
     * exists, the remote value its media id as text. A null attachment leaves both values null and
     * the mime type unchanged.
     */
    private void applyFileAttachment(MediaAttachment attachment) {
        localValue = null;
        remoteValue = null;

        if (attachment != null) {
            String path = attachment.getPath();
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                localValue = path;
            }
            remoteValue = (attachment.getMediaId() == null ? null : String.valueOf(attachment.getMediaId()));
            mimeType = attachment.getMimeType();
        }
    }

    /**
     * Whether some instance row of the section already holds this group entity id as local value,
     * where addFormItem stores it.
     */
    public static boolean hasSectionLocalValue(SQLiteDatabase db, long sectionId, long localValue) {
        final String statement = "SELECT COUNT(*) FROM form_items WHERE item_type = 6 AND section_spec_id = " + sectionId + " AND local_value = '" + localValue + "'";
        Cursor cursor = db.rawQuery(statement, null);
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Compares local and remote values, treating two nulls as equal; display values and all other
     * fields are ignored.
     */
    public static boolean hasSameValue(FormItem one, FormItem other) {
        return TextUtils.equals(one.getLocalValue(), other.getLocalValue()) && (TextUtils.equals(one.getRemoteValue(), other.getRemoteValue()));
    }

    /**
     * Mirrors columns one for one; booleans go to AppUtils.putValue as Boolean objects, and the
     * queries in this class compare such columns to the text true.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "view_id", this.viewId);
        AppUtils.putValue(values, "form_item_view_id", this.formItemViewId);
        AppUtils.putValue(values, "section_group_view_id", this.sectionGroupViewId);
        AppUtils.putValue(values, "instance_view_id", this.instanceViewId);
        AppUtils.putValue(values, "item_type", Integer.valueOf(this.itemType));
        AppUtils.putValue(values, "field_spec_id", this.fieldSpecId);
        AppUtils.putValue(values, "section_spec_id", this.sectionSpecId);
        AppUtils.putValue(values, "group_spec_id", this.groupSpecId);
        AppUtils.putValue(values, "page_spec_id", this.pageSpecId);
        AppUtils.putValue(values, "local_value", this.localValue);
        AppUtils.putValue(values, "remote_value", this.remoteValue);
        AppUtils.putValue(values, "display_value", this.displayValue);
        AppUtils.putValue(values, "proposed_media_path", this.proposedMediaPath);
        AppUtils.putValue(values, "mime_type", this.mimeType);
        AppUtils.putValue(values, "orientation", this.orientation);
        AppUtils.putValue(values, "is_captured", Boolean.valueOf(this.captured));
        AppUtils.putValue(values, "page_id", Integer.valueOf(this.pageId));
        AppUtils.putValue(values, "section_group_ids", this.sectionGroupIds);
        AppUtils.putValue(values, "section_instance_id", this.sectionInstanceId);
        AppUtils.putValue(values, "display_order", Integer.valueOf(this.displayOrder));
        AppUtils.putValue(values, "is_expanded", Boolean.valueOf(this.expanded));
        AppUtils.putValue(values, "is_editable_through_spec", Boolean.valueOf(this.editableThroughSpec));
        AppUtils.putValue(values, "is_visible_through_spec", Boolean.valueOf(this.visibleThroughSpec));
        AppUtils.putValue(values, "is_mandatory_through_spec", Boolean.valueOf(this.mandatoryThroughSpec));
        AppUtils.putValue(values, "has_dependency_criteria", Boolean.valueOf(this.hasDependencyCriteria));
        AppUtils.putValue(values, "dependency_type", this.dependencyType);
        AppUtils.putValue(values, "is_visible_through_dependency", Boolean.valueOf(this.visibleThroughDependency));
        AppUtils.putValue(values, "is_editable_through_dependency", Boolean.valueOf(this.editableThroughDependency));
        AppUtils.putValue(values, "is_mandatory_through_dependency", Boolean.valueOf(this.mandatoryThroughDependency));
        AppUtils.putValue(values, "selector", this.selector);
        AppUtils.putValue(values, "type", this.type);
        AppUtils.putValue(values, "can_pick_from_gallery", Boolean.valueOf(this.canPickFromGallery));
        AppUtils.putValue(values, "is_phone_number_verified", Boolean.valueOf(this.phoneNumberVerified));
        AppUtils.putValue(values, "has_direct_background_color_criteria", Boolean.valueOf(this.hasDirectBackgroundColorCriteria));
        AppUtils.putValue(values, "has_indirect_background_color_criteria", Boolean.valueOf(this.hasIndirectBackgroundColorCriteria));
        AppUtils.putValue(values, "background_color_selector", this.backgroundColorSelector);
        AppUtils.putValue(values, "background_color", this.backgroundColor);
        AppUtils.putValue(values, "value_when_background_color_was_evaluated", this.valueWhenBackgroundColorWasEvaluated);
        AppUtils.putValue(values, "is_remote_field", Boolean.valueOf(this.remoteField));
        AppUtils.putValue(values, "affects_remote_fields", Boolean.valueOf(this.affectsRemoteFields));
        AppUtils.putValue(values, "field_spec_unique_id", this.fieldSpecUniqueId);
        AppUtils.putValue(values, "is_read_only", Boolean.valueOf(this.readOnly));
        AppUtils.putValue(values, "is_auto_create_entity_field", Boolean.valueOf(this.autoCreateEntityField));
        AppUtils.putValue(values, "error", this.error);
        AppUtils.putValue(values, "dirty", Boolean.valueOf(this.dirty));
        AppUtils.putValue(values, "target_field_expression_1", this.targetFieldExpression1);
        AppUtils.putValue(values, "target_field_expression_2", this.targetFieldExpression2);
        AppUtils.putValue(values, "label_font_spec_id", this.labelFontSpecId);
        AppUtils.putValue(values, "field_font_spec_id", this.fieldFontSpecId);
        AppUtils.putValue(values, "pick_emps_from_groups", this.pickEmpsFromGroups);
        return values;
    }

    /**
     * Number of item_type 7 fields with a non-NULL error in one instance; an empty error string
     * counts here though hasError ignores it.
     */
    public static int countErrorsInSection(SQLiteDatabase db, long spec, int instance) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM form_items" +
                " WHERE item_type = 7" +
                " AND section_spec_id = ?" +
                " AND section_instance_id = ?" +
                " AND error IS NOT NULL", new String[]{String.valueOf(spec), String.valueOf(instance)});

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Remote value of a field row with this selector, or null when none matches, since a new
     * FormItem starts with a null remote value. With several matches the last row read wins, in
     * whatever order SQLite returns without ORDER BY, and section selectors are not narrowed by
     * instance.
     */
    public static String getRemoteValueBySelector(SQLiteDatabase database, String selector) {
        Cursor cursor = database.query("form_items", columns, "item_type IN (1,4,7) AND selector = ?",
                new String[]{String.valueOf(selector)}, null, null, null);
        FormItem item = new FormItem();
        while (cursor.moveToNext()) {
            item.loadFromCursor(cursor);

        }
        cursor.close();

        return item.getRemoteValue();

    }

    /**
     * Item_type 7 fields of field type type, across all sections and instances.
     */
    public static List<FormItem> findSectionItemsByType(SQLiteDatabase database, int type) {
        Cursor cursor = database.query("form_items", columns,
                "item_type = ? AND type = ?",
                new String[]{String.valueOf(7), String.valueOf(type)}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Rows of item types 1, 4 and 7 for one spec id; a section field gives one row per instance.
     */
    public static List<FormItem> findFieldItemsBySpec(SQLiteDatabase database, long specId) {
        Cursor cursor = database.query("form_items", columns,
                "item_type IN (1,4,7) AND field_spec_id = " + specId, null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Instance rows under one group key of a section, ordered by display value ignoring case.
     */
    public static List<FormItem> findByGroupIds(SQLiteDatabase db, long id, String group) {
        Cursor cursor = db.query("form_items", columns,
                "item_type = 6 AND section_spec_id = " + id + " AND section_group_ids = ?",
                new String[]{String.valueOf(group)}, null, null, "UPPER(" +
                        "display_value" + ")");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Column 1 of queryGroupColumn, the group id expression aliased section_group_ids.
     */
    public static List<String> getGroupOrdinalValues(FormHost host, SectionSpec2 spec) {
        return queryGroupColumn(host, spec, 1);
    }

    /**
     * Reads back the JSON stored by saveToBundle and writes each row by its view_id. Rows in the
     * table that are missing from the snapshot stay, and an empty stored text restores nothing.
     */
    public static void restoreFromBundle(Context context, SQLiteDatabase database, Bundle bundle) {
        Gson gson = new Gson();
        long jsonId = bundle.getLong("form_items");
        String json_1 = AppUtils.loadText(context, jsonId);
        if (json_1.isEmpty()) {
            return;
        }
        // The anonymous TypeToken keeps the generic list type that Gson needs to rebuild
        // ContentValues elements.
        ArrayList<ContentValues> cvsList = gson.fromJson(json_1,
                new TypeToken<ArrayList<ContentValues>>() {
                }.getType());
        for (ContentValues cvs : cvsList) {
            // SQLite replace deletes any row with the same view_id before inserting, so a restored
            // row overwrites the current one as a whole.
            database.replace("form_items", null, cvs);
        }
    }

    /**
     * view_id is an INTEGER PRIMARY KEY, so it is the rowid and SQLite assigns one when a row
     * comes without it. display_order and dirty are NOT NULL, and toContentValues passes both as
     * non-null objects. The order here need not match columns, since every read names its columns.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE form_items(" +
                        "view_id INTEGER NOT NULL PRIMARY KEY," +
                        " form_item_view_id INTEGER," +
                        " section_group_view_id INTEGER," +
                        " instance_view_id INTEGER," +
                        " item_type INTEGER NOT NULL," +
                        " field_spec_id INTEGER," +
                        " section_spec_id INTEGER," +
                        " group_spec_id INTEGER," +
                        " page_spec_id INTEGER," +
                        " local_value TEXT," +
                        " remote_value TEXT," +
                        " display_value TEXT," +
                        " proposed_media_path TEXT," +
                        " mime_type TEXT," +
                        " orientation TEXT," +
                        " is_captured TEXT," +
                        " page_id INTEGER," +
                        " section_group_ids TEXT," +
                        " section_instance_id INTEGER," +
                        " display_order INTEGER NOT NULL," +
                        " is_expanded TEXT," +
                        " is_editable_through_spec TEXT," +
                        " is_visible_through_spec TEXT," +
                        " is_mandatory_through_spec TEXT," +
                        " has_dependency_criteria TEXT," +
                        " dependency_type TEXT," +
                        " is_editable_through_dependency TEXT," +
                        " is_visible_through_dependency TEXT," +
                        " is_mandatory_through_dependency TEXT," +
                        " selector TEXT," +
                        " type INTEGER," +
                        " can_pick_from_gallery TEXT," +
                        " is_phone_number_verified TEXT," +
                        " has_direct_background_color_criteria TEXT," +
                        " has_indirect_background_color_criteria TEXT," +
                        " background_color_selector TEXT," +
                        " background_color TEXT," +
                        " value_when_background_color_was_evaluated TEXT," +
                        " is_remote_field TEXT," +
                        " affects_remote_fields TEXT," +
                        " field_spec_unique_id TEXT," +
                        " is_read_only TEXT," +
                        " is_auto_create_entity_field TEXT," +
                        " error TEXT," +
                        " dirty TEXT NOT NULL," +
                        " target_field_expression_1 TEXT," +
                        " target_field_expression_2 TEXT," +
                        " label_font_spec_id INTEGER," +
                        " field_font_spec_id INTEGER," +
                        " pick_emps_from_groups TEXT)"
        );
    }

    /**
     * Highest instance number across all rows of a section, field rows included; 0 when the
     * section has none, since MAX over no rows gives NULL.
     */
    public static int getMaxSectionInstance(SQLiteDatabase db, long sectionId) {
        String sql = "SELECT MAX(section_instance_id) FROM form_items WHERE" +
                " section_spec_id = " + sectionId;
        Cursor cursor = db.rawQuery(sql, null);
        int max = 0;
        if (cursor.moveToNext() && !cursor.isNull(0)) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return max;
    }

    /**
     * group is the section spec id and groupname the group key; counts item_type 7 fields with an
     * error under that key across all its instances.
     */
    public static int countErrorsByGroup(SQLiteDatabase database, long group, String groupname) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items" +
                        " WHERE item_type = 7" +
                        " AND section_spec_id = ?" +
                        " AND section_group_ids = ?" +
                        " AND error IS NOT NULL",
                new String[]{String.valueOf(group), groupname});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * All item_type 0 rows in display order, with item type breaking ties.
     */
    public static List<FormItem> findByViewIdList(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", columns,
                "item_type = 0", null, null, null, "display_order, item_type");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Each instance's copy of one section field, by the field's unique id.
     */
    public static List<FormItem> findSectionItemsByField(SQLiteDatabase database, String fieldUniqueId) {
        List<FormItem> list = new ArrayList<>();
        Cursor cursor = database.query("form_items", columns,
                "item_type = ? AND field_spec_unique_id = ?",
                new String[]{String.valueOf(7), fieldUniqueId}, null, null, "display_order");
        FormItem field;
        while (cursor.moveToNext()) {
            field = new FormItem();
            field.loadFromCursor(cursor);
            list.add(field);
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes only that row; rows that refer to it by view id stay.
     */
    public static void deleteByViewId(SQLiteDatabase db, int id) {
        db.delete("form_items", "view_id = " + id, null);
    }

    /**
     * View id of the item_type 3 row of a group spec, or 0 when there is none.
     */
    public static int findViewIdByGroupSpec(SQLiteDatabase db, long groupId) {
        String sql = "SELECT view_id FROM form_items WHERE item_type = 3 AND group_spec_id = " + groupId;
        Cursor cursor = db.rawQuery(sql, null);
        int viewId = 0;
        if (cursor.moveToNext()) {
            viewId = cursor.getInt(0);
        }
        cursor.close();
        return viewId;
    }

    /**
     * All item_type 2 rows in display order.
     */
    public static List<FormItem> findSectionHeadersByTypeOne(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", FormItem.columns, "item_type = 2",
                null, null, null, "display_order, item_type");
        List<FormItem> headers = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem header = new FormItem();
            header.loadFromCursor(cursor);
            headers.add(header);
        }
        cursor.close();
        return headers;
    }

    /**
     * Removes a group's instance and field rows, which carry its view id as section_group_view_id,
     * and then the group row itself.
     */
    public static void deleteBySectionGroupViewId(SQLiteDatabase database, int groupId) {
        database.delete("form_items", "section_group_view_id = " + groupId, null);
        database.delete("form_items", "view_id = " + groupId, null);
    }

    /**
     * View id of the section's item_type 2 row, or 0; addFormItem and createSectionGroupItem store
     * it as formItemViewId.
     */
    public static int findViewIdBySectionSpec(SQLiteDatabase database, long spec) {
        Cursor cursor = database.rawQuery("SELECT view_id FROM form_items" +
                " WHERE item_type = 2" +
                " AND section_spec_id = " + spec, null);
        int id = 0;
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * All rows of item types 1, 4 and 7 in display order.
     */
    public static List<FormItem> findEnabledItems(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", columns,
                "item_type IN (1,4,7)", null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Removes an instance's field rows and then the instance row; the remaining instances keep
     * their numbers.
     */
    public static void deleteByInstanceViewId(SQLiteDatabase db, int id) {
        db.delete("form_items", "instance_view_id = " + id, null);
        db.delete("form_items", "view_id = " + id, null);
    }

    /**
     * Item types 1 and 4 only, leaving out section fields.
     */
    public static List<FormItem> findFieldItems(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", columns,
                "item_type IN (1,4)", null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Item_type 5 group rows of a section, by display value ignoring case; queryGroupColumn uses
     * their keys to skip groups that already have a row.
     */
    public static List<FormItem> findFieldAndGroupItems(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.query("form_items", columns,
                "item_type = 5 AND section_spec_id = " + sectionSpecId,
                null, null, null, "UPPER(" +
                        "display_value" + ")");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Number of item_type 6 instance rows in a section; group is the section spec id.
     */
    public static int countGroupItems(SQLiteDatabase db, long group) {
        int groups = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) FROM form_items");
        sb.append(" WHERE item_type = 6");
        sb.append(" AND section_spec_id = ").append(group);
        Cursor cursor = db.rawQuery(sb.toString(), null);
        if (cursor.moveToNext()) {
            groups = cursor.getInt(0);
        }
        cursor.close();
        return groups;
    }

    /**
     * Rows of item types 1, 4, 7 and 2 whose has_dependency_criteria column holds the text true.
     */
    public static List<FormItem> findItemsWithDependency(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", columns,
                "item_type IN (1,4,7,2) AND has_dependency_criteria = 'true'", null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Rows of any item type whose affects_remote_fields column holds the text true, in table
     * order.
     */
    public static List<FormItem> findItemsAffectingRemote(SQLiteDatabase db) {
        List<FormItem> items = new ArrayList<>();
        String where = "affects_remote_fields = ?";
        String[] values = new String[]{"true"};

        Cursor cursor = db.query("form_items", columns, where,
                values, null, null, null);
        FormItem item;
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Item_type 7 field rows of a section across all its instances.
     */
    public static List<FormItem> findSectionInstancesBySpec(SQLiteDatabase database, long spec) {
        Cursor cursor = database.query("form_items", columns,
                "item_type = 7 AND section_spec_id = " + spec,
                null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Distinct selectors of a section's field rows; each selector appears once however many
     * instances exist.
     */
    public static List<String> findSelectorsBySection(SQLiteDatabase db, long id) {
        String sql = "SELECT DISTINCT selector" +
                " FROM form_items WHERE item_type = ? AND section_spec_id = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(7), String.valueOf(id)});
        List<String> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(cursor.getString(0));
        }
        cursor.close();
        return items;
    }

    /**
     * Counts errors in a section's field rows and in its item_type 2 row together.
     */
    public static int countSectionErrors(SQLiteDatabase db, long id) {
        int val = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM form_items" +
                " WHERE (item_type = 7 OR item_type = 2) AND section_spec_id = " + id +
                " AND error IS NOT NULL", null);
        if (cursor.moveToNext()) {
            val = cursor.getInt(0);
        }
        cursor.close();
        return val;
    }

    /**
     * Builds a type 15 value for the creator that WorksDao returns for the host's activity: the
     * remote value is that id as text, and the local and display values are the employee's row id
     * and name when the employee is found locally.
     */
    private FieldValue buildCurrentUserValue(FormHost host) {
        WorksDao worksDao = WorksDao.getInstance(host.getApplicationContext());
        EmployeeRepository employees = EmployeeRepository.getInstance(host.getApplicationContext());
        Long creator = worksDao.getCreator(host.getActivityId());
        FieldValue value = new FieldValue();

        value.setRemoteValue(String.valueOf(creator));
        value.setType(15);
        Employee employee = employees.getEmployeeByEmpId(creator);
        if (employee != null) {
            value.setLocalValue(String.valueOf(employee.getId()));
            value.setDisplayValue(employee.getName());
        }
        return value;
    }

    /**
     * Runs the ANTLR lexer and parser over the expression and lets VariableCollector walk the
     * tree; the cast assumes that visitor returns the set of variable names.
     */
    public static Set<String> parseFormulaFields(String expression) {
        ANTLRInputStream stream = new ANTLRInputStream(expression);
        ExprLexer lexer = new ExprLexer(stream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulaParser parser = new FormulaParser(tokens);
        FormulaParser.ExpressionContext tree = parser.expression();
        VariableCollector collector = new VariableCollector();
        return (Set<String>) collector.visit(tree);
    }

    /**
     * Maps a path's extension through Android's MimeTypeMap, so photo.jpg gives image/jpeg; null
     * for an empty path or an unknown extension.
     */
    public static String getMimeTypeForUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * An item with no field type is editable; type 28 and remote fields never are; otherwise the
     * spec flag, the dependency flag and not being read-only must all hold.
     */
    public boolean isEditable() {
        boolean editable;
        if (type == null) {
            return true;
        }
        if (type.intValue() == 28) {
            editable = false;
        } else if (isRemoteField()) {
            editable = false;
        } else {
            editable = isEditableThroughSpec() && isEditableThroughDependency() && !isReadOnly();
        }
        return editable;
    }

    /**
     * Either the spec or a dependency can make an item mandatory, and neither can undo the other.
     */
    public boolean isMandatory() {
        return isMandatoryThroughSpec() || isMandatoryThroughDependency();
    }

    public String getSelector() {
        return selector;
    }

    public Integer getType() {
        return type;
    }

    public boolean canPickFromGallery() {
        return canPickFromGallery;
    }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public boolean hasDirectBackgroundColorCriteria() {
        return this.hasDirectBackgroundColorCriteria;
    }

    public boolean hasIndirectBackgroundColorCriteria() {
        return hasIndirectBackgroundColorCriteria;
    }

    public String getBackgroundColorSelector() {
        return backgroundColorSelector;
    }

    public String getTargetFieldExpression1() {
        return targetFieldExpression1;
    }

    public String getTargetFieldExpression2() {
        return targetFieldExpression2;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * True when the remote value changed since resolveBackgroundColor last ran, so a direct color
     * may be out of date; both null counts as unchanged.
     */
    public boolean hasChangedFromEvaluation() {
        return !TextUtils.equals(remoteValue, valueWhenBackgroundColorWasEvaluated);
    }

    public boolean isRemoteField() {
        return remoteField;
    }

    public boolean affectsRemoteFields() {
        return affectsRemoteFields;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getError() {
        return error;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public int getErrorAction() {
        return errorAction;
    }

    public void setErrorAction(int errorAction) {
        this.errorAction = errorAction;
    }

    /** Section grid fields (type 7) keep their cell in view mode even when empty. */
    public boolean isShownWhenEmpty() {
        return itemType == 7;
    }

    /**
     * Last path segment of the local value, which holds the file path for media items.
     */
    public String getFileName() {
        return localValue == null ? null : new java.io.File(localValue).getName();
    }

    /** OTP verification applies when the spec sets a number of OTP digits. */
    public boolean needsVerification(FormHost host) {
        Integer digits = getFieldSpec(host).getOtpLength();
        return digits != null && digits != 0;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isValueEmpty() {
        return isRemoteValueEmpty() && isLocalValueEmpty();
    }

    public boolean isRemoteValueEmpty() {
        return TextUtils.isEmpty(remoteValue);
    }

    public boolean isLocalValueEmpty() {
        return TextUtils.isEmpty(localValue);
    }

    public boolean hasLocalValue() {
        return !TextUtils.isEmpty(localValue);
    }

    public boolean hasRemoteValue() {
        return !TextUtils.isEmpty(remoteValue);
    }

    /**
     * Returns a new item carrying only the two values, which is all hasSameValue reads; every
     * other field keeps its default.
     */
    public FormItem copyValues() {
        FormItem tab = new FormItem();
        tab.localValue = localValue;
        tab.remoteValue = remoteValue;
        return tab;
    }

    /**
     * Kind passed to the criteria lookups: 3 for an item_type 2 row, 1 for an item outside any
     * section, 2 for one inside a section. An item_type 2 row with a section still gets 3, since
     * that test comes first.
     */
    public int getKindCode() {
        if (this.itemType == 2) {
            return 3;
        } else if (this.sectionSpecId == null) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Unboxes viewId, so it throws NullPointerException for an item not yet inserted or loaded.
     */
    public int getViewId() {
        return this.viewId;
    }

    /**
     * Resolves the spec once: first this object's field, then the host cache, through loadEntry
     * outside a section and loadOption inside one, then FieldSpecStore or FieldSpecStore2, storing
     * the result back into the host. Null when no field spec id is set; callers that call getType
     * on the result rely on a spec being found.
     */
    public FieldSpec getFieldSpec(FormHost h) {
        if (fieldSpecId == null) {
            return null;
        }
        if (fieldSpec != null) {
            return fieldSpec;
        }
        fieldSpec = sectionSpecId == null ? h.loadEntry(fieldSpecId.longValue()) : h.loadOption(fieldSpecId.longValue());
        if (fieldSpec != null) {
            return fieldSpec;
        }
        // The stores are opened with the application context, not one taken from h.
        Context context = EffortApplication.getInstance().getApplicationContext();
        if (sectionSpecId == null) {
            FieldSpecStore store = FieldSpecStore.getInstance(context);
            fieldSpec = store.getSpec(fieldSpecId);
            h.setEntryValue(fieldSpecId.longValue(), fieldSpec);
        } else {
            FieldSpecStore2 store = FieldSpecStore2.getInstance(context);
            fieldSpec = store.getById(fieldSpecId);
            h.applyOption(fieldSpecId.longValue(), (SectionFieldSpec) fieldSpec);
        }
        return fieldSpec;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    /**
     * Reads a row selected with the columns array, by position. NULL booleans fall back to true
     * for expanded, the spec visible and editable flags, has_dependency_criteria and the
     * dependency visible and editable flags, and to false for the rest, so a NULL mandatory or
     * criteria flag loads differently from a new object. Any text other than true, ignoring case,
     * reads as false.
     */
    public void loadFromCursor(Cursor cursor) {
        viewId = cursor.getInt(0);
        formItemViewId = cursor.isNull(1) ? null : cursor.getInt(1);
        sectionGroupViewId = cursor.isNull(2) ? null : cursor.getInt(2);
        instanceViewId = cursor.isNull(3) ? null : cursor.getInt(3);
        itemType = cursor.getInt(4);
        fieldSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        sectionSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        groupSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        pageSpecId = cursor.isNull(8) ? null : cursor.getLong(8);
        localValue = cursor.getString(9);
        remoteValue = cursor.getString(10);
        displayValue = cursor.getString(11);
        proposedMediaPath = cursor.getString(12);
        mimeType = cursor.getString(13);
        orientation = cursor.getString(14);
        captured = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        pageId = cursor.getInt(16);
        sectionGroupIds = cursor.getString(17);
        sectionInstanceId = cursor.isNull(18) ? null : cursor.getInt(18);
        expanded = cursor.isNull(20) ? true : Boolean.parseBoolean(cursor.getString(20));
        editableThroughSpec = cursor.isNull(21) ? true : Boolean.parseBoolean(cursor.getString(21));
        visibleThroughSpec = cursor.isNull(22) ? true : Boolean.parseBoolean(cursor.getString(22));
        mandatoryThroughSpec = cursor.isNull(23) ? false : Boolean.parseBoolean(cursor.getString(23));
        hasDependencyCriteria = cursor.isNull(24) ? true : Boolean.parseBoolean(cursor.getString(24));
        dependencyType = cursor.isNull(25) ? null : cursor.getInt(25);
        visibleThroughDependency = cursor.isNull(26) ? true : Boolean.parseBoolean(cursor.getString(26));
        editableThroughDependency = cursor.isNull(27) ? true : Boolean.parseBoolean(cursor.getString(27));
        mandatoryThroughDependency = cursor.isNull(28) ? false : Boolean.parseBoolean(cursor.getString(28));
        selector = cursor.getString(29);
        type = cursor.isNull(30) ? null : cursor.getInt(30);
        canPickFromGallery = cursor.isNull(31) ? false : Boolean.parseBoolean(cursor.getString(31));
        phoneNumberVerified = cursor.isNull(32) ? false : Boolean.parseBoolean(cursor.getString(32));
        hasDirectBackgroundColorCriteria = cursor.isNull(33) ? false : Boolean.parseBoolean(cursor.getString(33));
        hasIndirectBackgroundColorCriteria = cursor.isNull(34) ? false : Boolean.parseBoolean(cursor.getString(34));
        backgroundColorSelector = cursor.getString(35);
        backgroundColor = cursor.getString(36);
        valueWhenBackgroundColorWasEvaluated = cursor.getString(37);
        remoteField = cursor.isNull(38) ? false : Boolean.parseBoolean(cursor.getString(38));
        affectsRemoteFields = cursor.isNull(39) ? false : Boolean.parseBoolean(cursor.getString(39));
        fieldSpecUniqueId = cursor.getString(40);
        readOnly = cursor.isNull(41) ? false : Boolean.parseBoolean(cursor.getString(41));
        autoCreateEntityField = cursor.isNull(42) ? false : Boolean.parseBoolean(cursor.getString(42));
        // display_order is read out of sequence but by its own index, so the result is unchanged.
        displayOrder = cursor.getInt(19);
        error = cursor.getString(43);
        dirty = cursor.isNull(44) ? false : Boolean.parseBoolean(cursor.getString(44));
        targetFieldExpression1 = cursor.getString(45);
        targetFieldExpression2 = cursor.getString(46);
        labelFontSpecId = cursor.isNull(47) ? null : cursor.getLong(47);
        fieldFontSpecId = cursor.isNull(48) ? null : cursor.getLong(48);
        pickEmpsFromGroups = cursor.isNull(49) ? null : cursor.getString(49);
    }

    /**
     * Writes the row with replace: a null viewId lets SQLite assign a new id, an existing one
     * overwrites that row. The returned row id becomes viewId; replace returns -1 on failure, and
     * that is what gets stored then.
     */
    public void insert(SQLiteDatabase database) {
        viewId = (int) database.replace("form_items", null, toContentValues());
    }

    /**
     * Tags the view with the item text, item type and view id, then with the parent view ids its
     * type has: 4 and 5 add formItemViewId, 6 also the group view id when set, and 7 additionally
     * its instance view id. Types outside 0 to 7 throw.
     */
    public void applyTags(View v, String item) {
        v.setTag(item);
        v.setTag(R.id.tag_item_type, Integer.valueOf(itemType));
        v.setTag(R.id.tag_view_id, viewId);
        switch (itemType) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                v.setTag(R.id.tag_form_item_view_id, formItemViewId);
                break;
            case 6:
                v.setTag(R.id.tag_form_item_view_id, formItemViewId);
                if (sectionGroupViewId != null) {
                    v.setTag(R.id.tag_section_group_view_id, sectionGroupViewId);
                }
                break;
            case 7:
                v.setTag(R.id.tag_form_item_view_id, formItemViewId);
                if (sectionGroupViewId != null) {
                    v.setTag(R.id.tag_section_group_view_id, sectionGroupViewId);
                }
                v.setTag(R.id.tag_instance_view_id, this.instanceViewId);
                break;
            default:
                throw new RuntimeException("setTags not implemented for item type " + itemType);
        }
    }

    /**
     * Looks up visibility criteria by form spec, target and getKindCode; an item_type 2 row is
     * keyed by its section spec, any other row by its field spec, and the target must not be null.
     * Only the first criterion's dependency type is kept.
     */
    public void loadDependencies(FormHost host, long formSpecId) {
        Long targetSpecId;
        int kind;
        targetSpecId = this.itemType == 2 ? this.sectionSpecId : this.fieldSpecId;
        kind = getKindCode();
        VisibilityCriteriaDao visibilityCriteriaDao = VisibilityCriteriaDao.getInstance(host.getApplicationContext());
        List<FieldRule> criterias = visibilityCriteriaDao.findCriterias(formSpecId, targetSpecId.longValue(), kind);
        if (criterias.isEmpty()) {
            hasDependencyCriteria = false;
        } else {
            hasDependencyCriteria = true;
            dependencyType = criterias.get(0).getDependencyType();
        }
    }

    /**
     * Copies a stored value into this item; null does nothing. Otherwise dirty and
     * phoneNumberVerified are set first, so both stay set even when a media value lacks a field
     * spec id and the method returns early. Media types load their file record by form outside a
     * section, and by form and this item's instance inside one. Other types copy local and remote
     * values and take the display text from the value or, for a lookup type with a remote value,
     * from its input helper.
     */
    public void applyValue(FormHost host, FieldValue value) {

        if (value == null) {
            return;
        }
        phoneNumberVerified = true;
        dirty = true;
        if (isMediaType()) {
            MediaAttachment attachment;
            if (isSectionless()) {
                FormFileDao fileStore = FormFileDao.getInstance(host.getApplicationContext());
                if (value.getFieldSpecId() == null) {
                    return;
                }
                attachment = fileStore.getFormFileByFieldSpec(value.getFieldSpecId().longValue(), value.getLocalFormId().longValue());
            } else {
                SectionFileDao sectionFileDao = SectionFileDao.getInstance(host.getApplicationContext());
                if (value.getFieldSpecId() == null) {
                    return;
                }
                attachment = sectionFileDao.findByFieldSpecAndInstance(value.getFieldSpecId().longValue(), value.getLocalFormId().longValue(), sectionInstanceId.intValue());
            }
            applyFileAttachment(attachment);
        } else {
            localValue = value.getLocalValue();
            remoteValue = value.getRemoteValue();
            if (value.hasDisplayValue()) {
                displayValue = value.getDisplayValue();
            } else if (value.isLookupType()) {
                if (remoteValue != null) {
                    displayValue = InputHelperFactory.create(host.getActivity(), host, this).getValue();
                }
            }
        }
    }

    /**
     * Applies only when the job form auto-fill spec for this job state has auto-fill on and maps this
     * field. A mapped job field of "-15" copies no value. The mapping's editable flag (1 means editable)
     * is applied in every case.
     */
    public void applyCalculatedValue(FormHost host, Job tb, int targetSpectType) {
        FieldsDao.getInstance(host.getApplicationContext());
        // A null stage id looks up state 0.
        JobFormAutoFillSpecDto formSpecItem = JobFormAutoFillSpecDao.getInstance(host.getApplicationContext())
                .getBySpecIdAndState(host.getFormSpecUniqueId(), host.getStageId() == null ? 0 : host.getStageId().intValue());
        if (formSpecItem == null || !Boolean.TRUE.equals(formSpecItem.getEnable())) {
            return;
        }

        JobFormAutoFillFieldMappingDao fieldMappingService = JobFormAutoFillFieldMappingDao.getInstance(host.getApplicationContext());
        JobFormAutoFillFieldMappingSpecDto fieldMapping = fieldMappingService.getByFormAndField(formSpecItem.getId().longValue(), getFieldSpecUniqueId());
        if (fieldMapping == null) {
            return;
        }

        if (!String.valueOf(fieldMapping.getJobFieldId()).equals("-15")) {
            String sb = AppUtils.resolveMappedValue(host, targetSpectType, tb, fieldMapping, getFieldSpec(host).getUniqueId());
            if (sb != null) {
                FieldValue mappedValue = buildValueForType(host, targetSpectType, sb);
                applyValue(host, mappedValue);
            }
        }
        if (fieldMapping.getEditable().intValue() == 1) {
            editableThroughSpec = true;
        } else {
            editableThroughSpec = false;
        }
    }

    /**
     * Works like applyValue, but section media use the choice item's own instance. The display text
     * is always rebuilt by the input helper, even without a remote value.
     */
    public void applyResolvedValue(FormHost host, ChoiceItem field) {
        if (field == null) {
            return;
        }
        phoneNumberVerified = true;
        dirty = true;
        if (isMediaType()) {
            MediaAttachment attachment;
            if (isSectionless()) {
                FormFileDao fileStore = FormFileDao.getInstance(host.getApplicationContext());
                if (field.getFieldSpecId() == null) {
                    return;
                }
                attachment = fileStore.getFormFileByFieldSpec(field.getFieldSpecId().longValue(), field.getLocalFormId().longValue());
            } else {
                SectionFileDao sectionFileDao = SectionFileDao.getInstance(host.getApplicationContext());
                if (field.getFieldSpecId() == null) {
                    return;
                }
                attachment = sectionFileDao.findByFieldSpecAndInstance(field.getFieldSpecId().longValue(), field.getLocalFormId().longValue(), field.getSectionInstanceId().intValue());
            }
            applyFileAttachment(attachment);
        } else {
            localValue = field.getLocalValue();
            remoteValue = field.getRemoteValue();
            // a section value keeps no display text: its helper gives the text the screen shows
            displayValue = InputHelperFactory.create(host.getActivity(), host, this).getValue();
        }
    }

    /**
     * Fills this item from another spec's latest form, for each rule whose sign-out field unique
     * id equals uniqueId, ignoring case. The sign-in spec's latest id gives the newest stored
     * form, whose value is found by the sign-in field's unique id; when found it is applied and
     * editability set from canEdit, with null counting as false. A later matching rule overwrites
     * an earlier one.
     */
    public void applyConditionalRules(FormHost host, ArrayList<AutoFillSignOutFromSignInForm> rules, String uniqueId) {
        FieldsDao fieldsDao = FieldsDao.getInstance(host.getApplicationContext());
        FormDao formDao = FormDao.getInstance(host.getApplicationContext());
        FormSpecDao specDao = FormSpecDao.getInstance(host.getApplicationContext());
        FieldSpecStore store = FieldSpecStore.getInstance(host.getApplicationContext());
        FieldSpecStore2.getInstance(host.getApplicationContext());
        SectionFieldDao.getInstance(host.getApplicationContext());
        Long remoteFieldSpecId = 0L;
        for (AutoFillSignOutFromSignInForm rule : rules) {
            if (rule != null && rule.getSignOutFieldSpecUniqueId().equalsIgnoreCase(uniqueId)) {
                specDao.getByUniqueId(rule.getSignInFormSpecUniqueId());
                Long signInFormSpecId = specDao.findLatestIdByUniqueId(rule.getSignInFormSpecUniqueId());
                Long formEntryId = formDao.getLatestFormId(signInFormSpecId);
                // For a sign-in field id of -1 the id lookup is skipped and remoteFieldSpecId
                // keeps its earlier value, 0 at first, so the value lookup still runs; a lookup
                // that yields null skips the rule.
                if (!TextUtils.equals("-1", rule.getSignInFieldSpecUniqueId())) {
                    remoteFieldSpecId = store.getIdByUniqueIdAndForm(rule.getSignInFieldSpecUniqueId(), signInFormSpecId);
                }
                if (remoteFieldSpecId != null) {
                    FieldValue fieldValue = fieldsDao.findFieldBySpecUniqueId(formEntryId, rule.getSignInFieldSpecUniqueId());
                    if (fieldValue != null) {
                        applyValue(host, fieldValue);
                        editableThroughSpec = Boolean.TRUE.equals(rule.getCanEdit());
                    }
                }
            }
        }
    }

    public void setFormItemViewId(Integer itemViewId) {
        this.formItemViewId = itemViewId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public void setFieldSpecUniqueId(String specUniqueId) {
        this.fieldSpecUniqueId = specUniqueId;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    /**
     * Chooses between form-level and section-level stores in getFieldSpec, applyValue and
     * applyResolvedValue.
     */
    public boolean isSectionless() {
        return sectionSpecId == null;
    }

    /**
     * isPickerType and isMediaType unbox type and need a field type to be set; isFormulaType
     * tolerates null.
     */
    public boolean isPickerType() {
        return FieldSpec.isPickerType(type.intValue());
    }

    public boolean isMediaType() {
        return FieldSpec.isMediaType(type.intValue());
    }

    public boolean isFormulaType() {
        return type != null && type.intValue() == 29;
    }

    public Long getLabelFontSpecId() {
        return labelFontSpecId;
    }

    public Long getFieldFontSpecId() {
        return fieldFontSpecId;
    }

    public String getPickEmpsFromGroups() {
        return pickEmpsFromGroups;
    }

    /**
     * Asks the host cache on every call and then SectionSpecDao2, storing the store's result back
     * into the host; null for an item outside a section.
     */
    public SectionSpec2 getSectionSpec(FormHost host) {
        if (sectionSpecId == null) {
            return null;
        }
        sectionSpec = host.findRecord(sectionSpecId.longValue());
        if (sectionSpec != null) {
            return sectionSpec;
        }

        SectionSpecDao2 specDao = SectionSpecDao2.getInstance(EffortApplication.getInstance().getApplicationContext());
        sectionSpec = specDao.findById(sectionSpecId.longValue());
        host.applyRecord(sectionSpecId.longValue(), sectionSpec);
        return sectionSpec;
    }

    public Integer getFormItemViewId() {
        return formItemViewId;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Only the first color rule decides. Criteria type 1 copies its two target expressions and
     * evaluates the color at once, returning before backgroundColorSelector is touched; any other
     * type stores the rule's selector, so updateBackgroundColor with that selector recolors this
     * item. With no rules both flags are cleared and the selector set to null. fieldSpecId must
     * not be null.
     */
    public void loadBackgroundColorCriteria(FormHost host, long formSpecId) {
        FormFieldColorDependencyDao dependencyDao = FormFieldColorDependencyDao.getInstance(host.getApplicationContext());
        List<FieldOption> rules = dependencyDao.getColorCriterias(formSpecId, fieldSpecId.longValue(), getKindCode());
        String colorSelector;
        if (rules.isEmpty()) {
            hasDirectBackgroundColorCriteria = false;
            hasIndirectBackgroundColorCriteria = false;
            colorSelector = null;
        } else {
            FieldOption rule = rules.get(0);
            hasDirectBackgroundColorCriteria = rule.getCriteriaType().intValue() == 1;
            hasIndirectBackgroundColorCriteria = rule.getCriteriaType().intValue() == 2;
            if (hasDirectBackgroundColorCriteria) {
                targetFieldExpression1 = rule.getTargetFieldExpression1();
                targetFieldExpression2 = rule.getTargetFieldExpression2();
                resolveBackgroundColor(host);
                return;
            }
            colorSelector = rule.getSelector();
        }
        backgroundColorSelector = colorSelector;
    }

    public void setSectionGroupViewId(Integer groupSectionId) {
        this.sectionGroupViewId = groupSectionId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    /**
     * Marks the item dirty even when the new value equals the old one; setRemoteValue does the
     * same.
     */
    public void setLocalValue(String localValue) {
        this.localValue = localValue;
        dirty = true;
    }

    public void setExpanded(boolean b) {
        this.expanded = b;
    }

    public int getItemType() {
        return itemType;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setInstanceViewId(Integer instanceViewId) {
        this.instanceViewId = instanceViewId;
    }

    public void setGroupSpecId(Long groupSpecId) {
        this.groupSpecId = groupSpecId;
    }

    public void setRemoteValue(String remoteValue) {
        this.remoteValue = remoteValue;
        dirty = true;
    }

    public void setEditableThroughSpec(boolean editableThroughSpec) {
        this.editableThroughSpec = editableThroughSpec;
    }

    /**
     * True only for a section whose spec reports horizontal orientation; an item outside a section
     * gives false.
     */
    public boolean isSectionLocked(FormHost host) {
        return getSectionSpec(host) != null && getSectionSpec(host).isSectionOrientationHorizontal();
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setSectionInstanceId(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public void setPageSpecId(Long pageSpecId) {
        this.pageSpecId = pageSpecId;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setVisibleThroughSpec(boolean flag) {
        this.visibleThroughSpec = flag;
    }

    /**
     * An auto-create entity field is hidden unless its section is locked; any other item needs
     * both the spec and the dependency visibility flags.
     */
    public boolean isVisible(FormHost host) {
        return !(autoCreateEntityField && !isSectionLocked(host)) && isVisibleThroughSpec() && isVisibleThroughDependency();
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public void setPriority(int p) {
        this.priority = p;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLabelFontSpecId(Long labelFontSpecId) {
        this.labelFontSpecId = labelFontSpecId;
    }

    public void setProposedMediaPath(String proposedMediaPath) {
        this.proposedMediaPath = proposedMediaPath;
    }

    public void setMandatoryThroughSpec(boolean mandatoryThroughSpec) {
        this.mandatoryThroughSpec = mandatoryThroughSpec;
    }

    /**
     * True when the spec's group field spec value is set and above 0.
     */
    public boolean hasPickableGroups(FormHost host) {
        Integer groupLimit = getFieldSpec(host).getGroupFieldSpec();
        return groupLimit != null && groupLimit.intValue() > 0;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    /**
     * Parses the spec formula once and caches the variable names; an empty formula gives null on
     * every call and caches nothing.
     */
    public Set<String> getFormulaFields(FormHost h) {
        String formula = getFieldSpec(h).getFormula();
        if (TextUtils.isEmpty(formula)) {
            return null;
        }
        if (fieldsUsedInFormula == null) {
            fieldsUsedInFormula = parseFormulaFields(formula);
        }
        return fieldsUsedInFormula;
    }

    public void setFieldFontSpecId(Long fieldFontSpecId) {
        this.fieldFontSpecId = fieldFontSpecId;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setVisibleThroughDependency(boolean visibleThroughDependency) {
        this.visibleThroughDependency = visibleThroughDependency;
    }

    public Long getGroupSpecId() {
        return groupSpecId;
    }

    /**
     * Builds the operand map for this item's formula: each variable adds zero or more entries
     * through putValuesForKey, keyed as putValue builds them, and unknown fields leave their key
     * out.
     */
    public HashMap<String, Object> getFormulaValues(FormHost host) {
        HashMap<String, Object> values = new HashMap<>();
        Set<String> variables = getFormulaFields(host);
        if (variables != null && variables.size() > 0) {
            for (String variable : variables) {
                putValuesForKey(host, values, variable);
            }
        }
        return values;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setEditableThroughDependency(boolean editableThroughDependency) {
        this.editableThroughDependency = editableThroughDependency;
    }

    public String getLocalValue() {
        return localValue;
    }

    /**
     * Applies the work form auto-fill mapping found by the form's unique id, the host's work spec
     * id and this field's unique id. Source type 1 reads the present form, except that a work
     * field id of -15 builds the activity creator's value; source type 2 reads the latest form
     * stored for the activity and the mapping's source spec; other types do nothing. The editable
     * flag is applied even when no value was found, since applyValue ignores null.
     */
    public void applyRemoteRule(FormHost host) {
        FieldsDao fieldsDao = FieldsDao.getInstance(host.getApplicationContext());
        FieldValue fieldValue;

        WorkFormAutoFillSpec autoFillFormSpecs = FormAutoFillSpecDao.getInstance(host.getApplicationContext()).
                findFormAutoFillSpec(host.getFormSpecUniqueId(), host.getWorkSpecId().longValue());
        if (autoFillFormSpecs == null) {
            return;
        }

        WorkFormAutoFillFieldMappingSpec fieldMapping = WorkFormAutoFillFieldMappingDao.getInstance(host.getApplicationContext()).
                getByFormAutoFillIdAndFieldSpecId(autoFillFormSpecs.getWorkFormAutoFillId().longValue(), getFieldSpec(host).getUniqueId());
        if (fieldMapping == null) {
            return;
        }
        if (fieldMapping.getSourceType().intValue() == 1) {
            if (fieldMapping.getWorkFieldSpecUniqueId().equals("-15")) {
                fieldValue = buildCurrentUserValue(host);
            } else {
                Long sourceId = host.getPresentFormId();
                fieldValue = fieldsDao.getFieldBySpecUniqueId(sourceId.longValue(), fieldMapping.getWorkFieldSpecUniqueId());
            }
        } else if (fieldMapping.getSourceType().intValue() == 2) {
            WorkStatusHistoryStore statusStore = WorkStatusHistoryStore.getInstance(host.getApplicationContext());
            // The source spec id is passed to the history store as text.
            Long sourceId = statusStore.getLatestFormId(host.getActivityId(), "" + fieldMapping.getSourceSpecId());

            if (sourceId == null) {
                return;
            }
            fieldValue = fieldsDao.getFieldBySpecUniqueId(sourceId.longValue(), fieldMapping.getWorkFieldSpecUniqueId());
        } else {
            return;
        }

        applyValue(host, fieldValue);
        editableThroughSpec = fieldMapping.isEditable();
    }

    public void setSectionGroupIds(String sectionGroupIds) {
        this.sectionGroupIds = sectionGroupIds;
    }

    public void setMandatoryThroughDependency(boolean mandatoryThroughDependency) {
        this.mandatoryThroughDependency = mandatoryThroughDependency;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    /**
     * Clears the three values and rewrites the whole row through insert; the fields are set
     * directly, so dirty keeps its state.
     */
    public void clearValues(SQLiteDatabase database) {
        localValue = null;
        remoteValue = null;
        displayValue = null;
        insert(database);
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setCanPickFromGallery(boolean canPickFromGallery) {
        this.canPickFromGallery = canPickFromGallery;
    }

    public boolean isAffectedByFieldSpecFlag(FormHost h) {
        return getFieldSpec(h).isComputed();
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPhoneNumberVerified(boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public boolean isFieldSpecFlagged(FormHost h) {
        return getFieldSpec(h).isFormulaEvaluated();
    }

    public String getProposedMediaPath() {
        return proposedMediaPath;
    }

    /**
     * Evaluates the direct rules against the numeric remote value and keeps the color of the first
     * rule that matches. The value is copied first so hasChangedFromEvaluation can spot later
     * edits, and an empty value clears the color. With value v, lower limit a and upper limit b: 6
     * is v < a, 7 v >= a, 8 v <= a, 9 v == a, 10 v != a, 11 v > a, 14 a <= v <= b; other codes
     * never match. Value 15 with limits 10 and 20 matches 14, but not 6.
     */
    public void resolveBackgroundColor(FormHost host) {
        valueWhenBackgroundColorWasEvaluated = remoteValue;
        if (isRemoteValueEmpty()) {
            backgroundColor = null;
            return;
        }
        FormFieldColorDependencyDao dependencyDao = FormFieldColorDependencyDao.getInstance(host.getApplicationContext());

        List<FieldOption> rules = dependencyDao.getColorCriterias(host.getFormSpecId(), fieldSpecId.longValue(), getKindCode());
        for (FieldOption rule : rules) {
            // Text that is not a number, in the value or a limit, throws NumberFormatException.
            double numericValue = Double.parseDouble(remoteValue);
            String lowerLimitText = rule.getValue1();
            String upperLimitText = rule.getValue2();
            // A null lowerLimitText switches both limits, not just the first, to the current remote values
            // of the fields named by the rule's two target expressions.
            if (lowerLimitText == null) {
                // limits come from other fields
                lowerLimitText = getRemoteValueBySelector(host.getDatabase(), rule.getTargetFieldExpression1());
                upperLimitText = getRemoteValueBySelector(host.getDatabase(), rule.getTargetFieldExpression2());
            }
            double lowerLimit;
            // A lower limit still null after the lookup counts as 0, while operator 14 parses the
            // upper limit as it is and throws when it is null.
            if (lowerLimitText != null) {
                lowerLimit = Double.parseDouble(lowerLimitText);
            } else {
                lowerLimit = 0.0;
            }
            boolean isColorMatched;
            switch (Integer.parseInt(rule.getOperator())) {
                case 6:
                    isColorMatched = numericValue < lowerLimit;
                    break;
                case 7:
                    isColorMatched = numericValue >= lowerLimit;
                    break;
                case 8:
                    isColorMatched = numericValue <= lowerLimit;
                    break;
                case 9:
                    isColorMatched = numericValue == lowerLimit;
                    break;
                case 10:
                    isColorMatched = numericValue != lowerLimit;
                    break;
                case 11:
                    isColorMatched = numericValue > lowerLimit;
                    break;
                case 14:
                    double upperLimit = Double.parseDouble(upperLimitText);
                    isColorMatched = numericValue >= lowerLimit && numericValue <= upperLimit;
                    break;
                default:
                    isColorMatched = false;
                    break;
            }
            if (isColorMatched) {
                backgroundColor = rule.getColor();
                return;
            }
        }
        backgroundColor = null;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRemoteFieldFlag(boolean remoteField) {
        this.remoteField = remoteField;
    }

    public String getOrientationValue() {
        return orientation;
    }

    public void setAffectsRemoteFields(boolean affectsRemoteFields) {
        this.affectsRemoteFields = affectsRemoteFields;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setPickEmpsFromGroups(String pickEmpsFromGroups) {
        this.pickEmpsFromGroups = pickEmpsFromGroups;
    }

    public void setAutoCreateEntityField(boolean autoCreateEntityField) {
        this.autoCreateEntityField = autoCreateEntityField;
    }

    public boolean isCaptured() {
        return captured;
    }

    public int getPageId() {
        return pageId;
    }

    public void setDirty(boolean b) {
        this.dirty = b;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasValue() {
        return !isValueEmpty();
    }

    public String getSectionGroupIds() {
        return sectionGroupIds;
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isEditableThroughSpec() {
        return editableThroughSpec;
    }

    public boolean isVisibleThroughSpec() {
        return visibleThroughSpec;
    }

    @Override
    public String toString() {
        // Lists every field, in-memory caches included; fieldSpec and sectionSpec print through
        // their own toString.
        return "FormItem{mViewId=" + viewId + ", mFormItemViewId=" + formItemViewId + ", mSectionGroupViewId=" + sectionGroupViewId + ", mInstanceViewId="
                + instanceViewId + ", mItemType=" + itemType + ", mFieldSpecId=" + fieldSpecId + ", mFieldSpecUniqueId='" + fieldSpecUniqueId + "', mFieldSpec=" + fieldSpec
                + ", mSectionSpecId=" + sectionSpecId + ", mSectionSpec=" + sectionSpec + ", mGroupSpecId=" + groupSpecId + ", mGroupSpec=" + groupSpec
                + ", mPageSpecId=" + pageSpecId + ", mPageSpec=" + pageSpec + ", mLocalValue='" + localValue + "', mRemoteValue='" + remoteValue
                + "', mDisplayValue='" + displayValue + "', mProposedMediaPath='" + proposedMediaPath + "', mMimeType='" + mimeType
                + "', mOrientation='" + orientation + "', mCaptured=" + captured + ", mPageId=" + pageId + ", mSectionGroupIds='" + sectionGroupIds
                + "', mSectionInstanceId=" + sectionInstanceId + ", mExpanded=" + expanded + ", mEditableThroughSpec=" + editableThroughSpec
                + ", mVisibleThroughSpec=" + visibleThroughSpec + ", mMandatoryThroughSpec=" + mandatoryThroughSpec + ", mHasDependencyCriteria=" + hasDependencyCriteria
                + ", mDependencyType=" + dependencyType + ", mVisibleThroughDependency=" + visibleThroughDependency + ", mEditableThroughDependency=" + editableThroughDependency
                + ", mMandatoryThroughDependency=" + mandatoryThroughDependency + ", mSelector='" + selector + "', mType=" + type
                + ", mCanPickFromGallery=" + canPickFromGallery + ", mPhoneNumberVerified=" + phoneNumberVerified + ", mHasDirectBackgroundColorCriteria="
                + hasDirectBackgroundColorCriteria + ", mHasIndirectBackgroundColorCriteria=" + hasIndirectBackgroundColorCriteria + ", mBackgroundColorSelector='" + backgroundColorSelector
                + "', mBackgroundColor='" + backgroundColor + "', mValueWhenBackgroundColorWasEvaluated='" + valueWhenBackgroundColorWasEvaluated + "', mRemoteField="
                + remoteField + ", mAffectsRemoteFields=" + affectsRemoteFields + ", mDisplayOrder=" + displayOrder + ", mError='" + error + "', mDirty=" + dirty
                + ", mFieldsUsedInFormula=" + fieldsUsedInFormula + ", mLabelFontSpecId=" + labelFontSpecId + ", mFieldFontSpecId=" + fieldFontSpecId
                + ", pickEmpsFromGroups=" + pickEmpsFromGroups + "}";
    }

    public boolean isMandatoryThroughSpec() {
        return mandatoryThroughSpec;
    }

    public boolean hasDependencyCriteria() {
        return hasDependencyCriteria;
    }

    public Integer getDependencyType() {
        return dependencyType;
    }

    public boolean isVisibleThroughDependency() {
        return visibleThroughDependency;
    }

    public boolean isEditableThroughDependency() {
        return editableThroughDependency;
    }

    public boolean isMandatoryThroughDependency() {
        return mandatoryThroughDependency;
    }

}
