/*
 * Builds a map from formula variable names to values (the test hash) out of form fields, and
 * evaluates formulas against it with an ANTLR lexer and parser. A key is a field's selector. It
 * may gain a suffix of "_" plus a sub-field selector, or "_E"/"_C" plus a code. For a
 * SectionViewField it also gains "[idx]", so that repeated section rows do not collide. The loader
 * methods read the linked customer, employee, entity record or referenced form from stores
 * obtained through getInstance(context). They send each value through applyFieldValue,
 * applySimpleFieldValue or applyAttributeValue, which put the value when the field is visible and
 * passes a type-specific check, and remove the key otherwise. Every method is static and changes
 * the caller's map in place; the class holds no state of its own.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeGroupStore;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ReassignmentGroupDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaEvaluator;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class FormEvaluator {

    /**
     * Parses the field's formula with ExprLexer and FormulaParser from its expression start rule,
     * then walks the tree with a FormulaEvaluator that reads variables from testHash. It returns
     * the value produced by the visitor, or null when the text cannot be read or evaluation
     * throws. Callers therefore treat null as "no result". The formula must be non-null, because
     * the StringReader constructor throws NullPointerException on null, and it does so outside
     * both try blocks.
     */
    public static Object evaluateExpression(HashMap<String, Object> testHash, ViewField field) {
        FormulaEvaluator eval = new FormulaEvaluator(testHash, -1);
        Object result = null;
        String expression = field.getFormula();
        ANTLRInputStream input;
        StringReader reader = new StringReader(expression);
        try {
            // ANTLRInputStream reads the whole reader into memory here, and an IOException from
            // that read ends the method with null.
            input = new ANTLRInputStream(reader);
        } catch (IOException ex) {
            return null;
        }
        ExprLexer lex = new ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lex);
        FormulaParser parser = new FormulaParser(tokens);
        // Lexing and parsing run outside the try block, so only exceptions raised while visiting
        // the tree are turned into a null result.
        FormulaParser.ExpressionContext tree = parser.expression();
        try {
            // Any exception thrown during evaluation is swallowed and reported as null, so a
            // formula whose variables are incomplete does not crash the caller.
            result = eval.visit(tree);
        } catch (Exception ex) {
            return null;
        }
        return result;
    }

    /**
     * Runs the same lexer and parser chain over the formula text, then lets VariableCollector walk
     * the tree and hand back the set of variable names it met. computeFormulaValues uses this set
     * to decide which keys it must resolve before it evaluates a formula. The cast to Set<String>
     * is unchecked and relies on what the collector's visit returns.
     */
    public static Set<String> getReferencedNames(String formula) {

        ANTLRInputStream input = new ANTLRInputStream(formula);
        ExprLexer lex = new ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lex);
        FormulaParser parser = new FormulaParser(tokens);
        FormulaParser.ExpressionContext tree = parser.expression();
        VariableCollector collector = new VariableCollector();
        Set<String> variables = (Set<String>) collector.visit(tree);
        return variables;
    }

    /**
     * Copies the field's local value into testHash under its selector. A section field uses
     * "selector[idx]" instead: selector "F3" with idx 2 gives key "F3[2]". A plain field with an
     * empty local value has its key removed. A section field with an empty local value returns
     * early and leaves any earlier "[idx]" entry in place. The context argument is not read.
     */
    public static void putFieldValue(int idx, ViewField viewField, HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                // The row index is appended only once the value is known to be non-empty, so an
                // empty section row never writes anything.
                fieldKey += "[" + idx + "]";
            } else {
                return;
            }
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                testHash.put(fieldKey, sectionViewField.getLocalValue());
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            // TextUtils.isEmpty treats both null and "" as empty, so either one removes the plain
            // field's key.
            if (!TextUtils.isEmpty(viewField.getLocalValue())) {
                testHash.put(fieldKey, viewField.getLocalValue());
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Treats the field's local value as the id of an entity record and copies that record's data
     * into testHash. When the record's spec has an identifier attribute, the record id is stored
     * under the field's selector. Then every visible attribute of the spec has its stored value
     * loaded and passed to applyAttributeValue under "selector_attributeSelector", with "[idx]"
     * added for section fields. staticFields is passed through, and it decides which employee id
     * list applyAttributeValue checks employee references against. An empty local value leaves the
     * map untouched.
     */
    public static void propagateLinkedValues(int idx, ViewField viewField,
            HashMap<String, Object> testHash,
            Context context, boolean staticFields) {
        EntityStore entityStore = EntityStore.getInstance(context);
        EntityFieldSpecStore entityFieldSpecStore = EntityFieldSpecStore.getInstance(context);
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                // Long.parseLong throws NumberFormatException when the local value is not numeric,
                // so the field must hold a record id.
                EntityRecord entityRecord = entityStore
                        .getEntity(Long.parseLong(sectionViewField.getLocalValue()));
                List<Attribute> attributeList = null;
                Attribute identifier = null;
                if (entityRecord != null && entityRecord.getEntitySpecId() != null) {
                    identifier = entityFieldSpecStore.findIdentifier(entityRecord.getEntitySpecId());
                }
                // identifier can only be non-null when entityRecord was found with a spec id, so
                // the getId call below cannot see a null record.
                if (identifier != null) {
                    testHash.put(sectionViewField.getSelector() + "[" + idx + "]",
                            entityRecord.getId());
                }
                if (entityRecord != null && entityRecord.getEntitySpecId() != null) {
                    attributeList = entityFieldSpecStore.listVisibleForEntity(entityRecord.getEntitySpecId());
                }
                if (attributeList != null) {
                    for (Attribute attribute : attributeList) {
                        // For example, selector "ENT", attribute selector "A2" and idx 0 give the
                        // key "ENT_A2[0]".
                        String fieldKey =
                                sectionViewField.getSelector() + "_" + attribute.getSelector() + "["
                                        + idx
                                        + "]";
                        AttachmentValue attachmentValue =
                                EntityFieldStore.getInstance(context).loadField(entityRecord.getId(), attribute.getId());
                        applyAttributeValue(sectionViewField, attribute, fieldKey, attachmentValue, testHash,
                                staticFields, context);
                    }
                }
            }
        } else {
            // This is the same flow as the section branch, but the keys carry no row index.
            if (!TextUtils.isEmpty(viewField.getLocalValue())) {
                EntityRecord entityRecord = entityStore
                        .getEntity(Long.parseLong(viewField.getLocalValue()));
                List<Attribute> attributeList = null;
                Attribute identifier = null;
                if (entityRecord != null && entityRecord.getEntitySpecId() != null) {
                    identifier = entityFieldSpecStore.findIdentifier(entityRecord.getEntitySpecId());
                }
                if (identifier != null) {
                    testHash.put(viewField.getSelector(),
                            entityRecord.getId());
                }
                if (entityRecord != null && entityRecord.getEntitySpecId() != null) {
                    attributeList = entityFieldSpecStore.listVisibleForEntity(entityRecord.getEntitySpecId());
                }
                if (attributeList != null) {
                    for (Attribute attribute : attributeList) {
                        // Selector "ENT" with attribute "A2" gives the key "ENT_A2".
                        String fieldKey = viewField.getSelector() + "_" + attribute.getSelector();
                        AttachmentValue attachmentValue =
                                EntityFieldStore.getInstance(context).loadField(entityRecord.getId(), attribute.getId());
                        applyAttributeValue(viewField, attribute, fieldKey, attachmentValue, testHash, staticFields,
                                context);
                    }
                }
            }
        }
    }

    /**
     * Resolves a single-variable employee formula in one of two modes. In attribute mode it takes
     * the formula part after the first "_", drops that part's first character and parses the rest
     * as an int code. It looks that code up on the employee and writes the result under
     * "selector_E<code>", or removes that key when the value is empty. Otherwise it looks up the
     * spec named by the same formula part on the employee's own form and writes that field's value
     * through applyFieldValue. When a formula is present it must contain "_", or the [1] index
     * throws.
     */
    private static void applyEnumValue(Context context, Employee employee,
            HashMap<String, Object> testHash,
            FieldSpecStore fieldSpecStore, FormDao formDao, FieldsDao fieldsDao, ViewField viewField,
            boolean attribute) {
        if (attribute) {
            String value = "";
            if (!TextUtils.isEmpty(viewField.getFormula())) {
                // For example, the formula "EMP_E12" splits to "E12", and dropping the first
                // character leaves "12", which becomes code 12.
                String formula = viewField.getFormula().split("_")[1];
                value = formula.substring(1);
            }
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // Integer.parseInt throws when anything other than digits remains after the first
            // character.
            int code = Integer.parseInt(value);
            String attributeValue = AppUtils.getEmployeeFieldValue(code, employee);
            if (!TextUtils.isEmpty(attributeValue)) {
                testHash.put(viewField.getSelector() + "_E" + code, attributeValue);
            } else {
                testHash.remove(viewField.getSelector() + "_E" + code);
            }
            return;
        }
        // A null or zero form id means no form is linked to the employee, so nothing is written in
        // that case.
        Long currentFormId = employee.getFormId();
        if (currentFormId != null && !currentFormId.equals(0l)) {
            Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
            if (formSpecId != null) {
                FieldSpec fieldSpec;
                // Here the formula is read without an emptiness check, so in this mode it must be
                // non-null and must contain "_".
                String fieldSpecKey = viewField.getFormula().split("_")[1];
                fieldSpec = fieldSpecStore.findEditableBySelector(formSpecId, fieldSpecKey);
                if (fieldSpec != null) {
                    // The key joins the view field's selector with the matched spec's selector,
                    // for example "EMP_S5".
                    String fieldKey = viewField.getSelector() + "_" + fieldSpec.getSelector();
                    FieldValue fieldValue = fieldsDao.getFieldForFormBySpecDefault(currentFormId,
                            fieldSpec.getFieldSpecId());
                    if (fieldValue != null) {
                        applyFieldValue(viewField, fieldSpec, fieldKey, fieldValue, testHash,
                                context);
                    } else {
                        // When there is no stored value, the key still gets the integer 0 instead
                        // of being removed, so the formula keeps a value to use.
                        testHash.put(fieldKey, 0);
                    }
                }
            }
        }
    }

    /**
     * Works like applyEnumValue, but the caller passes in the part after "_" (key) and the full
     * variable name (formulaKey). Results are written under formulaKey, the exact name the formula
     * uses. Attribute mode drops key's first character to get the code, so "E12" gives 12. The
     * form mode also copies the field's display value into viewField's remote value as a side
     * effect.
     */
    private static void applyNamedEnumValue(Context context, Employee employee,
            HashMap<String, Object> testHash,
            FieldSpecStore fieldSpecStore, FormDao formDao, FieldsDao fieldsDao, ViewField viewField,
            boolean attribute, String key,
            String formulaKey) {
        if (attribute) {
            String value = key.substring(1);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            int code = Integer.parseInt(value);
            String attributeValue = AppUtils.getEmployeeFieldValue(code, employee);
            if (!TextUtils.isEmpty(attributeValue)) {
                testHash.put(formulaKey, attributeValue);
            } else {
                // An empty attribute is stored as "" instead of being removed.
                // computeFormulaValues counts the entries in its scratch map, and a missing key
                // would stop the formula from ever being evaluated.
                testHash.put(formulaKey, "");
            }
            return;
        }
        Long currentFormId = employee.getFormId();
        if (currentFormId != null && !currentFormId.equals(0l)) {
            Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
            if (formSpecId != null) {
                FieldSpec fieldSpec;
                fieldSpec = fieldSpecStore.findEditableBySelector(formSpecId, key);
                if (fieldSpec != null) {
                    FieldValue fieldValue = fieldsDao.getFieldForFormBySpecDefault(currentFormId,
                            fieldSpec.getFieldSpecId());
                    if (fieldValue != null) {
                        applyFieldValue(viewField, fieldSpec, formulaKey, fieldValue, testHash,
                                context);
                    } else {
                        // Storing 0 for a missing field value keeps formulaKey present for the
                        // same count check in computeFormulaValues.
                        testHash.put(formulaKey, 0);
                    }
                    String remoteValue = "";
                    if (fieldValue != null && fieldValue.getDisplayValue() != null && !TextUtils
                            .isEmpty(fieldValue.getDisplayValue())) {
                        remoteValue = fieldValue.getDisplayValue();
                    }
                    // The remote value is always overwritten here, with "" when there is no
                    // display value. putSecondaryValue and putAlternateValue read it later.
                    viewField.setRemoteValue(remoteValue);
                }
            }
        }
    }

    /**
     * Treats the field's local value as a customer id and loads that customer's data into
     * testHash. For a visible field it stores the customer id under the selector. It then stores
     * each code in CustomerFieldConfig2.validIds as "selector_C<code>", and finally stores every
     * non-static field of the customer's form as "selector_specSelector". Section fields add
     * "[idx]" to each key. When the field is not visible, only the base key is removed and older
     * sub-keys stay. An empty local value or an unknown customer leaves the map untouched.
     */
    public static void loadCalculatedValues(ViewField viewField, int idx,
            HashMap<String, Object> testHash,
            Context context) {

        String fieldKey = viewField.getSelector();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        if (!TextUtils.isEmpty(viewField.getLocalValue())) {
            // The local value must be numeric, because parseLong throws otherwise.
            Customer customer = customerRepository.getCustomer(Long.parseLong(viewField.getLocalValue()));
            if (customer != null) {
                if (viewField instanceof SectionViewField) {
                    SectionViewField sectionViewField = (SectionViewField) viewField;
                    fieldKey = viewField.getSelector();
                    if (sectionViewField.isItVisibleByCriteria()) {
                        // Selector "CUST" with idx 1 gives "CUST[1]", and code 3 for that row
                        // becomes "CUST_C3[1]".
                        fieldKey += "[" + idx + "]";
                        testHash.put(fieldKey, customer.getId());
                        for (int code : CustomerFieldConfig2.validIds) {
                            String attributeValue = AppUtils.getCustomerFieldValue(code, customer, customerRepository);
                            if (!TextUtils.isEmpty(attributeValue)) {
                                testHash.put(viewField.getSelector() + "_C" + code + "[" + idx + "]",
                                        attributeValue);
                            } else {
                                testHash.remove(viewField.getSelector() + "_C" + code + "[" + idx + "]");
                            }
                        }
                        // The customer attributes are already written at this point, so an early
                        // return for a customer without a form keeps them.
                        Long currentFormId = customer.getFormId();
                        if (currentFormId == null || currentFormId.equals(0l)) {
                            return;
                        }
                        Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
                        if (formSpecId == null) {
                            return;
                        }
                        List<FieldSpec> fieldSpecs = fieldSpecStore.getNonStaticSpecs(formSpecId);
                        if (fieldSpecs != null && fieldSpecs.size() > 0) {
                            // All values for the form come back in one query, keyed by the spec's
                            // unique id. A spec with no stored value gets null from get, and
                            // applyFieldValue then removes its key.
                            HashMap<String, FieldValue> valueMap = fieldsDao
                                    .getFieldsBySpecs(currentFormId, fieldSpecs);
                            for (FieldSpec fieldSpec : fieldSpecs) {
                                fieldKey = viewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + idx + "]";
                                FieldValue fieldValue = valueMap.get(fieldSpec.getUniqueId());
                                applyFieldValue(viewField, fieldSpec, fieldKey, fieldValue, testHash,
                                        context);
                            }
                        }
                    } else {
                        // A hidden section row removes only "selector[idx]", not the "_C" or
                        // per-field keys of that row.
                        fieldKey += "[" + idx + "]";
                        testHash.remove(fieldKey);
                    }
                    return;
                }
                // This is the same sequence for a plain field, with keys that carry no row index.
                if (viewField.isItVisibleByCriteria()) {
                    testHash.put(viewField.getSelector(), customer.getId());
                    for (int code : CustomerFieldConfig2.validIds) {
                        String attributeValue = AppUtils.getCustomerFieldValue(code, customer, customerRepository);
                        if (!TextUtils.isEmpty(attributeValue)) {
                            testHash.put(viewField.getSelector() + "_C" + code,
                                    attributeValue);
                        } else {
                            testHash.remove(viewField.getSelector() + "_C" + code);
                        }
                    }
                    Long currentFormId = customer.getFormId();
                    if (currentFormId == null || currentFormId.equals(0l)) {
                        return;
                    }
                    Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
                    if (formSpecId == null) {
                        return;
                    }
                    List<FieldSpec> fieldSpecs = fieldSpecStore.getNonStaticSpecs(formSpecId);
                    if (fieldSpecs != null && fieldSpecs.size() > 0) {
                        HashMap<String, FieldValue> valueMap = fieldsDao
                                .getFieldsBySpecs(currentFormId, fieldSpecs);
                        for (FieldSpec fieldSpec : fieldSpecs) {
                            fieldKey = viewField.getSelector() + "_" + fieldSpec.getSelector();
                            FieldValue fieldValue = valueMap.get(fieldSpec.getUniqueId());
                            applyFieldValue(viewField, fieldSpec, fieldKey, fieldValue, testHash,
                                    context);
                        }
                    }
                } else {
                    // fieldKey is still the bare selector here, so only that key is removed.
                    testHash.remove(fieldKey);
                }
            }
        }
    }

    /**
     * Decides whether one entity attribute value goes into testHash under fieldKey. For reference
     * types 15, 7, 14 and 17, the field must be visible and attachmentValue non-null with a
     * non-empty raw value. The reference is then kept only when it passes a membership check for
     * its type. Other types use the display value, and type 11 is parsed with
     * AppUtils.parseDecimal. A failed visibility or presence check removes the key.
     */
    public static void applyAttributeValue(ViewField viewField, Attribute attribute, String fieldKey,
            AttachmentValue attachmentValue,
            HashMap<String, Object> testHash, boolean staticFields, Context context) {
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        SettingsCache.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EntityFieldSpecStore.getInstance(context);
        ReassignmentGroupDao reassignmentGroupDao = ReassignmentGroupDao.getInstance(context);
        List<Long> empIds = null;
        // staticFields picks the employee id list: subordinate ids when true, and ids from
        // getEmployeeUnderIds when false.
        if (staticFields) {
            empIds = employeeRepository.getSubordinateIds();
        } else {
            empIds = employeeRepository.getEmployeeUnderIds();
        }
        // 15 = employee, 7 = customer, 14 = entity, 17 = payroll employee reference
        if ((attribute.getType() == 15 || attribute.getType() == 7)
                || (attribute.getType() == 14) || attribute.getType() == 17) {
            // The null-or-non-empty test joined with the later non-null test comes down to this:
            // the value is present and its raw value is not empty.
            if (viewField.isItVisibleByCriteria()
                    && (attachmentValue == null || !TextUtils.isEmpty(attachmentValue.getValue()))
                    && attachmentValue != null) {
                if (attribute.getType() == 15) {
                    // The stored value is a row id, and it is mapped to an employee id before any
                    // list is searched.
                    Long employeeId = employeeRepository
                            .getEmpIdForRow(Long.parseLong(attachmentValue.getValue()));
                    EmployeeGroupStore employeeGroupStore = EmployeeGroupStore.getInstance(context);
                    FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
                    FieldSpec spec = fieldSpecStore
                            .findComputedSpec(viewField.getFormSpecId(), fieldKey);
                    String groupIds = "";
                    String groupEmpIds = "";
                    groupIds = reassignmentGroupDao.getGroupIdsString();
                    // spec can be null when no computed spec matches fieldKey, and in that case
                    // the group employee list stays empty.
                    if (spec != null && !TextUtils.isEmpty(spec.getPickEmpFromGroupIds())) {
                        groupEmpIds = employeeGroupStore
                                .getEmployeeIds(spec.getPickEmpFromGroupIds());
                    }
                    // The employee reference is kept when its id appears in any of three lists:
                    // the employees of the spec's pick groups, the ids in getGroupIdsString, or
                    // empIds. AppUtils.indexOf returns -1 for an id that is absent.
                    if (AppUtils.indexOf(AppUtils.splitIds(groupEmpIds), employeeId) != -1 || AppUtils.indexOf(AppUtils.splitIds(groupIds), employeeId) != -1 || AppUtils
                            .indexOf(empIds, employeeId) != -1) {
                        testHash.put(fieldKey, attachmentValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                } else if (attribute.getType() == 14) {
                    // typeExtra holds the entity spec id, and the record must belong to that spec.
                    // Both strings must be numeric.
                    if (entityStore
                            .containsEntity(Long.parseLong(attribute.getTypeExtra()),
                                    Long.parseLong(attachmentValue.getValue()))) {
                        testHash.put(fieldKey, attachmentValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                    return;
                } else {
                    // Type 17 reaches this branch but matches no inner test, so for that type the
                    // existing entry is left as it is.
                    if (attribute.getType() == 7) {
                        if (customerRepository.isCustomerInList(Long.parseLong(attachmentValue.getValue()))) {
                            testHash.put(fieldKey, attachmentValue.getValue());
                        } else {
                            testHash.remove(fieldKey);
                        }
                    }
                }
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            // Non-reference attributes need a non-empty display value instead of a raw value.
            if (viewField.isItVisibleByCriteria()
                    && (attachmentValue == null || !TextUtils.isEmpty(attachmentValue.getDisplayValue()))
                    && attachmentValue != null) {
                // 11 = decimal
                if (attribute.getType() == 11) {
                    testHash.put(fieldKey, AppUtils.parseDecimal(attachmentValue.getDisplayValue()));
                } else {
                    testHash.put(fieldKey, attachmentValue.getDisplayValue());
                }
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Decides whether one form field value goes into testHash under fieldKey, with rules like
     * applyAttributeValue. Differences: the employee list comes from the settings string
     * "employeeUnderId", the group restriction comes from the view field's own spec, and type 17
     * is stored with no membership check. A null fieldValue, a hidden field or an empty value
     * removes the key. getType() must be non-null because it is unboxed.
     */
    public static void applyFieldValue(ViewField viewField, FieldSpec fieldSpec, String fieldKey,
            FieldValue fieldValue, HashMap<String, Object> testHash, Context context) {
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        ReassignmentGroupDao reassignmentGroupDao = ReassignmentGroupDao.getInstance(context);
        EmployeeGroupStore employeeGroupStore = EmployeeGroupStore.getInstance(context);
        // The setting is a delimited id string, and AppUtils.splitIds turns it into a list further
        // down.
        String empIds = settingsCache.getString("employeeUnderId");
        // 15 = employee, 7 = customer, 14 = entity, 17 = payroll employee reference
        if (fieldSpec.getType().intValue() == 15 || fieldSpec.getType()
                .intValue() == 7 || fieldSpec.getType()
                .intValue() == 14 || fieldSpec.getType()
                .intValue() == 17) {
            if (viewField.isItVisibleByCriteria()
                    && (fieldValue == null || !TextUtils.isEmpty(fieldValue.getValue()))
                    && fieldValue != null) {
                if (fieldSpec.getType().intValue() == 15) {
                    Long employeeId = employeeRepository
                            .getEmpIdForRow(Long.parseLong(fieldValue.getValue()));
                    String groupIds = "";
                    String groupEmpIds = "";
                    groupIds = reassignmentGroupDao.getGroupIdsString();
                    // The pick-group rule is read from the spec of the view field itself, not from
                    // fieldSpec. That spec must exist, because its getter is called without a null
                    // check.
                    FieldSpec spec = fieldSpecStore.getSpec(viewField.getFieldSpecId());
                    if (!TextUtils.isEmpty(spec.getPickEmpFromGroupIds())) {
                        groupEmpIds = employeeGroupStore
                                .getEmployeeIds(spec.getPickEmpFromGroupIds());
                    }
                    // Membership in any one of the three id lists is enough to keep the employee
                    // reference.
                    if (AppUtils.indexOf(AppUtils.splitIds(groupEmpIds), employeeId) != -1 || AppUtils.indexOf(AppUtils.splitIds(groupIds), employeeId) != -1 || AppUtils
                            .indexOf(AppUtils.splitIds(empIds), employeeId) != -1) {
                        testHash.put(fieldKey, fieldValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                } else if (fieldSpec.getType().intValue() == 14) {
                    // Both typeExtra and the value must parse as longs, and the record must exist
                    // under that entity spec.
                    if (entityStore.containsEntity(Long.parseLong(fieldSpec.getTypeExtra()),
                            Long.parseLong(fieldValue.getValue()))) {
                        testHash.put(fieldKey, fieldValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                } else if (fieldSpec.getType().intValue() == 17) {
                    // A payroll employee reference is stored as it is, without any list check.
                    testHash.put(fieldKey, fieldValue.getValue());
                    return;
                } else {
                    if (fieldSpec.getType().intValue() == 7) {
                        if (customerRepository.isCustomerInList(Long.parseLong(fieldValue.getValue()))) {
                            testHash.put(fieldKey, fieldValue.getValue());
                        } else {
                            testHash.remove(fieldKey);
                        }
                    }
                }
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            if (viewField.isItVisibleByCriteria()
                    && (fieldValue == null || !TextUtils.isEmpty(fieldValue.getDisplayValue()))
                    && fieldValue != null) {
                // 11 = decimal
                if (fieldSpec.getType().intValue() == 11) {
                    // Type 11 is stored as whatever AppUtils.parseDecimal returns, so formulas see
                    // a parsed value instead of text.
                    testHash.put(fieldKey, AppUtils.parseDecimal(fieldValue.getDisplayValue()));
                } else {
                    testHash.put(fieldKey, fieldValue.getDisplayValue());
                }
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Resolves values for a field linked to the logged-in employee, found as settings employee id,
     * then row id, then Employee. Nothing happens when that employee is missing. Section fields
     * load the employee's id, attributes and form fields per row. A plain visible field stores the
     * employee id and then resolves its formula. With more than one variable it fills a scratch
     * map and evaluates the formula. With zero or one variable it calls applyEnumValue on
     * testHash.
     */
    public static void computeFormulaValues(ArrayList<ViewField> viewFieldList, ViewField viewField,
            int idx,
            HashMap<String, Object> testHash,
            Context context) {
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        String fieldKey = viewField.getSelector();
        // The settings employee id is turned into a row id first, because employee records are
        // fetched by row id.
        Long employeeRowId = employeeRepository.getRowIdByEmpId(settingsCache.getEmployeeId());
        Employee employee = employeeRepository.getEmployeeByRowId(employeeRowId);
        if (employee != null) {
            if (viewField instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) viewField;
                fieldKey = viewField.getSelector();
                if (sectionViewField.isItVisibleByCriteria()) {
                    fieldKey += "[" + idx + "]";
                    // Selector "ME" with idx 0 gives "ME[0]", and each attribute code becomes
                    // "ME_E<code>[0]".
                    testHash.put(fieldKey, employee.getId());
                    for (int code : Employee.validIds) {
                        String attributeValue = AppUtils.getEmployeeFieldValue(code, employee);
                        if (!TextUtils.isEmpty(attributeValue)) {
                            testHash.put(viewField.getSelector() + "_E" + code + "[" + idx + "]",
                                    attributeValue);
                        } else {
                            testHash.remove(viewField.getSelector() + "_E" + code + "[" + idx + "]");
                        }
                    }
                    // The employee attributes stay written when the employee has no form or the
                    // form has no spec.
                    Long currentFormId = employee.getFormId();
                    if ((currentFormId == null)
                            || (currentFormId.equals(0l))) {
                        return;
                    }
                    Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
                    if (formSpecId == null) {
                        return;
                    }
                    List<FieldSpec> fieldSpecs = fieldSpecStore.getNonStaticSpecs(formSpecId);
                    if (fieldSpecs != null && fieldSpecs.size() > 0) {
                        for (FieldSpec fieldSpec : fieldSpecs) {
                            fieldKey = viewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + idx
                                    + "]";
                            // Each spec's value is fetched with its own query, unlike the batched
                            // read in loadCalculatedValues.
                            FieldValue fieldValue = fieldsDao
                                    .getFieldForFormBySpecDefault(currentFormId,
                                            fieldSpec.getFieldSpecId());
                            applyFieldValue(viewField, fieldSpec, fieldKey, fieldValue, testHash,
                                    context);
                        }
                    }
                } else {
                    // fieldKey is still the bare selector here, so the removed key is
                    // "selector[idx]".
                    testHash.remove(fieldKey + "[" + idx + "]");
                }
                return;
            }
            if (viewField.isItVisibleByCriteria()) {
                testHash.put(viewField.getSelector(), employee.getId());
                if (viewField.getFormula() != null) {
                    // The set gives each variable name once, which the size comparison below
                    // depends on.
                    Set<String> setFormula = getReferencedNames(viewField.getFormula());
                    ArrayList<String> formulaList = new ArrayList<>(setFormula);
                    if (formulaList.size() > 1) {
                        // Values are collected in a fresh map so that the formula is evaluated
                        // only on the names it references, and testHash itself gains only the "_X"
                        // result.
                        HashMap<String, Object> dummyHash = new HashMap<>();
                        for (String key : formulaList) {
                            // Names containing this marker are resolved against the logged-in
                            // employee, not against another field on the form.
                            if (key.contains("E1009")) {
                                // Each name must contain "_", and its second part selects either
                                // an attribute (starting with "E") or a form field.
                                String formulaKey = key.split("_")[1];
                                boolean hasAttribute = false;
                                if (formulaKey.startsWith("E")) {
                                    hasAttribute = true;
                                }
                                // The employee is fetched again, because an earlier pass may have
                                // replaced the variable with another field's employee.
                                employee = employeeRepository.getEmployeeByRowId(employeeRowId);
                                applyNamedEnumValue(context, employee, dummyHash, fieldSpecStore, formDao,
                                        fieldsDao,
                                        viewField, hasAttribute, formulaKey, key);
                            } else {
                                // A value already in testHash is copied unchanged, and it skips
                                // any lookup.
                                if (testHash.containsKey(key)) {
                                    dummyHash.put(key, testHash.get(key));
                                } else {
                                    // For example, "MGR_E4" yields selector "MGR" and formulaKey
                                    // "E4". The view field "MGR" then supplies the employee.
                                    String selector = key.split("_")[0];
                                    String formulaKey = key.split("_")[1];
                                    for (ViewField field : viewFieldList) {
                                        if (TextUtils.equals(selector, field.getSelector())) {
                                            // 15 = employee field
                                            if (field.getType().intValue() == 15) {
                                                employee = employeeRepository
                                                        .getEmployeeByRowId(Long.parseLong(field.getLocalValue()));
                                                applyNamedEnumValue(context, employee, dummyHash, fieldSpecStore, formDao,
                                                        fieldsDao,
                                                        field, formulaKey.startsWith("E"), formulaKey, key);
                                            }
                                        }
                                    }
                                }
                            }
                            // This check runs after every name. The scratch map only ever gains
                            // keys taken from formulaList, so reaching its size means every name
                            // is resolved. With names "A_x" and "B_E3", the first pass has 1 of 2
                            // and is skipped, and the second pass has 2 of 2 and evaluates. The
                            // expression is evaluated up to three times on the same map.
                            if (dummyHash.size() >= formulaList
                                    .size() && (evaluateExpression(dummyHash, viewField) != null)) {
                                // The result is stored under "selector_X", which keeps it apart
                                // from the employee id under the bare selector.
                                testHash.put(viewField.getSelector() + "_X", evaluateExpression(dummyHash, viewField));
                                // The field's view is cast to EditText, so it must be one whenever
                                // it is non-null.
                                View v = viewField.getView();
                                if (v != null) {
                                    ((EditText) v).setText(evaluateExpression(dummyHash, viewField) + "");
                                }
                            }
                        }
                    } else {
                        // Zero or one referenced name leads here. The formula must contain "_",
                        // and an "E" prefix after it selects attribute mode.
                        String fieldSpecKey = viewField.getFormula().split("_")[1];
                        boolean hasAttribute = false;
                        if (fieldSpecKey.startsWith("E")) {
                            hasAttribute = true;
                        }
                        applyEnumValue(context, employee, testHash, fieldSpecStore, formDao, fieldsDao,
                                viewField, hasAttribute);
                    }
                }
            } else {
                // A hidden field removes only its bare selector key, and earlier "_X" or sub-keys
                // stay.
                testHash.remove(viewField.getSelector());
            }
        }
    }

    /**
     * Behaves exactly like putFieldValue. It copies the local value under the selector, with
     * "[idx]" for sections, and an empty section value leaves the map untouched.
     */
    public static void putRawValue(int idx, ViewField viewField, HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                fieldKey += "[" + idx + "]";
            } else {
                return;
            }
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                testHash.put(fieldKey, sectionViewField.getLocalValue());
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            if (!TextUtils.isEmpty(viewField.getLocalValue())) {
                testHash.put(fieldKey, viewField.getLocalValue());
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Treats the field's local value as an employee row id and loads that employee into testHash.
     * A visible field stores the employee id under the selector and each Employee.validIds code
     * under "selector_E<code>". It then stores each non-static field of the employee's form under
     * "selector_specSelector", with "[idx]" added for sections. Hidden fields remove only the base
     * key. An empty value or unknown employee changes nothing.
     */
    public static void loadLinkedValues(ViewField viewField, int idx,
            HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        if (!TextUtils.isEmpty(viewField.getLocalValue())) {
            // parseLong requires a numeric local value, and it throws otherwise.
            Employee employee = employeeRepository.getEmployeeByRowId(Long.parseLong(viewField.getLocalValue()));
            if (employee != null) {
                if (viewField instanceof SectionViewField) {
                    SectionViewField sectionViewField = (SectionViewField) viewField;
                    fieldKey = viewField.getSelector();
                    if (sectionViewField.isItVisibleByCriteria()) {
                        // Selector "EMP" and idx 2 give "EMP[2]" for the id and "EMP_E7[2]" for
                        // code 7.
                        fieldKey += "[" + idx + "]";
                        testHash.put(fieldKey, employee.getId());
                        for (int code : Employee.validIds) {
                            String attributeValue = AppUtils.getEmployeeFieldValue(code, employee);
                            if (!TextUtils.isEmpty(attributeValue)) {
                                testHash.put(viewField.getSelector() + "_E" + code + "[" + idx + "]",
                                        attributeValue);
                            } else {
                                testHash.remove(viewField.getSelector() + "_E" + code + "[" + idx + "]");
                            }
                        }
                        // The attribute keys written above stay in place when the employee has no
                        // linked form.
                        Long currentFormId = employee.getFormId();
                        if ((currentFormId == null)
                                || (currentFormId.equals(0l))) {
                            return;
                        }
                        Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
                        if (formSpecId == null) {
                            return;
                        }
                        List<FieldSpec> fieldSpecs = fieldSpecStore.getNonStaticSpecs(formSpecId);
                        if (fieldSpecs != null && fieldSpecs.size() > 0) {
                            for (FieldSpec fieldSpec : fieldSpecs) {
                                // The section selector is used for these keys, so a row's form
                                // fields read as "EMP_S1[2]".
                                fieldKey =
                                        sectionViewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + idx + "]";
                                FieldValue fieldValue = fieldsDao
                                        .getFieldForFormBySpecDefault(currentFormId,
                                                fieldSpec.getFieldSpecId());
                                // A null fieldValue from the lookup makes applyFieldValue remove
                                // the key instead of storing it.
                                applyFieldValue(sectionViewField, fieldSpec, fieldKey, fieldValue, testHash,
                                        context);
                            }
                        }
                    } else {
                        fieldKey += "[" + idx + "]";
                        testHash.remove(fieldKey);
                    }
                    return;
                }
                // This is the same sequence for a plain field, with no row index on the keys.
                if (viewField.isItVisibleByCriteria()) {
                    testHash.put(viewField.getSelector(), employee.getId());
                    for (int code : Employee.validIds) {
                        String attributeValue = AppUtils.getEmployeeFieldValue(code, employee);
                        if (!TextUtils.isEmpty(attributeValue)) {
                            testHash.put(viewField.getSelector() + "_E" + code, attributeValue);
                        } else {
                            testHash.remove(viewField.getSelector() + "_E" + code);
                        }
                    }
                    Long currentFormId = employee.getFormId();
                    if ((currentFormId == null)
                            || (currentFormId.equals(0l))) {
                        return;
                    }
                    Long formSpecId = formDao.getFormSpecIdForLocal(currentFormId);
                    if (formSpecId == null) {
                        return;
                    }
                    List<FieldSpec> fieldSpecs = fieldSpecStore.getNonStaticSpecs(formSpecId);
                    if (fieldSpecs != null && fieldSpecs.size() > 0) {
                        for (FieldSpec fieldSpec : fieldSpecs) {
                            fieldKey = viewField.getSelector() + "_" + fieldSpec.getSelector();
                            FieldValue fieldValue = fieldsDao
                                    .getFieldForFormBySpecDefault(currentFormId,
                                            fieldSpec.getFieldSpecId());
                            applyFieldValue(viewField, fieldSpec, fieldKey, fieldValue, testHash,
                                    context);
                        }
                    }
                } else {
                    // fieldKey is the bare selector at this point, so the "_E" and form keys
                    // written earlier stay.
                    testHash.remove(fieldKey);
                }
            }
        }
    }

    /**
     * Like applyFieldValue, but employee references are checked only against the settings list
     * "employeeUnderId", with no group lists. It is used by loadDependentValues for values read
     * from a referenced form. Type 17 passes the outer test but matches no inner branch, so its
     * existing entry is left unchanged. Decimal type 11 is parsed, and other types keep the
     * display text.
     */
    public static void applySimpleFieldValue(ViewField viewField, FieldSpec fieldSpec, String fieldKey,
            FieldValue fieldValue,
            HashMap<String, Object> testHash, Context context) {
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        EntityStore entityStore = EntityStore.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        String empIds = settingsCache.getString("employeeUnderId");
        // 15 = employee, 7 = customer, 14 = entity, 17 = payroll employee reference
        if (fieldSpec.getType().intValue() == 15 || fieldSpec.getType()
                .intValue() == 7 || fieldSpec.getType()
                .intValue() == 14 || fieldSpec.getType()
                .intValue() == 17) {
            if (viewField.isItVisibleByCriteria()
                    && (fieldValue == null || !TextUtils.isEmpty(fieldValue.getValue()))
                    && fieldValue != null) {
                if (fieldSpec.getType().intValue() == 15) {
                    Long employeeId = employeeRepository
                            .getEmpIdForRow(Long.parseLong(fieldValue.getValue()));
                    // The row id is first mapped to an employee id. Only membership in the
                    // employeeUnderId list keeps the reference.
                    if (AppUtils.indexOf(AppUtils.splitIds(empIds), employeeId) != -1) {
                        testHash.put(fieldKey, fieldValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                } else if (fieldSpec.getType().intValue() == 14) {
                    // The entity record must exist under the entity spec id held in typeExtra.
                    if (entityStore.containsEntity(Long.parseLong(fieldSpec.getTypeExtra()),
                            Long.parseLong(fieldValue.getValue()))) {
                        testHash.put(fieldKey, fieldValue.getValue());
                    } else {
                        testHash.remove(fieldKey);
                    }
                } else {
                    if (fieldSpec.getType().intValue() == 7) {
                        // A customer reference is kept only while isCustomerInList reports the id.
                        if (customerRepository.isCustomerInList(Long.parseLong(fieldValue.getValue()))) {
                            testHash.put(fieldKey, fieldValue.getValue());
                        } else {
                            testHash.remove(fieldKey);
                        }
                    }
                }
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            // Hidden fields, or fields with a null or empty display value, lose their key.
            if (viewField.isItVisibleByCriteria()
                    && (fieldValue == null || !TextUtils.isEmpty(fieldValue.getDisplayValue()))
                    && fieldValue != null) {
                // 11 = decimal
                if (fieldSpec.getType().intValue() == 11) {
                    testHash.put(fieldKey, AppUtils.parseDecimal(fieldValue.getDisplayValue()));
                } else {
                    testHash.put(fieldKey, fieldValue.getDisplayValue());
                }
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Stores the field's remote value instead of its local one. The remote value is set, for
     * instance, by applyNamedEnumValue. A section field is still gated on its local value: an
     * empty local value returns without touching the map. Otherwise the remote value goes under
     * "selector[idx]", and an empty remote value removes that key.
     */
    public static void putSecondaryValue(int idx, ViewField viewField, HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                fieldKey += "[" + idx + "]";
            } else {
                return;
            }
            if (!TextUtils.isEmpty(sectionViewField.getRemoteValue())) {
                testHash.put(fieldKey, sectionViewField.getRemoteValue());
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            // A plain field is not gated on its local value; only the remote value decides between
            // put and remove.
            if (!TextUtils.isEmpty(viewField.getRemoteValue())) {
                testHash.put(fieldKey, viewField.getRemoteValue());
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Behaves exactly like putSecondaryValue. The remote value is stored under the selector, and a
     * section field needs a non-empty local value first.
     */
    public static void putAlternateValue(int idx, ViewField viewField, HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                fieldKey += "[" + idx + "]";
            } else {
                return;
            }
            if (!TextUtils.isEmpty(sectionViewField.getRemoteValue())) {
                testHash.put(fieldKey, sectionViewField.getRemoteValue());
            } else {
                testHash.remove(fieldKey);
            }
        } else {
            if (!TextUtils.isEmpty(viewField.getRemoteValue())) {
                testHash.put(fieldKey, viewField.getRemoteValue());
            } else {
                testHash.remove(fieldKey);
            }
        }
    }

    /**
     * Treats the field's local value as the id of a record in another form, named by the unique id
     * in typeExtraForm. It stores the local value under the selector. It then finds the formulas
     * in this form that start with the selector, and for each operand it reads the matching field
     * from the record into testHash through applySimpleFieldValue. Field specs and section field
     * specs are scanned in turn, with keys "selector_refSelector" plus "[idx]" for sections.
     */
    public static void loadDependentValues(int idx, ViewField viewField,
            HashMap<String, Object> testHash,
            Context context) {
        String fieldKey = viewField.getSelector();
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
        FieldSpecStore2 fieldSpecStore2 = FieldSpecStore2.getInstance(context);
        if (viewField instanceof SectionViewField) {
            SectionViewField sectionViewField = (SectionViewField) viewField;
            if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                fieldKey += "[" + idx + "]";
            } else {
                return;
            }
            // The raw local value string is stored, for example "REF[0]" mapped to "1045".
            testHash.put(fieldKey, sectionViewField.getLocalValue());
            // Without a referenced form unique id, only the field's own value is stored.
            if (!TextUtils.isEmpty(sectionViewField.getTypeExtraForm())) {
                List<FieldSpec> fieldSpecs = fieldSpecStore
                        .getSpecsByFormula(sectionViewField.getFormSpecId(), sectionViewField.getSelector());
                if (fieldSpecs != null && fieldSpecs.size() > 0) {
                    for (FieldSpec fieldSpec : fieldSpecs) {
                        if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula()
                                .startsWith(sectionViewField.getSelector())) {
                            // split into operands, keeping the arithmetic operators as separate tokens
                            String[] splitString = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                            for (int i = 0; i < splitString.length; i++) {
                                // "REF_A1" gives "A1", the part after "_". A token without "_" is
                                // used whole.
                                String[] splitValues = splitString[i].split("_");
                                // The active form spec for the unique id is looked up for each
                                // token, and a null or non-positive id skips that token.
                                Long latestFormId = formSpecDao.findActiveIdByUniqueId(sectionViewField.getTypeExtraForm());
                                if (latestFormId != null && latestFormId > 0l) {
                                    FieldSpec referenceSpec = fieldSpecStore
                                            .getBySelector(latestFormId, splitValues.length > 1 ? splitValues[1] : splitValues[0]);
                                    if (referenceSpec != null) {
                                        // The value is read with the local value as the record id,
                                        // so it must be numeric, together with the referenced
                                        // spec's selector and form spec.
                                        FieldValue fieldValue = fieldsDao
                                                .getFieldWithDisplayValue(Long.parseLong(sectionViewField.getLocalValue()), referenceSpec.getSelector(),
                                                        referenceSpec.getFormSpecId());
                                        if (fieldValue != null) {
                                            fieldKey =
                                                    sectionViewField.getSelector() + "_" + referenceSpec.getSelector() + "[" + idx + "]";
                                            applySimpleFieldValue(sectionViewField, referenceSpec, fieldKey, fieldValue, testHash,
                                                    context);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Section field specs whose formula contains the selector are scanned next, with
                // the same operand handling.
                List<SectionFieldSpec> sectionFieldSpecsList = fieldSpecStore2.loadByFormulaContaining(sectionViewField.getFormSpecId(), sectionViewField.getSelector());
                if (sectionFieldSpecsList != null && sectionFieldSpecsList.size() > 0) {
                    for (SectionFieldSpec fieldSpec : sectionFieldSpecsList) {
                        if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula()
                                .startsWith(sectionViewField.getSelector())) {
                            String[] splitString = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                            for (int i = 0; i < splitString.length; i++) {
                                String[] splitValues = splitString[i].split("_");
                                // This pass resolves the referenced form with getByUniqueId and
                                // uses that spec's id, not the active id from
                                // findActiveIdByUniqueId.
                                FormSpec formSpec = formSpecDao.getByUniqueId(sectionViewField.getTypeExtraForm());
                                if (formSpec != null && formSpec.getId() > 0l) {
                                    FieldSpec referenceSpec = fieldSpecStore
                                            .getBySelector(splitValues.length > 1 ? formSpec.getId() : formSpec.getId(), splitValues.length > 1 ? splitValues[1] : splitValues[0]);
                                    if (referenceSpec != null) {
                                        FieldValue fieldValue = fieldsDao
                                                .getFieldWithDisplayValue(Long.parseLong(sectionViewField.getLocalValue()), referenceSpec.getSelector(),
                                                        referenceSpec.getFormSpecId());
                                        if (fieldValue != null) {
                                            fieldKey =
                                                    sectionViewField.getSelector() + "_" + referenceSpec.getSelector() + "[" + idx + "]";
                                            applySimpleFieldValue(sectionViewField, referenceSpec, fieldKey, fieldValue, testHash,
                                                    context);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A plain field with an empty local value returns without removing an older key, just
            // like the section case.
            if (!TextUtils.isEmpty(viewField.getLocalValue())) {
                testHash.put(fieldKey, viewField.getLocalValue());
            } else {
                return;
            }
            if (!TextUtils.isEmpty(viewField.getTypeExtraForm())) {
                List<FieldSpec> fieldSpecs = fieldSpecStore
                        .getSpecsByFormula(viewField.getFormSpecId(), viewField.getSelector());
                if (fieldSpecs != null && fieldSpecs.size() > 0) {
                    for (FieldSpec fieldSpec : fieldSpecs) {
                        if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula()
                                .startsWith(viewField.getSelector())) {
                            // The same operator-keeping split applies, so "REF_A1*2" gives
                            // "REF_A1", "*", "2".
                            String[] splitString = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                            for (int i = 0; i < splitString.length; i++) {
                                String[] splitValues = splitString[i].split("_");
                                Long latestFormId = formSpecDao.findActiveIdByUniqueId(viewField.getTypeExtraForm());
                                if (latestFormId != null && latestFormId > 0l) {
                                    FieldSpec referenceSpec = fieldSpecStore
                                            .getBySelector(latestFormId, splitValues.length > 1 ? splitValues[1] : splitValues[0]);
                                    if (referenceSpec != null) {
                                        FieldValue fieldValue = fieldsDao
                                                .getFieldWithDisplayValue(Long.parseLong(viewField.getLocalValue()), referenceSpec.getSelector(),
                                                        referenceSpec.getFormSpecId());
                                        if (fieldValue != null) {
                                            fieldKey =
                                                    viewField.getSelector() + "_" + referenceSpec.getSelector();
                                            applySimpleFieldValue(viewField, referenceSpec, fieldKey, fieldValue, testHash,
                                                    context);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                List<SectionFieldSpec> sectionFieldSpecsList = fieldSpecStore2.loadByFormulaContaining(viewField.getFormSpecId(), viewField.getSelector());
                if (sectionFieldSpecsList != null && sectionFieldSpecsList.size() > 0) {
                    for (SectionFieldSpec fieldSpec : sectionFieldSpecsList) {
                        if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula().startsWith(viewField.getSelector())) {
                            String[] splitString = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                            for (int i = 0; i < splitString.length; i++) {
                                String[] splitValues = splitString[i].split("_");
                                // As in the section branch, the form spec is fetched by unique id
                                // and must have a positive id.
                                FormSpec formSpec = formSpecDao.getByUniqueId(viewField.getTypeExtraForm());
                                if (formSpec != null && formSpec.getId() > 0l) {
                                    // A token with "_" is looked up by its second part, and any
                                    // other token is looked up whole, against the same form spec
                                    // id.
                                    FieldSpec referenceSpec = splitValues.length > 1 ? fieldSpecStore
                                            .getBySelector(formSpec.getId(), splitValues[1]) : fieldSpecStore
                                            .getBySelector(formSpec.getId(), splitValues[0]);
                                    if (referenceSpec != null) {
                                        FieldValue fieldValue = fieldsDao
                                                .getFieldWithDisplayValue(Long.parseLong(viewField.getLocalValue()), referenceSpec.getSelector(),
                                                        referenceSpec.getFormSpecId());
                                        if (fieldValue != null) {
                                            fieldKey =
                                                    viewField.getSelector() + "_" + referenceSpec.getSelector();
                                            applySimpleFieldValue(viewField, referenceSpec, fieldKey, fieldValue, testHash,
                                                    context);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
