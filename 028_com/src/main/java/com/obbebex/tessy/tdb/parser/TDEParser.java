package com.obbebex.tessy.tdb.parser;

import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode.TDEASTNodeType;

/**
 * Parser for test data values (hand written; the token numbers are those mapped by
 * {@link TDEASTAbstractNode#mapTokenToType(int)}).
 * <p>
 * {@link TDEParserMode#OUTPUTS_MODE} parses one value expression. The tree is an OUTPUT node whose
 * children are the operator (an implicit "==" if none is written) and the value, followed for a
 * deviation by its mode, its value and an optional percent sign:
 * {@code [op] value [(± | +- | + | -) deviation [%]]}. The value is a number (int, hex 0x.., binary
 * 0b.., float), a character 'c', a string "s", a name, a variable name (with . [ ] or -&gt;),
 * *none*, *unused*, *min*, *max*, *min+1*, *max-1*, a range {@code [a:b;step, c, ...]} or a vector
 * {@code {v, v, ...}}.
 * <p>
 * {@link TDEParserMode#IMPORT_DATA_MODE} parses an import row {@code [tc N.M] expr expr ...} (blank after tc optional): the tree
 * holds one {@link TDEASTNodeTestStep} (test case and step -1 when no "tc" prefix is given) whose
 * children are one OUTPUT node per value expression.
 */
public class TDEParser {

    /** What {@link TDEParser#parse(TDEParserMode, String)} reads. */
    public enum TDEParserMode {
        OUTPUTS_MODE, IMPORT_DATA_MODE
    }

    /** Prints each node as it is built and changed. */
    public static boolean yyASTdebug = false;

    // token numbers
    static final int VARIABLE_NAME = 261, IDENTIFIER = 262, EVAL_EQUAL = 264, EVAL_NOT_EQUAL = 265, EVAL_LESS = 266,
        EVAL_LESS_OR_EQUAL = 267, EVAL_GREATER = 268, EVAL_GREATER_OR_EQUAL = 269, NONE = 273,
        UNUSED = 274, MIN = 275, MAX = 276, MIN_PLUS_ONE = 277, MAX_MINUS_ONE = 278, HEX = 279, INT = 280, BIN = 281,
        FLOAT = 282, STRING = 283, CHARACTER = 284, DEVIATION_PLUS = 285, DEVIATION_MINUS = 286,
        DEVIATION_PLUSMINUS = 287, DEVIATION_PERCENT = 288;

    private String fText;
    /**
     * Index of the next unread character, from 0 up to fText.length().
     */
    private int fPos;
    /**
     * Set only once a parse completes without an exception.
     */
    private TDEASTNode fAST;

    public TDEParser() {
    }

    /**
     * Parses the text; on success {@link #getAST()} holds the tree, on error it is null.
     */
    public void parse(TDEParserMode mode, String text) throws TDEParserException {
        // Cleared first, so that getAST returns null after a failed parse.
        fAST = null;
        fText = text;
        fPos = 0;
        TDEASTNode root;
        if (mode == TDEParserMode.IMPORT_DATA_MODE) {
            root = new TDEASTNode(TDEASTNodeType.TEXT);
            root.add(parseRow());
        }
        else {
            // After the expression only blanks may follow; for "5 6" the error is unexpected '6'.
            root = parseExpression();
            skipBlanks();
            if (fPos < fText.length()) {
                throw error("Syntax error: unexpected '" + fText.substring(fPos) + "'");
            }
        }
        fAST = root;
        if (yyASTdebug) {
            root.dump("AST");
        }
    }

    public TDEASTNode getAST() {
        return fAST;
    }

    private TDEASTNodeTestStep parseRow() throws TDEParserException {
        TDEASTNodeTestStep step = new TDEASTNodeTestStep();
        // -1 for both numbers marks a row that has no tc prefix.
        step.setTestCaseNumber(-1);
        step.setTestStepNumber(-1);
        skipBlanks();
        // "tc" is a prefix only if the text ends there or a non-name character or a digit follows
        // it, so "tc1.2" and "tc 1.2" are prefixes while a name such as "tcount" or "tc_x" is
        // parsed as an identifier.
        if (fText.startsWith("tc", fPos) && (fPos + 2 == fText.length() || !isNamePart(fText.charAt(fPos + 2)) || Character.isDigit(fText.charAt(fPos + 2)))) {
            fPos += 2;
            skipBlanks();
            int start = fPos;
            while (fPos < fText.length() && (Character.isDigit(fText.charAt(fPos)) || fText.charAt(fPos) == '.')) {
                fPos++;
            }
            String number = fText.substring(start, fPos);
            int dot = number.indexOf('.');
            // Exactly one dot is required, with digits on both sides: "3.4" passes, while "", "3",
            // ".4", "3." and "3.4.5" fail (dot <= 0 also covers the missing dot). The error column
            // is the first digit's.
            if (dot <= 0 || dot == number.length() - 1 || number.indexOf('.', dot + 1) >= 0) {
                throw new TDEParserException("Syntax error: test case number 'N.M' expected", 1, start + 1);
            }
            // A number too long for a long makes parseLong throw NumberFormatException, not
            // TDEParserException.
            step.setTestCaseNumber(Long.parseLong(number.substring(0, dot)));
            step.setTestStepNumber(Long.parseLong(number.substring(dot + 1)));
        }
        skipBlanks();
        // Expressions are read until the text ends; a row with only blanks after its prefix gives
        // a step with no children.
        while (fPos < fText.length()) {
            step.add(parseExpression());
            skipBlanks();
        }
        return step;
    }

    /** {@code [op] value [deviation-mode deviation [%]]} or a vector. */
    private TDEASTNode parseExpression() throws TDEParserException {
        skipBlanks();
        TDEASTNode expression = new TDEASTNode(TDEASTNodeType.OUTPUT);
        // A vector expression holds only the vector, with no operator and no deviation.
        if (peek() == '{') {
            expression.add(parseVector());
            return expression;
        }
        int column = fPos + 1;
        int op = operator();
        if (op != 0) {
            // The operator node keeps the operator as written.
            expression.add(new TDEASTNode(op, fText.substring(column - 1, fPos), 1, column));
            skipBlanks();
        }
        else {
            expression.add(new TDEASTNode(EVAL_EQUAL, "==", 1, column));
        }
        TDEASTAbstractNode value = parseValue(true);
        expression.add(value);
        // save marks the position just after the value, so the blanks skipped while looking for a
        // deviation are given back if none is taken.
        int save = fPos;
        skipBlanks();
        column = fPos + 1;
        int deviation = deviationMode();
        // A deviation is taken only after no operator or "==", and not after a range. For "< 5 +
        // 1" the mode is found, but fPos goes back to just after 5, and parse then reports
        // unexpected '+ 1'.
        if (deviation != 0 && (op == 0 || op == EVAL_EQUAL) && value.getType() != TDEASTNodeType.RANGE) {
            expression.add(new TDEASTNode(deviation, fText.substring(column - 1, fPos), 1, column));
            skipBlanks();
            expression.add(parseNumber(true));
            save = fPos;
            skipBlanks();
            // An optional percent sign may follow after blanks; without one, fPos goes back to
            // just after the deviation number.
            if (peek() == '%') {
                expression.add(new TDEASTNode(DEVIATION_PERCENT, "%", 1, fPos + 1));
                fPos++;
            }
            else {
                fPos = save;
            }
        }
        else {
            fPos = save;
        }
        return expression;
    }

    private int operator() {
        // The two-character operators are tried before "<" and ">", so "<=" is not read as "<"
        // followed by a value starting with "=".
        String[] ops = { "==", "!=", "<=", ">=", "<", ">" };
        int[] tokens = { EVAL_EQUAL, EVAL_NOT_EQUAL, EVAL_LESS_OR_EQUAL, EVAL_GREATER_OR_EQUAL, EVAL_LESS, EVAL_GREATER };
        for (int i = 0; i < ops.length; i++) {
            if (fText.startsWith(ops[i], fPos)) {
                fPos += ops[i].length();
                return tokens[i];
            }
        }
        return 0;
    }

    /** A deviation mode stands alone: "±", "+-", "+" or "-" followed by a blank. */
    private int deviationMode() {
        // "+-" is tried before "+", so "+- 2" gives DEVIATION_PLUSMINUS.
        String[] modes = { "\u00b1", "+-", "+", "-" };
        int[] tokens = { DEVIATION_PLUSMINUS, DEVIATION_PLUSMINUS, DEVIATION_PLUS, DEVIATION_MINUS };
        for (int i = 0; i < modes.length; i++) {
            int end = fPos + modes[i].length();
            // Only "±" (i == 0) may touch the number; the others need a blank, a tab or the end of
            // the text after them, so in "5 +5" no mode is found.
            if (fText.startsWith(modes[i], fPos) && (i == 0 || end == fText.length() || fText.charAt(end) == ' ' || fText.charAt(end) == '\t')) {
                fPos = end;
                return tokens[i];
            }
        }
        return 0;
    }

    private TDEASTNode parseVector() throws TDEParserException {
        TDEASTNodeVector vector = new TDEASTNodeVector();
        vector.fLine = 1;
        vector.fColumn = fPos + 1;
        // The vector node's position is set by hand to the opening brace.
        vector.fText = "{";
        fPos++;
        skipBlanks();
        // "{}" gives an empty vector.
        if (peek() != '}') {
            // Elements are parsed with ranges not allowed; a '{' is not a value and fails in
            // parseNumber, so vectors cannot be nested.
            vector.add(parseValue(false));
            skipBlanks();
            while (peek() == ',') {
                fPos++;
                skipBlanks();
                vector.add(parseValue(false));
                skipBlanks();
            }
        }
        // expect skips blanks, so "{1, 2 }" is accepted.
        expect('}');
        return vector;
    }

    private TDEASTAbstractNode parseRange() throws TDEParserException {
        TDEASTNode open = new TDEASTNode(TDEASTNodeType.TOKEN);
        open.fLine = 1;
        open.fColumn = fPos + 1;
        fPos++;
        TDEASTNodeList list = new TDEASTNodeList("range");
        skipBlanks();
        // Each item is either a single value or start:end with an optional ;step; "[1:10;2, 20]"
        // gives one RANGE_VALUE with three children, followed by the value 20.
        do {
            if (peek() == ',') {
                fPos++;
                skipBlanks();
            }
            TDEASTAbstractNode start = parseValue(false);
            skipBlanks();
            if (peek() == ':') {
                fPos++;
                skipBlanks();
                TDEASTNode item = new TDEASTNode(start, TDEASTNodeType.RANGE_VALUE);
                item.add(start);
                item.add(parseValue(false));
                skipBlanks();
                if (peek() == ';') {
                    fPos++;
                    skipBlanks();
                    item.add(parseValue(false));
                    skipBlanks();
                }
                list.add(item);
            }
            else {
                list.add(start);
            }
        }
        while (peek() == ',');
        // The list must be closed by ']'.
        expect(']');
        return new TDEASTNodeRange(open, list);
    }

    /** One value; ranges are allowed only at the top of an expression. */
    private TDEASTAbstractNode parseValue(boolean range_allowed) throws TDEParserException {
        int column = fPos + 1;
        char c = peek();
        // A '[' where a range is not allowed falls through to parseNumber, which fails with
        // unexpected '['.
        if (c == '[' && range_allowed) {
            return parseRange();
        }
        if (c == '*') {
            String[] words = { "*none*", "*unused*", "*min+1*", "*max-1*", "*min*", "*max*" };
            int[] tokens = { NONE, UNUSED, MIN_PLUS_ONE, MAX_MINUS_ONE, MIN, MAX };
            for (int i = 0; i < words.length; i++) {
                if (fText.startsWith(words[i], fPos)) {
                    fPos += words[i].length();
                    return new TDEASTNode(tokens[i], words[i], 1, column);
                }
            }
            // A '*' that starts none of the keywords fails at the star's column.
            throw error("Syntax error: unknown keyword");
        }
        if (c == '\'' || c == '"') {
            return parseQuoted(c);
        }
        // A name runs over letters, digits and underscores; any '.', '[', ']' or "->" in it makes
        // it a VARIABLE_NAME, so "a.b[2]" is a variable name and "abc" an identifier.
        if (Character.isLetter(c) || c == '_') {
            int start = fPos;
            boolean variable = false;
            while (fPos < fText.length()) {
                char n = fText.charAt(fPos);
                if (isNamePart(n)) {
                    fPos++;
                }
                else if (n == '.' || n == '[' || n == ']') {
                    variable = true;
                    fPos++;
                }
                else if (fText.startsWith("->", fPos)) {
                    variable = true;
                    fPos += 2;
                }
                else {
                    break;
                }
            }
            return new TDEASTNode(variable ? VARIABLE_NAME : IDENTIFIER, fText.substring(start, fPos), 1, column);
        }
        return parseNumber(false);
    }

    private TDEASTNode parseNumber(boolean deviation) throws TDEParserException {
        int column = fPos + 1;
        int start = fPos;
        // start stays in front of the sign, so the node text includes it.
        if (peek() == '+' || peek() == '-') {
            fPos++;
        }
        String rest = fText.substring(fPos).toLowerCase();
        // The lower-case copy lets "0X" and "0B" be accepted.
        if (rest.startsWith("0x") || rest.startsWith("0b")) {
            boolean hex = rest.charAt(1) == 'x';
            fPos += 2;
            int digits = fPos;
            while (fPos < fText.length() && (hex ? Character.digit(fText.charAt(fPos), 16) >= 0 : "01".indexOf(fText.charAt(fPos)) >= 0)) {
                fPos++;
            }
            // At least one digit must follow the prefix, and outside a deviation no sign may come
            // before it (a sign makes start differ from digits - 2): "-0x1F" fails as a value but
            // is accepted as a deviation.
            if (digits == fPos || (!deviation && start != digits - 2)) {
                throw error("Syntax error: bad number");
            }
            return new TDEASTNode(hex ? HEX : BIN, fText.substring(start, fPos), 1, column);
        }
        // digits counts digits on both sides of the point, so "5.", ".5" and "5.0" are FLOAT while
        // "." alone has no digits.
        int digits = 0;
        boolean real = false;
        while (fPos < fText.length() && Character.isDigit(fText.charAt(fPos))) {
            fPos++;
            digits++;
        }
        if (peek() == '.') {
            real = true;
            fPos++;
            while (fPos < fText.length() && Character.isDigit(fText.charAt(fPos))) {
                fPos++;
                digits++;
            }
        }
        // An exponent is read only after a digit. If no digit follows the 'e' and its optional
        // sign, fPos goes back to the 'e' and the name check below refuses it: "1e" is a bad
        // number, while "1e+5" is FLOAT.
        if (digits > 0 && (peek() == 'e' || peek() == 'E')) {
            int mark = fPos++;
            if (peek() == '+' || peek() == '-') {
                fPos++;
            }
            if (Character.isDigit(peek())) {
                real = true;
                while (fPos < fText.length() && Character.isDigit(fText.charAt(fPos))) {
                    fPos++;
                }
            }
            else {
                fPos = mark;
            }
        }
        if (digits == 0) {
            // The position goes back in front of any sign, so for "-x" the error is unexpected '-'
            // and for empty text it is "value expected".
            fPos = start;
            throw error(fPos < fText.length() ? "Syntax error: unexpected '" + fText.charAt(fPos) + "'" : "Syntax error: value expected");
        }
        // A number followed directly by a letter, digit or underscore, as in "12abc", is refused.
        if (fPos < fText.length() && isNamePart(fText.charAt(fPos))) {
            throw error("Syntax error: bad number");
        }
        return new TDEASTNode(real ? FLOAT : INT, fText.substring(start, fPos), 1, column);
    }

    /** A character 'c' or a string "s"; the node text is the unquoted content. */
    private TDEASTNode parseQuoted(char quote) throws TDEParserException {
        int column = fPos + 1;
        fPos++;
        StringBuilder sb = new StringBuilder();
        while (fPos < fText.length() && fText.charAt(fPos) != quote) {
            char c = fText.charAt(fPos++);
            // After a backslash, n, r, t and 0 become control characters and any other character
            // stands for itself, so \' gives a quote; a backslash as the last character is kept as
            // it is and then fails for the missing closing quote.
            if (c == '\\' && fPos < fText.length()) {
                c = fText.charAt(fPos++);
                int i = "nrt0".indexOf(c);
                c = i >= 0 ? "\n\r\t\0".charAt(i) : c;
            }
            sb.append(c);
        }
        // When there is no closing quote, the error points at the opening quote.
        if (fPos >= fText.length()) {
            throw new TDEParserException("Syntax error: missing closing " + quote, 1, column);
        }
        fPos++;
        // After escapes a character literal must hold exactly one character: '\n' passes and 'ab'
        // fails.
        if (quote == '\'' && sb.length() != 1) {
            throw new TDEParserException("Syntax error: one character expected", 1, column);
        }
        return new TDEASTNode(quote == '\'' ? CHARACTER : STRING, sb.toString(), 1, column);
    }

    private void expect(char c) throws TDEParserException {
        skipBlanks();
        if (peek() != c) {
            throw error("Syntax error: '" + c + "' expected");
        }
        fPos++;
    }

    private TDEParserException error(String message) {
        return new TDEParserException(message, 1, fPos + 1);
    }

    private char peek() {
        // Gives '\0' at the end of the text, so callers can compare without a bounds check.
        return fPos < fText.length() ? fText.charAt(fPos) : '\0';
    }

    private void skipBlanks() {
        // Skips every kind of whitespace, line breaks included, whereas deviationMode accepts only
        // a blank or a tab after a mode.
        while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos))) {
            fPos++;
        }
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
