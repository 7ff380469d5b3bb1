/*
 * Shared base for the per-type form field helpers: a subclass builds the widget in createView, and
 * bind and handleChange do common work around it. When form.hasChanges() is true, both first call
 * recalculate, then applyEnabledState. recalculate evaluates the field spec's formula through the
 * ANTLR lexer, the parser and FormulaEvaluator, and writes the result back into the FormItem and
 * the database. bind also applies background colors, taken either from the field or from another
 * item found by selector. loadValue and saveValue fetch the item's current view from the form and
 * send it through bind and handleChange.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaEvaluator;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.dao.FontSpecStore;

/**
 * Base helper class for form fields. {@link #createView()} creates the field's widget and
 * {@link #bind(android.view.View)} shows the form item's value on it.
 */
public abstract class InputHelper {

    /**
     * Item whose values this helper reads and writes; changes are persisted with
     * field.insert(form.getDatabase()).
     */
    protected FormItem field;
    protected FormHost form;
    /**
     * Used to build widgets and load font specs; evaluateExpression shows its toast with
     * form.getContext() instead.
     */
    protected Context context;

    public InputHelper(Context context, FormHost form, FormItem field) {
        this.context = context;
        this.form = form;
        this.field = field;
    }

    /**
     * Returns the field's widget, or null when the type has nothing to show; bind and handleChange
     * both return early on a null widget.
     */
    public abstract View createView();

    /**
     * No-op hook for subclasses; nothing in this class calls it.
     */
    public void onBound(View widget) {

    }

    /**
     * Visibility is read before and after form.refreshItem, and the row view is rebuilt and shown
     * or hidden only when it flipped. Editability is then set on every call, so a field blocked by
     * the spec flag or marked not editable stays disabled.
     */
    private void applyEnabledState(View itemView) {
        if (field.hasDependencyCriteria()) {
            boolean previouslyEnabled = field.isVisible(form);
            form.refreshItem(field);
            boolean nowEnabled = field.isVisible(form);
            // Switch visibility only if there's a change.
            if (previouslyEnabled != nowEnabled) {
                // buildItemView may return null, in which case visibility is left as it is.
                View baseView = form.buildItemView(field);
                if (baseView != null) {
                    baseView.setVisibility(field.isVisible(form) ? View.VISIBLE : View.GONE);
                }
            }
        }

        if (field.isAffectedByFieldSpecFlag(form) || !field.isEditable()) {
            setEditable(itemView, false);
        } else {
            setEditable(itemView, true);
        }

        // Type 23 is always computed.
        if (field.getType() == 23) {
            final FieldSpec spec = field.getFieldSpec(form);
            spec.setComputed(true);
        }
    }

    /**
     * Lexes and parses the spec's formula from the expression rule, then visits the tree with a
     * FormulaEvaluator given these values and the section instance id (0 when none). Returns the
     * visitor's result. It returns null instead when reading the formula fails, after a toast
     * naming the field's label, or when evaluation throws; callers treat null as no result.
     */
    protected Object evaluateExpression(HashMap<String, Object> values) {
        int sectionInstanceId = field.getSectionInstanceId() != null
                ? field.getSectionInstanceId() : 0;
        FormulaEvaluator evaluator = new FormulaEvaluator(values, sectionInstanceId);
        StringReader stringReader = new StringReader(field.getFieldSpec(form).getFormula());
        ANTLRInputStream antlrInputStream;
        try {
            antlrInputStream = new ANTLRInputStream(stringReader);
        } catch (IOException e) {
            FieldSpec fieldSpec = field.getFieldSpec(form);
            Toast.makeText(form.getContext(), "Could not compute " + fieldSpec.getLabel(),
                    Toast.LENGTH_LONG).show();
            return null;
        }
        ExprLexer calcLexer = new ExprLexer(antlrInputStream);
        CommonTokenStream commonTokenStream = new CommonTokenStream(calcLexer);
        FormulaParser calcParser = new FormulaParser(commonTokenStream);
        FormulaParser.ExpressionContext expressionResult = calcParser.expression();
        try {
            return evaluator.visit(expressionResult);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empty defaults for subclasses to override.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Common formatting for the widget.
     *
     * @param widget input widget view
     */
    public void bind(View widget) {
        if (widget == null) {
            return;
        }
        // Enabled state should be recalculated whenever form changes.
        if (form.hasChanges()) {
            // Order matters: recalculate stores the computed value first, then applyEnabledState
            // refreshes the item against the form.
            recalculate();
            applyEnabledState(widget);
        }

        // When either target expression is set, the background color is resolved from the form and
        // applied after the row is stored.
        if (!TextUtils.isEmpty(field.getTargetFieldExpression1())
                || !TextUtils.isEmpty(field.getTargetFieldExpression2())) {
            field.resolveBackgroundColor(form);
            // Store to database immediately
            field.insert(form.getDatabase());
            applyBackground(widget, field.getBackgroundColor(), field.getSectionInstanceId());
        }

        // Indirect criteria borrow the color of another item in the same section instance, looked
        // up by selector in the database; if none is found, the current background stays.
        if (field.hasIndirectBackgroundColorCriteria()) {
            final FormItem target = FormItem.findBySelector(form.getDatabase(),
                    field.getBackgroundColorSelector(), field.getSectionInstanceId());
            if (target != null) {
                applyBackground(widget, target.getBackgroundColor(), field.getSectionInstanceId());
            }
        }
    }

    /**
     * An empty color restores a default: an EditText on API 16+ gets a fresh EditText's
     * background, and any other view goes transparent. Otherwise the value is hex without the
     * hash, e.g. "FF0000" becomes "#FF0000"; Color.parseColor throws IllegalArgumentException for
     * text it cannot parse.
     */
    protected void applyBackground(View widget, String backgroundColor, Integer sectionInstanceId) {
        if (widget == null) {
            return;
        }

        if (TextUtils.isEmpty(backgroundColor)) {
            if (widget instanceof EditText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widget.setBackground(new EditText(context).getBackground());
            } else {
                widget.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            widget.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }
    }

    /**
     * Routes through the form, which decides how a view is disabled; SelectInputHelper overrides
     * this for spinners and radio groups.
     */
    protected void setEditable(View view, boolean editable) {
        form.setViewEnabled(view, editable);
    }

    /**
     * Size codes "s", "m" and "l" map to the platform's small, medium and large text appearance;
     * other codes are ignored. Color is set after the appearance because an appearance carries its
     * own text color. Color.TRANSPARENT (0) means no color override, Typeface.NORMAL means no
     * style change, and a null underline flag counts as false.
     */
    protected void applyTextStyle(TextView textView, FontSpec spec) {
        if (spec == null) {
            return;
        }
        final String fontSize = spec.getFontSize();
        if (!TextUtils.isEmpty(fontSize)) {
            switch (fontSize) {
                case "s":
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    break;
                case "m":
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    break;
                case "l":
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    break;
            }
        }
        final int color = spec.getColor();
        if (color != Color.TRANSPARENT) {
            textView.setTextColor(color);
            // The link color follows the text color only when form.hasChanges() is false.
            if (!form.hasChanges()) {
                textView.setLinkTextColor(color);
            }
        }
        final int fontStyle = spec.getFontStyle();
        if (fontStyle != Typeface.NORMAL) {
            final Typeface face = textView.getTypeface();
            textView.setTypeface(face, fontStyle);
        }
        if (spec.getUnderLine() != null && spec.getUnderLine()) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * A null id leaves the view unstyled; otherwise the spec is loaded from the app-wide
     * FontSpecStore, and applyTextStyle ignores a null result.
     */
    protected void applyTextStyleById(TextView textView, Long fontSpecDbId) {
        if (fontSpecDbId == null) {
            return;
        }
        final FontSpecStore store = FontSpecStore.getInstance(context.getApplicationContext());
        final FontSpec spec = store.load(fontSpecDbId);
        applyTextStyle(textView, spec);
    }

    /**
     * Called when the widget's value may have changed.
     *
     * @return {@code true} if the stored value changed; always {@code false} here.
     */
    public boolean handleChange(View widget) {
        if (widget == null) {
            return false;
        }
        // Enabled state should be recalculated whenever form changes.
        if (form.hasChanges()) {
            recalculate();
            applyEnabledState(widget);
        }
        // The base never reports a change; SelectInputHelper computes its own result after calling
        // this.
        return false;
    }

    /**
     * getValue reads and setValue writes the item's remote value, which recalculate fills for
     * non-media fields.
     */
    public String getValue() {
        return field.getRemoteValue();
    }

    protected void setValue(String value) {
        field.setRemoteValue(value);
    }

    /**
     * Throws ClassCastException unless the widget is a TextView; surrounding whitespace is
     * trimmed.
     */
    protected String getTextValue(View widget) {
        final TextView textView = (TextView) widget;
        return textView.getText().toString().trim();
    }

    /**
     * A null view from the form makes bind a no-op.
     */
    public void loadValue() {
        final View widget = form.getItemView(field);
        bind(widget);
    }

    /**
     * A null view from the form makes handleChange return false without work.
     */
    public void saveValue() {
        final View widget = form.getItemView(field);
        handleChange(widget);
    }

    /**
     * Media types store a formula result as the local value and clear the remote one; other types
     * store it as the remote value and clear the local one. A field qualifies when its spec is
     * computed, or is a default field whose target value is still empty; type 23 always qualifies.
     * A null result leaves the item untouched, except for type 23, which is reset to the formatted
     * 0.0.
     */
    public void recalculate() {
        // Update values for computed fields
        final FieldSpec fieldSpec = field.getFieldSpec(form);
        if (FieldSpec.isMediaType(fieldSpec.getType())
                && (fieldSpec.isComputed()
                || (fieldSpec.isDefaultField() && field.isLocalValueEmpty()))) {
            Object object = evaluateExpression(field.getFormulaValues(form));
            if (object != null) {
                final String localValue = object.toString();
                field.setLocalValue(localValue);
                field.setRemoteValue((String) null);
                field.setDisplayValue(localValue);
                field.insert(form.getDatabase());
            }
        } else if (!FieldSpec.isMediaType(fieldSpec.getType())
                && (fieldSpec.isComputed() || fieldSpec.getType() == 23
                || (fieldSpec.isDefaultField() && field.isRemoteValueEmpty()))) {
            Object object = evaluateExpression(field.getFormulaValues(form));
            if (object != null) {
                String value;
                if (fieldSpec.getType() == 23) {
                    // Type 23 needs a numeric result; a non-numeric string throws
                    // NumberFormatException here, outside evaluateExpression's catch.
                    double number = Double.parseDouble(object.toString());
                    value = NumberTextFormatter.format(number);
                } else if (fieldSpec.getType() != 2
                        && fieldSpec.getType() != 16) {
                    value = object.toString();
                } else {
                    // Digits come from the spec's decimal limit; null or -1 means 2 for type 16
                    // and 0 for type 2. Example: type 16, no limit, result 3.14159 gives the
                    // pattern "%.2f" and the value "3.14".
                    Integer digits = fieldSpec.getDecimalValueLimit();
                    if (digits == null || digits == -1) {
                        digits = fieldSpec.getType() == 16 ? 2 : 0;
                    }
                    // A point is the decimal separator, so NumberField can parse the stored value.
                    value = String.format(Locale.US, "%." + digits + "f",
                            Double.parseDouble(object.toString()));
                }
                // The display value is copied from the stored remote value so the two match.
                setValue(value);
                field.setLocalValue((String) null);
                field.setDisplayValue(getValue());
                field.insert(form.getDatabase());
            } else if (object == null && fieldSpec.getType() == 23) {
                setValue(NumberTextFormatter.format(0.0));
                field.setLocalValue((String) null);
                field.setDisplayValue(getValue());
                field.insert(form.getDatabase());
            }
        } else {
            return;
        }
    }

    /**
     * Builds the item's row and, only when it is a LinearLayout, hands it to an ItemHelper from
     * ItemHelperFactory, calling canHandle with flag one false and flag two true.
     */
    protected void attachLayout() {
        final View view = form.buildItemView(field);
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            final ItemHelper itemHelper = ItemHelperFactory.create(context, form, linearLayout,
                    field);
            BooleanFlags flags = new BooleanFlags();
            flags.setFlagOne(false);
            flags.setFlagTwo(true);
            itemHelper.canHandle(flags);
        }
    }

}
