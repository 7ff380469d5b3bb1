package in.dorsanex.effortplus.formula;

import in.dorsanex.effortplus.AppUtils;

import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FormulaEvaluator extends BaseFormulaVisitor<Object> {
  /**
   * Nested evaluators built in visitArgList receive this same map instance.
   */
  private Map<String, Object> values;
  private int index;
  private int maxIndex;

  public FormulaEvaluator(Map<String, Object> values, int index) {
    this.values = values;
    this.index = index;
    this.maxIndex = 0;
    if (values == null) {
      return;
    }
    // The highest "[n]" index among the keys bounds the indexed lookups.
    for (String key : values.keySet()) {
      if (key == null) {
        continue;
      }
      // Only the first '[' and first ']' count: "cost[12]" gives "12" and so 12.
      int start = key.indexOf('[');
      int stop = key.indexOf(']');
      if (start != -1 && stop != -1) {
        String numStr = key.substring(start + 1, stop);
        // Non-digit contents such as "a[x]" make parseInt throw NumberFormatException out of the
        // constructor.
        int number = Integer.parseInt(numStr);
        if (number > maxIndex) {
          maxIndex = number;
        }
      }
    }
  }

  // True if a cell reference or token in the subtree starts with "S".
  private boolean containsSRef(ParseTree tree) {
    for (int i = 0; i < tree.getChildCount(); i++) {
      ParseTree child = tree.getChild(i);
      // Cell references and tokens are tested by their whole text, and other nodes are searched
      // recursively, so a deeper nested reference is still found.
      if (child instanceof FormulaParser.CellRefContext || child instanceof TerminalNode) {
        if (child.getText().startsWith("S")) {
          return true;
        }
      } else if (containsSRef(child)) {
        return true;
      }
    }
    return false;
  }

  public Double parseNumber(FormulaParser.StartContext ctx) {
    try {
      return Double.parseDouble(ctx.decimal().getText());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public Double toDouble(Object value) {
    if (value == null) {
      return 0.0;
    }
    if (value.toString().contains(":")) {
      return (double) AppUtils.parseTime(value.toString()).getTime();
    }

    // Other values must parse as a double: an Integer 5 gives 5.0, and non-numeric text throws
    // NumberFormatException.
    return Double.parseDouble(value.toString());
  }

  @Override
  public Object visitAddExpr(FormulaParser.AddExprContext ctx) {
    // Both operands are visited before the operator is checked, and any operator other than PLUS
    // subtracts: left null and right 4 give 0.0 + 4.0 = 4.0.
    Object left = visit(ctx.expr(0));
    Object right = visit(ctx.expr(1));

    // Missing operands count as 0 here, whereas visitMulDiv yields null.
    return ctx.PLUS() != null ? toDouble(left) + toDouble(right) : toDouble(left) - toDouble(right);
  }

  // Sums ("sum") or multiplies (any other function) the arguments, expanding ranges.
  @Override
  public Object visitArgList(FormulaParser.ArgListContext ctx) {
    String funcName = ctx.functionName().getText();
    FormulaParser.ExprSequenceContext exprSeq = ctx.exprSequence();
    // The seed is the identity, 0 for sum and 1 otherwise; if nothing contributes, this Integer is
    // returned unchanged.
    Object result = "sum".equalsIgnoreCase(funcName) ? 0 : 1;

    // Children matching no branch, such as terminal tokens, add nothing.
    for (int i = 0; i < exprSeq.getChildCount(); i++) {

      ParseTree child = exprSeq.getChild(i);

      Object value;
      // IndexedRefContext is a kind of ExprContext, so it is tested first, which keeps indexed
      // references out of the S-reference expansion.
      if (child instanceof FormulaParser.IndexedRefContext) {
        value = visit(child);
        // Absent entries are skipped, so they neither add 0 nor zero a product.
        if (value == null) {
          continue;
        }
        result = "sum".equalsIgnoreCase(funcName) ?
            toDouble(result) + toDouble(value) :
            toDouble(result) * toDouble(value);
      } else if (child instanceof FormulaParser.ExprContext) {
        // Each pass evaluates the subtree with index idx, so a bare reference reads name[idx]:
        // with Sa[1]=2, Sa[2]=5 and maxIndex 2, summing Sa gives 7.0. Index 0 is never used here,
        // and a maxIndex of 0 adds nothing.
        if (containsSRef(child)) {
          for (int idx = 1; idx <= maxIndex; idx++) {
            FormulaEvaluator evaluator = new FormulaEvaluator(values, idx);
            Object evaluated = evaluator.visit(child);
            if (evaluated == null) {
              continue;
            }
            result = "sum".equalsIgnoreCase(funcName) ?
                toDouble(result) + toDouble(evaluated) :
                toDouble(result) * toDouble(evaluated);
          }
          // Skips the ordinary visit below so the expression is not counted twice.
          continue;
        }
        value = visit(child);
        if (value == null) {
          continue;
        }
        result = "sum".equalsIgnoreCase(funcName) ?
            toDouble(result) + toDouble(value) :
            toDouble(result) * toDouble(value);
      } else if (child instanceof FormulaParser.AssignmentContext) {
        FormulaParser.AssignmentContext assignment = (FormulaParser.AssignmentContext) child;
        FormulaParser.ExprContext startCtx = assignment.expr(0);
        FormulaParser.ExprContext endCtx = assignment.expr(1);

        // The name comes from the start only, and each name[idx] in the range is combined, a
        // missing key counting as 0 for sums and 1 for products; x[2] to x[4] sums x[2], x[3] and
        // x[4].
        if (startCtx instanceof FormulaParser.IndexedRefContext &&
            endCtx instanceof FormulaParser.IndexedRefContext) {
          FormulaParser.IndexedRefContext start = (FormulaParser.IndexedRefContext) startCtx;
          FormulaParser.IndexedRefContext end = (FormulaParser.IndexedRefContext) endCtx;

          Object startIndexObj = visit(start.index());
          Object endIndexObj = visit(end.index());
          // Indexes are truncated by intValue, and a start above the end gives an empty range.
          int startIndex = toDouble(startIndexObj).intValue();
          int endIndex = toDouble(endIndexObj).intValue();

          for (int idx = startIndex; idx <= endIndex; idx++) {
            String key = start.name().getText() + "[" + idx + "]";
            Object val = values.get(key);
            result = "sum".equalsIgnoreCase(funcName) ?
                toDouble(result) + (val != null ? toDouble(val) : 0) :
                toDouble(result) * (val != null ? toDouble(val) : 1);
          }
        } else {
          String startText = startCtx.getText();
          String endText = endCtx.getText();

          // Integer ends combine the integers themselves: 1 to 4 gives 10 as a sum and 24 as a
          // product.
          if (isNumeric(startText) && isNumeric(endText)) {
            int start = Integer.parseInt(startText);
            int end = Integer.parseInt(endText);
            for (int idx = start; idx <= end; idx++) {
              result = "sum".equalsIgnoreCase(funcName) ?
                  toDouble(result) + idx :
                  toDouble(result) * idx;
            }
          } else if (!isNumeric(startText) && !isNumeric(endText)) {
            String[] startSlices = startText.split("F");
            String[] endSlices = endText.split("F");

            String varName = startSlices[0];

            int start = Integer.parseInt(startSlices[1]);
            int end = Integer.parseInt(endSlices[1]);

            for (int idx = start; idx <= end; idx++) {
              if (varName.length() > 0) {
                result = "sum".equalsIgnoreCase(funcName) ?
                    toDouble(result) + toDouble(sumIndexed(varName + "F" + idx)) :
                    toDouble(result) * toDouble(sumIndexed(varName + "F" + idx));
              } else {
                result = "sum".equalsIgnoreCase(funcName) ?
                    toDouble(result) + toDouble(values.get("F" + idx)) :
                    toDouble(result) * toDouble(values.get("F" + idx));
              }
            }
          }
        }
      }
    }

    return result;
  }

  // Looks up the plain name first, then the current index, then the highest index.
  @Override
  public Object visitCellRef(FormulaParser.CellRefContext ctx) {
    String variable = ctx.getText();
    if (values.containsKey(variable)) {
      return values.get(variable);
    }
    variable = ctx.getText() + "[" + index + "]";
    if (values.containsKey(variable)) {
      return values.get(variable);
    }
    // With index 5 and keys only up to x[3], reference x reads x[3].
    variable = ctx.getText() + "[" + maxIndex + "]";
    if (values.containsKey(variable)) {
      return values.get(variable);
    }
    return null;
  }

  @Override
  public Object visitIndexedRef(FormulaParser.IndexedRefContext ctx) {
    Object index = visit(ctx.index());
    // The index is evaluated and truncated, so 2.7 reads name[2] and a null index reads name[0];
    // an absent key returns null.
    String variable = ctx.name().getText() + "[" + toDouble(index).intValue() + "]";
    return values.get(variable);
  }

  @Override
  public Object visitFunctionCall(FormulaParser.FunctionCallContext ctx) {
    try {
      // The value is the integer token as an Integer, or null when it does not parse as an int.
      return Integer.parseInt(ctx.integer().getText());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  @Override
  public Object visitMulDiv(FormulaParser.MulDivContext ctx) {
    Object left = visit(ctx.expr(0));
    Object right = visit(ctx.expr(1));

    if (left == null) {
      return null;
    }
    if (right == null) {
      return null;
    }

    if (ctx.STAR() != null) {
      return (toDouble(left)) * toDouble(right);
    }
    // Any operator other than STAR divides, and a zero divisor gives null: 6/3 is 2.0 but 6/0 is
    // null.
    return toDouble(right) == 0 ?
        null : toDouble(left) / toDouble(right);
  }

  @Override
  public Object visitUnaryExpr(FormulaParser.UnaryExprContext ctx) {
    return visit(ctx.expr());
  }

  @Override
  public Object visitSignExpr(FormulaParser.SignExprContext ctx) {
    Object value = visit(ctx.expr());
    // Only MINUS with a non-null value negates, returning a Double; otherwise the operand comes
    // back unchanged, keeping its type.
    return ctx.MINUS() != null && value != null ? -toDouble(value) : value;
  }

  public boolean isNumeric(String expr) {
    // Only unsigned digit runs match, so "-2" and "1.5" are not numeric.
    return Pattern.matches("[0-9]+", expr);
  }

  @Override
  public Object visitStart(FormulaParser.StartContext ctx) {
    // Reads just the decimal token without visiting the rest of the tree.
    Double value = parseNumber(ctx);
    return value;
  }

  // Adds up ref[0] .. ref[maxIndex], treating missing entries as 0.
  public Object sumIndexed(String ref) {
    double sum = 0;
    // Starts at index 0, unlike the S-reference loop in visitArgList, which starts at 1.
    for (int i = 0; i <= maxIndex; i++) {
      String key = ref + "[" + i + "]";
      Object value = values.get(key);
      sum += value != null ? toDouble(value) : 0;
    }
    return sum;
  }

}
