// Form formulas: arithmetic over field references (F1, S2_qty, a[2]), numbers and functions such
// as sum(F1:F5) or sum(a[1]:a[3], 4). The labels are the names the visitors (ExprVisitor) were
// written against: Paren is the whole formula, UnaryExpr a parenthesised expression, ArgList a
// function call, FunctionCall an integer, Start a decimal, Assignment a range.
parser grammar FormulaParser;

options { tokenVocab=ExprLexer; }

@header { package in.dorsanex.effortplus.formula; }

// No EOF: the visitors take the value of the last child.
expression : expr # Paren ;

expr : (PLUS | MINUS) expr                      # SignExpr
     | expr (STAR | SLASH) expr                 # MulDiv
     | expr (PLUS | MINUS) expr                 # AddExpr
     | LPAREN expr RPAREN                       # UnaryExpr
     | functionName LPAREN exprSequence RPAREN  # ArgList
     | name LBRACK index RBRACK                 # IndexedRef
     | ID                                       # CellRef
     | integer                                  # FunctionCall
     | decimal                                  # Start
     ;

exprSequence : ((expr | assignment) (COMMA (expr | assignment))*)? ;

assignment : expr COLON expr ;

functionName : ID ;
name : ID ;
index : expr ;
integer : INT ;
decimal : FLOAT ;
