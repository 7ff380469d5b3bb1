/*
 * Stores form clean-up rules and works out which saved forms of clean-up specs should be cleaned.
 * getFormIdsToClean drives the work: it takes the spec ids from getFormSpecIdsForCleanUp, loads
 * each spec's rules with getCleanUpRulesByFormSpecId, builds one SQL query per spec that finds the
 * forms whose fields satisfy those rules, and returns the ids of the other forms of those specs.
 * save and deleteByFormSpecId keep the rule table up to date, and save falls back to an update
 * that is checked with exists. Reads go through CacheManager's getCache and writes through
 * getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormCleanUpRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormCleanUpRuleDao {

    private static FormCleanUpRuleDao instance;
    private Context context;

    private FormCleanUpRuleDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is created on the first call and keeps that call's Context; the context
     * argument of every later call is ignored.
     */
    public static synchronized FormCleanUpRuleDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormCleanUpRuleDao(context);
        }
        return instance;
    }

    /**
     * Distinct form_spec_id values of saved forms whose spec has at least one clean-up rule of
     * type '1'. The join is on form_spec_unique_id, so a spec id appears only if some form row
     * uses it. The list is empty when nothing matches.
     */
    public ArrayList<Long> getFormSpecIdsForCleanUp() {
        ArrayList<Long> specIds = new ArrayList<Long>();
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery(" SELECT DISTINCT forms . form_spec_id" +
                    " FROM forms" +
                    " JOIN form_clean_up_rules ON " +
                    "forms. form_spec_unique_id=form_clean_up_rules.form_spec_unique_id" +
                    " WHERE form_clean_up_rules.clean_up_type = '1'", null);
            while (cursor.moveToNext()) {
                specIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return specIds;
    }

    /**
     * Inserts the rule and ignores a constraint conflict. Writes nothing more when a row was
     * inserted and the rule has no local id, or when the new row id equals that local id.
     * Otherwise, if the rule's local id names an existing row, the same values are written over
     * that row. A rule with no local id whose insert was ignored writes nothing at all.
     */
    public synchronized void save(FormCleanUpRules formCleanUpRuleDTO) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues formCleanUpContentValues = formCleanUpRuleDTO.toContentValues(null);
        long id = db.insertWithConflict("form_clean_up_rules", null, formCleanUpContentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // For example, local id 8 with an insert that returns 8 ends here, while an insert that
        // returns -1 goes on to update row 8 if exists(8) is true.
        if (id != -1 && (formCleanUpRuleDTO.getLocalId() == null || AppUtils.areEqual(formCleanUpRuleDTO.getLocalId(), id))) {
            return;
        }
        // The insert is ignored on conflict, so update the existing row instead
        if (formCleanUpRuleDTO.getLocalId() != null && exists(formCleanUpRuleDTO.getLocalId())) {
            db.update("form_clean_up_rules", formCleanUpRuleDTO.toContentValues(null), "_id = " + formCleanUpRuleDTO.getLocalId(), null);
        }

    }

    /**
     * Rules are matched through form rows: every rule whose form_spec_unique_id belongs to some
     * form with this form_spec_id is removed. If no form row has this spec id, no rule is deleted.
     */
    public synchronized void deleteByFormSpecId(Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("DELETE FROM form_clean_up_rules"
                + " WHERE form_spec_unique_id IN ( "
                + " SELECT forms.form_spec_unique_id FROM forms WHERE forms . form_spec_id = '" + formSpecId + "')"
        );
    }

    public boolean exists(long formCleanUpRuleId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long count = 0;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM form_clean_up_rules WHERE _id = " + formCleanUpRuleId, null);
            // COUNT always yields exactly one row, so getLong(0) after moveToNext reads 0 even
            // when no rule has this _id.
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Returns a comma-separated list of forms._id values: every form of a clean-up spec that its
     * spec's rule query did not match. Example: spec 5 has forms 10, 11 and 12, and its rules
     * match only form 11, so the result is "10,12". A spec whose rules add no condition runs no
     * query, so all of its forms are listed. With no clean-up specs the final IN clause is empty,
     * and "" is returned.
     */
    public String getFormIdsToClean() {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        FormDao formDao = FormDao.getInstance(context);
        ArrayList<Long> conditionQueryResult = new ArrayList<Long>();
        ArrayList<Long> specIds = getFormSpecIdsForCleanUp();
        // The spec ids joined for the final IN clause; the value stays "" when no spec qualifies.
        String ids = "";
        if (specIds.size() > 0) {
            ids = TextUtils.join(",", specIds);
        }
        // Set on every rule: its own conjunction joins its condition to the conditions before it.
        String conditionsJoiner = null;
        for (Long specId : specIds) {

            // The value is null when the spec has no type '1' rules; then no query is built for
            // this spec.
            ArrayList<FormCleanUpRules> criteralist = getCleanUpRulesByFormSpecId(specId);
            FormCleanUpRules currentRule = null;
            StringBuilder tablesNameQuery = new StringBuilder();
            StringBuilder tableJoinCondtionStringBuilder = new StringBuilder();
            // The bound values, in the order their ? placeholders appear: each rule's selector
            // comes first, then that rule's values.
            ArrayList<String> queryArgs = new ArrayList<String>();
            tablesNameQuery.append("SELECT DISTINCT ( f0.local_form_id ) FROM ");

            if (criteralist != null) {
                ArrayList<String> criteriaConditions = new ArrayList<String>();
                String textSelectedRemoteValue = null;
                for (int i = 0; i < criteralist.size(); i++) {

                    currentRule = criteralist.get(i);
                    // Rule i gets the aliases fi and fsi; for example, the third rule uses f2 and
                    // fs2.
                    String table = "f" + i;

                    StringBuilder immediateQuerySB = new StringBuilder();
                    // Join one fields/field_specs pair per rule, all on the same form
                    if (i == 0) {
                        tableJoinCondtionStringBuilder.append("fields f0 ");
                        tableJoinCondtionStringBuilder.append(" JOIN field_specs fs0 ON f0.field_spec_id = fs0._id ");
                    } else {
                        tableJoinCondtionStringBuilder.append(
                                " JOIN fields f" + i + " ON" + " f" + i + ".local_form_id = " + "f0" + ".local_form_id" +
                                        " JOIN field_specs fs" + i + " ON f" + i + ".field_spec_id" +
                                        " = " + "fs" + i + "._id ");
                    }

                    int type = currentRule.getTargetFieldDataType();
                    // A type 14 rule with a value produces (fsi.type = 14 AND fsi.selector = ? AND
                    // fi.local_value IN/NOT IN (?, ...)), where condition 21 picks IN and
                    // condition 22 picks NOT IN. Example: expression "abc" with value "'x','y'"
                    // and condition 21 binds "abc", "x" and "y" in that order.
                    if (type == 14 && !TextUtils.isEmpty(currentRule.getValue())) {

                        immediateQuerySB.append(" ");
                        immediateQuerySB.append("(" + "fs" + i + ".");
                        immediateQuerySB.append("type = " + currentRule.getTargetFieldDataType());
                        immediateQuerySB.append(" AND ");
                        immediateQuerySB.append("fs" + i + ".");
                        immediateQuerySB.append("selector = ?");
                        queryArgs.add(currentRule.getTargetFieldExpression());
                        immediateQuerySB.append(" AND ");
                        immediateQuerySB.append("f" + i + ".");
                        immediateQuerySB.append("local_value");

                        if (currentRule.getCondition() == 21) {
                            immediateQuerySB.append(" IN ");
                        } else if (currentRule.getCondition() == 22) {
                            immediateQuerySB.append(" NOT IN ");
                        }
                        List<String> values = splitValues(currentRule.getValue());
                        immediateQuerySB.append("(");
                        // One placeholder per split value, so three values give ?,?,?.
                        immediateQuerySB.append(TextUtils.join(",", Collections.nCopies(values.size(), "?")));
                        immediateQuerySB.append("))");
                        queryArgs.addAll(values);
                    }
                    // A type 4 rule compares remote_value with the literal 'true' for condition 19
                    // or 'false' for condition 20. Only the selector is bound for it.
                    if (type == 4) {
                        if (currentRule.getCondition() == 19) {
                            textSelectedRemoteValue = "true";
                        } else if (currentRule.getCondition() == 20) {
                            textSelectedRemoteValue = "false";
                        }

                        immediateQuerySB.append("(" + "fs" + i + ".");
                        immediateQuerySB.append("type = " + currentRule.getTargetFieldDataType());
                        immediateQuerySB.append(" AND ");
                        immediateQuerySB.append("fs" + i + " ." + "selector = ?");
                        queryArgs.add(currentRule.getTargetFieldExpression());
                        immediateQuerySB.append(" AND ");
                        immediateQuerySB.append("f" + i + ".");
                        immediateQuerySB.append("remote_value = " + "'" + textSelectedRemoteValue + "'" + ")");
                    }

                    if (currentRule.getConjunction() == 1) {
                        conditionsJoiner = " AND ";
                    } else {
                        conditionsJoiner = " OR ";
                    }

                    // A rule of any other type adds no condition, but its join is still in the
                    // query, so the form still needs a matching field row for it. Conditions are
                    // folded left to right, as the app folds its other condition lists: rules with
                    // conjunctions 1, 1, 2 give ((c0 AND c1) OR c2), one entry in the list.
                    if (!TextUtils.isEmpty(immediateQuerySB.toString())) {
                        if (criteriaConditions.isEmpty()) {
                            criteriaConditions.add(immediateQuerySB.toString());
                        } else {
                            criteriaConditions.set(0, "(" + criteriaConditions.get(0) + conditionsJoiner + immediateQuerySB + ")");
                        }
                    }
                }

                if (!criteriaConditions.isEmpty()) {
                    tablesNameQuery.append(tableJoinCondtionStringBuilder);
                    tablesNameQuery.append(" WHERE ");
                    tablesNameQuery.append("(");
                    // criteriaConditions holds at most one folded entry, so TextUtils.join returns
                    // that entry unchanged and the joiner has no effect here.
                    tablesNameQuery.append(TextUtils.join(conditionsJoiner, criteriaConditions));
                    tablesNameQuery.append(")");
                    // The filter covers only the current specId.
                    tablesNameQuery.append(" AND f0.form_spec_id = " + specId);
                }
            }
            // queryArgs is empty exactly when criteriaConditions is, because each condition binds
            // at least its selector. Only then is the query string left without its tables and
            // WHERE clause.
            if (queryArgs.isEmpty()) {
                // No rule of this spec added a condition, so there is no query to run.
                continue;
            }
            String readCurrentDynamicQueryString = tablesNameQuery.toString();
            Cursor cursor = null;
            try {
                // Collects the local_form_id of every form that matches this spec's rules. The
                // results of all specs build up in one list.
                cursor = db.rawQuery(readCurrentDynamicQueryString, queryArgs.toArray(new String[0]));

                while (cursor.moveToNext()) {
                    conditionQueryResult.add(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Filled with the forms of clean-up specs that no rule query matched. This is the list the
        // method returns.
        ArrayList<Long> formIdsToRetain = new ArrayList();

        Cursor cursor = null;
        try {
            // SQLite accepts an empty list after NOT IN and then excludes nothing, so with no
            // matches every form of the clean-up specs is selected. An empty ids makes IN() match
            // no form.
            String readCurrentDynamicQueryString = " SELECT forms._id FROM forms WHERE forms._id NOT IN ( " + ") AND forms.form_spec_id IN(" + ids + ")";
            if (!conditionQueryResult.isEmpty()) {
                readCurrentDynamicQueryString = " SELECT forms._id FROM forms WHERE forms._id NOT IN ( " + TextUtils.join(",", conditionQueryResult) + ") AND forms.form_spec_id IN(" + ids + ")";
            }
            cursor = db.rawQuery(readCurrentDynamicQueryString, null);

            while (cursor.moveToNext()) {
                formIdsToRetain.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String idsQuery = "";
        if (formIdsToRetain.size() > 0) {
            idsQuery = TextUtils.join(",", formIdsToRetain);
        }

        return idsQuery;
    }

    /**
     * Splits a rule value on commas and trims each part. When a part is wrapped in single quotes,
     * the quotes are removed and each doubled quote becomes one. Example: "'a', b , 'it''s'" gives
     * a, b and it's. A lone quote has length 1 and is kept as it is. The only caller passes
     * non-empty values.
     */
    private static List<String> splitValues(String value) {
        List<String> values = new ArrayList<String>();
        for (String part : value.split(",")) {
            String v = part.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            values.add(v);
        }
        return values;
    }

    /**
     * Rules of clean-up type '1' for the form spec with this _id, matched through
     * form_specs.unique_id. Returns null rather than an empty list when there are none, so callers
     * must test for null.
     */
    public ArrayList<FormCleanUpRules> getCleanUpRulesByFormSpecId(Long specId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<FormCleanUpRules> rulesList = null;
        try {
            cursor = db.rawQuery(" SELECT * FROM form_clean_up_rules" +
                    " JOIN form_specs ON " +
                    "form_clean_up_rules.form_spec_unique_id = form_specs.unique_id WHERE " +
                    "form_clean_up_rules.clean_up_type = '1' AND " +
                    "form_specs._id = " + specId, null);
            if (cursor.getCount() > 0) {
                rulesList = new ArrayList<FormCleanUpRules>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormCleanUpRules cleanUpRuleDto = new FormCleanUpRules();
                cleanUpRuleDto.fillFromCursor(cursor);
                rulesList.add(cleanUpRuleDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rulesList;
    }
}
