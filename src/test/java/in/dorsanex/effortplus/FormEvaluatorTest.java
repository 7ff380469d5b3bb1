package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import in.dorsanex.effortplus.model.ViewField;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Formulas as forms evaluate them: FormEvaluator over a form's field values. */
public class FormEvaluatorTest {
    private final HashMap<String, Object> values = new HashMap<>();

    private Object eval(String formula) {
        ViewField field = new ViewField();
        field.setFormula(formula);
        return FormEvaluator.evaluateExpression(values, field);
    }

    private double num(String formula) {
        return Double.parseDouble(eval(formula).toString());
    }

    @Test
    public void arithmeticKeepsPrecedenceAssociativityAndSigns() {
        assertEquals(14.0, num("2+3*4"), 0);
        assertEquals(20.0, num("(2+3)*4"), 0);
        assertEquals(3.0, num("10-4-3"), 0);
        assertEquals(2.0, num("8/2/2"), 0);
        assertEquals(4.0, num("-2*3+10"), 0);
        assertEquals(-5.0, num("-(2+3)"), 0);
        assertEquals(2.5, num("5/2"), 0);
        assertEquals(1.75, num("1.5+.25"), 0);
    }

    @Test
    public void fieldReferencesReadTheFormValuesAndSectionRows() {
        values.put("F1", "12");
        values.put("F2", "3");
        values.put("qty[1]", "2");
        values.put("qty[2]", "5");
        assertEquals(41.0, num("F1*F2+qty[2]"), 0);
        assertEquals(4.0, num("F1/F2"), 0);
        // a missing field adds nothing; an unindexed row name reads the last row
        assertEquals(12.0, num("F1+F9"), 0);
        assertEquals(5.0, num("qty"), 0);
        assertEquals(Arrays.asList("F1", "F2", "qty"),
                new java.util.ArrayList<>(new java.util.TreeSet<>(FormEvaluator.getReferencedNames("F1*F2+sum(qty[1]:qty[3])"))));
    }

    @Test
    public void functionsSumOrMultiplyTheirArgumentsAndRanges() {
        values.put("F1", "4");
        values.put("F2", "6");
        values.put("F3", "10");
        values.put("a[1]", "2");
        values.put("a[3]", "4");
        values.put("S1[1]", "2");
        values.put("S1[2]", "3");
        assertEquals(15.0, num("sum(F1, F2, 5)"), 0);
        assertEquals(24.0, num("mul(F1, F2)"), 0);
        assertEquals(20.0, num("sum(F1:F3)"), 0);
        assertEquals(6.0, num("sum(a[1]:a[3])"), 0);
        assertEquals(8.0, num("mul(a[1]:a[3])"), 0);
        assertEquals(9.0, num("sum(2:4)"), 0);
        assertEquals(24.0, num("mul(2:4)"), 0);
        // a section reference is taken once per row
        assertEquals(10.0, num("sum(S1*2)"), 0);
        assertEquals(11.0, num("1+sum(F1,F2)"), 0);
    }

    @Test
    public void syntaxErrorsAreRecoveredAndAnUncomputableFormulaGivesNoResult() {
        values.put("F1", "12");
        // the parser's recovery drops the stray token or adds the missing one, as the callers rely on
        assertEquals(5.0, num("2+*3"), 0);
        assertEquals(5.0, num("(2+3"), 0);
        assertEquals(12.0, num("F1+"), 0);
        // no value: callers treat null as "no result" and clear the computed field
        assertNull(eval("F1*"));
        assertNull(eval("F1/0"));
        assertNull(eval(""));
    }
}
