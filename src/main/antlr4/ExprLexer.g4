// Tokens in the order and with the literals of the lexer the formula classes were written against,
// so token numbers 1..15 stay as they were.
lexer grammar ExprLexer;

// At the antlr4 root (package set here) so the compiler's exclude of the given ExprLexer.java
// does not also drop the generated one.
@header { package in.dorsanex.effortplus.formula; }

LPAREN : '(' ;
RPAREN : ')' ;
LBRACK : '[' ;
RBRACK : ']' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
COLON : ':' ;
COMMA : ',' ;
INT : DIGIT+ ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
FLOAT : DIGIT+ '.' DIGIT* | '.' DIGIT+ ;
STRING : '"' ~["\r\n]* '"' ;

fragment DIGIT : [0-9] ;
