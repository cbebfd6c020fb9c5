// Stand-in for the host platform: a query condition (property, compare operator, value) with and/or nests,
// evaluated in memory against the stored entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** The value is itself an expression (e.g. another field) read from the same row. */
    private boolean expressValue;
    /** Set for filters written as an expression text (QFilter.of). */
    private Object[] exprParams;
    private transient Expr expr;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim(); // the platform's query reads "group " as the field group
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        if ("<>".equals(this.cp)) {
            this.cp = "!=";
        }
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this(property, cp, value);
        this.expressValue = expressValue;
    }

    private QFilter(String expression, Object[] params) {
        this.property = expression;
        this.cp = "expr";
        this.exprParams = params == null ? new Object[0] : params;
    }

    /** A filter written as text, e.g. "model = ? and number = ?", with its parameters. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(expression, params);
        f.expr = Expr.parse(expression, f.exprParams);
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, QCP.like, pattern);
    }

    public static QFilter notLike(String property, String pattern) {
        return new QFilter(property, QCP.not_like, pattern);
    }

    /** Full-text like: any of the values is contained in any of the properties. */
    public static QFilter ftlike(String[] values, String[] properties) {
        return new QFilter(String.join(",", properties), "ftlike", Arrays.asList(values));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "cp")
    public String getCP() {
        return cp;
    }

    public boolean isCP(String compare) {
        return compare != null && compare.trim().equalsIgnoreCase(cp);
    }

    public Object getValue() {
        return value;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        if ("<>".equals(this.cp)) {
            this.cp = "!=";
        }
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void clearNests() {
        nests.clear();
    }

    /**
     * The filter as an array of filters that must all hold: split at its and-nests when it has no or-nest,
     * else the whole filter as one element.
     */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[]{this};
            }
        }
        List<QFilter> parts = new ArrayList<>();
        QFilter head = exprParams != null ? QFilter.of(property, exprParams) : new QFilter(property, cp, value, expressValue);
        parts.add(head);
        for (QFilterNest n : nests) {
            parts.addAll(Arrays.asList(n.filter.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c;
        if (exprParams != null) {
            c = QFilter.of(property, exprParams);
        } else {
            c = new QFilter(property, cp, value, expressValue);
        }
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    /** The and/or nests; with all, those of the nested filters too. */
    public List<QFilterNest> getNests(boolean all) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (all) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    /** Every property path the filter reads (for the store, which must know what to join). */
    public void collectProperties(List<String> out) {
        if (exprParams != null) {
            if (expr == null) {
                expr = Expr.parse(property, exprParams);
            }
            expr.collectFields(out);
        } else if ("ftlike".equals(cp)) {
            out.addAll(Arrays.asList(property.split(",")));
        } else if (Expr.isFieldName(property)) {
            out.add(property);
        } else if (property != null) {
            Expr.parse(property).collectFields(out);
        }
        if (expressValue && value instanceof String && exprParams == null) {
            Expr.parse((String) value).collectFields(out);
        }
        for (QFilterNest n : nests) {
            n.filter.collectProperties(out);
        }
    }

    /** Evaluates the filter; fields gives the value of a property path of the row under test. */
    public boolean test(Function<String, Object> fields) {
        // and binds tighter than or, as in SQL
        boolean any = false;
        boolean group = testSelf(fields);
        for (QFilterNest n : nests) {
            if (n.isAnd()) {
                group = group && n.filter.test(fields);
            } else {
                any = any || group;
                group = n.filter.test(fields);
            }
        }
        return any || group;
    }

    private boolean testSelf(Function<String, Object> fields) {
        if (exprParams != null) {
            if (expr == null) {
                expr = Expr.parse(property, exprParams);
            }
            return Values.isTrue(expr.eval(fields));
        }
        Object right = value;
        if (expressValue && value instanceof String) {
            right = Expr.parse((String) value).eval(fields);
        }
        if (!Expr.isFieldName(property)) {
            // a constant or an expression as the property, e.g. "1" = 1
            Object left = Expr.parse(property).eval(fields);
            return compare(left, cp, right);
        }
        if ("ftlike".equals(cp)) {
            for (String p : property.split(",")) {
                Object v = Values.plain(fields.apply(p.trim()));
                if (v == null) {
                    continue;
                }
                for (Object item : asCollection(value)) {
                    if (item != null && v.toString().contains(item.toString())) {
                        return true;
                    }
                }
            }
            return false;
        }
        if ("not in".equals(cp) && property.contains(".") && !property.endsWith(".id") && Values.plain(fields.apply(property)) == null) {
            return false; // a path through a row or reference that is not there is NULL in SQL, outside no list
        }
        return compare(fields.apply(property), cp, right);
    }

    private static boolean isEmpty(Object v) {
        Object p = Values.plain(v);
        return p == null || (p instanceof String && ((String) p).trim().isEmpty());
    }

    /** A field without a value holds 0 in its column (a base data field no id, a number none), so it equals 0. */
    private static boolean isZero(Object value) {
        Object plain = Values.plain(value);
        return plain instanceof Number && ((Number) plain).doubleValue() == 0;
    }

    static boolean compare(Object left, String cp, Object right) {
        if (right == QEmptyValue.value) {
            if ("=".equals(cp) || "is null".equals(cp)) {
                return isEmpty(left);
            }
            return !isEmpty(left);
        }
        switch (cp) {
            case "=":
            case "==":
                // a field without a value equals 0, and a check box without a value equals false; "=" null reads as
                // "is null", so a path through a multi-select with no rows (NULL through the join) equals null
                return Values.equal(left, right) || Values.plain(left) == null && (Values.plain(right) == null || isZero(right) || Boolean.FALSE.equals(Values.plain(right)));
            case "!=":
                // "!=" null reads as "is not null", as the platform writes it
                // a check box without a value holds false, so it differs from true
                return Values.plain(left) != null ? Values.plain(right) == null || !Values.equal(left, right) : Boolean.TRUE.equals(Values.plain(right));
            case ">":
            case "<":
            case ">=":
            case "<=": {
                Integer c = Values.compare(left, right);
                if (c == null) {
                    return false;
                }
                return ">".equals(cp) ? c > 0 : "<".equals(cp) ? c < 0 : ">=".equals(cp) ? c >= 0 : c <= 0;
            }
            case "in":
            case "not in": {
                if (Values.plain(left) == null) {
                    if ("in".equals(cp)) {
                        return asCollection(right).stream().anyMatch(QFilter::isZero);
                    }
                    // the column holds its default (0, or no text): not in a list that does not hold it
                    return asCollection(right).stream().noneMatch(o -> isZero(o) || isEmpty(o));
                }
                boolean found = false;
                for (Object o : asCollection(right)) {
                    if (Values.equal(left, o)) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            }
            case "like":
                return Values.like(left, right);
            case "not like":
                return Values.plain(left) != null && !Values.like(left, right);
            case "is null":
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            default:
                throw new IllegalArgumentException("Unknown compare operator: " + cp);
        }
    }

    @SuppressWarnings("unchecked")
    static Collection<Object> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<Object>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        List<Object> one = new ArrayList<>(1);
        one.add(v);
        return one;
    }

    // ---- serialized form: JSON of the tree
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        if (exprParams != null) {
            o.put("params", jsonValue(exprParams));
        } else {
            o.put("v", jsonValue(value));
            if (expressValue) {
                o.put("ev", true);
            }
        }
        if (!nests.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject no = new JSONObject(true);
                no.put("op", n.op);
                no.put("f", n.filter.toJson());
                arr.add(no);
            }
            o.put("nests", arr);
        }
        return o;
    }

    private static Object jsonValue(Object v) {
        if (v == QEmptyValue.value) {
            JSONObject e = new JSONObject();
            e.put("empty", true);
            return e;
        }
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("date", ((Date) v).getTime());
            return d;
        }
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            JSONArray arr = new JSONArray();
            for (Object o : asCollection(v)) {
                arr.add(jsonValue(o));
            }
            return arr;
        }
        return Values.plain(v);
    }

    private static Object fromJsonValue(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("empty")) {
                return QEmptyValue.value;
            }
            if (o.containsKey("date")) {
                return new Date(o.getLongValue("date"));
            }
            return o;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(fromJsonValue(o));
            }
            return list;
        }
        return v;
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f;
        if (o.containsKey("params")) {
            List<?> params = (List<?>) fromJsonValue(o.get("params"));
            f = QFilter.of(o.getString("p"), params.toArray());
        } else {
            f = new QFilter(o.getString("p"), o.getString("cp"), fromJsonValue(o.get("v")), o.getBooleanValue("ev"));
        }
        JSONArray arr = o.getJSONArray("nests");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject no = arr.getJSONObject(i);
                f.nests.add(new QFilterNest(no.getString("op"), fromJson(no.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** One and/or step of a QFilter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equalsIgnoreCase(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
