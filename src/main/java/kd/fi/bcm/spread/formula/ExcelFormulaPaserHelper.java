/*
 * Turns spreadsheet formula text into Expression trees by recursive descent and offers walks over
 * those trees. parse makes one Parser per call, and its single cursor pos moves forward as each
 * precedence level, from comparison down to primary, consumes its part. Tokens that are not
 * numbers, texts or calls go to reference, where the CELL pattern tells cells and ranges apart
 * from plain names. getOuterLastFunction and isHavSpecialExpr build on parse and walk.
 */
package kd.fi.bcm.spread.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Parses spreadsheet formulas (with or without the leading "=") into {@link Expression} trees:
 * numbers, texts in double quotes, cell references (A1, $A$1, Sheet1!A1) and ranges (A1:C5),
 * function calls NAME(arg, ...), names, parentheses, unary minus and the operators
 * = &lt;&gt; &lt; &gt; &lt;= &gt;= &amp; + - * / ^ with the usual precedence. Names may carry the
 * product's member syntax (dots, [..] and '..' parts).
 */
public class ExcelFormulaPaserHelper {

    /**
     * Group 1 is a "$" before the column, group 2 the one to three column letters, group 3 a "$"
     * before the row, and group 4 the row digits. It is used with matches(), so the whole token
     * must fit, and "A1B" stays a name.
     */
    private static final Pattern CELL = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)");

    private ExcelFormulaPaserHelper() {
    }

    /**
     * Throws ParseException for null or for text left after a complete expression. For example,
     * "=1 2" fails at position 2 of the stripped text "1 2", while the message quotes the formula
     * as given.
     */
    public static Expression parse(String formula) {
        if (formula == null) {
            throw new ParseException("formula is null");
        }
        String text = formula.trim();
        // Only one leading "=" is removed, so "==A1" fails in parsePrimary on the second "=".
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        Parser p = new Parser(text);
        Expression e = p.parseExpression();
        p.skipSpaces();
        if (p.pos < p.text.length()) {
            throw new ParseException("unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + formula);
        }
        return e;
    }

    /**
     * Visits every node, parent before children; a {@link IBreakableExpressionHandler} stops the walk
     * when it returns false.
     */
    public static void walk(Expression expression, IExpressionHandler handler) {
        walkBreakable(expression, handler);
    }

    /**
     * Returns false once a visit asks to stop, and every caller up the recursion returns at once,
     * so no later sibling is visited. A null node counts as done and lets the walk go on.
     */
    private static boolean walkBreakable(Expression expression, IExpressionHandler handler) {
        if (expression == null) {
            return true;
        }
        // visit is called directly so that its result is seen. A plain handler gets handle and
        // cannot stop the walk.
        if (handler instanceof IBreakableExpressionHandler) {
            if (!((IBreakableExpressionHandler) handler).visit(expression)) {
                return false;
            }
        } else {
            handler.handle(expression);
        }
        for (Expression child : expression.children()) {
            if (!walkBreakable(child, handler)) {
                return false;
            }
        }
        return true;
    }

    /** The last function at the top level of the formula (the formula itself when it is a call), or null. */
    public static FunctionExpr getOuterLastFunction(String formula) {
        Expression e = parse(formula);
        // Follows right operands. "A1+SUM(B1:B3)" gives SUM, and "SUM(A1)+1" gives null because
        // its right side is the number 1. "-SUM(A1)" gives SUM because unary minus keeps its
        // operand on the right. Parse errors reach the caller as ParseException.
        while (e instanceof BinaryOperationExpr) {
            e = ((BinaryOperationExpr) e).getRight();
        }
        return e instanceof FunctionExpr ? (FunctionExpr) e : null;
    }

    /** Whether the formula refers to cells (a cell or a range). */
    public static boolean isHavSpecialExpr(Expression expression) {
        // A one-element array lets the lambda record the find, and returning false stops the walk
        // at the first cell or range. A null expression gives false.
        final boolean[] found = {false};
        walk(expression, (IBreakableExpressionHandler) e -> {
            if (e instanceof ReferenceExpr || e instanceof AreaExpr) {
                found[0] = true;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /**
     * Each method starts at pos and leaves pos just past what it consumed, so one Parser serves
     * exactly one parse.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean accept(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        Expression parseExpression() {
            return parseComparison();
        }

        Expression parseComparison() {
            Expression left = parseConcat();
            while (true) {
                skipSpaces();
                String op = null;
                // Two-character operators are tried first; otherwise "<=" would be read as "<"
                // followed by an operand starting with "=", which fails.
                for (String o : new String[] {"<>", "<=", ">=", "=", "<", ">"}) {
                    if (text.startsWith(o, pos)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return left;
                }
                pos += op.length();
                left = new BinaryOperationExpr(op, left, parseConcat(), false);
            }
        }

        Expression parseConcat() {
            Expression left = parseAdditive();
            while (accept("&")) {
                left = new BinaryOperationExpr("&", left, parseAdditive(), false);
            }
            return left;
        }

        /**
         * The loops make these levels left-associative: "5-2-1" builds ((5-2)-1), and "2^3^2" in
         * parsePower builds ((2^3)^2).
         */
        Expression parseAdditive() {
            Expression left = parseTerm();
            while (true) {
                if (accept("+")) {
                    left = new BinaryOperationExpr("+", left, parseTerm(), false);
                } else if (accept("-")) {
                    left = new BinaryOperationExpr("-", left, parseTerm(), false);
                } else {
                    return left;
                }
            }
        }

        Expression parseTerm() {
            Expression left = parsePower();
            while (true) {
                if (accept("*")) {
                    left = new BinaryOperationExpr("*", left, parsePower(), false);
                } else if (accept("/")) {
                    left = new BinaryOperationExpr("/", left, parsePower(), false);
                } else {
                    return left;
                }
            }
        }

        Expression parsePower() {
            Expression left = parseUnary();
            while (accept("^")) {
                left = new BinaryOperationExpr("^", left, parseUnary(), false);
            }
            return left;
        }

        /**
         * Unary signs bind tighter than "^", so "-2^2" becomes ((-2)^2). A "+" sign adds no node.
         */
        Expression parseUnary() {
            if (accept("-")) {
                return new BinaryOperationExpr("-", null, parseUnary(), false);
            }
            if (accept("+")) {
                return parseUnary();
            }
            Expression e = parsePrimary();
            // A trailing percent sign joins a number or a name, so "50%" stays one NameExpr "50%".
            // Any other operand becomes a parenthesized division by 100, so "A1%" is written back
            // as "(A1/100)".
            if (accept("%")) {
                return e instanceof NameExpr ? new NameExpr(((NameExpr) e).getName() + "%")
                    : new BinaryOperationExpr("/", e, new NameExpr("100"), true);
            }
            return e;
        }

        /**
         * The first non-space character picks the node kind: "(" opens a group, a double quote
         * starts a text, and a digit or "." starts a number. Anything else is a token that becomes
         * either a call or a reference.
         */
        Expression parsePrimary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new ParseException("unexpected end of formula: " + text);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Expression inner = parseExpression();
                if (!accept(")")) {
                    throw new ParseException("missing ')' in " + text);
                }
                // Marking the binary node keeps its parentheses on output. A group around a single
                // operand, such as "(A1)", is returned bare and written back as "A1".
                return inner instanceof BinaryOperationExpr ? ((BinaryOperationExpr) inner).withParentheses() : inner;
            }
            if (c == '"') {
                return new StringExpr(readString());
            }
            // Digits and dots form one run, kept as text in a NameExpr. An optional exponent joins
            // it, so "1.5E+3" is a single token.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                    pos++;
                    if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                        pos++;
                    }
                    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                        pos++;
                    }
                }
                return new NameExpr(text.substring(start, pos));
            }
            // Names, cells and ranges come from one token, so "Sheet1!A1:B2" arrives whole and
            // reference splits it.
            String token = readToken();
            if (token.isEmpty()) {
                throw new ParseException("unexpected '" + c + "' at " + pos + " in " + text);
            }
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                List<Object> args = new ArrayList<>();
                skipSpaces();
                if (!accept(")")) {
                    do {
                        skipSpaces();
                        // An omitted argument becomes an empty NameExpr, which keeps its position:
                        // "IF(A1,,2)" has three parameters and is written back unchanged.
                        if (pos < text.length() && (text.charAt(pos) == ',' || text.charAt(pos) == ')')) {
                            args.add(new NameExpr(""));
                        } else {
                            args.add(parseExpression());
                        }
                    } while (accept(","));
                    if (!accept(")")) {
                        throw new ParseException("missing ')' after arguments of " + token + " in " + text);
                    }
                }
                return new FunctionExpr(token, args);
            }
            return reference(token);
        }

        private String readString() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '"') {
                    // A doubled quote inside the text stands for one quote, so the text "a""b"
                    // reads as a"b.
                    if (pos < text.length() && text.charAt(pos) == '"') {
                        sb.append('"');
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(ch);
                }
            }
            throw new ParseException("unclosed text in " + text);
        }

        /** A name, cell or range token: letters, digits, _ . $ ! : # @ and [..] / '..' parts. */
        private String readToken() {
            int start = pos;
            while (pos < text.length()) {
                char ch = text.charAt(pos);
                // A bracketed or quoted part is taken whole, spaces included, up to its closing
                // mark, or to the end of the text if none follows. For example, "'My Sheet'!A1" is
                // a single token.
                if (ch == '[') {
                    int end = text.indexOf(']', pos);
                    pos = end < 0 ? text.length() : end + 1;
                } else if (ch == '\'') {
                    int end = text.indexOf('\'', pos + 1);
                    pos = end < 0 ? text.length() : end + 1;
                } else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '$' || ch == '!' || ch == ':'
                        || ch == '#' || ch == '@') {
                    pos++;
                } else {
                    break;
                }
            }
            return text.substring(start, pos);
        }

        private Expression reference(String token) {
            String sheet = null;
            String ref = token;
            // The last "!" splits off the sheet, which keeps its quotes. A "!" at position 0 stays
            // in the reference text.
            int bang = token.lastIndexOf('!');
            if (bang > 0) {
                sheet = token.substring(0, bang);
                ref = token.substring(bang + 1);
            }
            // The limit -1 keeps empty pieces, so "A1:" yields two parts whose second fails CELL,
            // and the token stays a name. Three or more parts also stay a name.
            String[] parts = ref.split(":", -1);
            if (parts.length == 2) {
                Matcher a = CELL.matcher(parts[0]);
                Matcher b = CELL.matcher(parts[1]);
                if (a.matches() && b.matches()) {
                    int[] s = xy(a);
                    int[] e = xy(b);
                    // The corners are normalized: "C5:A1" gives start row 0, start column 0, end
                    // row 4 and end column 2, the same as "A1:C5". Any "$" marks are dropped for
                    // ranges.
                    return new AreaExpr(sheet, Math.min(s[1], e[1]), Math.min(s[0], e[0]), Math.max(s[1], e[1]),
                        Math.max(s[0], e[0]));
                }
            } else if (parts.length == 1) {
                Matcher m = CELL.matcher(ref);
                if (m.matches()) {
                    int[] xy = xy(m);
                    // "$B3" gives row 2 and column 1, with only the column absolute.
                    return new ReferenceExpr(sheet, xy[1], xy[0], !m.group(3).isEmpty(), !m.group(1).isEmpty());
                }
            }
            // Anything else, such as "TRUE", "MyName" or the four-letter "ABCD1", becomes a
            // NameExpr holding the whole token, sheet included.
            return new NameExpr(token);
        }

        /**
         * Returns {column, row}, both counted from 0. Callers swap them into the constructors'
         * row-then-column order.
         */
        private static int[] xy(Matcher m) {
            String letters = m.group(2).toUpperCase(java.util.Locale.ENGLISH);
            int col = 0;
            for (int i = 0; i < letters.length(); i++) {
                // Letters count in base 26 with A as 1: "AB" gives 1, then 1*26+2 = 28, which
                // becomes column 27 after the final minus one.
                col = col * 26 + (letters.charAt(i) - 'A' + 1);
            }
            // Row digits beyond the int range make Integer.parseInt throw NumberFormatException,
            // not ParseException.
            return new int[] {col - 1, Integer.parseInt(m.group(4)) - 1};
        }
    }
}
