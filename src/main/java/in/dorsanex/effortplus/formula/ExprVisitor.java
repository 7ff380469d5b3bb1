package in.dorsanex.effortplus.formula;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link FormulaParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ExprVisitor<T> extends FormulaParserVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link FormulaParser.AddExprContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAddExpr(FormulaParser.AddExprContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.ParenContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParen(FormulaParser.ParenContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.ArgListContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgList(FormulaParser.ArgListContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.CellRefContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCellRef(FormulaParser.CellRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.IndexedRefContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIndexedRef(FormulaParser.IndexedRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.FunctionCallContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(FormulaParser.FunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.MulDivContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMulDiv(FormulaParser.MulDivContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.UnaryExprContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnaryExpr(FormulaParser.UnaryExprContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.SignExprContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSignExpr(FormulaParser.SignExprContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.ExprSequenceContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprSequence(FormulaParser.ExprSequenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.AssignmentContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(FormulaParser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link FormulaParser.StartContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStart(FormulaParser.StartContext ctx);
}
