/*
 * Gives each formula parse-tree node kind a default visit that just walks its children, so a
 * subclass such as FormulaEvaluator overrides only the node kinds it computes and inherits the
 * rest.
 */
package in.dorsanex.effortplus.formula;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

public class BaseFormulaVisitor<T> extends FormulaParserBaseVisitor<T>
    implements ExprVisitor<T> {
    @Override
    public T visitAddExpr(FormulaParser.AddExprContext ctx) {
        // visitChildren is ANTLR's default walk; with the default aggregation it returns the
        // result of the last child visited.
        return visitChildren(ctx);
    }

    @Override
    public T visitParen(FormulaParser.ParenContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitArgList(FormulaParser.ArgListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCellRef(FormulaParser.CellRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexedRef(FormulaParser.IndexedRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionCall(FormulaParser.FunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMulDiv(FormulaParser.MulDivContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnaryExpr(FormulaParser.UnaryExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSignExpr(FormulaParser.SignExprContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * FormulaEvaluator keeps this and visitAssignment as they are, reading sequences and ranges
     * directly inside its visitArgList.
     */
    @Override
    public T visitExprSequence(FormulaParser.ExprSequenceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssignment(FormulaParser.AssignmentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStart(FormulaParser.StartContext ctx) {
        return visitChildren(ctx);
    }
}
