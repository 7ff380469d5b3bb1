/*
 * Reads and writes rows of the entities table and the entity_fields rows joined to it, through one
 * shared instance whose helper stores are captured on the first getInstance call. Much of the work
 * is assembling SQL text: buildWhereClause turns filter criteria into a SELECT of matching
 * local_entity_id values, which buildFilterQuery nests into a list selection and isFilteredOut
 * tests against a single entity. createGroupView builds an entity_group_view that getEntityGroups,
 * getEntityGroupIds and getGroupValues then read. Visibility is opt-in per spec: list queries add
 * visible = 'true' only when hasVisibleInSpec finds at least one visible row. Flags such as
 * visible, deleted and favorite are stored as the text 'true' or 'false'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FilterCriterion;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.GroupValues;
import in.dorsanex.effortplus.model.SectionGroup;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * EntityStore is the Data Access Layer for the 'entities' table of the app's
 * database.
 */
public class EntityStore {

    private Context context;
    /**
     * The single shared instance. The static store fields below are filled in the same getInstance
     * call that creates it, so they stay null until getInstance has run once.
     */
    private static EntityStore instance;
    /**
     * Refers to the same object as instance. Other methods call selfInstance, so they depend on
     * getInstance having been called first.
     */
    private static EntityStore selfInstance;
    /**
     * Lookup store for field values. buildWhereClause uses it to turn a criterion's text into a
     * value id for field type 5.
     */
    private static FieldValueSpecStore fieldValueSpecStore;
    /**
     * Gives the field type for each criterion in buildWhereClause and the group label in
     * getGroupValues.
     */
    private static EntityFieldSpecStore fieldSpecStore;
    private static CustomerRepository customerRepository;
    private static EmployeeRepository employeeRepository;

    /**
     * Private, so objects are only created through getInstance. The Context it holds serves every
     * cache and ContentResolver lookup.
     */
    private EntityStore(Context c) {
        this.context = c;
    }

    /**
     * Lazily creates the singleton under the class lock. Every later call returns the first object
     * and ignores the Context passed in.
     */
    public static synchronized EntityStore getInstance(Context c) {
        if (instance == null) {
            instance = new EntityStore(c);
            fieldSpecStore = EntityFieldSpecStore.getInstance(c);
            fieldValueSpecStore = FieldValueSpecStore.getInstance(c);
            customerRepository = CustomerRepository.getInstance(c);
            employeeRepository = EmployeeRepository.getInstance(c);
            // instance is already set at this point, so this nested call skips the if block and
            // returns the same object. The method is synchronized, and Java locks are reentrant,
            // so the nested call does not deadlock.
            selfInstance = EntityStore.getInstance(c);
        }
        return instance;
    }

    /**
     * Scans the visible ids of the spec one by one, comparing each with AppUtils.areEqual. Returns
     * false when the spec has no rows, because getVisibleIdsBySpec returns null in that case.
     */
    public boolean containsEntity(long entitySpecId, long entityId) {
        boolean result = false;
        List<Long> list = getVisibleIdsBySpec(entitySpecId);
        if (null != list && list.size() > 0) {
            for (Long l : list) {
                if (AppUtils.areEqual(l, entityId))
                    return true;
            }
        }
        return result;
    }

    /**
     * Queries the list content URI for list_identifier values, sorted by list_identifier. The
     * selection must contain exactly one ? placeholder, which is bound to localSpecId.
     */
    public FilterResult getListIdentifiers(String where, Long localSpecId) {

        FilterResult result = new FilterResult();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        ArrayList<String> list = null;
        try {
            cursor = contentResolver.query(EffortProvider.ListUris.CONTENT_URI,
                    new String[]{"list_identifier", "_id"}, where, new String[]{localSpecId + ""}, "list_identifier");

            // The list is created only when rows exist. With an empty cursor the loop does not
            // run, and the result carries a null list instead of an empty one.
            if (cursor.getCount() > 0)
                list = new ArrayList<String>();

            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            if (null != cursor)
                cursor.close();
            // Done in finally, so the selection string is recorded together with the identifiers,
            // or with null.
            result.setListIdentifiers(list);
            result.setSelection(where);

        }
        return result;

    }

    /**
     * The result starts with the bare spec id. It is only a valid condition when appended after a
     * comparison such as "entity_spec_id = ". Example: spec 42, group "A'B" and one criterion give
     * "42 AND list_identifier LIKE '%A''B%' AND _id IN (SELECT DISTINCT e0.local_entity_id FROM
     * ...)".
     */
    public String buildFilterQuery(ArrayList<? extends FilterCriterion> criteriaList, String groupViewName, long localSpecId) {
        // No args list is passed here, so every value is written into the SQL text as a literal
        // instead of a ? placeholder.
        String whereClause = buildWhereClause(criteriaList, "", null);

        return (localSpecId + ""
                + (TextUtils.isEmpty(groupViewName) ? "" : (" AND list_identifier LIKE '%" + groupViewName.replace("'", "''") + "%'"))
                + (TextUtils.isEmpty(whereClause) ? "" : (" AND _id IN (" + whereClause + ")"))
        );
    }


    /**
     * Each criterion gets its own alias of entity_fields (e0, e1, ...). Each later alias is joined
     * on local_entity_id = e0.local_entity_id, and the per-criterion conditions are ANDed
     * together. So an entity matches only when it has a field row satisfying every criterion. Two
     * criteria give "SELECT DISTINCT e0.local_entity_id FROM entity_fields e0 JOIN entity_fields
     * e1 ON e1.local_entity_id = e0.local_entity_id WHERE (...) AND (...)". A null list returns
     * "".
     */
    public String buildWhereClause(ArrayList<? extends FilterCriterion> criteriaList, String specSelector, List<String> args) {

        StringBuilder where = new StringBuilder();
        StringBuilder result = new StringBuilder();
        String entityLabel = "";
        if (null != criteriaList) {
            FilterCriterion criteria;
            List<String> clauseList = new ArrayList<String>();
            for (int i = 0; i < criteriaList.size(); i++) {
                criteria = criteriaList.get(i);

                // The alias is taken from the loop index, so e0 is always the first criterion,
                // even when that criterion's clause is later skipped.
                entityLabel = "e" + i;

                if (i == 0) where.append("entity_fields " + entityLabel);
                else
                    where.append(" JOIN entity_fields " + entityLabel
                            + " ON " + entityLabel + ".local_entity_id = e0.local_entity_id");

                where.append(" ");

                StringBuilder clause = new StringBuilder();

                // The field type picks one of four ways to build the clause: 7, 15 and 14 compare
                // local_value with a translated id; every other type compares remote_value.
                int fieldType = fieldSpecStore.getFieldType(criteria.getFieldSpecId());

                // For type 7, the criterion value is read as a remote id and mapped to a local id
                // through customerRepository. A value that is empty, not numeric or unknown skips
                // the criterion.
                if (fieldType == 7) {

                    if (TextUtils.isEmpty(criteria.getValue())) continue;

                    Long userId = null;

                    try {
                        userId = customerRepository.getLocalIdByRemoteId(Long.valueOf(criteria.getValue()));
                    } catch (NumberFormatException e) {

                    }

                    if (null == userId) continue;

                    clause.append("(");

                    clause.append(entityLabel + ".");
                    clause.append("field_spec_id = " + criteria.getFieldSpecId());
                    clause.append(" AND ");

                    clause.append(entityLabel + ".");
                    clause.append("local_value");

                    // Operator codes used throughout: 0 is =, 1 is !=, 2 >, 3 <, 4 >=, 5 <=, 10
                    // IN, 11 NOT IN. Any other code appends no operator.
                    if (criteria.getOperator() == 0)
                        clause.append(" = ");
                    else if (criteria.getOperator() == 1)
                        clause.append(" != ");
                    else if (criteria.getOperator() == 2)
                        clause.append(" > ");
                    else if (criteria.getOperator() == 3)
                        clause.append(" < ");
                    else if (criteria.getOperator() == 4)
                        clause.append(" >= ");
                    else if (criteria.getOperator() == 5)
                        clause.append(" <= ");
                    else if (criteria.getOperator() == 10) {
                        clause.append(" IN ");
                    } else if (criteria.getOperator() == 11) {
                        clause.append(" NOT IN ");
                    }


                    // IN and NOT IN need a parenthesised list, so the single id is wrapped.
                    // Example: operator 10 and local id 17 give "(e0.field_spec_id = 9 AND
                    // e0.local_value IN ('17'))".
                    if (criteria.getOperator() == 10 || criteria.getOperator() == 11)
                        clause.append("('" + userId + "')");
                    else
                        clause.append("'" + userId + "'");
                    clause.append(")");

                } else if (fieldType == 15) {
                    if (TextUtils.isEmpty(criteria.getValue())) continue;

                    Long userId = null;

                    try {
                        userId = employeeRepository.getRowIdByEmpId(Long.valueOf(criteria.getValue()));
                    } catch (NumberFormatException e) {

                    }

                    if (null == userId) continue;
                    clause.append("(");

                    clause.append(entityLabel + ".");
                    clause.append("field_spec_id = " + criteria.getFieldSpecId());
                    clause.append(" AND ");

                    clause.append(entityLabel + ".");
                    clause.append("local_value");

                    if (criteria.getOperator() == 0)
                        clause.append(" = ");
                    else if (criteria.getOperator() == 1)
                        clause.append(" != ");
                    else if (criteria.getOperator() == 2)
                        clause.append(" > ");
                    else if (criteria.getOperator() == 3)
                        clause.append(" < ");
                    else if (criteria.getOperator() == 4)
                        clause.append(" >= ");
                    else if (criteria.getOperator() == 5)
                        clause.append(" <= ");
                    else if (criteria.getOperator() == 10) {
                        clause.append(" IN ");
                    } else if (criteria.getOperator() == 11) {
                        clause.append(" NOT IN ");
                    }


                    if (criteria.getOperator() == 10 || criteria.getOperator() == 11)
                        clause.append("('" + userId + "')");
                    else
                        clause.append("'" + userId + "'");
                    clause.append(")");
                } else if (fieldType == 14) {
                    if (TextUtils.isEmpty(criteria.getValue())) {
                        continue;
                    }
                    String listId = null;
                    try {
                        listId = selfInstance.toLocalIds(criteria.getValue());
                    } catch (NumberFormatException e) {

                    }

                    if (null == listId) continue;

                    clause.append("(");

                    clause.append(entityLabel + ".");
                    clause.append("field_spec_id = " + criteria.getFieldSpecId());
                    clause.append(" AND ");

                    clause.append(entityLabel + ".");
                    clause.append("local_value");

                    if (criteria.getOperator() == 0)
                        clause.append(" = ");
                    else if (criteria.getOperator() == 1)
                        clause.append(" != ");
                    else if (criteria.getOperator() == 2)
                        clause.append(" > ");
                    else if (criteria.getOperator() == 3)
                        clause.append(" < ");
                    else if (criteria.getOperator() == 4)
                        clause.append(" >= ");
                    else if (criteria.getOperator() == 5)
                        clause.append(" <= ");
                    else if (criteria.getOperator() == 10)
                        clause.append(" IN ");
                    else if (criteria.getOperator() == 11)
                        clause.append(" NOT IN ");

                    // The local id list is always wrapped in parentheses, so this branch produces
                    // valid SQL only with IN or NOT IN. For example "(e0.field_spec_id = 9 AND
                    // e0.local_value IN (3,8))".
                    clause.append("(" + listId + ")");

                    clause.append(")");
                } else {
                    // A selector containing "_" marks a section field. The part before the first
                    // underscore names the field_specs row whose type_extra gives the section's
                    // entity spec. Example: selector "sec_2" looks up selector 'sec'.
                    if (null != criteria.getSelector() && criteria.getSelector().contains("_")) {

                        clause.append("(");

                        clause.append(entityLabel + ".");
                        clause.append("local_entity_id");


                        // Only membership is supported here: operators 0 and 10 become IN, 1 and
                        // 11 become NOT IN, and other codes add no operator.
                        if (criteria.getOperator() == 0 || criteria.getOperator() == 10) {
                            clause.append(" IN ");
                        } else if (criteria.getOperator() == 1 || criteria.getOperator() == 11) {
                            clause.append(" NOT IN ");
                        }
                        clause.append(" (SELECT local_value FROM entity_section_fields WHERE entity_spec_id = ");
                        clause.append("(SELECT type_extra FROM field_specs WHERE form_spec_id = " + criteria.getFormSpecId()
                                + " AND selector = '" + criteria.getSelector().split("_")[0] + "')");

                        // The entity filter uses the criterion's own local entity id and section
                        // field spec, both written directly into the subquery.
                        clause.append(" AND local_entity_id = " + criteria.getLocalEntityId());

                        clause.append(" AND section_field_spec_id = " + criteria.getValue());

                        clause.append("))");

                    } else {

                        clause.append("(");
                        clause.append(entityLabel + ".");
                        clause.append("field_spec_id = " + criteria.getFieldSpecId());
                        // Operators 2 to 5 are ordering comparisons. They cast remote_value to a
                        // number, so that "10" > "9" holds, which a plain text comparison would
                        // get wrong.
                        if (criteria.getOperator() != 0 && criteria.getOperator() != 1 && criteria.getOperator() != 10 && criteria.getOperator() != 11) {
                            clause.append(" AND ");
                            clause.append("CAST(");
                            clause.append(entityLabel + ".");
                            clause.append("remote_value");
                            clause.append(" as decimal )");

                            if (criteria.getOperator() == 2)
                                clause.append(" > ");
                            else if (criteria.getOperator() == 3)
                                clause.append(" < ");
                            else if (criteria.getOperator() == 4)
                                clause.append(" >= ");
                            else if (criteria.getOperator() == 5)
                                clause.append(" <= ");


                            // Example: operator 2 with value "10" gives "(e0.field_spec_id = 9 AND
                            // CAST(e0.remote_value as decimal ) > ('10'))". Single quotes in the
                            // value are doubled.
                            clause.append("('");

                            String value = "";
                            // Type 5 compares against the id that findIdByValue returns for the
                            // text. Type 4 maps yes and no, in any case, to the stored 'true' and
                            // 'false'.
                            if (fieldType == 5) {
                                value = "" + fieldValueSpecStore.findIdByValue(criteria.getFieldSpecId(), criteria.getValue());
                            } else if (fieldType == 4) {
                                if (null != criteria.getValue() && criteria.getValue().equalsIgnoreCase("yes")) {
                                    value = "true";
                                } else if (null != criteria.getValue() && criteria.getValue().equalsIgnoreCase("no")) {
                                    value = "false";
                                } else {
                                    value = criteria.getValue();
                                }
                            } else {
                                value = criteria.getValue();
                            }
                            clause.append(null == value ? null : value.replace("'", "''"));
                            clause.append("'))");
                        } else {
                            // Equality and membership comparisons are case-insensitive because
                            // both sides are wrapped in UPPER.
                            clause.append(" AND ");
                            clause.append("UPPER(");
                            clause.append(entityLabel + ".");
                            clause.append("remote_value");
                            clause.append(")");

                            if (criteria.getOperator() == 0)
                                clause.append(" = ");
                            else if (criteria.getOperator() == 1)
                                clause.append(" != ");
                            else if (criteria.getOperator() == 2)
                                clause.append(" > ");
                            else if (criteria.getOperator() == 3)
                                clause.append(" < ");
                            else if (criteria.getOperator() == 4)
                                clause.append(" >= ");
                            else if (criteria.getOperator() == 5)
                                clause.append(" <= ");
                            else if (criteria.getOperator() == 10) {
                                clause.append(" IN ");
                            } else if (criteria.getOperator() == 11) {
                                clause.append(" NOT IN ");
                            }

                            // When the caller supplies an args list, the value becomes a ?
                            // placeholder and is appended to args in clause order. Otherwise it is
                            // written inline as a quoted literal.
                            clause.append((null != args ? "(UPPER(?)" : "(UPPER('"));

                            String value = "";
                            if (fieldType == 5) {
                                value = "" + fieldValueSpecStore.findIdByValue(criteria.getFieldSpecId(), criteria.getValue());
                                if (null != args) {
                                    if (!TextUtils.isEmpty(value)) {
                                        args.add(value);
                                    } else {
                                        // An empty value is bound as the text "NULL", which is not
                                        // SQL NULL. It matches only a stored remote_value of that
                                        // text.
                                        args.add("NULL");
                                    }
                                }
                            } else if (fieldType == 4) {
                                if (null != criteria.getValue() && criteria.getValue().equalsIgnoreCase("yes")) {
                                    value = "true";
                                } else if (null != criteria.getValue() && criteria.getValue().equalsIgnoreCase("no")) {
                                    value = "false";
                                } else {
                                    value = criteria.getValue();
                                }
                                if (null != args) {
                                    if (!TextUtils.isEmpty(value)) {
                                        args.add(value);
                                    } else {
                                        args.add("NULL");
                                    }
                                }
                            } else {
                                value = criteria.getValue();
                                if (null != args) {
                                    if (!TextUtils.isEmpty(criteria.getValue())) {
                                        args.add(criteria.getValue());
                                    } else {
                                        args.add("NULL");
                                    }
                                    // Clearing value keeps the raw text out of the SQL string once
                                    // it has been queued as an argument.
                                    value = null;
                                }
                            }
                            if (null != args) {
                                // Example with args: operator 0 and value "abc" give
                                // "(e0.field_spec_id = 9 AND UPPER(e0.remote_value) =
                                // (UPPER(?)))", and "abc" is added to args.
                                clause.append("))");
                            } else {
                                clause.append(null == value ? null : value.replace("'", "''"));
                                clause.append("')))");
                            }
                        }
                    }
                }


                // Skipped criteria leave an empty clause and add nothing to the WHERE part.
                if (!TextUtils.isEmpty(clause.toString())) {
                    clauseList.add(clause.toString());
                }

            }

            // The result is emitted even when no clause survived. In that case it has no WHERE and
            // selects every entity found in the joined aliases.
            result.append("SELECT DISTINCT e0.local_entity_id FROM ");
            result.append(where);
            if (!clauseList.isEmpty()) {
                result.append(" WHERE ");
                result.append(TextUtils.join(" AND ", clauseList));
            }

        }
        return result.toString();
    }

    /**
     * Despite the name, returns the remote ids of the given comma-separated local ids, joined by
     * commas. Blank parts are skipped. A local id with no row appears as the text "null", because
     * findRemoteId returns null and string concatenation renders it that way. Example: " 3, ,5"
     * gives "r3,r5".
     */
    public String formatEntityNames(SQLiteDatabase db, String entityLocalIds) {
        String entityNames = null;

        if (!TextUtils.isEmpty(entityLocalIds) && null != entityLocalIds) {
            String[] split = entityLocalIds.split(",");


            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].trim();
                if (TextUtils.isEmpty(split[i])) continue;
                data.add(selfInstance.findRemoteId(Long.parseLong(split[i]), db) + "");

            }
            entityNames = TextUtils.join(",", data);
        }

        return entityNames;
    }

    /**
     * Produces display text for a stored field value. Types 7, 15 and 14 resolve names from
     * remoteValue when it is not empty. The other types format localValue: 3 as a locale date, 4
     * as Yes/No, 5 through the field value store, 11 as a locale time, 31 through TerritoryDao. 12
     * and 13 yield fixed labels. An empty localValue is returned unchanged.
     */
    public static String formatValue(Context context, String remoteValue, String localValue, int fieldType) {
        String formattedValue;

        if (fieldType == 7 && !TextUtils.isEmpty(remoteValue)) {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            // When remoteValue is the literal text "null", the name comes from localValue through
            // getCustomerNameByRemoteId. Otherwise it comes from remoteValue through
            // getCustomerNameById.
            if (null == remoteValue || remoteValue.equalsIgnoreCase("null"))
                formattedValue = customerRepository.getCustomerNameByRemoteId(Long.parseLong(localValue));
            else
                formattedValue = customerRepository.getCustomerNameById(Long.parseLong(remoteValue));
        }
        // employee
        else if (fieldType == 15 && !TextUtils.isEmpty(remoteValue)) {
            EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
            if (null == remoteValue || remoteValue.equalsIgnoreCase("null"))
                formattedValue = employeeRepository.getFirstNameByEmpId(Long.parseLong(localValue));
            else
                formattedValue = employeeRepository.getFullNameByRowId(Long.parseLong(remoteValue));
        } else if (fieldType == 14 && !TextUtils.isEmpty(remoteValue)) {
            formattedValue = getInstance(context).getListIdentifier(Long.parseLong(remoteValue));
        } else if (!TextUtils.isEmpty(localValue)) {
            switch (fieldType) {
                case 3:

                    DateFormat dateFormat = AppUtils.getDateFormat(context);
                    Date d = AppUtils.parseDate(localValue);
                    formattedValue = dateFormat.format(d);
                    break;
                case 4:
                    boolean b = Boolean.parseBoolean(localValue);
                    formattedValue = b ? "Yes" : "No";
                    break;
                case 5:
                    formattedValue = FieldValueSpecStore.getInstance(context).getValue(Long.parseLong(localValue));
                    break;
                case 11:
                    // Expects "HH:mm" or longer text. Example: "09:30" gives hour 9 from
                    // characters 0-1 and minute 30 from characters 3-4, skipping the separator.
                    int hour = Integer.parseInt(localValue.substring(0, 2));//Get hour
                    int minute = Integer.parseInt(localValue.substring(3, 5));
                    DateFormat f = AppUtils.getTimeFormat(context);
                    Date time = AppUtils.buildTime(hour, minute);
                    formattedValue = f.format(time);
                    break;
                case 12:
                    formattedValue = "Image";
                    break;
                case 13:
                    formattedValue = "Signature";
                    break;
                case 31:
                    formattedValue = TerritoryDao.getInstance(context).getNameById(Long.valueOf(localValue));
                    break;

                default:
                    formattedValue = localValue;
                    break;
            }
        } else {
            formattedValue = localValue;
        }

        return formattedValue;
    }


    /**
     * Collects ids of entities that have a type-15 field of the given spec whose remote_value
     * equals, or with not set differs from, the id passed as entityFieldSpecId. Returns the ids
     * joined by commas, or "" when none match.
     */
    public String findEntityIdsByRemoteValue(long entitySpecId, long entityFieldSpecId, boolean not) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        ArrayList<String> list = new ArrayList<String>();

        Cursor c = null;
        String operator = " = ";
        if (not) operator = " != ";
        try {
            c = db.rawQuery("SELECT e._id FROM entities e "
                            + " JOIN entity_fields ef "
                            + " ON e._id =  ef.local_entity_id"
                            + " JOIN entity_field_specs efs "
                            + " ON  efs._id =  ef.field_spec_id"
                            + " AND  efs.entity_spec_id = " + entitySpecId
                            + " AND  efs.type = 15"
                            + " WHERE  ef.remote_value" + operator + entityFieldSpecId
                    , null);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }


        return TextUtils.join(",", list);
    }

    /**
     * Maps a comma list of remote ids to a comma list of local ids. The order follows the query,
     * not the input. Returns null for empty input, input rejected by the pattern, or no matching
     * rows.
     */
    public String toLocalIds(String remoteIds) {

        String localIds = null;
        if (TextUtils.isEmpty(remoteIds)) return localIds;

        // The input is put straight into the IN list, so the pattern rejects any text that
        // contains characters outside its class.
        if (!Pattern.matches("[]\\d,]+", remoteIds)) return localIds;

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        List<String> list = null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id FROM entities WHERE remote_id IN "
                            + " ( " + remoteIds + " ) "
                    , null);

            if (c.getCount() > 0)
                list = new ArrayList<String>(c.getCount());

            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        if (null != list) {
            localIds = TextUtils.join(",", list);
        }
        return localIds;

    }


    /**
     * Finds entities that have any of the fields listed by the stock repository for fieldSpecId
     * with a numeric remote_value above zero when greater is set, otherwise equal to zero. Ids are
     * returned comma-joined, or "" when none match.
     */
    public String findEntityIdsByFieldSpec(boolean greater, Long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        ArrayList<String> list = new ArrayList<String>();

        StockFilterRepository stockStore = StockFilterRepository.getInstance(context);

        Cursor c = null;
        String operator = " = ";
        if (greater) operator = " > ";
        try {
            c = db.rawQuery("SELECT e._id FROM entities e "
                            + " JOIN entity_fields ef "
                            + " ON e._id =  ef.local_entity_id"
                            + " WHERE  ef.field_spec_id IN (" + stockStore.getSpecIdsForEntity(fieldSpecId) + ")"
                            + " AND CAST (ef.remote_value as REAL )" + operator + "0"

                    , null);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }


        return TextUtils.join(",", list);
    }

    /**
     * groupValues is a group key such as "12-34" and groupIds the matching view column names such
     * as "7,8". Together they give "SELECT _id FROM entity_group_view WHERE \"7\" = ? AND \"8\" =
     * ?" with args 12 and 34. The key needs at least as many parts as there are column names.
     */
    public ArrayList<String> getEntityGroupIds(String groupValues, String groupIds) {

        // Reads the view through getCacheAlternate, the same handle createGroupView uses to build
        // it.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ArrayList<String> list = new ArrayList<String>();

        String[] groupFormArray = groupValues.split("-");

        String[] groupIdsArray = groupIds.split(",");

        String whereClause = "SELECT _id FROM entity_group_view WHERE ";
        String[] selectionArgs = new String[groupIdsArray.length];

        for (int i = 0; i < groupIdsArray.length; i++) {
            whereClause = whereClause + "\"" + groupIdsArray[i] + "\" = ?";
            selectionArgs[i] = groupFormArray[i];

            if (i != (groupIdsArray.length - 1)) {
                whereClause = whereClause + " AND ";
            }
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(whereClause, selectionArgs);

            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }

        } finally {
            if (null != cursor)
                cursor.close();

        }
        return list;

    }


    /**
     * entityLocalIds must already be a comma list of numbers. It is inserted into the IN clause as
     * is. Returns null, not an empty list, when no row matches.
     */
    public List<Long> getRemoteIdsByLocalIds(DatabaseWrapper db, String entityLocalIds) {
        List<Long> list = null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT remote_id FROM entities WHERE _id IN("
                            + entityLocalIds
                            + ")"
                    , null);

            if (c.getCount() > 0) list = new ArrayList<Long>(c.getCount());
            while (c.moveToNext()) {
                list.add(c.getLong(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Resets the flag to the text 'false', but only on rows where it was ever set. Rows with NULL
     * stay NULL, and getCustomerListFilterChecked returns null for them.
     */
    public synchronized void clearCustomerListFilter() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("customer_list_filter_checked", String.valueOf(false));
        db.update("entities", values, "customer_list_filter_checked IS NOT NULL ", null);
    }


    public synchronized void saveEntity(EntityRecord entity) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        saveEntity(entity, db);

    }

    /**
     * Tries an insert that ignores conflicts first. If that does not produce a new row, it updates
     * the existing row found by local id, or failing that by remote id. Otherwise the entity is
     * silently not saved.
     */
    public synchronized void saveEntity(EntityRecord entity, DatabaseWrapper db) {
        Date now = new Date();
        entity.setLocalCreationTime(now);
        Date createdTime = entity.getCreatedTime();
        // Must run before lastModifiedTime is overwritten with now, so that a missing created time
        // takes the incoming modification time.
        if (null == createdTime)
            entity.setCreatedTime(entity.getLastModifiedTime());
        entity.setLastModifiedTime(now);

        long insertId = db.insertWithConflict("entities", null, entity.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);


        // Counts as a fresh insert only when the row id is valid and, if the entity already had a
        // local id, equals it.
        if (-1 != insertId && (null == entity.getLocalId() || AppUtils.areEqual(entity.getLocalId(), insertId))) {
            // Inserted successfully
        }
        // Insert has failed, -1 has been returned.
        else if (null != entity.getLocalId() && existsLocalId(entity.getLocalId(), db)) {
            // local ID exists. Update instead..

            entity.setLastModifiedTime(new Date());
            // Keeps the creation time already stored for the row, so an update does not overwrite
            // it with the now set above.
            entity.setLocalCreationTime(getLocalCreationTime(entity.getLocalId()));
            if (null == entity.getCreatedTime()) {
                entity.setCreatedTime(entity.getLastModifiedTime());
            }
            // toContentValues is recomputed here so the update carries the corrected timestamps,
            // not the ones used for the failed insert.
            db.update("entities", entity.toContentValues(null),
                    "_id = " + entity.getLocalId(), null);
        } else if (null != entity.getRemoteId()
                && existsRemoteId(entity.getRemoteId(), db)) {
            // remote ID exists. Update instead..

            entity.setLastModifiedTime(new Date());
            // Here the stored creation time is read by remote id, matching the row that the
            // update's where clause targets.
            entity.setLocalCreationTime(getCreationTimeByRemoteId(entity.getRemoteId()));
            if (null == entity.getCreatedTime()) {
                entity.setCreatedTime(entity.getLastModifiedTime());
            }
            db.update("entities", entity.toContentValues(null),
                    "remote_id = " + entity.getRemoteId(),
                    null);
        } else {
            // Insert has failed, but neither localID nor remoteID exists.
        }

    }

    public synchronized void setSelectedTag(Long remoteId, boolean checked) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("selected_tag", String.valueOf(checked));
        // The flag is written as the text "true" or "false" on the row with this remote id. An
        // unknown id changes nothing.
        db.update("entities", values, "remote_id = " + remoteId, null);
    }

    /**
     * Rebuilds entity_group_view with one pair of columns per field spec id. Column "7" holds the
     * local_value, a referenced entity id, and column "7_name" holds that entity's
     * list_identifier. Rows are entities that are not deleted, filtered to visible ones when the
     * spec has any. Any exception is caught and ignored, so callers get no sign of failure.
     */
    public void createGroupView(String fieldSpecIds, long currentSpecId) {
        try {
            boolean hasVisible = selfInstance.hasVisibleInSpec(currentSpecId);
            String where = "";
            if (hasVisible) {
                where = " AND ( e.visible = 'true')";
            }

            DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

            String[] fields = fieldSpecIds.split(",");

            // Dropped first because SQLite cannot alter a view in place. If the CREATE below
            // fails, no view is left.
            db.execSql("DROP VIEW IF EXISTS entity_group_view");

            String query = "CREATE VIEW entity_group_view";

            query = query + " AS SELECT f.local_entity_id AS _id ";

            StringBuilder orderBy = new StringBuilder();
            orderBy.append(" ORDER BY ");

            for (int i = 0; i < fields.length; i++) {

                String field = "'" + fields[i] + "'";
                String fieldValue = "'" + fields[i] + "_name" + "'";

                // GROUP_CONCAT with a CASE pivots each entity's field rows into one row. Each
                // field spec id fills only its own column, so with one value per field the column
                // holds that value alone.
                query = query + ", GROUP_CONCAT(CASE field_spec_id"
                        + " WHEN " + fields[i] + " THEN local_value"
                        + " ELSE NULL END) AS " + field;

                query = query + ",GROUP_CONCAT(CASE field_spec_id"
                        + " WHEN " + fields[i] + " THEN (SELECT ge.list_identifier FROM entities"
                        + " ge WHERE ge._id = local_value"
                        + ") ELSE NULL END) AS " + fieldValue;


                // Sorting is by the resolved names in field order, then by the entity's own
                // list_identifier. Example: fields "7,8" sort by 7_name, then 8_name, then
                // list_identifier.
                orderBy.append("UPPER(");
                orderBy.append(fieldValue);
                orderBy.append("), ");

            }

            query = query + ", e.list_identifier " +
                    " FROM entity_fields f" +
                    " JOIN entities e" +
                    " ON e._id = f.local_entity_id" +
                    " WHERE field_spec_id IN (" +
                    fieldSpecIds + ")" + " AND e.deleted = 'false' " + where +
                    " GROUP BY f.local_entity_id";
            orderBy.append("UPPER(");
            orderBy.append("e.list_identifier");
            orderBy.append(")");

            query = query + orderBy.toString();

            db.execSql(query);
        } catch (Exception e) {

        }
    }

    /**
     * Rows in the list become visible and every other row in the table becomes invisible, across
     * all specs. Empty or null input does nothing, so it never hides everything.
     */
    public synchronized void setVisibleRemoteIds(List<Long> remoteIds) {
        if (null == remoteIds || remoteIds.isEmpty()) return;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        String criteria = "(" + TextUtils.join(",", remoteIds) + ")";

        db.execSql("UPDATE entities SET visible = 'true' WHERE remote_id IN " + criteria);

        db.execSql("UPDATE entities SET visible = 'false' WHERE remote_id NOT IN " + criteria);
    }

    public synchronized void setDeletedRemoteIds(List<Long> remoteIds, boolean deleted) {

        if (null == remoteIds || remoteIds.size() == 0) return;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        // deleted is written as the text "true" or "false", the form the queries compare against.
        db.execSql("UPDATE entities SET deleted = '" + deleted + "' WHERE remote_id IN ("
                + TextUtils.join(",", remoteIds) + ")");
    }

    /**
     * Unlike setVisibleRemoteIds, this only hides the listed rows and leaves all others as they
     * are.
     */
    public synchronized void setInvisibleRemoteIds(List<Long> remoteIds) {
        if (null == remoteIds || remoteIds.isEmpty()) return;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        String criteria = "(" + TextUtils.join(",", remoteIds) + ")";

        db.execSql("UPDATE entities SET visible = 'false' WHERE remote_id IN " + criteria);
    }

    public boolean exists(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return existsLocalId(id, db);
    }

    /**
     * COUNT always returns exactly one row, so reading the first row without checking moveToNext
     * is sound here.
     */
    public boolean existsLocalId(long localId, DatabaseWrapper db) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM entities WHERE _id = "
                            + localId
                    , null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            exists = count > 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return exists;
    }

    public boolean existsRemoteId(long remoteId, DatabaseWrapper db) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM entities WHERE remote_id = "
                            + remoteId
                    , null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            exists = count > 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * This check drives the opt-in visibility rule. A spec where no row is flagged visible is
     * treated as having no visibility filter at all.
     */
    public boolean hasVisibleEntities(Long entitySpecId, DatabaseWrapper db) {
        boolean exists = false;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM entities WHERE entity_spec_id = "
                            + entitySpecId
                            + " AND visible = 'true'"
                    , null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            exists = count > 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return exists;
    }

    public boolean existsInSpec(Long entitySpecId, Long entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS COUNT  FROM entities WHERE _id = "
                            + entityId + " AND entity_spec_id = "
                            + entitySpecId
                    , null);
            if (cursor.moveToNext()) {
                exists = cursor.getInt(0) > 0;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Requires a row for entityId. moveToNext is not checked, so the read fails when the row is
     * missing.
     */
    public long getEntitySpecId(long entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        long entitySpecId;
        Cursor cursor = null;
        try {
            cursor = db.query("entities", new String[]{"entity_spec_id"},
                    "_id = " + entityId, null, null,
                    null, null);
            cursor.moveToNext();
            entitySpecId = cursor.getLong(0);

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return entitySpecId;
    }

    /**
     * Returns null when no row matches or the remote id column is NULL, letting callers tell a
     * missing mapping from a real id.
     */
    public Long findLocalId(Long remoteId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM entities WHERE remote_id = "
                            + remoteId
                    , null);
            if (cursor.moveToNext() && !cursor.isNull(0))
                return cursor.getLong(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as findRemoteId(DatabaseWrapper, Long), but on a plain SQLiteDatabase.
     * formatEntityNames passes its database through to this one.
     */
    public Long findRemoteId(Long localId, SQLiteDatabase db) {

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM entities WHERE _id = "
                            + localId
                    , null);
            if (cursor.moveToNext() && !cursor.isNull(0))
                return cursor.getLong(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }


    public Long findLocalId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return findLocalId(remoteId, db);
    }

    /** An employee's branch is an entity known by its server id; null when it is not stored. */
    public String getBranchName(Long remoteId) {
        Long localId = findLocalId(remoteId);
        return localId == null ? null : getListIdentifier(localId);
    }

    public Long findRemoteId(DatabaseWrapper db, Long localId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM entities WHERE _id = "
                            + localId
                    , null);
            if (cursor.moveToNext() && !cursor.isNull(0))
                return cursor.getLong(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Splits a group key on "-" and replaces each numeric part with that entity's list_identifier.
     * Example: "12-34" becomes "North-Retail". Every part must parse as a long.
     */
    public String getGroupNames(String groupObjectId) {

        StringBuilder groupNames = new StringBuilder();
        String[] groupIdArray = groupObjectId.split("-");
        for (int i = 0; i < groupIdArray.length; i++) {
            groupNames.append(getListIdentifier(Long.parseLong(groupIdArray[i])));

            if (i != (groupIdArray.length - 1)) {
                groupNames.append("-");
            }
        }
        return groupNames.toString();
    }


    /** List identifiers of comma-separated local entity ids, in the order given. */
    public List<String> getDisplayValues(String localIds) {
        List<String> names = new ArrayList<String>();
        for (String id : localIds.split(",")) {
            // Blank parts are skipped, so "4,,5" yields two entries. An id with no row yields a
            // null entry.
            if (!TextUtils.isEmpty(id.trim())) {
                names.add(getListIdentifier(Long.parseLong(id.trim())));
            }
        }
        return names;
    }

    public String getListIdentifier(long entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String listIdentifier = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entities", new String[]{"list_identifier"},
                    "_id = " + entityId, null, null, null, null);
            // Null when the row is missing, not an exception.
            if (cursor.moveToNext())
                listIdentifier = cursor.getString(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return listIdentifier;
    }

    /** The list identifiers of comma-separated entity ids, joined by ", "; null for no ids. */
    public String getEntityName(String entityIds) {
        if (TextUtils.isEmpty(entityIds)) {
            return null;
        }
        ArrayList<String> names = new ArrayList<String>();
        // Blank parts are not skipped here, so each comma-separated part must be a number.
        for (String id : entityIds.split(",")) {
            names.add(getListIdentifier(Long.parseLong(id.trim())));
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Returns null when the row is missing or the flag was never set. Otherwise
     * Boolean.parseBoolean applies, so only the text "true" in any case gives true.
     */
    public Boolean getCustomerListFilterChecked(Long remoteId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT customer_list_filter_checked FROM entities WHERE remote_id = "
                            + remoteId
                    , null);
            if (c.moveToNext() && !c.isNull(0)) {
                String checked = c.getString(0);
                return Boolean.parseBoolean(checked);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return null;
    }


    public synchronized void setCustomerListFilterChecked(Long id, boolean checked) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("customer_list_filter_checked", String.valueOf(checked));
        db.update("entities", values, "remote_id = " + id, null);
    }

    /**
     * Keeps the ids whose rows exist and are not deleted. Order follows the query, not the input.
     * Null input returns null.
     */
    public List<Long> filterNotDeleted(List<Long> entityIds) {
        Cursor c = null;
        if (null == entityIds)
            return null;

        String entityLocalIds = TextUtils.join(",", entityIds);

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> list = new ArrayList<Long>();

        try {
            c = db.rawQuery("SELECT _id FROM entities WHERE _id IN"
                            + " (" + entityLocalIds + ")"
                            + " AND deleted = 'false'"
                    , null);
            while (c.moveToNext()) {
                list.add(c.getLong(0));
            }

        } finally {

            if (null != c) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns true when the given entity is not matched by the filter query.
     */
    public boolean isFilteredOut(String filterQuery, long localEntityId) {
        // filterQuery is expected to come from buildWhereClause, which always names the first
        // alias e0. That is why the added condition refers to e0.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append(filterQuery);
            // Detects an existing WHERE by upper-casing the whole query, so an extra condition is
            // ANDed on rather than starting a second WHERE.
            if (filterQuery.toUpperCase().contains(" WHERE ")) {
                query.append(" AND e0.");
            } else {
                query.append(" WHERE e0.");
            }
            query.append("local_entity_id");
            query.append(" = ");
            query.append(localEntityId);
            cursor = db.rawQuery(query.toString(), null);
            // Zero rows means the entity failed at least one criterion. The query result rows
            // themselves are never read.
            return cursor.getCount() == 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the stored creation time text and parses it with DateUtils2. Returns null when no row
     * matches.
     */
    public Date getLocalCreationTime(Long localId) {

        Date date = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT local_creation_time FROM entities WHERE _id = "
                            + localId
                    , null);
            if (c.moveToNext()) {
                String val = c.getString(0);
                date = DateUtils2.parseDate(val);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return date;
    }

    public Date getCreationTimeByRemoteId(Long remoteId) {
        Date date = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_creation_time FROM entities WHERE remote_id = "
                            + remoteId
                    , null);
            if (cursor.moveToNext()) {
                String val = cursor.getString(0);
                date = DateUtils2.parseDate(val);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return date;
    }

    /**
     * Loads full records of the spec that findSkeletonSpecId returns, ordered by remote_id.
     * Returns an empty list when that spec id is null.
     */
    public ArrayList<EntityRecord> getCurrentSpecEntities() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        EntitySpecDao entityLoader = EntitySpecDao.getInstance(context);
        ArrayList<EntityRecord> list = new ArrayList<EntityRecord>();


        Long currentEntitySpecId = entityLoader.findSkeletonSpecId();
        if (null != currentEntitySpecId) {

            boolean hasVisible = selfInstance.hasVisibleInSpec(currentEntitySpecId);
            String where = "";
            if (hasVisible) {
                where = " AND (entities.visible = 'true')";
            }

            Cursor cursor = null;
            try {
                cursor = db.query("entities", EffortProvider.EntityColumns.ALL_COLUMNS,
                        "entity_spec_id = " + currentEntitySpecId + where, null, null,
                        null, "remote_id");

                while (cursor.moveToNext()) {
                    EntityRecord dto = new EntityRecord();
                    dto.fillFromCursor(cursor, context);
                    list.add(dto);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    public ArrayList<EntityRecord> getDefaultSpecEntities() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        EntitySpecDao entityLoader = EntitySpecDao.getInstance(context);
        ArrayList<EntityRecord> list = new ArrayList<EntityRecord>();


        // No null check here. A null id makes the condition "entity_spec_id = null", which SQL
        // never treats as true, so the list comes back empty.
        Long currentEntitySpecId = entityLoader.findSystemSpecIdByPurpose(4);

        boolean hasVisible = selfInstance.hasVisibleInSpec(currentEntitySpecId);
        String where = "";
        if (hasVisible) {
            where = " AND (entities.visible = 'true')";
        }

        Cursor cursor = null;
        try {
            cursor = db.query("entities", EffortProvider.EntityColumns.ALL_COLUMNS,
                    "entity_spec_id = " + currentEntitySpecId + where, null, null,
                    null, "remote_id");

            while (cursor.moveToNext()) {
                EntityRecord dto = new EntityRecord();
                dto.fillFromCursor(cursor, context);
                list.add(dto);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    public ArrayList<EntityRecord> getSecondarySpecEntities() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        EntitySpecDao entityLoader = EntitySpecDao.getInstance(context);
        ArrayList<EntityRecord> list = new ArrayList<EntityRecord>();


        Long currentEntitySpecId = entityLoader.findSystemSkeletonSpecId();
        if (null != currentEntitySpecId) {

            boolean hasVisible = selfInstance.hasVisibleInSpec(currentEntitySpecId);
            String where = "";
            if (hasVisible) {
                where = " AND (entities.visible = 'true')";
            }

            Cursor cursor = null;
            try {
                cursor = db.query("entities", EffortProvider.EntityColumns.ALL_COLUMNS,
                        "entity_spec_id = " + currentEntitySpecId + where, null, null,
                        null, "remote_id");

                while (cursor.moveToNext()) {
                    EntityRecord dto = new EntityRecord();
                    dto.fillFromCursor(cursor, context);
                    list.add(dto);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Runs arbitrary SQL text and reads the first column of each row as a long.
     */
    public List<Long> queryIds(String sql) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> list = new ArrayList<Long>();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                list.add(c.getLong(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return list;
    }


    /**
     * Clears favorite only on invisible rows of the spec. When the spec has no visible rows,
     * visibility is not in use and nothing changes.
     */
    public synchronized void unfavoriteNonVisible(long entitySpecId) {

        boolean hasVisible = selfInstance.hasVisibleInSpec(entitySpecId);

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        String where = "";
        if (hasVisible) {
            where = " AND (entities.visible = 'false')";

            db.execSql("UPDATE entities SET favorite = 'false' WHERE entity_spec_id = " + entitySpecId + where);
        }


    }

    public EntityRecord getEntity(Long entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        EntityRecord entity = null;
        try {
            cursor = db.query("entities", EffortProvider.EntityColumns.ALL_COLUMNS,
                    "_id = " + entityId, null,
                    null, null, null);
            if (cursor.moveToNext()) {
                entity = new EntityRecord();
                entity.fillFromCursor(cursor, context);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * Returns all non-deleted rows of the spec regardless of visibility, ordered by
     * list_identifier with case kept. The deleted test appears twice in the where clause, with no
     * effect on the result.
     */
    public List<EntityRecord> getEntitiesBySpec(long entitySpecId) {
        List<EntityRecord> list = new ArrayList<EntityRecord>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("*");

        query.append(" FROM ");
        query.append("entities");

        StringBuilder where = new StringBuilder();

        where.append(" WHERE ");
        where.append("entities.deleted = 'false'");

        where.append(" AND ");
        where.append("entities.entity_spec_id = " + entitySpecId);
        where.append(" AND ");
        where.append("deleted = 'false'");

        StringBuilder orderBy = new StringBuilder();
        orderBy.append(" ORDER BY ");
        orderBy.append("entities.list_identifier");

        query.append(where.toString());

        query.append(orderBy.toString());

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);

            while (cursor.moveToNext()) {
                EntityRecord record = new EntityRecord();
                record.fillFromCursor(cursor, context);

                list.add(record);
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns null, not an empty list, when the spec has no matching rows. containsEntity relies
     * on that null check.
     */
    public List<Long> getVisibleIdsBySpec(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean hasVisible = selfInstance.hasVisibleInSpec(entitySpecId);
        String where = "";
        if (hasVisible) {
            where = " AND (entities.visible = 'true')";
        }
        List<Long> list = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entities", new String[]{"_id"},
                    "entity_spec_id = " + entitySpecId + where, null, null,
                    null, "remote_id");
            if (cursor.getCount() > 0) list = new ArrayList<Long>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(cursor.getLong(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    public List<Long> getNotDeletedIdsBySpec(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean hasVisible = selfInstance.hasVisibleInSpec(entitySpecId);
        String where = "";
        if (hasVisible) {
            where = " AND (entities.visible = 'true')";
        }
        List<Long> list = null;
        Cursor cursor = null;
        try {
            // Here the spec id and deleted flag are bound as arguments, while the visibility
            // condition is appended as text.
            cursor = db.query("entities", new String[]{"_id"},
                    "entity_spec_id = ? AND deleted = ?"
                            + where, new String[]{String.valueOf(entitySpecId), "false"}, null,
                    null, "remote_id");
            if (cursor.getCount() > 0) list = new ArrayList<Long>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(cursor.getLong(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    public boolean hasVisibleInSpec(Long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean result = false;
        result = hasVisibleEntities(entitySpecId, db);

        return result;
    }

    /**
     * The aggregate always returns one row. The value is the externalId values comma-joined, or
     * null when none of the ids match.
     */
    public String getExternalIds(String localIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT group_concat(externalId)FROM entities WHERE _id IN( "
                            + localIds + ")"
                    , null);

            if (c.moveToNext()) {
                String externalIds = c.getString(0);
                return externalIds;
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return null;
    }

    public ArrayList<AnniversaryDto> getAnniversaryTypes() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<AnniversaryDto> list = new ArrayList<AnniversaryDto>();
        Cursor c = null;
        try {
            // Anniversary types are the non-deleted entities of the spec titled 'Anniversary
            // Types'. Only the entity id is filled in each result.
            c = db.rawQuery("SELECT entities._id FROM entities"
                            + " JOIN entity_specs ON entities.entity_spec_id = entity_specs._id"
                            + " WHERE entity_specs.title = 'Anniversary Types'"
                            + " AND entities.deleted= 'false'"
                    , null);

            while (c.moveToNext()) {
                AnniversaryDto dto = new AnniversaryDto();
                dto.setEntityId((Long.parseLong((c.getString(0)))));
                list.add(dto);
            }
        } finally {
            if (null != c) {
                c.close();
            }

        }

        return list;
    }

    public Long getRemoteId(Long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return findRemoteId(db, localId);
    }

    public List<Long> getRemoteIds(String entityLocalIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return getRemoteIdsByLocalIds(db, entityLocalIds);
    }

    /**
     * Null when no local id matched. Otherwise the remote ids are comma-joined.
     */
    public String getRemoteIdsAsString(String localIds) {
        List<Long> list = getRemoteIds(localIds);
        if (null == list) return null;
        return TextUtils.join(",", list);
    }

    /**
     * Reads each distinct combination of group columns from entity_group_view, so createGroupView
     * must have run with the same field ids. Each combination becomes a SectionGroup whose key is
     * the values joined by "-", whose title is the matching names, and whose ids come from
     * getEntityGroupIds. Positions start at 1.
     */
    public ArrayList<SectionGroup> getEntityGroups(String groupIds) {

        ArrayList<SectionGroup> groupList = new ArrayList<SectionGroup>();

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        String[] groupIdsArray = groupIds.split(",");
        StringBuilder whereClause = new StringBuilder();
        StringBuilder orderBy = new StringBuilder();
        orderBy.append(" ORDER BY ");
        for (int i = 0; i < groupIdsArray.length; i++) {

            // Column names are quoted so that numeric field spec ids such as 7 are read as
            // identifiers, not as numbers.
            whereClause.append("\"" + groupIdsArray[i] + "\" ");
            orderBy.append("UPPER(");
            orderBy.append("\"" + groupIdsArray[i] + "_name\" ");
            orderBy.append(") ");

            if (i != (groupIdsArray.length - 1)) {
                whereClause.append(", ");
                orderBy.append(", ");
            }
        }

        String selectionWithCommas = whereClause.toString();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("" + selectionWithCommas + "");
        query.append(" FROM ");

        query.append("entity_group_view");
        query.append(" GROUP BY ");
        query.append(selectionWithCommas);
        query.append(orderBy.toString());

        Cursor cursor = db.rawQuery(query.toString(), null);
        int i = 0;
        try {
        while (cursor.moveToNext()) {
            i++;
            StringBuilder group = new StringBuilder();
            // A NULL column appears in the key as the text "null".
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                group.append(cursor.getString(j));
                if (j != (cursor.getColumnCount() - 1)) {
                    group.append("" + "-");
                }
            }
            SectionGroup sectionGroup = new SectionGroup();
            sectionGroup.setKey(group.toString());
            sectionGroup.setTitle(getGroupNames(group.toString()));
            ArrayList<String> ids = getEntityGroupIds(group.toString(), groupIds);

            sectionGroup.setEntityIds(ids);
            sectionGroup.setCount(ids.size());
            sectionGroup.setPosition(i);

            sectionGroup.setOrderIndexes(new ArrayList<Integer>());
            sectionGroup.setIndexMap(new HashMap<String, Integer>());
            groupList.add(sectionGroup);
        }
        // A final "Uncategory" group is always added, with an empty id list and the position after
        // the last real group.
        SectionGroup uncategorizedGroup = new SectionGroup();

        uncategorizedGroup.setTitle("Uncategory");
        ArrayList<String> ids = new ArrayList<>();

        uncategorizedGroup.setEntityIds(ids);

        uncategorizedGroup.setCount(ids.size());
        uncategorizedGroup.setPosition(i + 1);
        uncategorizedGroup.setOrderIndexes(new ArrayList<Integer>());
        uncategorizedGroup.setIndexMap(new HashMap<String, Integer>());
        groupList.add(uncategorizedGroup);
        } finally {
        if (null != cursor)
            cursor.close();
        }

        return groupList;
    }

    /**
     * Builds TagDto items for the non-deleted entities of the spec, filtered to visible ones when
     * the spec has any. Returns null, not an empty list, when no rows match.
     */
    public List<TagDto> getEntityItems(long entitySpecId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();


        boolean hasVisible = getInstance(EffortApplication.getInstance().getApplicationContext()).hasVisibleInSpec(entitySpecId);

        String where = "";
        if (hasVisible) {
            where = " AND (e.visible = 'true')";
        }
        String columns = "";
        // Prefixes every column with the e alias, for example "e._id, e.remote_id". This keeps the
        // names unambiguous and lets fillFromCursor read them by name.
        for (int i = 0; i < EffortProvider.EntityColumns.ALL_COLUMNS.length; i++) {
            String col = EffortProvider.EntityColumns.ALL_COLUMNS[i];
            if (EffortProvider.EntityColumns.ALL_COLUMNS.length - 1 == i)
                columns = columns + "e." + col;
            else
                columns = columns + "e." + col + ", ";
        }
        String q = "SELECT " + columns + " FROM entities e" +
                " WHERE  e.deleted = 'false'" + where +
                " AND e.entity_spec_id = " + entitySpecId;
        Cursor cursor = null;
        List<TagDto> tags = null;
        try {
            cursor = db.rawQuery(q, null);
            if (cursor.getCount() > 0) tags = new ArrayList<TagDto>(cursor.getCount());

            while (cursor.moveToNext()) {

                EntityRecord entity = new EntityRecord();
                entity.fillFromCursor(cursor, context);
                TagDto dto = new TagDto();
                dto.updateFrom(entity, context);
                tags.add(dto);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * Returns, without running it, the same pivot that createGroupView builds, but with columns
     * named group_id_X and group_name_X. It also selects the deleted flag and does not filter
     * deleted rows. The visibility check uses the entityLocalId argument as the spec id.
     */
    public String buildGroupViewQuery(String fieldSpecIds, long entityLocalId) {

        boolean hasVisible = selfInstance.hasVisibleInSpec(entityLocalId);
        String where = "";
        if (hasVisible) {
            where = " AND ( e.visible = 'true')";
        }
        String[] fields = fieldSpecIds.split(",");

        String query = "SELECT ";

        query = query + "f.local_entity_id AS _id ";

        StringBuilder orderBy = new StringBuilder();
        orderBy.append(" ORDER BY ");

        for (int i = 0; i < fields.length; i++) {

            String field = "group_id_" + fields[i];
            String fieldValue = "group_name_" + fields[i];

            query = query + ", GROUP_CONCAT(CASE field_spec_id"
                    + " WHEN " + fields[i] + " THEN local_value"
                    + " ELSE NULL END) AS " + field;

            query = query + ",GROUP_CONCAT(CASE field_spec_id"
                    + " WHEN " + fields[i] + " THEN (SELECT ge.list_identifier FROM entities"
                    + " ge WHERE ge._id = local_value"
                    + ") ELSE NULL END) AS " + fieldValue;


            orderBy.append("UPPER(");
            orderBy.append(fieldValue);
            orderBy.append("), ");

        }

        query = query + ", list_identifier, deleted" +
                " FROM entity_fields f" +
                " JOIN entities e" +
                " ON e._id = f.local_entity_id" +
                " WHERE field_spec_id IN (" +
                fieldSpecIds + ") " + where +
                " GROUP BY f.local_entity_id";
        orderBy.append("UPPER(");
        orderBy.append("e.list_identifier");
        orderBy.append(")");

        query = query + orderBy.toString();
        return query;
    }

    /**
     * Builds one SectionGroup at position 1 holding every non-deleted entity of the spec, sorted
     * by list_identifier regardless of case. Its key and title are left unset.
     */
    public ArrayList<SectionGroup> getDefaultGroups(Long entitySpecId) {

        ArrayList<SectionGroup> groupList = new ArrayList<SectionGroup>();

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        boolean hasVisible = selfInstance.hasVisibleInSpec(entitySpecId);
        String where = "";
        if (hasVisible) {
            where = " AND (entities.visible = 'true')";
        }


        StringBuilder query = new StringBuilder();
        query.append("SELECT ");

        query.append("entities._id");

        query.append(" FROM ");
        query.append("entities");

        query.append(" WHERE ");
        query.append("entities.deleted = 'false'" + where);
        query.append(" AND entities.entity_spec_id = " + entitySpecId);

        query.append(" ORDER BY ");
        query.append("UPPER(");
        query.append("list_identifier");
        query.append(")");

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);

            ArrayList<String> list = new ArrayList<String>();
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }

            SectionGroup group = new SectionGroup();

            group.setPosition(1);

            group.setCount(list.size());
            group.setEntityIds(list);

            group.setOrderIndexes(new ArrayList<Integer>());
            group.setIndexMap(new HashMap<String, Integer>());


            groupList.add(group);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return groupList;
    }

    /**
     * Lists the distinct values of one group column in entity_group_view, each with its entity's
     * list_identifier. The group name comes from the field spec label for groupId, so groupId must
     * be numeric.
     */
    public GroupValues getGroupValues(String groupId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        GroupValues group = new GroupValues();
        group.setGroupName(fieldSpecStore.getLabel(Long.parseLong(groupId)));
        group.setGroupId(groupId);

        ArrayList<String> groupIds = new ArrayList<String>();
        ArrayList<String> groupLabels = new ArrayList<String>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("Distinct (" + "\"" + groupId + "\"" + " )");
        query.append(" FROM ");

        query.append("entity_group_view");

        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
        while (cursor.moveToNext()) {
            String groupValueLocal = cursor.getString(0);
            // Entities without that field have NULL in the pivot column. They are skipped, so they
            // add no id or label.
            if (null == groupValueLocal) continue;
            groupIds.add(groupValueLocal);

            groupLabels.add(getListIdentifier(Long.parseLong(groupValueLocal)));


        }

        group.setGroupIds(groupIds);
        group.setGroupNames(groupLabels);

        } finally {
        if (null != cursor)
            cursor.close();
        }

        return group;
    }

    /**
     * Null when no row matches or the externalId column is NULL.
     */
    public String getExternalId(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT externalId FROM entities WHERE _id = " + id, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return null;
    }
}
