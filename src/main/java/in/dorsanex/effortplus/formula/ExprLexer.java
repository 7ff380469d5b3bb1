/*
 * A lexer on the ANTLR 4 runtime for formula text. Its ATN, per-decision DFA array and
 * prediction-context cache are static: they are built once when the class loads and are shared by
 * every instance through the LexerATNSimulator that the constructor creates. Token names come from
 * VOCABULARY, and the deprecated tokenNames array is derived from it.
 */
package in.dorsanex.effortplus.formula;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RuntimeMetaData;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.LexerATNSimulator;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;

public class ExprLexer extends Lexer {
	static {
		// Runs when the class loads and reports any mismatch between the ANTLR runtime on the
		// classpath and the runtime version this lexer targets.
		RuntimeMetaData.checkVersion("4.5.3", "4.5.3");
	}

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	public static final String[] ruleNames = {
		"", "", "", "", "PLUS", "MINUS", "STAR", "SLASH", "COLON", "COMMA", 
		"INT", "", "", "FLOAT", "STRING", "DIGIT"
	};

	private static final String[] _LITERAL_NAMES = {
		null, "'('", "')'", "'['", "']'", "'+'", "'-'", "'*'", "'/'", "':'", "','"
	};
	private static final String[] _SYMBOLIC_NAMES = {
		null, "", "", "", "", "PLUS", "MINUS", "STAR", "SLASH", "COLON", 
		"COMMA", "INT", "", "", "FLOAT", "STRING"
	};
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Each legacy name uses the literal form first, then the symbolic name, then "<INVALID>".
		// The array takes the length of the longer symbolic table, so index 11 has no literal
		// entry and yields "INT". Index 5 yields "'+'" and index 0 yields "<INVALID>".
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}


	public ExprLexer(CharStream input) {
		super(input);
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "Expr.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return ""; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	public static final ATN _ATN =
		new ATNDeserializer().deserialize("".toCharArray());
	static {
		// This block must stay after the _ATN field because static initializers run in source
		// order, and placed earlier it would read a null ATN. It builds one DFA for each decision
		// state, and all lexers then share and extend them.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
