// Stand-in for the host platform: the small expression language of filters and data-set fields
// (fields, literals, ? parameters, arithmetic, comparisons, in, like, is null, and/or/not, case, a few functions).
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public abstract class Expr {

    public abstract Object eval(Function<String, Object> fields);

    /** Field names the expression reads. */
    public void collectFields(List<String> out) {
    }

    public static Expr parse(String text) {
        return parse(text, new Object[0]);
    }

    public static Expr parse(String text, Object[] params) {
        Parser p = new Parser(text, params == null ? new Object[0] : params);
        Expr e = p.parseOr();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Cannot read expression at '" + p.tokens.get(p.pos) + "': " + text);
        }
        return e;
    }

    /** Whether the whole text is just one field name (possibly with dots). */
    public static boolean isFieldName(String text) {
        return text != null && text.trim().matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    // ---- nodes
    static final class Lit extends Expr {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }

        @Override
        public Object eval(Function<String, Object> fields) {
            return v;
        }
    }

    static final class Field extends Expr {
        final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> fields) {
            return fields.apply(name);
        }

        @Override
        public void collectFields(List<String> out) {
            out.add(name);
        }
    }

    static final class Bin extends Expr {
        final String op;
        final Expr a;
        final Expr b;

        Bin(String op, Expr a, Expr b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        public void collectFields(List<String> out) {
            a.collectFields(out);
            b.collectFields(out);
        }

        @Override
        public Object eval(Function<String, Object> f) {
            if ("and".equals(op)) {
                return Values.isTrue(a.eval(f)) && Values.isTrue(b.eval(f));
            }
            if ("or".equals(op)) {
                return Values.isTrue(a.eval(f)) || Values.isTrue(b.eval(f));
            }
            Object x = a.eval(f);
            Object y = b.eval(f);
            switch (op) {
                case "=":
                    return Values.equal(x, y);
                case "!=":
                    return x != null && y != null && !Values.equal(x, y);
                case ">": {
                    Integer c = Values.compare(x, y);
                    return c != null && c > 0;
                }
                case "<": {
                    Integer c = Values.compare(x, y);
                    return c != null && c < 0;
                }
                case ">=": {
                    Integer c = Values.compare(x, y);
                    return c != null && c >= 0;
                }
                case "<=": {
                    Integer c = Values.compare(x, y);
                    return c != null && c <= 0;
                }
                case "like":
                    return Values.like(x, y);
                case "+":
                    if (x instanceof String || y instanceof String) {
                        if (Values.toDecimal(x) == null || Values.toDecimal(y) == null) {
                            return String.valueOf(Values.plain(x)) + Values.plain(y);
                        }
                    }
                    return arith(x, y);
                default:
                    return arith(x, y);
            }
        }

        private Object arith(Object x, Object y) {
            BigDecimal p = Values.toDecimal(x);
            BigDecimal q = Values.toDecimal(y);
            if (p == null || q == null) {
                return null;
            }
            BigDecimal r;
            switch (op) {
                case "+":
                    r = p.add(q);
                    break;
                case "-":
                    r = p.subtract(q);
                    break;
                case "*":
                    r = p.multiply(q);
                    break;
                case "/":
                    if (q.signum() == 0) {
                        return null;
                    }
                    r = p.divide(q, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                default:
                    if (q.signum() == 0) {
                        return null;
                    }
                    r = p.remainder(q);
                    break;
            }
            boolean integral = isIntegral(x) && isIntegral(y) && !"/".equals(op);
            return integral ? (Object) r.longValue() : r;
        }

        private static boolean isIntegral(Object v) {
            return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
        }
    }

    static final class Not extends Expr {
        final Expr a;

        Not(Expr a) {
            this.a = a;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            return !Values.isTrue(a.eval(f));
        }

        @Override
        public void collectFields(List<String> out) {
            a.collectFields(out);
        }
    }

    static final class Neg extends Expr {
        final Expr a;

        Neg(Expr a) {
            this.a = a;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object v = a.eval(f);
            if (v instanceof Long || v instanceof Integer) {
                return -((Number) v).longValue();
            }
            BigDecimal d = Values.toDecimal(v);
            return d == null ? null : d.negate();
        }

        @Override
        public void collectFields(List<String> out) {
            a.collectFields(out);
        }
    }

    static final class IsNull extends Expr {
        final Expr a;
        final boolean not;

        IsNull(Expr a, boolean not) {
            this.a = a;
            this.not = not;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            boolean isNull = Values.plain(a.eval(f)) == null;
            return not != isNull;
        }

        @Override
        public void collectFields(List<String> out) {
            a.collectFields(out);
        }
    }

    static final class In extends Expr {
        final Expr a;
        final List<Expr> list;
        final boolean not;

        In(Expr a, List<Expr> list, boolean not) {
            this.a = a;
            this.list = list;
            this.not = not;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object v = a.eval(f);
            if (Values.plain(v) == null) {
                return false;
            }
            boolean found = false;
            for (Expr e : list) {
                Object item = e.eval(f);
                if (item instanceof Collection || item instanceof Object[]) {
                    for (Object o : item instanceof Collection ? (Collection<?>) item : java.util.Arrays.asList((Object[]) item)) {
                        if (Values.equal(v, o)) {
                            found = true;
                        }
                    }
                } else if (Values.equal(v, item)) {
                    found = true;
                }
            }
            return not != found;
        }

        @Override
        public void collectFields(List<String> out) {
            a.collectFields(out);
            for (Expr e : list) {
                e.collectFields(out);
            }
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens = new ArrayList<>();
        Expr otherwise;

        @Override
        public Object eval(Function<String, Object> f) {
            for (Expr[] w : whens) {
                if (Values.isTrue(w[0].eval(f))) {
                    return w[1].eval(f);
                }
            }
            return otherwise == null ? null : otherwise.eval(f);
        }

        @Override
        public void collectFields(List<String> out) {
            for (Expr[] w : whens) {
                w[0].collectFields(out);
                w[1].collectFields(out);
            }
            if (otherwise != null) {
                otherwise.collectFields(out);
            }
        }
    }

    static final class Call extends Expr {
        final String fn;
        final List<Expr> args;

        Call(String fn, List<Expr> args) {
            this.fn = fn.toLowerCase();
            this.args = args;
        }

        @Override
        public void collectFields(List<String> out) {
            for (Expr e : args) {
                e.collectFields(out);
            }
        }

        private Object arg(int i, Function<String, Object> f) {
            return i < args.size() ? args.get(i).eval(f) : null;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            switch (fn) {
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    for (Expr e : args) {
                        Object v = e.eval(f);
                        if (Values.plain(v) != null) {
                            return v;
                        }
                    }
                    return null;
                case "cast": { // to text, a whole number or a decimal; other types keep the value
                    Object v = Values.plain(arg(0, f));
                    String type = String.valueOf(arg(1, f)).toLowerCase();
                    if (v == null || type.startsWith("str") || type.contains("char")) {
                        return v == null ? null : v.toString();
                    }
                    BigDecimal d = type.matches("int|integer|long|bigint|decimal|bigdecimal|double") ? Values.toDecimal(v) : null;
                    return d == null ? v : type.contains("dec") || type.equals("double") ? (Object) d : (Object) d.longValue();
                }
                case "if":
                case "iif":
                    return Values.isTrue(arg(0, f)) ? arg(1, f) : arg(2, f);
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Expr e : args) {
                        Object v = Values.plain(e.eval(f));
                        if (v != null) {
                            sb.append(v);
                        }
                    }
                    return sb.toString();
                }
                case "upper": {
                    Object v = Values.plain(arg(0, f));
                    return v == null ? null : v.toString().toUpperCase();
                }
                case "lower": {
                    Object v = Values.plain(arg(0, f));
                    return v == null ? null : v.toString().toLowerCase();
                }
                case "trim": {
                    Object v = Values.plain(arg(0, f));
                    return v == null ? null : v.toString().trim();
                }
                case "len":
                case "length": {
                    Object v = Values.plain(arg(0, f));
                    return v == null ? null : (long) v.toString().length();
                }
                case "substr":
                case "substring": {
                    Object v = Values.plain(arg(0, f));
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    int from = Math.max(0, Values.toDecimal(arg(1, f)).intValue() - 1);
                    int to = args.size() > 2 ? Math.min(s.length(), from + Values.toDecimal(arg(2, f)).intValue()) : s.length();
                    return from >= s.length() ? "" : s.substring(from, Math.max(from, to));
                }
                case "abs": {
                    BigDecimal d = Values.toDecimal(arg(0, f));
                    return d == null ? null : d.abs();
                }
                case "round": {
                    BigDecimal d = Values.toDecimal(arg(0, f));
                    int scale = args.size() > 1 ? Values.toDecimal(arg(1, f)).intValue() : 0;
                    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
                }
                case "tostring":
                case "to_char":
                case "str": {
                    Object v = Values.plain(arg(0, f));
                    return v == null ? null : v.toString();
                }
                case "tolong":
                case "to_number":
                case "tobigdecimal":
                    return Values.toDecimal(arg(0, f));
                default:
                    throw new IllegalArgumentException("Unknown function in expression: " + fn);
            }
        }
    }

    // ---- parser
    static final class Parser {
        final List<String> tokens = new ArrayList<>();
        final List<Boolean> quoted = new ArrayList<>();
        final Object[] params;
        int pos;
        int paramIndex;

        Parser(String text, Object[] params) {
            this.params = params;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < n) {
                        char d = s.charAt(i);
                        if (d == c) {
                            if (i + 1 < n && s.charAt(i + 1) == c) {
                                sb.append(c);
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        i++;
                    }
                    i++;
                    tokens.add(sb.toString());
                    quoted.add(Boolean.TRUE);
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                        tokens.add(s.substring(i, j));
                        j++;
                    } else {
                        tokens.add(s.substring(i, j));
                    }
                    quoted.add(Boolean.FALSE);
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'
                            || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    quoted.add(Boolean.FALSE);
                    i = j;
                } else {
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if ("!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two) || "==".equals(two)
                            || "&&".equals(two) || "||".equals(two)) {
                        tokens.add(two);
                        i += 2;
                    } else {
                        tokens.add(String.valueOf(c));
                        i++;
                    }
                    quoted.add(Boolean.FALSE);
                }
            }
        }

        private String peek() {
            return pos < tokens.size() && !quoted.get(pos) ? tokens.get(pos) : (pos < tokens.size() ? "\u0000" : "");
        }

        private boolean peekWord(String w) {
            return w.equalsIgnoreCase(peek());
        }

        private boolean accept(String w) {
            if (peekWord(w)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String w) {
            if (!accept(w)) {
                throw new IllegalArgumentException("Expected '" + w + "' in expression at token " + pos);
            }
        }

        Expr parseOr() {
            Expr e = parseAnd();
            while (peekWord("or") || peekWord("||")) {
                pos++;
                e = new Bin("or", e, parseAnd());
            }
            return e;
        }

        Expr parseAnd() {
            Expr e = parseNot();
            while (peekWord("and") || peekWord("&&")) {
                pos++;
                e = new Bin("and", e, parseNot());
            }
            return e;
        }

        Expr parseNot() {
            if (accept("not") || accept("!")) {
                return new Not(parseNot());
            }
            return parseCompare();
        }

        Expr parseCompare() {
            Expr a = parseAdd();
            String t = peek().toLowerCase();
            switch (t) {
                case "=":
                case "==":
                    pos++;
                    return new Bin("=", a, parseAdd());
                case "!=":
                case "<>":
                    pos++;
                    return new Bin("!=", a, parseAdd());
                case ">":
                case "<":
                case ">=":
                case "<=":
                    pos++;
                    return new Bin(t, a, parseAdd());
                case "like":
                    pos++;
                    return new Bin("like", a, parseAdd());
                case "in":
                    pos++;
                    return new In(a, parseList(), false);
                case "is": {
                    pos++;
                    boolean not = accept("not");
                    expect("null");
                    return new IsNull(a, not);
                }
                case "not":
                    pos++;
                    if (accept("like")) {
                        return new Not(new Bin("like", a, parseAdd()));
                    }
                    expect("in");
                    return new In(a, parseList(), true);
                default:
                    return a;
            }
        }

        private List<Expr> parseList() {
            List<Expr> list = new ArrayList<>();
            if (peekWord("?")) {
                list.add(parsePrimary());
                return list;
            }
            expect("(");
            if (!peekWord(")")) {
                do {
                    list.add(parseOr());
                } while (accept(","));
            }
            expect(")");
            return list;
        }

        Expr parseAdd() {
            Expr e = parseMul();
            while (peekWord("+") || peekWord("-")) {
                String op = tokens.get(pos++);
                e = new Bin(op, e, parseMul());
            }
            return e;
        }

        Expr parseMul() {
            Expr e = parseUnary();
            while (peekWord("*") || peekWord("/") || peekWord("%")) {
                String op = tokens.get(pos++);
                e = new Bin(op, e, parseUnary());
            }
            return e;
        }

        Expr parseUnary() {
            if (accept("-")) {
                return new Neg(parseUnary());
            }
            return parsePrimary();
        }

        Expr parsePrimary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Expression ends too early");
            }
            String t = tokens.get(pos);
            if (quoted.get(pos)) {
                pos++;
                return new Lit(t);
            }
            pos++;
            if ("?".equals(t)) {
                return new Lit(paramIndex < params.length ? params[paramIndex++] : null);
            }
            if ("(".equals(t)) {
                Expr e = parseOr();
                expect(")");
                return e;
            }
            if (Character.isDigit(t.charAt(0))) {
                if (t.indexOf('.') >= 0) {
                    return new Lit(new BigDecimal(t));
                }
                long l = Long.parseLong(t);
                return new Lit(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l);
            }
            String lower = t.toLowerCase();
            if ("null".equals(lower)) {
                return new Lit(null);
            }
            if ("true".equals(lower)) {
                return new Lit(Boolean.TRUE);
            }
            if ("false".equals(lower)) {
                return new Lit(Boolean.FALSE);
            }
            if ("case".equals(lower)) {
                Case c = new Case();
                while (accept("when")) {
                    Expr w = parseOr();
                    expect("then");
                    c.whens.add(new Expr[]{w, parseOr()});
                }
                if (accept("else")) {
                    c.otherwise = parseOr();
                }
                expect("end");
                return c;
            }
            if ("cast".equals(lower) && peekWord("(")) { // cast(x as Type)
                pos++;
                List<Expr> args = new ArrayList<>();
                args.add(parseOr());
                expect("as");
                args.add(new Lit(tokens.get(pos++)));
                expect(")");
                return new Call(t, args);
            }
            if (peekWord("(")) {
                pos++;
                List<Expr> args = new ArrayList<>();
                if (!peekWord(")")) {
                    do {
                        args.add(parseOr());
                    } while (accept(","));
                }
                expect(")");
                return new Call(t, args);
            }
            return new Field(t);
        }
    }
}
