// Stand-in for the host platform: the in-memory data set behind DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Values;
import kd.bos.orm.EntityStore;

public class MemDataSet implements DataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set from named columns; each field's type is taken from its first non-null value. */
    public static MemDataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(names.get(i), t);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    static CachedDataSet cached(String id) {
        return CACHE.get(id);
    }

    /** The rows not yet read. */
    public List<Object[]> rows() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    private final class MemRow extends AbstractRow {
        MemRow(Object[] values) {
            super(MemDataSet.this.meta, values);
        }

        @Override
        public AbstractRow persist() {
            return new MemRow(values.clone());
        }
    }

    // ---- iteration
    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    // ---- expressions over rows
    private Function<String, Object> fieldsOf(Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            if (i < 0) {
                throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return row[i];
        };
    }

    private Function<String, Object> fieldsOf(Object[] row, Map<String, Object> params) {
        Function<String, Object> f = fieldsOf(row);
        return name -> params != null && params.containsKey(name) && meta.getFieldIndex(name, false) < 0 ? params.get(name) : f.apply(name);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (Values.isTrue(e.eval(fieldsOf(r, params)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet select(String fields) {
        return select(EntityStore.splitTop(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String... fields) {
        List<String> exprs = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        for (String f : fields) {
            for (String part : EntityStore.splitTop(f)) {
                if (part.trim().isEmpty()) {
                    continue;
                }
                EntityStore.SelectItem it = EntityStore.parseSelect(part).get(0);
                if ("*".equals(it.expr)) {
                    for (String n : meta.getFieldNames()) {
                        exprs.add(n);
                        aliases.add(n);
                    }
                } else {
                    exprs.add(it.expr);
                    aliases.add(it.alias);
                }
            }
        }
        return project(exprs, aliases, false);
    }

    private DataSet project(List<String> exprs, List<String> aliases, boolean keepAll) {
        List<Field> fields = new ArrayList<>();
        List<Expr> compiled = new ArrayList<>();
        if (keepAll) {
            for (Field f : meta.getFields()) {
                fields.add(new Field(f.getName(), f.getDataType()));
            }
        }
        for (int i = 0; i < exprs.size(); i++) {
            String ex = exprs.get(i);
            int idx = Expr.isFieldName(ex) ? meta.getFieldIndex(ex, false) : -1;
            compiled.add(idx >= 0 ? null : Expr.parse(ex));
            fields.add(new Field(aliases.get(i), idx >= 0 ? meta.getField(idx).getDataType() : DataType.AnyType));
        }
        List<Object[]> out = new ArrayList<>();
        int base = keepAll ? meta.getFieldCount() : 0;
        for (Object[] r : rows()) {
            Object[] n = new Object[fields.size()];
            if (keepAll) {
                System.arraycopy(r, 0, n, 0, r.length);
            }
            for (int i = 0; i < exprs.size(); i++) {
                n[base + i] = compiled.get(i) == null ? r[meta.getFieldIndex(exprs.get(i))] : Values.plain(compiled.get(i).eval(fieldsOf(r)));
            }
            out.add(n);
        }
        for (int i = 0; i < exprs.size(); i++) {
            if (compiled.get(i) != null) {
                for (Object[] r : out) {
                    if (r[base + i] != null) {
                        fields.get(base + i).setDataType(DataType.of(r[base + i]));
                        break;
                    }
                }
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        return project(Arrays.asList(expressions), Arrays.asList(aliases), true);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new LinkedHashSet<>();
        for (String f : fields) {
            drop.add(f.toLowerCase());
        }
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase())) {
                keep.add(n);
            }
        }
        return project(keep, keep, false);
    }

    @Override
    public DataSet updateField(String field, String expression) {
        Expr e = Expr.parse(expression);
        int idx = meta.getFieldIndex(field);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] n = r.clone();
            n[idx] = Values.plain(e.eval(fieldsOf(r)));
            out.add(n);
        }
        return new MemDataSet(meta, out);
    }

    // ---- grouping
    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<Object[]> aggs = new ArrayList<>(); // {kind, field, alias, function}

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String kind, String field, String alias, CustomAggFunction<?> fn) {
            aggs.add(new Object[]{kind, field, alias, fn});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, field, null);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias, null);
        }

        @Override
        public GroupbyDataSet count() {
            return add("count", null, "count", null);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias, null);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, field, null);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("max", field, alias, null);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, field, null);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return add("min", field, alias, null);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return add("avg", field, field, null);
        }

        @Override
        public GroupbyDataSet avg(String field, String alias) {
            return add("avg", field, alias, null);
        }

        @Override
        public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
            return add("custom", field, alias, function);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = meta.getFieldIndex(keys[i]);
            }
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rows()) {
                List<Object> k = new ArrayList<>();
                for (int i : keyIdx) {
                    k.add(Values.plain(r[i]));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
            List<Field> fields = new ArrayList<>();
            for (int i : keyIdx) {
                fields.add(new Field(meta.getField(i).getName(), meta.getField(i).getDataType()));
            }
            for (Object[] a : aggs) {
                String kind = (String) a[0];
                DataType t;
                if ("count".equals(kind)) {
                    t = DataType.LongType;
                } else if ("custom".equals(kind)) {
                    t = ((CustomAggFunction<?>) a[3]).getResultType();
                } else if ("avg".equals(kind)) {
                    t = DataType.BigDecimalType;
                } else {
                    t = meta.getField(meta.getFieldIndex((String) a[1])).getDataType();
                }
                fields.add(new Field((String) a[2], t));
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
                Object[] n = new Object[fields.size()];
                for (int i = 0; i < keyIdx.length; i++) {
                    n[i] = g.getValue().get(0)[keyIdx[i]];
                }
                for (int j = 0; j < aggs.size(); j++) {
                    Object[] a = aggs.get(j);
                    String kind = (String) a[0];
                    int fi = a[1] == null ? -1 : meta.getFieldIndex((String) a[1]);
                    Object result = null;
                    if ("count".equals(kind)) {
                        result = (long) g.getValue().size();
                    } else if ("custom".equals(kind)) {
                        CustomAggFunction fn = (CustomAggFunction) a[3];
                        Object acc = fn.newAggValue();
                        for (Object[] r : g.getValue()) {
                            acc = fn.addValue(acc, r[fi]);
                        }
                        result = fn.getResult(acc);
                    } else {
                        BigDecimal sum = null;
                        Object best = null;
                        int n2 = 0;
                        boolean integral = true;
                        for (Object[] r : g.getValue()) {
                            Object v = Values.plain(r[fi]);
                            if (v == null) {
                                continue;
                            }
                            n2++;
                            if ("sum".equals(kind) || "avg".equals(kind)) {
                                BigDecimal d = Values.toDecimal(v);
                                integral &= v instanceof Long || v instanceof Integer;
                                sum = sum == null ? d : sum.add(d);
                            } else {
                                Integer c = best == null ? null : Values.compare(v, best);
                                if (best == null || ("max".equals(kind) ? c > 0 : c < 0)) {
                                    best = v;
                                }
                            }
                        }
                        if ("sum".equals(kind)) {
                            DataType type = fields.get(keyIdx.length + j).getDataType();
                            if (sum != null && sum.remainder(BigDecimal.ONE).signum() != 0 && (type == DataType.LongType || type == DataType.IntegerType)) {
                                // a column typed whole by its first value keeps the fractions of the values it adds
                                fields.set(keyIdx.length + j, new Field((String) a[2], DataType.BigDecimalType));
                            }
                            result = sum == null ? null : fields.get(keyIdx.length + j).getDataType().convert(sum);
                            if (result != null && integral && result instanceof BigDecimal && fields.get(keyIdx.length + j).getDataType() == DataType.AnyType) {
                                result = sum.longValue();
                            }
                        } else if ("avg".equals(kind)) {
                            result = sum == null ? null : sum.divide(BigDecimal.valueOf(n2), 10, java.math.RoundingMode.HALF_UP);
                        } else {
                            result = best;
                        }
                    }
                    n[keyIdx.length + j] = result;
                }
                out.add(n);
            }
            return new MemDataSet(new RowMeta(fields), out);
        }
    }

    // ---- joins
    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Joining((MemDataSet) right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    private final class Joining implements JoinDataSet {
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;
        private String[] fields;

        Joining(MemDataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        /** Fields of either side, or expressions over them, picked from the joined rows. */
        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        private boolean matches(Object[] l, Object[] r) {
            for (String[] k : on) {
                Object a = l[meta.getFieldIndex(k[0])];
                Object b = r[right.meta.getFieldIndex(k[1])];
                if (!Values.equal(a, b)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public DataSet finish() {
            if (fields != null) { // every field of both sides (a name of both once, the left's), then the fields picked
                List<String> rightOnly = new ArrayList<>(Arrays.asList(right.meta.getFieldNames()));
                rightOnly.removeAll(Arrays.asList(meta.getFieldNames()));
                String[] picked = fields;
                fields = null;
                return select(meta.getFieldNames(), rightOnly.toArray(new String[0])).finish().select(picked);
            }
            String[] lf = leftFields == null ? meta.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? right.meta.getFieldNames() : rightFields;
            List<Field> fields = new ArrayList<>();
            int[] li = new int[lf.length];
            int[] ri = new int[rf.length];
            for (int i = 0; i < lf.length; i++) {
                EntityStore.SelectItem it = EntityStore.parseSelect(lf[i]).get(0);
                li[i] = meta.getFieldIndex(it.expr);
                fields.add(new Field(it.alias, meta.getField(li[i]).getDataType()));
            }
            for (int i = 0; i < rf.length; i++) {
                EntityStore.SelectItem it = EntityStore.parseSelect(rf[i]).get(0);
                ri[i] = right.meta.getFieldIndex(it.expr);
                fields.add(new Field(it.alias, right.meta.getField(ri[i]).getDataType()));
            }
            List<Object[]> leftRows = rows();
            List<Object[]> rightRows = right.rows();
            boolean[] rightUsed = new boolean[rightRows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : leftRows) {
                boolean any = false;
                for (int j = 0; j < rightRows.size(); j++) {
                    Object[] r = rightRows.get(j);
                    if (type == JoinType.CROSS || matches(l, r)) {
                        any = true;
                        rightUsed[j] = true;
                        out.add(combine(l, r, li, ri));
                    }
                }
                if (!any && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    out.add(combine(l, null, li, ri));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (int j = 0; j < rightRows.size(); j++) {
                    if (!rightUsed[j]) {
                        out.add(combine(null, rightRows.get(j), li, ri));
                    }
                }
            }
            return new MemDataSet(new RowMeta(fields), out);
        }

        private Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
            Object[] n = new Object[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                n[i] = l == null ? null : l[li[i]];
            }
            for (int i = 0; i < ri.length; i++) {
                n[li.length + i] = r == null ? null : r[ri[i]];
            }
            return n;
        }
    }

    // ---- order, union, distinct, paging
    @Override
    public DataSet orderBy(String[] fields) {
        List<String[]> order = new ArrayList<>();
        for (String f : fields) {
            order.addAll(EntityStore.parseOrder(f));
        }
        int[] idx = new int[order.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(order.get(i)[0]);
        }
        List<Object[]> out = new ArrayList<>(rows());
        out.sort(EntityStore.rowComparator(order, idx));
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(rows());
        for (DataSet o : others) {
            out.addAll(((MemDataSet) o).rows());
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows()) {
            List<Object> k = new ArrayList<>();
            for (Object v : r) {
                k.add(Values.plain(v));
            }
            seen.putIfAbsent(k, r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int count) {
        return limit(0, count);
    }

    @Override
    public DataSet limit(int from, int count) {
        List<Object[]> all = rows();
        int start = Math.min(Math.max(0, from), all.size());
        int end = count < 0 ? all.size() : Math.min(all.size(), start + count);
        return new MemDataSet(meta, new ArrayList<>(all.subList(start, end)));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows()));
    }

    @Override
    public int count(String field, boolean distinct) {
        int idx = field == null || "*".equals(field) ? -1 : meta.getFieldIndex(field);
        if (!distinct) {
            int n = 0;
            for (Object[] r : rows()) {
                if (idx < 0 || r[idx] != null) {
                    n++;
                }
            }
            return n;
        }
        Set<Object> seen = new java.util.HashSet<>();
        for (Object[] r : rows()) {
            if (idx >= 0 && r[idx] != null) {
                seen.add(Values.plain(r[idx]));
            }
        }
        return seen.size();
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        final String id = UUID.randomUUID().toString();
        final List<Object[]> kept = new ArrayList<>(rows());
        CachedDataSet c = new CachedDataSet() {
            @Override
            public String getCacheId() {
                return id;
            }

            @Override
            public int getRowCount() {
                return kept.size();
            }

            @Override
            public Iterator<Row> iterator(int from, int to) {
                int start = Math.min(Math.max(0, from), kept.size());
                int end = Math.min(Math.max(start, to), kept.size());
                return new MemDataSet(meta, new ArrayList<>(kept.subList(start, end)));
            }

            @Override
            public void close() {
                CACHE.remove(id);
            }
        };
        CACHE.put(id, c);
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }

}
