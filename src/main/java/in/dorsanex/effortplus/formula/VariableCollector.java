/*
 * Walks a formula parse tree and returns a Set<String> of referenced names from each visit. Add
 * and multiply/divide nodes merge the sets of both operands and skip a null side. Cell references
 * contribute their full text, while indexed references contribute only their name part. Unary
 * nodes pass their operand's set through. Argument lists gather names from their expression
 * children and from assignment pairs in their sequence.
 */
package in.dorsanex.effortplus.formula;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;

public class VariableCollector extends BaseFormulaVisitor {

    @Override
    public Object visitAddExpr(FormulaParser.AddExprContext addExpr) {
        return collectAddExpr(addExpr);
    }


    @Override
    public Object visitArgList(FormulaParser.ArgListContext argList) {
        return collectArgList(argList);
    }


    @Override
    public Object visitCellRef(FormulaParser.CellRefContext literal) {
        return collectLiteral(literal);
    }

    @Override
    public Object visitIndexedRef(FormulaParser.IndexedRefContext variable) {
        return collectVariable(variable);
    }

    @Override
    public Object visitFunctionCall(FormulaParser.FunctionCallContext functionCall) {
        return collectFunctionCall(functionCall);
    }

    @Override
    public Object visitMulDiv(FormulaParser.MulDivContext mulExpr) {
        return collectMulExpr(mulExpr);
    }

    @Override
    public Object visitUnaryExpr(FormulaParser.UnaryExprContext unaryExpr) {
        return collectUnaryExpr(unaryExpr);
    }

    public Set<String> collectStart(FormulaParser.StartContext start) {
        return null;
    }

    public boolean isNumber(String text) {
        // Pattern.matches must match the whole text, so only unsigned runs of digits count: "42"
        // is a number, while "4.2", "-4" and "x1" are not.
        return Pattern.matches("[0-9]+", text);
    }

    @Override
    public Object visitStart(FormulaParser.StartContext start) {
        return collectStart(start);
    }

    public Set<String> collectAddExpr(FormulaParser.AddExprContext addExpr) {
        // The cast assumes each visit of a sub-expression yields a Set<String> or null. The union
        // drops duplicates, so x + x yields {x}.
        Set<String> left = (Set<String>) visit(addExpr.expr(0));
        Set<String> right = (Set<String>) visit(addExpr.expr(1));
        Set<String> names = new HashSet<>();
        if (left != null) {
            names.addAll(left);
        }
        if (right != null) {
            names.addAll(right);
        }
        return names;
    }

    public Set<String> collectArgList(FormulaParser.ArgListContext argList) {
        FormulaParser.ExprSequenceContext sequence = argList.exprSequence();
        Set<String> names = new HashSet<>();
        // Only direct children of the sequence are examined. Expression children are visited
        // recursively, assignment children are handled inline below, and any other child, such as
        // a separator token, adds nothing.
        for (int i = 0; i < sequence.getChildCount(); i++) {
            ParseTree child = sequence.getChild(i);
            if (child instanceof FormulaParser.IndexedRefContext
                    || child instanceof FormulaParser.ExprContext) {
                Set<String> childNames = (Set<String>) visit(child);
                if (childNames != null) {
                    names.addAll(childNames);
                }
            } else if (child instanceof FormulaParser.AssignmentContext) {
                FormulaParser.AssignmentContext pair = (FormulaParser.AssignmentContext) child;
                FormulaParser.ExprContext left = pair.expr(0);
                FormulaParser.ExprContext right = pair.expr(1);
                // An assignment pair adds its two sides together. Two indexed references
                // contribute their name parts. Otherwise the full text of each side is added only
                // when neither side is all digits, so a=b adds a and b, while a=5 adds nothing,
                // not even a.
                if (left instanceof FormulaParser.IndexedRefContext
                        && right instanceof FormulaParser.IndexedRefContext) {
                    names.add(((FormulaParser.IndexedRefContext) left).name().getText());
                    names.add(((FormulaParser.IndexedRefContext) right).name().getText());
                } else if (!isNumber(left.getText()) && !isNumber(right.getText())) {
                    // numeric operands are not variable names
                    names.add(left.getText());
                    names.add(right.getText());
                }
            }
        }
        return names;
    }

    public Set<String> collectLiteral(FormulaParser.CellRefContext literal) {
        // Unlike collectVariable, this keeps the complete text of the cell reference as the name.
        String text = literal.getText();
        Set<String> names = new HashSet<>();
        names.add(text);
        return names;
    }

    public Set<String> collectVariable(FormulaParser.IndexedRefContext variable) {
        // Only the name() part of an indexed reference is kept, and the rest of its text is
        // dropped.
        String text = variable.name().getText();
        Set<String> names = new HashSet<>();
        names.add(text);
        return names;
    }

    public Set<String> collectFunctionCall(FormulaParser.FunctionCallContext functionCall) {
        return null;
    }

    public Set<String> collectMulExpr(FormulaParser.MulDivContext mulExpr) {
        // Uses the same null-skipping union as collectAddExpr, applied to multiply and divide
        // nodes.
        Set<String> left = (Set<String>) visit(mulExpr.expr(0));
        Set<String> right = (Set<String>) visit(mulExpr.expr(1));
        Set<String> names = new HashSet<>();
        if (left != null) {
            names.addAll(left);
        }
        if (right != null) {
            names.addAll(right);
        }
        return names;
    }

    public Set<String> collectUnaryExpr(FormulaParser.UnaryExprContext unaryExpr) {
        // A unary node adds no names of its own and returns its operand's set unchanged, which may
        // be null.
        return (Set<String>) visit(unaryExpr.expr());
    }
}
